/*
 * Checks the channel sandbox by compiling a small Probe class into a temporary server's channels
 * folder and loading it through an ApplicationClassLoader. Each test then runs one Probe action on
 * a thread of the channel's ApplicationThreadGroup and asserts whether a TunerSecurityException
 * came back. setUp builds all shared static state, including the loader, group, reflective run
 * method and a listening socket. It installs the TunerSecurityManager last, so every test runs
 * under it until tearDown removes it.
 */
package marimba.tuner;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.tools.ToolProvider;

import marimba.util.Props;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sandbox, rule by rule: a channel class loaded by an ApplicationClassLoader
 * runs each action on a thread of its ApplicationThreadGroup under the installed
 * TunerSecurityManager. The surefire JVM needs -Djava.security.manager=allow.
 */
public class TunerSecurityManagerTest {
    /**
     * A class rule gives one folder for the whole class, so the static directories and compiled
     * classes are shared by every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each action is one branch that returns a value or null, and whatever it throws reaches
     * channel() through reflection. CONNECT_PORT is an Object field so the test can set it
     * reflectively, since Probe comes from another loader and cannot be named here.
     */
    static final String PROBE =
	"package chan;\n" +
	"import java.io.*;\n" +
	"import java.net.*;\n" +
	"public class Probe {\n" +
	"    public static class L extends ClassLoader {}\n" +
	"    public static Object run(String action, Object arg) throws Throwable {\n" +
	"        if (action.equals(\"read\")) { new FileInputStream((String) arg).close(); }\n" +
	"        if (action.equals(\"write\")) { new FileOutputStream((String) arg).close(); }\n" +
	"        if (action.equals(\"delete\")) { new File((String) arg).delete(); }\n" +
	"        if (action.equals(\"readfd\")) { new FileInputStream(FileDescriptor.in); }\n" +
	"        if (action.equals(\"exec\")) { Runtime.getRuntime().exec((String) arg).waitFor(); }\n" +
	"        if (action.equals(\"exit\")) { System.exit(3); }\n" +
	"        if (action.equals(\"listen\")) { new ServerSocket(0).close(); }\n" +
	"        if (action.equals(\"connect\")) { new Socket((String) arg, ((Integer) CONNECT_PORT).intValue()).close(); }\n" +
	"        if (action.equals(\"property\")) { return System.getProperty((String) arg); }\n" +
	"        if (action.equals(\"setproperty\")) { System.setProperty((String) arg, \"x\"); }\n" +
	"        if (action.equals(\"class\")) { return Class.forName((String) arg); }\n" +
	"        if (action.equals(\"loader\")) { new L(); }\n" +
	"        if (action.equals(\"tunerloader\")) { new marimba.persist.URLClassLoader(null, null); }\n" +
	"        if (action.equals(\"link\")) { System.loadLibrary((String) arg); }\n" +
	"        if (action.equals(\"thread\")) { new Thread((ThreadGroup) arg, \"t\"); }\n" +
	"        if (action.equals(\"priority\")) { ((Thread) arg).setPriority(((Thread) arg).getPriority()); }\n" +
	"        if (action.equals(\"showurl\")) { marimba.desktop.Desktop.getDesktop().showURL((String) arg); }\n" +
	"        if (action.equals(\"window\")) { return new java.awt.Frame(\"chan\"); }\n" +
	"        return null;\n" +
	"    }\n" +
	"    public static Object CONNECT_PORT;\n" +
	"}\n";

    static File server;		// <root>/localhost@5282
    static File chan;		// its channels/chan
    static File data;		// its data/chan
    static Method probe;
    static ApplicationThreadGroup group;
    static ServerSocket listener;

