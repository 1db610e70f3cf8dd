/*
 * Counts calls per name and estimates a call rate from the timestamps of the last RESOLUTION
 * calls. factory hands out one shared instance per name from the static map, count() records each
 * call in a ring of timestamps, and callsPerSecond, toString and printStats read that ring back as
 * a rate and a sorted text report.
 */
package de.priritor;

import java.util.HashMap;

/**
 * class that allows to keep track of method calls and generate
 * statistics of these calls
 */
public class CallStatistics {
    /**
     * Capacity of the timestamp ring, so a rate covers at most this many recent calls.
     */
    final static int RESOLUTION = 1000;
    String name;
    long[] times;
    int inptr;
    long calls;
    static HashMap cs;

    public static CallStatistics factory(String name) {
        if (cs == null) cs = new HashMap();
        synchronized (cs) {
            CallStatistics c = (CallStatistics) cs.get(name);
            if (c == null) {
                c = new CallStatistics(name);
                cs.put(name, c);
            }
            return c;
        }
    }

    protected CallStatistics(String name) {
        this.name = name;
        times = new long[RESOLUTION];
    }

    public synchronized void count() {
        // inptr wraps to 0 after the last slot, so once calls reaches RESOLUTION it points at the
        // oldest stored timestamp.
        times[inptr++] = System.currentTimeMillis();
        if (inptr >= RESOLUTION) inptr = 0;
        calls++;
    }

    public synchronized long calls() {
        return calls;
    }

    /**
     * Returns -1 for fewer than two calls; otherwise divides num timestamps by the span from the
     * oldest kept one to the newest, or to now. Example: calls at 1000, 1500 and 2000 ms give num
     * 3, tdiff 1000 and a rate of 3.0.
     */
    public synchronized double callsPerSecond(boolean useCurrentTime) {
        if (calls < 2) return -1;
        int outptr = 0;
        int num = inptr;
        if (calls >= times.length) {
            outptr = inptr;
            num = times.length;
        }
        long basetime;
        if (useCurrentTime) {
            basetime = System.currentTimeMillis();
        } else {
            if (inptr != 0)
                basetime = times[inptr - 1];
            else
                basetime = times[times.length - 1];
        }
        long tdiff = basetime - times[outptr];
        double rate = 1000.0 * num / ((double) tdiff);
        return rate;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        sb.append(Misc.stringformatter(name, 50));
        sb.append(' ');
        sb.append(Misc.numberformatter(calls(), 6, "-", null));
        sb.append(' ');
        sb.append(Misc.floatformatter(callsPerSecond(false), 8, 2));
        sb.append(' ');
        sb.append(Misc.floatformatter(callsPerSecond(true), 8, 2));
        return sb.toString();
    }

    public static String printStats() {
        if (cs == null) return "no statistics collected so far\n";
        StringBuilder sb = new StringBuilder();
        synchronized (cs) {
            String[] keys;
            keys = new String[cs.size()];
            cs.keySet().toArray(keys);
            // Exchange sort, so that the report lists the names in ascending String order.
            for (int i = 0; i < keys.length - 1; i++) {
                for (int j = i; j < keys.length; j++) {
                    if (keys[i].compareTo(keys[j]) > 0) {
                        String x = keys[i];
                        keys[i] = keys[j];
                        keys[j] = x;
                    }
                }
            }
            for (int i = 0; i < keys.length; i++) {
                sb.append("   ");
                CallStatistics c = (CallStatistics) cs.get(keys[i]);
                sb.append(c.toString());
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
