/*
 * Keeps a shared list of ways to reach servers (descriptor, ip, port and connection type), ranked
 * by an integer preference so that next() can hand out the head of the list. Constructors insert
 * each new entry and re-sort the list. feed() adds or refreshes entries, while forget() and
 * remove() drop them. markAs() and setLoad() scale the preference by reported status and load and
 * then re-sort. save() and load() turn entries into semicolon-separated lines and back, and load()
 * discards lines older than a week. The list is read and written under its own monitor, and
 * entries flagged destroyed are skipped or purged.
 */
package de.priritor.emsc;

import de.priritor.Misc;

import java.util.AbstractList;
import java.util.ArrayList;

/*

Instances of this class live in a shared list which is kept sorted by
preference, best first.

Everyone working on the list synchronizes on it and checks the destroyed
flag of an entry; markAs() and remove() may be called by other threads.

*/

public class ConnectionOption {

    private static final boolean DEBUG = false;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_HTTP_STRICT = 2;
    public static final int TYPE_HTTPS = 4;
    public static final int TYPE_CGI = 8;
    public static final int TYPE_UDP = 16;
    
    int type;
    
    /**
     * Bitmask of enabled connection types; the feed() overload without a type only creates entries
     * whose type bit is set here.
     */
    private static int conntypes = TYPE_HTTP | TYPE_HTTP_STRICT |
	TYPE_HTTPS | TYPE_CGI | TYPE_UDP;

    public static final int PROTO_NONE = 0;
    public static final int PROTO_HTTP = 1;
    public static final int PROTO_CGI = 2;
    public static final int PROTO_HTTPS = 3;
    public static final int PROTO_UDP = 4;
    
    int proto;
    
    int port;
    
    String descriptor;
    String ip; // null means: use descriptor if needed
    
    /** Reported load of the server. */
    int load;
    
    /** servergroups string, used for the local server criteria */
    String servergroups;
    
    public static final int STATUS_UNSUITABLE = -4;
    public static final int STATUS_UNAVAILABLE = -3;
    public static final int STATUS_BLOCKED = -2;
    public static final int STATUS_TEMP_UNAVAIL = -1;
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_POOR = 1;
    public static final int STATUS_FAIR = 2;
    public static final int STATUS_GOOD = 3;
    volatile int status;
    
    private AbstractList co;
    
    private static final int PREF_HTTP = 2000,
	PREF_HTTP_STRICT = 1000, PREF_HTTPS = 10000,
	PREF_UDP = 3000, PREF_CGI = 200;
    /**
     * Base preference for the type, chosen in the constructor; pref starts from it, markAs()
     * restores it, and tunePref() clamps pref to between half and double of it.
     */
    private int preferability;
    
    
    /* The preference is tuned by load within 1/AGG_VARIANCE to
     AGG_VARIANCE of the base preferability. */
    
    private static float VARIANCE = (float) 1.1,
	AGG_VARIANCE = 2;
    
    // what is an average load?
    private static int 
	REFLOAD_AVG = 100000,
	REFLOAD_FACTOR = 10; // loads are clamped to avg/factor .. avg*factor
    
    // factors applied to the preference for each status
    private static float
	FACTOR_UNSUITABLE = 0,
	FACTOR_UNAVAILABLE = 0,
	FACTOR_BLOCKED = 0,
	FACTOR_TEMP_UNAVAIL = (float) 0.8,
	FACTOR_UNKNOWN = (float) 1.0,
	FACTOR_POOR = (float) 0.9,
	FACTOR_FAIR = (float) 1.0,
	FACTOR_GOOD = (float) 1.2;
    
    /**
     * Current rank used by resort(); the status factors and load tuning rewrite it, and each
     * rewrite is truncated to int.
     */
    private volatile int pref;
    private volatile boolean destroyed;
    
    /**
     * Refreshed by good statuses, by feed() and by tunePref(); save() writes it out and load()
     * compares it with MAXAGE.
     */
    volatile long lastHeardAbout;
    /**
     * Seven days in milliseconds; the product is 604800000, which fits in an int before it is
     * widened to long.
     */
    private static final long MAXAGE = 1000*60*60*24*7;
    
