/*
 * Callback interface for reporting status and progress changes of a ChannelRequest.
 */
package marimba.protocol;

/**
 * Receives status/progress notifications
 */
public interface StatusObserver {
    public void notifyStatusChange(ChannelRequest request);
    public void notifyProgressChange(ChannelRequest request);
}
