/*
 * Manages one client connection to a server. The constructor picks the server, makes a session id,
 * builds a fair send queue and a one-second periodic timer, then either refuses to start or calls
 * the subclass's startConnection. Incoming frames enter through receiveFrame: frames with a stream
 * id go to registered Stream objects, and connection-level frames go to receiveFrameNotStream,
 * which handles the challenge and authentication handshake, pings, server lists, rekeying and
 * named messages. Outgoing traffic goes through the abstract sendFrame, with helpers that pack
 * parameters, messages and bandwidth requests into frames. The streams register is locked for all
 * access, and a non-null test server switches off most server-facing work.
 */
package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.RSATool;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.WebConnection;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.ems.Disguiser;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.ems.Profile;
import de.priritor.ems.RTPForwarder;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamRegister;
import de.priritor.ems.StreamRegisterHash;
import de.priritor.ems.TMessage;
import de.priritor.ems._Stream;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.AbstractList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Instance of a connection with a server.
 */
public abstract class EMSC_SC implements TimeOutable, ConnectionStatisticsListener, Runq_Runnable {
	
	/**
	 * Milliseconds between statistics refreshes in streamsPeriodic; a gap of more than four times
	 * this value resets stats_last_updated so the next tick refreshes at once.
	 */
	public volatile int update_stats_every = 1000;
	volatile long stats_last_updated;
	volatile long last_dump;
	
	/**
	 * Bounds used when clamping buffersize in calcTxBufferSize; sendParams raises MIN_BUFFERSIZE
	 * to a positive configured min_buffersize.
	 */
	public int MIN_BUFFERSIZE=128;
	public int MAX_BUFFERSIZE=8192;
	
	/**
	 * Upper cap on desirableQueueSize, and the size used while an OpenVPN connection is up.
	 */
	int MAX_QUEUESIZE = 120;
	EMS ems;
	OpenVPN openvpn;
	/**
	 * Open streams keyed by stream id. It is created only outside test mode and is the lock object
	 * for every stream lookup and change.
	 */
	StreamRegister streams;
	/**
	 * Random lowercase id of 9 to 12 letters, made once per connection and used for rekey seeding
	 * and the connection-method report.
	 */
	String session_id;
	/**
	 * Outgoing frame queue, created at the default desirableQueueSize and resized by adjustQueues
	 * whenever statistics update.
	 */
	FrameQueue sendq;
	TimeOuter to_retry;
	boolean connMethodReported;
	String connmethod_string;
	String connectedVia;
	boolean dont_update_servername;
	
	/**
	 * Challenge text from the server's challenge frame; makeAuthenticationFrame stops the
	 * connection when it is still null.
	 */
	volatile String challenge;
	volatile boolean authenticated;
	/**
	 * 32 random bytes made fresh by every authentication, sent RSA-encrypted to the server and
	 * later used by processRekey to seed the receive disguiser.
	 */
	byte[] encryption_secret;
	/**
	 * Public RSA modulus in decimal; its last 10 digits become the key tag in the authentication
	 * string.
	 */
	static final String MODULUS_STRING = "23533495619196730910250646207757210966795472617665495557284414870219325803486801748417924527714142409282356462972545548520267445848156196243053796161192893736399043352015466198594559106006960808999434215944094474038922342733486997904287069675944069454457699123323671496577499913115247559719643050466514840015900696889375678820509879684388562210016344330888264552594006187333083967725834546968489788336916927093229502842489527935456762415037061516259092624729501189671850065062976768376888535590617427113836994858786352321992080242082503556553820504199549613870104684385008318477470175424107987541303819273049624260979";
	static final BigInteger MODULUS = new BigInteger(MODULUS_STRING);
	static final BigInteger EXPONENT = new BigInteger("65537");
	/**
	 * Hint code passed to TimeOuterFirer and matched in runq_run; it is an identifier, not a
	 * duration.
	 */
	static final int HINT_CONNECTION_STATE_CHANGED = 65537;
	static final int ENCRYPTION_SECRET_BYTES = 32;
	static final boolean DUMP_SENT_FRAMES = false;
	/**
	 * Desired queue length, recomputed by calcTxBufferSize and pushed to sendq and every stream by
	 * adjustQueues.
	 */
	int desirableQueueSize=20;
	/**
	 * Transmit buffer size; zero means not yet computed, so txBufferSize computes it on first use.
	 */
	int buffersize=0;
	TimeOuter to_rtt;
	volatile Profile profile = null;
	/**
	 * Bandwidth requests made while no profile existed; processMessage applies them to the next
	 * profile and resets them to zero.
	 */
	int _profile_downlink_bw = 0;
	int _profile_uplink_bw = 0;
	
	public String current_server;
	public String current_server_external_ip;
	public String current_server_country_code;
	Connection c;
	String test_server;
	int rtt;
	boolean flag_test;
	volatile boolean stopping;
	TimeOuter to_sp;
	TimeOuter to_connmethod;
	Disguiser txd;
	Disguiser rxd;
	/**
	 * Time when the next rekey is due; zero disables periodic rekeying. AUTH_OK sets it and
	 * streamsPeriodic advances it by REKEY_EVERY.
	 */
	volatile long rekeyAt;
	/**
	 * Set when a rekey is due, by AUTH_OK and by streamsPeriodic; subclass transmit code reads it.
	 */
	volatile boolean rekeyFlag;
	static final int ONLY_CHANGE_AFTER = 60 * 1000;
	static final int RETRY_TIMEOUT = 3 * 60 * 1000;
	static final int INITIAL_RTT_DELAY = 10 * 1000;
	static final int MIN_RTT_INTERVAL = 500;
	static final int SP_EVERY = 1000;
	static final int REKEY_EVERY = 5 * 60 * 1000;
	static final int RTPPERIODIC_EVERY = 60 * 1000;
	static final int DUMP_EVERY = 10 * 1000;
	static final int DELAY_CONNMETHOD = 20 * 1000;
	/**
	 * EXPIRY_CHECK_EVERY is one day in milliseconds, while EXPIRY_NOTICE_PERIOD is five days in
	 * seconds, because checkIfProfileExpiresSoon compares it with profile.expiresIn(), which it
	 * breaks down from seconds.
	 */
	static final int EXPIRY_CHECK_EVERY = 1000 * 60 * 60 * 24;
	static final int EXPIRY_NOTICE_PERIOD = 60 * 60 * 24 * 5;
	static SecureRandom rnd;
	volatile long rtpAt;
	volatile String runq_name;
	volatile int runq_state;
	/**
	 * Static, so the once-a-day expiry check is shared by every connection instance, and a
	 * reconnect does not repeat it.
	 */
	static volatile long lastTimeExpiryChecked;
	/**
	 * Keepalive value from tweaks; -1 means none. On AUTH_OK it caps a larger configured keepalive
	 * interval.
	 */
	volatile int tweak_keepalive=-1;
	
	static final int SESSION_ID_MINCHARS = 9;
	static final int SESSION_ID_MAXCHARS = 12;
	static final int _MAX_BUFFERSIZE = 8192;
	static final int _MIN_BUFFERSIZE = 128;
	static final int _MAX_QUEUESIZE = 120;
	static final int MIN_QUEUESIZE = 30;
	/**
	 * Bandwidth per extra queue slot: every 8192 units of bandwidth add one slot above
	 * MIN_QUEUESIZE.
	 */
	static final int QUEUESIZE_FACTOR = 8192;
	static final int MINIMUM_KEEPALIVE_INTERVAL = 500;
	static final int MAXIMUM_KEEPALIVE_INTERVAL = 120 * 1000;
	
	static final int MINIMUM_TIMEOUT_INTERVAL = 3000;
	
	static final boolean DEBUG_REKEY = false;
	static final boolean DEBUG_CONNECTION_OPTIONS = false;
	
	static final boolean DUMP_RECV_FRAMES = false;

	//---------------------------------------------------------------------------------------------
	
	public EMSC_SC(EMS ems, Connection conn){
		// Passing a null test server gives a normal connection, not a test one.
		this(ems, conn, null);
  }

	//---------------------------------------------------------------------------------------------
	
