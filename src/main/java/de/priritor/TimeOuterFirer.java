package de.priritor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** creates threads on demand, to call TimeOuters specified.
 * This class keeps a few threads in a pool to avoid having to create new ones all
 * the time.
 */
public class TimeOuterFirer implements Runnable {

    /**
     * When false, fire() skips the pool and always creates a new TimeOuterFirer, so every call
     * starts a new thread.
     */
    static final boolean USE_POOL = true;
    static final long MAXWAIT = 300000; // maximum of 5 min for an idle thread to wait for work
    static final long STAT_WINDOW = 10000;

    // longrunning: running more than 60 seconds is too long
    static final long LONGRUNNING = 60000;

    /** the size of the pool (maximum number of TimeOuterFirer cached) */
    static int POOLSIZE = 200;
    /** fraction of POOLSIZE to keep cached.
     * reap() only removes a pooled TimeOuterFirer while more than
     * POOLSIZE*POOL_MIN are idle in the pool.
     */
    static float POOL_MIN = 0.8f;

    /** upper bound of TimeOuterFirers, capped to 4*POOLSIZE in init() */
    static int MAX_TOFS = 5000;



    /**
     * Used as a stack. Slots below poolptr hold idle TimeOuterFirers and slots from poolptr upward
     * are null. The array is also the lock for created, destroyed, alive, reaped and poolptr.
     */
    private static TimeOuterFirer[] pool;
    private static int poolptr;
    private static int created;
    private static int destroyed;
    private static int alive;
    private static int reaped;

    /**
     * Guarded by the 'active' map's lock, not by pool.
     */
    private static int running;

    static Barfer barfer;

    // -------------------------------------------------------------

    /** not in pool while running */
    Thread thread;

    /** TO we run */
    volatile Runq_Runnable timeouter;

    /** argument to runq_run()  */
    volatile int hint;

    /** request termination of this tof  */
    volatile boolean stop;

    /** sequence number of this tof */
    long id;
    /** string form of id, key in 'active' */
    String Id;

    /** while running, when did we start */
    volatile long sinceWhen;

    /** all currently running tofs, maps ID to tof instance */
    static Map active;

    /**
     * Read without a lock in the constructor. init() checks it again under the class lock.
     */
    static volatile boolean inited = false;

    static AtomicLong lastnum = new AtomicLong();

    static volatile boolean STATS = false;

    // ===========================================================

    public TimeOuterFirer (){
        // Must run before synchronized(pool), because pool is null until init() has created it.
        if (!inited)
            init();
        synchronized (pool) {
            created++;
        }
        // The AtomicLong gives unique ids without holding a lock. The first id is 1.
        id = lastnum.incrementAndGet();
        Id = ""+id;
    }

    // ===========================================================


    public static void init(Barfer b) {
        barfer = b;
        init();
    }

    public static void init() {
        init(POOLSIZE);
    }

    public static void init(int ps) {
        init(ps,0);
    }

    /** create pool, set poolsize to 'ps'
     * @param ps poolsize
     * @param pm pool_min, the threads to keep
     */
    public static void init(int ps, float pm) {
        // Only the first init() call takes effect. Later calls, with any arguments or Barfer,
        // leave POOLSIZE and POOL_MIN unchanged.
        synchronized(TimeOuterFirer.class) {
            if (inited)
                return;
            POOLSIZE = ps;
            // A value outside (0,1], such as the 0 passed by init(int), keeps the current
            // POOL_MIN.
            if (pm > 0 && pm <= 1)
                POOL_MIN = pm;

            // For example, POOLSIZE 200 gives min(800, 5000) = 800. A MAX_TOFS of 0 or less is
            // left as it is.
            if (MAX_TOFS > 0)
                MAX_TOFS = Misc.min(4*POOLSIZE, MAX_TOFS);

            pool = new TimeOuterFirer[ POOLSIZE ];
            active = new HashMap();
            inited = true;
        }
    }

    /** select empty TimeOuterFirer, set timeouter, 'start' it
     * Syncs on pool.
     */
    public static void fire(Runq_Runnable to) {
        fire(to, 0);
    }

