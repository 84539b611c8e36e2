/*
 * Represents one channel server as a tree node and keeps a static table of all servers, keyed by
 * both "host:port" and "ip:port". getServer finds or creates an entry; getChannel finds or appends
 * a ChannelEntry and saves the server to a .srv file in the root directory. initServers reloads
 * those files at startup, and deleteChannel removes the whole server, including its file and
 * directory, when its last channel goes. Each entry owns a ChannelManager built on its directory
 * and address, and paints its size and last update time in columns beside its label.
 */
package marimba.tuner;

import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import marimba.net.AddressCache;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import marimba.desktop.FileSystem;
import marimba.gui.TreeNodeWidget;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.SyntaxError;
import marimba.persist.BinaryPersistentState;
import marimba.persist.PropertyList;
import marimba.persist.URLClassLoader;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.TunerContext;

public
class ServerEntry extends TreeNodeWidget implements TunerContext {
    // I18N: Change the fonts if necessary.
    static final Font font1 = new Font("Dialog", Font.BOLD, 10);
    static final Font font2 = new Font("Dialog", Font.PLAIN, 10);
    static final String root = System.getProperty("marimba.root");
    static final Hashtable servers = new Hashtable();
    static long marimbaID;
    static {
	try {
	    // The id is read in base 36; a missing or malformed property leaves -1, which makes
	    // makeTunerID throw.
	    marimbaID = Long.parseLong(System.getProperty("marimba.id"), 36);
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	    marimbaID = -1;
	}
    }

    /** For PropertyPersistentState */
    public ServerEntry() {}
    
    ServerEntry(String name, String ipname, String ipaddr) {
	collapse(true);
	setImage("beacon1_small.gif");
	this.name = name;
	this.ipname = ipname;
	this.ipaddr = ipaddr;
	// The name must contain a colon; getServer always adds ":80" when it is missing.
	int pos = name.indexOf(':');
	host = name.substring(0, pos);
	port = Integer.parseInt(name.substring(pos + 1));
	setText(port == 80 ? host : name);
	setFont(font1);
	// Channels live in a per-server directory named host@port under the root.
	dir = root + File.separator + host + "@" + port;
	// Marked as changed, but save writes no file until the server has at least one channel.
	changed = true;
	try {
	    base = new URL("tuner", ipaddr, port, "/");
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}
	if (ipaddr != null) {
	    AddressCache.fixup(ipaddr);
	}
	makeTunerID();
	channelManager = new ChannelManager(dir,
					    ipaddr != null ? ipaddr : host,
					    port,
					    this);

	channelManager.initialize();
	if (Tuner.tuner.frame != null) {
	    Tuner.tuner.frame.list.addSorted(this);
	}
    }

    //  implements TunerContext for Channel Interface
    public File getTunerRootDirectory() {
	return new File(System.getProperty("marimba.root"));
    }

    //  implements TunerContext for Channel Interface
    public long getTunerID() {
	return tunerID;
    }

    void makeTunerID() {
	if (marimbaID == -1) {
	    throw new RuntimeException("Marimba id not set!");
	} else {
	    Random random = new Random(System.currentTimeMillis() * 8887);
	    tunerID = ~marimbaID;
	    // Mixes the complemented machine id with a random long seeded from the clock, then takes
	    // the absolute value.
	    tunerID = Math.abs(tunerID ^ random.nextLong());
	}
    }

    /**
     * @param pl marimba.persist.PropertyList
     */
    public void getProperties(PropertyList pl) {
	pl.setString("host", host, "localhost");
	pl.setString("addr", ipaddr, null);
	pl.setInteger("port", port, 80);
	pl.setString("dir", dir, null);
	pl.setLong("tunerid", tunerID, -1);
	pl.setInteger("nchannels", nchannels, 0);
	pl.setObjectArray("channels", nchannels, channels);
	pl.setBoolean("collapsed", collapsed, true);
    }

