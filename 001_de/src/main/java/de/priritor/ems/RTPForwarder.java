package de.priritor.ems;

/**
 * Housekeeping of RTP relays for SIP, called about once a minute. The client sets up no RTP
 * relays of its own (SIPPort.receiveRTPCONNECT takes none), so there is nothing to expire.
 */
public class RTPForwarder {
	public static void periodic(long now) {
	}
}
