/*
 * Queues outgoing frames in one ArrayList whose order depends on frame type. Control frames go to
 * the head or are appended at once; acks, retransmits and keepalives replace older queued copies;
 * only stream, urgent, UDP and OpenVPN frames are bounded by maximum_size and block the caller on
 * handle until dequeue, expiry, a larger limit or stop wakes it. dequeue skips expired frames,
 * then starts the Runq backlog through TimeOuterFirer so parked producers run when space frees.
 * The list v is the lock for queue contents, while handle is used only for waiting and notifying.
 */
package de.priritor.ems;

import de.priritor.Runq;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOuterFirer;

import java.util.ArrayList;

public class FrameQueue implements Runq_Runnable
{
  static final boolean HOG= false;

  /**
   * Expiry scans of the whole list run at most once per this many milliseconds.
   */
  static final int MIN_EXPIRY_PERIOD= 5000;
  static final int MAX_ENQUEUE_WAITING= 200;
  static final int maxsize= 100;
  /**
   * Longest a blocked enqueue waits, in milliseconds (200 seconds).
   */
  static final long MAX_WAIT= 1000*200;

  /**
   * Limits only the blocking frame types; other types can push the list past it.
   */
  volatile int maximum_size;
  ArrayList v;
  volatile boolean stop_queue= false;
  boolean fairqueue= false;

  volatile long lastExpiry;
  final Object handle= new Object();

  public boolean DEBUG;

  Runq runq;

  public FrameQueue()
  {
    this(maxsize);
  }

  public FrameQueue(int maxsize)
  {
    v= new ArrayList(maxsize+10);
    runq= new Runq();
    maximum_size= maxsize;
  }

  public void stop()
  {
    synchronized(v) {
      if(stop_queue) return;
      stop_queue= true;
      for(int i= v.size()-1; i >= 0; i--) {
        try {
	  Frame f= (Frame)v.get(i);
	  if(f != null) {
	    v.set(i, null);
	  }
	} catch(ArrayIndexOutOfBoundsException e) { }
      }
      v.clear();
    }

    runq.clear();

    synchronized(handle) {
      handle.notifyAll();
    }
  }

  public int headroom()
  {
    synchronized(v) {
      if(stop_queue) return 0;
      int size= maximum_size - v.size();
      // Clamped at 0 because non-blocking types may have filled the list beyond maximum_size.
      if(size < 0) size= 0;
      return size;
    }
  }

  public void fairqueue(boolean yesno)
  {
    fairqueue= yesno;
  }

  public int size()
  {
    synchronized(v) {
      if(stop_queue) return 0;
      int size= v.size();
      return size;
    }
  }

  public void setSize(int size)
  {
    boolean nowLarger= false;

    synchronized(v) {
      int oldMaxSize= maximum_size;
      // Shrinking moves one step per call and only while at least three slots are free, so the
      // limit stays above what is queued; growing jumps straight to size. Example: limit 100, 10
      // queued, setSize(50) gives 99.
      if(size < maximum_size && v.size() < maximum_size-2) {
        maximum_size--;
      } else {
        maximum_size= size;
      }
      if(oldMaxSize < maximum_size) {
        nowLarger= true;
      }
    }
    // Only a larger limit can let blocked enqueuers proceed, so only then are they woken.
    if(nowLarger) {
      synchronized(handle) {
        handle.notifyAll();
      }
    }
  }

  public int getSize()
  {
    return maximum_size;
  }

  public boolean nextFrameIsNotStreamData()
  {
    synchronized(v) {
      if(stop_queue) return true;
      if(v.isEmpty()) return true;
      Frame f= (Frame)v.get(0);
      if(f == null) return false;
      // Frames under 64 data bytes count as not stream data.
      if(f.dlen < 64)
        return true;
      return false;
    }
  }

  public boolean containsMinDelayData()
  {
    synchronized(v) {
      if(stop_queue) return false;
      if(v.isEmpty()) return false;
      Frame f= (Frame)v.get(0);
      if(f == null) return false;
      int type= f.getType();
      if(type == Frame.FRAME_KEEPALIVE
      || type == Frame.FRAME_USERPASS
      || type == Frame.FRAME_PING
      || type == Frame.FRAME_PONG
        ) return true;
    }
    return false;
  }

  public boolean urgentData()
  {
    synchronized(v) {
      if(stop_queue) return false;
      if(v.size() <= 0) return false;
      Frame f= (Frame)v.get(0);
      if(f == null) return false;
      int type= f.getType();
      if(type != Frame.FRAME_STREAM_DATA 
      && type != Frame.FRAME_URGENT_DATA) 
	return true;
      // A stream or urgent frame still counts as urgent when its hogIndex is below 100.
      if(f.getHogIndex() < 100)
	return true;
    }
    return false;
  }

  /**
   * Wait if queue is full and throw element.
   */

  public boolean enqueue(Frame frame)
  {
    return enqueue(frame, null);
  }

  public boolean enqueue(Frame frame, Thread t)
  {
    return enqueue(frame, t, 0);
  }

