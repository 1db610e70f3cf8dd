/*
 * Declares a sequenced frame queue: frames are enqueued, dequeued, pushed back or fetched by
 * sequence number, and acknowledged up to a sequence number; the queue can also be resized and
 * stopped.
 */
package de.priritor.ems;

public interface FrameBuffer {
	public void resize(int bufsize);
	public int firstSeq();
	public void stop();
	public boolean stopped();

    public int size();
    public int getDequeued();
    public int getAcked();
	public boolean enqueue(Frame f);
	public boolean enqueue(Frame f, boolean mayBlock);
	public boolean ack(int upToSeqno);
	public boolean ack(int upToSeqno, boolean dequeue);

	public Frame dequeue();
	public boolean wouldDequeue();
	public void resetDequeue();
	public Frame dequeue_first();
	public void pushback(Frame f);
	public Frame fetch(int seqno);
}
