package marimba.tuner;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;

import marimba.desktop.Desktop;
import marimba.gui.ChoiceWidget;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.io.FastInputStream;
import marimba.util.ThreadUtil;

/**
 * The tuner's main window, from lib/tuner/tuner.gui. Its pages: "listing", the channels of a
 * transmitter as its listing page gives them (shown first); "channels", the tree of servers and
 * their channels, with buttons acting on the selected channel or on all channels of the
 * selected server; "options", the connection (direct or dial-up) that TunerDesktop sets up;
 * "quit", an exit asked for while channels run; "tuner-update", a channel needs a newer tuner.
 * Under the pages: the progress line of the selected channel, the status line and the count of
 * open connections. What the tuner prints also goes to the console.
 */
class TunerFrame extends PlayerFrame implements Runnable {
    Tuner tuner;
    TunerTreeWidget list;		// the servers and their channels
    TunerTreeWidget listing;		// the channels of the transmitter listed
    ProgressWidget progress;
    Console console;
    int connections;
    String listServer;		// the transmitter to list
    Thread lister;		// the thread listing it; null when cancelled

    TunerFrame(Tuner tuner) {
	this.tuner = tuner;
	util.setPresentation(System.getProperty("marimba.dir") + File.separator + "lib" +
			     File.separator + "tuner" + File.separator + "tuner.gui");
	list = (TunerTreeWidget) util.getWidget("list");
	listing = (TunerTreeWidget) util.getWidget("listing-tree");
	progress = (ProgressWidget) util.getWidget("progress");

	// ChannelEntry reads its marimba.* settings when it is first used. That is done here, before
	// the security manager keeps them from the thread listing channels (ChannelListingItem uses it).
	ChannelEntry.getLengthString(0);

	// The entries loaded from the .srv files were made before the window.
	for (Enumeration e = ServerEntry.listServers(); e.hasMoreElements();) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    if (se.parent == null) {
		list.addSorted(se);
		for (int i = 0; i < se.nchannels; i++) {
		    se.addSorted(se.channels[i]);
		}
	    }
	}
	addConnection(0);
	prepareMenu();

	console = new Console();
	int[] b = bounds(tuner.props.getProperty("marimba.console.bounds"));
	if (b != null) {
	    console.reshape(b[0], b[1], b[2], b[3]);
	}
	if ("true".equals(tuner.props.getProperty("marimba.console"))) {
	    console.show();
	}
	// The saved bounds, but never smaller than the presentation.
	b = bounds(tuner.props.getProperty("marimba.tuner.bounds"));
	if (b != null) {
	    Dimension d = size();
	    reshape(b[0], b[1], Math.max(b[2], d.width), Math.max(b[3], d.height));
	} else {
	    Dimension screen = getToolkit().getScreenSize();
	    Dimension d = size();
	    move((screen.width - d.width) / 2, (screen.height - d.height) / 3);
	}

