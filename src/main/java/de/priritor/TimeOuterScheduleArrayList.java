/*
 * Keeps pending TimeOuterContainer entries in an ArrayList ordered by compareTo, using binary
 * search both to insert and to find an entry to remove. init() starts a daemon timer thread
 * running run(). That thread waits on the schedule monitor until the head's when, a
 * System.nanoTime value, has passed, then removes the head and calls fire() on its t outside the
 * lock. Adding a new head notifies the timer so it recomputes its wait. Nothing is fired until
 * init() has been called.
 */
package de.priritor;

import java.util.ArrayList;

/** one timeout thread who fires
    if timout time reached.
    The schedule is kept sorted in an ArrayList, inserting by binary search.
 */
class TimeOuterScheduleArrayList implements TimeOuterSchedule,Runnable {

    /**
     * Wait used when the schedule is empty, in nanoseconds like the when values.
     */
    final static long MAX_WAIT_TIME = 60L*1000*1000*1000; // 60 seconds
    final static int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;
    final static boolean WORKAROUND_FAILING_BINARY_SEARCH = false;

    Thread timer;
    final ArrayList<TimeOuterContainer> schedule = new ArrayList<TimeOuterContainer>();

    public void addToSchedule(TimeOuterContainer c) {
        // raise priority while scheduling
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        // the timer is notified only if the new entry is at position 0
        synchronized (schedule) {
            int pos = _findPos(c);
            int schedule_size = schedule.size();
            // Guard: if pos is the last index yet c sorts after the element there, pos moves one
            // step so c is appended instead.
            if (pos == schedule_size-1) {
                if (c.compareTo(schedule.get(schedule_size-1)) > 0) {
                    pos++;
                }
            }
            // sanity checks
            if ((pos > 0) && (schedule.get(pos-1).when > c.when))
                System.out.println("AIEEE 1");
            if (    (pos < schedule_size)
                 && (schedule.get(schedule_size-1).when < c.when))
                System.out.println("AIEEE 2");
            // The checks above only print a message; the insert happens regardless.
            schedule.add(pos, c);
            // Only a new head changes how long the timer must wait, so inserts further back leave
            // it sleeping.
            if (pos == 0)
                schedule.notify(); // wake timer, new first entry
        }
        // and restore thread priority
        t.setPriority(prio);
    }

    public void removeFromSchedule(TimeOuterContainer c) {
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        try {
            synchronized (schedule) {
                int schedule_size = schedule.size();
                int pos = _findPos(c);
                // Removal needs the element at the search position to equals c; a c that is not in
                // the schedule is silently ignored.
                if (pos < schedule_size && c.equals(schedule.get(pos))) {
                    schedule.remove(pos);
                    return;
                }
            } // synchronized schedule
        } finally {
            // restore thread priority
            t.setPriority(prio);
        }
    }

    /**
     * Binary search on compareTo that returns the index of an element comparing equal, or else the
     * insertion point lo. Example: with three elements and c sorting between the second and third,
     * mid 1 gives cmp>0 so lo becomes 2, mid 2 gives cmp<0 so hi becomes 1, and 2 is returned.
     */
    int _findPos(TimeOuterContainer c) {
        // binary search for exactly this position
        int mid = 0;
        int lo = 0;
        int hi = schedule.size()-1;
        while (lo <= hi) {
            mid = lo + (hi - lo) / 2;
            int cmp = c.compareTo(schedule.get(mid));
            if (cmp < 0) // mid > c
                hi = mid-1;
            else if (cmp > 0) // mid < c
                lo = mid+1;
            else
                return mid;
        }
        return lo;
    }

    /**
     * Returns a copy taken under the lock, so the caller can iterate it while the timer and other
     * callers keep changing the schedule.
     */
    public ArrayList<TimeOuterContainer> getList() {
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        ArrayList<TimeOuterContainer> al;
        synchronized(schedule) {
            al = new ArrayList<TimeOuterContainer>(schedule);
        }
        // and restore thread priority
        t.setPriority(prio);
        return al;
    }

    public int size() {
        synchronized (schedule) {
            return schedule.size();
        }
    }

    public void init() {
        timer = new Thread(this);
        timer.setName("TimeOuterScheduleArrayList");
        timer.setPriority(Thread.MAX_PRIORITY);
        timer.setDaemon(true);
        timer.start();
    }

    public void run() {
        for (;;) {
            // sleep
            TimeOuterContainer c = null;
            synchronized(schedule) {
                // Every wake-up, whether notify, timeout or interrupt, loops back and recomputes
                // the wait from the current head; the head is taken only once its time is no
                // longer in the future.
                while (c == null) {
                    // nach alarm schauen
                    long waitTime;
                    if (schedule.size() > 0)
                        waitTime = schedule.get(0).when - System.nanoTime();
                    else
                        waitTime = MAX_WAIT_TIME;
                    if (waitTime > 0) {
                        try {
                            // The nanosecond wait is split into milliseconds plus leftover
                            // nanoseconds, e.g. 2,500,000 ns becomes wait(2, 500000).
                            schedule.wait(waitTime / 1000000, (int) (waitTime % 1000000));
                            continue;
                        } catch (InterruptedException e) {
                            // noted, ignored
                            continue;
                        }
                    }
                    if (schedule.size() > 0) {
                        TimeOuterContainer cc = schedule.get(0);
                        long when = cc.when;
                        if (when <= System.nanoTime())
                            c = schedule.remove(0);
                        // else napping
                    }
                } // while c==null
            }
            // Fired after the lock is released, so a slow fire() does not block adders and
            // removers.
            c.t.fire();
        }
    }

    public String status() {
        StringBuilder sb = new StringBuilder("TIMEOUTER status: ");
        sb.append(schedule.size());
        sb.append(" tasks");
        return sb.toString();
    }
}
