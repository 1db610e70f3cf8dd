package de.priritor.ems;

/**
 * Watches the bytes of a stream to tell its protocol. The connection may hand out none.
 */
public interface ProtocolDetector {
	/** bytes read from the local socket */
	void feed_rx(byte[] b, int len);
	/** bytes written to the local socket */
	void feed_tx(byte[] b, int len);
	/** 3 = recognised, 4 = blocked, anything else = not decided yet */
	int state();
	/** flag 1: the stream may use increased buffers */
	int flags();
	/** e.g. "HTTP" */
	String proto_class();
	/** e.g. "CONNECT" */
	String proto_major();
	String proto_minor();
	/** "host[:port]" asked for inside the protocol, e.g. by a proxy request */
	String getInlineDestination();
}
