/*
 * Represents one file operation (create directory, create or update file, delete path), built from
 * an index entry, a path, checksums or a parsed string. Commands can be chained through next and
 * sorted by path. editIndex applies a list of them in order to a copy of an index and returns the
 * edited tree.
 */
package marimba.protocol;

import java.util.StringTokenizer;
import java.util.Vector;

import marimba.util.Checksum;
import marimba.util.Sortable;

//
// A class encapsulating a file command.
//
// - create(C)
// - delete(P)
// - update(C)
//
public class FileCommand implements ProtocolConstants, Sortable {

    /**
     * The next command in the linked list.
     */
    public FileCommand next;
    /**
     * length stays -1 unless a constructor supplies it, and editIndex copies it into the new
     * entry's size.
     */
    public int type, length = -1;
    public String path;
    public Checksum checksum;
    /**
     * Defaults to a zero checksum unless a constructor passes an original one.
     */
    public Checksum origChecksum = new Checksum(0L, 0L);
    public int offset;
    public Index index;
    public boolean notInIndex;
    
// -- constructors -----------------------------------------------------------

    public FileCommand() {
    }

    public FileCommand(String str) {
        // "[", "]" and space are all delimiters, so a bracketed string splits into type, two
        // base-36 checksum halves and an optional path.
        StringTokenizer tok = new StringTokenizer(str, "[] ");
        type = Integer.parseInt(tok.nextToken());
        checksum = new Checksum(Long.parseLong(tok.nextToken(), 36), Long.parseLong(tok.nextToken(), 36));
        if (tok.hasMoreTokens()) {
            path = tok.nextToken();
        }
    }

    public FileCommand(Index i, int type) {
        index = i;
        this.type = type;
        this.path = index.getPath();
        // The index entry itself is stored as the checksum, so the command shares that object.
        this.checksum = i;
    }

    public FileCommand(Index i, Checksum oldChecksum , int type) {
        index = i;
        this.type = type;
        this.path = index.getPath();
        // A delete carries no new checksum, so checksum is left null.
        if( type != DELETE_PATH )
            this.checksum = i;
        this.origChecksum = oldChecksum;
    }

    public FileCommand(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public FileCommand(String path, int type, int length) {
        this(path, type);
        this.length = length;
    }   

    public FileCommand(Checksum chksum, Checksum origChksum, int offset) {
        this.checksum = chksum;
	this.origChecksum = origChksum;
        this.offset = offset;
    }

// -- protocol functions -----------------------------------------------------

    //
    // Edit an index by a list of FileCommands.  
    // Returns a new index that has the changes.
    //
    public static Index editIndex(Index index, Vector v) {
        
        // Edits go to the clone, not to the index passed in.
        index = (Index)index.clone();
	int n = v.size();
	// Commands run in vector order, so a later command for the same path replaces the result of an
	// earlier one.
	for (int i = 0; i < n; i++) {
	    FileCommand cmd = (FileCommand)v.elementAt(i);
	    switch (cmd.type) {
            case CREATE_DIRECTORY: 
            {
		Index t = new Index(cmd.path);
                t.isDirectory = true;
		index.replaceSubTree(t.path, t);
		break;
            }
	    case CREATE_FILE:
	    case UPDATE_FILE: 
            {
                Index t = new Index(cmd.path);
                t.setChecksum(cmd.checksum); 
                if (cmd.notInIndex) {
                    t.excludeChecksum = true;
                }
		index.replaceSubTree(t.path, t);
                // Set after insertion on the same entry object, so -1 is stored when no length was
                // given.
                t.size = cmd.length;
		break;
            }
	    case DELETE_PATH: 
            {
		// Replacing with null removes the entry or subtree at that path.
		index.replaceSubTree(cmd.path, null);
		break;
            }
	    }
	}
	return index;
    }

// -- Object -----------------------------------------------------------------

    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	else if (obj instanceof FileCommand) {
	    FileCommand cmd = (FileCommand)obj;
	    // Only type and path are compared, so two updates of one path with different checksums
	    // count as equal.
	    if (cmd.type == type && (cmd.path == null ? path == null : cmd.path.equals(path))) {
		return true;
	    }
	}
	return false;
    }

// -- Sortable ---------------------------------------------------------------

    public int compareTo(Sortable o, Object context) {
	// Only a null context is accepted, and ordering is plain string order of paths.
	if (o instanceof FileCommand && context == null) {
	    return path.compareTo(((FileCommand)o).path);
	}
	throw new IllegalArgumentException(o + " not " + getClass().getName());
    }

    public String toString() {
        return "[" + type + " " + checksum + " " + path + "]";
    }

    // A more readable form.
    public String toReadableString() {
        // An unknown type leaves typeStr null, which prints as "null".
        String typeStr = null;
        switch(type) {
            case CREATE_DIRECTORY: typeStr = "CREATE_DIRECTORY "; break;
            case CREATE_FILE: typeStr = "CREATE_FILE "; break;
            case UPDATE_FILE: typeStr = "UPDATE_FILE "; break;
            case DELETE_PATH: typeStr = "DELETE_PATH "; break;
        }
        return "[" + typeStr + " " + checksum + " " + path + "]";
    }
}
