/*
 * Relays UDP datagrams between a framed Connection and local UDP services. Each distinct key seen
 * in a FRAME_UDP_MAPPED frame gets one mapper, stored in the static mappers table, with its own
 * ephemeral DatagramSocket. The static receiveFrame parses the key and creates a mapper on first
 * use, which is allowed only when a configured PortAccept entry matches the key's port. It then
 * sends the payload to that entry's local host and port. A listener thread on the socket wraps
 * every reply as "key;payload" and sends it back over the Connection, and mappers idle longer than
 * EXPIRE_AFTER are stopped only when periodic() runs.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class UDPMapper {
    Connection c;
    String key;
    DatagramSocket ds;
    String target_host;
    int target_port;
    InetAddress ia;
    Thread t;
    /**
     * Refreshed on creation and after each datagram sent to the target; replies forwarded back to
     * the Connection do not refresh it, so expiry depends only on traffic arriving from the
     * Connection side.
     */
    long lastUsed;
    /**
     * Volatile because stop() is called from other threads while the listener thread polls this
     * flag.
     */
    volatile boolean stop;
    /**
     * Shared by all connections, created lazily by the static receiveFrame and only read or
     * changed while holding its own lock.
     */
    static HashMap<String, UDPMapper> mappers;
    Log log;
    int serverport;
    static final int EXPIRE_AFTER = 300000; // 5 minutes

    UDPMapper(Connection conn, String key) {
        this.c = conn;
        this.key = key;
        log = c.getLog();
        serverport = Misc.extractInt(key);
        Config config = (Config)c.getConfig();
        PortAccept[] pa = config.pa;
        if (pa == null) {
            log.info("rejected UDP server port forward: "+key);
            return;
        }
        // Only the port from Misc.extractInt(key) selects the target; if several PortAccept
        // entries share that remote port, the last one wins.
        for (int i=0; i<pa.length; i++) {
            if (pa[i].remoteport == serverport) {
                target_host = pa[i].localhost;
                target_port = pa[i].localport;
            }
        }
        if (target_host == null) {
            log.info("rejected UDP server port forward: "+key);
            return;
        }
        try {
            ds = new DatagramSocket();
        } catch (SocketException e) {
            log.error("could not create ephemeral UDP socket");
            return;
        }
        try {
            ia = InetAddress.getByName(target_host);
        } catch (UnknownHostException e) {
            log.error("can't forward to this host, host unknown: "+target_host);
            ds.close();
            // Cleared so the caller sees this mapper as rejected, the same way as after the
            // configuration checks above.
            target_host = null;
            return;
        }
        used();
        // Registered before the listener starts so that later frames with the same key reuse this
        // mapper and its socket.
        synchronized(mappers) {
            mappers.put(key, this);
        }
        // start listen thread 
        t = new Thread(new Runnable () {
            public void run() {
                try {
                    listenOnSocket();
                } catch (Exception e) {
                    if (c instanceof EMSC_ServerConnection) {
                        ((EMSC_ServerConnection)c).getEMS().barf("UDPMapper", e);
                    }
                }
            }
        });
        t.setName("UDPMapper "+key);
        t.start();
    }

    void listenOnSocket() {
        // Datagrams longer than this buffer are truncated by receive.
        byte[] data = new byte[1524];
        DatagramPacket dp = new DatagramPacket(data, data.length);
        while(!stop) {
            try {
                ds.receive(dp);
            } catch (Exception e) {
                // Any receive failure, including the one caused by stop() closing the socket, ends
                // the loop and unregisters the mapper.
                stop();
                return;
            }
            forwardRequest(dp);
        }
    }

    void forwardRequest(DatagramPacket dp) {
        // frame format: $key;$data
        StringBuffer sb = new StringBuffer();
        sb.append(key);
        sb.append(';');
        // Example: with key "ab;123;456" (10 bytes) and a 5-byte datagram, the frame body is 16
        // bytes, made up of the 11 header bytes followed by the payload.
        byte[] data = new byte[dp.getLength()+sb.length()];
        byte[] hdr = null;
        try {
            hdr = sb.toString().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException ue) { }
        System.arraycopy(hdr, 0, data, 0, hdr.length);
        System.arraycopy(dp.getData(), dp.getOffset(), data, hdr.length, dp.getLength());
        // 23 = UDP frame type
        Frame f = Frame.getInstance(Frame.FRAME_UDP_MAPPED, data);
        c.sendFrame(f);
    }

    void used() {
        lastUsed = System.currentTimeMillis();
    }

    void receiveFrame(byte[] data, int offset, int length) {
        DatagramPacket dp = new DatagramPacket(data, offset, length, ia, target_port);
        try {
            ds.send(dp);
            used();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public void stop() {
        stop = true;
        try {
            ds.close();
        } catch (Exception e) {} // ignore
        synchronized(mappers) {
            mappers.remove(key);
        }
        // Once stopped, the mapper is out of the table, so a later frame with the same key builds
        // a fresh mapper instead of reusing this one.
        c = null;
        ds = null;
    }

    public static void receiveFrame(Connection connection, Frame f) {
        if (f.getType() != Frame.FRAME_UDP_MAPPED) return;
        byte[] data = f.getDataBuffer();
        int length = f.getDataLength();
        if (data == null) return;
        // Example: for data "abcd;12;3456;payload" the third ';' is at index 12, so the key is
        // "abcd;12;3456" and the payload starts at index 13; a third ';' before index 10 drops the
        // frame.
        int cnt = 3;
        int c;
        for (c=0; c<length; c++) {
            if (data[c] != ';') continue;
            cnt--;
            if (cnt == 0) break;
        }
        // the key ends at the third ';' and must be at least 10 bytes long
        if ((cnt != 0) || (c < 10)) return;

        String key = null;
        try {
            key = new String(data, 0, c, "US-ASCII");
        } catch (UnsupportedEncodingException ue) { }

        if (mappers == null) {
            mappers = new HashMap<String, UDPMapper>();
        }

        UDPMapper udpm;
        synchronized(mappers) {
            udpm = mappers.get(key);
        }
        // A rejected mapper is neither registered nor started, so this frame is dropped and the
        // next frame with the same key tries again.
        if (udpm == null) {
            udpm = new UDPMapper(connection, key);
            if (udpm.target_host == null) {
                // target could not be found
                return;
            }
        }

        udpm.receiveFrame(data, c+1, length-c-1);
    }

    public static void periodic() {
        periodic(System.currentTimeMillis());
    }
    public static void periodic(long now) {
        if (mappers == null) return;
        // make a copy of the entry set to avoid concurrency issues
        Map.Entry[] mm;
        synchronized (mappers) {
            // Snapshot taken under the lock because stop() removes entries from the same table
            // while the loop below runs.
            mm = new Map.Entry[mappers.size()];
            mappers.entrySet().toArray(mm);
        }
        for (int i=0; i<mm.length; i++) {
            UDPMapper m = (UDPMapper)mm[i].getValue();
            // Example: with lastUsed at 1,000,000 the mapper survives every call until now reaches
            // 1,300,000.
            if (now - m.lastUsed < EXPIRE_AFTER) continue;
            m.stop();
        }
    }
}
