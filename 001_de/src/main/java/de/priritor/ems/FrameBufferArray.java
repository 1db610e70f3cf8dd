/*
 * Keeps a sliding window of frames indexed by sequence number: slot 0 stands for seqno seqoffs,
 * and a frame's slot is its seqno minus seqoffs. Producers put frames into their slot, or take the
 * next unassigned seqno, and block while that slot lies past the array. ack drops everything up to
 * a seqno, shifts the rest down and wakes those producers through semaphore. Senders walk the
 * window with dequeue, tracked by dqseq, and rewind it with pushback or resetDequeue. All window
 * state is guarded by locking fb.
 */
package de.priritor.ems;

public class FrameBufferArray implements FrameBuffer
{
  /**
   * Total milliseconds an enqueue keeps retrying; SLEEP is the longest single wait between
   * retries.
   */
  static final int MAX_WAIT= 120000;
  static final int SLEEP= 10000;

  Frame fb[];
  Object semaphore;
  volatile int size;

  /**
   * seqoffs is the seqno in slot 0, seqacked the last acked seqno, seqassigned the highest seqno
   * stored so far, and dqseq the next seqno dequeue hands out.
   */
  volatile int seqoffs, seqacked, seqassigned, dqseq;
  volatile boolean stop;
  volatile boolean wakeup;

  public FrameBufferArray()
  {
    this(80);
  }

  public FrameBufferArray(int capacity)
  {
    fb= new Frame[capacity];
    semaphore= new Object();
    seqoffs= 1;
    dqseq= 1;
    seqassigned= 0;
  }

  public void resize(int s)
  {
  }

  public int firstSeq()
  {
    synchronized(fb) {
      // Returns 0 when the head slot is empty, which includes every call after stop.
      if(fb[0] != null)
        return seqoffs;
    }
    return 0;
  }

  public void stop()
  {
    synchronized (fb) {
      if(stop) return;

      stop= true;
      for(int i= 0; i < size; i++) {
	if(fb[i] != null) {
	  fb[i]= null;
	}
      }
      size= 0;
      seqoffs= 0;
    }
    synchronized(semaphore) {
      wakeup= true;
      semaphore.notifyAll();
    }
  }

  public boolean stopped()
  {
    return stop;
  }

  /**
   * Current size of frame buffer.
   */

  public int size()
  {
    return size;
  }

  /**
   * Return number of last seqno which was dequeued. Dequeue of later
   * seqnos is still pending!
   */

  public int getDequeued()
  {
    return dqseq-1;
  }

  public int getAcked()
  {
    return seqacked;
  }

  /**
   * Will block until either frame can be inserted, MAX_WAIT has passed
   * or FrameBuffer is stop()'ed.
   *
   */

  public boolean enqueue(Frame frame)
  {
    return enqueue(frame, false);
  }