    /** run r like a Runq_Runnable
     */
    public static void fire(final Runnable r) {
        if (!inited)
            init();
        fire(new Runq_Runnable() {
            public void runq_run(int hint) { r.run(); }
            public void runq_setName(String name) { }
            public String runq_getName() { return null; }
        });
    }

    /** select empty TimeOuterFirer, set timeouter, 'hint', 'start' it
     * Syncs on pool.
     */
    public static void fire(Runq_Runnable to, int hint) {
        if (!inited)
            init();
        TimeOuterFirer tof = null;
        if (to == null) {
            try {
                throw new Exception("TimeOuterFirer.fire(null)");
            } catch(Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (STATS)
            do_statistics(to, hint);

        if (USE_POOL) {
            synchronized (pool) {
                // Pops from the top, so the most recently parked thread is reused first. A null
                // slot is skipped and popping continues.
                while (poolptr > 0) {
                    tof = pool[--poolptr];
                    if (tof != null) {
                        // pick from stack, leave stack free
                        pool[poolptr] = null;
                        break;
                    }
                    System.out.println("OOPS! Found a null pointer in TimeOuterFirer pool! (not fatal)");
                }
            }
        }
        // With an empty pool, a new TimeOuterFirer is made and start() creates its thread.
        if (tof == null) {
            tof = new TimeOuterFirer();
        }

        tof.start(to, hint);
    }

    /**
     * sets timeouter, wakes up the waiting thread
     */
    private synchronized void start(Runq_Runnable to, int h) {
        // start() holds this object's monitor, as run() does while checking timeouter before
        // wait(). This way notify() cannot fall between that check and the wait.
        timeouter = to; // store TimeOuter thread
        hint = h;

        // create real thread if non present
        if (thread == null) {
            thread = new Thread(this);
            thread.setName("TimeOuterFirer");
            thread.setDaemon(true);
            thread.start();
        }

        notify(); // prevent race condition, see also run()
    }

    /**
     * interrupt() reaches a thread blocked inside runq_run(), and notify() wakes an idle one.
     * Either way it sees stop and leaves the loop.
     */
    private synchronized void stop() {
        stop = true;
        if (thread != null)
            thread.interrupt();
        notify();
    }

    /** reap all (pooled) TimeOuterFirers. */
    public static void reapAll() {
        // stop() is called outside the pool lock, so the pool monitor is never held while taking a
        // tof's monitor. The loop ends once the stack is empty.
        for (;;) {
            TimeOuterFirer tof = null;
            synchronized (pool) {
                if (poolptr > 0) {
                    // pick from stack, leave stack free
                    tof = pool[--poolptr];
                    pool[poolptr] = null;
                }
            }
            if (tof == null)
                return;
            tof.stop();
        }
    }

    /** reap TimeOuterFirers till some remain in the pool.
     * call this once in a while if you have lots of Yofs executing in
     * a second, but only sparsely later.
     */
    public static void reap(int num) {
        // With num of 1 or less, this pre-check is skipped. Each reap() still applies the same
        // thresholds itself.
        if (num > 1) {
            boolean really = false;
            synchronized(pool) {
                // With POOLSIZE 200 and POOL_MIN 0.8, more than 160 must be idle, and idle/alive
                // must exceed 0.8. For example, 170 idle of 200 alive (0.85) qualifies.
                if (poolptr > (int) (POOL_MIN*POOLSIZE)
                    && (float)poolptr/(float)alive > POOL_MIN)
                    really = true;
            }
            if (!really)
                return;
        }
        for (int i=0; i<num; i++) {
            if (reap() == false)
                break;
            // Gives the stopped thread a chance to run and exit between reaps.
            Thread.yield();
        }
    }

    /** reap one TimeOuterFirer, if it is cached.
     * this can be used to bound the number of threads created
     * in a pool.
     */
    public static boolean reap() {
        TimeOuterFirer tof = null;
        synchronized (pool) {
            if (poolptr > (int) (POOL_MIN*POOLSIZE)
                && (float)poolptr/(float)alive > POOL_MIN) {
                // pick from stack, leave stack free
                tof = pool[--poolptr];
                pool[poolptr] = null;
            }
        }
        if (tof != null) {
            tof.stop();
            // Only reaped is counted here. alive and destroyed are updated by the stopped thread
            // itself when run() returns.
            synchronized (pool) { reaped++; }
            return true;
        }
        return false;
    }

    public static int getPoolSize() {
        synchronized(pool) { return poolptr; }
    }

    public static int getCreated() {
        synchronized(pool) { return created; }
    }

    public static int getDestroyed() {
        synchronized(pool) { return destroyed; }
    }

    public static int getReaped() {
        synchronized(pool) { return reaped; }
    }

    public static int getAlive() {
        synchronized(pool) { return alive; }
    }

    /**
     * running and the active map share the active lock.
     */
    public static int getRunning() {
        synchronized(active) { return running; }
    }

    public static int getActive() {
        synchronized(active) { return active.size(); }
    }

    /** recycle a TimeOuterFirer back into the pool.
     * Syncs on pool for stack operation.
     */
    private boolean recycle() {
        // Returns false when all POOLSIZE slots are taken. run() then lets the thread end.
        boolean recycled = false;
        synchronized (pool) {
            // should we store it?
            if (poolptr < pool.length) {
                // push on stack
                pool[poolptr++] = this;
                recycled = true;
            }
        }
        return recycled;
    }

    @Override
    public void run() {
        // alive counts threads inside run(), whether idle or busy.
        synchronized (pool) { alive++; }

        for (;!stop;) {
            if (timeouter != null) {
                boolean recycled = false;
                // sinceWhen, the map entry and running change together under one lock, so
                // showRunning() and getRunning() see them consistently.
                synchronized(active) {
                    sinceWhen = System.currentTimeMillis();
                    active.put(Id, this);
                    running++;
                }
                // The task runs at normal priority. The bookkeeping and idle wait afterwards run
                // at NORM_PRIORITY+3.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                try {
                    timeouter.runq_run(hint);
                } catch (Exception e) {
                    if (barfer != null) {
                        barfer.barf("TimeOuterFirer", e);
                    } else {
                        System.out.println("TimeOuterFirer caught Exception:"+toString());
                        e.printStackTrace();
                    }
                    // An Exception from the task makes this thread end instead of going back to
                    // the pool. Errors are not caught here and leave run() without the bookkeeping
                    // below.
                    stop=true;
                }

                // thread is always recycled, except if stopped.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY+3);

                synchronized(active) {
                    sinceWhen = 0;
                    running--;
                    active.remove(Id);
                }
                timeouter.runq_setName(null);

                // before recycle() possibly creates an inappropriate situation
                // ("there's a ready timeouter but no thread")
                timeouter = null; // indicates 'nothing to do'.

                // A stopped thread is never pushed back, so reapAll() and reap() cannot see it
                // again.
                if (!stop)
                    recycled = recycle();
                if (stop||(!recycled)) {
                    // thread is toast
                    break;
                }
            }

            // we get here if there's nothing to execute, i.e. timeouter==null
            synchronized(this) {
                // Checked under the same monitor start() uses. When MAXWAIT passes with no work,
                // the loop just waits again, so only stop ends an idle thread.
                if (!stop)
                    if (timeouter == null)
                        // wait for new timeouter to be set
                        try { wait(MAXWAIT); } catch (InterruptedException e) {}
            }
        }

        synchronized(pool) { alive--; destroyed++; }
        thread = null; // allow new thread be created if recycled
    }

    /**
     * long running tofs may be those that were not properly finished by their TimeOuter
     */
    public static String showLongRunning() {
        return showRunning(LONGRUNNING);
    }

    public static String showRunning() {
        return showRunning(0);
    }


    public static String showRunning(long min_runtime) {
        StringBuffer sb = new StringBuffer(1024);
        long now = System.currentTimeMillis();
        synchronized(active) {
            for (Iterator i=active.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                TimeOuterFirer tof = (TimeOuterFirer)e.getValue();
                // 0 lists every running tof. Otherwise shorter runs are hidden; for example,
                // LONGRUNNING hides anything under 60000 ms.
                if (min_runtime != 0 && ((now - tof.sinceWhen) < min_runtime))
                    continue;
                tof.toString(now, sb);
                sb.append('\n');
            }
        }
        return sb.toString();
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        toString(System.currentTimeMillis(),sb);
        return sb.toString();
    }

    /**
     * @param now the current time as computed by System.currentTimeMillis()
     * @param sb a buffer to append the string
     */
    public void toString(long now, StringBuffer sb) {
        sb.append(Misc.numberformatter(id,11));
        sb.append(' ');
        // Elapsed whole seconds; for example, 125000 ms prints 125. After a run, sinceWhen is 0,
        // which prints seconds since the epoch.
        sb.append(Misc.numberformatter((now-sinceWhen)/1000,5));
        sb.append("s ");
        sb.append(hint);
        if (timeouter != null) {
            String name;
            sb.append(' ');
            name = timeouter.runq_getName();
            if (name != null)
                sb.append(name);
            else
                sb.append(timeouter.toString());
        } else {
            // No task is set, so the tof is idle or between runs.
            sb.append(" STALE");
        }
    }

    /** look for TimeOuterFirer based on it's string ID showRunning() puts into
     * the 'Id' field, and interrupt() that thread.
     * @param Id id of running tof to interrupt.
     */
    public static boolean interrupt(String Id) {
        TimeOuterFirer tof = null;
        synchronized(active) {
            tof = (TimeOuterFirer)active.get(Id);
        }
        if (tof != null)
            return tof.interrupt();
        return false;
    }

    public static boolean interrupt(long id) {
        // Same decimal form the constructor stores in Id, so the map lookup matches.
        String Id = ""+id;
        return interrupt(Id);
    }

    public boolean interrupt() {
        try {
            // run() clears thread on exit, so it can turn null between this check and interrupt().
            // The catch covers that.
            if (thread == null)
                return false;
            thread.interrupt();
            return true;
        } catch (NullPointerException e) { return false; }
    }

    /** returns a stack trace of a thread running in a specified TOF,
     * selected via it's Id
     * @param Id the Id string of a running TOF
     * @return human-readable stack trace
     */
    public static String threadStackTrace(String Id) {
        TimeOuterFirer tof = null;
        synchronized(active) {
            tof = (TimeOuterFirer)active.get(Id);
        }
        if (tof != null)
            return threadStackTrace(tof);
        return "no such TimeOuterFirer: "+Id;
    }


    /** returns a stack trace of a thread running in a specified TOF,
     * selected by TOF instance
     * @param tof the running TOFS instance
     * @return human-readable stack trace
     */
    public static String threadStackTrace(TimeOuterFirer tof) {
        try {
            // tof.thread can be cleared by the exiting thread at any time. The
            // NullPointerException yields the "went away" text.
            return Misc.threadStackTrace(tof.thread);
        } catch (NullPointerException e) {}
        return "thread in TimeOuterFirer went away: "+tof.Id;
    }


    public static String threadStackTrace() {
        StringBuilder sb = new StringBuilder(4096);
        synchronized(active) {
            for (Iterator i=active.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                TimeOuterFirer tof = (TimeOuterFirer)e.getValue();
                sb.append(threadStackTrace(tof));
            }
        }
        return sb.toString();
    }

    /** gather CallStatistics of runq_run() calls.
     * Creates a string naming the Runq_Runnable, which is a TimeOuter, or
     * possibly something else.
     * @param r the Runq_Runnable
     * @param hint argument passed to runq_run()
     */
    public static void do_statistics(Runq_Runnable r, int hint)
    {
        StringBuilder sb = new StringBuilder(64);

        // TimeOuters are counted by desc() alone. Other runnables are counted by name, or class
        // name when unnamed, plus the hint, so each hint value gets its own counter.
        if (r instanceof TimeOuter) {
            sb.append("TO ");
            TimeOuter to = (TimeOuter)r;
            sb.append(to.desc());
        } else {
            sb.append("TOF ");
            String n = r.runq_getName();
            if (n == null)
                n = r.getClass().getName();
            sb.append(n);
            sb.append('(');
            sb.append(hint);
            sb.append(')');
        }
        String name = sb.toString();

        CallStatistics cs = CallStatistics.factory(name);
        cs.count();
    }

    public static void setStatsEnable(boolean enable) { STATS = enable; }
    public static boolean getStatsEnable() { return STATS; }

}
