/*
 * Starts the tuner and then serves command lists sent over a local socket. The constructor runs in
 * a fixed order. It reads the update date, copies the proxy settings, sets up the servers and
 * frame, and opens a local HTTP proxy. It then installs the security manager and shows the UI, and
 * only after that starts the listener thread, if a server socket exists. The listener decodes one
 * argument list per connection and hands it to tunerCommand, which calls the per-channel methods.
 * exit waits on a quit page while any channel still has a thread; abort saves state and ends the
 * JVM.
 */
package marimba.tuner;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import marimba.gui.AudioCache;
import marimba.gui.ImageCache;
import marimba.gui.Pattern;
import marimba.protocol.ChannelManager;
import marimba.util.Props;
import marimba.util.ThreadUtil;


public
class Tuner extends Thread {
    /**
     * The single running tuner, set by the constructor; TunerCommands and showStatus reach it
     * through this field, and it is null before construction.
     */
    static Tuner       tuner;
    ServerSocket       server;
    Props              props;
    URL                base;
    TunerFrame         frame;
    Scheduler          scheduler;
    int                exitCode;
    TunerProxy         proxy;
    /**
     * Milliseconds parsed from the marimba.tuner.update.date property; stays 0 when that property
     * is missing or cannot be parsed.
     */
    long               updateTime;
    static TunerCommands cmdThread = new TunerCommands();

    Tuner(ServerSocket server, Props props) {
	super(ThreadUtil.systemGroup, "Tuner Thread");
	tuner = this;
	this.server = server;
	
	StartupFrame init = new StartupFrame();
	
	// Get changeTime of tuner.
	String changeDate = System.getProperty("marimba.tuner.update.date");
	if (changeDate != null) {
	    try {
		updateTime = new Date(changeDate).getTime();
	    } catch (IllegalArgumentException e) {
	    }
	}
	
	this.props = props;
	
	// use the http proxy
	if (ChannelManager.proxyHost != null) {
	    // Copies the channel manager's proxy into the standard java.net properties, so URL
	    // connections use it too.
	    System.setProperty("http.proxyHost", ChannelManager.proxyHost);
	    System.setProperty("http.proxyPort", String.valueOf(ChannelManager.proxyPort));
	}
	
	TunerDesktop.initNetworkInfo(props);
	ServerEntry.initServers();
	
        frame = new TunerFrame(this);

	try {
	    proxy = new TunerProxy(5283);
	} catch (IOException e) {
	    //ignore the http proxy if it doesn't work
	    e.printStackTrace();
	}
	
	if (ServerEntry.servers.size() > 0) {
	    frame.util.gotoPage("channels");
	} 

	// only enable security if we're not in unsafe mode
	if (!"totally-unsafe".equals(System.getProperty("marimba.tuner.security"))) {
	    System.setSecurityManager(new TunerSecurityManager());
	} 

	scheduler = new Scheduler();
	setPriority(8);
	
        TunerDesktop.startUI(frame);

	if (server != null) {
	    start();
	}
	init.dispose();
    }
    
    public void run() {
	// An IOException from accept ends the loop and the thread without a message; errors inside one
	// connection are only printed.
	try {
	    for (;;) {
		Socket socket = server.accept();
		try {
		    DataInputStream in = new DataInputStream(socket.getInputStream());
		    // Each connection carries a 4-byte count followed by that many writeUTF strings, e.g.
		    // 3, "start", "h:80", "news"; a negative count is thrown and then caught below.
		    int count = in.readInt();
		    if (count < 0) {
			throw new IOException("invalid argument count: " + count);
		    }
		    Vector list = new Vector();
		
		    for (int i = 0; i < count; i++) {
			list.addElement(in.readUTF());
		    }
		    in.close();
		    String[] args = new String[list.size()];
		    list.copyInto(args);
		    tunerCommand(args);
		} catch (ThreadDeath td) {
		    throw td;
		} catch (Throwable t) {
		    t.printStackTrace();
		} finally {
		    try {
			socket.close();
		    } catch (IOException e) {
		    }
		}
	    }
	} catch (IOException e) {
	}
    }

    /**
     * Tokens are read left to right, and the six channel verbs take the next two tokens as server
     * and channel. ["start","h:80","news","show"] calls startChannel("h:80","news"), sets i to 2,
     * and the loop then moves to 3 and shows the tuner. An unknown token, or a verb without two
     * following tokens, prints an error and drops the rest of the list.
     */
    void tunerCommand(String[] cmd) {
	int i;
	for (i = 0; i < cmd.length; i++) {
	    if (cmd[i].equals("subscribe") && ((i + 2) < cmd.length)) {
		subscribeChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("start") && ((i + 2) < cmd.length)) {
		startChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("update") && ((i + 2) < cmd.length)) {
		updateChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("stop") && ((i + 2) < cmd.length)) {
		stopChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("unsubscribe") && ((i + 2) < cmd.length)) {
		unsubscribeChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("remove") && ((i + 2) < cmd.length)) {
		removeChannel(cmd[i + 1], cmd[i + 2]);
		i += 2;
	    } else if (cmd[i].equals("show")) {
		TunerDesktop.showTuner();

	    } else if (cmd[i].equals("abort")) {
		abort(0);
	    } else if (cmd[i].equals("exit")) {
		exit(0);
	    } else if (cmd[i].equals("nowin")) {
	    } else {
		System.err.println("Invalid cmd: " + cmd[i]);
		return;
	    }
	}
    }

