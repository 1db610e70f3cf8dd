package de.priritor.ems;

/**
 * Housekeeping of RTP relays for SIP, called with the ports' periodic work. The client relays a
 * call's RTP through UDPForwarder (type 10 frames) and takes no RTPCONNECT (20) or RTP (21)
 * frames (SIPPort.receiveRTPCONNECT is empty and nothing calls it), so there is nothing to expire.
 */
public class RTPForwarder {
	public static void periodic(long now) {
	}
}
