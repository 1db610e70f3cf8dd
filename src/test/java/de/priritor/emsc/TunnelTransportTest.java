package de.priritor.emsc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Frame;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each transport against the stand-in tunnel server: login, profile and a page through the
 * SOCKS port; a wrong password is refused; a server that goes silent has its link re-opened.
 */
@RunWith(Parameterized.class)
public class TunnelTransportTest {
	@Parameters(name = "{0}")
	public static Object[] protocols() {
		return new Object[] { "https", "http", "cgi", "post", "udp" };
	}

	@Parameter
	public String protocol;

	@Test
	public void logsInOnceGetsTheProfileAndFetchesAPage() throws Exception {
		Tunnel t = Tunnel.client(protocol, Tunnel.PASSWORD);
		try {
			t.awaitPorts();
			assertEquals("free", t.ems.profile.name);
			assertEquals(Tunnel.PAGE, t.socks5("127.0.0.1", Tunnel.web));
			// what the server has taken is not sent again
			Thread.sleep(1000);
			assertEquals(1, t.count(Log.LEVEL_DEBUG, "notification: AUTH_OK"));
		} finally {
			t.stop();
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndLogged() throws Exception {
		final Tunnel t = Tunnel.client(protocol, "wrong");
		final String line = Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(t.xl.get("MSG_AUTH_BAD")));
		try {
			Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() {
				return t.ems.c == null && t.count(Log.LEVEL_ERROR, line) == 1;
			} });
			assertNull(t.ems.profile);
		} finally {
			t.stop();
		}
	}

	@Test
	public void reopensTheLinkOfASilentServer() throws Exception {
		Assume.assumeTrue("https".equals(protocol));
		// a server that announces a keepalive interval of 1 s (a downlink timeout of 4 s from the
		// next frame on), sends one keepalive, then stays silent
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger links = new AtomicInteger();
		Tunnel.daemon(new Runnable() { public void run() {
			byte[] b = new byte[64];
			CoDec_bytestream cd = new CoDec_bytestream();
			try {
				while (true) {
					Socket s = ss.accept();
					links.incrementAndGet();
					s.getOutputStream().write(b, 0, cd.Server_encode(b, Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL, "1000")));
					s.getOutputStream().write(b, 0, cd.Server_encode(b, Frame.getInstance(Frame.FRAME_KEEPALIVE, 0)));
				}
			} catch (IOException e) {
			}
		} });
		final Tunnel t = Tunnel.client(protocol, Tunnel.PASSWORD, "tunnelport " + ss.getLocalPort());
		try {
			Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() {
				return links.get() >= 2 && t.count(Log.LEVEL_NOTICE, "connection to the server closed, re-opening it") >= 1;
			} });
		} finally {
			t.stop();
			ss.close();
		}
	}
}
