package marimba.transmitter;

import java.util.Vector;

import marimba.protocol.DiffMgr;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.ProtocolConstants;

/**
 * Compare the contents of a directory with a set of commands.
 * This class implements the DiffMgr interface, which means
 * you can ask is a directory "different" from the contents implied
 * by the Command set.
 *
 */
class CommandList extends Vector implements DiffMgr, ProtocolConstants {
    /**
     * The observer notified when a file's state changes on the disk.
     */
    PutbackObserver observer;

    /**
     * Create a command list with the given observer.
     * @param observer the observer notified of the command list results.
     */
    CommandList(PutbackObserver observer) {
	this.observer = observer;
    }

    public void delete(Index index) {
	addElement(new FileCommand(index, DELETE_PATH));
    }

    public void create(Index index) {
	// Files and directories get different command types.
	addElement(new FileCommand(index, index.isDirectory? CREATE_DIRECTORY : CREATE_FILE));
    }

    public void update(Index newI, Index oldI) {
	if (newI.isDirectory != oldI.isDirectory) {
	    addElement(new FileCommand(newI, DELETE_PATH));
	    create(newI); // Don't just add a create because 
	    // should completely delete the directory and everything
	    // underneath it first.
	} else if (!newI.isDirectory) {
	    // Directories whose type is unchanged add no command. Only a pair of files yields an
	    // update.
	    addElement(new FileCommand(newI, oldI, UPDATE_FILE));
	}
    }

    /**
     * Notify the observer of the command list results.
     * Directory creations are not reported.
     */
    public void display() {
	// Types without a case here are skipped, including the directory type create uses. For an
	// update the observer receives the same index as both arguments.
	int count = size();
	for (int i = 0; i < count; i++) {
	    FileCommand cmd = (FileCommand)elementAt(i);
	    switch (cmd.type) {
	    case CREATE_FILE:
		observer.create(cmd.index); break;
	    case DELETE_PATH:
		observer.delete(cmd.index); break;
	    case UPDATE_FILE:
		observer.update(cmd.index, cmd.index); break; 
	    }
	}
    }
}
