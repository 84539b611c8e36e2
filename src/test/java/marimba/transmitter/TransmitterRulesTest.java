package marimba.transmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.protocol.ChannelManager;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.IndexBuilder;
import marimba.util.Checksum;

/**
 * The rules under publishing and serving: index diffs, edits, caches, the store sweep and globs.
 */
public class TransmitterRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Builds the index of a folder holding the given name/content pairs. */
    Index index(String... files) throws Exception {
	File dir = tmp.newFolder();
	for (int i = 0; i < files.length; i += 2) {
	    Rig.write(new File(dir, files[i]), files[i + 1]);
	}
	return IndexBuilder.build(dir.getPath(), null, true);
    }

    static List<String> commands(Index newer, Index older) throws Exception {
	CommandList cl = new CommandList(null);
	Index.compare(newer, older, cl);
	List<String> out = new ArrayList<String>();
	for (int i = 0; i < cl.size(); i++) {
	    FileCommand c = (FileCommand) cl.elementAt(i);
	    out.add(c.type + " " + c.path);
	}
	return out;
    }

    Index older() throws Exception {
	return index("a.txt", "1", "b.txt", "2", "f", "file", "keep/k.txt", "k");
    }

    Index newer() throws Exception {
	return index("a.txt", "1 changed", "d/e.txt", "e", "f/g.txt", "g", "keep/k.txt", "k");
    }

    /** compare lists updates, deletes, creates (a directory before its files), and a file turned directory. */
    @Test
    public void compareListsTheCommandsFromOldToNew() throws Exception {
	assertEquals(List.of("3 a.txt", "4 b.txt", "2 d", "1 d/e.txt", "4 f", "2 f", "1 f/g.txt"), commands(newer(), older()));
	assertEquals(List.of(), commands(newer(), newer()));
    }

    /** editIndex applies a command list to a copy: the result matches the newer index, the input is kept. */
    @Test
    public void editIndexTurnsOldIntoNew() throws Exception {
	Index old = older(), target = newer();
	CommandList cl = new CommandList(null);
	Index.compare(target, old, cl);
	Index edited = FileCommand.editIndex(old, cl);
	edited.validate();
	assertEquals(List.of(), commands(edited, target));
	assertTrue(edited.equals(target));
	assertNotNull(old.pathToIndex("b.txt"));
    }

    /** MemDisk keeps the most recently read files within its limit, rereads evicted ones, never keeps big ones. */
    @Test
    public void memDiskEvictsLeastRecentlyUsed() throws Exception {
	File a = tmp.newFile(), b = tmp.newFile(), big = tmp.newFile();
	Rig.write(a, "A".repeat(60));
	Rig.write(b, "B".repeat(60));
	Rig.write(big, "C".repeat(70000));
	MemDisk m = new MemDisk(100);
	read(m, a);
	read(m, b);
	read(m, big);
	Rig.write(a, "a".repeat(60));
	Rig.write(b, "b".repeat(60));
	Rig.write(big, "c".repeat(70000));
	assertEquals("B".repeat(60), read(m, b));
	assertEquals("a".repeat(60), read(m, a));
	assertEquals("c".repeat(70000), read(m, big));
	// A cache too small for any file still serves it.
	assertEquals("a".repeat(60), read(new MemDisk(0), a));
    }

    static String read(MemDisk m, File f) throws Exception {
	return new String(Rig.readAll(m.getFile(f.getPath())));
    }

    /** IndexCache keeps 63 indexes; a new one evicts the least recently found. */
    @Test
    public void indexCacheEvictsLeastRecentlyFound() {
	IndexCache cache = new IndexCache();
	IndexCacheEntry first = cache.find(new Checksum(1, 1));
	first.index = new Index("");
	IndexCacheEntry second = cache.find(new Checksum(2, 2));
	second.index = new Index("");
	for (int i = 3; i <= 63; i++) {
	    cache.find(new Checksum(i, i));
	}
	assertSame(first, cache.find(new Checksum(1, 1)));
	cache.find(new Checksum(64, 64));
	assertSame(first, cache.find(new Checksum(1, 1)));
	assertNull(cache.find(new Checksum(2, 2)).index);
    }

    /**
     * The admin's sweep keeps every file a current index uses, and removes unused files and diffs,
     * oldest first, only while they total more than server.cachesize megabytes.
     */
    @Test
    public void sweepKeepsCurrentFilesAndStopsUnderTheCacheSize() throws Exception {
	File root = tmp.newFolder();
	Rig.write(new File(root, "properties.txt"), "server.cachesize=1\n");
	Server server = new Server(root.getPath());
	server.loadProperties();
	server.initialize();
	Index idx = index("cur.bin", "current");
	File current = store(server, idx.pathToIndex("cur.bin"), 700000, 1000);
	server.getChannelCreate("c").saveIndex(idx, 5);
	File oldest = store(server, new Checksum(7, 7), 600000, 2000);
	File newer = store(server, new Checksum(8, 8), 600000, 3000);
	File diff = new File(server.makeDiffPath(new Checksum(7, 7), new Checksum(8, 8)));
	Rig.write(diff, "diff");
	diff.setLastModified(4000000);

	new TransmitterFileCollector(server).gc();
	assertTrue(current.exists());
	assertFalse(oldest.exists());
	assertTrue(newer.exists() && diff.exists());
    }

    /**
     * The admin's gc keeps what its registered transmitters still serve: while one serves an index
     * version the admin does not know, nothing is swept.
     */
    @Test
    public void gcSweepsNothingWhileATransmitterServesAnUnknownIndex() throws Exception {
	File root = tmp.newFolder();
	Rig.write(new File(root, "properties.txt"), "server.cachesize=1\n");
	Admin admin = new Admin(root.getPath());
	ServerChannel c = (ServerChannel) admin.server.getChannelCreate("c");
	c.saveIndex(index("cur.bin", "current"), 5);
	File unused = store(admin.server, new Checksum(7, 7), 1500000, 2000);
	try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	     Socket transmitter = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
	    admin.registry.put("localhost:1", ss.accept());
	    transmitter.getOutputStream().write("/elsewhere/index.mrb:1\n\n".getBytes());
	    admin.gc(c);
	    assertTrue(unused.exists());
	    transmitter.getOutputStream().write("\n".getBytes());
	    admin.gc(c);
	    assertFalse(unused.exists());
	}
    }

    /** A store file of the given size, modified at the given second. */
    static File store(ChannelManager m, Checksum c, int size, long second) throws Exception {
	File f = new File(m.makeMD5Path(c));
	Rig.write(f, new byte[size]);
	f.setLastModified(second * 1000);
	return f;
    }

    /** '*' matches any run, with backtracking; '?' exactly one character; the rest literally and wholly. */
    @Test
    public void globMatchesWholeNames() {
	assertTrue(new Glob("*.bak").match("x.bak"));
	assertFalse(new Glob("*.bak").match("x.bak2"));
	assertTrue(new Glob("a*b*c").match("aXbYbZc"));
	assertFalse(new Glob("a*b*c").match("aXbYbZ"));
	assertTrue(new Glob("a?c").match("abc"));
	assertFalse(new Glob("a?c").match("ac"));
	assertTrue(new Glob("core").match("core"));
	assertFalse(new Glob("core").match("core2"));
	assertTrue(new Glob("*~").match("notes~"));
	assertTrue(new Glob("caf\u00e9*").match("caf\u00e9.txt"));
    }
}
