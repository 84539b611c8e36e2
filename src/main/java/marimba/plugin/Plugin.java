package marimba.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.Channel;
import marimba.protocol.IndexBuilder;
import marimba.transmitter.DebugClient;
import marimba.transmitter.MemDisk;
import marimba.transmitter.Server;
import marimba.util.Checksum;

/**
 * Allows customization of Transmitter channels.
 */
public
class Plugin {
    /** If enabled, will download channels as needed. */
	public static final int IF_NEEDED = 1;

    /** If enabled, will download channel now and every startup. */
	public static final int ALWAYS = 2;

    /** If enabled, will download channel now and every startup. Will also disable option of deleting channel data. */
	public static final int PERSISTENT = 3;

    /** If enabled, client will prompt user to ask what to do. */
	public static final int ASK_ME = 4;

	static final boolean debug = false;

    /**
     * Static, so the debug client registered by any plugin is shared by every plugin instance.
     */
    private static DebugClient dbg;
    private FastOutputStream logStream;
	private Channel channel;
    private Server server;
	private MemDisk memdisk;
	/**
	 * Maps Checksum to File; filled by addFile and read by getDataLength and getData.
	 */
	private Hashtable files = new Hashtable();

	/**
	* INTERNAL: Call back for subclasses.  Constructs
	* the Plugin with a channel instance.  The
	* result is then completely valid.
	*/
	public final void _construct(Channel channel, Server server)
	{
		this.channel = channel;
		this.server = server;
		this.memdisk = server.getMemDisk();
		// Runs last so that init can already use the channel, server and memdisk.
		this.init();
	}

	/**
	* Finalize the plugin.  Calls destroy().
	*/
	public void finalize()
	{
		// Closes the log stream when the plugin is collected, through destroy.
		this.destroy();
	}

    /**
     * This is the init. Any pre-processing can be performed here.
     * Called by _construct once the channel and server are set.
     */
	public void init()
	{
	}

	/**
	* Get a file available to the plugin writer.
	*/
    public File getDataFile(String filename)
	{
		File f = new File(filename);
		// Absolute paths are returned as given; relative ones are resolved in the channel's data
		// area.
		if (f.isAbsolute())
		{
			return(f);
		}
		else
		{
			return(channel.makeDataFile(filename));
		}
	}

	/**
	* Returns a java.io.File for a file in the channel directory.
	* Returns null if the file doesn't exist.
	*/
	public File getChannelFile(String filename)
	{
		File f;
		f = channel.getChannelFile(filename);
		if (!f.exists())
		{
			return(null);
		}

		return(f);
	}

	public void destroy()
	{
		try
		{
			if (logStream != null) logStream.close();
		}
		catch (IOException exIO)
		{
			exIO.printStackTrace();
		}

		// Cleared so that a later getLogStream opens the log again instead of writing to a closed
		// stream.
		logStream = null;
	}

 	/**
	* Get the current channel name.
	*/
   public String getChannelName()
	{
		return channel.getName();
	}

	/**
	 * Send a debugging message to the console.
	 */
	public final void debugPrint(String s)
	{
	    if (dbg != null)
		dbg.debug(channel.getName(), s);
	    else
		System.err.println(s);
	}

	/**
	 * Send exception stack trace to the debug console.
	 */
	public final void debugPrint(Throwable e)
	{
	    if (dbg != null)
	    {
		FastOutputStream os = new FastOutputStream(512);
		e.printStackTrace(new PrintStream(os));
		dbg.debug(channel.getName(), os.toByteArray());
	    }
	    else
		e.printStackTrace(System.out);
	}

	/**
	 * Write a buffer to the debug console.
	 */
	public final void debugWrite(byte[] buf)
	{
	    if (dbg != null)
		dbg.debug(channel.getName(), buf);
	    else {
		try {
		    System.out.write(buf);
		} catch (IOException e) {
		}
	    }
	}

	/**
	 * Register a debug client instance.
	 */
	protected void registerDebugClient(DebugClient client)
	{
	    // Replaces the client for all plugins, not only this one.
	    dbg = client;
	    client.init(server);
	}

    /**
	 * Open a file for statistics logging through the
	 * {@link marimba.transmitter.Server Server}.  The filename
	 * is not relative to the channel.
	 */
    protected OutputStream openLogFile(String filename)
	{
		try
		{
			return server.openLog(filename);
		}
		catch (IOException exIO)
		{
			exIO.printStackTrace();
			return(null);
		}
	}

    /**
	 * Open the channel's statistics log file.  The filename is
	 * the channel directory with the .log extension added to it.
	 */
	protected OutputStream openLogFile()
	{
		try
		{
			return server.openLog(channel.getDirectory() + ".log");
		}
		catch (IOException exIO)
		{
			return(null);
		}
	}

