package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TimeOuter
 * 
 * When it fires, a TimeOuter closes its Socket and/or DatagramSocket (which makes
 * a blocking read on that socket return with an error) and calls the timeout()
 * method of its TimeOutable caller, if any of these have been set via init().
 * It can be scheduled once, periodically, or with automatic rescheduling.
 * Each instance gets a sequential number from a global AtomicInteger counter,
 * which is used for ordering.
 * 
 * The fire() method hands the TimeOuter to the TimeOuterFirer, which then
 * executes run().
 */

public class TimeOuter implements Runnable,Comparable<TimeOuter> {
	/**
	 * Nanoseconds per millisecond. Every schedule time here is in System.nanoTime() units.
	 */
	private static final long F_MS=1000000;
	
	/**
	 * Unique per instance, and it breaks ties between containers that share the same firing time.
	 */
	final int instanceNumber=instanceCounter.getAndIncrement();
	TimeOutable t_caller; // caller to be timed out
	Socket socket; // Socket to be closed
	DatagramSocket datagramsocket; // DatagramSocket to be closed
	String t_name; // Name set by owner
	TimeOuterContainer container; // the container of this TimeOuter
	long precision;
	long periodic;
	long autoreschedule;
	long lastScheduled;
	long nextScheduled;

	static {
		// The firer must be set up before any TimeOuter can be scheduled. Android gets explicit
		// parameters, and other platforms get the defaults.
		if (OsArchHelper.android) {
			TimeOuterFirer.init(5,3000,true,300);
		} else {
			TimeOuterFirer.init();
		}
	}
	
	public TimeOuter(String name) {
		if (name != null) {
			t_name=name;
		} else {
			t_name="("+instanceNumber+")";
		}
	}
	
	public synchronized void init(TimeOutable caller) {
		t_caller=caller;
	}

	public synchronized void init(Socket sock) {
		socket=sock;
	}
	
	public synchronized void init(DatagramSocket dsock) {
		datagramsocket=dsock;
	}
	
	public synchronized void setPrecision(int prec) {
		// Converts milliseconds to nanoseconds in long arithmetic, so 5 becomes 5,000,000 without
		// int overflow.
		precision=prec*F_MS;
	}
	
	public synchronized void setPrecisionNanos(long prec) {
		precision=prec;
	}
	
	public synchronized void periodic(int  period) {
		// Clears the other mode and the precision so that this first schedule is never skipped by
		// the precision check in _reschedule. The first firing is one period from now.
		periodic=period*F_MS;
		autoreschedule=0;
		precision=0;
		_reschedule(System.nanoTime()+periodic);
	}
	
	public synchronized void periodicNanos(int  period) {
		periodic=period;
		autoreschedule=0;
		precision=0;
		_reschedule(System.nanoTime()+period);
	}
	
	public synchronized void autoReschedule(int period) {
		// The next firing is computed in run() from the last scheduled time plus the period, once
		// the timeout work has finished.
		periodic=0;
		autoreschedule=period*F_MS;
		precision=0;
        _reschedule(System.nanoTime()+autoreschedule);
	}
	
	public synchronized void autoRescheduleNanos(long period) {
		periodic=0;
		autoreschedule=period;
		precision=0;
        _reschedule(System.nanoTime()+autoreschedule);
	}
	
	/**
	 * This is less efficient than advance() and pushback().
	 * It unschedules the TimeOuter and then reschedules it within a time delay
	 * The specified delay is given in milliseconds, and is relative to the current
	 * time, thus present time+delay is scheduled.
	 * @param delay in milliseconds
	 */
	public synchronized void reschedule(int delay) {
		_reschedule(System.nanoTime()+delay*F_MS);
	}

	/**
	 * This is less efficient than advanceNanos() and pushbackNanos().
	 * It unschedules the TimeOuter and then reschedules it within a time delay
	 * The specified delay is given in nanoseconds, and is relative to the current
	 * time, thus present time+delay is scheduled.
	 * @param delay in nanoseconds
	 */
	public synchronized void rescheduleNanos(long delay) {
		_reschedule(System.nanoTime()+delay);
	}

