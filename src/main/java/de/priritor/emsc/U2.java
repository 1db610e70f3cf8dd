package de.priritor.emsc;

/**
 * Host names pass through decode() before they are connected to.
 */
public class U2 {
	static EMS ems;

	public static void init(EMS e) {
		ems = e;
	}

	public static String decode(String s) {
		return s;
	}
}
