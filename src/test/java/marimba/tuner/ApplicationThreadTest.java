/*
 * Runs a real channel application through ApplicationThread. The application is compiled from the
 * MAIN source in setUp, and its classes are spread over the base, lib/ and x.zip. The channel
 * "chan" is registered as running, next to a subscribed channel "other", under one ServerEntry.
 * The application appends one line per call or event to notes.txt, and waitFor polls that file, so
 * each test asserts on the notes in the order the application wrote them. Because setUp gives
 * every test a fresh channel root, the notes and the log and profile files start empty in each
 * test.
 */
package marimba.tuner;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.IndexBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A channel application run by an ApplicationThread, as the tuner starts it: its
 * classes, its calls on the context, the events it gets and the notify answer. The
 * application writes what it saw to notes.txt in its data directory.
 */
public class ApplicationThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * handleEvent returns true only for event id 3285290 and only when the parameter "answer" is
     * "true"; that return value decides whether a notified channel goes on to run. Its long start
     * branch runs only when the parameter "calls" is "true".
     */
    static final String MAIN =
	"package app;\n" +
	"import java.awt.Event;\n" +
	"import java.io.FileWriter;\n" +
	"import marimba.channel.*;\n" +
	"public class Main implements Application {\n" +
	"    ApplicationContext ctx;\n" +
	"    void note(String s) {\n" +
	"        try {\n" +
	"            FileWriter w = new FileWriter(ctx.getDataDirectory() + \"notes.txt\", true);\n" +
	"            w.write(s + \"\\n\");\n" +
	"            w.close();\n" +
	"        } catch (Exception e) { throw new RuntimeException(e.toString()); }\n" +
	"    }\n" +
	"    java.net.URL at(String name) {\n" +
	"        try { return new java.net.URL(ctx.getBase(), name); }\n" +
	"        catch (java.net.MalformedURLException e) { throw new RuntimeException(e.toString()); }\n" +
	"    }\n" +
	"    static String join(String[] a) {\n" +
	"        String s = \"\";\n" +
	"        for (int i = 0; i < a.length; i++) s += (i > 0 ? \",\" : \"\") + a[i];\n" +
	"        return s;\n" +
	"    }\n" +
	"    public void setContext(ApplicationContext c) {\n" +
	"        ctx = c;\n" +
	"        note(\"context \" + getClass().getClassLoader().getClass().getName() + \" \" +\n" +
	"             Thread.currentThread().getThreadGroup().getClass().getName());\n" +
	"    }\n" +
	"    public void start() {\n" +
	"        if (\"true\".equals(ctx.getParameter(\"calls\"))) {\n" +
	"            note(\"greeting \" + ctx.getParameter(\"greeting\"));\n" +
	"            note(\"bases \" + ctx.getBase() + \" \" + ctx.getCodeBase() + \" \" + ctx.getDataBase());\n" +
	"            note(\"files \" + ctx.channelFileExists(\"data.txt\") + \" \" + ctx.channelFileExists(\"none\") +\n" +
	"                 \" \" + join(ctx.listChannelDirectory(\"lib/app\")));\n" +
	"            note(\"classes \" + new Helper() + \" \" + new Zipped());\n" +
	"            note(\"log \" + ctx.appendLog(\"hello\"));\n" +
	"            note(\"profile \" + ctx.setProfile(\"p1\".getBytes()) + \" \" + new String(ctx.getProfile()));\n" +
	"            note(\"channels \" + join(ctx.listChannels()));\n" +
	"            note(\"status \" + ctx.getChannelStatus(\"chan\") + \" \" + ctx.getChannelStatus(\"other\") +\n" +
	"                 \" \" + ctx.getChannelStatus(\"none\"));\n" +
	"            java.awt.Image img = ctx.getImage(at(\"pic.gif\"));\n" +
	"            for (int i = 0; i < 100 && img.getWidth(null) < 0; i++) {\n" +
	"                try { Thread.sleep(50); } catch (InterruptedException e) {}\n" +
	"            }\n" +
	"            note(\"media \" + img.getWidth(null) + \" \" +\n" +
	"                 (ctx.getAudioClip(at(\"snd.au\")) != null));\n" +
	"        }\n" +
	"        note(\"start\");\n" +
	"    }\n" +
	"    public void stop() { note(\"stop\"); }\n" +
	"    public boolean handleEvent(Event e) {\n" +
	"        note(\"event \" + e.id + \" \" + e.arg);\n" +
	"        return e.id == 3285290 && \"true\".equals(ctx.getParameter(\"answer\"));\n" +
	"    }\n" +
	"}\n";

    File root;
    File data;
    ChannelEntry entry;

    @Before
    public void setUp() throws Exception {
	root = tmp.newFolder("root");
	ChannelManager cm = new ChannelManager(root.getPath());
	Channel ch = cm.getChannelCreate("chan");
	File dir = new File(ch.getRoot());
	data = ch.getDataDirectory();
	// the tuner has its data root; each channel's data directory is made when first asked for
	data.getParentFile().mkdirs();

	File src = tmp.newFolder("src");
	File classes = tmp.newFolder("classes");
	TunerSecurityManagerTest.write(new File(src, "Main.java"), MAIN);
	TunerSecurityManagerTest.write(new File(src, "Helper.java"),
	    "package app; public class Helper { public String toString() { return \"lib\"; } }");
	TunerSecurityManagerTest.write(new File(src, "Zipped.java"),
	    "package app; public class Zipped { public String toString() { return \"zip\"; } }");
	// The test's classpath is passed so that the marimba.channel types the source imports resolve;
	// Helper and Zipped are compiled with Main because Main refers to them.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-XDsuppressNotes", "-d", classes.getPath(),
	    "-cp", System.getProperty("java.class.path"), new File(src, "Main.java").getPath(),
	    new File(src, "Helper.java").getPath(), new File(src, "Zipped.java").getPath()));
	// Main in the base, Helper in lib/ and Zipped in x.zip, as the classpath parameter names them
	move(classes, "Main.class", dir);
	move(classes, "Helper.class", new File(dir, "lib"));
	// The entry path app/Zipped.class matches the package, so the loader can find the class
	// through the x.zip classpath entry.
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "x.zip")));
	zip.putNextEntry(new ZipEntry("app/Zipped.class"));
	zip.write(Files.readAllBytes(new File(classes, "app" + File.separator + "Zipped.class").toPath()));
	zip.close();
	TunerSecurityManagerTest.write(new File(dir, "data.txt"), "data");
	// A 3x2 image, so the "media" note expects a width of 3 once loading finishes.
	javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB),
				    "gif", new File(dir, "pic.gif"));
	// an empty 8-bit mu-law Sun audio file
	DataOutputStream au = new DataOutputStream(new FileOutputStream(new File(dir, "snd.au")));
	// The header has six 4-byte fields, 24 bytes in all, which is the data offset written next;
	// the data size is 0, then come encoding 1, 8000 samples per second and 1 channel.
	au.writeInt(0x2e736e64);
	au.writeInt(24);
	au.writeInt(0);
	au.writeInt(1);
	au.writeInt(8000);
	au.writeInt(1);
	au.close();
	ch.setFStype(Channel.FS_PLAIN);
	// The index is built last, after every file above has been written into the channel directory.
	ch.setIndex(IndexBuilder.build(dir.getPath(), null, true), null);

	entry = TunerSecurityManagerTest.entry(dir);
	entry.name = entry.dir = "chan";
	entry.channel = ch;
	// The codebase equals the base, which is why the "bases" note expects the same URL twice.
	entry.codebase = entry.base;
	entry.state = ChannelEntry.CH_RUNNING;
	entry.props.put("main", "app.Main");
	entry.param.put("classpath", "lib:x.zip");
	ChannelEntry other = new ChannelEntry();
	other.name = "other";
	other.channel = cm.getChannelCreate("other");
	// "other" is only subscribed, so the status note expects "running subscribed" and null for an
	// unknown name.
	other.state = ChannelEntry.CH_SUBSCRIBED;
	ServerEntry server = new ServerEntry();
	server.name = "localhost:5282";
	server.channelManager = cm;
	server.channels = new ChannelEntry[] {entry, other};
	server.nchannels = 2;
	entry.server = other.server = server;
    }

    /**
     * The app/ package directory is kept under the destination, so the class path still matches
     * the package.
     */
    static void move(File from, String name, File to) throws Exception {
	File dest = new File(to, "app" + File.separator + name);
	dest.getParentFile().mkdirs();
	Files.move(new File(from, "app" + File.separator + name).toPath(), dest.toPath());
    }

    /**
     * Waits until the application has noted line, and returns all its notes.
     */
    String waitFor(String line) throws Exception {
	File f = new File(data, "notes.txt");
	String notes = "";
	// Polls at most 200 times at 50 ms, about 10 seconds. It matches the line with its newline, so
	// "stop" is not found inside a longer line. The file may not exist before the first note.
	for (int i = 0; i < 200 && !notes.contains(line + "\n"); i++) {
	    Thread.sleep(50);
	    notes = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}
	assertTrue(notes, notes.contains(line + "\n"));
	return notes;
    }

    /**
     * Runs under the sandbox, which these calls must pass.
     */
    @Test
    public void startsTheApplicationAndServesItsContext() throws Exception {
	entry.param.put("calls", "true");
	entry.param.put("greeting", "hello");
	String notes;
	// The sandbox is installed only around the start and removed in finally, so the later file
	// checks and the other tests run without it.
	System.setSecurityManager(new TunerSecurityManager());
	try {
	    new ApplicationThread(entry, "launching").startChannel();
	    notes = waitFor("start");
	} finally {
	    System.setSecurityManager(null);
	}
	String base = "tuner://localhost:5282/chan/";
	assertEquals("context marimba.tuner.ApplicationClassLoader marimba.tuner.ApplicationThreadGroup\n" +
		     "greeting hello\n" +
		     "bases " + base + " " + base + " " + base + "_data_/\n" +
		     "files true false Helper.class\n" +
		     "classes lib zip\n" +
		     "log true\n" +
		     "profile true p1\n" +
		     "channels chan,other\n" +
		     "status running subscribed null\n" +
		     "media 3 true\n" +
		     "start\n", notes);

	// the log record: time, length, bytes
	DataInputStream log = new DataInputStream(new FileInputStream(new File(data, "channel.log")));
	// Each log record is a long timestamp (checked to within a minute), a short length and then
	// that many bytes.
	assertTrue(Math.abs(log.readLong() - System.currentTimeMillis()) < 60000);
	assertEquals(5, log.readShort());
	byte[] b = new byte[5];
	log.readFully(b);
	assertEquals("hello", new String(b));
	// Only one record was written, so the stream ends right after "hello".
	assertEquals(-1, log.read());
	log.close();
	assertEquals("p1", new String(Files.readAllBytes(new File(data, "channel.prf").toPath())));
    }

    @Test
    public void deliversEventsAndStops() throws Exception {
	ApplicationThread t = new ApplicationThread(entry, "launching");
	t.startChannel();
	t.notifyAvailable("img");
	t.notifyInstall("img");
	t.stopChannel(ChannelEntry.CH_SUBSCRIBED);
	String notes = waitFor("stop");
	// The notes show notifyAvailable arriving as event 3285288 and notifyInstall as 3285289,
	// delivered in the order they were called and before stop.
	assertTrue(notes, notes.endsWith("start\nevent 3285288 img\nevent 3285289 img\nstop\n"));
	// The state changes on the application's thread, so it is polled for up to about 5 seconds.
	for (int i = 0; i < 100 && entry.state != ChannelEntry.CH_SUBSCRIBED; i++) {
	    Thread.sleep(50);
	}
	assertEquals(ChannelEntry.CH_SUBSCRIBED, entry.state);
    }

    /**
     * The log sent with an update is dropped when the update ends, though the channel stopped
     * in between; two commands the channel gives at once both reach the tuner.
     */
    @Test
    public void aStopDuringAnUpdateAndCommandsInQuickSuccession() throws Exception {
	// The list is filled from the application's thread while this thread reads its size.
	final Vector done = new Vector();
	// This subclass records the two commands instead of acting on them; it reuses the original
	// channel and takes the original's place in the server's array.
	ChannelEntry other = new ChannelEntry() {
	    void unsubscribeChannel() {
		done.addElement("unsubscribe");
	    }
	    void removeChannel() {
		done.addElement("remove");
	    }
	};
	other.channel = entry.server.channels[1].channel;
	entry.server.channels[1] = other;
	// The server is added to the static ServerEntry.servers map and the global Tuner.tuner is
	// replaced; both are restored in finally so that other tests see them unchanged.
	ServerEntry.servers.put(entry.server.name, entry.server);
	Tuner tuner = Tuner.tuner;
	Tuner.tuner = (Tuner) DesktopJobsTest.allocate(Tuner.class);
	try {
	    ApplicationThread t = new ApplicationThread(entry, "launching");
	    t.startChannel();
	    waitFor("start");
	    // The two commands are issued back to back; the expectation is that both arrive, in order.
	    t.unsubscribeChannel("other");
	    t.removeChannel("other");
	    for (int i = 0; i < 100 && done.size() < 2; i++) {
		Thread.sleep(20);
	    }
	    assertEquals("[unsubscribe, remove]", done.toString());

	    assertTrue(entry.appendLog("sent".getBytes()));
	    // The record for "sent" is 8 bytes of time, plus 2 bytes of length, plus 4 bytes of data,
	    // which is 14 bytes.
	    assertEquals(14, ((byte[]) call("getLoggingData")).length);
	    t.stopChannel(ChannelEntry.CH_SUBSCRIBED);
	    waitFor("stop");
	    for (int i = 0; i < 100 && entry.state != ChannelEntry.CH_SUBSCRIBED; i++) {
		Thread.sleep(50);
	    }
	    // This step runs after the channel has already stopped, and the log file must still be
	    // gone afterwards.
	    call("updateClientLog");
	    assertFalse(new File(data, "channel.log").exists());
	} finally {
	    ServerEntry.servers.remove(entry.server.name);
	    Tuner.tuner = tuner;
	}
    }

    /** Calls one of the entry's own steps of an update. */
    Object call(String method) throws Exception {
	// The step is looked up on ChannelEntry itself and made accessible before it is invoked with
	// no arguments on the entry.
	java.lang.reflect.Method m = ChannelEntry.class.getDeclaredMethod(method);
	m.setAccessible(true);
	return m.invoke(entry);
    }

    @Test
    public void aNotifiedApplicationRunsOnlyIfItSaysSo() throws Exception {
	entry.state = ChannelEntry.CH_NOTIFIED;
	ApplicationThread t = new ApplicationThread(entry, "notifying");
	// The thread is captured before notifying, so the join waits for the run that handles this
	// notification.
	Thread th = t.thread;
	t.notifyChannel("news");
	waitFor("event 3285290 news");
	th.join(10000);
	// handleEvent returned false because "answer" is unset, so the entry falls back to subscribed.
	assertEquals(ChannelEntry.CH_SUBSCRIBED, entry.state);

	entry.param.put("answer", "true");
	entry.state = ChannelEntry.CH_NOTIFIED;
	t = new ApplicationThread(entry, "notifying");
	t.notifyChannel("news");
	String notes = waitFor("start");
	// The first "event 3285290 news" line comes from the earlier run in the same notes file. The
	// second run gets its context, then the event, then starts.
	assertTrue(notes, notes.endsWith("event 3285290 news\ncontext marimba.tuner.ApplicationClassLoader " +
					 "marimba.tuner.ApplicationThreadGroup\nevent 3285290 news\nstart\n"));
	assertEquals(ChannelEntry.CH_RUNNING, entry.state);
	t.stopChannel(ChannelEntry.CH_SUBSCRIBED);
	waitFor("stop");
    }
}
