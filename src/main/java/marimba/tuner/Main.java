/*
 * Launches the tuner. It loads tuner-wide and then per-user properties, splits the server setting
 * into host, port and library channel name, and builds a command from a command file or from
 * flags. It then ensures a tuner id and takes one of four paths: restart, first-run install,
 * explicit start, or a periodic update through the installer window. Starting either passes the
 * command to a tuner already listening, through the desktop service or the loopback port, or
 * claims that endpoint and runs a Tuner here. Update and restart bring over the "lib" channel
 * through ChannelManager, and the status callbacks drive the installer pages, record update times
 * and set rebootFlag, which startTuner checks.
 */
package marimba.tuner;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import marimba.desktop.Desktop;
import marimba.desktop.FileSystem;
import marimba.desktop.ServiceHandler;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.ChannelRequest;
import marimba.protocol.ProtocolConstants;
import marimba.protocol.StatusObserver;
import marimba.protocol.TunerContext;
import marimba.util.Props;


class Main implements StatusObserver, ProtocolConstants, ServiceHandler, TunerContext {
    /**
     * Loopback port used on the socket path both to detect a running tuner and to carry commands
     * to it.
     */
    static final int LOCALPORT = 3285;

    /**
     * Command for the tuner, action word first; filled from a command file or from the -start,
     * -nowin and show flags, and handed over by start().
     */
    Vector cmd;
    ChannelManager channelManager;
    ChannelRequest request;
    Channel libChannel;

    Props props;
    String tunerDir;
    String server;
    String libchan;

    String host;
    int port;
    String root;
    Tuner tuner;
    /**
     * Bound to loopback LOCALPORT once claimed, then passed to the Tuner so it can receive
     * commands.
     */
    ServerSocket socket;

    boolean updateFlag;
    boolean restartFlag;
	/**
	 * Set when a channel request reaches PROCESSING; startTuner then releases the command endpoint
	 * and exits with status 2 instead of running a Tuner.
	 */
	boolean rebootFlag;
    InstallerFrame installer;

    public static void main(String argv[]) {
	// addNotify creates the native peer, so the AWT toolkit is initialised before any other work;
	// the frame itself is discarded.
	Frame f = new Frame("hello");
	f.addNotify();
	f.dispose();
	new Main(argv);
    }

    static final String months[] = {
	"January", "February", "March", "April", "May", "June", "July",
	"August", "September", "October", "November", "December",
    };

    /**
     * getMonth is 0-based and indexes months directly, and getYear counts years since 1900, so
     * 1900 is added back.
     */
    static String dateString(Date d) {
	return months[d.getMonth()] + " " + d.getDate() + ", " +
	    (1900 + d.getYear());
    }

