package marimba.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import marimba.channel.Updates;
import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.util.Checksum;
import marimba.util.Props;
import marimba.util.Sortable;

/**
    A Channel represents a channel on disk. It may be a channel that
    has been subscribed to or a channel that is being bootstrapped.
*/

public class Channel implements Sortable, ProtocolConstants, DiffMgr {

    public static final int MD5_MASK = 0xff;

    static final boolean debug = false;

    public static final String infodir = "channel.dir";

    static final String indexName = "index";
    static final String[] ext = { ".mrb" ,".txt", ".bin", ".bak" };

    static final int BACKUP = 3;

    // --- Properties
    static final Props nullProperties = // Place holder, so we don't load every time
	new Props(null, (String)null, null);

    //--- Parameters
    static final Props nullParameters = // Place holder, so we don't load every time
	new Props(nullProperties, (String)null, null);
    
    /** Channel manager responsible for this */
    protected ChannelManager manager;

    /**
	Channel "directory", a short name for the channel
    */
    protected String directory;

    /**
	Channel "name". Typically a text name, but not necessarily unique
    */
    protected String name;

    /** In case the channel name is differentiated from the external channel name */
    protected String externalName;

    /** Index of the holding area contents */
    protected Index holdingAreaIndex;

    /** Set once the channel has been initialized */
    protected boolean initialized;

    /** Root dir of channel data on disk */
    protected File channelRoot;

    /** Where channel dir info is stored (indices etc.) */
    protected File admin;

    /** Where channel data is stored */
    protected File dataRoot;

    /** Index of completed files */
    protected Index index;

    /** Channel properties (properties.txt) */
    protected Props properties;

    /** Recorded transmitter redirects */
    Props redirectMap;

    /** Files to be bootstrapped immediately (maybe be zero-length) */
    Vector immediateFiles;

    public static final int FS_NONE = 0;
    public static final int FS_PLAIN = 1;
    public static final int FS_MD5 = 2;

    /** File system type to use for reading/writing channel files */
    int fstype = FS_MD5; // FS_MD5, FS_PLAIN

    private Vector deletes;
    private Vector creates;
    private Vector updates;

    /**
     * Creates a channel with the given directory name.
     */
    public Channel(ChannelManager manager, String name) {
	this.manager = manager;
	this.directory = name;
	this.channelRoot = manager.makeChannelFile(name);
	this.admin = makeChannelFile(infodir);
	this.dataRoot = manager.makeDataFile(this);
    }

    /**
     * Returns the first path segment, so "a/b/c" gives "a" and "a" gives "a".
     */
    public static String getChannelName(String path) {
	int slash = path.indexOf('/', 0);
	if (slash != -1) {
	    path = path.substring(0, slash);
	}
	return path;
    }

    void enableGC() {
	if (manager.gc != null) {
	    manager.gc.enable();
	}
    }

    void disableGC() {
	if (manager.gc != null) {
	    manager.gc.disable();
	}
    }

    void startGC() {
	if (manager.gc != null) {
	    manager.gc.start();
	}
    }

    void stopGC() {
	if (manager.gc != null) {
	    manager.gc.abort();
	}
    }

    void restartGC() {
	if (manager.gc != null) {
	    // Aborts the collector before restarting it.
	    manager.gc.abort();
	    manager.gc.restart();
	}
    }

    /**
     * The vector is created on first use.
     */
    void addImmediate(Checksum s) {
	if (immediateFiles == null) {
	    immediateFiles = new Vector();
	}
	immediateFiles.addElement(s);
    }

    /**
     * BEGIN INTERFACE
     */

    public ChannelManager getManager() {
	return manager;
    }

    public File getDataDirectory() {
	return dataRoot;
    }

    public File makeFile(String pathname) {
	return new File(admin, pathname);
    }

    public File makeChannelFile(String pathname) {
	return new File(channelRoot, pathname);
    }

    public File makeDataFile(String pathname) {
	return new File(dataRoot, pathname);
    }

