/*
 * Checks the persistence layer: text and binary PersistentState forms of an object graph, the
 * converter in TextPersistentState.main, RenamePersistentState's handling of URLs, Options
 * defaults, and URLClassLoader's child-first and parent-first lookup. Node is the PropertyObject
 * used for graphs; it writes each field through a PropertyList together with its default.
 * binaryRoundTrip and textRoundTrip each save a root and load a new copy, so each graph test runs
 * once per format. Text files are written and read as ISO-8859-1, one byte per char.
 */
package marimba.persist;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.ScannerInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A test object. equals compares names only, so two nodes with one name look equal.
     */
    public static class Node implements PropertyObject {
	String name;
	int count;
	long big;
	boolean flag = true;
	String url;
	Node peer;
	Node[] kids;

	public Node() {
	}

	Node(String name) {
	    this.name = name;
	}

	/**
	 * Each value is passed with its default, which lets the state leave out values equal to the
	 * default, as cyclicGraphWithDefaults checks.
	 */
	public void getProperties(PropertyList pl) {
	    pl.setString("name", name, null);
	    pl.setInteger("count", count, 0);
	    pl.setLong("big", big, 0);
	    pl.setBoolean("flag", flag, true);
	    pl.setURL("url", url, null);
	    pl.setObject("peer", peer, null);
	    // A missing kids array is written with length 0.
	    pl.setObjectArray("kids", (kids != null) ? kids.length : 0, kids);
	}

	public void setProperties(PropertyList pl) {
	    name = pl.getString("name", null);
	    count = pl.getInteger("count", 0);
	    big = pl.getLong("big", 0);
	    flag = pl.getBoolean("flag", true);
	    url = pl.getURL("url", null);
	    peer = (Node)pl.getObject("peer", null);
	    // getObjectArray returns Object[], so the elements are copied into a Node[]; when the key
	    // is absent kids keeps its current value.
	    Object[] objs = pl.getObjectArray("kids", null);
	    if (objs != null) {
		kids = new Node[objs.length];
		System.arraycopy(objs, 0, kids, 0, objs.length);
	    }
	}

	public boolean equals(Object o) {
	    return (o instanceof Node) && ((Node)o).name.equals(name);
	}

	public int hashCode() {
	    return name.hashCode();
	}
    }

    String write(String name, String text) throws IOException {
	File f = tmp.newFile(name);
	Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	return f.getPath();
    }

    String read(String path) throws IOException {
	return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
    }

    Node binaryRoundTrip(Node root) throws Exception {
	FastOutputStream out = new FastOutputStream();
	new BinaryPersistentState().save(out, root);
	// The saved bytes are read back by a second, separate state object.
	return (Node)new BinaryPersistentState().loadObject(new FastInputStream(out.toByteArray()));
    }

    Node textRoundTrip(Node root) throws Exception {
	String path = tmp.newFile().getPath();
	FastOutputStream out = new FastOutputStream(path);
	new TextPersistentState().save(out, root);
	// Closed before loading so the file is complete when the scanner reads it.
	out.close();
	return (Node)new TextPersistentState().loadObject(new ScannerInputStream(path));
    }

    @Test
    public void converterRoundTrip() throws Exception {
	// The input escapes a quote, backslash, newline and tab; objects are numbered in order of
	// appearance, so @0 is the top, @1 the child and @2 the {name="a"} object, and the list after
	// its count holds that object, a *, a null and @1.
	String text = write("in.txt",
	    "{title=\"say \\\"hi\\\"\\\\\\n\\tend\", n=-42, big=1234567890123,\n" +
	    " child={name=\"kid\", back=@0},\n" +
	    " list=[4, {name=\"a\"}, *, null, @1],\n" +
	    " again=@2}\n");
	String bin = tmp.newFile("out.bin").getPath();
	String back = tmp.newFile("back.txt").getPath();
	// Text is encoded to binary, then decoded back to text.
	TextPersistentState.main(new String[] {"-encode", text, bin});
	TextPersistentState.main(new String[] {"-decode", bin, back});

	// the converted file is what the text form of the original gives
	String expected = tmp.newFile("expected.txt").getPath();
	FastOutputStream out = new FastOutputStream(expected);
	// The expected text comes from loading the input and saving it in text form, so the comparison
	// does not depend on the input's own layout.
	new TextPersistentState().save(out, new TextPersistentState().loadPersistentObject(new ScannerInputStream(text)));
	out.close();
	assertEquals(read(expected), read(back));

	PersistentObject top = new TextPersistentState().loadPersistentObject(new ScannerInputStream(back));
	assertEquals("say \"hi\"\\\n\tend", top.get("title"));
	// Numbers come back as Long, even small ones like -42.
	assertEquals(new Long(-42), top.get("n"));
	assertEquals(new Long(1234567890123L), top.get("big"));
	PersistentObject child = (PersistentObject)top.get("child");
	assertSame(top, child.get("back"));
	PersistentObject[] list = (PersistentObject[])top.get("list");
	assertEquals(4, list.length);
	assertNull(list[1]);
	// The * entry loads as null, as does the explicit null.
	assertNull(list[2]);
	assertSame(child, list[3]);
	assertSame(list[0], top.get("again"));

	// a syntax error is reported as such
	PrintStream err = System.err;
	ByteArrayOutputStream msg = new ByteArrayOutputStream();
	// System.err is captured so the converter's error message can be checked, and restored in
	// finally even if main throws.
	System.setErr(new PrintStream(msg, true));
	try {
	    TextPersistentState.main(new String[] {"-encode", write("bad.txt", "{a=1,\nb=}"), bin});
	} finally {
	    System.setErr(err);
	}
	assertTrue(msg.toString(), msg.toString().startsWith("marimba.io.SyntaxError: line 2: value expected"));
    }

    @Test
    public void cyclicGraphWithDefaults() throws Exception {
	Node root = new Node("root");
	root.count = 3;
	root.big = 1L << 40;
	root.flag = false;
	Node a = new Node("a");
	a.peer = root;
	Node b = new Node("b");
	b.peer = a;
	root.kids = new Node[] {a, b, null};

	// defaults are not stored
	PersistentObject pb = ((PersistentObject[])new PersistentState().freezeObject(root).get("kids"))[1];
	assertEquals(3, pb.size());	// class, name, peer
	assertTrue(pb.containsKey("peer"));

	Node[] loaded = {binaryRoundTrip(root), textRoundTrip(root)};
	for (int i = 0; i < loaded.length; i++) {
	    Node r = loaded[i];
	    assertEquals("root", r.name);
	    assertEquals(3, r.count);
	    assertEquals(1L << 40, r.big);
	    assertFalse(r.flag);
	    assertEquals(3, r.kids.length);
	    assertNull(r.kids[2]);
	    // References, including the cycle back to the root, come back as the same loaded
	    // instances.
	    assertSame(r, r.kids[0].peer);
	    assertSame(r.kids[0], r.kids[1].peer);
	    assertEquals("b", r.kids[1].name);
	    // Values left out on save take their defaults on load: flag true, count 0.
	    assertTrue(r.kids[1].flag);
	    assertEquals(0, r.kids[1].count);
	}
    }

    @Test
    public void renameKeepsURLsRelative() throws Exception {
	URL site = new URL("http://h/app/page.gui");
	URL copy = new URL("file:/copy/page.gui");
	Node root = new Node("root");
	root.url = "img/p.gif";
	Node kid = new Node("kid");
	kid.url = "http://e/f.gif";
	root.peer = kid;

	// saved relative to the persistent base; other URLs stay absolute
	PersistentObject po = new RenamePersistentState(site, site).freezeObject(root);
	assertEquals("img/p.gif", po.get("url"));
	assertEquals("http://e/f.gif", ((PersistentObject)po.get("peer")).get("url"));

	// loaded relative to the active base when under it, else absolute
	Node r = (Node)new RenamePersistentState(copy, copy).thawObject(po);
	assertEquals("img/p.gif", r.url);
	assertEquals("http://e/f.gif", r.peer.url);
	// With site and copy as the two bases, the stored relative value is returned as the absolute
	// file:/copy/img/p.gif, while with copy as both it stays relative.
	assertEquals("file:/copy/img/p.gif", ((Node)new RenamePersistentState(site, copy).thawObject(po)).url);
    }

    @Test
    public void equalLookingObjectsStayDistinct() throws Exception {
	Node root = new Node("root");
	root.kids = new Node[] {new Node("same"), new Node("same")};
	Node[] loaded = {binaryRoundTrip(root), textRoundTrip(root)};
	for (int i = 0; i < loaded.length; i++) {
	    // Loaded kids still compare equal by name yet are distinct objects, so persistence keeps
	    // object identity rather than merging equal objects.
	    assertEquals(loaded[i].kids[0], loaded[i].kids[1]);
	    assertNotSame(loaded[i].kids[0], loaded[i].kids[1]);
	}
    }

    @Test
    public void optionsDefault() {
	Options o = new Options();
	o.add("hourly", 60);
	assertEquals(60, o.get("hourly", 5));
	assertEquals(5, o.get("weekly", 5));
	// An unknown key or a null key gives back the default.
	assertEquals(5, o.get(null, 5));
    }

    @Test
    public void childFirstAndParentFirst() throws Exception {
	// Probe exists under both loaders' directories; a copy of PropertyObject only under the child's
	File src = tmp.newFolder("src");
	File p = tmp.newFolder("parent");
	final File c = tmp.newFolder("child");
	Files.write(new File(src, "Probe.java").toPath(), "public class Probe {}".getBytes());
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
	    "-d", p.getPath(), new File(src, "Probe.java").getPath()));
	// Probe is compiled into the parent folder and copied to the child folder, so both loaders can
	// define it.
	Files.copy(new File(p, "Probe.class").toPath(), new File(c, "Probe.class").toPath());
	new File(c, "marimba/persist").mkdirs();
	Files.copy(getClass().getResourceAsStream("PropertyObject.class"),
	    new File(c, "marimba/persist/PropertyObject.class").toPath());

	for (int i = 0; i < 2; i++) {
	    URLClassLoader parent = new URLClassLoader(null, p.toURI().toURL());
	    // the child reads with an unknown length
	    URLClassLoader child = new URLClassLoader(parent, c.toURI().toURL()) {
		// Reading with length -1 exercises loading a class whose size is not known in advance.
		protected Class load(String name) throws IOException {
		    File f = new File(c, name.replace('.', '/') + ".class");
		    return f.exists() ? load(new FileInputStream(f), -1) : null;
		}
	    };
	    child.parentFirst = (i == 1);
	    // Child-first defines Probe in the child loader; parent-first takes the parent's copy.
	    assertSame(child.parentFirst ? parent : child, child.loadClass("Probe").getClassLoader());
	    // In both orders PropertyObject resolves to the class this test already uses, not the copy
	    // in the child folder.
	    assertSame(PropertyObject.class, child.loadClass("marimba.persist.PropertyObject"));
	}
    }
}
