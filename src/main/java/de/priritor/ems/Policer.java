package de.priritor.ems;

/**
 * Bandwidth limit over all streams. The getSleep methods return a sleep factor that Profile
 * compares with its own; the sleepy methods block as long as the limit asks for.
 */
public interface Policer {
	int RX_getSleep(int bytes);
	int TX_getSleep(int bytes);
	void RX_sleepy(int bytes);
	void TX_sleepy(int bytes);
}
