package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Runq_Runnable;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.ProtocolDetector;
import de.priritor.ems.Stream;
import de.priritor.ems.UserInterface;
import de.priritor.ems._Stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's connection to the server: picks the transport from the "protocol" setting and
 * hands the calls on to it. Stream ids and the streams still opening are kept here.
 */
public class EMSC_ServerConnection implements Connection {
	public EMS ems;
	EMSC_SC sc;
	int last_stream_id;
	Map<Integer,Object> open_pending = new HashMap<Integer,Object>();

	//---------------------------------------------------------------------------------------------

	public EMSC_ServerConnection(EMS ems) {
		this.ems = ems;
		String protocol = ems.config.protocol;
		if ("http".equals(protocol)) {
			sc = new EMSC_SC_http(ems, this, null);
		} else if ("cgi".equals(protocol)) {
			sc = new EMSC_SC_cgi(ems, this, null);
		} else if ("post".equals(protocol)) {
			sc = new EMSC_SC_post(ems, this, null);
		} else if ("udp".equals(protocol)) {
			sc = new EMSC_SC_udp(ems, this, null);
		} else {
			sc = new EMSC_SC_https(ems, this, null);
		}
		sc.sendLanguage();
	}

	//---------------------------------------------------------------------------------------------

	public EMSC_SC getSC() {
		return sc;
	}

	public EMS getEMS() {
		return ems;
	}

	public Stream[] getStreams() {
		return sc.getStreams();
	}

	public void restartConnection() {
		sc.restartConnection();
	}

	public void sendBandwidthUplink(int bw) {
		sc.sendBandwidthUplink(bw);
	}

	public void sendBandwidthDownlink(int bw) {
		sc.sendBandwidthDownlink(bw);
	}

	public void sendVoucherDialog(String data) {
		sc.sendVoucherDialog(data);
	}

	public String current_server() {
		return sc.current_server;
	}

	public String current_server_external_ip() {
		return sc.current_server_external_ip;
	}

	public String current_server_country_code() {
		return sc.current_server_country_code;
	}

	public String connectedVia() {
		return sc.connectedVia();
	}

	//---------------------------------------------------------------------------------------------

	public String get_session_id() {
		return sc.session_id;
	}

	public String get_user_name() {
		return ems.config.username;
	}

	// user rights are kept by the server; the client restricts nothing
	public boolean get_user_allow_http() {
		return true;
	}

	public boolean get_user_biterrors() {
		return false;
	}

	public AbstractList getBlockedProtocols() {
		return null;
	}

	public ProtocolDetector makeNewProtocolDetector() {
		return null;
	}

	public UserInterface getUserInterface() {
		return null;
	}

	public boolean isServerSide() {
		return false;
	}

	public boolean tooManyStreams() {
		return false;
	}

	public boolean raise_priority() {
		Profile p = getProfile();
		return (p != null) && p.raised_priority;
	}

	//---------------------------------------------------------------------------------------------

	public void registerOpenPending(int stream_id) {
		synchronized(open_pending) {
			open_pending.put(Integer.valueOf(stream_id), null);
		}
	}

	public void unregisterOpenPending(int stream_id) {
		synchronized(open_pending) {
			open_pending.remove(Integer.valueOf(stream_id));
		}
	}

	public void registerSocketOpenPending(int stream_id, Object socket) {
		synchronized(open_pending) {
			open_pending.put(Integer.valueOf(stream_id), socket);
		}
	}

	public void closeSocketOpenPending(int stream_id) {
		Object s;
		synchronized(open_pending) {
			s = open_pending.remove(Integer.valueOf(stream_id));
		}
		if (s instanceof Closeable) {
			try {
				((Closeable)s).close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isOpenPending(int stream_id) {
		synchronized(open_pending) {
			return open_pending.containsKey(Integer.valueOf(stream_id));
		}
	}

	public int getNumOfOpenPending() {
		synchronized(open_pending) {
			return open_pending.size();
		}
	}

	/**
	 * Next free id, never 0 (0 means failure to the caller).
	 */
	public int assignStreamId() {
		synchronized(sc.streams) {
			do {
				last_stream_id++;
			} while ((last_stream_id == 0) || (sc.streams.get(last_stream_id) != null) || isOpenPending(last_stream_id));
			return last_stream_id;
		}
	}

	//---------------------------------------------------------------------------------------------

	public Object getConfig() {
		return ems.config;
	}

	public String figureOutLocalIP() {
		return sc.getServerConnectionLocalIP();
	}

	public boolean isLocalIPAddress(String ip) {
		return ems.isLocalIPAddress(ip);
	}

	public int getNumOfStreams() {
		return sc.getNumOfStreams();
	}

	// 0 connecting, 1 active, 2 stopping
	public int getState() {
		if (sc.isStopping()) {
			return 2;
		}
		return sc.isActive() ? 1 : 0;
	}

	public void sendUserMessage(String message) {
		try {
			sc.sendMessage("usermessage", message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void sendNotify(String protoname, String text) {
		try {
			sc.sendMessage("note", (protoname + "\0" + text).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	public boolean registerStream(Stream s) {
		return sc.registerStream(s);
	}

	public void unregisterStream(Stream s) {
		sc.unregisterStream(s);
	}

	public void sendFrame(Frame f) {
		sc.sendFrame(f);
	}

	public void sendFrame(Frame f, int priority) {
		sc.sendFrame(f, priority);
	}

	public boolean sendFrame(Frame f, int priority, boolean wait) {
		return sc.sendFrame(f, priority, wait);
	}

	public boolean isActive() {
		return sc.isActive();
	}

	public boolean isStopping() {
		return sc.isStopping();
	}

	public void stop() {
		sc.stop();
	}

	public Profile getProfile() {
		return sc.getProfile();
	}

	public String getProtoName() {
		return sc.getProtoName();
	}

	public Log getLog() {
		return ems.log;
	}

	public int txBandwidth() {
		return sc.txBandwidth();
	}

	public int rxBandwidth() {
		return sc.rxBandwidth();
	}

	public int getDesirableQueueSize() {
		return sc.getDesirableQueueSize();
	}

	public int txBufferSize() {
		return sc.txBufferSize();
	}

	public Dump dump() {
		return ems.dump;
	}

	public void gc() {
	}

	// statistics reports are a server matter; the client writes them to the dump, if any
	public void report_stream(Stream s, String mode) {
		if (ems.dump != null) {
			ems.dump.dump("stream " + mode, s.get_remotehost() + ":" + s.get_remoteport());
		}
	}

	public void report(String name, Map values) {
		if (ems.dump != null) {
			ems.dump.dump("report " + name, String.valueOf(values));
		}
	}

	public void report_stream_connection(Map values, String host, int port) {
		if (ems.dump != null) {
			ems.dump.dump("stream connection " + host + ":" + port, String.valueOf(values));
		}
	}

	public void backlog(Runq_Runnable r) {
		sc.backlog(r);
	}

	public void removeFromBacklog(Runq_Runnable r) {
		sc.removeFromBacklog(r);
	}

	public Policer getPolicer() {
		return ems.policer;
	}

	public void fixup(_Stream stream, byte[] buf, int off, int len) {
	}

	public boolean fast_retransmit() {
		return sc.fast_retransmit();
	}

	public int getMaxBufferSize() {
		return sc.getMaxBufferSize();
	}

	public int getMinBufferSize() {
		return sc.getMinBufferSize();
	}
}
