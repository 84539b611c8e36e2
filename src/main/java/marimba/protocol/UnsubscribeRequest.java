package marimba.protocol;

/**
 * Unsubscribe from a Channel. When a Channel is unsubscribed, the
 * local data for that Channel is deleted from the cache.
 *
 */
public class UnsubscribeRequest extends ChannelRequest {
    UnsubscribeRequest(Channel channel) {
        super(channel, ProtocolConstants.UNSUBSCRIBE_REQUEST);
    }


    /**
     * Process the actual request. Called as soon as
     * it gets out of the queue.
     */
    public void initiateRequest() {
	try {
	    // GC is held off only for the duration of the delete.
	    stopGC();		// prevent gc from running 
	    if (!channel.delete(false)) // delete the channel
		setError(ProtocolConstants.ERROR_FILE_IO, "cannot delete " + channel.getRoot());
	    startGC();		// allow gc to run
	} finally {
	    // Set in finally, so the request gets this status even if the delete throws.
	    if (status != ProtocolConstants.ERROR) setStatus(ProtocolConstants.DONE);
	}
    }


    /**
     * Can this request be done locally?
     * This request is local by definition. Therefore, this method returns true.
     * @return True if the request can be done locally.
     */
    boolean isLocalRequest() {
        return true;
    }

    /**
     * Options come first. -host takes host or host:port, and a bad port exits with status 1. -id
     * takes the next argument as the tuner id. The first non-option argument goes to
     * ChannelManager and the next one names the channel.
     */
    public static void main(String argv[]) {
	int i;
	String host = "transmitter.example";
	int port = 5282;
	long tunerID = 123456789;
	for (i = 0; i < argv.length; i++) {
	    if (argv[i].equals("-host") && i + 1 < argv.length) {
		host = argv[i+1];
		int in = host.indexOf(':');
		if (in >= 0) {
		    try {
			port = Integer.parseInt(host.substring(in + 1));
		    } catch (NumberFormatException ex) {
			System.err.println("invalid host specification: "+host);
			System.exit(1);
		    }
		    host = host.substring(0, in);
		}
		++i;
	    } else if (argv[i].equals("-debug")) {
		ChannelRequest.debug = true; 
	    } else if (argv[i].startsWith("-id") && i + 1 < argv.length) {
		tunerID = Long.parseLong(argv[i+1]);
		++i;
	    } else if (argv[i].startsWith("-")) {
		System.err.println("Unknown option: "+argv[i]);
		System.exit(1);
	    } else {
		break;
	    }
	}
	// Here i indexes the first non-option argument, so argv[i] and argv[i+1] must both exist.
	ChannelManager manager = new ChannelManager(argv[i], host, port, null);
	manager.initialize();
	Channel channel = manager.getChannel(argv[i+1]);
	ChannelRequest cr = channel.unsubscribe(null);
	cr.waitUntilComplete();
	System.out.println("Bringover Extent = "+cr.getExtent());
	if (cr.getStatus() == ProtocolConstants.ERROR) {
	    System.out.println("[Failed: "+cr.getErrorMessage()+"]");
	} else {
	    System.out.println("[Request succeeded]");
	}
    }

}
