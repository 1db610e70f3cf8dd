/*
 * Packs Frames into single datagrams and back. Each packet is a 12-byte session id, a 4-byte seed,
 * a CRC32 and then the frame body: stream id, sequence number, one type byte and payload. The body
 * is encrypted with the transmit Disguiser when a nonzero seed is chosen, and the CRC is taken
 * over the encrypted body. Client and server methods share encode and decode, and peekSessionId
 * checks the CRC and reads the session id without a codec instance.
 */
package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.util.Arrays;
import java.util.zip.CRC32;

public class CoDec_UDP implements CoDec
{
    private String session_id_string;
    private byte[] session_id;
    private final Disguiser txd;
    private final Disguiser rxd;
    private byte[] encryption_secret;
    private boolean use_iv;
    
    private final CRC32	crc32_enc = new CRC32();
    /**
     * Static, so shared by every caller of peekSessionId and locked there; crc32_enc is per
     * instance but also locked because encode can run on several threads.
     */
    private static final CRC32	crc32_dec = new CRC32();
    
    public CoDec_UDP(Disguiser d_rx, Disguiser d_tx)
    {
	this.rxd = d_rx;
	this.txd = d_tx;
    }
    
    /**
     * Each character is cast to a byte; ids longer than 12 characters are cut off and shorter ones
     * zero-padded.
     */
    public void setSessionID (final String sid) 
    {
        session_id_string = sid;
        session_id = new byte[12];
        int l = sid.length();
        for (int i = 0; i < session_id.length; i++)
        {
            if (i < l)
        	session_id[i] = (byte) sid.charAt(i);
            else
                session_id[i] = (byte) 0;
        }
    }
    private String getSessionIDString ()
    {
	if (session_id_string == null)
	{
	    int l;
	    // Stops at the first zero byte, matching the padding of setSessionID, for ids taken from a
	    // packet in decode.
	    for (l = 0; l < 12 && session_id[l] != 0; l++);

	    session_id_string = new String (session_id, 0, l, Charsets.US_ASCII); 
	}
	return session_id_string;
    }
    private void reseed (final Disguiser d, final int iv)
    {
	d.seed (getSessionIDString(), encryption_secret, iv);
    }
    private void reseed (final Disguiser d, final int iv, final boolean flag)
    {
	// With flag false the Disguiser is seeded with no secret and seed 0.
	d.seed (getSessionIDString(), flag ? encryption_secret : null, flag ? iv : 0);
    }
    
    /**
     * The Disguisers are fixed at construction, so both setters throw.
     */
    public synchronized void setTXDisguiser(Disguiser d)
    {
	throw new IllegalArgumentException ("don't call this anymore on UDP codec");
    }
    public synchronized Disguiser getTXDisguiser()
    {
	return txd;
    }
    public synchronized void setRXDisguiser(Disguiser d)
    {
	throw new IllegalArgumentException ("don't call this anymore on UDP codec");
    }
    public synchronized Disguiser getRXDisguiser()
    {
	return rxd;
    }
    
    public void clearTX ()
    {
	
    }
    
    public void clearRX ()
    {
	
    }
    
    public boolean badState ()
    {
	return false;
    }
    
    public void setEncryptionSecret (byte[] es)
    {
	encryption_secret = es;
    }
    
    public void startUsingCredentials ()
    {
	use_iv = true;
    }
    
    public void stopUsingCredentials ()
    {
	use_iv = false;
    }
    
    public int Client_encode(byte[] b, Frame f)
    {
	return encode (b, f);
    }
    
    public Frame Server_decode(byte[] b)
    {
	return decode (b, b.length);
    }
    
    public Frame Server_decode(byte[] b, int l)
    {
	return decode (b, l);
    }
    
    public int Server_encode(byte[] b, Frame f)
    {
	return encode (b, f);
    }
    
    public Frame Client_decode(byte[] b)
    {
	return decode (b, b.length);
    }
    
    public Frame Client_decode(byte[] b, int length)
    {
	return decode (b, length);
    }
    
    //=========================================================================================
    
