package marimba.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a binary body as text, for requests sent through an HTTP proxy.
 * The format is base64 (A-Z a-z 0-9 + /, every 3 bytes become 4 characters,
 * a last partial group is padded with '=') followed by a single '.' that
 * ends the data. It never starts with the protocol's magic number, which is
 * how a transmitter tells an encoded request from a plain one.
 * DecoderStream reads it back.
 */
public class EncoderStream extends FilterOutputStream {
    static final byte[] ALPHABET =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    static final int END = '.';
    static final int PAD = '=';

    private byte[] pending = new byte[3];
    private int npending;
    private boolean finished;

    public EncoderStream(OutputStream out) {
	super(out);
    }

    /**
     * Encodes n (1 to 3) bytes of src at off as 4 characters into dst at doff.
     */
    static void encodeGroup(byte[] src, int off, int n, byte[] dst, int doff) {
	int v = (src[off] & 0xff) << 16;
	if (n > 1) {
	    v |= (src[off + 1] & 0xff) << 8;
	}
	if (n > 2) {
	    v |= src[off + 2] & 0xff;
	}
	dst[doff] = ALPHABET[v >> 18];
	dst[doff + 1] = ALPHABET[(v >> 12) & 0x3f];
	dst[doff + 2] = (n > 1) ? ALPHABET[(v >> 6) & 0x3f] : (byte)PAD;
	dst[doff + 3] = (n > 2) ? ALPHABET[v & 0x3f] : (byte)PAD;
    }

    /**
     * Returns the complete encoding, end marker included, of the first len
     * bytes of data, in an array of exactly that size.
     */
    public static byte[] encode(byte[] data, int len) {
	byte[] e = new byte[(len + 2) / 3 * 4 + 1];
	int j = 0;
	for (int i = 0; i < len; i += 3, j += 4) {
	    encodeGroup(data, i, Math.min(3, len - i), e, j);
	}
	e[j] = END;
	return e;
    }

    public void write(int b) throws IOException {
	pending[npending++] = (byte)b;
	if (npending == 3) {
	    byte[] e = new byte[4];
	    encodeGroup(pending, 0, 3, e, 0);
	    npending = 0;
	    out.write(e, 0, 4);
	}
    }

    /**
     * Bytes that do not fill a group of 3 wait for more data or finish(),
     * so the encoding does not depend on when flush() is called.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	while (len > 0 && npending > 0) {
	    write(b[off++]);
	    len--;
	}
	int full = len / 3 * 3;
	if (full > 0) {
	    byte[] e = new byte[full / 3 * 4];
	    for (int i = 0, j = 0; i < full; i += 3, j += 4) {
		encodeGroup(b, off + i, 3, e, j);
	    }
	    out.write(e, 0, e.length);
	}
	for (int i = full; i < len; i++) {
	    pending[npending++] = b[off + i];
	}
    }

    /**
     * Writes the last partial group and the end marker, and flushes the
     * underlying stream without closing it. Later calls do nothing.
     */
    public void finish() throws IOException {
	if (finished) {
	    return;
	}
	finished = true;
	byte[] e = new byte[(npending > 0) ? 5 : 1];
	if (npending > 0) {
	    encodeGroup(pending, 0, npending, e, 0);
	}
	e[e.length - 1] = END;
	npending = 0;
	out.write(e, 0, e.length);
	out.flush();
    }

    /**
     * Finishes the encoding, then closes the underlying stream.
     */
    public void close() throws IOException {
	finish();
	out.close();
    }
}
