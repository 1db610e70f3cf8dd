/*
 * Converts Frames to and from byte buffers, with separate server-side and client-side encode and
 * decode methods and transmit and receive Disguisers that can be set and read.
 */
package de.priritor.ems;

public interface CoDec
{
    public void setTXDisguiser(Disguiser d);
    public Disguiser getTXDisguiser();
    public void clearTX();

    public void setRXDisguiser(Disguiser d);
    public Disguiser getRXDisguiser();
    public void clearRX();

    public boolean badState();

    public int Server_encode(byte[] b, Frame f);
    public Frame Server_decode(byte[] b);
    public Frame Server_decode(byte[] b, int l);

    public int Client_encode(byte[] b, Frame f);
    public Frame Client_decode(byte[] b);
    public Frame Client_decode(byte[] b, int l);
}
