/*
 * A setup and control window for a local transmitter. The constructor stacks the system, user and
 * transmitter property files and shows the GUI. handleEvent then leads through pages: root,
 * create, host, password, putback, launch, concurrency and cache. Each shown page fills its fields
 * from saved properties, and each apply button validates, saves and moves to the next page. The
 * root page must come first, because the host page builds tprops under root and later pages use
 * tprops. Launching runs on its own thread, and a further thread waits for the transmitter to exit
 * and updates the status and task icon.
 */
package marimba.transmitter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Window;
import java.io.File;
import marimba.net.AddressCache;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import marimba.desktop.Desktop;
import marimba.desktop.TaskIconHandler;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.protocol.Password;
import marimba.util.Environment;
import marimba.util.Props;

class TransmitterAdminFrame
    extends PlayerFrame
    implements WidgetConstants, Runnable, TaskIconHandler
{
    /**
     * Static and replaced three times in the constructor, each new Props built over the one
     * before; the root setting is saved through it.
     */
    static Props props;
    /**
     * Canonical transmitter directory chosen on the root page; the create, host and launch steps
     * depend on it, and launchAdmin refuses to run while it is null.
     */
    String root;
    /**
     * Properties file inside root, created when the host page is shown; it is null before that, so
     * later pages need the host page first.
     */
    Props tprops;
    Admin admin; // starts and stops the transmitter

    TransmitterAdminFrame() {
	//
	// set up the properties
	//
	String home = System.getProperty("user.home");
	// A failed mkdirs is only reported, so the later loads and saves under this directory may then
	// fail.
	String dbdir = home + File.separatorChar + ".marimba";
	File db = new File(dbdir);
	if (!db.exists()) {
	    System.err.println("Creating: " + dbdir);
	    if (!db.mkdirs()) {
		System.err.println("failed to create: " + dbdir);
	    }
	}
	
	// If marimba.dir is unset, string concatenation makes these paths start with the text null.
	String marimba_dir = System.getProperty("marimba.dir");
	String admin_dir = marimba_dir+File.separatorChar+"lib"+File.separatorChar+"admin";
	String sys_props_file = admin_dir+File.separatorChar+"properties.txt";
	
	props = new Props(System.getProperties(), "Transmitter Properties", sys_props_file);
	// Only the system file is required; without it the program exits with status 1, while the two
	// user files below may be absent.
	if (!props.load()) {
	    System.err.println("Failed to load properties: "+sys_props_file);
	    System.exit(1);
	}
	
	String user_props_file = dbdir + File.separatorChar + "properties.txt";
	props = new Props(props, "User Properties", user_props_file);
	props.load(); // ok if no user props
	
	String transmitter_props_file = dbdir + File.separatorChar + "transmitter.txt";
	props = new Props(props, "Transmitter Properties", transmitter_props_file);
	props.load(); // ok if no transmitter props
	
	// Later System.getProperty calls, such as the doc root lookup for help, read this final set.
	System.setProperties(props);

	//
	// Create & show the display
	//
	util.setPresentation(admin_dir+File.separatorChar+"admin.gui");
	Dimension mysize = size();
	Dimension ssize = getToolkit().getScreenSize();
	// Centers the window: a 400x300 frame on a 1024x768 screen moves to (312, 234).
	move((ssize.width-mysize.width)/2, (ssize.height-mysize.height)/2);
	showUI();
	player.requestFocus();
	player.postEvent(new Event(player, Event.GOT_FOCUS, null));
    }

    /**
     * Shows msg in the error field, schedules it to be cleared and plays a beep.
     */
    void error(String msg) {
	util.setText("error-field", msg);
	util.clearText("error-field", 5000);
	((Widget)util.getPresentation()).play("beep.au");
    }

    /**
     * Widget events are dispatched by widget name; handled actions return true, while unknown
     * names and unhandled page events fall through to the window-destroy check and the superclass.
     */
    public boolean handleEvent(Event ev) {
	if (ev.target instanceof Widget) {
	    Widget w = (Widget) ev.target;
	    String name = w.getName();
	    switch (ev.id) {
	    case Event.ACTION_EVENT:
		if ("apply-root".equals(name)) {
		    root = util.getText("root-field").trim();
		    if (root.equals("")) {
			error("Please specify a directory.");
			return true;
		    }
		    // Convert directory name to canonical form
		    root = Putback.makeCanonical(root);
		    util.setText("root-field", root);
		    // Kept in props so the root page can show it when next displayed.
		    props.setProperty("marimba.transmitter.root", root);
		    // A missing directory goes to the create page without saving; the save happens only
		    // after apply-create has made it.
		    if (!(new File(root)).exists()) {
			util.gotoPage("create");
		    } else if (!props.save()) {
			error("Can't save properties: "+root);
			return true;
		    } else {
			util.gotoPage("host");
		    }
		} else if ("apply-create".equals(name)) {
		    // mkdirs also returns false when the directory already exists, which is reported as a
		    // failure here.
		    if (!(new File(root)).mkdirs()) {
			error("Failed to create: "+root);
			return true;
		    } else if (!props.save()) {
			error("Can't save properties: "+root);
			return true;
		    } else {
			util.gotoPage("host");
		    }
		} else if ("browse-root".equals(name)) {
		} else if ("apply-host".equals(name)) {
		    String host = util.getText("host-field").trim();
		    if (host.equals("")) {
			error("Please specify a host name.");
			return true;
		    }
		    String portstr = util.getText("port-field").trim();
		    if (portstr.equals("")) {
			portstr = "80";
		    }
		    try {
			// Parsed only to validate; the string itself is saved, so values such as 99999 or -1
			// pass.
			Integer.parseInt(portstr);
			// Any name other than localhost, in any case, must resolve to the address getLocalHost
			// returns, so only this machine can be configured.
			if (!host.equalsIgnoreCase("localhost")) {
			    AddressCache.fixup(host);
			    if (!InetAddress.getByName(host).equals(InetAddress.getLocalHost())) {
				error("Transmitter host must be local: "+host);
				return true;
			    }
			}
			tprops.setProperty("server.host", host);
			tprops.setProperty("server.port", portstr);
			if (!tprops.save()) {
			    error("Can't save properties: "+root);
			    return true;
			} else {
			    util.gotoPage("password");
			}
		    } catch (UnknownHostException ex) {
			error("Unknown host: "+host);
		    } catch (NumberFormatException ex) {
			error("Invalid port number: "+portstr);
		    }
		} else if ("apply-password".equals(name)) {
		    String pw = util.getText("password-field");
		    // Stored encoded; the password page decodes it when shown.
		    tprops.setProperty("server.password", Password.encode(pw));
		    try {
			// false makes checkHosts resolve every line and store name/address pairs; one
			// unresolvable name aborts the save.
			String trustedhosts = checkHosts(util.getText("trusted-hosts"), false);
			tprops.setProperty("server.trustedhosts", trustedhosts);
			if (!tprops.save()) {
			    error("Can't save properties: "+root);
			    return true;
			} else {
			    util.gotoPage("putback");
			}
		    } catch (UnknownHostException ex) {
			error("Unknown host: "+ex.getMessage());
		    }
		} else if ("apply-putback".equals(name)) {
		    tprops.setProperty("server.smtphost", util.getText("putback-smtphost").trim());
		    tprops.setProperty("server.putback.mailto", util.getText("putback-email").trim());
		    if (!tprops.save()) {
			error("Can't save properties: "+root);
			return true;
		    } else {
			util.gotoPage("launch");
		    }
		    break;
                } else if ("apply-launch".equals(name)) {
		    launchAdmin();
		} else if ("apply-concurrency".equals(name)) {
		    String np = util.getText("processes-field").trim();
		    String nt = util.getText("threads-field").trim();
		    String nmt = util.getText("maxthreads-field").trim();
		    try {
			// All three must parse before any is stored, so one bad field saves none of them.
			Integer.parseInt(np);
			Integer.parseInt(nt);
			Integer.parseInt(nmt);
		    } catch (NumberFormatException ex) {
			error("Invalid value");
			return true;
		    }
		    tprops.setProperty("server.processes", np);
		    tprops.setProperty("server.threads", nt);
		    tprops.setProperty("server.maxthreads", nmt);
		    if (!tprops.save()) {
			error("Can't save properties: "+root);
			return true;
		    } else {
			util.gotoPage("cache");
		    }
		} else if ("apply-cache".equals(name)) {
                    // memdisk is set in tprops before the disk value is checked, but nothing
                    // reaches the file unless both parse.
                    String memstr = util.getText("cache-field").trim();
                    try {
                        Integer.parseInt(memstr);
                    } catch (NumberFormatException ex) {
                        error("Invalid value: "+memstr);
                        return true;
                    }
                    tprops.setProperty("server.memdisk", memstr);

                    String str = util.getText("disk-cache-field").trim();
                    try {
                        Integer.parseInt(str);
                    } catch (NumberFormatException ex) {
                        error("Invalid value: "+str);
                        return true;
                    }
		    // TransmitterFileCollector reads server.cachesize as a size in megabytes.
		    tprops.setProperty("server.cachesize", str);
                    if (!tprops.save()) {
                        error("Can't save properties: "+root);
                        return true;
                    } else {
                        util.gotoPage("launch");
                    }
		} else if ("help".equals(name)) {
		    String docroot = System.getProperty("marimba.transmitter.doc");
		    if (docroot.startsWith("local:")) {
			String path = docroot.substring("local:".length());
			File f = new File(path);
			docroot = "file://" + f.getAbsolutePath().replace(':', '|').replace(File.separatorChar, '/');
		    }
		    Environment.showURL(docroot+"#"+util.currentPage("main"));
		} else if ("cancel".equals(name)) {
		    // admin stays null until a launch has created it.
		    if (admin != null) {
			admin.killTransmittersNicely();
		    }
		    exitUI();
		    System.exit(0);
                } else if ("stop/start".equals(name)) {
                    // The button label picks the action; setTransStatus later re-enables the
                    // button and relabels it Stop or Start.
                    if (w.getText().equals("Stop")) {
                        admin.stopTransmitter();
                    } else {
                        util.getWidget("stop/start").disable();
                        launchAdmin();
                    }
		} else {
		    break;
		}
		return true;
	    // Clears any old error, then refills the shown page's fields from saved properties.
	    case PAGE_SHOWN:
		util.setText("error-field", "");
		if (name.equals("root")) {
		    util.setText("root-field", props.getProperty("marimba.transmitter.root"));
		    return true;
		} else if (name.equals("create")) {
		    util.setText("create-field", root);
		    return true;
		} else if (name.equals("host")) {
		    // Rebuilt from root's properties.txt on each visit, so unsaved changes held in the old
		    // tprops are dropped.
		    tprops = new Props(props, "Transmitter Properties", root+File.separatorChar+"properties.txt");
		    tprops.load();
		    util.setText("host-field", tprops.getProperty("server.host"));
		    util.setText("port-field", tprops.getProperty("server.port", "80"));
		    return true;
		} else if (name.equals("password")) {
		    String val;
		    util.setText("password-field", Password.decode(tprops.getProperty("server.password")));
		    val = tprops.getProperty("server.trustedhosts");
		    // With no saved list the default is localhost; otherwise the stored name/address lines
		    // are cut to names, and if a bare name fails to resolve the stored text is shown
		    // unchanged.
		    if (val == null) {
		        val = "localhost";
		    } else {
		        try {
                            val = checkHosts(val, true);
                        } catch (UnknownHostException ex) {
                        }
                    }
		    util.setText("trusted-hosts", val);
		    return true;
		} else if (name.equals("putback")) {
		    util.setText("putback-email", tprops.getProperty("server.putback.mailto", "channel-listing@transmitter.example"));
		    util.setText("putback-smtphost", tprops.getProperty("server.smtphost", "localhost"));
		    return true;
		} else if (name.equals("launch")) {
		    util.setText("launch-root-field", root);
		    util.setText("launch-host-field", tprops.getProperty("server.host")+":"+tprops.getProperty("server.port"));
		    return true;
		} else if (name.equals("concurrency")) {
		    util.setValue("processes-field", tprops.getProperty("server.processes", "1"));
		    util.setValue("threads-field", tprops.getProperty("server.threads", "8"));
		    util.setValue("maxthreads-field", tprops.getProperty("server.maxthreads", "32"));
		    return true;
		} else if (name.equals("cache")) {
		    util.setValue("cache-field", tprops.getProperty("server.memdisk", "4"));
		    util.setValue("disk-cache-field", tprops.getProperty("server.cachesize", "32"));
		    return true;
		}
		break;
	    }
	}
	// Runs for every target: closing the window hides it where Desktop.supports(2) is true,
	// otherwise the program exits.
	switch (ev.id) {
	case Event.WINDOW_DESTROY:
	    hideUI();
	    break;
	}
	return super.handleEvent(ev);
    }

    public void iconNotify(int messageId) {
	Desktop d = Desktop.getDesktop();
	// A visible window that is not iconic is hidden; otherwise it is shown and raised through the
	// desktop.
	if (isVisible() && !d.isIconic("Transmitter")) {
	    hide();
	} else {
	    show();
	    d.showWindow("Transmitter");
	    repaint();
	}
    }

    private void hideUI() {
	if (Desktop.getDesktop().supports(2)) {
	    hide();
	} else {
	    System.exit(0);
	}
    }

    private void exitUI() {
	Desktop d = Desktop.getDesktop();
	if (d.supports(2)) {
	    // The same icon id that showStatus adds and changes.
	    d.deleteTaskIcon(5283);
	}
    }

    private void showUI() {
	showStatus(false, true);
	show();
    }

    /**
     * running selects the running icon; when stopped, first adds the icon with this frame as its
     * handler, and later calls only change it.
     */
    private void showStatus(boolean running, boolean first) {
	Desktop d = Desktop.getDesktop();

	if (d.supports(2)) {
	    String admin_dir = System.getProperty("marimba.dir")+File.separator+
		"lib"+File.separator+"admin"+File.separator;
	    if (running) {
		d.changeTaskIcon(5283, admin_dir+"running.ico",
				 "Marimba Transmitter (running)");
	    } else {
		if (first) {
		    d.addTaskIcon(5283, admin_dir+"stopped.ico", 
				  "Marimba Transmitter", this);
		} else {
		    d.changeTaskIcon(5283, admin_dir+"stopped.ico", 
				     "Marimba Transmitter");
		}
	    }
	}
    }

    /**
     * Check a newline-separated list of host names
     * Stored value has hostname/address pairs
     * Display value has host names only
     */
   
    private String checkHosts(String hosts, boolean fromdata)
        throws UnknownHostException
    {
        // Each line is handled alone: with fromdata true, a line holding a slash keeps only the
        // text before it, and every other line is resolved and replaced by its host name, plus
        // /address when fromdata is false. StringTokenizer skips empty lines, and one unresolvable
        // name throws out of the whole call.
        String checked = "";
        StringTokenizer e = new StringTokenizer(hosts, "\n");
        while (e.hasMoreElements()) {
            String s = e.nextToken();
            int i = s.indexOf("/");
            if (i != -1 && fromdata) {
                if (checked != "") {
                    checked += "\n";
                }
                checked += s.substring(0, i);
            } else {
                AddressCache.fixup(s);
                InetAddress addr = InetAddress.getByName(s);
                if (checked != "") {
                    checked += "\n";
                }
                checked += addr.getHostName();
                if (!fromdata) {
                    checked += "/"+addr.getHostAddress();
                }
            }
        }
        return checked;
    }

    public void launchAdmin() {
	if (root == null) {
	    System.out.println ("Error: null root!");
	    return;
	}
	util.gotoPage("status-page");
	util.setValue("transStatus", "Launching ...");
        // setTransStatus re-enables only stop/start.
        util.getWidget("apply-launch").disable();
        util.getWidget("stop/start").disable();
	(new LaunchAdminThread(this)).start();
    }
    
    /**
     * Runs on the launch thread. The first launch creates an Admin and starts its listener,
     * dropping the Admin if that fails; later launches reuse it and stop the running transmitter
     * first. On success the status shows running and a new thread runs this frame's run method to
     * wait for exit; any error shows as stopped with a beep.
     */
    public void launchAdminMain() {
	String errMesg = null;
	if (admin == null) {
	    admin = new Admin(root);
	    if ((errMesg = admin.startListener()) != null) {
		admin = null;
	    }
	} else {
            admin.stopTransmitter();
        }
	if (errMesg == null) {
	    if ((errMesg = admin.startTransmitter()) == null) {
		setTransStatus(Admin.RUNNING, 0, errMesg);
		(new Thread(this)).start();
	    }
	}
	if (errMesg != null) {
	    setTransStatus(Admin.STOPPED, 0, errMesg);
	    ((Widget)util.getPresentation()).play("beep.au");
	}
    }

    //
    // Launching
    // status: 0 = stopped, 1 = running, 2 = exited
    //
    void setTransStatus(int status, int code, String message) {
	String status_msg = null;
	String status_tip = null;
	Color color = null;

	switch (status) {
	case Admin.EXITED:
	    // Codes 0 and 10 are shown as a plain stop; any other code, e.g. 3, shows Exited 3.
	    if (code != 0 && code != 10) {
		status_msg = "Exited " + code;
		color = Color.black;
		showStatus(false, false);
		break;
	    }
	    // fall through
	case Admin.STOPPED:
	    status_msg = "stopped";
	    color = Color.black;
	    showStatus(false, false);
	    break;
	case Admin.RUNNING:
	    status_msg = "running";
	    color = Color.red;
	    showStatus(true, false);
	    break;
	// An unknown status leaves color null and does not touch the task icon.
	default:
	    status_msg = "Unknown status: " + status;
	    break;
	}

	Widget w = util.getWidget("transStatus");
	w.setForeground(color);
	// status_tip is never assigned in this method, so the tip is always cleared.
	w.tip = status_tip;

        // A non-null message, such as a launch error, replaces the status word.
        util.setValue("transStatus", (message == null ? status_msg : message));
        util.getWidget("stop/start").setText((status == Admin.RUNNING ? "Stop" : "Start"));
        util.getWidget("stop/start").enable();
    }

    public void run() {
	try {
	    // Blocks until the transmitter exits, then reports its exit code; an interrupt leaves the
	    // status as it was.
	    int exitValue = admin.waitOnTransmitter();
	    setTransStatus(Admin.EXITED, exitValue, null);
	} catch(InterruptedException e) {
	}
    }


    public static void main(String argv[]) {
	// The constructor does all setup and shows the window.
	new TransmitterAdminFrame();
    }
}
