package de.priritor.ems;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class DisguiserTest {
	static final String SID = "kqzmwtrvbe";

	static Disguiser make(boolean aes, String seed) {
		return aes ? new DisguiserAES(seed) : new DisguiserRandom(seed);
	}

	static byte[] plain(int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(i * 7);
		return b;
	}

	static byte[] encrypt(Disguiser d, byte[] p) {
		byte[] c = p.clone();
		d.encrypt(c);
		return c;
	}

	/** decrypts the first byte alone and the rest as a block, as the codec does */
	static byte[] decrypt(Disguiser d, byte[] c) {
		byte[] p = new byte[c.length];
		p[0] = d.decrypt(c[0]);
		d.decrypt(c, 1, c.length - 1, p, 1);
		return p;
	}

	@Test
	public void whatOneSideEncryptsTheOtherSeededAlikeDecrypts() {
		for (boolean aes : new boolean[] { true, false }) {
			Disguiser tx = make(aes, SID + "uplink"), rx = make(aes, SID + "uplink");
			// more than the 4096 byte pool of DisguiserRandom
			byte[] p = plain(5000);
			byte[] c = encrypt(tx, p);
			assertFalse(Arrays.equals(p, c));
			assertArrayEquals(p, decrypt(rx, c));
			// the stream goes on where it was
			c = encrypt(tx, p);
			assertArrayEquals(p, decrypt(rx, c));
			assertFalse(Arrays.equals(p, decrypt(make(aes, SID + "downlink"), c)));
		}
	}

	@Test
	public void rekeyStartsANewStreamFromTheKey() {
		byte[] secret = plain(32);
		byte[] key = "0123456789abcdef".getBytes();
		for (boolean aes : new boolean[] { true, false }) {
			for (boolean bySecret : new boolean[] { true, false }) {
				Disguiser tx = make(aes, SID + "uplink"), rx = make(aes, SID + "uplink");
				Disguiser stale = make(aes, SID + "uplink"), fresh = make(aes, "unrelated");
				byte[] p = plain(100);
				decrypt(stale, encrypt(tx, p));
				decrypt(rx, encrypt(tx, p));
				for (Disguiser d : new Disguiser[] { tx, rx, fresh }) {
					if (bySecret)
						d.seed(SID, secret, key, key.length);
					else
						d.seed(SID, "user", "pass", key, key.length);
				}
				byte[] c = encrypt(tx, p);
				assertArrayEquals(p, decrypt(rx, c));
				// nothing of the old stream is left: a side keyed only by the rekey reads it ...
				assertArrayEquals(p, decrypt(fresh, c));
				// ... and a side that missed the rekey does not
				assertFalse(Arrays.equals(p, decrypt(stale, c)));
			}
		}
	}
}
