package marimba.desktop;

import java.awt.Frame;
import java.net.URL;

import marimba.util.Environment;

/**
 * The program's bridge to the operating system, reached through the single
 * instance getDesktop() returns. On this platform there is no task bar, Start
 * menu, service registry or dial-up networking: supports(n) is false for every
 * feature, the methods of those features do nothing and report failure, and
 * callers take their own fallbacks. Features: 0 desktop shortcuts, 1 Start-menu
 * shortcuts, 2 task-bar icons, 4 services, 6 dial-up.
 */
public class Desktop {
    private static Desktop desktop = create();

    protected Desktop() {
    }

    /**
     * The subclass the system property marimba.desktop names, such as a stand-in for a shell
     * this platform lacks, or else the plain Desktop.
     */
    private static Desktop create() {
	String name = System.getProperty("marimba.desktop");
	if (name != null) {
	    try {
		return (Desktop) Class.forName(name).newInstance();
	    } catch (Exception e) {
		System.err.println("marimba.desktop: " + e);
	    }
	}
	return new Desktop();
    }

    /**
     * The operating system's name: "Windows" on any Windows, else the JDK's
     * os.name.
     */
    public static String getOSString() {
	String os = System.getProperty("os.name");
	return os.startsWith("Windows") ? "Windows" : os;
    }

    /**
     * The one Desktop; never null.
     */
    public static Desktop getDesktop() {
	return desktop;
    }

    /**
     * Makes sure the network is up, through server or the configured one
     * when server is null. Returns false if it can't be brought up. Here the
     * network is always up.
     */
    public boolean EnableNetwork(String server) {
	return true;
    }

    /**
     * Ends a use of the network begun with EnableNetwork.
     */
    public void DisableNetwork() {
    }

    /**
     * Whether the platform has the numbered feature; none here.
     */
    public boolean supports(int feature) {
	return false;
    }

    public boolean addTaskIcon(int id, String icon, String tip, TaskIconHandler handler) {
	return false;
    }

    public boolean changeTaskIcon(int id, String icon, String tip) {
	return false;
    }

    public boolean deleteTaskIcon(int id) {
	return false;
    }

    /**
     * Restores and raises the frames with this title.
     */
    public void showWindow(String title) {
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++) {
	    if (title.equals(frames[i].getTitle())) {
		frames[i].setState(Frame.NORMAL);
		frames[i].toFront();
	    }
	}
    }

    /**
     * Whether a frame with this title is minimised.
     */
    public boolean isIconic(String title) {
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++) {
	    if (title.equals(frames[i].getTitle()) && frames[i].getState() == Frame.ICONIFIED) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Releases what the platform holds for the program; nothing here.
     */
    public void dispose() {
    }

    /**
     * Claims a single-instance service; never here, so callers use their own means.
     */
    public boolean registerService(String service, String channel, ServiceHandler handler) {
	return false;
    }

    public boolean sendToService(String service, String channel, String message) {
	return false;
    }

    public void unRegisterService(String service) {
    }

    public void showURL(URL url) {
	showURL(url.toExternalForm());
    }

    /**
     * Opens the URL in the user's browser, once a DesktopSecurity manager allows it.
     */
    public void showURL(String url) {
	SecurityManager sm = System.getSecurityManager();
	if (sm instanceof DesktopSecurity) {
	    ((DesktopSecurity) sm).checkURL(url);
	}
	Environment.showURL(url);
    }

    public boolean addMenuShortcut(String program, String folder, String name, String args, String icon) {
	return false;
    }

    public boolean addShortcut(String program, String name, String args, String icon) {
	return false;
    }

    public boolean removeMenuShortcut(String folder, String name) {
	return false;
    }

    public boolean clearMenuShortcuts(String folder) {
	return false;
    }

    /**
     * The dial-up entries, or null when there are none.
     */
    public String[] getDialupServers() {
	return null;
    }

    /**
     * Selects a dial-up entry; null means a direct connection.
     */
    public void setDialupServer(String server) {
    }

    public String getDialupUser(String server) {
	return null;
    }

    public String getDialupPassword(String server) {
	return null;
    }

    /**
     * 0 if the entry is usable, 1 or 2 if it lacks a user or password, anything else if it is
     * invalid: always invalid here.
     */
    public int verifyServerConfig(String server) {
	return -1;
    }

    public boolean configureUser(String user, String password) {
	return false;
    }

    public void setIdleTimeout(int millis) {
    }

    /**
     * The drive roots, or null where the platform has no drive letters.
     */
    public String[] getLogicalDrives() {
	return null;
    }

    /**
     * The drive's type, 2 for a CD-ROM; 0 (unknown) here.
     */
    public int getDriveType(String drive) {
	return 0;
    }
}
