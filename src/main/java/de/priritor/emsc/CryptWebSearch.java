/*
 * Fetches a server address list from a web page over HTTP, directly or through a configured proxy,
 * and decodes each address with RC4. The whole fetch runs inside the constructor, so getResults()
 * only reports what was collected. The RC4 key is the X-Key reply header followed by a fixed
 * string. For the IPv4 URI each entry is a dotted quad whose four bytes are transformed; for URI6
 * each entry is Base64 bytes, transformed and read as UTF-8. Progress and HTTP errors go to the
 * optional SearchStatus.
 */
package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.Misc;
import de.priritor.RC4;
import de.priritor.WebConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This search fetches the server list from a web page.
 *   We look up a key in a header and use this for decrypting the received
 *   server addresses.
 */

public class CryptWebSearch {
    static final boolean DEBUG = true;
    
    static final String PAGESERVER = "www.pageserver.example";
    static final int PAGESERVERPORT = 80;
    static final int TIMEOUT = 10000;
    static final String URI = "/freedom-servers-19283746.cgi";
    static final String URI6 = "/freedom-servers-04071776.cgi";
    static final String key2 = "KEY2_PLACEHOLDER";
    
    EMS ems;
    Config config;
    ArrayList<String> servers;
    SearchStatus status;
    String problem = null;
    String type, uri;
    /**
     * Set when a tweaks value other than "none" is configured; no request is made, and
     * getResults() returns an empty array instead of null.
     */
    boolean dontrun;
    
    /**
     * sets up the IPv4 search
     */
    public CryptWebSearch(EMS ems, Config config, SearchStatus status) {
        this(ems, config, status, URI, "SS_DirectServers");
    }
    
    /**
     * Entries are only decoded when uri is one of the URI or URI6 constants, because the reader
     * picks the decoder by reference identity; any other uri collects no servers.
     */
    public CryptWebSearch(EMS ems, Config config, SearchStatus status, 
            String uri, String type) {
        this.ems = ems;
        this.config = config;
        this.status = status;
        this.uri = uri;
        this.type = type;
        
        servers = new ArrayList<>(1);
        
        // "none" is the tweaks chooser's value for no tweaks
        if (config.getString("tweaks") != null && !"none".equals(config.getString("tweaks"))) {
            dontrun = true;
            return;
        }
        
        askWebPageAboutServers();
    } /* CryptWebSearch */
    
    /**
     * Returns an empty array when skipped, null when the fetch ran but gathered nothing, and
     * otherwise the collected addresses.
     */
    public String[] getResults() {
        if (dontrun)
            return new String[0];
        
        if (servers.isEmpty()) return null;
        
        String[] s = new String[servers.size()];
        servers.toArray(s);
        
        return s;
    } /* getResults() */
    
    /**
     * Null unless reading the reply body threw; request and HTTP failures leave it unset.
     */
    public String getProblem() {
        return problem;
    }
    
    // the URI is used as is, with or without proxy
    String makeSearchCmd(boolean useproxy, String url) {
        String cmd = url;
        
        ems.log.debug("GET: " + cmd);
        return cmd;
    } /* makeSearchCmd() */
    
