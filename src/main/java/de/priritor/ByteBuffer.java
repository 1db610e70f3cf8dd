package de.priritor;

/**
 * The <code>ByteBuffer</code> class implements a growable, random access
 * byte buffer.
 */
public class ByteBuffer {
    /**
     * the buffer used; buffer[0..ptr[ holds the data, the rest is free space
     */
    private byte[] buffer;
    /**
     * the size of the buffer
     */
    private int size;
    /**
     * the end pointer in the buffer (=buffer len)
     */
    private int ptr;

    /***********
     * public methods
     ***********/

    /**
     * <code>ByteBuffer</code> constructor.
     */
    public ByteBuffer() {
        // Starts with an empty array; the first append then sizes it to exactly the bytes needed,
        // because doubling a size of 0 still gives 0.
        this(0);
    }

    /**
     * <code>ByteBuffer</code> constructor.
     *
     * @param initial_size the initial guessed size of the buffer
     */
    public ByteBuffer(int initial_size) {
        buffer = new byte[initial_size];
        size = initial_size;
        ptr = 0;
    }

    /**
     * enlarge the buffer so that the available space is >= minspace bytes
     */
    private void enlarge(int minspace) {
        // Nothing to do if the free space after ptr already holds minspace bytes.
        if (size - ptr >= minspace) return;
        // Doubling keeps repeated single appends cheap; when doubling is not enough it grows to
        // exactly ptr + minspace. Example: size 8, ptr 7, minspace 3 gives 16; size 8, ptr 7,
        // minspace 20 gives 27.
        int newsize = 2 * size;
        if (newsize - ptr < minspace) newsize = ptr + minspace;
        byte[] newbuffer = new byte[newsize];
        // Only the used part buffer[0..ptr[ is carried over; the free space is not copied.
        if (ptr > 0) {
            System.arraycopy(buffer, 0, newbuffer, 0, ptr);
        }
        buffer = newbuffer;
        size = newsize;
    }

    /**
     * appends a byte to the buffer
     */
    public void append(byte b) {
        enlarge(1);
        buffer[ptr++] = b;
    }

    /**
     * appends the contents of a byte array to the buffer
     *
     * @param b the array
     */
    public void append(byte[] b) {
        enlarge(b.length);
        System.arraycopy(b, 0, buffer, ptr, b.length);
        ptr += b.length;
    }

    /**
     * appends a part of a byte array to the buffer
     *
     * @param b      the array
     * @param offset the offset in the array
     * @param length the length of the area used in this array
     */
    public void append(byte[] b, int offset, int length) {
        enlarge(length);
        System.arraycopy(b, offset, buffer, ptr, length);
        ptr += length;
    }

    /**
     * appends a 32bit-integer to the buffer in big-endian-format
     *
     * @param i the integer to be added to the buffer
     */
    public void append(int i) {
        enlarge(4);
        // Big-endian, most significant byte first: 0x01020304 is stored as 01 02 03 04.
        buffer[ptr++] = (byte) ((i >> 24) & 0xff);
        buffer[ptr++] = (byte) ((i >> 16) & 0xff);
        buffer[ptr++] = (byte) ((i >> 8) & 0xff);
        buffer[ptr++] = (byte) (i & 0xff);
    }

