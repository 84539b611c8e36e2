/*
 * Runs the administration side of a transmitter. It binds two admin ports above the server port.
 * The first takes publish requests (delete, query, putback, kill) in an HTTP-framed binary
 * protocol, each handled by run() on its own thread. The second takes registrations from
 * transmitter processes, whose sockets are kept in a registry. A putback stores MD5-named content
 * files, builds diffs, saves the edited index and records its version. gc then asks every
 * registered transmitter which index versions it still uses before sweeping unused files. main
 * either runs a transmitter server in-process, opens a frame when no directory is given, or starts
 * the admin and keeps relaunching the transmitter subprocess.
 */
package marimba.transmitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.desktop.Desktop;
import marimba.desktop.FileSystem;
import marimba.gui.WidgetConstants;
import marimba.io.DecoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.MD5InputStream;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.FileCollector;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.IndexIO;
import marimba.protocol.ProtocolConstants;
import marimba.util.Checksum;
import marimba.util.Props;

import sun.net.smtp.SmtpClient;
import sun.net.www.MessageHeader;

/**
 * Runnable so that each accepted update connection is served by run() on a fresh thread.
 * MAGIC_NUMBER, ADMIN_PORT_OFFSET, INDEX_CHECKSUMS and the file command types all come from
 * ProtocolConstants.
 */
public class Admin implements Runnable, ProtocolConstants
{
	/**
	 * Must follow the magic number in every request. Any other value is answered with
	 * PROTOCOL_NOT_SUPPORTED followed by this number.
	 */
	static final int PUBLISH_PROTOCOL_VERSION = 1;
	
	// reply codes written after the HTTP header
	static final int PROTOCOL_NOT_SUPPORTED = 1;
	/**
	 * Written as one byte after the reply header, and only when a command succeeded.
	 */
	static final int OPERATION_SUCCESSFUL = 2;

    /**
     * performUpdate spots checksum failures by this prefix on the exception message and reports
     * them without a stack trace.
     */
    public static final String checksumErrorMessage = "Checksum Mismatch";

// Transmitter status
    public static final int STOPPED = 0;
    /**
     * Also reported when exitValue throws because the process has not ended yet.
     */
    public static final int RUNNING = 1;
	/**
	 * The process has ended, but waitOnTransmitter has not yet cleared the transmitter field.
	 */
	public static final int EXITED = 2;
    
	static boolean debug = false;
    
// Fields
    Server server;
    /**
     * Keys are "host:port" strings built by registerTransmitter; values are the registration
     * sockets, left open for later gc, delete and kill messages.
     */
    Hashtable registry;
    /**
     * Each IndexRef is stored as its own value, so gc can look up with a reused IndexRef holding a
     * file and modtime and get back the stored ref carrying its index.
     */
    Hashtable versions;
    /**
     * Server properties from initServer, read for the admin port, the server password, trusted
     * hosts and mail settings.
     */
    Props props;
    /**
     * Process started by startTransmitter; null before the first start and again after
     * waitOnTransmitter.
     */
    Process transmitter;
    /**
     * Set by startListener once both admin sockets are bound; waitUntilInitialized blocks until it
     * is true.
     */
    boolean running;
    /**
     * publish.log stream; when it could not be opened, log falls back to standard error.
     */
    OutputStream logStream;
    
    // status of the transmitter subprocess
    int id;
    int exitCode;

    // used for updating and registering
    ServerSocket registerSocket, updSocket;
    /**
     * Hand-off slot between listener and run(): the listener fills it after accept and waits while
     * it is non-null, and run() takes it, clears it and notifies.
     */
    Socket newSocket;

// --- Methods

    Admin(String root) 
    {
        registry = new Hashtable();		// Registry of transmitters
        versions = new Hashtable();		// All known index versions on server
        running = false;

	// Must come first, because openLog needs server and initializeVersions reads the server's
	// channels.
	initServer(root);

	try {
	    logStream = server.openLog("publish.log");
	} catch (IOException e) {
	    System.err.println("Warning: cannot log putbacks.");
	}
	initializeVersions();
    }
	
	void initServer(String root)
	{
		server = new Server(root);
        props = server.loadProperties();    // Load server properties (if any)
		server.initialize();
	}

    void initializeVersions()
	{
		// Seeds versions with each channel's current index reference, so the references
		// transmitters report during gc can be matched; a null array leaves versions empty.
		ServerChannel channels[] = server.getChannels(true);
		if (channels == null)
			return;
		for (int i = 0; i < channels.length; i++)
		{
			IndexRef indexRef = channels[i].getIndexRef();
			
			if (indexRef != null)
				versions.put(indexRef, indexRef);
		}
    }
	
// --- Operations

