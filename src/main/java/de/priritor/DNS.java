/*
 * Looks up DNS records through the JNDI DNS provider and caches the joined answer per record type
 * and name. instance() returns the shared lookup object, whose context is used under its own lock,
 * while the cache is static and shared by all instances.
 */
package de.priritor;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class DNS {
    static DNS dns;
    static Hashtable<String, String> cache;
    /** name server (host or host:port) asked instead of the system's, or null */
    public static String server;
    DirContext ictx;

    public DNS() {
        if (cache == null) cache = new Hashtable<String, String>();
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        try {
            ictx = new InitialDirContext(env);
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    public static DNS instance() {
        if (dns == null) {
            dns = new DNS();
        }
        return dns;
    }

    public String lookupRecord(String name, String attribute) {
        if (server != null) name = "dns://" + server + "/" + name;
        String key = attribute + ";" + name;
        String reply;
        Attributes attrs = null;
        synchronized (cache) {
            reply = cache.get(key);
            if (reply != null) return reply;
        }
        try {
            synchronized (ictx) {
                attrs = ictx.getAttributes(name, new String[]{attribute});
            }
        } catch (NamingException e) {
            // Failed lookups return null and are not cached, so they are tried again next time.
            return null;
        }
        Attribute attr = attrs.get(attribute);
        if (attr == null) return null;
        int l = attr.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l; i++) {
            try {
                Object o = attr.get(i);
                // Several values come back joined by ';'; a value that cannot be read is skipped.
                if (sb.length() > 0) sb.append(';');
                sb.append(o.toString());
            } catch (NamingException e1) {
            }
        }
        reply = sb.toString();
        synchronized (cache) {
            cache.put(key, reply);
        }
        return reply;
    }


}
