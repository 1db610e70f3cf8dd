package de.priritor.dns.resolver;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * One upstream server, with a lazily opened UDP socket and TCP connection, each served by its own
 * listener and closed after 60 s of inactivity.
 */
class DNSSource implements TimeOutable {

	static final int DEFAULT_PORT = 53;
	static final int MAX_DGRAM_SIZE = 4096;
	
	static final boolean DEFAULT_TRY_TCP = true; 
	
	static final int TCP_SOCKET_TIMEOUT = 60*1000;
	static final int UDP_SOCKET_TIMEOUT = 60*1000;

	final InetAddress ia;
	/**
	 * A weak reference lets the resolver be collected while listener threads are still running.
	 * Replies are then dropped.
	 */
	final WeakReference<DNSResolver> w_resolver;
	final int port;
	final boolean tryTCP;

	boolean illegal;
	
	int priority;

	DatagramSocket ds;
	Socket ts;

	TimeOuter to_ts;
	TimeOuter to_ds;

	boolean sentThroughTCP;

	volatile boolean terminated = false;

	int last_id;

	DNSSource(DNSResolver resolver, String ip) {
		this(resolver, ip, DEFAULT_PORT, DEFAULT_TRY_TCP);
	}

	DNSSource(DNSResolver resolver, String ip, int port, boolean tryTCP) {
		w_resolver = new WeakReference<DNSResolver>(resolver);
		InetAddress i = null;
		illegal = true;
		try {
			i = InetAddress.getByName(ip);
			illegal = false;
		} catch (UnknownHostException e) {
		}
		ia = i;
		// Zero selects port 53.
		this.port = port != 0 ? port : DEFAULT_PORT;
		this.tryTCP = tryTCP;
	}

	synchronized void resetState() {
		terminated = false;
		sentThroughTCP = false;
		illegal = false;
	}

	/**
	 * Each field may already be null, hence the separate catches. Marking illegal makes later
	 * sends no-ops.
	 */
	synchronized void stop() {
		try {
			ds.close();
		} catch (Exception e) {
		}
		ds = null;
		try {
			ts.close();
		} catch (Exception e) {
		}
		ts = null;
		try {
			to_ts.clear();
		} catch (Exception e) {
		}
		to_ts = null;
		try {
			to_ds.clear();
		} catch (Exception e) {
		}
		to_ds = null;
        illegal = true;
	}