	// Called by startListener before it returns; waits until the
	// listener is marked as running.
    synchronized void waitUntilInitialized()
	{
		// The loop rechecks the flag after each wake-up; the notifyAll in startListener is what
		// releases it.
		while (!running)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie) {}
		}
	}	

    public String startListener()
	{
		// Uses the port from the properties, so a port given on the command line must already be
		// in props; the registration port is always one above the update port.
		int port = Integer.parseInt(props.getProperty("server.port", "80"));

		// the admin ports sit 2000 above the server port
		port += ADMIN_PORT_OFFSET;
		
		// getSocket yields null when the port could not be bound. Each failure branch below closes
		// the other socket so neither port stays held.
		PortChecker updChecker = new PortChecker(port, 10);
		PortChecker regChecker = new PortChecker(port + 1, 10);

		updSocket = updChecker.getSocket();
		registerSocket = regChecker.getSocket();
		
		if (updSocket == null)
		{
			try
			{
				if (registerSocket != null)
				{
					registerSocket.close();
					registerSocket = null;
				}
			}
			catch (IOException ioe) {}
			return "Transmitter admin port " + port + " is already in use by another program.";
		}

		if (registerSocket == null)
		{
			try
			{
				if (updSocket != null)
					updSocket.close();
			}
			catch (IOException ioe) {}
			return "Transmitter admin utility port " + (port + 1) + " is already in use by another program.";
		}
		
		// running is set before the threads start, so the waitUntilInitialized call below returns
		// at once.
		synchronized (this)
		{
			running = true;
			notifyAll();
		}
		
		new ListenerThread(this).start();	// Listens for update requests
		new RegisterThread(this).start();	// Listen for transmitter registrations

		waitUntilInitialized();
		
		// null means both listeners are up; any other value is an error message for the caller.
		return null;
    }

    public int getTransmitterStatus()
	{
		if (transmitter == null)
			return STOPPED;

		try 
		{
			// exitValue throws IllegalThreadStateException while the process runs, which falls
			// through to RUNNING below.
			int exitValue = transmitter.exitValue();
			if (exitValue == 259 && WidgetConstants.PC)
			{
				// on the PC this exit value is treated as still running
				return RUNNING;
			}
			else
				return EXITED;
		}
		catch (IllegalThreadStateException ise)
		{
		}

		return RUNNING;
    }

    // Waits for the transmitter process to end, marks it as gone
    // and returns its exit value.
    public int waitOnTransmitter() throws InterruptedException
	{
		// The field is copied first so the exit value can still be read after the field is
		// cleared. The method needs a started process, since it dereferences without a null check.
		Process t = transmitter;
	
		t.waitFor();
		transmitter = null;

		return t.exitValue();
    }
    
    public int getExitValue()
	{
		// -1 while a process object is still held.
		if (transmitter == null)
			return exitCode;
		else
			return -1;
    }
    
    public void stopTransmitter()
	{
        // Sends "kill" to every registered transmitter and empties the registry.
        killTransmittersNicely();
        if (transmitter != null)
		{
            Desktop.getOSString().equals("Windows");
        }
    }
    
    public String startTransmitter()
	{
		String dir = System.getProperty("marimba.dir");
        // server.memdisk doubled, with a floor of 10, used as the -mx size in megabytes. For
        // example, 3 gives 6, which is raised to 10, and 8 gives 16.
        int memdisk_Mb = Integer.parseInt(props.getProperty("server.memdisk", "0")) * 2;
        if (memdisk_Mb < 10)
			memdisk_Mb = 10;
    
		int port = server.getPort();

		// Refuses to launch when the transmitter's own HTTP port is already taken.
		if (!PortChecker.checkPort(server.getHost(), port))
			return "Transmitter port " + port + " is already in use by another program.";	
		
        String cmdString;
		try
		{
            // build the command line for the transmitter subprocess
            if (WidgetConstants.PC)
            {
                // On the PC the launcher sits directly in marimba.dir, with the -mx option and the
                // root wrapped in double quotes. Elsewhere it sits under bin and nothing is
                // quoted.
                cmdString = dir + File.separator + "transmitter" + 
                            " -java " + '"' + "-mx" + memdisk_Mb + "M" + '"' +
                            " -transmitter -host " + server.getHost() + 
                            ":" + server.getPort() + " " + '"' + server.getRoot() +
                            '"';
            }
            else
            {
                cmdString = dir + File.separator + "bin" + File.separator +
                            "transmitter" +
                            " -java " + "-mx" + memdisk_Mb + "M" +
                            " -transmitter -host " + server.getHost() +
                            ":" + server.getPort() + " " + server.getRoot();
            }

            transmitter = Runtime.getRuntime().exec(cmdString);
            new SubProcessHandler(this, transmitter, 1).start();
            new SubProcessHandler(this, transmitter, 2).start();
        }
		catch (IOException e)
		{
			// A failed exec leaves no process behind; the exception message becomes the returned
			// error.
			if (transmitter != null)
			{
				transmitter.destroy();
				transmitter = null;
			}
            e.printStackTrace();
			return e.getMessage();
        }
		return null;
	}

