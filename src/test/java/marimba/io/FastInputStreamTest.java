/*
 * Checks FastInputStream's rules: a short read sets an error flag rather than throwing, backup
 * rereads consumed bytes even when each refill brings one byte, seek repositions a
 * RandomAccessFile source given directly or through RAFInputStream, and EncoderStream output
 * decodes back through DecoderStream, which stops at its end marker. trickle supplies the
 * one-byte-per-read source and MAGIC is the value encoded and then checked after decoding.
 */
package marimba.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

public class FastInputStreamTest {
    static final int MAGIC = 0xCAFEBEEF;

    /** A stream that hands out one byte per read, like a slow socket. */
    static InputStream trickle(final byte[] data) {
	return new InputStream() {
	    int pos;
	    public int read() {
		return (pos < data.length) ? data[pos++] & 0xff : -1;
	    }
	    public int read(byte[] b, int off, int len) {
		if (pos >= data.length) {
		    return -1;
		}
		// Only one byte is handed back however much room the caller offers, so every refill of the
		// reading buffer holds one byte.
		b[off] = data[pos++];
		return 1;
	    }
	};
    }

    @Test
    public void shortReadSetsErrorFlagInsteadOfThrowing() {
	// Three bytes: readShort takes two and leaves one, so the following readInt cannot get four
	// bytes and sets the error flag.
	FastInputStream in = new FastInputStream(new byte[] {1, 2, 3});
	in.readShort();
	assertFalse(in.getError());
	in.readInt();
	assertTrue(in.getError());

	in = new FastInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
	// readFully asks for four bytes from a three-byte source, which sets the flag the same way.
	in.readFully(new byte[4], 0, 4);
	assertTrue(in.getError());
    }

    @Test
    public void backupRereadsBytesAlsoThroughWrappingStream() {
	FastOutputStream body = new FastOutputStream();
	body.writeInt(MAGIC);
	body.writeShort(11);
	// The size argument limits the encoding to the bytes actually written into the buffer.
	byte[] encoded = EncoderStream.encode(body.getByteArray(), body.size());
	byte[] header = "POST /channels HTTP/1.0\r\n\r\n".getBytes();
	byte[] request = new byte[header.length + encoded.length];
	System.arraycopy(header, 0, request, 0, header.length);
	System.arraycopy(encoded, 0, request, header.length, encoded.length);

	// Every byte arrives in its own refill, so the 4 bytes span refills.
	FastInputStream in = new FastInputStream(trickle(request), 32);
	assertEquals("POST /channels HTTP/1.0", in.readLine());
	assertEquals("", in.readLine());
	// Read raw, the first four body bytes are the encoded form, so they differ from MAGIC.
	int first = in.readInt();
	assertTrue(first != MAGIC);
	// Backing up four bytes steps over bytes that arrived in four separate refills.
	in.backup(4);
	assertEquals(first, in.readInt());

	// Backing up again lets the DecoderStream start at the first encoded byte.
	in.backup(4);
	FastInputStream decoded = new FastInputStream(new DecoderStream(in), 1024);
	assertEquals(MAGIC, decoded.readInt());
	assertEquals(11, decoded.readShort());
	assertFalse(decoded.getError());
    }

    @Test
    public void seekRepositionsRandomAccessFileSource() throws Exception {
	File f = File.createTempFile("fis", ".bin");
	f.deleteOnExit();
	FileOutputStream fos = new FileOutputStream(f);
	for (int i = 0; i < 100; i++) {
	    fos.write(i);
	}
	fos.close();

	FastInputStream in = new FastInputStream(new RandomAccessFile(f, "r"));
	// Each file byte equals its offset, so after reading 80 bytes and seeking to 10, the next read
	// gives 10 and leaves 100 - 11 = 89 available.
	in.read(new byte[80], 0, 80);
	in.seek(10);
	assertEquals(10, in.read());
	assertEquals(89, in.available());
	in.close();

	// DiffReader seeks a base file handed over as a RAFInputStream
	in = new FastInputStream(new RAFInputStream(new RandomAccessFile(f, "r")));
	in.read();
	in.seek(50);
	assertEquals(50, in.read());
	in.close();
    }

    @Test
    public void encoderOutputDecodesBackAndEndsAtMarker() throws Exception {
	byte[] data = new byte[1000];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte)(i * 7);
	}
	ByteArrayOutputStream sink = new ByteArrayOutputStream();
	EncoderStream encoder = new EncoderStream(sink);
	FastOutputStream out = new FastOutputStream(encoder);
	out.write(data, 0, 1);
	out.flush();
	// The data goes in as pieces of 1, 500 and 499 bytes, with a doubled flush in between, to show
	// flush points leave the encoding unchanged.
	out.write(data, 1, 500);
	out.flush();
	out.flush();
	out.write(data, 501, data.length - 501);
	out.flush();
	encoder.finish();
	byte[] encoded = sink.toByteArray();
	// Flush points do not change the encoding, and encode() gives the same bytes.
	assertArrayEquals(EncoderStream.encode(data, data.length), encoded);
	assertTrue((encoded[0] & 0x80) == 0);

	// Bytes after the end marker (the reply) are left unread.
	byte[] stream = new byte[encoded.length + 3];
	System.arraycopy(encoded, 0, stream, 0, encoded.length);
	// The three trailing bytes are 'R' and two zeros standing for a reply after the marker.
	stream[encoded.length] = 'R';
	FastInputStream under = new FastInputStream(stream);
	FastInputStream in = new FastInputStream(new DecoderStream(under), 1024);
	byte[] back = new byte[data.length];
	in.readFully(back, 0, back.length);
	assertFalse(in.getError());
	assertArrayEquals(data, back);
	// The decoded stream reports end of data at the marker while the underlying stream still holds
	// the 'R'.
	assertEquals(-1, in.read());
	assertEquals('R', under.read());
    }
}
