/*
 * Runs the client core: init detects the operating system, sets up timers, logging, the port and
 * alternative-server maps and any command-line dump or stdout logging, and it must run before
 * start or any add method. start opens a server connection; when the server sends a profile,
 * signalReceivedProfile calls startPorts, which binds local listening ports recorded by number in
 * the shared ports map. stop removes every port and drops the connection, and server stop
 * messages, failures and timer callbacks decide whether to reconnect, fail over to a lower-load
 * alternative server or exit. It also derives a client id from network hardware addresses or a
 * Windows product id, and records exceptions into the saved config through barf.
 */
package de.priritor.emsc;

import de.priritor.Barfer;
import de.priritor.Base64;
import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.WebConnection;
import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.Dump;
import de.priritor.ems.Hog;
import de.priritor.ems.Policer;
import de.priritor.ems.Policer_Dummy;
import de.priritor.ems.Port;
import de.priritor.ems.Profile;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class EMS implements TimeOutable, Barfer {
    /**
     * Interval in milliseconds of to_periodic; each firing runs check_time_compensation, so the
     * time correction is checked every 2 seconds.
     */
    static final int PERIODIC_EVERY = 2000;
    /**
     * Static cache filled by getClientVersion on the first successful read and shared by all
     * instances; while it is null the resource is read again on each call.
     */
    static String clientversion;
    public Xlate xl;
    public EMS_Frontend frontend;
    public Log log;
    public Config config;
    /**
     * Current server connection, null whenever stopped; the methods below cast it to
     * EMSC_ServerConnection to reach server-specific calls.
     */
    public Connection c;
    public ConnectionStatistics cs;
    public Policer policer;
    /**
     * Makes startPorts run only once per connection; start and stop both reset it so the next
     * profile opens the ports again.
     */
    boolean portsStarted;

    /**
     * Set only by the four-argument constructor; when it is null, init skips all command-line
     * handling.
     */
    Map clargs;

    public Dump dump;
    /**
     * Local port number to its port object (SocksPort, ProxyPort, Port, OpenVPNPort or SIPPort);
     * every add and remove synchronizes on this map, so a number can be bound only once.
     */
    Map<Integer, Object> ports;
    /**
     * Created only when config.idle_kill is positive; its expiry stops the connection and ends the
     * process.
     */
    TimeOuter to_idle;
    TimeOuter to_reconnect; // used for a delayed reconnect after the server stopped the connection
    TimeOuter to_periodic;
    /**
     * Last time correction that was logged, so check_time_compensation logs a value only when it
     * changes.
     */
    volatile long last_corr;
    public volatile OpenVPN openvpn;
    public Profile profile;

    public boolean sesawe;

    /**
     * Alternative servers keyed by IP; every access synchronizes on the map, because AltServer
     * timers remove entries from other threads.
     */
    HashMap<String, AltServer> alternativeServers;
    AbstractList connections;

    /**
     * Cached local IPv6 addresses; ipv6addrs_last starts at 0, so the first enable_ipv6 call
     * always fetches the list.
     */
    volatile AbstractList ipv6addrs;
    volatile long ipv6addrs_last;

    public long whenLastServerChange = 0L;


    public boolean windows = false;
    public boolean macosx = false;
    public boolean windows_xp = false;
    public boolean windows_vista = false;
    public boolean windows_7 = false;
    public boolean linux = false;
    /**
     * Result of the last check_tcp25 run, also returned when that check cannot run netstat.
     */
    public boolean refuse_to_run = false;


    /**
     * clargs is assigned only after the three-argument constructor returns, so init, which reads
     * it, has to be called after construction.
     */
    public EMS(Config config, Xlate xl, EMS_Frontend frontend, Map clargs) {
        this(config, xl, frontend);
        this.clargs = clargs;
    }

    /**
     * Only stores references; log, ports and the timers stay null until init runs.
     */
    public EMS(Config config, Xlate xl, EMS_Frontend frontend) {
        this.config = config;
        this.frontend = frontend;
        this.xl = xl;

    }

    /**
     * Order matters here: the TimeOuter machinery is initialized before any TimeOuter is built,
     * log exists before its first use, and ports and alternativeServers are created before any
     * connection can touch them. An exception goes to barf and leaves later fields unset.
     */
    public void init() {
        try {

            // The checks are independent substring tests, so "Windows XP" sets both windows and
            // windows_xp.
            String strOS = System.getProperty("os.name");
            if (strOS.indexOf("Windows") >= 0)
                windows = true;
            if (strOS.indexOf("Windows XP") >= 0)
                windows_xp = true;
            if (strOS.indexOf("Windows Vista") >= 0)
                windows_vista = true;
            if (strOS.indexOf("Windows 7") >= 0)
                windows_7 = true;
            if (strOS.indexOf("Mac OS X") >= 0)
                macosx = true;
            if (strOS.indexOf("Linux") >= 0)
                linux = true;


            // Both timer classes get this object before to_idle and to_periodic are constructed
            // below.
            TimeOuterFirer.init(this);
            TimeOuter.init(this);
            TimeOuter.correctTime();

            // checkversion may end the process with System.exit before the log and statistics
            // exist.
            checkversion();
            cs = new ConnectionStatistics();

            log = new Log();
            log.setMinLevel(config.debuglevel);
            String ldef;
            // Walks the default level names until null is returned and replaces each with the
            // translation of "LOG_LEVEL_" plus that name.
            for (int lev = 0; (ldef = Log.getDefaultLevelName(lev)) != null; lev++) {
                Log.setLevelName(lev, xl.get("LOG_LEVEL_" + ldef));
            }

            Hog.setLog(log);

            log.info("Client version: "+getClientVersion());

            config.setEMS(this);
            // Starts with Policer_Dummy; nothing in this class replaces it.
            policer = new Policer_Dummy();
            ports = new HashMap();
            alternativeServers = new HashMap();

            // The idle timer gets a tenth of the timeout as precision, e.g. idle_kill 600000 ms
            // gives 60000 ms; not_idle then arms it.
            if (config.idle_kill > 0) {
                to_idle = new TimeOuter(this, "idle_kill");
                to_idle.setPrecision(config.idle_kill / 10);
                not_idle();
            }

            to_periodic = new TimeOuter(this, "periodic");
            to_periodic.periodic(PERIODIC_EVERY);

            WebConnection.setBarfer(this);


            if (clargs != null) {
                U2.init(this);

                // command-line arguments
                if ((Boolean) clargs.get("sesawe")) sesawe = true;

                String where = null;
                boolean shortdump = false;
                if (clargs.get("dump") != null)
                    where = (String) clargs.get("dump");
                // When both "dump" and "shortdump" are given, the shortdump path wins and short
                // mode is set.
                if (clargs.get("shortdump") != null) {
                    where = (String) clargs.get("shortdump");
                    shortdump = true;
                }

                if (where != null) {
                    // An empty path selects a default file: dump.log on the Desktop under
                    // user.home on Windows and Mac OS X, directly in user.home elsewhere.
                    if ("".equals(where)) {

                        String home = System.getProperty("user.home");
                        if (windows) {
                            where = home + "/Desktop/dump.log";
                        } else if (macosx) {
                            where = home + "/Desktop/dump.log";
                        } else {
                            where = home + "/dump.log";
                        }
                    }
                    dump = new Dump(where);
                    // dump stays assigned even when it cannot write, so
                    // followServerRecommendations still sees a dump and disables server
                    // recommendations.
                    if (!dump.isWorking()) {
                        log.error("cannot write to " + dump.filename);
                    } else {
                        if (shortdump)
                            dump.short_dump = true;

                        log.add(dump);
                        if (shortdump)
                            log.debug("writing short dump to " + dump.filename);
                        else
                            log.debug("writing dump to " + dump.filename);
                        // Runs after the dump has been added to the log, so the property list
                        // lands in the same file.
                        dumpProperties();
                    }
                }

                if (clargs.get("log") != null) {
                    // The "log" argument must be an Integer; it becomes the minimum level of an
                    // extra stdout log facility added next to the dump.
                    LogFacilityStdOut lfs = new LogFacilityStdOut(false);
                    lfs.setMinLevel((Integer) clargs.get("log"));
                    log.add(lfs);
                }
            }

        } catch (Exception e) {
            barf("EMS start", e);
        }
    }

    // for debug purposes, dump the java system properties to the dump if there is one
    private void dumpProperties() {
        // Writes each property as an indented "name = value" line using the platform line
        // separator, all in one dump entry.
        if (dump == null)
            return;
        StringBuilder sb = new StringBuilder();
        Properties p = System.getProperties();
        @SuppressWarnings("unchecked")
        Enumeration pn = p.propertyNames();
        String sep = System.getProperty("line.separator");
        while (pn.hasMoreElements()) {
            String pname = (String) pn.nextElement();
            String pvalue = p.getProperty(pname);
            sb.append("   ");
            sb.append(pname);
            sb.append(" = ");
            sb.append(pvalue);
            sb.append(sep);
        }
        dump.dump("system properties", sb.toString());
    }

    // ask the OS if it is configured for IPv6
    // the list of local IPv6 addresses is refreshed at most once a minute
    public boolean enable_ipv6() {
        if (System.currentTimeMillis() - ipv6addrs_last >= 60 * 1000) {
            ipv6addrs = Misc.getLocalIPs6();
            ipv6addrs_last = System.currentTimeMillis();
        }

        if (ipv6addrs != null && ipv6addrs.size() > 0)
            return true;

        // no local IPv6 addresses found, look for IPv6 tunnel interfaces instead
        Enumeration nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.debug("enable_ipv6(): socket exception");
            // A failure to list interfaces is reported via barf and treated as no IPv6.
            barf("enable_ipv6", e);
            return false;
        }
        if (nis == null) {
            log.debug("enable_ipv6(): empty interface list");
            return false;
        }

        while (nis.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface) nis.nextElement();
            if (ni == null) continue;

            String name = ni.getName();
            String dn = ni.getDisplayName();

            if (name != null) {
                if (name.indexOf("6to4") >= 0) return true;
                if (name.indexOf("Teredo") >= 0) return true;
                if (name.indexOf("ISATAP") >= 0) return true;
            }
            if (dn != null) {
                if (dn.indexOf("6to4") >= 0) return true;
                if (dn.indexOf("Teredo") >= 0) return true;
                if (dn.indexOf("ISATAP") >= 0) return true;
            }
        }
        log.debug("enable_ipv6(): no IPv6 enabled interfaces");
        return false;
    }

    /**
     * Runs only on Windows; elsewhere it returns false without touching refuse_to_run. It reads
     * netstat output and sets refuse_to_run when something else listens on TCP 25 or 587,
     * returning that flag.
     */
    boolean check_tcp25()
            throws NullPointerException {
        if (!windows) return false;

        Process p = null;
        // An IOException leaves p null and is handled below; any other exception is reported and
        // returns the previous refuse_to_run value.
        try {
            p = Runtime.getRuntime().exec("netstat -a -n");
        } catch (IOException e) {
        } // p remains null anyway
        catch (Exception e) {
            barf("check_tcp25", e);
            return refuse_to_run;
        }
        if (p == null) {
            log.error("ould not execute \"netstat\", refusing to run");
            refuse_to_run = true;
            return refuse_to_run;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        if (br == null) {
            log.error("could not read from \"netstat\", refusing to run");
            refuse_to_run = true;
            return refuse_to_run;
        }

        // The pre-decrement loop reads at most 9999 lines, so endless output cannot hang startup.
        int cnt = 10000;
        while (--cnt > 0) {
            String line = null;
            try {
                line = br.readLine();
            } catch (IOException e) {
                break;
            }
            if (line == null) break;
            int pos;
            if ((pos = line.indexOf("TCP")) >= 0) {
                line = line.substring(pos + 3);
                if (line == null) continue;

                pos = 0;
                int len = line.length();
                for (; pos < len && Character.isWhitespace(line.charAt(pos)); pos++) ;

                line = line.substring(pos);
                if (line == null) continue;
                String[] a = Misc.StringSplitWhitespace(line);
                // Lines without exactly three fields, or whose local address does not split into
                // exactly two parts, are skipped.
                if (a == null || a.length != 3) continue;
                String[] b = Misc.StringSplit(a[0], ':');
                if (b == null || b.length != 2) continue;

                // Port 25 is tolerated when it answers with the expected greeting or is one of
                // this client's own ports; port 587 only in the second case.
                if ("25".equals(b[1]) && !is_microsoft_smtp(25) && !is_yf_portforward(25)) {
                    log.error("YF refuses to run because something is listening on port 25/tcp");
                    refuse_to_run = true;
                    return refuse_to_run;
                }
                if ("587".equals(b[1]) && !is_yf_portforward(587)) {
                    log.error("YF refuses to run because something is listening on port 587/tcp");
                    refuse_to_run = true;
                    return refuse_to_run;
                }
            }
        }

        // Reached only when no listener matched, so the flag is cleared even if it was set by an
        // earlier run.
        refuse_to_run = false;
        return refuse_to_run;
    }


    /**
     * Connects to the loopback port with a 500 ms timeout and reads the first line; true only if
     * it contains the fixed greeting text. Other greetings go to the dump, and any exception
     * yields false.
     */
    private boolean is_microsoft_smtp(int port) {
        boolean ok = false;
        try {
            SocketAddress sa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            Socket s = new Socket();
            s.connect(sa, 500);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line = in.readLine();
            if (line == null) return false;
            if (line.indexOf("Microsoft ESMTP MAIL Service") >= 0) ok = true;
            else {
                if (dump != null)
                    dump.dumpSingleLine("SMTP", line);
            }
            in.close();
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * True when the port is currently held by this client in the ports map, so its own listeners
     * do not block the check_tcp25 test.
     */
    private boolean is_yf_portforward(int port) {
        if (ports == null) return false;
        if (ports.get(new Integer(port)) != null) return true;
        return false;
    }

    /**
     * stop("restarting") keeps any scheduled reconnect, but start cancels it before opening the
     * new connection.
     */
    public void restartConnection() {
        stop("restarting");
        start();
        signalServerInfoMayHaveChanged();
    }

    /**
     * Cancelling the pending reconnect here keeps a manual start from being followed by a second
     * one from the timer. Ports are not opened here; they wait for the profile in
     * signalReceivedProfile.
     */
    public void start() {
        // remove possibly scheduled reconnect
        if (to_reconnect != null) {
            to_reconnect.cancel();
            to_reconnect = null;
        }
        not_idle();
        portsStarted = false;
        if (dump != null)
            dump.dump("config on connection start", config.dumpConfig());
        c = new EMSC_ServerConnection(this);
    }

    /**
     * Hands the restart to the existing connection object and does nothing when there is no
     * connection.
     */
    public void restart() { // only restart if connected
        EMSC_ServerConnection conn = (EMSC_ServerConnection) c;
        if (conn == null) {
            return; // not connected, don't do anything
        }
        conn.restartConnection();
    }

    /**
     * Each nonzero config value and each forward entry gets a port; a bind failure is logged by
     * its add method and does not stop the rest.
     */
    public void startPorts() {
        if (portsStarted) return;
        log.info("starting ports");
        portsStarted = true;
        if (config.socks != 0)
            addSocksPort(config.socks);
        if (config.proxy != 0)
            addProxyPort(config.proxy);
        if (config.getInt("openvpn") != 0)
            addOpenVPNPort(config.openvpn);
        if (config.pf != null) {
            for (int i = 0; i < config.pf.length; i++) {
                PortForward pf = config.pf[i];
                addPortForward(pf);
            }
        }
        if (config.sf != null) {
            for (int i = 0; i < config.sf.length; i++) {
                SIPForward sf = config.sf[i];
                addSIPForward(sf);
            }
        }
    }

    /**
     * Returns false with no connection, when the number is already taken or when binding fails;
     * the check and the insert share the lock so two callers cannot both bind one number.
     */
    public boolean addSocksPort(int port) {
        if (c == null) return false;
        boolean done = false;
        synchronized (ports) {
            if (ports.get(new Integer(port)) != null)
                return false;
            try {
                SocksPort sp = new SocksPort(c, port);
                sp.start();
                ports.put(new Integer(port), sp);
                done = true;
            } catch (IOException e) {
                log.error("could not bind to local SOCKS port " + port);
            }
            return done;
        }
    }

    public boolean addProxyPort(int port) {
        if (c == null) return false;
        boolean done = false;
        synchronized (ports) {
            if (ports.get(new Integer(port)) != null)
                return false;
            try {
                ProxyPort pp = new ProxyPort(c, port);
                pp.start();
                ports.put(new Integer(port), pp);
                done = true;
            } catch (IOException e) {
                log.error("could not bind to local Proxy port " + port);
            }
            return done;
        }
    }

    public boolean addOpenVPNPort(int port) {
        if (c == null) return false;
        boolean done = false;
        synchronized (ports) {
            if (ports.get(new Integer(port)) != null) return false;
            if (config.openvpn_udp) {
                OpenVPNPort ovpnp = new OpenVPNPort(this, c, port);
                ports.put(new Integer(port), ovpnp);
            } else {
                try {
                    Port po = new Port(c, port, "127.0.0.1", 1112);
                    po.start();
                    ports.put(new Integer(port), po);
                } catch (IOException e) {
                    log.error("could not bind to local TCP port " + port);
                }
            }
            done = true;
        }
        if (done && openvpn == null)
            startOpenVPN();
        return done;
    }

    /**
     * Same rules as addSocksPort, keyed by pf.localport, with a Port relaying to
     * pf.remotehost:pf.remoteport.
     */
    public boolean addPortForward(PortForward pf) {
        if (c == null) return false;
        boolean done = false;
        synchronized (ports) {
            if (ports.get(new Integer(pf.localport)) != null) return false;
            try {
                Port po = new Port(c, pf.localport, pf.remotehost, pf.remoteport);
                po.start();
                ports.put(new Integer(pf.localport), po);
                done = true;
            } catch (IOException e) {
                log.error("could not bind to local port " + pf.localport);
            }
            return done;
        }
    }

    /**
     * Same as addPortForward but builds a SIPPort, which portsPeriodic later drives.
     */
    public boolean addSIPForward(SIPForward sf) {
        if (c == null) return false;
        boolean done = false;
        synchronized (ports) {
            if (ports.get(new Integer(sf.localport)) != null) return false;
            try {
                SIPPort po = new SIPPort(c, sf.localport, sf.remotehost, sf.remoteport);
                po.start();
                ports.put(new Integer(sf.localport), po);
                done = true;
            } catch (IOException e) {
                log.error("could not bind to local port " + sf.localport);
            }
            return done;
        }
    }

    /**
     * The lookup and removal hold the lock but stop() runs outside it; stop(String, boolean) calls
     * this while already holding the lock, which works because Java monitors are reentrant. An
     * unknown port does nothing.
     */
    public void removePort(int port) {
        Integer i = new Integer(port);
        Object o;
        synchronized (ports) {
            o = ports.get(i);
        }
        if (o instanceof AbstractPort || o instanceof Port) {
            AbstractPort ap = (AbstractPort) o;
            if (ap != null) {
                // In TCP mode the port used by the running OpenVPN instance is tied to it, so that
                // instance is stopped and cleared before the port closes.
                if (openvpn != null && !config.getBoolean("openvpn_udp") && port == openvpn.port) {
                    openvpn.stop();
                    openvpn = null;
                }
                ap.stop();
                synchronized (ports) {
                    ports.remove(i);
                }
            }
        } else if (o instanceof SIPPort) {
            SIPPort sp = (SIPPort) o;
            if (sp != null) {
                sp.stop();
                synchronized (ports) {
                    ports.remove(i);
                }
            }
        } else if (o instanceof OpenVPNPort) {
            OpenVPNPort ovpnp = (OpenVPNPort) o;
            if (ovpnp != null) {
                if (openvpn != null) {
                    openvpn.stop();
                    openvpn = null;
                }
                ovpnp.stop();
                synchronized (ports) {
                    ports.remove(i);
                }
            }
        }
    }

    /**
     * Copies the entries under the lock and calls periodic outside it, so port work cannot hold
     * the map. Only SIPPort entries get a per-port call; OpenVPNPort and UDPMapper are driven
     * through static periodic methods.
     */
    public void portsPeriodic(long now) {
        Map.Entry[] me;
        synchronized (ports) {
            me = new Map.Entry[ports.size()];
            ports.entrySet().toArray(me);
        }
        for (int i = 0; i < me.length; i++) {
            Object o = me[i].getValue();
            if (o instanceof SIPPort) {
                SIPPort sp = (SIPPort) o;
                sp.periodic(now);
            }
        }
        OpenVPNPort.periodic(now);
        UDPMapper.periodic(now);
    }

    public void stop() {
        stop("unknown");
    }

    public void stop(String reason) {
        stop(reason, false);
    }

    /**
     * With noAutomaticReconnect the scheduled reconnect is cancelled; otherwise it survives this
     * stop, which receivedStop relies on. Ports close before the connection stops, then rates are
     * zeroed and the frontend is told.
     */
    public void stop(String reason, boolean noAutomaticReconnect) {
        if (noAutomaticReconnect) {
            if (to_reconnect != null) {
                log.debug("cancelling automatic reconnect");
                to_reconnect.cancel();
                to_reconnect = null;
            }
        }
        log.info("STOP, reason: " + reason);
        not_idle();
        if (portsStarted) {
            log.info("stopping all ports");
            synchronized (ports) {
                // Keys are copied to an array first because removePort deletes from the map, and
                // deleting while iterating the key set would throw
                // ConcurrentModificationException.
                Integer[] ps = new Integer[ports.size()];
                ports.keySet().toArray(ps);
                for (int i = 0; i < ps.length; i++) {
                    removePort(ps[i].intValue());
                }
            }
        }
        portsStarted = false;
        log.info("stopping connection");
        if (c != null)
            c.stop();
        log.debug("connection stopped");
        c = null;
        if (dump != null)
            dump.flush();
        if (this.cs != null) {
            // The local cs names the same object as this.cs, so both lines reset fields of one
            // statistics object.
            ConnectionStatistics cs = this.cs;
            this.cs.receiveRate = 0;
            cs.sendRate = 0;
        }
        if (frontend != null)
            frontend.connectionStateChanged();
    }

    public void reduceUplinkBandwidth(int bw_uplink) {
        if (frontend != null)
            frontend.reduceUplinkBandwidth(bw_uplink);
    }

    public void signalBandwidthUplink(int bw_uplink) {
        if (c != null) {
            EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
            sc.sendBandwidthUplink(bw_uplink);
        } else
            log.debug("failed to signal uplink bandwidth, no connection");
    }

    public void signalBandwidthDownlink(int bw_downlink) {
        if (c != null) {
            EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
            sc.sendBandwidthDownlink(bw_downlink);
        } else
            log.debug("failed to signal downlink bandwidth, no connection");
    }

    /**
     * Arrival of a profile is what opens the local ports; portsStarted makes repeated profiles on
     * one connection harmless.
     */
    public void signalReceivedProfile(Profile p) {
        profile = p;
        log.debug("received profile information");
        startPorts();
        if (frontend != null)
            frontend.receivedProfile(p);
    }

    public void signalServerInfoMayHaveChanged() {
        not_idle();

        if (frontend != null)
            frontend.serverInfoMayHaveChanged();

        // if configured, save the server's external IP to disk
        if (config.file_extip != null) {
            EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
            String extip = current_server_external_ip();
            try {
                FileWriter fw = new FileWriter(config.file_extip);
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter pw = new PrintWriter(bw);
                pw.print(extip);
                pw.flush();
                pw.close();
                bw.close();
                fw.close();
            } catch (Exception e) {
                log.error("could not write to " + config.file_extip);
            }
        }
    }

    /*
      Connection failed - so we try other servers if available.
    */
    public void connectionFailed() {
        // With alternatives, the current server's load is raised and a new connection starts at
        // once without telling the frontend; otherwise the frontend is told and no restart
        // follows. c must be non-null when alternatives exist.
        boolean alt = false;

        if (alternativesAvailable()) {
            alt = true;
            deprecateServer(c.current_server());
        }
        if (!alt && frontend != null)
            frontend.connectionFailed();
        stop("CONNECTION_FAILED");
        if (alt)
            start();
    }

    public void receivedStop(String message) {
        // The message is words separated by whitespace: the first is the key, prefixed with "MSG_"
        // unless it already starts with "MSG", the rest are arguments. Example: "AUTO_DISCONNECT
        // 30" gives key MSG_AUTO_DISCONNECT and argument Integer 30.
        boolean alt = false;
        String[] part = Misc.StringSplitWhitespace(message);
        String key = part[0];
        Object[] args = new Object[part.length - 1];
        for (int i = 0; i < args.length; i++) args[i] = part[i + 1];
        if (key.indexOf("MSG") != 0)
            key = "MSG_" + key;
        if ("MSG_AUTO_DISCONNECT".equals(key)) {
            if (args.length >= 1) {
                args[0] = new Integer(Misc.extractInt((String) args[0]));
            }
        } else if ("MSG_AUTO_DISCONNECT_WARN".equals(key)) {
            if (args.length >= 2) {
                args[0] = new Integer(Misc.extractInt((String) args[0]));
                args[1] = new Integer(Misc.extractInt((String) args[1]));
            }
        } else if ("MSG_LOGIN_DENIED_UNTIL".equals(key)) {
            if (args.length >= 1) {
                // The argument is read as seconds since the epoch and multiplied by 1000 for Date,
                // e.g. 60 becomes 60000 ms.
                args[0] = new Date(1000L * Misc.extractLong((String) args[0]));
            }
        }

        String translation = xl.get(key, args);
        String logline = Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(translation));

        // Only the listed keys fail over; they are logged as a notice instead of an error and the
        // server is pushed back in the choice order.
        if (alternativesAvailable()) {
            if ("MSG_AUTH_INVALID".equals(key) || "MSG_AUTH_FAILED_NO_CHALLENGE".equals(key)
                    || "MSG_CONN_TIMEOUT_BY_SERVER".equals(key) || "MSG_SERVER_BARRED".equals(key)
                    || "MSG_SHUTDOWN".equals(key)) {
                alt = true;
                log.notice(logline);
                logline = null; // already logged, do not log it as an error below
                deprecateServer(c.current_server());
            }
        }
        // The 30 s reconnect is scheduled only when configured and the profile's autodisconnect is
        // 0; the frontend is then not shown the stop message.
        if (config.reconnect_after_shutdown
                && profile != null && profile.autodisconnect == 0) {
            to_reconnect = new TimeOuter(this, "reconnect");
            to_reconnect.reschedule(30000);
        } else {
            if (frontend != null)
                frontend.receivedStop(translation);
        }

        if (logline != null)
            log.error(logline);
        // stop() keeps the reconnect just scheduled; if failover applies, start() then cancels it
        // and reconnects at once.
        stop();
        if (alt)
            start();
    }


    public void userMessage(String message) {
        // Fields are tab-separated: key first, then arguments. Several keys get "MSG_" prepended,
        // some only when enough arguments are present; e.g. "AUTO_DISCONNECT\t15" becomes
        // MSG_AUTO_DISCONNECT with Integer 15. The message is always logged at info level.
        String[] part = Misc.StringSplit(message, '\t');
        String key = part[0];
        Object[] args = new Object[part.length - 1];
        for (int i = 0; i < args.length; i++) args[i] = part[i + 1];
        boolean no_popup = false;
        if ("YourPackageWillExpireSoon".equals(key)) {
            if (args.length >= 4) {
                // numeric arguments are converted so the translation can format them as numbers
                args[1] = new Integer(Misc.extractInt((String) args[1]));
                args[2] = new Integer(Misc.extractInt((String) args[2]));
                args[3] = new Integer(Misc.extractInt((String) args[3]));
            }
        } else if ("ACCESS_DENIED".equals(key)) {
            if (args.length >= 1) {
                args[0] = new Integer(Misc.extractInt((String) args[0]));
                // ACCESS_DENIED and PROTOCOL_MISMATCH are logged only, without a popup, but only
                // when their numeric argument is present.
                no_popup = true;
            }
        } else if ("PROTOCOL_MISMATCH".equals(key)) {
            if (args.length >= 2) {
                args[1] = new Integer(Misc.extractInt((String) args[1]));
                no_popup = true;
            }
        } else if ("AUTO_DISCONNECT".equals(key)) {
            if (args.length >= 1) {
                args[0] = new Integer(Misc.extractInt((String) args[0]));
                key = "MSG_" + key;
            }
        } else if ("AUTO_DISCONNECT_WARN".equals(key)) {
            if (args.length >= 2) {
                args[0] = new Integer(Misc.extractInt((String) args[0]));
                args[1] = new Integer(Misc.extractInt((String) args[1]));
                key = "MSG_" + key;
            }
        } else if ("LOGIN_DENIED_UNTIL".equals(key)) {
            if (args.length >= 1) {
                args[0] = new Date(1000L * Misc.extractLong((String) args[0]));
                key = "MSG_" + key;
            }
        } else if ("CLIENT_TOO_OLD".equals(key)) {
            key = "MSG_" + key;
        } else if ("CLIENT_TOO_OLD_BLOCKED".equals(key)) {
            key = "MSG_" + key;
        } else if ("CLIENT_VERSION_NOT_SECURE".equals(key)) {
            key = "MSG_" + key;
        } else if ("SERVER_BARRED".equals(key)) {
            key = "MSG_" + key;
        }
        String translation = null;

        translation = xl.get(key, args);


        String logline = Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(translation));
        if (frontend != null && !no_popup)
            frontend.userMessage(translation);
        log.info(logline);
    }

    // translate the message with the given arguments, show it and log it at the given level
    public void tmessage(String message, Object[] args, int level) {
        // A null message is ignored; otherwise the translation is shown and then logged with line
        // breaks and HTML tags removed.
        if (message == null) return;
        String translation = xl.get(message, args);
        if (frontend != null)
            frontend.userMessage(translation);
        String logline = Misc.StringRemoveLinefeeds(Misc.StringRemoveHTMLTags(translation));
        log.log(level, logline);
    }

    /**
     * Server user messages and error messages take the same path and are both logged at info
     * level.
     */
    public void receivedUserMessage(String message) {
        userMessage(message);
    }

    public void receivedErrorMessage(String message) {
        userMessage(message);
    }

    /**
     * Example: "1234 1.2.3" gives build "1234".
     */
    public String extractBuild(String versionstring) {
        // versionstring is "<build> <version> ..." - extract the build
        String[] a = Misc.StringSplit(versionstring, ' ');
        return a[0];
    }

    /**
     * Example: "1234 1.2.3" gives "1.2.3"; a string with only a build gives "0.9".
     */
    public String extractVersion(String versionstring) {
        // versionstring is "<build> <version> ..." - extract the version
        String[] a = Misc.StringSplit(versionstring, ' ');
        if (a.length < 2) return "0.9";

        return a[1];
    }

    public int extractMajorVersion(String version) {
        // "0.9" becomes 0
        // "1.2.3" becomes 1
        // "1.2.3.4" becomes 1
        String[] a = Misc.StringSplit(version, '.');
        int mv = Misc.extractInt(a[0]);
        return mv;
    }

    public int extractMinorVersion(String version) {
        // "0.9" becomes 9
        // "1.2.3" becomes 2
        // "1.2.3.4" becomes 2
        String[] a = Misc.StringSplit(version, '.');
        if (a.length < 2) return 0;
        int mv = Misc.extractInt(a[1]);
        return mv;
    }

    /**
     * The payload is UTF-8 lines of "attribute\tvalue\n"; the value whose attribute matches this
     * platform (Windows, MacOSX, otherwise Java) becomes current_version and every pair is logged.
     */
    public void receivedClientVersionsMessage(byte[] client_versions) {
        String type = "Java";
        if (windows)
            type = "Windows";
        else if (macosx)
            type = "MacOSX";
        String current_version = null;

        try {
            int l = client_versions.length;
            int i = 0;
            while (i < l) {
                int t = 0;
                while (i + t < l && client_versions[i + t] != '\t') t++;
                String attr = new String(client_versions, i, t, "UTF-8");
                // Only text followed by a tab counts as an attribute; after the value, i moves
                // past the newline to the next line.
                if (client_versions[i + t] == '\t') {
                    i = i + t + 1;
                    t = 0;
                    while (i + t < l && client_versions[i + t] != '\n') t++;
                    String val = new String(client_versions, i, t, "UTF-8");
                    if (attr.equals(type)) current_version = val;
                    log.debug("Received Version Info: " + attr + " = " + val);
                    i = i + t + 1;
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        if (current_version != null) {
            String current_build = extractBuild(current_version);
            String this_version = this.getClientVersion();
            String this_build = extractBuild(this_version);
            // Builds are compared as strings, character by character, not as numbers; e.g. "1200"
            // against "1300" is older, so the newer version is offered to the frontend and logged.
            if (this_build.compareTo(current_build) < 0) {
                String current_ver = extractVersion(current_version);
                String cv = current_ver + " (" + current_build + ")";
                if (frontend != null)
                    frontend.latestClientVersion(cv);
                log.info(xl.get("NOT_LATEST_CLIENT", cv));
            }
        }
    }

    public void connectionStateChanged() {
        not_idle();

        if (frontend != null)
            frontend.connectionStateChanged();
    }

    // check the java version of this installation
    void checkversion()
    {
        // Example "1.8.0_292": major 1, minor 8; finding the third dot fails and the catch leaves
        // release 0. "17.0.2" gives major 17, and "21" gives major 21 through the length fallback,
        // so both print the untested warning. If parsing fails before major is set, it stays 0 and
        // the process exits.
        String javaversion = System.getProperties().getProperty("java.version");

        int major = 0;
        int minor = 0;
        int release = 0;

        try {

            int pos = javaversion.indexOf('.');
            if (pos < 0) pos = javaversion.length(); // e.g. "21" without minor version
            major = Integer.parseInt(javaversion.substring(0, pos));
            int pos2 = javaversion.indexOf('.', pos + 1);
            minor = Integer.parseInt(javaversion.substring(pos + 1, pos2));
            int pos3 = javaversion.indexOf('.', pos2 + 1);
            release = Integer.parseInt(javaversion.substring(pos2 + 1, pos3));
        } catch (Exception e) {
            // ignore
        }
        if (major < 1) {
            System.out.println("You are not running Java 1.x or above. This will not do.");
            System.exit(1);
        } else if (major > 1) {
            System.out.println("You are running Java " + javaversion + "; this is untested but may work.");
            return;
        } else {
            if (minor < 4) {
                System.out.println("You are running Java " + javaversion + "; the minimum"
                        + " version required is 1.4." + 13 + "This will not work.");
                System.exit(1);
            }
        }
    }

    public String getClientVersion() {
        // Reads the first line of the CLIENTVERSION resource next to this class; a missing or
        // unreadable resource returns null and is retried on the next call.
        if (clientversion != null) return clientversion;
        URL url = this.getClass().getResource("CLIENTVERSION");
        if (url != null) {
            try {
                URLConnection urlc = url.openConnection();
                InputStream is = urlc.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                clientversion = br.readLine();
                br.close();
            } catch (IOException e) {
            }
        }
        return clientversion;
    }

    /**
     * Alternatives count only while server recommendations are followed and at least one
     * alternative server is registered.
     */
    public boolean alternativesAvailable() {
        if (!followServerRecommendations()) return false;
        if (alternativeServers.size() > 0) return true;
        return false;
    }

    // pick the alternative server with the lowest load, avoiding the current one
    public String getAlternativeServer() {
        // Example: A load 5 and B load 3 with B current; B counts as Integer.MAX_VALUE, so A is
        // chosen. If the current server is the only entry it is still returned. The result is
        // "name:ip" or just the IP; without alternatives config.tunnelhost is used.
        if (followServerRecommendations() && alternativeServers.size() > 0) {
            AltServer best = null;
            int bestload = 0;
            EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
            synchronized (alternativeServers) {
                Iterator i = alternativeServers.entrySet().iterator();
                while (i.hasNext()) {
                    AltServer a = (AltServer) ((Map.Entry) i.next()).getValue();
                    int aload = a.load;
                    if (sc != null && a.ip.equals(sc.current_server()))
                        aload = Integer.MAX_VALUE;
                    if (best == null || bestload > aload) {
                        best = a;
                        bestload = aload;
                    }
                }
            }
            if (best != null) {
                String server;
                if (best.name != null)
                    server = best.name + ":" + best.ip;
                else
                    server = best.ip;
                return server;
            }
        }
        return config.tunnelhost;
    }

    public void not_idle() {
        // Pushes the idle deadline idle_kill ms into the future; without an idle timer it does
        // nothing.
        if (to_idle != null)
            to_idle.reschedule(config.idle_kill);
    }

    public void removeAlternativeServer(String server) {
        synchronized (alternativeServers) {
            alternativeServers.remove(server);
        }
    }

    /**
     * Looks up the server string as an IP key; strings that are not registered are ignored.
     */
    public void deprecateServer(String server) {
        synchronized (alternativeServers) {
            AltServer s = alternativeServers.get(server);
            if (s != null) {
                s.deprecate();
            }
        }
    }

    // a lower "load" makes a server preferred when choosing an alternative
    public void registerAlternativeServer(String ip, int load) {
        registerAlternativeServer(null, ip, load);
    }

    /**
     * A new IP creates an entry and starts its 15 minute expiry; a known IP gets its load updated
     * and its expiry restarted.
     */
    public void registerAlternativeServer(String name, String ip, int load) {
        synchronized (alternativeServers) {
            AltServer a = alternativeServers.get(ip);
            if (a == null) {
                a = new AltServer(this, ip, load);
                alternativeServers.put(ip, a);
            } else {
                a.seen(load);
            }
        }
    }

    /**
     * Called by an AltServer's own timer when it has not been seen for TIMEOUT_SEEN.
     */
    void unregisterAlternativeServer(AltServer which) {
        synchronized (alternativeServers) {
            alternativeServers.remove(which.ip);
        }
    }

    /**
     * Without a connection the configured tunnelhost is reported.
     */
    public String current_server() {
        EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
        if (sc != null)
            return sc.current_server();
        return config.tunnelhost;
    }

    public String current_server_external_ip() {
        EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
        if (sc != null) {
            String ip = sc.current_server_external_ip();
            if (ip == null) return xl.get("UNKNOWN");
            return ip;
        } else return xl.get("NOT_APPLICABLE");
    }

    public String current_server_country() {
        // Example: code "DE" looks up COUNTRY_CODE_DE; if the translation differs from the key the
        // result is "DE, " plus that name, otherwise just "DE". A missing code or "unknown" gives
        // the translated UNKNOWN.
        EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
        if (sc != null) {
            String cc = sc.current_server_country_code();
            if (cc != null && !cc.equals("unknown")) {
                StringBuffer sb = new StringBuffer(64);
                sb.append(cc);
                String key = "COUNTRY_CODE_" + cc;
                String name = xl.get(key);
                if (!name.equals(key)) {
                    // translation!
                    sb.append(", ");
                    sb.append(name);
                }
                return sb.toString();
            }
            return xl.get("UNKNOWN");
        } else return xl.get("NOT_APPLICABLE");
    }

    /**
     * One advertised server with its load; it removes itself from the owning EMS map when
     * TIMEOUT_SEEN passes without another seen call.
     */
    static final class AltServer implements TimeOutable {
        static final int TIMEOUT_SEEN = 15 * 60 * 1000; // 15 minutes

        EMS ems;
        public String name;
        public String ip;
        public int load;
        TimeOuter to_seen;

        public AltServer(EMS ems, String _ip, int _load) {
            this(ems, null, _ip, _load);
        }

        public AltServer(EMS ems, String _name, String _ip, int _load) {
            this.ems = ems;
            this.name = _name;
            this.ip = _ip;
            to_seen = new TimeOuter(this, "AltServer seen");
            to_seen.setPrecision(581);
            seen(_load);
        }

        /**
         * Sets the load and restarts the expiry timer, so a server that keeps being announced
         * stays registered.
         */
        public void seen(int _load) {
            this.load = _load;
            to_seen.reschedule(TIMEOUT_SEEN);
        }

        @Override
        public void timeout(TimeOuter to) {
            if (to == to_seen)
                ems.unregisterAlternativeServer(this);
        }

        // raise the load value so that other alternatives are tried first
        public void deprecate() {
            // Each call adds 100000000, e.g. load 50 becomes 100000050, so fresh servers are tried
            // first; the bound keeps the sum under Integer.MAX_VALUE.
            if (load < 2000000000) {
                load += 100000000;
            }
        }
    }

    @Override
    public void timeout(TimeOuter to) {
        if (to == to_idle) {
            stop("idle timeout");
            System.exit(0);
        } else if (to == to_reconnect) {
            to_reconnect = null;
            start();
        } else if (to == to_periodic) {
            check_time_compensation();
        }
    }

    // log the current time correction whenever it changes
    void check_time_compensation() {
        // A correction of 0 is never logged and does not update last_corr.
        long corr = TimeOuter.currentTimeCorrection();
        if (corr != 0 && corr != last_corr) {
            last_corr = corr;
            log.debug("current time correction: " + corr + " ms");
        }
    }


    public boolean followServerRecommendations() {
        // Recommendations are ignored while OpenVPN runs or a dump exists, so the server is not
        // switched in those cases.
        if (!config.follow_server_recommendations)
            return false;
        if (openvpn != null)
            return false;
        if (dump != null)
            return false;
        return true;
    }

    public OpenVPN startOpenVPN() {
        // Needs a profile that permits OpenVPN and a nonzero configured port; an existing OpenVPN
        // object is reused and start is called on it again.
        Profile p = profile;
        if (p == null)
            return null;
        if (!p.openvpn_permitted) {
            log.notice("OpenVPN mode not available in your profile");
            return null;
        }
        if (config.openvpn == 0)
            return null;

        if (openvpn == null)
            openvpn = new OpenVPN(this, config.getInt("openvpn"));
        openvpn.start();
        return openvpn;

    }


    // get all my IP addresses
    private volatile Set my_ips;

    /**
     * Collects the textual form of every address on every interface into a new set and swaps it
     * in; on failure my_ips keeps its old value.
     */
    private void _fetchLocalIPAddresses() {

        HashSet x = new HashSet();
        Enumeration nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.error("caught SocketException while looking for network interfaces");
        }
        if (nis == null) {
            log.error("could not figure out my local network interfaces");
            return;
        }
        while (nis.hasMoreElements()) {
            NetworkInterface ni;
            ni = (NetworkInterface) nis.nextElement();
            Enumeration addrs = ni.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress ia = (InetAddress) addrs.nextElement();
                String addr = ia.getHostAddress();
                x.add(addr);
            }
        }
        my_ips = x;
    }

    public boolean isLocalIPAddress(String ip) {
        // ip must not be null; it is matched as text, so it must have the same form getHostAddress
        // produces. Any address starting "fe80:" counts as local without a lookup.
        if ("0.0.0.0".equals(ip))
            return true;
        if ("127.0.0.1".equals(ip))
            return true;
        if (ip.indexOf("fe80:") == 0)
            return true;
        if (my_ips == null)
            _fetchLocalIPAddresses();
        if (my_ips == null) {
            log.error("unable to determine local IP addresses");
            return false;
        }
        return my_ips.contains(ip);
    }


    /*
     * CLID: a client id derived from the hardware addresses of the network interfaces,
     * or from the Windows product id if no suitable interface is found.
     */
    String clid_cache, clid_problem;
    /**
     * Set when the hashed id matched one of the rejected values in getCLID; nothing here clears
     * it.
     */
    boolean have_clid_problem;

    /**
     * Holds the description of the interfaces used for the id, with the rejected id appended when
     * one matched; null until getCLID hashes at least one interface.
     */
    public String getCLIDProblem() {
        return clid_problem;
    }

    // MAC address prefixes that are not used for the CLID
    private static final String[] criticalOUIs = {
        "005056", "000c29", "000569",
        "020054",
        "00ff",
        "000000",
        "005345", "ffffff", "101111", "080027",
        "001c14",
        "001f81",
        "001c42",
        "0003ff",
        "000f4b",
        "00163e",
        "001e10"
    };

    /**
     * Hashes with MD5 the six-byte hardware addresses of interfaces that pass every filter below,
     * in enumeration order, and keeps the first 12 Base64 characters lowercased. If none qualify
     * or the result is rejected, a hash of the Windows product id is used, then config.clid. A
     * failure to list interfaces returns null without caching.
     */
    public String getCLID() {
        if (clid_cache == null) {
            MD5 md5 = new MD5();
            md5.init();
            Enumeration e = null;
            try {
                e = NetworkInterface.getNetworkInterfaces();
            } catch (Exception ee) {
                return null;
            }
            byte[] mac = null;
            int psf = -1000000;
            StringBuilder sb = new StringBuilder();
            int count = 0;
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                try {
                    // If these checks throw, the interface is not skipped and goes on to the
                    // address filters.
                    if (ni.isLoopback() || ni.isPointToPoint() || ni.isVirtual())
                        continue;
                } catch (Exception ee) {
                    // ignore
                }
                byte[] ha = null;

                try {
                    ha = ni.getHardwareAddress();
                } catch (Exception ee) {
                    continue;
                }
                if (ha == null || ha.length != 6)
                    continue;
                // Addresses whose last three bytes are 00 00 00 or 00 00 01 are skipped.
                if ((ha[3] == 0 && ha[4] == 0 && ha[5] == 0) ||
                        (ha[3] == 0 && ha[4] == 0 && ha[5] == 1))
                    continue;

                // discard critical MAC address ranges
                boolean badMac = false;
                for (String oui : criticalOUIs) {
                    if (Misc.hexMatchByte(ha, oui)) {
                        badMac = true;
                        break;
                    }
                }
                if (badMac) continue;

                // skip Personal Area Network interfaces and unregistered MAC prefixes
                String dn = ni.getDisplayName();
                // The display name may be null; only a non-null name containing the phrase is
                // skipped.
                if ((dn != null) && (dn.contains("Personal Area Network"))) continue;

                if (!isRegisteredMac(ha)) continue;

                boolean ignore = false;
                Enumeration ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = (InetAddress) ias.nextElement();
                    String a = ia.getHostAddress();
                    if (a.indexOf("169.254.") == 0) ignore = true;
                    if ("192.168.0.1".equals(a)) ignore = true;
                }
                if (ignore) continue;

                if (sb.length() > 0) sb.append(' ');
                sb.append("name=\"");
                sb.append(ni.getName());
                sb.append("\" dn=\"");
                sb.append(dn);
                sb.append("\" ha=");
                sb.append(Misc.hex(ha, ha.length));
                // Each accepted address feeds the running hash, so adding, removing or reordering
                // interfaces changes the id.
                md5.update(ha);
                count++;
            }

            String clid = null;
            if (count > 0) {
                md5.finish();
                clid = Base64.byteArrayToBase64(md5.digestBits);
                // Twelve Base64 characters hold 72 bits of the 128-bit digest.
                clid = clid.substring(0, 12);
                clid = clid.toLowerCase();
                // known non-unique CLIDs
                if ("1b2m2y8asgtp".equals(clid) ||
                        "9ka2w64ufnho".equals(clid) ||
                        "cxlgiefxsa7k".equals(clid) ||
                        "wlkyoribnz5+".equals(clid) ||
                        "gd+uy4dgfnik".equals(clid) ||
                        "8ktrfyshl7pk".equals(clid) ||
                        "l7vmhngzi/zt".equals(clid)) {
                    // A match is recorded in the description, flagged, and count is reset so the
                    // product-id fallback below replaces it.
                    sb.append(" clid=\"");
                    sb.append(clid);
                    sb.append("\"");
                    have_clid_problem = true;
                    count = 0;
                }
                clid_problem = sb.toString();
                if (dump != null)
                    dump.dump("clid", clid_problem);
            }

            // fall back to the Windows product id
            if (count == 0) {
                String pid = getWindowsProductId();
                if (pid != null) {
                    if (dump != null)
                        dump.dumpSingleLine("winprodid", pid);
                    md5.init();
                    md5.updateUTF8(pid);
                    md5.finish();
                    clid = Base64.byteArrayToBase64(md5.digestBits);
                    // The "*" plus 11 characters keeps the length at 12 and sets this id apart
                    // from one made from hardware addresses.
                    clid = "*" + clid.substring(0, 11);
                    clid = clid.toLowerCase();
                    config.setParam("clid", clid);
                    if (dump != null)
                        dump.dump("clid", "pid=" + pid + " clid=" + clid);

                } else
                    clid = config.clid;
            } else {
                // An id made from hardware addresses is written to both the config parameter and
                // config.clid; the product-id path only sets the parameter.
                config.setParam("clid", clid);
                config.clid = clid;
            }
            clid_cache = clid;
        }
        // Covers the path where neither source gave an id and config.clid was null at that time.
        if (clid_cache == null) {
            clid_cache = config.clid;
        }
        return clid_cache;
    }

    private boolean isRegisteredMac(byte[] ha) {
        // The first three bytes become six uppercase hex digits, e.g. 0x00 0x1a 0x2b gives
        // "001A2B", compared with the first six characters of each line in the oui.txt resource. A
        // missing resource or an IOException counts as registered.
        StringBuilder hasb = new StringBuilder(6);
        Misc.appendHexByte(hasb, ha[0]);
        Misc.appendHexByte(hasb, ha[1]);
        Misc.appendHexByte(hasb, ha[2]);
        String has = hasb.toString().toUpperCase();
        boolean isreg = false;

        try {
            URL url = getClass().getResource("oui.txt");
            if (url == null)
                return true; // can't do it but continue anyway
            URLConnection urlc = url.openConnection();
            InputStream is = urlc.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                if (has.equals(line.substring(0, 6))) {
                    isreg = true;
                    break;
                }
            }
        } catch (IOException ee) {
            return true;
        }

        return isreg;
    }

    private String getWindowsProductId() {
        // Runs systeminfo on Windows only and takes the first line whose colon comes before the
        // first double space and whose value has no spaces and 3 to 5 hyphens; the value of the
        // following line is appended after a space.
        if (!windows)
            return null;
        try {
            Process p = Runtime.getRuntime().exec("systeminfo");
            if (p == null)
                return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            if (br == null)
                return null;
            String pid = null;


            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;

                int cpos = line.indexOf(':');
                int spos = line.indexOf("  ");
                if (cpos < 0)
                    continue;
                // A line with no double space gives spos -1, which is below any colon position, so
                // that line is skipped too.
                if (cpos > spos)
                    continue;
                cpos++;
                // move forward to first non-whitespace
                int l = line.length();
                while (cpos < l && Character.isWhitespace(line.charAt(cpos)))
                    cpos++;

                spos = line.indexOf(' ', cpos);
                if (spos >= 0)
                    continue;

                int cnt = 0;
                for (int pos = cpos; pos < l; pos++) {
                    if (line.charAt(pos) == '-') cnt++;
                }
                // Example: "Key:      AAAAA-BBBBB-CCCCC-DDDDD" has the colon before the double
                // space, a value with no spaces and 3 hyphens, so the value is taken.
                if (cnt < 3 || cnt > 5)
                    continue;
                pid = line.substring(cpos);

                line = br.readLine();
                if (line != null) {
                    // When the next line has no colon, cpos becomes 0 and the whole line minus
                    // leading blanks is appended.
                    cpos = line.indexOf(':');
                    cpos++;
                    // move forward to first non-whitespace
                    l = line.length();
                    while (cpos < l && Character.isWhitespace(line.charAt(cpos)))
                        cpos++;
                    pid = pid + " " + line.substring(cpos);
                }
                break;
            }
            br.close();
            return pid;
        } catch (IOException e) {
        } catch (Exception e) {
            barf("gwpi", e);
        }
        return null;
    }


    /**
     * Receiver of voucher dialog replies; processVoucherDialog drops replies while it is null.
     */
    VoucherMgr vmgr = null;

    public void setVoucherMgr(VoucherMgr v) {
        vmgr = v;
    }

    public void processVoucherDialog(String data) {
        if (vmgr != null)
            vmgr.receive_reply(data);
    }

    /**
     * Forwards the dialog to the server and silently does nothing when there is no connection.
     */
    public void sendVoucherDialog(String data) {
        if (c == null)
            return;
        EMSC_ServerConnection emscsc = (EMSC_ServerConnection) c;
        emscsc.sendVoucherDialog(data);
    }

    /**
     * Counts stored reports; with the check at more than 3, reports for values 0 to 3 are stored,
     * so at most four per instance reach the config.
     */
    volatile int barfcounter = 0;

    static final String[] barfprops = {"os.name", "os.version", "java.runtime.version", "java.vm.name"};

    @Override
    public synchronized void barf(String where, Throwable t) {
        t.printStackTrace();
        if (barfcounter > 3) return;
        ++barfcounter;
        if (config != null) {
            @SuppressWarnings("unchecked")
            AbstractList<String> b = (AbstractList<String>)config.getArrayList("barf");
            if (b == null) b = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClientVersion());
            sb.append(' ');
            for (int i = 0; i < barfprops.length; i++) {
                if (i > 0)
                    sb.append(';');
                sb.append(barfprops[i]);
                sb.append('=');
                sb.append(System.getProperty(barfprops[i]));
            }

            sb.append('\n');
            sb.append(pst(t));
            String barf = sb.toString();
            if (dump != null)
                dump.dump("barf", barf);
            try {
                byte[] bb = barf.getBytes("UTF8");
                barf = Base64.byteArrayToBase64(bb);
            } catch (UnsupportedEncodingException e) {
                // cannot happen
            }
            b.add(barf);
            config.setParam("barf", b);
            config.saveParamsToFile();
        }
    }

    /**
     * Frames are separated by '\r' and "\tat "; a cause is appended recursively after "caused by:
     * " with no separator before it.
     */
    private String pst(Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(t);
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            sb.append('\r');
            sb.append("\tat ");
            sb.append(trace[i]);
        }
        Throwable ourCause = t.getCause();
        if (ourCause != null) {
            sb.append("caused by: ");
            sb.append(pst(ourCause));
        }
        return sb.toString();
    }


}
