/*
 * Bridges one TCP socket to one numbered stream on a multiplexed Connection. The socket may also
 * be a locally negotiated SOCKS client, a SOCKS5 UDP control link, or a generated speedtest
 * source. openStream answers a peer's OPEN request by checking limits and permissions and then
 * firing a Connect task, which connects or BINDs, builds a _Stream and calls start(). start()
 * registers the stream, runs any SOCKS handshake and creates the reader thread that turns socket
 * bytes into sequenced frames in sendq. runq_run then dispatches TOF_ hints to drain sendq to the
 * connection, drain recvq to the socket, or close. ACK batching, retransmit requests, backoff
 * resends and an OPEN retry timer keep delivery reliable. state runs 1 open pending, 2 serving, 3
 * closing, 0 closed, and close() nulls shared fields, which is why so many paths catch
 * NullPointerException.
 */
package de.priritor.ems;

import de.priritor.Barfer;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.StringCompare;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.PortAccept;
import de.priritor.emsc.UDPForwarder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comparable and Comparator order streams by session id and then stream id, and Runq_Runnable lets
 * TimeOuterFirer run this object with one of the TOF_ hints below as its argument.
 */
public class _Stream implements Stream, TimeOutable,Comparable,Comparator,Runq_Runnable {
	/**
	 * When true, the reader thread, openStream and receiveFrame call Thread.yield(), and the
	 * reader also enforces NAGLE_DELAY between socket reads.
	 */
	static final boolean HACK_YIELD = true; // try with yield() in various places 
	static final boolean DEBUG = false;		// turn on debugging output
	static final boolean DEBUG_STREAMS = false;		// turn on debugging streams output
	static final boolean DEBUG_STREAMS_DETAILED = false;		// turn on detailed debugging streams output
	static final boolean DEBUG_STREAMS_LIMIT = false;		// whether to warn if a user hits his stream limit
	static final boolean HOG = false;		// turn on hogging detection
	static final boolean DEBUG_RUNQ = true;	// runq_name debugging
	static final boolean DO_FIXUPS = false;
	static final boolean DO_PROTOCOL_DETECTION = true;
	static final boolean REPORT_BLOCKED_PROTOCOL = true;
	static final boolean REPORT_OPENING_OF_STREAMS = false;
	static final boolean REPORT_CLOSING_OF_STREAMS = true;
	static final boolean REPORT_FAILED_STREAMS = true;
	
	static final int INCREASED_BUFFERSIZE = 8192;
	
	/**
	 * Connect timeouts, one per round over all addresses, in escalating order; Connect skips
	 * leading entries when there are fewer addresses than entries, so with one address only the
	 * 15000 ms attempt is made and with two addresses each gets 3000 ms and then 15000 ms.
	 */
	static final int[] SOCKET_CONNECT_TIMEOUTS = new int[] { 1000, 3000, 15000 }; // milliseconds
	/**
	 * Grace period after closeDown queues the CLOSE frame; if no ACK for it arrives in time,
	 * periodic sees whenClose pass and fires the close.
	 */
	static final int CLOSE_WAIT = 5000; 
	/**
	 * Upper bound applied by adjustQueues to any resize request for sendq.
	 */
	public static final int MAX_SENDQ_SIZE = 200;
	
	/**
	 * sendAcknowledge sends a cumulative ACK once 20 received frames are unacknowledged or 500 ms
	 * have passed since the last ACK, whichever comes first.
	 */
	static final int MAX_ACKS_OUTSTANDING = 20;
	static final long MAX_ACKS_AGO = 500; 		// ms
	
	/**
	 * Used by recv_a_frame: asking again for the same missing frame waits 2000 ms, asking for a
	 * different one waits 50 ms.
	 */
	static final long RETRANSMIT_SPACING_SAME = 2000; 		// minimum space between retransmit requests for the same frame
	static final long RETRANSMIT_SPACING_OTHER = 50; 		// minimum between any other retransmit requests
	
	static final int MAXDURATION_SPEEDTEST = 60000;
	
	/**
	 * If a socket read follows the previous one within this many ms, the reader sleeps first so
	 * small application writes coalesce into one frame.
	 */
	static final long NAGLE_DELAY = 3; // 3ms between reads
	
	static final int JOTA = 10;
	
	/**
	 * An empty queue is polled five times at the SLEEP_ interval, about 100 ms in total, before
	 * the draining task gives up and returns.
	 */
	static final double WAIT_SENDQ = 100.0,SLEEP_SENDQ = 20.0;
	static final double WAIT_RECVQ = 100.0,SLEEP_RECVQ = 20.0;
	
	/**
	 * Retransmit schedule: resetRetransmit waits 5000 ms, then each retransmit() call advances
	 * backoff and waits 10000, 20000, 30000 and 60000 ms, and the fifth expiry closes the stream;
	 * the same table paces up to five OPEN requests.
	 */
	static final int[] backoff_times = { 5000, 10000, 20000, 30000, 60000 }; 
	/**
	 * Shorter schedule that retransmit() uses instead when the connection reports fast_retransmit;
	 * it allows one more resend before closing.
	 */
	static final int[] backoff_times_fast = { 2000, 4000, 6000, 8000, 10000, 15000 }; 
	/**
	 * Request methods accepted by the "http" protocol check, compared case-insensitively with the
	 * first token of the data.
	 */
	static final String[] reqtypes = { "GET","HEAD","POST","PUT","DELETE","TRACE","CONNECT","OPTIONS" };
	
	/**
	 * Hints handed to TimeOuterFirer.fire and dispatched in runq_run; TOF_default is also the hint
	 * used when the connection fires the stream again after backlog().
	 */
	static final int TOF_default = 0;
	static final int TOF_kick_sendq = 1;
	static final int TOF_sendq = 2;
	static final int TOF_close = 3;
	static final int TOF_recvq = 4;
	
	public String session_id;
	public StreamStats stats;
	/**
	 * 1 open pending, 2 serving, 3 closing (CLOSE queued), 0 closed; start() briefly sets 4 so the
	 * stream is counted while it calls sps_policer, and closeDown treats 4 as a request to close
	 * without waiting.
	 */
	public volatile int state = 0;
	public Socket socket;
	public String localhost;
	public int localport;
	public String remotehost;
	public int remoteport;
	public String url;
	public int stream_id;
	/**
	 * Set in start(); getWhenOpened returns it.
	 */
	long when_opened;
	String user;
	String userstring;
	/**
	 * Set when the profile's check value is "deny_http": the first read from the local socket is
	 * tested for an HTTP request and the stream is refused if it looks like one.
	 */
	boolean deny_http;
	/**
	 * When set from the user's settings, introduce_biterrors may flip a bit in each outgoing data
	 * buffer.
	 */
	boolean biterrors;
	
	// apparatus for checking whether a 
	// protocol is correct or may be blocked:
	String checkproto = null;
	/**
	 * checkproto_msg holds a reason written by a failed check and logged once by
	 * protocolCorrect(data,length); cpb and cpbo accumulate up to 1024 bytes across frames for the
	 * xmpp check.
	 */
	String checkproto_msg = null;
	/**
	 * Set while an httpproxy check resolves and tests the target; if the check then fails, the
	 * user is told ACCESS_DENIED instead of PROTOCOL_MISMATCH.
	 */
	boolean protocolCorrectButStillDenied = false;
	byte[] cpb = null;
	int cpbo = 0;
	
	/**
	 * A speedtest stream has no socket; the reader generates random frames and received data is
	 * discarded, and to_speedtest ends it after MAXDURATION_SPEEDTEST.
	 */
	boolean speedtest;
	TimeOuter to_speedtest;
	
	Connection conn;
	Dump dump;
	Log log;
	
	/**
	 * FAKE_SOCKS is a mask covering FAKE_SOCKS4 (1) and FAKE_SOCKS5 (2); a stream is constructed
	 * with FAKE_SOCKS and start() narrows the value to the version the client speaks, or to
	 * FAKE_SOCKS5UDP.
	 */
	volatile int fake;
	
	public static final int FAKE_NONE = 0;
	public static final int FAKE_SOCKS = 3;
	private static final int FAKE_SOCKS4 = 1;
	private static final int FAKE_SOCKS5 = 2;
	private static final int FAKE_SOCKS5UDP = 4;
	
	/**
	 * Set for a SOCKS5 UDP ASSOCIATE request; the stream then runs fakeStream on its control
	 * connection and never sends data frames.
	 */
	boolean dontopenstream = false;
	UDPForwarder udpforwarder;
	
	/**
	 * Turned on for telnet port 23 so the reader routes data through filterUrgentMessages instead
	 * of queuing it as plain data frames.
	 */
	boolean processUrgent = false;
		
	/**
	 * Adaptive read size for the reader thread; 0 means take the connection's current txBufferSize
	 * on the next read.
	 */
	int tx_size;
	
	public int fixup_count;

	
	ProtocolDetector protocol_detector;
	/**
	 * While true, send_a_frame sends a single frame per run; set by retransmit() and cleared by
	 * the next ACK in rf_ack, which also rewinds sendq.
	 */
	volatile boolean onlySendOneFrame = false;

	/**
	 * Reader thread, created in start() but started only when the stream reaches state 2; close()
	 * interrupts it and drops the reference.
	 */
	Thread t_read_from_stream;
	/**
	 * Absolute time of the next retransmit check, 0 when none is due; periodic compares it with
	 * the current time.
	 */
	volatile long whenRetransmit;
	int backoff = 0;
	TimeOuter to_open;
	/**
	 * Starts at -1 so the first timeout(to_open), called directly by start(), moves it to 0 and
	 * uses backoff_times[0].
	 */
	int openbackoff = -1;
	/**
	 * ackseqno is the highest sequence number received, lastackseqno the highest one acknowledged;
	 * both change under lock_ack in sendAck.
	 */
	volatile int ackseqno = 0,lastackseqno = 0;
	volatile long lastacksent = 0;
	volatile long lastretransmitrequest = 0;
	volatile int lastretransmitseq = 0;
	/**
	 * Sequence number of the last frame taken from recvq; a gap after it is what recv_a_frame asks
	 * the peer to retransmit.
	 */
	volatile int lastseqdequeued = 0;
	
	/**
	 * Sequence number of the queued CLOSE frame; an ACK carrying it lets rf_ack finish the close
	 * without waiting for CLOSE_WAIT.
	 */
	volatile int close_seq = -1;
	volatile long whenClose;
	volatile boolean stop_faking;
	volatile boolean stop = false;

	InputStream is;
	OutputStream os;

	/**
	 * Volatile because close() sets it to null while other threads run; users copy it into a local
	 * first and handle null.
	 */
	volatile FrameBuffer sendq;
	FrameBuffer recvq;

	/**
	 * Only runqState is kept here, for the run queue to read and write through the getter and
	 * setter.
	 */
	volatile int runqState;
	volatile String runq_name = "_Stream";
	volatile int runq_hint;

	/**
	 * sendqReady and recvq_requested are changed under the monitor of their queue so that at most
	 * one draining task per queue is outstanding; do_not_refire suppresses new sendq tasks after
	 * the connection refused a frame.
	 */
	volatile boolean sendqReady;
	volatile boolean do_not_refire;
	volatile boolean recvq_requested;

	/**
	 * Set once the detector reports success, after which received local data is no longer fed to
	 * it.
	 */
	boolean stop_pd; // whether to stop calling protocol_detector
	int max_buffersize;
	int min_buffersize;
	
	/**
	 * SMTP checking state: smtp_in_body lets body frames pass after DATA, and the counters and
	 * addresses persist across frames for the limits in the smtp-recipients check.
	 */
	boolean smtp_in_body;
	int mail_counter;
	int rcpt_counter;
	String mail_from;
	ArrayList<String> rcpt_to;
	
	/**
	 * Set on the server side when the connection asks for it; the reader thread and every runq_run
	 * call then use NORM_PRIORITY+1.
	 */
	boolean raised_priority;
	
	/**
	 * Guards the ackseqno/lastackseqno comparison in sendAck; created in start(), so ACKs cannot
	 * be sent before start().
	 */
	Object lock_ack;
	
	/**
	 * Cached result of figureOutDestination; once it holds a non-local host it is not recomputed.
	 */
	private String destination;
	private int destination_port;
	
	public String get_session_id() { return session_id; }
	public StreamStats get_stats() { return stats; }
	public int get_state() { return state; }
	public Socket get_socket() { return socket; }
	public String get_localhost() { return localhost; } 
	public int get_localport() { return localport; } 
	/**
	 * For a local or empty target host, the host reported to callers is the one the protocol
	 * detector found inside the traffic, such as a proxied HTTP request.
	 */
	public String get_remotehost() { 
		if ( "localhost".equals(remotehost) || "".equals(remotehost) ) {
			figureOutDestination();
			return destination;
		}
		
		return remotehost; 
	} 
	/**
	 * destination_port is set only by figureOutDestination, so this returns the plain remote port
	 * until one of the destination getters has run.
	 */
	public int get_remoteport() { 
		if ( destination_port > 0 )
			return destination_port;
		return remoteport; 
	} 
	public Connection get_conn() { return conn; }
	
	
	
