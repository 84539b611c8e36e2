/*
 * Receives a channel update into a holding area, writing each file body to a path built from its
 * checksum and checking it against that MD5 checksum. The handle methods first queue every command
 * from the transmitter in cmds. If the bodies arrive in the same reply, handleFileData stores
 * them. Otherwise handleEndUpdates collects the missing ones into dcmds and queues this object
 * again as a GETFILES request; processFiles and processFile then store them, resuming partial
 * files or applying diffs. updateHoldingIndex applies cmds to the old index and finally writes
 * index.mrb, with collection stopped, disabled or restarted around each step.
 */
package marimba.protocol;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.MD5InputStream;
import marimba.io.MD5OutputStream;
import marimba.io.RAFInputStream;
import marimba.io.RAFOutputStream;
import marimba.util.Checksum;

public class BringoverRequest extends ChannelRequest {
    public static boolean debug = false;
    public static boolean verbose = false;

    protected boolean tryOptimized = true;

    /**
     * Set by handleBeginUpdates; true means file bodies follow in this reply (handleFileData),
     * false means they are fetched later through dcmds.
     */
    protected boolean dataAsWell;

    ChannelManager chmgr;

    /**
     * Every command received, in arrival order; editIndex applies them to the index, and getExtent
     * scans them.
     */
    Vector cmds = new Vector ();
    /**
     * Built by getDataCmds with one entry per distinct checksum still needing data; processFile
     * consumes them strictly in order through current.
     */
    Vector dcmds = new Vector (); // deferred commands
    /**
     * Built once on the first updateHoldingIndex call and reused by later calls.
     */
    Index resultingIndex;

    static final int BUF_SIZE = 8192;
    /**
     * Allocated on first use and shared by transferFile and processFile.
     */
    protected byte data[];

    protected BringoverRequest (Channel ch)
    {
	super (ch, ProtocolConstants.BRINGOVER_REQUEST);
	chmgr = ch.manager;
    }


    // General methods

    public void prepareRequest ()
    {
	if (channel.holdingAreaIndex == null)
	    index = channel.index; // pre-existing index
	else
	    index = channel.holdingAreaIndex; // for recovery cases
	channel.mapIndex(index); // abspaths of the old files, to ask for diffs against them

	// Stays stopped until startGC runs in updateHoldingIndex or handleEndUpdates.
	stopGC();
    }

    boolean isLocalRequest ()
    {
	return false;
    }


    public boolean handleBeginUpdates (int numFiles, boolean dataAsWell)
    {
	File hdir = channel.getHoldingDirectory();
	// If the holding directory cannot be created, the request fails with ERROR_CACHE before any
	// status change.
	if (!hdir.exists()) {
	    if (!hdir.mkdirs()) {
		setError (ProtocolConstants.ERROR_CACHE, "Cannot create holding area");
		return false;			   
	    }
	}
	
	this.dataAsWell = dataAsWell;

	setStatus (ProtocolConstants.RECEIVING);
	initializeProgress (numFiles);

	return true;
    }

        
    /**
     * Register the file as immediate, then transfer it.
     */

    public boolean transferImmediate (FileCommand fc, FastInputStream in) 
	throws IOException
    {
	// Disable garbage collection
	disableGC ();

	try {
	    // The checksum is registered while collection is disabled; finally re-enables it even if
	    // addImmediate throws.
	    channel.addImmediate (fc.checksum);
	} finally {
	    enableGC ();
	}

	return transferFile (fc, in);
    }

