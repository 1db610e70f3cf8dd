package de.priritor.sockets;

import de.priritor.EMSLIB;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Raw ICMP socket backed by native calls. Without HDRINCL the kernel adds the IPv4 header, and
 * only send, sendEcho and sendEchoReply are allowed. With HDRINCL the WithHeader methods build the
 * whole IPv4 packet here.
 */
public class ICMPSocket {

    protected static final byte TTL = 64;

    /**
     * Zero or negative means not open. In that state every send returns -1 and receive returns
     * null.
     */
    int fd;
    boolean includeHeader;
    boolean dontfragment;

    public ICMPSocket() {
        // reading EMSLIB.available triggers the static initialisation of EMSLIB
        boolean loaded = EMSLIB.available;
    }

    /**
     * includeHeader is set only after nativeSetHdrIncl has been called. Nothing in this class
     * clears it, so the mode stays fixed for this socket.
     */
    public synchronized void init(boolean hdrincl) throws SocketException {
        nativeCreate();
        if (hdrincl) {
            nativeSetHdrIncl(true);
            includeHeader = true;
        }
    }

    public void init() throws SocketException {
        this.init(false);
    }

    // close() shouldn't raise exceptions, ever
    public synchronized void close() {
        if (fd <= 0) {
            return;
        }

        try {
            nativeClose();
        } catch (SocketException e) {
            // Ignore Socket exceptions at this point, the
            // FD is not useable anyway
        }

        // Reset even when nativeClose failed, so a second close() returns at once.
        fd = 0;
    }

