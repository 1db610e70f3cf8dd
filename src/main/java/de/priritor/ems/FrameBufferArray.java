/*
 * Keeps frames in a fixed array indexed by sequence number minus seqoffs, which is the number held
 * in slot 0. enqueue stores a frame at its own number, or at the next assigned one when the frame
 * has none, and waits on semaphore while that slot lies beyond the array. ack shifts acknowledged
 * frames out and wakes those waiters. dequeue walks forward through dqseq, which resetDequeue and
 * pushback rewind so frames can be sent again. fblock guards the array and counters, while
 * semaphore only carries wakeups.
 */
package de.priritor.ems;

/**
 * A frame buffer based on a fixed size array of frames.
 */
public class FrameBufferArray implements FrameBuffer {

	/** The maximum expected wait time for a synchronised operation */
	final static int MAX_WAIT = 120000;

	/** Sleep time in milliseconds. Default 10 seconds. */
	final static int SLEEP = 10000;

	/** The frame buffer */
	final Frame fb[];

	/** The current size of the enquened buffer content */
	volatile int size;

	/** The sequence number offset */
	volatile int seqoffs;

	/** The acked sequence numbers */
	volatile int seqacked;

	/** The assigned sequence numbers */
	volatile int seqassigned;

	/** The dequeue sequence number; this is counting ahead from the ack number. */
	volatile int dqseq;

	/** Active stop */
	volatile boolean stop;

	/** Used wakeup semaphore */
	volatile boolean wakeup;

	/**
	 * Lock for fb, size and the sequence counters; ack takes semaphore while holding it.
	 */
	final Object fblock = new Object();

	/** Semaphore Object */
	final Object semaphore;

	public FrameBufferArray() {
		this(80);
	}

	/**
	 * These start values give the first automatically numbered frame sequence number 1 in slot 0.
	 */
	public FrameBufferArray(final int capacity) {
		fb = new Frame[capacity];
		semaphore = new Object();
		seqoffs = 1;
		dqseq = 1;
		seqassigned = 0;
	}

	@Override
	public void resize(final int s) {
		// nothing
	}

	@Override
	public int firstSeq() {
		// Returns seqoffs only while slot 0 holds a frame; otherwise returns 0.
		synchronized (fblock) {
			if (fb[0] != null) {
				return seqoffs;
			}
		}
		return 0;
	}

	@Override
	public void stop() {
		synchronized (fblock) {
			if (stop) {
				return;
			}
			stop = true;
			for (int i = 0; i < size; i++) {
				if (fb[i] != null) {
					fb[i] = null;
				}
			}
			size = 0;
			seqoffs = 0;
		}
		synchronized (semaphore) {
			wakeup = true;
			semaphore.notifyAll();
		}
	}