    public boolean transferFile (FileCommand fc, FastInputStream in) 
      throws IOException
    {	
	// The name comes from the checksum, so identical content always maps to the same holding file.
	String holdpath = chmgr.makeMD5Path (fc.checksum);
	File holdfile = new File (holdpath);

	int n;

	MD5OutputStream mdos = new MD5OutputStream (FileSystem.createFile (holdfile));
	FastOutputStream fdos = new FastOutputStream (mdos);
	
	// The length prefix is kept in fc.length, which getDataCmds later compares with the size of a
	// stored file.
	n = in.readInt ();
	fc.length = n;
	
	if (debug) {
	    debug ("Created " + fc.path + " " + holdfile);
	}
	
	if (data == null)
	    data = new byte [BUF_SIZE];
	
	// Read in the data and write it out
	
	try {
	    while (n > 0) {
		// Reads at most BUF_SIZE bytes per call; for 20000 bytes with full reads that is 8192,
		// 8192, then 3616. A read of 0 just loops again.
		int chunk = (n > data.length) ? data.length : n;
		int r = in.read (data, 0, chunk);
		if (r < 0) {
		    // Lost network connection.
		    setError (ProtocolConstants.ERROR_NETWORK, "Lost network connection");
		    return false;
		}
		else if (r > 0) {
		    fdos.write (data, 0, r);
		    n -= r;
		    addProgress (r);
		}
	    }	
	} finally {
	    // Closing in finally releases the file even when the network read fails part way.
	    fdos.close ();
	}
	
	// Verify the checksum

	Checksum cs = mdos.getChecksum ();
	// A mismatched file is removed, so a later getDataCmds will not count it as already stored.
	if (!cs.equals (fc.checksum)) {
	    setError (ProtocolConstants.ERROR_NETWORK,
		      "Checksum mismatch: " + cs + ", " + fc.checksum);
	    FileSystem.remove (holdfile); // remove file with bad checksum
	    return false;
	}

	return true;
    }


    // These handlers just add commands to cmds.


    public boolean handleCreateDirectory (FileCommand fc)
         throws IOException
    {
	// These handlers only record the command; no file work happens until the data or
	// end-of-updates stage.
	fc.type = ProtocolConstants.CREATE_DIRECTORY;
	cmds.addElement (fc);
	return true;
    }
    
    public boolean handleCreateFile (FileCommand fc)
         throws IOException
    {
	fc.type = ProtocolConstants.CREATE_FILE;
	cmds.addElement (fc);
	// Without data in the reply, progress advances by the path length of each command.
	if (!dataAsWell)
	    addProgress (fc.path.length());
	return true;
    }
    
    public boolean handleUpdateFile (FileCommand fc)
         throws IOException
    {
	fc.type = ProtocolConstants.UPDATE_FILE;
	cmds.addElement (fc);
	if (!dataAsWell)
	    addProgress (fc.path.length());
	return true;
    }
    
    public boolean handleDeletePath (FileCommand fc)
    {
	fc.type = ProtocolConstants.DELETE_PATH;
	cmds.addElement (fc);
	if (!dataAsWell)
	    addProgress (fc.path.length());

	if (debug) {
	    debug ("[Bringover: Deleting " + fc.path + "]");
	}
	return true;
    }


    public boolean handleFileData (FastInputStream in)
         throws IOException
    {	
	disableGC ();
	
	try {
	    // The edited index is built and published before any body arrives.
	    updateHoldingIndex (false);
	} finally {
	    enableGC ();
	}
    
	int n = cmds.size();
	for (int i = 0; i < n; i++) {
	    FileCommand fc = (FileCommand) cmds.elementAt(i);
	    
	    // Only create and update commands carry bodies, and the stream must deliver them in cmds
	    // order.
	    switch (fc.type) {
	    case ProtocolConstants.CREATE_FILE:
	    case ProtocolConstants.UPDATE_FILE:
		if (!transferFile (fc, in)) {
		    // Clearing the holding index makes the next prepareRequest fall back to channel.index.
		    channel.holdingAreaIndex = null;
		    return false;
		}
		break;
	    }
	}

	return true;
    }

