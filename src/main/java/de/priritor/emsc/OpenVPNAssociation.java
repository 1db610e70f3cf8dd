package de.priritor.emsc;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * One local OpenVPN peer (address and port) talking UDP to the OpenVPNPort.
 * Each has a number that tags its datagrams in frames of type 24.
 */
public class OpenVPNAssociation {
    static final int EXPIRE_AFTER = 300000; // 5 minutes

    static final Map<Integer, OpenVPNAssociation> associations =
        new HashMap<Integer, OpenVPNAssociation>();
    static int last_id = 0;

    int id;
    InetAddress address;
    int port;
    long lastUsed;

    OpenVPNAssociation(InetAddress address, int port) {
        this.address = address;
        this.port = port;
        used();
        synchronized (associations) {
            id = ++last_id;
            associations.put(new Integer(id), this);
        }
    }

    void used() {
        lastUsed = System.currentTimeMillis();
    }

    /** the association of this peer, made if there is none yet */
    static OpenVPNAssociation lookup(InetAddress address, int port) {
        synchronized (associations) {
            for (OpenVPNAssociation a : associations.values()) {
                if (a.port == port && a.address.equals(address)) {
                    a.used();
                    return a;
                }
            }
        }
        return new OpenVPNAssociation(address, port);
    }

    static OpenVPNAssociation get(int id) {
        synchronized (associations) {
            return associations.get(new Integer(id));
        }
    }

    public static int numberOfAssociations() {
        synchronized (associations) {
            return associations.size();
        }
    }

    /** drops the associations idle for longer than EXPIRE_AFTER, or all of them */
    static void expire(long now, boolean all) {
        synchronized (associations) {
            OpenVPNAssociation[] aa = new OpenVPNAssociation[associations.size()];
            associations.values().toArray(aa);
            for (int i = 0; i < aa.length; i++) {
                if (all || now - aa[i].lastUsed >= EXPIRE_AFTER)
                    associations.remove(new Integer(aa[i].id));
            }
        }
    }
}
