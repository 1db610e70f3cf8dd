package de.priritor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * WebConnection against a web server and a proxy (Basic auth, 407 without it) on 127.0.0.1.
 */
public class WebConnectionTest {
	static final String USER = "alice", PASS = "s3cret";

	ServerSocket web, proxy;
	/** request heads as the web server and the proxy received them, and the bodies */
	List<String> webHeads = Collections.synchronizedList(new ArrayList<String>());
	List<String> webBodies = Collections.synchronizedList(new ArrayList<String>());
	List<String> proxyHeads = Collections.synchronizedList(new ArrayList<String>());

	static String readHead(InputStream is) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) >= 0) {
			b.write(c);
			String s = b.toString("ISO-8859-1");
			if (s.endsWith("\r\n\r\n"))
				return s;
		}
		return b.toString("ISO-8859-1");
	}

	static String readN(InputStream is, int n) throws Exception {
		byte[] b = new byte[n];
		int p = 0;
		while (p < n) {
			int r = is.read(b, p, n - p);
			if (r < 0)
				break;
			p += r;
		}
		return new String(b, 0, p, StandardCharsets.ISO_8859_1);
	}

	static String header(String head, String name) {
		for (String l : head.split("\r\n"))
			if (l.toLowerCase().startsWith(name.toLowerCase() + ":"))
				return l.substring(name.length() + 1).trim();
		return null;
	}

	static ServerSocket serve(Handler h) throws Exception {
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				Socket s;
				try {
					s = ss.accept();
				} catch (Exception e) {
					return;
				}
				new Thread(() -> {
					try {
						h.handle(s);
					} catch (Exception e) {
					}
					try { s.close(); } catch (Exception e) {}
				}).start();
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	static void pipe(InputStream is, OutputStream os) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			int n;
			try {
				while ((n = is.read(b)) > 0) {
					os.write(b, 0, n);
					os.flush();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Before
	public void setUp() throws Exception {
		// GET and POST: replies with a header and a body; "/echo" via CONNECT: echoes raw bytes
		web = serve(s -> {
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			String head = readHead(is);
			if (!head.contains("HTTP/1.")) {
				os.write(head.getBytes(StandardCharsets.ISO_8859_1));
				pipe(is, os);
				Thread.sleep(500);
				return;
			}
			webHeads.add(head);
			String cl = header(head, "Content-Length");
			if (cl != null)
				webBodies.add(readN(is, Integer.parseInt(cl)));
			os.write(("HTTP/1.0 200 OK\r\nX-Key: k1\r\nVia: 1.0 test\r\n\r\nline one\nline two\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		});
		proxy = serve(s -> {
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			String head = readHead(is);
			proxyHeads.add(head);
			String auth = header(head, "Proxy-Authorization");
			String want = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASS).getBytes(StandardCharsets.ISO_8859_1));
			if (!want.equals(auth)) {
				os.write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"t\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String[] rl = head.substring(0, head.indexOf("\r\n")).split(" ");
			Socket out;
			if (rl[0].equals("CONNECT")) {
				String[] hp = rl[1].split(":");
				out = new Socket(hp[0], Integer.parseInt(hp[1]));
				os.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				String rest = rl[1].substring("http://".length());
				String hostport = rest.substring(0, rest.indexOf('/'));
				String[] hp = hostport.split(":");
				out = new Socket(hp[0], Integer.parseInt(hp[1]));
				String fwd = rl[0] + " " + rest.substring(rest.indexOf('/')) + " " + rl[2] + head.substring(head.indexOf("\r\n"));
				out.getOutputStream().write(fwd.getBytes(StandardCharsets.ISO_8859_1));
			}
			pipe(is, out.getOutputStream());
			InputStream ois = out.getInputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = ois.read(b)) > 0)
				os.write(b, 0, n);
			out.close();
		});
	}

	@After
	public void tearDown() throws Exception {
		web.close();
		proxy.close();
	}

	WebConnection wc(String method, boolean viaProxy, boolean auth) {
		WebConnection wc = new WebConnection(null, null);
		wc.setProtocol("http");
		wc.setMethod(method);
		wc.setTarget("127.0.0.1", web.getLocalPort());
		wc.setURI("/page.html");
		wc.setHTTP10();
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("Connection", "close");
		wc.setHeaders(h);
		wc.setUserAgent("tester/1");
		if (viaProxy) {
			wc.setProxy("127.0.0.1", proxy.getLocalPort());
			if (auth)
				wc.setProxyAuth(USER, PASS, null, "basic or none");
		}
		return wc;
	}

	static String body(InputStream is) throws Exception {
		return readN(is, 1000);
	}

	void get(boolean viaProxy) throws Exception {
		WebConnection wc = wc("GET", viaProxy, true);
		assertTrue(wc.request(5000));
		assertEquals(200, wc.errcode());
		assertEquals("OK", wc.errtext());
		assertEquals("k1", wc.getReplyHeader("x-key"));
		assertEquals("1.0 test", wc.getReplyHeaders().get("Via"));
		assertEquals("line one\nline two\n", body(wc.getInputStream()));
		String head = webHeads.get(webHeads.size() - 1);
		assertTrue(head, head.startsWith("GET /page.html HTTP/1.0\r\n"));
		assertEquals("127.0.0.1:" + web.getLocalPort(), header(head, "Host"));
		assertEquals("close", header(head, "Connection"));
		assertEquals("tester/1", header(head, "User-Agent"));
	}

	/** the body is written by the caller, who then reads the whole reply from the socket */
	void post(boolean viaProxy) throws Exception {
		WebConnection wc = wc("POST", viaProxy, true);
		String body = "--sep\r\nframes\r\n";
		wc.addHeader("Content-Length", "" + body.length());
		wc.addHeader("Content-Type", "multipart/form-data; boundary=sep");
		assertTrue(wc.request(5000, true));
		assertEquals(0, wc.errcode());
		Socket s = wc.getSocket();
		s.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
		String reply = body(s.getInputStream());
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(reply, reply.endsWith("\r\n\r\nline one\nline two\n"));
		String head = webHeads.get(webHeads.size() - 1);
		assertTrue(head, head.startsWith("POST /page.html HTTP/1.0\r\n"));
		assertEquals("multipart/form-data; boundary=sep", header(head, "Content-Type"));
		assertEquals(body, webBodies.get(webBodies.size() - 1));
	}

	@Test
	public void direct() throws Exception {
		get(false);
		post(false);
		assertTrue(proxyHeads.isEmpty());
	}

	@Test
	public void throughProxy() throws Exception {
		WebConnection wc = wc("GET", true, false);
		wc.request(5000);
		assertEquals(407, wc.errcode());
		assertNull(header(proxyHeads.get(0), "Proxy-Authorization"));

		get(true);
		post(true);
		assertTrue(proxyHeads.get(1).startsWith("GET http://127.0.0.1:" + web.getLocalPort() + "/page.html HTTP/1.0\r\n"));
		assertTrue(proxyHeads.get(2).startsWith("POST http://127.0.0.1:" + web.getLocalPort() + "/page.html HTTP/1.0\r\n"));
	}

	@Test
	public void connectHandsOverTheSocket() throws Exception {
		WebConnection wc = new WebConnection(null, null);
		wc.setProxy("127.0.0.1", proxy.getLocalPort());
		wc.setProxyAuth(USER, PASS, null, null);
		wc.setTarget("127.0.0.1", web.getLocalPort());
		wc.setProtocol("https");
		wc.setMethod("CONNECT");
		wc.setHTTP10();
		wc.request(5000);
		assertEquals(200, wc.errcode());
		assertTrue(proxyHeads.get(0).startsWith("CONNECT 127.0.0.1:" + web.getLocalPort() + " HTTP/1.0\r\n"));
		assertEquals("127.0.0.1", wc.connectedVia());
		Socket s = wc.getSocket();
		s.getOutputStream().write("raw\0bytes\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("raw\0bytes\r\n\r\n", readN(s.getInputStream(), 13));
		s.close();
	}

	/** "name;ip" targets: a representation that does not connect is passed over */
	@Test
	public void nextRepresentation() throws Exception {
		WebConnection wc = wc("GET", false, false);
		wc.setTarget("127.0.0.2;127.0.0.1", web.getLocalPort());
		wc.request(5000);
		assertEquals(200, wc.errcode());
		assertEquals("127.0.0.1", wc.getHost());
	}
}
