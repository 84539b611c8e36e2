/*
 * Ties the tuner frame to the native desktop through the Desktop singleton. When supports(2)
 * holds, startUI adds task icon 5282, which animation changes and stopUI deletes, and clicks on
 * the icon toggle the frame; otherwise the frame is simply shown. One forked thread animates the
 * icon and stays parked in getAnimate while animation is off. Static helpers move dial-up options
 * between the option widgets, props and desktop, and add or remove channel shortcuts with an icon,
 * converting it when needed.
 */
package marimba.tuner;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.desktop.BMP;
import marimba.desktop.Desktop;
import marimba.desktop.TaskIconHandler;
import marimba.gui.ChoiceWidget;
import marimba.gui.ImageCache;
import marimba.gui.PlayerUtil;
import marimba.gui.SpinBoxWidget;
import marimba.gui.ValueWidget;
import marimba.gui.Widget;
import marimba.io.FastOutputStream;
import marimba.util.Props;
import marimba.util.ThreadUtil;

class TunerDesktop implements Runnable, TaskIconHandler {
    
    final static   boolean    debug    = false;
    /**
     * Created only by startUI when supports(2) holds; while it is null, setAnimation does nothing.
     */
    static         TunerDesktop           tunerDesktop  = null;
    static         Frame      tunerFrame    = null;
    /**
     * Forked on the first setAnimation(true) and then reused, parked while animation is off; only
     * stopUI stops and clears it.
     */
    static         Thread     iconAnimation = null;
    static         String     iconDir = null;

    int           current       = 1;
    boolean       animate  = false;
    
    
    
    /* Swinging method for animating the tuner icon */
         
