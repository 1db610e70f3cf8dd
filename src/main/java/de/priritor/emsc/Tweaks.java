package de.priritor.emsc;

import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keep track of named tweaks. The tweaks for a name are read
 * from the resource of that name in the "tweaks/" resource directory.
 */
public class
Tweaks {
	/**
	 * All tweak files are looked up as class resources under this prefix, so a tweak named "foo"
	 * is read from "tweaks/foo".
	 */
	private static String res = "tweaks/";
	EMS ems;
	String name;
	boolean nonexistant; // tweaks file doesn't exist

	ArrayList<String> skip;
	ArrayList<Pattern> skip_regex;

	HashSet<String> protocol_enabled;	// protocols configured
	HashSet<String> protocol_disabled;	// protocols configured

	HashSet<String> disable;	// disabled items go here
	boolean enable_u2;
	boolean use_cgi_for_http;
	boolean use_post_for_http;

	HashMap<String,String> other;	// other settings of form
									// foo bar, this is foo = bar

	/**
	 * Start up Tweaks. If anything goes wrong we
	 * try to return an empty Tweaks object so the system degrades
	 * as gracefully as possible.
	 */
	public static Tweaks get(EMS ems,String name) {
		try {
			Tweaks t = new Tweaks(ems,name);
			return t;
		} catch (IOException e) {
			ems.barf("Tweaks.get",e);
		}
		// When the named file cannot be read, a dummy object with a null name is returned instead,
		// so callers get an object rather than an exception.
		try {
			return new Tweaks(ems,null);
		}catch (Exception e) {
			// can't happen
			return null;
		}
	}

	private Tweaks(EMS ems,String name) throws IOException {
		this.ems = ems;
		this.name = name;
		// A null name leaves every set, list and map null, so the lookups that test for null
		// report nothing skipped, disabled or enabled.
		if (name == null) {
			// this is a dummy Tweaks object
			return;
		}
		other = new HashMap<String,String>();

		BufferedReader br = getBufferedReader();
		// A missing resource is not an error: the object is marked nonexistant and keeps only the
		// empty 'other' map.
		if (br == null) {
			nonexistant = true;
			return;
		}
		String line;

		while((line = br.readLine()) != null) {
			// Blank lines, '#' lines and lines starting with whitespace are all ignored, so
			// indenting a line turns it off.
			if (line.length() ==0 || line.charAt(0) == '#') continue;
			if (Character.isWhitespace(line.charAt(0))) continue;
			// The keyword is parts[0] and the rest of the line is parts[1], so a value may itself
			// contain spaces.
			String parts[] = Misc.StringSplitWhitespace(line,2); // split into at most 2!
			if ("skip".equals(parts[0])) {
				if (parts.length >= 2) {
					if (skip == null)
						skip = new ArrayList<String>();
					skip.add(parts[1]);
				}
				continue;
			}
			if ("skip_regex".equals(parts[0])) {
				if (parts.length >= 2) {
					if (skip_regex == null)
						skip_regex = new ArrayList<Pattern>();
					// Pattern.compile throws an unchecked exception on a bad regex, which get()
					// does not catch.
					Pattern p = Pattern.compile(parts[1]);
					if (p != null)
						skip_regex.add(p);
				}
				continue;
			}
			if ("protocol_disabled".equals(parts[0])) {
				if (parts.length >= 2) {
					// Protocol names are lowercased, and each line removes the name from the
					// opposite set, so the later line for a protocol wins.
					String p = parts[1].toLowerCase();
					if (protocol_disabled == null)
						protocol_disabled = new HashSet<String>();
					protocol_disabled.add(p);
					if (protocol_enabled != null)
						protocol_enabled.remove(p);
				}
				continue;
			}
			if ("protocol_enabled".equals(parts[0])) {
				if (parts.length >= 2) {
					String p = parts[1].toLowerCase();
					if (protocol_enabled == null)
						protocol_enabled = new HashSet<String>();
					protocol_enabled.add(p);
					if (protocol_disabled != null)
						protocol_disabled.remove(p);
				}
				continue;
			}
			if ("disable".equals(parts[0])) {
				if (parts.length >= 2) {
					String w = parts[1].toLowerCase();
					if (disable == null)
						disable = new HashSet<String>();
					synchronized (disable) {
						disable.add(w);
					}
				}
				continue;
			}
			// These flags take no value, ignore any trailing text and cannot be switched off by a
			// later line.
			if ("enable_u2".equals(parts[0])) {
				enable_u2 = true;
				continue;
			}
			if ("use_cgi_for_http".equals(parts[0])) {
				use_cgi_for_http = true;
				continue;
			}
			if ("use_post_for_http".equals(parts[0])) {
				use_post_for_http = true;
				continue;
			}

			// anything not recognised and of 2 parts is treated as a key-value pair.
			if (parts.length == 2) {
				other.put(parts[0],parts[1]);
			}
		}
		br.close();
	}

	private BufferedReader getBufferedReader() {
		InputStream is = getClass().getResourceAsStream(res + name);
		if (is == null) {
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		return br;
	}

	/**
	 * Should we skip 'what'.
	 * Case insensitive.
	 */
	public boolean
	skipThis(String what) {
		// null counts as skipped. Plain entries must equal the lowercased name, and regexes must
		// match the whole of it.
		if (what ==  null) return true;

		what = what.toLowerCase();

		if (skip != null) {
			int l = skip.size();
			for(int i = 0; i < l; i++) {
				String skipped = skip.get(i);
				if (what.equals(skipped))
					return true;
			}
		}
		if (skip_regex != null) {
			int l = skip_regex.size();
			for(int i = 0; i < l; i++) {
				Matcher m = skip_regex.get(i).matcher(what);
				if (m.matches())
					return true;
			}
		}
		return false;
	}

	/**
	 * Is 'what' disabled?
	 * Case insensitive.
	 * null always returns disabled
	 */
	public boolean
	isDisabled(String what) {
		if (what == null) return true;

		what = what.toLowerCase();

		if (disable == null)
			return false;
		boolean dis = false;
		synchronized(disable) {
			dis = disable.contains(what);
		}
		return dis;
	}

	/**
	 * Is this protocol disabled?
	 * Case insensitive.
	 * disabled if there is a 'protocol_disabled imap' line in the
	 * tweaks file.
	 */
	public boolean protocolDisabled(String protocol) {
		// Unlike isDisabled, a null protocol is reported as not disabled.
		if (protocol == null) return false;
		protocol = protocol.toLowerCase();
		if (protocol_disabled == null)
			return false;

		if (protocol_disabled.contains(protocol))
			return true;
		return false;
	}

	/**
	 * Is this protocol enabled?
	 * Case insensitive.
	 * enabled if there is a 'protocol_enabled imap' line in the
	 * tweaks file.
	 */
	public boolean protocolEnabled(String protocol) {
		if (protocol == null) return false;
		protocol = protocol.toLowerCase();
		if (protocol_enabled == null)
			return false;

		if (protocol_enabled.contains(protocol))
			return true;
		return false;
	}

	/**
	 * Is 'enable_u2' set?
	 */
	public boolean
	enableU2() {
		return this.enable_u2;
	}

	/**
	 * Is 'use_cgi_for_http' enabled?
	 */
	public boolean
	useCGIforHTTP() {
		return this.use_cgi_for_http;
	}

	/**
	 * Is 'use_post_for_http' enabled?
	 */
	public boolean
	usePOSTforHTTP() {
		return this.use_post_for_http;
	}

	/**
	 * get a miscellaneous 'key value' pair from the Tweaks file
	 */
	public
	String getOther(String key) {
		if (other == null) return null;
		return other.get(key);
	}

	/**
	 * Returns -1 when the key is absent; otherwise the result of Misc.extractInt on the value.
	 */
	public int getOtherInt(String key) {
		String value = getOther(key);
		if (value == null) return -1;
		return Misc.extractInt(value);
	}

}