    /**
     * Restores an entry from its persisted properties; when no address was stored, the host is
     * resolved again, and on failure the host name and the plain name stand in for address and ip
     * name.
     */
    public void setProperties(PropertyList pl) {
	setImage(collapsed ? "beacon1_small.gif" : "beacon2_small.gif");
	host = pl.getString("host", "localhost");
	port = pl.getInteger("port", 80);
	name = host + ":" + port;
    
	ipaddr = pl.getString("addr", null);
	if (ipaddr == null) {
	    ipaddr = host;
	    ipname = name;
	    try {
		InetAddress addr = InetAddress.getByName(host);

		if (addr != null) {
		    ipaddr = addr.getHostAddress();

		    if (ipaddr != null) {
			ipname = ipaddr + ':' + port;
		    } else {
			ipaddr = host;
		    }
		}
	    } catch (UnknownHostException exception) {
		;
	    }
	} else {
	    ipname = ipaddr + ":" + port;
	}    

	changed = false;
	dir = pl.getString("dir", null);

	tunerID = pl.getLong("tunerid", -1);

	// An entry loaded without a tuner id gets a new one and is marked as changed, so the save at
	// the end rewrites the file.
	if (tunerID == -1)
	{
	    makeTunerID();
	    changed = true;
	}


	nchannels = pl.getInteger("nchannels", 0);
	try {
	    base = new URL("tuner", ipaddr, port, "/");
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}

	if (ipaddr != null) {
	    AddressCache.fixup(ipaddr);
	}

	channelManager = new ChannelManager(dir,
					    ipaddr != null ? ipaddr : host,
					    port,
					    this);

	channelManager.initialize();

	Object[] objs = pl.getObjectArray("channels", null);

	if (objs != null) {
	    channels = new ChannelEntry[nchannels];
	    // Copies the loaded objects into a typed array of exactly nchannels slots.
	    System.arraycopy(objs, 0, channels, 0, nchannels);
	} else {
	    channels = null;
	}


	setText(port == 80 ? host : name);
	setFont(font1);
	// collapse sets changed when the stored state differs from the current one, which also makes
	// the save below write.
	collapse(pl.getBoolean("collapsed", true));

	save();
    }

    String getServerName() {
	return name;
    }

    String getHost() {
	return host;
    }

    int getPort() {
	return port;
    }

    URL getBase() {
	return base;
    }

