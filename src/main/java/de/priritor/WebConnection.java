package de.priritor;

import de.priritor.ems.Dump;
import de.priritor.emsc.EMS;
import de.priritor.emsc.Tweaks;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * HTTP client on a plain socket, directly or through an HTTP proxy. After request() the reply
 * header has been read and the socket is handed to the caller, who reads the body from it (or,
 * with request(timeout, true), writes the body and reads the whole reply himself).
 * The protocol "https" (or the method CONNECT) makes a tunnel: CONNECT through the proxy, or a
 * plain connection without one.
 * A proxy that answers 407 with an NTLM challenge gets the NTLM exchange on the same connection
 * (jcifs' messages), then the request goes on.
 * A target host may hold several representations separated by ';' (name;ip); they are tried in
 * turn, those marked bad last.
 */
public class WebConnection {
	static Barfer barfer;
	static Set<String> bad_representations = Collections.synchronizedSet(new HashSet<String>());

	Log log;
	Dump dump;

	String protocol = "http";
	String method = "GET";
	String version = "HTTP/1.1";
	String host;
	String used_host;
	int port = 80;
	String uri = "/";
	String proxyhost;
	int proxyport;
	String proxy_authorization;
	/** user, password, domain for the NTLM exchange, null if NTLM is not chosen */
	String[] ntlm;
	String useragent;
	boolean fool_pix;
	Map<String,String> headers = new LinkedHashMap<String,String>();
	String[] additional_headers;
	String tweaks;

	Socket socket;
	int errcode;
	String errtext;
	Map<String,String> reply_headers;
	boolean worked;

	//---------------------------------------------------------------------------------------------

	public WebConnection(Log log, Dump dump) {
		this.log = log;
		this.dump = dump;
	}

	public static void setBarfer(Barfer b) {
		barfer = b;
	}

	//---------------------------------------------------------------------------------------------

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTarget(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setHTTP10() {
		version = "HTTP/1.0";
	}

	public void setHTTP11() {
		version = "HTTP/1.1";
	}

	public void setProxy(String host, int port) {
		proxyhost = host;
		proxyport = port;
	}

	/**
	 * "basic or none" (or no choice): Basic proxy authorization goes out with every request.
	 * "NTLM or none": each request starts with an NTLM type 1 message and answers the proxy's
	 * challenge. "any or none": the same, and Basic if the proxy asks for that instead.
	 */
	public void setProxyAuth(String user, String pass, String domain, String authType) {
		if (user == null) {
			return;
		}
		String t = (authType == null) ? "" : authType.toUpperCase();
		if (t.startsWith("NTLM") || t.startsWith("ANY")) {
			ntlm = new String[] { user, (pass == null) ? "" : pass, (domain == null) ? "" : domain };
		}
		if (t.startsWith("NTLM")) {
			return;
		}
		String up = user + ":" + (pass == null ? "" : pass);
		try {
			proxy_authorization = "Basic " + Base64.byteArrayToBase64(up.getBytes("ISO-8859-1"));
		} catch (java.io.UnsupportedEncodingException e) {
		}
	}

	public void setUserAgent(String ua) {
		useragent = ua;
	}

	/**
	 * Sends the request line in a TCP segment of its own, ahead of the header lines, for firewalls
	 * that inspect only the first segment of a request.
	 */
	public void fool_pix(boolean b) {
		fool_pix = b;
	}

	public void setHeaders(Map<String,?> h) {
		headers.clear();
		if (h == null) {
			return;
		}
		Iterator<? extends Map.Entry<String,?>> i = h.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String,?> e = i.next();
			headers.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** raw "Name: value" lines */
	public void setAdditionalHeaders(String[] ah) {
		additional_headers = ah;
	}

	public void setTweaks(String name) {
		tweaks = name;
	}

	/**
	 * @return the "keepalive" value of the tweaks, -1 if there is none
	 */
	public int getTweakKeepalive() {
		if ((tweaks == null) || "".equals(tweaks)) {
			return -1;
		}
		Tweaks t = Tweaks.get((barfer instanceof EMS) ? (EMS)barfer : null, tweaks);
		if (t == null) {
			return -1;
		}
		return t.getOtherInt("keepalive");
	}

	//---------------------------------------------------------------------------------------------

	public boolean request(int timeout) throws IOException {
		return request(timeout, false);
	}

	/**
	 * Connects and sends the request line and headers.
	 * @param timeout connect and reply timeout in ms, 0 waits forever
	 * @param body_follows true: the caller writes the body and reads the reply; nothing is read
	 * here, errcode() stays 0. A tunnel always reads the proxy's reply.
	 * @return true if the request went out (body_follows) or a 2xx reply came back
	 */
	public boolean request(int timeout, boolean body_follows) throws IOException {
		errcode = 0;
		errtext = null;
		reply_headers = null;
		worked = false;
		boolean tunnel = "https".equals(protocol) || "CONNECT".equals(method);
		try {
			if (proxyhost != null) {
				used_host = representations()[0];
				socket = connect(proxyhost, proxyport, timeout);
			} else {
				String[] r = representations();
				IOException ex = null;
				for (int i=0; (i<r.length) && (socket == null); i++) {
					used_host = r[i];
					try {
						socket = connect(used_host, port, timeout);
					} catch (IOException e) {
						ex = e;
					}
				}
				if (socket == null) {
					throw ex;
				}
				if (tunnel) {
					worked = true;
					return true;
				}
			}
			// probe: the request carries an NTLM type 1 message and no body, its reply is read
			boolean probe = (proxyhost != null) && (ntlm != null);
			String auth = probe ? "NTLM " + Base64.byteArrayToBase64(new Type1Message().toByteArray()) : proxy_authorization;
			while (true) {
				StringBuilder sb = new StringBuilder(512);
				if (tunnel) {
					sb.append("CONNECT ").append(hostport(true));
				} else {
					sb.append(method).append(' ');
					if (proxyhost != null) {
						sb.append("http://").append(hostport(port != 80));
					}
					sb.append(uri);
				}
				sb.append(' ').append(version).append("\r\n");
				int requestline = sb.length();
				sb.append("Host: ").append(hostport(tunnel || (port != 80))).append("\r\n");
				if ((proxyhost != null) && (auth != null)) {
					sb.append("Proxy-Authorization: ").append(auth).append("\r\n");
				}
				if (probe) {
					sb.append("Proxy-Connection: Keep-Alive\r\n");
				}
				if (useragent != null) {
					sb.append("User-Agent: ").append(useragent).append("\r\n");
				}
				if (!tunnel) {
					Iterator<Map.Entry<String,String>> i = headers.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry<String,String> e = i.next();
						if (probe && "Connection".equalsIgnoreCase(e.getKey())) {
							continue;
						}
						boolean nobody = probe && body_follows && "Content-Length".equalsIgnoreCase(e.getKey());
						sb.append(e.getKey()).append(": ").append(nobody ? "0" : e.getValue()).append("\r\n");
					}
				}
				if (additional_headers != null) {
					for (int i=0; i<additional_headers.length; i++) {
						sb.append(additional_headers[i]).append("\r\n");
					}
				}
				sb.append("\r\n");
				String request = sb.toString();
				if (log != null) {
					log.debug("WebConnection: " + request.substring(0, requestline - 2));
				}
				if (dump != null) {
					dump.dump("WebConnection request", request);
				}
				byte[] b = request.getBytes("ISO-8859-1");
				OutputStream os = socket.getOutputStream();
				if (fool_pix) {
					socket.setTcpNoDelay(true);
					os.write(b, 0, requestline);
					os.flush();
					os.write(b, requestline, b.length - requestline);
				} else {
					os.write(b);
				}
				os.flush();
				if (body_follows && !tunnel && !probe) {
					errcode = 0;
					worked = true;
					return true;
				}
				readReply(timeout);
				if (!probe) {
					break;
				}
				probe = false;
				String c = challenge("NTLM");
				if ((errcode == 407) && (c != null) && (c.length() > 0)) {
					// the challenge's body, then type 3 on this connection
					String cl = getReplyHeader("Content-Length");
					InputStream is = socket.getInputStream();
					for (long n = (cl == null) ? 0 : Long.parseLong(cl.trim()); (n > 0) && (is.read() >= 0); n--) {
					}
					Type2Message t2 = new Type2Message(Base64.base64ToByteArray(c));
					auth = "NTLM " + Base64.byteArrayToBase64(new Type3Message(t2, ntlm[1], ntlm[2], ntlm[0], Type3Message.getDefaultWorkstation(), Type3Message.getDefaultFlags(t2)).toByteArray());
				} else if ((errcode == 407) ? ((proxy_authorization != null) && (challenge("Basic") != null)) : (body_follows && !tunnel)) {
					// Basic asked for, or no authorization and the body still to come: anew
					close();
					socket = connect(proxyhost, proxyport, timeout);
					auth = (errcode == 407) ? proxy_authorization : null;
				} else {
					break;
				}
			}
			worked = (errcode / 100 == 2);
			return worked;
		} catch (IOException e) {
			close();
			throw e;
		} catch (IllegalArgumentException e) {
			close();
			throw e;
		} catch (RuntimeException e) {
			close();
			if (barfer != null) {
				barfer.barf("WebConnection.request", e);
			}
			throw new IOException(e.toString());
		}
	}

	//---------------------------------------------------------------------------------------------

	String[] representations() {
		String[] r = Misc.StringSplit(host, ';');
		String[] o = new String[r.length];
		int n = 0;
		for (int i=0; i<r.length; i++) {
			if (!bad_representations.contains(r[i])) {
				o[n++] = r[i];
			}
		}
		for (int i=0; i<r.length; i++) {
			if (bad_representations.contains(r[i])) {
				o[n++] = r[i];
			}
		}
		return o;
	}

	String hostport(boolean withport) {
		String h = used_host;
		if (h.indexOf(':') >= 0) {
			h = "[" + h + "]";
		}
		if (withport) {
			return h + ":" + port;
		}
		return h;
	}

	Socket connect(String h, int p, int timeout) throws IOException {
		InetAddress ia = InetAddress.getByName(h);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ia, p), timeout);
		} catch (IOException e) {
			try { s.close(); } catch (IOException ee) {}
			throw e;
		}
		return s;
	}

	void close() {
		if (socket != null) {
			try { socket.close(); } catch (IOException e) {}
		}
		socket = null;
	}

	/**
	 * Reads the status line and the header lines byte by byte, so that the body stays unread in the
	 * socket.
	 */
	void readReply(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
		InputStream is = socket.getInputStream();
		String line;
		do {
			line = readLine(is);
			if ((line == null) || !line.startsWith("HTTP/")) {
				throw new IOException("no HTTP reply: " + line);
			}
			String[] s = Misc.StringSplitWhitespace(line, 3);
			try {
				errcode = Integer.parseInt(s[1]);
			} catch (Exception e) {
				throw new IOException("bad HTTP status line: " + line);
			}
			errtext = (s.length > 2) ? s[2] : "";
			reply_headers = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
			String last = null;
			while (((line = readLine(is)) != null) && (line.length() > 0)) {
				if ((last != null) && ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))) {
					reply_headers.put(last, reply_headers.get(last) + " " + line.trim());
					continue;
				}
				int pos = line.indexOf(':');
				if (pos <= 0) {
					continue;
				}
				last = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				String old = reply_headers.get(last);
				reply_headers.put(last, (old == null) ? value : old + ", " + value);
			}
			if (line == null) {
				throw new IOException("reply header incomplete");
			}
		} while (errcode == 100);
		socket.setSoTimeout(0);
		if (log != null) {
			log.debug("WebConnection: " + errcode + " " + errtext);
		}
		if (dump != null) {
			dump.dump("WebConnection reply", errcode + " " + errtext + " " + reply_headers);
		}
	}

	/** what the proxy's Proxy-Authenticate offers for scheme ("" if only the name), null if not asked */
	String challenge(String scheme) {
		String pa = getReplyHeader("Proxy-Authenticate");
		String[] s = Misc.StringSplit((pa == null) ? "" : pa, ',');
		for (int i=0; i<s.length; i++) {
			String[] w = Misc.StringSplitWhitespace(s[i].trim(), 2);
			if (scheme.equalsIgnoreCase(w[0])) {
				return (w.length > 1) ? w[1] : "";
			}
		}
		return null;
	}

	String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder(128);
		int c;
		while ((c = is.read()) >= 0) {
			if (c == '\n') {
				int l = sb.length();
				if ((l > 0) && (sb.charAt(l - 1) == '\r')) {
					sb.setLength(l - 1);
				}
				return sb.toString();
			}
			sb.append((char)c);
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}

	//---------------------------------------------------------------------------------------------

	public int errcode() {
		return errcode;
	}

	public String errtext() {
		return errtext;
	}

	public String getReplyHeader(String name) {
		if (reply_headers == null) {
			return null;
		}
		return reply_headers.get(name);
	}

	public Map<String,String> getReplyHeaders() {
		return reply_headers;
	}

	public Socket getSocket() {
		return socket;
	}

	public InputStream getInputStream() {
		if (socket == null) {
			return null;
		}
		try {
			return socket.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Later connections to a target with several representations try this one last.
	 */
	public void markLastRepresentationAsBad() {
		if (used_host != null) {
			bad_representations.add(used_host);
		}
	}

	/** the address this connection went to: the proxy or the target */
	public String connectedVia() {
		Socket s = socket;
		if ((s == null) || (s.getInetAddress() == null)) {
			return null;
		}
		return s.getInetAddress().getHostAddress();
	}

	public String getHost() {
		return used_host;
	}

	public int getPort() {
		return port;
	}

	public boolean worked() {
		return worked;
	}

	public String getLocalHost() {
		Socket s = socket;
		if (s == null) {
			return null;
		}
		return s.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		Socket s = socket;
		if (s == null) {
			return 0;
		}
		return s.getLocalPort();
	}
}
