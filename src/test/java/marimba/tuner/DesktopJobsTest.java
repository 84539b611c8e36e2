package marimba.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import marimba.desktop.Desktop;
import marimba.gui.PlayerFrame;
import marimba.gui.ValueWidget;
import marimba.gui.Widget;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.ChannelRequest;
import marimba.util.Props;

/**
 * The jobs behind Desktop.supports(n), done by the program's own code with the stand-in for the
 * Windows shell and dial-up (stubs/) chosen by -Dmarimba.desktop. The setting is read once per
 * JVM, so each test runs again in a JVM of its own, with the setting and a new user.home, and
 * passes when that run does. The window tests need a display.
 */
public class DesktopJobsTest {
    static final String STAND_IN = "marimba.desktop.StandInDesktop";
    static final File DIR = new File(System.getProperty("marimba.dir", ".")).getAbsoluteFile();
    static final File HOME = new File(System.getProperty("user.home"));
    /** The stand-in's folder. */
    static final File SHELL = new File(HOME, ".marimba" + File.separator + "desktop");

    /**
     * In the test's own JVM, false. Elsewhere the test is run in a JVM of its own with the
     * stand-in, its outcome asserted, and true returned.
     */
    static boolean elsewhere(String test) throws Exception {
	if (STAND_IN.equals(System.getProperty("marimba.desktop"))) {
	    return false;
	}
	File tmp = Files.createTempDirectory("desktopjobs").toFile();
	try {
	    File out = new File(tmp, "out.txt");
	    List<String> cmd = new ArrayList<String>();
	    cmd.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
	    cmd.addAll(List.of("--add-exports", "java.base/sun.net.www=ALL-UNNAMED", "--add-exports",
			       "java.base/sun.net.smtp=ALL-UNNAMED", "-Djava.security.manager=allow",
			       "-Dmarimba.desktop=" + STAND_IN, "-Dmarimba.dir=" + DIR,
			       "-Duser.home=" + new File(tmp, "home"), "-Djava.io.tmpdir=" + tmp,
			       "-cp", System.getProperty("java.class.path"), DesktopJobsTest.class.getName(), test));
	    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
	    if (!p.waitFor(120, TimeUnit.SECONDS)) {
		p.destroyForcibly();
	    }
	    String log = new String(Files.readAllBytes(out.toPath()));
	    assertTrue(log, log.contains("passed: " + test));
	    return true;
	} finally {
	    Files.walk(tmp.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}
    }

    /**
     * Runs one test of this class and prints "passed: TEST" when it passes; then exits, since the
     * windows would keep the JVM up.
     */
    public static void main(String[] args) {
	Result r = new JUnitCore().run(Request.method(DesktopJobsTest.class, args[0]));
	for (Failure f : r.getFailures()) {
	    System.out.println(f.getTrace());
	}
	if (r.wasSuccessful() && r.getRunCount() == 1) {
	    System.out.println("passed: " + args[0]);
	}
	System.exit(0);
    }

    @Test
    public void trayIconsShowAndHideTheirWindowsAndTheTunersAnimates() throws Exception {
	assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	if (elsewhere("trayIconsShowAndHideTheirWindowsAndTheTunersAnimates")) {
	    return;
	}
	final Frame tuner = new Frame("Tuner");
	tuner.setBounds(100, 100, 300, 200);
	// the tuner starts in the tray; its "show" command shows it
	TunerDesktop.startUI(tuner);
	final Frame icon = showing("Marimba Tuner");
	assertFalse(tuner.isVisible());
	assertEquals("T1.ico", shown(icon));
	click(icon);
	waitFor("the tuner shown", () -> tuner.isShowing());
	click(icon);
	waitFor("the tuner hidden", () -> !tuner.isVisible());
	click(icon);
	waitFor("the tuner shown again", () -> tuner.isShowing());
	// closing the window (TunerFrame's WINDOW_DESTROY) hides it and the tuner goes on
	assertFalse(TunerDesktop.hideUI());
	assertFalse(tuner.isVisible());

	// transfers, as TunerFrame counts their connections: the first starts the animator, and
	// the dish turns until the last connection closes
	TunerDesktop.setAnimation(true);
	TunerDesktop.setAnimation(false);
	TunerDesktop.setAnimation(true);
	waitFor("the updating tip", () -> "Marimba Tuner (updating)".equals(icon.getTitle()));
	waitFor("the dish turning", () -> "T3.ico".equals(shown(icon)));
	TunerDesktop.setAnimation(false);
	waitFor("the dish at rest", () -> "Marimba Tuner".equals(icon.getTitle()) && "T1.ico".equals(shown(icon)));
	TunerDesktop.stopUI();
	assertFalse(icon.isDisplayable());

	// the transmitter setup window, as bin/transmitter without a directory opens it
	marimba.transmitter.Admin.main(new String[0]);
	final Frame admin = showing("Transmitter");
	final Frame adminIcon = showing("Marimba Transmitter");
	assertEquals("stopped.ico", shown(adminIcon));
	click(adminIcon);
	waitFor("the setup window hidden", () -> !admin.isVisible());
	click(adminIcon);
	waitFor("the setup window shown", () -> admin.isShowing());
	// its close box hides it; without a tray icon the program would exit
	admin.dispatchEvent(new WindowEvent(admin, WindowEvent.WINDOW_CLOSING));
	waitFor("the setup window hidden on close", () -> !admin.isVisible());
	assertTrue(adminIcon.isShowing());
    }

    @Test
    public void subscribingAddsAStartMenuShortcutWithItsIconAndRemovingRemovesIt() throws Exception {
	if (elsewhere("subscribingAddsAStartMenuShortcutWithItsIconAndRemovingRemovesIt")) {
	    return;
	}
	Tuner.tuner = (Tuner) allocate(Tuner.class);
	Tuner.tuner.props = new Props(null, "user properties", new File(HOME, "properties.txt").getPath());
	System.setProperty("tuner.program", new File(DIR, "bin/tuner").getPath());
	System.setProperty("marimba.id", "1");
	ChannelEntry ce = entry();
	File shortcut = new File(SHELL, "Start Menu/Channels/localhost/News.desktop");

	assertTrue(TunerDesktop.addChannel(ce));
	String s = new String(Files.readAllBytes(shortcut.toPath()));
	assertTrue(s, s.contains("\nName=News\n"));
	assertTrue(s, s.contains("\nExec=" + new File(DIR, "bin/tuner") + " -start localhost:8080 news\n"));
	// the channel's icon, made a BMP in its data directory
	File bmp = new File(s.substring(s.indexOf("\nIcon=") + 6, s.length() - 1));
	assertEquals(new File(ce.getDataDirectory(), "_icon.bmp"), bmp);
	// a 16x16 24-bit BMP, rows of blue, green, red
	byte[] b = Files.readAllBytes(bmp.toPath());
	assertEquals("BM", new String(b, 0, 2));
	assertEquals(16, b[18]);
	assertEquals(16, b[22]);
	assertEquals(54 + 16 * 16 * 3, b.length);
	assertEquals((byte) 0xff, b[54 + 2 * 3 + 2]);
	assertEquals(0, b[54 + 2 * 3]);
	assertEquals((byte) 0xff, b[54 + 12 * 3]);
	assertEquals(0, b[54 + 12 * 3 + 2]);

	assertTrue(TunerDesktop.removeChannel(ce));
	assertFalse(shortcut.exists());

	Tuner.tuner.props.put("marimba.options.startMenuOption", "false");
	assertTrue(TunerDesktop.addChannel(ce));
	assertFalse(shortcut.exists());
    }

    @Test
    public void aSecondTunerStartHandsItsCommandOverTheService() throws Exception {
	if (elsewhere("aSecondTunerStartHandsItsCommandOverTheService")) {
	    return;
	}
	// the running tuner: Main claims the command service the way it does before a restart
	Main first = (Main) allocate(Main.class);
	final Recorder tuner = (Recorder) allocate(Recorder.class);
	tuner.got = new ArrayList<String>();
	first.tuner = tuner;
	first.tuner();
	assertEquals(null, first.socket);

	// a user's second start, its next update check a day away
	write(new File(HOME, ".marimba/properties.txt"), "marimba.server=localhost\\:8080\n" +
	      "marimba.tuner.update=" + (System.currentTimeMillis() / 1000 + 86400) + "\n");
	ProcessBuilder pb = new ProcessBuilder(new File(DIR, "bin/tuner").getPath(), "-start", "localhost:8080", "news");
	pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + HOME + " -Dmarimba.desktop=" + STAND_IN);
	Process second = pb.redirectErrorStream(true).redirectOutput(new File(HOME, "second.out")).start();
	assertTrue(second.waitFor(60, TimeUnit.SECONDS));
	assertEquals(new String(Files.readAllBytes(new File(HOME, "second.out").toPath())), 0, second.exitValue());
	waitFor("the command", () -> tuner.got.contains("start localhost:8080 news"));
    }

