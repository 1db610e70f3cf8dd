/*
 * Resolves names by sending queries to configured servers, caching answers and optionally
 * following CNAMEs and nameserver referrals. query() checks the cache, then _query() builds a
 * DNSRequest, registers it by id in requests and blocks in runQueries(); replies reach it through
 * receivedReply(), which finds it by id. Timing settings are copied into each new request, so
 * setters affect only later queries.
 */
package de.priritor.dns.resolver;

import de.priritor.ems.Dump;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DNSResolver {

	public static final int DEFAULT_QUERY_TIMES = 3;
	public static final int DEFAULT_REQUERY_DELAY = 3000;
	public static final int DEFAULT_ALTERNATIVE_DELAY = 1000;
	public static final int DEFAULT_QUERY_TIMEOUT = 5000;
	public static final boolean DEFAULT_ALLOW_TCP = true;
	public static final boolean DEFAULT_RECURSE_CNAME = true;
    public static final boolean DEFAULT_RECURSE_NAMESERVERS = true;

	final ArrayList<DNSSource> sources;

	final DNSCache cache;

	int query_times;
	int requery_delay;
	int alternative_delay;
	int query_timeout;
	boolean allow_tcp;
	boolean recurse_cname;
    boolean recurse_nameservers;

	public DNSResolver() {
		sources = new ArrayList<DNSSource>();
		cache = new DNSCache();
		query_times = DEFAULT_QUERY_TIMES;
		requery_delay = DEFAULT_REQUERY_DELAY;
		alternative_delay = DEFAULT_ALTERNATIVE_DELAY;
		query_timeout = DEFAULT_QUERY_TIMEOUT;
		allow_tcp = DEFAULT_ALLOW_TCP;
		recurse_cname = DEFAULT_RECURSE_CNAME;
        recurse_nameservers = DEFAULT_RECURSE_NAMESERVERS;
	}

	/**
	 * Pending requests by packet id, shared by query threads and reply delivery, so every access
	 * takes its lock; entries leave only when a request accepts a reply.
	 */
	final public HashMap<Integer, DNSRequest> requests = new HashMap<Integer, DNSRequest>();

	public boolean addSource(InetAddress ia) {
		String ip = ia.getHostAddress();
		return addSource(ip);
	}

	public boolean addSource(String ip) {
		return addSource(ip, 0);
	}

	/**
	 * Port 0 selects the default port inside DNSSource; an unresolvable address, or a source equal
	 * in address and port to an existing one, is refused with false.
	 */
	public boolean addSource(String ip, int port) {
		DNSSource s = new DNSSource(this, ip, port, allow_tcp);
		if (s.isIllegal())
			return false;
		synchronized (sources) {
		    if (sources.contains(s))
		        return false;
			sources.add(s);
		}
		return true;
	}

	public void removeAllSources() {
	    synchronized (sources) {
	        for (Iterator<DNSSource> i = sources.iterator(); i.hasNext(); ) {
	            DNSSource s = i.next();
	            s.stop();
	            i.remove();
	        }
	    }
	}

	public void setRequeryDelay(int milliseconds) {
		if (milliseconds < 0)
			throw new IllegalArgumentException("requery delay obviously cannot be negative");
		requery_delay = milliseconds;
	}

	public void setQueryTimes(int times) {
		if (times < 1)
			throw new IllegalArgumentException("setting query times smaller than 1 is obviously nonsense");
		query_times = times;
	}

	public void setAlternativeDelay(int milliseconds) {
		if (milliseconds < 0)
			throw new IllegalArgumentException("negative delays are rubbish");
		alternative_delay = milliseconds;
	}

	public void setTimeout(int milliseconds) {
	    if (milliseconds < 1)
	        throw new IllegalArgumentException("not waiting after sending queries is obviously nonsense");
	    query_timeout = milliseconds;
	}
	
	public void setAllowTCP(boolean yesno) {
		allow_tcp = yesno;
	}

	public void setRecurseCNAMEs(boolean yesno) {
		recurse_cname = yesno;
	}

    public void setRecurseNS(boolean yesno) {
        recurse_nameservers = yesno;
    }

	public DNSReply query(String name, int type, int cls) {
		return query(name, type, cls, 10);
	}

	/**
	 * Only non-null results are cached, so a failed lookup is tried again on the next call; the
	 * global Dump, when one exists, records every outcome, cached or fresh.
	 */
	public DNSReply query(String name, int type, int cls, int max_recursion_level) {
		DNSReply reply = cache.get(name, type, cls);
		if (reply == null) {
			reply = _query(name, type, cls, max_recursion_level);
			if (reply != null) {
				cache.put(name, type, cls, reply);
			}
		}
		if (reply != null) {
			Dump dump = Dump.getGlobalDump();
			if (dump != null) {
				dump.dump("DNS reply", reply.toString());
				dump.dump("DNS raw", reply.getRaw());
			}
		} else {
			Dump dump = Dump.getGlobalDump();
			if (dump != null) {
				dump.dump("DNS reply", "(none received)");
			}
		}
		return reply;
	}

	DNSReply _query(String name, int type, int cls, int max_recursion_level) {
		List<DNSRR> additional = new ArrayList<DNSRR>();
		// Adds one EDNS0 record built with 4096 as the only additional record, so the header's
		// arcount is 1.
		additional.add(DNSRR.makeEDNS0(4096));
		DNSRequest req = DNSRequest.make(name, type, cls, true, additional);
		req.setQueryTimes(query_times);
		req.setRequeryDelay(requery_delay);
		req.setAlternativeDelay(alternative_delay);
		req.setTimeout(query_timeout);
		synchronized (sources) {
			req.setSources(sources); // copy
		}
		synchronized (requests) {
			requests.put(req.id, req);
		}
		req.runQueries();
		if (req.receivedReply != null) {
			// CNAME following applies only when exactly one answer is present and it is a CNAME;
			// each hop spends one recursion level, so with the default of 10 the eleventh hop
			// returns null.
			if (type != DNSRR.TYPE_CNAME && recurse_cname && req.receivedReply.ancount == 1) {
				DNSRR rr = req.receivedReply.rr_an.get(0);
				if (rr.type == DNSRR.TYPE_CNAME) {
					if (max_recursion_level == 0)
						return null; // recursion limit reached
					return _query(rr.getDomainName(), type, cls, max_recursion_level-1);
				}
			}
			else if (recurse_nameservers && req.receivedReply.ancount == 0 && req.receivedReply.nscount > 0) {
			    // try to use nameservers directly
			    
			    if (max_recursion_level == 0)
			        return null;
			    // Reached only when the CNAME test fails, no answers came back and authority
			    // records exist; the new resolver copies settings but starts with no sources and
			    // its own cache.
			    DNSResolver newResolver = cloneResolver();
			    for (DNSRR rr : req.receivedReply.rr_ns) {
			        String ns = rr.getDomainName();
			        if (ns != null) {
			            // Glue from the additional section is used when present; otherwise the
			            // nameserver's A records are looked up through this resolver, one level
			            // lower, and every address found is added.
			            InetAddress ia = findInList(req.receivedReply.rr_ar, ns);
			            if (ia == null) {
			                // no glue record, look up the nameserver's address (type A)
			                DNSReply rns = query(ns, DNSRR.TYPE_A, cls, max_recursion_level-1);
			                if (rns != null) {
			                    for (DNSRR nsrr : rns.rr_an) {
			                        ia = nsrr.getInetAddress();
			                        if (ia != null)
			                            newResolver.addSource(ia);
			                    }
			                }
			            } else {
			                newResolver.addSource(ia);
			            }
			        }
			    }
			    // If no nameserver address could be found, the referral yields null rather than
			    // the referral reply itself.
			    if (!newResolver.sources.isEmpty()) {
			        DNSReply reply = newResolver._query(name, type, cls, max_recursion_level-1);
			        return reply;
			    }
			    return null;
			}
			return req.receivedReply;
		}
		return null;
	}

	InetAddress findInList(List<DNSRR> list, String ns) {
	    for (DNSRR rr : list) {
	        if (rr.name.equalsIgnoreCase(ns))
	            return rr.getInetAddress();
	    }
	    return null;
	}

	DNSRequest getRequest(int id) {
		DNSRequest dr;
		synchronized (requests) {
			dr = requests.get(id);
		}
		return dr;
	}

	/**
	 * The request stays registered when it rejects the reply, e.g. a truncated one, so a later
	 * reply with the same id, such as the TCP retry, can still reach it.
	 */
	void receivedReply(DNSReply reply) {
		DNSRequest dr = getRequest(reply.id);
		if (dr == null)
			return; // unknown or already answered request
		if (dr.receivedReply(reply)) {
			synchronized (requests) {
				requests.remove(reply.id);
			}
		}
	}

	/**
	 * Halves every source's priority, so boosts and penalties from runQueries() fade over time,
	 * then lets the cache do its own periodic work.
	 */
	public void periodic() {
		synchronized (sources) {
			for (DNSSource ds : sources) {
				ds.periodic();
			}
		}
		cache.periodic();
	}
	
	/**
	 * Copies settings only; sources, cache and pending requests are not shared with the copy.
	 */
	DNSResolver cloneResolver() {
	    DNSResolver nr = new DNSResolver();
	    nr.query_times = query_times;
	    nr.requery_delay = requery_delay;
	    nr.alternative_delay = alternative_delay;
	    nr.query_timeout = query_timeout;
	    nr.allow_tcp = allow_tcp;
	    nr.recurse_cname = recurse_cname;
	    nr.recurse_nameservers = recurse_nameservers;
	    return nr;
	}
}
