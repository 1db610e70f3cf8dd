/*
 * Translates user-interface text per language: getInstance keeps one Xlate per language
 * identifier, and each instance merges the language's .lang resource over the entries of
 * default.lang, then builds a Locale and a ResourceBundle for the Strings properties. The get
 * methods ask the bundle first, formatting with a shared MessageFormat when arguments are given.
 * On a miss they print a one-time note and fall back to the .lang map through _get, which does its
 * own %-placeholder substitution. languages and getNameAndFont list the locales that have their
 * own bundle, each with a display name and a font able to render it.
 */
package de.priritor.emsc.lang;

import de.priritor.Misc;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Translate module for language support
 *
 */
public class Xlate {

	private static final String RN_STRINGS = "de.priritor.emsc.lang.Strings";

	static Map<String,Xlate> xlators; // multiton

	/**
	 * Factory operation according to multiton pattern.
	 * @param language a language identifier like "en" or "de"
	 * @return Xlate object for that language
	 */
	public static Xlate getInstance(String language) {
		// The registry map is created lazily on the first call; lookups and inserts then run under
		// its lock, so each language identifier maps to a single initialized instance.
		if(xlators==null)
			xlators = new HashMap<String,Xlate>();
		Xlate xl = null;
		synchronized(xlators) {
			xl = xlators.get(language);
			if(xl==null) {
				xl = new Xlate();
				xl.init(language);
			}
			xlators.put(language, xl);
		}
		return xl;
	}

	String language,langname;
	// language is the language identifier, langname is the name of the language
	// as given in the first line of its .lang file

	Map<String,String> xl = new HashMap<String,String>();
	/**
	 * Holds the entries read from default.lang; updateLanguage copies them into each fresh xl map
	 * so keys absent from the language file still resolve.
	 */
	Map<String,String> xldefault;

	/**
	 * Set by init to the instance most recently created through getInstance.
	 */
	public static Xlate last;

	volatile
	Locale locale;
	ResourceBundle RB_strings;
	/**
	 * Shared by all instances, so a given note text is printed at most once per run whichever
	 * instance raises it.
	 */
	static Set<String> seen_notes;

	/// cache for language names (from Strings.properties)
	static
	String[] available_languages;

	/**
	 * Created lazily by the array form of get and reused afterwards; that method is synchronized
	 * because applyPattern changes this shared formatter.
	 */
	MessageFormat mf;

	String font;

	public Xlate() {
		// For a new instance xldefault is still null here, so it takes the very map that
		// default.lang was just read into.
		loadLang("default");
		if(xldefault==null)
			xldefault = xl;
	}

	private void init(String language) {
		updateLanguage(language);
		last = this;
	}

	public Locale getLocale() {
		return locale;
	}
	public ResourceBundle getResourceBundle() {
		return RB_strings;
	}
	public MessageFormat getMessageFormat() {
		return mf;
	}

