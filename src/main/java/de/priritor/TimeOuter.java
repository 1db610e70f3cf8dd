package de.priritor;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * class for managing asynchronous timeouts
 * 
 * call sequence doFire() - _doFire_1()
 * autoReschedule() - _reschedule()
 */
public class TimeOuter implements Runq_Runnable, Comparable<TimeOuter> {
	static final int INITIAL_SIZE = 512;
	static final int MIN_DELAY = 1; // minimum delay length (msec)
	static final int PRIO_RESCHEDULE = 6;
	static final int PRIO_TIMER = 9; // priority of timer task

	static final boolean DEBUG_CLOCK_SKEW = false; // only for testing

	static Thread timer = null;
	static Barfer barfer;

	// timer table, sorted by whenNext
	static final Object ttlock = new Object();
	/**
	 * Sorted ascending by whenNext; timers with equal times stay in insertion order. Only indexes
	 * below ttsize hold entries.
	 */
	static volatile TimeOuter[] tt;
	static volatile int ttsize; // number of timers

	static volatile Thread correct_time_thread;
	static volatile long correction; // running correction

	static volatile long last_time;
	static final int CORR_SLEEP = 1000; // sampling period of the clock check (msec)
	static final int CORR_DELTA = 100; // maximum deviation between two samples

	static volatile boolean stop;

	Thread t_owner; // associated thread to interrupt
	TimeOutable t_caller;
	Socket socket;
	DatagramSocket datagramsocket;
	String t_name = ""; // for debugging
	/**
	 * Milliseconds; 0 disables the skip.
	 */
	int precision; // reschedules rounding to the current time are skipped

	volatile long whenNext; // next event, 0 if not scheduled
	/**
	 * Time of the last firing. It is the base for the next periodic or autoreschedule time, so
	 * handling delays do not add up.
	 */
	volatile long oldWhenNext;
	/**
	 * Next periodic time, computed in _fire_1 before the callback runs.
	 */
	volatile long newWhenNext;
	volatile boolean firing;
	volatile boolean on_array;
	int periodic;
	int autoreschedule;

	String runq_name;

	static final AtomicInteger instanceCounter = new AtomicInteger();
	final int instanceNumber = instanceCounter.getAndIncrement(); // creation order

	/**
	 * named TimeOuter without anything to time out (as made by TimeOuterFactory)
	 */
	public TimeOuter(String _name) {
		t_name = _name != null ? _name : "";
		runq_name = _name != null ? "TO " + _name : null;
		init();
	}

	/**
	 * timeout on caller, for a TimeOuter made by TimeOuterFactory. Variable arity, so that
	 * TimeOuter.init(x) with an x that is Barfer and TimeOutable (EMS) still means init(Barfer).
	 */
	public synchronized void init(TimeOutable... _caller) {
		t_caller = _caller[0];
	}

	/**
	 * simple TimeOuter object which closes a socket upon time out
	 * 
	 * @param _s
	 *            Socket which is closed in case of a time out
	 */
	public TimeOuter(Socket _s) {
		this(null, null, _s, null);
	}

	/**
	 * TimeOuter with name which closes a socket upon time out
	 * 
	 * @param _s
	 *            Socket which is closed in case of a time out
	 * @param _name
	 *            name of this TimeOuter, used in the list of TimeOuters
	 */
	public TimeOuter(Socket _s, String _name) {
		this(null, null, _s, _name);
	}

	/**
	 * close a DatagramSocket upon timeout
	 * 
	 * @param _ds
	 *            the DatagramSocket to close
	 */
	public TimeOuter(DatagramSocket _ds) {
		this(_ds, null);
	}

	/**
	 * close a DatagramSocket upon timeout
	 * 
	 * @param _ds
	 *            the DatagramSocket to close
	 * @param _name
	 *            name of this TimeOuter, used in the list of TimeOuters
	 */
	public TimeOuter(DatagramSocket _ds, String _name) {
		if (_ds == null) {
			throw new IllegalArgumentException("datagram socket is null");
		}
		datagramsocket = _ds;
		if (_name != null) {
			t_name = _name;
			runq_name = "TO " + _name;
		} else {
			t_name = "";
			runq_name = null;
		}
	}