    public synchronized boolean isClosed() {
        if (fd <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Builds a 4-byte ICMP header (type, code, checksum) followed by data, and null data sends the
     * header alone. With 10 data bytes the message is 14 bytes long.
     */
    public int send(InetAddress dest, byte type, byte code, byte[] data) {
        if (includeHeader) {
            throw new IllegalStateException("HDRINCL is set, use sendWithHeader() instead");
        }

        if (fd <= 0) {
            return -1;
        }

        int len = 4;
        if (data != null) {
            len += data.length;
        }

        byte[] icmp = new byte[len];
        if (data != null) {
            System.arraycopy(data, 0, icmp, 4, data.length);
        }
        icmp[0] = type;
        icmp[1] = code;
        // The checksum field must be zero while the checksum is computed over the message.
        icmp[2] = 0;
        icmp[3] = 0;

        nativeFixupChecksum(icmp, 0);

        return nativeSend(icmp, len, dest);
    }

    /**
     * Returns a buffer of 20 + payloadLength bytes with an IPv4 header without options filled in
     * and the payload area zeroed. Both addresses must be IPv4, and a 16-byte IPv6 address throws
     * IllegalArgumentException. Example: payloadLength 12 gives total length 32, stored as 0x00,
     * 0x20.
     */
    protected byte[] _prepareIPPacket(InetAddress dest, InetAddress src, byte tos, int payloadLength) {
        if (!includeHeader) {
            throw new IllegalStateException("HDRINCL is not set, use send() instead");
        }

        int len = 20 + payloadLength;
        byte[] ipp = new byte[len];
        ipp[0] = 69; // IPv4, IHL = 5
        ipp[1] = tos; // TOS
        ipp[2] = (byte) ((len >> 8) & 0xff); // IP-length (first octet)
        ipp[3] = (byte) (len & 0xff); // IP-length (second octet)
        ipp[4] = 0; // IP-ID (first octet)
        ipp[5] = 0; // IP-ID (second octet)
        if (dontfragment) {
            // 0x40 in the first flags octet is the Don't Fragment bit, taken from the socket-wide
            // setting.
            ipp[6] = 64; // Flags and fragment-offset (first octet)
        } else {
            ipp[6] = 0; // Flags and fragment-offset (first octet)
        }
        ipp[7] = 0; // Flags and fragment-offset (second octet)
        ipp[8] = TTL;
        ipp[9] = 1; // protocol (ICMP)
        ipp[10] = 0; // IP-Header checksum, filled in later
        ipp[11] = 0; // IP-Header checksum, filled in later
        byte[] bsrc = src.getAddress();
        if (bsrc.length != 4) {
            throw new IllegalArgumentException("binary representation of source address is not 4 bytes long");
        }
        System.arraycopy(bsrc, 0, ipp, 12, 4); // source addr
        byte[] bdst = dest.getAddress();
        if (bdst.length != 4) {
            throw new IllegalArgumentException("binary representation of destination address is not 4 bytes long");
        }
        System.arraycopy(bdst, 0, ipp, 16, 4); // destination addr

        return ipp;

    }

    /**
     * Zeroes the checksum field first because the sum is computed over it, then stores the result
     * high byte first.
     */
    protected void _fixupIPChecksum(byte[] ipp) {

        ipp[10] = 0; // IP-Header checksum calculation
        ipp[11] = 0; // IP-Header checksum calculation

        short ipcs = nativeCalculateChecksum(ipp, 0);
        ipp[10] = (byte) ((ipcs >> 8) & 0xff);
        ipp[11] = (byte) (ipcs & 0xff);

    }

    /**
     * The HDRINCL check happens inside _prepareIPPacket, after the fd check, so a closed socket
     * returns -1 in either mode. The ICMP message starts at offset 20, and 10 data bytes give a
     * 34-byte packet.
     */
    public int sendWithHeader(InetAddress dest, InetAddress src, byte tos, byte type, byte code, byte[] header, byte[] data) {
        if (fd <= 0) {
            return -1;
        }

        int plen = 4;
        if (data != null) {
            plen += data.length;
        }

        byte[] ipp = this._prepareIPPacket(dest, src, tos, plen);

        int ptr = 20;

        int offset_icmphdr = ptr;
        ipp[ptr++] = type;
        ipp[ptr++] = code;
        ipp[ptr++] = 0; // ICMP-Header checksum, filled in below
        ipp[ptr++] = 0; // ICMP-Header checksum, filled in below
        if (data != null) {
            System.arraycopy(data, 0, ipp, ptr, data.length); // finally, copy data into packet buffer
            ptr += data.length;
        }

        // The ICMP checksum is written first so the packet is complete before the IP header
        // checksum is computed.
        nativeFixupChecksum(ipp, offset_icmphdr);
        this._fixupIPChecksum(ipp);

        return nativeSend(ipp, ipp.length, dest);
    }

    /**
     * Echo Request with an 8-byte header: type 8, code 0, checksum, then id and seq in network
     * byte order. id 0x1234 is stored as 0x12, 0x34. A negative id such as -1 becomes 0xFF, 0xFF
     * because the cast keeps only the low 8 bits.
     */
    public int sendEcho(InetAddress dest, short id, short seq, byte[] data) {
        if (includeHeader) {
            throw new IllegalStateException("HDRINCL is set, use sendEchoWithHeader() instead");
        }

        if (fd <= 0) {
            return -1;
        }

        int len = 8;
        if (data != null) {
            len += data.length;
        }

        byte[] icmp = new byte[len];

        if (data != null) {
            System.arraycopy(data, 0, icmp, 8, data.length);
        }

        icmp[0] = 8; // type
        icmp[1] = 0; // code
        icmp[2] = 0; // checksum (first octet)
        icmp[3] = 0; // checksum (second octet)
        icmp[4] = (byte) (id >> 8); // ID (first octet)
        icmp[5] = (byte) (id & 0xff); // ID (second octet)
        icmp[6] = (byte) (seq >> 8); // Sequence# (first octet)
        icmp[7] = (byte) (seq & 0xff); // Sequence# (second octet)

        nativeFixupChecksum(icmp, 0);

        return nativeSend(icmp, len, dest);
    }

    public int sendEchoWithHeader(InetAddress dest, InetAddress src, byte tos, short id, short seq, byte[] data) {
        if (fd <= 0) {
            return -1;
        }

        int plen = 8;
        if (data != null) {
            plen += data.length;
        }

        byte[] ipp = this._prepareIPPacket(dest, src, tos, plen);

        int ptr = 20;

        int offset_icmphdr = ptr;
        ipp[ptr++] = 8; // ICMP/Echo-Request
        ipp[ptr++] = 0; // code
        ipp[ptr++] = 0; // checksum (first octet)
        ipp[ptr++] = 0; // checksum (second octet)
        ipp[ptr++] = (byte) (id >> 8); // ID (first octet)
        ipp[ptr++] = (byte) (id & 0xff); // ID (second octet)
        ipp[ptr++] = (byte) (seq >> 8); // Sequence# (first octet)
        ipp[ptr++] = (byte) (seq & 0xff); // Sequence# (second octet)

        if (data != null) {
            System.arraycopy(data, 0, ipp, ptr, data.length);
            ptr += data.length;
        }

        nativeFixupChecksum(ipp, offset_icmphdr);
        this._fixupIPChecksum(ipp);

        return nativeSend(ipp, ipp.length, dest);
    }

    public int sendEchoReply(InetAddress dest, short id, short seq, byte[] data) {
        if (includeHeader) {
            throw new IllegalStateException("HDRINCL is set, use sendEchoReplyWithHeader() instead");
        }

        if (fd <= 0) {
            return -1;
        }

        int len = 8;
        if (data != null) {
            len += data.length;
        }

        byte[] icmp = new byte[len];
        if (data != null) {
            System.arraycopy(data, 0, icmp, 8, data.length);
        }

        icmp[0] = 0; // ICMP/Echo-Reply
        icmp[1] = 0; // code
        icmp[2] = 0; // checksum (first octet)
        icmp[3] = 0; // checksum (second octet)
        icmp[4] = (byte) (id >> 8); // ID (first octet)
        icmp[5] = (byte) (id & 0xff); // ID (second octet)
        icmp[6] = (byte) (seq >> 8); // Sequence# (first octet)
        icmp[7] = (byte) (seq & 0xff); // Sequence# (second octet)

        nativeFixupChecksum(icmp, 0);

        return nativeSend(icmp, len, dest);
    }

    /**
     * The Don't Fragment bit is set when either this argument or the socket-wide setting asks for
     * it. Passing false cannot clear the socket-wide one.
     */
    public int sendEchoReplyWithHeaders(InetAddress dest, InetAddress src, byte tos, boolean dontfragment, short id, short seq, byte[] data) {
        if (fd <= 0) {
            return -1;
        }

        int plen = 8;
        if (data != null) {
            plen += data.length;
        }

        byte[] ipp = this._prepareIPPacket(dest, src, tos, plen);
        if (dontfragment) {
            ipp[6] |= 0x40;
        }

        int ptr = 20;

        int offset_icmphdr = ptr;
        ipp[ptr++] = 0; // ICMP/Echo-Reply
        ipp[ptr++] = 0; // code
        ipp[ptr++] = 0; // checksum (first octet)
        ipp[ptr++] = 0; // checksum (second octet)
        ipp[ptr++] = (byte) (id >> 8); // ID (first octet)
        ipp[ptr++] = (byte) (id & 0xff); // ID (second octet)
        ipp[ptr++] = (byte) (seq >> 8); // Sequence# (first octet)
        ipp[ptr++] = (byte) (seq & 0xff); // Sequence# (second octet)

        if (data != null) {
            System.arraycopy(data, 0, ipp, ptr, data.length);
            ptr += data.length;
        }

        nativeFixupChecksum(ipp, offset_icmphdr);
        this._fixupIPChecksum(ipp);

        return nativeSend(ipp, ipp.length, dest);
    }

    /**
     * Blocks until an ICMP message with a valid checksum arrives or nativeReceive reports an error
     * through a negative length. data holds the whole IP packet, header included, and is
     * overwritten by every discarded packet too.
     */
    public ICMPSocketReceiveData receive(byte[] data) {
        if (fd <= 0) {
            return null;
        }

        ICMPSocketReceiveData rd = null;

        // restart receive loop on runt IP packets and on packets
        // with a bad ICMP checksum
        while (true) {
            rd = nativeReceive(data);

            if (rd.length < 0) {
                return rd; // we'll signal error condition to the caller
            } else if (rd.length < 24) {
                // 24 bytes is the 20-byte minimum IP header plus the 4-byte minimum ICMP header.
                continue; // IP len is less than IP_header + min ICMP data size ...
            }

            // if the header has len > 20, IP options are present and we must consider
            // the whole IP header but exclude them from ICMP payload when finding
            // ICMP messages, see below
            rd.iphdrlen = (data[0] & 0x0f) * 4;

            // make a copy of _only_ the payload to calculate the checksum
            byte[] payload = Arrays.copyOfRange(data, rd.iphdrlen, rd.length);

            // iphdrlen is the low nibble of the first byte times 4, so 0x46 gives 24. The checksum
            // is checked over the bytes after the IP header only.
            if (nativeChecksumOK(payload, rd.length - rd.iphdrlen) == true) {
                break; // only with valid checksums we move on
            }

        }

        return rd;
    }

    /**
     * Discards everything except Echo Requests (type 8, code 0), and a negative length is returned
     * as is. Type and code are read right after the IP header, at iphdrlen.
     */
    public ICMPSocketReceiveData receiveEcho(byte[] data) {
        ICMPSocketReceiveData rd = null;

        do {
            rd = this.receive(data);
        } while (rd.length >= 0 && (data[rd.iphdrlen + 0] != 8 || data[rd.iphdrlen + 1] != 0));

        return rd;
    }

    /**
     * Same filter for Echo Replies (type 0, code 0).
     */
    public ICMPSocketReceiveData receiveEchoReply(byte[] data) {
        ICMPSocketReceiveData rd = null;

        do {
            rd = this.receive(data);
        } while (rd.length >= 0 && (data[rd.iphdrlen + 0] != 0 || data[rd.iphdrlen + 1] != 0));

        return rd;
    }

    /**
     * The field is updated even when the native call fails, and it also controls the DF bit in
     * headers built by _prepareIPPacket. Returns true only when the native call returned 0.
     */
    public boolean setSODontFragment(boolean value) {
        this.dontfragment = value;
        return (nativeSetSODontFragment(value) == 0);
    }

    // throws SocketException if creation of raw socket failed
    native private void nativeCreate() throws SocketException;

    // throws SocketException if close() failed
    native private void nativeClose() throws SocketException;

    native private int nativeSetSODontFragment(boolean enabled);

    native private int nativeSetHdrIncl(boolean hdrIncl);

    native private int nativeSend(byte[] data, int length, InetAddress dest);

    // fills <buffer> with the received IP packet, header included
    native private ICMPSocketReceiveData nativeReceive(byte[] buffer);

    native private static short nativeCalculateChecksum(byte[] data, int offset);

    // computes the checksum of the ICMP message starting at <offset>
    // and writes it into that ICMP header
    native private static void nativeFixupChecksum(byte[] data, int offset);

    // checks whether the Internet checksum of the ICMP data block in <data> is correct
    native private static boolean nativeChecksumOK(byte[] data, int length);

}
