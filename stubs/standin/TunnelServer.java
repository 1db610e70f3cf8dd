/*
 * Stand-in of the tunnel server, a host that can't be had; written on the project's own ems
 * classes (Frame, the codecs, Profile). It serves the client's transports on 127.0.0.1:
 * https (CoDec_bytestream over plain TCP), http, cgi and post (CoDec_HTML, all three on the http
 * port) and udp (CoDec_UDP). It sends the challenge, checks the USERPASS answer against the user
 * and password it was started with, answers note AUTH_OK or AUTH_BAD and sends a profile as for
 * a free, unpaid account; it opens the streams the client asks for to host:port on this machine
 * (an empty host goes to a plain HTTP proxy inside the stand-in), answers PING, keepalives, stop,
 * and the server search's probes (info.txt, the https probe, the UDP tag, FTP). It relays the
 * client's datagrams (SOCKS5 UDP, SIP, OpenVPN in UDP mode: see Datagrams). Port accepts: a test's
 * own call of acceptPort has it listen on a port of this machine for a port at the server side and
 * open what comes there toward the client. Every voucher code is not valid. Only a test's own call
 * of setProfile or addVoucher changes that. There is no private key for the client's RSA modulus,
 * so the client runs with "encryption false".
 * --ntlmproxy runs the web proxy on a port of its own, as a proxy that asks for NTLM and checks
 * the type 3 answer against the user, the password and --domain with jcifs (the client's library).
 *
 * java -cp "target/classes:target/lib/*" standin.TunnelServer --user U --password P [--https PORT]
 *      [--http PORT] [--udp PORT] [--ftp PORT] [--ntlmproxy PORT [--domain D]]
 */
package standin;

