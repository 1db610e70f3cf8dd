/*
 * Port access-control entries: each ACL holds a permit/deny decision, an IPv4 address with mask,
 * an inclusive port range and an optional protocol string. The static test methods walk an array
 * of entries in order, and the first entry matching both host and port decides. Entries whose
 * masked address is -1 are placeholders. They are matched against the static set of registered
 * server addresses, which addServerIP fills and removeServerIP empties, instead of by mask. Arrays
 * travel as text: packUp writes the visible entries tab-separated, and unpack parses them back
 * through the six-argument constructor. The dump methods render one entry for display.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ACL {
    /**
     * Shared by all instances and stays null until the first addServerIP call; test() consults it
     * only for SERVER placeholder entries.
     */
    static Set<Integer> server_ips; // IPv4 addresses as int
    static Set<byte[]> server_ips6; // IPv6 addresses as byte[16]

    public boolean hide;

    public boolean permit;
    public String addr;
    public String mask;
    public int startPort;
    public int endPort;
    public String proto;
    int inet_addr; // extracted-from addr
    int inet_mask; // extracted-from mask


    public ACL(boolean pd, int port) {
        this(pd,port,port);
    }
    public ACL(boolean pd, int sport, int eport) {
        this(pd,"0.0.0.0","0.0.0.0",sport,eport);
    }
    public ACL(boolean pd, String host, int port) {
        this(pd,host,port,port);
    }
    public ACL(boolean pd, String host, int sport, int eport) {
        this(pd,host,"255.255.255.255",sport,eport);
    }
    public ACL(boolean pd, String host, String msk, int sport, int eport) {
        this(pd,host,msk,sport,eport,null);
    }

    public ACL(boolean pd, String host, String msk, int sport, int eport, String prto) {
        permit = pd;
        addr = host;
        mask = msk;
        startPort = sport;
        endPort = eport;
        proto = prto;

        // Both addresses are kept as extracted ints so test() can compare them with plain bit
        // operations; the string forms in addr and mask are used only by packUp and the dump
        // methods.
        inet_addr = Misc.extractIP(host);
        inet_mask = Misc.extractIP(msk);

        // 10.0.0.0 /24 => 10.0.0.0 /255.255.255.0
        inet_addr = inet_addr & inet_mask;
    }


    /** add server IP to list of IPs that are interpreted as being local server
     */
    public static void addServerIP(String dotted) {
        if (server_ips == null) {
            server_ips = new HashSet<>();
            addServerIP("127.0.0.1"); // make sure 127.0.0.1 is there from begin on
        }

        int ihost = Misc.extractIP(dotted);
        synchronized(server_ips) {
            Integer I = new Integer(ihost);
            if (!server_ips.contains(I))
                server_ips.add(new Integer(ihost));
        }
    }

    public static void addServerIP6(String coloned) {
        // Same lazy setup as addServerIP, seeding ::1 first; an address for which extractIP6
        // returns null is dropped after the seed.
        if (server_ips6 == null) {
            server_ips6 = new HashSet<>();
            addServerIP6("::1"); // make sure ::1 is there from begin on
        }

        byte[] ihost = Misc.extractIP6(coloned);
        if (ihost == null)
            return;
        synchronized(server_ips6) {
            // byte[] is hashed by instance, so equal addresses may be added twice
            server_ips6.add(ihost);
        }
    }


    /** remove all server IPs that match dotted notation IP.
     */
    public static void removeServerIP(String dotted) {
        int ihost = Misc.extractIP(dotted);
        // An address that extracts to 0 is ignored, and nothing is done before any server address
        // has been added.
        if (ihost == 0)
            return;
        if (server_ips == null)
            return;
        synchronized(server_ips) {
            server_ips.remove(new Integer(ihost));
        }
    }
    public static void removeServerIP6(String coloned) {
        byte[] ihost = Misc.extractIP6(coloned);
        if (ihost == null) 
            return;
        if (server_ips6 == null)
            return;
        synchronized(server_ips6) {
            // collect matches first, then remove them outside the iteration
            ArrayList<byte[]> remove = new ArrayList<>();
            // HashSet.remove on a freshly parsed array would not find the stored arrays. So each
            // stored address is compared byte by byte over all 16 bytes, and every equal copy is
            // collected.
            for (Iterator i=server_ips6.iterator(); i.hasNext(); ) {
                byte[] jhost = (byte[])i.next();
                boolean match = true;
                for (int k=0; k<16; k++)
                    if (ihost[k] != jhost[k]) {
                        match = false;
                        break;
                    }
                if (match) {
                    remove.add(jhost);
                }
            }
            if (remove.size() > 0) {
                for (int k=0; k<remove.size(); k++) {
                    byte[] jhost = remove.get(k);
                    server_ips6.remove(jhost);
                }
            }
        }
    }


    public void setHide(boolean h) {
        hide = h;
    }

    public boolean test(String host, int port) {
        int ihost = Misc.extractIP(host);
        return test(ihost, port);
    }


    private boolean test(int ihost, int port) {
        // -1 (all bits set, the address that dump_addrmask shows as SERVER) marks the placeholder.
        // A host matches only when it is in server_ips and the port lies inside the inclusive
        // range.
        if (inet_addr == -1) {
            // "SERVER" replacement selected.
            //
            if (port >= startPort && port <= endPort) {
                Integer I = new Integer(ihost);
                // If no server address was ever added, server_ips is null and synchronizing on it
                // throws NullPointerException; the catch turns that into no match.
                try {
                    synchronized(server_ips) {
                        if (server_ips.contains(I))
                            return true;
                    }
                } catch (NullPointerException e) {}
            }

        } else {
            // normal, default ACL like
            //
            if (((ihost & inet_mask) == (inet_addr &inet_mask) )
                && port >= startPort && port <= endPort)
                return true;
        }
        return false;
    }

    // return if host is allowed port-access
    // returns true if acl denotes access allowed
    // if no acl exists, simply always allow access
    public static boolean test(ACL[] acl, String host, int port) {
        int ihost = Misc.extractIP(host);

        if (acl == null)
            return true;

        // Order matters: the first entry matching host and port returns its permit flag and later
        // entries are never looked at, so a specific deny must come before a broader permit. An
        // empty array falls through to deny.
        for (int i=0; i<acl.length; i++) {

            if (acl[i].test(ihost, port)) {
                return acl[i].permit;
            }
        }

        // if no match, deny
        return false;
    }

    /**
     * Same first-match walk as test(). It returns the matching entry's proto when the entry
     * permits and names one; otherwise it returns the literal "permit" or "deny". A null array
     * gives "permit".
     */
    public static String testProto(ACL[] acl, String host, int port) {
        int ihost = Misc.extractIP(host);

        if (acl == null)
            return "permit";

        for (int i=0; i<acl.length; i++) {

            if (acl[i].test(ihost, port)) {
                if (acl[i].permit) {
                    if (acl[i].proto == null)
                        return "permit";
                    return acl[i].proto;
                }
                return "deny";
            }
        }

        // if no match, deny
        return "deny";
    }

    /**
     * Hidden entries are left out. If none remain, or acl is null, the result is an empty array,
     * which unpack turns back into null, the value test() treats as allow-all.
     */
    public static byte[] packUp(ACL[] acl) {
        if (acl == null)
            return new byte[0];
        String s = null;
        for (int i=0; i<acl.length; i++) {
            if (acl[i].hide)
                continue;
            if (s != null) {
                s = s +"\t"+ acl[i].packUp();
            } else {
                s = acl[i].packUp();
            }
        }

        byte[] result = null;
        if (s == null)
            return new byte[0];
        // Encoded with the platform default charset, which unpack also uses when it builds strings
        // from the bytes.
        result = s.getBytes();
        return result;
    }

    /**
     * Fields are written in the order unpackEntry reads them: permit or deny, addr, mask, start
     * port, end port, then proto if set. The hide flag is not written.
     */
    private String packUp() {
        String x = (permit ? "permit" : "deny") + " " +
            addr + " " + mask + " " + 
            startPort + " " + endPort;
        if (proto != null)
            x=x+ " "+proto;
        return x;
    }

    /**
     * Returns null for text with fewer than five space-separated fields. Any first word other than
     * permit (ignoring case) means deny, and proto is taken only with exactly six fields.
     * Non-numeric ports make Integer.parseInt throw NumberFormatException.
     */
    private static ACL unpackEntry(String aclentry) {
        String[] x = Misc.StringSplit(aclentry, ' ');
        if (x.length < 5)
            return null;
        boolean pd = false;
        if (x[0].equalsIgnoreCase("permit"))
            pd = true;
        int sport = Integer.parseInt(x[3]);
        int eport = Integer.parseInt(x[4]);
        String proto = null;
        if (x.length == 6)
            proto = x[5];
        return new ACL(pd,x[1],x[2],sport,eport,proto);
    }

    /**
     * Example: two entries joined by one tab count one tab, so the array gets two slots, filled in
     * order by the second loop. An entry that unpackEntry rejects stays a null element, and a
     * trailing tab leaves the last slot null.
     */
    public static ACL[] unpack(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        // count tabs
        int tabs = 0;
        int pos = 0;
        while (pos < bytes.length) {
            if (bytes[pos++] == '\t')
                tabs++;
        }
        // new acl[]
        ACL[] acl = new ACL[tabs+1];

        pos = 0;
        int aindex = 0;
        while (pos < bytes.length) {
            // find next tab
            int tab;
            // Scans to the next tab or to the end of the data; after the last entry, pos = tab+1
            // passes the length and the loop ends.
            for (tab=pos; tab<bytes.length && bytes[tab] != '\t'; tab++)
                ;
            String aclentry = null;
            aclentry = new String(bytes, pos, tab-pos);
            acl[aindex++] = unpackEntry(aclentry);
            pos = tab+1; // skip tab
        }

        return acl;
    }

    public String dump() {
        String out;
        out = dump_permitdeny();
        out += " "+dump_addrmask();
        out += " "+dump_ports();
        if (proto!=null)
            out += " "+proto;
        return out;
    }

    /**
     * A trailing ! marks an entry that packUp leaves out.
     */
    public String dump_permitdeny() {
        String pd;
        pd = permit ? "permit" : "deny";
        if (hide) pd += "!";
        return pd;
    }

    public String dump_addrmask() {
        String out;
        if (mask.equals("0.0.0.0")) {
            out = "any";
        } else {
            out = addr;

            if (out.equals("255.255.255.255"))
                out="SERVER";

            if (!mask.equals("255.255.255.255"))
                out+="/"+mask;
        }
        return out;
    }

    /**
     * The full range 0-65535 prints as all. Otherwise the output is a leading space and the start
     * port, plus -end when it differs: 25-25 gives " 25" and 1000-2000 gives " 1000-2000".
     */
    public String dump_ports() {
        String out;
        out = "all";
        if (startPort != 0 || endPort != 65535) {
            out = " "+startPort;
            if (endPort != startPort)
                out += "-"+endPort;
        }
        return out;
    }

}
