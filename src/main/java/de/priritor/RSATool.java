package de.priritor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA public key encryption (PKCS#1 v1.5 padding)
 */
public class RSATool {
	BigInteger modulus;
	BigInteger exponent;

	public RSATool() {
	}

	public void setModulus(BigInteger m) {
		modulus = m;
	}

	public void setPublicExponent(BigInteger e) {
		exponent = e;
	}

	/**
	 * @throws IllegalArgumentException if the key is not usable or data too long for it
	 */
	public byte[] encrypt(byte[] data) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("RSA encryption failed", e);
		}
	}
}
