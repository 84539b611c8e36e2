/*
 * Answers a redirect request by handing this handler to the channel plugin's processRedirect and
 * then replying with redirectHost and redirectPort. Any throwable from the plugin is printed
 * through the plugin's debugPrint and rethrown, so no redirect reply is written in that case.
 */
package marimba.transmitter;

import java.io.IOException;

import marimba.protocol.Protocol;
import marimba.protocol.ProtocolConstants;

 public class RedirectHandler extends Handler implements ProtocolConstants {
    static final boolean debug = false; // constant so this should get removed at compile time.

    public RedirectHandler() {
        super(null, null);
    }

    public void initialize(RequestHandler handler) {
        super.initialize(handler);
    }

    public void addRedirect(String url, int timeout) {
    }

    public void process(Protocol protocol) throws java.io.IOException, Throwable {  
        plugin = serverChannel.getPlugin();

        try {
            plugin.processRedirect(this);
        } catch (Throwable t) {
            plugin.debugPrint(t); 
            throw t;
        }
        protocol.replyRedirect(redirectHost, redirectPort);
    }

    /**
     * The log text takes the form /<channel directory>/redirect, with the directory read from
     * channel when it is non-null.
     */
    public void getLogBytes(ByteBuffer b) {
	String channel = this.channel == null ? null : this.channel.getDirectory();
	b.append('/').append(channel).append("/redirect");
    }
}