	/**
	 * Identity is address plus port. addSource relies on this for duplicate detection.
	 */
	@Override
	public boolean equals(Object x) {
		if (x instanceof DNSSource) {
			DNSSource other = (DNSSource) x;
			if (port != other.port)
				return false;
			if (!ia.equals(other.ia))
				return false;
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return ia.hashCode() ^ port << 16;
	}

	boolean isIllegal() {
		return illegal;
	}

	DatagramPacket dp;

	void sendRequest(DNSRequest r, boolean useTCP) {
		// Remembered so a connection reset can be reported against the most recent request id.
		last_id = r.id;
		if (!useTCP) {
			// send query over UDP
			dp = new DatagramPacket(r.getRaw(), r.getRawLength(), ia, port);
			sendThroughUDP(dp);
		} else {
			// send over TCP at absolute maximum 2 times
			sentThroughTCP = true;
			sendThroughTCP(r.getRaw(), r.getRawLength());
		}
	}

	synchronized void sendThroughUDP(DatagramPacket dp) {
		if (illegal)
			return;
		// Opens the socket once and starts one listener per socket.
		if (ds == null) {
			try {
				ds = new DatagramSocket();
			} catch (SocketException e) {
				stop();
				return;
			}
			TimeOuterFirer.fire(new Runnable() {
				@Override
				public void run() {
					ds_listener();
				}
			});
		}
		try {
			ds.send(dp);
		} catch (IOException e) {
		}
	}

	void ds_listener() {
		to_ds = TimeOuterFactory.create("DNSSource UDP timeout");
		to_ds.init(this);
		to_ds.reschedule(UDP_SOCKET_TIMEOUT);
		DatagramPacket pack = new DatagramPacket(new byte[MAX_DGRAM_SIZE], MAX_DGRAM_SIZE);
		// we have to be really persistent here. There might be a lot of spam
		// out there
		while (true) {
			try {
				// Blocks until a packet arrives. A close from stop or timeout makes it throw,
				// which ends this thread.
				ds.receive(pack);
				to_ds.reschedule(UDP_SOCKET_TIMEOUT);
			} catch (Exception e) {
				/*
				 * if our connection is lost we close down. if someone sends
				 * bizarre stuff, just ignore it.
				 */
				synchronized (this) {
					// Cleared so the next send opens a new socket and listener.
					ds = null;
				}
				return;
			}
			// Drops packets from any address or port other than this server.
			if (!ia.equals(pack.getAddress()) || pack.getPort() != port)
				continue;
			byte[] data = pack.getData();
			int dlen = pack.getLength();
			// Datagrams shorter than 20 bytes are ignored.
			if (dlen < 20)
				continue;
			tellResolverAboutReply(data, 0, dlen);
		}
	}

	synchronized void sendThroughTCP(byte[] data, int dlen) {
		if (illegal)
			return;
		// At most two connection attempts per call.
		int attempts = 2;
		while (--attempts >= 0) {
			try {
				if (ts == null) {
					ts = new Socket(ia, port);
					TimeOuterFirer.fire(new Runnable() {
						@Override
						public void run() {
							ts_listener();
						}
					});
				}
			} catch (SocketException e) {
				// A SocketException gives up on the source entirely and marks it illegal.
				tellResolverAboutRST();
				stop();
				return;
			} catch (IOException e) {
				// Other I/O errors leave ts null, so the loop tries once more.
				tellResolverAboutRST();
				try {
					ts.close();
				} catch (Exception e1) {
				}
				ts = null;
			}
			if (ts != null) {
				// DNS over TCP prefixes each message with a 2-byte big-endian length. A 40-byte
				// query gets 0x00 0x28.
				byte[] block = new byte[dlen + 2];
				block[0] = (byte) (dlen >> 8);
				block[1] = (byte) (dlen & 0xff);
				System.arraycopy(data, 0, block, 2, dlen);
				try {
					OutputStream os = ts.getOutputStream();
					os.write(block, 0, block.length);
					return;
				} catch (Exception e) {
					// A failed write clears ts, so a remaining attempt reconnects.
					ts = null;
				}
			}
		}
	}

	void ts_listener() {
		to_ts = TimeOuterFactory.create("DNSSource TCP timeout");
		to_ts.init(this);
		to_ts.reschedule(TCP_SOCKET_TIMEOUT);
		int ptr = 0;
		try {
			// 65535 message bytes (the most the length prefix can state) plus the 2-byte prefix.
			byte[] buffer = new byte[65535 + 2]; // 2 places for length

			// failed reads make us fall off without a reply

			InputStream is;

			try {
				is = ts.getInputStream();
				to_ts.reschedule(TCP_SOCKET_TIMEOUT);
			} catch (Exception e) {
				return;
			}

			// keep on reading, unless being told in
			// no uncertain terms to shut up

			try {
				while (true) {
					int n = is.read(buffer, ptr, buffer.length - ptr);
					if (n < 0)
						throw new IOException(); // means we should stop
					if (n == 0)
						throw new IOException("zero length buffer");
					ptr += n;

					// the first 2 bytes hold the length of the message,
					// len is the length of the message itself

					if (ptr > 2) {
						int len = (buffer[0] & 0xff) << 8 | buffer[1] & 0xff;
						// Example: prefix 100 and 132 bytes read. One 100-byte message is
						// delivered, and the remaining 30 bytes move to the front.
						if (ptr >= len + 2) {
							boolean goodReply = tellResolverAboutReply(buffer, 2, len);

							// if the reply was not accepted,
							// we bail out

							if (!goodReply) {
								ptr = 0;
								return;
							}

							// just in case there's more than just one reply
							// in there, move the remaining bytes to the front

							System.arraycopy(buffer, len + 2, buffer, 0, ptr - (len + 2));
							ptr -= len + 2;
						}
					}
				}
			} catch (IOException e) {
			}

		} finally {

			// close the connection; if no bytes are left in the buffer,
			// the resolver is told about a reset

			synchronized (this) {
				try {
					ts.close();
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
				ts = null;
				try {
					to_ts.cancel();
				} catch (NullPointerException e) {

				}
			}
			// ptr is also 0 after a fully consumed reply. That request has already been removed
			// from the resolver's map, so the reset is not applied to it.
			if (ptr == 0)
				tellResolverAboutRST();
		}
	}

	/**
	 * Sets terminated, which runQueries checks, and hands the resolver a reply tagged with
	 * last_id.
	 */
	void tellResolverAboutRST() {
		terminated = true;
		DNSResolver r = w_resolver.get();
		if (r == null) {
			return;
		}
		DNSReply reply = new DNSReply(this, last_id);
		r.receivedReply(reply);
	}

	boolean tellResolverAboutReply(byte[] data, int ptr, int len) {
		DNSReply reply = new DNSReply(data, ptr, len, this);
		if (!reply.valid) {
			// it doesn't even look like one
			// we don't care what spam you send
			return false;
		}
		DNSResolver r = w_resolver.get();
		if (r == null) {
			// the resolver has been garbage collected
			return false;
		}
		// truncated reply: retry the request over TCP
		if (reply.valid && reply.truncated && !sentThroughTCP
				&& tryTCP) {
			// get orig request
			DNSRequest req = r.getRequest(reply.id);
			// The truncated reply is not forwarded. Returning true keeps the TCP listener reading.
			if (req != null)
				sendRequest(req, true);
			return true;
		}
		r.receivedReply(reply);
		return true;
	}

	@Override
	public void timeout(TimeOuter to) {
		synchronized (this) {
			// Compared by identity to tell which timer fired. Closing the socket unblocks that
			// listener's read.
			if (to == to_ts) {
				try {
					ts.close();
				} catch (Exception e) {
				}
				ts = null;
				to_ts = null;
			}
			if (to == to_ds) {
				try {
					ds.close();
				} catch (Exception e) {
				}
				ds = null;
				to_ds = null;
			}
		}
	}

	@Override
	public String toString() {
		String sb = "DNSSource ia=" + ia + " port=" + port;
		return sb;
	}

    void periodic() {
        // Integer division truncates toward zero: 7 becomes 3, and -5 becomes -2.
        priority /= 2;
    }
}
