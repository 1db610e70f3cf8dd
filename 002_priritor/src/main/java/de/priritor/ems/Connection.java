/*
 * Declares what other code may ask of one tcp-like connection: user and session details, stream ID
 * assignment, stream registration against a limit, frame sending with optional priority, tracking
 * of pending protocol opens, bandwidth and buffer figures, reporting hooks and shutdown. The
 * interface holds no state itself. stop() describes an orderly shutdown in which running streams
 * finish and new ones are refused, while underlyingNetworkHasChanged() is the alternative after
 * the network beneath the connection has changed. Streams are expected to pair registerStream with
 * unregisterStream.
 */
package de.priritor.ems;

import de.priritor.Runq_Runnable;

import java.util.List;
import java.util.Map;

/**
 * Interface for accessing a tcp-like connection.
 */
public interface Connection {
	public String  get_session_id();	//return string value
	public String  get_user_name();		//return string value
	public boolean get_user_allow_http();	//return boolean value
	public boolean get_user_biterrors();	//return boolean value
	public List<String> getBlockedProtocols();
	
	public ProtocolDetector makeNewProtocolDetector();
	/**
	 * Pending opens are keyed by protocol number; each register call is paired with
	 * unregisterOpenPending, and isOpenPending and getNumOfOpenPending query what is currently
	 * registered.
	 */
	public void registerOpenPending(int proto);
	public void unregisterOpenPending(int proto);	
	public void registerSocketOpenPending(int proto, Object socket);
	public void closeSocketOpenPending(int proto);
	public boolean isOpenPending(int proto);
	public int getNumOfOpenPending();
	public Object getConfig();
	    
    public String  figureOutLocalIP();
    public boolean isLocalIPAddress(String addr);
    
	/**
	 * Assign a new, unique Stream ID to use for this connection.
	 */	
    public int assignStreamId();

    /**
     * @return number of open Streams
     */
	public int getNumOfStreams();
	
    /**
     * @return true if this is the server side
     */
	public boolean isServerSide();
    
    public int getState();

	public void sendUserMessage(String message);

	public void sendNotify(String msgTy, String msgTx);

  /**
   * When a new stream is started it registers itself here
   * 
   * @param stream
   * @return true if within connection limit
   */
    public boolean registerStream(Stream stream);
    
    /**
     * When a stream is gone it needs also to unregister itself here
     */
    public void unregisterStream(Stream stream);
    
    /**
     * @return true if there are too many streams
     */
    public boolean tooManyStreams();
	
    public void sendFrame(Frame f);
    
	/**
	 * Insert a frame for priority transmission.
	 * Frames with higher priority are transmitted before
	 * frames with lower priority.
	 * 
	 * @param f
	 * @param prio priority
	 */		
	public void sendFrame(Frame f,int prio);	

	/**
	 * Insert a frame for priority transmission.
	 * Frames with higher priority are transmitted before
	 * frames with lower priority.
	 * 
	 * @param f
	 * @param prio priority
         * @param force bypass ops counter
         * @return true if frame was queued
	 */		
       
	public boolean sendFrame(Frame f, int prio, boolean force);
	
	/**
	 * Use this to check if the connection is still operational.
	 * @return false if the connection is shut down.
	 */
	public boolean isActive();
	
        /**
         * @return true if the connection is stopping
         */
	public boolean isStopping();

	/**
	 * Trigger orderly shutdown.
	 * The connection will be closed after the last stream has ended properly.
	 * Already running streams will complete without disturbance, new streams 
	 * will be disallowed. 
	 */	
	public void stop();
	
	/**
	 * Call this to indicate that the underlying TCP connection has become
	 * invalid after a suspendResume. Probably better not to call stop() in
	 * this case, because it may have uneffective results as the match between
	 * client and server side may have become quite asynchron (dead streams on
	 * one side but not on the other).
	 */
	public void underlyingNetworkHasChanged();
	
	public Profile getProfile();
	
	public String getProtoName();
	
	public int txBandwidth();
	public int rxBandwidth();
	public int getDesirableQueueSize();
	public int txBufferSize();
	
	public Dump dump();

	void gc();

	void report_stream(Stream stream, String name);

	void report(String name, Map<String, Object> m);

	void report_stream_connection(Map<String, Object> m, String module, int streamId);

	public String current_server();

	/**
	 * A task added with backlog can be withdrawn again with removeFromBacklog.
	 */
	public void backlog(Runq_Runnable t);
	public void removeFromBacklog(Runq_Runnable t);

	public Policer getPolicer();

	public boolean fast_retransmit();

	/**
	 * Bounds for buffer sizing and the current queue level, reported as plain ints.
	 */
	public int getMaxBufferSize();
	public int getMinBufferSize();
	public int getQueueLevel();

	public boolean raise_priority();

	UserInterface getUserInterface();

	/**
	 * Passes one speed-test result: direction, byte and frame counts, duration and the resulting
	 * rate in kbit/s.
	 */
	void speedTestStats(boolean server_to_client, long bytes, int frames, long duration, double kbits_per_second);

}