    /**
     * appends a 64bit-integer to the buffer in big-endian-format
     *
     * @param i the integer to be added to the buffer
     */
    public void append(long i) {
        enlarge(8);
        buffer[ptr++] = (byte) ((i >> 56) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 48) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 40) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 32) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 24) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 16) & 0xffL);
        buffer[ptr++] = (byte) ((i >> 8) & 0xffL);
        buffer[ptr++] = (byte) (i & 0xffL);
    }

    /**
     * inserts a byte at the beginning of the buffer; the existing bytes are
     * moved to make place.
     *
     * @param b the byte to be inserted at the beginning
     */
    public void prepend(byte b) {
        enlarge(1);
        // Shifts the existing bytes up by one. This must come after enlarge so that buffer[ptr]
        // exists; System.arraycopy handles the overlapping source and target.
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 1, ptr);
        buffer[0] = b;
        ptr++;
    }

    /**
     * inserts a part of the byte array at the beginning of the buffer
     * and moves the existing bytes to make place.
     *
     * @param b      the byte array
     * @param offset the offset in the byte array
     * @param length the number of bytes in the array
     */
    public void prepend(byte[] b, int offset, int length) {
        enlarge(length);
        // The existing bytes are moved up by length first, then the new bytes are copied into the
        // gap at the front.
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, length, ptr);
        System.arraycopy(b, offset, buffer, 0, length);
        ptr += length;
    }

    /**
     * inserts a 32bit-integer at the beginning of the buffer; the existing
     * bytes are moved to make place; the integer is inserted in big-endian format
     *
     * @param i the integer
     */
    public void prepend(int i) {
        enlarge(4);
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 4, ptr);
        buffer[0] = (byte) ((i >> 24) & 0xff);
        buffer[1] = (byte) ((i >> 16) & 0xff);
        buffer[2] = (byte) ((i >> 8) & 0xff);
        buffer[3] = (byte) (i & 0xff);
        ptr += 4;
    }

    /**
     * inserts a 64bit-integer at the beginning of the buffer; the existing
     * bytes are moved to make place; the integer is inserted in big-endian format
     *
     * @param i the integer
     */
    public void prepend(long i) {
        enlarge(8);
        if (ptr > 0) System.arraycopy(buffer, 0, buffer, 8, ptr);
        buffer[0] = (byte) ((i >> 56) & 0xffL);
        buffer[1] = (byte) ((i >> 48) & 0xffL);
        buffer[2] = (byte) ((i >> 40) & 0xffL);
        buffer[3] = (byte) ((i >> 32) & 0xffL);
        buffer[4] = (byte) ((i >> 24) & 0xffL);
        buffer[5] = (byte) ((i >> 16) & 0xffL);
        buffer[6] = (byte) ((i >> 8) & 0xffL);
        buffer[7] = (byte) (i & 0xffL);
        ptr += 8;
    }

    /**
     * set a byte in the middle of the buffer; throws
     * IllegalArgumentException
     */
    public void set(int offset, byte b) {
        // set only overwrites bytes that already exist; it never extends the buffer, so offset
        // must be below length().
        if (offset >= ptr) {
            throw new IllegalArgumentException
                    ("offset too large (" + offset + ">=" + ptr + ")");
        }
        buffer[offset] = b;
    }

    /**
     * set a byte array in the middle of the buffer; throws
     * IllegalArgumentException
     */
    public void set(int offset, byte[] b, int boffs, int length) {
        // The whole target range offset..offset+length must lie inside the current data.
        if (offset + length > ptr) {
            throw new IllegalArgumentException
                    ("offset or length too large");
        }
        System.arraycopy(b, boffs, buffer, offset, length);
    }

    /**
     * replaces 4 bytes in the middle of the buffer by an integer in big-endian
     * format; the offset is counted from the beginning
     *
     * @param offset the offset in the buffer
     * @param i      the integer
     */
    public void set(int offset, int i) {
        // All four bytes must already exist, so offset + 4 <= length().
        if (offset + 4 > ptr) {
            throw new IllegalArgumentException
                    ("offset too large");
        }
        buffer[offset + 0] = (byte) ((i >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((i >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((i >> 8) & 0xff);
        buffer[offset + 3] = (byte) (i & 0xff);
    }

    /**
     * replaces 8 bytes in the middle of the buffer by an integer in big-endian
     * format; the offset is counted from the beginning
     *
     * @param offset the offset in the buffer
     * @param i      the integer
     */
    public void set(int offset, long i) {
        if (offset + 8 > ptr) {
            throw new IllegalArgumentException
                    ("offset too large");
        }
        buffer[offset + 0] = (byte) ((i >> 56) & 0xffL);
        buffer[offset + 1] = (byte) ((i >> 48) & 0xffL);
        buffer[offset + 2] = (byte) ((i >> 40) & 0xffL);
        buffer[offset + 3] = (byte) ((i >> 32) & 0xffL);
        buffer[offset + 4] = (byte) ((i >> 24) & 0xffL);
        buffer[offset + 5] = (byte) ((i >> 16) & 0xffL);
        buffer[offset + 6] = (byte) ((i >> 8) & 0xffL);
        buffer[offset + 7] = (byte) (i & 0xffL);
    }

    /**
     * returns the bytes in this ByteBuffer;
     *
     * @return a reference to the byte array
     */
    public byte[] getBytes() {
        // Trims the array to exactly ptr bytes, so the returned array's length equals length().
        // The returned array is the internal buffer itself. Because size == ptr afterwards, the
        // next append allocates a new array; set() still writes into the returned one.
        if (ptr != size) {
            byte[] newbuffer = new byte[ptr];
            System.arraycopy(buffer, 0, newbuffer, 0, ptr);
            buffer = newbuffer;
            size = ptr;
        }
        return buffer;
    }

    /**
     * gets the current length of the ByteBuffer
     *
     * @return the number of bytes in this array
     */
    public int length() {
        return ptr;
    }

}