    public boolean handleEndUpdates () 
    {
	// Bodies already arrived through handleFileData, so the index can be committed at once.
	if (dataAsWell) {
	    boolean rv = updateHoldingIndex (true);
	    startGC();
	    return rv;
	} else {
	    disableGC ();
	    try {
		getDataCmds (); // convert cmds to dcmds
		
		if (verbose) {
		    // The cached list holds every cmds entry not in dcmds, so directory and delete
		    // commands are counted in it too.
		    Vector vecInCache = cmdDiff (cmds, dcmds);
		    
		    System.out.println ("[Cached files: " + vecInCache.size() + "]");
		    printCmds (vecInCache);
		    
		    System.out.println ("[Files to get from transmitter: " + dcmds.size() + "]");
		    printCmds (dcmds);
		}
		
		// Now all of the missing files are neatly sorted into the deferred requests vector (dcmds)
		if (dcmds.size() == 0)
		    // Process it completely now
		    return updateHoldingIndex (true);
		else {
		    boolean rv = updateHoldingIndex (false);
		    // The same object is queued again as a GETFILES request, so dcmds and current stay
		    // available to processFiles and processFile.
		    type = ProtocolConstants.GETFILES_REQUEST;
		    channel.addRequest (this);
		    return rv;
		}
	    } finally {
		enableGC ();
	    }
	}
    }


    /**
     * Collect the file commands whose data is not yet stored locally.
     */
    
    void getDataCmds ()
    {
	ChannelManager m = channel.manager;
	int n = cmds.size();
	
	Hashtable files = new Hashtable (10);
	dcmds = new Vector ();
	
	for (int i = 0; i < n; i++) {
	    FileCommand fc = (FileCommand) cmds.elementAt(i);
	    
	    switch (fc.type) {
	    case ProtocolConstants.CREATE_FILE:
	    case ProtocolConstants.UPDATE_FILE:
		// A checksum already queued is skipped, since its data is needed only once.
		if (files.get (fc.checksum) != null)
		    continue;
		
		String name = m.makeMD5Path (fc.checksum);
		File file = new File (name);

		int size = 0;
		if (file.exists()) {
		    size = (int) file.length();
		    // A stored file at least as long as the expected length counts as complete.
		    if (size >= fc.length)
			continue;
		}
		
		// ROUND DOWN TO 64 BYTE BLOCK
		fc.offset = size & ~0x3F;

		// Check if there is an original file to compute
		// differences from.
		Index oldindex = index.pathToIndex (fc.path);
		// abspath is filled by mapIndex in prepareRequest.
		if (oldindex != null && oldindex.abspath != null) {
		    // Only store the old checksum if it is available,
		    // so the delta-calculator doesn't bother trying to open it.
		    File orig = new File (oldindex.abspath);
		    if (orig.exists()) {
			fc.origChecksum = oldindex.getChecksum();
		    }
		}

		files.put (fc.checksum, fc);
		dcmds.addElement (fc);
	    }
	}
    }

    // Print a Vector of FileCommand's.

    void printCmds (Vector v)
    {
	Enumeration e = v.elements();
	while (e.hasMoreElements()) {
	    FileCommand fc = (FileCommand) e.nextElement();
	    System.out.println ("\t" + fc.toReadableString());
	}
    }

    // Find the difference between two Vectors of FileCommands
    
    Vector cmdDiff (Vector a, Vector b)
    {
	// contains compares with equals, so each entry of a is checked against all of b.
	Vector c = new Vector ();

	Enumeration e2 = a.elements();
	while (e2.hasMoreElements()) {
	    Object o = e2.nextElement();
	    if (!b.contains (o))
		c.addElement (o); // a[i] is not in b
	}
	return c;
    }
	    
    public void setStatus (int status)
    {
	// Once the status moves past updating the channel, the index
	// that was relevant before this update is no longer needed,
	// so we clear it here.
	if (status > ProtocolConstants.DONE)
	    channel.holdingAreaIndex = null;
	
	super.setStatus (status);
    }


