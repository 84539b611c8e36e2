package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered input stream over a stream, a file, a RandomAccessFile or a
 * byte array, with DataInput-style reads. The primitive reads never throw:
 * a failed or short read sets an error flag that callers poll with getError().
 */
public class FastInputStream extends InputStream {
    /** Consumed bytes kept at the front of the buffer on a refill, for backup(). */
    static final int KEEP = 16;

    private InputStream in;
    private RandomAccessFile raf;
    private byte[] buf;
    private int pos;
    private int count;
    private boolean error;

    public FastInputStream(InputStream in) {
	this(in, 4096);
    }

    /**
     * A RAFInputStream source is read through its file, so seek() works.
     */
    public FastInputStream(InputStream in, int bufSize) {
	this.in = in;
	if (in instanceof RAFInputStream) {
	    raf = ((RAFInputStream)in).raf;
	}
	buf = new byte[Math.max(bufSize, 2 * KEEP)];
    }

    /**
     * Opens a file; a missing file throws FileNotFoundException.
     */
    public FastInputStream(String file) throws IOException {
	this(new RandomAccessFile(file, "r"));
    }

    public FastInputStream(File file) throws IOException {
	this(new RandomAccessFile(file, "r"));
    }

    public FastInputStream(RandomAccessFile raf) {
	this.raf = raf;
	buf = new byte[4096];
    }

    public FastInputStream(byte[] b) {
	this(b, 0, b.length);
    }

    public FastInputStream(byte[] b, int off, int len) {
	buf = b;
	pos = off;
	count = off + len;
    }

    /**
     * Refills the buffer with one read of the source, keeping the last
     * KEEP consumed bytes in front. Returns false at EOF or on an error.
     */
    private boolean fill() {
	if (in == null && raf == null) {
	    return false;
	}
	int keep = Math.min(pos, KEEP);
	System.arraycopy(buf, pos - keep, buf, 0, keep);
	pos = count = keep;
	int n;
	try {
	    if (raf != null) {
		n = raf.read(buf, count, buf.length - count);
	    } else {
		n = in.read(buf, count, buf.length - count);
	    }
	} catch (IOException e) {
	    error = true;
	    return false;
	}
	if (n <= 0) {
	    return false;
	}
	count += n;
	return true;
    }

    /**
     * Returns the next byte, or -1 at EOF.
     */
    public int read() {
	if (pos >= count && !fill()) {
	    return -1;
	}
	return buf[pos++] & 0xff;
    }

    /**
     * Reads up to len bytes, or -1 at EOF. Files and byte arrays fill len
     * unless EOF comes first; a stream is read again only while it has more
     * bytes ready, so a socket never blocks here to fill len.
     */
    public int read(byte[] b, int off, int len) {
	if (len <= 0) {
	    return 0;
	}
	int n = 0;
	while (n < len) {
	    if (pos >= count) {
		if (n > 0 && raf == null && in != null && inAvailable() <= 0) {
		    break;
		}
		if (!fill()) {
		    break;
		}
	    }
	    int k = Math.min(len - n, count - pos);
	    System.arraycopy(buf, pos, b, off + n, k);
	    pos += k;
	    n += k;
	}
	return (n > 0) ? n : -1;
    }

    private int inAvailable() {
	try {
	    return in.available();
	} catch (IOException e) {
	    return 0;
	}
    }

    /**
     * Returns all the bytes remaining for file and byte array sources; for
     * a stream, the buffered bytes plus what the stream has ready.
     */
    public int available() throws IOException {
	int n = count - pos;
	if (raf != null) {
	    return n + (int)(raf.length() - raf.getFilePointer());
	}
	if (in != null) {
	    return n + in.available();
	}
	return n;
    }

    public void close() throws IOException {
	if (in != null) {
	    in.close();
	} else if (raf != null) {
	    raf.close();
	}
    }

    /**
     * Un-reads the last n bytes (at least the last KEEP are always kept),
     * so the next read, also through a stream wrapped around this one,
     * returns them again.
     */
    public void backup(int n) {
	pos = Math.max(pos - n, 0);
    }

    /**
     * Repositions a file-backed stream (a RandomAccessFile source or a
     * RAFInputStream) to the absolute offset pos.
     */
    public void seek(long pos) throws IOException {
	if (raf == null) {
	    throw new IOException("seek not supported");
	}
	raf.seek(pos);
	this.pos = count = 0;
    }

    /**
     * True once a read failed or ended early.
     */
    public boolean getError() {
	return error;
    }

    /**
     * Reads exactly len bytes; a premature EOF sets the error flag.
     */
    public void readFully(byte[] b, int off, int len) {
	int n = 0;
	while (n < len) {
	    int r = read(b, off + n, len - n);
	    if (r < 0) {
		error = true;
		return;
	    }
	    n += r;
	}
    }

    /** The next byte; a missing byte sets the error flag and reads as 0. */
    private int next() {
	int c = read();
	if (c < 0) {
	    error = true;
	    return 0;
	}
	return c;
    }

    public int readUnsignedByte() {
	return next();
    }

    public int readUnsignedShort() {
	int hi = next();
	return (hi << 8) | next();
    }

    public short readShort() {
	return (short)readUnsignedShort();
    }

    public int readInt() {
	int hi = readUnsignedShort();
	return (hi << 16) | readUnsignedShort();
    }

    public long readLong() {
	long hi = readInt();
	return (hi << 32) | (readInt() & 0xffffffffL);
    }

    /**
     * Reads a 2-byte length and that many bytes of modified UTF-8, as
     * DataInput does. Returns null on an error.
     */
    public String readUTF() {
	int len = readUnsignedShort();
	byte[] b = new byte[len];
	readFully(b, 0, len);
	if (error) {
	    return null;
	}
	char[] s = new char[len];
	int n = 0;
	for (int i = 0; i < len;) {
	    int c = b[i++] & 0xff;
	    if (c < 0x80) {
		s[n++] = (char)c;
	    } else if ((c & 0xe0) == 0xc0 && i < len) {
		s[n++] = (char)(((c & 0x1f) << 6) | (b[i++] & 0x3f));
	    } else if ((c & 0xf0) == 0xe0 && i + 1 < len) {
		s[n++] = (char)(((c & 0x0f) << 12) | ((b[i] & 0x3f) << 6) | (b[i + 1] & 0x3f));
		i += 2;
	    } else {
		error = true;
		return null;
	    }
	}
	return new String(s, 0, n);
    }

    /**
     * Reads a line of bytes ending in '\n', without the line end and a
     * trailing '\r'. Returns null at EOF.
     */
    public String readLine() {
	int c = read();
	if (c < 0) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	while (c >= 0 && c != '\n') {
	    sb.append((char)c);
	    c = read();
	}
	int len = sb.length();
	if (len > 0 && sb.charAt(len - 1) == '\r') {
	    sb.setLength(len - 1);
	}
	return sb.toString();
    }
}
