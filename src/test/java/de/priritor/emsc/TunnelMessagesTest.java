package de.priritor.emsc;

import static org.junit.Assert.*;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;
import standin.Sessions;
import standin.TunnelServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What the server sends on stream 0 besides the login: pushed through the stand-in's session to
 * a client started as the console mode starts it, with a front end that records the callbacks
 * EMSGUI gets.
 */
public class TunnelMessagesTest {

	static class Frontend implements EMS_Frontend {
		final List<String> calls = new ArrayList<String>();

		synchronized void add(String s) {
			calls.add(s);
		}

		synchronized int count(String s) {
			int n = 0;
			for (String c : calls)
				if (c.equals(s))
					n++;
			return n;
		}

		synchronized int startingWith(String s) {
			int n = 0;
			for (String c : calls)
				if (c.startsWith(s))
					n++;
			return n;
		}

		public void connectionStateChanged() { add("connectionStateChanged"); }
		public void reduceUplinkBandwidth(int bw_uplink) { add("reduceUplinkBandwidth " + bw_uplink); }
		public void receivedProfile(Profile p) { add("receivedProfile " + p.name); }
		public void serverInfoMayHaveChanged() { add("serverInfoMayHaveChanged"); }
		public void connectionFailed() { add("connectionFailed"); }
		public void receivedStop(String message) { add("receivedStop " + message); }
		public void userMessage(String message) { add("userMessage " + message); }
		public void latestClientVersion(String version) { add("latestClientVersion " + version); }
	}

	final Frontend fe = new Frontend();

	/** an https client of the stand-in, logged in, its front end fe */
	Tunnel client(String... more) throws Exception {
		Tunnel t = Tunnel.client("https", Tunnel.PASSWORD, more);
		t.ems.frontend = fe;
		t.awaitPorts();
		return t;
	}

	static String sid(Tunnel t) {
		return ((EMSC_ServerConnection) t.ems.c).get_session_id();
	}

	static void message(TunnelServer ts, Tunnel t, String name, byte[] payload) {
		Sessions.sendMessage(ts, sid(t), name, payload);
	}

	static void message(Tunnel t, String name, String payload) {
		message(Tunnel.server, t, name, payload.getBytes(StandardCharsets.UTF_8));
	}

	static void frame(Tunnel t, int type, String data) {
		Sessions.send(Tunnel.server, sid(t), Frame.getInstance(type, data));
	}

