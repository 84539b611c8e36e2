package marimba.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import marimba.util.Checksum;

/**
 * Per-request view given to a plugin: client details, logging data, and calls to change the files
 * and redirects sent back.
 */
public
interface RequestContext
{
    /**
     * Return a logging comment from the client.
    */    
    public String getRequestComment();
    
    /**
     * Raw records in the layout parsed by Plugin.getLogEntries; null when there are none.
     */
    public byte[] getLoggingData();

    public byte[] getProfileData();
    
    /**
     * Return the log prefix string.
     */
    public String getLogPrefix();

    public String getOSname();
    public String getOSarch();
    public String getOSversion();

    /**
     * The tuner's timezone offset in minutes, positive west of GMT (UTC+1 gives -60), where the
     * request carries it. Log record times are absolute and need no offset.
     */
    public int getMinutesGMT();

    public long getTunerID();

    public String getTunerIDString();

    public int getProtocolVersion();

    public void addFile(String path, File file) throws IOException;

    public void addFile(String path, File file, Checksum checksum)
		   throws IOException;

    public void addFile(String path, byte[] data, int type);

    public void addFile(String path, byte[] data, Checksum checksum,
			int type);

    public void deleteFile(String path);

    public void renameFile(String oldPath, String newPath);

    public void setRequestDelay(int millis);

    public void redirect(String host, int port);

    public Vector getRedirects();
}
