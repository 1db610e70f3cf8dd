package de.priritor.emsc;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.priritor.Log;
import de.priritor.ems.Profile;
import standin.TunnelServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's UDP, SIP, port-accept and OpenVPN services against the stand-in tunnel server.
 */
public class TunnelServicesTest {
	static final InetAddress LO = InetAddress.getLoopbackAddress();
	static Tunnel t;
	static ServerSocket echo;
	static DatagramSocket udpEcho, proxy;
	static int sip = Tunnel.freePort();

	static String home = Config.homepath;

	@BeforeClass
	public static void start() throws Exception {
		// OpenVPN's files go there
		Config.homepath = Files.createTempDirectory("ems").toString();
		echo = new ServerSocket(0, 50, LO);
		tcpEcho(echo);
		udpEcho = udpResponder(0);
		proxy = new DatagramSocket(0, LO);
		t = Tunnel.client("https", Tunnel.PASSWORD, "portaccept 5000:127.0.0.1:" + echo.getLocalPort(),
			"portaccept 5001:127.0.0.1:" + udpEcho.getLocalPort(), "redirect_dns true",
			"sipforward " + sip + ":127.0.0.1:" + proxy.getLocalPort());
		awaitPort(t, sip);
	}

	@AfterClass
	public static void stop() throws IOException {
		t.stop();
		echo.close();
		udpEcho.close();
		proxy.close();
		Config.homepath = home;
	}

