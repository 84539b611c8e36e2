package marimba.channel;

import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

/**
 * What the tuner offers a running channel: its locations and files, its parameters,
 * its log and profile, control of itself and of other channels, and applet-like
 * helpers.
 */
public interface ApplicationContext {
    URL getBase();

    URL getCodeBase();

    URL getDataBase();

    boolean channelFileExists(String path);

    String[] listChannelDirectory(String dir);

    /**
     * The local directory for the channel's data, ending in a separator.
     */
    String getDataDirectory();

    /**
     * What installing the held data would change, or null when nothing is held.
     */
    Updates getPendingUpdates();

    /**
     * No longer supported: always throws a RuntimeException.
     */
    String getChannelDirectory();

    String getServerName();

    String getChannelName();

    String getParameter(String name);

    void restart();

    void stop();

    void update();

    void installData(String progressURL);

    void startChannel(String host, String chan);

    void subscribeChannel(String host, String chan);

    void unsubscribeChannel(String chan);

    void removeChannel(String chan);

    /**
     * Adds a record to the log that goes back to the transmitter with the next update.
     */
    boolean appendLog(byte[] b);

    boolean appendLog(String s);

    byte[] getProfile();

    boolean setProfile(byte[] p);

    long publishTime();

    long updateTime();

    String[] listChannels();

    /**
     * "running", "subscribed", "unsubscribed", or null for a channel the server lacks.
     */
    String getChannelStatus(String name);

    AudioClip getAudioClip(URL url);

    Image getImage(URL url);

    void showDocument(URL url);

    void showDocument(URL url, String target);

    void showDocument(String url);

    void showDocument(String url, String target);

    void showStatus(String status);
}
