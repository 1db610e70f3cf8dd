package de.priritor.emsc;

/**
 * A local SIP (UDP) port forwarded to the SIP proxy remotehost:remoteport.
 * Config line: {@code sipforward <localport>:<remotehost>:<remoteport>}, as for a port forward.
 */
public class SIPForward extends PortForward {

    public SIPForward() {
    }

    public SIPForward(String s) {
        super(s);
    }

    public SIPForward(int localport, String remotehost, int remoteport) {
        super(localport, remotehost, remoteport);
    }
}
