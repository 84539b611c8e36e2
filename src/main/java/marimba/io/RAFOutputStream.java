package marimba.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An OutputStream that writes at the current position of a RandomAccessFile.
 */
public class RAFOutputStream extends OutputStream {
    private RandomAccessFile raf;

    public RAFOutputStream(RandomAccessFile raf) {
	this.raf = raf;
    }

    /**
     * Opens the file for writing at offset 0 without truncating it.
     */
    public RAFOutputStream(File f) throws IOException {
	this(new RandomAccessFile(f, "rw"));
    }

    public RandomAccessFile getRAF() {
	return raf;
    }

    public void seek(long pos) throws IOException {
	raf.seek(pos);
    }

    public void write(int b) throws IOException {
	raf.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	raf.write(b, off, len);
    }

    public void close() throws IOException {
	raf.close();
    }
}