  public boolean enqueue(Frame frame, boolean dontwait)
  {
    if(stop) return false;
    int sn= frame.getSeqNo();
    int i;
    long whentriedfirst= System.currentTimeMillis();

    // A nonzero seqno fixes the slot; zero asks for the seqno after seqassigned.
    if(sn != 0) {
      for(;;) {
	if(stop) break;
	synchronized(fb) {
	  // Example: seqoffs 10 and sn 12 give slot 2; sn 9 is already acked, so the frame is dropped
	  // but reported as stored.
	  i= sn-seqoffs;
	  if(i < 0) {
	    return true;
	  }
	  if(i < fb.length) {
	    if(fb[i] != null) {
	      fb[i]= null;
	    }
	    fb[i]= frame;

	    if(i > size-1) {
	      size= i+1;
	    }

	    if(seqassigned < sn) seqassigned= sn;
	    return true;
	  }
	}

	if(dontwait) {
	  return false;
	}

	// MAX_WAIT is counted from the first attempt, not from the last wait.
	if(System.currentTimeMillis()-whentriedfirst
	  > MAX_WAIT) {
	return false;
      }

      synchronized(semaphore) {
	// Once stop has set wakeup, no further waits happen and the loop ends at the stop check.
	if(! wakeup) {
	  try {
	    semaphore.wait(SLEEP);
	  }catch(InterruptedException e) {
	  }
	}
      }
    }
  } else {						// assign next seqno

    for(;;) {
      if(stop) break;
      synchronized(fb) {
	int nsn= seqassigned+1;
	i= nsn-seqoffs;
	if(i < 0) {
	  return true;
	}
	if(i < fb.length) {
	  fb[i]= frame;
	  seqassigned= nsn;
	  frame.setSeqNo(nsn);
	  size= i+1;
	  return true;
	}
      }

      if(dontwait) {
	return false;
      }

      if(System.currentTimeMillis()-whentriedfirst
	> MAX_WAIT) {
      return false;
    }

    synchronized(semaphore) {
      if(! wakeup) {
	try {
	  semaphore.wait(SLEEP);
	}catch(InterruptedException e) {
	}
      }
    }
  }
}
// Reached only after stop was seen in either loop.
return false;
}

public boolean ack(int seq)
{
  return ack(seq, false);
}

public boolean ack(int seq, boolean recycle)
{
  synchronized(fb) {
    if(stop) return false;

    int pos= seq-seqoffs;
    if(pos < 0) {
      return false;
    }
    
    // max is the last slot to drop, clamped to the filled part. Example: seqoffs 5 and size 3
    // (seqnos 5 to 7), ack(6) gives max 1; slot 2 moves to slot 0, slots 1 and 2 are cleared, size
    // becomes 1 and seqoffs 7.
    int max= pos;
    if(max > size-1) {
      max= size-1;
    }				// may be out
    try {
      System.arraycopy(fb, max+1, fb, 0, size-(max+1));
    } catch(ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      System.out.println("max+1="+(max+1)+" size-(max+1)="+(size-(max+1))+" length="+fb.length);
    }
    for(int i= size-(max+1), end= size; i < end; i++) {
      fb[i]= null;
    }
    size-= max+1;
    seqacked= seq;
    seqoffs= seq+1;
    // dqseq must not point below the window, so it is pulled up to the new head.
    if(dqseq < seqoffs) dqseq= seqoffs;
    synchronized(semaphore) {
      wakeup= true;
      semaphore.notifyAll();
      // Reset after notifying so later enqueuers wait again instead of retrying at once.
      wakeup= false;
    }
    return true;
  }
}

/**
 * Currently using next free entry in fb (dqseq)
 */

public Frame dequeue()
{
  Frame f;

  synchronized(fb) {
    if(stop) return null;
    if(size == 0) {
      return null;
    }
    int pos= dqseq-seqoffs;
	if(pos < 0) {
		System.out.println("THIS SHOULD NOT HAPPEN   seqoffs="+seqoffs+" dqseq="+dqseq+" seqacked="+seqacked);
    return null;
	}
    // dqseq advances only when a frame is returned; a gap or the end of the window gives null.
    if(pos >= size) {
      return null;
    }

    f= fb[pos];
    if(f != null) {
      dqseq++;
      return f;
    }
  }
  return null;
}

/*
 * needed for parallel dequs 
 */

public boolean wouldDequeue()
{
  Frame f;

  synchronized(fb) {
    if(stop) return false;
    if(size == 0) {
      return false;
    }
    int pos= dqseq-seqoffs;
    if(pos < 0) 
      return false;

    if(pos >= size) 
      return false;

    f= fb[pos];
    if(f != null) 
      return true;
  }

  return false;
}


/*
 * needed for parallel dequs
 */

public void resetDequeue()
{
  synchronized(fb) {
    dqseq= seqoffs;
  }
}

/*
 * needed for parallel dequs
 */

public Frame dequeue_first()
{
  Frame f;

  synchronized(fb) {
    if(stop) return null;
    if(size == 0) {
      return null;
    }
    int pos= dqseq-seqoffs;
	if(pos < 0) {  // entry already used
		System.out.println("THIS SHOULD NOT HAPPEN   seqoffs="+seqoffs+" dqseq="+dqseq+" seqacked="+seqacked);
    return null;
	}
	// Only the head frame is handed out, and only if nothing after it was dequeued; it is acked at
	// once, so the next frame becomes slot 0.
	if(pos > 0) // must be first
		return null;

    f= fb[0];
    if(f != null) {
      dqseq++;
	ack(seqoffs);
      return f;
    }
  }
  return null;
}

public void pushback(Frame f)
{
  int sn;

  synchronized(fb) {
    sn= f.getSeqNo();
    int pos= sn-seqoffs;
    if(pos < 0) {
      return;				// no problem
    }
    // Rewinding dqseq makes the next dequeue return this frame again; acked frames are ignored.
    if(sn < dqseq) {			// frame still in buffer
      dqseq= sn;
    }
    return;
  }
}

public Frame fetch(int seq)
{
  synchronized(fb) {
    if(stop) return null;
    if(size == 0) {
      return null;
    }

    // Looks a frame up without moving dqseq.
    int pos= seq-seqoffs;
    if(pos < 0) {
      return null;
    }

    if(pos >= size) {
      return null;
    }

    Frame f= fb[pos];

    return f;
  }
}

private void dump()
{
  synchronized(fb) {			// dump buffer
    StringBuffer sb= new StringBuffer();
    sb.append("dump ");
    sb.append(toString());
    sb.append("\n");
    for(int i= 0; i < fb.length; i++) {
      if(i != 0) sb.append(" ");
      if(fb[i] != null)
        sb.append(fb[i].getSeqNo());
        else sb.append("-");
    }
    sb.append("\n");
    System.out.println(sb.toString());
  }
}
}
