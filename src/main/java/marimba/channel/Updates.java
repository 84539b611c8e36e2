package marimba.channel;

import java.util.Vector;

/**
 * The paths, as String, that the holding area of a channel would update,
 * create and delete when installed.
 */
public class Updates {
    Vector updates;
    Vector creates;
    Vector deletes;

    public Updates(Vector updates, Vector creates, Vector deletes) {
	this.updates = updates;
	this.creates = creates;
	this.deletes = deletes;
    }
}
