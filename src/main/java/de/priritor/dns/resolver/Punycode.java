package de.priritor.dns.resolver;

import java.net.IDN;

/**
 * Punycode (RFC 3492) for single labels of internationalised domain names, by java.net.IDN.
 * The "xn--" prefix is neither added nor expected.
 */
class Punycode {

	/** true if the label holds characters outside ASCII */
	static boolean needsEncoding(String label) {
		for (int i = 0; i < label.length(); i++)
			if (label.charAt(i) >= 0x80)
				return true;
		return false;
	}

	static String encode(String label) {
		return IDN.toASCII(label).substring(4);
	}

	/**
	 * @return the label, or the label with its "xn--" prefix if it is no valid Punycode
	 */
	static String decode(String label) {
		return IDN.toUnicode("xn--" + label);
	}
}
