package marimba.transmitter;

/**
 * Provides for an optional debug logging service for transmitter
 * debugging. 
 */
public
interface DebugClient{
    /**
     * Client initialization.
     */
    void init(Server server);


    /**
     * Client invocation. All debug tracing goes through this
     * "interface" method.
     * @param channelName  The channel name this debug output pertains to
     * @param message   The debug message
     */
    void debug(String channelName, String message);
    
    /**
     * Same as the String form, but the message is raw bytes.
     */
    void debug(String channelName, byte[] message);
}