	// A new user sees the channels of the default transmitter.
	String server = tuner.props.getProperty("marimba.server");
	if (server != null) {
	    int slash = server.indexOf('/');
	    server = (slash < 0) ? server : server.substring(0, slash);
	    util.setText("listing-server", server);
	    if (ServerEntry.servers.size() == 0) {
		listChannels(server);
	    }
	}
    }

    /**
     * "x,y,width,height" as four numbers, or null.
     */
    static int[] bounds(String s) {
	if (s == null) {
	    return null;
	}
	StringTokenizer st = new StringTokenizer(s, ",");
	int[] b = new int[4];
	try {
	    for (int i = 0; i < 4; i++) {
		b[i] = Integer.parseInt(st.nextToken().trim());
	    }
	} catch (RuntimeException e) {
	    return null;
	}
	return b;
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.WINDOW_DESTROY && evt.target == this) {
	    // Hidden where there is a task bar icon to bring it back, otherwise the tuner exits.
	    if (TunerDesktop.hideUI()) {
		tuner.exit(0);
	    }
	    return true;
	}
	if (evt.id == Event.ACTION_EVENT && evt.target instanceof Widget) {
	    String name = ((Widget) evt.target).getName();
	    if ("list-channels".equals(name)) {
		listChannels(util.getText("listing-server").trim());
	    } else if ("cancel".equals(name)) {
		tuner.cancelTransfers();
	    } else if ("console".equals(name)) {
		console.show();
		console.toFront();
	    } else if ("exit".equals(name)) {
		tuner.exit(0);
	    } else if ("quit-yes".equals(name)) {
		tuner.abort(tuner.exitCode);
	    } else if ("connect-type".equals(name)) {
		TunerDesktop.setupModemGroup(util, null, "direct".equals(util.getText(name)));
	    } else if ("connect-server".equals(name)) {
		TunerDesktop.setupUserInfo(util);
	    } else if ("options-apply".equals(name)) {
		applyOptions();
	    } else if (!act(name)) {
		// Unhandled buttons go to the page they name.
		return super.handleEvent(evt);
	    }
	    prepareMenu();
	    return true;
	}
	// The options page is shown: modem is offered where the desktop can dial.
	if (evt.id == WidgetConstants.PAGE_SHOWN && evt.target == util.getWidget("options")) {
	    ChoiceWidget type = (ChoiceWidget) util.getWidget("connect-type");
	    type.setChoices(Desktop.getDesktop().supports(6) ? new String[] {"direct", "modem"} : new String[] {"direct"});
	    TunerDesktop.resetModemOptions(util, tuner.props, type);
	    return true;
	}
	return super.handleEvent(evt);
    }

    /**
     * Saves the options page. An entry without a user or password saved gets those of the page,
     * as the installer's next page does, and is checked again.
     */
    void applyOptions() {
	String type = util.getText("connect-type");
	if (TunerDesktop.applyModemOptions(util, tuner.props, type) == -1) {
	    if (TunerDesktop.applyModemConfig(util)) {
		TunerDesktop.applyModemOptions(util, tuner.props, type);
	    } else {
		util.setText("modem-error-text", util.getText("connect-server") + " refused the user name and password");
	    }
	}
    }

    /**
     * Applies a channel action to the selected channel, or to all channels of the selected
     * server; false if name is no such action.
     */
    boolean act(String name) {
	Widget w = selection();
	if (w instanceof ChannelEntry) {
	    ChannelEntry ce = (ChannelEntry) w;
	    if ("subscribe".equals(name)) {
		ce.subscribeChannel();
	    } else if ("start".equals(name)) {
		ce.startChannel();
	    } else if ("stop".equals(name)) {
		ce.stopChannel();
	    } else if ("update".equals(name)) {
		ce.updateChannel();
	    } else if ("unsubscribe".equals(name)) {
		ce.unsubscribeChannel();
	    } else if ("remove".equals(name)) {
		ce.removeChannel();
	    } else {
		return false;
	    }
	} else if (w instanceof ServerEntry) {
	    ServerEntry se = (ServerEntry) w;
	    if ("subscribe".equals(name)) {
		se.subscribeChannels();
	    } else if ("stop".equals(name)) {
		se.stopChannels();
	    } else if ("update".equals(name)) {
		se.updateChannels();
	    } else if ("unsubscribe".equals(name)) {
		se.unsubscribeChannels();
	    } else if ("remove".equals(name)) {
		se.removeChannels();
	    } else {
		return "start".equals(name);
	    }
	} else {
	    return "subscribe".equals(name) || "start".equals(name) || "stop".equals(name) ||
		"update".equals(name) || "unsubscribe".equals(name) || "remove".equals(name);
	}
	return true;
    }

    /**
     * The selected entry of the channel tree: a ChannelEntry, a ServerEntry, or null.
     */
    Widget selection() {
	for (Enumeration e = ServerEntry.listServers(); e.hasMoreElements();) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    if (se.isSelected()) {
		return se;
	    }
	    for (int i = 0; i < se.nchannels; i++) {
		if (se.channels[i].isSelected()) {
		    return se.channels[i];
		}
	    }
	}
	return null;
    }

    /**
     * Enables the actions that fit the selected entry and its state.
     */
    void prepareMenu() {
	Widget w = selection();
	boolean server = w instanceof ServerEntry;
	int state = (w instanceof ChannelEntry) ? ((ChannelEntry) w).state : -1;
	enableAction("subscribe", server || state == ChannelEntry.CH_UNSUBSCRIBED);
	enableAction("start", state == ChannelEntry.CH_UNSUBSCRIBED || state == ChannelEntry.CH_SUBSCRIBED);
	enableAction("stop", server || state == ChannelEntry.CH_RUNNING);
	enableAction("update", server || state >= ChannelEntry.CH_UNSUBSCRIBED);
	enableAction("unsubscribe", server || state == ChannelEntry.CH_SUBSCRIBED || state == ChannelEntry.CH_RUNNING);
	enableAction("remove", server || state >= ChannelEntry.CH_UNSUBSCRIBED);
    }

    void enableAction(String name, boolean on) {
	Widget w = util.getWidget(name);
	if (w != null) {
	    w.enable(on);
	}
    }

    /**
     * Counts open connections up or down by n.
     */
    synchronized void addConnection(int n) {
	connections += n;
	util.setText("connections", connections + ((connections == 1) ? " connection" : " connections"));
	TunerDesktop.setAnimation(connections > 0);
    }

    void showStatus(String msg) {
	util.setText("status", msg);
    }

    /**
     * Opens an HTML channel in the browser.
     */
    void showHTMLChannel(String url) {
	showStatus("Showing " + url);
	Desktop.getDesktop().showURL(url);
    }

    /**
     * Shows the listing page and fills it with the channels of server (host[:port]).
     */
    synchronized void listChannels(String server) {
	util.setText("listing-server", server);
	util.gotoPage("listing");
	listing.clear();
	showStatus("Listing " + server + "...");
	listServer = server;
	lister = ThreadUtil.forkSystem("Channel Listing", this);
    }

    synchronized void cancelListing() {
	lister = null;
    }

    /**
     * Reads the listing page of listServer: each channel is an info comment holding its
     * directory, name, size and, if it has one, its description.
     */
    public void run() {
	Thread me = Thread.currentThread();
	String server = listServer;
	int n = 0;
	try {
	    URLConnection conn = new URL("http://" + server + "/?listing").openConnection();
	    // A marimba request gets the listing even from a transmitter with a listing page of its own.
	    conn.setRequestProperty("Content-Type", "application/marimba");
	    FastInputStream in = new FastInputStream(conn.getInputStream());
	    try {
		String line;
		while (lister == me && (line = in.readLine()) != null) {
		    if (line.equals("<!--info")) {
			String dir = in.readLine();
			String name = in.readLine();
			String size = in.readLine();
			String desc = in.readLine();
			if (desc == null || desc.equals("-->")) {
			    desc = "";
			}
			if (size != null && lister == me) {
			    listing.addSorted(new ChannelListingItem(server, name, dir, size, desc));
			    n++;
			}
		    }
		}
	    } finally {
		in.close();
	    }
	    if (lister == me) {
		showStatus(n + ((n == 1) ? " channel on " : " channels on ") + server);
	    }
	} catch (IOException e) {
	    if (lister == me) {
		showStatus("Can't list " + server + ": " + e);
	    }
	}
    }

    /**
     * A window showing what the tuner and its channels print; the output still goes where it
     * went before, too.
     */
    static class Console extends Frame {
	TextArea text = new TextArea();

	Console() {
	    super("Tuner Console");
	    text.setEditable(false);
	    add("Center", text);
	    resize(500, 300);
	    System.setOut(new PrintStream(new Tee(System.out), true));
	    System.setErr(new PrintStream(new Tee(System.err), true));
	}

	public boolean handleEvent(Event evt) {
	    if (evt.id == Event.WINDOW_DESTROY) {
		hide();
		return true;
	    }
	    return super.handleEvent(evt);
	}

	/**
	 * Copies to out, and to the text a line at a time.
	 */
	class Tee extends OutputStream {
	    OutputStream out;
	    StringBuffer line = new StringBuffer();

	    Tee(OutputStream out) {
		this.out = out;
	    }

	    public synchronized void write(int b) throws IOException {
		out.write(b);
		line.append((char) (b & 0xff));
		if (b == '\n') {
		    flush();
		}
	    }

	    public synchronized void flush() throws IOException {
		out.flush();
		if (line.length() > 0) {
		    text.append(line.toString());
		    line.setLength(0);
		}
	    }
	}
    }
}
