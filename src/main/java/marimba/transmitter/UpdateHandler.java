package marimba.transmitter;

import java.io.IOException;

import marimba.protocol.DiffMgr;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.Protocol;
import marimba.protocol.ProtocolConstants;
import marimba.util.Checksum;

public class UpdateHandler extends Handler implements ProtocolConstants, DiffMgr {
    
    static final boolean debug = false;

    FileCommand commands;	 // Linked list of commands.
    FileCommand last;		 // Last node in linked list.
    int count;
    boolean checkOnly;
    boolean opt_failed;
    
    /** Checksum of the client's index, sent instead of the full index. **/
    public Checksum checksum;
    
    DiffMgr observer;

    public UpdateHandler() {
	super(null, null);
    }
    
    public void initialize(RequestHandler rqh) {
	super.initialize(rqh);
    }
    
    /**
     * In check-only mode differences go only to the observer, no commands are built, and the
     * client is told there are no updates.
     */
    public void makeCheckOnly() {
	checkOnly = true;   // default is false
    }
    
    public void setObserver(DiffMgr observer) {
	// Set observer if interested
	this.observer = observer;
    }
    
    /**
     * Compute differences in file system versus an existing index.
     */
    public void process(Protocol p) throws IOException, Throwable {

	Server sd = handler.server;
	Index tindex = indexRef.tunerIndex;
	IndexCacheEntry civ = null;
	
	// The client may pass only the checksum instead of the index.
	// If the index is not cached here, ask the client for it.
	if (index == null) {
	    if (checksum == null) {
		p.replyIndexRequired();
		return;
		
	    } else {
		if (checksum.equals(tindex)) {
		    index = tindex;
		    
		} else {
		    civ = sd.indexCache.find(checksum);
		    // Cache miss: the client must resend the full index, and opt_failed marks this in the
		    // log as 'f'.
		    if (civ.index == null) {
			p.replyIndexRequired();
			opt_failed = true;
			return;
		    }
		    index = civ.index;
		    commands = civ.cmds; // May be null
		}
	    }

	} else if (index.nchildren > 0) {
	    civ = sd.indexCache.find(index);
	}

	// Let the plugin process the request.
	plugin = serverChannel.getPlugin();
	try {
	    plugin.processRequest(this);
	    
	} catch (Throwable t) {
	    plugin.debugPrint(t);
	    throw t;
	}
	if (redirectHost != null) {
	    p.replyRedirect(redirectHost, redirectPort);
	    return;
	}

	// check for plugin index
	if (pluginIndex != null) {
	    // Commands cached for this index were built against the tuner index, so drop them and
	    // compare against the plugin's index.
	    commands = null;
	    tindex   = pluginIndex;
	}

	// Create file system operations to match desired index.
	if (commands == null) {
	    Index.compare(tindex, index, this);

	} else if (commands == IndexCacheEntry.emptySet) {
	    // Turn the cached no-changes marker back into null so the reply says there are no updates.
	    commands = null;
	}

	// Add cmds to the entry only if not already there.
	if (civ != null && index != null && civ.index == null) {
	    civ.index = index;
	    // check for plugin index
	    if (pluginIndex == null) {
		// emptySet caches "no changes" so a later hit is not mistaken for a missing command list
		// and compared again.
		civ.cmds = (commands == null) ? IndexCacheEntry.emptySet : commands;

	    } else {
		// Plugin-derived commands are not cached, since they depend on the plugin's index.
		civ.cmds = null;
	    }
	}

	int v = p.getVersion();
	// Protocol version 8 and below gets file contents right after the command directory, so length
	// totals the data itself.
	boolean inline = (v <= 8);

	// Empty command reply if there are no changes.
	if (commands == null) {
	    p.replyNoUpdates();
	    return;
	}

	// Else enumerate command directory and data to be sent
	count = length = 0;
	for (FileCommand cmd = commands; cmd != null; cmd = cmd.next) {
	    switch (cmd.type) {
	    case CMD_CREATE_FILE:
	    case CMD_UPDATE_FILE:
		cmd.length = getDataLength(cmd);
		if (inline) {
		    // Length is actual - total updates length
		    length += cmd.length;

		} else if (hasImmediateData(cmd.index)) {
		    // Immediate data - add data length
		    length += cmd.length;

		} else {
		    // Otherwise add command length
		    length += cmd.path.length();
		}
		break;

	    case CMD_CREATE_DIR:
		length += cmd.path.length();
		if (v < 11) {
		    // Before protocol version 11, directory creates add their path length but are not
		    // counted in the command total.
		    continue;
		}
		break;

	    case CMD_DELETE:
		if (!inline) {
		    length += cmd.path.length();
		}
		break;           
	    }

	    count++;
	}

	p.replyUpdatesFollow(count, length, inline);

	// Write command directory to the client.
	for (FileCommand cmd = commands; cmd != null; cmd = cmd.next) {
	    switch (cmd.type) {
	    case CMD_DELETE:
		p.replyDelete(this, cmd);
		break;

	    case CMD_UPDATE_FILE:
		p.replyUpdate(this, cmd);
		break;

	    case CMD_CREATE_DIR:
	    case CMD_CREATE_FILE:
		p.replyCreate(this, cmd);
		break;

	    default:
		System.err.println("Server cannot execute: " + cmd.type);
		break;
	    }
	}

	sd.progress(handler);
	if (!inline) {
	    return;
	}

	// Else send all file contents
	for (FileCommand cmd = commands; cmd != null; cmd = cmd.next) {
	    switch (cmd.type) {
	    case CMD_UPDATE_FILE:
	    case CMD_CREATE_FILE:
		p.sendFile(this, cmd);
		sd.progress(handler);

		if (observer != null) {

		    if (cmd.type == CMD_CREATE_FILE) {
			observer.create(cmd.index);

		    } else {
			observer.update(cmd.index, cmd.index);
		    }
		}
		break;

	    case CMD_DELETE:
		// Nothing to send, so just inform the observer.
		if (observer != null) {
		    observer.delete(cmd.index);
		}
		break;

	    default:
		break;
	    }
	}
    }
    
