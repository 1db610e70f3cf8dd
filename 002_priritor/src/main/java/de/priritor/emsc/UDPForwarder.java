/*
 * Relays UDP datagrams between a local socket and a Connection. Each accepted datagram is wrapped
 * in a type 10 Frame behind a "uaid:host:port:" prefix, and frames coming back are unwrapped into
 * datagrams for the local client. The constructor registers the instance in the shared forwarders
 * table under a fresh uaid, binds a port and starts receive() as a TimeOuterFirer task. The static
 * receiveFromConnection looks the instance up by uaid to deliver replies. In SOCKS5 mode the
 * SOCKS5 UDP header is parsed on the way in and rebuilt on the way out, and an optional idle timer
 * closes the forwarder.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPForwarder implements TimeOutable {
	
	/**
	 * Ports are handed out in turn from this inclusive range; last_port is the shared cursor and
	 * is advanced under the forwarders lock.
	 */
	static final int	PORTRANGE_START = 64000;
	static final int	PORTRANGE_END	= 65000;
	static final int PORT_TRIES = 200;
	static final int DEFAULT_EXPIRY = 10000;
	static final int DEFAULT_TIMEOUT = 60000;
	static volatile int last_port = 0;	// used for selecting a port from the range

	static final boolean DEBUG = false;

	/**
	 * Incremented once per instance to give each forwarder its uaid, which is the key into
	 * forwarders and the first field of every frame it sends.
	 */
	public static volatile int last_uaid = 0;
	public static final SparseArray<UDPForwarder> forwarders = new SparseArray<UDPForwarder>();
	
	boolean socks5;

	public volatile String sourcehost;
	public String desthost;
	public volatile int sourceport;
	public int destport;
	/**
	 * local socket for receiving UDP packets
	 */
	DatagramSocket ss;
	public DatagramSocket ss_rtcp;
	InetAddress client;
	int uaid;
	Connection c;
	int sport = 0;
	/**
	 * 'o' asks for an odd port, 'e' for an even one and 'E' for an even one plus an RTCP socket on
	 * the next port. When nonzero, it is also written in front of the port in frame prefixes.
	 */
	char oddeven;
	boolean need_rtcp;
	Thread t;
	volatile boolean stop = false;
	Config config;
	String untranslated_destaddr;
	byte[] r_last_srcaddrX;
	String r_last_srcaddr;
	byte r_last_addrtype;
	TimeOuter to_timeout;
	int timeout = 0;
	boolean fixup_desthost = false;
	
	volatile String serveraddress;
	volatile int serverport;
	
	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport) {
		this(c, sourcehost, sourceport, true, null, 0, (char)0);
	}

	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport, final String desthost, 
			final int destport, final char oddeven) {
		this(c, sourcehost, sourceport, false, desthost, destport, oddeven);
	}
	
	public UDPForwarder(final Connection c, final String sourcehost, final int sourceport, 
			final String desthost, final int destport, final DatagramSocket ds) {
		this(c, sourcehost, sourceport, false, desthost, destport, (char)0, ds);
	}
	
	UDPForwarder(final Connection c, final String sourcehost, final int sourceport, 
			final boolean socks5, final String desthost, final int destport, final char oddeven) {
		this(c, sourcehost, sourceport, socks5, desthost, destport, oddeven, null);
	}

	UDPForwarder(final Connection c, final String sourcehost, final int sourceport, 
			final boolean socks5, final String desthost, final int destport, final char oddeven, final DatagramSocket ds) {
		this.c = c;
		this.sourcehost = sourcehost;
		this.sourceport = sourceport;
		
		this.socks5 = socks5;
		this.desthost = desthost;
		this.destport = destport;
		this.oddeven = oddeven;
		// oe folds 'E' into 'e' so the parity test treats both alike, while the field keeps 'E'
		// for the prefixes.
		char oe = oddeven;
		if(oe == 'E') {
			oe = 'e';
			need_rtcp = true;
		}
		this.config = (Config) c.getConfig();
		
		// The uaid is registered before any socket exists, so stop() can still unregister it when
		// no port gets bound.
		uaid = ++last_uaid;
		synchronized(forwarders) {
			forwarders.put(uaid, this);
		}
		
		if(ds == null) {
			try {
				ss = null;
				ss_rtcp = null;
				int maxtries = PORT_TRIES;
				// The pre-decrement allows at most 199 tries, and a port skipped for its parity
				// also uses up a try. Example: with 'e' and last_port 64000, 64001 is skipped and
				// 64002 is tried next. Past 65000 the cursor wraps to 64000. If every try fails,
				// ss stays null.
				while (ss == null && --maxtries > 0) {
					synchronized(forwarders) {
						Thread.yield();
						sport = ++last_port;
						if (last_port < PORTRANGE_START || last_port > PORTRANGE_END) {
							last_port = PORTRANGE_START;
							sport = PORTRANGE_START;
						}
						// check if port is suited
						if (oe == 'o') {
							if ((sport & 1) == 0)
								continue;
						} else if (oe == 'e') {
							if ((sport & 1) != 0)
								continue;
						}
					}
					try {
						ss = new DatagramSocket(sport);
						if(need_rtcp) ss_rtcp = new DatagramSocket(sport + 1);
					} catch (SocketException ee) {
						if(ss != null) ss.close();
						ss = null;
						if(ss_rtcp != null) ss_rtcp.close();
						ss_rtcp = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ss = ds;
			sport = ss.getLocalPort();
		}

		try {
			// With the client address and port known up front, the socket is connected to that
			// peer. Otherwise receive() adopts the sender of the first datagram.
			if (sourcehost != null && !"0.0.0.0".equals(sourcehost)) {
				client = InetAddress.getByName(sourcehost);
				if (sourceport != 0)
					ss.connect(client, sourceport);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// receive() blocks in a loop, so it runs off the constructing thread; any exception it
		// throws ends in stop().
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				try {
					receive();
				} catch (Exception ee) {
					if (c instanceof EMSC_ServerConnection)
					Barfers.barf("UDPForwarder", ee);
					stop();
				}
			}
		});

	}
	
	public void useTimeout() { useTimeout(DEFAULT_TIMEOUT); }
	
	/**
	 * Zero leaves the idle timer off. Any other value arms it now, and it is restarted after each
	 * relayed packet.
	 */
	public void useTimeout(final int timeout) {
		this.timeout = timeout;
		resetTimeout();
	}

	public void fixup_desthost(final boolean yn) {
		this.fixup_desthost = yn;
	}

	void resetTimeout() {
		if(timeout == 0) return;
		if(to_timeout == null) {
			to_timeout = TimeOuterFactory.create("UDPForwarder timeout");
			to_timeout.init(this);
		}
		to_timeout.reschedule(timeout);
	}
	
	@Override
	public void timeout(TimeOuter to) {
		// Only this forwarder's own timer closes it, and close() also notifies the peer.
		if(to == to_timeout) close();
	}

	/**
	 * The stop flag makes repeat calls do nothing. Closing ss makes a blocked ss.receive() throw,
	 * which ends receive(). The NullPointerException catch covers ss being null when no port was
	 * bound, so the forwarders entry is still removed.
	 */
	void stop() {
		if(stop) return;
		stop = true;
		try {
			if(to_timeout != null) {
				try { to_timeout.cancel(); } catch(NullPointerException npe) {}
				to_timeout = null;
			}
			if(t != null) t.interrupt();
			ss.close();
			if(ss_rtcp != null) ss_rtcp.close();
			ss_rtcp = null;
			ss = null;
		} catch(NullPointerException npe ) {}
		synchronized(forwarders) {
			forwarders.remove(uaid);
		}
	}
	
	public int getLocalPort() { return sport; }
	
	/**
	 * Asks the peer for the server-side endpoint by sending an empty host with port 0, e.g.
	 * "7::0:" for uaid 7 without parity. It then polls every 500 ms, 20 times at most, until the
	 * static receiveFromConnection stores serveraddress and serverport. On timeout the fields stay
	 * unset.
	 */
	private void figureOutServerDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append(uaid);
		sb.append("::");
		if(oddeven != 0)
			sb.append(oddeven);
		sb.append("0:");
		byte[] payload = sb.toString().getBytes();
		Frame f = Frame.getInstance(10, payload);
		f.setExpiry(DEFAULT_EXPIRY);
		c.sendFrame(f);
		// wait for the response, at most 10 seconds
		int wait = 10000;
		int tick = 500;
		try {
			while(wait > 0 && serverport <= 0) {
				Thread.sleep(tick);
				wait -= tick;
			}
		} catch(InterruptedException ie) { }
		if(serverport == 0) return;
	}

	public int getClientPort() { return sourceport; }
	public String getClientAddress() { return sourcehost; }
	
	public int getServerPort() {
		if(serverport == 0) figureOutServerDetails();
		return serverport;
	}
	
	public String getServerAddress() {
		if(serveraddress == null) figureOutServerDetails();
		return serveraddress;
	}

	void receive() {
		byte[] buffer = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		
		String last_desthost = null;
		int last_destport = 0;
		byte[] prefixX = null;	// <address>, according to specs

		// Port Unreachable and No Route To Host are skipped. Any other IOException, including the
		// one raised when stop() closes ss, ends the loop.
		while (!stop) {
			try {
				ss.receive(dp);
			} catch (PortUnreachableException pue) {
				// ignored, wait for the next datagram
				continue;
			} catch (NoRouteToHostException nrthe) {
				continue;
			} catch (IOException e) {
				stop();
				return;
			}
			// Until this runs, replies from the peer are dropped, because the instance
			// receiveFromConnection needs sourceport.
			if(client == null || sourcehost == null || sourceport == 0) {
				client = dp.getAddress();
				sourcehost = client.getHostAddress();
				sourceport = dp.getPort();
			}
			
			int len = 0;
			byte[] spd = null;
			int length = 0;
			
			int ppos;

			int totallength = 0;
			spd = dp.getData();
			length = dp.getLength();	
			
			if (dp.getOffset() != 0) {
				Log.getLog().error("datagram offset != 0, not supported");
				continue;
			}

			if(socks5) {
				// UDP incoming packet has the socks5 specific header, which looks like this:
				//	uint16 reserved (0)
				//	uint8 fragment (0)
				//	uint8 addresstype (1=IPv4, 3=domainname, 4=IPv6)
				//	ip4 or ip6 address / length + domainname (variable length)
				//	uint16 port
				//	...payload
				
				if(length < 10) {
					// Fewer than 10 bytes cannot hold the shortest header, which for IPv4 is
					// 2+1+1+4+2.
					continue;
				}
				// A nonzero fragment byte drops the datagram. IPv6 and unknown address types reach
				// the final else and are dropped too.
				if (spd[2] != 0) {
					continue;
				}
				if (spd[3] == 0x01) {
					// IPv4 address
					desthost = Misc.IPBytesToDotted(spd, 4);
					ppos = 4 + 4;
					// The port is big-endian, so bytes 0x13 0x88 give 5000; for IPv4 the payload
					// starts at totallength 10.
					destport = ((spd[ppos++] & 0xff) << 8) | (spd[ppos++] & 0xff);
					totallength = ppos;
				} else if (spd[3] == 0x03) {
					// domain name
					int slen = spd[4] & 0xff;
					// This header is 5 + name length + 2 port bytes, so an 11-byte name puts the
					// payload at 18. Datagrams shorter than that are dropped.
					if (5 + slen + 2 > length) {
						continue;
					}
					desthost = new String(spd, 5, slen);
					ppos = 5 + slen;
					destport = ((spd[ppos++] & 0xff) << 8) | (spd[ppos++] & 0xff);
					totallength = ppos;
				} else {
					// unsupported address type
					continue;
				}
			}

			// lookup/hack for DNS
			if (destport == 53 && config.get(Config.REDIRECT_DNS).booleanValue()) {
				// The requested address is kept for the instance receiveFromConnection, which uses
				// it when a reply's source is 127.0.0.1.
				untranslated_destaddr = desthost;
				desthost = "8.8.8.8";
			}

			if (prefixX == null || last_desthost == null || last_destport != destport || !last_desthost.equals(desthost)) {
				// update the prefix for this type of packet
				StringBuilder sb = new StringBuilder(128);
				sb.append(uaid); sb.append(':');
				sb.append(desthost); sb.append(':');
				if (oddeven != 0) sb.append(oddeven);
				sb.append(destport); sb.append(':');
				
				String prefix = sb.toString();
				prefixX = prefix.getBytes();
				last_destport = destport;
				last_desthost = desthost;
			}

			// The SOCKS5 header up to totallength is left out, so a 30-byte IPv4 datagram yields
			// the prefix plus 20 payload bytes.
			if(socks5) {
				// rest of packet is payload
				len = prefixX.length + length - totallength;
			} else {
				len = prefixX.length + length;
			}

			byte[] fdata = new byte[len];
			System.arraycopy(prefixX, 0, fdata, 0, prefixX.length);
			if(socks5) {
				System.arraycopy(spd, totallength, fdata, prefixX.length, length - totallength);
			} else {
				System.arraycopy(spd, 0, fdata, prefixX.length, length);
			}
			Frame f = Frame.getInstance(10, fdata);
			f.setExpiry(DEFAULT_EXPIRY);
			c.sendFrame(f);
			
			resetTimeout();
		}
	}
	
	/**
	 * A frame holding only the uaid, with no colon, is what the static receiveFromConnection
	 * treats as a close, so the peer drops its forwarder too.
	 */
	public void close() {
		if(stop) return;
		byte[] data = ("" + uaid).getBytes();
		Frame f = Frame.getInstance(10, data);
		c.sendFrame(f, 0, true);
		stop();
	}

	/**
	 * Parses "uaid:addr:port:payload" and dispatches it by uaid, ignoring unknown uaids. A bare
	 * uaid stops the forwarder. "uaid:addr:port" with no third colon carries the server details
	 * awaited by figureOutServerDetails. Bytes after the third colon are a datagram for the
	 * client.
	 */
	public static void receiveFromConnection(final Frame f) {
		String srcaddr;
		int srcport, uaid;
		if(forwarders == null) return;
		int pos = 0;
		byte[] data = f.getDataBuffer();
		int dlen = f.getDataLength();
		int offset;
		// pos stops at the first colon or at dlen; Misc.extractInt reads the uaid from the start
		// of the buffer.
		for(; pos < dlen && data[pos] != ':'; pos++);
		offset = 0;
		uaid = Misc.extractInt(data, offset, dlen);

		UDPForwarder udpf = null;
		synchronized(forwarders) {
			udpf = forwarders.get(uaid);
		}
		if(udpf == null) return;
		if(pos >= dlen) {
			// only the uaid: the peer closed its forwarder
			udpf.stop();
			return;
		}
		
		pos++; offset = pos;
		for(; pos < dlen && data[pos] != ':'; pos++);
		srcaddr = new String(data, offset, pos - offset);

		pos++; offset = pos;
		srcport = Misc.extractInt(data, offset, dlen);
		
		for(; pos < dlen && data[pos] != ':'; pos++);
		
		if (dlen - pos == 0) {
			// no payload: this is the server's address and port
			udpf.serveraddress = srcaddr;
			udpf.serverport = srcport;
			return;
		}

		pos++; // skip delimiter
		
		// okay, let's send the packet
		udpf.receiveFromConnection(srcaddr, srcport, data, pos, dlen - pos);
	}
	
	/**
	 * Sends a peer payload to the local client; in SOCKS5 mode it goes behind a header naming
	 * srcaddr:srcport as the origin. Nothing is sent while sourceport is 0.
	 */
	void receiveFromConnection(final String srcaddr, final int srcport, final byte[] data, final int offset, final int length) {
		DatagramPacket out;
		
		if(sourceport == 0) return;
			
		// The encoded source is rebuilt only when srcaddr changes. A dotted IPv4 address becomes 4
		// bytes of type 1; anything else becomes a length byte plus its characters, type 3, so an
		// 11-character name takes 12 bytes.
		if(r_last_srcaddr == null || !r_last_srcaddr.equals(srcaddr)) {
			r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			if(r_last_srcaddrX != null) {
				r_last_addrtype = 0x01;
			} else {
				r_last_addrtype = 0x03;
				int addrlen = srcaddr.length();
				r_last_srcaddrX = new byte[addrlen + 1];
				r_last_srcaddrX[0] = (byte) addrlen;
				System.arraycopy(srcaddr.getBytes(), 0, r_last_srcaddrX, 1, addrlen);
			}
			// With fixup_desthost set, the source becomes the destination for later outbound
			// packets.
			if(fixup_desthost) {
				desthost = srcaddr;
				this.destport = srcport;
			}
			if(srcaddr.equals("127.0.0.1"))
				// report the untranslated destination address instead of localhost
				r_last_srcaddrX = Misc.IPDottedToBytes(untranslated_destaddr);
		}
		
		if(socks5) {
			// UDP outgoing packet has the socks5 specific header, which looks like this:
			//	uint16 reserved (0)
			//	uint8 fragment (0)
			//	uint8 addresstype (1=IPv4, 3=domainname, 4=IPv6)
			//	ip4 or ip6 address / length + domainname (variable length)
			//	uint16 port
			//	...payload
			if(r_last_srcaddrX == null) r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			// The header is 4 fixed bytes, then the address, then 2 big-endian port bytes, so an
			// IPv4 source gives 10 bytes before the payload.
			int totallength = r_last_srcaddrX.length + 6;
			byte[] sf = new byte[totallength + length];
			sf[0] = 0; sf[1] = 0; sf[2] = 0;
			sf[3] = r_last_addrtype;
			System.arraycopy(r_last_srcaddrX, 0, sf, 4, r_last_srcaddrX.length);
			sf[4 + r_last_srcaddrX.length] = (byte)((srcport >> 8) & 0xff);
			sf[5 + r_last_srcaddrX.length] = (byte)(srcport & 0xff);
			System.arraycopy(data, offset, sf, totallength, length);
			out = new DatagramPacket(sf, sf.length, client, sourceport);	
			try {
				// An ICMP error drops only this packet, while other send errors stop the
				// forwarder.
				ss.send(out);
			} catch (PortUnreachableException pue) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			} catch (NoRouteToHostException nrthe) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
				stop();
				return;
			}
		} else {
			// copy the payload into its own packet buffer
			byte pdata[] = new byte[length];
			System.arraycopy(data, offset, pdata, 0, length);
			try {
				if(client == null) {
					// resolve the client address if no packet has arrived from it yet
					client = InetAddress.getByName(sourcehost);
				}
				out = new DatagramPacket(pdata, pdata.length, client, sourceport);
				ss.send(out);			
			} catch (PortUnreachableException pue) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			} catch (NoRouteToHostException nrthe) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
				stop();
				return;
			}
		}

		// Only delivered packets restart the idle timer; packets dropped on ICMP errors return
		// before this line.
		resetTimeout();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("UDPForwarder ");
		sb.append("sourcehost="); sb.append(sourcehost); sb.append(' ');
		sb.append("sourceport="); sb.append(sourceport); sb.append(' ');
		sb.append("desthost="); sb.append(desthost); sb.append(' ');
		sb.append("destport="); sb.append(destport); sb.append(' ');
		sb.append("serverport="); sb.append(serverport);
		return sb.toString();
	}
	
	public static String list() {
		if(forwarders.size() == 0) return "No UDPForwarders\n";
		StringBuilder sb = new StringBuilder(512);
		UDPForwarder f;
		// The walk runs under the lock, so stop() cannot remove entries part-way through.
		synchronized(forwarders) {
			int nsize = forwarders.size();
			for(int i = 0; i < nsize; i++) {
				f = forwarders.valueAt(i);
				sb.append(f);
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	public static int numberOfForwarders() {
		synchronized(forwarders) {
			return forwarders.size();
		}
	}
}
