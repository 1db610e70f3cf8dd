package de.priritor.emsc;

import de.priritor.IntegerTreeMap;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.Iterator;

/** 
 * UDPForwarder represents a local UDP endpoint and
 * forwards all datagrams read to/from the Connection
 * it was started from.
 *
 * In SOCKS5 mode the destination is taken from the SOCKS5 UDP header
 * of each datagram. Otherwise all datagrams are forwarded to a
 * specified destination.
 */
public class UDPForwarder implements TimeOutable {

	/**
	 * Local ports are handed out round-robin from this range, which all forwarders share through
	 * the static cursor last_port.
	 */
	static final int PORTRANGE_START = 64000;
	static final int PORTRANGE_END = 65000;
	static final int PORT_TRIES = 200;
	static final int DEFAULT_EXPIRY = 10000;
	static final int DEFAULT_TIMEOUT = 60000;

	static volatile int last_port = 0;

	static final boolean DEBUG = false;

	public static volatile int last_uaid = 0;

	// all active forwarders, keyed by uaid
	public static IntegerTreeMap forwarders;

	boolean socks5;	// forward socks5 UDP frames (dest port and address in packet)
	public String desthost;
	public int destport;

	int uaid;
	Connection c;
	InetAddress client;
	public volatile String sourcehost;
	public volatile int sourceport;	// port on client
	volatile String serveraddress;
	volatile int serverport;
	DatagramSocket ss;
	public DatagramSocket ss_rtcp;
	int sport = 0;	// local port used
	char oddeven;
	boolean need_rtcp;
	Thread t;
	volatile boolean stop = false;
	Config config;
	String untranslated_destaddr;
	byte[] r_last_srcaddrX;
	String r_last_srcaddr;
	byte r_last_addrtype;
	TimeOuter to_timeout;	// inactivity timeout
	int timeout = 0;
	boolean fixup_desthost = false;	// set to "fixup" the destination host to whatever last sent us data

	/**
	 * Create a SOCKS5 UDPForwarder for the client at
	 * sourcehost:sourceport, using a locally-bound socket
	 * on a chosen port.
	 */
	public UDPForwarder(Connection c,String sourcehost,int sourceport) {
		this(c,sourcehost,sourceport,true,null,0,(char)0);
	}

	/**
	 * Create a UDPForwarder to forward all datagrams to/from
	 * the accompanying locally-bound socket (on a specific port) to
	 * sourcehost:sourceport. Datagrams are sent from srcaddr to
	 * destaddr.
	 */
	public UDPForwarder(Connection c,String sourcehost,int sourceport,String desthost,int destport,char oddeven) {
		this(c,sourcehost,sourceport,false,desthost,destport,oddeven);
	}

	/**
	 * Create a UDPForwarder to forward all datagrams to/from
	 * the accompanying locally-bound socket (on a specific port) to
	 * sourcehost:sourceport. Datagrams are sent from srcaddr to
	 * destaddr. The sending port is ds.getLocalPort();
	 */
	public UDPForwarder(Connection c,String sourcehost,int sourceport,String desthost,int destport,DatagramSocket ds) {
		this(c,sourcehost,sourceport,false,desthost,destport,(char)0,ds);
	}

	UDPForwarder(Connection c,String sourcehost,int sourceport,boolean socks5,String desthost,int destport,char oddeven) {
		this(c,sourcehost,sourceport,socks5,desthost,destport,oddeven,null);
	}

