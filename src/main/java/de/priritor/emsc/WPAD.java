/*
 * Discovers an HTTP proxy through the WPAD convention: findProxy fetches a wpad.dat file and takes
 * the proxy address from its PROXY directive. Candidate web servers come either from the
 * configured server field or from wpad.<suffix> names built from the reverse-DNS names of the
 * local interface addresses. fetchFile performs a single HTTP GET and turns a 301, 302 or 303
 * reply into an internal "REDIR host uri" string. fetchWpadFile follows that string for a bounded
 * number of hops before moving on to the next candidate.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.WebConnection;
import de.priritor.ems.Dump;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// class to fetch a "wpad.dat" file and determine the HTTP proxy/proxies
public class WPAD {
    /**
     * Both log and dump may be null; each logging and dump call in this class checks for null
     * first.
     */
    Log log;
    Dump dump;
    private static final boolean USE_WWW_PROXY_COM = false;
    /**
     * Passed as the timeout to the WebConnection.request call in fetchFile.
     */
    private static final int TIMEOUT = 3000;
    /** "wpad" setting: host[:port] of the web server with wpad.dat, asked instead of wpad.<domain> */
    public String server;

    public WPAD(Log log, Dump dump) {
        this.log = log;
        this.dump = dump;
    }
    // obtain a set of local IP addresses
    private Set fetchLocalIPAddresses() {
        // A set, so an address bound to several interfaces appears only once.
        HashSet<String> x = new HashSet<String>();
        Enumeration nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            if (log != null) log.error("caught SocketException while looking for network interfaces");
        }
        if (nis == null) {
            if (log != null) log.error("could not figure out my local network interfaces");
            // Enumeration failure returns null and no addresses returns an empty set; either way
            // fetchWpadFile ends up with no candidate to try.
            return null;
        }
        while (nis.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface)nis.nextElement();
            Enumeration addrs = ni.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress ia = (InetAddress)addrs.nextElement();
                String addr = ia.getHostAddress();
                x.add(addr);
            }
        }
        return x;
    }

    private Set determineLocalDomainNames() {
        Set ips = fetchLocalIPAddresses();
        if (ips == null) return null;
        HashSet<String> dn = new HashSet<String>();
        Iterator i = ips.iterator();
        while (i.hasNext()) {
            String ip = (String)i.next();
            if ("0.0.0.0".equals(ip)) continue;
            if ("127.0.0.1".equals(ip)) continue;
            // Addresses that Misc.IPDottedToBytes cannot convert are skipped as well.
            byte[] ipb = Misc.IPDottedToBytes(ip);
            if (ipb == null) continue;
            InetAddress ia;
            try {
                ia = InetAddress.getByAddress(ipb);
            } catch (UnknownHostException e) {
                continue;
            }
            if (ia == null) continue;
            String chn = ia.getCanonicalHostName();
            if (chn == null) continue;
            // getCanonicalHostName returns the address text itself when reverse lookup finds no
            // name, so results that still look like an IP are dropped.
            if (Misc.looksLikeIP(chn)) continue;
            if (log != null) log.debug("WPAD: found IP "+ip+" "+chn);
            dn.add(chn);
        }
        return dn;
    }

    private ArrayList<String> possibleLocations() {
        ArrayList<String> locs = new ArrayList<String>();
        // A configured server bypasses interface and DNS discovery entirely and becomes the only
        // candidate.
        if (server != null) {
            locs.add(server);
            return locs;
        }
        Set dn = determineLocalDomainNames();
        if (dn == null) return null;
        Iterator i = dn.iterator();
        while (i.hasNext()) {
            String d = (String)i.next();
            int p = d.indexOf('.');
            // Names with no dot, or that start with one, yield no suffix.
            if (p <= 0) continue;
            // Example: "pc.sub.example.org" adds "wpad.sub.example.org" and then
            // "wpad.example.org"; the loop stops before the last label, so "wpad.org" is never
            // tried.
            while ((d.indexOf('.', p+1) >= 0)) {
                StringBuilder sb = new StringBuilder();
                sb.append("wpad");
                sb.append(d.substring(p));
                locs.add(sb.toString());
                p++;
                p = d.indexOf('.', p);
            }
        }
        return locs;
    }

    private String fetchWpadFile() {
        ArrayList<String> locs = possibleLocations();
        if (locs == null) return null;
        String data = null;
        for (int i=0; i<locs.size(); i++) {
            String host = locs.get(i);
            // Allows up to ten REDIR hops for one candidate.
            int rcnt = 10;
            data = fetchFile(host, "/wpad.dat");
            while (--rcnt >= 0) {
                if ((data == null) || (data.indexOf("REDIR") != 0)) break;
                // Strips "REDIR "; what remains is the host, a space, and the URI exactly as
                // fetchFile built them.
                data = data.substring(6);
                int p = data.indexOf(' ');
                if (p < 1) break;
                host = data.substring(0, p);
                data = data.substring(p+1);
                data = fetchFile(host, data);
            }
            // The first candidate that yields data wins; the remaining candidates are not
            // contacted.
            if (data != null) return data;
        }
        return data;
    }

    private String fetchFile(String host, String uri) {
        WebConnection wc = new WebConnection(log, dump);
        // A plain HTTP/1.0 GET to port 80, or to the port given with the host.
        wc.setHTTP10();
        wc.setProtocol("http");
        int port = 80;
        // Example: "wpad.lan:8080" gives host "wpad.lan" and port 8080; lastIndexOf makes only the
        // final colon count.
        int c = host.lastIndexOf(':');
        if (c > 0) {
            port = Integer.parseInt(host.substring(c + 1));
            host = host.substring(0, c);
        }
        wc.setTarget(host, port);
        wc.setURI(uri);
        wc.setMethod("GET");
        try {
            // A failed lookup and any other request failure both return null, which lets
            // fetchWpadFile try the next candidate.
            wc.request(TIMEOUT, false);
        } catch (UnknownHostException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        int ec = wc.errcode();
        if (ec == 200) {
            if (log != null) log.debug("WPAD: retrieving data");
            InputStream is = wc.getInputStream();
            if (is == null) {
                if (log != null) log.debug("WPAD: unable to obtain InputStream from WebConnection");
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            if (br == null) {
                if (log != null) log.debug("WPAD: unable to make BufferedReader from InputStream");
                return null;
            }
            StringBuilder data = new StringBuilder();
            String line;
            while (true) {
                try {
                    line = br.readLine();
                } catch (Exception e) {
                    break;
                }
                if (line == null) break;
                // Lines are rejoined with CRLF whatever endings the server used, and findProxy
                // later splits on '\n'.
                data.append(line);
                data.append('\r');
                data.append('\n');
            }
            try {
                is.close();
            } catch (Exception e) { }
            String datastring = data.toString();
            if (dump != null) dump.dump("wpad.dat", datastring);
            return datastring;
        } else if ((ec == 301) || (ec == 302) || (ec == 303)) {
            // moved or found. so lets process a little.
            String loc = wc.getReplyHeader("Location");
            if (loc == null) {
                if (log != null) log.debug("WPAD: could not find Location line in server reply");
                return null;
            }
            if (loc.indexOf("http://") == 0) {
                loc = loc.substring(7);
                // loc now should look like: hostname/uri/uri/uri
                int p = loc.indexOf('/');
                if (p < 0) {
                    if (log != null) log.debug("WPAD: could not parse Location line \""+loc+"\", no /");
                    return null;
                }
                String r_host = loc.substring(0, p);
                String r_uri = loc.substring(p);
                if (log != null) log.debug("WPAD: redirection to "+r_host+" "+r_uri);
                return "REDIR "+r_host+" "+r_uri;
            } else {
                if (log != null) log.debug("WPAD: could not parse Location line \""+loc+"\", no http://");
                return null;
            }
        } else {
            if (log != null) log.debug("WPAD: unknown server reply code "+ec);
            return null;
        }
    }

    public String findProxy() {
        // try to fetch wpad.dat
        String data = fetchWpadFile();
        if (data == null) {
            if (log != null) log.debug("WPAD: unable to fetch a WPAD file");
            return null;
        }
        String lines[] = Misc.StringSplit(data, '\n');
        String l;
        String returnline = null;
        // returnline is overwritten on each match, so the last line containing PROXY is the one
        // used.
        for (int i=0; i<lines.length; i++) {
            l = lines[i];
            int ll = l.length();
            int q, p;
            p = l.indexOf("PROXY");
            if (p < 0) continue;
            // q stops at the first quote after PROXY or at line end; the line return "PROXY
            // px.lan:3128; DIRECT"; gives PROXY px.lan:3128; DIRECT.
            for (q=p+1; q<ll; q++) {
                if (l.charAt(q) == '"') break;
                if (l.charAt(q) == '\'') break;
            }
            returnline = l.substring(p, q);
        }
        if (returnline == null) {
            if (log != null) log.debug("WPAD: no return line found");
            return null;
        }
        String options[] = Misc.StringSplit(returnline, "; *");
        if ((options == null) || (options.length == 0)) {
            if (log != null) log.debug("WPAD: could not split up return line");
            return null;
        }
        String proxy = null;
        // Only the first option beginning with PROXY is used; p starts at 6, past "PROXY" and one
        // character, then skips further spaces, so "PROXY px.lan:3128" gives "px.lan:3128".
        for (int i=0; i<options.length; i++) {
            if (options[i].indexOf("PROXY") == 0) {
                int p = 6;
                try {
                    for (p=6; ; p++) {
                        char c=options[i].charAt(p);
                        if (c != ' ') break;
                    }
                } catch (Exception e){ continue; }
                proxy = options[i].substring(p);
                return proxy;
            }
        }
        return proxy;
    }
}