    int encode (byte[] b, Frame f) {

	int dl = f.getDataLength();
	int p = 0;

	
	System.arraycopy (session_id, 0, b, p, session_id.length);
	p += session_id.length;
	
	// put iv in place
	int seed = 0;
	// A seed is drawn only when a transmit Disguiser exists and startUsingCredentials was called;
	// 0 is excluded because a zero seed tells decode the body is not encrypted.
	if (txd != null && use_iv)
	{
	    do
	    {
		seed = Misc.randomInt();
	    } while (seed == 0);
	}
	Misc.intToBytes (seed, b, p);
	p += 4;
	
	// The CRC slot is filled last, after encryption, so it covers the bytes actually sent.
	int crc32_pos = p;
	p += 4; // room for crc32

	int data_start = p;
	
	Misc.intToBytes (f.getStreamId(), b, p);
	p += 4;

	Misc.intToBytes (f.getSeqNo(), b, p);
	p += 4;
	
	b[p] = (byte) f.getType();
	p++;

	byte[] d = f.getDataBuffer();

	if (d != null)
	{
	    System.arraycopy (d, 0, b, p, dl);
	    p += dl;
	}

	int data_len = p - data_start;

	// encrypt

	if (txd != null && seed != 0)
	{
	    synchronized (txd)
	    {
		reseed (txd, seed, use_iv);
		txd.encrypt (b, data_start, data_len);
	    }
	}
	
	// create crc32
	int crc32;
	synchronized (crc32_enc)
	{
	    crc32_enc.reset();
	    crc32_enc.update(b, data_start, data_len);
	    crc32 = (int) crc32_enc.getValue();
	}
	
	Misc.intToBytes (crc32, b, crc32_pos);

	// p is the packet length: 29 header bytes plus the payload length.
	return p;
    }

    public static String peekSessionId (byte[] b, int len)
    {
	// 29 is the smallest packet: 12 id + 4 seed + 4 CRC + 4 stream id + 4 sequence number + 1 type
	// byte.
	if (len < 29)
	    return null;
	
	if ( (b[0] & 32) != 0)
	    return null;

	// crc32 test
	int crc32_pos = 16;
	// The CRC covers everything after the CRC field, offset 20 up to len, as encode writes it.
	int data_start = crc32_pos + 4;
	int data_len = len - data_start;
	int crc32_should = Misc.bytesToInt (b, crc32_pos);
	int crc32_is;

	synchronized (crc32_dec)
	{
	    crc32_dec.reset();
	    crc32_dec.update(b, data_start, data_len);
	    crc32_is = (int) crc32_dec.getValue();
	}
	
	if (crc32_should != crc32_is)
	    return null;
	
	String session_id = null;
	int l;
	for (l = 0; l < 12 && b[l] != 0; l++);

	session_id = new String (b, 0, l, Charsets.US_ASCII);

	return session_id;
    }

    Frame decode (byte[] b, int len)
    {
	int data_start = 16 + 4;
	int data_len = len - data_start;
	
	// same session id?
	
	if (session_id == null)
	{
	    // When no id is set yet, the first decoded packet supplies it; afterwards packets with
	    // another id give null. The CRC is not checked here; peekSessionId does that.
	    session_id = new byte[12];
	    System.arraycopy(b, 0, session_id, 0, 12);
	}
	else
	{
	    for (int i = 0; i < 12; i++)
	    {
		if (session_id[i] != b[i])
		    return null;
	    }
	}

	// ok

	int seed = Misc.bytesToInt(b, 12);
	
	// A nonzero seed marks an encrypted body and also sets use_iv, so later encode calls on this
	// codec draw a seed too.
	if (rxd != null && seed != 0)
	{
	    use_iv = true;
	    
	    synchronized (rxd)
	    {
		reseed (rxd, seed);
		rxd.decrypt (b, data_start, data_len);
	    }
	}

	int stream_id, seqno, type;

	int p = data_start;
	stream_id = Misc.bytesToInt(b, p);
	p += 4;
	seqno = Misc.bytesToInt(b, p);
	p += 4;
	type = b[p++] & 255;

	// The payload is copied from offset 29 to len, so it is empty for a 29-byte packet.
	Frame f = Frame.getInstance(type, stream_id, seqno, Arrays.copyOfRange(b, p, len));
	    
	return f;
    }
}
