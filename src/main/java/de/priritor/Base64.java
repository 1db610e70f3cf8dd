package de.priritor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * standard Base64 (with padding, no line breaks)
 */
public final class Base64 {

	private Base64() {
	}

	public static String byteArrayToBase64(byte[] a) {
		return java.util.Base64.getEncoder().encodeToString(a);
	}

	/** encodes the first len bytes of a */
	public static String byteArrayToBase64(byte[] a, int len) {
		return java.util.Base64.getEncoder().encodeToString(Arrays.copyOf(a, len));
	}

	/** @throws IllegalArgumentException if s is not Base64 */
	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

	/**
	 * decodes s into out
	 * @return the number of bytes written
	 * @throws IllegalArgumentException if s is not Base64 or out is too small
	 */
	public static int base64ToByteArray(String s, byte[] out) throws IllegalArgumentException {
		return java.util.Base64.getDecoder().decode(s.getBytes(StandardCharsets.ISO_8859_1), out);
	}
}