	/** a connection and a datagram to the server's accept ports reach the local ports the entries name */
	@Test
	public void portAcceptsReachTheLocalPorts() throws Exception {
		try (Socket s = new Socket(LO, Tunnel.server.acceptPort(session(), 5000))) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
			assertEquals("hello", new String(Tunnel.read(s.getInputStream(), 5), StandardCharsets.US_ASCII));
		}
		try (DatagramSocket ds = new DatagramSocket(0, LO)) {
			assertEquals("datagram", exchange(ds, "datagram", Tunnel.server.acceptPort(session(), 5001)));
		}
	}

	/** SOCKS5 UDP ASSOCIATE: a datagram goes out and its answer comes back; with redirect_dns a DNS query goes to 127.0.0.1:53 at the server side */
	@Test
	public void socks5UdpAssociateRelaysAndRedirectsDns() throws Exception {
		try (Socket s = new Socket(LO, t.socks); DatagramSocket ds = new DatagramSocket(0, LO)) {
			s.setSoTimeout(10000);
			OutputStream os = s.getOutputStream();
			os.write(new byte[] { 5, 1, 0 });
			Tunnel.read(s.getInputStream(), 2);
			os.write(new byte[] { 5, 3, 0, 1, 0, 0, 0, 0, 0, 0 });
			byte[] r = Tunnel.read(s.getInputStream(), 10);
			assertEquals(0, r[1]);
			int relay = ((r[8] & 0xff) << 8) | (r[9] & 0xff);

			String h = header(127, 0, 0, 1, udpEcho.getLocalPort());
			assertEquals(h + "ping", exchange(ds, h + "ping", relay));

			DatagramSocket dns;
			try {
				dns = udpResponder(53);
			} catch (IOException e) {
				assumeNoException("127.0.0.1:53 can't be bound", e);
				return;
			}
			try {
				// 192.0.2.53 is a documentation address; the query must not go there
				String q = "\1\0\0\1\0\0\0\0\0\0\7example\3com\0\0\1\0\1";
				h = header(192, 0, 2, 53, 53);
				assertEquals(h + "\u0012\u0034\u0081" + q.substring(1), exchange(ds, h + "\u0012\u0034" + q, relay));
			} finally {
				dns.close();
			}
		}
	}

	/** a SIP request goes to the SIP proxy and the answer comes back; the call's RTP passes both ways */
	@Test
	public void sipForwardCarriesTheCallAndItsRtp() throws Exception {
		try (DatagramSocket phone = new DatagramSocket(0, LO); DatagramSocket rtp = new DatagramSocket(0, LO);
				DatagramSocket far = new DatagramSocket(0, LO); DatagramSocket rtp2 = new DatagramSocket(0, LO)) {
			for (DatagramSocket d : new DatagramSocket[] { phone, rtp, proxy, far })
				d.setSoTimeout(15000);

			send(phone, sipMessage("INVITE sip:bob@127.0.0.1 SIP/2.0", phone.getLocalPort(), rtp.getLocalPort()), sip);
			DatagramPacket in = receive(proxy);
			String invite = text(in);
			assertTrue(invite, invite.startsWith("INVITE sip:bob@127.0.0.1 SIP/2.0\r\n"));
			int server = mediaPort(invite);
			send(proxy, sipMessage("SIP/2.0 200 OK", proxy.getLocalPort(), far.getLocalPort()), in.getPort());

			String ok = text(receive(phone));
			assertTrue(ok, ok.startsWith("SIP/2.0 200 OK\r\n"));
			send(rtp, "rtp up", mediaPort(ok));
			in = receive(far);
			assertEquals("rtp up", text(in));
			assertEquals(server, in.getPort());
			send(far, "rtp down", server);
			assertEquals("rtp down", text(receive(rtp)));

			// a second call from another RTP port: its RTP goes to the server too
			send(phone, sipMessage("INVITE sip:bob@127.0.0.1 SIP/2.0", phone.getLocalPort(), rtp2.getLocalPort()).replace("Call-ID: 1", "Call-ID: 2"), sip);
			in = receive(proxy);
			send(proxy, sipMessage("SIP/2.0 200 OK", proxy.getLocalPort(), far.getLocalPort()).replace("Call-ID: 1", "Call-ID: 2"), in.getPort());
			send(rtp2, "rtp again", mediaPort(text(receive(phone))));
			assertEquals("rtp again", text(receive(far)));
		}
	}

	/** OpenVPN over TCP: the port goes to 127.0.0.1:1112 at the server side; the config is written and openvpn run */
	@Test
	public void openVpnTcpForwardsAndRunsOpenVpn() throws Exception {
		ServerSocket ovs;
		try {
			ovs = new ServerSocket(1112, 50, LO);
		} catch (IOException e) {
			assumeNoException("127.0.0.1:1112 can't be bound", e);
			return;
		}
		tcpEcho(ovs);
		int port = Tunnel.freePort();
		final Tunnel o = openVpn("openvpn " + port);
		try (Socket s = new Socket(LO, port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("vpn".getBytes(StandardCharsets.US_ASCII));
			assertEquals("vpn", new String(Tunnel.read(s.getInputStream(), 3), StandardCharsets.US_ASCII));
			assumeTrue("no openvpn program", new File("/usr/sbin/openvpn").canExecute());
			// the vendor's certificates are placeholders: openvpn starts and stops on them
			Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() {
				synchronized (o.log) {
					return o.log.stream().anyMatch(l -> l.startsWith(Log.LEVEL_DEBUG + " " + o.xl.get("OPENVPN_DOWN", "")));
				}
			} });
			String c = new String(Files.readAllBytes(new File(Config.homepath, "client.ovpn").toPath()), StandardCharsets.US_ASCII);
			assertTrue(c, c.contains("proto tcp-client\n") && c.contains("remote localhost " + port + "\n"));
		} finally {
			o.stop();
			ovs.close();
		}
	}

	/** OpenVPN over UDP: datagrams to the port go to the server side's OpenVPN and back */
	@Test
	public void openVpnUdpRelaysDatagrams() throws Exception {
		DatagramSocket ovs;
		try {
			ovs = udpResponder(1112);
		} catch (IOException e) {
			assumeNoException("127.0.0.1:1112 can't be bound", e);
			return;
		}
		int port = Tunnel.freePort();
		Tunnel o = openVpn("openvpn " + port, "openvpn_udp true");
		try (DatagramSocket ds = new DatagramSocket(0, LO)) {
			assertEquals("vpn", exchange(ds, "vpn", port));
		} finally {
			o.stop();
			ovs.close();
		}
	}

	static String session() {
		return ((EMSC_ServerConnection)t.ems.c).get_session_id();
	}

	/** a client whose profile permits OpenVPN; only a test's own call gives that */
	static Tunnel openVpn(String... lines) throws IOException {
		Profile p = TunnelServer.freeProfile();
		p.openvpn_permitted = true;
		Tunnel.server.setProfile(p);
		try {
			Tunnel o = Tunnel.client("https", Tunnel.PASSWORD, lines);
			awaitPort(o, Integer.parseInt(lines[0].substring(8)));
			return o;
		} finally {
			Tunnel.server.setProfile(TunnelServer.freeProfile());
		}
	}

	/** the profile has come and the port is open */
	static void awaitPort(final Tunnel t, final int port) {
		t.awaitPorts();
		Tunnel.await(new BooleanSupplier() { public boolean getAsBoolean() {
			synchronized (t.ems.ports) {
				return t.ems.ports.containsKey(port);
			}
		} });
	}

	static String sipMessage(String first, int port, int media) {
		String sdp = "v=0\r\no=x 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + media + " RTP/AVP 0\r\n";
		return first + "\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK1\r\nFrom: <sip:alice@127.0.0.1>;tag=1\r\n"
			+ "To: <sip:bob@127.0.0.1>\r\nCall-ID: 1@127.0.0.1\r\nCSeq: 1 INVITE\r\nContact: <sip:x@127.0.0.1:" + port + ">\r\n"
			+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
	}

	static int mediaPort(String sip) {
		Matcher m = Pattern.compile("\r\nm=audio (\\d+) ").matcher(sip);
		assertTrue(sip, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** echoes each connection */
	static void tcpEcho(final ServerSocket ss) {
		Tunnel.daemon(new Runnable() { public void run() {
			while (true) {
				try {
					final Socket s = ss.accept();
					Tunnel.daemon(new Runnable() { public void run() {
						try (Socket so = s) {
							so.getInputStream().transferTo(so.getOutputStream());
						} catch (IOException e) {
						}
					} });
				} catch (IOException e) {
					return;
				}
			}
		} });
	}

	/** sends each datagram back; a DNS query (port 53) comes back as an answer (QR set) */
	static DatagramSocket udpResponder(int port) throws IOException {
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(LO, port));
		Tunnel.daemon(new Runnable() { public void run() {
			byte[] b = new byte[2048];
			while (true) {
				DatagramPacket dp = new DatagramPacket(b, b.length);
				try {
					ds.receive(dp);
					if (ds.getLocalPort() == 53)
						b[2] |= (byte)0x80;
					ds.send(dp);
				} catch (IOException e) {
					return;
				}
			}
		} });
		return ds;
	}

	/** the SOCKS5 UDP header for a.b.c.d:port */
	static String header(int a, int b, int c, int d, int port) {
		return new String(new char[] { 0, 0, 0, 1, (char)a, (char)b, (char)c, (char)d, (char)(port >> 8), (char)(port & 0xff) });
	}

	static String exchange(DatagramSocket ds, String s, int port) throws IOException {
		ds.setSoTimeout(10000);
		send(ds, s, port);
		return text(receive(ds));
	}

	static void send(DatagramSocket ds, String s, int port) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		ds.send(new DatagramPacket(b, b.length, LO, port));
	}

	static DatagramPacket receive(DatagramSocket ds) throws IOException {
		DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
		ds.receive(dp);
		return dp;
	}

	static String text(DatagramPacket dp) {
		return new String(dp.getData(), 0, dp.getLength(), StandardCharsets.ISO_8859_1);
	}
}
