/*
 * Runs the Password and BitHash mains with standard output captured by run, and writes a built
 * channel index with two IndexIO writers to read it back. write creates parent folders and stores
 * text as ISO-8859-1; run restores System.out in a finally block so a failing main leaves output
 * unredirected.
 */
package marimba.protocol;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Password and BitHash run through their mains, and the index format the tools rest on.
 */
public class ToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static void write(File f, String s) throws Exception {
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	out.write(s.getBytes("ISO-8859-1"));
	out.close();
    }

    /** Runs a main and returns what it printed. */
    public static String run(Runnable r) {
	PrintStream old = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buf, true));
	try {
	    r.run();
	} finally {
	    System.setOut(old);
	}
	return buf.toString();
    }

    @Test public void passwordEncodesOnOneLineAndDecodes() {
	String out = run(new Runnable() { public void run() {
	    Password.main(new String[] {"a rather long password of more than fifty-seven characters, to wrap"});
	}});
	// The password is longer than fifty-seven characters, yet the encoded output is a single line
	// that decodes back once trimmed.
	assertEquals(1, out.trim().split("\n").length);
	assertEquals("a rather long password of more than fifty-seven characters, to wrap",
		     Password.decode(out.trim()));
	// An empty input decodes to an empty string.
	assertEquals("", Password.decode(""));
    }

    @Test public void bitHashMeasuresItsAccuracy() {
	String out = run(new Runnable() { public void run() {
	    BitHash.main(new String[0]);
	}});
	assertTrue(out, out.contains("Measured accuracy = "));
    }

    /** An index written and read back keeps names, sizes and checksums, in the current and an older format. */
    @Test public void indexWriteAndReadBack() throws Exception {
	File dir = tmp.newFolder("chan");
	write(new File(dir, "a.txt"), "hello\n");
	write(new File(dir, "sub/b.txt"), "world\n");
	Index built = IndexBuilder.build(dir.getPath(), null, true);
	IndexIO[] writers = {new IndexIO_3(), new IndexIO_1()};
	for (int i = 0; i < writers.length; i++) {
	    FastOutputStream out = new FastOutputStream();
	    // Both formats are written after the same leading int, and IndexIO.read is given no hint
	    // of which writer produced the bytes.
	    out.writeInt(-889274641);
	    writers[i].writeIndex(built, out, 5);
	    // The size bounds the read to the bytes written, not the whole buffer.
	    Index back = IndexIO.read(new FastInputStream(out.getByteArray(), 0, out.size()));
	    Index b = back.pathToIndex("sub/b.txt");
	    assertNotNull(b);
	    assertEquals(built.pathToIndex("sub/b.txt"), b);
	    // "world\n" is 6 bytes, the size recorded for sub/b.txt.
	    assertEquals(6, built.pathToIndex("sub/b.txt").getSize());
	    assertEquals(built, back);
	}
    }
}
