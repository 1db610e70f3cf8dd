package de.priritor;

import java.nio.charset.StandardCharsets;

/**
 * RC4 stream cipher. Each call of RC4(byte[]) starts the key stream anew, so one
 * object serves for any number of separately masked records.
 */
public class RC4 {
	final int[] state = new int[256];

	public RC4(String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + state[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	/** en- or decrypts data in place */
	public void RC4(byte[] data) {
		int[] s = state.clone();
		int i = 0;
		int j = 0;
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 0xff];
		}
	}
}
