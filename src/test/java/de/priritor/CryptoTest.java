package de.priritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoTest {

	static String hex(byte[] b) {
		return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
	}

	@Test
	public void md5HashesBytesAndUtf8Strings() {
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8("a");
		md5.update("bcdef".getBytes(StandardCharsets.US_ASCII), 2);
		md5.finish();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.digestBits)); // "abc"
		md5.init();
		md5.updateUTF8("\u00fc");
		md5.finish();
		byte[] utf8 = md5.digestBits;
		md5.init();
		md5.update(new byte[] { (byte) 0xc3, (byte) 0xbc });
		md5.finish();
		assertArrayEquals(utf8, md5.digestBits);
	}

	@Test
	public void rc4RestartsItsKeyStreamOnEveryCall() {
		RC4 rc4 = new RC4("Key");
		byte[] b = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		rc4.RC4(b);
		assertEquals("bbf316e8d940af0ad3", hex(b));
		rc4.RC4(b);
		assertEquals("Plaintext", new String(b, StandardCharsets.US_ASCII));
	}

	@Test
	public void base64EncodesPartsAndDecodesIntoBuffers() {
		byte[] data = { 1, 2, 3, 4, 5 };
		String s = Base64.byteArrayToBase64(data, 4);
		assertEquals("AQIDBA==", s);
		byte[] out = new byte[16];
		assertEquals(4, Base64.base64ToByteArray(s, out));
		assertEquals(5, Base64.base64ToByteArray(Base64.byteArrayToBase64(data)).length);
		try {
			Base64.base64ToByteArray("not base64!");
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException e) {
			// as Server.unmangle_string expects
		}
	}

	@Test
	public void rsaToolEncryptsForTheHolderOfThePrivateKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		RSATool rsa = new RSATool();
		rsa.setModulus(((RSAPublicKey) kp.getPublic()).getModulus());
		rsa.setPublicExponent(((RSAPublicKey) kp.getPublic()).getPublicExponent());
		byte[] secret = { 9, 8, 7, 6, 5, 4, 3, 2, 1 };
		byte[] enc = rsa.encrypt(secret);
		assertEquals(128, enc.length);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(secret, c.doFinal(enc));
	}
}