    // Record differences between indexes, add command to linked list.
    // These methods implement the DiffMgr interface.
    public void delete(Index index) {
	
	if (!checkOnly) {
	    add(new FileCommand(index, CMD_DELETE));

	} else {
	    // Inform the observer of the changes.
	    if (observer != null) {
		observer.delete(index);
	    }
	}
    }
    
    public void create(Index index) {
	
	if (!checkOnly) {
	    add(new FileCommand(index,
				(index.isDirectory) ? CMD_CREATE_DIR :
				CMD_CREATE_FILE));

	} else {
	    // Inform the observer of the changes.
	    if (observer != null) {
		observer.create(index);
	    }
	}
    }
    
    public void update(Index ni, Index oi) {
	// A file replaced by a directory becomes a delete followed by a create; a directory that stays
	// a directory needs no command.
	if (ni.isDirectory()) {
	    // Don't need to write payload for directories
	    // Only if not already a directory
	    if (!oi.isDirectory()) {
		delete(oi);
		create(ni);
	    }
	    return;
	}
	
	if (!checkOnly) {
	    add(new FileCommand(ni, CMD_UPDATE_FILE));

	} else {
	    // Inform the observer of the changes
	    if (observer != null) {
		observer.update(ni, oi);
	    }
	}
    }
    
    public void getLogBytes(ByteBuffer bb) {
	String channel = (this.channel == null) ? channelDir : this.channel.getDirectory();
	bb.append('/').append(channel);

	if (checksum != null) {
	    bb.append("/opt_upd_").append(opt_failed ? 'f' : 't');

	} else {
	    bb.append("/upd");
	}
    }
    
    /**
     * Commands keep the order of the diff callbacks; last is only read once commands is non-null.
     */
    void add(FileCommand cmd) {
	if (commands == null) {
	    commands = cmd;
	    
	} else {
	    last.next = cmd;
	}
	last = cmd;
    }
}
