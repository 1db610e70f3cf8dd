package de.priritor.emsc;

import de.priritor.Base64;
import de.priritor.RC4;
import de.priritor.WebConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This search asks a web search engine for pages that carry server
 * addresses. The search term is the seed in base 36; on the result pages
 * each occurrence of the pattern is followed by a Base64 token, which is
 * RC4-masked with the seed (in decimal) as key. Unmasked, a token is an
 * address entry, possibly several separated by ';'.
 *
 * The result pages are fetched in parallel; start() returns when all
 * are done.
 *
 * Config key "searchengine": host or host:port of the search engine
 * (default SEARCHENGINE:80), so a run can point it at a server of its own.
 */
public class BingSearchParallel {
    static final String SEARCHENGINE = "www.searchengine.example";
    static final int SEARCHENGINEPORT = 80;
    static final int TIMEOUT = 10000;
    /** result pages asked for at once */
    static final int PAGES = 3;
    static final int RESULTS_PER_PAGE = 10;

    EMS ems;
    Config config;
    long seed;
    SearchStatus status;
    String type, pattern;
    ArrayList<String> servers = new ArrayList<>(1);
    int pages_done;

    public BingSearchParallel(EMS ems, Config config, long seed,
            SearchStatus status, String type, String pattern) {
        this.ems = ems;
        this.config = config;
        this.seed = seed;
        this.status = status;
        this.type = type;
        this.pattern = pattern;
    }

    public void start() {
        if (status != null) {
            status.SearchStatus_text_minor(ems.xl.get("SS_SearchingFor",
                    ems.xl.get(type)));
            status.SearchStatus_done_minor(0);
        }
        Thread[] t = new Thread[PAGES];
        for (int i = 0; i < PAGES; i++) {
            final int first = 1 + i * RESULTS_PER_PAGE;
            t[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        askSearchEngine(first);
                    } catch (Exception e) {
                        ems.barf("BingSearchParallel", e);
                    }
                    pageDone();
                }
            });
            t[i].setName("BingSearchParallel " + type + " " + first);
            t[i].start();
        }
        for (int i = 0; i < PAGES; i++) {
            try {
                t[i].join();
            } catch (InterruptedException e) {
                break;
            }
        }
        if (status != null) {
            status.SearchStatus_text_minor(ems.xl.get("Done"));
            status.SearchStatus_done_minor(100);
        }
    }

    public String[] getResults() {
        synchronized (servers) {
            if (servers.isEmpty()) return null;
            String[] s = new String[servers.size()];
            servers.toArray(s);
            return s;
        }
    }

    synchronized void pageDone() {
        pages_done++;
        if (status != null)
            status.SearchStatus_done_minor(100 * pages_done / PAGES);
    }

    void askSearchEngine(int first) throws Exception {
        String host = SEARCHENGINE;
        int port = SEARCHENGINEPORT;
        String se = config.getString("searchengine");
        if (se != null) {
            int p = se.lastIndexOf(':');
            if (p > 0) {
                host = se.substring(0, p);
                port = Integer.parseInt(se.substring(p + 1));
            } else host = se;
        }

        WebConnection wc = new WebConnection(ems.log, ems.dump);
        if (config.getString("proxyhost") != null
                && config.getInt("proxyport") != 0) {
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

        String uri = "/search?q=" + URLEncoder.encode(Long.toString(seed, 36), "UTF-8")
            + "&first=" + first;
        ems.log.debug("GET: " + uri);

        wc.fool_pix(config.getBoolean("fool_pix"));
        wc.setProtocol("http");
        wc.setTarget(host, port);
        wc.setURI(uri);
        wc.setMethod("GET");
        wc.setHTTP10();
        Map<String, Object> headers = new HashMap<>();
        headers.put("Connection", "close");
        wc.setHeaders(headers);
        String[] ah = config.headers;
        if (ah != null)
            wc.setAdditionalHeaders(ah);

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
        InputStream is = wc.getInputStream();
        if (is == null) return;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        try {
            while ((n = is.read(b)) >= 0)
                bo.write(b, 0, n);
        } finally {
            wc.getSocket().close();
        }
        parse(bo.toString("UTF-8"));
    }

    /** finds the tokens that follow the pattern and adds what they unmask to */
    void parse(String page) {
        int pos = 0;
        while ((pos = page.indexOf(pattern, pos)) >= 0) {
            pos += pattern.length();
            while (pos < page.length() && page.charAt(pos) == ' ') pos++;
            int end = pos;
            while (end < page.length() && isBase64(page.charAt(end))) end++;
            if (end == pos) continue;
            String addr = unmask(page.substring(pos, end));
            if (addr != null) {
                synchronized (servers) {
                    if (!servers.contains(addr)) servers.add(addr);
                }
            }
            pos = end;
        }
    }

    static boolean isBase64(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
            || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=';
    }

    /** null unless the token unmasks to printable text without blanks */
    String unmask(String token) {
        byte[] cr;
        try {
            cr = Base64.base64ToByteArray(token);
        } catch (Exception e) {
            return null;
        }
        if (cr == null || cr.length == 0) return null;
        new RC4(Long.toString(seed)).RC4(cr);
        for (int i = 0; i < cr.length; i++) {
            if (cr[i] <= ' ' || cr[i] > '~' || cr[i] == '<' || cr[i] == '>' || cr[i] == '"')
                return null;
        }
        try {
            return new String(cr, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
