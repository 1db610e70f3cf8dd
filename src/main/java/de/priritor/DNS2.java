package de.priritor;

import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.utils.OsArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper functions to do DNS lookups. See also {@link DNSResolver}.
*/

public class DNS2 {


	static final boolean DEBUG_FINDING_SERVERS=true;

	DNS2() {
	}

	static final int MAXAGE_SYSTEM_NAMESERVERS = 3000; // 3 seconds
	static final int MAX_LEVEL_OF_RECURSION = 5;
	static int min_ttl = 60;
	
	static String[] systemNameServers;
	static long systemNameServersLast;

	/**
	 * A method that can be used to set a list of DNS servers to use. If this is
	 * not done, or <code>null</code>
	 * is passed, the default list of servers is used (which hopefully works on the system)
	 * @param resolvers
	 */
	public static void useTheseResolvers(String[] resolvers) {
		synchronized(DNS2.class) {
			if (resolvers!=null)  {
				systemNameServers = resolvers;
				// Long.MAX_VALUE makes now minus this negative, so the age check in
				// getSystemNameServers always passes and explicit resolvers are never replaced by
				// detection.
				systemNameServersLast = Long.MAX_VALUE;
			} else {
				// Zero makes the cached list look stale, so the next getSystemNameServers call
				// detects servers again.
				systemNameServersLast = 0;
			}
		}
	}

	/**
	 * Get a {@link DNSResolver} instance set up using the DNS servers which we think are configured for this system.
	 * @see #getSystemNameServers()
	 * @return DNSResolver
	 */
	static DNSResolver getDNSResolver() {
		return getDNSResolver(getSystemNameServers());
	}

	/**
	 * Get a {@link DNSResolver} instance set up using the passed DNS server names or addresses.
	 * @see #getSystemNameServers()
	 * @return DNSResolver
	 */
	static DNSResolver getDNSResolver(String[] ns) {
		DNSResolver r = new DNSResolver();
		for (String nameserver : ns) {
			r.addSource(nameserver);
		}
		return r;
	}

	/**
	 * Allow setting specific minimum TTL for all reults
	 * @param min
	 */
	public static void setMinTTL(int min) {
		min_ttl = min;
	}

	
	/**
	 * Only the first answer is used; type codes other than TXT, A, AAAA, CNAME and NS return null.
	 */
	public static String lookupRecord(String name, String attribute) {
		int type = DNSRR.getTypeFromTextualRepresentation(attribute);
		// Unknown record type names give a type of zero or less and return null without querying.
		if (type<=0) return null;
		DNSResolver resolver = getDNSResolver();
		DNSReply reply = resolver.query(name,type,DNSRR.CLASS_IN);

		if (reply == null) {
			return null;
		}

		if (reply.getAnCount()==0)
			return null;


		DNSRR rr = reply.getAnswers().get(0);
		switch(type) {
			case DNSRR.TYPE_TXT:
				return rr.getCharacterString();
			case DNSRR.TYPE_A:
			case DNSRR.TYPE_AAAA:
				return rr.getInetAddress().getHostAddress();

			case DNSRR.TYPE_CNAME:
			case DNSRR.TYPE_NS:

				return rr.getDomainName();
		}

		return null;
	}
	
	public static final int FILTER_ANY = 0;
	public static final int FILTER_IPV4 = 4;
	public static final int FILTER_IPV6 = 6;
	public static final int FILTER_IPV4_IPV6 = 46;		// legacy compatible option
	public static final int FILTER_IPV6_IPV4 = 64;		// IPv6 first

	
	/**
	 * Lookup an IP address for the name passed. If none are found, null will be returned.
	 * @param name
	 * @return
	 */
	public static String lookupIP(String name) {
		String[] ips = lookupIPs(name, FILTER_IPV4_IPV6);
		if (ips == null || ips.length < 1) return null;
		return ips[0];
	}

	/**
	 * Lookup an IPv4 address for the name passed. If none are found, null will be returned.
	 * @param name
	 * @return String IPv4 literal
	 */
	public static String lookupIPv4(String name) {
		String[] ips = lookupIPs(name, FILTER_IPV4);
		if (ips == null || ips.length < 1) return null;
		return ips[0];
	}