import de.priritor.ems.CoDec;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TunnelServer {
	static final String UDP_TAG = "Eat my shorts!!";
	static final long KEEPALIVE = 10000;
	static final long POST_HOLD = 1000;
	static final int POST_REPLY_MAX = 64 * 1024;
	static final long SESSION_IDLE = 5 * 60 * 1000;

	final String user;
	final String password;
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final Set<String> vouchers = ConcurrentHashMap.newKeySet();
	final Map<String, Integer> ports = new ConcurrentHashMap<String, Integer>();
	final List<Closeable> listeners = new CopyOnWriteArrayList<Closeable>();
	/** the UDP sockets of the port accepts, by the server port they stand for */
	final Map<Integer, DatagramSocket> accepts = new ConcurrentHashMap<Integer, DatagramSocket>();
	volatile Profile profile = freeProfile();
	ServerSocket webProxy;

	public TunnelServer(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		webProxy = listen(0, "web proxy", new Handler() { public void handle(Socket so) throws IOException { webProxy(so, null); } });
		thread("periodic", new Runnable() { public void run() { periodic(); } });
	}

	public static void main(String[] args) throws Exception {
		String u = null, p = null, d = "";
		int[] port = new int[5];
		String[] names = { "--https", "--http", "--udp", "--ftp", "--ntlmproxy" };
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--user".equals(args[i]))
				u = args[i + 1];
			else if ("--password".equals(args[i]))
				p = args[i + 1];
			else if ("--domain".equals(args[i]))
				d = args[i + 1];
			for (int j = 0; j < names.length; j++)
				if (names[j].equals(args[i]))
					port[j] = Integer.parseInt(args[i + 1]);
		}
		if (u == null || p == null || (port[0] | port[1] | port[2] | port[3]) == 0) {
			System.err.println("usage: standin.TunnelServer --user U --password P [--https PORT] [--http PORT] [--udp PORT] [--ftp PORT] [--ntlmproxy PORT [--domain D]]");
			System.exit(2);
		}
		TunnelServer ts = new TunnelServer(u, p);
		if (port[0] != 0)
			ts.serveHttps(port[0]);
		if (port[1] != 0)
			ts.serveHttp(port[1]);
		if (port[2] != 0)
			ts.serveUdp(port[2]);
		if (port[3] != 0)
			ts.serveFtp(port[3]);
		if (port[4] != 0)
			ts.log("NTLM proxy on " + ts.serveNtlmProxy(port[4], d) + " for " + d + "\\" + u);
		ts.log("serving " + ts.ports + " for user " + u);
		Thread.currentThread().join();
	}

	public static Profile freeProfile() {
		Profile p = new Profile();
		p.name = "free";
		p.autodisconnect = 60;
		return p;
	}

	/** a test's own call: the profile sent after AUTH_OK */
	public void setProfile(Profile p) {
		profile = p;
	}

	/** a test's own call: this voucher code is valid */
	public void addVoucher(String code) {
		vouchers.add(code);
	}

	/** port 0 takes a free port; returns the port */
	public int serveHttps(int port) throws IOException {
		return listen(port, "https", new Handler() { public void handle(Socket so) throws IOException { https(so); } }).getLocalPort();
	}

	/** http, cgi and post, and /info.txt */
	public int serveHttp(int port) throws IOException {
		return listen(port, "http", new Handler() { public void handle(Socket so) throws IOException { http(so); } }).getLocalPort();
	}

	public int serveFtp(int port) throws IOException {
		return listen(port, "ftp", new Handler() { public void handle(Socket so) throws IOException { ftp(so); } }).getLocalPort();
	}

	public int serveUdp(int port) throws IOException {
		final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		listeners.add(ds);
		ports.put("udp", ds.getLocalPort());
		thread("udp", new Runnable() { public void run() { udp(ds); } });
		return ds.getLocalPort();
	}

	/** the web proxy, asking for NTLM with the user, the password and domain; port 0 takes a free port */
	public int serveNtlmProxy(int port, final String domain) throws IOException {
		return listen(port, "web proxy ntlm", new Handler() { public void handle(Socket so) throws IOException { webProxy(so, domain); } }).getLocalPort();
	}

	/**
	 * a test's own call: TCP connections and UDP datagrams to the returned port of 127.0.0.1 stand
	 * for ones to the server's port serverport; they are opened toward the client with this session id
	 */
	public int acceptPort(final String session, final int serverport) throws IOException {
		while (true) {
			final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try {
				listen(ds.getLocalPort(), "accept " + serverport, new Handler() { public void handle(Socket so) throws IOException { acceptStream(session(session), serverport, so); } });
			} catch (IOException e) {
				ds.close();
				continue;
			}
			listeners.add(ds);
			accepts.put(serverport, ds);
			thread("accept udp " + serverport, new Runnable() { public void run() { acceptDatagrams(session, serverport, ds); } });
			return ds.getLocalPort();
		}
	}

	/** ends the listeners and the sessions */
	public synchronized void close() {
		for (Closeable c : listeners)
			close(c);
		for (Session s : sessions.values())
			drop(s);
	}

	interface Handler {
		void handle(Socket so) throws IOException;
	}

	ServerSocket listen(int port, final String name, final Handler h) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		listeners.add(ss);
		if (!name.startsWith("web proxy") && !name.startsWith("accept"))
			ports.put(name, ss.getLocalPort());
		thread(name, new Runnable() { public void run() {
			while (true) {
				final Socket so;
				try {
					so = ss.accept();
				} catch (IOException e) {
					return;
				}
				thread(name + " connection", new Runnable() { public void run() {
					try {
						h.handle(so);
					} catch (Exception e) {
					} finally {
						close(so);
					}
				} });
			}
		} });
		return ss;
	}

	int webProxyPort() {
		return webProxy.getLocalPort();
	}

	void log(String s) {
		System.out.println("standin: " + s);
	}

	void drop(Session s) {
		sessions.remove(s.id, s);
		s.close();
	}

	void periodic() {
		while (true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Session s : sessions.values()) {
				s.periodic(now);
				if (now - s.lastSeen > SESSION_IDLE)
					drop(s);
			}
		}
	}

	synchronized Session newSession(String id) {
		// the first GET and POST of a client may come at once: both get the one session
		Session s = sessions.get(id);
		if (s != null)
			return s;
		s = new Session(this, id);
		sessions.put(id, s);
		log("session " + id + " opened");
		return s;
	}

	/**
	 * a new challenge, then the session's frames to os until the session ends, another downlink
	 * takes over or the socket breaks; a keepalive goes out when nothing else does
	 */
	void downlink(Session s, CoDec codec, OutputStream os) {
		int gen = ++s.downlink;
		s.sendChallenge();
		byte[] b = new byte[32768];
		while (!s.closed) {
			Frame f;
			try {
				f = s.next(KEEPALIVE);
			} catch (InterruptedException e) {
				return;
			}
			if (s.downlink != gen || s.closed) {
				if (f != null)
					s.pushBack(f);
				return;
			}
			if (f == null)
				f = Frame.getInstance(Frame.FRAME_KEEPALIVE, 0);
			try {
				os.write(b, 0, codec.Server_encode(b, f));
				os.flush();
				s.lastSeen = System.currentTimeMillis();
			} catch (IOException e) {
				if ((f.getType() & 0xff) != Frame.FRAME_KEEPALIVE)
					s.pushBack(f);
				return;
			}
		}
	}

	void receive(Session s, CoDec codec, byte[] b, int n) {
		Frame f = codec.Server_decode(b, n);
		while (f != null) {
			s.receive(f);
			f = codec.Server_decode(null);
		}
	}

	// port accepts: a stream the server opens with "serverport:host:port" of the peer; datagrams
	// go as type 23 "serverport;host;port;payload" both ways

	/** the signed-in session of the client with this session id, whatever transport carries it */
	Session session(String id) {
		id = id.toLowerCase(Locale.ROOT);
		Session s = sessions.get(id);
		if (s == null)
			s = sessions.get("udp:" + id);
		return s != null && s.authenticated ? s : null;
	}

	void acceptStream(Session s, int serverport, Socket so) {
		if (s == null)
			return;
		Relay r = new Relay(s, s.serverSid());
		s.relays.put(r.sid, r);
		r.accept(so, serverport + ":" + so.getInetAddress().getHostAddress() + ":" + so.getPort());
	}

	void acceptDatagrams(String session, int serverport, DatagramSocket ds) {
		byte[] b = new byte[65536];
		while (true) {
			DatagramPacket dp = new DatagramPacket(b, b.length);
			try {
				ds.receive(dp);
			} catch (IOException e) {
				return;
			}
			Session s = session(session);
			byte[] key = (serverport + ";" + dp.getAddress().getHostAddress() + ";" + dp.getPort() + ";").getBytes(StandardCharsets.US_ASCII);
			if (s != null)
				s.send(Frame.getInstance(Frame.FRAME_UDP_MAPPED, Datagrams.concat(key, b, dp.getLength())));
		}
	}

	/** the client's answer goes out of the accept port to the peer named in the key */
	void acceptedDatagram(Frame f) {
		byte[] b = f.getDataBuffer();
		int n = f.getDataLength();
		int c1 = Datagrams.indexOf(b, n, ';', 0);
		int c2 = c1 < 0 ? -1 : Datagrams.indexOf(b, n, ';', c1 + 1);
		int c3 = c2 < 0 ? -1 : Datagrams.indexOf(b, n, ';', c2 + 1);
		if (c3 < 0)
			return;
		try {
			DatagramSocket ds = accepts.get(Integer.parseInt(Datagrams.ascii(b, 0, c1)));
			InetAddress a = InetAddress.getByName(Datagrams.ascii(b, c1 + 1, c2));
			if (ds != null)
				ds.send(new DatagramPacket(b, c3 + 1, n - c3 - 1, a, Integer.parseInt(Datagrams.ascii(b, c2 + 1, c3))));
		} catch (IOException | RuntimeException e) {
		}
	}

	// https: the client sends its session id and a NUL, then frames in the bytestream codec; a
	// server id with digits instead is the server search's probe

	void https(Socket so) throws IOException {
		InputStream in = so.getInputStream();
		final OutputStream os = so.getOutputStream();
		byte[] b = new byte[16384];
		int n = 0, nul = -1;
		while (nul < 0 && n < 64) {
			int r = in.read(b, n, b.length - n);
			if (r < 0)
				return;
			for (int i = n; i < n + r && nul < 0; i++)
				if (b[i] == 0)
					nul = i;
			n += r;
		}
		if (nul < 0)
			return;
		String id = new String(b, 0, nul, StandardCharsets.US_ASCII);
		if (isProbe(id)) {
			byte[] info = info("\r\n").getBytes(StandardCharsets.UTF_8);
			new DisguiserRandom(id).encrypt(info);
			os.write(info);
			return;
		}
		// a reconnecting client keeps its session and streams
		id = id.toLowerCase(Locale.ROOT);
		Session s0 = sessions.get(id);
		final Session s = s0 != null ? s0 : newSession(id);
		thread("https downlink", new Runnable() { public void run() { downlink(s, new CoDec_bytestream(), os); } });
		CoDec codec = new CoDec_bytestream();
		n -= nul + 1;
		System.arraycopy(b, nul + 1, b, 0, n);
		try {
			while (n >= 0 && !s.closed) {
				if (n > 0)
					receive(s, codec, b, n);
				n = in.read(b);
			}
		} catch (IOException e) {
		}
	}

	/** 9 to 12 lower case letters and digits, at least five of them digits */
	static boolean isProbe(String id) {
		return id.matches("[a-z0-9]{9,12}") && id.replaceAll("[a-z]", "").length() >= 5;
	}

	/** the server's properties as the server search reads them */
	String info(String nl) {
		StringBuilder sb = new StringBuilder();
		sb.append("name: standin").append(nl);
		sb.append("ip: 127.0.0.1").append(nl);
		sb.append("load: 0").append(nl);
		sb.append("servergroup: free").append(nl);
		for (Map.Entry<String, Integer> e : ports.entrySet())
			if (!"ftp".equals(e.getKey()))
				sb.append("protocol: ").append(e.getKey()).append(' ').append(e.getValue()).append(nl);
		// the https probe takes an answer under 100 bytes for no server; Server skips empty lines
		while (sb.length() < 100)
			sb.append(nl);
		return sb.toString();
	}

	// http, cgi, post

	void http(Socket so) throws IOException {
		InputStream in = new BufferedInputStream(so.getInputStream());
		OutputStream os = so.getOutputStream();
		List<String> head = readHead(in);
		if (head == null)
			return;
		String[] rl = head.get(0).split(" ");
		String method = rl[0];
		String uri = rl.length > 1 ? rl[1] : "/";
		if (uri.startsWith("http://")) {
			int p = uri.indexOf('/', 7);
			uri = p < 0 ? "/" : uri.substring(p);
		}
		String query = null;
		int q = uri.indexOf('?');
		if (q >= 0) {
			query = uri.substring(q + 1);
			uri = uri.substring(0, q);
		}
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		String boundary = null;
		String ct = header(head, "content-type");
		if (ct != null && ct.indexOf("boundary=") >= 0)
			boundary = ct.substring(ct.indexOf("boundary=") + 9).trim();
		String cl = header(head, "content-length");
		long length = cl != null ? Long.parseLong(cl.trim()) : -1;

		if ("GET".equals(method) && "info.txt".equals(name)) {
			os.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + info("\r\n") + "end\r\n").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		// the session id is the file name, the first query value, or for post the boundary; its
		// upper case letters are flags
		String sid = null;
		boolean post = "POST".equals(method) && (query != null ? query.indexOf("&l=") >= 0 : !name.endsWith(".cgi"));
		if (name.endsWith(".html") || name.endsWith(".cgi"))
			sid = name.substring(0, name.lastIndexOf('.'));
		else if (query != null && query.indexOf('=') >= 0)
			sid = query.substring(query.indexOf('=') + 1).split("&")[0];
		else if (post)
			sid = boundary;
		if (sid == null || sid.isEmpty()) {
			os.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		sid = sid.toLowerCase(Locale.ROOT);
		Session s = sessions.get(sid);
		if ("GET".equals(method)) {
			if (s == null)
				s = newSession(sid);
			os.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nCache-Control: no-cache\r\nPragma: no-cache\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			os.flush();
			downlink(s, new CoDec_HTML(), os);
		} else if ("POST".equals(method)) {
			if (s == null) {
				s = newSession(sid);
				if (post)
					s.sendChallenge();
			}
			// the body is read as it comes: the http uplink is one long POST
			CoDec codec = new CoDec_HTML();
			byte[] b = new byte[16384];
			while (length != 0) {
				int n = in.read(b, 0, (int)(length < 0 ? b.length : Math.min(b.length, length)));
				if (n < 0)
					break;
				length -= n;
				receive(s, codec, b, n);
			}
			byte[] body = post ? postReply(s) : new byte[0];
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			reply.write(body);
			os.write(reply.toByteArray());
		} else {
			os.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** post has no downlink: the reply carries what waits for the client, held a while if nothing does */
	byte[] postReply(Session s) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		CoDec codec = new CoDec_HTML();
		byte[] b = new byte[32768];
		try {
			Frame f = s.next(POST_HOLD);
			while (f != null) {
				bo.write(b, 0, codec.Server_encode(b, f));
				if (bo.size() >= POST_REPLY_MAX)
					break;
				f = s.out.poll();
			}
		} catch (InterruptedException e) {
		}
		return bo.toByteArray();
	}

	static List<String> readHead(InputStream in) throws IOException {
		List<String> l = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				int e = sb.length();
				if (e > 0 && sb.charAt(e - 1) == '\r')
					sb.setLength(e - 1);
				if (sb.length() == 0)
					return l.isEmpty() ? null : l;
				l.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append((char)c);
			}
		}
		return null;
	}

	static String header(List<String> head, String name) {
		for (int i = 1; i < head.size(); i++) {
			String h = head.get(i);
			int c = h.indexOf(':');
			if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase(name))
				return h.substring(c + 1).trim();
		}
		return null;
	}

	// udp: CoDec_UDP datagrams; the session id is in each datagram. The UDP tag is the server
	// search's probe.

	void udp(DatagramSocket ds) {
		byte[] b = new byte[65536];
		Map<String, SocketAddress> peers = new ConcurrentHashMap<String, SocketAddress>();
		while (true) {
			DatagramPacket dp = new DatagramPacket(b, b.length);
			try {
				ds.receive(dp);
			} catch (IOException e) {
				return;
			}
			int n = dp.getLength();
			if (UDP_TAG.equals(new String(b, 0, n, StandardCharsets.ISO_8859_1))) {
				byte[] r = (UDP_TAG + ";standin").getBytes(StandardCharsets.US_ASCII);
				try {
					ds.send(new DatagramPacket(r, r.length, dp.getSocketAddress()));
				} catch (IOException e) {
				}
				continue;
			}
			String id = CoDec_UDP.peekSessionId(b, n);
			if (id == null)
				continue;
			// every new client socket announces itself; it gets a new challenge
			String key = "udp:" + id.toLowerCase(Locale.ROOT);
			SocketAddress was = peers.put(key, dp.getSocketAddress());
			Session s = sessions.get(key);
			if (s == null) {
				s = newSession(key);
				udpDownlink(ds, s, id, peers);
				was = null;
			}
			if (!dp.getSocketAddress().equals(was))
				s.sendChallenge();
			CoDec_UDP codec = new CoDec_UDP();
			codec.setSessionID(id);
			Frame f = codec.Server_decode(b, n);
			if (f != null)
				s.receive(f);
		}
	}

	void udpDownlink(final DatagramSocket ds, final Session s, final String id, final Map<String, SocketAddress> peers) {
		thread("udp downlink", new Runnable() { public void run() {
			CoDec_UDP codec = new CoDec_UDP();
			codec.setSessionID(id);
			byte[] b = new byte[16384];
			while (!s.closed) {
				Frame f;
				try {
					f = s.next(KEEPALIVE);
				} catch (InterruptedException e) {
					return;
				}
				if (f == null)
					f = Frame.getInstance(Frame.FRAME_KEEPALIVE, 0);
				try {
					ds.send(new DatagramPacket(b, codec.Server_encode(b, f), peers.get(s.id)));
				} catch (IOException e) {
				}
			}
		} });
	}

	// the server search's FTP probe: login, SYST, QUIT

	void ftp(Socket so) throws IOException {
		InputStream in = new BufferedInputStream(so.getInputStream());
		OutputStream os = so.getOutputStream();
		os.write("220 standin FTP\r\n".getBytes(StandardCharsets.US_ASCII));
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c != '\n') {
				sb.append((char)c);
				continue;
			}
			String cmd = sb.toString().trim().toUpperCase(Locale.ROOT);
			sb.setLength(0);
			String r;
			if (cmd.startsWith("USER"))
				r = "331 password required";
			else if (cmd.startsWith("PASS"))
				r = "230-" + info("\r\n230-").replaceAll("230-$", "") + "230 logged in";
			else if (cmd.startsWith("SYST"))
				r = "215 UNIX Type: L8 Name: standin";
			else if (cmd.startsWith("QUIT"))
				r = "221 bye";
			else
				r = "502 not implemented";
			os.write((r + "\r\n").getBytes(StandardCharsets.US_ASCII));
			if (cmd.startsWith("QUIT"))
				return;
		}
	}

	// the plain HTTP proxy for streams with an empty host: GET (or another method) with an
	// absolute URI, and CONNECT; with an NTLM domain, first the NTLM exchange

	void webProxy(Socket so, String ntlmDomain) throws IOException {
		InputStream in = new BufferedInputStream(so.getInputStream());
		OutputStream os = so.getOutputStream();
		List<String> head = readHead(in);
		if (ntlmDomain != null && head != null)
			head = ntlm(in, os, head, ntlmDomain);
		if (head == null)
			return;
		String[] rl = head.get(0).split(" ");
		String host;
		int port;
		String path = null;
		try {
			if ("CONNECT".equals(rl[0])) {
				int c = rl[1].lastIndexOf(':');
				host = rl[1].substring(0, c);
				port = Integer.parseInt(rl[1].substring(c + 1));
			} else {
				URI u = new URI(rl[1]);
				if (!"http".equalsIgnoreCase(u.getScheme()))
					throw new IllegalArgumentException();
				host = u.getHost();
				port = u.getPort() < 0 ? 80 : u.getPort();
				path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
				if (u.getRawQuery() != null)
					path += "?" + u.getRawQuery();
			}
		} catch (Exception e) {
			os.write("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		Socket t = null;
		try {
			InetAddress a = InetAddress.getByName(host);
			if (!local(a)) {
				os.write("HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			t = new Socket();
			t.connect(new InetSocketAddress(a, port), 10000);
		} catch (IOException e) {
			close(t);
			os.write("HTTP/1.0 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		try {
			if (path == null) {
				os.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(rl[0]).append(' ').append(path).append(' ').append(rl.length > 2 ? rl[2] : "HTTP/1.0").append("\r\n");
				for (int i = 1; i < head.size(); i++) {
					String h = head.get(i).toLowerCase(Locale.ROOT);
					if (!h.startsWith("proxy-connection:") && !h.startsWith("connection:") && !h.startsWith("keep-alive:"))
						sb.append(head.get(i)).append("\r\n");
				}
				sb.append("Connection: close\r\n\r\n");
				t.getOutputStream().write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			final Socket target = t;
			final InputStream from = in;
			thread("web proxy up", new Runnable() { public void run() {
				try {
					pipe(from, target.getOutputStream());
					target.shutdownOutput();
				} catch (IOException e) {
				}
			} });
			pipe(t.getInputStream(), os);
		} finally {
			close(t);
		}
	}

	/**
	 * a type 1 message gets a type 2 challenge on the same connection; the head that answers it with
	 * a type 3 message of user, password and domain is returned. Anything else: 407 and null.
	 */
	List<String> ntlm(InputStream in, OutputStream os, List<String> head, String domain) throws IOException {
		byte[] m = ntlmMessage(head);
		if (m != null && m[8] == 1) {
			byte[] c = new byte[8];
			Session.rnd.nextBytes(c);
			Type2Message t2 = new Type2Message(new Type1Message(m), c, domain);
			os.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM " + Base64.getEncoder().encodeToString(t2.toByteArray()) + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			os.flush();
			head = readHead(in);
			m = head == null ? null : ntlmMessage(head);
			byte[] lm = m != null && m[8] == 3 ? new Type3Message(m).getLMResponse() : null;
			if (lm != null && lm.length == 24 && Arrays.equals(lm, Type3Message.getLMv2Response(t2, domain, user, password, Arrays.copyOfRange(lm, 16, 24))))
				return head;
		}
		os.write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		return null;
	}

	/** the NTLM message of the Proxy-Authorization header, or null */
	static byte[] ntlmMessage(List<String> head) {
		String a = header(head, "proxy-authorization");
		return a != null && a.startsWith("NTLM ") ? Base64.getDecoder().decode(a.substring(5).trim()) : null;
	}

	static void pipe(InputStream in, OutputStream os) throws IOException {
		byte[] b = new byte[16384];
		int n;
		while ((n = in.read(b)) >= 0) {
			os.write(b, 0, n);
			os.flush();
		}
	}

	/** streams may only go to this machine */
	static boolean local(InetAddress a) {
		try {
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (IOException e) {
			return false;
		}
	}

	static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	static void thread(String name, Runnable r) {
		Thread t = new Thread(r, "standin " + name);
		t.setDaemon(true);
		t.start();
	}
}