	/**
	 * timeout interrupts this thread
	 */
	public TimeOuter(Thread _owner) {
		this(_owner, null);
	}

	/**
	 * timeout on caller (must implement TimeOutable)
	 */
	public TimeOuter(TimeOutable _caller) {
		this(null, _caller);
	}

	/**
	 * timeout on caller (must implement TimeOutable) with name
	 * 
	 * @param _name
	 *            name of this TimeOuter, for debugging
	 */
	public TimeOuter(TimeOutable _caller, String _name) {
		this(null, _caller, _name);
	}

	/**
	 * timeout interrupts this thread and calls the callback
	 */
	public TimeOuter(Thread _owner, TimeOutable _caller) {
		this(_owner, _caller, null);
	}

	/**
	 * timeout interrupts this thread and calls the callback, with name
	 * 
	 * @param _name
	 *            name of this TimeOuter, for debugging
	 */
	public TimeOuter(Thread _owner, TimeOutable _caller, String _name) {
		this(_owner, _caller, null, _name);
	}

	/**
	 * timeout on this thread and/or this TimeOutable and/or closing this socket
	 */
	public TimeOuter(Thread _owner, TimeOutable _caller, Socket _s, String _name) {
		// A timer with nothing to interrupt, call or close is rejected.
		if (_owner == null && _caller == null && _s == null) {
			throw new IllegalArgumentException(
					"need at least one non-null argument");
		}
		t_owner = _owner;
		t_caller = _caller;
		socket = _s;
		if (_name != null) {
			t_name = _name;
			runq_name = "TO " + _name;
		} else {
			t_name = "";
			runq_name = null;
		}
	}

	/**
	 * initializes the static part (timer table and timer thread); must be
	 * called before timers are used
	 */

	public static void init() {
		synchronized (TimeOuter.class) {
			// Repeated calls return here, so the table and thread are created once.
			if (tt != null)
				return; // check if an other instance did the init already

			ttsize = 0;
			tt = new TimeOuter[INITIAL_SIZE];

			if (timer == null)
				startTimer();
			TimeOuterFirer.init();
		}
	} // init

	public static void init(Barfer _b) {
		barfer = _b;
		init();
	}

	/** stop thread */
	public static void stop() {
		stop = true;
		if (timer != null)
			timer.interrupt();
	}

	/**
	 * set precision for reschedules: a reschedule whose time, rounded down to
	 * a multiple of the precision, equals the currently scheduled time is
	 * skipped
	 */
	public synchronized void setPrecision(int _prec) {
		precision = _prec;
	}

	/** set as a periodic timer */
	public synchronized void periodic(int _millis) {
		periodic = _millis;
		autoreschedule = 0;
		precision = 0;
		// First firing comes _millis from now; later ones come at exactly oldWhenNext + _millis.
		_reschedule(currentTimeMillis() + _millis);
	}

	/** set as a cyclic autoreschedule timer */
	public synchronized void autoReschedule(int _millis) {
		// Unlike periodic(), the next time is computed only after doFire has run, and it is
		// clamped to now if already past.
		autoreschedule = _millis;
		periodic = 0;
		precision = 0;
		_reschedule(currentTimeMillis() + _millis);
	}

	/**
	 * reschedule to a relative time 'delay' from now
	 * 
	 * @param _delay
	 *            delay in milliseconds from now
	 */
	public synchronized void reschedule(int _delay) {
		_reschedule(currentTimeMillis() + _delay);
	}

	/**
	 * advance (to a relative time 'delay' from now) if not yet scheduled or
	 * scheduled to a later time
	 * 
	 * @param _delay
	 *            delay in milliseconds from now
	 */
	public synchronized void advance(int _delay) {
		long then = currentTimeMillis() + _delay;
		_advance(then);
	}