	/**
	 * Returns a FastOutputStream on the channel log file,
	 * opening it on first use, or null if it can't be opened.
	 */
	protected FastOutputStream getLogStream()
	{
		// Opened lazily on first use; a failed open leaves it null, so the next call tries again.
		if (logStream == null)
		{
			OutputStream os;
			os = openLogFile();
			if (os == null) return(null);
			logStream = new FastOutputStream(os);
		}
		return(logStream);
	}

    /**
     * Get the raw logging data.
     */
    public Vector getLogEntries(RequestContext ctx)
	{
		Vector entries = new Vector();

		try
		{
			byte[] logData = ctx.getLoggingData();
			if (logData != null)
			{
				FastInputStream fis = new FastInputStream(logData);
				// Each record is an 8-byte time in milliseconds since the epoch, a 2-byte length,
				// then that many payload bytes. Fewer than 10 bytes cannot hold a header, so
				// trailing bytes are ignored.
				while (fis.available() >= 10)
				{
					long ts = fis.readLong();
					short len = fis.readShort();
					// A negative or overlong length marks a truncated record. Parsing stops there,
					// and the entries already read are kept.
					if (len < 0 || len > fis.available())
						break;
					byte[] data = new byte[len];
					fis.read(data, 0, len);
					entries.addElement(new LogEntry(ts, data));
				}
			}
		}
		catch (IOException exIO)
		{
		}

		return(entries);
	}


    /**
	 * Process the client generated log data contained
	 * in the Request.
	 */
	public void processLog(RequestContext ctx)
	{
	try {
		byte[] logData = ctx.getLoggingData();
		if (logData != null)
		{
			FastOutputStream fos = getLogStream();
			FastInputStream fis = new FastInputStream(logData);
			// Same record layout as getLogEntries; each time is written in this server's zone.
			String tunerID = ctx.getTunerIDString();
			while (fis.available() >= 10)
			{
				Date d = new Date(fis.readLong());
				short len = fis.readShort();
				if (len < 0 || len > fis.available())
					break;
				byte[] data = new byte[len];
				fis.read(data, 0, len);

				// Writes one line per record as "tunerID day/month hh:mm:ss payload", e.g. "42 5/3
				// 09:07:02 payload".
				fos.print(tunerID);
				fos.write(' ');
				fos.print(d.getDate());
				fos.write('/');
				// Date months are zero-based, so 1 is added for display.
				fos.print(d.getMonth()+1);
				fos.write(' ');

				int i = d.getHours();
				// Pads to two digits, so 9 is written as 09.
				if (i < 10) fos.write('0');
				fos.print(i);
				fos.print(':');

				i = d.getMinutes();
				if (i < 10) fos.write('0');
				fos.print(i);
				fos.print(':');

				i = d.getSeconds();
				if (i < 10) fos.write('0');
				fos.print(i);

				fos.write(' ');
				fos.write(data, 0, len);
				fos.println();
			}
			// Flushed once after all records, not after each line.
			fos.flush();
		}
		}  catch (IOException e) {
		} catch (ThreadDeath e) {
		    // ThreadDeath is rethrown so that stopping the thread still works. Every other failure
		    // is swallowed, so logging never fails the request.
		    throw e;
		} catch (Throwable e) {
		}
	}

    /**
     * Convenience method.
     */
	public Checksum calculateChecksum(String filename)
	{
		return IndexBuilder.calculateChecksum(new java.io.File(filename));
	}

    /**
     * Convenience method.
     */
	public Checksum calculateChecksum(byte [] buf)
	{
		return Checksum.MD5(buf, 0, buf.length);
	}

    /**
     * Process the client request.
     */
	public void processRequest(RequestContext ctx) throws IOException
	{
		// The base class only writes the log; subclasses override this to do more.
		processLog(ctx);
	}

    /**
     * Process the client unsubscribe.
     */
	public void processUnsubscribe(RequestContext ctx) throws IOException
	{
		processLog(ctx);
	}

    /**
	 * Process the client request and add custom redirect
	 * entries to the response return data structure.
	 */
	public void processRedirect(RequestContext ctx)
	{
	}

    /**
	 * Register a file as the data for the given checksum.
	 */
	public void addFile(Checksum c, File f)
	{
		files.put(c, f);
	}

	/**
	 * Gets the length of an added file. If not added, returns -1.
	 */
	public int getDataLength(Checksum c)
	{
		File f;
		if ((f = (File) files.get(c)) != null)
			return((int) f.length());
		// -1 means no file was registered for this checksum.
		return(-1);
	}

	/**
	 * Gets a files stream if its already been added. If not, throws an exc.
	 */
   public InputStream getData(Checksum c) throws IOException
	{
		File f;
		if ((f = (File) files.get(c)) != null)
			return memdisk.getFile(f.getPath());

		throw new FileNotFoundException("No data for: " + c);
	}
}
