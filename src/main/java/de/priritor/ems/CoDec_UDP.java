/*
 * Frames each datagram as a 12-byte session id, a 4-byte initialization vector, a 4-byte CRC32,
 * then a 9-byte header (stream id, sequence number, type) and the payload. encode writes this
 * layout, encrypting everything after the CRC with the TX Disguiser when a random nonzero IV is
 * drawn, then stores the CRC of the bytes as sent. decode matches the session id, decrypts with
 * the RX Disguiser when the IV is nonzero and builds a Frame. Client and server sides share the
 * one encode and the one decode.
 */
package de.priritor.ems;

import de.priritor.Misc;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * This CoDec implements just a very thin layer to give crc32, a stream id and an initial vector
 *
 */

public class CoDec_UDP implements CoDec {
	private String session_id_string;
	private byte[] session_id;
	private Disguiser txd;
	private Disguiser rxd;
	private String username;
	private String password;
	private byte[] encryption_secret;
	private boolean use_iv;
	
	// dont use this for decoding, decoding uses the static crc32_dec
	private CRC32 crc32_enc = new CRC32();
	private static CRC32 crc32_dec;
	
	/**
	 * The session id is kept as exactly 12 bytes: each char is cut to its low 8 bits, longer ids
	 * are cut at 12 and shorter ones zero-padded, so "abc" becomes a, b, c and nine zero bytes.
	 */
	public void setSessionID(String sid) {
		session_id_string = sid;
		session_id = new byte[12];
		int l = sid.length();
		for (int i=0;i<session_id.length;i++) {
			if (i < l) {
				session_id[i] = (byte)sid.charAt(i);
			} else {
				session_id[i] = 0;
			}
		}
	}
	
