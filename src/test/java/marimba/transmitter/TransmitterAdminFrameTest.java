package marimba.transmitter;

import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import marimba.gui.Widget;
import marimba.protocol.Password;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transmitter setup window, opened for real on the display and driven through its buttons:
 * what each page writes, launching and stopping the transmitter, and the host page's checks.
 * Skipped when there is no display. user.home is the test's, so ~/.marimba is too.
 */
public class TransmitterAdminFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Properties saved;
    String home;
    TransmitterAdminFrame frame;
    File root;

    @Before
    public void open() throws Exception {
	Assume.assumeTrue(System.getenv("DISPLAY") != null);
	// The frame installs its own layered properties as the system ones; put them back after.
	saved = System.getProperties();
	home = System.getProperty("user.home");
	System.setProperty("user.home", tmp.newFolder("home").getPath());
	root = new File(tmp.getRoot(), "root").getCanonicalFile();
	frame = new TransmitterAdminFrame();
    }

    @After
    public void close() throws Exception {
	if (frame == null) {
	    return;
	}
	Admin admin = frame.admin;
	Process t = (admin == null) ? null : admin.transmitter;
	if (t != null) {
	    t.destroy();
	    t.waitFor();
	}
	frame.dispose();
	System.setProperties(saved);
	System.setProperty("user.home", home);
    }

    /**
     * A click on the named button, on the event thread: its ACTION_EVENT, and its page if unhandled.
     */
    void click(final String name) throws Exception {
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() {
		Widget w = frame.util.getWidget(name);
		w.handleEvent(new Event(w, 0, Event.MOUSE_DOWN, 5, 5, 0, 0));
		w.handleEvent(new Event(w, 0, Event.MOUSE_UP, 5, 5, 0, 0));
	    }
	});
    }

    void type(String name, String text) {
	frame.util.setText(name, text);
    }

    String text(String name) {
	return frame.util.getText(name);
    }

    String page() {
	return frame.util.currentPage("main");
    }

    static Properties read(File f) throws IOException {
	Properties p = new Properties();
	FileInputStream in = new FileInputStream(f);
	p.load(in);
	in.close();
	return p;
    }

    static boolean free(int port) {
	try {
	    new ServerSocket(port).close();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * A free port whose admin ports, 2000 and 2001 above it, are free too.
     */
    static int freePort() throws IOException {
	while (true) {
	    ServerSocket s = new ServerSocket(0);
	    int port = s.getLocalPort();
	    s.close();
	    if (port + 2001 < 65536 && free(port + 2000) && free(port + 2001)) {
		return port;
	    }
	}
    }

    /**
     * Waits up to 30 seconds for the named widget to show text.
     */
    void waitText(String name, String text) throws InterruptedException {
	for (int i = 0; i < 300 && !text.equals(text(name)); i++) {
	    Thread.sleep(100);
	}
	assertEquals(text, text(name));
    }

    /**
     * From the first page to the host page, creating the root directory.
     */
    void toHostPage() throws Exception {
	assertEquals("root", page());
	type("root-field", root.getPath());
	click("apply-root");
	assertEquals("create", page());
	assertEquals(root.getPath(), text("create-field"));
	click("apply-create");
	assertTrue(root.isDirectory());
	assertEquals("host", page());
    }

    @Test
    public void walkToLaunchWritesEachPageThenStopStopsTheTransmitter() throws Exception {
	int port = freePort();
	toHostPage();
	File user = new File(System.getProperty("user.home"), ".marimba" + File.separator + "transmitter.txt");
	assertEquals(root.getPath(), read(user).getProperty("marimba.transmitter.root"));

	type("host-field", "localhost");
	type("port-field", String.valueOf(port));
	click("apply-host");
	assertEquals("password", page());
	type("password-field", "secret");
	type("trusted-hosts", "localhost");
	click("apply-password");
	assertEquals("putback", page());
	type("putback-email", "listing@localhost");
	type("putback-smtphost", "localhost");
	click("apply-putback");
	assertEquals("concurrency", page());
	type("processes-field", "1");
	type("threads-field", "4");
	type("maxthreads-field", "8");
	click("apply-concurrency");
	assertEquals("cache", page());
	type("cache-field", "2");
	type("disk-cache-field", "16");
	click("apply-cache");
	assertEquals("launch", page());
	assertEquals(root.getPath(), text("launch-root-field"));
	assertEquals("localhost:" + port, text("launch-host-field"));

	Properties p = read(new File(root, "properties.txt"));
	assertEquals("localhost", p.getProperty("server.host"));
	assertEquals(String.valueOf(port), p.getProperty("server.port"));
	assertEquals("secret", Password.decode(p.getProperty("server.password")));
	assertEquals("localhost/127.0.0.1", p.getProperty("server.trustedhosts"));
	assertEquals("listing@localhost", p.getProperty("server.putback.mailto"));
	assertEquals("localhost", p.getProperty("server.smtphost"));
	assertEquals("1", p.getProperty("server.processes"));
	assertEquals("4", p.getProperty("server.threads"));
	assertEquals("8", p.getProperty("server.maxthreads"));
	assertEquals("2", p.getProperty("server.memdisk"));
	assertEquals("16", p.getProperty("server.cachesize"));

	click("apply-launch");
	assertEquals("status-page", page());
	waitText("transStatus", "running");
	assertEquals("Stop", text("stop/start"));
	// Stop reaches only a transmitter that has registered with the admin.
	for (int i = 0; i < 300 && frame.admin.registry.isEmpty(); i++) {
	    Thread.sleep(100);
	}
	assertFalse(PortChecker.checkPort("localhost", port));

	click("stop/start");
	waitText("stop/start", "Start");
	// A killed transmitter exits with EXIT_FATAL, which the page shows as "Exited 251".
	assertFalse("running".equals(text("transStatus")));
	assertNull(frame.admin.transmitter);
	assertTrue(PortChecker.checkPort("localhost", port));
    }

    @Test
    public void hostPageRefusesAnotherHostAndANonNumericPort() throws Exception {
	toHostPage();
	type("host-field", "127.0.0.2");
	type("port-field", "8080");
	click("apply-host");
	assertEquals("Transmitter host must be local: 127.0.0.2", text("error-field"));
	assertEquals("host", page());

	type("host-field", "localhost");
	type("port-field", "80a");
	click("apply-host");
	assertEquals("Invalid port number: 80a", text("error-field"));
	assertEquals("host", page());
	assertFalse(new File(root, "properties.txt").exists());
    }
}
