package marimba.transmitter;

import java.io.OutputStream;

/**
 * An output stream that only counts the bytes written to it.
 *
 */

class ContentLengthStream extends OutputStream {
    int length;
    
    
    /**
     * Bytes are discarded; only length grows, which gives the size of output without storing it.
     */
    public void write(int b) {
	++length;
    }
    
    
    public void write(byte[] buf) {
	length += buf.length;
    }
    
    
    public void write(byte[] buf, int off, int len) {
	length += len;
    }
}
