/*
 * Holds the client's settings as a map of typed values keyed by name, loaded from and saved to a
 * text file of "key value" lines. readConfig finds the file. A new Config fills params with
 * defaults, getParamsFromFile feeds each line to gpParseLine, and gpParseLine picks the value type
 * from the static classmap and appends repeated list keys. publish then copies the map into public
 * fields for fast reads. setParam and getParam scramble and unscramble the keys in encryptset, so
 * params holds the scrambled form. Connection options are kept in a separate list shared with EMS
 * and are loaded and saved through ConnectionOption.
 */
package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.Misc;
import de.priritor.ems.VoucherCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Config stands for configuration.
 *
 * <p>It contains most of the values configurable in the GUI plus some
 * more hidden options. It is used to parse the config file ems.cfg and
 * to write back all changes to it.
 *
 */
public final class Config {
    /**
     * Maps a lowercase config key to the type its value is parsed into; keys not listed are read
     * as String. It is filled by initClassmap from every constructor, so getClass only works once
     * a Config has been built.
     */
    static Map<String, Class> classmap;
    /**
     * Keys whose values setParam scrambles before storing and getParam unscrambles on read.
     */
    static Set<String> encryptset;
    /** Name of the config file this is read from. */
    public  String    filename;
    /** All value from ems.cfg. */
    Map<String, Object> params;
    /** The EMS to work with. */
    EMS ems;

    /** List of ConnectionOptions. */
    AbstractList connections = null; // of class ConnectionOption;

    /** True as long as no values have been read from a file. */
    public boolean empty = false;

    public String  official_name = null;
    /**
     * Refreshed by publish; getParam already returns them unscrambled.
     */
    String username = null;
    String password = null;
    /**
     * publish overwrites the initial values of the fields it assigns. A key missing from params
     * then yields null, 0 or false, so for example tunnelport becomes 0 when there is no
     * tunnelport entry.
     */
    public String  tunnelhost = "ems.your-freedom.de";
    public int     tunnelport = 443;
    public String  protocol = "https";
    public String  proxyhost = null;
    public int     proxyport = 0;
    public String  proxyuser = null;
    public String  proxypass = null;
    public String  proxydomain = null;
    public String  proxytype = "HTTP/HTTPS";
    public PortForward[] pf = null;
    public SIPForward[] sf = null;
    public PortAccept[]  pa = null;
    public volatile boolean   relay = false;
    /**
     * publish keeps 999 only when no debuglevel key exists.
     */
    public int     debuglevel = 999;
    /**
     * 0 means no local port. gpParseLine with activate reads these published values to remove the
     * previous port before opening the new one.
     */
    public int     socks  = 0;
    public int     proxy  = 0;
    public int     openvpn = 0;
    public boolean openvpn_udp = false;
    public boolean follow_server_recommendations = false;
    public boolean connect_on_startup = false;
    public boolean   start_minimized = false;
    public boolean   avoid_dns = false;
    public boolean   redirect_dns = false;
    /* if a popup occurs, show it only as balloon, make it always OK*/
    public boolean   dont_show_popups = false;
    /* off: don't show tray icon */
    public boolean   hide_tray_icon = false;

    /* no-DPI-bux options */
    public boolean rekey = true;
    public boolean encryption = true;
    public boolean aes = true;
    /** desired POST size at start of session */
    public int     initial_post_size  = 10000000;
    /** minimum POST size minimal size even when we're only plain pinging */
    public int     minimum_post_size  = 20000;
    /** how long a server connection has to be idle before it is killed */
    public int     idle_kill   = 0;
    public int     http_flush  = 0;
    public String  file_extip = null;
    public String headers[] = null;
    public boolean use_http11 = false;
    public String ftpproxy = null;
    public int    ftpproxyport = 0;
    public boolean fool_pix = false;
    public boolean reconnect_after_shutdown = false;
    public int rtt_interval,
        keepalive_interval,
        min_buffersize;
    public String clid;
    public boolean https_ssl = false;
    public volatile boolean flatten_bursts = false;
    public int connect_timeout = 10000;
    public String openvpn_options[] = null;
    public String http_postfix = null;
    /**
     * getParamsFromFile raises stored values below 500 to 500.
     */
    public int reconnect_delay = 5000;
    public boolean socks5_ignore_ccc = false;

    // Constants for determining where to place config file
    // if we were to read it from total scratch
    static final String path_windows    = "AppData\\Local";
    /**
     * Subdirectory under path_windows, used as the home path on Windows versions not listed as
     * old.
     */
    static final String path_windows_yf = "Your Freedom";
    static final String cfgfile_name = "ems.cfg";
    /**
     * Cached by the first getHomePath call and reused afterwards.
     */
    static String homepath;
    /**
     * Total length of a generated client id, including the leading '#'.
     */
    static final int CLID_LEN = 12;

    /**
     * Uses the standard search with no forced file name.
     */
    public static Config readConfig() {
        return readConfig(null);
    }

