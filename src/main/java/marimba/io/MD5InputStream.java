package marimba.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import marimba.util.Checksum;

/**
 * An input stream that computes the MD5 digest of every byte read through it.
 */
public class MD5InputStream extends FilterInputStream {
    private MessageDigest md;

    public MD5InputStream(InputStream in) {
	super(in);
	md = newDigest();
    }

    public MD5InputStream(File f) throws IOException {
	this(new FileInputStream(f));
    }

    public int read() throws IOException {
	int c = in.read();
	if (c >= 0) {
	    md.update((byte)c);
	}
	return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int n = in.read(b, off, len);
	if (n > 0) {
	    md.update(b, off, n);
	}
	return n;
    }

    /**
     * The checksum of all bytes read so far; also valid after close().
     */
    public Checksum getChecksum() {
	return toChecksum(md);
    }

    /**
     * A copy of the running digest, for an MD5OutputStream that continues
     * the same data.
     */
    public MessageDigest getDigest() {
	return copy(md);
    }

    static MessageDigest newDigest() {
	try {
	    return MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    throw new InternalError("MD5 not available");
	}
    }

    static MessageDigest copy(MessageDigest md) {
	try {
	    return (MessageDigest)md.clone();
	} catch (CloneNotSupportedException e) {
	    throw new InternalError("MD5 digest cannot be cloned");
	}
    }

    /**
     * Packs the 16 digest bytes big-endian: the first 8 into checksum1, the
     * last 8 into checksum2. The running digest is left untouched.
     */
    static Checksum toChecksum(MessageDigest md) {
	byte[] d = copy(md).digest();
	long c1 = 0;
	long c2 = 0;
	for (int i = 0; i < 8; i++) {
	    c1 = (c1 << 8) | (d[i] & 0xff);
	    c2 = (c2 << 8) | (d[i + 8] & 0xff);
	}
	return new Checksum(c1, c2);
    }
}