    /** A tuner that only notes the commands it is given; made without its constructor. */
    static class Recorder extends Tuner {
	List<String> got;

	Recorder() {
	    super(null, null);
	}

	void tunerCommand(String[] cmd) {
	    got.add(String.join(" ", cmd));
	}
    }

    @Test
    public void theModemPagesSaveWhatTheTunerDialsWith() throws Exception {
	assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	if (elsewhere("theModemPagesSaveWhatTheTunerDialsWith")) {
	    return;
	}
	File settings = new File(SHELL, "settings.txt");
	write(settings, "dialup=Office,Home,Lab\ndialup.Office.user=ann\ndialup.Office.password=pw\n" +
	      "dialup.Home.account=bob\\:right\ndialup.Lab.user=cy\n");
	Main main = (Main) allocate(Main.class);
	File file = new File(HOME, "properties.txt");
	main.props = new Props(null, "user properties", file.getPath());
	InstallerFrame frame = new InstallerFrame(main);
	click(frame, "user-config");
	assertEquals("connection", page(frame));
	click(frame, "connect-modem");
	click(frame, "connection-config");
	assertEquals("modem", page(frame));
	// the dial-up entries to choose from
	ValueWidget entries = (ValueWidget) frame.util.getWidget("connect-server");
	entries.setValue(0);
	assertEquals("Office", frame.util.getText("connect-server"));
	entries.setValue(2);
	assertEquals("Lab", frame.util.getText("connect-server"));
	entries.setValue(1);
	assertEquals("Home", frame.util.getText("connect-server"));
	frame.util.setValue("modem-idle-timeout", "5");
	// Home has no user or password saved: they are asked for
	click(frame, "modem-config");
	assertEquals("modem-warning", page(frame));
	frame.util.setText("modem-user-field", "bob");
	frame.util.setText("modem-password-field", "wrong");
	click(frame, "modem-warning-config");
	assertEquals("modem-error", page(frame));
	click(frame, "modem-error-back");
	click(frame, "modem-config");
	frame.util.setText("modem-user-field", "bob");
	frame.util.setText("modem-password-field", "right");
	click(frame, "modem-warning-config");
	assertEquals("proxy", page(frame));
	frame.dispose();

	Props saved = savedHomeForBob(file, settings);

	// the tuner's modem options at its start: Home dials with them; Lab, without a password, can't
	// (nothing listens on the port: past the dial-up, a request fails at the connection)
	TunerDesktop.initNetworkInfo(saved);
	assertEquals("connection failed:  localhost:1", request());
	saved.put("marimba.options.connect-server", "Lab");
	TunerDesktop.initNetworkInfo(saved);
	assertEquals("connection failed: ", request());
    }

