package marimba.protocol;

/**
 * A request to remove a channel.
 */
public class RemoveRequest extends ChannelRequest {
    RemoveRequest(Channel channel) {
	super(channel, 4);
    }

    protected void initiateRequest() {

	stopGC();
	if (channel.delete(true)) {
	    setStatus(6);
	} else {
	    setError(104, "Couldn't remove channel");
	}
	startGC();
    }
}
