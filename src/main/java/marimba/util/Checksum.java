package marimba.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * A 128-bit MD5 value held as two longs. The 16 digest bytes are packed
 * big-endian: the first 8 go to checksum1, the last 8 to checksum2.
 * Two zero longs stand for an invalid checksum.
 *
 * The text form is the 32 lower-case hex digits of the two halves, which is
 * the usual hex form of an MD5 digest. It names the files of the MD5 store,
 * and Checksum(String) parses it back.
 */
public class Checksum {
    /**
     * The invalid checksum, used where there is no original.
     */
    public static final Checksum nullChecksum = new Checksum(0L, 0L);

    public long checksum1;
    public long checksum2;

    public Checksum() {
    }

    public Checksum(long checksum1, long checksum2) {
	this.checksum1 = checksum1;
	this.checksum2 = checksum2;
    }

    /**
     * Reads the two halves as written by writeChecksum. A read error gives
     * the invalid checksum.
     */
    public Checksum(FastInputStream in) {
	checksum1 = in.readLong();
	checksum2 = in.readLong();
	if (in.getError()) {
	    checksum1 = checksum2 = 0;
	}
    }

    /**
     * Parses the text form made by toString(). Any other string, such as a
     * stray temporary file name, gives the invalid checksum.
     */
    public Checksum(String s) {
	if (s.length() != 32) {
	    return;
	}
	long c1 = 0, c2 = 0;
	for (int i = 0; i < 32; i++) {
	    int d = Character.digit(s.charAt(i), 16);
	    if (d < 0) {
		return;
	    }
	    if (i < 16) {
		c1 = (c1 << 4) | d;
	    } else {
		c2 = (c2 << 4) | d;
	    }
	}
	checksum1 = c1;
	checksum2 = c2;
    }

    /**
     * Copies the two halves of c; a null c gives the invalid checksum.
     */
    protected void setChecksum0(Checksum c) {
	if (c == null) {
	    checksum1 = checksum2 = 0;
	} else {
	    checksum1 = c.checksum1;
	    checksum2 = c.checksum2;
	}
    }

    /**
     * The MD5 of len bytes of b starting at off.
     */
    public static Checksum MD5(byte[] b, int off, int len) {
	MessageDigest md = newDigest();
	md.update(b, off, len);
	return fromDigest(md.digest());
    }

    /**
     * The MD5 of the rest of the stream. Throws IOException if the stream
     * reports a read error.
     */
    public static Checksum MD5(FastInputStream in) throws IOException {
	MessageDigest md = newDigest();
	byte[] buf = new byte[4096];
	int n;
	while ((n = in.read(buf, 0, buf.length)) > 0) {
	    md.update(buf, 0, n);
	}
	if (in.getError()) {
	    throw new IOException("read error");
	}
	return fromDigest(md.digest());
    }

    /**
     * A checksum derived from this one and other, naming the diff from
     * other to this. The order matters: a.combine(b) differs from b.combine(a).
     */
    public Checksum combine(Checksum other) {
	byte[] b = new byte[32];
	putLong(b, 0, checksum1);
	putLong(b, 8, checksum2);
	putLong(b, 16, other.checksum1);
	putLong(b, 24, other.checksum2);
	return MD5(b, 0, b.length);
    }

    public long getChecksum1() {
	return checksum1;
    }

    public long getChecksum2() {
	return checksum2;
    }

    /**
     * False for the invalid checksum, two zero longs.
     */
    public boolean valid() {
	return checksum1 != 0 || checksum2 != 0;
    }

    public void writeChecksum(FastOutputStream out) {
	out.writeLong(checksum1);
	out.writeLong(checksum2);
    }

    /**
     * Equal to any Checksum, Index included, with the same two halves.
     */
    public boolean equals(Object o) {
	if (!(o instanceof Checksum)) {
	    return false;
	}
	Checksum c = (Checksum)o;
	return c.checksum1 == checksum1 && c.checksum2 == checksum2;
    }

    public int hashCode() {
	long h = checksum1 ^ checksum2;
	return (int)(h ^ (h >>> 32));
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(32);
	appendHex(sb, checksum1);
	appendHex(sb, checksum2);
	return sb.toString();
    }

    private static void appendHex(StringBuffer sb, long v) {
	for (int shift = 60; shift >= 0; shift -= 4) {
	    sb.append(Character.forDigit((int)(v >>> shift) & 0xf, 16));
	}
    }

    private static void putLong(byte[] b, int off, long v) {
	for (int i = 7; i >= 0; i--) {
	    b[off + i] = (byte)v;
	    v >>>= 8;
	}
    }

    private static MessageDigest newDigest() {
	try {
	    return MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    throw new InternalError("MD5 not available");
	}
    }

    private static Checksum fromDigest(byte[] d) {
	long c1 = 0, c2 = 0;
	for (int i = 0; i < 8; i++) {
	    c1 = (c1 << 8) | (d[i] & 0xff);
	    c2 = (c2 << 8) | (d[i + 8] & 0xff);
	}
	return new Checksum(c1, c2);
    }
}
