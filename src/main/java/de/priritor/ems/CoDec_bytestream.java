package de.priritor.ems;

import de.priritor.Misc;

/**
 * This CoDec does very minimal framing: every Frame starts with 0xFF followed by a marker byte (0xFB..0xFF).
 * Bytes that do not fit this framing are skipped as garbage.
 *
 */
public class CoDec_bytestream implements CoDec {
	/**
	 * decoderbuffer may grow but cleartext never does, so any frame longer than 9000 bytes is
	 * dropped.
	 */
	byte[] decoderbuffer = new byte[9000];
	byte[] cleartext = new byte[9000];
	int db_length;
	int db_pos;
	int ct_pos;
	int size;
	Disguiser rxd;
	Disguiser txd;
	volatile boolean badState;
	StringBuffer garbageBuffer;
	
	public CoDec_bytestream() {
		this(null, null);
	}
	
	/**
	 * Initialize with Disguisers
	 */
	public CoDec_bytestream(Disguiser rxd, Disguiser txd) {
		this.rxd = rxd;
		this.txd = txd;
		size = 0;
		ct_pos = 0;
		db_pos = 0;
		db_length = 0;
	}
	
	/**
	 * Set the outbound disguiser
	 * */
	public synchronized void setTXDisguiser(Disguiser txd) {
		this.txd = txd;
	}
	
	/**
	 * Set the inbound disguiser
	 * */
	public synchronized void setRXDisguiser(Disguiser rxd) {
		this.rxd = rxd;
	}
	
	/**
	 * Nothing to reset on the outbound side
	 * */
	public void clearTX() {
		
	}
	
	/**
	 * Resets the inbound decoding state
	 * */
	public synchronized void clearRX() {
		ct_pos = 0;
		size = 0;
		badState = false;
	}
	
	/**
	 * Determines, wether we had junk as input.
	 * */
	public boolean badState() {
		// confused state -- crashed
		return badState;
	}
	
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
	 * searches a byte in the buffer
	 * @return the position of the first occurrence of what in buffer or -1 if not found
	 * */
	private int posByte(byte []buffer, int length, byte what) {
		if (length <= 0) 
			return -1;

		for (int p=0;p<length;p++)
			if (buffer[p]==what)
				return p;
		
		return -1;
	}

	/*
	 0xFF 0xFD 
	 0xFF 0xFE LEN<w> TYPE DATA...
	 0xFF 0xFF LEN<w> STREAM-ID<w> SEQNO<w> TYPE DATA...
	 */
	private int _Server_encode_veryshort(byte [] b, Frame f) {
		b[0] = (byte)0xFF;
		b[1] = (byte)0xFD;
		b[2] = (byte)f.getType();
		return 3;
	}
	
	/*
	 0xFF 0xFE LEN<w> TYPE DATA...
	 0xFF 0xFD 
	 0xFF 0xFF LEN<w> STREAM-ID<w> SEQNO<w> TYPE DATA...
	 */
	private int _Server_encode_short(byte [] b, Frame f) {
		// Length covers the whole frame including the markers. For example, 100 data bytes give
		// 105.
		int len = (1+1+2+1);
		int dlen = f.getDataLength();
		if (dlen > 0) {
			len += dlen;
		}
		
		b[0] = (byte)0xFF;
		b[1] = (byte)0xFE;
				
		Misc.shortToBytes((short)len, b, 2);

		b[4] = (byte)f.getType();
		
		if (dlen > 0) {
			System.arraycopy(f.getDataBuffer(), 0, b, 5, dlen);
		}
		return len;
	}

