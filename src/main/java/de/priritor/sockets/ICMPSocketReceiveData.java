package de.priritor.sockets;

import java.net.InetAddress;

/**
 * A negative length signals a receive error. iphdrlen is set by ICMPSocket.receive().
 */
public class ICMPSocketReceiveData {

    public int length;
    public InetAddress srcaddr;
    public InetAddress dstaddr;
    public byte tos;
    public int iphdrlen;

}