	/**
	 * Builds the string lazily from the stored bytes up to the first zero, which also covers an id
	 * that decode adopted from a packet.
	 */
	private String getSessionIDString() {
		if (session_id_string == null) {
			int l;
			for (l=0;l<12;l++) {
				if (session_id[l]==0) {
					break;
				}
			}
			try {
				session_id_string = new String(session_id, 0, l, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		return session_id_string;
	}
	
	private void reseed(Disguiser d, int iv) {
		if (encryption_secret == null) {
			d.seed(getSessionIDString(), username, password, iv);
		} else {
			d.seed(getSessionIDString(), encryption_secret, iv);
		}
	}
	
	/**
	 * With flag false the Disguiser is seeded from the session id alone, with null credentials or
	 * secret and an IV of 0; encode calls this only with a nonzero seed, which it draws only while
	 * use_iv is set.
	 */
	private void reseed(Disguiser d, int iv, boolean flag) {
		if (encryption_secret == null) {
			d.seed(getSessionIDString(), flag ? username : null, flag ? password : null, flag ? iv : 0);
		} else {
			d.seed(getSessionIDString(), flag ? encryption_secret : null, flag ? iv : 0);
		}
	}
	
	public synchronized void setTXDisguiser(Disguiser txd) {
		this.txd = txd;
	}
	
	public synchronized void setRXDisguiser(Disguiser rxd) {
		this.rxd = rxd;
	}
	
	public void clearTX() {
		
	}
	
	public void clearRX() {
		
	}
	
	public boolean badState() {
		// confused state -- crashed
		return false;
	}
	
	public void setCredentials(String un, String pw) {
		username = un;
		password = pw;
	}
	
	public void setEncryptionSecret(byte[] es) {
		encryption_secret = es;
	}
	
	public void startUsingCredentials() {
		use_iv = true;
	}
	
	public void stopUsingCredentials() {
		use_iv = false;
	}
	
	public int Client_encode(byte[] dst, Frame f) {
		return encode(dst, f);
	}

	public Frame Server_decode(byte[] src) {
		return decode(src, src.length);
	}
	
	public Frame Server_decode(byte[] src, int len) {
		return decode(src, len);
	}
	
	public int Server_encode(byte[] dst, Frame f) {
		return encode(dst, f);
	}
	
	public Frame Client_decode(byte[] src) {
		return decode(src, src.length);
	}

	public Frame Client_decode(byte[] src, int length) {
		return decode(src, length);
	}
	
	int encode(byte[] b, Frame f) {
		int dl = f.getDataLength();
		
		/*
		+----------------+------------+--------------------------+
		|  FILLER        |   DATA                                |
		+----+-----------+----+----+----+----+------+----+...+---+
		| SESSION-ID     | IV |CRC32    |SID | SEQ  |TYPE| DATA...  |
		+----------------+----+---------+----+------+----+---+...+--+
		*/
		
		int crc32_pos;
		int data_start;
		int data_len;
		
		int p = 0;
		
		System.arraycopy(session_id, 0, b, p, session_id.length);
		p += session_id.length;
		
		// The seed stays 0 unless a TX Disguiser is set and use_iv is on; a 0 IV on the wire tells
		// decode not to decrypt.
		int seed = 0;
		if (txd != null && use_iv) {
			// grab an initialization vector
			do {
				seed = Misc.getRandom().nextInt();
				// not zero, zero means no encryption
			} while (seed == 0);
		}
		
		Misc.intToBytes(seed, b, p); // iv
		p+=4;
		
		crc32_pos = p;
		
		// reserve space for crc32
		p+=4;
		
		// keep start-position for crc32-calculation
		data_start = p;
		
		// data -- see below...
		Misc.intToBytes(f.getStreamId(), b, p);
		p+=4;
		Misc.intToBytes(f.getSeqNo(), b, p);
		p+=4;
		b[p] = (byte)f.getType();
		p++;
		// payload
		byte[] d = f.getDataBuffer();
		if (d != null) {
			System.arraycopy(d, 0, b, p, dl);
			p+=dl;
		}
		
		data_len = p-data_start;
		
		if ((txd != null) && (seed != 0)) {
			// encrypt data only
			synchronized(txd) {
				reseed(txd, seed, use_iv);
				txd.encrypt(b, data_start, data_len);
			}
		}
		
		// The CRC is taken after encryption, so it covers the bytes as transmitted and
		// peekSessionId can check it without decrypting.
		int crc32;
		synchronized(crc32_enc) {
			crc32_enc.reset();
			crc32_enc.update(b, data_start, data_len);
			crc32 = (int)crc32_enc.getValue();
		}
		
		Misc.intToBytes(crc32, b, crc32_pos);
		
		// The returned length is 29 plus the payload length, e.g. 129 for 100 payload bytes.
		return p;
	}
	
	/**
	 * Needs no instance: checks the CRC over everything from byte 20 to len, and only on a match
	 * returns the session id up to its first zero byte; a short packet or a mismatch gives null.
	 */
	public static String peekSessionId(byte[] b, int len) {
		// for this to succeed we have to have at least 16+13 bytes
		if (len < 29)
			return null;
		
		int crc32_pos; 
		int data_start; 
		int data_len; 
		
		int p = 0;
		p+=12;
		p+=4;
		crc32_pos = p;
		p+=4;
		data_start = p;
		
		data_len = len-data_start;
		
		int crc32_should = Misc.bytesToInt(b, crc32_pos);
		
		if (crc32_dec == null)
			crc32_dec = new CRC32();
		
		int crc32_is;
		
		synchronized(crc32_dec) {
			crc32_dec.reset();
			crc32_dec.update(b, data_start, data_len);
			crc32_is = (int)crc32_dec.getValue();
		}
		
		if (crc32_should != crc32_is) 
			return null;
		
		// this may be a valid session id
		String session_id = null;
		try {
			int l;
			for (l=0;l<12;l++) {
				if (b[l]==0) {
					break;
				}
			}
			session_id = new String(b, 0, l, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return session_id;
	}
	
	Frame decode(byte[] b, int len) {
		int data_start; 
		int data_len; 
		
		int p = 0;
		
		data_start = p+12+4+4;
		
		// we need at least 16+13 bytes
		if (b == null || len < 29 || len > b.length)
			return null;
		
		data_len = len-data_start;
		
		// An instance with no session id adopts the one in the first packet it decodes; later
		// packets must match it byte for byte or yield null.
		if (session_id == null) {
			session_id = new byte[12];
			System.arraycopy(b, 0, session_id, 0, 12);
		}
		
		for (int i=0;i<12;i++) {
			if (session_id[i] != b[i]) {
				// not for us....
				return null;
			}
		}

		int seed = Misc.bytesToInt(b, 12);
		
		if ((rxd != null) && (seed != 0)) {
			// Receiving an encrypted packet turns use_iv on, so later encode calls also draw IVs
			// when a TX Disguiser is set.
			use_iv = true;
			synchronized(rxd) {
				reseed(rxd, seed);
				rxd.decrypt(b, data_start, data_len);
			}
		}
		
		// The payload length is the packet length minus the 29 bytes before it; setData copies
		// from offset 29 up to len.
		Frame f = Frame.getInstance(data_len-9);
		int stream_id;
		int seqno;
		int type;
		p = data_start;
		stream_id = Misc.bytesToInt(b, p);
		p+=4;
		seqno = Misc.bytesToInt(b, p);
		p+=4;
		type = b[p++] & 0xff;
		f.setStreamId(stream_id);
		f.setSeqNo(seqno);
		f.setType(type);
		f.setData(b, p, len-p);
		
		return f;
	}
	
}