    private static int MAX_LOCALPREF = 10, MIN_LOCALPREF = 0,
	BASE_LOCALPREF = 2;
    private static double OFFS_LOCALPREF = Math.pow(BASE_LOCALPREF,
	    -(MAX_LOCALPREF+MIN_LOCALPREF)/2.0);
    
    public ConnectionOption(AbstractList co, int type, String descriptor) {
	this(co, type, descriptor, null, 0, 0, null);
    }
	
    /**
     * The constructor has a side effect: it adds itself to co, so creating an instance is how an
     * entry is registered. An unknown type gets PROTO_NONE and preferability 0, so it sorts to the
     * end.
     */
    public ConnectionOption(AbstractList co, int type, String descriptor,
	    String ip, int port, int load, String servergroups) {
	this.co = co;
	this.type = type;
	this.descriptor = descriptor;
	this.ip = ip;
	this.port = port;
	this.load = load;
        this.servergroups = servergroups;

	int dport = 0;
	switch (type) {
	case TYPE_HTTP:
	    proto = PROTO_HTTP;
	    dport = 80;
	    preferability = PREF_HTTP;
	    break;
	case TYPE_HTTP_STRICT:
	    proto = PROTO_CGI;
	    dport = 80;
	    preferability = PREF_HTTP_STRICT;
	    break;
	case TYPE_HTTPS:
	    proto = PROTO_HTTPS;
	    dport = 443;
	    preferability = PREF_HTTPS;
	    break;
	case TYPE_CGI:
	    proto = PROTO_CGI;
	    dport = 80;
	    preferability = PREF_CGI;
	    break;
	case TYPE_UDP:
	    proto = PROTO_UDP;
	    dport = 53; //domain
	    preferability = PREF_UDP;
	    break;
	default:
	    proto = PROTO_NONE;
	    break;
	}
	// A port of 0 means the type's default: for example, TYPE_HTTPS with port 0 becomes 443, and
	// TYPE_UDP becomes 53.
	if (port == 0) this.port = dport;
	
	pref = preferability;	
	lastHeardAbout = System.currentTimeMillis();
	
	synchronized (co) {
	    co.add(0, this); // start out highest rated in order of entry
				// immediately resort
	    resort(co);
	}
    }
    
    public static ConnectionOption next(AbstractList co) {
	return next(co, null);
    }
    
    /**
     * Returns the highest-ranked entry. If the list is empty, it runs a server search and reads
     * the head again, so it can still return null. The lock is not held during the search, and co
     * itself is not passed to it.
     */
    public static ConnectionOption next(AbstractList co, EMS ems) {
        ConnectionOption n = null;
        
        synchronized (co) {
            if (! co.isEmpty() )
                n = (ConnectionOption) co.get(0);
        }
        if (n == null) {
            // not looking for any specific server type so far
            findConnectionOptions(co, ems);
            
            synchronized (co) {
                if (! co.isEmpty() )
                    n = (ConnectionOption) co.get(0);
            }
        }
        return n;
    }
    
    // finds new servers if the list is empty
    public static void findConnectionOptions(AbstractList co, EMS ems) {
	SearchServersParallel ss;
	ss = new SearchServersParallel(ems, null, null);
	ss.getResults();
    }

    // sorts the list by descending preference
    private static void resort(AbstractList co) {
        synchronized (co) {
            int size = co.size();
            int sizem1 = size-1;
            
            for (int i=0; i<sizem1; i++) {
                ConnectionOption a = (ConnectionOption) co.get(i);
                for (int j=i+1; j<size; j++) {
                    ConnectionOption b = (ConnectionOption) co.get(j);
                    if (a.pref < b.pref) {
                        co.set(j, a);
                        co.set(i, b);
                        a = b;
                    }					
                }
            }
        }
    }

