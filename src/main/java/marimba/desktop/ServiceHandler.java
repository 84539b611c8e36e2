package marimba.desktop;

/**
 * Receives the messages sent to a service registered with Desktop.registerService.
 */
public interface ServiceHandler {
    /**
     * @param channel the service channel the message came on
     * @param argv the message, split into words
     * @return true if handled
     */
    boolean invoke(String channel, String[] argv);
}
