package de.priritor.emsc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import de.priritor.Log;
import de.priritor.ems.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's local ports over one transport (https) against the stand-in tunnel server.
 */
public class TunnelPortsTest {
	static Tunnel t;
	static int echo;
	static int forward = Tunnel.freePort();

	@BeforeClass
	public static void start() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		echo = ss.getLocalPort();
		Tunnel.daemon(new Runnable() { public void run() {
			while (true) {
				try (Socket s = ss.accept()) {
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
				}
			}
		} });
		t = Tunnel.client("https", Tunnel.PASSWORD, "portforward " + forward + ":127.0.0.1:" + echo);
		t.awaitPorts();
	}

	@AfterClass
	public static void stop() {
		t.stop();
	}

	@Test
	public void socksPortFetchesByNameAndReportsARefusal() throws Exception {
		assertEquals(Tunnel.PAGE, t.socks5("localhost", Tunnel.web));
		assertEquals(Tunnel.PAGE, t.socks4a("localhost", Tunnel.web));
		assertEquals("SOCKS5 error 5", t.socks5("127.0.0.1", Tunnel.freePort()));
	}

	@Test
	public void proxyPortGetsAndConnects() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), t.proxy)) {
			assertEquals(Tunnel.PAGE, Tunnel.get(s, "http://127.0.0.1:" + Tunnel.web + "/"));
		}
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), t.proxy)) {
			s.getOutputStream().write(("CONNECT 127.0.0.1:" + Tunnel.web + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = s.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n"))
				head.append((char)Tunnel.read(in, 1)[0]);
			assertTrue(head.toString(), head.toString().startsWith("HTTP/1.0 200"));
			assertEquals(Tunnel.PAGE, Tunnel.get(s, "/"));
		}
	}

	@Test
	public void portForwardCarriesMegabytesInOrderAndIsListedWhileOpen() throws Exception {
		final byte[] data = new byte[4 << 20];
		new Random(7).nextBytes(data);
		try (final Socket s = new Socket(InetAddress.getLoopbackAddress(), forward)) {
			final OutputStream os = s.getOutputStream();
			Tunnel.daemon(new Runnable() { public void run() {
				try {
					os.write(data);
				} catch (IOException e) {
				}
			} });
			assertArrayEquals(data, Tunnel.read(s.getInputStream(), data.length));
			assertEquals(1, streamsTo(echo));
		}
		Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() { return streamsTo(echo) == 0; } });
	}

	/** the server search's tests of a server */
	@Test
	public void serverSearchProbesAreAnswered() throws Exception {
		Server s = new Server(t.ems, "127.0.0.1");
		assertEquals(Server.STATE_FAIR, s._test_https("127.0.0.1", Tunnel.https, false));
		assertEquals("standin", s.getString("name"));
	}

	static int streamsTo(int port) {
		int n = 0;
		for (Stream s : ((EMSC_ServerConnection)t.ems.c).getStreams())
			if (s.get_remoteport() == port)
				n++;
		return n;
	}
}
