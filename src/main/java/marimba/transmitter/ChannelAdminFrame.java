package marimba.transmitter;

import java.awt.Dimension;
import java.awt.Event;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import marimba.gui.ChoiceWidget;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.protocol.Index;
import marimba.util.Props;

/**
 * The publishing window: a list of channel directories, a settings page for the selected one
 * (name, type, transmitter, ignore patterns) and a progress page for publishing it. Publishing
 * runs in its own thread through Putback, with this frame as its observer.
 */
class ChannelAdminFrame
    extends PlayerFrame
    implements WidgetConstants, Runnable, PutbackObserver
{
    static final int ROW = 20;	// height of a channel row
    static final String types[] = {"Application", "Presentation", "Applet", "HTML"};

    Props userprops;		// user properties, with the putback proxy
    Vector entries = new Vector();
    ChannelAdminEntry current;	// the entry on the settings or progress page
    Putback putback;		// the publish under way, or null

    /**
     * Closing the window exits, so the frame keeps the JVM alive until then.
     */
    ChannelAdminFrame() {
	super(null, true);
	String home = System.getProperty("user.home");
	userprops = new Props(System.getProperties(), "User Properties",
			      home + File.separatorChar + ".marimba" + File.separatorChar + "properties.txt");
	userprops.load(); // ok if no user props

	String admin_dir = System.getProperty("marimba.dir")+File.separatorChar+"lib"+File.separatorChar+"admin";
	util.setPresentation(admin_dir+File.separatorChar+"publish.gui");
	((ChoiceWidget)util.getWidget("type-field")).setChoices(types);
	Dimension mysize = size();
	Dimension ssize = getToolkit().getScreenSize();
	move((ssize.width-mysize.width)/2, (ssize.height-mysize.height)/2);
	show();
	player.requestFocus();
	player.postEvent(new Event(player, Event.GOT_FOCUS, null));
    }

    void error(String msg) {
	util.setText("error-field", msg);
	util.clearText("error-field", 5000);
	((Widget)util.getPresentation()).play("beep.au");
    }

    ChannelAdminEntry selected() {
	for (int i = 0; i < entries.size(); i++) {
	    ChannelAdminEntry e = (ChannelAdminEntry)entries.elementAt(i);
	    if (e.isSelected()) {
		return e;
	    }
	}
	return null;
    }

    /**
     * Adds a channel directory as a row, or selects its row if it is there already.
     */
    void add(String dir) {
	dir = Putback.makeCanonical(dir);
	for (int i = 0; i < entries.size(); i++) {
	    ChannelAdminEntry e = (ChannelAdminEntry)entries.elementAt(i);
	    if (e.key().equals(dir)) {
		e.select(true);
		return;
	    }
	}
	ChannelAdminEntry e = new ChannelAdminEntry(dir);
	Widget list = util.getWidget("channel-list");
	// Rows are stacked inside the list's 2-pixel border; the type column lines up with its
	// heading.
	e.columns = new int[] {0, 278};
	e.reshape(2, 2 + entries.size() * ROW, list.width - 4, ROW);
	entries.addElement(e);
	list.add(e);
	e.select(true);
    }

    /**
     * Applies the settings page to the current entry and saves its three files. The name and
     * type are channel properties; the transmitter and ignore list go to channel.dir.
     */
    void save() {
	ChannelAdminEntry e = current;
	String host = util.getText("host-field").trim();
	String port = Putback.defaultPort;
	int i = host.indexOf(':');
	if (i >= 0) {
	    port = host.substring(i + 1).trim();
	    host = host.substring(0, i).trim();
	}
	if (host.equals("")) {
	    error("Please specify the transmitter host.");
	    return;
	}
	try {
	    Integer.parseInt(port);
	} catch (NumberFormatException ex) {
	    error("Invalid port number: "+port);
	    return;
	}
	e.chprops.setProp("name", util.getText("name-field").trim());
	e.chprops.setProp("type", util.getText("type-field"));
	e.props.setProp("host", host);
	e.props.setProp("port", port);
	e.props.setProp("ignore", util.getText("ignore-field").trim());
	// As when publishing from the command line, channel.dir is made when first needed.
	new File(e.dir, Putback.infodir).mkdirs();
	try {
	    e.save();
	} catch (IOException ex) {
	    error("Can't save properties: "+ex.getMessage());
	    return;
	}
	e.repaint();
	util.gotoPage("channels");
    }

    /**
     * Widget action events add, edit and publish rows; unknown names fall to the superclass, so
     * buttons with a page property show it.
     */
    public boolean handleEvent(Event ev) {
	if (ev.target instanceof Widget) {
	    Widget w = (Widget) ev.target;
	    String name = w.getName();
	    switch (ev.id) {
	    case Event.ACTION_EVENT:
		if ("add".equals(name)) {
		    String dir = util.getText("dir-field").trim();
		    if (dir.equals("")) {
			error("Please specify a directory.");
		    } else if (!(new File(dir)).isDirectory()) {
			error("Not a directory: "+dir);
		    } else {
			add(dir);
			util.setText("dir-field", "");
		    }
		} else if ("edit".equals(name) || "publish".equals(name)) {
		    current = selected();
		    if (current == null) {
			error("Please select a channel.");
		    } else if ("edit".equals(name)) {
			util.gotoPage("settings");
		    } else if (current.props.getProperty("host") == null ||
			       current.props.getProperty("port") == null ||
			       current.props.getProperty("ignore") == null) {
			// Putback would ask for these on the console.
			util.gotoPage("settings");
			error("Please check the settings and save them.");
		    } else {
			publish();
		    }
		} else if ("save".equals(name)) {
		    save();
		} else if ("stop".equals(name)) {
		    Putback p = putback;
		    if (p != null) {
			p.cancel();
		    }
		} else if ("exit".equals(name)) {
		    System.exit(0);
		} else {
		    break;
		}
		return true;
	    case PAGE_SHOWN:
		util.setText("error-field", "");
		if (name.equals("settings")) {
		    ChannelAdminEntry e = current;
		    util.setText("dir-label", e.dir);
		    util.setText("name-field", e.props.getProperty("name"));
		    util.setText("type-field", e.props.getProperty("type"));
		    util.setText("host-field", e.props.getProperty("host", "localhost")+":"+
				 e.props.getProperty("port", Putback.defaultPort));
		    util.setText("ignore-field", e.props.getProperty("ignore", "*~,*.bak,*.java,core"));
		    return true;
		}
		break;
	    }
	}
	return super.handleEvent(ev);
    }

    void publish() {
	util.gotoPage("progress");
	util.setText("progress-title", "Publishing "+current.props.getProperty("name"));
	util.setText("status-field", "Connecting to "+current.props.getProperty("host")+":"+
		     current.props.getProperty("port", Putback.defaultPort));
	util.setText("log-field", "");
	util.getWidget("done").disable();
	util.getWidget("stop").enable();
	new File(current.dir, Putback.infodir).mkdirs();
	(new Thread(this)).start();
    }

    /**
     * Publishes the current entry. The outcome, or the error that ended it, goes to the status
     * line and the log.
     */
    public void run() {
	ChannelAdminEntry e = current;
	String msg = "Publish failed.";
	try {
	    putback = new Putback(e.dir, e.props, e.chprops, userprops);
	    putback.setObserver(this);
	    putback.putback();
	    msg = "Published "+putback.channelName+".";
	} catch (PutbackException ex) {
	    msg = ex.getError();
	} catch (IOException ex) {
	    msg = ex.toString();
	} finally {
	    // Any other exception is printed by the thread, after the page is usable again.
	    if (putback != null) {
		putback.closeSocket();
		if (putback.canceled) {
		    msg = "Publish canceled.";
		}
	    }
	    putback = null;
	    util.setText("status-field", msg);
	    log(msg);
	    util.getWidget("stop").disable();
	    util.getWidget("done").enable();
	}
    }

    void log(String line) {
	util.setText("log-field", util.getText("log-field")+line+"\n");
    }

    /**
     * Called from the callbacks, which Putback makes all through a publish: once it is canceled,
     * the next one ends it.
     */
    void checkCanceled() {
	Putback p = putback;
	if (p != null && p.canceled) {
	    throw new PutbackException("Publish canceled.");
	}
    }

    //
    // PutbackObserver
    //
    public void notifyChecksum(String name, boolean start) {
	checkCanceled();
	util.setText("status-field", (name == null) ? "Checksums done." : "Checksum: "+name);
    }

    public void notifyEncode(String name) {
	checkCanceled();
	util.setText("status-field", "Encoding: "+name);
    }

    public void issueWarning(String warning) {
	log("Warning: "+warning);
    }

    public void delete(Index idx) {
	checkCanceled();
	log("Deleting: "+idx.path);
    }

    public void create(Index idx) {
	checkCanceled();
	log("Creating: "+idx.path);
    }

    public void update(Index newidx, Index oldidx) {
	checkCanceled();
	// Directories are not reported as updates.
	if (!newidx.isDirectory()) {
	    log("Updating: "+newidx.path);
	}
    }
}
