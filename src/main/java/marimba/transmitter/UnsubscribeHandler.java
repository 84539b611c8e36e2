/*
 * Handles an unsubscribe request: with no server channel it replies no-such-channel, otherwise the
 * channel's plugin processes it and an OK reply follows.
 */
package marimba.transmitter;

import java.io.IOException;

import marimba.plugin.Plugin;
import marimba.protocol.Protocol;

public class UnsubscribeHandler extends UpdateHandler {

    public void process(Protocol prot)
	throws IOException, Throwable
    {
	length = 1;
	if (serverChannel == null) {
	    prot.replyNoSuchChannel();
	    return;
	}
	Plugin plugin = serverChannel.getPlugin();
	try {
	    plugin.processUnsubscribe(this);
	} catch (Throwable ex) {
	    // Plugin failures are logged through the plugin and rethrown, so no OK reply is sent.
	    plugin.debugPrint(ex); // catch plugin errors
	    throw ex; // pass up to protocol handler
	}
	prot.replyUnsubscribeOK();
    }

    public void getLogBytes(ByteBuffer buf) {
	String chdir = (channel == null ? null : channel.getDirectory());
	buf.append('/').append(chdir).append("/unsubscribe");
    }
}
