package marimba.tuner;

import marimba.transmitter.Rig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import marimba.protocol.Password;
import marimba.util.Props;

/**
 * The installer's jobs as a new user meets them: bin/tuner of a scratch install folder (bin/ and
 * lib/ copied, the classes linked) under its own Xvfb display, updating its lib channel from a
 * transmitter on loopback; then the argument and command-file rules, with a stand-in tuner on
 * the command port. The clicks go to places in lib/tuner/install.gui. Needs Xvfb, xwininfo and
 * xdotool, a JDK with AWT, and ports 3285 and 5283 free.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerJobsTest {
    /**
     * The project root, from the marimba.dir system property or else the working directory; bin,
     * lib and target/classes are taken from it.
     */
    static final File DIR = new File(System.getProperty("marimba.dir", ".")).getAbsoluteFile();
    /**
     * Its value is in seconds since the epoch: the tests compare it with currentTimeMillis() /
     * 1000 plus 86400 for a day.
     */
    static final String NEXT_CHECK = "marimba.tuner.update";

    /**
     * mdir is the install folder under test, pub the folder published as the lib channel, and out
     * the output file of the most recent launch, which the tests read and waitFor prints on
     * failure.
     */
    static File tmp, mdir, pub, out;
    static String display, server;
    /**
     * launches numbers the output files, so each launch keeps its own launchN.out.
     */
    static int port, launches;
    /**
     * Handed to the display and transmitter starters and filled by launch; tearDown stops every
     * entry.
     */
    static List<Process> procs = new ArrayList<Process>();

    @BeforeClass
    public static void setUp() throws Exception {
	assumeTrue("needs Xvfb, xwininfo and xdotool", TunerJobsTest.onPath("Xvfb") && TunerJobsTest.onPath("xwininfo") && TunerJobsTest.onPath("xdotool"));
	assumeTrue("needs a JDK with AWT", new File(System.getProperty("java.home"), "lib/libawt_xawt.so").exists());
	TunerJobsTest.waitForPorts();
	tmp = Files.createTempDirectory("installerjobs").toFile();

	display = TunerJobsTest.startDisplay(tmp, procs);
	port = TunerJobsTest.startTransmitter(tmp, procs);
	// Both the publish command and the tuner's properties point at this host and port.
	server = "localhost:" + port;

	// The install folder updates itself from the channel "lib": the same folder with one file
	// more, and an older release date.
	mdir = new File(tmp, "mdir");
	// bin and lib are copied so the update can change them without touching the project.
	copy(new File(DIR, "bin"), new File(mdir, "bin"));
	copy(new File(DIR, "lib"), new File(mdir, "lib"));
	new File(mdir, "target").mkdirs();
	// target/classes is a symbolic link into the project, so the scratch folder has the classes
	// without a copy.
	Files.createSymbolicLink(new File(mdir, "target/classes").toPath(), new File(DIR, "target/classes").toPath());
	// The colon is escaped as the properties format needs; this release date is what test e
	// expects an older update date to give way to.
	String tprops = "marimba.server=" + server.replace(":", "\\:") + "\nmarimba.tuner.release.date=January 1, 2000\n";
	TunerJobsTest.write(new File(mdir, "lib/tuner/properties.txt"), tprops);
	// The published folder has the same properties plus extra.txt, whose arrival in mdir is how
	// test b knows the update installed.
	pub = new File(tmp, "pub/lib");
	copy(new File(DIR, "lib"), pub);
	TunerJobsTest.write(new File(pub, "tuner/properties.txt"), tprops);
	TunerJobsTest.write(new File(pub, "tuner/extra.txt"), "new in this version\n");
	// publish output goes to publish.out, which the assertion shows as its message if the exit
	// code isn't 0.
	Process p = new ProcessBuilder(new File(DIR, "bin/publish").getPath(), "-host", server, "-password", "pw", pub.getPath())
	    .redirectErrorStream(true).redirectOutput(new File(tmp, "publish.out")).start();
	p.getOutputStream().write('\n');
	p.getOutputStream().close();
	assertEquals(TunerJobsTest.read(new File(tmp, "publish.out")), 0, p.waitFor());
    }

    @AfterClass
    public static void tearDown() {
	// Reverse order stops the tuners launched later before the display and transmitter they use.
	for (int i = procs.size(); i-- > 0; ) {
	    stop(procs.get(i));
	}
	if (tmp != null) {
	    try (Stream<Path> s = Files.walk(tmp.toPath())) {
		// Reverse path order deletes children before their folders; Files.walk does not follow
		// symbolic links by default, so only the link to target/classes goes, not the project's
		// classes.
		s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	    } catch (IOException e) {
	    }
	}
    }

    @Test
    public void a_aFirstRunSavesTheUsersSettingsAndFinishStartsTheTuner() throws Exception {
	File home = new File(tmp, "home1");
	Process p = launch(home);
	waitForInstaller();
	// A first run with an empty home creates the .marimba folder before the installer shows.
	assertTrue(new File(home, ".marimba").isDirectory());

	// Offsets are from the window's corner: (290, 89) is the first text field of a page and (395,
	// 247) the button that goes on.
	type(290, 89, "Ann");
	click(395, 247);
	waitFor("the user's name saved", 10000, () -> "Ann".equals(saved(home, "marimba.user.name")));
	click(395, 247);
	waitFor("the connection saved", 10000, () -> "direct".equals(saved(home, "marimba.network.type")));
	assertEquals("any", saved(home, "marimba.loading.times"));
	assertEquals("15min", saved(home, "marimba.loading.frequency"));

	// a proxy host that doesn't resolve is refused (InstallerFrameTest reads its message)
	type(290, 89, "nosuch.invalid");
	type(180, 119, "3128");
	type(290, 149, "bob");
	type(290, 179, "secret");
	click(395, 247);
	// A refused proxy saves nothing, so there is no change to wait for; a fixed pause stands in
	// for it.
	Thread.sleep(1500);
	assertNull(saved(home, "marimba.proxy.host"));
	click(290, 89);
	// Twenty backspaces clear the 14 characters of nosuch.invalid before localhost is typed.
	run("xdotool", "key", "--repeat", "20", "BackSpace");
	run("xdotool", "type", "localhost");
	click(395, 247);
	waitFor("the proxy saved", 10000, () -> "localhost".equals(saved(home, "marimba.proxy.host")));
	assertEquals("3128", saved(home, "marimba.proxy.port"));
	assertEquals(Password.encode("bob:secret"), saved(home, "marimba.proxy.password"));

	// The time is taken before "later" at (75, 247), so the saved check should be now plus 86400
	// seconds, give or take 5.
	long now = System.currentTimeMillis() / 1000;
	click(75, 247);
	waitFor("the next check saved", 10000, () -> saved(home, NEXT_CHECK) != null);
	assertTrue(Math.abs(Long.parseLong(saved(home, NEXT_CHECK)) - (now + 86400)) <= 5);
	click(385, 247);
	// The tuner counts as up once port 5283 is taken and a window titled Tuner exists.
	waitFor("the tuner", 30000, () -> !Rig.free(5283) && windows().contains("\"Tuner\": ("));
	send("abort");
	// abort goes over the command port, and the whole bin/tuner run must then exit with 0.
	assertEquals(0, p.waitFor());
    }

    @Test
    public void b_anUpdateInstallsTheChangesAndRestartsAndThenFindsNone() throws Exception {
	TunerJobsTest.waitForPorts();
	File home = new File(tmp, "home2");
	// A next check a day out is the only setting this home starts with.
	TunerJobsTest.write(new File(home, ".marimba/properties.txt"), NEXT_CHECK + "=" + (System.currentTimeMillis() / 1000 + 86400) + "\n");
	Process p = launch(home, "-update");
	waitForInstaller();
	// Taken before the click, so the week-out value the complete page saves must be at least now
	// plus 7 days.
	long now = System.currentTimeMillis() / 1000;
	click(385, 247);
	waitFor("the new version installed", 30000, () -> new File(mdir, "lib/tuner/extra.txt").exists());
	waitFor("the complete page", 10000, () -> Long.parseLong(saved(home, NEXT_CHECK)) >= now + 7 * 86400);
	assertEquals(Main.dateString(new Date()), saved(home, "marimba.tuner.update.date"));
	Thread.sleep(500);
	// started, the tuner exits with code 2 and bin/tuner starts it again
	click(340, 247);
	// The restart shows in this launch's output, as bin/tuner keeps writing to the same file.
	waitFor("the restart", 30000, () -> TunerJobsTest.read(out).contains("Restarting the tuner...")
		&& !Rig.free(5283) && windows().contains("\"Tuner\": ("));
	assertEquals(Main.dateString(new Date()), saved(home, "marimba.tuner.update.date"));
	send("abort");
	assertEquals(0, p.waitFor());

	String before = saved(home, NEXT_CHECK);
	// Saved times have one-second resolution; waiting over a second keeps the next run from
	// writing the same value, which would leave the wait at the next step unmet.
	Thread.sleep(1100);
	p = launch(home, "-update");
	waitForInstaller();
	click(385, 247);
	waitFor("the complete page", 30000, () -> !before.equals(saved(home, NEXT_CHECK)));
	assertTrue(Long.parseLong(saved(home, NEXT_CHECK)) >= System.currentTimeMillis() / 1000 - 5 + 7 * 86400);
	Thread.sleep(500);
	click(340, 247);
	waitFor("the tuner", 30000, () -> !Rig.free(5283));
	// With nothing new to install, finish starts the tuner once, without a restart.
	assertFalse(TunerJobsTest.read(out).contains("Restarting"));
	send("abort");
	assertEquals(0, p.waitFor());
    }

    @Test
    public void c_restartClearsTheServerFoldersAndUpdatesFromTheGivenServer() throws Exception {
	TunerJobsTest.waitForPorts();
	File home = new File(tmp, "home3");
	File store = new File(home, ".marimba");
	// The stored server localhost:1 must be replaced by the one given to -restart.
	TunerJobsTest.write(new File(store, "properties.txt"), "marimba.server=localhost\\:1\n" +
	    NEXT_CHECK + "=" + (System.currentTimeMillis() / 1000 + 86400) + "\n");
	// Folders and .srv files named host@port must go on -restart, while an unrelated folder such
	// as keep stays.
	TunerJobsTest.write(new File(store, "old@80/channels/x/a.txt"), "old\n");
	TunerJobsTest.write(new File(store, "old@80.srv"), "old\n");
	new File(store, "keep").mkdirs();

	Process p = launch(home, "-restart", server);
	waitForInstaller();
	assertFalse(new File(store, "old@80").exists());
	assertFalse(new File(store, "old@80.srv").exists());
	assertTrue(new File(store, "keep").isDirectory());
	// -restart also drops the next check.
	assertNull(saved(home, NEXT_CHECK));
	toUpdateNow();
	waitFor("the update from " + server, 30000, () -> saved(home, NEXT_CHECK) != null);
	stop(p);

	// an unknown host, a refused connection: the error page, with the message
	String[][] bad = {{"nosuch.invalid", "Unknown host: nosuch.invalid:80"}, {"localhost:1", "Connection failed: localhost:1"}};
	// Each bad server is restarted to and updated from; the installer must print the fatal message
	// with host and port, port 80 added when none is given.
	for (int i = 0; i < bad.length; i++) {
	    TunerJobsTest.waitForPorts();
	    p = launch(home, "-restart", bad[i][0]);
	    waitForInstaller();
	    toUpdateNow();
	    String msg = "fatal: " + bad[i][1];
	    waitFor(msg, 30000, () -> TunerJobsTest.read(out).contains(msg));
	    stop(p);
	}

	// an INIT marker in the install folder also shows the installer, and clears the next check
	TunerJobsTest.waitForPorts();
	TunerJobsTest.write(new File(store, "properties.txt"), NEXT_CHECK + "=" + (System.currentTimeMillis() / 1000 + 86400) + "\n");
	// Removed after the run, so the launches of the later tests don't find it.
	TunerJobsTest.write(new File(mdir, "INIT"), "");
	p = launch(home);
	waitForInstaller();
	assertNull(saved(home, NEXT_CHECK));
	stop(p);
	new File(mdir, "INIT").delete();
    }

    @Test
    public void d_helpPrintsTheUsageAndABadArgumentAlsoTheError() throws Exception {
	TunerJobsTest.waitForPorts();
	File home = new File(tmp, "home4");
	TunerJobsTest.write(new File(home, ".marimba/properties.txt"), NEXT_CHECK + "=" + (System.currentTimeMillis() / 1000 + 86400) + "\n");
	Process p = launch(home, "-help");
	// -help exits by itself with 0, having printed the usage.
	assertEquals(0, p.waitFor());
	String usage = "usage: tuner [-restart host[:port]] [-client dir] [-update] [-help] [-start server[:port] channel]";
	assertTrue(TunerJobsTest.read(out), TunerJobsTest.read(out).contains(usage));

	// A bad argument doesn't end the process, so it is stopped once the error and usage are in the
	// output.
	p = launch(home, "-bogus");
	waitFor("the error", 20000, () -> TunerJobsTest.read(out).contains("fatal: invalid argument: -bogus"));
	assertTrue(TunerJobsTest.read(out).contains(usage));
	stop(p);
    }

    @Test
    public void e_commandFilesAndStartArgumentsReachTheRunningTuner() throws Exception {
	TunerJobsTest.waitForPorts();
	File home = new File(tmp, "home5");
	String next = NEXT_CHECK + "=" + (System.currentTimeMillis() / 1000 + 86400) + "\n";
	TunerJobsTest.write(new File(home, ".marimba/properties.txt"), next + "marimba.tuner.update.date=June 1, 1999\n");
	List<List<String>> got = new ArrayList<List<String>>();
	// Listening on loopback port 3285 receives what the launches send to a running tuner; binding
	// here before any launch makes Main find a tuner.
	try (ServerSocket tuner = new ServerSocket(3285, 50, InetAddress.getByName(null))) {
	    Thread t = new Thread(() -> {
		try {
		    for (;;) {
			try (Socket s = tuner.accept()) {
			    DataInputStream in = new DataInputStream(s.getInputStream());
			    List<String> cmd = new ArrayList<String>();
			    // A command arrives as an int count followed by that many UTF strings.
			    for (int n = in.readInt(); n > 0; n--) {
				cmd.add(in.readUTF());
			    }
			    // got is shared with the test thread, which reads it under the same lock.
			    synchronized (got) {
				got.add(cmd);
			    }
			} catch (java.io.EOFException e) {
			    // Main's check for a running tuner connects and says nothing
			}
		    }
		} catch (IOException e) {
		}
	    });
	    // The thread ends when closing the server socket makes accept throw, caught by the outer
	    // IOException handler.
	    t.start();

	    // the launch document a browser hands over; words without a dash make one file name
	    File doc = new File(tmp, "my launch.mrb");
	    // The file's name has a space, so it is passed as the two words my and launch.mrb; the
	    // expected subscribe command shows the keyword lowercased.
	    TunerJobsTest.write(doc, "11\nSUBSCRIBE\n" + server + "\nnews/a.txt\n");
	    assertEquals(0, launch(home, new File(tmp, "my").getPath(), "launch.mrb").waitFor());
	    // With no port given, somehost arrives as somehost:80.
	    assertEquals(0, launch(home, "-start", "somehost", "news").waitFor());
	    synchronized (got) {
		assertEquals(List.of(List.of("subscribe", server, "news/a.txt"), List.of("start", "somehost:80", "news")), got);
	    }
	}

	// the older update date gave way to the release date; a tuner id was made and is kept
	assertEquals("January 1, 2000", saved(home, "marimba.tuner.update.date"));
	String id = saved(home, "marimba.id");
	// The id is generated on these launches, so only that it is present and non-empty is checked.
	assertTrue(id != null && id.length() > 0);
	assertEquals(new File(home, ".marimba").getPath(), saved(home, "marimba.root"));

	// a later update date stays
	TunerJobsTest.write(new File(home, ".marimba/properties.txt"), next + "marimba.id=" + id + "\nmarimba.tuner.update.date=March 3, 2030\n");
	Process p = launch(home, "-update");
	waitForInstaller();
	stop(p);
	assertEquals("March 3, 2030", saved(home, "marimba.tuner.update.date"));
	assertEquals(id, saved(home, "marimba.id"));
    }

    //----------------------------------------------------------------------

    /** bin/tuner of the scratch install folder with the arguments, as a user whose home is home. */
    static Process launch(File home, String... args) throws IOException {
	List<String> cmd = new ArrayList<String>();
	cmd.add(new File(mdir, "bin/tuner").getPath());
	cmd.addAll(List.of(args));
	ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
	Map<String, String> env = pb.environment();
	env.put("DISPLAY", display);
	env.put("HOME", home.getPath());
	// JAVA_TOOL_OPTIONS reaches the JVM that bin/tuner starts, so user.home agrees with HOME
	// whatever the script passes.
	env.put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home.getPath());
	// out moves to each new launch's file, so reads after this see only this process.
	out = new File(tmp, "launch" + (++launches) + ".out");
	pb.redirectOutput(out);
	Process p = pb.start();
	procs.add(p);
	return p;
    }

    static void stop(Process p) {
	// Descendants go first; killing only bin/tuner could leave its JVM running and holding the
	// ports.
	p.descendants().forEach(ProcessHandle::destroyForcibly);
	p.destroyForcibly();
	try {
	    p.waitFor();
	} catch (InterruptedException e) {
	}
    }

    static int wx, wy;

    /** Waits for the installer's window and notes where it is. */
    static void waitForInstaller() throws Exception {
	// Matches the xwininfo -tree line for the window titled Tuner Setup; groups 1 and 2 are the X
	// and Y of its WxH+X+Y geometry, which may be negative.
	Pattern pat = Pattern.compile("\"Tuner Setup\": \\(.*\\)\\s+\\d+x\\d+\\+(-?\\d+)\\+(-?\\d+)");
	waitFor("the installer", 30000, () -> pat.matcher(windows()).find());
	// mapped first, then moved to the middle of the screen
	Thread.sleep(1000);
	Matcher m = pat.matcher(windows());
	assertTrue(m.find());
	wx = Integer.parseInt(m.group(1));
	wy = Integer.parseInt(m.group(2));
    }

    /** From the first page to "Update now", keeping what the pages show. */
    static void toUpdateNow() throws Exception {
	// Three presses of the button at (395, 247) pass the user, connection and proxy pages with
	// what they show; (385, 247) is then "Update now".
	for (int i = 0; i < 3; i++) {
	    click(395, 247);
	    Thread.sleep(700);
	}
	click(385, 247);
    }

    static void click(int x, int y) throws Exception {
	// The window's position is added to the offset; the pause gives the event time to be handled
	// before the next step.
	run("xdotool", "mousemove", "" + (wx + x), "" + (wy + y), "click", "1");
	Thread.sleep(300);
    }

    static void type(int x, int y, String text) throws Exception {
	click(x, y);
	run("xdotool", "type", text);
	Thread.sleep(300);
    }

    static String windows() throws Exception {
	return run("xwininfo", "-root", "-tree");
    }

    static String run(String... cmd) throws Exception {
	ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
	pb.environment().put("DISPLAY", display);
	Process p = pb.start();
	// All output is read before waitFor, so a full pipe can't block the command.
	String s = new String(Rig.readAll(p.getInputStream()));
	p.waitFor();
	return s;
    }

    /** A setting as the user's properties file has it. */
    static String saved(File home, String key) {
	Props p = new Props(null, "saved", new File(home, ".marimba/properties.txt").getPath());
	p.load();
	return p.getProperty(key);
    }

    /** Sends a command to the running tuner the way Main does. */
    static void send(String... args) throws IOException {
	TunerJobsTest.send(args);
    }

    static void copy(File from, File to) throws IOException {
	try (Stream<Path> s = Files.walk(from.toPath())) {
	    // Files.walk yields a folder before its contents, so each directory exists before its
	    // files are copied into it.
	    for (Path f : (Iterable<Path>) s::iterator) {
		Path t = to.toPath().resolve(from.toPath().relativize(f));
		if (Files.isDirectory(f)) {
		    Files.createDirectories(t);
		} else {
		    // COPY_ATTRIBUTES asks to keep file attributes, which lets the bin scripts stay
		    // executable where the file system supports it.
		    Files.copy(f, t, StandardCopyOption.COPY_ATTRIBUTES);
		}
	    }
	}
    }

    static void waitFor(String what, long millis, TunerJobsTest.Check c) throws Exception {
	// Polls every 200 ms; the check runs before the deadline test, so a condition met at the last
	// moment still passes, and a timeout fails with the latest launch's output.
	for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(200)) {
	    if (c.ok()) {
		return;
	    }
	    if (System.currentTimeMillis() > end) {
		fail("no " + what + "; output: " + TunerJobsTest.read(out));
	    }
	}
    }
}