	/**
	 * A list of IP addresses that we found for the host provided
	 * @param name
	 * @return array of IP addresses
	 */
	public static String[] lookupIPs(String name) {
		return lookupIPs(name, FILTER_ANY);
	}

	/**
	 * A list of IP addresses that we found for the host provided
	 * @param name
	 * @param filter
	 * @return array of IP addresses
	 */

	public static String[] lookupIPs(String name, int filter) {


		// If the name string is an IP address, then we might not need to do any java-based DNS lookups at all..

		if (Misc.looksLikeIP(name)) {
			// An IPv4 literal is returned unchanged; only FILTER_IPV6 rejects it, with null.
			if ( (filter != FILTER_ANY) && (filter != FILTER_IPV4) && (filter != FILTER_IPV4_IPV6) && (filter != FILTER_IPV6_IPV4))  return null;
			return new String[] { name } ;
		}


		if (Misc.smellsLikeIPv6(name)) {
			if ( (filter != FILTER_ANY) && (filter != FILTER_IPV6) && (filter != FILTER_IPV4_IPV6) && (filter != FILTER_IPV6_IPV4))  return null;

			// FIXME: return if already the correct braces or unbraced.

			// OK we should return something here, but at this point we don't worry about returning the string in braces or not; the caller can look at the name himself and decide.

			return new String[] { name } ;
		}



		if ("localhost".equals(name)) {
			// The order of the two loopback literals follows the filter's preference; an unknown
			// filter value gets null.
			if ((filter == FILTER_ANY) || (filter == FILTER_IPV4_IPV6))   return new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" };
			if (filter==FILTER_IPV6_IPV4) return new String[] { "0:0:0:0:0:0:0:1", "127.0.0.1" };
			if (filter==FILTER_IPV4) return new String[] { "127.0.0.1" };
			if (filter==FILTER_IPV6) return new String[] { "0:0:0:0:0:0:0:1" };
			return null;
		}



		// Check for cached record from a recent lookup

		CacheRecord cr = CacheRecord.get(name,filter);
		// The cache key includes the filter, so the same name under FILTER_IPV4 and FILTER_ANY is
		// looked up and cached separately.
		if (cr!=null) return cr.result;

		// Cached record not found? Do the lookup

		DNSResolver resolver = getDNSResolver();

		// Type 255 asks for everything in one round trip; the per-type queries below run only when
		// it yields no address for this filter.
		DNSReply reply = resolver.query(name, DNSRR.QTYPE_ALL, DNSRR.CLASS_IN);	// ANY
		ArrayList<String> ips = new ArrayList<String>();
		int ttl = Integer.MAX_VALUE;
		if ((reply!=null) && (reply.getAnCount()>0)) {
			ttl = Math.min(ttl, processReply(reply,filter,ips));
		}

		if (ips.isEmpty()) {
			if ((filter == FILTER_ANY) || (filter == FILTER_IPV4) || (filter == FILTER_IPV4_IPV6)) {
				resolver = getDNSResolver();
				reply = resolver.query(name, DNSRR.TYPE_A, DNSRR.CLASS_IN);
				// This assigns rather than taking the minimum, so any TTL from the ANY reply is
				// replaced here.
				if (reply != null) ttl = processReply(reply, filter, ips);
			}
			if ((filter == FILTER_IPV6) || (filter == FILTER_IPV4_IPV6) || (filter == FILTER_IPV6_IPV4)) {
				resolver = getDNSResolver();
				reply = resolver.query(name, DNSRR.TYPE_AAAA, DNSRR.CLASS_IN);
				if (reply != null) ttl = processReply(reply, filter, ips);
				// For IPv6-first, A is queried after AAAA, so IPv6 addresses come first in the
				// list.
				if (filter == FILTER_IPV6_IPV4) {
					resolver = getDNSResolver();
					reply = resolver.query(name, DNSRR.TYPE_A, DNSRR.CLASS_IN);
					if (reply != null) ttl = Math.min(ttl, processReply(reply, filter, ips));
				}
			}
		}

		// No matching record left ttl at MAX_VALUE; zero here is raised to min_ttl before caching.
		if (ttl==Integer.MAX_VALUE) ttl = 0;

		int l=ips.size();
		if (l==0) return null;


		String[] ip_array = new String[l];
		ips.toArray(ip_array);

		// store an entry into our cache

		try {
			// Every result is cached for at least min_ttl seconds, 60 by default, even if the
			// records carry a shorter TTL.
			if (ttl<min_ttl) ttl = min_ttl;
			CacheRecord ncr = new CacheRecord(name,filter,ip_array,ttl);
			CacheRecord.put(ncr);
		} catch (Exception x) {
			// don't care
		}

		return ip_array;


	}