	static String logline(String translation) {
		return Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(translation));
	}

	/** TMSG, usermessage, error and cli_ver: the texts the user is shown, translated */
	@Test
	public void textsFromTheServerReachTheFrontEnd() throws Exception {
		final Tunnel t = client();
		try {
			final String access = t.xl.get("ACCESS_DENIED", new Object[] { "25", "127.0.0.1" });
			frame(t, Frame.FRAME_TMSG, "9\tACCESS_DENIED");
			frame(t, Frame.FRAME_TMSG, "3\tACCESS_DENIED\t25\t127.0.0.1");
			Tunnel.await(() -> fe.count("userMessage " + access) == 1 && t.count(Log.LEVEL_WARN, logline(access)) == 1);
			assertEquals(1, t.count(Log.LEVEL_NOTICE, "received bad tmessage frame"));

			// access denied is only logged, the others pop up
			message(t, "usermessage", "ACCESS_DENIED\t80\t127.0.0.1");
			message(t, "usermessage", "CLIENT_TOO_OLD");
			message(t, "error", "SERVER_BARRED");
			Tunnel.await(() -> fe.count("userMessage " + t.xl.get("MSG_CLIENT_TOO_OLD", new Object[0])) == 1
				&& fe.count("userMessage " + t.xl.get("MSG_SERVER_BARRED", new Object[0])) == 1
				&& t.count(Log.LEVEL_INFO, logline(t.xl.get("ACCESS_DENIED", new Object[] { 80, "127.0.0.1" }))) == 1);
			assertEquals(3, fe.startingWith("userMessage "));

			// only a later build than this one's is news; the record of this platform counts
			message(t, "cli_ver", "Windows\t99999999 9.0.0\nJava\t20000101 0.9.0\n");
			message(t, "cli_ver", "MacOSX\t99999999 9.0.0\nJava\t99999999 2.0.0\n");
			Tunnel.await(() -> fe.startingWith("latestClientVersion ") > 0);
			assertEquals(1, fe.count("latestClientVersion 2.0.0 (99999999)"));
			assertEquals(1, fe.startingWith("latestClientVersion "));
			assertEquals(1, t.count(Log.LEVEL_INFO, t.xl.get("NOT_LATEST_CLIENT", "2.0.0 (99999999)")));
			// a value shorter than its attribute's name ends at its own line
			message(t, "cli_ver", "MacOSX\t1 1\nJava\t99999999 3.0.0\n");
			Tunnel.await(() -> fe.count("latestClientVersion 3.0.0 (99999999)") == 1);
		} finally {
			t.stop();
		}
	}

	/** identity, external_ip and country: the engine's server info, the front end, file_extip; the idle timer is pushed back */
	@Test
	public void serverInfoReachesEngineFrontEndAndFile() throws Exception {
		final File extip = File.createTempFile("extip", ".txt");
		extip.deleteOnExit();
		final Tunnel t = client("file_extip " + extip, "idle_kill 3600000");
		try {
			int before = fe.count("serverInfoMayHaveChanged");
			long sent = TimeOuter.currentTimeMillis();
			message(t, "identity", "standin:127.0.0.1");
			message(Tunnel.server, t, "external_ip", new byte[] { 127, 0, 0, 2 });
			message(t, "country", "DE");
			Tunnel.await(() -> t.ems.current_server_country().equals("DE, " + t.xl.get("COUNTRY_CODE_DE")));
			assertEquals("standin", t.ems.current_server());
			assertEquals("127.0.0.2", t.ems.current_server_external_ip());
			// each of the three rewrites the file
			Tunnel.await(() -> {
				try {
					return "127.0.0.2".equals(new String(Files.readAllBytes(extip.toPath()), StandardCharsets.US_ASCII));
				} catch (IOException e) {
					return false;
				}
			});
			assertTrue(fe.count("serverInfoMayHaveChanged") >= before + 3);
			assertTrue(t.ems.to_idle.scheduledAt() >= sent + 3600000);
		} finally {
			t.stop();
		}
	}

	/** stop: the connection ends and the front end shows why; no reconnect for a profile with auto-disconnect */
	@Test
	public void stopFromTheServerEndsTheConnection() throws Exception {
		final Tunnel t = client();
		try {
			final String shutdown = t.xl.get("MSG_SHUTDOWN", new Object[0]);
			message(t, "stop", "SHUTDOWN");
			Tunnel.await(() -> fe.count("receivedStop " + shutdown) == 1 && t.ems.c == null);
			assertEquals(1, t.count(Log.LEVEL_ERROR, logline(shutdown)));
			assertNull(t.ems.to_reconnect);
		} finally {
			t.stop();
		}
	}

	/** reconnect_after_shutdown with a profile without auto-disconnect: the client comes back by itself, untold */
	@Test
	public void stopWithReconnectAfterShutdownConnectsAgain() throws Exception {
		TunnelServer ts = new TunnelServer(Tunnel.USER, Tunnel.PASSWORD);
		Profile p = new Profile();
		p.name = "paid";
		ts.setProfile(p);
		final Tunnel t = client("tunnelport " + ts.serveHttps(0), "reconnect_after_shutdown true");
		try {
			String first = sid(t);
			message(ts, t, "stop", "SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
			Tunnel.await(() -> t.ems.c == null && t.ems.to_reconnect != null);
			assertEquals(0, fe.startingWith("receivedStop "));
			TimeOuter r = t.ems.to_reconnect;
			assertTrue(r.scheduledIn() > 25000);
			// fired now rather than in 30 s
			r.cancel();
			t.ems.timeout(r);
			t.awaitPorts();
			assertNotEquals(first, sid(t));
			assertEquals("paid", t.ems.c.getProfile().name);
		} finally {
			t.stop();
			ts.close();
		}
	}

	/**
	 * ALTERNATIVES are ignored unless follow_server_recommendations is set; then the client moves
	 * to the least loaded server. SERVERS go into the connection list either way.
	 */
	@Test
	public void alternativesAreFollowedOnlyWhenConfigured() throws Exception {
		final Tunnel t = client();
		try {
			frame(t, Frame.FRAME_ALTERNATIVES, "127.0.0.2:900 127.0.0.1:100");
			frame(t, Frame.FRAME_SERVERS, "127.0.0.1:100:standin.test:free\n127.0.0.5:900000:busy.test\n127.0.0.6:1000000000:down.test");
			// each server's entries are added before its load is set: wait for the last server's load
			Tunnel.await(() -> {
				synchronized (t.ems.connections) {
					return t.ems.connections.stream().filter(c -> ((ConnectionOption) c).status == ConnectionOption.STATUS_UNAVAILABLE).count() == 4;
				}
			});
			assertEquals(12, t.ems.connections.size());
			assertTrue(t.ems.alternativeServers.isEmpty());
			ConnectionOption best = (ConnectionOption) t.ems.connections.get(0);
			assertEquals("standin.test", best.descriptor);
			assertEquals("127.0.0.1", best.ip);
			assertEquals("free", best.servergroups);
			assertEquals(ConnectionOption.TYPE_HTTPS, best.type);
			// the same type on a loaded server ranks lower
			ConnectionOption next = (ConnectionOption) t.ems.connections.get(1);
			assertEquals("busy.test", next.descriptor);
			assertEquals(ConnectionOption.TYPE_HTTPS, next.type);
			// a load of 10^9 or more marks the server unavailable
			ConnectionOption down = (ConnectionOption) t.ems.connections.get(11);
			assertEquals("down.test", down.descriptor);
			assertEquals(ConnectionOption.STATUS_UNAVAILABLE, down.status);
		} finally {
			t.stop();
		}

		final Tunnel f = client("follow_server_recommendations true");
		try {
			final EMSC_ServerConnection first = (EMSC_ServerConnection) f.ems.c;
			// no move while streams are open (awaitPorts' probe of the SOCKS port was one)
			Tunnel.await(() -> first.getStreams().length == 0);
			// UDP endpoints that other tests in this JVM left open would hold the move back too
			Object[] udp;
			synchronized (UDPForwarder.forwarders) {
				udp = UDPForwarder.forwarders.values().toArray();
			}
			for (Object o : udp)
				((UDPForwarder) o).stop();
			// the server in use (by its external address) is loaded far more than another
			message(Tunnel.server, f, "external_ip", new byte[] { 127, 0, 0, 2 });
			// sent again until the client leaves the session: a stream that the port probe opened late holds a move back
			Tunnel.await(() -> {
				try {
					if (f.ems.c == first)
						Sessions.send(Tunnel.server, first.get_session_id(), Frame.getInstance(Frame.FRAME_ALTERNATIVES, "127.0.0.2:900 127.0.0.1:100"));
				} catch (IllegalStateException left) {
				}
				return f.ems.c != null && f.ems.c != first && f.ems.c.getProfile() != null;
			});
			assertTrue(f.ems.alternativeServers.keySet().containsAll(Arrays.asList("127.0.0.1", "127.0.0.2")));
			assertNotEquals(0L, f.ems.whenLastServerChange);
			assertEquals("127.0.0.1", f.ems.current_server());
			f.awaitPorts();
			// the server in use is passed over even when it is the least loaded
			f.ems.alternativeServers.clear();
			f.ems.registerAlternativeServer("127.0.0.1", 100);
			f.ems.registerAlternativeServer("127.0.0.19", 900);
			assertEquals("127.0.0.19", f.ems.getAlternativeServer());
		} finally {
			f.stop();
		}
	}
}
