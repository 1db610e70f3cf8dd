/*
 * Counts calls for each string label under the class lock, and setLog must run first because it
 * creates the map and the arrays. On the call that finds a counter already at HOGTHRESHOLD, the
 * counter restarts, an error is logged and a report count rises; when the same label reaches 50
 * reports, the process exits with status 2. reset clears both counts for a label.
 */
package de.priritor.ems;

import de.priritor.Log;

import java.util.HashMap;
import java.util.Map;

public class Hog {
	static final int HOGTHRESHOLD = 100000;

	static Map<String, Integer> counters;

	static int lastcounter = -1;

	static int[] counts;

	static int[] hogcounts;

	public static void setLog() {
		counters = new HashMap<String, Integer>();
		counts = new int[1000];
		hogcounts = new int[1000];
	}

	public static synchronized void count(final String s) {
		Integer i = counters.get(s);
		if (i == null) {
			i = ++lastcounter;
			counts[lastcounter] = 0;
			counters.put(s, i);
		}
		final int ii = i;
		if (counts[ii]++ >= HOGTHRESHOLD) {
			counts[ii] = 0;
			Log.getLog().error("HOG: " + System.currentTimeMillis() + " " + s + " " + Thread.currentThread().getName());

			hogcounts[ii]++;
			if (hogcounts[ii] >= 50) {
				System.exit(2);
			}
		}
	}

	public static synchronized void reset(final String s) {
		final Integer i = counters.get(s);
		if (i != null) {
			final int ii = i;
			counts[ii] = 0;
			hogcounts[ii] = 0;
		}
	}
}