    /**
     * Returns false when status is past DONE or any step throws; lastTime writes index.mrb and
     * moves status to DONE.
     */
    boolean updateHoldingIndex (boolean lastTime)
    {
	// After status passes DONE this does nothing and returns false.
	if (status <= ProtocolConstants.DONE) {
	    try {
		if (resultingIndex == null) {
		    resultingIndex = FileCommand.editIndex (index, cmds);
		    channel.holdingAreaIndex = resultingIndex;
		    // The immediate set is dropped once the edited index is published as the holding
		    // index.
		    channel.immediateFiles = null;
		}

		if (lastTime) {
		    // Commit the holding index when done
		    File hindex = new File (channel.getHoldingDirectory(), "index.mrb");
		    // The holding index is written with checksums and sizes, then status moves to DONE.
		    resultingIndex.getSize();
		    
		    IndexIO.write (resultingIndex, hindex, ProtocolConstants.INDEX_CHECKSUMS | ProtocolConstants.INDEX_SIZE);
		    
		    setStatus (ProtocolConstants.DONE);
		    startGC ();
		} else {
		    restartGC ();
		}
		return true;
	    } catch (Exception e) {
		// The error is recorded and control falls through to return false.
		setError (ProtocolConstants.ERROR_INTERNAL, e.getMessage());
		e.printStackTrace();
	    }
	}
	return false;
    }

    public boolean handleNoUpdates ()
    {
	if (debug)
	    System.out.println ("[No updates]");
	restartGC ();
	return true;
    }

    // FILE_DATA REQUEST
    public boolean processFiles (int numfiles)
    {
	setStatus (ProtocolConstants.RECEIVING);

	// The reply must carry exactly one file per deferred command.
	if (numfiles != dcmds.size()) {
	    setError (ProtocolConstants.ERROR_PROTOCOL, "Wrong number of files: " + numfiles + " != " + dcmds.size());
	    return false;
	}

	int size = 0; // number of new bytes
	// Progress counts only new bytes: a file of 5000 bytes resuming at 960 adds 4040.
	for (int i = dcmds.size() - 1; i >= 0; i--) {
	    FileCommand fc = (FileCommand) dcmds.elementAt (i);
	    size += fc.length - fc.offset;
	}
	initializeProgress (size);

	// Index of the next dcmds entry that processFile expects.
	current = 0;
	return true;
    }

    int current;

