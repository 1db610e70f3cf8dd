/*
 * Implements Disguiser with the JDK AES cipher in CFB8 mode without padding, where output length
 * always equals input length, even for a single byte. A seed overload derives the key from an MD5
 * digest of its inputs. _seed then builds a 16-byte IV from an int and initializes separate
 * encrypt and decrypt ciphers, each keeping its own running stream state. Encrypt and decrypt are
 * only usable after a seed call, because init creates the ciphers without a key. Cipher exceptions
 * are printed and otherwise swallowed.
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

public class DisguiserAES implements Disguiser {
    // Shared secret mixed into the seed hash; obfuscation only, adds no security.
    static final String sharedSecret = "AES_SHARED_SECRET_PLACEHOLDER";

    static final String MODE_CFB8 = "AES/CFB8/NoPadding";
    static final String MODE_CFB = "AES/CFB/NoPadding";

    Cipher cipher_e;
    Cipher cipher_d;
    SecretKeySpec secretKeySpec;
    IvParameterSpec ivParameterSpec;

    public DisguiserAES() {
        // The public constructors pass false, which selects CFB8.
        init(false);
    }

    public DisguiserAES(String seed) {
        this(seed, false);
    }

    @Deprecated
    private DisguiserAES(String seed, boolean useCFB) {
        init(useCFB);
        if (seed != null) {
            seed(seed);
        }
    }

    @Deprecated
    private DisguiserAES(boolean useCFB) {
        init(useCFB);
    }

    /**
     * Both ciphers are created unkeyed here. If one cannot be obtained, its field stays null.
     */
    private void init(boolean useCFB) {
        String mode = useCFB ? MODE_CFB : MODE_CFB8;
        try {
            cipher_e = Cipher.getInstance(mode);
            cipher_d = Cipher.getInstance(mode);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run before _seed, which reads secretKeySpec when initializing the ciphers.
     */
    private void _setKey(byte[] key) {
        secretKeySpec = new SecretKeySpec(key, "AES");
    }

    byte[] iv = new byte[16];

    /**
     * The four bytes of seed, big-endian, are repeated four times: seed 0x01020304 gives the IV 01
     * 02 03 04 01 02 03 04 and so on for all 16 bytes. Reinitializing both ciphers restarts their
     * streams, so both peers must seed with identical values before exchanging data.
     */
    private void _seed(int seed) {
        iv[12] = iv[8] = iv[4] = iv[0] = (byte) (seed >> 24);
        iv[13] = iv[9] = iv[5] = iv[1] = (byte) ((seed & 0x00ff0000) >> 16);
        iv[14] = iv[10] = iv[6] = iv[2] = (byte) ((seed & 0x0000ff00) >> 8);
        iv[15] = iv[11] = iv[7] = iv[3] = (byte) ((seed & 0x000000ff));
        ivParameterSpec = new IvParameterSpec(iv);
        try {
            cipher_e.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            cipher_d.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is the digest of session_id, the optional secret and key with len. Unlike the int
     * overload, sharedSecret is not mixed in, and the IV seed is fixed at 0. Always returns 0.
     */
    public long seed(String session_id, byte[] encryption_secret, byte[] key, int len) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(session_id);
        if (encryption_secret != null) {
            md5.update(encryption_secret);
        }
        md5.update(key, len);
        md5.finish();
        byte[] digest = md5.digestBits;
        _setKey(digest);
        _seed(0);
        return 0;
    }

    /**
     * The key digest starts with sharedSecret, then session_id and the optional secret. The int
     * becomes the IV pattern.
     */
    public long seed(String session_id, byte[] encryption_secret, int seed) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(sharedSecret);
        md5.updateUTF8(session_id);
        if (encryption_secret != null) {
            md5.update(encryption_secret);
        }
        md5.finish();
        byte[] digest = md5.digestBits;
        _setKey(digest);
        _seed(seed);
        return 0;
    }

    public final long seed(String seed) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(seed);
        md5.finish();
        byte[] digest = md5.digestBits;
        _setKey(digest);
        _seed(0);
        return 0;
    }


    /**
     * One-byte scratch arrays shared by the single-byte encrypt and decrypt calls.
     */
    byte[] inBuf = new byte[1];
    byte[] outBuf = new byte[1];

    public byte encrypt(byte b) {
        inBuf[0] = b;
        try {
            // In CFB8 one input byte yields exactly one output byte, so outBuf[0] holds the
            // result.
            cipher_e.update(inBuf, 0, 1, outBuf, 0);
            return outBuf[0];
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void encrypt(byte[] b) {
        encrypt(b, 0, b.length, b, 0);
    }

    public void encrypt(byte[] b, int offs, int length) {
        encrypt(b, offs, length, b, offs);
    }

    /**
     * Source and destination may be the same array, which is how the in-place overloads above
     * work.
     */
    public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
        try {
            cipher_e.update(s, s_offs, length, d, d_offs);
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
    }

    public byte decrypt(byte b) {
        inBuf[0] = b;
        try {
            cipher_d.update(inBuf, 0, 1, outBuf, 0);
            return outBuf[0];
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void decrypt(byte[] b, int offs, int length) {
        decrypt(b, offs, length, b, offs);
    }

    public void decrypt(byte[] b) {
        decrypt(b, 0, b.length, b, 0);
    }

    public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
        try {
            cipher_d.update(s, s_offs, length, d, d_offs);
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
    }

}
