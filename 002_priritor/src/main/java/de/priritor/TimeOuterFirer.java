/*
 * Wraps each fired task in an instance with a hex id and hands it to one static
 * ThreadPoolExecutor. While the task runs, the instance sits in the running map, which is what the
 * listing, interrupt and stack-trace methods look up. A task the pool refuses is appended to the
 * backlog and the caller gets false. The daemon thread from the static block then resubmits
 * backlog entries one per loop pass, re-queuing any that are refused again. The init overloads
 * only retune the pool that already exists, so fire works without them, using the cached-pool
 * settings; when doStats is on, fire also counts each call under a key built by doStatistics.
 */
package de.priritor;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs {@link Runq_Runnable} tasks on a shared thread pool instead of
 creating a new thread for every task. Tasks rejected by the pool are kept
 in a backlog and handed to the pool again by a daemon thread.
 */
public class TimeOuterFirer implements Runnable {

    /**
     * Core size given to the pool by init(); with DEFAULT_ALLOW_CORE_THREAD_TIMEOUT true, even
     * idle core threads end after the keep-alive.
     */
    final public static int DEFAULT_CORE_POOL_SIZE = 20;

    final public static int DEFAULT_MAX_POOL_SIZE = 3000;

    /**
     * Milliseconds, because init passes it with TimeUnit.MILLISECONDS, so 3000 means a thread idle
     * for 3 seconds ends.
     */
    final public static int DEFAULT_EXCESS_KEEPALIVE = 3000;

    final public static boolean DEFAULT_ALLOW_CORE_THREAD_TIMEOUT = true;

    /**
     * Nanoseconds, since showRunning compares it with System.nanoTime differences:
     * 60*1000*1000*1000 ns is 60 seconds.
     */
    public static final long LONGRUNNING = 60L*1000*1000*1000;


    /**
     * A cached pool hands each task straight to a thread, so execute is refused only when no
     * thread is idle and the pool is already at its maximum size, which init and setMaxPoolSize
     * can lower from Integer.MAX_VALUE.
     */
    protected final static ThreadPoolExecutor tp = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    /**
     * Holds instances that are currently inside run(), keyed by their hex id: run() adds the entry
     * when it starts and removes it when it ends.
     */
    protected final static ConcurrentHashMap<String,TimeOuterFirer> running =
            new ConcurrentHashMap<String,TimeOuterFirer>();
    /**
     * Counter for instance ids; incrementAndGet means the first instance gets id "1".
     */
    private final static AtomicInteger idcnt = new AtomicInteger();

    protected static volatile boolean doStats = false;


    protected final Runq_Runnable rr;
    protected final int hint;
    protected final String id;
    protected long runningSince;
    /**
     * Captured in run() and not cleared afterwards, so interrupt() returns false only while the
     * task has not started.
     */
    protected Thread t; // when running

    protected static int initialMaximumPoolSize;

    /**
     * Counts every hand-over the backlog thread attempts, including ones the pool refuses again,
     * so it is not a count of distinct tasks.
     */
    protected static int backlogUseCounter;
    public static int getBacklogUseCounter() {
        return backlogUseCounter;
    }

    /**
     * Holds tasks refused by the pool; its monitor is also the wait/notify object shared by the
     * fire methods and the backlog thread.
     */
    private final static Queue<Runnable> backlog = new LinkedBlockingQueue<Runnable>();