	UDPForwarder(Connection c,String sourcehost,int sourceport,boolean socks5,String desthost,int destport,char oddeven,DatagramSocket ds) {
		this.c = c;
		this.sourcehost = sourcehost;
		this.sourceport = sourceport;
		this.socks5 = socks5;
		this.desthost = desthost;
		this.destport = destport;
		this.oddeven = oddeven;
		// 'E' asks for an even port and also opens the next odd port as ss_rtcp. Only the local
		// copy becomes 'e' for the port search; the field keeps 'E', which goes into frame
		// prefixes.
		if (oddeven == 'E') {
			oddeven = 'e';
			need_rtcp = true;
		}
		config = (Config) c.getConfig();

		// Ids come from a static counter starting at 1. The id keys 'forwarders' and starts every
		// frame of this association.
		uaid = ++last_uaid; // UDP assoc id
		// This must run first, because 'forwarders' is null until init() and is synchronized on
		// just below.
		init(); // init classwide objects
		synchronized(forwarders) {
			forwarders.put(uaid,this);
		}

		if (ds == null) {
			// start server for traffic

			try{
				// find a free port in the port range to bind to
				ss = null;
				ss_rtcp = null;
				int maxtries = PORT_TRIES;
				// With the pre-decrement there are at most PORT_TRIES-1 rounds, and a round
				// skipped for wrong parity still uses one up. If every round fails, ss stays null.
				while (ss == null && --maxtries > 0) {
					synchronized(forwarders) {
						Thread.yield();
						// keep this as atomic as possible
						sport = ++last_port;
						// Wraps the cursor: the first call (last_port 0) or stepping past 65000
						// restarts at 64000.
						if (last_port < PORTRANGE_START || last_port > PORTRANGE_END) {
							last_port = PORTRANGE_START;
							sport = PORTRANGE_START;
						}
						if (oddeven == 'o' && (sport& 1) == 0) continue;
						if (oddeven == 'e' && (sport& 1) != 0) continue;
					}
					try {
						ss = new DatagramSocket(sport);
						// With RTCP the next port must be free too; if either bind fails, both
						// sockets are closed and the search goes on.
						if (need_rtcp) ss_rtcp = new DatagramSocket(sport+1);
					} catch (SocketException e) {
						if (ss != null)
							ss.close();
						ss = null;
						if (ss_rtcp != null)
							ss_rtcp.close();
						ss_rtcp = null;
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			// caller supplied DatagramSocket
			ss = ds;
			sport = ss.getLocalPort();
		}

		try {
			// connect(), if possible, so we know we'll only get data from the intended host
			if (sourcehost != null && ! "0.0.0.0".equals(sourcehost)) {
				client = InetAddress.getByName(sourcehost);
				if (sourceport != 0) {
					ss.connect(client, sourceport);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// will try later
		}
		// Any exception from the receive loop stops the forwarder, which also removes it from
		// 'forwarders'.
		t = new Thread(new Runnable(){public void run() {
			try {
				receive();
			}catch (Exception e) {
				// catch exceptions and make sure we don't survive
				if (c instanceof EMSC_ServerConnection)
					((EMSC_ServerConnection)c).getEMS().barf("UDPForwarder",e);
				stop();
			}

		}});
		t.setName("UDPForwarder");
		t.start();
	}

	/**
	 * Set that we should timeout this UDP endpoint after a period
	 * of default time
	 */
	public void useTimeout() {
		useTimeout(DEFAULT_TIMEOUT);
	}

	/**
	 * Use the given timeout value if there is no activity.
	 */
	public void useTimeout(int timeout) {
		this.timeout = timeout;
		resetTimeout();
	}

	/**
	 * If set, the destination host and port follow the source
	 * of data received from the connection.
	 */
	public void fixup_desthost(boolean yn) { this.fixup_desthost = yn; }

	/**
	 * Reset timeout
	 * Only active once useTimeout() has been called.
	 */
	void resetTimeout() {
		// A timeout of 0 means no inactivity timer. The TimeOuter is created once and then only
		// rescheduled.
		if (timeout == 0)
			return;
		if (to_timeout == null) {
			to_timeout = new TimeOuter(this,"UDPForwarder timeout");
		}
		to_timeout.reschedule(timeout);
	}

	/**
	 * Close the forwarder when the inactivity timeout fires.
	 */
	public void timeout(TimeOuter to) {
		if (to == to_timeout)
			close();
	}

	/**
	 * Stop UDPForwarder.
	 * There is no corresponding start().
	 */
	void stop() {
		// Runs at most once. Closing ss makes the blocked receive() fail, which ends the reader
		// thread's loop.
		if (stop)
			return;
		stop = true;
		try { 
			if (to_timeout != null) {
				try {
					to_timeout.cancel();
				} catch (NullPointerException e) {};
				to_timeout = null;
			}

			if (t != null)
				t.interrupt();
			ss.close();
			if (ss_rtcp != null) ss_rtcp.close();
			ss_rtcp = null;
			ss = null;
		}catch (NullPointerException e) {};
		synchronized(forwarders) {
			forwarders.remove(uaid);
		}
	}

	public int getLocalPort() {
		return sport;
	}

	private void figureOutServerDetails() {
		StringBuffer sb = new StringBuffer();

		sb.append(uaid);
		sb.append("::");
		if (oddeven != 0)
			sb.append(oddeven);
		// The request is "uaid::0:" (or "uaid::e0:"), with an empty address and port 0. The reply
		// arrives through receiveFromConnection, which sets serverport.
		sb.append("0:");	// indicates no data but just empty response required

		byte[] payload = sb.toString().getBytes();
		Frame f = Frame.getInstance(payload.length);
		f.setType(Frame.FRAME_UDP);
		f.setData(payload);
		f.setExpiry(DEFAULT_EXPIRY);

		c.sendFrame(f);
		int wait = DEFAULT_EXPIRY;
		int tick = 500;
		try {
			// Polls every 500 ms for at most DEFAULT_EXPIRY, i.e. 20 polls over 10 s. On timeout
			// serverport stays 0 and serveraddress may stay null.
			while(wait > 0 && serverport <= 0) {
				Thread.sleep(tick);
				wait -= tick;
			}
		} catch (InterruptedException e) {
			return;
		}

		if (serverport == 0) {
			return; // timed out
		}
	}

	public int getClientPort() {
		return sourceport;
	}

	public String getClientAddress() {
		return sourcehost;
	}

	public int getServerPort() {
		if (serverport == 0)
			figureOutServerDetails();
		return serverport;
	}

	public String getServerAddress() {
		if (serveraddress == null)
			figureOutServerDetails();
		return serveraddress;
	}

	void receive() {
		// Datagrams longer than 2048 bytes are cut to this size by DatagramSocket.receive.
		byte[] buffer = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buffer,buffer.length);

		String last_desthost = null;
		int last_destport = 0;
		byte[] prefixX = null;

		while(!stop) {
			try {
				ss.receive(dp);
			} catch (PortUnreachableException e) {
				// thrown (once) when data sent to wrong port
				// presume it will go away
				continue;
			}catch (NoRouteToHostException e) {
				continue;
			}catch (Exception e) {
				stop();
				return;
			}
			// An unconnected socket learns the client from the first datagram received.
			if (client == null || sourcehost == null || sourceport == 0) {
				client = dp.getAddress();
				sourcehost = client.getHostAddress();	// literal string
				sourceport = dp.getPort();
			}

			int len = 0;	// msg.len is int
			byte[] spd = null;
			int length = 0;
			int totallength = 0;
			spd = dp.getData();	// no copy
			length = dp.getLength();

			if (dp.getOffset() != 0) {
				c.getLog().error( "datagram offset != 0, not supported");
				continue;
			}

			if (socks5) {

				// handle SOCKS5

				if (length < 10)	// assume ipv4
					continue; // malformed
				if (spd[2] != 0x00)	// frag number
					continue;	// no reassembly
				if (spd[3] == 0x01) {
					// IPv4
					desthost = Misc.IPBytesToDotted(spd, 4);
					int ppos = 8;	// offset of port
					// The port is big-endian; bytes 0x1F 0x90 give 8080.
					destport = ((spd[ppos]&0xff)<<8)|(spd[ppos+1]&0xff);
					totallength = ppos +2;
				}else if (spd[3] == 0x03) {
					// domain name
					int slen = spd[4] & 0xff;
					// The domain form has a length byte at offset 4 and the name from offset 5. An
					// 11-byte name puts the port at 16 and the payload at 18.
					if (length < 5 + slen + 2)
						continue; // malformed
					desthost = new String(spd,5,slen);
					int ppos = 5 + slen;
					destport = ((spd[ppos]&0xff)<<8)|(spd[ppos+1]&0xff);
					totallength = ppos +2;
				} else {
					// unsupported
					continue;
				}
			}

			// do something with  port 53 (assume DNS)
			if (destport == 53 && config.redirect_dns) {
				// send it to localhost port 53
				untranslated_destaddr = desthost;
				desthost = "127.0.0.1";	
				// destport stays the same
			}

			// The prefix bytes are rebuilt only when the destination changes and are reused for
			// later datagrams.
			if (last_desthost == null || last_destport != destport || ! last_desthost.equals(desthost)) {
				StringBuffer sb = new StringBuffer(128);
				sb.append(uaid);	// UDP assoc id
				sb.append(':');
				sb.append(desthost);
				sb.append(':');
				if (oddeven != 0)
					sb.append(oddeven);
				sb.append(destport);
				sb.append(':');

				String prefix = sb.toString();
				prefixX = prefix.getBytes();
				last_destport = destport;
				last_desthost = desthost;
			}

			// In SOCKS5 mode the header is stripped; only the bytes after totallength are
			// forwarded.
			if (socks5) {
				len= prefixX.length + length - totallength;
			} else {
				len = prefixX.length + length;
			}
			// send datagram to other end for delivery, ignoring result
			Frame f = Frame.getInstance(len);
			f.setType(Frame.FRAME_UDP);
			f.setDataLength(len);
			byte[] fdata = f.getDataBuffer();

			System.arraycopy(prefixX,0,fdata,0,prefixX.length);
			if (socks5) {
				System.arraycopy(spd,totallength,fdata,prefixX.length,length -totallength);
			}else {
				System.arraycopy(spd,0,fdata,prefixX.length,length);
			}

			f.setExpiry(DEFAULT_EXPIRY);
			c.sendFrame(f);

			resetTimeout();
		}
	}

	/** Tell the other end to drop this association, then stop. */
	public void close() {
		if (stop)
			// forwarder already closed
			return;
		// A close frame carries only the uaid, with no ':' fields.
		byte[] data = (""+uaid).getBytes();

		Frame f = Frame.getInstance(Frame.FRAME_UDP, data);

		c.sendFrame(f,0,true); // send this frame non-expiring
		stop();	// fine to stop here even if frame can't be sent.
	}

	/**
	 * This is where frames are sent from Connection.
	 * Frame format is uaid:srcaddr:srcport:data
	 * A frame with nothing after srcport carries the server
	 * address and port of this association.
	 */
	public static void receiveFromConnection(Frame f) {
		if (forwarders == null)
			return;

		int pos = 0;
		int offset = 0;
		byte[] data = f.getDataBuffer();
		int dlen = f.getDataLength();
		int uaid;

		while(pos < dlen && data[pos] != ':') pos++;

		uaid = Misc.extractInt(data,offset,dlen);
		UDPForwarder udpf;
		synchronized(forwarders) {
			udpf = (UDPForwarder)forwarders.get(uaid);
		}
		if (udpf == null)
			return;
		if (pos >= dlen) {
			// only the uaid: the peer closed its forwarder
			udpf.stop();
			return;
		}

		pos++;

		offset = pos;
		while(pos < dlen && data[pos] != ':') pos++;
		String srcaddr = new String(data,offset,pos-offset);
		pos++;

		offset = pos;
		int srcport = Misc.extractInt(data,offset,dlen);
		while(pos < dlen && data[pos] != ':') pos++;

		if (dlen -pos== 0) {
			// this is our initial response
			udpf.serveraddress = srcaddr;
			udpf.serverport = srcport;
			return;
		}
		// move past ':'
		pos++;
		udpf.receiveFromConnection(srcaddr,srcport,data,pos,dlen-pos);
	}

	/**
	 * Handle the packet after it's been parsed by the public
	 * entrypoint.
	 * srcaddr:srcport is the 'original' host that sent the data to
	 * the server.
	 * Data[offset,offset+length) is the body of the packet.
	 */
	void receiveFromConnection(String srcaddr,int srcport,byte[] data,int offset,int length) {
		// Data that arrives before the client's port is known has nowhere to go and is dropped.
		if (sourceport == 0)	// initialization
			return;

		// The encoded source address is cached while srcaddr repeats. Dotted IPv4 gives type 0x01
		// with 4 bytes; anything else gives type 0x03 with a length byte and then the name.
		if (r_last_srcaddr == null || ! r_last_srcaddr.equals(srcaddr)) {
			r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			if (r_last_srcaddrX != null)
				r_last_addrtype = 0x01;
			else {
				r_last_addrtype = 0x03;
				int addrlen = srcaddr.length();
				r_last_srcaddrX = new byte[addrlen+1];
				// NB length is unsigned
				r_last_srcaddrX[0] = (byte)addrlen;
				System.arraycopy(srcaddr.getBytes(),0,r_last_srcaddrX,1,addrlen);
			}
			if (fixup_desthost) {
				// and reset destination host to this address:port
				desthost = srcaddr;
				destport = srcport;
			}
			if (srcaddr.equals("127.0.0.1"))
				// address that the server sent it from was a DNS
				// request, which the client should never
				// see. return UDP datagram as if it had been sent
				// from the destination.
				r_last_srcaddrX = Misc.IPDottedToBytes(untranslated_destaddr);
		}
		if (socks5) {
			// make sure socks5 header is propagated to client
			
			if (r_last_srcaddrX == null)
				r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			// socks5 header format. 00 00 00 addrtype [address] port (hex)
			// port is 2 bytes
			int totallength = 6  + r_last_srcaddrX.length;
			byte[] sf = new byte[totallength + length];
			sf[0] = 0x00;
			sf[1] = 0x00;
			sf[2] = 0x00;
			sf[3] = r_last_addrtype;
			System.arraycopy(r_last_srcaddrX,0,sf,4,r_last_srcaddrX.length);
			sf[4+r_last_srcaddrX.length] = (byte)((srcport>>8)&0xff);
			sf[5+r_last_srcaddrX.length] = (byte)(srcport &0xff);
			System.arraycopy(data,offset,sf,totallength,length);
			offset = 0;
			data = sf;
			DatagramPacket out = new DatagramPacket(data,data.length,client,sourceport);
			try {
				ss.send(out);
			}catch (PortUnreachableException pe) {
				c.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				// frame lost
				return;
			}catch (NoRouteToHostException nre) {
				c.getLog().info( "can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			}catch (IOException ioe) {
				ioe.printStackTrace();
			stop();
			return;
			}
		}else {
			// message for client
			// copy it out into a separate byte[]
			byte[] pdata = new byte[length];
			System.arraycopy(data,offset,pdata,0,length);
			try {

				if (client == null)
					client = InetAddress.getByName(sourcehost);
				DatagramPacket out = new DatagramPacket(pdata,pdata.length,client,sourceport);
				ss.send(out);
			}catch (PortUnreachableException pe) {
				c.getLog().info( "can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				// frame lost
				return;
			} catch (NoRouteToHostException nre) {
				c.getLog().info( "can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			}catch (IOException ioe) {
				ioe.printStackTrace();
				stop();
				return;
			}
		}
		resetTimeout();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("UDPForwarder ");
		sb.append("sourcehost=");
		sb.append(sourcehost);
		sb.append(' ');
		sb.append("sourceport=");
		sb.append(sourceport);
		sb.append(' ');
		sb.append("desthost=");
		sb.append(desthost);
		sb.append(' ');
		sb.append("destport=");
		sb.append(destport);
		sb.append(' ');
		sb.append("serverport=");
		sb.append(serverport);
		return sb.toString();
	}


	/**
	 * Each entry is appended through its own toString, one per line.
	 */
	public static String list() {
		if (forwarders == null || forwarders.size() == 0)
			return "No UDPForwarders\n";

		StringBuffer sb = new StringBuffer(512);
		synchronized(forwarders) {
			Iterator i = forwarders.entrySet().iterator();
			while(i.hasNext()) {
				sb.append(i.next());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	// init classwide stuff
	public static void init() {
		if (forwarders == null) 
			forwarders = new IntegerTreeMap();
	}

	public static int numberOfForwarders() {
		synchronized(forwarders) {
			return forwarders.size();
		}
	}

}
