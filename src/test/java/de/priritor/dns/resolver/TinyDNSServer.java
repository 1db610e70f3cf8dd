package de.priritor.dns.resolver;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: a tiny UDP name server on 127.0.0.1. It answers A (and ANY) queries for the names in
 * a, TXT queries for the names in txt, and NXDOMAIN for everything else; it counts the queries.
 */
public class TinyDNSServer implements Runnable {
	public final DatagramSocket socket;
	public final Map<String, byte[]> a = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, String> txt = new ConcurrentHashMap<String, String>();
	public final AtomicInteger queries = new AtomicInteger();

	public TinyDNSServer(int port) throws Exception {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "TinyDNSServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				queries.incrementAndGet();
				byte[] reply = answer(buf, p.getLength());
				socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (Exception e) {
				return;
			}
		}
	}

	byte[] answer(byte[] q, int len) {
		StringBuilder name = new StringBuilder();
		int ptr = 12;
		while (q[ptr] != 0) {
			if (name.length() > 0)
				name.append('.');
			name.append(new String(q, ptr + 1, q[ptr], StandardCharsets.US_ASCII));
			ptr += q[ptr] + 1;
		}
		ptr++;
		int type = (q[ptr] & 0xff) << 8 | q[ptr + 1] & 0xff;
		int qend = ptr + 4;
		byte[] rdata = null;
		if ((type == 1 || type == 255) && a.containsKey(name.toString())) {
			rdata = a.get(name.toString());
			type = 1;
		} else if (type == 16 && txt.containsKey(name.toString())) {
			byte[] s = txt.get(name.toString()).getBytes(StandardCharsets.US_ASCII);
			rdata = new byte[s.length + 1];
			rdata[0] = (byte) s.length;
			System.arraycopy(s, 0, rdata, 1, s.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(q, 0, 2); // id
		out.write(0x81); // QR, RD
		out.write(rdata != null ? 0x80 : 0x83); // RA, rcode 0 or 3 (NXDOMAIN)
		out.write(new byte[] { 0, 1, 0, (byte) (rdata != null ? 1 : 0), 0, 0, 0, 0 }, 0, 8);
		out.write(q, 12, qend - 12);
		if (rdata != null) {
			out.write(new byte[] { (byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0x0e, 0x10, 0, (byte) rdata.length }, 0, 12);
			out.write(rdata, 0, rdata.length);
		}
		return out.toByteArray();
	}
}