    synchronized boolean save() {
	if (!changed) {
	    return true;
	}

	if (nchannels == 0) {
	    changed = false;
	    return true;
	}

	// Refreshes the size and update columns before they are persisted.
	updateStats();
	String filename = System.getProperty("marimba.root") +
			  File.separator +
			  name.replace(':', '@') +
			  ".srv";
	try {
	    FastOutputStream out = new FastOutputStream(filename);
	    try {
		(new BinaryPersistentState()).save(out, this);
	    } finally {
		out.close();
	    }
	    changed = false;
	    return true;
        } catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Unregisters both table keys, detaches the node, closes the channel manager, and deletes the
     * .srv file and the whole channel directory.
     */
    synchronized void deleteServer() {
	servers.remove(name);
    
	if (ipname != null) {
	    servers.remove(ipname);
	}
    
	parent.remove(this);
	channelManager.close();
    
	String filename = System.getProperty("marimba.root") +
                          File.separator +
                          name.replace(':', '@') +
                          ".srv";

	new File(filename).delete();
	FileSystem.remove(dir, true);
    }

    /**
     * Asks the manager for the Channel, then matches it by identity against the entries; returns
     * null if either step finds nothing.
     */
    synchronized ChannelEntry findChannel(String name) {
	Channel channel = channelManager.getChannel(name);

	if (channel != null) {
	    for (int i = 0; i < nchannels; i++) {
		if (channels[i].channel == channel) {
		    return channels[i];
		}
	    }

	    return null;
	} else {
	    return null;
	}
    }

    synchronized ChannelEntry getChannel(String channel) {
	// Only the part before the first slash names the channel, so "news/today" looks up "news".
	int slashPos = channel.indexOf('/');

	if (slashPos >= 0) {
	    channel = channel.substring(0, slashPos);
	}

	ChannelEntry ce = findChannel(channel);
    
	if (ce == null) {
	    // Capacity starts at 4 and doubles when full: 4, 8, 16.
	    if (channels == null) {
		channels = new ChannelEntry[4];
	    } else if (nchannels == channels.length) {
		ChannelEntry[] tmp = new ChannelEntry[Math.max(4, nchannels * 2)];

		System.arraycopy(channels, 0, tmp, 0, nchannels);
		channels = tmp;
	    }

	    ce = new ChannelEntry(this, channel);
	    channels[nchannels++] = ce;
	    changed = true;
	    save();
	}

	return ce;
    }

    synchronized void deleteChannel(Channel channel) {
	for (int i = 0; i < nchannels; i++) {
	    if (channels[i].channel == channel) {
		changed = true;
		// Shifts the later entries left and clears the freed last slot, keeping the first
		// nchannels slots filled.
		System.arraycopy(channels, i + 1, channels, i, nchannels - (i + 1));
		channels[--nchannels] = null;
	
		if (nchannels == 0) {
		    // Removing the last channel deletes the entire server.
		    deleteServer();
		}

		return;
	    }
	}
    }

    public void action() {
	Tuner.tuner.frame.listChannels(name);
    }

    /**
     * @return java.lang.String
     */
    public String key() {
	return dir;
    }

    /**
     * @param buf the buffer the parameters are appended to
     */
    public void paramString(StringBuffer buf) {
	super.paramString(buf);
	buf.append(",name=");
	buf.append(name);
	buf.append(",dir=");
	buf.append(dir);
    }

    /**
     * Normalizes to lowercase "host:port" with 80 as the default port, then tries the name and
     * then the resolved "ip:port"; never creates an entry.
     */
    static synchronized ServerEntry findServer(String server) {
	server = server.toLowerCase();

	if (server.indexOf(':') < 0) {
	    server += ":80";
	}

	ServerEntry se = (ServerEntry) servers.get(server);

	if (se == null) {
	    int k = server.indexOf(':');

	    try {
		InetAddress inet = InetAddress.getByName(server.substring(0, k));

		if (inet != null) {
		    String addr = inet.getHostAddress();

		    if (addr != null) {
			se = (ServerEntry) servers.get(addr + ':' + server.substring(k + 1));
		    }
		}
	    } catch (UnknownHostException exception) {
		;
	    }
	}
    
	return se;
    }

    /**
     * Like findServer, but creates a missing entry and registers it under the name and, when the
     * host resolves, under "ip:port" too. The save call clears changed without writing a file,
     * because a new entry has no channels.
     */
    static synchronized ServerEntry getServer(String server) {
	server = server.toLowerCase();

	if (server.indexOf(':') < 0) {
	    server += ":80";
	}

	ServerEntry se = (ServerEntry) servers.get(server);

	if (se == null) {
	    int k = server.indexOf(':');

	    try {
		InetAddress inet = InetAddress.getByName(server.substring(0, k));

		if (inet != null) {
		    String addr = inet.getHostAddress();

		    if (addr != null) {
			String ipserver = addr + ':' + server.substring(k + 1);
			se = (ServerEntry) servers.get(ipserver);

			if (se == null) {
			    se = new ServerEntry(server, ipserver, addr);
			    servers.put(server, se);
			    servers.put(ipserver, se);
			    se.save();
			}
		    } else {
			se = new ServerEntry(server, server, server.substring(0, k));
			servers.put(server, se);
			se.save();
		    }
		} else {
		    se = new ServerEntry(server, server, server.substring(0, k));
		    servers.put(server, se);
		    se.save();
		}
	    } catch (UnknownHostException exception) {
		// An unresolvable host still gets an entry, with the host name standing in for the
		// address.
		se = new ServerEntry(server, server, server.substring(0, k));
		servers.put(server, se);
		se.save();
	    }
	}
    
	return se;
    }

    static Enumeration listServers() {
	return servers.elements();
    }

    static void initServers() {
	URLClassLoader loader;
	String root = System.getProperty("marimba.root");

	try {
	    Class cl = Class.forName("marimba.tuner.ServerEntry");
	    // since JDK 1.2 the tuner's classes come from the application loader, not a URLClassLoader
	    if (cl.getClassLoader() instanceof URLClassLoader) {
		loader = (URLClassLoader) cl.getClassLoader();
	    }
	} catch (ClassNotFoundException exception) {
	    exception.printStackTrace();
	}

	// Each .srv file in the root is loaded and registered under its lowercased name and its ip
	// name; a file that fails to parse or read is reported and skipped.
	String[] files = (new File(root)).list();

	if (files != null) {
	    for (int i = files.length; i-- > 0; ) {
		String name = files[i];
			    
		if (name.endsWith(".srv")) {
		    try {
			FastInputStream in = new FastInputStream(root +
								 File.separator +
								 name);

			try {
			    ServerEntry se = (ServerEntry) (new BinaryPersistentState()).loadObject(in);

			    servers.put(se.name.toLowerCase(), se);

			    if (se.ipname != null) {
				servers.put(se.ipname, se);
			    }

			    se.updateStats();
			} finally {
			    in.close();
			}
		    } catch (SyntaxError exception) {
			exception.printStackTrace();
		    } catch (IOException exception) {
			exception.printStackTrace();
		    }
		}
	    }
	}

	// Channel file collection is started on the shared "files" directory only after all servers
	// are loaded.
	ChannelManager.initGC(root + File.separator + "files");
    }

    void subscribeChannels() {
	// Expanding the node first makes the affected channels visible in the tree.
	expand();

	for (int i = 0; i < nchannels; i++) {
	    channels[i].subscribeChannel(false);
	}
    }

    void unsubscribeChannels() {
	expand();

	for (int i = 0; i < nchannels; i++) {
	    channels[i].unsubscribeChannel(false);
	}
    }

    void removeChannels() {
	// Iterating from the end keeps the remaining indexes valid if a removal shrinks the array
	// through deleteChannel.
	for (int i = nchannels; i-- > 0; ) {
	    channels[i].removeChannel(false);
	}
    }

    void updateChannels() {
	expand();

	for (int i = 0; i < nchannels; i++) {
	    channels[i].updateChannel("manual2", false);
	}
    }

    void stopChannels() {
	expand();

	for (int i = 0; i < nchannels; i++) {
	    channels[i].stopChannel();
	}
    }

    /** Server name */
    String name;
    /** IP name */
    String ipname;
    /** IP address */
    String ipaddr;
    /** Channel manager, keeps track of all the channels for this server */
    ChannelManager channelManager;
    /** Base URL */
    URL base;
    /** Whether the server entry has changed (e.g. a channel was added) */
    boolean changed;
    /** The host name (without the port) */
    String host;
    /** The port */
    int port;
    /** The directory where all the channels are stored */
    String dir;
    /** Number of channels */
    int nchannels;
    /** List of channels */
    ChannelEntry[] channels;
    /** Status */
    String statusStr = "-";
    /** Updated */
    String updateStr = "-";
    /** Tuner ID */
    long tunerID = -1;

    /**
     * Collapses or expands the entry and switches its icon to match.
     */
    public void collapse(boolean state) {
	if (collapsed != state) {
	    super.collapse(state);
	    changed = true;
	    setImage(state ? "beacon1_small.gif" : "beacon2_small.gif");
	}
    }

    /**
     * Whether this entry is the selected one of the tree; the frame's actions then apply to all
     * its channels.
     */
    public boolean isSelected() {
	return selected;
    }

    /**
     * Called by the layout manager before the paintLabel to figure out how
     * wide the label would be.
     */
    public int getLabelWidth() {
	return 5000;
    }

    /**
     * Paints the label, followed by the status and update columns.
     * @param g graphics context
     */
    public void paintLabel(Graphics g) {
    	// The status column begins 155 pixels and the update column 95 pixels from the tree's
    	// right edge; the label is clipped to stop 2 pixels before the status column.
    	int width = getTreeWidget().width;
    
	int x2 = width - 100 - 55;
	int x3 = width - 95;

	Graphics lg = g.create(0, 0, x2 - 2, height);
	try {    
	    super.paintLabel(lg);
	} finally {
	    lg.dispose();
	}

	int y = g.getFontMetrics(font).getAscent() + 1;

	g.setColor(foreground);
	g.setFont(font2);
	g.drawString(statusStr, x2, y);
	g.drawString(updateStr, x3, y);
    }

    // Update Statistics
    void updateStats() {
	long updated = -1;
	long totalSize = 0;

	for (int i = 0; i < nchannels; i++) {
	    ChannelEntry ce = channels[i];

	    if (ce.updateTime > updated) {
		updated = ce.updateTime;
	    }

	    totalSize += ce.channel.getSize();
	}

	updateStr = (updated > 0) ? ChannelEntry.whenString(updated) : "-";
	statusStr = (totalSize > 0) ? ChannelEntry.getLengthString(totalSize) : "-";
	repaint();
    }
}