    public boolean usingMD5FileSystem() {
	if (fstype == FS_MD5) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Only FS_MD5 and FS_PLAIN are accepted; FS_NONE is rejected.
     */
    public void setFStype(int fs) {
	switch(fs) {
	    case FS_MD5:
	    case FS_PLAIN:
		fstype = fs;
		break;
	    default:
		throw new IllegalArgumentException("Unknown fs type: " + fs);
	}
    }

    /**
	Sets an alternate name used by clients for this channel. If this is
	set, then the name property will not be used.
    */
    public void setExternalName(String name) {
	// Once set, this is returned by getExternalName() instead of the "name" property.
	externalName = ChannelManager.mungeName(name);
    }

    /**
	Returns a file that corresponds to a path in the channel. The
	actual filesystem may implement other patterns, that is why this
	must be used.
    */

    public File getChannelFile(String path) {
	// See if we already have a file on disk
	String prefix = channelRoot.getPath();
	String file = null;

	// An absolute path under the channel root is made relative, so "<root>/a/b" becomes "a/b".
	// This assumes a separator follows the prefix.
	if (path.startsWith(prefix)) {
	    file = path;
	    // Remove the channel root path (rather than create relative File's)
	    path = path.substring(prefix.length() + 1);
	}

	// Get the native file that corresponds to this path.
	// Never return null, callers use the result directly.

	if (fstype == FS_MD5) {
	    // If MD5, convert path into a native (slashes removed)
	    path = path.replace('/', File.separatorChar);

	    // If there isn't an index, then we can't map the path to a metadata file
	    if (index != null) {
		Index i = index.pathToIndexNative(path);
		if (i != null) {
		    return new File(manager.makeMD5Path(i));
		}
	    }
	}

	// Fall back to the plain file location
	if (file == null) {
	    return makeChannelFile(path);
	}

	// The path was absolute but had no MD5 entry, so it is returned unchanged.
	return new File(file);
    }

    public void mapIndex(Index idx) {
	if (fstype == FS_MD5) {
	    mapIndexMD5(idx, "");
	} else if (fstype == FS_PLAIN) {
	    mapIndexPlain(idx, "");
	}
    }

    // This is responsible for associated the path and the abspath fields
    // with the tree
    private void mapIndexMD5(Index in, String path) {
	// Paths are relative and use '/'. The root gets "", so a child "a" maps to "a" and its child
	// "b" maps to "a/b".
	in.path = path;
	if (in.isDirectory) {
	    if (path.length() > 0) {
		path += "/";
	    }
	    for (int i = in.nchildren; --i >= 0; ) {
		Index child = in.children[i];
		mapIndexMD5(child, (path + child.name));
	    }
	} else {
	    // An abspath that is already set is kept.
	    if (in.abspath == null) {
		in.abspath = manager.makeMD5Path(in);
	    }
	}
    }

    private void mapIndexPlain(Index in, String path) {
	in.path = path;
	if (in.isDirectory) {
	    if (path.length() > 0) {
		path += "/";
	    }
	    for (int i = in.nchildren; --i >= 0; ) {
		Index child = in.children[i];
		mapIndexPlain(child, (path + child.name));
	    }
	} else {
	    if (in.abspath == null) {
		// For example, root "/ch" and path "a/b" give "/ch/a/b" with '/' as the separator.
		in.abspath = channelRoot.getPath() + File.separator + path.replace('/', File.separatorChar);
	    }
	}
    }

    /*
	Determines the file system type from the channel's properties.txt,
	defaulting to md5.
    */
    protected int determineFStype(Index root) {
	// Properties are loaded at most once until cleared. A missing or unreadable properties.txt is
	// cached as nullProperties.
	if (properties == null) {
	    Index i = root.pathToIndex("properties.txt");
	    if (i != null) {
		String abspath = manager.makeMD5Path(i);
		File f = new File(abspath);
		if (!f.exists()) {
		    // If the MD5 copy of properties.txt is not on disk, the plain copy in the channel root
		    // is read.
		    f = makeChannelFile("properties.txt");
		}

		properties = new Props(null, f.getPath());
		if (! properties.load()) {
		    properties = null;
		}
	    }

	    if (properties == null) {
		properties = nullProperties;
	    }
	}

	String type = properties.getProperty("fstype", "md5");
	if (type.equals("md5")) {
	    return FS_MD5;
	} else if (type.equals("plain")) {
	    return FS_PLAIN;
	} else {
	    // Any value other than "md5" or "plain" is treated as md5.
	    System.out.println("Warning: bogus fs type: " + type);
	    return FS_MD5;
	}
    }

    /**
	Returns the fs type of the first file found on disk, either
	FS_PLAIN or FS_MD5, or -1 if no file is found.
    */
    protected int currentFStype(Index x, String path) {
	// This is a depth-first search that stops at the first file found on disk. A plain file takes
	// precedence over an MD5 file for the same entry.
	if (x.isDirectory) {
	    for (int i = x.nchildren; --i >= 0; ) {
		Index c = x.children[i];
		int v = currentFStype(c, path + File.separator + c.name);
		if (v >= 0) {
		    return v;
		}
	    }
	    return -1;
	} else {
	    File f = new File(path);
	    if (f.exists()) {
		return FS_PLAIN;
	    } else {
		// The MD5 location is checked only when the entry's checksum is valid.
		if (x.valid()) {
		    f = new File(manager.makeMD5Path(x)); 
		    if (f.exists()) {
			return FS_MD5;
		    }
		}
		return -1;
	    }
	}
    }

    protected synchronized boolean loadIndex(File f) {
	if (! f.exists()) {
	    return false;
	}
	Index idx = null;
	try {
	    FastInputStream in = new FastInputStream(new FileInputStream(f));
	    try {
		idx = IndexIO.read(in);
	    } finally {
		in.close();
	    }
	    // Determine the type of fs to be used by this channel.
	    fstype = determineFStype(idx);
	    setIndex(idx, f);
	    return true;
	} catch (Exception e) {
	    // On error, delete the index so another one can be tried
	    f.delete();
	    return false;
	}
    }

    public boolean loadIndex() {
	// Extensions are tried in the order .mrb, .txt, .bin, .bak. The first one that loads is used
	// and renamed to index.mrb.
	for (int i = 0; i < ext.length; i++) {
	    File f = makeFile(indexName + ext[i]);
	    if (loadIndex(f)) {
		if (i != 0) {
		    // We found an index file in some format other than
		    // .mrb. Convert this to a .mrb.
		    FileSystem.renameFile(f, makeFile(indexName + ext[0]));
		}
		return true;
	    }
	}
	return false;
    }

    public void saveIndex(Index idx, int flags) throws IOException {
	// Reset the properties and find out the new set.
	// based on whether this is old channel or new channel,
	// we automatically convert over.

	File target = makeFile(indexName + ext[0]);
	File save = makeFile(indexName + ext[BACKUP]);

	// Remove the old "save"
	if (save.exists()) {
	    FileSystem.remove(save);
	}

	boolean hadIndex = target.exists();
	if (hadIndex) {

	    // Rename the current index to the save file
	    if (! FileSystem.renameFile(target, save)) {
		throw new IOException("Couldn't rename " + target + " to " + save);
	    }
	}

	// The old index now exists only as the .bak file. If writing the new one fails, the .bak is
	// left in place, and loadIndex() falls back to it because .bak is the last entry in ext.
	FastOutputStream out = new FastOutputStream(FileSystem.createFile(target));
	try {
	    IndexIO.write(idx, out, flags);
	    out.close();
	    out = null;
	} catch (IOException e) {
	    System.out.println("Error saving: " + idx);
	    throw e;
	} finally {
	    if (out != null) {
		out.close();
	    }
	}

	// Now convert to the correct types of files.
	int prev = fstype;
	// Clearing the cached properties makes determineFStype() read properties.txt through the new
	// index, so a changed "fstype" value takes effect here.
	properties = null;
	fstype = determineFStype(idx);

	if (prev != fstype) {
	    // When the previous type is FS_NONE, the files are not converted; only the new type is
	    // recorded.
	    if (prev != FS_NONE) {
		System.out.println("Converting " + getName() + " from " + prev + " to " + fstype);
		convertFS(idx, fstype, channelRoot.getPath());
	    }
	}
	setIndexSize(idx, channelRoot.getPath());

	// The backup is removed only after the new index is written, the files are converted and the
	// sizes are filled in.
	if (hadIndex) {
	    FileSystem.remove(save);
	}

	setIndex(idx, target);
    }

    // Computes missing sizes from the files on disk; leaves -1 where a
    // size can't be determined.
    private void setIndexSize(Index index, String path) {
	// A size of -1 means unknown. Any other value, including a directory total, is kept and not
	// recomputed.
	if (index.size != -1) {
	    return;
	}

	if (index.isDirectory) {
	    int i = index.nchildren;
	    boolean recompute = false;
	    // The directory is reset to 0 and then summed. For example, children of 100 and 250 give
	    // 350, but if any child is still -1 the directory stays -1.
	    index.size = 0;
            while (--i >= 0) {
		Index child = index.children[i];
		int size = child.size;
		if (size == -1) {
		    setIndexSize(child, path + File.separator + child.name);
		}
		size = child.size;

		if (size == -1) {
		    recompute = true;
		} else {
		    index.size += size;
		}
	    }

	    if (recompute) {
		index.size = -1;
	    }
	} else {
	    File check;
	    if (fstype == FS_MD5) {
		check = new File(manager.makeMD5Path(index));
	    } else {
		check = new File(path);
	    }

	    if (! check.exists()) {
		index.size = -1;
	    } else {
		// Lengths are truncated to int.
		index.size = (int) check.length();
	    }
	}
    }

    public boolean checkSwitchToMD5() {
	if (index != null && index.nchildren > 0 && currentFStype(index, channelRoot.getPath()) == FS_PLAIN) {
	    // If the files on disk are FS_PLAIN and the properties say
	    // otherwise, then we need to convert over.
	    if (determineFStype(index) == FS_MD5) {
		// If the properties.txt says that the channel is an MD5
		// channel then we move the files over
		System.out.println("Upgrading " + getName() + " to new format.");
		try {
		    // The files are converted before the plain files are deleted, so a failed conversion
		    // returns before anything is removed.
		    convertFS(index, FS_MD5, channelRoot.getPath());
		} catch (IOException e) {
		    System.out.println("Fatal error: couldn't upgrade: " + getName());
		    return false;
		}

		// Clean up the plain files, but not the metadata
		String[] l = channelRoot.list();
		if (l != null) {
		    for(int i=0; i < l.length; i++) {
			if (! l[i].equals(infodir)) {
			    FileSystem.remove(new File(channelRoot, l[i]));
			}
		    }
		}

		fstype = FS_MD5;
	    }
	}
	return true;
    }

    /**
     * Sets the index of this file system.
     */
    public void setIndex(Index index, File indexFile) {
	this.index = index;
    }

    /**
     * Returns the index for this channel.
     */
    public Index getIndex() {
	return index;
    }

    /**
     * Returns the root of the channel's data.
     */
    public String getRoot() {
	return channelRoot.getPath();
    }

    /**
     * Sets the root of the channel data.
     */
    public void setRoot(String root) {
	channelRoot = new File(root);
    }

    /**
     * Gets the holding directory for this channel.
     */
    public File getHoldingDirectory() {
	return makeFile("holding");
    }

    /**
     * Returns the installation directory for this channel.
     */
    public File getInstallDirectory() {
	return makeFile("install");
    }

    /**
     * This is the place to put deleted files in stead of really deleting them.
     */
    public File getDeletedDirectory() {
	return makeFile("deleted");
    }

    /**
     * Loads the channel files-- the index, as is appropriate for this channel.
     */
    public boolean load() {
	if (! admin.exists()) {
	    return false;
	}

	// With no loadable index, the channel starts with an empty root directory index.
	if (! loadIndex()) {
	    setIndex(index = new Index(channelRoot.getPath()), null);
	    index.isDirectory = true;
        }

	holdingAreaIndex = IndexIO.read(new File(getHoldingDirectory(), "index.mrb"));

	// Don't keep a deleted directory around, so that leftover
	// files don't pile up on disk.
	FileSystem.remove(getDeletedDirectory());

	return true;
    }

    /**
	Returns the index of a holding area for a particular channel
    */
    public Index getHoldingAreaIndex() {
	return holdingAreaIndex;
    }

    /**
	Sets the index of a holding area for a particular channel
    */
    public void setHoldingAreaIndex(Index index) {
	this.holdingAreaIndex = index;
    }

    /**
     * Creates the channel files-- the index, as is appropriate for this channel.
     */
    public boolean create() {
	// If can't create either "channel" directory or "admin" directory
	if (! channelRoot.exists() && ! channelRoot.mkdirs()) {
	    return false;
	}
	if (! admin.exists() && ! admin.mkdirs()) {
	    return false;
	}

	setIndex(index = new Index(channelRoot.getPath()), null);

	// Hmm, should we save an empty index?
	index.isDirectory = true;

	return true;
    }

    public boolean delete(boolean deleteData) {

	// If the channel root cannot be removed, nothing else is done, and the data and manager state
	// are left unchanged.
	if (! FileSystem.remove(channelRoot)) {
	    return false;
	}

	if (deleteData) {
	    manager.deleteChannel(this);
	    if (! FileSystem.remove(getDataDirectory())) {
		return false;
	    }
	} else {
	    // Create a completely empty channel
	    create();
	}
	
	return true;
    }

    public synchronized void initialize(StatusObserver obs) {
	cacheBroken();
	newChannelHook();
    }

    protected void newChannelHook() {

	// Should we create the data directory lazily?

	if (this.manager.createDataDirectories) {
	    if (! dataRoot.exists()) {
		dataRoot.mkdirs();
	    }
	}
    }

    ChannelRequest addRequest(ChannelRequest r, StatusObserver o, Object context) {
	r.setObserver(o, context);
	return addRequest(r);
    }

    synchronized ChannelRequest addRequest(ChannelRequest r) {
	// The status is reset to QUEUED before the request is queued, so that a request that
	// completes at once keeps its final status.
	r.setStatus(QUEUED);
	manager.addRequest(r);
	return r;
    }

    // This is the way to determine if the download ever failed:
    // the install directory still exists.
    boolean cacheBroken() {
	return getInstallDirectory().exists();
    }

    /**
     * Walks the index and moves each file to the layout given by type. Directories are not
     * converted themselves; only their files are.
     */
    void convertFS(Index idx, int type, String path) throws IOException {
	if (idx.isDirectory) {
	    Index[] children = idx.children;
	    int i = idx.nchildren;
	    while (--i >= 0) {
		Index c = children[i];
		convertFS(c, type, path + File.separator + c.name);
	    }
	} else {
	    switch (type) {
		case FS_PLAIN:
		{
		    File from = new File(manager.makeMD5Path(idx));
		    File to = new File(path);
		    // Converting to plain copies the file, so the MD5 file stays in place.
		    copyFile(from, to);
		    break;
		}
		case FS_MD5:
		{
		    File from = new File(path);
		    File to = new File(manager.makeMD5Path(idx));

		    // Don't overwrite an existing MD5 file; if it is
		    // already there, just drop the plain file.
		    if (! to.exists()) { 
			// An existing MD5 file is kept. The plain duplicate is deleted rather than renamed
			// over it.
			FileSystem.renameFile(from, to);
		    } else {
			FileSystem.remove(from);
		    }
		    break;
		}
		
		default:
		    throw new RuntimeException("Unknown fs type: " + type);
	    }
	}
    }

    void copyFile(File from, File to) throws IOException {
	FileInputStream in = null;
	FileOutputStream out = null;

	try {
	    in = new FileInputStream(from);
	    out = FileSystem.createFile(to);
	    byte[] buf = new byte[2048];
	    int num;
	    // The loop ends when read returns 0 or -1. Errors while closing are ignored so that both
	    // streams get closed.
	    while ((num = in.read(buf, 0, buf.length)) > 0) {
		out.write(buf, 0, num);
	    }
       } finally {
           try { if (in != null) in.close(); } catch (IOException e) {}
           try { if (out != null) out.close(); } catch (IOException e) {}
       }
    }

    /**
     * Shows the cached name, which may still be null if getName() has not been called.
     */
    public String toString() {
	return this.getClass().getName() + "[dir=" + directory + ", name=" + name + "]";
    }

    /**
     * The size is computed lazily. It is -1 when there is no index or when some file's size cannot
     * be determined.
     */
    public int getSize() {
	Index idx = getIndex();
	if (idx != null) {
	    if (idx.size == -1) {
		setIndexSize(idx, channelRoot.getPath());
	    }
	    return idx.size;
	} else {
	     return -1;
	}
    }

    public ChannelRequest bringover(StatusObserver obs) {
	return bringover(obs, null);
    }

    /**
     * BringoverRequests are a bit odd. It is up to the manager to decide
     * whether a bringover request should execute immediately or wait until
     * other requests have finished. In our case, right now it is not
     * stored in the request queue. If it could be, then some other request
     * should be able to cancel it. Cancel should take some flags.
     */
    public ChannelRequest bringover(StatusObserver obs, Object context) {
	ChannelRequest request = new BringoverRequest(this);
	request.setObserver(obs, context);
	return request;
    }

    public ChannelRequest install(String s, StatusObserver v) {
	return install(s, v, null);
    }

    public ChannelRequest install(String s) {
	return addRequest(new InstallRequest(this, s), null, null);
    }

    public ChannelRequest install(String s, StatusObserver v, Object context) {
	return addRequest(new InstallRequest(this, s), v, context);
    }

    // Returns true if there is a holding area index to install.
    public boolean installNecessary() {
	if (holdingAreaIndex == null) {
	    return false;
	} else {
	    return true;
	}
    }

    public ChannelRequest remove(StatusObserver v) {
	return remove(v, null);
    }

    public ChannelRequest remove(StatusObserver v, Object context) {
	return addRequest(new RemoveRequest(this), v, context);
    }

    // There should be a user and a default channel unsubscribe method.
    // Default channel manager methods should go to default instances of
    // the user, transmitter, channel classes.

    public ChannelRequest unsubscribe(StatusObserver v) {
	return unsubscribe(v, null);
    }

    public ChannelRequest unsubscribe(StatusObserver v, Object context) {
	ChannelRequest req = new UnsubscribeRequest(this);
	req.setObserver(v, context);
	return addRequest(req);
    }

    public void cancel(ChannelRequest request) {
	manager.cancelRequest(request);
    }

    public synchronized void waitUntilInitialized() {
	try {
	    // An interrupt ends the wait, even if the channel is not yet initialized.
	    while (initialized == false) {
		wait();
	    }
	} catch (InterruptedException ie) {
	}
    }

    public String getDirectory() {
	return directory;
    }

    /**
     * Returns the channel's name.
     */
    public String getName() {
	// The name is cached after the first call. It comes from the "name" property if present, and
	// otherwise from the directory.
	if (name == null) {
	    Props p = getProperties();
	    if (p == null || (name = p.getProperty("name")) == null) {
		name = directory;
	    }
	}
	return name;
    }

    public String getExternalName() {
	if (externalName == null) {
	    return getName();
	}
	return externalName;
    }

    public String getDescription() {
	Props p = getProperties();
	if (p == null) {
	    return null;
	}
	return p.getProperty("description");
    }

    public Props getProperties() {
	if (properties == null) {
	    properties = getProps(null, "properties.txt");
	    if (properties == null) {
		properties = nullProperties;
	    }
	}
	return properties;
    }

    /**
     * A missing parameters.txt gives nullParameters, which falls back to nullProperties for
     * defaults.
     */
    public Props getParameters(Props defaults) {
	Props params = getProps(defaults, "parameters.txt");
	if (params == null) {
	    // If we return null, we'll keep going back to the disk
	    return nullParameters;
	} else {
	    return params;
	}
    }

    public Props getProps(Props defaults, String filename) {
	File propFile = getChannelFile(filename);
	Props props = new Props(defaults, null, propFile.getPath());
	if (props.load()) {
	    return props;
	} else {
	    return null;
	}
    }

    /**
     * Sortable implement to sort by channel directory.
     */
    public int compareTo(Sortable s, Object context) {
	// Channels sort by directory name; the display name is not used.
	return directory.compareTo(((Channel)s).directory);
    }

    /**
     * Returns the redirect map, loading it first if create is set.
     */
    Props getRedirectMap(boolean create) {
	if (redirectMap == null && create) {
	    redirectMap = new Props("Transmitter redirects", makeFile("redirectmap.txt").getPath());
	    redirectMap.load();
	}
	return redirectMap;
    }

    void recordRedirect(String redirectTo, int port) {
	Props map = getRedirectMap(true);
	// The value is stored as "host:port", for example "host:80", and saved at once.
	map.put("redirect", redirectTo + ":" + port);
	map.save();
    }

    void removeRedirect() {
	Props map = getRedirectMap(true);
	map.remove("redirect");
	map.save();
    }

    String getRedirect() {
	// This does not load the map. It returns null until recordRedirect(), removeRedirect() or
	// getRedirectMap(true) has loaded it.
	Props map = getRedirectMap(false);
	if (map == null) {
	    return null;
	}
	return map.getProperty("redirect");
    }

    /**
     *  END INTERFACE
     */

    /**
     * BEGIN CHANNEL LISTER
     */

    /** 
     * Returns true if the given file exists on the channel, false otherwise.
     */
    public boolean fileExists(String filename) {
	// Requires an index, so load() or create() must have run first.
	return index.pathToIndex(filename) != null;
    }

    /** 
     * Returns a list of known files
     */
    public String[] listDirectory(String dir) {
	// Returns null for a missing path or a file. Names are in the order of the index's children.
	Index i = index.pathToIndex(dir);
	if (i == null || !i.isDirectory) {
	    return null;
	}
	String[] files = new String[i.nchildren];
	for(int c=i.nchildren; --c >= 0; ) {
	    files[c] = i.children[c].name;
	}
	return files;
    }

    /**
     * This returns a description of the files in the holding area of
     * the channel that are different from the files in the channel:
     * the paths to be updated, created and deleted.
     */
    public Updates getPendingUpdates() {
	if (holdingAreaIndex == null) {
	    return null;
	}

	// These vectors exist only while compare() runs. The delete, update and create callbacks add
	// to them, so calling those callbacks at any other time fails on null.
	deletes = new Vector();
	creates = new Vector();
	updates = new Vector();

	// DiffMgr method implementations appear at the end of this file
	try {
	    Index.compare(holdingAreaIndex, index, this);
	} catch (IOException e) {
	}
	try {
	    return new Updates(updates, creates, deletes);
	} finally {
	    updates = null;
	    creates = null;
	    deletes = null;
	}
    }

    /*
     * END CHANNEL LISTER
     */

    /*
     * BEGIN DIFFMGR IMPLEMENTATION
     */

    /**
     * A file in the channel but not in the update... delete it
     */
    public void delete(Index idx) {
	deletes.addElement(idx.getPath());
    }

   /**
    * A file in the channel and in the update but that differ..
    */
   public void update(Index before, Index after) {
   	// Only files count as updates; directory entries are skipped.
   	if (!before.isDirectory) {
   		updates.addElement(before.getPath());
   	}
   }


   /**
    * A file in the update but not in the channel ..create
    */
   public void create(Index after) {
   	creates.addElement(after.getPath());
   }

}