	/**
	 * advance (to a certain system time) if not yet scheduled or scheduled to
	 * a later time
	 * 
	 * @param _then
	 *            TimeOuter.currentTimeMillis() value of the time where the
	 *            timer has to fire at the latest
	 */
	public synchronized void advance(long _then) {
		_advance(_then);
	}

	public synchronized void _advance(long then) {
		if (whenNext == 0 || then < whenNext)
			_reschedule(then);
	}

	/**
	 * pushback to a relative time 'delay' from now if not yet scheduled or
	 * scheduled at an earlier time
	 * 
	 * @param _delay
	 *            delay in milliseconds from now
	 */
	public synchronized void pushback(int _delay) {
		long then = currentTimeMillis() + _delay;
		_pushback(then);
	}

	/**
	 * pushes back (to a certain system time) if not yet scheduled or scheduled
	 * at an earlier time
	 * 
	 * @param _then
	 *            TimeOuter.currentTimeMillis() value of the time where the
	 *            timer has to fire at the earliest
	 */
	public synchronized void pushback(long _then) {
		// A stored absolute time does not follow later changes of correction, so such calls print
		// a stack trace while correction runs.
		if (correct_time_thread != null && _then != 0) {
			System.out
					.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
			try {
				throw new Exception("stack trace");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_pushback(_then);
	}

	public synchronized void _pushback(long _then) {
		if (whenNext == 0 || _then > whenNext)
			_reschedule(_then);
	}

	static long lastReported = 0L;

	/**
	 * reschedule timer to a certain system time non-relative time.
	 * 
	 * @param next
	 *            TimeOuter.currentTimeMillis() value of the time the timer
	 *            should fire or '0' to cancel the timer
	 */
	public synchronized void reschedule(long next) {
		if (correct_time_thread != null && next != 0) {
			System.out
					.println("DEPRECATED call to TimeOuter.reschedule(long then) with clock skew correction running");
			try {
				throw new Exception("stack trace");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_reschedule(next);
	}

	synchronized void _reschedule(long next) {
		// do not bother to reschedule if the rounded time equals the scheduled one
		if (precision != 0 && next != 0) {
			// Example: precision 1000 and next 12345 give 12000. The call is skipped only if
			// whenNext is exactly 12000, and otherwise the unrounded next is stored.
			long newnext = (next / precision) * precision;
			if (whenNext != 0 && newnext == whenNext)
				return; // same result wanted: exit, no reschedule
		}

		synchronized (ttlock) {
			// special case: just cancel this timer (if cancelled)
			if (next == 0 && whenNext == 0) {
				autoreschedule = 0;
				periodic = 0;
				return;
			}

			// remove the timer from its current place in the table
			if (whenNext != 0) {
				int p1 = 0;
				int p2 = ttsize - 1;
				int pm = 0;

				// first pass: binary search for the scheduled time
				int count = 5000;
				while (--count > 0) {
					// Midpoint taken as an offset from p1, which avoids int overflow of p1+p2.
					pm = ((p2 - p1) >> 1) + p1;
					long w = tt[pm].whenNext;
					if (w > whenNext) {
						p2 = pm - 1;
						if (p2 > p1)
							continue;
					} else if (w < whenNext) {
						p1 = pm + 1;
						if (p1 < p2)
							continue;
					}
					break;
				}

				if (count == 0) {
					System.out
							.println("ASSERTION FAILED! Infinite loop detected while searching for scheduled timer: "
									+ toString());
				}

				// second pass: step to the first entry with that time and
				// look for 'this' among the entries with the same time;
				// if the order has been messed up this may fail
				while (pm > 0 && tt[pm - 1].whenNext >= whenNext)
					pm--;
				while (pm < ttsize && tt[pm].whenNext < whenNext)
					pm++;
				while (pm < ttsize && tt[pm].whenNext == whenNext) {
					if (tt[pm] == this) {
						whenNext = 0;
						_remove(pm);
						break;
					}
					pm++;
				}

				// third pass: linear search over the whole table
				if (whenNext != 0) {
					System.out.println("AIEEE! Division search could not find scheduled timer: "+toString());
					System.out.println("next="+next+"  precision="+precision+"  on_array="+on_array);
					System.out.println("LIST OF TIMERS:");
					int found = -1;
					for (int i = 0; i < ttsize; i++) {
						System.out.println("   "+tt[i].toString());
						if (tt[i] == this)
							found = i;
					}
					if (found >= 0) {
						System.out.println("Found timer by linear search at position "+found+"/"+ttsize
								+", removing");
						// whenNext is cleared before _remove so later code sees the timer as
						// unscheduled.
						whenNext = 0;
						_remove(found);
					} else { // .. nope.
						System.out.println("Linear search could not find the timer either!");
					}

					if (whenNext != 0) {
						System.out
								.println("ASSERTION FAILED! Could not find scheduled timer: "
										+ toString());
					}
				}
			}

			if (next != 0) {
				// find insertion place for timer
				int pm = 0;
				if (ttsize > 0) {
					// shortcut if the new timer is the latest
					if (tt[ttsize - 1].whenNext <= next) {
						pm = ttsize; // looks like the newest...
					} else if (tt[0].whenNext <= next) {
						// use binary search on the array
						int p1 = 0;
						int p2 = ttsize - 1;
						int count = 5000;
						while (--count > 0) {
							pm = ((p2 - p1) >> 1) + p1;
							long w = tt[pm].whenNext;
							if (w > next) {
								p2 = pm - 1;
								if (p2 > p1)
									continue;
							} else if (w < next) {
								p1 = pm + 1;
								if (p1 < p2)
									continue;
							}
							break;
						}

						if (count == 0) {
							System.out
									.println("ASSERTION FAILED! Infinite loop detected while looking for right place to insert timer: "
											+ toString());
						}
					} else {
						pm = 0;
					} // ... or the earliest?

					// now that we have an estimate, try to advance to the
					// accurate position
					while (pm > 0 && tt[pm - 1].whenNext > next)
						pm--;
					while (pm < ttsize && tt[pm].whenNext <= next)
						pm++;
				}

				// Set before _insert so the order check below compares the new time.
				whenNext = next;
				if (  ( (pm<ttsize && tt[pm].whenNext <= whenNext) 
						||
				        (pm>0 && tt[pm-1].whenNext > whenNext) 
				     )
				   ) {
				  System.out.println("ASSERTION FAILED! Wrongly inserted a timer at position "+pm+".");
				}
				_insert(pm);

				// new earliest timer: wake the timer thread
				if (pm == 0)
					timer.interrupt();
			} // if (next!=0)
		} // synchronized
	}

	private void _remove(int pm) {
		if (!on_array) {
			System.out.println("AIEEE! Removing a timer that is not on the array!");
		}
		if (this != tt[pm]) {
			System.out.println("AIEEE! Removing wrong timer from array!");
		}
		if (pm >= ttsize) {
			System.out.println("AIEEE! Removing timer outside array bounds: "+pm+"/"+ttsize); 
		}
		if (pm < ttsize - 1) {
			// Shifts later entries left by one to keep the table packed and sorted.
			System.arraycopy(tt, pm + 1, tt, pm, ttsize - pm - 1);
		}
		ttsize--;
		// Clears the freed slot so the table does not keep the timer reachable.
		tt[ttsize] = null;
		on_array = false;
	}

	private void _insert(int pm) {
		if (on_array) {
			System.out.println("AIEEE! Inserting a timer that is already on the array!");
		}
		if (tt.length == ttsize) {
			// Capacity doubles, for example 512 to 1024; ttsize is unchanged.
			TimeOuter[] ntt = new TimeOuter[tt.length * 2];
			System.arraycopy(tt, 0, ntt, 0, ttsize);
			tt = ntt;
		}
		if (pm < ttsize) {
			System.arraycopy(tt, pm, tt, pm + 1, ttsize - pm);
		}
		tt[pm] = this;
		ttsize++;
		on_array = true;
	}

	/**
	 * is the thread scheduled?
	 * 
	 * @return true if yes
	 */
	public synchronized boolean scheduled() {
		return whenNext != 0;
	}

	/**
	 * if the timer is scheduled, return the number of milliseconds to go. if
	 * the timer is not scheduled, it returns 'very long'
	 * 
	 * @return number of milliseconds left before the event. Could be negative if
	 *         a minor skew of system time occurs
	 */
	public synchronized int scheduledIn() {
		if (whenNext == 0)
			return Integer.MAX_VALUE;
		// The cast keeps only the low 32 bits. Times more than Integer.MAX_VALUE ms (about 24.8
		// days) ahead do not fit.
		return (int) (whenNext - currentTimeMillis());
	}

	/**
	 * if the timer is scheduled, return the time (in TimeOuter.currentTimeMillis()
	 * semantics) when the timer will be fired. If the timer is not scheduled,
	 * it returns '0', which must not be confused with '01-01-1970 01:00:00'
	 * 
	 * @return the time when the event will be fired
	 */
	public synchronized long scheduledAt() {
		return whenNext;
	}

	/**
	 * cancel timeout or periodic timeouts
	 */
	public synchronized void cancel() {
		autoreschedule = 0;
		periodic = 0;
		precision = 0;
		_reschedule(0);
	}

	/** stop further periodic timeouts */
	public synchronized void stopPeriodic() {
		periodic = 0;
	}

	/** stop further automatic reschedules */
	public synchronized void stopAutoReschedule() {
		autoreschedule = 0;
	}

	private synchronized void _fire_1() {
		// The owner is interrupted at once on the firing thread, before any socket close or
		// callback.
		if (t_owner != null)
			t_owner.interrupt();
		if (periodic != 0)
			newWhenNext = oldWhenNext + periodic;
	}

	private synchronized void _fire_2() {
		if (autoreschedule != 0)
			do_autoreschedule();
		if (periodic != 0 && newWhenNext != 0)
			_reschedule(newWhenNext);
	}

	void fire() {
		_fire_1();

		// With only an owner to interrupt, the work ends here; otherwise TimeOuterFirer takes over
		// and doFire runs later.
		if (t_caller == null && socket == null && datagramsocket==null) {
			_fire_2();
		} else {
			TimeOuterFirer.fire(this);
		}
	}

	public void doFire() {
		if (socket != null)
			try {
				// Close failures are ignored, so one failing socket does not stop the callback or
				// the reschedule.
				socket.close();
			} catch (Exception e) {
			}
		if (datagramsocket != null)
		  try {
        datagramsocket.close();
      } catch (Exception e) {
      }
		if (t_caller != null) {
			try {
				t_caller.timeout(this);
			} catch (Exception e) {
				System.out.println("TimeOuter " + t_name
						+ " caught Exception:");
				e.printStackTrace();
			}
		}
		// Runs after the callback, so cancel() or stopPeriodic() called from inside the callback
		// prevents the reschedule.
		_doFire_1();
	}

	private synchronized void _doFire_1() {
		if (autoreschedule != 0)
			do_autoreschedule();
		if (periodic != 0 && newWhenNext != 0)
			_reschedule(newWhenNext);
	}

	private void do_autoreschedule() {
		long when = oldWhenNext + autoreschedule;
		// take care to insert it to a time that is currently in the future
		// this may happen when the clock is corrected back in time
		long now = currentTimeMillis();
		// Example: oldWhenNext 10000, autoreschedule 500 and now 11000 give a reschedule at 11000.
		// The timer fires at once instead of catching up on the missed intervals.
		if (when - now > 0)
			_reschedule(when);
		else
			_reschedule(now);
	}

	private static void timerProcess() {
		TimeOuter t;
		long delay = 60000L;

		while (!stop) {
			delay = 60000L; // 1 minute

			synchronized (ttlock) {
				if (ttsize > 0) {
					delay = tt[0].whenNext - currentTimeMillis();
					// Clamped to 1..60000 ms. An idle table still wakes every minute to check
					// stop, and an overdue head costs a 1 ms sleep.
					if (delay < 1)
						delay = 1;
					if (delay > 60000L) {
						delay = 60000L;
					}
				}
			}

			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException _e) {
					;
				}
			}

			t = null;
			synchronized (ttlock) {
				if (ttsize == 0)
					continue;
				t = tt[0];
				// Only the head is taken per loop pass; further due timers follow on the next
				// passes.
				if (t.whenNext <= currentTimeMillis()) {
					// Saved before whenNext is cleared, because periodic and autoreschedule count
					// from it.
					t.oldWhenNext = t.whenNext;
					t.whenNext = 0; // timer is dead, _reschedule can be done
									// anyway
					// make sure we move the first element only:
					t._remove(0);
				} else {
					t = null;
				}
			}
			// fire() may call _reschedule, which takes the instance lock and then ttlock. Calling
			// it while holding ttlock would reverse that lock order.
			if (t != null)
				t.fire();
		} // while (!stop)
	}

	/**
	 * starts the timer thread, which sleeps until the earliest timer is due
	 * and fires it.
	 */
	static void startTimer() {
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					timerProcess();
				} catch (Exception e) {
					if (barfer != null)
						barfer.barf("TimeOuter.timerProcess", e);
					else
						e.printStackTrace();
				}
			}
		});
		TimeOuter.timer.setName("TimeOuter");
		// A daemon thread, so pending timers do not keep the JVM alive.
		TimeOuter.timer.setDaemon(true);
		TimeOuter.timer.setPriority(PRIO_TIMER);
		TimeOuter.timer.start();
	}

	/**
	 * return description of this object (for logging)
	 * 
	 * @return the description
	 */
	public String toString() {
		String name = t_name;
		if (name == null)
			name = "";

		long wn = whenNext;
		StringBuilder sb = new StringBuilder(128);
		sb.append('\"');
		sb.append(name);
		sb.append('\"');

		// pad name
		int l = 30 - name.length();
		if (l < 0)
			l = 0;
		sb.append("                              ".substring(0, l));
		sb.append(" whenNext=");
		sb.append(wn);
		if (wn != 0) {
			sb.append(" (in ");
			sb.append(wn - currentTimeMillis());
			sb.append(" ms)");
		}
		String type = null;
		if (t_owner != null) {
			type = "owner_interrupter";
		} else if (socket != null) {
			type = "socket_closer";
		} else if (datagramsocket!=null) {
      type= "datagram_socket_closer";
		} else {
			type = "timeout_caller";
		}
		sb.append(" type=");
		sb.append(type);

		return sb.toString();
	}

	/**
	 * description with the time left from now to when (System.nanoTime() units, as
	 * TimeOuterContainer holds them)
	 */
	String toString(long now, long when) {
		StringBuilder sb = new StringBuilder(128);
		sb.append('"').append(t_name).append('"');
		if (when != 0)
			sb.append(" (in ").append((when - now) / 1000000.0).append(" ms)");
		sb.append(" type=").append(desc());
		return sb.toString();
	}

	/** orders TimeOuters by creation */
	@Override
	public int compareTo(TimeOuter other) {
		return Integer.compare(instanceNumber, other.instanceNumber);
	}

	/** list all current TimeOuters */
	public static String listTimeOuters() {
		Map<String, Integer> stat = new TreeMap<>();
		StringBuilder sb = new StringBuilder(65536);
		sb.append("Timer Task: ").append(timer.toString()).append("\r\n");
		TimeOuter t;

		int total;
		synchronized (ttlock) {
			total = ttsize;
			currentTimeMillis();
			for (int i = 0; i < ttsize; i++) {
				t = tt[i];
				sb.append("   ");
				sb.append(t.toString());
				sb.append("\r\n");
				Integer cnt = stat.get(t.t_name);
				if (cnt == null)
					cnt = new Integer(1);
				else
					cnt = new Integer(cnt.intValue() + 1);
				stat.put(t.t_name, cnt);
			}
		}

		sb.append("\r\nStatistics:\r\n");
		for (Iterator i = stat.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			sb.append(' ');
			sb.append(Misc.numberformatter(((Integer) e.getValue()).intValue(),
					4));
			sb.append(' ');
			sb.append(e.getKey());
			sb.append("\r\n");
		}
		sb.append("----------\r\nTotal: ");
		sb.append(total);
		sb.append("\r\n");
		return (sb.toString());
	}

	/**
	 * @return status of timer task (number of tasks in queue)
	 */
	public static String status() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("TIMEOUTER status: ");
		// Read without ttlock; the volatile value may already be out of date.
		sb.append(ttsize);
		sb.append(" tasks");
		return sb.toString();
	}

	public static long currentTimeMillis() {
		// All scheduling uses this corrected clock, so a system clock jump absorbed into
		// correction does not shift due times.
		return System.currentTimeMillis() + correction;
	}

	public static long currentTimeCorrection() {
		return correction;
	}

	/**
	 * run a thread which corrects the time if a time drift is detected. use
	 * restricted to systems which do not have a proper time service yet
	 */
	public static synchronized void correctTime() {
		if (correct_time_thread != null)
			return;

		correct_time_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					_correctTime();
				} catch (Exception e) {
					if (barfer != null)
						barfer.barf("TimeOuter.correctTime", e);
					else
						e.printStackTrace();
				}
			}
		});
		correct_time_thread.setPriority(Thread.MAX_PRIORITY);
		correct_time_thread.setName("TimeOuter correctTime");
		correct_time_thread.setDaemon(true);
		correct_time_thread.start();
	}

	public static synchronized void stopCorrectingTime() {
		// because we're synchronized, the caller can know if the referenced
		// thread is still alive when the synch statement is executed
		Thread ctt = correct_time_thread;
		if (ctt != null) {
			correct_time_thread = null;
			ctt.interrupt();
		}
	}

	private static void _correctTime() {
		last_time = System.currentTimeMillis();
		// Runs only while this thread is still the registered one; stopCorrectingTime clears the
		// field before interrupting.
		while (correct_time_thread == Thread.currentThread()) {
			// normal case
			try {
				Thread.sleep(CORR_SLEEP);
			} catch (InterruptedException e) {
				if (correct_time_thread == null)
					return;
				// The sleep was cut short, so the interval is measured again from now.
				last_time = System.currentTimeMillis();
				continue;
			}

			// if the system clock jumped, compensate the jump
			long this_time = System.currentTimeMillis();
			// A normal one-second sleep measures 900 to 1100 ms. Example: a forward jump of 5000
			// ms measures 6000, so diff is 5000 and correction drops by 5000.
			if ((this_time - last_time < (CORR_SLEEP - CORR_DELTA))
					|| (this_time - last_time > (CORR_SLEEP + CORR_DELTA))) {
				long diff = (this_time - last_time) - CORR_SLEEP;
				correction -= diff;
				// Due times have moved on the corrected clock, so the timer thread recomputes its
				// sleep.
				timer.interrupt();
			}
			last_time = this_time;
		}
	}

	/**
	 * set all private fields of this timer to null to allow faster garbage
	 * collection
	 */
	public synchronized void clear() {
		cancel();
		t_owner = null;
		t_caller = null;
		socket = null;
		datagramsocket=null;
	}

	// Runq_Runnable interface

	public void runq_run(int _prio) {
		// The priority argument is not used.
		doFire();
	}

	public void runq_setName(String _name) {
		runq_name = _name;
	}

	public String runq_getName() {
		return runq_name;
	}
	
	public String desc() {
	  if (datagramsocket!=null) {
	    return "DatagramSocket";
	  } else if (socket!=null) {
	    return "Socket";
	  } else if (t_caller!=null) {
	    return t_caller.getClass().getName();
	  } else {
	    return "Thread interrupter";
	  }
	}


}
