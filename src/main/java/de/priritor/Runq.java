package de.priritor;

import java.util.LinkedHashSet;

/**
 * a queue of Runq_Runnables waiting to be run, each at most once
 */
public class Runq {
	final LinkedHashSet<Runq_Runnable> q = new LinkedHashSet<Runq_Runnable>();

	public Runq() {
	}

	/** add r unless it is queued already */
	public synchronized boolean addOnce(Runq_Runnable r) {
		return q.add(r);
	}

	public synchronized boolean remove(Runq_Runnable r) {
		return q.remove(r);
	}

	public synchronized int size() {
		return q.size();
	}

	public synchronized void clear() {
		q.clear();
	}

	/**
	 * take up to n entries off the head of the queue and run each with runq_run(hint),
	 * in the calling thread
	 * @return the number of entries run
	 */
	public int runThisMany(int n, int hint) {
		int ran = 0;
		while (ran < n) {
			Runq_Runnable r;
			synchronized (this) {
				if (q.isEmpty())
					break;
				r = q.iterator().next();
				q.remove(r);
			}
			r.runq_run(hint);
			ran++;
		}
		return ran;
	}
}
