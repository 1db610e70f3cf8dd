/*
 * Provides the same scheduling service as the ArrayList version, but a TreeSet keeps entries
 * ordered by compareTo, so adding and removing are plain set operations. init() starts the daemon
 * timer thread running run(). That thread waits until the first entry's when has passed, takes the
 * entry out and calls fire() on its t after leaving the lock. An entry that compares equal to one
 * already present is not stored, because TreeSet drops duplicates by compareTo.
 */
package de.priritor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** one timeout thread who fires
    if timout time reached.

    TreeSet puts it in ascending order so timer waits for first element.
 */
class TimeOuterScheduleTreeSet implements TimeOuterSchedule,Runnable {

    final static long MAX_WAIT_TIME = 60L*1000*1000*1000; // 60 seconds
    final static int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;

    Thread timer;
    final TreeSet<TimeOuterContainer> schedule = new TreeSet<TimeOuterContainer>();

    public void addToSchedule(TimeOuterContainer c) {
        // raise priority while scheduling
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        synchronized (schedule) {
            schedule.add(c);
            // Identity check: the timer is woken only when c itself became first. If an equal
            // element was already present, c was not added and no notify happens.
            if ((schedule.first() == c))
                schedule.notify(); // wake timer, new first entry
        }
        // and restore thread priority
        t.setPriority(prio);
    }

    public void removeFromSchedule(TimeOuterContainer c) {
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        // drop from nodelist
        synchronized (schedule) {
            schedule.remove(c);
        }
        // restore thread priority
        t.setPriority(prio);
    }

    public List<TimeOuterContainer> getList() {
        Thread t = Thread.currentThread();
        int prio = t.getPriority();
        t.setPriority(PRIORITY_WHILE_SCHEDULING);
        ArrayList<TimeOuterContainer> al;
        synchronized(schedule) {
            al = new ArrayList<TimeOuterContainer>(schedule.size());
            al.addAll(schedule);
        }
        // restore thread priority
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
        timer.setName("TimeOuterScheduleTreeSet");
        timer.setPriority(Thread.MAX_PRIORITY);
        timer.setDaemon(true);
        timer.start();
    }

    public void run() {
        for (;;) {
            // sleep
            TimeOuterContainer c;
            synchronized(schedule) {
                for (;;) {
                    // nach alarm schauen
                    long waitTime = MAX_WAIT_TIME;
                    if (schedule.size() > 0) {
                        long desiredWaitTime = schedule.first().when - System.nanoTime();
                        // A far-off head still caps the wait at MAX_WAIT_TIME. An overdue head
                        // gives a zero or negative value, which skips the wait entirely.
                        if (desiredWaitTime < waitTime) {
                            waitTime = desiredWaitTime;
                        }
                    }
                    if (waitTime > 0) {
                        try {
                            // Split into milliseconds and leftover nanoseconds, e.g. 1,500,000 ns
                            // becomes wait(1, 500000).
                            schedule.wait(waitTime / 1000000, (int) (waitTime % 1000000));
                        } catch (InterruptedException e) {
                            // noted, ignored
                        }
                    }
                    if (schedule.size() > 0) {
                        // After each wake-up the head is pulled out and, if not yet due, added
                        // back, so an early wake-up costs one remove and one insert.
                        c = schedule.pollFirst();
                        long when = c.when;
                        if (when <= System.nanoTime())
                            break; // fire this one
                        // else napping
                        // put back
                        schedule.add(c);
                    }
                }
            }
            // Fired after the lock is released, so the fired task never holds up scheduling calls.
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