    /**
     * co is copied to a local because remove() on another thread may set it to null between the
     * check and resort().
     */
    public void markAs(int status) {
	// be resistant - that can be called by async threads
	AbstractList list = co;
	if (destroyed || list == null) return;
	
	this.status = status;
	
	// A pref of 0, left by a zero factor for blocked, unavailable or unsuitable, is restored to
	// the base value before a positive status is applied.
	if (pref == 0 && status > 0)
	    pref = preferability; // recovery
	
        switch (status) {
	case STATUS_UNKNOWN:
	case STATUS_UNAVAILABLE:
	case STATUS_TEMP_UNAVAIL:
	case STATUS_BLOCKED:
	    // The compound assignment multiplies and casts back to int, and the factors compound
	    // across calls. For example, HTTP 2000 under TEMP_UNAVAIL becomes 1600, then 1280.
	    pref *= (status == STATUS_UNAVAILABLE ? FACTOR_UNAVAILABLE
			: (status == STATUS_TEMP_UNAVAIL ? FACTOR_TEMP_UNAVAIL
			    : (status == STATUS_BLOCKED ? FACTOR_BLOCKED
				: FACTOR_UNKNOWN)));
	    // no lastHeardAbout change
	    break;
	case STATUS_POOR:
	case STATUS_FAIR:
	case STATUS_GOOD:
	    // we have a suitable line connection or server protocol
            lastHeardAbout = System.currentTimeMillis();
	    // GOOD raises 2000 to 2400, and repeated GOOD keeps raising pref. Only tunePref() clamps
	    // it.
	    pref *= (status == STATUS_POOR ? FACTOR_POOR
		    : (status == STATUS_FAIR ? FACTOR_FAIR
			: FACTOR_GOOD));
	    break;
	case STATUS_UNSUITABLE:
	    pref *= FACTOR_UNSUITABLE;
	    break;
	default:
	    pref = preferability;
	    break;
        }
	
	resort(list);
    }
    
    /**
     * destroyed is set inside the lock so that list walkers see it together with the removal. co
     * is cleared afterwards so that later markAs() calls return early. A second call does nothing.
     */
    public void remove() {
	if (! destroyed) {
	    synchronized (co) {
		destroyed = true;
		co.remove(this);
	    }
	    co = null;
	}
    }
    
    /**
     * Fields are written in the order load() reads them. A null ip becomes an empty field, which
     * load() turns back into null. A destroyed entry yields null, which save() filters out.
     */
    public String toString() {
	if (destroyed) return null;
	
        StringBuilder sb = new StringBuilder(128);
	sb.append(descriptor);
	sb.append(';');
	if (ip != null)
	    sb.append(ip);
	sb.append(';');
	sb.append(type);
	sb.append(';');
	sb.append(port);
	sb.append(';');
	sb.append(lastHeardAbout);
	sb.append(';');
	sb.append(load);
	sb.append(';');
	sb.append(servergroups);
	return sb.toString();
    }
    
    /**
     * Strings are collected under the lock, and the nulls from destroyed entries are squeezed out
     * afterwards. Example: three entries with one destroyed gives d=1 and a two-element result.
     */
    public static String[] save(AbstractList co) {
	int d = 0;
	String[] s;
	
	synchronized (co) {
	    int size = co.size();
	    s = new String[size];
	    for (int i=0; i<size; i++) {
		ConnectionOption c = (ConnectionOption) co.get(i);
		s[i] = c.toString();
		if (s[i] == null) d++;
	    }
	}
	if (d != 0) {
	    String[] n = new String[s.length - d];
	    int j = 0;
	    for (int i=0; i<s.length; i++)
		if (s[i] != null) n[j++] = s[i];
	    s = n;
	}
	return s;
    }
    
    /**
     * Needs at least five fields; load and servergroups are only read when seven are present. A
     * lastHeardAbout of zero or less skips the age check.
     */
    public static ConnectionOption load(AbstractList co, String line) {
	String[] e = Misc.StringSplit(line, ';');
	String descriptor = e[0];
	String ip = e[1];
	if (ip.length() == 0)
	    ip = null;
	int type = Misc.extractInt(e[2]);
	int port = Misc.extractInt(e[3]);
	long lastHeardAbout = Misc.extractLong(e[4]);
	int load = 0;
	String sgs = null;
	if (e.length >= 7) {
	    load = Misc.extractInt(e[5]);
	    sgs = e[6];
	}
	    
	// ignore Too old
	if (lastHeardAbout > 0 &&
	    System.currentTimeMillis() - MAXAGE
		> lastHeardAbout) return null;
	ConnectionOption c = new ConnectionOption(co, type, descriptor,
	    ip, port, load, sgs);
	
	// A factor of 1 only clamps pref into range and applies local criteria with no configuration.
	// It also stamps lastHeardAbout with the current time, which is why the saved time is restored
	// afterwards.
	c.tunePref(null, 1f);
	if (lastHeardAbout > 0) c.lastHeardAbout = lastHeardAbout;
	// Re-sorts again because tunePref() changed pref after the constructor's own sort.
	resort(co);
	
	return c;
    }
    