    @Test
    public void theTunersOptionsPageChangesTheConnection() throws Exception {
	assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	if (elsewhere("theTunersOptionsPageChangesTheConnection")) {
	    return;
	}
	File settings = new File(SHELL, "settings.txt");
	write(settings, "dialup=Office,Home\ndialup.Office.user=ann\ndialup.Office.password=pw\n" +
	      "dialup.Home.account=bob\\:right\n");
	File file = new File(HOME, "properties.txt");
	write(file, "marimba.options.connect-type=modem\nmarimba.options.connect-server=Office\n" +
	      "marimba.options.modem-idle-timeout=120000\n");
	Tuner tuner = (Tuner) allocate(Tuner.class);
	tuner.props = new Props(null, "user properties", file.getPath());
	tuner.props.load();
	TunerFrame frame = new TunerFrame(tuner);
	frame.util.gotoPage("channels");
	click(frame, "show-options");
	// the saved connection
	assertEquals("options", page(frame));
	assertEquals("modem", frame.util.getText("connect-type"));
	assertEquals("Office", frame.util.getText("connect-server"));
	assertEquals("ann", frame.util.getText("modem-user-field"));
	assertEquals("2", frame.util.getText("modem-idle-timeout"));

	// Home has no user saved, and its line refuses these: it can't dial
	choose(frame, "Home");
	assertEquals("", frame.util.getText("modem-user-field"));
	frame.util.setText("modem-user-field", "bob");
	frame.util.setText("modem-password-field", "wrong");
	click(frame, "options-apply");
	assertEquals("Home refused the user name and password", frame.util.getText("modem-error-text"));
	assertEquals("connection failed: ", request());
	// direct turns the dial-up off
	choose(frame, "direct");
	click(frame, "options-apply");
	assertEquals("connection failed:  localhost:1", request());
	Props saved = new Props(null, "saved", file.getPath());
	saved.load();
	assertEquals("direct", saved.getProperty("marimba.options.connect-type"));

	choose(frame, "modem");
	choose(frame, "Home");
	frame.util.setText("modem-user-field", "bob");
	frame.util.setText("modem-password-field", "right");
	frame.util.setValue("modem-idle-timeout", "5");
	click(frame, "options-apply");
	assertEquals("", frame.util.getText("modem-error-text"));
	frame.dispose();
	savedHomeForBob(file, settings);
    }