    /**
     * Reads the config file.
     *
     * <p>Parses the config file ems.cfg. It is looked for in the current
     * directory first, then in the home path, which is $HOME on Unix
     * or %USERPROFILE%\AppData\Local\Your Freedom on newer Windows
     * versions. An old .ems.cfg in the home directory is copied to the
     * new location if there is no ems.cfg there yet.
     *
     * @param configfilename force usage of this config file,
     *        overriding std behaviour; if null, use standard
     *        behavior;
     *
     * @return instance of Config containing the values found in a
     *         matching file
     */
    public static Config readConfig(String configfilename) {
        Config config = null;
        // Computes homepath before any lookup. On a first run this may also create the app
        // directory and copy an old dot-file into it.
        getHomePath();
        if (configfilename != null) {
            // _readConfig returns null for a missing file and for any read failure alike. The
            // fallback is an empty Config that keeps the requested name, so a later save creates
            // that file.
            if ((config = _readConfig(configfilename)) == null) {
                // nicht gefunden
                config = new Config(configfilename);
                if (config.empty) config.filename = configfilename;
            }
        } else { // no (valid) config file name was given
            // cfgfile_name alone is a relative name, so the working directory is tried first.
            if ((config = _readConfig(cfgfile_name)) == null) {
                StringBuilder sb = new StringBuilder(128);
                sb.append(homepath);
                sb.append(File.separator);
                sb.append(cfgfile_name);
                String filename = sb.toString();
                if ((config = _readConfig(filename)) == null) {
                    // Neither file was found, so the new config targets the file in the home path.
                    config = new Config(filename);
                }
            }
        }

        // A tunnelhost stored as "name:ip", with an IP-like second part, is rewritten: "h:n"
        // becomes "h;n", and "n:n" collapses to "n". Values that don't split into exactly two
        // parts stay unchanged.
        String s = config.getString("tunnelhost");
        if (s != null) {
            String ss[] = Misc.StringSplit(s, ':');
            if (ss.length == 2 && Misc.looksLikeIP(ss[1])) {
                if (ss[0].equals(ss[1])) s = ss[0];
                else s = ss[0] + ';' + ss[1];
                config.setParam("tunnelhost", s);
            }
        }
        // Runs after the rewrite so the tunnelhost field gets the new form.
        config.publish();
        return config;
    }

    /**
     * Only the first call inspects the system and touches the file system; later calls return the
     * cached path.
     */
    public static String getHomePath() {
        if (homepath != null) return homepath;
        String strOS = System.getProperty("os.name");
        String home = System.getProperty("user.home");
        // A substring test on os.name. A name such as "Windows 10" matches none of the old
        // versions and so uses the per-user application directory.
        if (strOS.indexOf("Windows") >= 0) {
            // older Windows versions keep the config in the home directory
            if (strOS.indexOf("Windows XP") >= 0 ||
                strOS.indexOf("Windows 95") >= 0 ||
                strOS.indexOf("Windows 98") >= 0 ||
                strOS.indexOf("Windows 2000") >= 0 ||
                strOS.indexOf("Windows Me") >= 0 ||
                strOS.indexOf("Windows NT") >= 0)
            {
                homepath = home;
            } else { // nicht win XP usw.
                StringBuilder sb = new StringBuilder(home);
                sb.append(File.separator);
                sb.append(path_windows);
                sb.append(File.separator);
                sb.append(path_windows_yf);
                homepath = sb.toString();

                File d = new File(homepath);
                // mkdir creates only the last directory level. If that fails, the home directory
                // is used instead.
                if (!d.exists() &&
                    !d.mkdir()
                ) {
                    System.out.println("NOTE: unable to create app"
                        + " directory " + homepath);
                    homepath = home;
                }
                // Migrates an old dot-prefixed config from the home directory only when the target
                // has no config yet, so an existing file is never overwritten. A failed copy is
                // only reported.
                sb.append(File.separator);
                sb.append(cfgfile_name);
                File f = new File(sb.toString());
                if (!f.exists()) {
                    File g = new File(
                        home + File.separator + "." + cfgfile_name);
                    if (g.exists() && g.canRead()) {
                        if (!copy_file(g, f)) {
                            try {
                                // getCanonicalPath can throw; the message is then skipped.
                                System.out.println("NOTE: could not copy " +
                                    g.getCanonicalPath() + " to " +
                                    f.getCanonicalPath());
                            } catch (IOException e) {}
                        } else {
                            try {
                                System.out.println("INFO: copied " +
                                    g.getCanonicalPath() + " to " +
                                    f.getCanonicalPath());
                            } catch (IOException e) {}
                        }
                    }
                }
            }
        } else {
            // On non-Windows systems the config lives directly in the home directory, and an old
            // dot-file is copied without any message.
            homepath = home;
            File f = new File(homepath + File.separator + cfgfile_name);
            if (!f.exists()) {
                File g = new File(
                    home + File.separator + "." + cfgfile_name);
                if (g.exists() && g.canRead()) {
                    copy_file(g, f);
                }
            }
        }
        return homepath;
    }

