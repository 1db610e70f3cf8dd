package de.priritor.emsc;

import de.priritor.Misc;

/**
 * A port at the server side whose connections are passed on to
 * localhost:localport here.
 * Config line: {@code portaccept <remoteport>:<localhost>:<localport>};
 * an empty host means this machine.
 */
public class PortAccept {
    public int remoteport;
    public String localhost = "";
    public int localport;

    public PortAccept() {
    }

    public PortAccept(String s) {
        s = s.trim();
        int i = s.indexOf(':');
        int j = s.lastIndexOf(':');
        remoteport = Misc.extractInt(s);
        if (i < j) localhost = s.substring(i + 1, j);
        if (j >= 0) localport = Misc.extractInt(s, j + 1);
    }

    public PortAccept(int remoteport, String localhost, int localport) {
        this.remoteport = remoteport;
        this.localhost = localhost;
        this.localport = localport;
    }

    public String toString() {
        return remoteport + ":" + (localhost == null ? "" : localhost) + ":" + localport;
    }
}