    @BeforeClass
    public static void setUp() throws Exception {
	// The folder name carries the host and port of the base URL that entry() builds,
	// localhost:5282; the read and write tests depend on its channels/chan and data/chan
	// subfolders.
	server = tmp.newFolder("localhost@5282");
	chan = new File(server, "channels" + File.separator + "chan");
	data = new File(server, "data" + File.separator + "chan");
	data.mkdirs();
	File src = tmp.newFolder("src");
	write(new File(src, "Probe.java"), PROBE);
	// Evil sits in the channel's folder but declares a program package, which
	// definesNoClassesInTheProgramsPackages expects to be refused; Other is in a subpackage of
	// chan and is expected to load.
	write(new File(src, "Evil.java"), "package marimba.tuner; public class Evil {}");
	write(new File(src, "Other.java"), "package chan.sub; public class Other {}");
	// Compiling with the test's class path lets Probe refer to marimba.persist.URLClassLoader and
	// marimba.desktop.Desktop; javac returns 0 only on success.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", chan.getPath(),
	    "-cp", System.getProperty("java.class.path"), new File(src, "Probe.java").getPath(),
	    new File(src, "Evil.java").getPath(), new File(src, "Other.java").getPath()));
	write(new File(chan, "file.txt"), "x");
	write(new File(data, "file.txt"), "x");

	ApplicationClassLoader loader = new ApplicationClassLoader(entry(chan));
	group = new ApplicationThreadGroup("chan", loader);
	probe = loader.loadClass("chan.Probe").getMethod("run", new Class[] {String.class, Object.class});
	listener = new ServerSocket(0);
	// The port is set before the manager is installed, pointing the connect action at a socket
	// that really accepts.
	probe.getDeclaringClass().getField("CONNECT_PORT").set(null, new Integer(listener.getLocalPort()));
	marimba.desktop.Desktop.getDesktop();	// the tuner has its desktop before a channel runs
	System.setSecurityManager(new TunerSecurityManager());
    }

    @AfterClass
    public static void tearDown() throws Exception {
	System.setSecurityManager(null);
	listener.close();
    }

    /**
     * A channel entry whose base is tuner://localhost:5282/chan/, read from dir.
     */
    static ChannelEntry entry(final File dir) throws IOException {
	ChannelEntry e = new ChannelEntry();
	// Opening a tuner URL maps its path to a file under dir, after the six characters of "/chan/"
	// are cut; for example, /chan/chan/Probe.class becomes dir/chan/Probe.class.
	e.base = new URL(null, "tuner://localhost:5282/chan/", new URLStreamHandler() {
	    protected URLConnection openConnection(URL u) throws IOException {
		return new File(dir, u.getPath().substring(6)).toURI().toURL().openConnection();
	    }
	});
	e.absdir = dir.getPath();
	e.props = new Props(null, null);
	e.param = new Props(null, null);
	return e;
    }

    static void write(File f, String s) throws IOException {
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	out.write(s.getBytes());
	out.close();
    }

    /**
     * Runs the action as channel code on a thread of the channel's group and returns
     * its result, or what it threw.
     */
    static Object channel(final String action, final Object arg) throws Exception {
	// A one-element array lets the Runnable hand its result back to the waiting thread.
	final Object[] result = new Object[1];
	Thread t = new Thread(group, new Runnable() {
	    public void run() {
		try {
		    result[0] = probe.invoke(null, new Object[] {action, arg});
		} catch (java.lang.reflect.InvocationTargetException e) {
		    // Unwrapping the reflective wrapper lets callers test the probe's own exception type.
		    result[0] = e.getTargetException();
		} catch (Throwable e) {
		    result[0] = e;
		}
	    }
	});
	t.start();
	// If the thread is still running after 20 seconds, the result stays null, which allowed()
	// accepts and refused() fails.
	t.join(20000);
	return result[0];
    }

    static void refused(String action, Object arg) throws Exception {
	Object r = channel(action, arg);
	// Only a TunerSecurityException counts; any other SecurityException fails the test.
	assertTrue(action + " " + arg + " gave " + r, r instanceof TunerSecurityException);
    }

    static void allowed(String action, Object arg) throws Exception {
	Object r = channel(action, arg);
	// Any result but a SecurityException passes, so an IOException or a null result still counts
	// as allowed.
	assertFalse(action + " " + arg + " gave " + r, r instanceof SecurityException);
    }

    static String path(File dir, String name) {
	return new File(dir, name).getPath();
    }

    @Test
    public void readsOnlyTheServersChannelAndDataDirectories() throws Exception {
	allowed("read", path(chan, "file.txt"));
	allowed("read", path(data, "file.txt"));
	// a path that climbs back into the channel is still inside
	allowed("read", path(data, ".." + File.separator + ".." + File.separator + "channels" +
			 File.separator + "chan" + File.separator + "file.txt"));
	File other = tmp.newFile("other.txt");
	refused("read", other.getPath());
	// Three steps up from channels/chan reach the temporary root, where newFile put other.txt.
	refused("read", path(chan, ".." + File.separator + ".." + File.separator + ".." + File.separator + "other.txt"));
	// nor a server folder whose name only begins with its own
	refused("read", path(tmp.newFolder("localhost@52821"), "file.txt"));
	// Opening standard input through its descriptor is a read the manager must refuse.
	refused("readfd", null);
    }

    @Test
    public void writesOnlyItsDataDirectory() throws Exception {
	allowed("write", path(data, "new.txt"));
	assertTrue(new File(data, "new.txt").exists());
	allowed("delete", path(data, "new.txt"));
	assertFalse(new File(data, "new.txt").exists());
	refused("write", path(chan, "new.txt"));
	refused("delete", path(chan, "file.txt"));
	refused("write", tmp.getRoot().getPath() + File.separator + "new.txt");
	// nor the data folder of a channel whose name only begins with its own
	File chan2 = new File(server, "data" + File.separator + "chan2");
	chan2.mkdirs();
	refused("write", path(chan2, "new.txt"));
	// The files on disk confirm that the refused write and delete changed nothing.
	assertFalse(new File(chan2, "new.txt").exists());
	assertFalse(new File(chan, "new.txt").exists());
	assertTrue(new File(chan, "file.txt").exists());
    }

    @Test
    public void refusesExecExitAndListening() throws Exception {
	refused("exec", "true");
	refused("exit", null);
	refused("listen", null);
    }

    @Test
    public void connectsOnlyToItsOwnHost() throws Exception {
	allowed("connect", "localhost");
	allowed("connect", "127.0.0.1");
	refused("connect", "127.0.0.2");
    }

    @Test
    public void hidesUserAndMarimbaProperties() throws Exception {
	// The manager is swapped out while the property is set, then a fresh one is installed.
	System.setSecurityManager(null);
	System.setProperty("marimba.test", "hidden");
	System.setSecurityManager(new TunerSecurityManager());
	refused("property", "user.home");
	refused("property", "marimba.test");
	// A plain JDK property stays readable, and it matches what the test itself reads.
	assertEquals(System.getProperty("java.version"), channel("property", "java.version"));

	// The JDK reads some on its own, inside doPrivileged, the first time they are needed:
	// user.mailcap when a URL's content type is first guessed, and then sets its own
	// table, which code outside the JDK may not. A new JVM has not done it yet.
	Process p = new ProcessBuilder(new String[] {
	    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
	    "-Djava.security.manager=allow", "-cp", System.getProperty("java.class.path"),
	    TunerSecurityManagerTest.class.getName()}).redirectErrorStream(true).start();
	// Standard error is merged into this output, so a JVM warning may come first, which is why
	// only the end of the output is checked.
	String out = new String(p.getInputStream().readAllBytes());
	assertEquals(out, 0, p.waitFor());
	assertTrue(out, out.endsWith("image/gif TunerSecurityException TunerSecurityException"));
    }

    /**
     * For the test above, in a new JVM: the JDK's first guess of a content type, then
     * the program's own read of user.home and its own content type table.
     */
    public static void main(String[] args) {
	// Runs on the new JVM's main thread, outside any channel group.
	System.setSecurityManager(new TunerSecurityManager());
	// The JDK's first content-type guess must still succeed and print image/gif under the manager.
	System.out.print(URLConnection.guessContentTypeFromName("a.gif"));
	try {
	    // Even code outside a channel thread is refused user.home here, which the parent test
	    // expects as the first exception.
	    System.getProperty("user.home");
	} catch (TunerSecurityException e) {
	    System.out.print(" TunerSecurityException");
	}
	try {
	    // Replacing the content-type table is refused for this code too, giving the second
	    // exception.
	    URLConnection.setFileNameMap(null);
	} catch (TunerSecurityException e) {
	    System.out.print(" TunerSecurityException");
	}
    }

    @Test
    public void definesNoClassesInTheProgramsPackages() throws Exception {
	refused("class", "marimba.tuner.Evil");
	Object c = channel("class", "chan.sub.Other");
	assertTrue(String.valueOf(c), c instanceof Class);
	// the program's own classes still come from the tuner
	assertSame(ChannelEntry.class, channel("class", "marimba.tuner.ChannelEntry"));
    }

    @Test
    public void createsThreadsAndTouchesThemOnlyInItsGroup() throws Exception {
	allowed("thread", group);
	refused("thread", Thread.currentThread().getThreadGroup());
	Thread own = new Thread(group, "own");
	allowed("priority", own);
	refused("priority", Thread.currentThread());
    }

    @Test
    public void createsNoClassLoadersOrLibraries() throws Exception {
	refused("loader", null);
	// a loader the program's code makes for it is fine
	allowed("tunerloader", null);
	// The channel is refused before any library lookup happens.
	refused("link", "nosuchlib");
	try {
	    // Outside a channel the same call reaches the lookup and fails only with
	    // UnsatisfiedLinkError, so the refusal above came from the manager.
	    System.loadLibrary("nosuchlib");
	    fail();
	} catch (UnsatisfiedLinkError e) {
	}
    }

    @Test
    public void otherPermissionsAreTheTunersOnly() throws Exception {
	refused("setproperty", "test.prop");
	// The property that was refused to the channel can still be set by the test's own thread.
	System.setProperty("test.prop", "tuner");
	assertEquals("tuner", System.getProperty("test.prop"));
    }

    @Test
    public void keepsTheWindowsItOpensForTheLoaderToClose() throws Exception {
	// A Frame cannot be created headless, so the test is skipped there.
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	Object w = channel("window", null);
	assertTrue(String.valueOf(w), w instanceof Frame);
	ApplicationClassLoader loader = (ApplicationClassLoader) group.getURLClassLoader();
	// The frame the channel opened is recorded on its loader, while a frame made outside the
	// channel is not.
	assertTrue(loader.windows.contains(w));
	Frame own = new Frame("tuner");
	assertFalse(loader.windows.contains(own));
	own.dispose();
	// Closing the loader disposes of the channel's windows, so the frame is no longer displayable.
	loader.close();
	assertFalse(((Frame) w).isDisplayable());
    }

    @Test
    public void opensNoFileURLs() throws Exception {
	// Any SecurityException is enough here, not only the tuner's own subclass.
	Object r = channel("showurl", "file:/etc/passwd");
	assertTrue(String.valueOf(r), r instanceof SecurityException);
    }
}