    // daemon thread forwarding tasks from the backlog to the pool
    static {
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (;;) {
                    // wait until there is a backlog AND a empty executor task
                    Runnable r = null;
                    synchronized(backlog) {
                        try {
                            // Waits only when the queue is empty. An interrupt just ends the wait,
                            // so poll may then return null, which the r!=null check below absorbs.
                            if (backlog.isEmpty()) backlog.wait();
                            r = backlog.poll();
                        } catch (InterruptedException ee) {
                        }
                    }
                    if (r!=null) {
                        try {
                            backlogUseCounter++;
                            tp.execute(r);
                        } catch (RejectedExecutionException e) {
                            // put back to backlog
                            synchronized (backlog) {
                                // No notify here: the backlog thread is the only one that waits on
                                // backlog, and it loops straight back after the sleep.
                                backlog.add(r);
                            }
                        }
                    }
                    try {
                        // The 1 ms pause limits how fast a refused task is retried while the pool
                        // stays full.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        t.setName("TimeOuterFirer backlog");
        t.setPriority(Thread.NORM_PRIORITY-3);
        // Daemon, so this endless loop never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }


    protected TimeOuterFirer(Runq_Runnable rr, int hint) {
        this.rr = rr;
        this.hint = hint;
        // Example: the 26th instance created gets id "1a"; interrupt(int) applies the same hex
        // conversion, so callers may pass the number.
        int numid = idcnt.incrementAndGet();
        id = Integer.toHexString(numid);
    }

    public static void init() {
        init (DEFAULT_CORE_POOL_SIZE);
    }

    public static void init(int ps) {
        init(ps, DEFAULT_EXCESS_KEEPALIVE); // 3000
    }

    public static void init(int ps, long ka) {
        init (ps, ka, DEFAULT_ALLOW_CORE_THREAD_TIMEOUT); // true
    }

    public static void init(int ps, long ka, boolean actt) {
        init(ps, ka, actt, DEFAULT_MAX_POOL_SIZE);
    }

    public static void init(int ps, long ka, boolean actt, int mps) {
        tp.setCorePoolSize(ps);
        tp.setKeepAliveTime(ka, TimeUnit.MILLISECONDS);
        tp.allowCoreThreadTimeOut(actt);
        initialMaximumPoolSize = mps;
        // Passing Integer.MAX_VALUE leaves the pool maximum untouched, though
        // initialMaximumPoolSize still records it.
        if (mps < Integer.MAX_VALUE)
            tp.setMaximumPoolSize(mps);
    }

    public static void setMaxPoolSize(int mps) {
        tp.setMaximumPoolSize(mps);
    }

    public static int getMaxPoolSize() {
        return tp.getMaximumPoolSize();
    }

    /** currently running there */
    public static int getCurrentlyRunning() {
        return tp.getActiveCount();
    }

    public static int getBacklogSize() {
        synchronized (backlog) {
            return backlog.size();
        }
    }

    public static int getInitialMaxPoolSize() {
        return initialMaximumPoolSize;
    }

    public static boolean fire(Runq_Runnable rr) {
        return fire(rr, 0);
    }

    /**
     * True means the pool took the task at once; false means it went to the backlog and will still
     * run once the backlog thread finds room.
     */
    public static boolean fire(Runq_Runnable rr, int hint) {
        // Callstats machen?
        if (doStats) doStatistics(rr, hint);
        // Exekutor faeuert
        TimeOuterFirer tof = new TimeOuterFirer(rr, hint);
        try {
            tp.execute(tof);
            return true;
        } catch (RejectedExecutionException e) {
            // put to backlog to be scheduled another time
            synchronized (backlog) {
                backlog.add(tof);
                // Wakes the backlog thread in case it is waiting on an empty queue.
                backlog.notify();
            }
            return false;
        }
    }

    /**
     * Takes the same path as the Runq_Runnable overload, but the Runnable itself is queued. It
     * gets no wrapper or id, never appears in running and is not counted by doStatistics.
     */
    public static boolean fire(Runnable r) {
        try {
            tp.execute(r);
            return true;
        } catch (RejectedExecutionException e) {
            // put to backlog to be scheduled another time
            synchronized (backlog) {
                backlog.add(r);
                backlog.notify();
            }
            return false;
        }
    }

    /** aktiver thread */
    public void run() {
        runningSince = System.nanoTime();
        synchronized (running) {
            running.put(id, this);
        }
        t = Thread.currentThread();
        try {
            // Exceptions are caught here so the priority reset and the removal from running below
            // still take place.
            rr.runq_run(hint);
        } catch (Exception e) {
            Barfers.barf("Runner", e);
        }
        // The pool reuses this thread for later tasks, so any priority change the task made is
        // undone here.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        synchronized (running) {
            running.remove(id);
        }
    }

    /** @return long runners */
    public static String showLongRunning() {
        // Lists only tasks that have been running for at least 60 seconds.
        return showRunning(LONGRUNNING);
    }

    public static String showRunning() {
        return showRunning(0L);
    }

    /**
     * With min_runtime 0, every running task is listed, one per line. Otherwise, with LONGRUNNING
     * for example, a task started 90 s ago is listed and one started 30 s ago is skipped.
     */
    public static String showRunning(long min_runtime) {
        StringBuilder sb = new StringBuilder(1024);
        long now = System.nanoTime();
        synchronized (running) {
            for (Map.Entry<String,TimeOuterFirer> e : running.entrySet()) {
                TimeOuterFirer tof = e.getValue();

                if (min_runtime != 0L)
                    // long runners
                    if (now - tof.runningSince < min_runtime)
                        continue;

                tof.toString(now, sb);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        toString(System.nanoTime(), sb);
        return sb.toString();
    }

    /**
     * Elapsed time is whole seconds by integer division, so 2.7e9 ns shows as 2. The task name is
     * taken from runq_getName(), or from rr.toString() when that name is null.
     */
    public void toString(long now, StringBuilder sb) {
        sb.append(Misc.stringformatter(id,8));
        sb.append(' ');
        sb.append(Misc.numberformatter((now-runningSince)/1000000000,5));
        sb.append("s ");
        sb.append(hint);
        sb.append(' ');
        String name = rr.runq_getName();
        if (name != null)
            sb.append(name);
        else
            sb.append(rr.toString());
    }

    /**
     * Returns false when no task with this hex id is running, or when the task has no thread yet.
     */
    public static boolean interrupt(String Id) {
        TimeOuterFirer tof;
        synchronized (running) {
            tof = running.get(Id);
        }
        if (tof != null) {
            return tof.interrupt();
        }
        return false;
    }

    public static boolean interrupt(int id) {
        String Id = Integer.toHexString(id);
        return interrupt(Id);
    }

    public boolean interrupt() {
        try {
            if (t == null) return false;
            // This only sets the thread's interrupt flag; the task stops only if it checks the
            // flag or is blocked in an interruptible call.
            t.interrupt();
            return true;
        } catch (NullPointerException e) {}
        return false;
    }

    public static String threadStackTrace(String Id) {
        TimeOuterFirer tof;
        synchronized (running) {
            tof = running.get(Id);
        }
        if (tof != null) {
            return threadStackTrace(tof);
        }
        return "no such TimeOuterFirer: "+Id;
    }

    /**
     * A NullPointerException during the lookup is turned into a message naming the id instead of
     * being thrown.
     */
    public static String threadStackTrace(TimeOuterFirer tof) {
        try {
            return ThreadManagement.threadStackTrace(tof.t);
        } catch (NullPointerException e) {
            return "thread in TimeOuterFirer went away: "+tof.id;
        }
    }

    /**
     * Iterates running without its lock; the ConcurrentHashMap iterator tolerates concurrent puts
     * and removes, so tasks starting or ending meanwhile may or may not appear.
     */
    public static String threadStackTrace() {
        StringBuilder sb = new StringBuilder(4096);
        for (Map.Entry<String,TimeOuterFirer> e : running.entrySet()) {
            TimeOuterFirer tof = e.getValue();
            sb.append(threadStackTrace(tof));
        }
        return sb.toString();
    }

    /**
     * Key example: name "job=42" with hint 3 gives "TOF job(3)", and a TimeOuter gives "TO " plus
     * its desc(). The test p > 0 keeps a name that starts with '=' whole.
     */
    public static void doStatistics(Runq_Runnable r, int hint) { // accounting
        StringBuilder sb = new StringBuilder(64);
        if (r instanceof TimeOuter) {
            sb.append("TO ");
            TimeOuter to = (TimeOuter) r;
            sb.append(to.desc());
        } else {
            sb.append("TOF ");
            String n = r.runq_getName();
            if (n==null)
                n = r.getClass().getName();
            else {
                int p = n.indexOf("=");
                if (p > 0)
                    n = n.substring(0, p);
            }
            sb.append(n);
            sb.append('(');
            sb.append(hint);
            sb.append(')');
        }
        String name = sb.toString();
        CallStatistics cs = CallStatistics.factory(name);
        cs.count();
    }


    /*-----------------*/
    /* emulate toq ... */
    /*-----------------*/
    public static void setStatsEnable(boolean enable) {
        doStats = enable;
    }

    public static boolean getStatsEnable() {
        return doStats;
    }

    public static int getPoolSize() {
        return tp.getPoolSize();
    }

    /**
     * Reports the largest pool size ever reached, not how many threads were created; getDestroyed
     * subtracts the current size from that figure.
     */
    public static int getCreated() {
        return tp.getLargestPoolSize();
    }

    public static int getDestroyed() {
        return tp.getLargestPoolSize() - tp.getPoolSize();
    }

    public static int getReaped() {
        return 0;
    }

    public static int getAlive() {
        return tp.getPoolSize() + tp.getActiveCount();
    }

    public static int getRunning() {
        return tp.getActiveCount();
    }

    /**
     * The reap methods do nothing, and reap() always reports false.
     */
    public static boolean reap() {
        return false;
    }

    public static void reap(int num) {
    }

    public static void reapAll() {
    }

}