    public boolean processFile (FastInputStream in, Checksum cs1, Checksum cs2, int offset)
    {
	ChannelManager m = channel.manager;
	int n = 0;

 	if (debug)
 	    System.out.println ("Processing: " + cs1 + "/" + offset);

	// An invalid checksum from the reader is treated as a dropped connection.
	if (!cs1.valid()) {
	    // Lost network connection.
	    setError (ProtocolConstants.ERROR_NETWORK, "Lost network connection");
	    return false;
	}

	FileCommand fc;
	try {
	    // current advances even on failure; a reply with more files than dcmds throws
	    // ArrayIndexOutOfBoundsException, reported as missing data.
	    fc = (FileCommand) dcmds.elementAt (current ++);
	    if (!fc.checksum.equals (cs1) || offset != fc.offset) {
		setError (ProtocolConstants.ERROR_PROTOCOL, "Bad checksum");
		return false;
	    }
	} catch (ArrayIndexOutOfBoundsException ex) {
	    setError (ProtocolConstants.ERROR_PROTOCOL, "Missing some data on reply");
	    return false;
	}
    
	File file = new File (m.makeMD5Path (cs1));
	FastOutputStream fdos = null;
	MD5InputStream oldis = null;

	try { // guarantee that fdos is closed

	    if (data == null)
		data = new byte [BUF_SIZE];

	    // Read in the data and write it out
	    MD5OutputStream md5os;

	    // For a resume, the first fc.offset bytes are read through an MD5 stream so the digest
	    // covers them, and writing then continues from that offset with the same digest. With
	    // offset 960 that is one read of 960 bytes, then a seek to 960.
	    if (offset > 0) {
		// Resume a partial file: digest the part already stored
		oldis = new MD5InputStream (file);
		try {
		    int left = fc.offset;
		    while (left > 0) {
			int chunk = (left > data.length) ? data.length : left;
			n = oldis.read (data, 0, chunk);
			if (n <= 0) {
			    setError (ProtocolConstants.ERROR_NETWORK, "Partial file read error");
			    return false;
			}
			left -= n;
		    }
		} finally {
		    // Closed before getDigest is used below; only the digest state is needed afterwards.
		    oldis.close();
		}
		RAFOutputStream rafos = new RAFOutputStream (file);
		rafos.seek (fc.offset);
		md5os = new MD5OutputStream (rafos, oldis.getDigest(), fc.offset);
	    } else {
		md5os = new MD5OutputStream (FileSystem.createFile (file));
	    }

	    fdos = new FastOutputStream (md5os);
	    int nc = in.readInt();

	    // Without a valid second checksum the reply holds nc raw bytes to append.
	    if (cs2 == null || !cs2.valid()) {
		if (debug)
		    System.out.println ("Update without diffs to " + file.getPath());

		while (nc > 0) {
		    int chunk = (nc > data.length) ? data.length : nc;
		    int nr = in.read (data, 0, chunk);
		    if (nr < 0) {
			// Lost network connection.
			setError (ProtocolConstants.ERROR_NETWORK, "Lost network connection");
			return false;
		    }
		    else if (nr > 0) {
			fdos.write (data, 0, nr);
			nc -= nr;
			addProgress (nr);
		    }
		}
	    } else {
		// cs2 != null => use cs2 as the FROM file and
		// apply the diffs from the transmitter.
		File ffile;
	    
		// The diff base is the installed channel file unless channels share storage, in which case
		// it is the file named by cs2.
		if (!m.channelsShare) {
		    ffile = channel.getChannelFile (fc.path);
		} else {
		    ffile = new File (m.makeMD5Path (cs2));
		}

		if (debug)
		    System.out.println ("Applying diffs to " + ffile.getPath() + " for " + file.getPath());

		RandomAccessFile rafis = new RandomAccessFile (ffile, "r");
		RAFInputStream bis = new RAFInputStream (rafis);
		FastInputStream fis = new FastInputStream (bis);
		try {
		    DiffReader.apply (fis, in, fdos);
		} finally {
		    bis.close();
		}
	    }
	    // Closing first completes the digest; setting fdos to null stops the finally block from
	    // closing it twice.
	    fdos.close();
	    fdos = null;
		
	    Checksum cs = md5os.getChecksum();
	    if (!cs.equals (cs1)) {
		setError (ProtocolConstants.ERROR_NETWORK, "Checksum mismatch");
		if (debug) {
		    System.out.println ("Failed on file: " + file + ", " + fc.path +
					", got cs = " + cs);
		} else {
		    // In debug mode the bad file is kept on disk for inspection.
		    FileSystem.remove (file); // remove file with bad checksum
		}
		return false;
	    }
	} catch (IOException ex) {
	    setError (ProtocolConstants.ERROR_FILE_IO, "Couldn't store channel data");
	    ex.printStackTrace();
	    return false;
	} finally {
	    if (fdos != null)
		try { fdos.close (); } catch (IOException ex) { }
	}
	return true;
    }

    public boolean finishFiles ()
    {
	// Commits the holding index after all deferred files have been stored.
	return updateHoldingIndex (true);
    }