    /*
     * Adds or refreshes all connection types of a server.
     */
    public static void feed(AbstractList co, String descriptor) {
	feed(co, descriptor, null);
    }

    /*
     * Adds or refreshes all connection types of a server with the given ip.
     */
    public static void feed(AbstractList co, String descriptor, String ip) {
	feed(co, descriptor, ip, null);
    }
    
    /*
     * Adds or refreshes all enabled connection types except CGI.
     */
    public static void feed(AbstractList co, String descriptor, String ip, 
	    String servergroups) {
	// type runs 1, 2, 4, … and reaches 0 after the 32nd shift overflows the int. Every bit is
	// visited, but only enabled types other than CGI are fed.
	for (int type = 1; type != 0; type <<= 1)
	    if (type != TYPE_CGI
		    && (type & conntypes) != 0)
		feed(co, descriptor, ip, type, servergroups);

    }
    
    public static void feed(AbstractList co, String descriptor, int type,
	    String servergroups) {
	// Without an explicit value, a new entry's load is the reference average.
	feed(co, descriptor, null, type, 0, REFLOAD_AVG, servergroups);
    }
    
    public static void feed(AbstractList co, String descriptor, String ip,
	    int type, String servergroups) {
	feed(co, descriptor, ip, type, 0, REFLOAD_AVG, servergroups);
    }

    /*
     * the backend function takes every possible - just pass the stuff
     */
    public static void feed(AbstractList co, String descriptor, 
	    String ip, int type, int port, int load, 
	    String servergroups) {

	// A match needs the same type, the same port if one is given, a case-insensitive equal
	// descriptor (which must be non-null), and the same ip if one is given. An existing match only
	// has lastHeardAbout and servergroups refreshed; its ip, port and load stay as they were.
	synchronized (co) {
	    int size = co.size();
	    ConnectionOption  c = null;
	    for (int i=0; i<size; i++) {
		c = (ConnectionOption) co.get(i);
		if (!c.destroyed && type == c.type
		    && (port == 0 || port == c.port)
		    && descriptor.equalsIgnoreCase(c.descriptor)
		    && (ip == null || ip.equals(c.ip)))
		    break;
		// Cleared on every non-matching pass so that c is non-null after the loop only when the
		// break was taken.
		c = null;
	    }
	    // if not found, create - if found update lastHeardAbout
	    if (c == null)
		c = new ConnectionOption(co, type, descriptor, ip, port, 
		    load, servergroups);
	    else {
		c.lastHeardAbout = System.currentTimeMillis();
		c.servergroups = servergroups;
	    }
	}
    }

    /*
     * Drops all connection types of a server.
     */
    public static void forget(AbstractList co, String descriptor) {
	forget(co, descriptor, null);
    }
    
    /*
     * Drops all connection types except CGI of a server with the given ip.
     */
    public static void forget(AbstractList co, String descriptor, String ip) {
	// Same bit walk as feed(), but the enabled-type mask is not consulted here.
	for (int type = 1; type != 0; type <<= 1)
	    if (type != TYPE_CGI)
		forget(co, descriptor, ip, type);
    }
    
    public static void forget(AbstractList co, String descriptor, int type) {
	forget(co, descriptor, null, type, 0);
    }
    
     /*
      * All passed args may be null or 0 to be ignored.
      */
    public static void forget(AbstractList co, String descriptor, String ip, 
	    int type) {
	forget(co, descriptor, ip, type, 0);
    }
    