	/**
	 * This is an efficient method to advance the timeout of the TimeOuter.
	 * The current delay is compared to the suggested delay, and if the new delay
	 * expires first, the TimeOuter is rescheduled to the new delay.
	 * If no delay is currently scheduled, the delay is scheduled.
	 * The specified delay is given in milliseconds, and is relative to the current
	 * time, thus present time+delay is possibly scheduled.
	 * @param delay in milliseconds
	 */
	public void advance(int delay) {
		_advance(System.nanoTime()+delay*F_MS);
	}
	
	/**
	 * This is an efficient method to advance the timeout of the TimeOuter.
	 * The current delay is compared to the suggested delay, and if the new delay
	 * expires first, the TimeOuter is rescheduled to the new delay.
	 * If no delay is currently scheduled, the delay is scheduled.
	 * The specified delay is given in nanoseconds, and is relative to the current
	 * time, thus present time+delay is possibly scheduled.
	 * @param delay in nanoseconds
	 */
	public void advanceNanos(long delay) {
		_advance(System.nanoTime()+delay);
	}
	
	/**
	 * This is an efficient method to pushback the timeout of the TimeOuter.
	 * The current delay is compared to the suggested delay, and if the new delay
	 * expires later, the TimeOuter is rescheduled to the new delay.
	 * If no delay is currently scheduled, the delay is scheduled.
	 * The specified delay is given in milliseconds, and is relative to the current
	 * time, thus present time+delay is possibly scheduled.
	 * @param delay in milliseconds
	 */
	public void pushback(int delay) {
		_pushback(System.nanoTime()+delay*F_MS);
	}
	
	/**
	 * This is an efficient method to pushback the timeout of the TimeOuter.
	 * The current delay is compared to the suggested delay, and if the new delay
	 * expires later, the TimeOuter is rescheduled to the new delay.
	 * If no delay is currently scheduled, the delay is scheduled.
	 * The specified delay is given in nanoseconds, and is relative to the current
	 * time, thus present time+delay is possibly scheduled.
	 * @param delay in nanoseconds
	 */
	public void pushbackNanos(long delay) {
		_pushback(System.nanoTime()+delay);
	}
	
	public synchronized boolean scheduled() {
		return container != null;
	}
	
	public synchronized int scheduledIn() {
		// Integer.MAX_VALUE means not scheduled. Far-future offsets are clamped to MAX_VALUE-1 so
		// they stay distinguishable, and negative values mean overdue.
		if (container == null) return Integer.MAX_VALUE;
		long p=System.nanoTime();
		long offset=(container.when-p)/F_MS;
		if (offset>=Integer.MAX_VALUE) return Integer.MAX_VALUE-1;
		if (offset<Integer.MIN_VALUE) return Integer.MIN_VALUE;
		return (int)offset;
	}
	
	public synchronized long scheduledInNanos() {
		if (container == null) return Long.MAX_VALUE;
		long p=System.nanoTime();
		long offset=container.when-p;
		return offset;
	}
	
	public synchronized void cancel() {
		periodic=0;
		autoreschedule=0;
		precision=0;
		_reschedule(null);
	}
	
	public synchronized void stopPeriodic() {
		periodic=0;
	}
	
	public synchronized void stopAutoReschedule() {
		autoreschedule=0;
	}
	
	public synchronized void clear() {
		cancel();
		t_caller=null;
		socket=null;
		datagramsocket=null;
	}
	
	public synchronized String desc() {
		if (datagramsocket != null) return "DatagramSocket";
		if (socket != null) return "Socket";
        if (t_caller != null) return t_caller.getClass().getName();
        return "Thread interrupter";
	}
	
	/**
	 * Every caller holds this object's lock. A null argument means unschedule. A move within the
	 * precision of the current time is ignored, so 0 disables that check. The old container is
	 * always removed before a new one is added, so at most one container per TimeOuter is in the
	 * schedule.
	 */
	protected void _reschedule(Long when) {
		if ((precision != 0) && (when != null) && (container != null) && (Math.abs(when-container.when) <= precision)) return;
		// Cancelling something already unscheduled still clears both repeat modes.
		if (when == null && container == null) {
			periodic=0;
			autoreschedule=0;
			return;
		}
		if (container != null) {
			TimeOuterFactory.schedule.removeFromSchedule(container);
			container=null;
		}
		if (when != null) {
			container=new TimeOuterContainer(this,when);
			TimeOuterFactory.schedule.addToSchedule(container);
		}
	}
	
