/*
 * Holds a frame's type, data, stream id and sequence number; each setter returns this, so calls
 * chain from create or from a static factory. setData stores a copy of the array, setStringData
 * stores the UTF-8 bytes and getData returns the stored array itself. fromStringData, fromStreamId
 * and fromSeqNo are instance methods that ignore their receiver and return a new prototype.
 */
package de.priritor.ems;

import de.priritor.utils.Charsets;

/**
 * Prototype for {@link Frame} class to be used with builders.
 */
public class FramePrototype {

	/** the type */
	private int type;

	/** the data */
	private byte[] data;

	/** the streamId */
	private int streamId;

	/** the sequenceNumber */
	private int seqNo;

	static FramePrototype fromType(final int type) {
		return create().setType(type);
	}

	static FramePrototype fromData(final byte[] data) {
		return create().setData(data);
	}

	FramePrototype fromStringData(final String stringData) {
		return create().setStringData(stringData);
	}

	FramePrototype fromStreamId(final int streamId) {
		return create().setStreamId(streamId);
	}

	FramePrototype fromSeqNo(final int seqno) {
		return create().setSeqNo(seqno);
	}

	FramePrototype setType(final int type) {
		this.type = type;
		return this;
	}

	FramePrototype setData(final byte[] data) {
		this.data = data.clone();
		return this;
	}

	FramePrototype setStringData(final String stringData) {
		this.data = stringData.getBytes(Charsets.UTF_8);
		return this;
	}

	FramePrototype setStreamId(final int streamId) {
		this.streamId = streamId;
		return this;
	}

	FramePrototype setSeqNo(final int seqno) {
		this.seqNo = seqno;
		return this;
	}

	private FramePrototype() {
	}

	public static FramePrototype create() {
		return new FramePrototype();
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public int getStreamId() {
		return streamId;
	}

	public int getSeqNo() {
		return seqNo;
	}
}
