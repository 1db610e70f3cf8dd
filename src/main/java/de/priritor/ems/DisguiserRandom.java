/*
 * Implements Disguiser by XORing data with bytes from java.util.Random, seeded with 48 bits of an
 * MD5 digest over the seed inputs. Bytes come from a 4096-byte pool that is refilled from the
 * generator when used up. One shared position serves both directions, so encrypt and decrypt are
 * the same operation. Two ends stay in step only if they seed identically and then process the
 * same number of bytes in the same order. A seed overload must run before any encrypt or decrypt,
 * since random is only created in _seed.
 */
package de.priritor.ems;

import de.priritor.MD5;
import de.priritor.Misc;

import java.util.Random;

public class DisguiserRandom implements Disguiser {
    // XOR with a pseudo-random stream seeded from an MD5 hash; obfuscation only.

    static final String sharedSecret = "RANDOM_SHARED_SECRET_PLACEHOLDER";

    static final int POOLSIZE = 4096;
    static final boolean DEBUG = false;
    Random random;
    final byte[] pool = new byte[POOLSIZE];
    int offset;

    public DisguiserRandom() {
    }

    public DisguiserRandom(String seed) {
        seed(seed);
    }

    /**
     * This overload is not declared by Disguiser. It mixes in the session, user name, password and
     * key with len, but not sharedSecret.
     */
    public synchronized long seed(String session_id, String username, String password, byte[] key, int len) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(session_id);
        md5.updateUTF8(username);
        md5.updateUTF8(password);
        md5.update(key, len);
        return _seed(md5);
    }

    public synchronized long seed(String session_id, byte[] encryption_secret, byte[] key, int len) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(session_id);
        md5.update(encryption_secret);
        md5.update(key, len);
        return _seed(md5);
    }

    /**
     * When seed is 0, only sharedSecret and session_id enter the digest. User name, password and
     * seed are hashed only for a nonzero seed, and null strings are skipped.
     */
    public synchronized long seed(String session_id, String username, String password, int seed) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(sharedSecret);
        md5.updateUTF8(session_id);
        if (seed != 0) {
            if (username != null) {
                md5.updateUTF8(username);
            }
            if (password != null) {
                md5.updateUTF8(password);
            }
            byte[] seedBytes = Misc.intToBytes(seed);
            md5.update(seedBytes, 4);
        }
        return _seed(md5);
    }

    /**
     * Same rule with the encryption secret: for seed 0 the digest covers only sharedSecret and
     * session_id.
     */
    public synchronized long seed(String session_id, byte[] encryption_secret, int seed) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(sharedSecret);
        md5.updateUTF8(session_id);
        if (seed != 0) {
            if (encryption_secret != null) {
                md5.update(encryption_secret);
            }
            byte[] seedBytes = Misc.intToBytes(seed);
            md5.update(seedBytes, 4);
        }
        return _seed(md5);
    }

    public final synchronized long seed(String seed) {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(sharedSecret);
        md5.updateUTF8(seed);
        return _seed(md5);
    }

    /**
     * Packs digest bytes 0 to 5 big-endian into a 48-bit value; for example, bytes 01 02 03 04 05
     * 06 give 0x010203040506. That value seeds the generator and is returned to the caller.
     */
    private long _seed(MD5 md5) {
        md5.finish();
        byte[] digest = md5.digestBits;
        long key =
                (((long) digest[0] & 0xffL) << 40) |
                        (((long) digest[1] & 0xffL) << 32) |
                        (((long) digest[2] & 0xffL) << 24) |
                        (((long) digest[3] & 0xffL) << 16) |
                        (((long) digest[4] & 0xffL) << 8) |
                        (((long) digest[5] & 0xffL));

        random = new Random(key);
        // Setting offset to POOLSIZE forces the first disguise call to refill the pool from the
        // new generator.
        offset = POOLSIZE;
        return key;
    }


    private synchronized byte disguise(byte b) {
        if (offset >= POOLSIZE) {
            offset = 0;
            random.nextBytes(pool);
        }
        return (byte) (b ^ pool[offset++]);
    }

    private void disguise(byte[] b) {
        disguise(b, 0, b.length);
    }


    /**
     * Processes the range in chunks bounded by what is left in the pool. With offset 4090 and
     * length 10, six bytes use the pool's tail. The next pass finds zero left and refills with
     * offset 0, and the last four bytes use the fresh pool.
     */
    private synchronized void disguise(byte[] b, int offs, int length) {
        int old_offs = offs;
        int old_len = length;
        while (length > 0) {
            int howmany = POOLSIZE - offset;
            if (howmany > length) {
                howmany = length;
            } else if (howmany == 0) {
                offset = 0;
                random.nextBytes(pool);
                continue;
            }
            length -= howmany;
            for (; howmany > 0; howmany--) {
                b[offs] ^= pool[offset];
                offs++;
                offset++;
            }
        }
    }

    /**
     * Uses the same chunking as the in-place version, but writes s XOR pool into d, leaving s
     * unchanged when the arrays differ.
     */
    private synchronized void disguise(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
        int old_offs = d_offs;
        int old_len = length;
        while (length > 0) {
            int howmany = POOLSIZE - offset;
            if (howmany > length) {
                howmany = length;
            } else if (howmany == 0) {
                offset = 0;
                random.nextBytes(pool);
                continue;
            }
            length -= howmany;
            for (; howmany > 0; howmany--) {
                d[d_offs] = (byte) (s[s_offs] ^ pool[offset]);
                s_offs++;
                d_offs++;
                offset++;
            }
        }
    }

    public byte encrypt(byte b) {
        byte x = disguise(b);
        return x;
    }

    public void encrypt(byte[] b) {
        disguise(b);
    }

    public void encrypt(byte[] b, int offs, int length) {
        disguise(b, offs, length);
    }

    public void encrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
        disguise(s, s_offs, length, d, d_offs);
    }

    /**
     * XOR is its own inverse, so decryption runs the same code as encryption and advances the same
     * pool position.
     */
    public byte decrypt(byte b) {
        byte x = disguise(b);
        return x;
    }

    public void decrypt(byte[] b) {
        disguise(b);
    }

    public void decrypt(byte[] b, int offs, int length) {
        disguise(b, offs, length);
    }

    public void decrypt(byte[] s, int s_offs, int length, byte[] d, int d_offs) {
        disguise(s, s_offs, length, d, d_offs);
    }


}
