package de.priritor.ems;

import java.util.HashSet;
import java.util.Iterator;

/**
 * implements a backoff timer. 
 *
 */

public class Backoff {

	/**
	 * Upper cap for any single delay. The constructor clamps backoff_atmost to this value. A
	 * backoff_atmost of 0 passes through unchanged and disables the cap in calc_backoff().
	 */
	final static int MAXIMUM_BACKOFF = 60000;

	int backoff_after;
	int backoff_initial;
	double backoff_factor;
	int backoff_add;
	int backoff_atmost;
	public volatile int counter;
	volatile int last_backoff;
	volatile long when_to_clear;
	volatile boolean cancelled;
	boolean isClone;
	HashSet<Thread> threads;
	
	/**
	 * Creates a new backoff timer
	 * @param _backoff_after calls after this number should delay
	 * @param _backoff_initial ms to delay initially
	 * @param _backoff_factor exponential factor (_x*backoff_factor+backoff_add)
	 * @param _backoff_add additive factor (_x*backoff_factor+backoff_add)
	 * @param backoff_atmost Limit delays to what many ms?
	 * */
	public Backoff(int _backoff_after, int _backoff_initial, double _backoff_factor, int _backoff_add, int backoff_atmost) {
		backoff_after = _backoff_after;
		backoff_initial = _backoff_initial;
		backoff_factor = _backoff_factor;
		backoff_add = _backoff_add;
		this.backoff_atmost = backoff_atmost;
		if (this.backoff_atmost > MAXIMUM_BACKOFF) 
			this.backoff_atmost = MAXIMUM_BACKOFF;
		threads = new HashSet<Thread>();
	}
	
	/**
	 * (re-)starts the backoff, resets counter
	 * */
	public void start() {
		clear();
	}
	
	/**
	 * returns a new Backoff object with identical parameters...
	 * It has a counter of 0;
	 * */
	public Backoff cloneThis() {
		Backoff n = new Backoff(backoff_after, backoff_initial, backoff_factor, backoff_add, backoff_atmost);
		n.start();
		n.isClone = true;
		return n;
	}
	
	/**
	 * means this was generated with cloneThis()
	 * */
	public boolean isClone() {
		return isClone;
	}
	
	/**
	 * Reset the backoff timer
	 * */
	void clear() {
		counter = 0;
		last_backoff = 0;
		when_to_clear = 0;
	}
	
	/**
	 * Delay (if necessary) until next call is allowed
	 * @return true, if we did not wait to backoff period completely because we were interrupted
	 * */
	public boolean backoff() {
		long delay_until = calc_backoff();
		boolean interrupted = false;
		if (delay_until == 0)
			return interrupted;
		long now = System.currentTimeMillis();
		// Stops on interrupt, on cancel() or once the deadline passes. The clock is read again
		// after each sleep because the sleep may end early.
		while((!interrupted) && (!cancelled) && ((delay_until-now) > 0)) {
			long sleep = delay_until-now;
			try {
				synchronized(threads) {
					threads.add(Thread.currentThread());
				}
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			// cancel() sets threads to null. Synchronizing on null throws NullPointerException,
			// which is swallowed here.
			try {
				synchronized(threads) {
					threads.remove(Thread.currentThread());
				}
			} catch (NullPointerException npe) {
				// it's ok
			}
			now = System.currentTimeMillis();
		}
		return interrupted;
	}
	
	/** 
	 * Instructs the Backoff to Call it a day
	 */
	public void cancel() {
		if (cancelled) {
			return;
		}
		
		cancelled = true;
		
		synchronized(threads) {
			Iterator i = threads.iterator();
			while (i.hasNext()) {
				Thread t = (Thread)i.next();
				t.interrupt();
			}
			// After this, cancelled stays true and the early return above keeps this block from
			// running twice.
			threads = null;
		}
	}
	
	/**
	 * Increases counter and returns time to delay until
	 * */
	synchronized long calc_backoff() {
		long now = System.currentTimeMillis();
		long delay_until = now;
		
		// A deadline that has already passed means the caller was quiet long enough, so the
		// counter starts again from zero.
		if (when_to_clear <= now) {
			// clear if there was a timer
			if (when_to_clear != 0) {
				clear();
			}
		} else {
			delay_until = when_to_clear;
		}
		
		counter++;
		
		// The first backoff_after-1 calls never wait. Each one still moves when_to_clear to
		// now+backoff_initial, so any pause that long resets the count.
		if (counter < backoff_after) {
			when_to_clear = now + backoff_initial;
			return 0;
		}

		if (counter==backoff_after) {
			last_backoff = backoff_initial;
		} else {
			// Example with initial 1000, factor 2.0, add 500: delays are 1000, 2500, 5500, then
			// capped at backoff_atmost.
			last_backoff = (int)(last_backoff * backoff_factor)+backoff_add;
		}
		
		if (backoff_atmost != 0) {
			if (last_backoff > backoff_atmost) {
				last_backoff = backoff_atmost;
			}
		}
		
		if (when_to_clear == 0) {
			when_to_clear = now + last_backoff; 
		} else {
			// Delays stack onto the pending deadline, so the caller after this one waits until the
			// sum has elapsed.
			when_to_clear += last_backoff;
		}

		return delay_until;
	}
}