	private static int processReply(DNSReply reply,int filter, ArrayList<String> ips) {
		return processReply(reply, 0, filter, ips);
	}

	/**
	 * CNAME targets are resolved first, so their addresses precede those in this reply; chains
	 * deeper than MAX_LEVEL_OF_RECURSION, 5, are not followed.
	 */
	private static int processReply(DNSReply reply,int rlevel, int filter, ArrayList<String> ips) {
		int ttl =			 Integer.MAX_VALUE;

		// process CNAME records first
		List<DNSRR> answers = reply.getAnswers();
		if ((answers!=null) && (answers.size()>0)) {
			Iterator<DNSRR> i = answers.iterator();
			while(i.hasNext()) {
				DNSRR rr = i.next();
				int t = rr.getType();
				if ((t==DNSRR.TYPE_CNAME) && (rlevel<MAX_LEVEL_OF_RECURSION)) {
					String cname = rr.getDomainName();

					DNSResolver resolver = getDNSResolver();
					DNSReply r2 = resolver.query(cname,DNSRR.QTYPE_ALL,DNSRR.CLASS_IN);	// ANY
					if (r2!=null) {
						ttl = Math.min(ttl,processReply(r2,rlevel+1,filter,ips));
					}
				}
			}
		}

		// 1 = A, 28 = AAAA
		switch(filter) {
			// The order of the _add calls sets the order of the returned addresses; an unknown
			// filter adds nothing.
			case FILTER_ANY:
			case FILTER_IPV4_IPV6:
				// This assigns rather than taking the minimum, so a TTL from followed CNAMEs is
				// replaced here.
				ttl = _add(DNSRR.TYPE_A, reply,ips);
				ttl = Math.min(ttl,_add(DNSRR.TYPE_AAAA,reply,ips));
				break;
			case FILTER_IPV4:
				ttl = _add(DNSRR.TYPE_A,reply,ips);
				break;
			case FILTER_IPV6:
				ttl = _add(DNSRR.TYPE_AAAA,reply,ips);
				break;
			case FILTER_IPV6_IPV4:
				ttl = _add(DNSRR.TYPE_AAAA,reply,ips);
				ttl = Math.min(ttl,_add(DNSRR.TYPE_A,reply,ips));
				break;
		}
		return ttl;
	}

	/**
	 * Returns Integer.MAX_VALUE when no record of this type is present; duplicate addresses are
	 * skipped and do not lower the TTL.
	 */
	private static int _add(int type, DNSReply reply, ArrayList<String> list) {
		Iterator<DNSRR> i = reply.getAnswers().iterator();
		int ttl = Integer.MAX_VALUE;
		while(i.hasNext()) {
			DNSRR rr = i.next();
			int t = rr.getType();
			if (t==type) {
				String addr = rr.getHostAddress();
				if (list.contains(addr)) continue;		// suppress duplicates
				list.add(addr);
				int this_ttl = rr.getTTL();
				if (this_ttl<ttl) ttl = this_ttl;		// we want to know what the lowest TTL of a long list of results is
			}
		}
		return ttl;
	}

