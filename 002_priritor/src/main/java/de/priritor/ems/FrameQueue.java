/*
 * Holds outgoing Frame objects in one ArrayList whose own monitor guards every change, and uses a
 * separate handle object only for wait and notify between producers and the consumer. enqueue
 * routes each frame by its type: some types replace older entries of the same kind, some go
 * straight to the head, others are appended, and types 2, 6, 10 and 24 may first expire stale
 * frames and wait for room before being placed. dequeue drops expired head frames, schedules the
 * Runq backlog through TimeOuterFirer and wakes waiting producers. stop empties the queue and the
 * backlog and wakes all waiters, after which most methods return zero, null or false.
 */
package de.priritor.ems;

import de.priritor.Runq;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Enqueue and dequeue {@link Frame} instances. Optionally queues fairly
 * between streams; producers of data frames block while the queue is full.
 *
 */
public class FrameQueue implements Runq_Runnable {
	static final boolean HOG = false;

	/**
	 * Minimum milliseconds between two scans in expireQueue.
	 */
	static final int MIN_EXPIRY_PERIOD = 5000;

	static final int MAX_ENQUEUE_WAITING = 200;

	/**
	 * Default frame limit used by the no-argument constructor.
	 */
	static final int maxsize = 100;

	/**
	 * Longest time in milliseconds a flow-controlled enqueue waits on handle.
	 */
	static final long MAX_WAIT = 20000;

	/**
	 * Hint handed to each backlog item run by _runBacklog; runq_run in this class reacts only to
	 * hint 0.
	 */
	static final int HINT_BACKLOG_QUEUE_AVAILABLE = -2090575955;

	/** The maximum length of the frame queue */
	volatile int maximum_size;

	/** The frame queue */
	final ArrayList<Frame> v;

	/** stop communication */
	volatile boolean stop_queue = false;

	/** insert frames fairly between streams */
	boolean fairqueue = false;

	/** dead frame expiry */
	volatile long lastExpiry;

	/** queue handle */
	final Object handle = new Object();

	/** debug flag */
	public boolean DEBUG;

	/** a runable queue for backlogued operations */
	final Runq runq;

	/**
	 * Default constructor.
	 *
	 */
	public FrameQueue() {
		this(maxsize);
	}

	/**
	 * Create a queue for frames with a number of frames as limit.
	 * 
	 * @param maxsize the maximum number of frames
	 */
	public FrameQueue(final int maxsize) {
		// The list is given 10 slots beyond the limit because several frame types are added
		// without checking maximum_size.
		v = new ArrayList<Frame>(maxsize + 10);
		runq = new Runq();
		maximum_size = maxsize;
	}

	/**
	 * Clean up the queue.
	 */
	public void stop() {
		synchronized (v) {
			if (stop_queue) {
				return;
			} // already shut down
			// The flag is set under v's lock, so enqueue and dequeue, which check it again under
			// the same lock, add or return nothing afterwards.
			stop_queue = true;
			for (int i = v.size() - 1; i >= 0; i--) {
				try {
					final Frame f = v.get(i);
					if (f != null) {
						v.set(i, null);
					}
				}
				catch (final ArrayIndexOutOfBoundsException e) {
					// ignore
				}
			}
			v.clear();
		}
		runq.clear();
		// Wakes producers blocked in enqueue so that they see stop_queue and return.
		synchronized (handle) {
			handle.notifyAll();
		}
	}

	/**
	 * Get a simple estimate of the queue head room.
	 * 
	 * @return An integer between 0 and maximumSize
	 */
	public int headroom() {
		synchronized (v) {
			if (stop_queue) {
				return 0;
			}
			// The result is clamped at 0 because head-inserted frames and timed-out waits can push
			// the size past maximum_size.
			int size = maximum_size - v.size();
			if (size < 0) {
				size = 0;
			}
			return size;
		}
	}

	/**
	 * Get a simple estimate of queue level in promille.
	 * 
	 * @return An integer between 0 and 1000.
	 */
	public int getQueueLevel() {
		int size;
		synchronized (v) {
			if (stop_queue) {
				return 0;
			}
			size = v.size();
		}
		// Example: 150 queued with a limit of 100 gives 1500; a limit of 0 or less returns 1000 or
		// 0 instead of dividing by zero.
		final int limit = maximum_size;
		if (limit <= 0) {
			return size > 0 ? 1000 : 0;
		}
		return 1000 * size / limit; // may exceed 1000 if size greater
											// maximum_size
	}

	/**
	 * Turns on insertion by stream and hog index for the flow-controlled frame types; the flag is
	 * read without a lock.
	 */
	public void fairqueue(final boolean yesno) {
		fairqueue = yesno;
	}

