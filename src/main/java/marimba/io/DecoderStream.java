package marimba.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes what EncoderStream writes. The end marker reads as EOF, and
 * nothing after it is read from the underlying stream, so the connection
 * can carry the reply.
 */
public class DecoderStream extends FilterInputStream {
    private byte[] group = new byte[3];
    private int gpos;
    private int glen;
    private boolean done;

    public DecoderStream(InputStream in) {
	super(in);
    }

    private static int value(int c) {
	if (c >= 'A' && c <= 'Z') {
	    return c - 'A';
	}
	if (c >= 'a' && c <= 'z') {
	    return c - 'a' + 26;
	}
	if (c >= '0' && c <= '9') {
	    return c - '0' + 52;
	}
	if (c == '+') {
	    return 62;
	}
	if (c == '/') {
	    return 63;
	}
	return -1;
    }

    /**
     * Decodes the next group of 4 characters. Returns false at the end
     * marker or at EOF of the underlying stream.
     */
    private boolean decodeGroup() throws IOException {
	if (done) {
	    return false;
	}
	int c = in.read();
	if (c == EncoderStream.END || c < 0) {
	    done = true;
	    return false;
	}
	int c1 = in.read();
	int c2 = in.read();
	int c3 = in.read();
	int v0 = value(c);
	int v1 = value(c1);
	int v2 = (c2 == EncoderStream.PAD) ? 0 : value(c2);
	int v3 = (c3 == EncoderStream.PAD) ? 0 : value(c3);
	if (v0 < 0 || v1 < 0 || v2 < 0 || v3 < 0
	    || (c2 == EncoderStream.PAD && c3 != EncoderStream.PAD)) {
	    throw new IOException("bad encoded data");
	}
	int v = (v0 << 18) | (v1 << 12) | (v2 << 6) | v3;
	group[0] = (byte)(v >> 16);
	group[1] = (byte)(v >> 8);
	group[2] = (byte)v;
	glen = (c2 == EncoderStream.PAD) ? 1 : (c3 == EncoderStream.PAD) ? 2 : 3;
	gpos = 0;
	return true;
    }

    public int read() throws IOException {
	if (gpos == glen && !decodeGroup()) {
	    return -1;
	}
	return group[gpos++] & 0xff;
    }

    /**
     * Returns what can be decoded without waiting for more input, at least
     * one byte, or -1 at the end.
     */
    public int read(byte[] b, int off, int len) throws IOException {
	int n = 0;
	while (n < len) {
	    if (gpos == glen) {
		if (n > 0 && in.available() <= 0) {
		    break;
		}
		if (!decodeGroup()) {
		    break;
		}
	    }
	    b[off + n++] = group[gpos++];
	}
	return (n == 0 && len > 0) ? -1 : n;
    }
}