    void askWebPageAboutServers() {
        String url = uri;
        
        WebConnection wc = new WebConnection(ems.log, ems.dump);

        if (status != null) {
            status.SearchStatus_text_minor(ems.xl.get("SS_SearchingFor",
                    ems.xl.get(type)));
            status.SearchStatus_done_minor(0);
        }
        
        boolean useproxy = false;
        String host = PAGESERVER;
        int port = PAGESERVERPORT;
        // "pageserver" setting: host or host:port of the page server
        String ps = config.getString("pageserver");
        // lastIndexOf takes the last colon, so "host:8080" gives host and 8080. A colon at
        // position 0 keeps the whole string as the host. A non-numeric port throws out of the
        // constructor.
        if (ps != null) {
            int p = ps.lastIndexOf(':');
            if (p > 0) {
                host = ps.substring(0, p);
                port = Integer.parseInt(ps.substring(p + 1));
            } else host = ps;
        }
        
        // action depending on proxy
        if (config.getString("proxyhost") != null
                && config.getInt("proxyport") != 0) {
            useproxy = true;
            wc.setProxy(config.getString("proxyhost"),
                    config.getInt("proxyport"));
            if (config.getString("proxyuser") != null
                    && config.getString("proxypass") != null)
                wc.setProxyAuth(config.getString("proxyuser"),
                        config.getString("proxypass"),
                        config.getString("proxydomain"),
                        config.getString("proxyauth"));
        }
        
        if (config.getString("useragent") != null)
            wc.setUserAgent(config.getString("useragent"));
        
        String search;
        search = makeSearchCmd(useproxy, url);
        
        wc.fool_pix(config.getBoolean("fool_pix"));
        wc.setProtocol("http");
        wc.setTarget(host, port);
        wc.setURI(search);
        wc.setMethod("GET");
        // HTTP/1.0 with Connection: close, so the body is read until the server closes and
        // readLine() returns null.
        wc.setHTTP10();
        Map<String, Object> headers = new HashMap<>();
        headers.put("Connection", "close");
        wc.setHeaders(headers);
        
        String[] ah = ems.config.headers;
        if (ah != null)
            wc.setAdditionalHeaders(ah);
        
        if (status != null)
            status.SearchStatus_text_minor(ems.xl.get("SS_RequestingHintPage"));
        
        // A failed request returns silently, leaving servers empty and problem null.
        try {
            wc.request(TIMEOUT);
        } catch (Exception e) {
            return;
        }
        
        int ec = wc.errcode();
        if (ec / 100 != 2) {
            if (status != null)
                status.SearchStatus_text_minor(ems.xl.get("SS_ReceivedAnError",
                        new Integer(ec), wc.errtext()));
            return;
        }
        
        if (status != null) {
            status.SearchStatus_done_minor(50);
            status.SearchStatus_text_minor(ems.xl.get("SS_ParsingHintPage"));
        }
        
        String key1 = wc.getReplyHeader("X-Key");
        if (key1 == null) {
            if (status != null)
                status.SearchStatus_text_minor(ems.xl.get("SS_ReceivedMalformedReply"));
            return;
        }
        String key = key1 + key2;
        
        // One instance is applied to every entry in reading order. If it keeps stream state,
        // entries must be decoded in exactly this sequence.
        RC4 rc4 = new RC4(key);
        
        try {
            Socket s = wc.getSocket();
            
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    s.getInputStream()));
            
            String line;
            while ((line = in.readLine()) != null) {
                int rpos;
                // Cuts the line at its first carriage return (13) before it is split on
                // whitespace.
                if ((rpos = line.indexOf(13)) >= 0)
                    line = line.substring(0, rpos);
                String[] se = Misc.StringSplitWhitespace(line);
                
                for (int i = 0; i < se.length; i++) {
                    String false_ip;
                    String correct_ip;
                    false_ip = se[i];
                    correct_ip = null;
                    if (url == URI)
                        correct_ip = mangle_ip(rc4, false_ip);
                    else if (url == URI6)
                        correct_ip = mangle_ip6(rc4, false_ip);
                    if (correct_ip != null) {
                        servers.add(correct_ip);
                    }
                }
            }
            
            s.close();
        } catch (IOException e) {
            problem = "I/O error";
        } catch (Exception e) {
            problem = "see stack trace";
            e.printStackTrace();
        }
        
        if (status != null) {
            status.SearchStatus_text_minor(ems.xl.get("Done"));
            status.SearchStatus_done_minor(100);
        }
        
    } /* askWebPageAboutServers () */
    
    /**
     * Exactly four dot-separated parts are required, otherwise the result is null. Each part is
     * cast to a byte, so 300 becomes 44. After the transform, each byte is masked with 255 to
     * print as 0..255.
     */
    public static String mangle_ip(RC4 rc4, String false_ip) {
        String[] ips;
        
        ips = Misc.StringSplit(false_ip, '.');
        
        if (ips.length != 4) return null;
        
        byte[] ip = new byte[4];
        
        for (int i = 0; i < 4; i++)
            ip[i] = (byte) Misc.extractInt(ips[i]);
        
        rc4.RC4(ip);
        
        for (int i = 0; i < 4; i++)
            ips[i] = "" + (ip[i] & 255);
        
        String correct_ip = ips[0] + '.' + ips[1] + '.' + ips[2] + '.'
                + ips[3];
        return correct_ip;
    } /* mangle_ip() */
    
    /**
     * Decodes Base64 into bytes, transforms them in place and reads them as UTF-8; null is
     * returned only if that charset is reported unsupported.
     */
    public static String mangle_ip6(RC4 rc4, String false_ip) {
        byte[] cr = Base64.base64ToByteArray(false_ip);
    
        rc4.RC4(cr);
        
        String correct_ip = null;
        try {
            correct_ip = new String(cr, 0, cr.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        return correct_ip;
    } /* mangle_ip6() */

    
} /* CryptWebSearch */