  public boolean enqueue(Frame frame, int hogIndex)	// fairqueue must be on!
  {
    return enqueue(frame, null, hogIndex);
  }

  public boolean enqueue(Frame frame,Thread t, int hogIndex)
  {
    return enqueue(frame, t, hogIndex, false);
  }

  public boolean enqueue(Frame frame,Thread t, int hogIndex, boolean dontblock)
  {
    if(stop_queue) return false;

    int type= frame.getType();

    if(type == Frame.FRAME_STREAM_ACK) {
      return enqueue_ack(frame);
    }

    if(type == Frame.FRAME_STREAM_RETRANSMIT) {
      return enqueue_retransmit(frame);
    }

    if(type == Frame.FRAME_KEEPALIVE) {
      return enqueue_keepalive(frame);
    }

    // these go straight to the head of the queue
    if(type == Frame.FRAME_BIND_LISTENING
    || type == Frame.FRAME_PING
    || type == Frame.FRAME_PONG
    || type == Frame.FRAME_USERPASS
    || type == Frame.FRAME_CHALLENGE) {
      synchronized(v) {
	if(stop_queue) return false;
        v.add(0, frame);
        return true;
      }
    }

    // everything else except the blocking types is appended
    if(!(type == Frame.FRAME_STREAM_DATA 
      || type == Frame.FRAME_URGENT_DATA 
      || type == Frame.FRAME_UDP
      || type == Frame.FRAME_OPENVPN) ) {
      synchronized(v) {
	if(stop_queue) return false;
        v.add(frame);
        return true;
      }
    }

    // Tries to make room by dropping expired frames before deciding to block.
    if(size() >= maximum_size) 
      expireQueue();

    if(dontblock && size() >= maximum_size) {
      return false;
    }

    if(maximum_size > 0) {
      boolean failure= false;
      if(size() >= maximum_size) {
	if(!stop_queue) {
	  // The given thread is interrupted before this caller starts waiting.
	  if(t != null) t.interrupt();
	  synchronized(handle) {
	    try {
	      // A single wait: a notify, the timeout or stop ends it, and the frame is then inserted
	      // without rechecking the size; only an interrupt of this thread makes the enqueue fail.
	      handle.wait(MAX_WAIT);
	    } catch(InterruptedException e) {
	      failure= true;
	    }
	  }
	}
      }
      if(failure) return false;
    }

    synchronized(v) {
      if(stop_queue) return false;
      if(fairqueue) {
        int sid= frame.getStreamId();
        int seq= frame.getSeqNo();
        int i;
	if(hogIndex >= 0) {
	  frame.hogIndex= hogIndex;
	  // Finds the last queued frame of the same stream with a lower seqno, so the new frame is
	  // never placed ahead of it.
	  for(i= v.size()-1; i >= 0; i--) {
	    Frame x= (Frame)v.get(i);
	    if(x != null) {
	      if(x.getStreamId() == sid) {
		if(x.getSeqNo() < seq) {
		  break;
		}
		
	      }
	    }
	  }
	  // go one left
	  i++;

	  // find out where to insert packet with hogIndex
	  for(;i < v.size(); i++) {
	    Frame x= (Frame)v.get(i);
	    if(x != null) {
	      if(x.hogIndex > hogIndex) {
		break;
	      }
	    }
	  }
	} else {
	  // A negative hogIndex goes to the head.
	  i= 0;
	}
	if(i == v.size()) 
	  v.add(frame);
	else
	  v.add(i, frame);
      } else {
	if(hogIndex >= 0) {
	  v.add(frame);
	} else {
	  v.add(0, frame);
	}
      }
    }
    return true;
  }

   private boolean enqueue_ack(Frame frame)
   {
     int stream_id= frame.getStreamId();
     int seqno= frame.getSeqNo();

     synchronized(v) {
      if(stop_queue) return false;
       // min ends one past the last BIND_LISTENING of the same stream, so the ack never overtakes
       // that bind; null entries are purged on the way.
       int i= 0, min= 0;

       while(i < v.size()) {
	 Frame f= (Frame)v.get(i);
	 if(f == null) {
	   v.remove(i);
	   continue;
	 }

	 int t= f.getType();
	 if(t == Frame.FRAME_BIND_LISTENING) {
	   if(f.getStreamId() == stream_id) {
	     min= i+1;
	   }
	 }
	 if(t == Frame.FRAME_STREAM_ACK) {
	   if(f.getStreamId() == stream_id) {
	     // Queued acks of the stream with an equal or lower seqno are dropped, as the new one
	     // covers them.
	     if(f.getSeqNo() <= seqno) {
	       v.remove(i);
	       continue;
		     }
		   }
	 }
	 i++;
       }

       v.add(min, frame);
       return true;
     }
   }