	/**
	 Called periodically; sends outstanding ACKs and triggers close
	 and retransmit when they are due.
	 */
	public void periodic(long now) { 
		try { // no statement prevents NPE due to parallel close/stop
			stats.hogPeriodic(now);
			
			// With onlyifoutstanding true, sendAck returns without sending unless ackseqno has
			// moved past lastackseqno since the last ACK.
			sendAck(true,true); // send the ack if there is an outstanding ACK pending
			
			// The close is fired as a TOF_close task so the teardown runs on the run queue rather
			// than in the periodic caller.
			if ( whenClose != 0 && whenClose <= now ) 
				_close(); // call close asynchronously
			
			if ( whenRetransmit != 0 && whenRetransmit <= now )
				retransmit();
			
		} catch ( NullPointerException e ) {}
	}
	
	
	/**
	 * Hands the frame's stream id to closeSocketOpenPending, the id under which Connect registered
	 * its pending socket; a null connection is ignored and a NullPointerException from a torn-down
	 * connection is swallowed.
	 */
	public static void rejectStream(Connection c,Frame f) {
		if ( c == null ) 
			return;
		int sid = f.getStreamId();
		
		try {
			c.closeSocketOpenPending(sid);
		} catch ( NullPointerException e ) {}
	}
	
	
	/**
	 * Handles a FRAME_OPEN_STREAM from the peer. On the server side the payload is
	 * "host:port:clientport", on the client side "serverport:host:port"; after checks it registers
	 * the id as open pending and fires a Connect task, so the calling thread never blocks on DNS
	 * or connect. A repeated OPEN for an id already pending is ignored.
	 */
	public static void openStream(Connection c,Frame f) {
	  if ( c == null ) 
	    return;
	  
		String connString = f.getString();
		int sid = f.getStreamId();
		Log log = c.getLog();
		String session_id = c.get_session_id();
		
		String user = c.get_user_name();
		StringBuilder sb = new StringBuilder(128);
		String userstring = (user != null?sb.append("user ").append(user).append(' ').toString():"");
		if (c.isOpenPending(sid) )
		  return; 
		
		if ( c.isServerSide() ) {
			// A connection in state 2 or higher refuses new streams with a reject frame.
			if ( c.getState() >= 2 ) {
				Frame rep = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"server is shutting down");
				
				c.sendFrame(rep);
				return;
			}

			Profile p = c.getProfile();
			if ( p != null ) {
				int maxstreams = c.getProfile().streams;
				int maxpending = c.getProfile().streams_pending;
				int noop = c.getNumOfOpenPending();
				int nost = c.getNumOfStreams();
				
				// A limit of 0 means unlimited; with streams=10, 8 open and 2 pending, 10 <= 10
				// and the OPEN is rejected.
				if ( maxstreams != 0 && maxstreams <= nost+noop ) {
					Frame rep = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"streams limit exceeded (" + nost + "+" + noop + ")");
					c.sendFrame(rep);
					return;
				}
				if ( maxpending != 0 && maxpending <= noop ) {
					Frame rep = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"pending streams limit exceeded (" + noop + ")");
					c.sendFrame(rep);
					return;
				}
			}
		
			// This guard returns without sending a reject frame, so the peer's OPEN retry timer is
			// what ends its wait.
			if ( c.tooManyStreams() ) {
				log.error("NOTE! protecting server from too many streams");
				return;
			}
			
		}
		
		String remotehost = null,remoteaddr=null;
		int remoteport = 0;
		int clientport = 0;
		
		String server_remotehost = null;
		int server_remoteport = 0;
		
		String checkproto = null;
		
		ArrayList<InetAddress> remaddrs = new ArrayList<InetAddress>(1);
	
		if ( c.isServerSide() ) {
			String[] p = Misc.StringSplit(connString,':');
	
			if ( p != null ) {
				// Fewer than three fields ends the request silently; a null split leaves
				// remotehost null and ends it at the next check.
				if ( p.length < 3 )
					return;
				remotehost = p[0];
			}
				
			if ( remotehost == null || remotehost.equals("null") )
				return;
			
			// an empty host means localhost
			if ( remotehost.equals("") )
				remotehost = "localhost";
			
			try {
				// The mask folds any parsed number into 0..65535, for example 65537 becomes 1 and
				// -1 becomes 65535.
				remoteport = Integer.parseInt(p[1]) & 0xffff;
			} catch ( NumberFormatException e ) {
				return;
			}
			
			clientport = 0;
			// An empty or missing client port stays 0, which makes Connect take the BIND path.
			if ( p.length > 2 && ! p[2].equals("") ) {
				try {
					clientport = Integer.parseInt(p[2]) & 0xffff;
				} catch ( NumberFormatException e ) {
					sb = new StringBuilder(128);
					log.error(sb.append(userstring).append("bad number format in client port: ").append(connString));
					return;
				}
			}
			
			// The pair "speedtest" with port 0 skips resolution and permission checks entirely;
			// Connect then creates a socketless speedtest stream.
			if ( remoteport != 0 || ! remotehost.equals("speedtest")) {
				InetAddress[] ias = null;
				try {
					ias = InetAddress.getAllByName(remotehost);
				} catch ( UnknownHostException e ) { 
					ias = null;
				}
				
				if ( ias == null || ias.length == 0 ) {
					Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"could not resolve address");
					c.sendFrame(fr);
					return;
				}
		
				Profile pr = c.getProfile();
				
				// A profile can redirect ports on localhost; e.g. a predir entry 80 to 8080 turns
				// a request for localhost:80 into a connection to port 8080.
				if ( remotehost.equals("localhost") && pr != null && pr.predir != null ) {
					Integer newport = pr.predir.get(new Integer(remoteport));
					if ( newport != null )
						remoteport =  newport.intValue() & 0xffff;
				}
				
				remoteaddr = null;
				// Without a profile every resolved address is allowed and remoteaddr is set so the
				// denial check below passes.
				if ( pr == null ) {
					remaddrs.addAll(Arrays.asList(ias));
					remoteaddr = remotehost;
				}
				
				if ( ias != null && pr != null) {
					for ( int ind=0 ; ind<ias.length ; ind++ ) {
						String ra = ias[ind].getHostAddress();
						// The profile answers "deny", "permit" or the name of a protocol to check;
						// any other answer is kept as checkproto and enforced later by
						// protocolCorrect, with the last such answer winning.
						String proto = pr.permit_openRemoteProto(ra,remoteport);
						if ( ! proto.equals("deny") ) {
							remoteaddr = ra;
							remaddrs.add(ias[ind]);
							
							// for now, do only one check, so assume that there is
							// only one checkproto for all addresses:
							if ( ! proto.equals("permit") )
								checkproto = proto;
						}
					} // for 
				}
						
				// Still null here means no resolved address was permitted, so both an error
				// message and a reject frame go back.
				if ( remoteaddr == null ) {
					sb = new StringBuilder(128);
					sb.append("connection to ").append(remotehost).append(" port ").append(remoteport).append(" denied");
					String reason = sb.toString();
					sendError(sid,c,reason);
	
					Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"destination "+remotehost+":"+remoteport+" not permitted in your profile");
					c.sendFrame(fr);
					return;
				}
			} // if remoteport != 0 || !remotehost.equals("speedtest") 
		} else { // if isServerside
			// Client side: the peer forwards a connection that arrived on one of its ports; p[0]
			// is that port, p[1] and p[2] the original peer's host and port, with negative values
			// wrapped by adding 65536 (e.g. -1 becomes 65535).
			if ( connString == null)
				return;
			String[] p = Misc.StringSplit(connString,':');
			
			if ( p.length != 3 )
				return;
			
			int serverport=0;
			try {
				serverport = Integer.parseInt(p[0]);
				if ( serverport < 0 )
					serverport += 65536;
				server_remoteport = Integer.parseInt(p[2]);
				if ( server_remoteport < 0 )
					server_remoteport += 65536;
			} catch ( NumberFormatException e ) {
				return;
			}
			
			server_remotehost = p[1];
			
			Config config = (Config)((EMSC_ServerConnection)c).getConfig();
			PortAccept[] pa = config.pa;
			boolean found = false;
			if ( pa != null ) {
				// The first configured PortAccept whose remoteport equals the server port supplies
				// the local host and port to connect to; with no match the request is refused.
				for ( int i=0 ; i<pa.length ; i++ ) {
					if ( pa[i].remoteport == serverport ) {
						remotehost = pa[i].localhost;
						remoteport = pa[i].localport & 0xffff;
						found = true;
						break;
					}
				}
			}

			if ( ! found ) {  
				sendError(sid,c,"connection rejected");
				sb = new StringBuilder(128);
				log.notice(sb.append(userstring).append("denying connection on server port ").append(serverport));
				Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid);
				c.sendFrame(fr);
				return;
			}	
			
			remoteaddr = remotehost;
			
			InetAddress[] ias = null;
			try {
				ias = InetAddress.getAllByName(remotehost);
			} catch ( UnknownHostException e) {}  
			// An unresolvable host leaves remaddrs empty; Connect then makes no attempt and
			// rejects with reason "unknown".
			if ( ias != null )
				remaddrs.addAll(Arrays.asList(ias));
			// A server-side remote port of 0 here makes cport 0 and sends Connect down the BIND
			// path.
			clientport = server_remoteport;
		}
		
		// Registered before the task is fired so a repeated OPEN for this id returns early at
		// isOpenPending and the pending count used by the limits includes this request.
		c.registerOpenPending(sid);
	
		InetAddress[] remote_addrs = new InetAddress[remaddrs.size()];
		remaddrs.toArray(remote_addrs);
		
		// The run-queue name lists every input of the task so a stuck Connect can be identified
		// from its name; it is fired with hint 0.
		Runq_Runnable r = new Connect(c,userstring,sid,remote_addrs,remotehost,remoteport,clientport,server_remotehost,server_remoteport,checkproto);
		StringBuilder sbr = new StringBuilder(256);
		sbr.append("Connect userstring=").append(userstring);
		sbr.append(" sid=").append(sid);
		sbr.append(" remote_addrs=");
		for ( int iii=0 ; iii<remote_addrs.length ; iii++ ) {
			if ( iii != 0 ) 
				sbr.append(',');
			sbr.append(remote_addrs[iii].getHostAddress());
		}
		sbr.append(" remotehost=").append(remotehost);
		sbr.append(" remoteport=").append(remoteport);
		sbr.append(" clientport=").append(clientport);
		sbr.append(" server_remotehost=").append(server_remotehost);
		sbr.append(" server_remoteport=").append(server_remoteport);
		sbr.append(" checkproto=").append(checkproto);
		r.runq_setName(sbr.toString());
		TimeOuterFirer.fire(r,0);
		if ( HACK_YIELD )
			Thread.yield();
	} // openStream
	
	/**
	 * Blocking half of openStream, run from the run queue: either BINDs and waits for one inbound
	 * connection or connects outward, and in both cases builds and starts the _Stream or sends a
	 * reject frame.
	 */
	static class Connect implements Runq_Runnable {
		Connection c;
		String userstring;
		int sid;
		InetAddress[] remote_addrs;
		String rhost;
		int rport;
		int cport;
		String serv_rhost;
		int serv_rport;
		String ckproto;
		
		volatile int runqState;
		String runq_name = "_Stream.Connect";
	
		Log log;
		
		boolean speedtest;
		Socket s = null;
		
		public Connect(Connection c,String userstring,int sid,InetAddress[] remote_addrs,String rhost, int rport,int cport,String serv_rhost,int serv_rport,String ckproto) {
			this.c = c;
			this.userstring = userstring;
			this.sid = sid;
			this.remote_addrs = remote_addrs;
			this.rhost = rhost;
			this.rport = rport;
			this.cport = cport;
			this.serv_rhost = serv_rhost;
			this.serv_rport = serv_rport;
			this.ckproto = ckproto;
			
			log = c.getLog();
		}
		
		public void runq_run(int hint) {
			connect();
		}
		
		public void setRunqState(int state) {
			runqState = state;
		}
		
		public int getRunqState() {
			return runqState;
		}
		
		public void runq_setName(String name) {
			runq_name = name;
		}
		
		public String runq_getName() {
			return runq_name;
		}
		
		/**
		 * cport 0 selects BIND: listen on an ephemeral port, report it to the peer, accept one
		 * connection from the named host; any other value connects to rhost:rport.
		 */
		void connect() {
			if ( cport == 0  ) { 	
				// BIND
				runq_name += " BIND";
				// to perform a BIND we need to resolve the name now
				InetAddress[] givenAddrs;
				try {
					givenAddrs = InetAddress.getAllByName(rhost);
				} catch ( UnknownHostException e ) {
					StringBuilder sb = new StringBuilder(64);
					sb.append("unknown host ").append(rhost);
					String reason = sb.toString();
					sendError(sid,c,reason);
					Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"unknown host, cannot connect");
					c.sendFrame(fram);
	        c.unregisterOpenPending(sid);
					return;
				}
				
				ServerSocket ss;
				try {
					// binding on 0 means binding to ephemeral port,
					// backlog (= 2nd parameter) = 1 because we only need to accept once
					ss = new ServerSocket(0,1);
					ss.setSoTimeout(60000); // 60 seconds limit for receiving a reply
				} catch ( Exception e) {
					sendError(sid,c,"can't bind an ephemeral port on server, no resources left");
					log.error(userstring+"error binding to local port, no resources left");
					Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"server out of sockets, try again later");
					c.sendFrame(fram);
	        c.unregisterOpenPending(sid);
					return;
				}
				String localip = ss.getInetAddress().getHostAddress();
				if ( localip.equals("0.0.0.0")) {
					localip = c.figureOutLocalIP();
				}
				int localport = ss.getLocalPort();

				// send the bound address back before waiting for the inbound connection
				runq_name += " SEND";
				StringBuilder sbu = new StringBuilder(128);
				sbu.append(localip).append('/').append(localport);
				// The payload "ip/port" is what rf_bind on the other side turns into the first
				// SOCKS BIND reply.
				Frame fra = Frame.getInstance(Frame.FRAME_BIND_LISTENING,sid,sbu.toString());
				c.sendFrame(fra);
	
				boolean permitted = false;
				long when = System.currentTimeMillis();
				// Every path in the body returns, so the loop runs at most once; the 60 s accept
				// timeout is what bounds the wait.
				while ( ! permitted && System.currentTimeMillis()-when < 60000 ) {
					// wait at most one minute
					runq_name += " WAIT";
					// The listening socket is registered under the stream id, the id that
					// closeSocketOpenPending receives from rejectStream.
					c.registerSocketOpenPending(sid,ss);
					try {
						ss.setSoTimeout(60000); // wait at most 60 seconds
						s = ss.accept();
						s.setTcpNoDelay(true);
						s.setKeepAlive(true);
					} catch ( IOException e ) {
						try { ss.close(); } catch ( IOException e2 ) {}
						Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"failed to accept inbound connection");
						c.sendFrame(fram);
	          c.unregisterOpenPending(sid);
						return;
					}
					
					try { ss.close(); } catch ( IOException e ) {}
					runq_name += " ACCEPTED";
					
					SocketAddress sa = s.getRemoteSocketAddress();
					InetAddress ia = ((InetSocketAddress)sa).getAddress();
					String raddr = ia.getHostAddress();
					int sockport = s.getPort();
					
					// When the peer named a source port, a connection from any other port is
					// closed and refused.
					if ( serv_rport != 0 && sockport != serv_rport ) {
						try { s.close(); } catch ( IOException e ) {}
						Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"got incoming connection from wrong port, refusing it");
						c.sendFrame(fram);
	          c.unregisterOpenPending(sid);
						return;
					}
					
					// The accepted peer address must equal one of the addresses rhost resolved to;
					// e.g. binding for a host that resolves to two addresses accepts a connection
					// from either.
					for ( int i=0 ; i<givenAddrs.length ; i++ ) {
						if ( givenAddrs[i].getHostAddress().equals(raddr) ) {
							permitted = true;
							break;
						}
					}
					
					if ( ! permitted ) {
						try { s.close(); } catch ( IOException e ) {}
						Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"got incoming connection from unexpected source, refusing it");
						c.sendFrame(fr);
	          c.unregisterOpenPending(sid);
						return;
					} else { 
						c.unregisterOpenPending(sid);
						runq_name += " SETUP";
						try {
							// The accepted peer becomes the remote end; the stream id is already
							// set, so start() treats it as incoming and answers with an
							// acknowledgement.
							_Stream sss = new _Stream(s,raddr,sockport,c,sid);
							// note registerStream must be done by the _Stream.start()
							// and returns false when the stream limit has been exceeded
							sss.start();
						} catch ( IOException e ) {
							Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"could not set up inbound stream");
							c.sendFrame(fr);
						}
	          runq_name += " DONE";
						return;
					}
				}
				
				return;
			} // if cport == 0
			
			Profile pr = c.getProfile();
			if ( pr != null ) {
				int noos = c.getNumOfStreams();
				int noop = c.getNumOfOpenPending();
				// Both profile calls may delay this task: sps_policer with the current stream
				// count and backoff per target port; the stopping check is repeated after each so
				// a closing connection does not get a new stream.
				pr.sps_policer(noos+noop);
				if ( c.isStopping() ) {
				  c.unregisterOpenPending(sid);
				  runq_name = "_Stream.Connect isStopping";
					return;
				}
				String old = runq_name;
		    runq_name += " backoff";
				pr.backoff(rport);
		    runq_name = old;
			}
			
			if ( c.isStopping() ) {
			  c.unregisterOpenPending(sid);
			  runq_name = "_Stream.Connect isStopping";
				return;
			}
			
			String whatreason = "unknown";
			if ( rhost.equals("speedtest") && rport == 0 )
				speedtest = true;

			runq_name += " CONNECT";
			if ( speedtest )
				runq_name += " speedtest";
			
			if ( ! speedtest ) {
				try {
					// Skips leading timeouts when there are fewer addresses than entries; with
					// zero addresses j starts at 3, the loop never runs and s stays null.
					int j = 0;
					if ( remote_addrs.length < SOCKET_CONNECT_TIMEOUTS.length )
						j = SOCKET_CONNECT_TIMEOUTS.length - remote_addrs.length;
				connect_timeout:
					for ( ; j<SOCKET_CONNECT_TIMEOUTS.length ; j++ ) {
						for ( int i=0 ; i<remote_addrs.length ; i++ ) {
							runq_name += " TRY " + remote_addrs[i].getHostAddress();
							// A fresh socket per attempt, bound to an ephemeral local port; a
							// failed attempt sets s to null and keeps its reason, so only the last
							// failure is reported.
							s = new Socket();	
							s.setTcpNoDelay(true);
							s.setKeepAlive(true);
							s.setReuseAddress(true);
							
							SocketAddress la = new InetSocketAddress(0);
							s.bind(la);
							
							SocketAddress sa = new InetSocketAddress(remote_addrs[i],rport);
							
							try {
								c.registerSocketOpenPending(sid,s);
								s.connect(sa,SOCKET_CONNECT_TIMEOUTS[j]);
								s.setTcpNoDelay(true);
							} catch ( SocketTimeoutException e) {
								s = null;
								whatreason = "timeout";
							} catch ( IOException e ) {
								whatreason = "connection refused (" + e.getMessage() + ")";
								s = null;
							} // try
							
							if ( s != null ) {
								runq_name += " CONNECTED";
								break connect_timeout;
							}
						} // for i
					} // for j
				} catch ( UnknownHostException e ) { 
					whatreason = "unknown host";
					s = null;
				} catch ( IOException e ) {
					whatreason = "other IO exception: " + e.getMessage();
					s = null;
				} // try
			  // Reached after success or failure of the attempts, since every socket exception is
			  // caught inside.
			  c.unregisterOpenPending(sid);
			} // ! if speedtest
			
	
			// A speedtest reaches the setup branch with s still null; start() recognises the null
			// socket and generates data instead.
			if ( s == null && ! speedtest ) {
				runq_name += " FAILED "+whatreason;
	
				Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"unable to connect to remote end, reason: "+whatreason);
				c.sendFrame(fr);
				if ( REPORT_FAILED_STREAMS ) { 
					report_stream("failed","failure",whatreason);
					report_stream("failed","reason",whatreason);
				}
			} else {
				runq_name += " SETUP";
				Stream stream = null;
				try {
					if ( c.isServerSide() ) {
						// The server side passes the permitted protocol to check; the client side
						// uses the constructor that swaps local and remote, so the stream shows
						// the server's view of the original peer.
						stream = new _Stream(s,rhost,rport,c,sid,0,ckproto);
					} else
						 stream = new _Stream(s,rhost,rport,c,sid,serv_rhost,serv_rport);
					stream.start();
				} catch ( IOException e ) {
					Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM,sid,"connection failed during set-up");
					c.sendFrame(fr);
				}
				if ( c.isStopping() )
					stream.stop();
			}
			runq_name += " DONE";
		}
		
	  /**
	   * Builds the map passed to report_stream_connection; the local address is added only when a
	   * socket exists.
	   */
	  private void report_stream(String action,String key,String what) {
	    Map<String,Object> data = new HashMap<String,Object>();
	    if ( key != null )
	      data.put(key,what);
	    data.put("action",action);
	    if ( s != null ) {
	      data.put("localhost",s.getLocalAddress().getHostAddress());
	      data.put("localport",new Integer(s.getLocalPort()));
	    }
	    c.report_stream_connection(data,rhost,rport);
	  }

	}
	
	public _Stream(Socket sock,int remoteport,Connection c) throws IOException  {
		this(sock,"",remoteport,c);
	}
	
	public _Stream(Socket sock, String remotehost,int remoteport,Connection c) throws IOException {
		this(sock,remotehost,remoteport,c,0,0,null);
	}
	
	public _Stream(Socket sock,Connection c,int fake) throws IOException {
		this(sock,null,0,c,0,fake,null);
	}
	
	public _Stream(Socket sock, String remotehost,int remoteport,Connection c,int sid) throws IOException {
		this(sock,remotehost,remoteport,c,sid,0,null);
	}
	
	// the given host/port become the local end, the server's view of the peer becomes the remote end
	public _Stream(Socket sock, String remotehost,int remoteport,Connection c,int sid,String server_remotehost,int server_remoteport) throws IOException {
		this(sock,remotehost,remoteport,c,sid,0,null);
		localhost = this.remotehost;
		localport = this.remoteport & 0xffff;
		
		this.remotehost = server_remotehost;
		this.remoteport = server_remoteport & 0xffff;
	}
	
	/**
	 * Only records fields; registration, queues and threads come in start(). With no connection or
	 * no log it returns early and leaves every field unset.
	 */
	public _Stream(Socket sock, String remotehost,int remoteport,Connection c,int sid,int fake,String ckproto) throws IOException {
		if ( c == null ) 
			return;
		log = c.getLog();
		if ( log == null ) 
		  return;
		this.socket = sock;
		this.remotehost = remotehost; 
		this.remoteport = remoteport & 0xffff;
		this.conn = c;
		this.fake = fake;
		this.checkproto = ckproto;
		
		this.stream_id = sid;
		
		if ( socket != null ) {
			localport = socket.getLocalPort() & 0xffff;
			localhost = socket.getLocalAddress().getHostAddress(); 
		}
		
		this.dump = c.dump();
	}
	
	/**
	 * Runs in a fixed order: speedtest detection, per-user settings, queues, stream id and
	 * registration, limit checks, SOCKS negotiation, reader thread creation, and finally either an
	 * OPEN request (outgoing) or an acknowledgement (incoming).
	 */
	public void start() throws IOException {
		
		// No socket, or a target of speedtest with port 0, makes this a speedtest stream that
		// to_speedtest closes after 60 s.
		if ( socket == null || ( remoteport == 0 && remotehost != null && remotehost.equals("speedtest") )) {
			localhost = "speedtest";
			to_speedtest = new TimeOuter(this,"speedtest");
			to_speedtest.reschedule(MAXDURATION_SPEEDTEST);
			speedtest = true;
		}
		
		when_opened = System.currentTimeMillis();
		
		lock_ack = new Object();
		
		session_id = conn.get_session_id();
		user = conn.get_user_name();
		StringBuilder sb = new StringBuilder(128);
		userstring = (user != null?sb.append("user ").append(user).append(' ').toString():"");
		max_buffersize = conn.getMaxBufferSize();
		
		int ms = 0;
		
		ms = conn.getMinBufferSize();
		if ( ms > 0 ) { 
			min_buffersize = ms;
		}
		
		// "deny_http" is not a protocol to enforce on the remote side but a flag that refuses HTTP
		// in the first local read, so it is moved out of checkproto.
		if ( checkproto != null && checkproto.equals("deny_http") ) {
			checkproto = null;
			deny_http = true;
		}
		biterrors = conn.get_user_biterrors();
		
	  stats = new StreamStats();
	  
		// sendq is sized by the connection and can be resized through adjustQueues; recvq has a
		// fixed capacity of 220 frames.
		sendq = new FrameBufferArray(conn.getDesirableQueueSize());
		
		recvq = new FrameBufferArray(220);
		
		Profile p = conn.getProfile();
		if ( p != null && conn.isServerSide() && conn.raise_priority() )
			raised_priority = true;
		
		boolean isIncomingConnection = false;
		// A nonzero id was assigned by the peer's OPEN through openStream and Connect, so this
		// side did not initiate the stream.
		if ( stream_id != 0 ) { // already assigned id for incoming connection
			isIncomingConnection = true;
			
			// need to register here, otherwise _close() will try to unregister
			// and die with a NPE
			if ( ! conn.registerStream(this) ) {
				stop(true);
				close("stream registration failed");
				return;
			}
		} else {
			// no id assigned yet, so this is an outgoing connection
			
			stream_id = conn.assignStreamId();
			// assignStreamId returning 0 means no id was assigned; the stream is stopped and the
			// caller gets an IOException.
			if ( stream_id == 0 ) {
				stop(true);
				throw new IOException();
			}
			
			if ( ! conn.registerStream(this) ) {
				stop(true);
				close("stream registration failed");
				return;
			}

			if ( p!= null ) {
				// basically we call again, we already kind of exist, but numofstreams doesn't count us
				// so temporarily set our state to report us
				int oldstate = state;
				// The registered stream is not yet counted by getNumOfStreams, so state 4 is set
				// around the call and the old state restored afterwards.
				state = 4;
				p.sps_policer(conn.getNumOfStreams()+conn.getNumOfOpenPending());
				state = oldstate;
			}
			
			if ( conn.isServerSide() ) {
				// only limit inbound streams, not outbound ones:
				if ( p != null ) {
					int maxstreams = p.streams;
					int maxpending = p.streams_pending;
					int noop = conn.getNumOfOpenPending();
					
					if ( maxstreams != 0 && maxstreams <= conn.getNumOfStreams()+noop ) {
						conn.sendNotify("INFO","INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED "+localport);
						conn.unregisterStream(this);	
						stop();
						return;
					}
					if ( maxpending != 0 && maxpending <= noop ) {
						conn.sendNotify("INFO","INBOUND_STREAMS_LIMIT_EXCEEDED "+localport);
						conn.unregisterStream(this);	
						stop();
						return;
					}
				}			
			} // if server side
		} // ! if stream_id == 0
		
		to_open = new TimeOuter(this,"to_open");
		
		if ( socket != null ) {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}

		byte[] preload = null;
		int preload_offset = 0;
		int preload_bytes = 0;
		
		// The local client speaks SOCKS to us directly; bytes are accumulated in a 1024-byte
		// buffer until a complete greeting or request is present, st 0 expecting the SOCKS5 method
		// list and st 1 the request.
		if ( fake != FAKE_NONE && (fake & FAKE_SOCKS) != 0  ) {
			// do the SOCKS negotiation with the local client ourselves
			try {
				byte[] buffer = new byte[1024];
				int bytes = 0;
				int st = 0;
				boolean fake_done = false;
				while ( ! fake_done ) {
					int b = is.read(buffer,bytes,buffer.length-bytes);
					if ( b <= 0 ) {
						conn.unregisterStream(this);	
						stop();
						close("client closed during SOCKS negotiation");
						return;
					}
					
					bytes+=b;
					// At least three bytes are needed before any version can be judged.
					if ( bytes < 3 )
						continue;
					
					if ( dump != null )
						dump.dump("S->C "+stream_id+" "+bytes,buffer,bytes);
					
					switch ( st ) {
					case 0: // initial negotiation
						// SOCKS5 greeting: version, method count, methods; the reply selects
						// method 0 (no authentication) if offered, otherwise 0xFF, and st advances
						// only when method 0 was accepted.
						if ( buffer[0] == 5 ) { 
							int methods = (buffer[1] & 0xff);

							if ( bytes-2 < methods ) {
								continue;
							}

							byte[] reply = new byte[2];
							reply[0] = 5;
							reply[1] = -1;

							for ( int i=0 ; i<methods ; i++ ) {
								if ( buffer[i+2] == 0 ) { // no authentication
									reply[1] = 0;
									break;
								}
							}

							os.write(reply);
							conn.getPolicer().TX_sleepy(reply.length);
							if ( dump != null )
								dump.dump("C->S "+stream_id+" "+reply.length,reply);

							if ( reply[1] == 0 )
								st = 1;
							
							// Bytes past the greeting are shifted to the front; e.g. 05 01 00
							// followed by a 10-byte request in one read gives methods=1, bytes 13,
							// and leaves the 10 request bytes at offset 0.
							System.arraycopy(buffer,2+methods,buffer,0,bytes-2-methods);
							
							bytes-=2+methods;
							continue;
							
						} else if ( buffer[0] == 4 ) {
							// SOCKS4 has no method negotiation, the request is already here
							st = 1;
						} else {
							sb.setLength(0);
							log.error(sb.append(userstring).append("stream ").append(stream_id).append(" illegal SOCKS4/5 request: ").append(Misc.hex(buffer,bytes)));
							close("illegal SOCKS4/5 request");
							if ( conn != null )
								conn.unregisterStream(this);	
							stop();
							return;
						}
						// fall through to the request
						
					case 1: // request
						// Figure out what kind of request we have: bind, connect,UDP 
						if ( buffer[0] == 5 ) {
							// Ten bytes is the shortest SOCKS5 request (IPv4 address); commands 1
							// CONNECT, 2 BIND and 3 UDP ASSOCIATE are handled, any other is
							// answered by echoing the request with byte 1 set to 7.
							if ( bytes < 10 )
								continue;

							if ( buffer[1] != 1 && buffer[1] != 2 && buffer[1] != 3 ) {
								byte[] reply = new byte[bytes];
								System.arraycopy(buffer,0,reply,0,bytes);
								reply[1] = (byte)7;
								if ( dump != null )
									dump.dump("C->S "+stream_id+" "+bytes,reply);
								os.write(reply);
								sb.setLength(0);
								log.notice(sb.append(userstring).append("unsupported command type ").append(buffer[1]).append(" in SOCKS5 request"));
								sb.setLength(0);
								log.debug(sb.append("  additional info: ").append(Misc.hex(buffer,bytes)));
								close("unsupported SOCKS5 command type");
								if ( conn != null )
									conn.unregisterStream(this);
								stop();
								return;
							}

							int atyp = buffer[3];

							int totallength;

							// Address type 1 puts four address bytes at offset 4 and the
							// big-endian port at 8 and 9, ten bytes in all; type 3 has a length
							// byte at 4, so a name of 11 characters gives 18 bytes with the port
							// at 16.
							if ( atyp == 1 ) {
								// IPv4
								totallength = 10;
								remotehost = Misc.IPBytesToDotted(buffer,4);
								int ppos = 8;
								remoteport = ((buffer[ppos]&0xff)<<8 | (buffer[ppos+1]&0xff) )&0xffff;
							} else if ( atyp == 3 ) {
								// domain name
								int slen = buffer[4] & 0xff;
								totallength = 7+slen;
								if ( bytes < totallength )
									continue;
								remotehost = new String(buffer,5,slen,"US-ASCII");
								int ppos = 5+slen;
								remoteport = ((buffer[ppos]&0xff)<<8 | (buffer[ppos+1]&0xff) )&0xffff;
							} else { // Ipv6 etc.
								byte[] reply = new byte[bytes]; 
								System.arraycopy(buffer,0,reply,0,bytes);
								// Any other address type, IPv6 included, is answered with reply
								// code 8 and the stream is closed.
								reply[1] = (byte)8;
								if ( dump != null )
									dump.dump("C->S "+stream_id+" "+bytes,reply);
								os.write(reply);
								conn.getPolicer().TX_sleepy(reply.length);
								sb.setLength(0);
								log.notice(sb.append(userstring).append("unsupported address type ").append(atyp).append(" in SOCKS5 request:").append(' ').append(Misc.hex(buffer,bytes)));

								close("unsupported address type in SOCKS5 request");
								try {
									conn.unregisterStream(this);
								} catch ( NullPointerException e ) {}
								stop();
								return;
							}

							fake = FAKE_SOCKS5;

							// A BIND zeroes localport; getRemote sends localport as the third OPEN
							// field, and a client port of 0 makes the peer's Connect take the BIND
							// path.
							if ( buffer[1] == 2 ) {
								// for BIND, we need a port of 0
								localport = 0;
							} else if ( buffer[1] == 3 ) { // Socks 5 UDP gateway
								// UDP ASSOCIATE opens no frame stream: the reply carries the
								// UDPForwarder's local port in bytes 8 and 9 and this socket's
								// local IPv4 address in bytes 4 to 7, with reply code 1 when no
								// port could be obtained.
								fake = FAKE_SOCKS5UDP;
								dontopenstream = true;

								byte[] reply = new byte[10]; 
								reply[0] = (byte)5;
								reply[2] = (byte)0;
								reply[3] = (byte)1;

								udpforwarder = new UDPForwarder(conn,remotehost,remoteport);
								int po = udpforwarder.getLocalPort();

								if ( po != 0 ) {
									reply[8] = (byte)((po>>8) &0xff);
									reply[9] = (byte)(po & 0xff);
									reply[1] = 0;		
								} else {
									reply[1] = 1;
								}

								byte[] addr = socket.getLocalAddress().getAddress();
								System.arraycopy(addr,0,reply,4,4);

								if ( dump != null )
									dump.dump("C->S "+stream_id+" "+bytes,reply);

								os.write(reply);
							
							
								if ( reply[1] == 1 ) {
									sb.setLength(0);
									log.notice(sb.append(userstring).append("could not get UDP forwarder port on local machine"));
									close("could not get UDP forwarder port on local machine");
									if ( conn != null )
										conn.unregisterStream(this);
									stop();
									return;
								}
							} else if ( buffer[1] == 1 ) { // connect
								// Bytes beyond the CONNECT request are application payload sent
								// early by the client; they are handed to the reader thread as
								// preload and become the first data frame.
								if ( totallength < bytes ) {
									preload = buffer;
									preload_offset = totallength;
									preload_bytes = bytes-totallength;
								}
							}

							fake_done = true;

						} else if ( buffer[0] == 4 ) {
							// SOCKS4 request: version, command, 2-byte port, 4-byte address, then
							// a user id ending in NUL, searched for from offset 8; an incomplete
							// request waits for more bytes.
							if ( bytes < 9 )
								continue;
							boolean found = false;
							int totallength;
							for ( totallength=8 ; totallength<bytes ; totallength++ ) {
								if ( buffer[totallength] == 0 ) {
									totallength++;
									found = true;
									break;
								}
							}

							if ( ! found ) {
								log.info("failed to find the end of the SOCKS4 connect request");
								continue;
							}

							remoteport = Misc.bytesToShort(buffer,2) & 0xffff;
							// A first address byte of 0 marks the SOCKS4a form, where a
							// NUL-terminated host name follows the user id; e.g. user id "u" ends
							// at offset 10 and host "h" spans one byte, so the request ends at 12.
							if ( buffer[4] == 0 ) {
								found = false;
								int fl;
								for ( fl=0 ; fl+totallength<bytes ; fl++ ) {
									if ( buffer[totallength+fl] == 0 ) {
										found = true;
										break;
									}
								}

								if ( ! found )
									continue;
								
								try {
									remotehost = new String(buffer,totallength,fl,"US-ASCII");
								} catch ( UnsupportedEncodingException e) {
									
								}
								totallength += 1+fl;
							} else {
								remotehost = Misc.IPBytesToDotted(buffer,4);
							}
							if ( buffer[1] == 2 )
								remoteport = 0;
							fake = FAKE_SOCKS4;
							fake_done = true;
							if ( totallength < bytes ) {
								preload = buffer;
								preload_offset = totallength;
								preload_bytes = bytes-totallength;
							}
						} else {
							sb.setLength(0);
							log.error(sb.append(userstring).append("stream ").append(stream_id).append(" illegal SOCKS4/5 request: ").append(Misc.hex(buffer,bytes)));
							close("illegal SOCKS4/5 request");
							if ( conn != null )
								conn.unregisterStream(this);	
							stop();
							return;
						}
					} // switch
				} // while ! fake_done
					
			} catch ( IOException e ) {
				sb.setLength(0);
				log.debug(sb.append(userstring).append("IO errror while faking SOCKS"));
				close("IO error while faking SOCKS");
				if ( conn != null )
					conn.unregisterStream(this);
				stop();
				return;
			}
		}  // if fake

		// The UDP control stream counts as serving so fakeStream's loop runs, and it returns
		// before any protocol detector or reader thread is created.
		if ( dontopenstream ) {
			state = 2; // serving
			Thread t = new Thread(new Runnable() { public void run() { try { fakeStream(); } catch ( NullPointerException e ) { } catch ( Exception e ) { if ( conn instanceof Barfer ) ((Barfer)conn).barf("_Stream.fakeStream",e);else e.printStackTrace(); } } });
			t.setName("Stream fake");
			t.start();
			t_read_from_stream = t;
			return;
		}
		
		// Final copies so the reader's anonymous Runnable can capture the preload.
		final byte[] _preload = preload;
		final int _preload_offset = preload_offset;
		final int _preload_bytes = preload_bytes;
		
		if ( DO_PROTOCOL_DETECTION )
		  protocol_detector = conn.makeNewProtocolDetector();
		
		// The thread is created here but started later: right away for an incoming stream, and by
		// rf_ack_open_pending once the peer acknowledges the OPEN for an outgoing one.
		Thread t = new Thread(new Runnable() { public void run() { 
			try { 
				threadReadFromStream(_preload,_preload_offset,_preload_bytes); 
			} catch( NullPointerException e ) { 
				// connection went away 
			} catch ( Exception e ) { if ( conn instanceof Barfer ) ((Barfer)conn).barf("_Stream.threadReadFromStream",e);else e.printStackTrace(); } } });
		t.setName("Stream read from stream");
		if ( raised_priority )
			t.setPriority(Thread.NORM_PRIORITY+1);
		t_read_from_stream = t;
			
		// An outgoing stream calls timeout(to_open) directly, which sends the first OPEN and
		// schedules the retry after backoff_times[0].
		if ( ! isIncomingConnection ) {
			state = 1; // open pending
			// start retransmit interrupts:
			timeout(to_open);
		} else {
			state = 2; // serving
			// send back open request acknowledge,
			// with local address/port as content for user to see
			String message;
			if ( socket != null ) {
				SocketAddress sa = socket.getRemoteSocketAddress();
				InetAddress ia = ((InetSocketAddress)sa).getAddress();
				sb.setLength(0);
				message = sb.append(ia.getHostAddress()).append('/').append(((InetSocketAddress)sa).getPort()).toString();
			} else {
				message = "speedtest/0";
			}
			// The acknowledgement carries this socket's peer as "ip/port" with sequence number 0;
			// the other side's rf_ack_open_pending uses it to build its SOCKS success reply.
			sendAcknowledge(message);
		}

		// Telnet traffic gets OOB inline so urgent bytes arrive in the normal stream, where
		// filterUrgentMessages separates IAC command sequences into urgent frames.
		if ( localport == 23 || remoteport == 23 ) {
			processUrgent = true;
			socket.setOOBInline(true);
		}

		if ( isIncomingConnection ) {
			try {
				t_read_from_stream.start();
			} catch ( NullPointerException e ) {
				// stream went away as it was just being launched, no biggie
			}
		}
	}
	
	/**
	 * Reader loop: while serving, reads up to tx_size bytes from the socket (or the preload, or
	 * generated data), runs the protocol checks, queues one data frame and fires the sendq task; a
	 * read of 0 or less, an error or a failed check starts the close.
	 */
	void threadReadFromStream(byte[] preload,int preload_offset,int preload_bytes) throws NullPointerException {
		long last_read = 0;
		DataInputStream l_is = new DataInputStream(is);
     
		while ( state == 2 ) {
			if ( HACK_YIELD )
				Thread.yield();

			// tx_size starts at the connection's txBufferSize and drops immediately when that
			// value shrinks, but is never lowered below min_buffersize.
			int ms = conn.txBufferSize();
			if ( tx_size == 0 )
				tx_size = ms;
			else {
				if ( tx_size > ms ) // shrink immediately
					tx_size = ms;
			}
			
			if ( min_buffersize > 0 && tx_size < min_buffersize ) {
				tx_size = min_buffersize;
			}
			Frame frame = Frame.getInstance(tx_size);
			frame.setType(Frame.FRAME_STREAM_DATA);
			frame.setStreamId(stream_id);
			int bytes = 0;
			byte[] buffer = frame.getDataBuffer();
			if ( preload != null ) {
				// data already read at the end of the SOCKS4/5 negotiation,
				// copy it as if it were read from stream:
				System.arraycopy(preload,preload_offset,buffer,0,preload_bytes);
				bytes = preload_bytes;
				preload = null;
			} else {
				try {
					if ( speedtest ) {
						bytes = generateTestPattern(buffer,0,tx_size);
					} else {
						if ( HACK_YIELD ) {
							long now = System.currentTimeMillis();
							
							// Two reads within NAGLE_DELAY make the reader sleep first; a read of
							// more than 200 bytes resets last_read so the next read is not
							// delayed.
							if ( now-last_read < NAGLE_DELAY ) {
								try {
									Thread.sleep(NAGLE_DELAY);
								} catch ( InterruptedException e ) {}
							}
								last_read = now;
						}
						bytes = l_is.read(buffer,0,tx_size);
						// more than one frame's worth of data: skip the Nagle delay next time
						if ( bytes > 200 )
							last_read = 0;
					}
				} catch (IOException e) {
					bytes = -1;
				}

			}
			
			// The state can change while read() blocks, for example when close() shuts the socket,
			// so the frame is discarded.
			if ( state != 2 )
				break;
				
			// A graceful closeDown moves the state to 3, so continue ends the loop at its
			// condition.
			if ( bytes <= 0 ) {
				// tell other side we have died
	
				t_read_from_stream.setName("Stream read from stream closeDown 1");
				closeDown(false,"socket closed by application");
				continue;
			}
	
			// Only the first read is judged; a non-HTTP start clears deny_http so later data is
			// not checked.
			if ( deny_http ) {
				if ( protocolCorrect(buffer,bytes,"http") ) {
					sendError("HTTP forwarding has been disabled to combat phishing abuse");
					try {
						l_is.close();
					} catch ( Exception e ) {}
					closeDown(false,"HTTP protocol not accepted");
					return;
				} else {
					deny_http = false;
				}
				
			}
			
			if ( protocol_detector != null && ! stop_pd ) {
				protocol_detector.feed_rx(buffer,bytes);
				int pdstate = protocol_detector.state();
				// Detector state 4 means the protocol is blocked and 3 means it was recognised;
				// flag bit 1 raises min_buffersize to INCREASED_BUFFERSIZE, or to max_buffersize
				// when that is smaller.
				if ( pdstate == 4 ) { // failed
					message_blocked();
					closeDown(false,"protocol blocked");
					return;
				} else if ( pdstate == 3 ) { // succeeded
					stop_pd = true;
					int flags = protocol_detector.flags();
					if ( (flags & 1) != 0 ) { // may use an increased buffer size
						if ( max_buffersize < INCREASED_BUFFERSIZE )
							min_buffersize = max_buffersize;
						else
							min_buffersize = INCREASED_BUFFERSIZE;
					}
				}
			}

			if ( biterrors ) {
				introduce_biterrors(buffer,bytes,stats);
			}
			
			// A full read resets tx_size to 0 so the next read takes the full size again; any
			// shorter read divides it by 1.5, e.g. 4096 becomes 2730, floored at min_buffersize.
			if ( bytes == tx_size ) 
				tx_size = 0;
			else if ( bytes <= tx_size*2 )
				tx_size /= 1.5;
			
			if ( tx_size < min_buffersize ) {
				tx_size = min_buffersize;
			}
	
			if ( processUrgent) { // telnet client side can send $FF $F2 inline message (=newline) or other Urgent Data
				filterUrgentMessages(buffer,bytes);
			} else {
				frame.setDataLength(bytes);
				stats.countSentFrame(frame);

				// Enqueue does not block here; a full or stopped queue closes the stream at once.
				if ( ! sendq.enqueue(frame,false) ) {
					t_read_from_stream.setName("Stream read from stream closeDown 2");
					closeDown(true,"can't enqueue stream data");
					return;
				}

				fire_sendq();	
				
				if ( dump != null ) {
					if ( dump.short_dump )
						dump.dump("S->Y "+stream_id+" "+frame.getSeqNo()+" "+bytes+" qs="+sendq.size(),"");
					else
						dump.dump("S->Y "+stream_id+" "+frame.getSeqNo()+" "+bytes+" qs="+sendq.size(),buffer,bytes);
				}
								
			} // if not filter urgent
			
			// The policer may sleep this thread according to the bytes read, which slows the
			// reader to the allowed rate.
			conn.getPolicer().RX_sleepy(bytes);
		} // while not closed.
	}
	
	/**
	 * Fires at most one TOF_sendq task: sendqReady is set under the sendq monitor and cleared by
	 * send_a_frame when it stops, and do_not_refire blocks firing while the connection holds the
	 * stream in its backlog.
	 */
	private void fire_sendq() {
		if ( stop || state == 0 )
			return;
		
		final FrameBuffer l_sendq = sendq;
		if ( l_sendq == null )
			return;  // stop() had been called
		
		boolean fire = false;
		synchronized ( l_sendq ) {
			if ( sendqReady || do_not_refire ) 
				return;
			sendqReady = true;
			fire = true;
		}
		if ( fire ) {
			TimeOuterFirer.fire(this,TOF_sendq);
		}
	}
	
	/**
	 * Delivers received frames in sequence: dequeue_first yields only the next in-order frame, so
	 * a null result with frames still queued means a gap and a retransmit request for
	 * lastseqdequeued+1.
	 */
	void recv_a_frame() {
		FrameBuffer l_recvq = recvq;
		if ( state == 0 || l_recvq == null ) // stopping/closing debacle
			return;
		if ( l_recvq.stopped() )
			return;
		
		while ( true ) {
			Frame f = l_recvq.dequeue_first();
			if ( f == null ) {
				// allow for processing of incoming RETRANSMITs
				int cnt = 5;
				
				// Waits up to five short sleeps for the next frame before deciding that the queue
				// is empty or has a gap.
				while ( --cnt >= 0 && f == null && ! stop ) {
					try {
						Misc.sleep(SLEEP_RECVQ);
					} catch ( InterruptedException e ) {
						// hm
					}
					f = l_recvq.dequeue_first();
				}
			}

			if ( f == null ) {
				if ( l_recvq.size() > 0 ) {
					
					// it wouldn't have been returned, so it's out of order
					long check = RETRANSMIT_SPACING_OTHER; 
					// If the missing frame is the same one requested last time, the request is
					// repeated only after 2000 ms; a new gap is requested after 50 ms.
					if ( lastseqdequeued+1 == lastretransmitseq ) {
						check = RETRANSMIT_SPACING_SAME;
					}
					long now = System.currentTimeMillis();
					
					if ( now-lastretransmitrequest >= check ) {
						lastretransmitrequest = now;
						lastretransmitseq = lastseqdequeued+1;
						sendRetransmit(lastretransmitseq);
					}
				}
				// recvq_requested is cleared under the recvq monitor that receiveFrame also takes,
				// so a frame arriving now either sees it cleared and fires a task itself, or is
				// seen by wouldDequeue here and fired from here.
				synchronized ( l_recvq ) {
					// reset this here, to make sure that
					// if a new frame comes during lock, either
					// it causes this to be called again (firing TOF)
					if ( ! l_recvq.wouldDequeue() )
						recvq_requested = false;
					else
						TimeOuterFirer.fire(this,TOF_recvq);
				}
				
				return;
			}
			
			lastseqdequeued = f.getSeqNo();
			
			_processFrameFromRecvq(f);
			Thread.yield();
		}
	}
	
	
	

	/**
	 * Records the sequence number for acknowledgement, then writes data frames to the socket,
	 * answers a CLOSE, or sends urgent bytes, depending on the frame type.
	 */
	private void _processFrameFromRecvq(Frame f) {		
		
		int seqno = f.getSeqNo();
		
		sendAcknowledge(seqno); // may lead to outgoing acks
		
		StreamStats l_stats = stats;
		if ( l_stats != null ) // stopping/closing debacle
			l_stats.countReceivedFrame(f);
		
		Connection l_conn = conn;
		if ( l_conn == null )
			return;
		
		int type = f.getType();
		
		switch (type) {
			case Frame.FRAME_STREAM_DATA:
				byte[] b = f.getDataBuffer();
				int len = f.getDataLength();
				try {
					if ( state == 2 && b != null ) {
						if ( dump != null ) 
							if ( dump.short_dump )
								dump.dump("Y->S "+stream_id+" "+seqno+" "+len,"");
							else
								dump.dump("Y->S "+stream_id+" "+seqno+" "+len,b,len);
						
						// On the server side each data frame from the peer is checked until a
						// check passes and clears checkproto; a failure tells the user which rule
						// failed and closes the stream.
						if ( checkproto != null && l_conn.isServerSide() &&  ! protocolCorrect(b,len) ) {
							if ( protocolCorrectButStillDenied )
								l_conn.sendUserMessage("ACCESS_DENIED\t"+remoteport+"\t"+remotehost);
							else
								l_conn.sendUserMessage("PROTOCOL_MISMATCH\t"+checkproto+"\t"+remoteport);
							
							closeDown(false,"protocol violation");
							return;
						}
							
						if ( protocol_detector != null ) {
							protocol_detector.feed_tx(b,len);
							if ( protocol_detector.state() == 4 ) { // failed
								message_blocked();
								closeDown(false,"protocol blocked");
								return;
							}
						}
						
						// Speedtest data is counted and policed but not written anywhere.
						if ( ! speedtest )
							os.write(b,0,len);
							
						l_conn.getPolicer().TX_sleepy(len);
					}
				} catch ( IOException e) {
					closeDown(false,"could not write to socket, application has closed it");
				} catch ( NullPointerException e ) {
					closeDown(false,"could not write to socket, other thread has closed it");
				}
				break;
	
			case Frame.FRAME_CLOSE_STREAM:
				// The CLOSE frame is acknowledged before closing so the peer's rf_ack can match
				// its close_seq and finish its own close.
				sendAck();
				
				close("closed by other end");
				break;
				
			case Frame.FRAME_URGENT_DATA:
				try {
					if ( state == 2 ) {
						byte[] data = f.getDataBuffer();
						int length = f.getDataLength();
						if ( data != null ) {
							if ( dump != null ) {
								dump.dump("U "+stream_id,data,length);
							}
							for ( int i=0 ; i<length && ! stop ; i++ ) {
								// Each byte goes out as its own TCP urgent byte, stopping early if
								// the stream is being stopped.
								socket.sendUrgentData(data[i]);
							} // for i
						} // data != null
					} // state == serving
				} catch ( IOException e ) {
					closeDown(false,"could not send urgent data to socket, application has closed it");
				}
				break;
		} // switch frametype
	}
	
	/**
	 * Sends queued frames to the connection until the queue stays empty, the stream stops, or the
	 * connection refuses one; a refused frame is pushed back and the stream waits in the
	 * connection's backlog until fired again.
	 */
	void send_a_frame() {
		FrameBuffer l_sendq = sendq;
		Connection l_conn = conn;
		StreamStats l_stats = stats;
		if ( l_sendq == null || l_conn == null ) { // stopping/closing debacle
			sendqReady = false;
			return;
		}
		while ( state != 0 &&  ! stop  ) {
			Frame f = l_sendq.dequeue();
			if ( f == null ) {
				int cnt = 5;
				
				while ( --cnt >= 0 && f == null && ! stop && state != 0 ) {
					try {
						Misc.sleep(SLEEP_SENDQ);
					} catch ( InterruptedException e ) {
						// hm
					}
					f = l_sendq.dequeue();
				}
	
				if ( f == null )
					break;
			}
	 
			// The hog index from the stream statistics is passed along with each frame.
			boolean queued = l_conn.sendFrame(f,l_stats.hogIndex(),true);
	
			if (  ! queued ) {
				if ( dump != null )
					dump.dumpSingleLine("S->Y",""+stream_id+" "+f.getSeqNo()+" pushback");
				
				l_sendq.pushback(f);
				l_conn.backlog(this);
				// Set so reader activity does not keep firing sendq tasks while the connection is
				// full; runq_run clears it for TOF_default and TOF_kick_sendq.
				do_not_refire = true;
				break;
			}
	
				if ( onlySendOneFrame )
					break;
			Thread.yield();
			} // while !stop
	
			// Under the sendq monitor either sendqReady is cleared or another task is fired, so
			// frames queued during the loop are not left with no task pending.
			synchronized ( l_sendq ) {
				// refire while frames are left, otherwise mark the sendq as idle
				if ( do_not_refire || l_sendq.size() == 0 || stop )
				sendqReady = false;
				else {
				TimeOuterFirer.fire(this,TOF_sendq);
				}
			}
			
	}

  @Override
	public boolean isFake() { return dontopenstream; }
	
	/**
	 * Keeps the SOCKS5 UDP control connection open: the queues are stopped and dropped because no
	 * frames flow, and any end of file or read error closes the stream, which sets state 0 and
	 * ends the loop.
	 */
	public void fakeStream() throws NullPointerException {
		sendq.stop();
		sendq = null;
		recvq.stop();
		recvq = null;
		byte[] dummy = new byte[1024];
		int bytes = 0;
		
		while ( state == 2 ) {
			bytes = 0;
			try {
				bytes = is.read(dummy);
			} catch (IOException e) {
				bytes = -1;
			}
			
			if ( bytes == 0 ) {
				close("socks client control connection returned 0");
			} else if ( bytes < 0) {
				close("socks client control connection socket closed");
			}
			if ( dump != null )
				dump.dump("F "+stream_id,dummy,bytes);

		}
		
	}
	
	public void setProcessUrgent(boolean tf) { processUrgent = tf; }
	 
	/**
	 * Called by periodic when whenRetransmit is due and frames are still unacknowledged: rewinds
	 * sendq so the first unacknowledged frame goes out again, one frame only until the next ACK,
	 * and schedules the next check from the backoff table.
	 */
	void retransmit() {
		if ( state == 0 ||  sendq.size() <= 0) { // nothing to send -> no need for timeout
			whenRetransmit = 0;
			return;
		}
		
		int[] botimes = backoff_times;
		if ( conn.fast_retransmit() )
			botimes = backoff_times_fast;
		
		backoff++;
		if ( backoff < botimes.length ) {
			// With the default table the second call gives now plus 20000 minus 10 ms; the call
			// that moves backoff past the table closes the stream.
			whenRetransmit = System.currentTimeMillis()+botimes[backoff]-10;
			sendq.resetDequeue();
			onlySendOneFrame = true;
			
			TimeOuterFirer.fire(this,TOF_kick_sendq);				
		} else { // if too many retransmits, close, forget any residual ACKs
			close("ACK outstanding for too long");
		}
	}
	
	/**
	 * to_open retries the OPEN while state is 1, with delays 5000 up to 60000 ms, closing after
	 * five requests; to_speedtest ends a speedtest gracefully.
	 */
	@Override
	public final void timeout(TimeOuter timeouter) {
		if ( timeouter == to_open && state == 1 ) {
			// OPEN to other side outstanding for too long, retransmit
			runq_setName("_Stream TOF to_open");
			openbackoff++;
			
			if ( openbackoff < backoff_times.length ) {
				to_open.reschedule(backoff_times[openbackoff]);
				
				try {
					sendOpenRequest();
				} catch ( NullPointerException e ) {
					close("sendOpenRequest threw NullPointerException");
				}
			} else
				close("no response to OPEN request");
		} else if ( timeouter == to_speedtest ) {
				runq_setName("_Stream TOF to_speedtest");
			closeDown(false,"speedtest timeout");
		}
	}
	
	/**
	 * Resize requests from the connection are capped at MAX_SENDQ_SIZE; a queue dropped by a
	 * concurrent close is ignored.
	 */
	@Override
	public void adjustQueues(int qs) {
		if ( sendq != null ) {
			if ( qs > MAX_SENDQ_SIZE )
				qs = MAX_SENDQ_SIZE;
			try {
				sendq.resize(qs);
			} catch ( NullPointerException e ) {}
		}
	}
	
	/**
	 * Called after every ACK that removes frames from sendq, so the retransmit schedule starts
	 * again from its first step.
	 */
	void resetRetransmit() {
		backoff = 0;
		whenRetransmit = System.currentTimeMillis()+backoff_times[backoff];
	}
	
	/**
	 * The OPEN payload matches openStream's parsing on the other side: the server side sends
	 * "remoteport:peerhost:peerport", read there as "serverport:host:port", and the client side
	 * sends getRemote(), read there as "host:port:clientport".
	 */
	void sendOpenRequest() throws NullPointerException {
		String connectstring = null;

		if ( conn.isServerSide() ) {
			InetSocketAddress sa = (InetSocketAddress)socket.getRemoteSocketAddress();
			InetAddress ia = sa.getAddress();
			String host = ia.getHostAddress();
			int port = sa.getPort();
			
			StringBuilder sb = new StringBuilder(128);
			sb.append(remoteport).append(':').append(host).append(':').append(port);
			connectstring = sb.toString();
		} else
		  connectstring = getRemote();
		
		Frame f = Frame.getInstance(Frame.FRAME_OPEN_STREAM,stream_id,connectstring);
		conn.sendFrame(f);
	}
	
	/**
	 * Splits telnet IAC sequences out of a read: plain bytes before each 0xFF go out as a data
	 * frame, the command goes out as an urgent frame; e.g. "ab" FF F4 "c" gives data "ab", urgent
	 * FF F4, data "c".
	 */
	void filterUrgentMessages(byte[] buffer,int bytes) {
		byte[] out = new byte[bytes];
		int outb = 0;
		byte[] urg = new byte[bytes];
		int urgb = 0;
		
		int i = 0;
		while ( i < bytes ) {
			if ( buffer[i] != (byte)0xff ) {
				out[outb++] = buffer[i++];
			} else {
				if ( outb > 0 ) {
					Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA,stream_id,0,out,outb);
					if ( ! sendq.enqueue(frame,false) ) {
						closeDown(true,"telnet quirk can't enqueue");
					}
					fire_sendq();
					outb = 0;
				}
				
				urg[urgb++] = buffer[i++]; // 0xff
				// A sequence cut off by the end of the buffer is sent with the bytes collected so
				// far.
				if ( i >= bytes )
					break;
				
				// Option commands 0xFB to 0xFE take one argument byte, 0xF1 to 0xF9 none, and 0xFA
				// starts a subnegotiation copied up to the next 0xFF or 0xF0 plus two more bytes;
				// after any other byte only the 0xFF is sent as urgent data.
				if ( buffer[i] >= (byte)0xfb && buffer[i] <= (byte)0xfe ) { // will/wont/do/dont and 1 more byte
					urg[urgb++] = buffer[i++];
					if ( i >= bytes )
						break;
					urg[urgb++] = buffer[i++];
					if ( i >= bytes )
						break;
				} else if ( buffer[i] >= (byte)0xf1 && buffer[i] <= (byte)0xf9 ) { // telnet commands with single byte
					urg[urgb++] = buffer[i++];
					if ( i >= bytes)
						break;
				} else if ( buffer[i] == (byte)0xfa ) {
					urg[urgb++] = buffer[i++];
					if ( i >= bytes )
						break;
					
					while ( i < bytes && buffer[i] != (byte)0xff && buffer[i] != (byte)0xf0 ) {
						urg[urgb++] = buffer[i++];
					}
					if ( i >= bytes )
						break;
					urg[urgb++] = buffer[i++];
					if ( i >= bytes )
						break;
					urg[urgb++] = buffer[i++];
				}
				
				Frame frame = Frame.getInstance(Frame.FRAME_URGENT_DATA,stream_id,0,urg,urgb);
				if ( ! sendq.enqueue(frame,false) ) {
					closeDown(true,"can't enqueue urgent data");
				}
				fire_sendq();
				urgb = 0;
				continue;
			} // else
		} // while i
		
		// if no urgent data left, nothing to flush, but otherwise: 
		if ( outb  > 0 ) {
			Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA,stream_id,0,out,outb);
			if ( ! sendq.enqueue(frame,false) ) {
				closeDown(true,"can't enqueue non-urgent data");
			} else {
				fire_sendq();
			}
			outb = 0;
		}
	}
	
	void closeDown() {
		closeDown(false);
	}
	
	void closeDown(boolean dontwait) {
		closeDown(dontwait,null);
	}

	/**
	 * With dontwait the stream closes at once. Otherwise a second call while closing closes at
	 * once, and the first call sets state 3, arms CLOSE_WAIT, acknowledges everything received and
	 * queues a CLOSE frame whose ACK finishes the close in rf_ack.
	 */
	void closeDown(boolean dontwait, String why) {
		if ( dontwait ) {
			if ( state == 0 ) {
				return;
			}
			if ( why == null )
				why = "closeDown called with dontwait flag";
			close(why);
		} else {
			if ( state == 3 ) { // already closing down
				close();
				return;				
			}
			if ( state == 0 ) {
				return;
			}
			if ( state == 4 ) {
				dontwait = true;
			}
			state = 3;
			if ( whenClose == 0 )
				whenClose = System.currentTimeMillis()+CLOSE_WAIT;
			try {
				if ( sendq != null ) {
					sendAck(dontwait);
					Frame f = Frame.getInstance(Frame.FRAME_CLOSE_STREAM,stream_id);

						// If the CLOSE cannot be queued no close_seq is recorded, and periodic
						// closes the stream when CLOSE_WAIT expires.
						if ( ! sendq.enqueue(f,dontwait) ) {
							dontwait = true;
						} else {
							close_seq = f.getSeqNo();
						fire_sendq();
						}
				} else {	
					String why2 = "closeDown called and sendq was already destroyed";
					if ( why != null )
						why2 += ", "+why;
					
					close(why2);
				}
			} catch ( NullPointerException e ) {}
		}
	}
	
	/**
	 * Fires the close as a TOF_close task so the teardown runs on the run queue instead of the
	 * caller's thread.
	 */
	private void _close() {
		TimeOuterFirer.fire(this,TOF_close);
	}
	
	void close() {
		close(null);
	}
	
	/**
	 * Tears the stream down in order: timers, state 0, UDP forwarder, socket streams and socket
	 * (which unblocks the reader's read), reader interrupt, queues, then deregistration; shared
	 * fields are nulled last, so other threads work on local copies and catch
	 * NullPointerException.
	 */
	final void close(String reason) {
		runq_name += " close("+reason+")";
		if ( dump != null ) {
			String cs = "closing stream "+stream_id;
			if ( reason != null )
				cs += ", reason: "+reason;
			dump.dumpSingleLine(cs);
		}
		whenClose = 0;
		whenRetransmit = 0;
		
		if ( to_open != null ) {
			try {
				to_open.clear();
			} catch ( NullPointerException e ) {}
			to_open = null;
		}
		if ( to_speedtest != null ) {
			try {
				to_speedtest.clear();
			} catch ( NullPointerException e ) {}
			to_speedtest = null;
		}

		state = 0;

		runq_name += " 1";
		if ( udpforwarder != null ) {
			boolean dontclose = false;
			Connection c = conn;
			// On the client side the socks5_ignore_ccc setting keeps the UDP forwarder running
			// under its own timeout after the control connection closes.
			if ( c != null && ! c.isServerSide() ) {
				Config config = (Config)((EMSC_ServerConnection)c).getConfig(); 
				if ( config.getBoolean("socks5_ignore_ccc") ) {
					dontclose = true;
					udpforwarder.useTimeout();
				}
			}
			if ( ! dontclose ) {
				try {
					udpforwarder.close();
				} catch ( NullPointerException e ) {}
			}
			udpforwarder = null;
		}
		runq_name += " 2";

		if ( is != null ) {
			try {
				is.close();
			} catch ( IOException e ) {
			} catch ( NullPointerException e ) {}
			is = null;
		}
		if ( os != null ) {
			try {
				os.close();
			} catch ( IOException e ) {
			} catch ( NullPointerException e ) {}
			os = null;
		}
		if ( socket != null ) {
			try {
				socket.close();
			} catch ( IOException e ) {
			} catch ( NullPointerException e ) {}
			socket = null;
		}
		if ( t_read_from_stream != null ) {
			try {
				t_read_from_stream.interrupt();
			} catch ( NullPointerException e ) {}
			t_read_from_stream = null;
		}

		runq_name += " 2a";
		if ( sendq != null ) {
			try {
				sendq.stop();
			} catch ( NullPointerException e ) {}
			sendq = null;
		}

		runq_name += " 2b";
		if ( recvq != null ) {
			try {
				recvq.stop();
			} catch ( NullPointerException e ) {}
			recvq = null;
		}

		runq_name += " 3";
		if ( conn != null ) {
			runq_name += " 4";
	try {
				conn.removeFromBacklog(this); // need to have stats/log still in Connection here
			} catch ( NullPointerException e ) {}

			runq_name += " 5";
			try {
			  conn.report_stream(this,"closed");
			  conn.unregisterStream(this);
			} catch ( NullPointerException e ) {}
			conn = null;
		}
		runq_name += " 6";
		
		stats = null;
		log = null;
		dump = null;
		protocol_detector = null;
	}
	
	public long getWhenOpened() {
		return when_opened;
	}

	/**
	 * Format "remotehost:remoteport:localport", sent as the OPEN payload on the client side.
	 */
	public String getRemote() {
		StringBuilder sb = new StringBuilder(128);
		return sb.append(remotehost).append(':').append(remoteport).append(':').append(localport).toString();
	}
	
	public String getURL() { return url; }
	
	public String getLocal() {
		StringBuilder sb = new StringBuilder(128);
		return sb.append(remotehost).append(':').append(localport).append(':').append(remoteport).toString();
	}
	
	public String getMailFrom() { return mail_from; }
	public ArrayList<String> getRcptTo() { return rcpt_to; }
	
	@Override
	public void receiveFrame(Frame frame) {
		if ( state == 0 )
				  return;
		if ( frame.getStreamId() != stream_id ) {
			return;  
		}
		
		int type = frame.getType();

	try {
		  switch (type) {
				case Frame.FRAME_OPEN_STREAM: // open, nothing to do here
					break;
				case Frame.FRAME_STREAM_ACK:
					rf_ack(frame);
					break;
				case Frame.FRAME_REJECT_STREAM:
				  rf_reject(frame);
					break;	
				case Frame.FRAME_BIND_LISTENING:
				  rf_bind(frame);
					break;
				case Frame.FRAME_STREAM_RETRANSMIT:
				  rf_retransmit(frame);
				  break;
				default:
					{
					int seqno = frame.getSeqNo();
					// Sequenced frames start at 1; a number of 0 or less is dropped here.
					if ( seqno <= 0 )
						break;
					// A frame below the last acknowledged number was already delivered, so only
					// the ACK is repeated to stop the peer resending it.
					if ( seqno < lastackseqno ) {
						Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK,stream_id,lastackseqno);
						conn.sendFrame(f);
						break;
					}
					
					if ( ! recvq.enqueue(frame,true) ) { // enqueue new frame, block if required until it can
						break;
					}
					
					// recvq_requested under the recvq monitor ensures that at most one TOF_recvq
					// task is outstanding; recv_a_frame clears it when it runs dry.
					boolean fire = false;
					synchronized ( recvq ) {
						if ( ! recvq_requested ) {
							recvq_requested = true;
							fire = true;
						}
					}
					
					if ( fire ) {
						TimeOuterFirer.fire(this,TOF_recvq);
					}
					break;
				}
				}
			} catch ( NullPointerException e ) {}
		
		if ( HACK_YIELD )
			Thread.yield();
		
		
	} // method receiveFrame
	
	// rf_ means incoming frame processing
	
	private void rf_ack_open_pending(Frame frame) throws NullPointerException {
		// The peer's acknowledgement of our OPEN, carrying "ip/port". For a SOCKS client it is
		// turned into the success reply, then the stream starts serving, the reader thread starts
		// and the retransmit schedule begins.
		if ( to_open != null )
			to_open.cancel();
	
		if ( fake != FAKE_NONE ) {
			if ( fake == FAKE_SOCKS4 ) {
				byte[] b = new byte[8];
				String acktext = frame.getString();
				if ( acktext != null ) {
					String[] r = Misc.StringSplit(acktext,'/');
					int port = 0;
					if ( r.length >= 2 ) {
						port = Integer.parseInt(r[1]);
					}
					b[0] = 0;
					// SOCKS4 reply: version byte 0, status 90 for request granted, then port and
					// IPv4 address.
					b[1] = 90;
					b[2] = (byte)((port>>8) & 0xff);
					b[3] = (byte)(port & 0xff);

					Misc.extractQuadrupel(r[0],b,4);

					if ( dump != null )
						dump.dump("Y->C "+stream_id,b);
					try {
						os.write(b);
						conn.getPolicer().TX_sleepy(b.length);
					} catch ( IOException e ) {
						close("could not send reply to SOCKS4 command");
						return;
					}
				}

			} else if ( fake == FAKE_SOCKS5 ) {
				byte[] b = new byte[10]; 
				String acktext = frame.getString();
				if ( acktext != null ) {
					String[] r = Misc.StringSplit(acktext,'/');
					int port = 0;
					if ( r.length >= 2 ) {
						port = Integer.parseInt(r[1]);
					}
					b[0] = 5;
					b[1] = 0;
					b[2] = 0;
					b[3] = 1;
					Misc.extractQuadrupel(r[0],b,4);

					b[8] = (byte)((port>>8) & 0xff);
					b[9] = (byte)(port & 0xff);

					if ( dump != null )
						dump.dump("Y->C "+stream_id,b);

					try {
						os.write(b);
						conn.getPolicer().TX_sleepy(b.length);
					} catch ( IOException e ) {
						close("could not send reply to SOCKS5 command");
						return;
					}
				}
			}
		}
		
		state = 2;
		
		t_read_from_stream.start();
		
		resetRetransmit();
	}
	
	
	/**
	 * In state 1 any ACK counts as the answer to the OPEN; in state 3 the ACK of the CLOSE frame
	 * finishes the close; otherwise acknowledged frames leave sendq and the retransmit schedule
	 * restarts.
	 */
	private void rf_ack(Frame frame) throws NullPointerException {
		if ( dump != null )
			dump.dump("Y->C",frame);
		if ( state == 1 ) {
			rf_ack_open_pending(frame);
			return;
		}
		
	if ( state == 3 && close_seq != -1 && close_seq == frame.getSeqNo() ) {
			close("close was pending and last ACK received");
			return;
		}
	
	        if ( sendq.ack(frame.getSeqNo(),true) ) 
	                resetRetransmit();
		
	if ( dump != null ) {
			dump.dumpSingleLine("first in sendq after ACK stream="+frame.getStreamId()
					+" seq="+sendq.firstSeq()+" size="+sendq.size());
	}
	
	// A retransmit had limited sending to one frame; now that an ACK arrived, sendq is rewound and
	// drained normally again.
	if ( onlySendOneFrame ) {
			sendq.resetDequeue();
			onlySendOneFrame = false;
			
			fire_sendq();
		}
	}
	
	/**
	 * The peer lost one frame; it is fetched by sequence number from sendq and sent straight to
	 * the connection, outside the queue's order, and only while serving.
	 */
	private void rf_retransmit(Frame frame) throws NullPointerException {
		if ( dump != null )
			dump.dump("Y->C",frame);
		// if we are still waiting for OPEN REQUEST to come back, disregard it:
		if ( state != 2 ) 
			return;
		
		FrameBuffer l_sendq = sendq;
		if ( l_sendq == null )
			return;
		Frame f = l_sendq.fetch(frame.getSeqNo());
		if ( f != null  ) {
			Connection c = conn;
			if ( c != null ) 
			  c.sendFrame(f,-1,true);
		}
	}
	
	/**
	 * Cancels the OPEN timer, answers a SOCKS client with a failure (SOCKS4 status 91, SOCKS5
	 * reply code 5) and closes.
	 */
	private void rf_reject(Frame frame) throws NullPointerException {
		if ( dump != null )
			dump.dump("REJECT",frame);
		
		if ( to_open != null )
			to_open.cancel();

		if ( fake != FAKE_NONE ) {
			if ( fake == FAKE_SOCKS4 ) {
				byte[] b = new byte[8];
				b[0] = 0;
				b[1] = 91;
				b[2] = 0;
				b[3] = 0;
				b[4] = 0;
				b[5] = 0;
				b[6] = 0;
				b[7] = 0;
				if ( dump != null )
					dump.dump("C->S "+stream_id,b);
				try {
					os.write(b);
					conn.getPolicer().TX_sleepy(b.length);
				} catch ( IOException e ) {}
			} else if ( fake == FAKE_SOCKS5 ) {
				byte[] b = new byte[10]; 
				b[0] = 5;
				b[1] = 5; // connection refused
				b[2] = 0;
				b[3] = 1;
				b[4] = 0;
				b[5] = 0;
				b[6] = 0;
				b[7] = 0;
				b[8] = 0;
				b[9] = 0;
				if ( dump != null )
					dump.dump("C->S "+stream_id,b);
				try {
					os.write(b);
					conn.getPolicer().TX_sleepy(b.length);
				} catch ( IOException e ) {}
			}
		}
		
		close("rejected by other end");
	}
	
	/**
	 * The peer listens for our BIND and reports "ip/port"; that becomes the first SOCKS BIND
	 * reply, and the second reply comes from rf_ack_open_pending once the peer accepts the inbound
	 * connection.
	 */
	void rf_bind(Frame frame) throws NullPointerException {
		if ( dump != null )
			dump.dump("BIND",frame);
		
		if ( fake != FAKE_NONE ) {
			if ( fake == FAKE_SOCKS4 ) {
				byte[] b = new byte[8];
			
				String[] r = Misc.StringSplit(frame.getString(),'/');
				int port = Integer.parseInt(r[1]);
				
				b[0] = 0;
				b[1] = 90;
				b[2] = (byte)((port>>8) & 0xff);
				b[3] = (byte)(port & 0xff);
				
				if ( ! Misc.extractQuadrupel(r[0],b,4) ) {
					log.error("SOCKS4 bind reply received but could not figure out local IP!");
					b[4] = b[5] = b[6] = b[7] = 0;
				}
				
				if ( dump != null )
					dump.dump("C->S "+stream_id+" BIND REPLY",b);
				
				try {
					os.write(b);
					conn.getPolicer().TX_sleepy(b.length);
				} catch ( IOException e ) {
					close("could not send reply to SOCKS4 BIND command");
					return;
				}
			} else if ( fake == FAKE_SOCKS5 ) {
				byte[] b = new byte[10]; 
			
				String[] r = Misc.StringSplit(frame.getString(),'/');
				int port = Integer.parseInt(r[1]);
				
				b[0] = 5;
				b[1] = 0; // success
				b[2] = 0;
				b[3] = 1;
	
				if ( ! Misc.extractQuadrupel(r[0],b,4) ) {
					log.error("SOCKS5 bind reply received but could not figure out local IP!");
					b[4] = b[5] = b[6] = b[7] = 0;
				}
				
				b[8] = (byte)((port>>8) & 0xff);
				b[9] = (byte)(port & 0xff);
				
				if ( dump != null )
					dump.dump("C->S "+stream_id+" BIND REPLY",b);
				
				try {
					os.write(b);
					conn.getPolicer().TX_sleepy(b.length);
				} catch ( IOException e ) {
					close("could not send reply to SOCKS5 BIND command");
					return;
				}
			} // if socks5
		}
	}
	
	public int getStreamId() {
		return stream_id;
	}
	
	/**
	 * Asks the peer to resend one sequence number, bypassing sendq.
	 */
	void sendRetransmit(int seq) {
	Frame f = Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT,stream_id,seq);
	Connection c = conn;
		if ( c != null )
			c.sendFrame(f,0,true);
	}

	
	void sendAck() {
		sendAck(false);
	}
	
	void sendAck(boolean dontwait) {
		sendAck(dontwait,false); // always send ack
	}

	
	/**
	 * Sends a cumulative ACK for lastackseqno; the comparison and update happen under lock_ack so
	 * concurrent callers cannot move lastackseqno backwards, and with onlyifoutstanding false an
	 * ACK goes out even when nothing new arrived.
	 */
	void sendAck(boolean dontwait,boolean onlyifoutstanding) {
	synchronized (lock_ack) {
		// possible states:
		//   (1) ackseqno == lastackseqno: nothing new to ack
		//   (2) ackseqno > lastackseqno -> ack 
		//   (3) ackseqno < lastackseqno: bad -> log an error

		if ( ackseqno > lastackseqno ) {
				lastackseqno = ackseqno;
				lastacksent = System.currentTimeMillis();
		} else {
				if ( ackseqno < lastackseqno )
					log.error("stream "+stream_id+" in inconsistent state, ackseqno="+ackseqno+" < lastackseqno="+lastackseqno);
				
			if ( onlyifoutstanding )
				return;
		}
		} 

		Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK,stream_id,lastackseqno);
	
		if ( dump != null )
			dump.dump("C->Y",f);
			
		Connection c = conn;
		if ( c != null )
			c.sendFrame(f,0,dontwait);
	}
	

	
	/**
	 * With lastackseqno 100, frame 120 makes the gap 20, which reaches MAX_ACKS_OUTSTANDING and
	 * sends an ACK for 120; frame 110 waits unless 500 ms have passed.
	 */
	void sendAcknowledge(int seqno) {	
		if ( seqno > ackseqno )
			ackseqno = seqno;
		sendAcknowledge();
	}
	
	void sendAcknowledge() {
		long now = System.currentTimeMillis();
		if ( ackseqno-lastackseqno >= MAX_ACKS_OUTSTANDING || now-lastacksent >= MAX_ACKS_AGO ) {
			sendAck();
		}
	}
	
	/**
	 * The open acknowledgement is an ACK frame with sequence number 0 and a string payload; the
	 * buffer is sized at two bytes per character.
	 */
	void sendAcknowledge(String message) {
		int len = 0;
		if ( message != null )
			len = message.length();
		
		Frame f = Frame.getInstance(len*2);
		f.setType(Frame.FRAME_STREAM_ACK);
		f.setStreamId(stream_id);
		f.setSeqNo(0); // no seqno
		f.setString(message);
		
		Connection connection = conn;
		if ( connection != null )
			connection.sendFrame(f);
	}

	void sendError(String message) {
		sendError(stream_id,conn,message);
	}
	
	/**
	 * Payload is "error", a NUL byte, then the message in US-ASCII; the lengths assume one byte
	 * per character of the message.
	 */
	static void sendError(int stream_id,Connection conn,String message) {
		String type = "error";
		Frame f = Frame.getInstance(message.length()+type.length()+1);		
		f.setType(Frame.FRAME_MESSAGE);
		byte[] data = f.getDataBuffer();
		int pos = 0;
		try {
			System.arraycopy(type.getBytes("US-ASCII"),0,data,0,type.length());
			pos += type.length();
			data[pos++] = 0;
			System.arraycopy(message.getBytes("US-ASCII"),0,data,pos,message.length());
		} catch ( UnsupportedEncodingException e ) {}
        f.setStreamId(stream_id);
        f.setDataLength(message.length()+type.length()+1);
        conn.sendFrame(f);
	}
	
	/**
	 * Stops gracefully through closeDown, so a CLOSE frame is queued and acknowledged before
	 * teardown.
	 */
	@Override 
	public final void stop() {
		closeDown(false,"stop() called");
	}
	
	/**
	 * dontwait true closes at once without telling the peer through sendq.
	 */
	@Override
	public void stop(boolean dontwait) {
		closeDown(dontwait,"stop("+dontwait+") called");
	}
	
	/**
	 * Applies the stream's own checkproto, logging any reason the check left behind exactly once.
	 */
	synchronized boolean protocolCorrect(byte[] data,int length) {
		if ( checkproto == null )
			return true;
		boolean ok = protocolCorrect(data,length,checkproto);
		
		if ( checkproto_msg != null ) {
			log.info(checkproto_msg);
			checkproto_msg = null;
		}
	
		return ok;
	}
	
	/**
	 * Returns whether the data fits ckproto. Checks that set ok clear checkproto on success, so
	 * later data is no longer checked; http and smtp-recipients return directly and keep it set,
	 * so SMTP is checked on every frame.
	 */
	synchronized boolean protocolCorrect(byte[] data,int length,String ckproto) {
		boolean ok = false;
		// IRC is accepted when the data starts with USER or NICK followed by a space or tab, which
		// needs at least five bytes.
		if ( ckproto.equalsIgnoreCase("irc") ) {
			// see if data begins with USER or NICK command
			if ( length < 5 ) 
				return false;
			try {
				String cmd = new String(data,0,4,"US-ASCII");
				if ( (cmd.equalsIgnoreCase("USER") || cmd.equalsIgnoreCase("NICK")) 
						&& 
						( data[4]==32 || data[4]==9 ) 
						)
					ok = true;
			} catch ( UnsupportedEncodingException e ) {}
		} else if ( ckproto.equalsIgnoreCase("xmpp") ) {
			// XMPP data is collected across frames up to 1024 bytes; below 50 bytes no decision is
			// made and true is returned so the next frame is checked again.
			if ( cpb == null ) {
				cpb = new byte[1024];
				cpbo = 0;
			}
			int i = cpb.length-cpbo;
			if ( i > length )
			  i = length;
			
			System.arraycopy(data,0,cpb,cpbo,i);
			cpbo += i;
			
			if ( cpbo < 50 ) 
				return true; // not enough to decide yet
			
			String text = new String(cpb,0,cpbo);
			
			Pattern p = Pattern.compile("<\\?xml.*",Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(text);
			
			if ( ! m.matches() )
				return false;
			
			int pos = text.indexOf('>');
			
			if ( pos<0 )
				return false;
			
			if ( pos+1 == cpbo ) {
				return true;  // nothing after the xml declaration yet, go on
			}
			
			text = text.substring(pos+1);
			
			p = Pattern.compile(".*<stream:.*",Pattern.CASE_INSENSITIVE);
			m = p.matcher(text);
			if ( m.matches() ) {
				ok = true;
				cpb = null;
			}
			
		} else if ( ckproto.equalsIgnoreCase("ssh") ) {
			if ( length < 4 ) 
				return false;
			// see if it begins with SSH-
			if ( data[0]=='S'&&data[1]=='S'&&data[2]=='H'&&data[3]=='-' )
				ok = true;
			
		} else if ( ckproto.equalsIgnoreCase("httpproxy") ) {
			int port = 0;
			String h = null;
			try {
				h = new String(data,0,length,"US-ASCII");
			} catch ( UnsupportedEncodingException e ) {}
			String host = null;

			h = h.toLowerCase();

			int pos = h.indexOf("://");
			if ( pos > 0 && pos < 15 ) {
				int endpos = pos;
				int hpos = pos+3;

				while ( pos > 0 ) {
					if ( h.charAt(pos) == ' ' )
						break;
					pos--;
				}

				if ( pos > 0 ) {
					pos += 1;
					String proto = h.substring(pos,endpos);

					if ( proto.equals("http") )
						port = 80;
					else if ( proto.equals("https") )
						port = 443;
					else if ( proto.equals("ftp") )
						port = 21;
					else if ( proto.equals("gopher") )
						port = 70;
					else if ( proto.equals("wais") )
						port = 210;

					while ( endpos < length && h.charAt(endpos) != ' ' )
						endpos++;

					url = h.substring(pos,endpos);


					endpos = hpos;
					while ( endpos < length ) {
						char c = h.charAt(endpos);
						if ( c == '/' || c == ' ' )
							break;
						endpos++;
					}
					host = h.substring(hpos,endpos);
					String[] hh = Misc.StringSplit(host,':');

					if ( hh.length >= 2 ) 
						port = Misc.extractInt(hh[1]);

					// Set before resolving so any failure from here on is reported as
					// ACCESS_DENIED; it is cleared only when the destination ACL permits the
					// target or no ACL applies.
					protocolCorrectButStillDenied = true;

					try {

						InetAddress ia = InetAddress.getByName(hh[0]);
						if ( ia == null ) {
							checkproto_msg = "httpproxy: getByName returned null";
							return false;
						}
						String ip = ia.getHostAddress();

						Profile p = conn.getProfile();
						if ( p != null && p.dst_acl != null ) {
							String result = ACL.testProto(p.dst_acl,ip,port);

							if ( result.equals("permit")) {
								ok = true;
								protocolCorrectButStillDenied = false;
							}
						} else {
							ok = true;
							protocolCorrectButStillDenied = false;
						}
					} catch ( UnknownHostException e ) {
						checkproto_msg = "httpproxy: could not resolve hostname \""+hh[0]+"\"";
						return false;
					}
				}
				remotehost = host;
			}

			// Without an absolute URL the Host header decides; a header with no explicit port
			// leaves port 0 and the check fails.
			if ( host == null ) {
				System.out.println("AAA checking host header");
				protocolCorrectButStillDenied = true;

				pos = h.indexOf("host:");
				if ( pos < 0 ) {
					checkproto_msg = "httpproxy: no host statement found";
					return false;
				}

				pos += 5;
				while ( pos < length && h.charAt(pos) == ' ' )
					pos += 1;

				int endpos = pos;
				while ( endpos < length ) {
					char c = h.charAt(endpos);
					if ( c == ' ' || c == '\r' || c == '\n' )  
						break;
					endpos++;
				}

				if ( endpos == length ) {
					checkproto_msg = "httpproxy: end of host statement not found";
					return false;
				}

				String[] hh = Misc.StringSplit(h.substring(pos,endpos),':');

				if ( hh.length > 1 ) 
					port = Misc.extractInt(hh[1]);

				remotehost = hh[0];

				if ( port == 0 ) {
					checkproto_msg = "httpproxy: port of protocol not known";
					return false;
				}

				try {

					InetAddress ia = InetAddress.getByName(hh[0]);
					if ( ia == null ) {
						checkproto_msg = "httpproxy: getByName returned null";
						return false;
					}
					String ip = ia.getHostAddress();

					Profile p = conn.getProfile();
					if ( p != null && p.dst_acl != null ) {
						String result = ACL.testProto(p.dst_acl,ip,port);

						if ( result.equals("permit")) {
							ok = true;
							protocolCorrectButStillDenied = false;
						}
					} else {
						ok = true;
						protocolCorrectButStillDenied = false;
					}
				} catch ( UnknownHostException e ) {
					checkproto_msg = "httpproxy: could not resolve hostname \""+hh[0]+"\"";
					return false;
				}	
			}
		} else if ( ckproto.equalsIgnoreCase("http") ) {
			// Only the first token, up to a space or tab, is compared with reqtypes, and fewer
			// than ten bytes never pass.
			if ( length < 10 )  
				return false;

			String req = null;

			int pos;
			for ( pos=0 ; pos<length ; pos++ ) {
				if ( data[pos] == 0x20 || data[pos] == 9 )
					break;
			}
			if ( pos == length )
				return false;

			try {
				req = new String(data,0,pos,"US-ASCII");
			} catch ( Exception e ) {
				return false;
			}

			for ( int i=0 ; i<reqtypes.length ; i++ ) {
				if ( req.equalsIgnoreCase(reqtypes[i]) )
					return true;
			}

			return false;
		} else if ( ckproto.equalsIgnoreCase("smtp-recipients") ) {
			// parse it
			String s = null;
			try {
				s = new String(data,0,length,"US-ASCII");
			} catch ( UnsupportedEncodingException e ){}
			s = s.toLowerCase();

			// A MAIL FROM line starts a new message: recipient count reset, message count raised,
			// sender recorded and compared with the blocked address.
			int pos = s.indexOf("mail from:");

			int len = s.length();
			if ( pos >= 0 ) {
				smtp_in_body = false; // new mail header found
				rcpt_counter = 0;
				mail_counter++;

				pos += 10;
				while ( pos < len && Character.isWhitespace(s.charAt(pos))) 
					pos++;



				int p2 = s.indexOf("\r",pos);
				int p3 = s.indexOf("\n",pos);
				if ( p3 > 0 && ( p2 < 0 || p3 < p2 ) ) 
					p2 = p3;

				if ( p2 > 0 ) {
					mail_from = s.substring(pos,p2);
					if ( "blocked-sender@mail.example".equals(mail_from) )
						return false;
				}
			}

			// After DATA the frames carry the message body and pass unchecked until the next MAIL
			// FROM.
			if ( smtp_in_body ) 
				return true;

			UserInterface ui = conn.getUserInterface(); 

			if ( ui == null )
				return true;

			if ( mail_counter > ui.getMaxEmailsPerConn() ) {
				checkproto_msg = "SPAM too many emails in one connection";
				System.out.println(userstring+checkproto_msg);
				return false;
			}

			pos = 0;
			// Each RCPT TO line is counted, its address taken from between angle brackets when
			// present, checked by bad_recipient and added to rcpt_to; the text is cut after each
			// line so the search continues with the next one.
			while ( pos >=0 ) {
				pos = s.indexOf("rcpt to:");
				if ( pos >=0 ) {
					rcpt_counter++;

					pos += 8;
					while ( pos < len && Character.isWhitespace(s.charAt(pos))) 
						pos++;

					int p2;
					int p3;
					p2 = s.indexOf("\r",pos);
					p3 = s.indexOf("\n",pos);

					if ( p3 > 0 && ( p2 < 0 || p3 < p2 ) ) 
						p2 = p3;

					if ( p2 > 0 ) {
						if ( rcpt_to == null )
							rcpt_to = new ArrayList<String>();

						String rt = s.substring(pos,p2);

						int ob = rt.indexOf('<');
						int cb = rt.indexOf('>');

						if ( ob > 0 && cb > 0 && cb > ob ) 
							rt = s.substring(ob+1,cb-1);

						String msg = bad_recipient(rt);

						if ( msg != null ) {
							checkproto_msg = "bad email recipient: "+msg;
							System.out.println(userstring+checkproto_msg);
							return false;
						}

						rcpt_to.add(rt);
					}
					if ( p2 < 0 )
						break;
					s = s.substring(p2+1);
				}
			}

			if ( rcpt_counter > ui.getMaxEmailRecipients() ) {
				checkproto_msg = "SPAM too many email recipients";
				System.out.println(userstring+checkproto_msg);
				return false;
			}

			// With three or more recipients collected, a distance of at most 1.0 from
			// StringCompare is treated as a list of similar addresses and refused.
			if ( rcpt_to != null && rcpt_to.size() >= 3 ) {
				double d = StringCompare.distance(rcpt_to);
				if ( d <= 1.0 ) {
					checkproto_msg = "SPAM similar recipients";
					System.out.println(userstring+checkproto_msg);
					return false;
				}
			}



			pos = s.indexOf("data");
			if ( pos >= 0 ) 
				smtp_in_body = true;

			return true;
		} // if smtp

		// A reference comparison, so only checks started from protocolCorrect(data,length) with
		// the checkproto field clear it; the deny_http path, which passes the literal "http",
		// leaves the field alone.
		if ( ok && ckproto == checkproto ) // first request, can forget about it
			checkproto = null;

		return ok;
	}
		
	/**
	 * Returns a message naming the refused address, or null when the recipient is allowed.
	 */
	private String bad_recipient(String rcpt) {
		if ( "blocked-sender@mail.example".equals(rcpt) )
			return "blocked-sender@mail.example keylogger";
		// put here stuff like email addresses that are on the spammers' mail-lists
		return null;
	}
	
	/**
	 * Makes the next incoming ACK rewind sendq and fire it again through rf_ack, and sends our
	 * current cumulative ACK to the peer.
	 */
	public void resetDequeueOnNextAck() {
		if ( conn == null )
			return;
		
		onlySendOneFrame = true;

		Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK,stream_id,lastackseqno);
	
		try {
			conn.sendFrame(f);
		} catch ( NullPointerException e ) {}
	}
	
	public void setRunqState(int state) {
		runqState = state;
	}
	
	public int getRunqState() {
		return runqState;
	}
	
	public void runq_setName(String name) {
		runq_name = name;
  }
  
  public String runq_getName() {
    return runq_name;
  }
	
	/**
	 * Entry point for every TOF_ task: sendq drains only while sendqReady is set, recvq drains in
	 * order, TOF_close tears down, and the kick hints lift do_not_refire and fire sendq again.
	 */
	public void runq_run(int hint) {
		
		runq_hint = hint;
		if ( raised_priority )
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY+1);
		switch ( hint ) {
		case TOF_sendq:
			runq_setName("_Stream sendq");
			if ( sendqReady )
				send_a_frame();
			break;
		case TOF_recvq:
			runq_setName("_Stream recv");
			recv_a_frame();
			break;
		case TOF_close:
			runq_setName("_Stream close");
			close("TOF_close fired");
			break;
		case TOF_default: // room in the connection's queue again, after backlog()
		case TOF_kick_sendq:
			runq_setName("_Stream kick_sendq");
			do_not_refire = false;
			fire_sendq();
			break;
		default:
			runq_setName("_Stream AIEEE");
			break;
		}
  }
	
	public void closeDown(int reason) {
	}

	/**
	 * Used when the user's biterrors setting is on: draws a random int and, when it falls below
	 * pos plus the byte count, XORs a mask derived from a random bit index into one byte of the
	 * buffer.
	 */
	private void introduce_biterrors(byte[] buffer,int bytes,StreamStats stats) {
		int pos;

		if ( stats != null )
			pos = 10000000;
		else
			pos = (int)stats.statSentBytes;

		// throw a die whether to flip a bit
		Random r = Misc.getRandom();
		int rp = r.nextInt();
		if ( rp < pos+bytes ) { // bit(s) are to be flipped
			int mask;
			rp = r.nextInt(bytes*8);

			mask = (1<<rp) & 7;
			rp >>= 3;
			buffer[rp] ^= mask; 
		}
	}
	
	/**
	 * Tells the user through a BLOCKED_PROTOCOL notification and reports the detected protocol
	 * class, major and minor with the stream's identity.
	 */
	void message_blocked() {
		if ( REPORT_BLOCKED_PROTOCOL ) {
			String msg = "BLOCKED_PROTOCOL "+stream_id+" "+protocol_detector.proto_class()+"."+protocol_detector.proto_major()+"."+protocol_detector.proto_minor();  
			conn.sendNotify("BLOCKED_PROTOCOL",msg);

			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("proto_class",protocol_detector.proto_class());
			data.put("proto_major",protocol_detector.proto_major());
			data.put("proto_minor",protocol_detector.proto_minor());
			data.put("stream_id",""+stream_id);
			data.put("session_id",session_id);
			data.put("user",user);
			data.put("remotehost",remotehost);
			data.put("remoteport",""+remoteport);
			conn.report("proto_blocked",data);
		}
	}
	
	@Override
	public ProtocolDetector getProtocolDetector() {
		return protocol_detector;
	}
	
	/**
	 * Speedtest source: fills the range with random bytes and always returns the full length, so
	 * each read counts as full and tx_size stays at the full size.
	 */
	int generateTestPattern(byte[] buffer,int offset,int length) {
		Random r = Misc.getRandom();
		
		if ( offset == 0 && length == buffer.length ) {
			r.nextBytes(buffer);
		} else {
			byte[] b = new byte[length];
			
			r.nextBytes(b);
			System.arraycopy(b,0,buffer,offset,length);
		}
		
		return length;
	}
	
	/**
	 * For a local proxy on port 3128 the real target comes from the protocol detector: an HTTP
	 * request means port 80, CONNECT means 443, and an explicit "host:port" overrides both, e.g.
	 * "example.org:8443" gives example.org and 8443.
	 */
	private String figureOutDestination() {
		if ( destination == null || "localhost".equals(destination) || "127.0.0.1".equals(destination) || "".equals(destination) ) {
			if ( remotehost == null )
				return null;
			
			String rh = remotehost;
			int rp = remoteport;
			
			
			if ( remoteport == 3128 && 
					( "localhost".equals(rh) || "127.0.0.1".equals(rh) || "".equals(rh)) &&
					protocol_detector != null 
					) {
				rh = protocol_detector.getInlineDestination();
				if ( rh != null ) {
					String pc = protocol_detector.proto_class();
					if ( "HTTP".equals(pc) ) {
						rp = 80;
						String pm = protocol_detector.proto_major();
						if ( "CONNECT".equals(pm) )
							rp = 443;
						int cpos = rh.indexOf(':');
						if ( cpos > 0 ) {
							String hostport = rh;
							rh = hostport.substring(0,cpos);
							if ( hostport.length() > cpos+1 )
								rp = Misc.extractInt(hostport.substring(cpos+1));
						}
					}
				}
			}
			
			destination = rh;
			destination_port = rp;
		}
		
		return destination;
	}
	
	@Override
	public String get_dhash() {
		figureOutDestination();
		
		String rh = destination;
		return get_dhash(rh);
	}
		
	public static String get_dhash(String rh) {
		if ( rh == null )
			return null;
		if ( ! Misc.looksLikeIP(rh) ) {
			try {
				rh = InetAddress.getByName(rh).getHostAddress();
			} catch ( Exception e ) {
				rh = null;
			}
		}
		if ( rh != null ) {
			if ( ! Misc.looksLikeIP(rh))
				rh = null;
			else {
				String[] x = Misc.StringSplit(rh,'.');
				if ( x.length == 4 )
					rh = x[2]+"."+x[3];
			}
		}

		return rh;
	}
	
	@Override
	public String get_destination() {
		figureOutDestination();
		
		return destination;
	}
	
	@Override
	public int get_destination_port() {
		figureOutDestination();
		
		return destination_port;
	}
	
	/**
	 * Orders by session id string and then by stream id; both streams need a session id, which
	 * start() sets.
	 */
	@Override
	public int compareTo(Object o) throws ClassCastException {
	  Stream s = (Stream)o;
	  
	  if ( ! get_session_id().equals(s.get_session_id()) )
	    return get_session_id().compareTo(s.get_session_id());
	  
	  if ( getStreamId() < s.getStreamId() )
	    return -1;
	  if ( getStreamId() > s.getStreamId() )
	    return 1;
	  
	  return 0;
	}
	
	  
  @Override
  public int compare(Object o1,Object o2)  {
    return ((Comparable)o1).compareTo(o2);
  }
   
  /**
   * Any two _Stream objects with the same session id and stream id are equal, matching the
   * hashCode below.
   */
  @Override
  public boolean equals(Object o) {
    if ( ! ( o instanceof _Stream) )
      return false;
    
    if ( compareTo(o) == 0 )
      return true;
    return false;
  }
   
   // Override hashCode so it is equal for _Streams belonging together,
   // see contract stated in Object class:
   @Override
   public int hashCode() {
     int hash = 3;
     hash = 23 * hash + (this.session_id != null?this.session_id.hashCode():0);
     hash = 23 * hash + this.stream_id;
     return hash;
   }
}
