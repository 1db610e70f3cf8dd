/*
 * Runs AES in CFB8 mode with no padding through the JCE. The key is the 16-byte MD5 digest of
 * session data, and the 16-byte IV repeats one int four times. Each seed method sets the key, then
 * _seed builds the IV and re-initialises both ciphers, so every seed call must come after init.
 * Encryption and decryption use separate Cipher objects, so each keeps its own feedback state.
 * Because CFB8 works on single bytes, update returns exactly one output byte for each input byte,
 * with nothing held back.
 */
package de.priritor.ems;

import de.priritor.MD5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DisguiserAES implements Disguiser
{
	static final String sharedSecret = "<AES_SHARED_SECRET>"; // plus session_id

	Cipher cipher_e;
	/**
	 * A second cipher is needed because decrypting must not move the encryption cipher's feedback
	 * state forward.
	 */
	Cipher cipher_d;
	SecretKeySpec secretKeySpec;
	IvParameterSpec ivParameterSpec;


	public DisguiserAES(String seed)
	{
		init();
		seed(seed);
	}



	private void init()
	{
		try {
			// If either lookup fails, the exception is only printed and the field stays unset.
			cipher_e = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher_d = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
		}
	}



	private void _setKey(byte[] key)
	{
		// The 16 digest bytes give a 128-bit AES key.
		secretKeySpec = new SecretKeySpec(key, "AES");
	}


	byte[] iv = new byte[16];

	private void _seed(int seed)
	{
		// Writes the int big-endian into each 4-byte quarter; for example, seed 0x0A0B0C0D gives
		// the IV 0A 0B 0C 0D repeated four times.
		iv[0] = iv[4] = iv[8] = iv[12] = (byte) (seed >> 24);
		iv[1] = iv[5] = iv[9] = iv[13] = (byte) ((seed & 0x00FF0000) >> 16);
		iv[2] = iv[6] = iv[10] = iv[14] = (byte) ((seed & 0x0000FF00) >> 8);
		iv[3] = iv[7] = iv[11] = iv[15] = (byte) (seed & 0x000000FF);
		ivParameterSpec = new IvParameterSpec(iv);
		try {
			// Re-initialising both ciphers starts both directions again from the same key and IV,
			// so both peers must seed with the same values to interoperate.
			cipher_e.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
			cipher_d.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();
		}
	}



	public long seed(String session_id, String username, String password, byte[] key, int len)
	{
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(session_id);
		// Username and password are mixed in only when both are non-null; a single one alone is
		// ignored.
		if (username != null && password != null) {
			md5.updateUTF8(username);
			md5.updateUTF8(password);
		}
		md5.update(key, len);
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(0);
		// Always returns 0, unlike DisguiserRandom, which returns its derived generator seed.
		return 0;
	}



	public long seed(String session_id, byte[] encryption_secret, byte[] key, int len)
	{
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(session_id);
		if (encryption_secret != null) {
			md5.update(encryption_secret);
		}
		md5.update(key, len);
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(0);
		return 0;
	}



	public long seed(String session_id, String username, String password, int iv)
	{
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(session_id);
		if (username != null && password != null) {
			md5.updateUTF8(username);
			md5.updateUTF8(password);
		}
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(iv);
		return 0;
	}



	public long seed(String session_id, byte[] encryption_secret, int iv)
	{
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(sharedSecret);
		md5.updateUTF8(session_id);
		if (encryption_secret != null) {
			md5.update(encryption_secret);
		}
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(iv);
		return 0;
	}


	/**
	 * Unlike the other variants and unlike DisguiserRandom.seed(String), sharedSecret is not mixed
	 * in here.
	 */
	public final long seed(String seed)
	{
		MD5 md5 = new MD5();
		md5.init();
		md5.updateUTF8(seed);
		md5.finish();
		byte[] k = md5.digestBits;
		_setKey(k);
		_seed(0);
		return 0;
	}



	/**
	 * One-byte scratch buffers, reused by the single-byte encrypt and decrypt so no array is
	 * allocated per call.
	 */
	byte[] bb = new byte[1];
	byte[] ee = new byte[1];

	public byte encrypt(byte b)
	{
		bb[0] = b;
		try {
			cipher_e.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException ex) {
			ex.printStackTrace(); // should not happen
			// A failed update gives 0, which cannot be told apart from a real 0 byte.
			return 0;
		}
		return ee[0];
	}


	public void encrypt(byte[] b)
	{
		encrypt(b, 0, b.length, b, 0);
	}


	public void encrypt(byte[] b, int offs, int length)
	{
		encrypt(b, offs, length, b, offs);
	}


	public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs)
	{
		try {
			// Source and destination may be the same region, as the in-place overloads pass.
			cipher_e.update(s, s_offs, length, d, d_offs);
		} catch (ShortBufferException ex) {
			ex.printStackTrace();
		}
	}


	public byte decrypt(byte b)
	{
		bb[0] = b;
		try {
			cipher_d.update(bb, 0, 1, ee, 0);
		} catch (ShortBufferException ex) {
			ex.printStackTrace(); // should not happen
			return 0;
		}
		return ee[0];
	}


	public void decrypt(byte[] b, int offs, int length)
	{
		decrypt(b, offs, length, b, offs);
	}


	public void decrypt(byte[] b)
	{
		decrypt(b, 0, b.length, b, 0);
	}


	public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs)
	{
		try {
			cipher_d.update(s, s_offs, length, d, d_offs);
		} catch (ShortBufferException ex) {
			ex.printStackTrace();
		}
	}

}