   private boolean enqueue_retransmit(Frame frame)
   {
     int stream_id= frame.getStreamId();
     int seqno= frame.getSeqNo();

     synchronized(v) {
      if(stop_queue) return false;
       int i= 0, min= 0, cnt= 0;

       for(int j= 0; j < v.size(); j++) {
	 Frame g= (Frame)v.get(j);
	 // Refuses the retransmit once 51 retransmits of any stream are already queued.
	 if(g != null && g.getType() == Frame.FRAME_STREAM_RETRANSMIT && ++cnt > 50)
	   return false;
       }

       while(i < v.size()) {
	 Frame f= (Frame)v.get(i);
	 if(f == null) {
	   v.remove(i);
	   continue;
	 }

	 int t= f.getType();
	 if(t == Frame.FRAME_STREAM_RETRANSMIT) {
	   if(f.getStreamId() == stream_id) {
	     if(f.getSeqNo() <= seqno) {
	       v.remove(i);
	       continue;
		     }
	   }
	   i++;
	 } else {
	   i++;
	 }
       }

       // min stays 0, so the new retransmit goes to the head.
       v.add(min, frame);
       return true;
     }
   }

   private boolean enqueue_keepalive(Frame frame)
   {
     synchronized(v) {
      if(stop_queue) return false;
       int i= 0;

       while(i < v.size()) {
	 Frame f= (Frame)v.get(i);
	 if(f == null) {
	   v.remove(i);
	   continue;
	 }

	 int t= f.getType();
	 // Keeps at most one keepalive, and it is always at the head.
	 if(t == Frame.FRAME_KEEPALIVE) {
	   v.remove(i);
	   continue;
	 }
	 i++;
       }
       v.add(0, frame);
       return true;
     }
   }

  /**
   * Returns immediatelely if queue is empty.
   */

  public Frame dequeue()
  {
    Frame f= null;
    int vs;
    synchronized(v) {
      if(stop_queue) return null;
      while(f == null && v.size() > 0) {
        f= (Frame)v.remove(0);
        long ex= f.getExpiry();
        // A zero expiry means the frame never expires.
        if(ex != 0 && ex <= System.currentTimeMillis()) {
	  f= null;
	}
      }
      vs= v.size();
    }

    runBacklog();

    synchronized(handle) {
      // Below half full every blocked enqueuer is woken, otherwise only one.
      if(vs < maximum_size/2) {
        handle.notifyAll();
      } else {
        handle.notify();
      }
    }
    return f;
  }

  public boolean pushback(Frame frame)
  {
    // Pushed-back frames go to the head with hogIndex 0, the lowest value fair-queue insertion
    // sorts by.
    frame.hogIndex= 0;
    synchronized(v) {
      if(stop_queue) return false;
      v.add(0, frame);
    }
    return true;
  }

  public String dump()
  {
    String result= "frame queue dump:\n";
    synchronized(v) {
      for(int i= 0; i < v.size(); i++) {
	Frame f= (Frame)v.get(i);
	if(f != null) result= result + "  " + f.dump() + "\n";
      }
    }
    return result;
  }

  public void backlog(Runq_Runnable r) {
    if(stop_queue) return;
    runq.addOnce(r);
  }

  public void removeFromBacklog(Runq_Runnable r) {
    if(stop_queue) return;
    runq.remove(r);
  }

  void runBacklog() 
  {
    if(stop_queue) return;
    if(runq.size() == 0) return;
    // Hands this object to TimeOuterFirer with hint 0; runq_run maps that hint to _runBacklog.
    TimeOuterFirer.fire(this, 0);
  }
  
  private void _runBacklog() 
  {
    if(stop_queue) return;
    int x;
    synchronized(v) {
      // Runs at most as many backlog entries as there are free slots.
      x= maximum_size - v.size();
    }
    if(x > 0) {
      runq.runThisMany(x, 0);
    }
  }

  void expireQueue()
  {
    // Checked without the lock and again under it, so concurrent callers scan at most once per
    // period.
    if(System.currentTimeMillis() - lastExpiry < MIN_EXPIRY_PERIOD)
      return;

    boolean madeSpace= false;
    synchronized(v) {
      if(stop_queue) return;
      long now= System.currentTimeMillis();
      if(now - lastExpiry < MIN_EXPIRY_PERIOD)
        return;

      int i= 0;
      while(i < v.size()) {
        Frame f= (Frame)v.get(i);
        long ex= f.getExpiry();
        if(ex != 0 && ex <= now) {
	  v.remove(i);
	  madeSpace= true;
	} else {
	  i++;
	}
      }
      lastExpiry= now;
    }
    if(madeSpace) {
      synchronized(handle) {
	handle.notifyAll();
      }
    }
  }

  /**
   * State and name kept for Runq, which schedules this queue as a Runq_Runnable.
   */
  String runq_name= "FrameQueue";
  volatile int runq_state;

  public int getRunqState()
  {
    return runq_state;
  }

  public void setRunqState(int state)
  {
    runq_state= state;
  }

  public void runq_setName(String name)
  {
    runq_name= name;
  }

  public String runq_getName()
  {
    return runq_name;
  }

  public void runq_run(int hint)
  {
    if(hint == 0) _runBacklog();
  }
}
