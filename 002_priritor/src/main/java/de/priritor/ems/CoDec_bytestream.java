/*
 * Converts Frame objects to and from bytes on a stream connection, in one of two wire formats
 * fixed by the newStyle flag at construction. The old format starts every frame with 0xff and a
 * layout code (0xff long, 0xfe short, 0xfd very short, 0xfc and 0xfb for types 3 and 29) and
 * passes bytes through optional Disguiser objects. The new format uses a four-byte header and,
 * once keys are set, AES-CBC with a truncated HMAC-SHA256. Decoding collects input in
 * decoderbuffer, builds one frame at a time in cleartext and returns at most one Frame per call.
 * Failures raise a badState flag that callers poll through badState().
 */
package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Frame encoder/decoder for byte stream connections.
 */

public class CoDec_bytestream implements CoDec {

	/**
	 * Starting size of both byte buffers; cleartext never grows, so no decoded frame can be longer
	 * than this.
	 */
	public static final int BUFFERSIZE = 9000;
	
	/**
	 * Received bytes not yet turned into a frame; valid data runs from 0 to db_length, and in the
	 * old format db_pos marks the next unread byte.
	 */
	byte[] decoderbuffer;
	/**
	 * Holds the frame being assembled in the old format, or the decrypted plaintext of the last
	 * frame in the new format, always starting at the frame's first byte.
	 */
	byte[] cleartext;
	
	int db_length;
	int db_pos;
	/**
	 * Number of bytes of the current frame already copied into cleartext.
	 */
	int ct_pos;
	/**
	 * Expected total length of the current frame, or 0 while still unknown; in the new format it
	 * holds the plaintext length of the last frame.
	 */
	int size;
	
	/**
	 * Optional per-direction transformations: txd is applied in place to each encoded old-format
	 * frame, rxd to received bytes before parsing; null leaves bytes unchanged.
	 */
	Disguiser rxd;
	Disguiser txd;
	
	final boolean newStyle;
	
	/**
	 * Set on encoder or decoder failures and cleared by badState(), clearRX() and successful
	 * header parsing; volatile because badState() reads it without the lock.
	 */
	volatile boolean badState;
	/**
	 * Hex dumps of runs of more than 100 garbage bytes, handed out and emptied by getGarbage().
	 */
	final StringBuilder garbageBuffer = new StringBuilder(); 
	volatile String lastDump;
	
	public CoDec_bytestream() {
		this(null, null, false);
	}
	
	public CoDec_bytestream(boolean newStyle) {
		this(null, null, newStyle);
	}
	
	public CoDec_bytestream(Disguiser rxd, Disguiser txd) {
		this(rxd, txd, false);
	}

	public CoDec_bytestream(Disguiser rxd, Disguiser txd, boolean newStyle) {
		decoderbuffer = new byte[BUFFERSIZE];
		cleartext = new byte[BUFFERSIZE];
		this.rxd = rxd;
		this.txd = txd;
		size = 0;
		ct_pos = 0;
		db_pos = 0;
		db_length = 0;
		this.newStyle = newStyle;
	}
	
	@Override
	public synchronized void setTXDisguiser(Disguiser txd) {
		this.txd = txd;
	}
	
	@Override
	public synchronized Disguiser getTXDisguiser() {
		return txd;
	}
	
	@Override
	public synchronized void setRXDisguiser(Disguiser rxd) {
		this.rxd = rxd;
	}
	
	@Override
	public synchronized Disguiser getRXDisguiser() {
		return rxd;
	}
	
	@Override
	public void clearTX() {
	}
	
	/**
	 * Abandons the frame being assembled but keeps the bytes still waiting in decoderbuffer, so
	 * parsing resumes at db_pos looking for a new frame start.
	 */
	@Override
	public synchronized void clearRX() {
		ct_pos = 0;
		size = 0;
		badState = false;
	}
	
	/**
	 * Reports a pending error once: a true result clears the flag, so the next call returns false
	 * until another failure.
	 */
	@Override
	public boolean badState() {
		boolean result = badState;
		if (result)
			badState = false;
		return result;
	}
	
