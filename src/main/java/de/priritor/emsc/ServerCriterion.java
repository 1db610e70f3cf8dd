package de.priritor.emsc;

import de.priritor.Misc;

import java.util.AbstractList;

/**
 * One of the user's server preferences: a tag that names a server group
 * (or "load"), the Xlate keys of its label and description, and a slider
 * value from 0 (refuse) over 5 (don't care) to 10 (require).
 * Config line: {@code server_criterion <tag> <value>}.
 */
public class ServerCriterion {
    static final int MAX_VALUE = 10, MIN_VALUE = 0, BASE = 2;
    static final int DONT_CARE = (MAX_VALUE + MIN_VALUE) / 2;

    /** loads are taken relative to this average, clamped to avg/factor .. avg*factor */
    static final int REFLOAD_AVG = 100000, REFLOAD_FACTOR = 10;

    public String tag;
    public String name;
    public String description;
    public int value = DONT_CARE;

    public ServerCriterion(String tag, String name, String description) {
        this.tag = tag;
        this.name = name;
        this.description = description;
    }

    public String toString() {
        return tag + " " + value;
    }

    public static int applyCriteria(AbstractList criteria, String servergroups, int pref, int load) {
        String[] groups = null;
        if (servergroups != null)
            groups = Misc.StringSplit(servergroups.trim(), ",\\s*");
        return applyCriteria(criteria, groups, pref, load);
    }

    /**
     * Weighs a server's preference by the criteria: for each group of the
     * server that a criterion names, the preference is multiplied by
     * BASE^(value-DONT_CARE), so "require" makes it 32 times, "refuse" 1/32.
     * The "load" criterion weighs by REFLOAD_AVG/load to the power
     * (value-DONT_CARE)/DONT_CARE; a load of 0 (unknown) leaves it alone.
     */
    public static int applyCriteria(AbstractList criteria, String[] servergroups, int pref, int load) {
        if (criteria == null) return pref;
        double f = 1.0;
        synchronized (criteria) {
            for (int i = 0; i < criteria.size(); i++) {
                ServerCriterion sc = (ServerCriterion) criteria.get(i);
                int v = sc.value - DONT_CARE;
                if (v == 0) continue;
                if ("load".equals(sc.tag)) {
                    if (load <= 0) continue;
                    int l = load;
                    if (l < REFLOAD_AVG / REFLOAD_FACTOR) l = REFLOAD_AVG / REFLOAD_FACTOR;
                    else if (l > REFLOAD_AVG * REFLOAD_FACTOR) l = REFLOAD_AVG * REFLOAD_FACTOR;
                    f *= Math.pow((double) REFLOAD_AVG / l, (double) v / DONT_CARE);
                } else if (servergroups != null) {
                    for (int j = 0; j < servergroups.length; j++) {
                        if (sc.tag.equalsIgnoreCase(servergroups[j])) {
                            f *= Math.pow(BASE, v);
                            break;
                        }
                    }
                }
            }
        }
        return (int) Math.min(Math.round(pref * f), Integer.MAX_VALUE);
    }
}