	private int _Server_encode_long(byte [] b, Frame f) {
		// Header is 13 bytes, so 100 data bytes give a length of 113.
		int len = (1+1+2+4+4+1);
		int dlen = f.getDataLength();
		if (dlen > 0) {
			len += dlen;
		}
		
		b[0] = (byte)0xFF;
		b[1] = (byte)0xFF;
				
		Misc.shortToBytes((short)len, b, 2);

		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 4);

		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 8);

		b[12] = (byte)f.getType();
		
		if (dlen > 0) {
			System.arraycopy(f.getDataBuffer(), 0, b, 13, dlen);
		}
		return len;
	}
	
	/*
	 0xFF 0xFC STREAM-ID SEQNO
	 */
	private int _Server_encode_ack(byte[] b, Frame f) {
		b[0] = (byte)0xFF;
		b[1] = (byte)0xFC;
		
		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 2);

		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 6);
	
		return 10;
	}
	
	/*
	 0xFF 0xFB STREAM-ID SEQNO
	 */
	private int _Server_encode_retransmit(byte[] b, Frame f) {
		b[0] = (byte)0xFF;
		b[1] = (byte)0xFB;
		
		int sid = f.getStreamId();
		Misc.intToBytes(sid, b, 2);

		int seq = f.getSeqNo();
		Misc.intToBytes(seq, b, 6);
	
		return 10;
	}
	
	/**
	 * Encode the Frame using Server_Encode
	 * @param frame Frame to encode
	 * @return length of encoded data
	 */
	public synchronized int Server_encode(byte[] result, Frame frame) {
		int len;
		int stream_id = frame.getStreamId();
		int seqno = frame.getSeqNo();
		int type = frame.getType();
		int dlen = frame.getDataLength();

		// Stream 0 with seq 0 uses the compact 0xFD (no data) or 0xFE form. Data-less type 3 and
		// type 29 frames use the 10-byte forms. Everything else uses 0xFF.
		if (stream_id == 0 && seqno == 0) {
			if (dlen <= 0) {
				len = _Server_encode_veryshort(result, frame);
			} else {
				len = _Server_encode_short(result, frame);
			}
		} else if (dlen <= 0 && type == Frame.FRAME_STREAM_ACK) {
			// ack
			len = _Server_encode_ack(result, frame);
		} else if (dlen <= 0 && type == Frame.FRAME_STREAM_RETRANSMIT) {
			// retransmit request
			len = _Server_encode_retransmit(result, frame);
		} else {
			len = _Server_encode_long(result, frame);
		}
		
		// The whole frame is encrypted, markers included. The decoder must therefore decrypt each
		// byte before it can look for 0xFF.
		if (len > 0 && txd != null) {
			txd.encrypt(result, 0, len);
		}
		
		return len;
	}
	
	/**
	 * Decode the junk using decoderbuffer and Client_decode
	 * @return a Frame or null
	 */
	public Frame Client_decode(byte[] junk) {
		return Client_decode(junk, (junk != null) ? junk.length : 0);
	}
	
	/**
	 * Decode the junk using decoderbuffer
	 * @param junk Buffer with new data, pass null to continue decoding decoderbuffer.
	 * @param bytes size of junk
	 * @return a Frame or null
	 */
	public synchronized Frame Client_decode(byte[] junk, int bytes) {
		// Passing null or zero bytes only continues decoding what is already buffered.
		if (junk != null && bytes != 0) {
			// The buffer grows to exactly the size needed. Once it has reached 64K, an overflow
			// discards all buffered input instead.
			if (decoderbuffer.length-db_length < bytes) {
				if (decoderbuffer.length >= 64*1024) {
					db_length = 0;
					db_pos = 0;
					ct_pos = 0;
					size = 0;
					// stop
					return null;
				}
				byte[] nb = new byte[db_length + bytes];
				System.arraycopy(decoderbuffer, 0, nb, 0, db_length);
				decoderbuffer = nb;
			}
			System.arraycopy(junk, 0, decoderbuffer, db_length, bytes);
			db_length+=bytes;
		}

		if (db_length > 0) {
			byte b;
			int min;
			int pos = 0;
			int garbage_count = 0;
			
			// Parser states: ct_pos 0 looks for 0xFF, ct_pos 1 reads the marker. For 0xFE and 0xFF
			// the size stays unknown until bytes 2..3 hold the length word.
			while (true) {
				if (! (db_pos < db_length))
					break;
				if (size != 0 && ct_pos >= size)
					break;
				
				if (ct_pos == 0) {
					// fill to cleartext[0] or cleartext[1]
					b = decoderbuffer[db_pos++];
					if (rxd != null) 
						b = rxd.decrypt(b);

					// As a signed byte, -1 is 0xFF.
					if (b == -1) {
						cleartext[ct_pos++] = b;
					} else {
						garbage_count++;
					}
				} else if (ct_pos == 1) {
					// More than 100 bytes skipped before a 0xFF sets badState and stores the
					// buffer as hex. The store is emptied once it passes 128K chars.
					if (garbage_count > 0) {
						if (garbage_count > 100) {
							// maybe a server-error occured
							if (garbageBuffer == null) {
								garbageBuffer = new StringBuffer();
							}
							synchronized(garbageBuffer) {
								if (garbageBuffer.length() > 128*1024) {
									garbageBuffer.setLength(0);
								}
								garbageBuffer.append(Misc.hex(decoderbuffer, db_length));
							}
							badState = true;
						}
						garbage_count = 0;
					}
					b = decoderbuffer[db_pos++];
					if (rxd != null) 
						b = rxd.decrypt(b);
					if ((b & 0xff) >= 0xfb) {
						cleartext[ct_pos++] = b;
						if (b == (byte)0xFD) {
							size = (1+1+1);
						} else if (b == (byte)0xFC) {
							size = (1+1+8);
						} else if (b == (byte)0xFB) {
							size = (1+1+8);
						}
					} else {
						// this will likely eat bytes...
						ct_pos = 0;
						size = 0;
						continue;
					}
				} else if (size > 0) {
					// copy the rest of the frame from decoderbuffer
					min = Misc.min(db_length-db_pos, size-ct_pos);
					// If nothing can be copied, or the frame will not fit, the partial frame is
					// dropped and decoding stops for this call.
					if (min > 0 && min <= cleartext.length-ct_pos) {
						if (rxd != null) 
							rxd.decrypt(decoderbuffer, db_pos, min, cleartext, ct_pos);
						else
							System.arraycopy(decoderbuffer, db_pos, cleartext, ct_pos, min);
						db_pos += min;
						ct_pos += min;
					} else {
						// this will likely eat bytes...
						ct_pos = 0;
						size = 0;
						break;
					}
				} else {
					if (ct_pos < 4) {
						// get length-word
						b = decoderbuffer[db_pos++];
						if (rxd != null) 
							b = rxd.decrypt(b);
						cleartext[ct_pos++] = b;
					} else {
						// The length word counts the whole frame from the first 0xFF, so it is
						// also the final value of ct_pos.
						size = Misc.bytesToShort(cleartext, 2);
						if (size == 0) {
							// empty length word, restart at the next 0xFF
							ct_pos = 0;
						}
					}
					
					badState = false; // reset
				}
				
				// A declared size larger than cleartext cannot be assembled, so parsing restarts
				// at the next 0xFF.
				if (size > cleartext.length || ct_pos >= cleartext.length) {
					// frame does not fit into cleartext, drop it
					ct_pos = 0;
					size = 0;
				}
				continue;
			} 
		}

		if (ct_pos >= size && size != 0) {
			// ok...
			Frame f;
			// fetched the whole pdu....
			if (db_pos < db_length) {
				// Leftover bytes move to the front so the next call resumes at the next frame.
				System.arraycopy(decoderbuffer, db_pos, decoderbuffer, 0, db_length-db_pos);
				db_length = db_length-db_pos;
				db_pos = 0;
			} else {
				db_length = 0;
				db_pos = 0;
			}
			
			switch (cleartext[1]) {
			case (byte)0xFD:
				f = Frame.getInstance(0);
				f.setType(cleartext[2]);
				break;
			case (byte)0xFE:
				// Data length is the frame size minus the 5-byte header.
				int datalen = size-(1+1+2+1);
				if (datalen < 0) {
					// bogus
					f = null;
					break;
				}
				f = Frame.getInstance(datalen);
				f.setType(cleartext[4]);
				byte []buffer = f.getDataBuffer();
				if (datalen > 0) {
					if (datalen > buffer.length) {
						// frame buffer too small
						f.recycle("CoDec_bytestream.clientDecode() 0xfe");
						f = null;
						break;
					}
					f.setDataLength(datalen);
					System.arraycopy(cleartext, (1+1+2+1), buffer, 0, datalen);
				}
				break;
			case (byte)0xFF:
				datalen = size-(1+1+2+4+4+1);
				if (datalen < 0) {
					// bogus
					f = null;
					break;
				}
				f = Frame.getInstance(datalen);
				int type = cleartext[12];
				f.setType(type);
				buffer = f.getDataBuffer();
				if (datalen > 0) {
					if (datalen > buffer.length) {
						// frame buffer too small
						f.recycle("CoDec_bytestream.clientDecode() 0xff");
						f = null;
						break;
					}
					f.setDataLength(datalen);
					System.arraycopy(cleartext, (1+1+2+4+4+1), buffer, 0, datalen);
				}
				int stream_id = Misc.bytesToInt(cleartext, (1+1+2));
				int seqno = Misc.bytesToInt(cleartext, 1+1+2+4);
				f.setStreamId(stream_id);
				f.setSeqNo(seqno);
				break;
			case (byte)0xFC:
				f = Frame.getInstance(0);
				f.setType(Frame.FRAME_STREAM_ACK);
				f.setStreamId(Misc.bytesToInt(cleartext, 2));
				seqno = Misc.bytesToInt(cleartext, 6);
				f.setSeqNo(seqno);
				break;
			case (byte)0xFB:
				f = Frame.getInstance(0);
				f.setType(Frame.FRAME_STREAM_RETRANSMIT);
				f.setStreamId(Misc.bytesToInt(cleartext, 2));
				seqno = Misc.bytesToInt(cleartext, 6);
				f.setSeqNo(seqno);
				break;
			default:
				f = null;
			}
			
			size = 0;
			ct_pos = 0;
			
			return f;
		}
		
		return null;
	}

	/**
	 * Both directions use one wire format, so client and server calls share the same code.
	 */
	public int Client_encode(byte[] result, Frame f) {
		return Server_encode(result, f);
	}
	
	public Frame Server_decode(byte[] junk) {
		return Client_decode(junk);
	}
	
	public Frame Server_decode(byte[] junk, int bytes) {
		return Client_decode(junk, bytes);
	}
}