	public String getLanguage() {
		if(locale!=null)
			return locale.getLanguage();
		else
			return language;
	}
	public String getLanguageName() {
		if(locale!=null)
			return locale.getDisplayLanguage();
		else
			return langname;
	}
	public void updateLanguage(String language) {
		if(language==null)
			return;
		// Repeating the current language is a no-op, so the maps and bundle are rebuilt only on a
		// real change.
		if(this.language!=null && language.equals(this.language))
			return;
		this.language = language;
		// A fresh map is seeded from the defaults, so entries of a previously loaded language
		// cannot linger.
		xl = new HashMap<String,String>();
		xl.putAll(xldefault); // fallback
		loadLang(language);
		// Splits the identifier into language, country and variant, padding missing parts with "",
		// e.g. "pt_BR" gives new Locale("pt","BR","").
		String l[] = Misc.StringSplit(language,'_');
		String ll[] =new String[3];
		for(int i = 0;i < 3;++i)
			if(l!=null && l.length>i) {
				ll[i] = l[i];
			} else {
				ll[i] = "";
			}
		locale = new Locale(ll[0],ll[1],ll[2]);
		RB_strings = null;
		try {
			RB_strings = ResourceBundle.getBundle(RN_STRINGS, locale);
		} catch (MissingResourceException e) {
			e.printStackTrace();
			note("missing resource","Strings");
		}

		// a locale named in the translation itself overrides the requested one
		String embedded_locale = get("locale");
		if(embedded_locale!=null) {
			l = Misc.StringSplit(embedded_locale,'_');
			ll =new String[3];
			for(int i = 0;i < 3;++i)
				if(l!=null && l.length>i) {
					ll[i] = l[i];
				} else {
					ll[i] = "";
				}
			Locale loc = new Locale(ll[0],ll[1],ll[2]);
			if(!loc.equals(locale))
				locale = loc;
		}

		// Keeps an already created formatter in step with the final locale, so numbers and dates
		// in later formatted messages follow it.
		if(mf!=null)
			mf.setLocale(locale);
	}
	private void loadLang(String language) {
		// The resource is resolved relative to this class's package, e.g. "de" looks for de.lang
		// beside the class; an IOException is swallowed and leaves the map as it was.
		URL url = this.getClass().getResource(language+".lang");
		if(url != null) {
			try{
				URLConnection urlc = url.openConnection();
				InputStream is = urlc.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				readLangFile(url,br);
				br.close();
			} catch (IOException e){};
		};
	}
	private void readLangFile(URL url, BufferedReader br) throws IOException {
		// The first line is always taken as the language name, never as an entry.
		langname = br.readLine();
		String line;
		while ((line = br.readLine()) != null) {
			if(line.length()==0 || line.charAt(0) == '#')
				continue;
			int pos = 0;
			boolean found = false; // key = xlation format
			{for(;pos<line.length();++pos) {
				char c = line.charAt(pos);
				if( c == '=') {
					xl.put(line.substring(0,pos),line.substring(pos+1));
					found = true;
					break;
				}
			};}
			pos = 0;
			if(!found) {
				// key:<sep> format, translation runs over following lines up to <sep>
				for(;pos<line.length();++pos) {
					char c = line.charAt(pos);
					if( c == ':') {
						// A colon as the last character leaves no separator, so the line is
						// reported and skipped.
						if(pos==line.length()-1) {
							System.out.println("syntax error in "+url+" in line "+line);
							break;
						}
						char sep = line.charAt(pos+1);
						String key = line.substring(0,pos);
						String xlation = "";
						// Following lines are joined with "\n" up to the first line holding the
						// separator; text before it is appended without a newline, e.g. "Help:|",
						// "one", "two|" gives "one\ntwo".
						while ((line = br.readLine()) != null) {
							pos = line.indexOf(sep);
							if(pos<0) {
								xlation += line + "\n";
							} else {
								if(pos>0)
									xlation+= line.substring(0,pos);
								break;
							}
						}
						xl.put(key, xlation);
						break;
					}
				}
			}
		}
	}
	public String get(String key) {
		// static strings
		String xlation = null;
		try {
			// Strings from the bundle take priority over the .lang map; a miss is noted once and
			// then resolved through _get.
			xlation = RB_strings.getString(key);
		} catch (MissingResourceException e) {
		}
		if(xlation!=null)
			return xlation;
		else
			note("fallback", key);
		return _get(key);
	}
	public synchronized String get(String key, Object[] arguments) {
		if(mf==null) {
			mf = new MessageFormat("");
			mf.setLocale(locale);
		}
		String xlation = null;
		try {
			xlation = RB_strings.getString(key);
		} catch (MissingResourceException e) {
		}

		if(xlation!=null) {
			// single quotes are masked as tabs while formatting, so MessageFormat
			// does not treat them as quoting characters
			boolean replace_single_quotes = false;
			// MessageFormat treats a single quote as a quoting character, so quotes are masked as
			// tabs while formatting and restored afterwards, e.g. "Don't wait {0}" keeps its
			// apostrophe.
			if(xlation.indexOf('\'')>=0) {
				replace_single_quotes = true;
			}

			if(replace_single_quotes) {
				xlation = Misc.replaceChar(xlation, '\'', '\t');
			}

			try {
				mf.applyPattern(xlation);
			} catch( IllegalArgumentException e) {
				// A malformed pattern returns a marker text naming the key instead of throwing to
				// the caller.
				return "Bad message pattern in translation, please report: "+key;
			}
			xlation = mf.format(arguments);

			if(replace_single_quotes) {
				xlation = Misc.replaceChar(xlation, '\t', '\'');
			}
			return xlation;
		} else {
			note("fallback", key);
		}

		// Null or empty arguments skip substitution, because _get(key) passes no argument array.
		return ((arguments!=null && arguments.length!=0) ? _get(key,arguments) : _get(key));
	}
	/**
	 * This and the following overloads only pack their arguments into an array for the array form
	 * of get.
	 */
	public String get(String key, Object o1) {
		Object[] objs = new Object[1];
		objs[0] = o1;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2) {
		Object[] objs = new Object[2];
		objs[0] = o1;
		objs[1] = o2;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3) {
		Object[] objs = new Object[3];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4) {
		Object[] objs = new Object[4];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4, Object o5) {
		Object[] objs = new Object[5];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		objs[4] = o5;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
		Object[] objs = new Object[6];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		objs[4] = o5;
		objs[5] = o6;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7) {
		Object[] objs = new Object[7];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		objs[4] = o5;
		objs[5] = o6;
		objs[6] = o7;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8) {
		Object[] objs = new Object[8];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		objs[4] = o5;
		objs[5] = o6;
		objs[6] = o7;
		objs[7] = o8;
		return get(key, objs);
	}
	public String get(String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9) {
		Object[] objs = new Object[9];
		objs[0] = o1;
		objs[1] = o2;
		objs[2] = o3;
		objs[3] = o4;
		objs[4] = o5;
		objs[5] = o6;
		objs[6] = o7;
		objs[7] = o8;
		objs[8] = o9;
		return get(key, objs);
	}
	public String _get(String key) {
		return _get(key,null);
	}
	// replaces %1..%9 and %a..%z with the arguments, %% gives a literal '%'
	public String _get(String key,Object[] arguments) {
		String val = xl.get(key);
		if(val == null)
			val = key;
		if(val.indexOf('%') < 0)
			return val;
		StringBuilder sb = new StringBuilder(val);
		int pos = 0;
		while(pos < sb.length()) {
			if(sb.charAt(pos) == '%') {
				++pos;
				if(pos >= sb.length())
					break;
				char c = sb.charAt(pos);
				if(c == '%') {
					sb.deleteCharAt(pos);
					continue;
				}
				// Stepping back puts pos on the '%'; for a character outside the placeholder
				// ranges the ++pos below moves past the '%' and leaves both characters in place.
				--pos;
				if(c >= '1' && c <= '9') {
					sb.deleteCharAt(pos);
					sb.deleteCharAt(pos);
					String ins = (arguments[c-'1']).toString();
					sb.insert(pos,ins);
					// Skipping past the inserted text keeps a '%' inside an argument from being
					// treated as a placeholder.
					pos+= ins.length();
				} else if(c >= 'a' && c <= 'z') {
					sb.deleteCharAt(pos);
					sb.deleteCharAt(pos);
					String ins = (arguments[c-'a'+9]).toString();
					sb.insert(pos,ins);
					pos+= ins.length();
				} else {
					++pos;
				}
				continue;
			}
			++pos;
		}
		return sb.toString();
	}
	private void note(String nature, String key) {
		StringBuilder n = new StringBuilder();
		n.append(nature);
		// Gives texts such as "fallback:de:Configure"; the locale part is left out while locale is
		// still null, as during construction.
		if(locale!=null) {
			n.append(':');
			n.append(locale.toString());
		};
		n.append(':');
		n.append(key);

		if(seen_notes==null)
			seen_notes = new HashSet<String>();
		String note = n.toString();
		if(seen_notes.contains(note))
			return;
		seen_notes.add(note);
		System.out.println(note);
	}