// --- Server Implementation

	// --- Update Thread

    void listener()
	{
		// Serves one pending connection at a time. After each accept it starts a run() thread,
		// then blocks until that thread has claimed newSocket, so a second accept never overwrites
		// an unclaimed socket. Accept errors are ignored, and an interrupt while waiting ends the
		// loop.
		while (true)
		{
			synchronized (this)
			{
				while (newSocket != null)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						return;
					}
				}
			}
			try
			{
				newSocket = updSocket.accept();
				(new Thread(this)).start(); // Start a new thread for this request ...
			}
			catch (IOException ie) {}
		}
	}

	// --- Register Thread

    void registerMain()
	{
		// The loop stops once the field becomes null; this local copy lets the finally block still
		// close the original socket.
		ServerSocket registerSocket = this.registerSocket;

		try
		{
		while (this.registerSocket != null)
		{
			Socket socket = null;
			try
			{
				socket = this.registerSocket.accept();
				if (this.registerSocket == null)
				{
					// Exiting.
					socket.close();
					break;
				}

				FastInputStream is = new FastInputStream(socket.getInputStream(), 128);
				// The first line is discarded; the second must be exactly "register".
				is.readLine();	// Ignore this for now

				// Make sure this is a register command

				String cmd = is.readLine();
		
				if ("register".equals(cmd))
				{
					// The socket is kept open in the registry and acknowledged with "OK" and a
					// newline byte.
					registerTransmitter(socket);
					socket.getOutputStream().write(new byte[] {'O', 'K', 10});
				}
				else
				{
					// Any other command gets a text reply and its socket is closed.
					PrintStream ps = new PrintStream(socket.getOutputStream());
					ps.print("Bad command");
					ps.flush();
					socket.close();
				}
			}
			catch (IOException ie)
			{
				// An accept failure after the field was cleared means shutdown, so the loop ends;
				// other I/O errors are printed and accepting continues.
				if (this.registerSocket == null)
					break;
				ie.printStackTrace();
			}
			catch (ThreadDeath td)
			{
				// ThreadDeath is passed on so the thread can still be stopped; every other
				// Throwable is printed and the loop goes on.
				throw td;
			}
			catch (Throwable ie)
			{
				ie.printStackTrace();
			}
		}
		}
		finally
		{
		try
		{
			registerSocket.close();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		}
    }

    // Writes an HTTP status line, the content type and the magic number

    void httpReply(Socket socket, FastOutputStream os, int code, String text)
	{
		// Status line, content type and blank line, then the magic number as an int, which the
		// client can check before reading the reply code.
		os.print("HTTP/1.0 " + code + " " + text + "\r\n");
		os.print("Content-type: application/marimba\r\n");
		os.print("\r\n");
		os.writeInt(MAGIC_NUMBER);
		
        try 
		{
			os.flush();
		} 
		catch (IOException exx) 
		{
            return;				// Client went away
        }

		if (code == HttpURLConnection.HTTP_BAD_REQUEST) 
		{
			// Drain up to 2 seconds worth of data coming from
			// client (if any).

			TimedSocket ts = new TimedSocket(socket, 2000);
			try
			{
				InputStream is = socket.getInputStream();
				byte[] line = new byte[512];

				ts.go();
				while (is.read(line, 0, line.length) > 0) 
				{
					ts.progress();
				}
			}
			catch (IOException ioe) 
			{
			}
			finally 
			{
				ts.done();
			}
		}
    }

	// Executes a single command

	public void run()
	{
		// Shadows the field; this thread works only on the socket it claimed below.
		Socket newSocket;
		Channel serverChannel = null;
		FastInputStream is;
		FastOutputStream os = null;
		boolean runGc = false;

		synchronized (this)
		{
			// Claimed and cleared under the monitor, and the listener is notified, so it can
			// accept the next connection while this one is served.
			newSocket = this.newSocket;
			this.newSocket = null;
			notify();	// Tell listener thread that it is okay to accept
		}
		
		try
		{
			is = new FastInputStream(newSocket.getInputStream());
			os = new FastOutputStream(newSocket.getOutputStream());
			MessageHeader header = new MessageHeader(is);

			// With a Putback-proxy header, the rest of the body is read through a DecoderStream.
			if (header.findValue("Putback-proxy") != null) {
				DecoderStream ds = new DecoderStream(is);
				is = new FastInputStream(ds, 1024);
			}
			
	        // Access is checked before any body is read. The body then carries the magic int, the
	        // version short, the server password and the command as UTF, followed by
	        // command-specific fields.
	        if (!checkTransmitterAccess(newSocket)) {
	            httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST,
	                      "No permission to connect to transmitter");
	            return;
	        }

			boolean okVersion = true;
	        int magic = is.readInt();
	        if (magic != MAGIC_NUMBER) 
			{
	            httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST,
	                      "Bad magic number");
	            return;
	        } 
			else 
			{
	            short version = is.readShort();
	            if (version != PUBLISH_PROTOCOL_VERSION) 
				{
	                // A version mismatch still gets 200, with PROTOCOL_NOT_SUPPORTED and the
	                // supported version in the body, so the client can tell what it should send.
	                httpReply(newSocket, os, HttpURLConnection.HTTP_OK, "Bad version number: " + version);
					os.write(PROTOCOL_NOT_SUPPORTED);
					os.writeShort(PUBLISH_PROTOCOL_VERSION);
					okVersion = false;
	            }
	        }

			if (!okVersion)
				return;
	        
			// When server.password is unset or empty, every request counts as having the server
			// password. Otherwise a mismatch means the channel password is checked instead.
			String serverPassword = is.readUTF();
			String password = props.getProperty("server.password");
			boolean serverPasswordOk = true;
			if (password != null && password.length() > 0 && !serverPassword.equals(password))
				serverPasswordOk = false;		// Channel password must be checked

			String cmd = is.readUTF();

			if (cmd == null)
				return;

			// Body: channel name, then channel password. The password is checked only when the
			// server password failed. Delete and the notification of transmitters run under this
			// object's monitor, which also guards registry changes.
			if (cmd.equals("delete"))
			{
				String channelName = is.readUTF();
				String channelPassword = is.readUTF();

				serverChannel = server.getChannel(channelName);
				synchronized (this)
				{
					if (serverChannel == null)
					{
						httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "No such channel.");
					}
					else if (serverPasswordOk == false && !checkChannelPassword(serverChannel, channelPassword, newSocket))
					{
						httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Incorrect channel password.");
					}
					else if (! serverChannel.delete(true))
					{
						httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Delete failed.");
					}
					else
					{
						// Registered transmitters are told to drop their copy. serverChannel is
						// then nulled, so the gc after the reply skips asking transmitters and
						// sweeps unconditionally.
						delete(channelName);
						httpReply(newSocket, os, HttpURLConnection.HTTP_OK, "Channel " + serverChannel.getName() + " deleted");
						os.write(OPERATION_SUCCESSFUL);
						runGc = true;
						logCmd(newSocket, serverChannel, "delete", null);
						serverChannel = null;
					}
				}
				return;	// Done
			}

			if (cmd.equals("query"))
			{
				String channelName = is.readUTF();
				Channel channel = server.getChannel(channelName);
				// the channel password is only read when the channel exists
				if (channel != null && !checkChannelPassword(channel, is.readUTF(), newSocket))
				{
					httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Incorrect channel password.");
					return;
				}
				if (channel == null)
				{
					// An unknown channel is answered with an empty directory index rather than an
					// error.
					Index index = new Index("");
					index.isDirectory = true;
					httpReply(newSocket, os, HttpURLConnection.HTTP_OK, "Index follows");
					os.write(OPERATION_SUCCESSFUL);
					IndexIO.write(index, os, INDEX_CHECKSUMS);
				}
				else
				{
					Index index = channel.getIndex();
					httpReply(newSocket, os, HttpURLConnection.HTTP_OK, "Index follows");
					os.write(OPERATION_SUCCESSFUL);
					IndexIO.write(index, os, INDEX_CHECKSUMS);
				}
			}
			else if (cmd.equals("putback"))
			{
				// performUpdate writes its own reply; a non-null result means the putback was
				// saved, which triggers gc.
				serverChannel = performUpdate(is, newSocket, os);
				if (serverChannel != null)
					runGc = true;
			}
			else if (cmd.equals("kill"))
			{
				// Kill needs the server password or a local connection; the whole admin process
				// then exits.
				if (!serverPasswordOk && !isLocalHost(newSocket))
				{
					httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Incorrect server password.");
					return;
				}
				httpReply(newSocket, os, HttpURLConnection.HTTP_OK, "Admin exiting");
				os.write(OPERATION_SUCCESSFUL);
				System.exit(0);
			}
			else
			{
				httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Unknown cmd: " + cmd);
			}
		}
		catch (Exception e) 
		{
			// The reply carries the exception text in its status line and the stack trace in its
			// body.
			e.printStackTrace();
            httpReply(newSocket, os, HttpURLConnection.HTTP_BAD_REQUEST, e.toString());
			e.printStackTrace(new PrintStream(os));
		}
		finally
		{
			// Flush and close happen whatever the outcome, including the early returns above.
			try
			{
				if (os != null)
					os.flush();
			}
			catch (IOException ioe) {}	// Ignore any errors
			try
			{
				if (newSocket != null)
					newSocket.close();
			}
			catch (IOException ioe) {}	// Ignore any errors
		}

		// gc runs only after the socket is closed, so the client gets its full reply before files
		// are collected.
		if (runGc) gc(serverChannel);
    }

	// --- Utility Methods
	
	// True if the socket comes from the local host

	boolean isLocalHost(Socket socket)
	{
		InetAddress address = socket.getInetAddress();
		try
		{
			// A loopback literal matches without a lookup. Otherwise the address must equal that
			// of the local host name, and a failed lookup counts as not local.
			if (address.getHostAddress().equals("127.0.0.1") || address.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress()))
				return true;
		}
		catch (UnknownHostException uhe) {}
		return false;
	}

	boolean checkChannelPassword(Channel channel, String password, Socket socket)
	{
		if (isLocalHost(socket))
			return true;		// Local administrators do not need password

		// The channel's own properties.txt holds its password. The first non-empty password
		// offered sets it, and while none is set any password, empty included, is accepted.
		File propertiesFile = channel.makeFile("properties.txt");
		Props channelProps = new Props("Private properties", propertiesFile.getPath());
		channelProps.load();
		String channelPassword = channelProps.getProperty("channel.password", null);
		if (channelPassword == null)
		{
			// No password set yet -- set it now if a non-empty
			// password was provided.
			if (password.length() > 0)
			{
				channelProps.put("channel.password", password);
				channelProps.save();
			}
		}
		else
		{
			if (!password.equals(channelPassword))
				return false;
		}
		return true;
	}
							   
	boolean checkTransmitterAccess(Socket socket)
	{
		if (isLocalHost(socket))
			return true;		// Local administrators always allowed
	
		// If the property is absent, remote hosts are refused. If it holds no tokens, for example
		// only newlines, any host is let in. Otherwise each newline-separated entry is compared
		// with the remote IP text.
		String hosts = props.getProperty("server.trustedhosts");
		if (hosts == null)
			return false;
		
		StringTokenizer st = new StringTokenizer(hosts, "\n");
		if (! st.hasMoreElements())
			return true;		// Allow any host connection
		InetAddress address = socket.getInetAddress();
		while (st.hasMoreElements())
		{
			String host = st.nextToken();
			
			// if the host string has a '/' in it, get the part after the first occurrence of it.
			// this will allow us to deal with strings in "name/address" format as well as IP format
			int i = host.indexOf("/");
			if (i != -1)	host = host.substring(i+1);
			
			if (host.equals(address.getHostAddress()))
				return true;
		}
		return false;
	}

	// Following routine updates the transmitter with new content.

	ServerChannel performUpdate(FastInputStream is, Socket socket, FastOutputStream os)
	{
		boolean isNewChannel = false;
		ServerChannel serverChannel = null;

		try
		{
			// Body: channel name, comment and channel password as UTF, then a command count. Each
			// command is a type byte and a path, plus, for create and update, the new and original
			// checksums (two longs each), a length and that many bytes.
			String channelName = is.readUTF();
			String comment = is.readUTF();
			String channelPassword = is.readUTF();

			// A channel that cannot be loaded is created, which later triggers the new-channel
			// mail.
			serverChannel = (ServerChannel)server.getChannelLoad(channelName);
            if (serverChannel == null)
			{
				isNewChannel = true;
				serverChannel = (ServerChannel)server.getChannelCreate(channelName);
			}

			// Locking the channel serializes putbacks to the same channel, so index edits cannot
			// interleave.
			synchronized (serverChannel)
			{
				if (!checkChannelPassword(serverChannel, channelPassword, socket))
				{
					httpReply(socket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Incorrect channel password.");
					return null;
				}
				else
				{
					// Every command and its data is read before any checksum failure is raised, so
					// the request stream is fully consumed and all bad paths are reported
					// together.
					int ncommands = is.readInt();
					Vector commands = new Vector(ncommands);	// Read all commands ...

					StringBuffer checksumProblems = new StringBuffer();	// per request: putbacks to other channels run at once
					while (--ncommands >= 0)
					{
						FileCommand cmd;
						cmd = new FileCommand();
						cmd.type = is.read();
						cmd.path = is.readUTF();

						// if the command has data following it, read it
						//
						switch (cmd.type)
						{
							case CREATE_FILE:
							case UPDATE_FILE:
								cmd.checksum = new Checksum(is.readLong(), is.readLong());
								cmd.origChecksum = new Checksum(is.readLong(), is.readLong());
								cmd.length = is.readInt();
								transferData(cmd, is, serverChannel, checksumProblems);
								break;
							default:
								break;
						}
						commands.addElement(cmd);
					}

					if (checksumProblems.length() > 0)
					{
						throw new Exception(checksumErrorMessage + ": " + checksumProblems);
					}

					// process the commands.
					//
					serverChannel.saveIndex(FileCommand.editIndex(serverChannel.getIndex(), commands), 5);
					IndexRef ref = serverChannel.getIndexRef();
					// New versions are recorded so a later gc can match transmitters reporting
					// this index.
					if (ref != null && versions.get(ref) == null)
					{
				        versions.put(ref, ref);
					}

					logCmd(socket, serverChannel, "putback", comment);
					
					// Send email if a new channel
					
                    Props channelProps = serverChannel.getProperties();
				    if (isNewChannel)
					{
						// new channel.  send mail
						//
						try 
						{
				            String smtphost = props.getProperty("server.smtphost", null);
							String mailToHost = props.getProperty("server.putback.mailto", null);
				    		if (smtphost != null && !smtphost.equals("") && mailToHost != null && !mailToHost.equals(""))
							{
				    			SmtpClient msg = new SmtpClient(smtphost);
				    			String hostandport = props.getProperty("server.host") + ":" + props.getProperty("server.port");
				    			String from = "Transmitter Admin @ " + hostandport + " <" + mailToHost + ">";
				    			String to = mailToHost;
					    		msg.from(to);
					    		msg.to(to);
					    		PrintStream pstream = msg.startMessage();
								pstream.println("From: " + from);
								pstream.println("To: " + to);
								pstream.println("Subject: New Channel: " + serverChannel.getName());
					    		pstream.println("");
				    			pstream.println("New Channel on " + hostandport);
					    		pstream.println("\tChannel: " + serverChannel.getName());
					    		pstream.println("\tComment: " + comment);
					    		pstream.println("\tURL: http://" + hostandport + "/channels?" + 
												serverChannel.getName() + "?start");
                                pstream.println("\tHidden: " + channelProps.getProperty("hide", "true"));
					    		pstream.close();
							}
				    	} catch (IOException ioe) {
			            	// A mail failure is only reported on the console; the putback still
			            	// succeeds.
			            	System.err.println("Couldn't send mail for publish.");
			    		}
	            	}
					
					httpReply(socket, os, HttpURLConnection.HTTP_OK, "OK");
					os.write(OPERATION_SUCCESSFUL);
					return serverChannel;
				}
			}
		}
        catch (Exception ex)
		{
			String message = ex.getMessage();

			// Checksum failures get a short message; every other exception is traced both on the
			// console and into the reply body.
			if (message != null && message.startsWith(checksumErrorMessage))
			{
				httpReply(socket, os, HttpURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
			}
			else
			{
				// Errors of this kind can be extremely hard to detect. So we will
				// print ALL exceptions on the admin console.
				ex.printStackTrace();

				httpReply(socket, os, HttpURLConnection.HTTP_BAD_REQUEST, "Exception occurred: " + ex);
				ex.printStackTrace(new PrintStream(os));
			}
		}
		return null;
    }
    
    void transferData(FileCommand cmd, FastInputStream is, Channel serverChannel, StringBuffer checksumProblems)
	   throws IOException, Exception
    {
	    // Local to each call, so concurrent putbacks never share it.
	    byte[] data = new byte[2048];	// per call: putbacks to other channels run at once
	    int totalsize = cmd.length;
	    ChannelManager cm = serverChannel.getManager();
	    File file;
	    boolean fileExists;

	    // Content is stored under a path derived from its expected MD5. An existing file of the
	    // same length is not rewritten, but the incoming bytes are still read and hashed.
	    file = new File(cm.makeMD5Path(cmd.checksum));

		if (file.exists() && (int)file.length() == cmd.length)
		{
			fileExists = true;
		}
		else
		{
			fileExists = false;
		}

		// write the data straight into the checksum file unless a file
		// of the same length is already there; in that case the data
		// is only read to verify the checksum.
		//
		FastOutputStream out = null;
		if (!fileExists)
		{
	        out = new FastOutputStream(FileSystem.createFile(file));
		}
		MD5InputStream md5is = new MD5InputStream(is);

		try
		{
			// Reads at most 2048 bytes per pass. For a length of 5000 that is typically 2048, 2048
			// and 904. Running out of input early aborts the whole putback.
			while (totalsize > 0)
			{
				int chunksize = Math.min(data.length, totalsize);
				int nread = md5is.read(data, 0, chunksize);
				if (nread <= 0)
					throw new IOException("Transmitter lost network connection from publisher");
				if (!fileExists)
				{
		        	out.write(data, 0, nread);
        		}
				totalsize -= nread;
			}
	    }
	    finally
	    {
			if (!fileExists)
				out.close();
		}

		// check checksum
		// if it does not match, delete the file and remember the path.
		//
		Checksum sum = md5is.getChecksum();
		// The checksum is computed over the bytes received, not over any existing file. Failing
		// paths are joined with ", ", so two failures read "a, b".
		if (!sum.equals(cmd.checksum))
		{
			file.delete();
			if (checksumProblems.length() > 0)
				checksumProblems.append(", ");
			checksumProblems.append(cmd.path);
			return;
        }
		else if (cmd.type == UPDATE_FILE)
		{
			// build the diff against the original version.  on failure,
			// clean up the temporary file and leave an empty diff file.
			//
			File diffFile = null;
			File tmpDiffFile = null;
			FastInputStream orig = null;
			FastInputStream neww = null;

			try
			{
				// get the final diff filename
				diffFile = new File(cm.makeDiffPath(cmd.checksum, cmd.origChecksum));

				// get the temporary diff filename
				tmpDiffFile = new File(diffFile.getPath() + ".tmp" + Thread.currentThread().hashCode());

				// create the output stream based upon the tmp filename
				out = new FastOutputStream(FileSystem.createFile(tmpDiffFile));

				orig = new FastInputStream(new RandomAccessFile(cm.makeMD5Path(cmd.origChecksum), "r"));
				neww = new FastInputStream(new RandomAccessFile(file, "r"));

				boolean doneDiff = marimba.transmitter.Diff2.diff(orig, neww, out);

				orig.close();
				neww.close();

				out.close();

				// The rename comes after all streams are closed, so the final name only ever holds
				// a finished diff.
				tmpDiffFile.renameTo(diffFile);

				// if we did not produce a diff, create the
				// diffFile as a placemarker
				//
				if (!doneDiff)
				{
					diffFile.delete();
					FileSystem.touch(diffFile);
				}
			}
			catch (IOException ioe)
			{
				if (out != null)
				{
					out.close();
					if (tmpDiffFile.exists())
						tmpDiffFile.delete();
					FileSystem.touch(diffFile);

					out = null;	// indicate that we cleaned up
				}
			}
			finally
			{
				try {if (orig != null) orig.close();} catch (IOException ioe) {}
				try {if (neww != null) neww.close();} catch (IOException ioe) {}
				try {if (out != null) out.close();} catch (IOException ioe) {}
			}
		}
    }
    
    /**
     * Transmitters on the loopback address are keyed as localhost, others by their host name. The
     * key also includes the remote port, and a second registration with the same key replaces the
     * socket.
     */
    synchronized void registerTransmitter(Socket socket)
	{
		// Remember the transmitter connection, keyed by host:port
		
		InetAddress address = socket.getInetAddress();
		String host = "localhost";
		
		if (!address.getHostAddress().equals("127.0.0.1"))
		{
			host = address.getHostName();
		}
		Object key = host + ":" + socket.getPort();
        registry.put(key, socket);
    }

    synchronized void gc(Channel serverChannel)
	{
		// For a given channel, sends "gc <directory>" to each registered transmitter and reads
		// "file:modtime" lines until an empty line. Each known reference adds its index to the set
		// the crawler keeps.
		FileCollector crawler = new TransmitterFileCollector(server);

		crawler.disablePause();
		
		// All done with the updating -- Contact the transmitters
		// and do a gc all about.
        //
        Enumeration e = registry.keys();
		IndexRef ref = new IndexRef();
		boolean sweep = true;	// false once a transmitter uses an index whose files are unknown

		// Ask each of the transmitter what versions they are retaining
		// for the given channel.
		
		if (serverChannel != null) {
        	// A write failure or end of stream drops that transmitter from the registry; the rest
        	// are still asked.
        	while (e.hasMoreElements()) {
            	Object key = e.nextElement();
            	Socket socket = (Socket)registry.get(key);
            
            	try {
               		FastInputStream is = new FastInputStream(socket.getInputStream());
                	FastOutputStream os = new FastOutputStream(socket.getOutputStream());
                    try {
                        os.println("gc " + serverChannel.getDirectory());
                        os.flush();
                    } catch (IOException ioe) {
                        registry.remove(key);
                        socket.close();
                        continue;
                    }

                	while (true) {
                    	String line = is.readLine(); // Read ref. from socket
						if (line == null) {
							socket.close();
							registry.remove(key);
							break;
                    	}
						if (line.length() == 0)
							break;

						// Parse "file:modtime" into an index reference
	
						int f = line.indexOf(':');
						System.out.println(key + " still using " + line);
						// Text before the first colon is the index file and the rest is its
						// modtime. For example, "dir/index:12345" yields file dir/index and
						// modtime 12345.
						ref.file = new File(line.substring(0, f));
						ref.modtime = Long.parseLong(line.substring(f + 1));
						
						// keep the files of the index the transmitter is still using
						
						Object indexRef = versions.get(ref);
						// An index this admin never recorded cannot be protected, so the whole
						// sweep is skipped this time.
						if (indexRef == null)
							sweep = false;
						else
							crawler.addIndex(((IndexRef)indexRef).index);
               	 	}
            	} catch (IOException ioe) {
					ioe.printStackTrace();
                	System.err.println("Got exception reading from: " + key);
                	registry.remove(key);	// dropped as when it went away; the others are still asked
                	try { socket.close(); } catch (IOException ioe2) {}
            	}
        	}
        }
		// True when every reported index was known, or when no channel was given, as after a
		// delete.
		if (sweep)
			crawler.gc();	// Clean up all unused files
    }

    synchronized void killTransmittersNicely()
	{
        // Tell all the registered transmitters to exit.
        //
        Enumeration e = registry.keys();
        while (e.hasMoreElements())
		{
            Object key = e.nextElement();
            Socket socket = (Socket)registry.get(key);
            try
			{
                FastOutputStream os = new FastOutputStream(socket.getOutputStream());
                os.println("kill");
                os.flush();
                socket.close();
            } 
			catch (IOException ioe) {}
        }
        // Sockets were closed above, so a fresh table drops every entry at once.
        registry = new Hashtable(); // Clear registry list
    }

    synchronized void delete(String channelName)
	{
        // Tell all the registered transmitters to delete the local copy
        //
        Enumeration e = registry.keys();
        while (e.hasMoreElements())
		{
            Object key = e.nextElement();
            Socket socket = (Socket)registry.get(key);
            
            try
			{
                FastOutputStream os = new FastOutputStream(socket.getOutputStream());
                // The sockets stay open for later messages; write failures are ignored and leave
                // the entry in place.
                os.println("delete " + channelName);
                os.flush();
            } 
			catch (IOException ioe) {}
        }
    }

	// --- Server main()

    static void usage(String msg)
	{
        System.err.print("Error: ");
        System.err.println(msg);
        System.err.println("Usage: transmitter [-host hostname[:port]] [-debug] [directory]");
        System.exit(1);
    }

    public void log(ByteBuffer message)
	{
		try 
		{
			// Writes only the first count bytes of the buffer; with no log file the message goes
			// to standard error.
			if (logStream != null)
				logStream.write(message.value, 0, message.count);
			else
				System.err.println(message.toString());
		}
		catch (IOException e) {}
	}
	
    public void log(String message)
	{
		try 
		{
			if (logStream != null)
			{
				ByteBuffer bb = new ByteBuffer();
				bb.append(message).append("\n");
				logStream.write(bb.value, 0, bb.count);
			}
			else
				System.err.println(message);
		}
		catch (IOException e) {}
	}
	
	void logCmd(Socket socket, Channel channel, String cmd, String comment) 
	{
		server.getDateSpec();
		// startLog returns a buffer already holding the line's prefix for this socket. The
		// command, channel name and optional comment follow, for example "putback news fixed
		// typo".
		ByteBuffer bb = server.startLog(socket, -1L);

		bb.append(cmd).append(' ').append(channel.getName());
		if (comment != null)
			bb.append(' ').append(comment);
		bb.append('\n');

		log(bb);
	}

	
	static void exit(String msg, int exitCode)
	{
        System.err.println(msg);
        System.exit(exitCode);
	}
	
    /**
     * "-host name:port" splits at the first colon, so "tx:8080" gives host tx and port 8080; a
     * non-numeric port is a usage error. The first non-option argument is the root and must be an
     * existing directory; anything else calls usage, which exits.
     */
    public static void main(String[] args)
	{
        String root = null;
        boolean transmitter = false;
		boolean debug = false;
		boolean adminonly = false;
        boolean norestart = false;
        String host = null;
        int port = -1;
    
        for (int i = 0; i < args.length; i++)
		{
            if (args[i].equals("-debug"))
			{
                debug = true;
            }
			else if (args[i].equals("-transmitter"))
			{
                transmitter = true;
            }
            else if (args[i].equals("-admin"))
			{
                adminonly = true;
            }
            else if (args[i].equals("-norestart"))
			{
                norestart = true;
            }
			else if (args[i].equals("-host") && i+1 < args.length)
			{
				i++;
				host = args[i];
				int index = host.indexOf(':');
				if (index >= 0)
				{
					try
					{
						port = Integer.parseInt(host.substring(index+1));
					}
					catch (NumberFormatException nfe)
					{
						usage("invalid host specification: " + host);
					}				
					host = host.substring(0, index);
				}
			}
			else if (!args[i].startsWith("-") && root == null)
			{
                root = args[i];
				File f = new File(root = args[i]);
				if (!f.exists())
					usage("no such directory: " + root);
				if (!f.isDirectory())
					usage("invalid directory: " + root);
			}
			else
			{
                usage("invalid argument: " + args[i]);
            }
        }
        
		if (root == null)
		{
			// Without a root directory, a frame is opened instead of a server.
			new TransmitterAdminFrame();
			return;
		}

        if (transmitter == true)
		{
            // create the server object before loading the properties
            Server server = new Server(root);
            // Command-line host and port override the root's properties.txt before they are
            // loaded, so the server starts with them.
            Props serverProps = server.getPropertiesFrom(server.makeFile("properties.txt"));
            if (host != null)
                serverProps.put("server.host", host);
            if (port >= 0)
                serverProps.put("server.port", String.valueOf(port));
            server.loadProperties(serverProps);
            try
            {
                server.startServer();
            }
            catch (IOException e)
            {
                System.out.println("Couldn't start server: " + e);
                System.exit(1);
            }
        }
		else
		{
            // we are running in admin mode
            //
            final Admin m = new Admin(root);
			// Overrides go into both server and props; props matters because startListener reads
			// server.port from it.
			if (host != null)
			{
				m.server.setHost(host);
				m.props.put("server.host", host);
			}
			if (port >= 0)
			{
				m.server.setPort(port);
				m.props.put("server.port", String.valueOf(port));
			}
            String error;
            if ((error = m.startListener()) != null)
			{
                exit("Cannot start admin: " + error, 1);
            }
            // Unless -admin is given, the transmitter is launched and relaunched forever. With
            // -norestart the first exit ends main. After EXIT_FATAL there is a 10-second pause,
            // while any other code restarts at once.
            if (!adminonly)
			{
                while (true)
                {
                try
				{
                    while (true)
					{
                        if ((error = m.startTransmitter()) != null)
						{
                            exit("Cannot fork transmitter: " + error, 1);
                        }
						int exitCode = m.waitOnTransmitter();
                        m.log("Transmitter exits with status: " + exitCode);
                        if (norestart)
                            return;

                        switch (exitCode)
						{
                        case Server.EXIT_FATAL:
                            // wait 10 seconds before restarting.
                            //
                            m.log("Waiting 10 seconds before restarting");
                            Thread.sleep(10000);
                            break;
                        }
                    }
                }
				catch (ThreadDeath td)
				{
					throw td;
				}
				catch (Throwable ie) 
				{
					// Anything else thrown inside the loop is printed and the outer loop starts
					// the transmitter again.
					ie.printStackTrace();
				}
                }
			}
        }
    }
}