    /**
     * Returns the longest directory shared by all non-directory commands, or the single path when
     * only one exists. For "a/b/x" then "a/c/y", extent shrinks from 5 to 2, lastIndexOf('/', 2)
     * gives 1, and the result is "a".
     */
    public String getExtent ()
    {
	// The extent is only defined once the update is committed.
	if (getStatus() != ProtocolConstants.DONE)
	    return null;

	int n = cmds.size();
	if (n == 0)
	    return null;

	int extent = -1;
	FileCommand last = null;
	int cfile = 0;
	int pos;
	
	for (int i = 0; i < n; i++) {
	    FileCommand fc = (FileCommand) cmds.elementAt(i);
	    switch (fc.type) {
	    case ProtocolConstants.CREATE_DIRECTORY:
		continue;
	    default:
		cfile++;
		if (last != null) {
		    String last_path = last.path;
		    String fc_path = fc.path;
		    // Walks both paths while characters match, never past the current extent.
		    for (pos = 0; pos < extent && pos < fc_path.length() && last_path.charAt(pos) == fc_path.charAt(pos); pos++) {
			;
		    }
		    if (pos < extent) {
			last = fc;
			extent = pos;
		    }
		} else {
		    extent = fc.path.length();
		    last = fc;
		} 
	    }
	}

	if (last == null)
	    return null;

	String lastpath = last.path;

	if (cfile == 1)
	    return lastpath;

	// Cuts back to the last '/' at or before the common prefix length, so a partial directory name
	// is not returned.
	extent = lastpath.lastIndexOf ('/', extent);

	if (extent > 0)
	    return lastpath.substring (0, extent);
	else
	    return "";
    }

    public void run()
    {
	// The request runs as a network request on its own thread body.
	runNetwork ();
    }

    /**
     * Command-line driver that brings one channel over and prints its extent and outcome.
     */
    public static void main (String av[]) {
	String host = "localhost";
	int port = 80;

	String usage = "Usage: BringoverRequest -host <host>:<port> -debug -verbose -id <channel root> <channel name>";

	int i = 0;
	// Default tuner ID parsed in base 36; -id replaces it.
	long id = Long.parseLong ("debugging", 36);
	while (i < av.length) {
	    if (av[i].equals ("-host") && i + 1 < av.length) {
		host = av[i+1];
		int n = host.indexOf (':');
		// "host:8080" becomes host "host" and port 8080; a port that is not a number exits with
		// usage.
		if (n >= 0) {
		    try {
			port = Integer.parseInt (host.substring (n+1));
		    } catch (NumberFormatException ex) {
			System.err.println ("invalid host specification: " + host);
			System.err.println (usage);
			System.exit (1);
		    }
		    host = host.substring (0, n);
		}
		i = i + 2;
	    } else if (av[i].equals ("-debug")) {
		ChannelRequest.debug = BringoverRequest.debug = true;
		i = i + 1;
	    } else if (av[i].equals ("-verbose")) {
		BringoverRequest.verbose = true;
		i = i + 1;
	    } else if (av[i].startsWith ("-id")) {
		id = Long.parseLong (av[i+1]);
		i = i + 2;
	    } else if (av[i].startsWith ("-")) {
		System.err.println ("Unknown option: " + av[i]);
		System.err.println (usage);
		System.exit (1);
	    } else {
		// The first non-option argument is the channel root, and the next is the channel name.
		break; // must be the channel name
	    }
	}
	
	ChannelManager c = new ChannelManager (av[i], host, port, null);
	c.tunerID = id;
	c.initialize();
	System.out.println (c);

	// Creates the channel if needed, sends its bringover request and blocks until it completes.
	ChannelRequest bh = c.getChannelCreate (av[i+1]).bringover (null);
	bh.send ();
	bh.waitUntilComplete ();

	System.out.println ("Bringover Extent = " + bh.getExtent());

	// Status ERROR marks a failed request.
	if (bh.getStatus() == ProtocolConstants.ERROR)
	    System.out.println ("[Failed: " + bh.getErrorMessage() + "]");
	else
	    System.out.println ("[Request succeeded]");

	System.exit (0);
    }
}
