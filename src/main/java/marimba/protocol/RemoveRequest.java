/*
 * Removes a channel locally without contacting a transmitter: the deletion runs between stopGC and
 * startGC and ends in DONE or a file-I/O error.
 */
package marimba.protocol;

/**
 * A request to remove a channel.
 */
public class RemoveRequest extends ChannelRequest {
    RemoveRequest(Channel channel) {
	super(channel, ProtocolConstants.REMOVE_REQUEST);
    }

    protected void initiateRequest() {

	stopGC();
	if (channel.delete(true)) {
	    setStatus(ProtocolConstants.DONE);
	} else {
	    setError(ProtocolConstants.ERROR_FILE_IO, "Couldn't remove channel");
	}
	startGC();
    }
}