    public void run() {
	Desktop desktop = Desktop.getDesktop();
        // Each pass shows T<current>.ico and waits 500 ms; after T6 the index wraps to 1, so one
        // full cycle takes about 3 seconds.
        while (getAnimate()) {
	    desktop.changeTaskIcon(5282,
				   iconDir+"T"+current+".ico",
				   "Marimba Tuner (updating)");

	    current++;
	    if (current > 6) {
		current = 1;
	    }
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException ie) {
	    }
	}
    }

    /**
     * Only a change from false to true notifies, waking the animator blocked in getAnimate;
     * turning animation off just lets the next check block.
     */
    synchronized void setAnimate(boolean b) {
	if (animate != b) {
	    animate = b;
	    if (animate) {
		notify();
	    }
	}
    }

    synchronized boolean getAnimate() {
	while (! animate) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		return false;
	    }
	}
	return animate;
    }

    public static void setAnimation(boolean b) {
	if (tunerDesktop != null) {
	    if (b) {
	    
		if (iconAnimation == null) {
		    iconAnimation = ThreadUtil.forkSystem("Icon Animator", tunerDesktop);
		}
		tunerDesktop.setAnimate(true);

	    } else {
		
		// Stopping restores the T1 icon and the plain tooltip, but only once an animator has been
		// forked.
		if (iconAnimation != null) {
		    Desktop desktop = Desktop.getDesktop();
		    tunerDesktop.setAnimate(false);
		    desktop.changeTaskIcon(5282,
					   iconDir+"T1.ico",
					   "Marimba Tuner");
		}
	    }
	}
    }

    public static void showTuner() {
	Desktop desktop = Desktop.getDesktop();
	if (tunerFrame != null) {
	    tunerFrame.show();
	    desktop.showWindow(tunerFrame.getTitle());
	    tunerFrame.requestFocus();
        }
    }

    /**
     * The button value is ignored: a visible, non-iconic frame is hidden, and anything else is
     * shown and repainted, so each click toggles the window.
     */
    public void iconNotify(int buttons) {
	if (tunerFrame != null) {
	    Desktop desktop = Desktop.getDesktop();
	    if (tunerFrame.isVisible() &&
		(! desktop.isIconic(tunerFrame.getTitle()))) {
		tunerFrame.hide();
	    } else {
		showTuner();
		tunerFrame.repaint();
	    }
	}
    }

    static void startUI(Frame tuner) {
	Desktop desktop = Desktop.getDesktop();
	tunerFrame = tuner;
	// With icon support the frame is reached through the icon rather than shown here; iconDir ends
	// with a separator, so icon file names append directly.
	if (desktop.supports(2)) {
	    iconDir = System.getProperty("marimba.dir")+File.separator+"lib"+File.separator+"tuner"+File.separator+"dish"+File.separator;
	    tunerDesktop = new TunerDesktop();
	    desktop.addTaskIcon(5282,
				iconDir+"T1.ico",
				"Marimba Tuner",
				tunerDesktop);
	} else {
	    showTuner();
	}
    }
    
    static void initNetworkInfo(Props props) {
	// Set up the dialup connector
	String connectType = props.getProperty("marimba.options.connect-type", "direct");
	String connectServer = props.getProperty("marimba.options.connect-server", "<none>");
	Desktop desktop = Desktop.getDesktop();
	if (desktop.supports(6)) {
	    if ("modem".equals(connectType)) {
		desktop.setDialupServer(connectServer);
	    }
	}
    }

    static void showUI() {
	Desktop desktop = Desktop.getDesktop();
	if (! desktop.supports(2)) {
	    showTuner();
	}
    }
    
    /**
     * Hides the frame and returns false when icon support exists; otherwise returns true without
     * touching the frame.
     */
    static boolean hideUI() {
	Desktop desktop = Desktop.getDesktop();
	if (desktop.supports(2)) {
	    tunerFrame.hide();
	    return false;
	}
	return true;
    }

    static void stopUI() {
	Desktop desktop = Desktop.getDesktop();
	if (desktop.supports(2)) {
	    desktop.deleteTaskIcon(5282);
	    if (iconAnimation != null) {
		iconAnimation.stop();
		iconAnimation = null;
	    }
	}
	desktop.dispose();
    }

    /**
     * Returns false only when supports(6) holds but no dial-up servers are listed. A null
     * connectServer falls back to the first listed server, and that server also supplies the user
     * and password shown.
     */
    static boolean setupModemGroup(PlayerUtil util, String connectServer, boolean direct) {
	boolean ok = true;
	Widget w = util.getWidget("modem-group");
	Desktop desktop = Desktop.getDesktop();
	if (desktop.supports(6)) {
	    Widget c = util.getWidget("connect-server");
	    String[] servers = desktop.getDialupServers();
	    if (servers != null) {
                try {
                    ((ChoiceWidget) c).setChoices(servers);
                }
                catch (ClassCastException cce) {
                    // not a choice widget, keep it as a plain text field
                }
		c.setText((connectServer == null) ? servers[0] : connectServer);
		connectServer = (connectServer == null) ? servers[0] : connectServer;
		c.enable();
	    } else {
		util.setText("modem-error-text", "no dialup servers found");
		c.disable();
		ok = false;
	    }
	}
	if (direct) {
	    w.hide();
	} else {
	    String user = desktop.getDialupUser(connectServer);      
	    util.setText("modem-user-field", (user != null) ? user : "");
	    String pass = desktop.getDialupPassword(connectServer);
	    util.setText("modem-password-field", (pass != null) ? pass : "");
	    w.show();
	}
	return ok;
    }

    /**
     * Maps verifyServerConfig codes: 0 sets the server and returns 1; 1 or 2 set it but report
     * missing credentials and return -1; any other code clears the server and returns 0.
     */
    private static int setDialupServer(PlayerUtil util, String server) {
	int result = 0;
	Desktop desktop = Desktop.getDesktop();
	switch (desktop.verifyServerConfig(server)) {
	case 0:
	    util.setText("modem-error-text", "");
	    desktop.setDialupServer(server);
	    result = 1;
	    break;
	case 1:
	case 2:
	    desktop.setDialupServer(server);
	    util.setText("modem-error-text", server+" doesn't have a user/password");
	    result = -1;
	    break;
	default:
	    util.setText("modem-error-text", server+" is invalid");
	    desktop.setDialupServer(null);
	    result = 0;
	    break;
	}
	return result;
    }
				 
    static void setupUserInfo(PlayerUtil util) {
	String server = util.getText("connect-server");
	Desktop desktop = Desktop.getDesktop();
	String user = desktop.getDialupUser(server);      
	util.setText("modem-user-field", (user != null) ? user : "");
	String pass = desktop.getDialupPassword(server);
	util.setText("modem-password-field", (pass != null) ? pass : "");
    }
    
    /**
     * Returns false when the connect-server widget is missing; otherwise returns the
     * setupModemGroup result or true, and a stored modem type without dial-up support is shown as
     * "direct".
     */
    static boolean resetModemOptions(PlayerUtil util, Props props, Widget connect) {
	Desktop desktop = Desktop.getDesktop();
        String connectType = props.getProperty("marimba.options.connect-type", "direct");
        String connectServer = props.getProperty("marimba.options.connect-server", "<none>");
        Widget w = util.getWidget("connect-server");
	util.setText("modem-error-text", "");
        if (w == null)
	    return false;
	if (connect != null) {
            connect.setText(connectType);
	}

	Widget modemGroup = util.getWidget("modem-group");
	if ("direct".equals(connectType)) {
            w.setText("<none>");
            modemGroup.hide();
	} else if (desktop.supports(6)) {
            modemGroup.show();
	    boolean direct = "direct".equals(connectType);
	    boolean ok = setupModemGroup(util, connectServer, direct);
	    // The stored milliseconds become whole minutes on the spin box: 60000 gives 1, 90000 also
	    // gives 1, and an unparsable value falls back to 60000.
	    String idle = props.getProperty("marimba.options.modem-idle-timeout", "60000");
	    int idleTimeout = 60000;
	    try {
		idleTimeout = Integer.parseInt(idle);
	    } catch (NumberFormatException nfe) {
	    }
	    ((SpinBoxWidget)util.getWidget("modem-idle-timeout")).setValue(idleTimeout/(60*1000));
	    return ok;
	} else {
	    if (connect != null) {
		connect.setText("direct");
	    }
	    modemGroup.hide();
	}
	return true;
    }

    
    /**
     * Returns 1 unless the type is "modem" and supports(6) holds, in which case it returns the
     * setDialupServer code. Spin-box minutes become milliseconds, e.g. 5 gives 300000; other types
     * store the default 60000. Timeout, server and type are saved for every type.
     */
    static int applyModemOptions(PlayerUtil util, Props props, String connectType) {
	Desktop desktop = Desktop.getDesktop();
	int result = 1;
	String server = util.getText("connect-server");
	int timeout = 60*1000;
	if ("direct".equals(connectType)) {
	    desktop.setDialupServer(null);
	} else if ("modem".equals(connectType)) {
	    if (desktop.supports(6)) {
		result = setDialupServer(util, server);
	    }
	    Widget t = util.getWidget("modem-idle-timeout");
	    if (t != null) {
		timeout = ((ValueWidget) t).getIntegerValue() * (60*1000);
		desktop.setIdleTimeout(timeout);
	    }
	}
	props.setProperty("marimba.options.modem-idle-timeout", String.valueOf(timeout));
	props.setProperty("marimba.options.connect-server", server);
	props.setProperty("marimba.options.connect-type", connectType);
	props.save();
	return result;
    }
    
    static boolean applyModemConfig(PlayerUtil util) {
	Desktop desktop = Desktop.getDesktop();
	String user = util.getText("modem-user-field");
	String passw = util.getText("modem-password-field");
	boolean ok = true;
	// Credentials are configured only when both fields are non-empty; otherwise true is returned
	// without touching the desktop.
	if (user.length() != 0 && passw.length() != 0) {
	    ok = desktop.configureUser(user, passw);
	}
	return ok;
    }
    
    static boolean addChannel(ChannelEntry ce) {
	return addChannel(ce, 1);
    }
    
    /**
     * Writes _icon.bmp into the channel's data directory and returns that path only when img2bmp
     * reports success; the stream is closed either way, and URL or I/O errors yield null.
     */
    private static String convertToBMP(URL u, ChannelEntry ch) {
	try {
	    String name = ch.getDataDirectory()+File.separator+"_icon.bmp";
	    OutputStream out = new FastOutputStream(name);
	    boolean result;
	    try {
		result = BMP.img2bmp(ImageCache.get(u), out);
		out.flush();
	    } finally {
		out.close();
	    }
	    if (result) {
		return name;
	    } else {
		return null;
	    }
	} catch (MalformedURLException e) {
	    return null;
	} catch (IOException ioe) {
	    return null;
	}
    }
	
    // dtype 1 adds a start menu entry, 0 a desktop shortcut
    static boolean addChannel(ChannelEntry ce, int dtype) {
	Desktop desktop = Desktop.getDesktop();
	// dtype 1 falls through to the shared checks unless startMenuOption is "false", in which case
	// it returns true without adding anything; any other dtype returns false.
	switch (dtype) {
	case 1:
	    if ("false".equals(Tuner.tuner.props.getProperty("marimba.options.startMenuOption"))) {
		return true;
	    }
	case 0:
	    break;
	default:
	    return false;
	}
	if (!desktop.supports(dtype)) {
	    return false;
	}
	// An "<os>.icon" parameter is used as a channel file as it stands. Only when that parameter is
	// absent is the generic "icon" converted to BMP, resolved against the channel base. A named OS
	// icon whose file is missing leaves iconFile null.
	String iconName = ce.param.getProperty(Desktop.getOSString().toLowerCase()+".icon");
	String iconFile = null;
	if (iconName != null) {
	    File i = ce.channel.getChannelFile(iconName);
	    if (i != null) {
		iconFile = i.getPath();
	    }
	}
	if (iconName == null) {
	    iconName = ce.param.getProperty("icon");
	    if (iconName != null) {
		File i = ce.channel.getChannelFile(iconName);
		if (i != null) {
		    try {
			iconFile = convertToBMP(new URL(ce.base, iconName), ce);
		    } catch (MalformedURLException e) {
		    }
		}
	    }
	}
	String app = System.getProperty("tuner.program");
	// Host "h", port 80 and dir "news" give " -start h:80 news", leading space included.
	String options = " -start "+ce.server.host+":"+ce.server.port+" "+ce.dir;
	switch (dtype) {
	case 1:
	    return desktop.addMenuShortcut(app,
					   "Channels"+File.separator+ce.server.host,
					   ce.name,
					   options,
					   iconFile);
	case 0:
	    return desktop.addShortcut(app,
				       ce.name,
				       options,
				       iconFile);
	}
	return false;
    }
    
    /**
     * Deletes only the Channels/<host> menu entry that addChannel makes with dtype 1; desktop
     * shortcuts are left in place.
     */
    static boolean removeChannel(ChannelEntry ce) {
	Desktop desktop = Desktop.getDesktop();
	if (! desktop.supports(1)) {
	    return false;
	}
	return desktop.removeMenuShortcut("Channels"+File.separator+ce.server.host,
					  ce.name);
    }
    
    static boolean clearChannels() {
	Desktop desktop = Desktop.getDesktop();
	if (! desktop.supports(1)) {
	    return false;
	}
	return desktop.clearMenuShortcuts("Channels");
    }
}
