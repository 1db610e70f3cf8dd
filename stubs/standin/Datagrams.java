/*
 * Stand-in tunnel server: the datagram services of one session. Each association has a UDP socket
 * on 127.0.0.1 at the server side.
 * UDP (type 10, SOCKS5 UDP and SIP media) and SIP (type 19): the client sends
 * "uaid:host:port:payload", the payload goes to host:port on this machine; what comes back is sent
 * as "uaid:srcaddr:srcport:payload". An empty host asks for the association's own address, answered
 * "uaid:127.0.0.1:port"; a letter before the port asks for an even (e) or odd (o) port. "uaid" alone
 * ends the association.
 * OpenVPN in UDP mode (type 24): "id;payload" goes to the server side's OpenVPN at 127.0.0.1:1112,
 * the port the client's TCP mode uses; only when the profile sent permits OpenVPN.
 */
package standin;

import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Datagrams {
	static final int OPENVPN_PORT = 1112;

	final Session s;
	final Map<String, DatagramSocket> assocs = new ConcurrentHashMap<String, DatagramSocket>();

	Datagrams(Session s) {
		this.s = s;
	}

	void receive(int type, Frame f) {
		byte[] b = f.getDataBuffer();
		int n = f.getDataLength();
		if (b == null || n == 0)
			return;
		if (type == Frame.FRAME_OPENVPN) {
			int c = indexOf(b, n, ';', 0);
			if (c < 0 || s.profile == null || !s.profile.openvpn_permitted)
				return;
			DatagramSocket ds = socket(type, ascii(b, 0, c), (char)0);
			send(ds, b, c + 1, n - c - 1, InetAddress.getLoopbackAddress(), OPENVPN_PORT);
			return;
		}
		int c1 = indexOf(b, n, ':', 0);
		if (c1 < 0) {
			TunnelServer.close(assocs.remove(type + " " + ascii(b, 0, n)));
			return;
		}
		String uaid = ascii(b, 0, c1);
		int c2 = indexOf(b, n, ':', c1 + 1);
		int c3 = c2 < 0 ? -1 : indexOf(b, n, ':', c2 + 1);
		String host = ascii(b, c1 + 1, c2 < 0 ? n : c2);
		String port = c2 < 0 ? "" : ascii(b, c2 + 1, c3 < 0 ? n : c3);
		char parity = !port.isEmpty() && Character.isLetter(port.charAt(0)) ? Character.toLowerCase(port.charAt(0)) : 0;
		DatagramSocket ds = socket(type, uaid, parity);
		if (ds == null)
			return;
		if (host.isEmpty()) {
			s.send(Frame.getInstance(type, uaid + ":127.0.0.1:" + ds.getLocalPort()));
			return;
		}
		if (c3 < 0)
			return;
		try {
			InetAddress a = InetAddress.getByName(host);
			if (!TunnelServer.local(a)) {
				s.server.log("session " + s.id + " datagram to " + host + " not permitted");
				return;
			}
			send(ds, b, c3 + 1, n - c3 - 1, a, Integer.parseInt(port.substring(parity != 0 ? 1 : 0)));
		} catch (IOException | RuntimeException e) {
		}
	}

	void send(DatagramSocket ds, byte[] b, int off, int len, InetAddress a, int port) {
		try {
			ds.send(new DatagramPacket(b, off, len, a, port));
		} catch (IOException e) {
		}
	}

	/** the association's socket, made with the first frame */
	synchronized DatagramSocket socket(final int type, final String id, char parity) {
		String key = type + " " + id;
		DatagramSocket ds = assocs.get(key);
		if (ds != null || s.closed)
			return ds;
		try {
			for (int i = 0; ds == null && i < 50; i++) {
				ds = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				if ((parity == 'e' && ds.getLocalPort() % 2 != 0) || (parity == 'o' && ds.getLocalPort() % 2 == 0)) {
					ds.close();
					ds = null;
				}
			}
		} catch (IOException e) {
			return null;
		}
		if (ds == null)
			return null;
		assocs.put(key, ds);
		final DatagramSocket fds = ds;
		TunnelServer.thread("datagrams " + s.id + " " + key, new Runnable() { public void run() { read(type, id, fds); } });
		return ds;
	}

	/** what comes back goes to the client, tagged with the association */
	void read(int type, String id, DatagramSocket ds) {
		byte[] b = new byte[65536];
		while (true) {
			DatagramPacket dp = new DatagramPacket(b, b.length);
			try {
				ds.receive(dp);
			} catch (IOException e) {
				return;
			}
			String tag = type == Frame.FRAME_OPENVPN ? id + ";" : id + ":" + dp.getAddress().getHostAddress() + ":" + dp.getPort() + ":";
			s.send(Frame.getInstance(type, concat(tag.getBytes(StandardCharsets.US_ASCII), b, dp.getLength())));
		}
	}

	void close() {
		for (DatagramSocket ds : assocs.values())
			ds.close();
		assocs.clear();
	}

	static byte[] concat(byte[] head, byte[] b, int n) {
		byte[] d = new byte[head.length + n];
		System.arraycopy(head, 0, d, 0, head.length);
		System.arraycopy(b, 0, d, head.length, n);
		return d;
	}

	static int indexOf(byte[] b, int n, char c, int from) {
		for (int i = from; i < n; i++)
			if (b[i] == c)
				return i;
		return -1;
	}

	static String ascii(byte[] b, int from, int to) {
		return new String(b, from, to - from, StandardCharsets.US_ASCII);
	}
}
