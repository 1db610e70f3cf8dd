package de.priritor.ems;

/**
 * No overall limit: never asks to sleep.
 */
public class Policer_Dummy implements Policer {
	public int RX_getSleep(int bytes) {
		return 0;
	}

	public int TX_getSleep(int bytes) {
		return 0;
	}

	public void RX_sleepy(int bytes) {
	}

	public void TX_sleepy(int bytes) {
	}
}