    @Test
    public void withTheOptionAChannelMayReadADriveTheShellCallsACdrom() throws Exception {
	if (elsewhere("withTheOptionAChannelMayReadADriveTheShellCallsACdrom")) {
	    return;
	}
	File cdrom = new File(HOME, "cdrom");
	File other = new File(HOME, "disk");
	write(new File(cdrom, "track.txt"), "x");
	write(new File(other, "file.txt"), "x");
	write(new File(SHELL, "settings.txt"), "cdrom=" + cdrom + "\n");
	// the tuner has its Desktop from its start, before the sandbox
	Desktop.getDesktop();
	TunerSecurityManagerTest.tmp.create();
	TunerSecurityManagerTest.setUp();
	try {
	    TunerSecurityManagerTest.refused("read", new File(cdrom, "track.txt").getPath());
	    System.setProperty("marimba.options.readCDROMOption", "true");
	    TunerSecurityManagerTest.allowed("read", new File(cdrom, "track.txt").getPath());
	    TunerSecurityManagerTest.refused("read", new File(other, "file.txt").getPath());
	} finally {
	    TunerSecurityManagerTest.tearDown();
	}
    }

    /**
     * Asserts what the tuner and the stand-in saved: dial Home, as bob with his password, and
     * hang up after 5 minutes; returns the tuner's settings.
     */
    static Props savedHomeForBob(File file, File settings) {
	Props saved = new Props(null, "saved", file.getPath());
	saved.load();
	assertEquals("modem", saved.getProperty("marimba.options.connect-type"));
	assertEquals("Home", saved.getProperty("marimba.options.connect-server"));
	assertEquals("300000", saved.getProperty("marimba.options.modem-idle-timeout"));
	Props shell = new Props(null, "shell", settings.getPath());
	shell.load();
	assertEquals("bob", shell.getProperty("dialup.Home.user"));
	assertEquals("right", shell.getProperty("dialup.Home.password"));
	assertEquals("300000", shell.getProperty("dialup.idle-timeout"));
	return saved;
    }

