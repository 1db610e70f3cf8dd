package de.priritor.emsc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.Misc;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

/**
 * The engine as the console mode runs it: new EMS(config, xl, null), init(), start().
 */
public class EMSConnectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	List<Long> warnings = Collections.synchronizedList(new ArrayList<Long>());

	EMS ems(String protocol, int port) throws Exception {
		File cfg = tmp.newFile();
		Files.write(cfg.toPath(), Arrays.asList("username test", "password test",
				"tunnelhost 127.0.0.1", "tunnelport " + port, "protocol " + protocol,
				"encryption false", "follow_server_recommendations false",
				"reconnect_delay 700", "connect_timeout 2000", "locale en_US"));
		Config config = Config.readConfig(cfg.getPath());
		Xlate xl = new Xlate();
		xl.updateLanguage("en_US");
		EMS ems = new EMS(config, xl, null);
		ems.init();
		ems.log.add(new LogFacility() {
			public int getMinLevel() {
				return Log.LEVEL_DEBUG;
			}

			public void log(int level, String message) {
				messages.add(message);
				if (level == Log.LEVEL_WARN)
					warnings.add(System.currentTimeMillis());
			}
		});
		return ems;
	}

	static void waitFor(List<?> l, int n) throws Exception {
		for (int i = 0; i < 100 && l.size() < n; i++)
			Thread.sleep(100);
		assertTrue("got " + l.size() + " of " + n, l.size() >= n);
	}

	@Test
	public void connectsRetriesAfterDelayAndStops() throws Exception {
		int port = Tunnel.freePort();
		EMS ems = ems("https", port);
		ems.start();
		assertTrue(messages.toString(), messages.contains("Will use server 127.0.0.1 and connection type https"));

		// nothing listens: each failure is logged and tried again after reconnect_delay
		waitFor(warnings, 2);
		assertTrue(warnings.get(1) - warnings.get(0) >= 650);
		assertFalse(ems.c.isActive());

		// now the tunnel port is open: the client connects and begins with its session id
		ServerSocket ss = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(5000);
		Socket s = ss.accept();
		s.setSoTimeout(5000);
		InputStream is = s.getInputStream();
		ByteArrayOutputStream id = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) > 0)
			id.write(c);
		assertEquals(0, c);
		assertTrue(id.toString("US-ASCII"), id.toString("US-ASCII").matches("[a-z]{9,12}"));
		assertEquals(((EMSC_ServerConnection)ems.c).getSC().session_id, id.toString("US-ASCII"));
		for (int i = 0; i < 50 && !ems.c.isActive(); i++)
			Thread.sleep(100);
		assertTrue(ems.c.isActive());

		// stop closes the link, and no new attempt follows
		ems.stop("test");
		assertNull(ems.c);
		byte[] b = new byte[1000];
		while (is.read(b) >= 0)
			;
		ss.setSoTimeout(2000);
		try {
			ss.accept();
			fail("connected again after stop");
		} catch (SocketTimeoutException e) {
		}
		ss.close();
	}

	/** refused whatever the transport: the stand-in over https */
	@Test
	public void wrongPasswordIsRefusedAndLogged() throws Exception {
		final Tunnel t = Tunnel.client("https", "wrong");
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

	/** the console client through the stand-in's NTLM proxy: https (CONNECT) with NTLM, http with any */
	@Test
	public void connectsThroughAnNtlmProxy() throws Exception {
		for (String[] p : new String[][] { { "https", "NTLM or none" }, { "http", "any or none" } }) {
			Tunnel t = Tunnel.client(p[0], Tunnel.PASSWORD, Tunnel.ntlmProxy(Tunnel.PASSWORD, p[1]));
			try {
				t.awaitPorts();
				assertEquals(Tunnel.PAGE, t.socks5("127.0.0.1", Tunnel.web));
				assertTrue(t.count(Log.LEVEL_DEBUG, PROXY_407) > 0);
			} finally {
				t.stop();
			}
		}
	}

	/** cgi: what is queued upstream beyond one POST's size goes in the next POST */
	@Test
	public void cgiSendsMoreThanOnePostCarries() throws Exception {
		int lp = EMSC_SC_cgi.length_post;
		EMSC_SC_cgi.length_post = 8000; // four of this stream's frames (about 2 KB each, encoded) pass it
		Tunnel t = Tunnel.client("cgi", Tunnel.PASSWORD);
		try {
			t.awaitPorts();
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), t.socks)) {
				s.setSoTimeout(20000);
				s.getOutputStream().write(new byte[] { 5, 1, 0 });
				Tunnel.read(s.getInputStream(), 2);
				s.getOutputStream().write(new byte[] { 5, 1, 0, 1, 127, 0, 0, 1, (byte)(Tunnel.web >> 8), (byte)Tunnel.web });
				Tunnel.read(s.getInputStream(), 10);
				// a request of 16 KB: the page comes only once all of it has arrived
				assertEquals(Tunnel.PAGE, Tunnel.get(s, "/" + "x".repeat(16000)));
			}
		} finally {
			t.stop();
			EMSC_SC_cgi.length_post = lp;
		}
	}

	static final String PROXY_407 = "WebConnection: 407 Proxy Authentication Required";

	/** the challenge and then the refusal of the answer */
	@Test
	public void wrongProxyPasswordIsRefused() throws Exception {
		final Tunnel t = Tunnel.client("https", Tunnel.PASSWORD, Tunnel.ntlmProxy("wrong", "NTLM or none"));
		try {
			Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() { return t.count(Log.LEVEL_DEBUG, PROXY_407) >= 2; } });
			assertNull(t.ems.profile);
		} finally {
			t.stop();
		}
	}

	@Test
	public void reopensTheLinkOfASilentServer() throws Exception {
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
		final Tunnel t = Tunnel.client("https", Tunnel.PASSWORD, "tunnelport " + ss.getLocalPort());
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
