package marimba.transmitter;

/**
 * This class represents a modifiable byte buffer. It is internally 
 * represented as a byte array, and provides the means to add more
 * data to the end of the byte array.
 * <p>
 * This class is <b>not</b> synchronized.
 *
 */

public final 
class ByteBuffer {
    /**
     * The byte array buffer into which the values are stored.
     */
    public byte value[];

    /** 
     * The number of valid bytes in the buffer.
     */
    public int count;

    /**
     * Constructs an empty ByteBuffer with a capacity of 16.
     */
    public ByteBuffer() {
	this(16);
    }

    /**
     * Constructs an empty ByteBuffer with the specified initial capacity.
     * @param length the initial capacity.
     */
    public ByteBuffer(int length) {
	value = new byte[length];
    }

    /**
     * Returns the number of valid bytes in the buffer.
     * @return the number of valid bytes.
     */
    public int length() {
	// Only value[0..count) is meaningful. Bytes past count may be left over from before a clear.
	return count;
    }

    /**
     * Reset the valid bytes of the buffer.
     * A side-effect is that subsequent appends will start from an index of 0,
     * thus reusing the same buffer.
     */
    public void clear() {
	// The array is kept, so later appends overwrite it from index 0.
	count = 0;
    }
    
    private void roomFor(int len) {
	// Growth is to exactly count + len + 128, not doubling. For example, count 16 with capacity 16
	// and a one-byte append gives a new capacity of 145.
	if (count + len > value.length) { // not enough room
	    byte newvalue[] = new byte[count + len + 128]; 
	    System.arraycopy(value, 0, newvalue, 0, count);
	    value = newvalue;
	}
    }

    /**
     * Append the specified byte array to this byte buffer.
     * @param b the byte array to append.
     * @return the new byte buffer.
     */
    public ByteBuffer append(byte[] b) {
	roomFor(b.length);
	System.arraycopy(b, 0, value, count, b.length);
	count += b.length;	
	return this;
    }
    
    /**
     * Append the specified ByteBuffer contents to this byte buffer.
     * @param b the buffer whose contents are appended to this buffer.
     * @return the new byte buffer.
     */
    public ByteBuffer append(ByteBuffer b) {
	roomFor(b.count);
	System.arraycopy(b.value, 0, value, count, b.count);
	count += b.count;	
	return this;
    }

    /**
     * Append the specified object to this byte buffer. This method uses the
     * <code>String.valueOf</code> method to obtain the string to append.
     * @param obj the object to append.
     * @return the new ByteBuffer.
     */
    public ByteBuffer append(Object obj) {
	return append(String.valueOf(obj));
    }    

    /**
     * Appends the specified string to this byte buffer, up to "width" 
     * characters. If the string length is less than "width", then "pad"
     * characters are added.
     * If the width is negative, then the string is left justified.
     * If the width is positive, then the string is right justified.
     *
     * @param str the String to append.
     * @param width total number of characters in the representation.
     * @param pad padding character.
     * @return the new ByteBuffer.
     */
    public ByteBuffer append(String str, int width, int pad) {
	int len = str.length();
	boolean leftJustify = width < 0;
	if (leftJustify) {
	    width = -width;
	}
	// max(len, width) covers both cases: padded output is width bytes, unpadded output is len
	// bytes.
	roomFor(Math.max(len, width));

	// Figure out pad length.
	int padlen = width - len;
    	// Only the low 8 bits of pad are kept.
    	byte padval = (byte)pad;

	// Pad the left side, if required
	if (padlen > 0 && !leftJustify) {
	    // With pad ' ', "42" at width 5 gives "   42" and at width -5 gives "42   ". A string
	    // longer than width is never cut.
	    while (--padlen >= 0) {
		value[count++] = padval;
	    }
	}
    	
	// This form of getBytes keeps the low 8 bits of each char; no charset is applied.
	str.getBytes(0, len, value, count);
	count += len;

	// Pad the right side if necessary
	if (padlen > 0 && leftJustify) {
	    while (--padlen >= 0) {
		value[count++] = padval;
	    }
	}
	return this;
    }

    /**
     * Append the specified string to this byte buffer.
     * @param str the String to append.
     * @return the new ByteBuffer.
     */
    public ByteBuffer append(String str) {
	// A null string is appended as the four bytes "null".
	if (str == null) {
	    str = String.valueOf(str);
	}

	int len = str.length();
	roomFor(len);
	str.getBytes(0, len, value, count);
	count += len;
	return this;
    }

    /**
     * Append the specified boolean value to this byte buffer.
     * @param b the boolean to be converted to a byte.
     * @return the new ByteBuffer instance.
     */
    public ByteBuffer append(boolean b) {
	return append(String.valueOf(b));
    }

    /**
     * Append the specified character value to this byte buffer.
     * @param c the character to append to the buffer.
     * @return the new ByteBuffer instance.
     */
    public ByteBuffer append(char c) {
	roomFor(1);
	// Only the low byte of c is stored.
	value[count++] = (byte)c;
	return this;
    }

    /**
     * Append the specified byte value to this byte buffer.
     * @param b the byte to append to the buffer.
     * @return the new ByteBuffer instance.
     */
    public ByteBuffer append(byte b) {
	roomFor(1);
	value[count++] = b;
	return this;
    }

    /**
     * Append the specified long value to this byte buffer.
     * @param i the long to append to the buffer.
     * @return the new ByteBuffer instance.
     */
    public ByteBuffer append(long i) {
	// Digits come out most significant first through recursion. For example, 305 becomes
	// append(30), then append(3) writes '3', then '0' and '5' follow. This holds for non-negative
	// i.
	if (i >= 10)
	    append(i / 10L);
	append((char)(48L + i % 10L));
	return this;
    }

    /**
     * Appends the string representation of the long argument to this
     * byte buffer. The string is padded with <code>pad</code> to a
     * length of <code>width</code>.
     * @param i a <code>long</code>.
     * @param width total number of digits in the representation.
     * @param pad padding character.
     * @return the new ByteBuffer.
     */
    public ByteBuffer append(long i, int width, char pad) {
	// Negative width left-justifies, as in append(String, int, int).
	return append(Long.toString(i, 10), width, pad);
    }

    /**
     * Return the current value of this byte buffer. A new string 
     * is created and initialized to contain the byte sequence 
     * currently represented by this object.
     * @return the new string.
     */
    public String toString() {
	// Each byte becomes a char with a zero high byte, which mirrors the low-byte narrowing used by
	// the appends.
	return new String(value, 0, 0, count);
    }
}
