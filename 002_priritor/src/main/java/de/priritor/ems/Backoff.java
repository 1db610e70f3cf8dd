/*
 * Throttles repeated attempts: each backoff() call counts one attempt in a time window, and once
 * backoff_after attempts arrive before the window lapses, the caller is blocked until a deadline
 * that grows with each further attempt. calc_backoff, synchronized on the instance, computes the
 * deadline; backoff() waits on the waiter monitor until it passes, the thread is interrupted, or
 * cancel() wakes it. cloneThis makes an instance with the same settings and empty state.
 */
package de.priritor.ems;

public class Backoff {

	static final int MAXIMUM_BACKOFF = 1 * 60 * 1000;
	
	final int backoff_after;
	final int backoff_initial;
	final double backoff_factor;
	final int backoff_add;
	final int backoff_atmost;
	final boolean isClone;
	int counter;
	int last_backoff;
	long when_to_clear;
	boolean cancelled;
	final Object waiter;

	public Backoff(int _backoff_after, int _backoff_initial, double _backoff_factor, int _backoff_add, int _backoff_atmost)
	{
		this(_backoff_after, _backoff_initial, _backoff_factor, _backoff_add, _backoff_atmost, false);
	}

	Backoff(int _backoff_after, int _backoff_initial, double _backoff_factor, int _backoff_add, int _backoff_atmost, boolean _is_clone)
	{
		backoff_after = _backoff_after;
		backoff_initial = _backoff_initial;
		backoff_factor = _backoff_factor;
		backoff_add = _backoff_add;

		if (_backoff_atmost > MAXIMUM_BACKOFF)
			_backoff_atmost = MAXIMUM_BACKOFF;
		
		// The cap was clamped to 60000 ms above; a cap of 0 passes unchanged and means no cap in
		// calc_backoff.
		backoff_atmost = _backoff_atmost;

		isClone = _is_clone;

		waiter = new Object();
	}

	public Backoff cloneThis()
	{
		Backoff n = new Backoff(backoff_after, backoff_initial, backoff_factor, backoff_add, backoff_atmost, true);

		return n;
	}

	public boolean isClone()
	{
		return isClone;
	}

	synchronized void clear()
	{
		counter = 0;
		last_backoff = 0;
		when_to_clear = 0;
	}

	public void backoff()
	{
		long delay_until = calc_backoff();
		if (delay_until == 0)
			return;

		boolean interrupted = false;
		long now = System.currentTimeMillis();
		
		// Loops because wait can return before the deadline; an interrupt or cancel ends the wait
		// early.
		while (!interrupted && !cancelled && delay_until - now > 0)
		{
			long sleep = delay_until - now;

			synchronized(waiter)
			{
				try
				{
					waiter.wait(sleep);
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
			
			now = System.currentTimeMillis();
		}
	}

	/**
	 * The flag is set under the instance lock so only the first call notifies; notifyAll wakes a
	 * caller blocked in backoff, whose loop then exits on cancelled.
	 */
	public void cancel()
	{
		synchronized (this)
		{
			if (cancelled)
				return;
			cancelled = true;
		}
		synchronized (waiter)
		{
			waiter.notifyAll();
		}
	}

	synchronized long calc_backoff()
	{
		long now = System.currentTimeMillis();
		long delay_until = now;

		// A lapsed window (when_to_clear in the past) resets the count; a window still open moves
		// the returned deadline to when_to_clear.
		if (when_to_clear <= now)
		{
			if (when_to_clear != 0)
				clear();
		}
		else delay_until = when_to_clear;

		counter++;

		if (counter < backoff_after)
		{
			when_to_clear = now + backoff_initial;
			return 0;
		}

		// Example with after=3, initial=1000, factor=2, add=0: calls 1 and 2 return 0 and open a
		// 1000 ms window; call 3 inside it returns the window end and extends it by 1000, call 4
		// by 2000, call 5 by 4000, until the cap applies.
		if (counter == backoff_after)
			last_backoff = backoff_initial;
		else
			last_backoff = (int)((double)last_backoff * backoff_factor) + backoff_add;

		if (backoff_atmost != 0 && last_backoff > backoff_atmost)
			last_backoff = backoff_atmost;

		if (when_to_clear == 0)
			when_to_clear = now + last_backoff;
		else
			when_to_clear += last_backoff;

		return delay_until;
	}
}