    /**
     * Copies the whole file through one channel transfer. Any IOException gives false and leaves
     * reporting to the caller.
     */
    private static boolean copy_file(File source, File target) {
        try {
            FileChannel ic = new FileInputStream(source).getChannel();
            FileChannel oc = new FileOutputStream(target).getChannel();
            ic.transferTo(0, Long.MAX_VALUE, oc);
            ic.close();
            oc.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets defaults that a file may later override: a fresh server criteria list, a random clid
     * and a few fixed values. initClassmap must run before the first setParam, because setParam
     * reads encryptset.
     */
    public Config() {
        getHomePath();
        initClassmap();

        params = new HashMap<String, Object>();
        // The criteria are stored as a list whose ServerCriterion objects are later changed in
        // place by setServerCriterion.
        setParam("server_criterion", createServerCriteria());
        // Every Config gets a new clid; gpParseLine replaces it with the one read from the file.
        setParam("clid", generateClientId());
        setParam("flatten_bursts", false);
        setParam("openvpn_nat_interface", new ArrayList(0));
        setParam("connect_timeout", new Integer(10000));
        setParam("sslproto", "TLSv1");
    }
    /**
     * A null or empty name falls back to the file in the home path. This constructor also gives
     * the config its own connection list, which the no-argument constructor leaves null.
     */
    public Config(String filename) {
	this();
        this.filename = filename;
        if (this.filename == null || this.filename.equals("")) {
            StringBuilder sb = new StringBuilder(128);
            sb.append(getHomePath());
            sb.append(File.separator);
            sb.append(cfgfile_name);
            this.filename = sb.toString();
        }
        empty = true; // no values have been read

        connections = new ArrayList();
    }

    /** reads a couple of preset values from the file.

        @return instance of Config containing the values read from
        the file.
    */
    public static Config _readConfig (String filename) {
	// Builds a Config with defaults and fills it from the file; the instance is dropped on any
	// read failure.
	Config config = new Config (filename);
	if (config.getParamsFromFile())
	    return config;
	else
    	    return null; // null means we could not open the file
    }

    /**
     * Shares the connection list current at call time with EMS. Setting ems also turns on error
     * reporting through it and port activation in gpParseLine.
     */
    public void setEMS(EMS ems) {
	this.ems = ems;

        // EMS keeps its own reference to the connection list
        ems.connections = connections;
    }

    /**
     * Returns the stored list itself, so changing it changes the config. A single value of another
     * type is wrapped in a new one-element list that is not stored, e.g. the String "x" gives
     * ["x"].
     */
    public ArrayList getArrayList(String which) {
	Object o = getParam (which);
	if (o == null) return null;
	if (o instanceof ArrayList) return (ArrayList) o;
	ArrayList<Object> v = new ArrayList<Object>(1);
	v.add(o);
	return v;
    }

    /**
     * Returns null for missing keys and for values of any other type.
     */
    public String getString(String which) {
	Object o = getParam(which);
	if (o instanceof String) return (String) o;
	return null;
    }

    /**
     * Returns 0 when the key is missing or the value isn't an Integer, so a missing key and an
     * explicit 0 look the same.
     */
    public int getInt(String which) {
	Object o = getParam(which);
	if (o != null && o instanceof Integer) return ((Integer) o).intValue();
	return 0;
    }

    /**
     * Long values only come from setLong, because gpParseLine never parses a Long.
     */
    public long getLong(String which) {
	Object o = getParam(which);
	if (o != null && o instanceof Long) return ((Long) o).longValue();
	return 0L;
    }

    /**
     * Returns false when the key is missing or the value isn't a Boolean.
     */
    public boolean getBoolean(String which) {
	Object o = getParam(which);
	if (o != null && o instanceof Boolean) return ((Boolean) o).booleanValue();
	return false;
    }

    public Object getParam(String which) {
        if (params == null) return null;
        Object o;

        // When ems.sesawe is set, username and password are never read from params.
        if (ems != null && ems.sesawe) { // for Sesawe
            if ("username".equals(which))
                return "sesawe"; /* transparently replace the username
                                    by "sesawe" */
            else if ("password".equals(which))
                return "sesawe";
        }

        // Only the map lookup is locked; unscrambling works on the value after the lock is
        // released.
        synchronized(params) {
            o = params.get(which);
        }
        // Values without the surrounding '~' markers pass through decrypt unchanged, so a plain
        // password written into the file still reads correctly.
        if (encryptset.contains(which)) o = decrypt(which, (String) o);
        return o;
    }

    public void setString(String which, String value) {
	setParam (which, value);
    }
    public void setInt(String which, int value) {
	setParam (which, new Integer(value));
    }
    public void setLong(String which, long value) {
	setParam (which, new Long(value));
    }
    public void setBoolean(String which, boolean value) {
	setParam (which, Boolean.valueOf(value));
    }
    /**
     * Storing null removes the key rather than mapping it to null. Keys in encryptset must hold
     * Strings, because the value is cast before scrambling.
     */
    public void setParam(String which, Object value) {
	if (value == null) {
            synchronized(params) {
		params.remove (which);
            }
	} else {
            if (encryptset.contains(which))
		value = encrypt(which, (String) value);
            synchronized(params) {
                params.put(which, value);
            }
        }
    }

    /**
     * Calculates seed for pseudo random number generator.
     *
     * @param seed string the seed is derived from
     *
     * @return key which promises to result in different pseudo random numbers
     */
    long seed(String seed) {
        // Each character is XORed into the low byte and the whole value is shifted left by three
        // bits. Trace: "a" gives 97 << 3 = 776, and "ab" gives (776 ^ 98) << 3 = 874 << 3 = 6992.
        long s = 0L;
        int l = seed.length();
        for (int i = 0; i < l; i++) {
            // Once bits have reached position 24, some of them are folded back into the low byte.
            // Short inputs never get that far, so for them k stays 0.
            byte k = (byte) ((byte) (s >>> 24) & 0b1000010);
            s ^= k;
            // This mask keeps the byte's top bit, so the byte cast makes k negative when that bit
            // is set. The sign extension in the XOR then flips bits 8 to 63 as well.
            k = (byte) ((byte) (s >>> 48) & 0b10000100);
            s ^= k;
            // The char is cut to its low byte. A byte above 127 is sign-extended when XORed into
            // the long.
            byte b = (byte) seed.charAt(i);
            s ^= b;
            s <<= 3;
        }
        return s;
    }

    /**
     * XOR's with a pseudo random string based on seed.
     *
     * @param b data to be encrypted or decrypted in place
     * @param seed string the pseudo random string is derived from
     */
    void crypt(byte b[], String seed) {
        // java.util.Random with a fixed seed always yields the same bytes. Applying crypt twice
        // with the same seed therefore restores the input, which is what makes decrypt the inverse
        // of encrypt.
        Random r = new Random(seed(seed));
        byte c[] = new byte[b.length];
        r.nextBytes(c);
        for (int i = 0; i < b.length; i++)
            b[i] ^= c[i];
    }

    /**
     * Basic decryption method for passwords.
     *
     * @param seed name of the parameter, used as seed
     * @param s string to be decrypted
     *
     * @return decrypted clear text string
     *
     * @see encrypt
     */
    String decrypt(String seed, String s) {
        // Only strings that start and end with '~' count as scrambled; anything else is returned
        // as it is.
        if (s == null) return s;
        if (s.charAt(0) != '~') return s;
        if (s.charAt(s.length() - 1) != '~') return s;
        // Strips the markers, decodes the Base64, XORs with the seed's byte stream and reads the
        // result as UTF-8.
        byte b[] = Base64.base64ToByteArray(s.substring(1, s.length() - 1));
        crypt(b, seed);
        String clear = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so this catch is not expected to
            // fire.
            clear = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return clear;
    }

    /**
     * Basic encryption method for passwords.
     *
     * <p>{@code decrypt(seed, encrypt(seed, s)).equals(s)} must yield
     * {@code true}.
     *
     * @param seed name of the parameter, used as seed
     * @param s string to be encrypted
     *
     * @return encrypted string
     *
     * @see decrypt
     */
    String encrypt(String seed, String s) {
        // Encodes the text as UTF-8, XORs it, encodes it as Base64 and wraps it in '~' so decrypt
        // can tell scrambled values from plain ones.
        if (s == null) return s;
        byte b[] = null;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        crypt(b, seed);
        String b64 = Base64.byteArrayToBase64(b);
        StringBuilder sb = new StringBuilder(b64.length() + 2);
        sb.append('~');
        sb.append(b64);
        sb.append('~');
        return sb.toString();
    }

    static void initClassmap() {
        if (classmap == null) {
            classmap = new HashMap<String, Class>();
        }

        classmap.put("tunnelport", Integer.class);
        classmap.put("proxyport", Integer.class);
        classmap.put("debuglevel", Integer.class);
        classmap.put("socks", Integer.class);
        classmap.put("proxy", Integer.class);
        classmap.put("openvpn", Integer.class);
        classmap.put("openvpn_udp", Boolean.class);
        classmap.put("relay", Boolean.class);
        // For list types, each occurrence of the key in the file appends one element, and
        // prepareSave writes one line per element.
        classmap.put("portforward", ArrayList.class);
        classmap.put("sipforward", ArrayList.class);
        classmap.put("portaccept", ArrayList.class);
        classmap.put("header", ArrayList.class);
        classmap.put("level_messages", Integer.class);
        classmap.put("autoscroll_messages", Boolean.class);
        classmap.put("bw_uplink", Integer.class);
        classmap.put("bw_downlink", Integer.class);
        classmap.put("follow_server_recommendations", Boolean.class);
        classmap.put("start_minimized", Boolean.class);
        classmap.put("connect_on_startup", Boolean.class);
        classmap.put("avoid_dns", Boolean.class);
        classmap.put("redirect_dns", Boolean.class);
        classmap.put("dont_show_popups", Boolean.class);
        classmap.put("hide_tray_icon", Boolean.class);

        classmap.put("rekey", Boolean.class);
        classmap.put("encryption", Boolean.class);
        classmap.put("aes", Boolean.class);
        classmap.put("initial_post_size", Integer.class);
        classmap.put("minimum_post_size", Integer.class);
        classmap.put("http_flush", Integer.class);
        classmap.put("idle_kill", Integer.class);

        classmap.put("location_x", Integer.class);
        classmap.put("location_y", Integer.class);
        classmap.put("use_http11", Boolean.class);
        classmap.put("ftpproxyport", Integer.class);
        classmap.put("fool_pix", Boolean.class);
        classmap.put("server_criterion", ArrayList.class);
        classmap.put("sip_fixup_audiostream", Boolean.class);
        classmap.put("openvpn_exclude", ArrayList.class);

        classmap.put("reconnect_after_shutdown", Boolean.class);
        classmap.put("rtt_interval", Integer.class);
        classmap.put("keepalive_interval", Integer.class);
        classmap.put("min_buffersize", Integer.class);

        classmap.put("https_ssl", Boolean.class);
        classmap.put("flatten_bursts", Boolean.class);
        classmap.put("connect_timeout", Integer.class);
        classmap.put("openvpn_option", ArrayList.class);
        classmap.put("openvpn_nat_interface", ArrayList.class);
        classmap.put("vm_code", ArrayList.class);

        classmap.put("reconnect_delay", Integer.class);
        classmap.put("found_servers", ArrayList.class);
        classmap.put("barf", ArrayList.class);
        classmap.put("socks5_ignore_ccc", Boolean.class);
        classmap.put("rcport", Integer.class);

        classmap.put("cgi_uplink_maxdelay", Integer.class);
        classmap.put("cgi_uplink_urgentdelay", Integer.class);
        classmap.put("cgi_uplink_threshold", Integer.class);
        classmap.put("cgi_uplink_mindelay", Integer.class);
        classmap.put("cgi_downlink_reconnect_delay", Integer.class);
        classmap.put("cgi_downlink_connect_timeout", Integer.class);

        classmap.put("post_min_holdoff", Integer.class);
        classmap.put("post_typ_holdoff", Integer.class);
        classmap.put("post_max_holdoff", Integer.class);
        classmap.put("post_err_holdoff", Integer.class);
        classmap.put("post_min_queue", Integer.class);
        classmap.put("post_max_frames", Integer.class);
        classmap.put("post_max_connections", Integer.class);
        classmap.put("post_avg_uplink_dur", Integer.class);
        classmap.put("post_min_post_size", Integer.class);

        // initialize encryption
        if (encryptset == null) {
            encryptset = new HashSet<String>();
        }
        // The parameter name doubles as the scrambling seed, so a value scrambled under "password"
        // cannot be read back under "proxypass".
        encryptset.add("password");
        encryptset.add("proxypass");
    }

    /**
     * Unknown keys default to String.
     */
    public static Class getClass(String what) {
	Class c = classmap.get(what);
	if (c == null) c = String.class;
	return c;
    }

    /** Parses the config file line by line. Calls gpParseLine()
        for every parsed line. */
    boolean getParamsFromFile() {
	empty = false;

        // These defaults are set before reading, so lines in the file override them and a file
        // without these keys keeps them.
        setBoolean("encryption", true);
        setBoolean("aes", true);
	setBoolean("rekey", true);
        setInt("initial_post_size", 10000000);
        setInt("minimum_post_size", 20000);

        setBoolean("reconnect_after_shutdown", true);
        setInt("reconnect_delay", 5000);

        BufferedReader in = null;
	String line;
	try {
	    in = new BufferedReader(new FileReader(filename));
	    while ((line = in.readLine()) != null) {
                try {
                    // A RuntimeException, such as a NumberFormatException from a non-numeric
                    // Integer value, skips only that line.
                    gpParseLine(line);
                } catch (RuntimeException e) {
                    // skip a malformed line, keep the rest of the file
                    e.printStackTrace();
                }
            }
	    in.close();
	}
	catch (Exception e) {
 	    // A missing file is normal during readConfig's search and is not reported; other failures
 	    // are. Both return false.
 	    if (!(e instanceof FileNotFoundException)) {
                if (ems != null) {
                    ems.barf("cannot read config", e);
                    if (ems.log != null)
                        ems.log.error("cannot read config file " + filename);
                } else e.printStackTrace();
            }
	    return false;
	}
        // For example, a reconnect_delay of 100 is stored as 500.
        if (getInt("reconnect_delay") < 500) setInt("reconnect_delay", 500);
        // Runs after all lines have been read, so every server_criterion line is already applied.
        fixup_server_criteria();
	return true;
    }

    /**
     * If the nine criterion values add up to 0, as they do when none were set, the list is
     * replaced with a fresh default one. The tags here must match those made by
     * createServerCriteria.
     */
    private void fixup_server_criteria() {
        int val =
    	    sc_val("openvpn")       + sc_val("load")      +
    	    sc_val("europe")        + sc_val("northamerica") +
    	    sc_val("volume")        + sc_val("p2p")       +
    	    sc_val("voip")          + sc_val("interactive") +
            sc_val("ipv6");
        if (val == 0) setParam("server_criterion", createServerCriteria());
    }

    /**
     * Returns 0 for a tag that has no criterion.
     */
    private int sc_val(String key) {
        ServerCriterion
        sc = getServerCriterion(key);
        if (sc == null) return 0;
        return sc.value;
    }

    /**
     * Inserts key/value from config file to config object.
     *
     * <p>Also, does stuff such as enqueuing Forwarders etc. if needed.
     * Contains exceptional handling for PortForwards and some others.
     * Also invoked by the GUI. Just calls
     * {@code gpParseLine(line, false);}
     *
     * @param line  represents line read from config file: [key SPACE] value
     * @see #gpParseLine(String, boolean)
     */
    public void gpParseLine(String line) {
        // With activate false, the line is only parsed and stored; no port or forward is started.
        gpParseLine(line, false);
    }


    /**
     * Inserts key/value from config file to config object.
     *
     * <p>Also, does stuff such as enqueuing Forwarders etc. if needed.
     * Contains exceptional handling for PortForwards and some others.
     * Also invoked by the GUI.
     *
     * @param line  represents line read from config file: [key SPACE] value
     * @param activate if activate == true, activate this port forward
     * (i.e., also start).
     * @see #gpParseLine(String)
     */
    public void gpParseLine(String line, boolean activate) {
        // Only a '#' in the first column makes a comment. In "key value # note" the text after the
        // key, including "# note", stays part of the value.
        int pos;
        pos = line.indexOf('#');
        if (pos == 0) // at beginning of line
            line = "";
        // Cutting at CR and LF makes lines with Windows endings, and text coming from the GUI,
        // parse the same way.
        pos = line.indexOf('\r');
        if (pos >= 0) line = line.substring(0, pos);
        pos = line.indexOf('\n');
        if (pos >= 0) line = line.substring(0, pos);
        // Splits off the key; the value keeps any further spaces.
        String l[] = Misc.StringSplit(line , ' ', 2);

        if (l == null || l.length < 1) return;
        String key;
        Object o = null;

        // Keys are case-insensitive; they are lowercased before the classmap lookup and before
        // storing.
        key = l[0].toLowerCase();
        if (key.equals("")) return;
        Class c;
        c = getClass(key);
        // socks, proxy and openvpn given without a value get 1080, 8080 and 1194. Every other
        // Integer key needs a number, and a missing or bad one throws.
        if (c == Integer.class) {
            if ("socks".equals(key) &&
                (l.length == 1 || l[1] == null || l[1].equals(""))) {
                o = new Integer(1080);
            } else if ("proxy".equals(key) &&
                (l.length == 1 || l[1] == null || l[1].equals(""))) {
                o = new Integer(8080);
            } else if ("openvpn".equals(key) &&
                (l.length == 1 || l[1] == null || l[1].equals(""))) {
                o = new Integer(1194);
            } else {
                o = new Integer(l[1]);
            }

            // With activate and an EMS, the previously published port is removed before the new
            // one is opened. The fields compared with 0 come from the last publish, not from
            // params.
            if (activate && ems != null) {
                if ("socks".equals(key)) {
                    if (socks != 0) ems.removePort(socks);
                    ems.addSocksPort((Integer) o);
                } else if ("proxy".equals(key)) {
                    if (proxy != 0) ems.removePort(proxy);
                    ems.addProxyPort((Integer) o);
                } else if ("openvpn".equals(key)) {
                    if (openvpn != 0) ems.removePort(openvpn);
                    ems.addOpenVPNPort((Integer) o);
                }
            }
        } else if (c == Boolean.class) {
            // A Boolean key with no value means true. Otherwise Boolean.valueOf gives true only
            // for "true", ignoring case.
            if (l.length > 1)
                o = Boolean.valueOf(l[1]);
            else
                o = Boolean.TRUE;
        } else if (c == ArrayList.class) {
            // Changes the existing ServerCriterion in place. o stays null, and the special case
            // below skips storing it.
            if ("server_criterion".equals(key)) {
                setServerCriterion(l[1]);
            } else if ("openvpn_exclude".equals(key)) {
                // Reads params directly rather than through getParam, and appends to the stored
                // list, so repeated keys build up in file order.
                ArrayList v = (ArrayList) params.get(key);
                if (v == null) {
                    v = new ArrayList(1);
                }
                v.add(l[1]);
                o = v;
            } else {
                ArrayList v = (ArrayList) params.get(key);
                if (v == null) {
                    v = new ArrayList(1);
                }
                Object what = null;
                // Known list keys are parsed into their objects and other list keys are kept as
                // text. A constructor that throws on bad input makes getParamsFromFile skip the
                // line.
                if ("portforward".equals(key))
                    what = new PortForward(l[1]);
                else if ("sipforward".equals(key))
                    what = new SIPForward(l[1]);
                else if ("portaccept".equals(key))
                    what = new PortAccept(l[1]);
                else if ("vm_code".equals(key))
                    what = new VoucherCode(l[1]);
                else
                    what = l[1];
                // For example, "header User-Agent: Foo" stores "Foo" under useragent, because
                // substring(12) drops the 11-character prefix and the following space. Such a
                // header never enters the header list.
                if ("header".equals(key)) {
                    String x = (String) what;
                    if (x.toLowerCase().indexOf("user-agent:") == 0) {
                        String ua = x.substring(12);
                        setString("useragent", ua);
                        return;
                    }
                }
                v.add(what);

                // Only port and SIP forwards are started at once; portaccept and vm_code entries
                // are only stored.
                if (activate && ems != null) {
                    if ("portforward".equals(key)) {
                        ems.addPortForward((PortForward) what);
                    } else if ("sipforward".equals(key)) {
                        ems.addSIPForward((SIPForward) what);
                    }
                }
                o = v;
            }
        } else {
            // A String key without a value stores null, and prepareSave then leaves that key out.
            if (l.length > 1)
                o = l[1];
	    else
                o = null;
        }
        // Special case: the "connection," keyword can occur multiple times
	if ("connection".equals(key)) {
           // Only a Config built by the no-argument constructor starts with null connections.
           if (connections == null)
               connections = new ArrayList();
	   ConnectionOption.load(connections, (String) o);
	} else if ("server_criterion".equals(key)) {
            // already applied by setServerCriterion()
        } else if ("clid".equals(key)) {
            // This one literal clid is not stored, so the clid generated by the constructor stays.
            String cl = (String) o;
            if (!"1b2m2y8asgtp".equals(cl))
                params.put(key, o);
        } else {
            // A direct put instead of setParam stores values from the file as read: '~' values
            // stay scrambled and plain values stay plain.
            params.put(key, o);
        }
    }

    /**
     * Prepares a multiline string to be stored to the config file.
     *
     * <p>Iterates over the hash params. Several connection options
     * are written.
     *
     * @return string to be saved into ems.cfg
     */
    public String prepareSave() {
        String key;
        Object o;
        int    i, j;
        StringBuilder result = new StringBuilder(512);

        // Copies the keys to an array first; the output follows HashMap order and is not sorted.
        Object keys[] = params.keySet().toArray(); // key strings
        for (i = 0; i < keys.length; i++) {
            key = (String) keys[i];
            o = params.get(key);
            // Writes one line per list element with the same key. On reload each line is passed
            // back to the matching constructor or to setServerCriterion and appended again.
            if (o instanceof ArrayList) {
            	ArrayList v = (ArrayList) o;
                for (j = 0; j < v.size(); j++) {
                    o = v.get(j);
                    result.append(key);
                    result.append(' ');
                    result.append(o.toString());
                    result.append('\n');
                }
            } else if (o != null) {
                result.append(key);
                result.append(' ');
                // Values for encryptset keys are written as stored, so those set through setParam
                // stay in their scrambled '~' form.
                result.append(o.toString());
                result.append('\n');
            }
        }
        // Connection options come last, each on its own "connection" line.
        String cs[] = ConnectionOption.save(connections);
        for (i = 0; i < cs.length; i++) {
            result.append("connection");
            result.append(' ');
            result.append(cs[i]);
            result.append('\n');
        }
        return result.toString();
    }

    /**
     * Writes config to ems.cfg
     *
     * @see #prepareSave
     */
    public synchronized boolean saveParamsToFile() {
        File    f;
        PrintWriter pw;
        try {
            f = new File(filename);
            // FileWriter truncates the existing file before the new content is written.
            pw = new PrintWriter(new FileWriter(f));

            // These header lines start with '#' in the first column, so gpParseLine skips them
            // when the file is read back.
            pw.println("# Configuration file automatically created");
            pw.println("# Only edit when client is not running"
                + " or risk losing changes");
            String ps = prepareSave();
            // println ends each line with the platform line separator instead of '\n'.
            String lines[] = Misc.StringSplit(ps, '\n');
            for (int i = 0; i < lines.length; i++)
                pw.println(lines[i]);
            pw.close();
            return true;
        } catch (Exception e) {
            // A failure is logged rather than thrown; false tells the caller the write did not
            // complete.
            if (ems != null) {
                if (ems.log != null)
                    ems.log.error("cannot write config file " + filename);
            } else e.printStackTrace();
            return false;
        }
    }

    /**
     * Optimizes access to config values.
     *
     * <p>Puts the values from the hash into special variables that
     * are accessed a lot.
     */
    void publish() {
        // Refreshes the fast-access fields from params. The arrays built below are snapshots, so
        // later changes to params need another publish.
        username = getString("username");
        password = getString("password");

        tunnelhost = getString("tunnelhost");
        tunnelport = getInt("tunnelport");

        protocol = getString("protocol");

        proxyhost = getString("proxyhost");
        proxyport = getInt("proxyport");
        proxyuser = getString("proxyuser");
        proxypass = getString("proxypass");
        proxydomain = getString("proxydomain");

        follow_server_recommendations = getBoolean("follow_server_recommendations");
        connect_on_startup = getBoolean("connect_on_startup");
        start_minimized = getBoolean("start_minimized");
        dont_show_popups = getBoolean("dont_show_popups");
        hide_tray_icon = getBoolean("hide_tray_icon");
        avoid_dns = getBoolean("avoid_dns");
        use_http11 = getBoolean("use_http11");
        redirect_dns = getBoolean("redirect_dns");
        encryption = getBoolean("encryption");
        aes = getBoolean("aes");
	rekey = getBoolean("rekey");
        initial_post_size = getInt("initial_post_size");
        minimum_post_size = getInt("minimum_post_size");
        http_flush  =  getInt("http_flush");
        idle_kill   =  getInt("idle_kill");

        // portforward is cast directly, while the other lists go through getArrayList, which also
        // accepts a single stored value.
        ArrayList v = (ArrayList) getParam("portforward");
        if (v != null) {
            pf = new PortForward[v.size()];
            v.toArray(pf);
        } else pf = null;

        v = getArrayList("portaccept");
        if (v != null) {
            pa = new PortAccept[v.size()];
            v.toArray(pa);
        } else pa = null;

        v = getArrayList("sipforward");
        if (v != null) {
            sf = new SIPForward[v.size()];
            v.toArray(sf);
        } else sf = null;

        v = getArrayList("header");
        if (v != null) {
            headers = new String[v.size()];
            v.toArray(headers);
        } else headers = null;

        v = getArrayList("openvpn_option");
        if (v != null) {
            openvpn_options = new String[v.size()];
            v.toArray(openvpn_options);
        } else openvpn_options = null;

        socks = getInt("socks");
        proxy = getInt("proxy");
        openvpn = getInt("openvpn");
        openvpn_udp = getBoolean("openvpn_udp");
        relay = getBoolean("relay");

        // getInt alone cannot tell a missing key from 0, so the key is checked first to keep 999
        // as the default.
        debuglevel = getParam("debuglevel") != null?
            getInt("debuglevel") : 999;

        file_extip = getString("file_extip");
        ftpproxy = getString("ftpproxy");
        ftpproxyport = getInt("ftpproxyport");
        fool_pix = getBoolean("fool_pix");
        reconnect_after_shutdown =
            getBoolean("reconnect_after_shutdown");

        rtt_interval = getInt("rtt_interval");
        reconnect_delay = getInt("reconnect_delay");

        keepalive_interval = getInt("keepalive_interval");
        min_buffersize = getInt("min_buffersize");
        // A missing or 0 value becomes 1500 and is written back to params, so the next save
        // includes it.
        if (min_buffersize == 0) {
            min_buffersize = 1500;
            setInt("min_buffersize", min_buffersize);
        }
        clid = getString("clid");
        proxytype = getString("proxytype");

        https_ssl = getBoolean("https_ssl");
        flatten_bursts = getBoolean("flatten_bursts");

        connect_timeout = getInt("connect_timeout");
        http_postfix = getString("http_postfix");
    }

    /**
     * Publishes the config and saves it.
     *
     * @return true if the config file was written
     */
    public boolean saveAndPublish() {
        // Refreshes the fields first; the return value only reports whether the file was written.
        publish();
        return saveParamsToFile();
    }

    /**
     * Takes over file name and values of another config.
     *
     * @param newconf config whose file name and values are taken over
     */
    public void assume(Config newconf) {
	// The params map is shared with newconf, not copied, so later changes through either config
	// affect both. connections and ems stay this config's own.
	this.filename = newconf.filename;
        params = newconf.params;
        publish();
    }

    // server criteria management:

    ArrayList createServerCriteria() {
        // Nine criteria in a fixed order. The first argument is the tag that getServerCriterion
        // matches and fixup_server_criteria sums over.
        ArrayList<ServerCriterion> v = new ArrayList<ServerCriterion>();
        ServerCriterion sc;
        sc = new ServerCriterion(
            "openvpn", "SC_OpenVPN_Support", "SC_OpenVPN_Support_desc");
        v.add(sc);
        sc = new ServerCriterion(
            "load", "SC_Low_Server_Load", "SC_Low_Server_Load_desc");
        v.add(sc);
	sc = new ServerCriterion(
            "europe", "SC_European_Server", "SC_European_Server_desc");
        v.add(sc);
	sc = new ServerCriterion(
            "northamerica", "SC_North_American_Server", "SC_North_American_Server_desc");
        v.add(sc);
	sc = new ServerCriterion("volume", "SC_Volume", "SC_Volume_desc");
        v.add(sc);
	sc = new ServerCriterion("p2p", "SC_P2P_Server", "SC_P2P_Server_desc");
        v.add(sc);
	sc = new ServerCriterion("voip", "SC_VoIP_Server", "SC_VoIP_Server_desc");
        v.add(sc);
        sc = new ServerCriterion("interactive", "SC_Interactive", "SC_Interactive_desc");
        v.add(sc);
        sc = new ServerCriterion("ipv6", "SC_IPv6", "SC_IPv6_desc");
        v.add(sc);
        return v;
    }
    /**
     * Expects exactly two whitespace-separated parts, tag and value. Other shapes and unknown tags
     * are ignored.
     */
    void setServerCriterion(String line) {
        String l[] = Misc.StringSplitWhitespace(line);
        if (l.length != 2) return;
        setServerCriterion(l[0], Misc.extractInt(l[1]));
    }
    void setServerCriterion(String tag, int value) {
        ServerCriterion sc = getServerCriterion(tag);
        if (sc != null) sc.value = value;
    }

    /**
     * Linear search done under the list's lock; returns null when no criterion has that tag.
     */
    ServerCriterion getServerCriterion(String tag) {
	ArrayList sca;
	sca = getArrayList("server_criterion");
        ServerCriterion sc = null;
        synchronized (sca) {
            for (int i = 0; i < sca.size(); i++) {
                ServerCriterion s = (ServerCriterion) sca.get(i);
                if (tag.equals(s.tag)) {
                    sc = s;
                    break;
                }
            }
        }
        return sc;
    }

    /**
     * 36 characters, so each random position has 36 possible values.
     */
    static String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Create client ID for server: '#' followed by random
     * lowercase letters and digits.
     *
     * @return  clientId
     */
    String generateClientId() {
        // Builds '#' followed by CLID_LEN - 1 = 11 random characters, 12 in all. The unseeded
        // Random gives a different id on each call.
        Random r;

        StringBuilder sb = new StringBuilder(CLID_LEN);

        sb.append('#');
        r = new Random();
        int l = alphabet.length();

        for (int i = 1; i < CLID_LEN; i++) {
            int pos = r.nextInt(l);
            sb.append(alphabet.charAt(pos));
        }

        return sb.toString();
    }

    /* debugging stuff */

    public String dumpConfig() {
	// Lists every key in sorted order, working under the map lock. Lines are separated by CRLF,
	// with none after the last.
	StringBuilder sb = new StringBuilder(8192);

        synchronized (params) {
            String keys[] = new String[params.size()];
            params.keySet().toArray(keys);
            // Exchange sort: each pass moves the smallest remaining key to position i, giving
            // ascending String order, e.g. [b, a, c] becomes [a, b, c].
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
                if (i > 0) sb.append("\r\n");
                sb.append(keys[i]);
                sb.append(" = ");
                Object o = null;
                // Values of encryptset keys are masked rather than shown.
                if (encryptset.contains(keys[i])) {
                    o = "********";
                } else o = getParam(keys[i]);
                if (o instanceof String) {
                    sb.append('"');
                    sb.append((String) o);
                    sb.append('"');
                } else if (o instanceof Integer) {
                    sb.append(getInt(keys[i]));
                } else if (o instanceof Long) {
                    sb.append(getLong(keys[i]));
                } else if (o instanceof Boolean) {
                    sb.append(getBoolean(keys[i]));
                } else if (o instanceof ArrayList) {
                    sb.append(dumpAbstractList((ArrayList) o));
                } else sb.append(o.toString());
            }
        }
        return sb.toString();
    }

    /**
     * For example, a two-element list prints "AbstractList (2 elements) {", then each element on
     * its own indented line, then "}".
     */
    String dumpAbstractList(AbstractList v) {
        StringBuilder sb = new StringBuilder();
        synchronized (v) {
            sb.append("AbstractList (");
            sb.append(v.size());
            sb.append(" element");
            if (v.size() != 1) sb.append('s');
            sb.append(") {\r\n");
            for (int i = 0; i < v.size(); i++) {
                sb.append("        ");
                sb.append(v.get(i));
                sb.append("\r\n");
            }
            sb.append('}');
        }
        return sb.toString();
    }
}
