/*
 * Declares what a tunnel offers to the code around it: session and user identity, stream
 * registration and id assignment, tracking of streams whose open is still pending, frame sending,
 * lifecycle state, bandwidth and buffer sizing, reporting and a backlog of Runq_Runnable tasks.
 */
package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Runq_Runnable;

import java.util.AbstractList;
import java.util.Map;

/**
 * Connection holds the state of a tunnel.
 *
 */

public interface Connection {
	String get_session_id();
	String get_user_name();
	boolean get_user_allow_http();
	boolean get_user_biterrors();
	AbstractList getBlockedProtocols();
	ProtocolDetector makeNewProtocolDetector();
	/**
	 * Open-pending bookkeeping is keyed by stream id; a socket can be attached to a pending id and
	 * later closed through closeSocketOpenPending.
	 */
	public void registerOpenPending(int stream_id);
	public void unregisterOpenPending(int stream_id);
	public void registerSocketOpenPending(int stream_id, Object socket);
	public void closeSocketOpenPending(int stream_id);
	public boolean isOpenPending(int stream_id);
	public int getNumOfOpenPending();
	Object getConfig();
	String figureOutLocalIP();
	boolean isLocalIPAddress(String ip);
	int assignStreamId();
	int getNumOfStreams();
	boolean isServerSide();
	int getState();
	void sendUserMessage(String message);
	void sendNotify(String protoname, String text);
	
	boolean registerStream(Stream s);
	void unregisterStream(Stream s);
	boolean tooManyStreams();
	
	/**
	 * The three sendFrame overloads differ in an optional priority and, in the last, a wait flag
	 * with a boolean result.
	 */
	void sendFrame(Frame data);
	void sendFrame(Frame data, int priority);
	boolean sendFrame(Frame data, int priority, boolean wait);
	
	boolean isActive();
	boolean isStopping();
	void stop();
	Profile getProfile();
	String getProtoName();
	Log getLog();
	int txBandwidth();	
	int rxBandwidth();
	int getDesirableQueueSize();
	int txBufferSize();
	Dump dump();
	void gc();
	void report_stream(Stream s, String mode);
	void report(String name, Map values);
	void report_stream_connection(Map values, String mode, int direction);
	String current_server();
	void backlog(Runq_Runnable runnable);
	void removeFromBacklog(Runq_Runnable runnable);
	Policer getPolicer();
	void fixup(_Stream stream, byte[] buf, int off, int len);
	boolean fast_retransmit();
	int getMaxBufferSize();
	int getMinBufferSize();
	boolean raise_priority();
	UserInterface getUserInterface();
}