	/**
	 * Get the current size of the Frame queue.
	 * 
	 * @return The number of Frames in the queue
	 */
	public int size() {
		synchronized (v) {
			if (stop_queue) {
				return 0;
			}
			final int size = v.size();
			return size;
		}
	}

	/**
	 * Set the maximum number of {@link Frame Frames} allowed in the queue
	 * before blocking.
	 * 
	 * @param size the requested maximum number of frames
	 */
	public void setSize(final int size) {
		// Shrinking lowers the limit by only one per call while the queue holds fewer than limit
		// minus 2 frames; otherwise the requested size applies at once. Example: limit 100 with 50
		// queued and setSize(60) gives 99; with 99 queued it gives 60.
		boolean nowLarger = false;
		synchronized (v) {
			final int oldMaxSize = maximum_size;
			if (size < maximum_size && v.size() < maximum_size - 2) {
				maximum_size--;
			}
			else {
				maximum_size = size;
			}
			if (oldMaxSize < maximum_size) {
				nowLarger = true;
			}
		}
		// Producers are woken only when the limit grew, and this happens outside v's lock.
		if (nowLarger) {
			synchronized (handle) {
				handle.notifyAll();
			}
		}
	}

	/**
	 * Get the maximum number of {@link Frame Frames} allowed in the queue.
	 * 
	 * @return the maximum number of frames
	 */
	public int getSize() {
		return maximum_size;
	}

	/**
	 * True only when the head frame carries fewer than 64 data bytes.
	 */
	public boolean nextFrameIsNotBig() {
		synchronized (v) {
			if (stop_queue || v.isEmpty()) {
				return false;
			}
			final Frame f = v.get(0);
			if (f == null) {
				return false;
			}
			if (f.getDataLength() < 64) {
				return true;
			}
			return false;
		}
	}

	/**
	 * True when the head frame has type 0, 7, 16 or 17.
	 */
	public boolean containsMinDelayData() {
		synchronized (v) {
			if (stop_queue || v.isEmpty()) {
				return false;
			}
			final Frame f = v.get(0);
			if (f == null) {
				return false;
			}
			final int type = f.getType();
			if (type == 0 || type == 7 || type == 16 || type == 17) {
				return true;
			}
			return false;
		}
	}

	/**
	 * A head frame of type 2 or 6 counts as urgent only with a hog index below 100; any other
	 * non-null head frame counts as urgent.
	 */
	public boolean urgentData() {
		synchronized (v) {
			if (stop_queue || v.size() <= 0) {
				return false;
			}
			final Frame f = v.get(0);
			if (f == null) {
				return false;
			}
			final int type = f.getType();
			if (type == 2 || type == 6) {
				if (f.getHogIndex() < 100) {
					return true;
				}

				return false;
			}
			return true;
		}
	}

	/**
	 * Defaults: no thread to interrupt, hog index 0, blocking allowed.
	 */
	public boolean enqueue(final Frame frame) {
		return enqueue(frame, null);
	}

	public boolean enqueue(final Frame frame, final Thread t) {
		return enqueue(frame, t, 0);
	}

	public boolean enqueue(final Frame frame, final int hogIndex) {
		return enqueue(frame, null, hogIndex);
	}

	public boolean enqueue(final Frame frame, final Thread t, final int hogIndex) {
		return enqueue(frame, t, hogIndex, false);
	}

