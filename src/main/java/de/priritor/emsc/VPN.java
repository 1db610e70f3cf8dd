package de.priritor.emsc;

import de.priritor.ems.Frame;

/**
 * VPN support; all operations are currently no-ops.
 */
public class VPN {
	void vpn_start() { }
	void vpn_stop() { }
	/**
	 * Any frame handed to this method is discarded without effect.
	 */
	void vpnReceiveFrame(final Frame f) { }
}