	/**
	 * Takes the collected text and empties it under the buffer's own lock, so a concurrent append
	 * from the decoder lands either wholly before or wholly after the snapshot.
	 */
	public String getGarbage() {
		if (garbageBuffer == null)
			return null;
		String x = null;
		synchronized(garbageBuffer) {
			x = garbageBuffer.toString();
			garbageBuffer.setLength(0);
		}
		return x;
	}
	
	/**
	 * Writes ff fd type: three bytes, used when the frame has no stream ID, sequence number or
	 * data.
	 */
	private int _Server_encode_veryshort(byte[] b, Frame f) {
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xfd;
		b[2] = (byte) f.getType();
		return 3;
	}
	
	/**
	 * Writes ff fe, a two-byte total length, the type and the data; e.g. 10 data bytes give a
	 * length of 15. The total must fit the 16-bit length field.
	 */
	private int _Server_encode_short(byte[] b, Frame f) {
		int len = 5;
		int dlen = f.getDataLength();
		if (dlen > 0) {
			len += dlen;
		}
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xfe;
		Misc.shortToBytes((short) len, b, 2);
		b[4] = (byte) f.getType();
		if (dlen > 0) {
			System.arraycopy(f.getDataBuffer(), 0, b, 5, dlen);
		}
		return len;
	}
	