	public boolean enqueue(final Frame frame, final Thread t, final int hogIndex, final boolean dontblock) {
		if (stop_queue) {
			return false;
		}
		final int type = frame.getType();
		// Types 3, 29 and 0 go to dedicated methods that also prune older entries of the same
		// type.
		if (type == 3) {
			return enqueue_ack(frame);
		}
		if (type == 29) {
			return enqueue_retransmit(frame);
		}
		if (type == 0) {
			return enqueue_keepalive(frame);
		}
		// These types go to the head without any check of the limit.
		if (type == 8 || type == 16 || type == 17 || type == 7 || type == 12 || type == 35) {
			synchronized (v) {
				if (stop_queue) {
					return false;
				}
				v.add(0, frame);
				return true;
			}
		}
		if (type == 2 || type == 6 || type == 10 || type == 24) {
			// A full queue first triggers expireQueue, which does real work at most once per
			// MIN_EXPIRY_PERIOD.
			if (size() >= maximum_size) {
				expireQueue();
			}
			if (dontblock && size() >= maximum_size) {
				return false;
			}
			// A limit of 0 or less disables waiting altogether.
			if (maximum_size > 0) {
				boolean failure = false;
				if (size() >= maximum_size && !stop_queue) {
					// The given thread is interrupted before this thread starts waiting.
					if (t != null) {
						t.interrupt();
					}
					synchronized (handle) {
						// The size is checked again while holding handle, because dequeue notifies
						// under that lock, so a frame removed between the two checks cannot leave
						// this thread waiting for a notify that has already passed.
						if (size() >= maximum_size && !stop_queue) {
							try {
								// Only one wait happens: a timeout or a notify both fall through
								// to insertion, so the queue can grow past maximum_size; only an
								// interrupt rejects the frame.
								handle.wait(MAX_WAIT);
							}
							catch (final InterruptedException e) {
								failure = true;
							}
						}
					}
				}
				if (failure) {
					return false;
				}
			}
		}
		else {
			// other frame types are appended without flow control
			synchronized (v) {
				if (stop_queue) {
					return false;
				}
				v.add(frame);
				return true;
			}
		}
		synchronized (v) {
			if (stop_queue) {
				return false;
			}
			// Scans back from the tail for the last frame of the same stream with a lower sequence
			// number, then moves forward past frames whose hog index is not above hogIndex.
			// Example: hog indices [0 (stream 1), 5, 9], a new stream 1 frame with hog 6: the scan
			// stops at 0, begins at 1, skips 5 and inserts before 9 at index 2.
			if (fairqueue) {
				final int sid = frame.getStreamId();
				final int seq = frame.getSeqNo();
				int i;
				if (hogIndex >= 0) {
					frame.setHogIndex(hogIndex);
					for (i = v.size() - 1; i >= 0; i--) {
						final Frame x = v.get(i);
						if (x != null && x.getStreamId() == sid && x.getSeqNo() < seq) {
							break;
						}
					}
					i++;
					for (; i < v.size(); i++) {
						final Frame x = v.get(i);
						if (x != null && x.getHogIndex() > hogIndex) {
							break;
						}
					}
				}
				else {
					// A negative hog index puts the frame at the head and leaves the frame's own
					// hog index unchanged.
					i = 0;
				}
				if (i == v.size()) {
					v.add(frame);
				}
				else {
					v.add(i, frame);
				}
			} // fairqueue
			else {
				// Without fair queueing, a non-negative hog index appends and a negative one goes
				// to the head.
				if (hogIndex >= 0) {
					v.add(frame);
				}
				else {
					v.add(0, frame);
				}
			}
			return true;
		} // synchronized
	}

	/**
	 * In one pass this drops null entries and type-3 frames of the same stream with a sequence
	 * number not above the new one, and remembers the position just after the last type-8 frame of
	 * that stream; the new frame is inserted there, or at the head if there is no such frame.
	 */
	private boolean enqueue_ack(final Frame frame) {
		final int stream_id = frame.getStreamId();
		final int seqno = frame.getSeqNo();
		synchronized (v) {
			if (stop_queue) {
				return false;
			}
			int i = 0;
			int min = 0;
			while (i < v.size()) {
				final Frame f = v.get(i);
				if (f == null) {
					v.remove(i);
					continue;
				}
				final int t = f.getType();
				if (t == 8 && f.getStreamId() == stream_id) {
					i++;
					min = i;
					continue;
				}
				if (t == 3 && f.getStreamId() == stream_id && f.getSeqNo() <= seqno) {
					v.remove(i);
					continue;
				}
				i++;
			}
			v.add(min, frame);
			return true;
		}
	}

	/**
	 * Refused when 51 or more type-29 frames are already queued; otherwise null entries and
	 * same-stream type-29 frames with a sequence number not above the new one are removed, and the
	 * new frame goes to the head.
	 */
	private boolean enqueue_retransmit(final Frame frame) {
		final int stream_id = frame.getStreamId();
		final int seqno = frame.getSeqNo();
		synchronized (v) {
			if (stop_queue) {
				return false;
			}
			int i = 0;
			final int min = 0;
			int queued = 0;
			for (final Frame q : v) {
				if (q != null && q.getType() == 29 && ++queued > 50) {
					return false;
				}
			}
			while (i < v.size()) {
				final Frame f = v.get(i);
				if (f == null) {
					v.remove(i);
					continue;
				}
				final int t = f.getType();
				if (t == 29) {
					if (f.getStreamId() == stream_id && f.getSeqNo() <= seqno) {
						v.remove(i);
						continue;
					}
				}
				i++;
			}
			v.add(min, frame);
			return true;
		}
	}

	/**
	 * Removes every queued type-0 frame and null entry, then puts the new frame at the head.
	 */
	private boolean enqueue_keepalive(final Frame frame) {
		synchronized (v) {
			if (stop_queue) {
				return false;
			}
			int i = 0;
			while (i < v.size()) {
				final Frame f = v.get(i);
				if (f == null) {
					v.remove(i);
					continue;
				}
				final int t = f.getType();
				if (t == 0) {
					v.remove(i);
					continue;
				}
				i++;
			}
			v.add(0, frame);
			return true;
		}
	}

