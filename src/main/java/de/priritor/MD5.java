package de.priritor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest: init(), update...(), finish(), then read digestBits
 */
public class MD5 {
	/** the 16 byte digest, set by finish() */
	public byte[] digestBits;

	MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}

	public void init() {
		md.reset();
		digestBits = null;
	}

	public void update(byte[] b) {
		md.update(b);
	}

	/** hashes the first len bytes of b */
	public void update(byte[] b, int len) {
		md.update(b, 0, len);
	}

	/** hashes the UTF-8 bytes of s */
	public void updateUTF8(String s) {
		md.update(s.getBytes(StandardCharsets.UTF_8));
	}

	public void finish() {
		digestBits = md.digest();
	}
}