	/**
	 * Entries that neither parse as IPv4 nor IPv6 are dropped, so this may return an empty array;
	 * null only when lookupIPs found nothing.
	 */
	public static InetAddress[] lookupIPsAsInetAddress(String name, int filter) {
		String[] s = lookupIPs(name,filter);
		if (s==null)return null;
		ArrayList<InetAddress> ias = new ArrayList<InetAddress>();
		for (String item : s) {
			byte[] b_addr = null;
			if (Misc.looksLikeIP(item)) {
				b_addr = Misc.IPDottedToBytes(item);

			} else if (Misc.smellsLikeIPv6(item)) {
				b_addr = Misc.extractIP6(item);
			}
			if (b_addr==null) continue;
			
			try {
				// OK. We don't actually do a DNS lookup. We call InetAddress.getByAddress
				// so the IP is already cooked and we don't do a reverse lookup or anything.

				ias.add(InetAddress.getByAddress(b_addr));
			} catch (UnknownHostException uhe) {
				// do nothing
			}
		}
		
		InetAddress[] result = new InetAddress[ias.size()];
		ias.toArray(result);
		return result;
	}












	/**
	 * Servers that the operating system knows about.
	 */
	public static String[] getSystemNameServers() {

		String[] ns;
		long now = System.currentTimeMillis();

		// If we've recently retrieved the system nameservers, don't bother doing it again.
		synchronized(DNS2.class) {
			// Results younger than 3000 ms are reused, so bursts of lookups do not rerun ipconfig,
			// netsh or resolv.conf parsing.
			if (now - systemNameServersLast< MAXAGE_SYSTEM_NAMESERVERS) return systemNameServers;
		}

		// The Android result is not stored in systemNameServers, so each call runs getprop again.
		if (OsArchHelper.android) {
			return getSystemNameServers_android();
		}

		if (OsArchHelper.windows) {
			ns = getSystemNameServers_windows();
			// netsh is asked only when ipconfig gave nothing; IPv4 servers are placed before IPv6
			// ones.
			if ((ns==null)||(ns.length==0)) {
				String[] ns4 = getSystemNameServers_windows_2("ipv4");
				String[] ns6 = getSystemNameServers_windows_2("ipv6");
				ArrayList<String> all = new ArrayList<String>();
				if ((ns4!=null)&&(ns4.length>0)) all.addAll(Arrays.asList(ns4));
				if ((ns6!=null)&&(ns6.length>0)) all.addAll(Arrays.asList(ns6));
				if (!all.isEmpty()) {
					ns = all.toArray(new String[0]);
				}
			}
		} else {
			ns = getSystemNameServers_resolvconf();


		}

		if ((ns!=null)&&(ns.length>0)) {
			systemNameServers = ns;
			systemNameServersLast = now;
			return ns;
		}

		// nslookup is the last fallback for every platform except Android; if it also finds
		// nothing, null is returned.
		ns = getSystemNameServers_nslookup();
		if ((ns!=null)&&(ns.length>0)) {
			systemNameServers = ns;
			systemNameServersLast = now;
			return systemNameServers;
		}


		Log.getLog().error("unable to determine system nameservers");
		return null;

	}