	public Frame dequeue() {
		Frame f = null;
		int vs;
		synchronized (v) {
			if (stop_queue) {
				return null;
			}
			// Head frames whose nonzero expiry time has passed are discarded until a live frame is
			// found or the list is empty.
			while (f == null && v.size() > 0) {
				f = v.remove(0);
				final long ex = f.getExpiry();
				if (ex != 0 && ex <= System.currentTimeMillis()) {
					f = null;
				}
			}
			vs = v.size();
		}
		// The backlog is scheduled only after v's lock has been released.
		runBacklog();
		// Every waiting producer is woken once fewer than half the limit remain queued, for
		// example 49 of 100; otherwise only one is woken.
		synchronized (handle) {
			if (vs < maximum_size / 2) {
				handle.notifyAll(); // the queue has been drained so far, we
									// call the shots
			}
			else {
				handle.notify();
			}
		}
		return f;
	}

	public boolean pushback(final Frame frame) {
		// A pushed-back frame gets hog index 0 and returns to the head without any check of the
		// limit.
		frame.setHogIndex(0);
		synchronized (v) {
			if (stop_queue) {
				return false;
			}
			v.add(0, frame);
			return true;
		}
	}

	/**
	 * Removes every frame of the given type through the iterator; this runs even after stop.
	 */
	public void removeFrameType(final int type) {
		synchronized (v) {
			final Iterator<Frame> i = v.iterator();
			while (i.hasNext()) {
				final Frame f = i.next();
				if (f.getType() == type) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Builds one line per non-null frame from that frame's own dump.
	 */
	public String dump() {
		String result = "frame queue dump:\n";
		synchronized (v) {
			for (int i = 0; i < v.size(); i++) {
				final Frame f = v.get(i);
				if (f != null) {
					result += "  " + f.dump() + "\n";
				}
			}
		}
		return result;
	}

	/**
	 * Adds r to the backlog through Runq.addOnce; the request is ignored after stop.
	 */
	public void backlog(final Runq_Runnable r) {
		if (stop_queue) {
			return;
		}
		runq.addOnce(r);
	}

	public void removeFromBacklog(final Runq_Runnable r) {
		if (stop_queue) {
			return;
		}
		runq.remove(r);
	}

	/**
	 * Does nothing when the backlog is empty; otherwise passes this object to TimeOuterFirer with
	 * 0, and runq_run calls _runBacklog for hint 0.
	 */
	void runBacklog() {
		if (stop_queue) {
			return;
		}
		if (runq.size() == 0) {
			return;
		}
		TimeOuterFirer.fire(this, 0);
	}

	/**
	 * Runs as many backlog items as there are free slots; for example, a limit of 100 with 97
	 * queued runs up to 3.
	 */
	private void _runBacklog() {
		if (stop_queue) {
			return;
		}
		int room;
		synchronized (v) {
			room = maximum_size - v.size();
		}
		if (room > 0) {
			runq.runThisMany(room, HINT_BACKLOG_QUEUE_AVAILABLE);
		}
	}

	void expireQueue() {
		// This first check skips the lock on frequent calls; the check is repeated under the lock
		// because another thread may have just scanned.
		if (System.currentTimeMillis() - lastExpiry < MIN_EXPIRY_PERIOD) {
			return;
		}
		boolean madeSpace = false;
		synchronized (v) {
			if (stop_queue) {
				return;
			}
			final long now = System.currentTimeMillis();
			if (now - lastExpiry < MIN_EXPIRY_PERIOD) {
				return;
			}
			int i = 0;
			while (i < v.size()) {
				final Frame f = v.get(i);
				final long ex = f.getExpiry();
				if (ex != 0 && ex <= now) {
					v.remove(i);
					madeSpace = true;
				}
				else {
					i++;
				}
			}
			// lastExpiry is updated even when nothing was removed, so the next scan waits the full
			// period.
			lastExpiry = now;
		}
		// Producers are woken only if removing frames actually freed space.
		if (madeSpace) {
			synchronized (handle) {
				handle.notifyAll();
			}
		}
	}

	// **********************************************************
	// Runq
	// **********************************************************

	/** name of this runable item */
	String runq_name = "FrameQueue";

	/** state transition number */
	volatile int runq_state;

	public int getRunqState() {
		return runq_state;
	}

	public void setRunqState(final int state) {
		runq_state = state;
	}

	@Override
	public void runq_setName(final String name) {
		runq_name = name;
	}

	@Override
	public String runq_getName() {
		return runq_name;
	}

	@Override
	public void runq_run(final int hint) {
		// Only hint 0 runs the backlog; any other hint is ignored.
		if (hint == 0) {
			_runBacklog();
		}
	}
}
