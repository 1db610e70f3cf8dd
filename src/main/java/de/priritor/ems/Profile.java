/*
 * Loads a user profile from a line-based text file under the profiles directory and then enforces
 * it while the program runs. The constructor reads the file line by line through parseLine.
 * parseLine handles nested if/else/fi blocks with a skip stack, include lines that recurse through
 * parseFile, and keyword settings for bandwidth, stream limits, destination ACLs, backoff timers
 * and country lists. additionalConfig sends more lines through the same parser, so they override
 * earlier values. The policing methods keep bit counters per direction and return sleep values,
 * backoff and periodic share the backoffs map under its lock, and packUp/unpack turn some of the
 * fields into a flat byte record stream and back.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public final class Profile {

	public String name;

	// 0 means the profile doesn't expire
	public int expiry_date=0;
	public boolean expiry_warning=true;

	// bandwidth policer
	public int bw_uplink=0;
	/**
	 * The rate the uplink policer actually uses, in bits per second. The parser sets it together
	 * with bw_uplink, and setDesiredUplinkBandwidth later moves it within that ceiling.
	 */
	public int actual_bw_uplink;

	public int bw_downlink=0;
	public int actual_bw_downlink;

	public boolean fairqueue=false;

	public boolean bind_permitted=false;
	
	/**
	 * Destination rules in file order, grown by one element at a time through addACL. It stays
	 * null until an acl_dst line produces a rule, and that null is what ACL.test and ACL.testProto
	 * receive.
	 */
	public ACL dst_acl[]=null;

	public int streams=0;
	public int streams_pending=0;
	/**
	 * Rate enforced by sps_policer; zero or less turns that policer off.
	 */
	public int streams_per_sec=0;

	public int numports=0;
	/**
	 * Set only by unpack, since the parser has no ports keyword; listPorts and packUp both accept
	 * null here.
	 */
	public int ports []=null;

	public boolean relay_permitted=false;
	
	public boolean openvpn_permitted=false;

	public boolean multilogin=false;

	/**
	 * When false, the policing methods skip the shared Policer and apply only this profile's own
	 * rate.
	 */
	public boolean policer=true;

	public int autodisconnect=0;

	/**
	 * Each servergroup line appends to this list, so names from several lines accumulate. Null
	 * means no group was named, which servergroups_joined reports as default.
	 */
	public AbstractList<String> servergroups=null;

	public boolean raised_priority=false;

	/**
	 * Built by _merge_strings. Null means the list is not in force, while an empty array means it
	 * is in force but empty; country_ok treats these two cases differently.
	 */
	public String[] permitted_countries;
	public String[] denied_countries;

	public boolean allow_vouchers=true;

	public boolean ignore_deny_until=false;

	public boolean disable_defences=false;

	public String openvpn_in=null;
	public String openvpn_out=null;

	/**
	 * Port redirections from redirect_port lines, keyed by source port; a bad number becomes port
	 * 0 through parseInt.
	 */
	public Map<Integer, Integer> predir=null;

	/**
	 * Backoff timers keyed by port. Key 0 is the template that backoff clones for ports without
	 * their own entry; code that touches the map synchronizes on the map itself, as backoff and
	 * periodic do.
	 */
	public Map<Integer, Backoff> backoffs=null;

	/**
	 * Context for the parser and the policers: cc is tested by if country, server_name by if
	 * server, and pol is consulted by the policing methods when policer is true.
	 */
	Policer pol;
	String cc;
	String server_name;

	/**
	 * Leaves every field at its default without reading any file; unpack uses it to rebuild a
	 * profile from bytes.
	 */
	public Profile() {}

	public Profile(String name) {
		this(name, null);
	}

	public Profile(String name, Policer p) {
		this(name, p, null);
	}

	public Profile(String name, Policer p, String country_code) {
		this(name, p, country_code, null);
	}

	/**
	 * Reads profiles/<name>.profile relative to the working directory. The name argument only
	 * chooses the file; the name field stays null unless a name line sets it. A missing file
	 * leaves the defaults, and an IOException part way through stops reading but keeps the lines
	 * already applied.
	 */
	public Profile(String name, Policer p, String country_code, String server_name) {
		pol=p;
		cc=country_code;
		this.server_name=server_name;

		// default is permit all
		String filename="profiles"+File.separator+name+".profile";
		// The if/else/fi stack has room for 16 nesting levels and starts empty at index -1; it has
		// to exist before the first parseLine call.
		skip_lines=new boolean[16];
		skip_lines_index=-1;
		try {
			BufferedReader in=new BufferedReader(new FileReader(filename));
			String line;
			while ((line=in.readLine())!=null) {
				parseLine(line, filename);
			}
			in.close();
		} catch (IOException e) {
			System.out.println("profile "+name+" not found, using defaults (permit all)");

		}

	}

	/**
	 * Reads an included file. Its own path is passed to parseLine, so includes inside it resolve
	 * relative to that file. The skip stack is shared, so an if opened in one file can be closed
	 * in another.
	 */
	void parseFile(String file) {
		try {
			BufferedReader in=new BufferedReader(new FileReader(file));
			String line;
			while ((line=in.readLine())!=null) {
				parseLine(line, file);
			}
			in.close();
		} catch (IOException e) {
			System.out.println("file "+file+" not found");
		}
	}

	/**
	 * Lenient conversion: text that is not a number yields 0, which for most numeric keywords
	 * means unlimited; for example "10k" gives 0.
	 */
	int parseInt(String val) {
		int i=0;
		try {
			i=Integer.parseInt(val);
		} catch (NumberFormatException e) {}
		return i;
	}

	/**
	 * skip_lines[i] is true when nesting level i is being skipped; skip caches whether any level
	 * from 0 up to skip_lines_index is true.
	 */
	private boolean[] skip_lines;
	private int skip_lines_index;
	private boolean skip;

	/**
	 * Recomputes skip from the whole stack, so a passing inner block stays skipped when an outer
	 * block failed; for example, stack [true,false] gives skip=true.
	 */
	private void update_skip() {
		boolean sk=false;
		for (int i=0; i<=skip_lines_index; i++) {
			if (skip_lines[i]) {
				sk=true;
				break;
			}
		}
		skip=sk;
	}

	/**
	 * Applies one configuration line. Text after '#' is dropped, and tokens are split on spaces,
	 * tabs, CR or '=', so "streams=5" and "streams 5" mean the same. if/else/fi lines are handled
	 * even inside a skipped block, which keeps nested blocks balanced; every other keyword is
	 * ignored while skip is set.
	 */
	void parseLine(String line, String filename) {
		int pos=line.indexOf('#');
		if (pos>=0) line=line.substring(0, pos);
		StringTokenizer st=new StringTokenizer(line, " \t\r=");
		if (!st.hasMoreTokens()) return;
		String key="";
		while ("".equals(key)) {
			key=st.nextToken();
		}

		// keep track of if/else/fi
		if ("if".equals(key)) {
			// get symbol to check
			if (!st.hasMoreTokens()) {
				System.out.println("bad if command, no condition given");
				return;
			}
			// The condition forms are true, false, country <list>, server <list> and profile
			// <name>, each of which may be preceded by not; "if end" closes a block like fi.
			String what=st.nextToken();
			if ("end".equalsIgnoreCase(what)) {
			
				// handle "if end" as "fi"
				if (skip_lines_index>=0) skip_lines_index--;
				update_skip();

				return;
			}
			boolean logic=true;
			boolean match=false;
			if ("not".equals(what)) {
				logic=!logic;
				// get next symbol
				if (!st.hasMoreTokens()) {
					System.out.println("bad condition command, no condition given");
					return;
				}
				what=st.nextToken();
				
			}
			
			if ("true".equals(what)) {
				match=true;
			} else if ("false".equals(what)) {
				match=false;
			} else if ("country".equals(what)) {
				// get list of countries to match
				String[] match_cc=_merge_strings(null, st);
				// The rest of the line is split into codes and compared to cc ignoring case; this
				// condition needs a non-null country code.
				for (int i=0; i<match_cc.length; i++) {
					if (cc.equalsIgnoreCase(match_cc[i])) {
						match=true;
						break;
					}
				}
			} else if ("server".equals(what)) {
				// get list of servers to match
				String[] match_sn=_merge_strings(null, st);
				// A null server_name never matches, so the block is treated as not matching.
				for (int i=0; i<match_sn.length; i++) {
					if (server_name!=null && server_name.equalsIgnoreCase(match_sn[i])) {
						match=true;
						break;
					}
				}
			} else if ("profile".equals(what)) {
				// get profile to match
				if (st.hasMoreTokens()) {
					// Switching the delimiter set to CR takes the rest of the line, so profile
					// names may contain spaces. The comparison uses the name field as set so far
					// by an earlier name line.
					String prof=st.nextToken("\r").trim();
					// must be this profile
					if (prof.equals(name)) match=true;
				}
			} else {
				// An unknown condition still pushes a level with match false, so the block is
				// skipped (or run under not) and the later fi stays balanced.
				System.out.println("bad if command, unknown condition \""+what+"\", ignored");
			}
			// Pushes whether to skip: a match under plain if pushes false, and a match under not
			// pushes true. Example: with cc "DE", the line "if not country de" pushes true,
			// skipping lines until else or fi.
			if (match) skip_lines[++skip_lines_index]=!logic;
			else skip_lines[++skip_lines_index]=logic;
			update_skip();
			return;
		} else if ("else".equals(key)) {
			// Inverts only the innermost level. update_skip still honours outer levels, so an else
			// inside a skipped block stays skipped.
			skip_lines[skip_lines_index] = !skip_lines[skip_lines_index];
			update_skip();
			return;
		} else if ("fi".equals(key)) {
			// Pops one level; an extra fi at depth -1 leaves the stack empty.
			if (skip_lines_index>=0) skip_lines_index--;
			update_skip();
			return;
		}

		// skip lines if inside if/else/fi where condition wasn't satisfied
		if (skip) return;

		if ("name".equalsIgnoreCase(key)) {
			// The name is the rest of the line taken as one token with an empty delimiter set, so
			// inner spaces are kept; leading spaces and tabs are then removed.
			if (!st.hasMoreTokens()) {
				System.out.println("bad name command, no name given");
				return;
			}
			// take name
			name=st.nextToken("");
			// strip leading white space
			while (name.charAt(0)==' ' || name.charAt(0)=='\t') name=name.substring(1);
			return;
		} else if ("include".equalsIgnoreCase(key)) {
			if (!st.hasMoreTokens()) {
				System.out.println("bad include command, no filename given");
				return;
			}
			// Relative names resolve against the directory of the file being parsed, so
			// "common.inc" included from "profiles/a.profile" reads "profiles/common.inc". A name
			// starting with the separator is used as given. The included lines apply at this
			// point, so later lines here override them.
			String fn=st.nextToken();
			String nfn;
			char fs=File.separator.charAt(0);
			if (fn.charAt(0)==fs) nfn=fn; else {
				int po;
				for (po=filename.length()-1; po>=0; po--) {
					if (filename.charAt(po)==fs) break;
				}
				po++;
				nfn=filename.substring(0, po)+fn;
			}
			parseFile(nfn);
		} else if ("bw_uplink".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				// The ceiling and the active rate are set together; when the ceiling is positive,
				// setDesiredUplinkBandwidth can later only go at or below it.
				actual_bw_uplink=bw_uplink=parseInt(s);
			}
		} else if ("bw_downlink".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				actual_bw_downlink=bw_downlink=parseInt(s);
			}
		} else if ("bandwidth".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				// Sets both directions and both rates at once, overwriting any earlier bw_uplink
				// or bw_downlink line.
				bw_uplink=bw_downlink=actual_bw_uplink=actual_bw_downlink=parseInt(s);
			}
		} else if ("numports".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				numports=parseInt(s);
			}
		} else if ("streams".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				streams=parseInt(s);
			}
		} else if ("streams_pending".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				streams_pending=parseInt(s);
			}
		} else if ("streams_per_sec".equalsIgnoreCase(key)) {
			// <=0 means unlimited
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				streams_per_sec=parseInt(s);
			}
		} else if ("autodisconnect".equalsIgnoreCase(key)) {
			// <=0 means no auto disconnects
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();
				autodisconnect=parseInt(s);
			}
		} else if ("fairqueue".equalsIgnoreCase(key)) {
			// Boolean keywords: the bare keyword turns the flag on, and a following no, false or
			// denied (any case) turns it off; any other value also turns it on. bind, relay,
			// openvpn, multilogin, policer, raised_priority, allow_vouchers, ignore_deny_until and
			// disable_defences follow the same pattern.
			fairqueue=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) fairqueue=false;
			}
		} else if ("bind".equalsIgnoreCase(key)) {
			bind_permitted=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) bind_permitted=false;
			}
		} else if ("relay".equalsIgnoreCase(key)) {
			relay_permitted=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) relay_permitted=false;
			}
		} else if ("openvpn".equalsIgnoreCase(key)) {
			openvpn_permitted=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) openvpn_permitted=false;
			}
		} else if ("redirect_port".equalsIgnoreCase(key)) {
			// predir  <from>  <to>
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			String s1=st.nextToken();
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad predir command");
				return;
			}
			String s2=st.nextToken();
			if (predir==null) predir=new HashMap<Integer, Integer>();
			// A repeated source port replaces the earlier target.
			predir.put(new Integer(parseInt(s1)), new Integer(parseInt(s2)));
		} else if ("openvpn_in".equalsIgnoreCase(key)) {
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_in command");
				return;
			}
			openvpn_in=st.nextToken();
		} else if ("openvpn_out".equalsIgnoreCase(key)) {
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad openvpn_out command");
				return;
			}
			openvpn_out=st.nextToken();

		} else if ("acl_dst".equalsIgnoreCase(key)) {
			// Syntax: acl_dst permit|deny|permit!|deny! <host[/mask]|SERVER|ANY> [port
			// [endport|proto]]. The forms ending in ! mark the rule hidden through setHide.
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, ignoring: "+line);
				return;
			} else {
				String s=st.nextToken();

				boolean pd;
				boolean hide=false;
				if (s.equalsIgnoreCase("permit")) pd=true;
				else if (s.equalsIgnoreCase("deny")) pd=false;
				else if (s.equalsIgnoreCase("permit!")) { pd=true; hide=true; }
				else if (s.equalsIgnoreCase("deny!")) { pd=false; hide=true; }
				 else {
					System.out.println("syntax error in profile file, ignoring: "+line);
					return;
				 }

				if (!st.hasMoreTokens()) {
					System.out.println("syntax error in profile file, ignoring: "+line);
					return;
				}
				
				s=st.nextToken();
				String host;
				String mask;
				boolean dns=false;
				String proto=null;

				if (s.equalsIgnoreCase("SERVER")) {
					host="255.255.255.255";
					mask="255.255.255.255";
				} else if (s.equalsIgnoreCase("ANY")) {
					host="0.0.0.0";
					mask="0.0.0.0";
				} else {
					pos=s.indexOf('/');
					if (pos>=0) {
						host=s.substring(0, pos);
						mask=s.substring(pos+1);
					} else {
						host=s;
						mask="255.255.255.255";
						// Only a bare host that has some character other than digits and dots
						// counts as a DNS name and is resolved now, at parse time.
						if (isDNSname(host)) dns=true;
					}
				}
				
				// ports
				int sport=0;
				int eport=65535;

				if (st.hasMoreTokens()) {
					s=st.nextToken();
					// One port gives a single-port range, and no port gives 0-65535. A numeric
					// second token ends the range; anything else is kept as the protocol and
					// leaves the single port. Example: "80 tcp" gives 80-80 with proto tcp.
					sport=eport=parseInt(s);

					if (st.hasMoreTokens()) {
					s=st.nextToken();
					try {
						eport=Integer.parseInt(s);
					} catch (NumberFormatException e) {
						proto=s;
						}
					}
				}

				if (dns) {
					InetAddress[] iaddrs=null;
					try {
						// Each address the name resolves to becomes its own ACL with the same
						// action, mask, ports and protocol; a name that cannot be resolved adds no
						// rule.
						iaddrs=InetAddress.getAllByName(host);
					} catch (UnknownHostException e) {
						// can't resolve
					}
					if (iaddrs!=null) {
						for (int ind=0; ind<iaddrs.length; ind++) {
							String thishost=iaddrs[ind].getHostAddress();

							ACL acl=new ACL(
								pd,
								thishost,
								mask,
								sport, eport,
								proto
							);
							acl.setHide(hide);
							addACL(acl);
						}
					}
				} else {
					// add to array
					ACL acl=new ACL(
						pd,
						host,
						mask,
						sport, eport,
						proto
					);
					acl.setHide(hide);
					addACL(acl);
				}
			}

		} else if ("backoff".equalsIgnoreCase(key)) {
			// backoff <port> [<after> [<initial> [<factor> [<add> [<at most>]]]]]
			if (!st.hasMoreTokens()) {
				System.out.println("syntax error in profile file, bad backoff command missing port");
				return;
			}
			String s=st.nextToken();
			int port=parseInt(s);
			int bo_after=3;					// after 3 allow backing off
			int bo_initial=5000;			// 5 sec
			double bo_factor=1.2;			// *1.2 * 5000 = 6 sec
			int bo_add=0;					// + 0
			int bo_atm=0;					// at most 0
			// Arguments are positional and optional, and the first missing one ends parsing. So
			// "backoff 0 5" sets only the after count and keeps 5000, 1.2, 0 and 0.
			if (st.hasMoreTokens()) {
				s=st.nextToken();
				bo_after=parseInt(s);
				if (st.hasMoreTokens()) {
					s=st.nextToken();
					bo_initial=parseInt(s);
					if (st.hasMoreTokens()) {
						s=st.nextToken();
						bo_factor=Double.parseDouble(s);
						if (st.hasMoreTokens()) {
							s=st.nextToken();
							bo_add=parseInt(s);
							if (st.hasMoreTokens()) {
								s=st.nextToken();
								bo_atm=parseInt(s);
							}
						}
					}
				}
			}
			// Each Backoff is started as soon as it is parsed, and a later line for the same port
			// replaces the map entry. Port 0 is the default template used by backoff().
			if (backoffs==null) backoffs=new HashMap<Integer, Backoff>();
			Backoff b=new Backoff(bo_after, bo_initial, bo_factor, bo_add, bo_atm);
			b.start();
			backoffs.put(new Integer(port), b);

		} else if ("multilogin".equalsIgnoreCase(key)) {
			multilogin=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) multilogin=false;
			}
		} else if ("policer".equalsIgnoreCase(key)) {
			policer=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) policer=false;
			}

		} else if ("servergroup".equalsIgnoreCase(key)) {
			// Add to servergroup
			if (servergroups==null) servergroups=new ArrayList<String>();
			// Every token on the line is appended, and duplicates are kept.
			while (st.hasMoreTokens()) {
				String x=st.nextToken();
				servergroups.add(x);
			}

		} else if ("raised_priority".equalsIgnoreCase(key)) {
			raised_priority=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) raised_priority=false;
			}

		} else if ("allow_vouchers".equalsIgnoreCase(key)) {
			allow_vouchers=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) allow_vouchers=false;
			}

		} else if ("permitted_countries".equalsIgnoreCase(key)) {
			// Merges into the current list, and "none" empties everything gathered so far,
			// including earlier lines. Even a line with no codes leaves an empty, non-null array,
			// after which country_ok rejects every country.
			permitted_countries=_merge_strings(permitted_countries, st);

		} else if ("denied_countries".equalsIgnoreCase(key)) {
			// Makes sure the list exists before merging, so it is non-null after any
			// denied_countries line.
			if (denied_countries==null) denied_countries=new String[0];
			denied_countries=_merge_strings(denied_countries, st);

		} else if ("echo".equalsIgnoreCase(key)) {
			while (st.hasMoreTokens()) {
				System.out.print(st.nextToken());
			}
			System.out.println();

		} else if ("deny".equalsIgnoreCase(key)) {
			// Joins the remaining tokens with single spaces as the reason returned by
			// deny_login(); a bare deny stores an empty string, not null.
			StringBuilder why=new StringBuilder();
			while (st.hasMoreTokens()) {
				if (why.length()>0) why.append(' ');
				why.append(st.nextToken());
			}
			deny_login=why.toString();

		} else if ("ignore_deny_until".equalsIgnoreCase(key)) {
			ignore_deny_until=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) ignore_deny_until=false;
			}

		} else if ("disable_defences".equalsIgnoreCase(key)) {
			disable_defences=true;
			if (st.hasMoreTokens()) {
				String x=st.nextToken();
				if (x.equalsIgnoreCase("no") || x.equalsIgnoreCase("false") || x.equalsIgnoreCase("denied")) disable_defences=false;
			}

		} else {
			System.out.println("ignoring unknown keyword "+key+" in profile file");
		}

	}

	/**
	 * Returns a new array with the old entries followed by the new ones. Misc.StringSplit further
	 * splits each token using a pattern for runs of commas, spaces and tabs, so "DE,AT" adds two
	 * codes. "none" clears the list at that point, and codes after it are still added.
	 */
	private String[] _merge_strings(String[] array, StringTokenizer st) {
		ArrayList<String> v=new ArrayList<String>(((array!=null?array.length:0)+10));
		if (array!=null) v.addAll(Arrays.asList(array));
		while (st.hasMoreTokens()) {
			String s=st.nextToken();
			String[] ss=Misc.StringSplit(s, "[, \t][, \t]*");
			for (int i=0; i<ss.length; i++) 
				if ("none".equals(ss[i])) v.clear();
				else v.add(ss[i]);
		}
		array=new String[v.size()];
		v.toArray(array);
		return array;
	}

	/**
	 * Runs each entry through parseLine after the file, so these lines override file settings and
	 * continue the file's if stack. Relative includes resolve against the working directory here.
	 */
	public void additionalConfig(AbstractList v) {
		if (!(v==null || v.size()<=0)) {
			for (int i=0; i<v.size(); i++) {
				String line=(String)(v.get(i));
				// parse line for profile options
				parseLine(line, "(user override)");
			}
		}
	}

	private boolean isDNSname(String name) {
		boolean isDNS=false;
		for (int i=0; i<name.length(); i++) {
			char c=name.charAt(i);
			if (!(c=='.' || (c>='0' && c<='9'))) {
				isDNS=true;
				break;
			}
		}
		return isDNS; 
	}

	/**
	 * Copies into a new array one larger for each rule, keeping file order.
	 */
	private void addACL(ACL acl) {
		if (dst_acl==null) {
			dst_acl=new ACL[1];
			dst_acl[0]=acl;
		} else {
			ACL[] old=dst_acl;
			dst_acl=new ACL[old.length+1];
			System.arraycopy(old, 0, dst_acl, 0, old.length);
			dst_acl[old.length]=acl;
		}
	}

	public boolean permit_openRemote(String remotehost, int remoteport) {
		InetAddress ia;
		if (remotehost.equalsIgnoreCase("localhost")) {
			remotehost="127.0.0.1";
		} else if (remotehost.equals("")) {
			remotehost="127.0.0.1";
		} else {
			// Check with bind permitted flag 
			if (remoteport==0) return bind_permitted;

			// Resolve host name
			try {
				ia=InetAddress.getByName(remotehost);
			} catch (UnknownHostException e) {
				return false;
			}
			remotehost=ia.getHostAddress();
		}
		return ACL.test(dst_acl, remotehost, remoteport);
	}

	/**
	 * Same decision order as permit_openRemote, but the early exits return "permit" or "deny" text
	 * and the rest return the answer of ACL.testProto.
	 */
	public String permit_openRemoteProto(String remotehost, int remoteport) {
		InetAddress ia;
		if (remotehost.equalsIgnoreCase("localhost")) {
			remotehost="127.0.0.1";
		} else if (remotehost.equals("")) {
			remotehost="127.0.0.1";
		} else {
			// Check with bind permitted flag 
			if (remoteport==0) return (bind_permitted?"permit":"deny");

			// Resolve host name
			try {
				ia=InetAddress.getByName(remotehost);
			} catch (UnknownHostException e) {
				return "deny";
			}
			remotehost=ia.getHostAddress();
		}
		return ACL.testProto(dst_acl, remotehost, remoteport);
	}

	public boolean backoff(int remoteport) {
		// Copying the field first keeps this call on one map even if stop sets backoffs to null in
		// the meantime.
		Map<Integer, Backoff> l_backoffs=backoffs;
		if (l_backoffs==null) return false;
		Integer i=new Integer(remoteport);
		Backoff b;
		// Lookup and insertion happen under the map lock, so two callers for a new port share one
		// clone. A port with no entry gets a clone of the port-0 template, stored under its own
		// port; the backoff decision itself runs outside the lock.
		synchronized (l_backoffs) {
			b=l_backoffs.get(i);
			// look if port present
			if (b==null) {
				// lookup default for all ports (0)
				b=l_backoffs.get(new Integer(0));
				if (b==null) return false;
				// New clone, linked to original, entry for this port
				b=b.cloneThis();
				l_backoffs.put(new Integer(remoteport), b);
			}
		}
		// Backoff on profile for port
		return b.backoff();
	}

	/**
	 * Drops clones that have an entry key other than 0 and a counter back at 0, so the next
	 * backoff call for that port makes a fresh clone; entries that are not clones stay. Keys are
	 * collected during the loop and removed after it, so the map is not changed while being
	 * iterated.
	 */
	public void periodic() {
		Map l_backoffs=backoffs;
		if (l_backoffs==null) return;
		ArrayList<Integer> remove=new ArrayList<Integer>();
		synchronized (l_backoffs) {
			for (Iterator i=l_backoffs.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e=(Map.Entry)(i.next());
				Backoff b=(Backoff)(e.getValue());
				// only clones are removed from list
				if (b.isClone()==false) continue;
				Integer k=(Integer)(e.getKey());
				// if not set to be counted (starting) then reset
				if (b.counter==0 && k.intValue()!=0) {
					remove.add(k);
				}
			}
			for (int ii=0; ii<remove.size(); ii++) {
				l_backoffs.remove(remove.get(ii));
			}
		}
	}

	/**
	 * Shared by all profiles and shown by globalPolicerState; a null globalPolicerLock is reported
	 * as not enabled.
	 */
	static Object globalPolicerLock;
	static volatile long globalPolicerLastRun=0;
	static volatile long globalAccumulatedRXBits=0;
	static volatile long globalAccumulatedTXBits=0;
	static long gaRXbits=0;
	static long gaTXbits=0;

	static long interval=0;
	static int globalBW=0;

	public static int actualBW=0;

	public static volatile int globalSleep=0;

	/**
	 * Per-direction counters of bits not yet drained, together with the time of the last drain;
	 * only the synchronized policing and setDesired methods touch them.
	 */
	long UP_policerLastRun=0;
	int UP_accumulatedBits=0;

	long DN_policerLastRun=0;
	int DN_accumulatedBits=0;

	static final int OVERHEAD=64;

	/**
	 * Bits sent pile up in UP_accumulatedBits and drain at actual_bw_uplink bits per second. The
	 * method returns a sleep value that is the larger of the local figure and the Policer's. A
	 * dlen of 0 means the length is taken from the frame.
	 */
	public synchronized int policeFrameUplink(Frame f, int dlen) {

		if (dlen==0 && f!=null) dlen=f.getDataLength();

		long now=System.currentTimeMillis();

		// reduce by possible allowed bits
		int allowance=(int)Math.min((now - UP_policerLastRun)*actual_bw_uplink/1000, Integer.MAX_VALUE);
		// Drains bits for the time since the last call; for example, 500 ms at 8000 bits/s removes
		// 4000 bits. The first call only records the time, because the last run is still 0.
		if (UP_policerLastRun != 0) UP_accumulatedBits -= allowance;

		// Set last run even if no bandwidth limit specified
		UP_policerLastRun=now;
		if (UP_accumulatedBits<0) UP_accumulatedBits=0;

		// add up
		int bits=8 * dlen;
		UP_accumulatedBits += bits;

		// Need to slow down because of local limit?
		int localsleep=0;
		// The excess over one second's allowance, as a percentage of the rate: with a rate of 8000
		// and 12000 bits pending, (12000-8000)*100/8000 = 50.
		if (actual_bw_uplink>0 && UP_accumulatedBits > actual_bw_uplink) {
			// <sleep factor>
			localsleep=(UP_accumulatedBits - actual_bw_uplink)*100/actual_bw_uplink;
		}

		// Need to slow down because of global limit?
		int globalsleep=0;
		// The Policer is charged before the frame type is checked. So non-data frames are counted
		// both here and locally, although they return 0 below.
		if (policer && pol!=null) {
			globalsleep=pol.RX_getSleep(dlen);
		}

		// don't slow down for non-data frames
		if (f!=null && !f.isDataFrame()) return 0;
		return (localsleep>globalsleep?localsleep:globalsleep);
	}

	/**
	 * The downlink mirror of policeFrameUplink, using the DN_ counters, actual_bw_downlink and
	 * Policer.TX_getSleep.
	 */
	public synchronized int policeFrameDownlink(Frame f, int dlen) {

		if (dlen==0 && f!=null) dlen=f.getDataLength();
		
		long now=System.currentTimeMillis();

		// reduce by possible allowed bits
		int allowance=(int)Math.min((now - DN_policerLastRun)*actual_bw_downlink/1000, Integer.MAX_VALUE);
		if (DN_policerLastRun != 0) DN_accumulatedBits -= allowance;

		// Set last run even if no bandwidth limit specified
		DN_policerLastRun=now;
		if (DN_accumulatedBits<0) DN_accumulatedBits=0;

		// add down
		int bits=8 * dlen;
		DN_accumulatedBits += bits;

		// Need to slow down because of local limit?
		int localsleep=0;
		if (actual_bw_downlink>0 && DN_accumulatedBits > actual_bw_downlink) {
			// <sleep factor>
			localsleep=(DN_accumulatedBits - actual_bw_downlink)*100/actual_bw_downlink;
		}

		// Need to slow down because of global limit?
		int globalsleep=0;
		if (policer && pol!=null) {
			globalsleep=pol.TX_getSleep(dlen);
		}

		if (f!=null && !f.isDataFrame()) return 0;
		return (localsleep>globalsleep?localsleep:globalsleep);
	}

	/**
	 * Clamps the request to the profile ceiling: with bw_uplink 1000, asking for 2000 gives 1000,
	 * asking for 500 gives 500, and asking for 0 or less restores 1000. With bw_uplink 0, any
	 * request is taken.
	 */
	public synchronized void setDesiredUplinkBandwidth(int bw) {
		int old=actual_bw_uplink;

		if (bw<0) bw=0;
		if (bw==0) {
			// Take profile bw
			actual_bw_uplink=bw_uplink;
		} else if (bw_uplink!=0 && bw>bw_uplink) {
			// Take profile is requested is more than profile specifies
			actual_bw_uplink=bw_uplink;
		} else {
			// Take setting, profile doesn't restrict
			actual_bw_uplink=bw;
		}

		// Reset bits counter is bandwidth reduced to prevent long waits
		if ((old>0 && actual_bw_uplink<old) || (old==0 && actual_bw_uplink>0)) {
			// Clearing the counter when the rate drops, or when it goes from unlimited to limited,
			// stops bits counted at the old rate from causing long sleeps at the new one.
			UP_accumulatedBits=0;
		}
	}

	/**
	 * Downlink counterpart with the same clamping and reset rules.
	 */
	public synchronized void setDesiredDownlinkBandwidth(int bw) {
		int old=actual_bw_downlink;

		if (bw<0) bw=0;
		if (bw==0) {
			// Take profile bw
			actual_bw_downlink=bw_downlink;
		} else if (bw_downlink!=0 && bw>bw_downlink) {
			// Take profile is requested is more than profile specifies
			actual_bw_downlink=bw_downlink;
		} else {
			// Take setting, profile doesn't restrict
			actual_bw_downlink=bw;
		}

		// Reset bits counter is bandwidth reduced to prevent long waits
		if ((old>0 && actual_bw_downlink<old) || (old==0 && actual_bw_downlink>0)) {
			DN_accumulatedBits=0;
		}
	}

	/**
	 * Writes some of the fields as records of byte 10, key, byte 13, value. Fields not written,
	 * such as predir, backoffs, the country lists, the actual rates and the openvpn settings, come
	 * back at their defaults after unpack. ports and servergroups are written only when non-null.
	 */
	public byte[] packUp() {
		byte[] result=null;
		try {
			result=packUp(result, "name", name);
			result=packUp(result, "expiry_date", expiry_date);
			result=packUp(result, "expiry_warning", expiry_warning);
			result=packUp(result, "bw_uplink", bw_uplink);
			result=packUp(result, "bw_downlink", bw_downlink);
			result=packUp(result, "numports", numports);
			result=packUp(result, "streams", streams);
			result=packUp(result, "streams_pending", streams_pending);
			result=packUp(result, "bind_permitted", bind_permitted);
			result=packUp(result, "relay_permitted", relay_permitted);
			result=packUp(result, "openvpn_permitted", openvpn_permitted);
			result=packUp(result, "fairqueue", fairqueue);
			result=packUp(result, "allow_vouchers", allow_vouchers);
			result=packUp(result, "dst_acl", dst_acl);
			result=packUp(result, "streams_per_sec", streams_per_sec);
			result=packUp(result, "autodisconnect", autodisconnect);
			if (ports!=null) result=packUp(result, "ports", ports);
			if (servergroups!=null) result=packUp(result, "servergroups", servergroups);
		} catch (UnsupportedEncodingException e) {}
		return result;
	}

	/**
	 * Uses the platform default charset, and a null string becomes an empty value.
	 */
	private byte[] packUp(byte[] uptonow, String what, String string) throws UnsupportedEncodingException {
		if (string==null) string="";
		final byte[] whatX=what.getBytes();
		final byte[] stringX=string.getBytes();
		final byte[] result=new byte[1+whatX.length+1+stringX.length];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		System.arraycopy(stringX, 0, result, vpos, stringX.length);
		return concatenate(uptonow, result);
	}

	/**
	 * Joins the entries with commas, the separator unpack_vector splits on.
	 */
	private byte[] packUp(byte[] uptonow, String what, AbstractList strings) throws UnsupportedEncodingException {
		if (strings==null) strings=new ArrayList(0);
		StringBuilder sb=new StringBuilder(64);
		for (int i=0; i<strings.size(); i++) {
			if (i!=0) sb.append(',');
			sb.append((String)(strings.get(i)));
		}
		String string=sb.toString();
		final byte[] whatX=what.getBytes();
		final byte[] stringX=string.getBytes();
		final byte[] result=new byte[1+whatX.length+1+stringX.length];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		System.arraycopy(stringX, 0, result, vpos, stringX.length);
		return concatenate(uptonow, result);
	}

	/**
	 * Writes the integer as decimal text, which unpack_int reads back.
	 */
	private byte[] packUp(byte[] uptonow, String what, int integer) throws UnsupportedEncodingException {
		final byte[] whatX=what.getBytes();
		final String istring=Integer.toString(integer);
		final byte[] istringX=istring.getBytes();
		final byte[] result=new byte[1+whatX.length+1+istringX.length];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		System.arraycopy(istringX, 0, result, vpos, istringX.length);
		return concatenate(uptonow, result);
	}

	/**
	 * A flag is one value byte, 1 or 0; unpack tests only that first data byte for non-zero.
	 */
	private byte[] packUp(byte[] uptonow, String what, boolean flag) throws UnsupportedEncodingException {
		final byte[] whatX=what.getBytes();
		final byte[] result=new byte[1+whatX.length+1+1];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		result[vpos]=(byte)(flag?1:0);
		return concatenate(uptonow, result);
	}

	/**
	 * Embeds the array's own encoding from ACL.packUp as the value.
	 */
	private byte[] packUp(byte[] uptonow, String what, ACL[] acl) throws UnsupportedEncodingException {
		final byte[] whatX=what.getBytes();
		final byte[] result_acl=ACL.packUp(acl);
		final byte[] result=new byte[1+whatX.length+1+result_acl.length];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		System.arraycopy(result_acl, 0, result, vpos, result_acl.length);
		return concatenate(uptonow, result);
	}

	/**
	 * Joins the values with ':', so {80,443} becomes "80:443".
	 */
	private byte[] packUp(byte[] uptonow, String what, int[] ints) throws UnsupportedEncodingException {
		final byte[] whatX=what.getBytes();
		String istring=null;
		for (int i=0; i<ints.length; i++) {
			if (istring==null) istring=""; else istring=istring+":";
			istring+=Integer.toString(ints[i]);
		}
		final byte[] istringX=istring.getBytes();
		final byte[] result=new byte[1+whatX.length+1+istringX.length];
		result[0]=10;
		System.arraycopy(whatX, 0, result, 1, whatX.length);
		int vpos=whatX.length+1;
		result[vpos++]=13;
		System.arraycopy(istringX, 0, result, vpos, istringX.length);
		return concatenate(uptonow, result);
	}

	/**
	 * A null side returns the other array unchanged, which lets packUp start from null. Otherwise
	 * both are copied into a new array, so each record copies everything packed so far.
	 */
	private byte[] concatenate(final byte[] b1, final byte[] b2) {
		if (b1==null) return b2;
		if (b2==null) return b1;
		final byte[] result=new byte[b1.length+b2.length];
		System.arraycopy(b1, 0, result, 0, b1.length);
		System.arraycopy(b2, 0, result, b1.length, b2.length);
		return result;
	}

	/**
	 * Rebuilds a profile without reading any file. The bytes are split at each byte 10 and every
	 * non-empty record goes to the instance unpack. The empty piece before the leading byte of the
	 * first record is skipped.
	 */
	public static Profile unpack(byte[] bytes) {
		final Profile p=new Profile();
		int pos;
		int sep;

		// Go record by record
		for (pos=0; pos<bytes.length; pos=sep+1) {
			// Look for end of record (LF)
			for (sep=pos; sep<bytes.length; sep++) {
				if (bytes[sep]==10) break;
			}
			if (sep-pos>0) p.unpack(bytes, pos, sep-pos);
		}
		return p;
	}

	/**
	 * Splits a record at its first byte 13 into name and value. A record without that byte, or
	 * with an unknown name, is ignored.
	 */
	private void unpack(byte[] bytes, int offset, int length) {
		int posr=offset;
		// Look for separator (CR) between name and data
		for (posr=offset; posr-offset<length; posr++) {
			if (bytes[posr]==13) break;
		}
		if (posr-offset>=length) return;
		try {
			// Get name
			final String n=new String(bytes, offset, posr-offset);
			// Get data
			final byte[] data=new byte[length-1-(posr-offset)];
			System.arraycopy(bytes, posr+1, data, 0, length-1-(posr-offset));
			if (n.equals("name")) name=new String(data, 0, data.length);
			else if (n.equals("expiry_date")) expiry_date=unpack_int(data);
			else if (n.equals("expiry_warning")) expiry_warning=(data[0]!=0);
			else if (n.equals("bw_uplink")) bw_uplink=unpack_int(data);
			else if (n.equals("bw_downlink")) bw_downlink=unpack_int(data);
			else if (n.equals("bind_permitted")) bind_permitted=(data[0]!=0);
			else if (n.equals("relay_permitted")) relay_permitted=(data[0]!=0);
			else if (n.equals("openvpn_permitted")) openvpn_permitted=(data[0]!=0);
			else if (n.equals("fairqueue")) fairqueue=(data[0]!=0);
			else if (n.equals("allow_vouchers")) allow_vouchers=(data[0]!=0);
			else if (n.equals("dst_acl")) dst_acl=ACL.unpack(data);
			else if (n.equals("streams")) streams=unpack_int(data);
			else if (n.equals("streams_pending")) streams_pending=unpack_int(data);
			else if (n.equals("numports")) numports=unpack_int(data);
			else if (n.equals("ports")) ports=unpack_intarray(data);
			else if (n.equals("streams_per_sec")) streams_per_sec=unpack_int(data);
			else if (n.equals("autodisconnect")) autodisconnect=unpack_int(data);
			else if (n.equals("servergroups")) servergroups=unpack_vector(data);
		} catch (UnsupportedEncodingException e) {}
	}

	int unpack_int(byte[] data) throws UnsupportedEncodingException {
		final String s=new String(data, 0, data.length);
		return Integer.parseInt(s);
	}

	/**
	 * Sizes the array by counting separator bytes: n separators give n+1 values, so "80:443" gives
	 * 2, and empty data gives an empty array. Each value is then read up to the next separator or
	 * the end.
	 */
	int[] unpack_intarray(byte[] data) throws UnsupportedEncodingException {
		int count=((data.length>0)?1:0);
		int vpos=0;
		while (vpos<data.length) if (data[vpos++]==58) count++;
		int[] ints=new int[count];
		int index=0;
		vpos=0;
		while (count>0) {
			int pos=vpos;
			while (vpos<data.length && data[vpos]!=58) vpos++;
			String s=new String(data, pos, vpos-pos);
			ints[index++]=Integer.parseInt(s);
			count--;
			vpos++;
		}
		return ints;
	}

	/**
	 * Comma-split counterpart of the list form of packUp.
	 */
	AbstractList unpack_vector(byte[] data) throws UnsupportedEncodingException {
		final String s=new String(data, 0, data.length);
		final String[] ss=Misc.StringSplit(s, ',');
		ArrayList v=new ArrayList();
		v.addAll(Arrays.asList(ss));
		return v;
	}

	/**
	 * Readable summary: rates of 0 or less print as unlimited, and the ACL and server group
	 * sections appear only when set.
	 */
	public String dump() {
		String out="---\nProfile "+name+"\n"+
			"   bw_uplink       "+(bw_uplink>0?""+bw_uplink:"unlimited")+"\n"+
			"   bw_downlink     "+(bw_downlink>0?""+bw_downlink:"unlimited")+"\n"+
			"   bind_permitted  "+bind_permitted+"\n"+
			"   relay_permitted "+relay_permitted+"\n"+
			"   openvpn_permitted "+openvpn_permitted+"\n"+
			"   fairqueue       "+fairqueue+"\n"+
			"   numports        "+numports+"\n"+
			"   streams         "+streams+"\n"+
			"   streams_pending "+streams_pending+"\n"+
			"   streams_per_sec "+streams_per_sec+"\n"+
			"   ports           "+listPorts()+"\n";
		if (dst_acl!=null) {
			out+="   dst_acl\n";
			for (int i=0; i<dst_acl.length; i++) {
				out+="     "+dst_acl[i].dump()+"\n";
			}
		}
		if (servergroups!=null) out+="   servergroups    "+servergroups_joined(", ")+"\n";
		out+="---";
		return out;
	}

	/**
	 * A null list yields "default", and a null separator joins the names with nothing between
	 * them.
	 */
	public String servergroups_joined(String sep) {
		if (servergroups==null) return "default";
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<servergroups.size(); i++) {
			if (i!=0 && sep!=null) sb.append(sep);
			String s=servergroups.get(i);
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Sorts and removes duplicates through a TreeSet, so ports {443, 80, 80} print as "80, 443";
	 * null or empty gives "none".
	 */
	public String listPorts() {
		if (ports==null || ports.length==0) return "none";
		SortedSet<Integer> ss=new TreeSet<Integer>();
		int i=0;
		for (i=0; i<ports.length; i++) {
			ss.add(new Integer(ports[i]));
		}
		Iterator ii=ss.iterator();
		String p=null;
		while (ii.hasNext()) {
			if (p==null) p=""+(((Integer)(ii.next())).intValue());
			else p+=", "+(((Integer)(ii.next())).intValue());
		}
		return p;
	}

	/**
	 * Cancels every Backoff and drops the maps, ports and ACLs. After this, backoff and periodic
	 * return early.
	 */
	public void stop() {
		if (backoffs!=null) {
			// Stop the backoff handlers
			for (Iterator i=backoffs.entrySet().iterator(); i.hasNext(); ) {
				Backoff b=(Backoff)(((Map.Entry)(i.next())).getValue());
				b.cancel();
			}
			backoffs=null;
		}
		predir=null;
		dst_acl=null;
		ports=null;
	}
	
	/**
	 * Removes the file when it exists; the result of delete is not checked.
	 */
	public static void deleteFile(String filename) {
		File f=new File(filename);
		if (f.exists()) f.delete();
	}
	/**
	 * Writes data to the file unless the file already holds the same content, in which case only
	 * its modification time is updated. The check reads up to 16384 chars in one read, needs that
	 * count to equal data.length, and treats any exception as different. Each byte is written as
	 * one char.
	 */
	public static void addFile(String filename, byte[] data) {
		File f=new File(filename);
		boolean create=true;
		if (f.exists()) {
			try {
				FileReader fr=new FileReader(f);
				char[] cbuf=new char[16384];
				int i;
				int len=fr.read(cbuf);
				if (len==data.length) {
					for (i=0; i<len; i++) {
						if (data[i]!=cbuf[i]) break;
					}
					if (i>=len) create=false;
				}
			} catch (Exception e) {}
			if (!create) {
				// same file, file exists, update last modify date
				f.setLastModified(System.currentTimeMillis());
			}
		}
		if (create) {
			if (f.exists()) f.delete();
			try {
				FileWriter fw=new FileWriter(f);
				final char[] cbuf=new char[data.length];
				for (int i=0; i<data.length; i++) cbuf[i]=(char)(data[i]);
				fw.write(cbuf);
				fw.flush();
				fw.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * expiry_date is in seconds since the epoch. Returns the seconds left, negative once the date
	 * has passed, and Integer.MAX_VALUE when no expiry is set.
	 */
	public int expiresIn() {
		if (expiry_date<=0) return Integer.MAX_VALUE;
		long now_m=System.currentTimeMillis();
		int now=(int)(now_m/1000);
		int in=expiry_date-now;
		return in;
	}

	/**
	 * Checks the denied list first: a matching code rejects at once, and a "none" entry met first
	 * accepts at once. When a permitted list exists, only listed codes or an "all" entry pass, so
	 * permitted [DE] with AT gives false; with neither list, every code passes. Comparison is
	 * case-sensitive, unlike if country.
	 */
	public boolean country_ok(String cc) {
		if (cc==null) {
			System.out.println("Huh? cc=null in Profile.country_ok(cc)");
			return true;
		}
		boolean default_value=true;

		// If denied countries, start with default value "true",
		// then find deny or "none".
		// Else, use default value "true".
		if (denied_countries!=null) {
			default_value=true;
			for (int i=0; i<denied_countries.length; i++) {
				if ("none".equals(denied_countries[i])) return true;
				if (cc.equals(denied_countries[i])) return false;
			}
		}

		// If permitted countries, start with default value "false",
		// then find permit or "all".
		// Else, use default value from before.
		if (permitted_countries!=null) {
			default_value=false;
			for (int i=0; i<permitted_countries.length; i++) {
				if ("all".equals(permitted_countries[i])) return true;
				if (cc.equals(permitted_countries[i])) default_value=true;
			}
		}

		return default_value;
	}

	private String deny_login;

	/**
	 * The reason text from the last deny line, or null if no deny line was parsed.
	 */
	public String deny_login() {
		return deny_login;
	}

	int sps_count;
	long sps_last;

	public void sps_policer() {
		sps_policer(0);
	}

	/**
	 * Throttles stream creation by sleeping the calling thread. sps_count counts calls and drains
	 * at streams_per_sec per second. sps_last moves only when at least one whole unit drains, so
	 * short gaps add up instead of being lost.
	 */
	public void sps_policer(int openStreams) {
		if (streams_per_sec<=0) return;
		sps_count++;

		long now=System.currentTimeMillis();

		if (sps_last!=0) {
			int dec=(int)((now - sps_last)*streams_per_sec/1000);
			if (dec>0) {
				sps_count -= dec;
				sps_last=now;
			}
		} else {
			sps_last=now;
		}
		if (sps_count<0) sps_count=0;

		// Example: a limit of 10/s and a count of 15 give an excess of 5, so the sleep is
		// 5*1000/10 = 500 ms, capped at 5000. Once openStreams reaches the streams limit, 10 more
		// is added, which at 10/s is one extra second.
		int overthetop=sps_count - streams_per_sec;

		// Or: If more streams currently open than allowed streams,
		// then limit to this sps as well
		if (streams>0 && openStreams>=streams) {
			if (overthetop<0) overthetop=0;
			overthetop+=10;
		}

		if (overthetop>0) {
			// Sleep briefly
			int sleep=(((overthetop)*1000) / streams_per_sec);
			if (sleep>5000) sleep=5000;

			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Reads the shared policer figures under globalPolicerLock. kBytes/sec is bits/8/1024, so
	 * 8388608 shows as 1024.
	 */
	public static String globalPolicerState() {
		if (globalPolicerLock==null) return "not enabled\n";
		StringBuilder sb=new StringBuilder(256);
		synchronized (globalPolicerLock) {
			sb.append("Set bandwidth:    ");
				sb.append(globalBW);
				sb.append(" (");
				sb.append(globalBW/8/1024);
				sb.append(" kBytes/sec)\n");
			sb.append("Actual total bw:  ");
				sb.append(actualBW);
				sb.append(" (");
				sb.append(actualBW/8/1024);
				sb.append(" kBytes/sec)\n");
			sb.append("Last interval:    ");
				sb.append(interval);
				sb.append(" ms\n");
			sb.append("Averaged RX bits: ");
				sb.append(gaRXbits);
				sb.append(" (");
				sb.append(gaRXbits/8/1024);
				sb.append(" kBytes/sec)\n");
			sb.append("Averaged TX bits: ");
				sb.append(gaTXbits);
				sb.append(" (");
				sb.append(gaTXbits/8/1024);
				sb.append(" kBytes/sec)\n");
			sb.append("Global sleep:     ");
				sb.append(globalSleep);
				sb.append(" ms\n");
		}
		return sb.toString();
	}

}