	public String[] languages() {
		if(available_languages!=null)
			return available_languages;
		Set<Locale> locales = new HashSet<Locale>();
		Locale[] ls =  Locale.getAvailableLocales();
		for(Locale ll : ls) {
			ResourceBundle rb = null;
			try {
				// getBundle may fall back to a parent or default bundle; comparing the bundle's
				// own locale with the requested one keeps only locales that have a bundle of their
				// own.
				rb = ResourceBundle.getBundle(RN_STRINGS,ll);
			} catch(Exception e) {
			}
			if(rb!=null) {
				Locale lll = rb.getLocale();
				if(lll.equals(ll))
					locales.add(ll);
			}
		}
		// these locales are always offered
		locales.add(new Locale("my"));
		locales.add(new Locale("ru"));

		int n = locales.size();
		Iterator it = locales.iterator();
		Locale[] localeinfo = new Locale[n];
		String[] display = new String[n];
		int k = 0;
		while(it.hasNext()) {
			Locale l = (Locale)(it.next());
			localeinfo[k]=l;
			// Each locale is named in its own language, e.g. German shows as "Deutsch".
			display[k]=l.getDisplayName(l);
			k++;
		}
		// sort by display name, ignoring case

		for(int i = 0;i < n-1;++i) {
			for(int j = i;j < n;++j) {
				int c = display[i].compareToIgnoreCase(display[j]);
				if(c > 0) {
					String x = display[i];
					display[i] = display[j];
					display[j] = x;
					Locale l = localeinfo[i];
					localeinfo[i] = localeinfo[j];
					localeinfo[j] = l;
				}
			}
		}
		String[] l = new String[n];
		int j = 0;
		for(int i = 0;i < n;++i) {
			ResourceBundle rb = null;
			try {
				rb = ResourceBundle.getBundle(RN_STRINGS,localeinfo[i]);
			} catch(Exception e){};
			if(rb!=null) {
				String languagename = display[i];
				String ldata = getNameAndFont(rb,languagename,true);
				// Entries take the form "locale:Name:" when the Dialog font can render the name,
				// otherwise "locale:Name:font".
				if(ldata!=null)
					l[j++] = localeinfo[i].toString()+":"+ldata;
			}
		}
		// Trims the result when any locale was left out.
		if(j!=n) {
			String[] lll = new String[j];
			System.arraycopy(l, 0, lll, 0, j);
			l = lll;
		}
		return l;
	}

