package marimba.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Event;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.desktop.Desktop;
import marimba.gui.ChoiceWidget;
import marimba.gui.SpinBoxWidget;
import marimba.gui.Widget;
import marimba.protocol.ChannelManager;
import marimba.protocol.Password;
import marimba.util.Props;

/**
 * The installer's pages (lib/tuner/install.gui driven by InstallerFrame) with the user's clicks
 * given to the buttons: what each page saves, the proxy checks, the next update check that
 * "later" sets, and the profile data Main sends with an update. The Main behind the frame is made
 * without its constructor, which would run the whole tuner. Needs a display.
 */
public class InstallerFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file;
    Main main;
    InstallerFrame frame;

    @Before
    public void setUp() throws Exception {
	assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
	Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
	f.setAccessible(true);
	main = (Main) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Main.class);
	file = new File(tmp.getRoot(), "properties.txt");
	main.props = new Props(null, "user properties", file.getPath());
	frame = new InstallerFrame(main);
    }

    @After
    public void tearDown() {
	if (frame != null) {
	    frame.dispose();
	}
	ChannelManager.proxyHost = null;
	ChannelManager.proxyPort = 80;
	ChannelManager.proxyPassword = null;
    }

    @Test
    public void thePagesSaveTheSettingsAndLaterPutsTheCheckADayOut() throws Exception {
	assertEquals("user", page());
	frame.util.setText("userName", "Ann");
	frame.util.setText("userEmail", "ann@example.org");
	frame.util.setText("userCity", "Springfield");
	frame.util.setText("userZip", "12345");
	frame.util.setText("userCountry", "Freedonia");
	click("user-config");
	assertEquals("connection", page());
	assertEquals("Ann", saved("marimba.user.name"));
	assertEquals("Freedonia", saved("marimba.user.country"));
	assertTrue(frame.util.getBoolean("connect-direct"));

	// no connection: a page that says one is needed, and back
	click("connect-none");
	assertFalse(frame.util.getBoolean("connect-direct"));
	click("connection-config");
	assertEquals("internet", page());
	click("connection-error-back");
	click("connect-direct");
	click("connection-config");
	assertEquals("proxy", page());
	assertEquals("direct", saved("marimba.network.type"));
	assertEquals("any", saved("marimba.loading.times"));
	assertEquals("15min", saved("marimba.loading.frequency"));

	// a host that doesn't resolve, then a port that isn't a number: the page stays, unsaved
	frame.util.setText("proxyHost", "nosuch.invalid");
	click("proxy-config");
	assertEquals("proxy", page());
	assertEquals("Unknown host: nosuch.invalid", frame.util.getText("proxy-error"));
	frame.util.setText("proxyHost", "localhost");
	frame.util.setText("proxyPort", "x1");
	click("proxy-config");
	assertEquals("Invalid port number: x1", frame.util.getText("proxy-error"));
	assertNull(saved("marimba.proxy.host"));

	frame.util.setText("proxyPort", "3128");
	frame.util.setText("proxyUser", "bob");
	frame.util.setText("proxyPassword", "s:cret");
	click("proxy-config");
	assertEquals("update", page());
	assertEquals("localhost", saved("marimba.proxy.host"));
	assertEquals("3128", saved("marimba.proxy.port"));
	assertEquals(Password.encode("bob:s:cret"), saved("marimba.proxy.password"));
	assertFalse(saved("marimba.proxy.password").contains("cret"));
	assertEquals("update=Ann|ann@example.org|Springfield|12345|Freedonia|direct|any|15min|proxy",
		     main.makeUserData("update"));

	// shown again, the proxy page splits the saved password at its first colon
	click("connection-config");
	assertEquals("bob", frame.util.getText("proxyUser"));
	assertEquals("s:cret", frame.util.getText("proxyPassword"));
	click("proxy-config");

	long now = System.currentTimeMillis() / 1000;
	click("update-later");
	assertEquals("finish", page());
	long next = Long.parseLong(saved("marimba.tuner.update"));
	assertTrue("next check " + (next - now) + "s out", Math.abs(next - (now + 24 * 60 * 60)) <= 5);
    }

    @Test
    public void withoutSettingsTheProfileDataHasEveryFieldEmpty() {
	assertEquals("restart=||||||||direct", main.makeUserData("restart"));
    }

    @Test
    public void theModemPagesRunWithoutDialUp() {
	// The modem page is not reached on a desktop without dial-up; shown anyway, it offers the
	// direct connection and goes on to the proxy page.
	assumeFalse("dial-up", Desktop.getDesktop().supports(6));
	assertTrue(frame.util.getWidget("connect-server") instanceof ChoiceWidget);
	assertTrue(frame.util.getWidget("modem-idle-timeout") instanceof SpinBoxWidget);
	frame.util.gotoPage("modem");
	assertEquals("modem", page());
	assertEquals("<none>", frame.util.getText("connect-server"));
	click("modem-config");
	assertEquals("proxy", page());
	assertEquals("modem", saved("marimba.options.connect-type"));

	frame.util.gotoPage("modem-warning");
	click("modem-warning-config");
	assertEquals("proxy", page());
	// back from the proxy page to the modem page it came from
	click("proxy-back");
	assertEquals("modem", page());
    }

    String page() {
	return frame.util.currentPage("main");
    }

    /** The value as saved in the properties file. */
    String saved(String key) {
	Props p = new Props(null, "saved", file.getPath());
	p.load();
	return p.getProperty(key);
    }

    /** A mouse press and release on the widget, as PlayerPanel hands them over. */
    void click(String name) {
	Widget w = frame.util.getWidget(name);
	w.handleEvent(new Event(w, 0, Event.MOUSE_DOWN, 1, 1, 0, 0));
	w.handleEvent(new Event(w, 0, Event.MOUSE_UP, 1, 1, 0, 0));
    }
}