    /**
     * How a request for a channel of localhost:1, where nothing listens, fails.
     */
    static String request() throws Exception {
	ChannelManager cm = new ChannelManager(new File(HOME, "root").getPath(), "localhost", 1, null);
	cm.initialize();
	ChannelRequest r = cm.getChannelCreate("news").bringover(null);
	r.send();
	r.waitUntilComplete();
	assertEquals(7, r.getStatus());
	return r.getProgressMessage();
    }

    /**
     * A channel "news" of localhost:8080 named News, whose icon is a 16x16 GIF, red on the left.
     */
    static ChannelEntry entry() throws Exception {
	ChannelManager cm = new ChannelManager(new File(HOME, "root").getPath());
	Channel ch = cm.getChannelCreate("news");
	BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
	for (int x = 0; x < 16; x++) {
	    for (int y = 0; y < 16; y++) {
		img.setRGB(x, y, (x < 8) ? 0xff0000 : 0x0000ff);
	    }
	}
	File gif = ch.getChannelFile("icon.gif");
	gif.getParentFile().mkdirs();
	ImageIO.write(img, "gif", gif);
	ChannelEntry ce = new ChannelEntry();
	ce.name = "News";
	ce.dir = "news";
	ce.channel = ch;
	ce.base = gif.getParentFile().toURI().toURL();
	ce.param = new Props(null, null);
	ce.param.put("icon", "icon.gif");
	ce.server = new ServerEntry();
	ce.server.host = "localhost";
	ce.server.port = 8080;
	return ce;
    }

    static Object allocate(Class c) throws Exception {
	Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
	f.setAccessible(true);
	return ((sun.misc.Unsafe) f.get(null)).allocateInstance(c);
    }

    /** Waits for a showing frame with this title. */
    static Frame showing(final String title) throws Exception {
	final Frame[] found = new Frame[1];
	waitFor(title, () -> {
	    Frame[] frames = Frame.getFrames();
	    for (int i = 0; i < frames.length; i++) {
		if (title.equals(frames[i].getTitle()) && frames[i].isShowing()) {
		    found[0] = frames[i];
		}
	    }
	    return found[0] != null;
	});
	return found[0];
    }

    /** What the icon's window shows: the label of its button. */
    static String shown(Container c) {
	Component[] a = c.getComponents();
	for (int i = 0; i < a.length; i++) {
	    if (a[i] instanceof Button) {
		return ((Button) a[i]).getLabel();
	    }
	}
	return null;
    }

    /** A left click in the middle of the window, by the mouse. */
    static void click(Frame f) throws Exception {
	Point p = f.getLocationOnScreen();
	Robot r = new Robot();
	r.mouseMove(p.x + f.getWidth() / 2, p.y + f.getHeight() / 2);
	r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
	r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /** A mouse press and release on the frame's widget, as PlayerPanel hands them over. */
    static void click(PlayerFrame frame, String name) {
	Widget w = frame.util.getWidget(name);
	w.handleEvent(new Event(w, 0, Event.MOUSE_DOWN, 1, 1, 0, 0));
	w.handleEvent(new Event(w, 0, Event.MOUSE_UP, 1, 1, 0, 0));
    }

    /** The user's choice of an item in the frame's drop-down list that holds it. */
    static void choose(PlayerFrame frame, String item) {
	Component[] a = ((Container) frame.getComponent(0)).getComponents();
	for (int i = 0; i < a.length; i++) {
	    if (a[i] instanceof Choice) {
		Choice c = (Choice) a[i];
		for (int j = 0; j < c.getItemCount(); j++) {
		    if (item.equals(c.getItem(j))) {
			c.select(j);
			c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
			return;
		    }
		}
	    }
	}
	throw new AssertionError("no choice of " + item);
    }

    static String page(PlayerFrame frame) {
	return frame.util.currentPage("main");
    }

    static void waitFor(String what, Callable<Boolean> c) throws Exception {
	for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(100)) {
	    assertTrue("waiting for " + what, System.currentTimeMillis() < end);
	}
    }

    static void write(File f, String s) throws IOException {
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	out.write(s.getBytes());
	out.close();
    }
}
