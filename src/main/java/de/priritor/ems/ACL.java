/*
 * Holds access rules, each a permit or deny with an address and mask, an inclusive port range and
 * an optional protocol name. The static tests walk an ACL array in order and the first rule
 * matching host and port decides; a null array permits everything and no match denies. A rule
 * whose masked address is -1 matches only hosts in the static server_ips set, kept by addServerIP
 * and removeServerIP. packUp and unpack turn an array into tab-separated text and back, and dump
 * renders one rule for display.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ACL
{
    static final Set<Integer>	    server_ips	= new HashSet<>();
    static final Set<byte[]>	    server_ips6;
    public boolean			    permit, hide;
    public String			    addr, mask, proto;
    public int				    startPort, endPort;
    int					    inet_addr, inet_mask;

    /**
     * server_ips6 must be assigned before addServerIP6 runs; server_ips is already set by its
     * initializer.
     */
    static
    {
	addServerIP("127.0.0.1");
	server_ips6 = new HashSet<>();
	addServerIP6("::1");
    }

    public ACL(boolean pd, int port)
    {
	this(pd, port, port);
    }

    public ACL(boolean pd, int sport, int eport)
    {
	this(pd, "0.0.0.0", "0.0.0.0", sport, eport);
    }

    public ACL(boolean pd, String host, int port)
    {
	this(pd, host, port, port);
    }

    public ACL(boolean pd, String host, int sport, int eport)
    {
	this(pd, host, "255.255.255.255", sport, eport);
    }

    public ACL(boolean pd, String host, String msk, int sport, int eport)
    {
	this(pd, host, msk, sport, eport, null);
    }

    public ACL(boolean pd, String host, String msk, int sport, int eport, String prto)
    {
	permit = pd;
	addr = host;
	mask = msk;
	startPort = sport;
	endPort = eport;
	proto = prto;

	inet_addr = Misc.extractIP(host);
	inet_mask = Misc.extractIP(msk);

	inet_addr &= inet_mask;
    }

    public static void addServerIP(String dotted)
    {
	int ihost = Misc.extractIP(dotted);

	synchronized (server_ips)
	{
	    Integer I = ihost;
	    if (server_ips.contains(I))
		return;

	    server_ips.add(ihost);
	}
    }

    public static void addServerIP6(String coloned)
    {
	byte[] ihost = Misc.extractIP6(coloned);

	if (ihost == null)
	    return;

	synchronized (server_ips6)
	{
	    server_ips6.add(ihost);
	}
    }

    public static void removeServerIP(String dotted)
    {
	// A result of 0 is ignored.
	int ihost = Misc.extractIP(dotted);

	if (ihost == 0)
	    return;

	if (server_ips == null)
	    return;

	synchronized (server_ips)
	{
	    server_ips.remove(ihost);
	}

    }

    public static void removeServerIP6(String coloned)
    {
	byte[] ihost = Misc.extractIP6(coloned);

	if (ihost == null)
	    return;

	if (server_ips6 == null)
	    return;

	// Arrays in a HashSet compare by identity, so matches are found by comparing all 16 bytes and
	// then removed by reference after the iteration.
	synchronized (server_ips6)
	{
	    Iterator<byte[]> i = server_ips6.iterator();
	    ArrayList<byte[]> remove = new ArrayList<byte[]>();

	    while (i.hasNext())
	    {
		byte[] jhost = i.next();

		boolean match = true;

		for (int k = 0; k < 16; k++)
		{
		    if (ihost[k] != jhost[k])
		    {
			match = false;
			break;
		    }
		}

		if (match)
		    remove.add(jhost);
	    }

	    if (remove.size() > 0)
		for (byte[] jhost : remove)
		{
		    server_ips6.remove(jhost);
		}
	}
    }

    public void setHide(boolean h)
    {
	hide = h;
    }

    public boolean test(String host, int port)
    {
	int ihost = Misc.extractIP(host);
	return test(ihost, port);
    }

    private boolean test(int ihost, int port)
    {
	// A masked address of -1 (all bits set) makes the rule match only hosts listed in server_ips,
	// within the port range; dump_addrmask prints such an address as SERVER.
	if (inet_addr == -1)
	{
	    if ((port >= startPort) && (port <= endPort))
	    {
		Integer I = new Integer(ihost);

		try
		{
		    synchronized (server_ips)
		    {
			if (server_ips.contains(I))
			    return true;
		    }
		}
		catch (NullPointerException e)
		{
		}

		return false;
	    }

	    return false;
	}

	// else

	if (((ihost & inet_mask) == (inet_addr & inet_mask)) && (port >= startPort)
		&& (port <= endPort))
	{
	    return true;
	}
	return false;
    }

    public static boolean test(ACL[] acl, String host, int port)
    {
	int ihost = Misc.extractIP(host);

	if (acl == null)
	    return true;

	for (int i = 0; i < acl.length; i++)
	{
	    // Rules carrying a protocol are skipped here, so only protocol-less rules can decide.
	    if (acl[i].test(ihost, port) && acl[i].proto == null)
	    {
		return acl[i].permit;
	    }
	}

	return false;
    }

    /**
     * Returns "permit", the protocol name of the first matching permit rule, or "deny".
     */
    public static String testProto(ACL[] acl, String host, int port)
    {
	int ihost = Misc.extractIP(host);

	if (acl == null)
	    return "permit";

	for (int i = 0; i < acl.length; i++)
	{
	    if (acl[i].test(ihost, port))
	    {
		if (acl[i].permit)
		{
		    if (acl[i].proto == null)
			return "permit";
		    else
			return acl[i].proto;
		}
		else
		    return "deny";
	    }
	}

	return "deny";
    }

    public static boolean test(ACL[] acl, String host, int port, String proto)
    {
	if (acl == null)
	    return true;

	int ihost = Misc.extractIP(host);

	for (int i = 0; i < acl.length; i++)
	{
	    // A rule with a protocol decides only when proto equals it ignoring case; otherwise the
	    // search goes on. proto must not be null once such a rule matches.
	    if (acl[i].test(ihost, port))
	    {
		if (acl[i].permit)
		{
		    if (acl[i].proto == null)
			return true;

		    if (proto.equalsIgnoreCase(acl[i].proto))
			return true;
		}
		else
		{
		    if (acl[i].proto == null)
			return false;

		    if (proto.equalsIgnoreCase(acl[i].proto))
			return false;
		}
	    }
	}

	return false;
    }

    /**
     * Hidden rules are left out, and with none left the result is empty; getBytes uses the
     * platform default charset.
     */
    public static byte[] packUp(ACL[] acl)
    {
	if (acl == null)
	    return new byte[0];

	String s = null;

	for (int i = 0; i < acl.length; i++)
	{
	    if (!acl[i].hide)
	    {
		if (s != null)
		    s = s + "\t" + acl[i].packUp();
		else
		    s = acl[i].packUp();
	    }
	}

	byte[] result = null;

	if (s == null)
	    return new byte[0];

	result = s.getBytes();

	return result;
    }

    private String packUp()
    {
	String x = (permit ? "permit" : "deny") + " " + addr + " " + mask + " " + startPort + " " + endPort;

	if (proto != null)
	    x += " " + proto;

	return x;
    }

    /**
     * Expects "permit|deny addr mask startPort endPort [proto]"; fewer than five fields gives
     * null, any first word other than "permit" means deny, and non-numeric ports throw
     * NumberFormatException. The hide flag is not restored.
     */
    private static ACL unpackEntry(String aclentry)
    {
	String[] x = Misc.StringSplit(aclentry, ' ');

	if (x.length < 5)
	{
	    return null;
	}

	boolean pd = false;

	if (x[0].equalsIgnoreCase("permit"))
	    pd = true;

	int sport = Integer.parseInt(x[3]);
	int eport = Integer.parseInt(x[4]);

	String proto = null;

	if (x.length == 6)
	    proto = x[5];

	return new ACL(pd, x[1], x[2], sport, eport, proto);
    }

    public static ACL[] unpack(byte[] bytes)
    {
	if (bytes == null || bytes.length == 0)
	    return null;

	int tabs = 0;
	int pos = 0;

	while (pos < bytes.length)
	{
	    if (bytes[pos++] == '\t')
		tabs++;
	}

	ACL[] acl = new ACL[tabs + 1];

	pos = 0;
	int aindex = 0;
	int tab;

	for (; pos < bytes.length;)
	{
	    tab = pos;

	    while (tab < bytes.length && bytes[tab] != '\t')
		tab++;

	    String aclentry = null;

	    // copy it into aclentry: take the danger of multibyte charcters into consideration

	    aclentry = new String(bytes, pos, tab - pos);

	    acl[aindex++] = unpackEntry(aclentry);

	    pos = tab + 1;
	}

	return acl;
    }

    public String dump()
    {
	String out = dump_permitdeny();
	out += " " + dump_addrmask();
	out += " " + dump_ports();
	if (proto != null)
	    out += " " + proto;
	return out;
    }

    /**
     * Hidden rules get a trailing "!".
     */
    public String dump_permitdeny()
    {
	String pd = permit ? "permit" : "deny";
	if (hide)
	    pd += "!";
	return pd;
    }

    public String dump_addrmask()
    {
	String out;
	if (mask.equals("0.0.0.0"))
	{
	    out = "any";
	}
	else
	{
	    out = addr;
	    if (out.equals("255.255.255.255"))
		out = "SERVER";
	    if (!mask.equals("255.255.255.255"))
		out += "/" + mask;
	}
	return out;
    }

    /**
     * The full range 0 to 65535 prints "all"; a single port prints once.
     */
    public String dump_ports()
    {
	String out = "all";
	if (startPort != 0 || endPort != 65535)
	{
	    out = " " + startPort;
	    if (endPort != startPort)
		out += "-" + endPort;
	}
	return out;
    }

}
