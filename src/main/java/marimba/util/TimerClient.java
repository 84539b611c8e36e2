package marimba.util;

/**
 * A client of Timer.
 */
public interface TimerClient {
    /**
     * Called by the timer's thread when due. Returns the absolute time in
     * milliseconds of the next call, or -1 for no further call.
     */
    long tick(long now, Object context);
}
