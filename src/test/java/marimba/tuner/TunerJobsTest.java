package marimba.tuner;

import static marimba.transmitter.Rig.free;
import static marimba.transmitter.Rig.freePort;
import static marimba.transmitter.Rig.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import marimba.protocol.ChannelManager;
import marimba.util.Checksum;

/**
 * The tuner's jobs as a new user meets them: bin/tuner under its own Xvfb display, against a
 * transmitter (bin/transmitter) on loopback with channels published by bin/publish. The tests run
 * in order against one tuner, since its command and proxy ports are fixed; the scheduler test
 * waits for the scheduler's first minute tick, five to six minutes after the tuner started.
 * Needs Xvfb, xwininfo and xdotool, a JDK with AWT, and ports 3285 and 5283 free.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TunerJobsTest {
    static final File DIR = new File(System.getProperty("marimba.dir", ".")).getAbsoluteFile();

    static File tmp, home, store, pub;
    static String display, server;
    static int port;
    static List<Process> procs = new ArrayList<Process>();
    static Process tuner;
    static File tunerOut;
    static long tunerStarted;

    @BeforeClass
    public static void setUp() throws Exception {
	assumeTrue("needs Xvfb, xwininfo and xdotool", onPath("Xvfb") && onPath("xwininfo") && onPath("xdotool"));
	assumeTrue("needs a JDK with AWT", new File(System.getProperty("java.home"), "lib/libawt_xawt.so").exists());
	waitForPorts();
	tmp = Files.createTempDirectory("tunerjobs").toFile();
	home = new File(tmp, "home");
	store = new File(home, ".marimba");
	pub = new File(tmp, "pub");

	display = startDisplay(tmp, procs);
	port = startTransmitter(tmp, procs);
	server = "localhost:" + port;

	write(new File(pub, "news/a.txt"), "hello\n");
	write(new File(pub, "news/big.bin"), new String(new char[200000]).replace('\0', 'x'));
	write(new File(pub, "news/properties.txt"), "name=News\n");
	write(new File(pub, "html/index.html"), "<h1>one</h1>\n");
	write(new File(pub, "html/properties.txt"), "name=Html\nhttp.access=true\n");
	write(new File(pub, "ticker/t.txt"), "v1\n");
	write(new File(pub, "ticker/properties.txt"), "name=Ticker\nupdate.inactive=frequently\n");
	write(new File(pub, "alpha/a.txt"), "alpha\n");
	write(new File(pub, "alpha/properties.txt"), "name=Alpha\n");
	for (String c : new String[] {"news", "html", "ticker", "alpha"}) {
	    publish(c);
	}

	// What the installer writes on a first run, with the next update check a day away.
	write(new File(store, "properties.txt"), "marimba.server=" + server.replace(":", "\\:") + "\n" +
	    "marimba.tuner.update=" + (System.currentTimeMillis() / 1000 + 86400) + "\n" +
	    "marimba.loading.times=any\nmarimba.loading.frequency=frequently\n");
	startTuner();
    }

    @AfterClass
    public static void tearDown() {
	for (int i = procs.size(); i-- > 0; ) {
	    Process p = procs.get(i);
	    p.descendants().forEach(ProcessHandle::destroyForcibly);
	    p.destroyForcibly();
	}
	if (tmp != null) {
	    try {
		Files.walk(tmp.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	    } catch (IOException e) {
	    }
	}
    }

    @Test
    public void a_startShowsTheWindowAndASecondStartHandsItsCommandOver() throws Exception {
	waitFor("the tuner window", 20000, () -> run("xwininfo", "-root", "-tree").contains("\"Tuner\": ("));
	Process second = launch("-start", server, "news");
	assertEquals(0, second.waitFor());
	waitFor("news subscribed", 20000, () -> installed("news"));
	assertTrue(new File(store, "localhost@" + port + ".srv").exists());
	assertTrue(new File(store, "localhost@" + port + "/channels/news").isDirectory());
    }

    @Test
    public void b_commandsAsMainSendsThem() throws Exception {
	send("subscribe", server, "ticker");
	waitFor("ticker subscribed", 20000, () -> installed("ticker"));

	// an update moves only what changed
	write(new File(pub, "news/a.txt"), "changed\n");
	publish("news");
	send("update", server, "news");
	waitFor("the news update", 20000, () -> stored("changed\n"));
	Matcher m = Pattern.compile("/news/getfiles\\S* HTTP/1.0\" 200 (\\d+)", Pattern.CASE_INSENSITIVE)
	    .matcher(read(new File(tmp, "root/logs/log")));
	int last = -1;
	while (m.find()) {
	    last = Integer.parseInt(m.group(1));
	}
	assertTrue("bytes of the last news transfer: " + last, last > 0 && last < 1000);

	// several commands in one message; a channel path counts up to its first '/'; an unknown
	// word is reported and ends the message
	send("stop", server, "news", "update", server, "ticker/t.txt", "bogus", "subscribe", server, "html");
	waitFor("the invalid command message", 10000, () -> read(tunerOut).contains("Invalid cmd: bogus"));
	Thread.sleep(2000);
	assertFalse(srv().contains("t.txt"));
	assertFalse("html subscribed after an invalid command", new File(store, "localhost@" + port + "/channels/html").exists());

	// a browser's launch document, handed to bin/tuner as a file
	File doc = new File(tmp, "launch.mrb");
	write(doc, "11\nSUBSCRIBE\n" + server + "\nhtml/index.html\n");
	assertEquals(0, launch(doc.getPath()).waitFor());
	waitFor("html subscribed", 20000, () -> installed("html"));

	send("unsubscribe", server, "news");
	waitFor("news unsubscribed", 20000, () -> !installed("news"));
	assertTrue("the entry is kept", srv().contains("news"));
	// asked again until the unsubscribe has finished, as a user would
	retry("news removed", () -> { send("remove", server, "news"); return !srv().contains("news"); });
	assertFalse(new File(store, "localhost@" + port + "/channels/news").exists());

	send("show");
	Thread.sleep(500);
	assertFalse(read(tunerOut).contains("Invalid cmd: show"));
    }

    @Test
    public void c_aDoubleClickOnAListedChannelSubscribesAndStartsIt() throws Exception {
	// The first page lists the default transmitter's channels in order of their names: Alpha first.
	Matcher m = Pattern.compile("\"Tuner\": \\(.*\\)\\s+\\d+x\\d+\\+(-?\\d+)\\+(-?\\d+)")
	    .matcher(run("xwininfo", "-root", "-tree"));
	assertTrue(m.find());
	int x = Integer.parseInt(m.group(1)) + 60, y = Integer.parseInt(m.group(2)) + 80 + 9;
	run("xdotool", "mousemove", "" + x, "" + y, "click", "--repeat", "2", "--delay", "80", "1");
	// the channel's directory as the listing gives it
	waitFor("Alpha subscribed", 20000, () -> installed("Alpha"));
    }

    @Test
    public void d_theProxyActsOnChannelsServesHtmlChannelsAndForwards() throws Exception {
	assertTrue(proxyGet("/html?unsubscribe").contains("Unsubscribed: html"));
	waitFor("html unsubscribed", 20000, () -> !installed("html"));
	retry("html subscribed", () -> proxyGet("/html?subscribe").contains("Subscribed: html") && installed("html"));

	// served from the local copy: a newer publish shows only after an update
	write(new File(pub, "html/index.html"), "<h1>two</h1>\n");
	publish("html");
	String page = proxyGet("/html/index.html");
	assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("Content-type: text/html") && page.endsWith("<h1>one</h1>\n"));
	assertTrue(proxyGet("/html?update").contains("Updated: html"));
	waitFor("the html update", 20000, () -> proxyGet("/html/").endsWith("<h1>two</h1>\n"));
	assertTrue(proxyGet("/html/../Alpha/a.txt").startsWith("HTTP/1.0 500"));

	assertTrue(proxyGet("/Alpha?start").contains("Started Alpha"));
	assertTrue(proxyGet("/Alpha?stop").contains("Stopped: Alpha"));

	// anything else goes to the server
	assertTrue(proxyGet("/").contains("Channel listing"));
	assertTrue(proxyGet("/ticker?remove").contains("application/marimba"));
    }

    @Test
    public void e_theSchedulerUpdatesAndTheCollectorSweeps() throws Exception {
	// A store file no channel uses, older than the collector's ten minutes.
	byte[] b = "nobody's\n".getBytes();
	File orphan = new File(store, "files" + File.separator + ChannelManager.makeMD5Name(Checksum.MD5(b, 0, b.length)));
	write(orphan, "nobody's\n");
	orphan.setLastModified(System.currentTimeMillis() - 3600 * 1000L);

	write(new File(pub, "ticker/t.txt"), "v2\n");
	publish("ticker");
	// first tick: five minutes after the start, then a minute
	long wait = tunerStarted + 7 * 60 * 1000L - System.currentTimeMillis();
	waitFor("the scheduled ticker update", wait, () -> stored("v2\n"));
	waitFor("the collector", 30000, () -> !orphan.exists());
	assertTrue(stored("v2\n"));
    }

    @Test
    public void f_stateSurvivesARestartAndExitEndsTheTuner() throws Exception {
	send("abort");
	assertEquals(0, tuner.waitFor());
	startTuner();
	waitFor("the tuner proxy", 20000, () -> proxyGet("/ticker?update").contains("Updated: ticker"));
	assertTrue(proxyGet("/Alpha?update").contains("Updated: Alpha"));

	// the last channel removed takes the server with it
	retry("the server removed", () -> {
	    send("remove", server, "Alpha", "remove", server, "html", "remove", server, "ticker");
	    return !new File(store, "localhost@" + port + ".srv").exists();
	});
	assertFalse(new File(store, "localhost@" + port).exists());

	send("exit");
	assertEquals(0, tuner.waitFor());
    }

    //----------------------------------------------------------------------

    static void startTuner() throws Exception {
	tunerOut = new File(tmp, "tuner" + System.currentTimeMillis() + ".out");
	tuner = launch();
	tunerStarted = System.currentTimeMillis();
	waitFor("the tuner's command port", 30000, () -> !free(3285));
    }

    /** bin/tuner with the arguments, as the test's user on its display. */
    static Process launch(String... args) throws IOException {
	List<String> cmd = new ArrayList<String>();
	cmd.add(new File(DIR, "bin/tuner").getPath());
	cmd.addAll(List.of(args));
	ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
	Map<String, String> env = pb.environment();
	env.put("DISPLAY", display);
	env.put("HOME", home.getPath());
	env.put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home.getPath());
	pb.redirectOutput(args.length == 0 ? tunerOut : new File(tmp, "launch.out"));
	Process p = pb.start();
	procs.add(p);
	return p;
    }

    /** Sends a command to the running tuner the way Main does. */
    static void send(String... args) throws IOException {
	try (Socket s = new Socket("127.0.0.1", 3285)) {
	    DataOutputStream out = new DataOutputStream(s.getOutputStream());
	    out.writeInt(args.length);
	    for (String a : args) {
		out.writeUTF(a);
	    }
	    out.flush();
	}
    }

    static boolean installed(String chan) {
	return new File(store, "localhost@" + port + "/channels/" + chan + "/channel.dir/index.mrb").exists();
    }

    static boolean stored(String content) {
	byte[] b = content.getBytes();
	return new File(store, "files" + File.separator + ChannelManager.makeMD5Name(Checksum.MD5(b, 0, b.length))).exists();
    }

    static String srv() {
	return read(new File(store, "localhost@" + port + ".srv"));
    }

    static void publish(String chan) throws Exception {
	Process p = new ProcessBuilder(new File(DIR, "bin/publish").getPath(), "-host", server, "-password", "pw",
	    new File(pub, chan).getPath()).redirectErrorStream(true).redirectOutput(new File(tmp, "publish.out")).start();
	p.getOutputStream().write('\n');
	p.getOutputStream().close();
	assertEquals(read(new File(tmp, "publish.out")), 0, p.waitFor());
    }

    /** GET of a path on the transmitter through the tuner's proxy; the whole reply. */
    static String proxyGet(String path) {
	return request(5283, "GET http://" + server + path + " HTTP/1.0\r\n\r\n");
    }

    static String httpGet(int port, String path) {
	return request(port, "GET " + path + " HTTP/1.0\r\n\r\n");
    }

    static String request(int port, String req) {
	try (Socket s = new Socket("localhost", port)) {
	    s.setSoTimeout(10000);
	    s.getOutputStream().write(req.getBytes("ISO-8859-1"));
	    return new String(readAll(s.getInputStream()), "ISO-8859-1");
	} catch (IOException e) {
	    return "";
	}
    }

    static String run(String... cmd) throws Exception {
	ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
	pb.environment().put("DISPLAY", display);
	Process p = pb.start();
	String out = new String(readAll(p.getInputStream()));
	p.waitFor();
	return out;
    }

    interface Check {
	boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check c) throws Exception {
	for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(200)) {
	    if (c.ok()) {
		return;
	    }
	    if (System.currentTimeMillis() > end) {
		fail("no " + what + "; tuner output: " + read(tunerOut));
	    }
	}
    }

    /** Checks once a second for twenty seconds, as the check may also act. */
    static void retry(String what, Check c) throws Exception {
	for (int i = 0; i < 20; i++, Thread.sleep(1000)) {
	    if (c.ok()) {
		return;
	    }
	}
	fail("no " + what + "; tuner output: " + read(tunerOut));
    }

    /** Starts Xvfb on a free display, its output in dir, and returns the display. */
    static String startDisplay(File dir, List<Process> procs) throws Exception {
	String d = null;
	for (int n = 40; d == null && n < 100; n++) {
	    if (!new File("/tmp/.X11-unix/X" + n).exists() && !new File("/tmp/.X" + n + "-lock").exists()) {
		d = ":" + n;
	    }
	}
	procs.add(new ProcessBuilder("Xvfb", d, "-screen", "0", "1024x768x24")
	    .redirectErrorStream(true).redirectOutput(new File(dir, "xvfb.out")).start());
	final File socket = new File("/tmp/.X11-unix/X" + d.substring(1));
	waitFor("the display", 10000, () -> socket.exists());
	return d;
    }

    /** Starts bin/transmitter (admin and transmitter) on a free port with its root in dir. */
    static int startTransmitter(File dir, List<Process> procs) throws Exception {
	final int p = freePort();
	new File(dir, "root").mkdirs();
	procs.add(new ProcessBuilder(new File(DIR, "bin/transmitter").getPath(), "-host", "localhost:" + p,
				     new File(dir, "root").getPath())
	    .redirectErrorStream(true).redirectOutput(new File(dir, "admin.out")).start());
	waitFor("the transmitter", 20000, () -> httpGet(p, "/").contains("Channel listing"));
	return p;
    }

    /** Waits a minute at most for the tuner's ports, and skips the test if they stay taken. */
    static void waitForPorts() throws InterruptedException {
	for (long end = System.currentTimeMillis() + 60000; !(free(3285) && free(5283)) && System.currentTimeMillis() < end; ) {
	    Thread.sleep(500);
	}
	assumeTrue("another tuner holds port 3285 or 5283", free(3285) && free(5283));
    }

    static boolean onPath(String name) {
	for (String d : System.getenv("PATH").split(File.pathSeparator)) {
	    if (new File(d, name).canExecute()) {
		return true;
	    }
	}
	return false;
    }

    static void write(File f, String s) throws IOException {
	f.getParentFile().mkdirs();
	try (FileOutputStream out = new FileOutputStream(f)) {
	    out.write(s.getBytes("ISO-8859-1"));
	}
    }

    static String read(File f) {
	try {
	    return (f != null && f.exists()) ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
	} catch (IOException e) {
	    return "";
	}
    }
}
