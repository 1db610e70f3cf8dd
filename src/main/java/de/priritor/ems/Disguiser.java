/*
 * Shared contract for byte stream disguisers: a seed method sets the key state, then encrypt and
 * decrypt change bytes while moving an internal stream position forward.
 */
package de.priritor.ems;

/* watch out: While encrypting/decrypting, the Disguiser makes some modifications
 * to its mutable status, that are not undoable.
 */

public interface Disguiser
{
	long seed(String session_id, String username, String password, byte[] key, int len);
	long seed(String session_id, byte[] encryption_secret, byte[] key, int len);
	long seed(String session_id, String username, String password, int iv);
	long seed(String session_id, byte[] encryption_secret, int iv);
	long seed(String seed);
	/**
	 * Array forms work in place, or copy from s to d; each call uses up stream state, so call
	 * order must match on both ends.
	 */
	byte encrypt(byte b);
	void encrypt(byte[] b);
	void encrypt(byte[] b, int offs, int length);
	void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs);
	byte decrypt(byte b);
	void decrypt(byte[] b);
	void decrypt(byte[] b, int offs, int length);
	void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs);
}
