package marimba.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream view of a RandomAccessFile, read from its current
 * position. A FastInputStream over it can seek.
 */
public class RAFInputStream extends InputStream {
    RandomAccessFile raf;

    public RAFInputStream(RandomAccessFile raf) {
	this.raf = raf;
    }

    public int read() throws IOException {
	return raf.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
	return raf.read(b, off, len);
    }

    public void close() throws IOException {
	raf.close();
    }
}