	/**
	 * Long layout: ff ff, total length (13 plus data) at 2, stream ID at 4, sequence number at 8,
	 * type at 12, data from 13.
	 */
	private int _Server_encode_long(byte[] b, Frame f) {
		int len = 13;
		int dlen = f.getDataLength();
		if (dlen > 0) {
			len += dlen;
		}
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xff;
		Misc.shortToBytes((short) len, b, 2);
		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 4);
		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 8);
		b[12] = (byte) f.getType();
		if (dlen > 0) {
			System.arraycopy(f.getDataBuffer(), 0, b, 13, dlen);
		}
		return len;		
	}

	/**
	 * Ten bytes: ff fc, stream ID at 2, sequence number at 6; the type is not sent because the
	 * decoder maps 0xfc back to type 3, and likewise 0xfb to type 29 below.
	 */
	private int _Server_encode_ack(byte[] b, Frame f) {
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xfc;
		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 2);
		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 6);
		return 10;		
	}
	
	private int _Server_encode_retransmit(byte[] b, Frame f) {
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xfb;
		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 2);
		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 6);
		return 10;		
	}

	/**
	 * Picks the shortest layout that carries the frame: zero stream ID and sequence number allow
	 * the very short or short form, a data-less type 3 or 29 the ten-byte form, everything else
	 * the long form. result must hold the whole frame. Returns the byte count, or 0 when txd
	 * throws IllegalStateException, which also raises badState.
	 */
	@Override
	public synchronized int Server_encode(final byte[] result, Frame frame) {
		if (newStyle)
			return newStyle_encode(result, frame);
		
		int stream_id = frame.getStreamId();
		int seqno     = frame.getSeqNo();
		int type      = frame.getType();
		int dlen      = frame.getDataLength();
		
		int len;
		
		if (stream_id == 0 && seqno == 0) {
			if (dlen <= 0)
				len = _Server_encode_veryshort(result, frame);
			else
				len = _Server_encode_short(result, frame);
		} else if (dlen <= 0) {
			// optimize for commonly used frames
			if (type == 3)
				len = _Server_encode_ack(result, frame);
			else if (type == 29)
				len = _Server_encode_retransmit(result, frame);
			else
				len = _Server_encode_long(result, frame);
		} else {
			// standard frame
			len = _Server_encode_long(result, frame);
		}
		
		// The disguiser runs after header and data are complete, so it covers every byte of the
		// frame.
		if (len > 0) {
			if (txd != null) {
				try {
					txd.encrypt(result, 0, len);
				} catch (IllegalStateException e) {
					badState = true;
					return 0;
				}
			}
		}

		return len;
	}
	
	@Override
	public Frame Client_decode(byte[] junk) {
		return Client_decode(junk, junk != null ? junk.length : 0);
	}

	/**
	 * Old-format decoder: appends the new bytes, then runs a byte-level state machine until one
	 * frame is complete or input runs out. Only one frame comes back per call, so buffered frames
	 * are drained by calling again with null or zero bytes. Returns null while incomplete, after
	 * skipping bad input, or on error with badState set.
	 */
	@Override
	public synchronized Frame Client_decode(byte[] junk, int bytes) {
		if (newStyle)
			return newStyle_decode(junk, bytes);
		
		if (junk != null && bytes != 0) {

			// The buffer is grown to exactly the needed size, but once it has reached 65536 bytes
			// everything buffered, including a partial frame, is discarded instead.
			if (decoderbuffer.length - db_length < bytes) {
				if (decoderbuffer.length >= 65536) {
					Log.getLog().debug("flushing decoder buffer, size is " + decoderbuffer.length);
					db_length = 0;
					db_pos = 0;
					ct_pos = 0;
					size = 0;
					return null;
				}
				byte[] nb = new byte[db_length + bytes];
				System.arraycopy(decoderbuffer, 0, nb, 0, db_length);
				decoderbuffer = nb;
			}
			
			System.arraycopy(junk, 0, decoderbuffer, db_length, bytes);
			db_length += bytes;
		}

		// Fewer than three buffered bytes cannot complete even the very short frame.
		if (db_length >= 3) {
			int garbage_count = 0;
			// Limits the loop to 1000 steps per call; exceeding it dumps the buffer and sets
			// badState.
			int protection = 1000;
			
			while (db_pos < db_length && (size == 0 || ct_pos < size)) {
				
				// Every frame must start with 0xff; any other byte here ends the call with
				// badState set, because garbage_count is already positive after the increment.
				if (ct_pos == 0) {
					byte b = decoderbuffer[db_pos++];
					if (rxd != null)
						b = rxd.decrypt(b);
					
					// first byte must be the frame start marker
					if (b == (byte) 0xff) {
						cleartext[ct_pos++] = b;
					} else {
						if (garbage_count == 0) {
							Log.getLog().debug("skipping bad frame start character");
						}
						garbage_count++;
						if (garbage_count > 0) {
							Log.getLog().debug("CoDec_bytestream is in a bad state");
							badState = true;
							return null;
						}
					}
				} else if (ct_pos == 1) {
					// garbage_count is positive here only after a rejected layout code or
					// oversized frame in this call; more than 100 such resets saves a hex dump and
					// gives up with badState.
					if (garbage_count > 0) {
						Log.getLog().debug("NOTE! " + garbage_count + " bytes of garbage skipped: " + Misc.hex(decoderbuffer, db_length > 64? 64 : db_length));
						if (garbage_count > 100) {
							synchronized(garbageBuffer) {
								if (garbageBuffer.length() > 131072)
									garbageBuffer.setLength(0);
								garbageBuffer.append(Misc.hex(decoderbuffer, db_length));
							}
							badState = true;
							return null;
						}
						garbage_count = 0;
					}

					byte b = decoderbuffer[db_pos++];
					if (rxd != null)
						b = rxd.decrypt(b);
					
					// second byte needs to be validated
					if ((b & 0xff) < 251) {
						ct_pos = 0;
						size = 0;
						garbage_count++;
						Log.getLog().debug("bad frame encapsulation type code");
						continue;
					}
					cleartext[ct_pos++] = b;

					// The fixed-size forms get their size now; for 0xfe and 0xff size stays 0
					// until the length field at offsets 2 and 3 has been read.
					if (b == (byte) 0xfd) {
						// very short control frame, just 3 bytes _Server_encoded
						size = 3;
					} else if (b == (byte) 0xfc) {
						// short control frame, 10 bytes _Server_encoded
						size = 10;
					} else if (b == (byte) 0xfb) {
						// short control frame, 10 bytes _Server_encoded
						size = 10;
					}
				} else if (size > 0) {
					// get rest of frame with a single shot

					int cnt = Math.min(db_length - db_pos, size - ct_pos);

					// cnt is what is both available and still missing; e.g. size 15, ct_pos 4 and
					// 20 unread bytes give 11. Zero, or a count that would overrun cleartext,
					// drops the frame.
					if (cnt <= 0 || cnt > cleartext.length - ct_pos) {
						ct_pos = 0;
						size = 0;
						garbage_count++;
						Log.getLog().debug("overly long frame cnt=" + cnt);
						break;
					}

					if (rxd != null)
						rxd.decrypt(decoderbuffer, db_pos, cnt, cleartext, ct_pos);
					else
						System.arraycopy(decoderbuffer, db_pos, cleartext, ct_pos, cnt);

					db_pos += cnt;
					ct_pos += cnt;
				} else {
					// read up to the length field, then compute the
					// frame size from it

					if (ct_pos < 4) {
						byte b = decoderbuffer[db_pos++];
						if (rxd != null)
							b = rxd.decrypt(b);
						cleartext[ct_pos++] = b;
					} else {
						// The length bytes give the total frame size, unsigned; e.g. ff fe 00 07
						// means two data bytes after the type. A zero length drops the header and
						// waits for the next 0xff.
						size = Misc.bytesToShort(cleartext, 2) & 65535;
						if (size == 0)
							ct_pos = 0; // empty length word, restart at the next 0xFF
					}

					badState = false;
				}

				// cleartext has a fixed size, so a declared length beyond it resets the frame and
				// counts as garbage.
				if (size > cleartext.length || ct_pos >= cleartext.length) {
					ct_pos = 0;
					size = 0;
					garbage_count++;
					Log.getLog().debug("variable length frame is oversized");
					continue;
				}
				
				if (--protection < 0) {
					Log.getLog().debug("CoDec_bytestream protection violation, decoderbuffer dump follows");
					Misc.hexdump("decoderbuffer", decoderbuffer, db_pos);
					badState = true;
					return null;
				}
			}
		}

		// Frame complete: unread bytes are shifted to the start of decoderbuffer so db_pos can
		// restart at 0.
		if (ct_pos >= size && size != 0) {
			if (db_pos < db_length) {
				// move interim data down to the lower address
				System.arraycopy(decoderbuffer, db_pos, decoderbuffer, 0, db_length - db_pos);
				db_length -= db_pos;
				db_pos = 0;
			} else {
				db_length = 0;
				db_pos = 0;
			}

			Frame f;
			int stream_id = -1;
			int seqno     = -1;
			
			// The second byte selects the layout; the first is always 0xff here because nothing
			// else is stored at position 0.
			switch(cleartext[1]) {
			case (byte) 0xff:
				// A declared size below the 13-byte header yields no frame, but its bytes are
				// still consumed.
				int datalen = size - 13;
				if (datalen < 0) {
					f = null;
				} else {
					stream_id = Misc.bytesToInt(cleartext, 4);
					seqno     = Misc.bytesToInt(cleartext, 8);
					f = Frame.getInstance(cleartext[12], stream_id, seqno, Arrays.copyOfRange(cleartext, 13, size));
					byte[] buffer = f.getDataBuffer();
					assert datalen == buffer.length;			
				}
				break;
			case (byte) 0xfe:
				datalen = size - 5;
				if (datalen < 0 || datalen > 65535) {
					f = null;
				} else {
					f = Frame.getInstance(cleartext[4] & 0xff, Arrays.copyOfRange(cleartext, 5, size));
					byte[] buffer = f.getDataBuffer();
					
					if (datalen > 0 && datalen > buffer.length) {
						f = null;
					}
				}
				break;
			case (byte) 0xfd:
				f =  Frame.getInstance(cleartext[2] & 0xff);
				break;
			case (byte) 0xfc:
				stream_id = Misc.bytesToInt(cleartext, 2);
				seqno     = Misc.bytesToInt(cleartext, 6);
				f =  Frame.getInstance(3, stream_id, seqno);
				break;
			case (byte) 0xfb:
				stream_id = Misc.bytesToInt(cleartext, 2);
				seqno     = Misc.bytesToInt(cleartext, 6);
				f =  Frame.getInstance(29, stream_id, seqno);
				break;
			default:
				f = null;
			}

			// Resetting size and ct_pos lets the next call start on a fresh frame.
			size = 0;
			ct_pos = 0;
			return f;
		}

		return null;
	}

	/**
	 * Both directions use the same format, so client and server share one encoder and one decoder.
	 */
	@Override
	public int Client_encode(byte[] result, Frame f) {
		return Server_encode(result, f);
	}

	@Override
	public Frame Server_decode(byte[] junk) {
		return Client_decode(junk);
	}

	@Override
	public Frame Server_decode(byte[] junk, int bytes) {
		return Client_decode(junk, bytes);
	}
	
	final String ALG = "AES/CBC/PKCS5Padding";
	final String HMAC = "HmacSHA256";
	final SecureRandom sr = new SecureRandom();
	/**
	 * One key per direction; each serves both as the AES key and as the HMAC key for that
	 * direction.
	 */
	SecretKeySpec encryptionKeySpec = null;
	SecretKeySpec decryptionKeySpec = null;
	Cipher cipher_e = null;
	Cipher cipher_d = null;
	
	/**
	 * A key turns on encryption of outgoing new-format frames and creates the Cipher once; null
	 * turns encryption off again.
	 */
	public synchronized void newStyle_setEncryptionKey(byte[] key) {
		if (key != null) {
			encryptionKeySpec = new SecretKeySpec(key, "AES");
			if (cipher_e == null) {
				try {
					cipher_e = Cipher.getInstance(ALG);
				} catch (NoSuchAlgorithmException e) {
					Log.getLog().debug("No such algorithm: " + ALG);
				} catch (NoSuchPaddingException e) {
					Log.getLog().debug("No such padding: " + ALG);
				}
			}
		} else {
			encryptionKeySpec = null;
			cipher_e = null;
		}
	}
	
	/**
	 * Receive-side counterpart of newStyle_setEncryptionKey; it must match the sender's key for
	 * HMAC checks to pass.
	 */
	public synchronized void newStyle_setDecryptionKey(byte[] key) {
		if (key != null) {
			decryptionKeySpec = new SecretKeySpec(key, "AES");
			if (cipher_d == null) {
				try {
					cipher_d = Cipher.getInstance(ALG);
				} catch (NoSuchAlgorithmException e) {
					Log.getLog().debug("No such algorithm: " + ALG);
				} catch (NoSuchPaddingException e) {
					Log.getLog().debug("No such padding: " + ALG);
				}
			}
		} else {
			decryptionKeySpec = null;
			cipher_d = null;
		}
	}
	
	/**
	 * Stream-related types carry eight extra header bytes: stream ID and sequence number.
	 */
	boolean isStreamRelated(int type) {
		boolean isStreamRelated = false;
		
		switch(type) {
		
		// the following are stream related
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 29:
			isStreamRelated = true;
			break;
		}
		
		return isStreamRelated;
	}
	
	/**
	 * Draws 16 random bytes and draws again while every byte is zero, so the IV is never all
	 * zeros.
	 */
	byte[] genIV() {
		byte[] iv = new byte[16];

		while(true) {
			sr.nextBytes(iv);
			
			for(byte b : iv) {
				if (b != 0)
					return iv;
			}
		}
	}
	
	/**
	 * Plain layout: type, a zero byte, 16-bit big-endian data length, then stream ID and sequence
	 * number for stream-related types, then data. With an encryption key the output is: ciphertext
	 * length (2 bytes), first 14 bytes of HMAC-SHA256, 16-byte IV, ciphertext from offset 32.
	 * Returns 0 on any crypto failure.
	 */
	public int newStyle_encode(final byte[] result, Frame frame) {
		int type = frame.getType();
		
		// frames of type 0 are sent as a single 0xff byte
		if (type == 0) {
			result[0] = (byte) 0xff;
			return 1;
		}

		boolean streamRelated = isStreamRelated(type);
				
		int dlen = frame.getDataLength();
		
		int cleartextsize = 4
				+ (streamRelated ? 8 : 0)
				+ dlen;
		
		// Unencrypted frames go straight into result; encrypted ones need a scratch array because
		// the ciphertext lands at offset 32.
		byte[] ct = encryptionKeySpec != null ? new byte[cleartextsize] : result;

		int ptr = 0;
		
		ct[ptr++] = (byte) type;
		ct[ptr++] = (byte) 0;
		ct[ptr++] = (byte) (dlen >> 8 & 0xff);
		ct[ptr++] = (byte) (dlen & 0xff);
		if (streamRelated) {
			Misc.intToBytes(frame.getStreamId(), ct, ptr);
			ptr += 4;
			Misc.intToBytes(frame.getSeqNo(), ct, ptr);
			ptr += 4;
		}

		if (dlen > 0) {
			System.arraycopy(frame.getDataBuffer(), 0, ct, ptr, dlen);
		}
		
		if (encryptionKeySpec == null) {
			return cleartextsize;
		}
		
		// real encryption, so we add IV and HMAC
		
		byte[] iv = genIV();
		
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		
		try {
			cipher_e.init(Cipher.ENCRYPT_MODE, encryptionKeySpec, ivParameterSpec);
		} catch (InvalidKeyException e) {
			Log.getLog().debug("Invalid key exception");
			return 0;
		} catch (InvalidAlgorithmParameterException e) {
			Log.getLog().debug("Invalid algorithm parameter exception");
			return 0;
		}
		
		int ciphersize;
		try {
			// PKCS5 padding rounds up to whole 16-byte blocks; e.g. a data-less type 3 frame has
			// 12 plaintext bytes, 16 cipher bytes and 48 bytes in total.
			ciphersize = cipher_e.doFinal(ct, 0, cleartextsize, result, 32);
		} catch (ShortBufferException ex) {
			Log.getLog().debug("Short buffer exception");
			return 0;
		} catch (IllegalBlockSizeException ex) {
			Log.getLog().debug("Illegal block size exception");
			return 0;
		} catch (BadPaddingException ex) {
			Log.getLog().debug("Bad padding excpetione");
			return 0;
		}
		
		System.arraycopy(iv, 0, result, 16, 16);
		
		result[0] = (byte)((ciphersize >> 8) & 0xff);
		result[1] = (byte)(ciphersize & 0xff);

		Mac m;

		try {
			m = Mac.getInstance(HMAC);
			m.init(encryptionKeySpec);
		} catch (NoSuchAlgorithmException ex) {
			Log.getLog().debug("No such algorithm exception: " + HMAC);
			return 0;
		} catch (InvalidKeyException ex) {
			Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
			return 0;
		}
		
		// The HMAC is computed over the ciphertext bytes from offset 32; only 14 of its 32 bytes
		// fit between the length field and the IV.
		m.update(result, 32, ciphersize);
		byte[] hmac = m.doFinal();
		System.arraycopy(hmac, 0, result, 2, 14);
		
		return ciphersize + 32;
	}

	/**
	 * Unlike the old decoder, the buffer never grows: input that does not fit discards everything
	 * buffered and sets badState. Each call takes at most one frame from the start of
	 * decoderbuffer and shifts the rest down, so further buffered frames need more calls.
	 */
	public Frame newStyle_decode(final byte[] junk, final int bytes) {
		
		if (bytes > 0) {
			if (bytes > decoderbuffer.length - db_length) {
				Log.getLog().debug("decoderbuffer overrun");
				db_length = 0;
				badState = true;
				return null;
			}
			
			System.arraycopy(junk, 0, decoderbuffer, db_length, bytes);
			db_length += bytes;
		}
		
		if (db_length <= 0)
			return null;
		
		if (decoderbuffer[0] == (byte) 0xff) {
			// single byte frame of type 0
			System.arraycopy(decoderbuffer, 1, decoderbuffer, 0, db_length - 1);
			db_length--;
			return Frame.getInstance(0);
		}
		
		boolean streamRelated;
		int dlen;
		
		if (decryptionKeySpec != null) {
			// real decryption mode
			if (db_length < 48) { // 32 bytes header plus at least one cipher block
				return null;
			}
			
			int ciphersize = Misc.bytesToShort(decoderbuffer) & 65535;
			
			int cs = ciphersize + 32;
			
			// Wait until the whole frame has arrived before checking it.
			if (cs > db_length) {
				return null;
			}
						
			Mac m;

			try {
				m = Mac.getInstance(HMAC);
				m.init(decryptionKeySpec);
			} catch (NoSuchAlgorithmException ex) {
				Log.getLog().debug("No such algorithm exception: " + HMAC);
				badState = true;
				return null;
			} catch (InvalidKeyException ex) {
				Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
				badState = true;
				return null;
			}
			
			m.update(decoderbuffer, 32, ciphersize);
			
			byte[] hmac = m.doFinal();
			
			// A mismatch drops exactly this frame's cs bytes and leaves later frames buffered.
			for(int i = 0;i < 14;i++) {
				if (hmac[i] != decoderbuffer[2 + i]) {
					Log.getLog().debug("Bad HMAC received: " + i + " " + hmac[i] + " " + decoderbuffer[2 + i]);
					System.arraycopy(decoderbuffer, cs, decoderbuffer, 0, db_length - cs);
					db_length -= cs;
					return null;
				}
			}
			
			IvParameterSpec ivParameterSpec = new IvParameterSpec(decoderbuffer, 16, 16);
			
			try {
				cipher_d.init(Cipher.DECRYPT_MODE, decryptionKeySpec, ivParameterSpec);
			} catch (InvalidKeyException e) {
				Log.getLog().debug("Invalid key exception");
				return null;
			} catch (InvalidAlgorithmParameterException e) {
				Log.getLog().debug("Invalid algorithm parameter exception");
				return null;
			}
			
			try {
				size = cipher_d.doFinal(decoderbuffer, 32, ciphersize, cleartext, 0);
			} catch (ShortBufferException ex) {
				Log.getLog().debug("Short buffer exception");
				return null;
			} catch (IllegalBlockSizeException ex) {
				Log.getLog().debug("Illegal block size exception");
				return null;
			} catch (BadPaddingException ex) {
				Log.getLog().debug("Bad padding exception");
				return null;
			} finally {
				// Runs even when decryption fails, so a frame that passed the HMAC check is always
				// consumed.
				System.arraycopy(decoderbuffer, cs, decoderbuffer, 0, db_length - cs);
				db_length -= cs;
			}
			
			// Fewer than four plaintext bytes cannot hold the header.
			if (size < 4) {
				return null;
			}
			streamRelated = isStreamRelated(cleartext[0]);
			dlen = Misc.bytesToShort(cleartext, 2) & 65535;
		} else {
			// no encryption
			if (db_length < 4) {
				return null;
			}
			
			streamRelated = isStreamRelated(decoderbuffer[0]);
			
			dlen = Misc.bytesToShort(decoderbuffer, 2) & 65535;
			// The frame size comes from the header; e.g. a stream-related frame with 20 data bytes
			// is 32 bytes long.
			size = (streamRelated ? 12 : 4) + dlen;
			
			if (size > cleartext.length) {
				Log.getLog().debug("cleartext buffer overrun");
				badState = true;
				return null;
			}
			
			if (size > db_length) {
				return null;
			}
			
			System.arraycopy(decoderbuffer, 0, cleartext, 0, size);
			
			System.arraycopy(decoderbuffer, size, decoderbuffer, 0, db_length - size);
			db_length -= size;
		}
				
		// we got a frame, so now we build it and return
		
		Frame f = null;
		
		final int type = cleartext[0];
		
		if (streamRelated) {
			int streamid = Misc.bytesToInt(cleartext, 4);
			int seqno = Misc.bytesToInt(cleartext, 8);
			
			byte[] data = null;
			
			if (dlen > 0) {
				// In encrypted mode size comes from decryption, so the header's dlen is checked
				// against it before copying.
				if (dlen + 12 > size) {
					// inconsistent length, drop the frame
					return null;
				}
				data = Arrays.copyOfRange(cleartext, 12, 12 + dlen);
			}
			f = Frame.getInstance(type, streamid, seqno, data, dlen);
		} else {
			byte[] data = null;
			
			if (dlen > 0) {
				if (dlen + 4 > size) {
					// inconsistent length, drop the frame
					return null;
				}
				data = Arrays.copyOfRange(cleartext, 4, 4 + dlen);
			}
			f = Frame.getInstance(type, data, dlen);
		}
		
		return f;
	}
}
