package de.priritor.tun;

import de.priritor.EMSLIB;
import de.priritor.PrivilegeChecker;

import java.net.InetAddress;

public class Tun {

    int fd = -1;
    String name;

    /**
     * Missing privileges only produce a warning, and construction still succeeds.
     */
    public Tun() {

        // reading EMSLIB.available triggers the static initialisation of EMSLIB
        boolean loaded = EMSLIB.available;

        if (!PrivilegeChecker.hasHighestPrivilegeLevel()) {
            System.err.println("de.priritor.tun.TUN requires admin privileges and I haven't got them, cannot continue");
        }

    }

    /**
     * A negative fd after native_open is returned as the error code, and any other outcome returns
     * 0.
     */
    public int setup(String desiredName) {
        this.native_open(desiredName);

        if (fd < 0) {
            return fd;
        }

        return 0;
    }

    /**
     * Only a negative fd is skipped here, and fd 0 counts as open, unlike in ICMPSocket.
     */
    public void close() {
        if (fd < 0) {
            return;
        }

        this.native_close();
    }

    public int setIP(InetAddress ip, int vlsm) {
        return this.native_set_ip(ip, vlsm);
    }

    public int setPTP(InetAddress ip) {
        return this.native_set_ptp(ip);
    }

    public int setMTU(int mtu) {
        return this.native_set_mtu(mtu);
    }

    public int getMTU() {
        return this.native_get_mtu();
    }

    public int read(byte[] buffer) {
        return this.native_read(buffer);
    }

    public int write(byte[] buffer, int bytes) {
        return this.native_write(buffer, bytes);
    }

    native private void native_open(String name);

    native private void native_close();

    native private int native_set_ip(InetAddress ip, int vlsm);

    native private int native_set_ptp(InetAddress ip);

    native private int native_set_mtu(int mtu);

    native private int native_get_mtu();

    native private int native_read(byte[] buffer);

    native private int native_write(byte[] buffer, int bytes);

}