	public EMSC_SC(EMS ems, Connection conn, String test_server){
		super();
		this.test_server = test_server;
		// A non-null test server switches on test mode, which skips authentication, server
		// messages and stream bookkeeping.
		if(test_server != null) {
			flag_test = true;
		}
		this.ems = ems;
		this.c = conn;
		
		UDPForwarder.init();
		
		// tell the EMS object what server we will try to connect on
		if(flag_test) {
			current_server = test_server;
		} else {
			// Outside test mode the server is the one EMS currently offers as its alternative
			// choice.
			current_server = ems.getAlternativeServer();
		}
		current_server_external_ip = null;
		current_server_country_code = null;
		if(!flag_test) {
			ems.signalServerInfoMayHaveChanged();
			StringBuffer sb = new StringBuffer(64);
			sb.append("Will use server ");
			sb.append(current_server);
			sb.append(" and connection type ");
			sb.append(getProtoName());
			String additional = getAdditionalConnectionInfo();
			if(additional != null) {
				sb.append(' ').append(additional);
			}
			ems.log.debug(sb);
			String ts = ems.config.getString("tweaks");
			if((ts != null) && (!"".equals(ts))) {
				ems.log.debug("Tweaks: "+ts);
			}
			// The streams register exists only outside test mode; every method that locks streams
			// relies on it having been created.
			streams = new StreamRegisterHash();
		}
		
		generateSessionId();
		// The queue starts at the default size of 20 with fair queueing on; adjustQueues later
		// resizes it and applies the profile's fairqueue flag.
		sendq = new FrameQueue(desirableQueueSize);
		sendq.fairqueue(true);
		if(!flag_test) {
			// The retry timer is created here but not armed; resetRetryTimeout schedules it and
			// cancelRetryTimeout nulls it.
			to_retry = new TimeOuter(this, "EMSC_SC retry");
			to_retry.setPrecision(1 * 345);
		}
		to_sp = new TimeOuter(this, "EMSC_SC sp");
		// Fires timeout every SP_EVERY ms, which runs streamsPeriodic; stop cancels it.
		to_sp.autoReschedule(SP_EVERY);
		boolean rtr=false;
		try {
			// When check_tcp25 returns true the connection is stopped before any link is opened;
			// an exception leaves rtr false, so the connection still starts.
			rtr = ems.check_tcp25();
		} catch (Exception e) {
			ems.barf("check_tcp25", e);
		}
		if(rtr) {
			ems.log.error("Refusing to start the connection. If you cannot resolve this, contact support.");
			stop();
		} else {
			startConnection();
		}
	}
	
	abstract void startConnection();
	
	abstract void restartConnection();
	
	/**
	 * An explicit config parameter wins; otherwise an entry with the same name in the tweaks
	 * string is read through Misc.extractInt; otherwise defaultvalue is returned.
	 */
	protected int getConfigValue(String name, int defaultvalue){
		Object i = ems.config.getParam(name);
		if(i != null) {
			return ems.config.getInt(name);
		}
		String ts = ems.config.getString("tweaks");
		if((ts != null) && (!"".equals(ts))) {
			Tweaks t = Tweaks.get(ems, ts);
			String s = t.getOther(name);
			if(s != null) {
				return Misc.extractInt(s);
			}
		}

		return defaultvalue;
	}
	
	//---------------------------------------------------------------------------------------------

	void generateSessionId() {
		// nextInt(12 - 9 + 1) gives 0 to 3, so adding 9 gives a length of 9 to 12; each character
		// is 'a' plus 0 to 25.
		Random rg = new Random();
		int len = rg.nextInt(SESSION_ID_MAXCHARS - SESSION_ID_MINCHARS + 1) + SESSION_ID_MINCHARS;
		char[] ch = new char[len];
		int i=0;
		for(i=0; i<len; i++) {
			ch[i] = (char)('a' + rg.nextInt(26));
		}
		session_id = new String(ch);
	}

	//---------------------------------------------------------------------------------------------

	public void connectionStatisticsUpdated() {
		adjustQueues();
	}

	//---------------------------------------------------------------------------------------------
	
	boolean nothing_active(){
		// True only when there are no registered streams, no UDP forwarders and no OpenVPN
		// associations.
		synchronized(streams) {
			if(streams.size() > 0) {
				return false;
			}
		}
		if(UDPForwarder.numberOfForwarders() > 0) {
			return false;
		}
		if(OpenVPNAssociation.numberOfAssociations() > 0) {
			return false;
		}
		return true;
	}
	
	//---------------------------------------------------------------------------------------------

	protected Frame makeAuthenticationFrame(){
		// With no challenge the connection is stopped and null is returned; sendAuthentication
		// treats null as an authentication failure.
		if(challenge == null){
			ems.log.error("Did not receive challenge from server, cannot authenticate.");
			stop();
			return null;
		}
		Frame f = makeNewAuthFrame();
		return f;
	}
	
	//---------------------------------------------------------------------------------------------

	@Deprecated
	private Frame makeUserPassFrame(){
		// Older credential format: an MD5 digest over challenge, username and password, sent as
		// "MD5 user:base64digest:clid" in a userpass frame.
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(challenge);
		md5.updateUTF8(ems.config.username);
		md5.updateUTF8(ems.config.password);
		md5.finish();
		StringBuilder sb = new StringBuilder(128);
		sb.append("MD5 ");
		sb.append(ems.config.username);
		sb.append(':');
		sb.append(Base64.byteArrayToBase64(md5.digestBits));
		sb.append(':');
		String clid = ems.getCLID();
		sb.append(clid);
		String key = sb.toString();
		ems.log.info("auth: "+ems.config.username+" "+clid);
		Frame f = Frame.getInstance(Frame.FRAME_USERPASS, key);
		return f;
	}

	//---------------------------------------------------------------------------------------------

	private Frame makeNewAuthFrame(){
		// calculate md5 hash of username (lowercase!) and password
		// => new byte data  of 16 bytes
		MD5 md5 = new MD5();
		md5.init();
		// The username is lowercased both in this hash and in the string sent, so the server sees
		// the same form in both places.
		md5.updateUTF8(ems.config.username.toLowerCase());
		md5.updateUTF8(ems.config.password);
		md5.finish();
		byte[] uphash = md5.digestBits;
		// calculate md5 hash of challenge and previous result
		// => new byte data of 16 bytes
		md5 = new MD5();
		md5.init();
		// The second digest mixes the server's challenge with the 16-byte credential hash, so the
		// response differs for every challenge while the password is not sent.
		md5.updateUTF8(challenge);
		md5.update(uphash);
		md5.finish();
		byte[] response = md5.digestBits;
		// authentication string (response):
		// format NEW $UN:$UP:$CLID:$KEYTAG:$RSA
		// $UN username, converted to lower case
		// $UP base64 response from above
		// $CLID client id
		// $KEYTAG last 10 characters of the RSA key modulus
		// $RSA base64 of the RSA encrypted encryption secret
		StringBuilder sb = new StringBuilder(256);
		sb.append("NEW ");
		sb.append(ems.config.username.toLowerCase());
		sb.append(':');
		sb.append(Base64.byteArrayToBase64(response));
		sb.append(':');
		String clid = ems.getCLID();
		sb.append(clid);
		sb.append(':');
		int l = MODULUS_STRING.length();
		// substring(l - 10, l) takes the final 10 digits of the modulus string.
		String keytag = MODULUS_STRING.substring(l - 10, l);
		sb.append(keytag);
		sb.append(':');
		SecureRandom sr = new SecureRandom();
		// Each call replaces encryption_secret with 32 new SecureRandom bytes, so every
		// authentication changes the seed processRekey later uses.
		encryption_secret  = new byte[ENCRYPTION_SECRET_BYTES];
		sr.nextBytes(encryption_secret);
		RSATool rsatool = new RSATool();
		rsatool.setModulus(MODULUS);
		rsatool.setPublicExponent(EXPONENT);
		// The secret is encrypted with the public modulus and exponent 65537 and appended in
		// Base64 as the last field.
		byte[] encrypted_encryption_secret = rsatool.encrypt(encryption_secret);
		String b64ees = Base64.byteArrayToBase64(encrypted_encryption_secret);
		sb.append(b64ees);
		String authentication = sb.toString();
		ems.log.info("auth: "+ems.config.username+" "+clid);
		Frame f = Frame.getInstance(Frame.FRAME_USERPASS, authentication);
		return f;
	}
	
	//---------------------------------------------------------------------------------------------