    Main(String argv[]) {
	// Set to 1 when -start is given, which later sends the constructor straight to start().
	int startflag = 0;
	String mpath = System.getProperty("user.home")+File.separator+".marimba";
	tunerDir = System.getProperty("marimba.dir");

	/**
	 * Load properties.
	 */
	Properties defprops = System.getProperties();
	String tpfile = System.getProperty("marimba.dir") + File.separator + "lib" + File.separator + "tuner" + File.separator + "properties.txt";
	// Each Props takes the previous set as its defaults, so user values override tuner-wide ones,
	// which override system properties.
	props = new Props(defprops, "tuner properties", tpfile);
	if (props.load() == false) {
	    System.out.println("Failed to load tuner properties: "+tpfile);
	}
	props = new Props(props, "user properties", mpath+File.separator+"properties.txt");
	// A missing user file is treated as a first run: the .marimba directory under the user's home
	// is created if needed, and restartFlag forces the restart path.
	if (props.load() == false) {
	    File marimba = new File(mpath);
	    if (marimba.exists() == false) {
		if (marimba.mkdirs() == false) {
		    System.err.println("Failed to create directory: "+mpath);
		    System.exit(1);
		}
		System.err.println("Created directory: "+mpath);
	    }
	    restartFlag = true;
	}

        server = props.getProperty("marimba.server");
        if (server == null) {
            System.err.println("No default server");
            System.exit(1);
        }
        // If slash exists, get the directory, default is lib
        int slash = server.indexOf('/');
        // For example "host:8080/libx" gives server "host:8080" and libchan "libx", while "host"
        // gives "host:80" and "lib".
        if (slash >= 0) {
            libchan = server.substring(slash + 1);
            server = server.substring(0, slash);
        } else {
            libchan = "lib";
        }
        // Appending port 80 when none is given means the later split at ':' always finds a port.
        if (server.indexOf(':') < 0)
	    server = server + ":80";

	// init marimba.root
	root = System.getProperty("marimba.root");
	if (root == null)
	    root = mpath;
	// The effective root (the marimba.root system property, else the .marimba directory) is
	// written back so the saved file matches it.
	String mroot = props.getProperty("marimba.root");
	if (mroot == null || mroot.equals(root) == false)
	    props.setProperty("marimba.root", root);
	// The layered set becomes the system properties, so later System.getProperty calls also see
	// values from both files.
	System.setProperties(props);

	if (ChannelManager.proxyHost != null) {
	    // The JDK's http: connections go through the proxy too.
	    System.setProperty("http.proxyHost", ChannelManager.proxyHost);
	    System.setProperty("http.proxyPort", String.valueOf(ChannelManager.proxyPort));
	} else {
	    System.getProperties().remove("http.proxyHost");
	    System.getProperties().remove("http.proxyPort");
	}

	cmd = new Vector();

	// look for release date (tuner.update.date < tuner.release.date)
	long updateLong = 0;
	String updateDate = System.getProperty("marimba.tuner.update.date");
	if (updateDate != null) {
	    try {
		updateLong = (new Date(updateDate)).getTime();
	    } catch (IllegalArgumentException e) {
	    }
	}
	String releaseDate = System.getProperty("marimba.tuner.release.date");
	if (releaseDate != null) {
	    try {
		Date d = new Date(releaseDate);
		// An update date that is missing or unparsable stays 0, so any valid release date replaces
		// it; unparsable release dates are ignored.
		if (updateLong < d.getTime())
		    props.put("marimba.tuner.update.date", dateString(d));
	    } catch (IllegalArgumentException e) {
	    }
	}

	/**
	 * Look for command file.
	 */
	String filename = null;
	// Leading non-dash words are joined with spaces into a file name, rebuilding a path that was
	// split on spaces; any dash argument drops the file name and falls through to flag parsing.
	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].charAt(0) == '-') {
		filename = null;
		break;
	    } else if (filename == null) {
		filename = argv[i];
	    } else {
		filename = filename + " " + argv[i];
	    }
	}
	// Command file layout: the first line is ignored, the second is the action (lowercased), and
	// each later line is one argument; a read error keeps whatever was already read.
	if (filename != null && new File(filename).canRead()) {
	    /**
	     * Read original command line from file.
	     */
	    try {
		FastInputStream in = new FastInputStream(filename);
		try {
		    // first line is skipped
		    in.readLine();
		    String action = in.readLine();
		    if (action != null)
			cmd.addElement(action.toLowerCase());
		    String arg;
		    while ((arg = in.readLine()) != null)
			cmd.addElement(arg);
		} finally {
		    in.close();
		}
	    } catch (IOException ie) {
	    }
	} else {
	    for (int i = 0; i < argv.length; i++) {
		/**
		 * Load profile.
		 */
		if (argv[i].equals("-client") && i+1 < argv.length) {
		    root = argv[++i];
		    props.setProperty("marimba.root", root);
		} else if (argv[i].equals("-help")) {
		    usage();
		    System.exit(0);

		/**
		 * Update cycle.
		 */
		} else if (argv[i].equals("-update")) {
		    updateFlag = true;

		/**
		 * Restart cycle.
		 */
		} else if (argv[i].equals("-restart")) {
		    restartFlag = true;
		    // -restart needs a following host that does not start with '-'; otherwise usage is
		    // printed and the process exits 0.
		    if (i+1 < argv.length && !argv[i+1].startsWith("-")) {
			server = argv[++i];
			if (server.indexOf(':') < 0)
			    server = server + ":80";
		    } else {
			usage();
			System.exit(0);
		    }

		/**
		 * Initial and OnDemand cycle.
		 */
		} else if (argv[i].equals("-start") && i+2 < argv.length) {
		    String arg1 = argv[++i];
		    String arg2 = argv[++i];
		    if (arg1.indexOf(":") < 0)
			arg1 = arg1 + ":80";
		    cmd.addElement("start");
		    cmd.addElement(arg1);
		    cmd.addElement(arg2);
		    startflag = 1;

		/**
		 * Run without a window.
		 */
		} else if (argv[i].equals("-nowin")) {
		    cmd.addElement("nowin");
		} else {
		    usage();
		    fatal("invalid argument: "+argv[i]);
		}
	    }
	    /**
	     * Setup appropriate command.
	     */
	    if (argv.length == 0 || restartFlag || updateFlag) {
		// Appending "show" for a bare launch, a restart or an update makes the tuner open its
		// window.
		cmd.addElement("show");
	    }
	}

	/**
	 * Ensure there is a tuner id.
	 */
	if (props.getProperty("marimba.id") == null) {
	    // Mixes a random value with scaled hashes of user and OS properties and the clock, each
	    // shifted by a different amount; the result is stored in base 36, which getTunerID parses
	    // back.
	    long id = (new Random().nextLong() ^
		       ((long)System.getProperty("user.name").hashCode() * 8117) ^
		       ((long)System.getProperty("user.home").hashCode() * 3491) << 8 ^
		       ((long)System.getProperty("user.dir").hashCode() * 2897) << 16 ^
		       ((long)System.getProperty("os.name").hashCode() * 5351) << 24 ^
		       ((long)System.getProperty("os.arch").hashCode() * 5867) << 32 ^
		       (System.currentTimeMillis() * 4373));
	    props.setProperty("marimba.id", Long.toString(Math.abs(id), 36));
	}

	/**
	 * Save properties.
	 */
	if (props.save() == false)
	    fatal("failed to save properties: "+mpath+File.separator+"properties.txt");

	/**
	 * Get host and port.
	 */
	int ci = server.indexOf(':');
	if (ci >= 0) {
	    host = server.substring(0, ci);
	    // A non-numeric port after ':' makes parseInt throw and ends startup.
	    port = Integer.parseInt(server.substring(ci+1));
	} else {
	    port = DEFAULT_PORT;
	}

	/**
	 * Set up proxy and URL handlers.
	 */
	ChannelManager.proxyHost = props.getProperty("marimba.proxy.host");
	if (ChannelManager.proxyHost != null)
	    ChannelManager.proxyPort = Integer.parseInt(props.getProperty("marimba.proxy.port"));
	// The JDK allows this factory to be set only once per JVM; a second call throws an Error.
	URL.setURLStreamHandlerFactory(new TunerURLStreamHandlerFactory());

	// Restart clears the scheduled update time, moves aside entries in root whose names contain
	// '@', aborts any running tuner, claims its endpoint, and shows the installer.
	if (restartFlag) {
	    props.remove("marimba.tuner.update");
	    props.save();
	    cleanup();
	    tuner();
	    installer = new InstallerFrame(this);
	    installer.show();
	    return;
	}

	// An INIT or INIT.txt marker in the tuner directory means a fresh install; start() deletes
	// both markers.
	if (new File(tunerDir+File.separator+"INIT").exists() ||
	    new File(tunerDir+File.separator+"INIT.txt").exists()) {
	    props.remove("marimba.tuner.update");
	    props.save();
	    tuner();
	    installer = new InstallerFrame(this);
	    installer.show();
	    return;
	} else if (startflag != 0) {
	    start();
	    return;
	}

	// Holds the next update time in epoch seconds, which the DONE handler sets one week (604800 s)
	// ahead; a missing value reads as 0, so an update is always due.
	long updth = Long.parseLong(props.getProperty("marimba.tuner.update", "0"));
	long timeth = System.currentTimeMillis() / 1000;
	if (updateFlag || timeth > updth) {
	    installer = new InstallerFrame(this);
	    installer.util.gotoPage("update");
	    installer.show();
	} else {
	    start();
	}
    }

    /**
     * Builds "type=" followed by nine '|'-separated fields: name, email, city, zip, country,
     * network type, loading times, loading frequency, and "direct" or "proxy". Missing values
     * become empty fields, so the field count never changes.
     */
    String makeUserData(String type) {
	StringBuffer sbuf = new StringBuffer();
	Date d = new Date();

	// log flag
	sbuf.append(type);
	sbuf.append('=');

	// user info
	sbuf.append(props.getProperty("marimba.user.name", ""));
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.user.email", ""));
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.user.city", ""));
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.user.zip", ""));
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.user.country", ""));

	// network type
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.network.type", ""));

	// usage info
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.loading.times", ""));
	sbuf.append('|');
	sbuf.append(props.getProperty("marimba.loading.frequency", ""));

	// use proxy
	sbuf.append('|');
	sbuf.append((props.getProperty("marimba.proxy.host") == null) ? "direct" : "proxy");

	return sbuf.toString();
    }

    /**
     * Handles a command sent by another process. Empty arguments mean "-show", leading non-dash
     * words name a command file read the same way as in the constructor, and a leading '-' on the
     * action is stripped before the Tuner runs it. Always returns true.
     */
    public boolean invoke(String chan, String argv[]) {
	Vector v = new Vector();
	String filename = null;
	int i;

	if (argv.length == 0) {
	    argv = new String[1];
	    argv[0] = "-show";
	}

	/**
	 * Look for filename in arguments.
	 */
	for (i = 0; i < argv.length; i++) {
	    if (argv[i].charAt(0) == '-') {
		filename = null;
		break;
	    } else if (filename == null) {
		filename = argv[i];
	    } else {
		filename = filename + " " + argv[i];
	    }
	}
	if (filename != null) {
	    /**
	     * Get command array from file.
	     */
	    try {
		FastInputStream in = new FastInputStream(filename);
		try {
		    // first line is skipped
		    in.readLine();
		    String action = in.readLine();
		    if (action != null)
			v.addElement(action.toLowerCase());
		    String arg;
		    while ((arg = in.readLine()) != null)
			v.addElement(arg);
		} finally {
		    in.close();
		}
	    } catch (IOException e) {
	    }
	    // If the file cannot be read, argv ends up empty or partial and is passed on as is.
	    argv = new String[v.size()];
	    for (i = 0; i < argv.length; i++)
		argv[i] = (String)v.elementAt(i);
	}

	/**
	 * Strip off '-'.
	 */
	if (argv.length > 0 && argv[0].startsWith("-"))
	    argv[0] = argv[0].substring(1);


	/**
	 * Invoke command locally.
	 */
	tuner.tunerCommand(argv);
	return true;
    }

    /**
     * Reverses the base-36 encoding of marimba.id, returning -1 when it is missing or unparsable.
     */
    public long getTunerID() {
	String tunerid = props.getProperty("marimba.id");
	if (tunerid != null) {
	    try {
		return Long.parseLong(tunerid, 36);
	    } catch (NumberFormatException nfe) {
	    }
	}
	return -1;
    }

    public File getTunerRootDirectory() {
	return new File(tunerDir);
    }

    // Init uses: ChannelManager root, host, port
    void initChannelManager() {
	if (channelManager == null) {
	    // Created only once; upgrades, data directories and sharing are turned off, and the "lib"
	    // channel is mapped to plain files with the external name taken from the server setting.
	    channelManager = new ChannelManager(tunerDir, host, port, this);
	    channelManager.setChannelRoot(tunerDir);
	    channelManager.allowUpgrades = false;
	    channelManager.createDataDirectories = false;
	    channelManager.channelsShare = false;
	    channelManager.initialize();

	    libChannel = channelManager.getChannelCreate("lib");
            libChannel.setFStype(Channel.FS_PLAIN);
            libChannel.setExternalName(libchan);
	}
    }

    void restart() {
	// Uses installer without a null check, so the installer window must already exist.
	initChannelManager();
	request = libChannel.bringover(this);
	request.setProfileData(makeUserData("restart"));
	request.send();
	installer.util.gotoPage("progress");
    }

    void update() {
	initChannelManager();

	// no installer window yet: create and show one
	if (installer == null) {
	    installer = new InstallerFrame(this);
	    request = libChannel.bringover(this);
	    request.setProfileData(makeUserData("update"));
	    request.send();
	    installer.util.gotoPage("progress");
	    installer.show();
	    return;
	}

	request = libChannel.bringover(this);
	request.setProfileData(makeUserData("update"));
	request.send();
	installer.util.gotoPage("progress");
    }

    // moves directories with at-signs in their names aside and removes them
    void cleanup() {
	String rlist[] = (new File(root)).list();

	if (rlist != null) {
	    // Names are the clock suffix plus the entry index, which keeps them distinct inside .junk;
	    // indexOf('@') > 0 skips names that begin with '@'. If root cannot be listed it is created
	    // instead, and failure to create it is fatal.
	    long suffix = System.currentTimeMillis() % 100000;
	    String junk = root+File.separator+".junk";
	    boolean created = false;
	    for (int i = 0; i < rlist.length; i++) {
		if (rlist[i].indexOf('@') > 0) {
		    File entry = new File(root+File.separator+rlist[i]);
		    File moved = new File(junk+File.separator+suffix+"."+i);
		    if (created == false) {
			(new File(junk)).mkdirs();
			created = true;
		    }
		    entry.renameTo(moved);
		}
	    }
	    if ((new File(junk)).isDirectory()) {
		FileSystem.remove(junk, true);
	    }
	} else if ((new File(root)).mkdirs() == false) {
	    fatal("cannot create: "+root);
	}
    }


    /**
     * Aborts any running tuner and claims the command service or local port.
     */
    void tuner() {
        // Makes up to 10 rounds: each sends "abort", then tries to claim the service or bind the
        // loopback port, waiting 500 ms plus 200 ms per round (500, 700, …, 2300 ms). If every
        // round fails, it returns with no endpoint claimed.
        Desktop dsk = Desktop.getDesktop();

	String argv[] = { "abort" };
	for (int i = 0; i < 10; i++) {
	    tunerCommand(argv);
            if (dsk.supports(4)) {
                if (dsk.registerService("TUNER", "CMD", this))
                    return;
            } else {
                try {
                    socket = new ServerSocket(LOCALPORT, 50, InetAddress.getByName(null));
                    return;
                } catch (IOException ie) {
                }
            }
	    try {
		Thread.sleep(500 + (i * 200));
	    } catch (InterruptedException ie) {
	    }
	}
    }

    /**
     * Sends the tuner command and args to the running tuner.
     */
    boolean tunerCommand(String argv[]) {
        // On the service path the arguments are joined by single spaces. On the socket path the
        // wire format is an int count followed by each argument written by writeUTF, and closing
        // the stream flushes its buffer before the socket closes. Returns false only on a socket
        // failure.
        Desktop dsk = Desktop.getDesktop();
        if (dsk.supports(4)) {
            String buf = "";
            for (int i = 0; i < argv.length; i++) {
                if (i == 0) {
                    buf = argv[0];
                } else {
                    buf += " " + argv[i];
                }
            }
            return dsk.sendToService("TUNER", "CMD", buf);
        } else {
            try {
                Socket sock = new Socket(InetAddress.getByName(null), LOCALPORT);
                try {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                    out.writeInt(argv.length);
                    for (int i = 0; i < argv.length; i++)
                        out.writeUTF(argv[i]);
                    out.close();
                } finally {
                    sock.close();
                }
            } catch (IOException ie) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the tuner with command and args.
     */
    void start() {
	// Deletes the first-run markers and closes any channel manager. Each of up to 10 tries either
	// makes this process the tuner and returns, or waits (10, 210, … ms) and forwards cmd to the
	// running tuner, exiting 0 if that succeeds.
	new File(tunerDir+File.separator+"INIT").delete();
	new File(tunerDir+File.separator+"INIT.txt").delete();

        if (channelManager != null) {
            channelManager.close();
            channelManager = null;
        }

        String argv[] = new String[cmd.size()];
        cmd.copyInto(argv);

        try {
            for (int i = 0; i < 10; i++) {
                if (startTuner(argv))
                    return;
                else {
                    Thread.sleep(10 + (i * 200));
                    if (tunerCommand(argv)) {
                        System.exit(0);
                        return;
                    }
                }
            }
        } catch (InterruptedException ie) {
        }
        fatal("failed to start tuner");
    }

    /**
     * Starts or restarts the tuner.
     */
    boolean startTuner(String argv[]) {
        // Returns false when the endpoint cannot be claimed. On the socket path, a successful
        // connect to LOCALPORT means another tuner is listening, but that probe is skipped on
        // macos, on Solaris and once rebootFlag is set.
        Desktop dsk = Desktop.getDesktop();
        if (dsk.supports(4)) {
            if (!dsk.registerService("TUNER", "CMD", this))
                return false;
        } else {
            if (socket == null) {
                // The check for a running tuner is skipped on macos and Solaris.
                boolean macos = (System.getProperty("os.name")).equals("macos");
                boolean solaris = (System.getProperty("os.name")).equals("Solaris");
                if (!macos && !solaris && !rebootFlag) {
                    try {
                        (new Socket(InetAddress.getByName(null), LOCALPORT)).close();
                        return false;
                    } catch (IOException ie) {
                    }
                }
                try {
                    socket = new ServerSocket(LOCALPORT, 50, InetAddress.getByName(null));
                } catch (IOException ie) {
                    return false;
                }
            }
        }
        // Once rebootFlag is set, the claimed endpoint is released and the process exits with
        // status 2 instead of creating a Tuner.
        if (rebootFlag) {
            System.out.println("Restarting the tuner...");
            if (dsk.supports(4)) {
                dsk.unRegisterService("TUNER");
            } else {
                try {
                    socket.close();
                } catch (IOException ie) {
                }
            }
            System.exit(2);
        }

	// socket is still null on the service path; the command runs immediately when it is not empty.
	tuner = new Tuner(socket, props);
	if (argv.length > 0)
	    tuner.tunerCommand(argv);
	return true;
    }

    void updateMailcap() {
        // The mailcap entry maps application/marimba to the marimba.cmd command, appending its
        // output to log in the .marimba directory.
        String home = System.getProperty("user.home");
	updateMailcap(home+File.separator+".mailcap",
		      "application/marimba;",
		      System.getProperty("marimba.cmd")+" %s >> " + home+File.separator+".marimba"+File.separator+"log 2>&1");
    }

    /**
     * A new file gets a dated header and the entry. An existing file returns untouched if the
     * exact entry is present; otherwise every line starting with key is dropped, the entry is
     * appended, and the buffered content overwrites the file.
     */
    void updateMailcap(String filename, String key, String line) {
	if ((new File(filename)).exists() == false) {
	    try {
		FastOutputStream out = new FastOutputStream(filename);
		try {
		    out.print("# generated mailcap file: ");
		    out.println(new Date());
		    out.print(key);
		    out.print(' ');
		    out.println(line);
		} finally {
		    out.close();
		}
		System.out.println("Created: "+filename);
	    } catch (IOException ie) {
		System.out.println("Failed to create: "+filename);
	    }
	    return;
	}

	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	    PrintStream pout = new PrintStream(baos);
	    FastInputStream in = new FastInputStream(filename);
	    try {
		String lineeq = key+' '+line;
		String l;
		while ((l = in.readLine()) != null) {
		    if (l.startsWith(key)) {
			if (l.equals(lineeq))
			    return;
		    } else {
			pout.println(l);
		    }
		}
		pout.println(lineeq);
	    } finally {
		in.close();
	    }
	    OutputStream out = new FileOutputStream(filename);
	    baos.writeTo(out);
	    out.close();
	    System.out.println("Updated: "+filename);
	} catch (IOException ie) {
	    System.out.println("Failed to update: "+filename);
	}
    }

    /**
     * ERROR re-enables the cancel buttons and reports through fatal. PROCESSING disables them and
     * sets rebootFlag. DONE of a GETFILES request records today's update date and starts
     * installing lib; any other DONE schedules the next update one week ahead and shows the
     * complete page, choosing the text by whether processing happened.
     */
    public synchronized void notifyStatusChange(ChannelRequest req) {
	installer.progress.setStatus(req);

	switch (req.getStatus()) {
	case ERROR:
	    installer.util.getWidget("cancel").enable();
	    installer.util.getWidget("cancel-update").enable();
	    error(req);
	    break;

	case PROCESSING:
	    installer.util.getWidget("cancel").disable();
	    installer.util.getWidget("cancel-update").disable();
			rebootFlag = true;
	    break;

	case DONE:
	    installer.util.getWidget("cancel").enable();
	    installer.util.getWidget("cancel-update").enable();
	    if (req.getType() == GETFILES_REQUEST) {
		// The time is truncated to whole seconds and then converted back to milliseconds for the
		// Date.
		long now = System.currentTimeMillis()/1000;
		props.setProperty("marimba.tuner.update.date", dateString(new Date(now * 1000)));
		props.save();

		request = libChannel.install("", this);
	    } else {
		long now = System.currentTimeMillis()/1000;
		props.setProperty("marimba.tuner.update", String.valueOf(now + (7*24*60*60)));
		props.save();

		installer.util.show("updateNoChanges", !rebootFlag);
		installer.util.show("updateChanges", rebootFlag);
		installer.util.gotoPage("complete");
	    }
	    break;
	}
    }

    public synchronized void notifyProgressChange(ChannelRequest req) {
	// Synchronized on the same lock as notifyStatusChange, so progress and status updates to the
	// installer do not interleave.
	installer.progress.setProgress(req);
    }

    /**
     * Error handler.
     */
    void error(ChannelRequest req) {
	// Host and connect failures are reported with server as host:port; any other error uses the
	// request's own message.
	switch (req.getErrorCode()) {
	case ERROR_UNKNOWN_HOST:
	    fatal("Unknown host: "+server);
	    break;

	case ERROR_CONNECT_FAILED:
	    fatal("Connection failed: "+server);
	    break;

	default:
	    fatal(req.getProgressMessage());
	    break;
	}
    }

    void usage() {
	System.err.println("usage: tuner [-restart host[:port]] [-client dir] [-update] [-help] [-start server[:port] channel]");
	System.err.flush();
    }

    /**
     * Does not exit: it shows the message in the installer, creating the installer window if none
     * exists yet.
     */
    void fatal(String msg) {
	System.err.println("fatal: "+msg);
	System.err.flush();
	if (installer == null)
	    installer = new InstallerFrame(this);
	installer.error(msg);
    }
}
