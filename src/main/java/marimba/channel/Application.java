package marimba.channel;

import java.awt.Event;

/**
 * A channel's main class. The tuner creates it with its public no-arg constructor
 * on the channel's own thread, calls setContext and then start, and stop when the
 * channel is stopped. Tuner events reach it through handleEvent: 3285287 an update
 * is starting (on the tuner's thread, arg the reason), 3285288 new data is available,
 * 3285289 data was installed (arg the extent path), and 3285290 the channel was
 * launched for a notification, where true keeps it running.
 */
public interface Application {
    void setContext(ApplicationContext context);

    void start();

    void stop();

    boolean handleEvent(Event evt);
}