	String getNameAndFont(ResourceBundle rb, String languagename, boolean onlyname) {
		String font_name = null, teststring = null;
		try {
			font_name = rb.getString("font");
		} catch(MissingResourceException e){};

		String lname = null;
		try {
			lname = rb.getString("language");
		} catch(MissingResourceException e){};
		// A "language" entry in the bundle overrides the display name computed from the locale.
		if(lname!=null)
			languagename = lname;
		// Capitalize language name
		char c = languagename.charAt(0);
		if(Character.isLowerCase(c))
			languagename = Character.toUpperCase(c)+languagename.substring(1);

		// With onlyname only the name is tested; otherwise several translated interface strings
		// are added so the font check covers more of the script.
		if(onlyname) {
			teststring = languagename;
		} else {
			// get a testing string for the font of the language
			StringBuilder sb = new StringBuilder(languagename);
			String keys[] = { "YourFreedom","Configure","StartConnection","General","unlimited","LangEffectiveAfterRestart" };
			for(int ki=0;ki<keys.length;ki++) {
				try {
					String x = rb.getString(keys[ki]);
					sb.append(x);
				} catch(MissingResourceException e){} ;
			}
			teststring = sb.toString();
		}
		// if default font has all characters: return lname only
		Font default_font = new Font("Dialog",Font.PLAIN,12);
		// canDisplayUpTo returns -1 when every character can be shown, in which case the font part
		// is left empty.
		int p = default_font.canDisplayUpTo(teststring);
		if(p==-1) {
			return languagename+":";
		}

		boolean working = false;
		// test if suggested fonts could work, if found return later
		if(font_name!=null) {
			// Tries each font named in the bundle's "font" entry, split on ", *"; the first that
			// renders the whole test string wins.
			String names[] = Misc.StringSplit(font_name,", *");
			for(int fni=0;fni<names.length;fni++) {
				font_name = names[fni];
				Font f = new Font(font_name,Font.PLAIN,12);
				p = f.canDisplayUpTo(teststring);
				if(p==-1) {
					working = true;
					break;
				}
			}
		}
		if(working==false) {
			// search locally installed fonts, return first font that works
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font[] allfonts = ge.getAllFonts();
			for(int fni=0;fni<allfonts.length;fni++) {
				if(allfonts[fni].canDisplayUpTo(teststring)==-1) {
					font_name = allfonts[fni].getFontName();
					working = true;
					break;
				}
			}
		}
		if(!working) {
			font_name = "none";
		}
		return languagename+":"+font_name;
	}

	public String getFontName() {
		String ldata = getNameAndFont(RB_strings, getLanguageName(), false);
		if(ldata!=null) {
			String parts[] = Misc.StringSplit(ldata,':');
			// An empty font part means Dialog already renders the language, so null is returned
			// and no special font is needed.
			if(parts[1].length()>0) {
				return parts[1];
			}
		}
		return null;
	}
}
