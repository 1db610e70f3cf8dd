package de.priritor.ems;

/**
 * defines on-the-wire behaviour
 *
 */
public interface CoDec {
	/**
	 * Each direction has its own Disguiser. TX is applied to outgoing bytes and RX to incoming
	 * bytes.
	 */
	public void setTXDisguiser(Disguiser d);
	public void clearTX();
	public void setRXDisguiser(Disguiser d);
	public void clearRX();
	
	/**
	 * Reports whether the decoder has seen input it could not frame.
	 */
	public boolean badState();
	
	/**
	 * Encodes from the server's perspective
	 * */
	public int Server_encode(byte[] b, Frame f);
	
	/**
	 * Decodes from the server's perspective
	 * */
	public Frame Server_decode(byte[] junk);
	
	/**
	 * Decodes from the server's perspective
	 * */
	public Frame Server_decode(byte[] junk, int bytes);
	
	/**
	 * Encodes from the client's perspective
	 * */
	public int Client_encode(byte[] b, Frame f);
	
	/**
	 * Decodes from the client's perspective
	 * */
	public Frame Client_decode(byte[] junk);
	
	/**
	 * Decodes from the client's perspective
	 * */
	public Frame Client_decode(byte[] junk, int bytes);
}
