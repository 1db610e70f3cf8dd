package de.priritor.emsc;

import de.priritor.LogFacility;
import de.priritor.emsc.lang.Xlate;
import standin.TunnelServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The stand-in tunnel server and a small web server on 127.0.0.1, and a client started as the
 * console mode of emsgui starts it: new EMS(config, xl, null), init(), start().
 */
class Tunnel {
	static final String USER = "tester";
	static final String PASSWORD = "secret";
	static final String PAGE = "a page from the test's web server";

	static TunnelServer server;
	static int https, http, udp, web, ntlm;

	EMS ems;
	Xlate xl;
	int socks = freePort();
	int proxy = freePort();
	final List<String> log = new ArrayList<String>();

	static synchronized void startServers() throws IOException {
		if (server != null)
			return;
		server = new TunnelServer(USER, PASSWORD);
		https = server.serveHttps(0);
		http = server.serveHttp(0);
		udp = server.serveUdp(0);
		ntlm = server.serveNtlmProxy(0, "STANDIN");
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		web = ss.getLocalPort();
		daemon(new Runnable() { public void run() {
			while (true) {
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					// up to the empty line that ends the request head
					for (int c, nl = 0; nl < 2 && (c = in.read()) >= 0; )
						nl = c == '\n' ? nl + 1 : (c == '\r' ? nl : 0);
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + PAGE.length() + "\r\n\r\n" + PAGE).getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
				}
			}
		} });
	}

	/** a client for protocol, logging in with password; more lines go into its ems.cfg */
	static Tunnel client(String protocol, String password, String... more) throws IOException {
		startServers();
		Tunnel t = new Tunnel();
		File cfg = File.createTempFile("ems", ".cfg");
		cfg.deleteOnExit();
		int port = "udp".equals(protocol) ? udp : "https".equals(protocol) ? https : http;
		StringBuilder sb = new StringBuilder();
		sb.append("username " + USER + "\npassword " + password + "\ntunnelhost 127.0.0.1\ntunnelport " + port
			+ "\nprotocol " + protocol + "\nencryption false\naes false\nfollow_server_recommendations false"
			+ "\nreconnect_delay 500\nlocale en_US\nsocks " + t.socks + "\nproxy " + t.proxy + "\n");
		for (String m : more)
			sb.append(m).append('\n');
		Files.write(cfg.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
		Config config = Config.readConfig(cfg.getPath());
		t.xl = new Xlate();
		t.xl.updateLanguage("en_US");
		t.ems = new EMS(config, t.xl, null);
		t.ems.init();
		t.ems.log.add(new LogFacility() {
			public int getMinLevel() { return 0; }
			public void log(int level, String message) {
				synchronized (t.log) {
					t.log.add(level + " " + message);
				}
			}
		});
		t.ems.start();
		return t;
	}

	/** ems.cfg lines for the stand-in's NTLM proxy; the tweaks have the https transport use it too */
	static String ntlmProxy(String password, String auth) throws IOException {
		startServers();
		return "proxyhost 127.0.0.1\nproxyport " + ntlm + "\nproxyuser " + USER + "\nproxypass " + password
			+ "\nproxydomain STANDIN\nproxyauth " + auth + "\ntweaks nohints";
	}

	/** the profile has come and the SOCKS port takes connections */
	void awaitPorts() {
		await(new BooleanSupplier() { public boolean getAsBoolean() {
			if (ems.profile == null)
				return false;
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), socks)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		} });
	}

	int count(int level, String message) {
		int n = 0;
		synchronized (log) {
			for (String l : log)
				if (l.equals(level + " " + message))
					n++;
		}
		return n;
	}

	void stop() {
		ems.stop("test done", true);
	}

	/** SOCKS5 CONNECT with a host name, then a GET; the page, or "SOCKS5 error N" */
	String socks5(String host, int port) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), socks)) {
			s.setSoTimeout(20000);
			OutputStream os = s.getOutputStream();
			InputStream in = s.getInputStream();
			os.write(new byte[] { 5, 1, 0 });
			byte[] r = read(in, 2);
			byte[] h = host.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			req.write(new byte[] { 5, 1, 0, 3, (byte)h.length });
			req.write(h);
			req.write(new byte[] { (byte)(port >> 8), (byte)port });
			os.write(req.toByteArray());
			r = read(in, 10);
			if (r[1] != 0)
				return "SOCKS5 error " + r[1];
			return get(s, "/");
		}
	}

	/** SOCKS4a CONNECT with a host name, then a GET; the page, or "SOCKS4 error N" */
	String socks4a(String host, int port) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), socks)) {
			s.setSoTimeout(20000);
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			req.write(new byte[] { 4, 1, (byte)(port >> 8), (byte)port, 0, 0, 0, 1, 0 });
			req.write(host.getBytes(StandardCharsets.US_ASCII));
			req.write(0);
			s.getOutputStream().write(req.toByteArray());
			byte[] r = read(s.getInputStream(), 8);
			if (r[1] != 90)
				return "SOCKS4 error " + r[1];
			return get(s, "/");
		}
	}

	/** sends a GET for uri and returns the body of the reply */
	static String get(Socket s, String uri) throws IOException {
		s.getOutputStream().write(("GET " + uri + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	static byte[] read(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n)
			throw new IOException("closed after " + b.length + " bytes");
		return b;
	}

	static int freePort() {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void await(BooleanSupplier b) {
		long end = System.currentTimeMillis() + 15000;
		while (!b.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