	protected void sendAuthentication(){
		// Test connections never authenticate. The flag is cleared first and only processNote sets
		// it again, on AUTH_OK.
		if(flag_test) {
			return;
		}
		authenticated = false;
		ems.log.debug("sending authentication as user "+ems.config.username);
		Frame f = makeAuthenticationFrame();
		if(f == null) {
			// EMS is told about the failure on its own thread while this thread stops the
			// connection; the second stop returns at once because stopping is already set.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.receivedStop("MSG_AUTH_FAILED_NO_CHALLENGE");
					} catch(Exception e) {
						ems.barf("EMS.sendAuthentication", e);
					}
				}
			});
			t.setName("EMSC_SC stop");
			t.start();
			stop();
		} else {
			// Order matters: the authentication frame goes first, then the parameters, then any
			// stored error reports.
			sendFrame(f);
			sendParams();
			sendBarf();
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void sendParams(){
		// For the UDP subclass the value is capped at 1400. It is sent only when positive and also
		// becomes the local MIN_BUFFERSIZE; flatten_bursts is always sent.
		int min_buffersize = ems.config.getInt("min_buffersize");
		if((this instanceof EMSC_SC_udp) && (min_buffersize > 1400)) {
			min_buffersize = 1400;
		}
		if(min_buffersize > 0) {
			MIN_BUFFERSIZE = min_buffersize;
			ems.log.debug("sending parameter: min_buffersize "+min_buffersize);
			sendConfigParameter("min_buffersize", min_buffersize);
		}
		
		boolean flatten_bursts = ems.config.getBoolean("flatten_bursts");
		sendConfigParameter("flatten_bursts", flatten_bursts);
	}
	
	//---------------------------------------------------------------------------------------------
	
	public int txBandwidth(){
		// Both bandwidth getters return 0 until a profile has been received.
		if(profile != null) {
			return profile.actual_bw_uplink;
		} else {
			return 0;
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	public int rxBandwidth(){
		if(profile != null) {
			return profile.actual_bw_downlink;
		} else {
			return 0;
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void resetRetryTimeout(){
		// Pushes the retry deadline RETRY_TIMEOUT (three minutes) ahead; it does nothing in test
		// mode or after cancelRetryTimeout, since the timer is null then.
		if(to_retry != null) {
			to_retry.reschedule(RETRY_TIMEOUT);
		}
	}

	//---------------------------------------------------------------------------------------------

	void cancelRetryTimeout(){
		// Nulling the timer makes later resetRetryTimeout calls no-ops.
		if(to_retry != null) {
			to_retry.cancel();
			to_retry = null;
		}
	}

	//---------------------------------------------------------------------------------------------
	
	public abstract String getServerConnectionLocalIP();
	
	//---------------------------------------------------------------------------------------------
	
	public Profile getProfile(){
		// Null until the first "profile" message arrives.
		return profile;
	}
		
	//---------------------------------------------------------------------------------------------

	public Stream getStream(int id){
		Stream stream;
		synchronized(streams) {
			// Lookup happens under the register lock; the returned stream is used outside it.
			stream = streams.get(id);
		}
		return stream;
	}
	
	//---------------------------------------------------------------------------------------------

	public int getNumOfStreams(){
		int cnt=0;
		synchronized(streams) {
			Stream[] s = streams.getAll();
			for(int i=0; i<s.length; i++) {
				if(s[i].isFake()) {
					continue;
				}
				int remoteport = s[i].get_remoteport();
				String remotehost = s[i].get_remotehost();
				if((remoteport == 1112) && ("127.0.0.1".equals(remotehost))) {
					continue;
				}
				cnt++;
			}
		}
		return cnt;
	}
	
	//---------------------------------------------------------------------------------------------

	public Stream[] getStreams(){
		synchronized (streams) {
			if(streams == null) {
				return null;
			} else {
				Stream[] s = streams.getAll();
				return s;
			}
		}
	}

	//---------------------------------------------------------------------------------------------

	public boolean registerStream(Stream s){
		// The open-stream count in ems.cs is updated inside the same lock, so it always matches
		// the register size. The method always returns true.
		synchronized(streams) {
			streams.add(s);
			if(ems.cs != null) {
				ems.cs.setOpenStreams(streams.size());
			}
	    }
	    return true;
  }
	
	//---------------------------------------------------------------------------------------------
	
	public void unregisterStream(Stream s){
		synchronized(streams) {
			streams.remove(s);
			if(ems.cs != null) {
				ems.cs.setOpenStreams(streams.size());
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	
	public void unregisterAllStreams(){
		// Empties the register and reports zero open streams to statistics.
		synchronized(streams) {
			streams.removeAll();
			if(ems.cs != null) {
				ems.cs.setOpenStreams(streams.size());
			}
		}
	}

	//---------------------------------------------------------------------------------------------

	public void sendFrame(Frame f){
		sendFrame(f, 0);
	}
	
	//---------------------------------------------------------------------------------------------

	public void sendFrame(Frame f, int hogIndex){
		sendFrame(f, hogIndex, false);
	}
	
	//---------------------------------------------------------------------------------------------

	protected void sendFrame_dump(Frame f){
		// Writes a sent frame to the dump, labelled "S->Y", only when dumping is on.
		if(ems.dump == null) {
			return;
		}
		f.getType();
		ems.dump.dump("S->Y", f);
	}
	
	//---------------------------------------------------------------------------------------------

	public abstract boolean sendFrame(Frame f, int hogIndex, boolean high_priority);
	
	//---------------------------------------------------------------------------------------------
	
	public abstract boolean isActive();
	
	//---------------------------------------------------------------------------------------------
	
	public abstract void stopLink();
	
	//---------------------------------------------------------------------------------------------

	public boolean isStopping(){
		return stopping;
	}

	//---------------------------------------------------------------------------------------------

	protected void process_keepalive(){
	}
	
	//---------------------------------------------------------------------------------------------
	
	public void backlog(Runq_Runnable r){
		// Backlog handling is handed to the send queue; removeFromBacklog undoes it.
		sendq.backlog(r);
	}
	
	//---------------------------------------------------------------------------------------------

	public void removeFromBacklog(Runq_Runnable r){
		sendq.removeFromBacklog(r);
	}

	//---------------------------------------------------------------------------------------------
	
	protected void receiveFrame(Frame f){
		// Negative types are link control frames: they are only dumped, and a keepalive is passed
		// to process_keepalive.
		int type = f.getType();
		if(type < 0) {
			if(ems.dump != null) {
				ems.dump.dump("Y->C", f);
			}
			if(type == Frame.FRAME_KEEPALIVE) {
				process_keepalive();
			}
			return;
		}
		if(type==Frame.FRAME_OPENVPN){
			OpenVPNPort.receiveFrame(f);
			return;
		}
		int id = f.getStreamId();
		// A non-zero stream id goes to the matching registered stream; for unknown ids only open
		// and reject frames are handled and any other frame is dropped. Stream id 0 means a
		// connection-level frame.
		if(id != 0){
			// Data, urgent-data and ack frames are kept out of the dump; other stream frames are
			// dumped.
			if((ems.dump != null) && (type != Frame.FRAME_STREAM_DATA) && (type != Frame.FRAME_URGENT_DATA) && (type != Frame.FRAME_STREAM_ACK)) {
				ems.dump.dump("Y->C", f);
			}
			Stream stream=null;
			synchronized(streams) {
				stream = streams.get(id);
			}
			if(stream != null){
				// A reject's text is logged as host:port followed by the text before the stream
				// itself handles the frame.
				if(type == Frame.FRAME_REJECT_STREAM){
					String m = f.getString();
					if(m != null) {
						StringBuffer sb = new StringBuffer(128);
						sb.append(stream.get_remotehost());
						sb.append(':');
						sb.append(stream.get_remoteport());
						sb.append(' ');
						sb.append(m);
						ems.log.info(sb.toString());
					}
				}
				stream.receiveFrame(f);
				return;
			}
			if(type == Frame.FRAME_OPEN_STREAM) {
				_Stream.openStream(ems.c, f);
				return;
			}
			if(type == Frame.FRAME_REJECT_STREAM) {
				_Stream.rejectStream(ems.c, f);
				return;
			}
		} else {
			if(ems.dump != null) {
				ems.dump.dump("Y->C", f);
			}
			receiveFrameNotStream(f);
		}
	}
	
	//---------------------------------------------------------------------------------------------

	private void receiveFrameNotStream(Frame f){
		// Connection-level frames are dispatched by type; unknown types are ignored.
		int type = f.getType();
		switch(type){
			case Frame.FRAME_PONG:
				byte[] data_pong = f.getDataBuffer();
				int dlen = f.getDataLength();
				// The pong carries the 8-byte send time written by measure_rtt. For example, sent
				// at 1000000 and received at 1000045 gives an RTT of 45 ms; shorter payloads are
				// ignored.
				if(dlen >= 8) {
					long then = Misc.bytesToLong(data_pong);
					rtt = (int)(System.currentTimeMillis() - then);
					StringBuffer sb = new StringBuffer(64);
					sb.append("Current RTT");
					sb.append(": ");
					sb.append(rtt);
					sb.append(" ms");
					ems.log.info(sb);
				}
				break;
			case Frame.FRAME_PING:
				// The ping frame is reused as the pong, so its payload goes back unchanged for the
				// peer's RTT calculation.
				f.setType(Frame.FRAME_PONG);
				sendFrame(f);
				break;
			case Frame.FRAME_CHALLENGE:
				// Receiving a challenge starts authentication at once.
				challenge = f.getString();
				sendAuthentication();
				break;
			case Frame.FRAME_SERVERS:
				processServers(f);
				break;
			case Frame.FRAME_MESSAGE:
				// Message layout is a UTF-8 name, a zero byte, then the payload. For "note\0X" of
				// 6 bytes, pos is 4 and the payload length is 6 - 4 - 1 = 1; with no zero byte pos
				// equals the length, giving -1, and the frame is dropped.
				byte[] data = f.getDataBuffer();
				int dlen2 = f.getDataLength();
				int pos;
				for(pos=0; pos<dlen2; pos++) {
					if(data[pos] == 0) {
						break;
					}
				}
				if((dlen2 - pos - 1) < 0) {
					break;
				}
				String name=null;
				try {
					name = new String(data, 0, pos, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] message = new byte[dlen2 - pos - 1];
				System.arraycopy(data, pos + 1, message, 0, dlen2 - pos - 1);
				processMessage(name, message);
				break;
			case Frame.FRAME_UDP:
				UDPForwarder.receiveFromConnection(f);
				break;
			case Frame.FRAME_SIP:
				SIPPort.receiveFrame(f);
				break;
			case Frame.FRAME_UDP_MAPPED:
				UDPMapper.receiveFrame(c, f);
				break;
			case Frame.FRAME_KEEPALIVE_INTERVAL:
				processKeepaliveInterval(f);
				break;
			case Frame.FRAME_ALTERNATIVES:
				processAlternatives(f);
				break;
			case Frame.FRAME_REKEY:
				processRekey(f);
				break;
			case Frame.FRAME_VOUCHER:
				processVoucherDialog(f.getString());
				break;
			case Frame.FRAME_TMSG:
				processTMessage(f);
				break;
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	void setKeepaliveInterval(int kai){
	}
	
	//---------------------------------------------------------------------------------------------

	void processKeepaliveInterval(Frame f){
	}
	
	//---------------------------------------------------------------------------------------------

	private void processRekey(Frame f){
		// Without a receive disguiser the frame is ignored. The seed uses the session id and frame
		// data plus the encryption secret, or username and password when no secret was made.
		if(rxd == null) {
			return;
		}
		String username = ems.config.username.toLowerCase();
		String password = ems.config.password;
		if(encryption_secret == null) {
			rxd.seed(session_id, username, password, f.getDataBuffer(), f.getDataLength());
		} else {
			rxd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
		}
	}
	
	//---------------------------------------------------------------------------------------------

	private void checkIfProfileExpiresSoon(){
		// Runs at most once per EXPIRY_CHECK_EVERY across all instances, and only with a profile.
		if(profile == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if(now - lastTimeExpiryChecked < EXPIRY_CHECK_EVERY) {
			return;
		}
		lastTimeExpiryChecked = now;
		String msg = null;
		int in = profile.expiresIn();
		// A non-positive remaining time means the package has expired; a warning needs the
		// profile's expiry_warning flag and at most five days left.
		if(in <= 0) {
			msg = "YourPackageHasExpired"+"\t"+profile.name;
		} else {
			if((profile.expiry_warning) && (in <= EXPIRY_NOTICE_PERIOD)) {
				// Splits seconds into parts: in = 93784 gives seconds 4, then 1563 minutes giving
				// minutes 3, then 26 hours giving hours 2, then days 1.
				int seconds = in % 60;
				in /= 60;
				int minutes = in % 60;
				in /= 60;
				int hours = in % 24;
				in /= 24;
				int days = in;
				msg = "YourPackageWillExpireSoon"+"\t"+profile.name+"\t"+days+"\t"+hours+"\t"+minutes;
			}
		}
		if(msg != null) {
			final String message = msg;
			// The user message is delivered on a separate thread, and any exception it raises is
			// reported through barf.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.userMessage(message);
					} catch(Exception e) {
						ems.barf("EMS.checkIfProfileExpiresSoon", e);
					}
				}
			});
			t.setName("EMSC_SC usermessage");
			t.start();
		}
	}
	
	//---------------------------------------------------------------------------------------------

	private void processTMessage(Frame f){
		// The frame is parsed into message, arguments and level and handed to ems.tmessage on its
		// own thread; a null message is logged and still passed on.
		TMessage tm = new TMessage(f);
		final String message = tm.getMessage();
		final Object[] args = tm.getArgs();
		final int level = tm.getLevel();
		if(message == null) {
			ems.log.notice("received bad tmessage frame");
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ems.tmessage(message, args, level);
				} catch(Exception e) {
					ems.barf("EMS.processTMessage", e);
				}
			}
		});
		t.setName("EMSC_SC tmessage");
		t.start();
	}
	
	//---------------------------------------------------------------------------------------------
	
	private void processMessage(String name, byte[] message){
		// Dispatches named server messages; test connections ignore them all.
		if(flag_test) {
			return;
		}
		if("profile".equals(name)){
			Profile oldprofile = profile;
			// The new profile replaces the old one, and bandwidth requests stored while no profile
			// existed are applied to it and then cleared.
			profile = Profile.unpack(message);
			ems.log.debug(profile.dump());
			if(_profile_uplink_bw != 0) {
				profile.setDesiredUplinkBandwidth(_profile_uplink_bw);
				_profile_uplink_bw = 0;
			}
			if(_profile_downlink_bw != 0) {
				profile.setDesiredDownlinkBandwidth(_profile_downlink_bw);
				_profile_downlink_bw = 0;
			}
			// After a profile arrives EMS is told, a state change is signalled, expiry is checked,
			// the port-25 check runs again with its result ignored, and OpenVPN is started; stop()
			// uses the kept handle.
			ems.signalReceivedProfile(profile);
			signalConnectionStateChanged();
			checkIfProfileExpiresSoon();
			try {
				ems.check_tcp25();
			} catch (Exception e) {
				ems.barf("check_tcp25", e);
			}
			openvpn = ems.startOpenVPN();
			return;
		}
		if("note".equals(name)){
			// A note payload is a key, a zero byte, then text; the key and text are logged and
			// passed to processNote.
			int pos=0;
			for(pos=0; pos<message.length; pos++) {
				if(message[pos] == 0) {
					break;
				}
			}
  		String key = new String(message, 0, pos);
  		String what = new String(message, pos+1, message.length - pos - 1);
  		StringBuffer sb = new StringBuffer(128);
  		sb.append(key);
  		if(!"".equals(what)) {
  			sb.append(':');
  			sb.append(' ');
  			sb.append(what);
  		}
  		sb.insert(0, "notification: ");
  		ems.log.debug(sb);
  		processNote(key, what);
  		return;
  	}
		if("version".equals(name)){
			String server_version = new String(message);
			StringBuffer sb = new StringBuffer(64);
			sb.append("Server version: ");
			sb.append(server_version);
			ems.log.info(sb);
			return;
		}
		if("stop".equals(name)){
			// EMS is notified with the "MSG_" prefix on its own thread; stop(true) does not send a
			// stop back to the server.
			final String msg =new String(message);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.receivedStop("MSG_"+msg);
					} catch(Exception e) {
						ems.barf("EMS.processMessage 1", e);
					}
				}
			});
			t.setName("EMSC_SC stop");
			t.start();
			stop(true);
			return;
		}
		if("usermessage".equals(name)){
			final String msg =new String(message);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.receivedUserMessage(msg);
					} catch(Exception e) {
						ems.barf("EMS.processMessage 2", e);
					}
				}
			});
			t.setName("EMSC_SC usermessage");
			t.start();
			return;
		}
		if("error".equals(name)) {
			final String msg =new String(message);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.receivedErrorMessage(msg);
					} catch(Exception e) {
						ems.barf("EMS.processMessage 3", e);
					}
				}
			});
			t.setName("EMSC_SC error");
			t.start();
			return;
		}
		if("identity".equals(name)){
			String msg = new String(message);
			StringBuffer sb = new StringBuffer(128);
			sb.append("Received server identity: ");
			sb.append(msg);
			ems.log.debug(sb);
			// The identity is colon-separated: the first field becomes current_server, or the
			// second when avoid_dns is set and it exists, unless dont_update_servername is set.
			String[] m = Misc.StringSplit(msg, ':');
			if(!dont_update_servername) {
				current_server = m[0];
				if((ems.config.avoid_dns) && (m.length >= 2)) {
					current_server = m[1];
				}
				ems.signalServerInfoMayHaveChanged();
			}
		}
		if("external_ip".equals(name)) {
			// The dotted external IP is what processAlternatives compares against when it looks up
			// the current server's load.
			current_server_external_ip = Misc.IPBytesToDotted(message);
			ems.signalServerInfoMayHaveChanged();
			return;
		}
		if("country".equals(name)) {
			current_server_country_code = new String(message);
			ems.signalServerInfoMayHaveChanged();
			return;
		}
		if("cli_ver".equals(name)) {
			ems.receivedClientVersionsMessage(message);
			return;
		}
		if("clid_problem".equals(name)) {
			sendCLIDProblem();
			return;
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void processNote(final String key, String message){
		// Authentication failure keys stop the connection and notify EMS; AUTH_OK finishes the
		// handshake; any other note is translated and logged.
		if(flag_test) {
			return;
		}
		if("NOT_AUTH".equals(key) || "AUTH_BAD".equals(key) || "AUTH_INVALID".equals(key) || "AUTH_INVALID_COUNTRY".equals(key)) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						ems.receivedStop("MSG_"+key);
					} catch(Exception e) {
						ems.barf("EMS.processNote", e);
					}
				}
			});
			t.setName("EMSC_SC stop");
			t.start();
			stop(false);
			return;
		}
		if(key.equalsIgnoreCase("AUTH_OK")) {
			// Periodic rekeying starts only with a transmit disguiser and rekey enabled; rekeyFlag
			// and triggerTX start the first rekey immediately.
			if((txd != null) && (ems.config.rekey)) {
				rekeyAt = System.currentTimeMillis() + REKEY_EVERY;
				rekeyFlag = true;
				triggerTX();
		  }
			authenticated = true;
			// The first RTT measurement runs INITIAL_RTT_DELAY (10 s) after authentication;
			// timeout then reschedules it.
			to_rtt = new TimeOuter(this, "EMSC_SC rtt");
			to_rtt.reschedule(INITIAL_RTT_DELAY);
			// Example: config 30000 and tweak 10000 use 10000; config 5000 and tweak 10000 use
			// 5000; config 0 sets nothing, even with a tweak.
			if(tweak_keepalive > -1) {
		  	if((ems.config.keepalive_interval != 0) && (ems.config.keepalive_interval > tweak_keepalive)) {
		  		setKeepaliveInterval(tweak_keepalive);
		  	} else {
		  		if(ems.config.keepalive_interval != 0) {
		  			setKeepaliveInterval(ems.config.keepalive_interval);
		  		}
		  	}
			} else {
				if(ems.config.keepalive_interval != 0) {
					setKeepaliveInterval(ems.config.keepalive_interval);
		    }
			}
			return;
		}
		if(message == null || "".equals(message)) {
			ems.log.info(key);
			return;
		}
		// The text is split on whitespace: the first word is the translation key and the rest are
		// arguments. For the four listed keys the first argument becomes an Integer, so
		// "ACCESS_DENIED 80" gives args [80].
		String[] part = Misc.StringSplitWhitespace(message);
		Object[] args = new Object[part.length - 1];
		for(int i=0; i<args.length; i++) {
			args[i] = part[i + 1];
		}
		if("ACCESS_DENIED".equals(part[0]) && (args.length >= 1)) {
			args[0] = new Integer(Misc.extractInt((String)args[0]));
		} else if("BLOCKED_PROTOCOL".equals(part[0]) && (args.length >= 1)) {
			args[0] = new Integer(Misc.extractInt((String)args[0]));
		} else if("INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED".equals(part[0]) && (args.length >= 1)) {
			args[0] = new Integer(Misc.extractInt((String)args[0]));
		} else if("INBOUND_STREAMS_LIMIT_EXCEEDED".equals(part[0]) && (args.length >= 1)) {
			args[0] = new Integer(Misc.extractInt((String)args[0]));
		}
		String translation = ems.xl.get(part[0], args);
		ems.log.info(key+": "+translation);
	}
	
	//---------------------------------------------------------------------------------------------

	abstract void triggerTX();

	//---------------------------------------------------------------------------------------------

	public void stop(){
		// A client-side stop, so a stop message is sent to the server.
		stop(false);
	}
	
	//---------------------------------------------------------------------------------------------

	public void stop(boolean stoppedByServer){
		// The stopping flag makes stop run once; later calls return at once.
		if(stopping) {
			return;
		}
		stopping = true;
		if(!flag_test) {
			if(openvpn != null) {
				openvpn.stop();
			}
			Stream[] str;
			int index;
			// Streams are stopped from a snapshot taken under the lock, so the lock is not held
			// while each stream stops.
			synchronized(streams) {
				str = streams.getAll();
			}
      for(index=0; index<str.length; index++) {
      	str[index].stop(stoppedByServer);
      	Thread.yield();
      }
      Thread.yield();
			int count=0;
      // Waits up to 12 rounds of 500 ms, about 6 seconds, for the streams to leave the register,
      // then force-stops any left with stop(true).
      do {
      	synchronized(streams) {
        	str = streams.getAll();
        }
      	if(str.length > 0) {
					try{Thread.sleep(500L);}catch(InterruptedException e){}
					count++;
      	}
      } while((str.length > 0) && (count < 12));
			if(str.length != 0) {
				for(index=0; index<str.length; index++) {
					str[index].stop(true);
					Thread.yield();
				}
			}
		}
		// The stop message is sent before stopLink closes the link, and only when the stop did not
		// come from the server.
		if(!stoppedByServer) {
			sendStop();
		}
		stopLink();
		to_sp.cancel();
		cancelRetryTimeout();
		if(ems.cs != null) {
			ems.cs.removeConnectionStatisticsListener(this);
		}
		ems.signalServerInfoMayHaveChanged();
  }
	
	//---------------------------------------------------------------------------------------------
	
	public Config getConfig(){
		return ems.config;
	}
	
	//---------------------------------------------------------------------------------------------
	
	public void sendVoucherCode(String voucher_code){
		// The payload is the lowercased username, a newline, then the voucher code in UTF-8.
		Frame f = Frame.getInstance(256);
		f.setType(Frame.FRAME_VOUCHER);
		StringBuilder sb = new StringBuilder(64);
		sb.append(ems.config.username.toLowerCase());
		sb.append('\n');
		sb.append(voucher_code);
		String v = sb.toString();
		byte[] data=null;
		try {
			data = v.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		f.setData(data);
		sendFrame(f);
	}

	//---------------------------------------------------------------------------------------------
	
	public void sendConfigParameter(String param, boolean value){
		// Values are turned into text by concatenation, so ("flatten_bursts", true) sends
		// "flatten_bursts true".
		sendConfigParameter(param, ""+value);
	}
	
	//---------------------------------------------------------------------------------------------

	public void sendConfigParameter(String param, int value){
		sendConfigParameter(param, ""+value);
	}
	
	//---------------------------------------------------------------------------------------------

	public void sendConfigParameter(String param, String value){
		// A null name or value sends nothing; otherwise "name value" goes out as a parameter
		// frame.
		if((param == null) || (value == null)) {
			return;
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append(param);
		sb.append(' ');
		sb.append(value);
		String d = sb.toString();
		Frame f = Frame.getInstance(d.length());
		f.setType(Frame.FRAME_PARAM);
		f.setString(d);
		sendFrame(f);
	}
	
	//---------------------------------------------------------------------------------------------

	void sendMessage(String type, byte[] message){
		// Builds the same name, zero byte, payload layout that receiveFrameNotStream parses. For
		// example "stop" with an empty payload gives the 5-byte data "stop\0".
		if(flag_test) {
			return;
		}
		byte[] typeb=null;
		try {
			typeb = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		Frame f = Frame.getInstance(message.length + typeb.length + 1);
		f.setType(Frame.FRAME_MESSAGE);
		f.setDataLength(message.length + typeb.length + 1);
		byte[] data = f.getDataBuffer();
		int pos=0;
		System.arraycopy(typeb, 0, data, 0, typeb.length);
		// pos moves by the character count of the name; the names passed in this file are ASCII,
		// so this equals typeb.length.
		pos += type.length();
		data[pos++] = 0;
		System.arraycopy(message, 0, data, pos, message.length);
		sendFrame(f);
	}
	
	//---------------------------------------------------------------------------------------------

	void sendVersion(){
		// Sends the client version, then the CLID problem report if EMS has one.
		if(flag_test) {
			return;
		}
		byte[] ve = null;
		try {
			ve = ems.getClientVersion().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		sendMessage("version", ve);
		if(ems.have_clid_problem) {
			sendCLIDProblem();
		}
	}
	
	//---------------------------------------------------------------------------------------------

	volatile int last_bw_uplink=-1;
	/**
	 * last_bw_uplink starts at -1, so the first value is always sent and repeats are skipped. The
	 * value goes out as "setbwup" bytes and is applied to the profile, or kept until one arrives.
	 */
	public void sendBandwidthUplink(int bw_uplink){
		if(flag_test) {
			return;
		}
		if(bw_uplink == last_bw_uplink) {
			return;
		}
		last_bw_uplink = bw_uplink;
		byte[] bw = Misc.intToBytes(bw_uplink);
		sendMessage("setbwup", bw);
		if(profile != null) {
			profile.setDesiredUplinkBandwidth(bw_uplink);
		} else {
			_profile_uplink_bw = bw_uplink;
		}
	}
	
	//---------------------------------------------------------------------------------------------

	volatile int last_bw_downlink=-1;
	/**
	 * Same rule as the uplink: repeats are skipped, the value is sent as "setbwdn", and it is
	 * stored for a later profile when none exists.
	 */
	public void sendBandwidthDownlink(int bw_downlink){
		if(flag_test) {
			return;
		}
		if(bw_downlink == last_bw_downlink){
			return;
		}
		last_bw_downlink = bw_downlink;
		byte[] bw = Misc.intToBytes(bw_downlink);
		sendMessage("setbwdn", bw);
		if(profile != null){
			profile.setDesiredDownlinkBandwidth(bw_downlink);
		}else{
			_profile_downlink_bw = bw_downlink;
		}
	}
	
	//---------------------------------------------------------------------------------------------

	public void sendLanguage(){
		// Sends the first two characters of the language code as bytes; two zero bytes stand for
		// null, empty or "default".
		if(flag_test) {
			return;
		}
		String lang = ems.xl.getLanguage();
		byte[] l = new byte[2];
		if((lang == null) || (lang.equals("")) || (lang.equals("default"))) {
			l[0] = 0;
			l[1] = 0;
		} else {
			l[0] = (byte)lang.charAt(0);
			l[1] = (byte)lang.charAt(1);
		}
		sendMessage("language", l);
  }
	
	//---------------------------------------------------------------------------------------------

	public void sendStop(){
		// An empty "stop" message; stop() skips it when the server started the stop.
		byte[] msg = new byte[0];
		sendMessage("stop", msg);
	}
	
	//---------------------------------------------------------------------------------------------
	
	volatile long last_signaled;
	volatile boolean last_isActive;
	volatile boolean last_hasProfile;
	/**
	 * Within 10 s of last_signaled the signal fires only if the active state or profile presence
	 * changed; otherwise it always fires. Firing goes through TimeOuterFirer to runq_run, which
	 * calls ems.connectionStateChanged.
	 */
	public void signalConnectionStateChanged(){
		if(flag_test) {
			return;
		}
		long now = System.currentTimeMillis();
		if(now - last_signaled < 10 * 1000) {
			boolean isActive = isActive();
			boolean hasProfile = getProfile() != null;
			if((last_isActive == isActive) && (hasProfile == last_hasProfile)) {
				return;
			}
			last_isActive = isActive;
			last_hasProfile = hasProfile;
		}
		TimeOuterFirer.fire(this, HINT_CONNECTION_STATE_CHANGED);
	}

	//---------------------------------------------------------------------------------------------
	
	protected void stopThreads(){
		// Cancels RTT measurement and empties the stream register; test connections have neither.
		if(flag_test) {
			return;
		}
		if(to_rtt != null) {
			to_rtt.cancel();
		}
		unregisterAllStreams();
	}
	
	//---------------------------------------------------------------------------------------------
	
	protected void receivedBytes(int bytes){
		// Received and sent byte counts feed the shared statistics, which streamsPeriodic turns
		// into rates.
		if(flag_test) {
			return;
		}
		if(ems.cs != null) {
			ems.cs.receivedBytes(bytes);
		}
	}
	
	//---------------------------------------------------------------------------------------------

	protected void sentBytes(int bytes){
		if(flag_test) {
			return;
		}
		if(ems.cs != null) {
			ems.cs.sentBytes(bytes);
		}
	}
	
	//---------------------------------------------------------------------------------------------

	protected int txBufferSize(){
		// Zero means not computed yet, so the first call computes both the buffer and queue sizes.
		if(buffersize == 0) {
			calcTxBufferSize();
		}
		return buffersize;
	}
	
	//---------------------------------------------------------------------------------------------

	protected void calcTxBufferSize(){
		// Example with no profile, no OpenVPN and sendRate 1000: tbw is 8000, the default 65536
		// has a quarter of 16384, which exceeds 8000, so bw becomes 8000 + 32768 = 40768. Queue
		// size is 30 + 40768 / 8192 = 34; buffer is 40768 / 128 = 318, already inside 128 to 8192.
		if((openvpn == null) || (!openvpn.isConnected())) {
			int bw = 64 * 1024;
			if(profile != null) {
				bw = profile.actual_bw_uplink;
			}
			int tbw = 0;
			if(ems.cs != null) {
				tbw = ems.cs.sendRate * 8;
			}
			// With no profile bandwidth, or a measured rate under a quarter of it, the measured
			// rate plus 32768 is used instead.
			if((bw == 0) || ((bw / 4) > tbw)) {
				bw = tbw + (32 * 1024);
			}
			int new_desirableQueueSize = MIN_QUEUESIZE + (bw / QUEUESIZE_FACTOR);
			if((profile != null) && (profile.fairqueue)) {
				// Fair queueing doubles the queue size before the MAX_QUEUESIZE cap is applied.
				new_desirableQueueSize *= 2;
			}
			if(new_desirableQueueSize > MAX_QUEUESIZE) {
				new_desirableQueueSize = MAX_QUEUESIZE;
			}
			desirableQueueSize = new_desirableQueueSize;
			int new_buffersize = bw / _MIN_BUFFERSIZE;
			if((ems.config.min_buffersize != 0) && (new_buffersize < ems.config.min_buffersize)) {
				new_buffersize = ems.config.min_buffersize;
			}
			if(new_buffersize < MIN_BUFFERSIZE) {
				new_buffersize = MIN_BUFFERSIZE;
			} else if(new_buffersize > MAX_BUFFERSIZE) {
				new_buffersize = MAX_BUFFERSIZE;
			}
			buffersize = new_buffersize;
		} else {
			// While OpenVPN is connected both sizes go straight to their maximums.
			desirableQueueSize = MAX_QUEUESIZE;
			buffersize = MAX_BUFFERSIZE;
		}
	}

	//---------------------------------------------------------------------------------------------
	
	public int getDesirableQueueSize(){
	  return desirableQueueSize;
	}

	//---------------------------------------------------------------------------------------------
	
	protected void adjustQueues(){
		// Runs on every statistics update: it recomputes the sizes, resizes sendq, applies the
		// profile's fair-queue flag and passes the new size to every stream.
		calcTxBufferSize();
		sendq.setSize(desirableQueueSize);
		if(profile != null) {
			sendq.fairqueue(profile.fairqueue);
		}
		Stream[] s = getStreams();
		for(int i=0; i<s.length; i++) {
		  s[i].adjustQueues(desirableQueueSize);
		}
	}

	//---------------------------------------------------------------------------------------------
  
	public void timeout(TimeOuter timeouter){
		// Dispatches the three timers. The RTT interval is raised to at least MIN_RTT_INTERVAL, so
		// 200 becomes 500; an interval of zero or less stops repeat measurements.
		if(timeouter == to_rtt){
			measure_rtt();
			int again = ems.config.rtt_interval;
			if(again > 0) {
				if(again < MIN_RTT_INTERVAL) {
					again = MIN_RTT_INTERVAL;
				}
				to_rtt.reschedule(again);
			}
		}else if(timeouter == to_sp){
			streamsPeriodic();
		}else if(timeouter == to_connmethod){
			reportConnectionMethod_delayed();
		}
	}
	
	//---------------------------------------------------------------------------------------------

	public void measure_rtt(){
		// Sends the current time as 8 bytes in a ping; the peer echoes it back in a pong, from
		// which the RTT is computed.
		Frame f = Frame.getInstance(8);
		f.setType(Frame.FRAME_PING);
		byte[] time = Misc.longToBytes(System.currentTimeMillis());
		f.setData(time);
		f.setDataLength(8);
		sendFrame(f);
	}

	//---------------------------------------------------------------------------------------------

	protected void tellSessionsLinkReestablished(){
		// Every stream is told to reset its dequeue-on-next-ack state.
		if(flag_test) {
			return;
		}
		Stream[] s = getStreams();
		for(int i=0; i<s.length; i++) {
			s[i].resetDequeueOnNextAck();
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	abstract boolean avoidServerHopping();

	/**
	 * Entries are whitespace-separated "host:load[:name]". Every entry is registered with EMS and
	 * the lowest non-negative load is chosen; an unparsable load counts as Integer.MAX_VALUE and
	 * is never chosen.
	 */
	void processAlternatives(Frame f){
		if(flag_test) {
			return;
		}
		if(avoidServerHopping()) {
			return;
		}
		if(!ems.followServerRecommendations()) {
			return;
		}
		String a = f.getString();
		if((a == null) || (a.length() == 0)) {
			return;
		}
		String[] as = Misc.StringSplitWhitespace(a);
		int minl = Integer.MAX_VALUE;
		int best = 0;
		int current = 0;
		StringBuffer sb = new StringBuffer(64);
		for(int i=0; i<as.length; i++) {
			String[] par = Misc.StringSplit(as[i], ':');
			if(par.length >= 2) {
				int load = Integer.MAX_VALUE;
				try {
					load = Integer.parseInt(par[1]);
				} catch (NumberFormatException e) {
				}
				if((load >= 0) && (load < minl)) {
					minl = load;
					best = i;
				}
				String name=null;
				if(par.length >= 3) {
					name = par[2];
				}
				ems.registerAlternativeServer(name, par[0], load);

				sb.append(" ALT: ");
				sb.append(par[0]);
				if(par.length >= 3) {
					sb.append(':');
					sb.append(par[2]);
				}
				sb.append(' ');
				sb.append(load);
				ems.log.debug(sb);
				sb.setLength(0);
				// current stays 0 unless the current server's external IP is in the list, and then
				// current - minl is below 500, so no switch happens.
				if(par[0].equals(current_server_external_ip)) {
					current = load;
				}
			}
		}
		if(minl == Integer.MAX_VALUE) {
			return;
		}
		// A switch needs no open streams, no UDP forwarders, at least 60 s since the last change,
		// and the current load at least 500 above the minimum. Example: "a:300 b:1200" with
		// current IP b gives 1200 - 300 = 900, so the connection restarts.
		synchronized(streams) {
			if(streams.size() > 0) {
				return;
			}
			long now = System.currentTimeMillis();
			if((ems.whenLastServerChange != 0) && ((now - ems.whenLastServerChange) < ONLY_CHANGE_AFTER)) {
				return;
			}
			synchronized(UDPForwarder.forwarders) {
				if(UDPForwarder.forwarders.size() > 0) {
					return;
				}
				String[] par = Misc.StringSplit(as[best], ';');
				if(par[0].equals(current_server_external_ip)) {
					return;
				}
				if((current - minl) < 500) {
					return;
				}
				ems.whenLastServerChange = now;
				ems.restartConnection();
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void processServers(Frame f){
		// Data is lines of colon-separated fields; lines with fewer than three fields are skipped.
		// Fields 0, 2 and an optional 3 go to ConnectionOption.feed, and field 1 is read as the
		// load.
		String d = f.getString();
		if(d == null) {
			return;
		}
		String[] svrs = Misc.StringSplit(d, '\n');
		for(int i=0; i<svrs.length; i++) {
			String[] a = Misc.StringSplit(svrs[i], ':');
			if(a.length >= 3) {
				if(a.length == 3){
					ConnectionOption.feed(ems.connections, a[2], a[0]);
				}else{
					ConnectionOption.feed(ems.connections, a[2], a[0], a[3]);
				}
				ConnectionOption.setLoad(ems, ems.connections, a[2], Misc.extractInt(a[1]));
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void streamsPeriodic(){
		// Called every SP_EVERY ms by to_sp; it does nothing when no stream register exists.
		if(streams == null) return;
		long now = System.currentTimeMillis();
		streams.doPeriodic(now);
		if(ems.cs != null){
			// just a safety mechanism
			if((now < stats_last_updated) || (now - stats_last_updated > 4 * update_stats_every)){
				stats_last_updated = 0;
			}
			if(now - stats_last_updated >= update_stats_every) {
				stats_last_updated = now;
				ems.cs.updateRates();
				connectionStatisticsUpdated();
			}
		}
		// Raises the rekey flag once the due time passes and sets the next due time REKEY_EVERY
		// ahead; zero means rekeying is off.
		if(rekeyAt != 0) {
			if(rekeyAt < now) {
				rekeyFlag = true;
				rekeyAt = now + REKEY_EVERY;
			}
		}
		// rtpAt starts at 0, so RTP and port periodic work runs on the first tick, then every 60
		// s.
		if(rtpAt < now) {
			RTPForwarder.periodic(now);
			ems.portsPeriodic(now);
			rtpAt = now + RTPPERIODIC_EVERY;
		}
		if(now - lastTimeExpiryChecked >= EXPIRY_CHECK_EVERY) {
			checkIfProfileExpiresSoon();
		}
		if(ems.dump != null) {
			if(now - last_dump >= DUMP_EVERY) {
				last_dump = now;
				dumpConnectionStats();
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	void dumpConnectionStats(){
		// The trailing CRLF added by the builder is stripped before the dump call.
		if(ems.dump == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		dumpConnectionStats(sb);
		int l = sb.length();
		if((l >= 2) && (sb.charAt(l - 2) == '\r') && (sb.charAt(l - 1) == '\n')) {
			sb.setLength(l - 2);
		}
		ems.dump.dump("connection stats", sb.toString());
	}
	
	//---------------------------------------------------------------------------------------------
	
	void dumpConnectionStats(StringBuffer sb){
		// Appends CRLF-terminated lines for OpenVPN, streams, queue, sizing, statistics (read
		// under the ems.cs lock) and profile bandwidth.
		if(openvpn != null) {
			sb.append("OpenVPN: ");
			sb.append(openvpn.toString());
			sb.append("\r\n");
		}
		sb.append("Streams: ");
		sb.append(getNumOfStreams());
		sb.append("\r\n");
		if(sendq != null) {
			sb.append("SendQ: ");
			sb.append("size=");
			sb.append(sendq.getSize());
			sb.append(" entries=");
			sb.append(sendq.size());
			sb.append(" headroom=");
			sb.append(sendq.headroom());
			sb.append("\r\n");
		}
		sb.append("AdjQ: ");
		sb.append("buffersize=");
		sb.append(buffersize);
		sb.append(" desirableQueueSize=");
		sb.append(desirableQueueSize);
		sb.append("\r\n");
		if(ems.cs != null) {
			sb.append("ConnStats: ");
			synchronized(ems.cs) {
				sb.append("rxrate=");
				sb.append(ems.cs.receiveRate);
				sb.append(" txrate=");
				sb.append(ems.cs.sendRate);
				sb.append(" rxbytes=");
				sb.append(ems.cs.receivedBytes);
				sb.append(" txbytes=");
				sb.append(ems.cs.sentBytes);
			}
			sb.append("\r\n");
		}
		if(profile != null) {
			sb.append("BW: ");
			sb.append("uplink=");
			sb.append(profile.bw_uplink);
			sb.append(" downlink=");
			sb.append(profile.bw_downlink);
			sb.append("\r\n");
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	Frame generateRekeyFrame(){
		// 16 random bytes from a static SecureRandom created on first use and shared by all
		// instances.
		if(rnd == null) {
			rnd = new SecureRandom();
		}
		byte[] key = new byte[16];
		rnd.nextBytes(key);
		Frame f = Frame.getInstance(Frame.FRAME_REKEY, key);
		return f;
	}
	
	//---------------------------------------------------------------------------------------------
	
	public String runq_getName(){
		return runq_name;
	}
	
	//---------------------------------------------------------------------------------------------

	public void runq_setName(String name){
		runq_name = name;
	}
	
	//---------------------------------------------------------------------------------------------
	
	public int getRunqState(){
		return runq_state;
	}
	
	//---------------------------------------------------------------------------------------------

	public void setRunqState(int state){
		runq_state = state;
	}

	//---------------------------------------------------------------------------------------------

	public void runq_run(int hint){
		// Only HINT_CONNECTION_STATE_CHANGED is handled; other hints are ignored.
		switch(hint){
			case HINT_CONNECTION_STATE_CHANGED:
				ems.connectionStateChanged();
				break;
		}
	}

	//---------------------------------------------------------------------------------------------

	public abstract String getProtoName();

	//---------------------------------------------------------------------------------------------
	
	public abstract String getAdditionalConnectionInfo();

	//---------------------------------------------------------------------------------------------
	
	public boolean fast_retransmit(){
		// Subclasses override this to turn on fast retransmit; the base class returns false.
		return false;
	}

	//---------------------------------------------------------------------------------------------

	public int getMaxBufferSize(){
		return MAX_BUFFERSIZE;
	}
	
	//---------------------------------------------------------------------------------------------
	
	public int getMinBufferSize(){
		return MIN_BUFFERSIZE;
	}

	//---------------------------------------------------------------------------------------------

	public EMS getEMS() {
		return ems;
	}

	//---------------------------------------------------------------------------------------------
	
	public String connectedVia() {
		return connectedVia;
	}
	
	//---------------------------------------------------------------------------------------------

	public void addConnectedVia(String ip) {
		// Keeps a semicolon-joined list of IPs with no duplicates; input containing ';' is split
		// and added piece by piece. Example: "a" plus "b;a" gives "a;b".
		if(ip == null) {
			return;
		}
		if(ip.indexOf(';') >= 0) {
			String[] ips = Misc.StringSplit(ip, ';');
			for(int i=0; i<ips.length; i++) {
				addConnectedVia(ips[i]);
			}
			return;
		}
		if(connectedVia != null) {
			String[] cv = Misc.StringSplit(connectedVia, ';');
			for(int i=0; i<cv.length; i++) {
				if(ip.equals(cv[i])) {
					return;
				}
			}
			connectedVia = connectedVia + ';' + ip;
		} else {
			connectedVia = ip;
		}
	}
	
	//---------------------------------------------------------------------------------------------

	void reportConnectionMethod(){
		// The report is built once per connection.
		if(connMethodReported) {
			return;
		}
		reportConnectionMethod(new StringBuffer());
	}
	
	//---------------------------------------------------------------------------------------------

	String[] props = { "os.name", "os.version", "os.arch", "java.runtime.version" };
	
	/**
	 * Appends key=value lines for system properties, server, port, protocol, via, session and
	 * tweaks, then sends them DELAY_CONNMETHOD (20 s) later through to_connmethod.
	 */
	protected void reportConnectionMethod(StringBuffer sb) {
		if(connMethodReported) {
			return;
		}
		connMethodReported = true;
		Properties ps = System.getProperties();
		for(int i=0; i<props.length; i++) {
			String prop = (String)ps.get(props[i]);
			if(prop != null) {
				sb.append(props[i]);
				sb.append('=');
				sb.append(prop);
				sb.append('\n');
			}
		}
		sb.append("server=");
		sb.append(current_server);
		sb.append('\n');
		sb.append("port=");
		sb.append(ems.config.tunnelport);
		sb.append('\n');
		sb.append("protocol=");
		sb.append(getProtoName());
		sb.append('\n');
		sb.append("via=");
		sb.append(connectedVia());
		sb.append('\n');
		sb.append("session=");
		sb.append(session_id);
		sb.append('\n');
		String ts = ems.config.getString("tweaks");
		if((ts != null) && (!"".equals(ts))) {
			sb.append("tweaks=");
			sb.append(ts);
			sb.append('\n');
		}
		connmethod_string = sb.toString();
		to_connmethod = new TimeOuter(this, "EMSC_SC connmethod");
		to_connmethod.reschedule(DELAY_CONNMETHOD);
	}
	
	//---------------------------------------------------------------------------------------------

	private void reportConnectionMethod_delayed(){
		// Sends the stored report once and clears it; exceptions are swallowed, so a failed send
		// is not retried.
		to_connmethod = null;
		if(connmethod_string == null) {
			return;
		}
		try {
			Frame f = Frame.getInstance(connmethod_string.length());
			f.setType(Frame.FRAME_CONNMETHOD);
			f.setString(connmethod_string);
			sendFrame(f);
		} catch(Exception e) {
		}
		connmethod_string = null;
	}
	
	//---------------------------------------------------------------------------------------------

	// for WC
	protected void reportConnectionMethod(WebConnection wc){
		// Adds wc_* lines about the web connection before the common report lines; a null
		// connection reports nothing.
		if(connMethodReported) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		if(wc != null) {
			sb.append("wc_host=");
			sb.append(wc.getHost());
			sb.append('\n');
	
			sb.append("wc_port=");
			sb.append(wc.getPort());
			sb.append('\n');
	
			sb.append("wc_worked=");
			sb.append(wc.worked());
			sb.append('\n');
	
			sb.append("wc_localhost=");
			sb.append(wc.getLocalHost());
			sb.append('\n');
	
			sb.append("wc_localport=");
			sb.append(wc.getLocalPort());
			sb.append('\n');
	
			Map r  = wc.getReplyHeaders();
			if(r != null) {
				String via = (String)r.get("Via");
				if(via != null) {
					sb.append("wc_via=");
					sb.append(via);
					sb.append('\n');
				}
			}
			reportConnectionMethod(sb);
		}
	}
	
	//---------------------------------------------------------------------------------------------

	/**
	 * Calculate sleep time between datagrams for simulating available bandwidth
	 **/
	protected int calculateSleep(Frame f, int len){
		// Sleep is computed only with a profile and when the next queued frame is stream data.
		// Example with flatten_bursts, uplink 0, UDP and len 1500: pp is 4194304 and rs = 9000000
		// / 4194304 = 2, so sleep is at least 2, then UDP lowers a sleep above 1 by one.
		int sleep=0;
		if((profile != null) && (!sendq.nextFrameIsNotStreamData())) {
			if((len == 0) && (f != null)) {
				len = f.getDataLength();
			}
			sleep = profile.policeFrameUplink(f, len);
			if((ems.config.flatten_bursts) && ((profile.actual_bw_uplink > 0) || (this instanceof EMSC_SC_udp))) {
				int pp = profile.actual_bw_uplink;
				if(pp == 0) {
					pp = 4 * 1024 * 1024;
				}
				int rs = 6000 * len  / pp;
				if(sleep < rs) {
					sleep = rs;
				}
				if((sleep > 1) && (this instanceof EMSC_SC_udp)) {
					sleep--;
				}
			}
		}
		return sleep;
	}
	
	//---------------------------------------------------------------------------------------------

	void sendCLIDProblem(){
		// Nothing is sent when EMS reports no CLID problem.
		String clid_problem = ems.getCLIDProblem();
		if(clid_problem == null) {
			return;
		}
		byte[] data=null;
		try {
			data = clid_problem.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		sendMessage("clid_problem", data);
	}

	//---------------------------------------------------------------------------------------------
	
	void processVoucherDialog(String data){
		ems.processVoucherDialog(data);
	}
	
	//---------------------------------------------------------------------------------------------

	public void sendVoucherDialog(String data){
		// Sends the dialog data as UTF-8 in a voucher frame.
		Frame f = Frame.getInstance(data.length());
		f.setType(Frame.FRAME_VOUCHER);
		byte[] info=null;
		try {
			info = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		f.setData(info);
		sendFrame(f);
	}
	
	//---------------------------------------------------------------------------------------------
	
	// Sends the stored error reports to the server and removes them from the config.
	void sendBarf() {
		// Each report is decoded from Base64 and sent, and the config is saved after each removal,
		// so a sent report does not stay in the saved list; the list is locked throughout.
		if(ems == null) {
			return;
		}
		if(ems.config == null) {
			return;
		}
		AbstractList v = ems.config.getArrayList("barf");
		if(v == null) {
			return;
		}
		synchronized(v) {
			while(!v.isEmpty()) {
				String barf = (String)v.remove(0);
				byte[] x = Base64.base64ToByteArray(barf);
				Frame f = Frame.getInstance(Frame.FRAME_BARF, x);
				sendFrame(f);
				ems.config.setParam("barf", v);
				ems.config.saveParamsToFile();
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------

	protected String genSidTag(boolean isUplink){
		// Appends random letters until there are at least 6 and their character-code sum is a
		// multiple of modval, with at most 30 letters, and retries the whole tag while the sum
		// fails modval or is a multiple of badmodval. Downlink tags sum to a multiple of 100 but
		// not of 200. The uplink sum, at most 30 × 122, can never reach 1000000000, so uplink tags
		// only need a multiple of 200.
		Random r = new Random();
		StringBuilder tag = new StringBuilder(64);
		int modval = 100;
		int badmodval = 200;
		if(isUplink) {
			modval = 200;
			badmodval = 1000000000;
		}
		int sum=0;
		do {
			sum=0;
			tag.setLength(0);
			while((tag.length() < 6) || (sum % modval != 0)) {
				if(tag.length() >= 30) {
					break;
				}
				int v = r.nextInt(26);
				char ch = (char)('a' + v);
				tag.append(ch);
				sum += ch;
			}
		} while((sum % modval != 0) || (sum % badmodval == 0));
		return tag.toString();
	}
	
	//---------------------------------------------------------------------------------------------

	protected boolean modTest(StringBuffer x, int modval){
		// Sums character codes and tests divisibility, the same rule genSidTag uses, so
		// modTest(tag, 100) holds for every downlink tag.
		int sum=0;
		for(int i=0; i<x.length(); i++) {
			sum += x.charAt(i);
		}
		return sum % modval == 0;
	}

}