	static String[] getSystemNameServers_windows() {
		String[] cmd = new String[] { "ipconfig", "/all" };
		Process p;
		try { p = Runtime.getRuntime().exec(cmd, null, null); }
		catch (IOException ioe) {
			Log.getLog().error("unable to run ipconfig");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		ArrayList<String> ns = new ArrayList<String>();
		// The first pattern takes an address from any line containing "DNS" and a colon; indented
		// address-only lines right after it are taken as further servers.
		Pattern patt = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		Pattern patt2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		Matcher m;
		boolean previousLineWasGood = false;
		try {
			while((line = br.readLine()) != null) {

				m = patt.matcher(line);
				if (m.matches()) {
					String potential_server = m.group(1);
					if (_looksOK(potential_server)) ns.add(m.group(1));
					// Set even if _looksOK rejected the address, so continuation lines still count
					// as part of this server list.
					previousLineWasGood = true;
					continue;
				}

				if (previousLineWasGood) {
					m = patt2.matcher(line);
					if (m.matches()) {
						String potential_server = m.group(1);
						if (_looksOK(potential_server)) ns.add(m.group(1));
						continue;
					}
					// The first non-address line ends the continuation list until another DNS line
					// appears.
					previousLineWasGood = false;
				}
			}
		} catch (IOException ioe) {
			Log.getLog().error("error reading output of ipconfig");
			return null;
		}

		String[] nameservers = new String[ns.size()];
		nameservers = ns.toArray(nameservers);

		StringBuilder sb  = new StringBuilder();
		sb.append("Windows ipconfig found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		if (DEBUG_FINDING_SERVERS) Log.getLog().info(sb.toString());
		return nameservers;
	}


	static String[] getSystemNameServers_windows_2(String proto) {
		String[] cmd = new String[] { "netsh", "interface", proto, "show", "dnsservers" };
		Process p;
		try { p = Runtime.getRuntime().exec(cmd, null, null); }
		catch (IOException ioe) {
			Log.getLog().error("unable to run netsh");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		ArrayList<String> ns = new ArrayList<String>();
		Pattern patt = Pattern.compile("^.*?DNS.*?:\\s*([0-9a-fA-F:\\.]+).*$");
		Pattern patt2 = Pattern.compile("^\\s+([0-9a-fA-F:\\.]+).*$");
		Matcher m;
		boolean previousLineWasGood = false;
		try {
			while((line = br.readLine()) != null) {

				m = patt.matcher(line);
				if (m.matches()) {
					String potential_server = m.group(1);
					if (_looksOK(potential_server)) ns.add(m.group(1));
					previousLineWasGood = true;
					continue;
				}

				if (previousLineWasGood) {
					m = patt2.matcher(line);
					if (m.matches()) {
						String potential_server = m.group(1);
						if (_looksOK(potential_server)) ns.add(m.group(1));
						continue;
					}
					previousLineWasGood = false;
				}
			}
		} catch (IOException ioe) {
			Log.getLog().error("error reading output of netsh");
			return null;
		}

		String[] nameservers = new String[ns.size()];
		nameservers = ns.toArray(nameservers);

		StringBuilder sb  = new StringBuilder();
		sb.append("Windows netsh found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		if (DEBUG_FINDING_SERVERS) Log.getLog().info(sb.toString());
		return nameservers;
	}


	/** Variant of {@link #getSystemNameServers_android()} taking the LinkProperties of a specific network.
	 * Not implemented; always returns <code>null</code>.
	 * 
	 * @param linkProperties instance of android.net.LinkProperties retrieved for a specific network
	 * @return null
	 */

	public static String[] getSystemNameServers_android21(Object linkProperties) {
		return null;
	}

	private static boolean _looksOK(String potential_server) {

		// FIXME: this method may be a bit strict, so if you find this doesn't work, fix it.

		if (! (Misc.looksLikeIP(potential_server) || Misc.smellsLikeIPv6(potential_server))) return false;

		// Nobody could want this IP as a nameserver, surely.

		if (potential_server.startsWith("fec0")) return false;

		return true;

	}


	static String[] getSystemNameServers_nslookup() {
		String[] cmd = new String[] { "nslookup", "." };
		Process p;
		try { p = Runtime.getRuntime().exec(cmd, null, null); }
		catch (IOException ioe) {
			Log.getLog().error("unable to run nslookup");
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		ArrayList<String> ns = new ArrayList<String>();
		// Every "Address:" line in the output is collected.
		Pattern patt = Pattern.compile("^Address:\\s*([0-9a-fA-F:\\.]+).*$");
		Matcher m;
		try {
			while((line = br.readLine()) != null) {
				m = patt.matcher(line);
				if (m.matches()) ns.add(m.group(1));
			}
		} catch (IOException ioe) {
			Log.getLog().error("error reading output of nslookup");
			return null;
		}

		String[] nameservers = new String[ns.size()];
		nameservers = ns.toArray(nameservers);

		StringBuilder sb  = new StringBuilder();
		sb.append("nslookup found these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		if (DEBUG_FINDING_SERVERS) Log.getLog().info(sb.toString());

		return nameservers;
	}

	static String[] getSystemNameServers_resolvconf() {
		String filename = "/etc/resolv.conf";
		ArrayList<String> ns = new ArrayList<String>();
		try {
			File f = new File(filename);
			FileInputStream fis = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			// Only lines starting exactly with "nameserver" match; the first whitespace-free token
			// after it is taken as the server.
			Pattern p = Pattern.compile("^nameserver\\s+(\\S+).*$");
			Matcher m;
			while((line = br.readLine()) != null) {
				m = p.matcher(line);
				if (m.matches()) ns.add(m.group(1));
			}


			br.close();
		} catch (FileNotFoundException fnfe) {
			Log.getLog().error("file not found: " + filename);
			return null;
		} catch (IOException ioe) {
			Log.getLog().error("error reading file: " + filename);
			return null;
		}

		String[] nameservers = new String[ns.size()];
		nameservers = ns.toArray(nameservers);

		StringBuilder sb = new StringBuilder();
		sb.append("resolv.conf contains these nameservers:");
		for (String n : ns) {
			sb.append(' ');
			sb.append(n);
		}
		if (DEBUG_FINDING_SERVERS) Log.getLog().info(sb.toString());

		return nameservers;


	}


	// Reads the net.dnsN properties from the output of `getprop`

	static String[] getSystemNameServers_android() {
		ArrayList<String> dns = new ArrayList<String>();
		String[] cmd = new String[] { "getprop" };
		Process process;
		try { process = Runtime.getRuntime().exec(cmd, null, null); }
		catch (IOException ioe) {
			Log.getLog().error("unable to determine system nameservers, could not run getprop");
			// Returns an empty array rather than null, so callers skip the nslookup fallback on
			// Android.
			return new String[0];
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Matches properties net.dns1 through net.dns9; the bracketed value is taken as is,
			// without address validation.
			Pattern p = Pattern.compile("\\[net.dns[1-9]\\]: \\[(.*)\\]");
			Matcher m;
			while((line = br.readLine()) != null) {
				m = p.matcher(line);
				if (m.matches()) dns.add(m.group(1));
			}
		} catch (IOException ioe) {
			// whatever. stop trying.
		}

		String[] retval = new String[dns.size()];
		dns.toArray(retval);

		StringBuilder sb = new StringBuilder();
		sb.append("Android knows about these nameservers:");
		for (String n : retval) {
			sb.append(' ');
			sb.append(n);
		}
		if (DEBUG_FINDING_SERVERS)Log.getLog().info(sb.toString());

		return retval;
	}


	static class CacheRecord {

		  long when;
		  String name;
		  int filter;
		  String[] result;
		  int ttl;

		  static final HashMap<String, CacheRecord> cache = new HashMap<String, CacheRecord>();

		  CacheRecord(String name, int filter, String[] result,int ttl) {
				this.name = name;
				this.filter = filter;
				this.result = result;
				this.ttl = ttl;
				when = System.currentTimeMillis();

		  }

		  static String genKey(String name, int filter) {
				return name + ":" + filter;
		  }

		  static CacheRecord get(String name, int filter) {
				String key = genKey(name,filter);
				CacheRecord cr;

				synchronized(cache) {
					 cr = cache.get(key);
					 if (cr != null) {
						  long now = System.currentTimeMillis();
						  // TTL is in seconds and multiplied as long, so a large TTL cannot
						  // overflow int; ttl 60 expires after 60000 ms.
						  if (now - cr.when > cr.ttl * 1000L) {
								cache.remove(key); // too old
								cr = null;
						  }
					 }
				}
				return cr;
		  }

		  static void put(CacheRecord record) {
				String key = genKey(record.name,record.filter);
				synchronized(cache) {
					 cache.put(key,record);
				}
		  }

		  /**
		   * Expired entries are otherwise removed only when their key is looked up again;
		   * periodic() calls this to purge the rest.
		   */
		  static void expireCache() {
				long now = System.currentTimeMillis();
				synchronized(cache) {
					 Iterator<Map.Entry<String,CacheRecord>> i = cache.entrySet().iterator();
					 while(i.hasNext()) {
						  Map.Entry<String,CacheRecord> e = i.next();
						  CacheRecord cr = e.getValue();
						  if (now - cr.when > cr.ttl * 1000L) {
								i.remove();
						  }
					 }
				}
		  }
	 }

	 public static void periodic() {
		  CacheRecord.expireCache();
	 }

}
