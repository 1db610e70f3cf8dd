package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;
import de.priritor.ems.Profile;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The local OpenVPN port in UDP mode. Datagrams from the local OpenVPN
 * go to the server in frames of type 24 as "id;payload", id being the
 * number of the sender's OpenVPNAssociation; frames coming back are
 * sent to the association they name.
 */
public class OpenVPNPort {
    static final int FRAME_OPENVPN = 24;

    /** the port in use; frames and timers are static */
    static volatile OpenVPNPort current;

    EMS ems;
    Connection c;
    int port;
    Log log;
    DatagramSocket ds;
    Thread t;
    volatile boolean stop;

    public OpenVPNPort(EMS ems, Connection c, int port) {
        this.ems = ems;
        this.c = c;
        this.port = port;
        log = c.getLog();
        try {
            ds = new DatagramSocket(port);
        } catch (SocketException e) {
            if (log != null)
                log.error("could not bind to local UDP port " + port);
            return;
        }
        current = this;
        t = new Thread(new Runnable() {
            public void run() {
                try {
                    listenOnSocket();
                } catch (Exception e) {
                    OpenVPNPort.this.ems.barf("OpenVPNPort", e);
                }
            }
        });
        t.setName("OpenVPNPort " + port);
        t.start();
    }

    void listenOnSocket() {
        byte[] data = new byte[2048];
        DatagramPacket dp = new DatagramPacket(data, data.length);
        while (!stop) {
            try {
                ds.receive(dp);
            } catch (Exception e) {
                if (!stop && log != null)
                    log.error("OpenVPN UDP port " + port + ": " + e.getMessage());
                return;
            }
            if (!permitted(dp)) continue;
            OpenVPNAssociation a = OpenVPNAssociation.lookup(dp.getAddress(), dp.getPort());
            byte[] hdr = null;
            try {
                hdr = (a.id + ";").getBytes("US-ASCII");
            } catch (UnsupportedEncodingException ue) {}
            byte[] b = new byte[hdr.length + dp.getLength()];
            System.arraycopy(hdr, 0, b, 0, hdr.length);
            System.arraycopy(dp.getData(), dp.getOffset(), b, hdr.length, dp.getLength());
            c.sendFrame(Frame.getInstance(FRAME_OPENVPN, b));
        }
    }

    /** as for the TCP ports: others than this machine only when relaying is on and permitted */
    boolean permitted(DatagramPacket dp) {
        Config config = (Config) c.getConfig();
        Profile p = c.getProfile();
        if (config != null && config.relay && p != null && p.relay_permitted)
            return true;
        String addr = dp.getAddress().getHostAddress();
        if (dp.getAddress().isLoopbackAddress() || c.isLocalIPAddress(addr))
            return true;
        if (log != null)
            log.notice("denying OpenVPN datagram from " + addr
                + ", relaying not enabled or permitted");
        return false;
    }

    public static void receiveFrame(Frame f) {
        OpenVPNPort p = current;
        if (p == null || f.getType() != FRAME_OPENVPN) return;
        byte[] data = f.getDataBuffer();
        int length = f.getDataLength();
        if (data == null) return;
        int i, id = 0;
        for (i = 0; i < length && data[i] != ';'; i++) {
            if (data[i] < '0' || data[i] > '9') return;
            id = id * 10 + (data[i] - '0');
        }
        if (i == 0 || i >= length) return;
        OpenVPNAssociation a = OpenVPNAssociation.get(id);
        if (a == null) return;
        a.used();
        try {
            p.ds.send(new DatagramPacket(data, i + 1, length - i - 1, a.address, a.port));
        } catch (Exception e) {
            if (p.log != null)
                p.log.debug("could not send OpenVPN datagram: " + e.getMessage());
        }
    }

    public static void periodic(long now) {
        OpenVPNAssociation.expire(now, false);
    }

    public void stop() {
        stop = true;
        if (current == this) {
            current = null;
            OpenVPNAssociation.expire(0, true);
        }
        if (ds != null) ds.close();
    }
}
