/*
 * Checks command-line tools by running their main methods inside Runnables given to the imported
 * run helper, whose returned string the tests treat as the tool's printed output. channel builds
 * the small tree shared by the index and glob tests. roundTrip writes both inputs into the
 * temporary folder, lets Diff2 write a diff, then lets DiffReader's main rebuild the new file from
 * the old file plus that diff. Each test gets a fresh TemporaryFolder.
 */
package marimba.transmitter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.ChannelManager;
import marimba.protocol.DiffReader;
import marimba.protocol.Index;

import static marimba.protocol.ToolsTest.run;
import static marimba.protocol.ToolsTest.write;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MakeIndex, Index and Glob run through their mains; a diff that Diff2 writes, applied by
 * DiffReader's main, rebuilds the new file.
 */
public class ToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The nested sub/b.txt lets the index test see a subdirectory path and the glob test see that
     * *.txt stays at the top level.
     */
    File channel() throws Exception {
	File dir = tmp.newFolder("chan");
	write(new File(dir, "a.txt"), "hello\n");
	write(new File(dir, "sub/b.txt"), "world\n");
	return dir;
    }

    @Test public void makeIndexThenIndexPrintsAndCats() throws Exception {
	final File dir = channel();
	final File idx = new File(tmp.getRoot(), "index.mrb");
	run(new Runnable() { public void run() {
	    MakeIndex.main(new String[] {"-o", idx.getPath(), dir.getPath()});
	}});
	String out = run(new Runnable() { public void run() {
	    Index.main(new String[] {idx.getPath()});
	}});
	assertTrue(out, out.contains("\"!sub/b.txt\""));
	// The expected MD5 store name gets forward slashes so the check does not depend on this
	// machine's separator character.
	assertTrue(out, out.contains(ChannelManager.makeMD5Name(
	    marimba.util.Checksum.MD5("hello\n".getBytes(), 0, 6)).replace(File.separatorChar, '/')));

	// -cat copies a file's content out of the root's files/ store
	final File root = tmp.newFolder("root");
	// -cat finds content by the MD5 name of "world\n", so the stored file must sit under exactly
	// that name in files/.
	String name = ChannelManager.makeMD5Name(marimba.util.Checksum.MD5("world\n".getBytes(), 0, 6));
	write(new File(root, "files" + File.separator + name), "world\n");
	out = run(new Runnable() { public void run() {
	    Index.main(new String[] {"-root", root.getPath(), "-cat", "sub/b.txt", idx.getPath()});
	}});
	assertEquals("world\n", out);
    }

    @Test public void globPrintsMatchingNames() throws Exception {
	final File dir = channel();
	write(new File(dir, "c.txt"), "");
	write(new File(dir, "d.bin"), "");
	String out = run(new Runnable() { public void run() {
	    Glob.main(new String[] {dir.getPath() + File.separator + "*.txt"});
	}});
	assertTrue(out, out.contains("a.txt") && out.contains("c.txt"));
	assertFalse(out, out.contains("d.bin") || out.contains("sub"));
    }

    File file(String name, byte[] data) throws Exception {
	File f = new File(tmp.getRoot(), name);
	FileOutputStream out = new FileOutputStream(f);
	out.write(data);
	out.close();
	return f;
    }

    /** Diffs old against new, applies the diff with DiffReader's main and returns the rebuilt bytes. */
    byte[] roundTrip(byte[] oldData, byte[] newData) throws Exception {
	// The fixed names are overwritten on each call, so one test can make several round trips.
	File oldFile = file("old", oldData), newFile = file("new", newData);
	File diff = new File(tmp.getRoot(), "diff"), rebuilt = new File(tmp.getRoot(), "rebuilt");
	FastOutputStream out = new FastOutputStream(diff.getPath());
	// Diff2.diff must return true here; a false result would mean no usable diff was written for
	// DiffReader to apply.
	assertTrue(Diff2.diff(new FastInputStream(new RandomAccessFile(oldFile, "r")),
			      new FastInputStream(new RandomAccessFile(newFile, "r")), out));
	out.close();
	DiffReader.main(new String[] {oldFile.getPath(), diff.getPath(), rebuilt.getPath()});
	return Files.readAllBytes(rebuilt.toPath());
    }

    @Test public void diffRoundTrip() throws Exception {
	byte[] old = new byte[20000];
	new Random(1).nextBytes(old);
	byte[] changed = old.clone();
	// Flipping 300 bytes in the middle leaves both ends matching old, so the diff must carry only
	// that changed run.
	for (int i = 9000; i < 9300; i++) {
	    changed[i] ^= 0x55;
	}
	assertArrayEquals(changed, roundTrip(old, changed));
	// Identical inputs, and an all-zero old file with one byte changed at 500, cover the
	// degenerate cases.
	assertArrayEquals(old, roundTrip(old, old));
	byte[] small = new byte[1000];
	small[500] = 1;
	assertArrayEquals(small, roundTrip(new byte[1000], small));
	// under the minimum size no diff is worth making
	assertFalse(Diff2.diff(new FastInputStream("tiny".getBytes()), new FastInputStream("tony".getBytes()),
			       new FastOutputStream()));
    }
}