	@Override
	public boolean stopped() {
		return stop;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getDequeued() {
		// dqseq is the next number to hand out, so the last one dequeued is one less.
		return dqseq - 1;
	}

	@Override
	public int getAcked() {
		return seqacked;
	}

	@Override
	public boolean enqueue(final Frame frame) {
		return enqueue(frame, false);
	}

	@Override
	public boolean enqueue(final Frame frame, final boolean dontwait) {
		if (stop) {
			return false;
		}
		final int sn = frame.getSeqNo();
		final long whentriedfirst = System.currentTimeMillis();
		if (sn != 0) {
			while (!stop) {
				synchronized (fblock) {
					// Example: seqoffs 11 and sequence number 15 give slot 4, and size becomes at
					// least 5. A negative slot means the frame was already acknowledged, so it is
					// reported as stored without being kept.
					final int i = sn - seqoffs;
					if (i < 0) {
						return true;
					}
					if (i < fb.length) {
						if (fb[i] != null) {
							fb[i] = null;
						}
						fb[i] = frame;
						if (i > size - 1) {
							size = i + 1;
						}
						if (seqassigned < sn) {
							seqassigned = sn;
						}
						return true;
					}
				}
				// A full array fails at once with dontwait set; otherwise the call retries after
				// waking on ack or stop, or after SLEEP, and gives up after MAX_WAIT.
				if (dontwait) {
					return false;
				}
				if (System.currentTimeMillis() - whentriedfirst > MAX_WAIT) {
					return false;
				}
				synchronized (semaphore) {
					// ack sets wakeup and clears it again inside the same block, so it stays true
					// only after stop, when the wait is skipped.
					if (!wakeup) {
						try {
							semaphore.wait(SLEEP);
						}
						catch (final InterruptedException e) {
						}
					}
				}
			} // end while
		} // end if
		else {
			while (!stop) {
				synchronized (fblock) {
					// A frame without a number gets seqassigned plus 1, written into the frame
					// itself, and size ends just after its slot.
					final int nsn = seqassigned + 1;
					final int i = nsn - seqoffs;
					if (i < 0) {
						return true;
					}
					if (i < fb.length) {
						fb[i] = frame;
						seqassigned = nsn;
						frame.setSeqNo(nsn);
						size = i + 1;
						return true;
					}
				}
				if (dontwait) {
					return false;
				}
				if (System.currentTimeMillis() - whentriedfirst > MAX_WAIT) {
					return false;
				}
				synchronized (semaphore) {
					if (!wakeup) {
						try {
							semaphore.wait(SLEEP);
						}
						catch (final InterruptedException e) {
						}
					}
				}
			} // end while
		} // end else
		return false;
	}

	@Override
	public boolean ack(final int seq) {
		return ack(seq, false);
	}

	@Override
	public boolean ack(final int seq, final boolean recycle) {
		synchronized (fblock) {
			if (stop) {
				return false;
			}
			// Removes slots 0 to pos, clamped to the filled part, and shifts the rest down.
			// Example: seqoffs 5, size 6, ack(7): pos 2, three frames move to slots 0 to 2, slots
			// 3 to 5 are cleared, size becomes 3 and seqoffs 8.
			final int pos = seq - seqoffs;
			if (pos < 0) {
				return false;
			}
			int max = pos;
			if (max > size - 1) {
				max = size - 1;
			}
			try {
				System.arraycopy(fb, max + 1, fb, 0, size - (max + 1));
			}
			catch (final ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				System.out.println("max+1=" + (max + 1) + " size-(max+1)=" + (size - (max + 1)) + " length=" + fb.length);
			}
			final int start = size - (max + 1);
			final int end = size;
			for (int i = start; i < end; i++) {
				fb[i] = null;
			}
			size -= max + 1;
			seqacked = seq;
			seqoffs = seq + 1;
			// dqseq is raised so that dequeue never points before slot 0.
			if (dqseq < seqoffs) {
				dqseq = seqoffs;
			}
			synchronized (semaphore) {
				wakeup = true;
				semaphore.notifyAll();
				wakeup = false;
			}
			return true;
		}
	}

	@Override
	public Frame dequeue() {
		synchronized (fblock) {
			if (stop) {
				return null;
			}
			if (size == 0) {
				return null;
			}
			// Returns null without advancing when dqseq lies past the filled part or reaches an
			// empty slot left by an out-of-order enqueue.
			final int pos = dqseq - seqoffs;
			if (pos < 0) {
				System.out.println("THIS SHOULD NOT HAPPEN   seqoffs=" + seqoffs + " dqseq=" + dqseq + " seqacked=" + seqacked);
				return null;
			}
			if (pos >= size) {
				return null;
			}
			final Frame f = fb[pos];
			if (f == null) {
				return null;
			}
			dqseq++;
			return f;
		}
	}

	@Override
	public boolean wouldDequeue() {
		synchronized (fblock) {
			if (stop) {
				return false;
			}
			if (size == 0) {
				return false;
			}
			// Applies the same tests as dequeue without advancing dqseq.
			final int pos = dqseq - seqoffs;
			if (pos < 0 || pos >= size) {
				return false;
			}
			final Frame f = fb[pos];
			return f != null;
		}
	}

	@Override
	public void resetDequeue() {
		synchronized (fblock) {
			dqseq = seqoffs;
		}
	}

	@Override
	public Frame dequeue_first() {
		synchronized (fblock) {
			if (stop) {
				return null;
			}
			if (size == 0) {
				return null;
			}
			final int pos = dqseq - seqoffs;
			if (pos < 0) {
				System.out.println("THIS SHOULD NOT HAPPEN   seqoffs=" + seqoffs + " dqseq=" + dqseq + " seqacked=" + seqacked);
				return null;
			}
			// Succeeds only while dqseq points at slot 0; the frame is then acknowledged at once,
			// through a reentrant entry into fblock, and so leaves the buffer.
			if (pos > 0) {
				return null;
			}
			final Frame f = fb[0];
			if (f == null) {
				return null;
			}
			dqseq++;
			ack(seqoffs);
			return f;
		}
	}

	@Override
	public void pushback(final Frame f) {
		synchronized (fblock) {
			final int sn = f.getSeqNo();
			final int pos = sn - seqoffs;
			// Frames already acknowledged are ignored; otherwise dqseq rewinds to this frame's
			// number so that it and every later frame are handed out again, while the array itself
			// is left unchanged.
			if (pos < 0) {
				return;
			}
			if (sn < dqseq) {
				dqseq = sn;
			}
		}
	}

	@Override
	public Frame fetch(final int seq) {
		synchronized (fblock) {
			if (stop) {
				return null;
			}
			if (size == 0) {
				return null;
			}
			// Looks up a frame by sequence number without moving dqseq; a gap in the array yields
			// null.
			final int pos = seq - seqoffs;
			if (pos < 0) {
				return null;
			}
			if (pos >= size) {
				return null;
			}
			final Frame f = fb[pos];
			return f;
		}
	}
}