    /*
     * the backend function takes all arguments possible
     */
    public static void forget(AbstractList co, String descriptor,  String ip, 
	    int type, int port) {
	// Destroyed entries are purged whatever the filters say. Indexes are collected in ascending
	// order and removed from the highest down, so each removal leaves the earlier indexes valid. A
	// null ip matches every entry.
	ArrayList<Integer> x = new ArrayList<>();
	
	// get all destroyed connection options as well
	
	synchronized (co) {
	    int size = co.size();
	    ConnectionOption c = null;
	    for (int i=0; i<size; i++) {
		c = (ConnectionOption) co.get(i);
		if (c.destroyed)
		    x.add(new Integer(i));
		else {
		    if (type != 0 && type != c.type) continue;
		    if (port != 0 && port != c.port) continue;
		    if (descriptor != null &&
			! (descriptor.equalsIgnoreCase(c.descriptor)))
			continue;
		    if (ip == null || ip.equals(c.ip))
			x.add(new Integer(i));
		}
	    }
	    for (int i=x.size()-1; i>=0; i--) {
		co.remove(x.get(i).intValue());
	    }
	}
    }

    /*
     * Tunes the preference of all entries of a server by its reported load.
     */
    public static void setLoad(EMS ems, AbstractList co, String descriptor,
	    int load) {
	boolean unavailable = load >= 1000000000;
	if (load < REFLOAD_AVG/REFLOAD_FACTOR) load = REFLOAD_AVG/REFLOAD_FACTOR;
	else if (load > REFLOAD_AVG*REFLOAD_FACTOR)
	    load = REFLOAD_AVG*REFLOAD_FACTOR;

	double f = (double) REFLOAD_AVG/load; // is between 0.1 and 10
	
	f = Math.exp((Math.log(f)/REFLOAD_FACTOR)*VARIANCE/Math.E);
	
	synchronized (co) {
	    // Iterates over a snapshot because markAs() re-sorts the same list inside the loop, which
	    // would shift the live indexes.
	    Object[] all = co.toArray();
	    int size = all.length;
	    ConnectionOption c = null;
	    for (int i=0; i<size; i++) {
		c = (ConnectionOption) all[i];
		if (c.destroyed) continue;
		if (! descriptor.equalsIgnoreCase(c.descriptor))
			continue;
		
		c.tunePref(ems, f);

		if (unavailable) c.markAs(STATUS_UNAVAILABLE);
	    }

	    resort(co);
	}
	
    }
    
    /**
     * Entries with a negative status keep their pref. Otherwise pref is scaled and clamped to
     * base/2..base×2; HTTP at 2000, for example, stays within 1000..4000. The result then passes
     * through the local server criteria.
     */
    private void tunePref(EMS ems, double variance) {
	if (destroyed) return;

	// If status is negative, leave the preference alone.
	if (status < 0) return;
	
	int newpref = (int) (pref * variance);
	
	if (newpref > preferability*AGG_VARIANCE)
	    newpref = (int) (preferability*AGG_VARIANCE);
	else if (newpref < preferability/AGG_VARIANCE)
	    newpref = (int) (preferability/AGG_VARIANCE);
	
	pref = applyLocalPreference(ems, newpref);
	
        lastHeardAbout = System.currentTimeMillis();
    }
    
    /**
     * The criteria list is null when there is no EMS or no configuration; the entry's servergroups
     * string is what they are matched against.
     */
    private int applyLocalPreference(EMS ems, int ipref) {
	
	AbstractList sca = null;
	if (ems != null && ems.config != null)
	    sca = ems.config.getArrayList("server_criterion");
	
	return ServerCriterion.applyCriteria(sca, servergroups, ipref, 0);
    }
    
    /**
     * Prints every entry with its status and pref to standard output while holding the list lock.
     */
    public static void dump(AbstractList co) {
	System.out.println("--- ConnectionOptions ---");
	ConnectionOption c = null;
	synchronized (co) {
	    for (int i=0; i<co.size(); i++) {
		c = (ConnectionOption) co.get(i);
		System.out.println(c.toString()
		    + " status=" + c.status + "  pref=" + c.pref);
	    }
	}
	System.out.println("------");
    }
	
}