	private synchronized void _advance(long then) {
		// Moves only to an earlier time, or schedules if nothing is pending.
		if ((container == null) || (then < container.when)) {
			_reschedule(then);
		}
	}
	
	private synchronized void _pushback(long then) {
		// Moves only to a later time, or schedules if nothing is pending.
		if ((container == null) || (then > container.when)) {
			_reschedule(then);
		}
	}
	

	/**
	 * The fire() method should only be called from the TimeOuterFirer.
	 * It will schedule the firing of a thread executing the contents of the TimeOuter (run).
	 */
	void fire() {
		synchronized(this) {
			if (container != null) {
				// Clearing container makes scheduled() false while the firing is pending.
				lastScheduled=container.when;
				container=null;
			}
			if (periodic != 0) {
				// Period steps from the planned time, not the actual firing time, so lateness does
				// not accumulate. With a plan at T and a 100 ms period, the next firing is T+100
				// ms even if this one fired late.
				nextScheduled=lastScheduled+periodic;
			} else {
				nextScheduled=0;
			}
		}
        // Called outside the lock, so the firer does not run while holding this TimeOuter.
        TimeOuterFirer.fire(this);
	}
	
	/**
	 * The run command should only be forked from the TimeOuterFirer class. It
	 * will execute the contents of the TimeOuter (e.g. the timeout call for
	 * socket close commands).
	 */
	public void run() {
        if (socket != null) {
            try {
            	socket.close();
	        } catch (IOException e) { 
	        	// expected
	        }
        }
        if (datagramsocket != null) {
        	try {
        		datagramsocket.close();
        	} catch (Exception e) {
        		// should not throw exception as per JavaDoc
        	}
        }
        if (t_caller != null) {
        	try {
        		// Exceptions are caught here so that the rescheduling below always runs.
        		t_caller.timeout(this);
        	} catch (Exception e) {
        		System.out.println("TimeOuter "+t_name+" caught Exception:");
        		e.printStackTrace();
        	}
        }
        synchronized (this) {
            if (autoreschedule != 0) {
            	long now=System.nanoTime();
            	// Auto-rescheduling counts from the planned time. If that moment has already
            	// passed, the next firing is due immediately.
            	long when=lastScheduled+autoreschedule;
            	if ((when-now) > 0) {
            		_reschedule(when);
            	} else {
            		_reschedule(now);
            	}
            	lastScheduled=0;
            }
            // A cancel() or stopPeriodic() during timeout() zeroes periodic, so no reschedule
            // happens. Otherwise this replaces any schedule set inside timeout().
            if ((periodic != 0) && (nextScheduled != 0)) {
            	_reschedule(nextScheduled);
            	nextScheduled=0;
            }
        }
	}
	
	@Override
	public String toString() {
		return toString(System.nanoTime());
	}
	
	public String toString(long now) {
		// Reads the field once because this method is not synchronized.
		TimeOuterContainer c=container;
		return toString(now,c != null ? c.when : 0);
	}
	
	synchronized String toString(long now,long scheduledAt) {
		String name=t_name;
		if (name == null) name="";
		StringBuilder sb=new StringBuilder(128);
		sb.append('"'); sb.append(name); sb.append('"');
		// Pads the name to 30 characters; longer names get no padding.
		int l=30-name.length();
		if (l<0) l=0;
		sb.append("                              ".substring(0,l));
		if (scheduledAt != 0) {
			sb.append(" (in ");
			// Converts the nanosecond difference to fractional milliseconds.
			sb.append(((double)(scheduledAt-now))/1000000);
			sb.append(" ms)");
		}
		String type;
		if (socket != null) {
			type="socket_closer";
		} else {
			if (datagramsocket != null) {
				type="datagram_socket_closer";
			} else {
				type="timeout_caller";
			}
		}
		sb.append(" type=");
		sb.append(type);
		return sb.toString();
	}
	
	@Override
	public int compareTo(TimeOuter other) {
		if (this == other) return 0;
		if (instanceNumber < other.instanceNumber) return -1;
		if (instanceNumber > other.instanceNumber) return 1;
		return 0;
	}
	
	/**
	 * Global instance counter. Counting starts with 0.
	 */
	final static AtomicInteger instanceCounter=new AtomicInteger();
	
}
