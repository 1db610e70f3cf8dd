/*
 * Holds an unsigned big-endian byte string as 48-bit limbs, most significant first, and multiplies
 * by or adds a value up to 255 in place; getBytes writes it back out. Example: 8 input bytes fill
 * two limbs, the low 6 bytes in x[1] and the top 2 in x[0], and getBytes returns 12 bytes with 4
 * leading zeros.
 */
package de.priritor.ems;

public class BigAddMul
{
    // we use 6 bytes per long for day-to-day operation and have lots of room here
    static final int	    BYTES_PER_LONG	= 6;
    static final long	    MASK		= (1L << (BYTES_PER_LONG * 8)) - 1;

    final long[]	    x;

    public BigAddMul(byte[] number, int offset, int count)
    {
	int longDigits = count / BYTES_PER_LONG + (count % BYTES_PER_LONG != 0 ? 1 : 0);

	this.x = new long[longDigits];

	int xp = longDigits - 1;
	int shift = 0;

	for (int i = count - 1 + offset; i >= offset; i--)
	{
	    x[xp] |= ((long) number[i] & 0xff) << shift;
	    shift += 8;

	    if (shift == BYTES_PER_LONG * 8)
	    {
		shift = 0;
		xp--;
	    }
	}
    }

    /**
     * A zero value with room for maxBytes bytes, rounded up to whole limbs.
     */
    public BigAddMul(int maxBytes)
    {
	int longDigits = maxBytes / BYTES_PER_LONG + (maxBytes % BYTES_PER_LONG != 0 ? 1 : 0);

	this.x = new long[longDigits];
    }

    public void multiplyByUInt8(int uint8)
    {
	int remainder = 0;

	for (int i = x.length - 1; i >= 0; i--)
	{
	    // A limb below 2^48 times at most 255 plus the carry stays below 2^56, so the long cannot
	    // overflow and the carry fits an int; a carry out of x[0] is dropped.
	    long r = x[i] * uint8 + remainder;

	    x[i] = r & MASK;

	    remainder = (int) (r >> (BYTES_PER_LONG * 8));
	}
    }

    public void addUInt8(int uint8)
    {
	int carry = uint8;

	for (int i = x.length - 1; carry != 0 && i >= 0; i--)
	{
	    long r = x[i] + carry;

	    x[i] = r & MASK;

	    carry = (int) (r >> (BYTES_PER_LONG * 8));
	}
    }

    public byte[] getBytes()
    {
	byte[] bytes = new byte[x.length * BYTES_PER_LONG];

	int bptr = 0;

	for (long xx : x)
	{
	    for (int i = bptr + BYTES_PER_LONG - 1; i >= bptr; i--)
	    {
		bytes[i] = (byte) (xx & 0xff);
		xx >>= 8;
	    }

	    bptr += BYTES_PER_LONG;
	}

	return bytes;
    }
}
