package de.priritor.emsc;

import de.priritor.ems.Profile;

/**
 * Implemented by the user interface; EMS tells it what happens to the connection.
 */
public interface EMS_Frontend {
	void connectionStateChanged();
	void reduceUplinkBandwidth(int bw_uplink);
	void receivedProfile(Profile p);
	void serverInfoMayHaveChanged();
	void connectionFailed();
	void receivedStop(String message);
	void userMessage(String message);
	void latestClientVersion(String version);
}
