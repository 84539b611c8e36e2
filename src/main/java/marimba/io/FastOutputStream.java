package marimba.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream with DataOutput-style writes and print methods,
 * either over another stream or, with the no-arg and int constructors, into
 * memory. Writes never throw: a failed write sets an error flag that callers
 * poll with getError(). flush() and close() do throw.
 */
public class FastOutputStream extends OutputStream {
    /** The underlying stream, or null in memory mode. */
    public OutputStream out;

    private byte[] buf;
    private int count;
    private boolean error;

    public FastOutputStream() {
	this(512);
    }

    public FastOutputStream(int initialSize) {
	buf = new byte[Math.max(initialSize, 16)];
    }

    public FastOutputStream(OutputStream out) {
	this(out, 4096);
    }

    public FastOutputStream(OutputStream out, int bufSize) {
	this.out = out;
	buf = new byte[Math.max(bufSize, 16)];
    }

    /**
     * Creates or truncates a file.
     */
    public FastOutputStream(String file) throws IOException {
	this(new FileOutputStream(file));
    }

    /**
     * Makes room for n more bytes: grows the array in memory mode, or
     * writes the buffer out.
     */
    private void makeRoom(int n) {
	if (out == null) {
	    byte[] b = new byte[Math.max(2 * buf.length, count + n)];
	    System.arraycopy(buf, 0, b, 0, count);
	    buf = b;
	} else {
	    writeBuffer();
	}
    }

    private void writeBuffer() {
	if (count > 0) {
	    try {
		out.write(buf, 0, count);
	    } catch (IOException e) {
		error = true;
	    }
	    count = 0;
	}
    }

    public void write(int b) {
	if (count == buf.length) {
	    makeRoom(1);
	}
	buf[count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) {
	if (count + len > buf.length) {
	    makeRoom(len);
	    if (out != null && len >= buf.length) {
		try {
		    out.write(b, off, len);
		} catch (IOException e) {
		    error = true;
		}
		return;
	    }
	}
	System.arraycopy(b, off, buf, count, len);
	count += len;
    }

    /**
     * Writes the buffer out and flushes the underlying stream; does nothing
     * in memory mode.
     */
    public void flush() throws IOException {
	if (out != null) {
	    try {
		int n = count;
		count = 0;
		if (n > 0) {
		    out.write(buf, 0, n);
		}
		out.flush();
	    } catch (IOException e) {
		error = true;
		throw e;
	    }
	}
    }

    /**
     * Flushes and closes the underlying stream. In memory mode the data
     * stays readable.
     */
    public void close() throws IOException {
	if (out != null) {
	    flush();
	    out.close();
	}
    }

    /**
     * The internal buffer in memory mode, not copied: only the first size()
     * bytes are valid.
     */
    public byte[] getByteArray() {
	return buf;
    }

    public byte[] toByteArray() {
	byte[] b = new byte[count];
	System.arraycopy(buf, 0, b, 0, count);
	return b;
    }

    /** The number of bytes written in memory mode. */
    public int size() {
	return count;
    }

    /** True after any failed write. */
    public boolean getError() {
	return error;
    }

    /** Writes the low 8 bits of each char. */
    public void print(String s) {
	if (s == null) {
	    s = "null";
	}
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    write(s.charAt(i));
	}
    }

    public void print(char c) {
	write(c);
    }

    public void print(int i) {
	print(String.valueOf(i));
    }

    public void print(long l) {
	print(String.valueOf(l));
    }

    public void println() {
	write('\n');
    }

    public void println(String s) {
	print(s);
	println();
    }

    public void println(int i) {
	print(i);
	println();
    }

    public void println(Object o) {
	print(String.valueOf(o));
	println();
    }

    public void writeShort(int v) {
	write(v >>> 8);
	write(v);
    }

    public void writeInt(int v) {
	writeShort(v >>> 16);
	writeShort(v);
    }

    public void writeLong(long v) {
	writeInt((int)(v >>> 32));
	writeInt((int)v);
    }

    /**
     * Writes a 2-byte length and the string in modified UTF-8, as DataOutput
     * does. A string longer than 65535 encoded bytes sets the error flag.
     */
    public void writeUTF(String s) {
	int len = s.length();
	int utflen = 0;
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    utflen += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff) ? 2 : 3;
	}
	if (utflen > 65535) {
	    error = true;
	    return;
	}
	writeShort(utflen);
	for (int i = 0; i < len; i++) {
	    char c = s.charAt(i);
	    if (c >= 1 && c <= 0x7f) {
		write(c);
	    } else if (c <= 0x7ff) {
		write(0xc0 | (c >> 6));
		write(0x80 | (c & 0x3f));
	    } else {
		write(0xe0 | (c >> 12));
		write(0x80 | ((c >> 6) & 0x3f));
		write(0x80 | (c & 0x3f));
	    }
	}
    }
}
