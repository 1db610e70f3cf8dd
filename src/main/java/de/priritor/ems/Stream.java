package de.priritor.ems;

import java.io.IOException;

/**
 * A tunnelled stream as the connection and the GUI see it; _Stream is the implementation.
 */
public interface Stream {
	void start() throws IOException;
	String get_session_id();
	int getStreamId();
	String get_remotehost();
	int get_remoteport();
	String get_localhost();
	int get_localport();
	int get_state();
	StreamStats get_stats();
	boolean isFake();
	void receiveFrame(Frame frame);
	void adjustQueues(int qs);
	void resetDequeueOnNextAck();
	void periodic(long now);
	void stop();
	void stop(boolean dontwait);
	ProtocolDetector getProtocolDetector();
	String get_dhash();
	String get_destination();
	int get_destination_port();
}
