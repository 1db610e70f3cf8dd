package de.priritor.emsc;

import de.priritor.Misc;

/**
 * A local TCP port forwarded to remotehost:remoteport at the other side.
 * Config line: {@code portforward <localport>:<remotehost>:<remoteport>};
 * the host may be empty (the server itself) or hold colons (IPv6).
 */
public class PortForward {
    public int localport;
    public String remotehost = "";
    public int remoteport;

    public PortForward() {
    }

    public PortForward(String s) {
        s = s.trim();
        int i = s.indexOf(':');
        int j = s.lastIndexOf(':');
        localport = Misc.extractInt(s);
        if (i < j) remotehost = s.substring(i + 1, j);
        if (j >= 0) remoteport = Misc.extractInt(s, j + 1);
    }

    public PortForward(int localport, String remotehost, int remoteport) {
        this.localport = localport;
        this.remotehost = remotehost;
        this.remoteport = remoteport;
    }

    public String toString() {
        return localport + ":" + (remotehost == null ? "" : remotehost) + ":" + remoteport;
    }
}
