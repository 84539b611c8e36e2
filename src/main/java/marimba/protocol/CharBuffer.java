/*
 * A growable char array with public fields for building strings from chars, Latin-1 bytes, numbers
 * and padded fields; toString copies the first count chars into a new String.
 */
package marimba.protocol;

public final class CharBuffer {
    public char value[];
    public int count;
    public CharBuffer() {
	this(16);
    }

    public CharBuffer(int length) {
	value = new char[length];
    }

    public int length() {
        return count;
    }

    public void setLength(int length) {
	count = length;
    }

    public void clear() {
	count = 0;
    }

    /**
     * Grows only when needed, to exactly count + need + 128, copying just the used chars.
     */
    private void roomFor(int need) {
	if(count + need > value.length) {
	    char tmp[] = new char[count + need + 128];
	    System.arraycopy(value, 0, tmp, 0, count);
	    value = tmp;
	}
    }

    public CharBuffer append(char data[]) {
	roomFor(data.length);
	System.arraycopy(data, 0, value, count, data.length);
	count += data.length; 
	return this;
    }

    public CharBuffer append(byte data[]) {
	roomFor(data.length);
        for (int len = data.length, i = 0 ; i < len ; i++) {
	  // Masking with 0xff maps each byte to a char from 0 to 255 instead of sign-extending
	  // negative bytes.
	  value[count++] = (char)(data[i] & 0xff);
	}
	return this;
    }

    public CharBuffer append(CharBuffer data) {
	roomFor(data.count);
	System.arraycopy(data.value, 0, value, count, data.count);
	count += data.count; 
	return this;
    }

    public CharBuffer append(Object s) {
	return append(String.valueOf(s));
    }

    /**
     * length is a field width: positive pads on the left, negative pads on the right. ("42", 5,
     * '0') gives "00042" and ("ab", -4, ' ') gives "ab  "; a longer string is written whole and
     * unpadded.
     */
    public CharBuffer append(String s, int length, int fill) {
	int len = s.length();
	boolean leftJustify = length < 0;
	if(leftJustify)
		length = -length;
	roomFor(Math.max(len, length));
	int spaces = length - len;
	char fillChar = (char) fill;
	if(spaces > 0 && !leftJustify) {
	    while(--spaces >= 0) {
		value[count++] = fillChar;
	    }
	}
	s.getChars(0, len, value, count);
	count += len;
	if(spaces > 0 && leftJustify) {
	    while(--spaces >= 0) {
		value[count++] = fillChar;
	    }
	}
	return this;
    }

    public CharBuffer append(String s) {
	if(s == null) {
	    // A null string is appended as the four letters "null".
	    s = String.valueOf(s);
        }
 	int len = s.length();
	roomFor(len);
	s.getChars(0, len, value, count);
	count += len; 
	return this;
    }

    public CharBuffer append(boolean b) {
        return append(String.valueOf(b));
    }

    public CharBuffer append(char c) {
	roomFor(1);
	value[count++] = c;
	return this;
    }

    public CharBuffer append(byte b) {
	roomFor(1);
	value[count++] = (char)(b & 0xff);
	return this;
    }

    public CharBuffer append(long i) {
	if(i < 0)
	    return append(Long.toString(i));
	// Writes digits most significant first by recursion: 305 recurses to 30 and then 3, emitting
	// '3', '0', '5'; negatives go through Long.toString.
	if(i >= 10)
	    append(i / 10);
	append((char)('0' + i % 10));
	return this;
    } 

    public CharBuffer append(long value, int length, char fill) {
	return append(Long.toString(value, 10), length, fill);
    }

    public String toString() {
      return new String(value, 0, count);
    }
}
