package marimba.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import marimba.util.Checksum;

/**
 * An output stream that computes the MD5 digest of every byte written
 * through it.
 */
public class MD5OutputStream extends FilterOutputStream {
    private MessageDigest md;

    public MD5OutputStream(OutputStream out) {
	super(out);
	md = MD5InputStream.newDigest();
    }

    /**
     * Continues a digest already computed over the first offset bytes of
     * the data (from MD5InputStream.getDigest()), so the checksum covers the
     * whole data. The digest counts those bytes itself.
     */
    public MD5OutputStream(OutputStream out, MessageDigest digest, long offset) {
	super(out);
	md = MD5InputStream.copy(digest);
    }

    public void write(int b) throws IOException {
	out.write(b);
	md.update((byte)b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	out.write(b, off, len);
	md.update(b, off, len);
    }

    /**
     * The checksum of all bytes written so far; also valid after close().
     */
    public Checksum getChecksum() {
	return MD5InputStream.toChecksum(md);
    }
}