    /**
     * Subscribe, start, update-start, restart and update call getServer and getChannel directly.
     * Stop, unsubscribe, remove and install use the find variants and do nothing when a lookup
     * returns null.
     */
    void subscribeChannel(String server, String channel) {
	ChannelEntry cp = ServerEntry.getServer(server).getChannel(channel);
	cp.select(true);
	cp.subscribeChannel();
    }

    void startChannel(String server, String channel) {
	ChannelEntry cp = ServerEntry.getServer(server).getChannel(channel);
	cp.select(true);
	cp.startChannel();
    }

    void updateStartChannel(String server, String channel) {
	ChannelEntry cp = ServerEntry.getServer(server).getChannel(channel);
	cp.select(true);
	cp.updateStartChannel();
    }

    void restartChannel(String server, String channel) {
	ChannelEntry cp = ServerEntry.getServer(server).getChannel(channel);
	cp.select(true);
	cp.stopChannel(ChannelEntry.CH_RUNNING);
    }

    void updateChannel(String server, String channel) {
	ChannelEntry cp = ServerEntry.getServer(server).getChannel(channel);
	cp.updateChannel();
    }

    void stopChannel(String server, String channel) {
	ServerEntry se = ServerEntry.findServer(server);
	if (se != null) {
	    ChannelEntry cp = se.findChannel(channel);
	    if (cp != null) {
		cp.stopChannel();
	    }
	}
    }

    void unsubscribeChannel(String server, String channel) {
	ServerEntry se = ServerEntry.findServer(server);
	if (se != null) {
	    ChannelEntry cp = se.findChannel(channel);
	    if (cp != null) {
		cp.unsubscribeChannel();
	    }
	}
    }

    void removeChannel(String server, String channel) {
	ServerEntry se = ServerEntry.findServer(server);
	if (se != null) {
	    ChannelEntry cp = se.findChannel(channel);
	    if (cp != null) {
		cp.removeChannel();
	    }
	}
    }

    void installChannel(String server, String channel, String sys) {
	ServerEntry se = ServerEntry.findServer(server);
	if (se != null) {
	    ChannelEntry cp = se.findChannel(channel);
	    if (cp != null) {
		cp.installData(sys);
	    }
	}
    }

    /**
     * Counting n down from nchannels, the first channel with a live thread sends the frame to the
     * "quit" page and returns with exitCode kept; abort runs only when no channel has a thread.
     */
    void exit(int code) {
	exitCode = code;

        for (Enumeration e = ServerEntry.servers.elements() ; e.hasMoreElements() ;) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    int n = se.nchannels;
	    while (n-- > 0) {
		if (se.channels[n].thread != null) {
		    frame.util.gotoPage("quit");
		    return;
		}
	    }
	}
	abort(exitCode);
    }

    /**
     * Every server is saved first. The window bounds are then rounded toward zero to multiples of
     * 10 (x 137 becomes 130, width 645 becomes 640) and stored as "x,y,w,h". Props are saved
     * before the UI stops and the JVM exits.
     */
    void abort(int code) {
        for (Enumeration e = ServerEntry.servers.elements() ; e.hasMoreElements() ;) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    se.save();
	}
	Rectangle bounds = frame.bounds();
	bounds.x = (bounds.x / 10) * 10;
	bounds.y = (bounds.y / 10) * 10;
	bounds.width = (bounds.width / 10) * 10;
	bounds.height = (bounds.height / 10) * 10;
	props.put("marimba.tuner.bounds", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
	if (frame.console != null) {
	    Rectangle cBounds = frame.console.bounds();
	    cBounds.x = (cBounds.x / 10) * 10;
	    cBounds.y = (cBounds.y / 10) * 10;
	    cBounds.width = (cBounds.width / 10) * 10;
	    cBounds.height = (cBounds.height / 10) * 10;
	    props.put("marimba.console.bounds", cBounds.x + "," + cBounds.y + "," + cBounds.width + "," + cBounds.height);
	    props.put("marimba.console", frame.console.isVisible()?"true":"false");
	}
	props.save();

	TunerDesktop.stopUI();
	System.exit(code);
    }

    void cancelTransfers() {
        for (Enumeration e = ServerEntry.servers.elements() ; e.hasMoreElements() ;) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    int n = se.nchannels;
	    while (n-- > 0) {
		se.channels[n].cancelTransfer();
	    }
	}
	frame.cancelListing();
    }

    // Is parent a parent URL of child?

    static boolean parentURL(URL parent, URL child) {
	// Uses a plain string prefix on the file part, so "/a/b" counts as a parent of "/a/bc". Ports
	// must match exactly, so an explicit 80 differs from the default -1.
	if (parent.getProtocol().equals(child.getProtocol()) &&
	    parent.getHost().equals(child.getHost()) &&
	    parent.getPort() == child.getPort() &&
	    child.getFile().startsWith(parent.getFile())) {
	    return true;
	} else {
	    return false;
	}
    }

    public static void showStatus(String msg) {
	if (tuner != null) {
	    tuner.frame.showStatus(msg);
	}
    }

    public void flush(URL purl) {
	ImageCache.flush(purl);
	AudioCache.flush(purl);
	Pattern.flush(purl);	
	marimba.gui.PlayerPanel.flush(); 
    }
}
