/*
 * Stand-in tunnel server: one tunnelled stream. It connects to host:port on this machine (an
 * empty host means the stand-in's own web proxy) and answers the OPEN with an ACK "a.b.c.d/port"
 * or a REJECT. The client's frames are written to the target in sequence and acknowledged; what
 * the target sends goes to the client in frames numbered from 1, at most WINDOW of them
 * unacknowledged, resent on RETRANSMIT or when no ACK comes. A stream the server opens (a port
 * accept) starts with an OPEN to the client, which answers with an ACK or a REJECT.
 */
package standin;

import de.priritor.ems.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Relay {
	static final int WINDOW = 100;
	static final int ACK_EVERY = 16;
	static final long RETRANSMIT_AFTER = 3000;
	static final int MAX_RETRANSMITS = 10;

	final Session s;
	final int sid;
	volatile Socket socket;
	volatile String ackText;
	volatile boolean closed;
	volatile boolean accepting;

	// client -> target
	int rxNext = 1;
	final TreeMap<Integer, Frame> ahead = new TreeMap<Integer, Frame>();
	final LinkedBlockingQueue<Frame> toTarget = new LinkedBlockingQueue<Frame>();
	volatile int written;
	long lastRetransmitRequest;

	// target -> client
	int txSeq;
	final TreeMap<Integer, Frame> unacked = new TreeMap<Integer, Frame>();
	int closeSeq = -1;
	long lastProgress;
	int retransmits;

	Relay(Session s, int sid) {
		this.s = s;
		this.sid = sid;
	}

	/** conn is "host:port:localport"; null for a repeated OPEN, whose ACK may have been lost */
	void open(final String conn) {
		if (conn == null) {
			if (ackText != null)
				s.send(Frame.getInstance(Frame.FRAME_STREAM_ACK, sid, ackText));
			return;
		}
		start("connect", new Runnable() { public void run() { connect(conn); } });
	}

	void connect(String conn) {
		int c2 = conn.lastIndexOf(':');
		int c1 = c2 > 0 ? conn.lastIndexOf(':', c2 - 1) : -1;
		String host = c1 >= 0 ? conn.substring(0, c1) : null;
		int port = -1;
		try {
			port = Integer.parseInt(conn.substring(c1 + 1, c2));
		} catch (RuntimeException e) {
		}
		if (host == null || port < 0 || port > 65535) {
			reject("bad open request");
			return;
		}
		if (host.isEmpty()) {
			host = "127.0.0.1";
			port = s.server.webProxyPort();
		}
		List<InetAddress> as = new ArrayList<InetAddress>();
		try {
			for (InetAddress a : InetAddress.getAllByName(host))
				if (TunnelServer.local(a))
					as.add(a instanceof Inet4Address ? 0 : as.size(), a);
		} catch (UnknownHostException e) {
			reject("could not resolve address");
			return;
		}
		if (as.isEmpty()) {
			reject("destination " + host + ":" + port + " not permitted in your profile");
			return;
		}
		Socket so = null;
		String why = null;
		for (InetAddress a : as) {
			so = new Socket();
			try {
				so.connect(new InetSocketAddress(a, port), 10000);
				so.setTcpNoDelay(true);
				break;
			} catch (IOException e) {
				why = e.getMessage();
				so = null;
			}
		}
		if (so == null) {
			reject("unable to connect to remote end, reason: connection refused (" + why + ")");
			return;
		}
		synchronized (this) {
			if (closed) {
				TunnelServer.close(so);
				return;
			}
			socket = so;
		}
		ackText = so.getInetAddress().getHostAddress() + "/" + port;
		s.send(Frame.getInstance(Frame.FRAME_STREAM_ACK, sid, ackText));
		start("write", new Runnable() { public void run() { writeTarget(); } });
		readTarget();
	}

	/** a connection to a port-accept port; conn is "serverport:host:port" of the connecting peer */
	void accept(Socket so, String conn) {
		synchronized (this) {
			socket = so;
			accepting = true;
			s.send(Frame.getInstance(Frame.FRAME_OPEN_STREAM, sid, conn));
			long end = System.currentTimeMillis() + 30000;
			try {
				while (accepting && !closed && System.currentTimeMillis() < end)
					wait(1000);
			} catch (InterruptedException e) {
			}
			if (accepting || closed) {
				finish();
				return;
			}
		}
		start("write", new Runnable() { public void run() { writeTarget(); } });
		readTarget();
	}

	void reject(String reason) {
		s.server.log("session " + s.id + " stream " + sid + " rejected: " + reason);
		closed = true;
		s.relays.remove(sid, this);
		s.send(Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, reason));
	}

	void receive(int type, Frame f) {
		if (type == Frame.FRAME_STREAM_ACK && accepting) {
			synchronized (this) {
				ackText = f.getString();
				accepting = false;
				notifyAll();
			}
		} else if (type == Frame.FRAME_STREAM_ACK) {
			ack(f.getSeqNo());
		} else if (type == Frame.FRAME_STREAM_RETRANSMIT) {
			Frame g;
			synchronized (this) {
				g = unacked.get(f.getSeqNo());
			}
			if (g != null)
				s.send(g);
		} else if (type == Frame.FRAME_REJECT_STREAM) {
			finish();
		} else if (type == Frame.FRAME_STREAM_DATA || type == Frame.FRAME_URGENT_DATA || type == Frame.FRAME_CLOSE_STREAM) {
			data(f);
		}
	}

	/** frames are handed on in sequence; a gap asks for the missing one */
	synchronized void data(Frame f) {
		int seq = f.getSeqNo();
		if (seq < rxNext) {
			s.send(Frame.getInstance(Frame.FRAME_STREAM_ACK, sid, written));
			return;
		}
		ahead.put(seq, f);
		Frame g;
		while ((g = ahead.remove(rxNext)) != null) {
			toTarget.add(g);
			rxNext++;
		}
		long now = System.currentTimeMillis();
		if (!ahead.isEmpty() && now - lastRetransmitRequest > 200) {
			lastRetransmitRequest = now;
			s.send(Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, sid, rxNext));
		}
	}

	void writeTarget() {
		OutputStream os = null;
		try {
			os = socket.getOutputStream();
		} catch (IOException e) {
		}
		int acked = 0;
		while (!closed) {
			Frame g;
			try {
				g = toTarget.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (g == null)
				continue;
			int seq = g.getSeqNo();
			if ((g.getType() & 0xff) == Frame.FRAME_CLOSE_STREAM) {
				written = seq;
				s.send(Frame.getInstance(Frame.FRAME_STREAM_ACK, sid, seq));
				finish();
				return;
			}
			// after a failed write the rest is only acknowledged; the reader sends the CLOSE
			if (os != null && g.getDataLength() > 0) {
				try {
					os.write(g.getDataBuffer(), 0, g.getDataLength());
				} catch (IOException e) {
					os = null;
				}
			}
			written = seq;
			if (toTarget.isEmpty() || seq - acked >= ACK_EVERY) {
				acked = seq;
				s.send(Frame.getInstance(Frame.FRAME_STREAM_ACK, sid, seq));
			}
		}
	}

	void readTarget() {
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				synchronized (this) {
					while (!closed && unacked.size() >= WINDOW)
						wait(1000);
					if (closed)
						return;
				}
				byte[] b = new byte[s.payload];
				int n = in.read(b);
				if (n < 0)
					break;
				send(Frame.getInstance(Frame.FRAME_STREAM_DATA, sid, 0, b, n));
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		send(Frame.getInstance(Frame.FRAME_CLOSE_STREAM, sid, 0));
	}

	synchronized void send(Frame f) {
		if (closed)
			return;
		f.setSeqNo(++txSeq);
		if (f.getType() == Frame.FRAME_CLOSE_STREAM)
			closeSeq = txSeq;
		if (unacked.isEmpty())
			lastProgress = System.currentTimeMillis();
		unacked.put(txSeq, f);
		s.send(f);
	}

	synchronized void ack(int seq) {
		if (!unacked.isEmpty() && seq >= unacked.firstKey()) {
			lastProgress = System.currentTimeMillis();
			retransmits = 0;
		}
		unacked.headMap(seq, true).clear();
		notifyAll();
		if (closeSeq > 0 && seq >= closeSeq)
			finish();
	}

	/** with no ACK for a while the first unacknowledged frame goes again; the client asks for more */
	void periodic(long now) {
		Frame f = null;
		synchronized (this) {
			if (unacked.isEmpty() || now - lastProgress < RETRANSMIT_AFTER)
				return;
			lastProgress = now;
			if (++retransmits <= MAX_RETRANSMITS)
				f = unacked.firstEntry().getValue();
		}
		if (f != null)
			s.send(f);
		else
			finish();
	}

	void finish() {
		close();
		s.relays.remove(sid, this);
	}

	synchronized void close() {
		closed = true;
		notifyAll();
		TunnelServer.close(socket);
	}

	void start(String what, Runnable r) {
		Thread t = new Thread(r, "standin " + what + " " + s.id + "/" + sid);
		t.setDaemon(true);
		t.start();
	}
}
