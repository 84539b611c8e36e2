/*
 * Checks the order in which an ApplicationClassLoader searches for classes. It compiles tiny
 * classes p.A to p.D, each with a static WHERE string naming its location, and places copies in
 * the channel base, the codebase "code", the "lib" directory and x.zip. Each name is placed in two
 * adjacent locations, so the WHERE value that comes back shows which location was searched first.
 * It also checks that a class the program already has beats a channel file of the same name, and
 * that an unknown name fails.
 */
package marimba.tuner;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import marimba.channel.Updates;
import marimba.protocol.ChannelManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where an ApplicationClassLoader finds a class: the program's own classes first,
 * then the channel base, the codebase and the classpath entries in their order.
 */
public class ApplicationClassLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compiles class p.name, whose WHERE field says where it was put, into dir.
     */
    void put(File dir, String name, String where) throws Exception {
	// Each call gets a fresh source folder, so the same class name can be compiled again with
	// another WHERE value.
	File src = tmp.newFolder();
	TunerSecurityManagerTest.write(new File(src, name + ".java"),
	    "package p; public class " + name + " { public static String WHERE = \"" + where + "\"; }");
	// The compiler returns 0 on success; because of "package p", the class file lands in dir/p/.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
	    "-d", dir.getPath(), new File(src, name + ".java").getPath()));
    }

    String where(ClassLoader loader, String name) throws Exception {
	return (String) loader.loadClass("p." + name).getField("WHERE").get(null);
    }

    @Test
    public void searchesProgramThenBaseCodebaseAndClasspathInOrder() throws Exception {
	File root = tmp.newFolder("root");
	ChannelEntry e = TunerSecurityManagerTest.entry(new File(root, "channels" + File.separator + "chan"));
	e.channel = new ChannelManager(root.getPath()).getChannelCreate("chan");
	File base = new File(e.channel.getRoot());
	File code = new File(base, "code");
	File lib = new File(base, "lib");
	File classes = tmp.newFolder("zip");
	// The codebase is relative to the base, and the classpath entries are separated by ':', giving
	// lib and then x.zip.
	e.props.put("codebase", "code");
	e.param.put("classpath", "lib:x.zip");

	// A is in the base and in code, and "base" is expected, so the base is searched before the
	// codebase; likewise B shows code before lib, and C shows lib before the zip.
	put(base, "A", "base");
	put(code, "A", "code");
	put(code, "B", "code");
	put(lib, "B", "lib");
	put(lib, "C", "lib");
	put(classes, "C", "zip");
	put(classes, "D", "zip");
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(base, "x.zip")));
	String[] names = {"C", "D"};
	for (int i = 0; i < names.length; i++) {
	    zip.putNextEntry(new ZipEntry("p/" + names[i] + ".class"));
	    FileInputStream in = new FileInputStream(new File(classes, "p" + File.separator + names[i] + ".class"));
	    zip.write(in.readAllBytes());
	    in.close();
	}
	zip.close();
	// a channel's copy of a class the program has
	File mine = new File(base, "marimba" + File.separator + "channel" + File.separator + "Updates.class");
	mine.getParentFile().mkdirs();
	new FileOutputStream(mine).close();

	ApplicationClassLoader loader = new ApplicationClassLoader(e);
	try {
	    assertEquals("base", where(loader, "A"));
	    assertEquals("code", where(loader, "B"));
	    assertEquals("lib", where(loader, "C"));
	    assertEquals("zip", where(loader, "D"));
	    assertSame(Updates.class, loader.loadClass("marimba.channel.Updates"));
	    try {
		loader.loadClass("p.E");
		fail();
	    } catch (ClassNotFoundException ex) {
	    }
	} finally {
	    // The loader is closed in finally, so it is closed even when an assertion fails.
	    loader.close();
	}
    }
}
