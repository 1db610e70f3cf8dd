/*
 * Divides an unsigned big-endian byte string, held as 48-bit limbs as in BigAddMul, by a small
 * divisor in place, leaving the quotient and returning the remainder; isZero tells when repeated
 * division has used the number up. Example: bytes 0x01 0x00, which is 256, divided by 10 leave 25
 * and return 6.
 */
package de.priritor.ems;

public class BigDivide
{
    // we use 6 bytes per long for day-to-day operation and have lots of room here
    static final int	    BYTES_PER_LONG	= 6;

    final long[]	    x;

    public BigDivide(byte[] number, int offset, int count)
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

    public int divideByUInt8(int uint8)
    {
	long remainder = 0;

	// Runs from the most significant limb down, as in long division; a divisor of 0 throws
	// ArithmeticException.
	for (int i = 0; i < x.length; i++)
	{
	    remainder = (remainder << (BYTES_PER_LONG * 8)) | x[i];
	    // there is no possibility of overflow here, since
	    //  remainder < divisor and the divisor is a small value
	    x[i] = remainder / uint8;

	    remainder %= uint8;
	}

	return (int) remainder;
    }

    public boolean isZero()
    {
	for (long xx : x)
	{
	    if (xx != 0)
		return false;
	}

	return true;
    }
}
