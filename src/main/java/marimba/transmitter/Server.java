/*
 * Runs the transmitter process. main parses the command line, merges it into the properties, and
 * calls loadProperties; this must come before startServer, which reads the thread limit, log
 * directory and port that loadProperties sets. startServer opens the logs and the listening
 * socket, optionally connects to the admin, then starts a thread running run(). run() starts the
 * timer thread and accepts connections, putting each RequestHandler into both the handlers table
 * and the thread pool. The timer refreshes dateTimeSeconds every second; the reaper reads that
 * clock to abort stalled handlers, and addTuner uses it to age its tuner cache.
 */
package marimba.transmitter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.io.RAFOutputStream;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.Index;
import marimba.protocol.ThreadPool;
import marimba.util.Props;
import marimba.util.QuickSort;
import marimba.util.ThreadUtil;

/**
 *
 * @exclude
 *
 * The main server:
 * <ul>
 * <li>
 * Main server thread accepting new connections and creating <i>request handlers</i>.
 * <li>
 * Each request handler is run from a thread pool.
 * <li>
 * Connection "reaper" checks for stalled connections.
 * <li>
 * Timer thread updates the current time once every second.
 * </ul>
 */

public class Server extends ChannelManager implements Runnable {
    /**
     * An exit value used to indicate that we encountered a fatal error.
     */
    final static int EXIT_FATAL = -5;

    /**
     * Turned on by -debug or by server.debug; while set, every log and error line is also echoed
     * to System.err.
     */
    static boolean debug = false;

    // True when running on Windows.
    public static boolean PC = System.getProperty("os.name", "Hi Mom")
                                     .startsWith("Windows");

    // This is our server socket
    ServerSocket serverSocket;
    Socket adminSocket;

    /**
     * Listening port; 0 lets the OS pick a free port, and startServer then replaces it with the
     * port actually bound.
     */
    int localPort = 80;
    /**
     * -1 means no separate advertised port, so getAdvertisedPort falls back to localPort.
     */
    int advertisedPort = -1;
    String localHostName;

    String logdir;
    OutputStream logStream;
    OutputStream errorStream;

    MemDisk memDisk;

    int maxThreads;

    // This is the main thread
    Thread mainThread;

    // This is the thread reaping stalled connections.
    Thread reaperThread;

    // Tuner id -> TunerEntry
    Hashtable tunerCache = new Hashtable();
    /**
     * Set by loadProperties and read again by startServer for the memdisk and admin settings.
     */
    Props props; // properties

    // Tuner cache entry aging parameters
    final int TUNER_CHECK_INTERVAL = 60;
    /**
     * Both values are seconds: a full tuner cache is swept at most once per TUNER_CHECK_INTERVAL,
     * and a sweep drops entries not seen for TUNER_AGE_TIMEOUT or longer.
     */
    final int TUNER_AGE_TIMEOUT = 3600;

    /* throttle number of tuners created */
    int THL;

    /* HTML Listing file */
    String htmlListingFile;

    // Maximum seconds without progress before we declare connection stalled.
    int timeout_threshold = 120;

    /**
     * Created in startServer, sized by maxThreads.
     */
    ThreadPool threadPool;

    IndexCache indexCache = new IndexCache();

    /**
     * Every accepted RequestHandler, keyed by itself, which the reaper walks; created in
     * loadProperties.
     */
    Hashtable handlers;

    public Server(String root) {
        super(root);
        allowUpgrades = false;
    }

    public static int parseMemDisk(String memSpec) {
        int value;
        try {
            // The spec is in megabytes: "8" gives 8 * 1024 * 1024 = 8388608 bytes, and text that
            // is not an integer falls back to 2 MB.
            value = Integer.parseInt(memSpec) * 1024 * 1024;
        } catch (NumberFormatException nfe) {
            value = 2 * 1024 * 1024;
        }
        return value;
    }

    public static ServerSocket createServerSocket(int port, int backlog) throws IOException {
        // if user hasn't explicitly specified port 0 and
        // we're on a Windows machine, verify the port isn't in use
        if (PC && port != 0) {
            SocketException x = null;
            try {
                // A successful connect means something already listens on the port, so the
                // exception is raised after the probe socket is closed; a refused connect lands in
                // the empty catch and the bind below goes ahead.
                Socket sock = new Socket("localhost", port);
                sock.close();
                x = new SocketException("Port " + port + " already in use");
            } catch (IOException ex) {
            }
            if (x != null)
                throw x;
        }
        // Backlog is the number of pending connections the OS may queue; startServer passes 512.
        return new ServerSocket(port, backlog);
    }

    /**
     * Shut the server down.
     */
    public void close() {
        // Thread.stop raises ThreadDeath in these threads, which their loops rethrow. Clearing
        // serverSocket makes the accept loop stop at its next check; closing it frees the port
        // and ends a blocked accept.
        if (mainThread != null)
            mainThread.stop();
        if (reaperThread != null)
            reaperThread.stop();
        mainThread = null;
        ServerSocket ss = serverSocket;
        serverSocket = null;
        try {
            if (ss != null) ss.close();
        } catch (IOException e) {
        }
    }

    Props getPropertiesFrom(File srcFile) {
        String what = "Transmitter properties";
        Props props = new Props(what, srcFile.getPath());
        // When the .txt file can't be loaded, the same path without the suffix is tried; its
        // properties are copied into a Props bound to the .txt path, and the old file is deleted
        // only after that save succeeds.
        if (!props.load()) {
            String propfile = srcFile.getPath();
            if (propfile.endsWith(".txt")) {
                // load old properties file if got rid of suffix
                propfile = propfile.substring(0, propfile.length() - 4);
                Props oldProps = new Props(what, propfile);
                if (oldProps.load()) {
                    props = new Props(oldProps, what, srcFile.getPath());
                    props.addPropsFrom(oldProps);
                    if (props.save()) {
                        (new File(propfile)).delete();
                    }
                }
            }
        }
        // Returned even if neither file loaded, in which case the caller gets an empty set.
        return props;
    }

    //
    // Defaults to the local host name when no host is given.
    //
    public final void setHost(String host) {
        if (host == null) {
            try {
                // Falls back to "localhost" when the local name can't be resolved.
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException u) {
                host = "localhost";
            }
        }
        localHostName = host;
    }

    final void setPort(String port) {
        if (port != null)
            setPort(Integer.parseInt(port));
    }

    public final void setPort(int port) {
        localPort = port;
    }

    public final String getHost() {
        return localHostName;
    }

    public final int getPort() {
        return localPort;
    }

    final void setAdvertisedPort(String port) {
        if (port != null)
            advertisedPort = Integer.parseInt(port);
    }

    public final int getAdvertisedPort() {
        return advertisedPort == -1 ? localPort : advertisedPort;
    }

    /**
     * Start the server, connecting to the admin.
     */
    public void startServer() throws IOException {
        startServer(true);
    }

    public void startServer(boolean admin) throws IOException {
        // maxThreads must already be set by loadProperties.
        threadPool = new ThreadPool(maxThreads, ThreadUtil.systemGroup, 500, "transmitter");

        setMemDisk(props.getProperty("server.memdisk"));

        try {
            logStream = openLog("log");
            errorStream = openLog("errorlog");
        } catch (IOException ile) {
            String msg = "Can't open log file: " + ile.getMessage();
            // A log that can't be opened ends the process with EXIT_FATAL.
            exitFinal(msg);
        }

        serverSocket = createServerSocket(localPort, 512);
        // With port 0 the OS chose the port; recording it keeps getPort, the admin port default
        // and the startup message accurate.
        if (localPort == 0) localPort = serverSocket.getLocalPort();

        if (admin) {
            // Establish admin.
            String host = props.getProperty("admin.host", "localhost");
            // The default admin port is localPort + ADMIN_PORT_OFFSET, and the connection below
            // goes to that value plus one.
            String port = props.getProperty("admin.port", String.valueOf(this.localPort + ADMIN_PORT_OFFSET));

            // An unknown admin host is retried once as localhost; if localhost is also unknown, or
            // the connect fails, startServer throws and the accept thread is never started.
            while (true) {
                try {
                    adminSocket = new Socket(host, Integer.parseInt(port) + 1);
                    new AdminThread(this, adminSocket);
                    break;
                } catch (UnknownHostException e) {
                    if (host.equals("localhost")) {
                        throw e;
                    }
                    host = "localhost";
                } catch (SocketException e) {
                    throw new IOException("Couldn't contact admin " + host + "@" + localPort);
                }
            }
        }

        // This thread runs run(), which in turn starts the timer thread.
        Thread t = new Thread(ThreadUtil.systemGroup, this);
        t.start();

        startReaper();
    }

    public static File canonicalFile(String dir, String name) {
        // Absolute names are kept; relative ones resolve against dir, so ("/srv", "logs/log")
        // gives /srv/logs/log.
        File result = new File(name);
        if (!result.isAbsolute()) {
            result = new File(dir, name);
        }
        return result;
    }

    protected void startReaper() {
        new ReaperThread(this).start();
    }

    /**
     * Load static properties, and update state accordingly.
     */
    public Props loadProperties() {
        Props props = new Props(null, makeFile("properties.txt").getPath());
        props.load();
        loadProperties(props);
        return props;
    }

    public void loadProperties(Props props) {
        this.props = props;

        // Defaults to 64; the handlers table starts with that capacity and a load factor of 2.
        maxThreads = Integer.parseInt(props.getProperty("server.maxthreads", "64"));
        handlers = new Hashtable(maxThreads, 2);

        setHost(props.getProperty("server.host"));
        setPort(props.getProperty("server.port"));
        setAdvertisedPort(props.getProperty("server.advertisedport"));
        // debug is only ever switched on here, so a -debug given on the command line is not undone
        // by the properties.
        debug = debug || "true".equals(props.getProperty("server.debug"));

        logdir = props.getProperty("server.logs", "logs");

        // addTuner treats -1 here as no limit on cached tuner ids.
        THL = TransmitterFile.cnvt1(this);

        this.htmlListingFile = props.getProperty("server.html.listing");

        // Defaults to 120 seconds without progress before the reaper aborts a handler.
        timeout_threshold = Integer.parseInt(props.getProperty("server.connection.timeout", "120"));
    }

    public Handler makeUpdateHandler() {
        return new UpdateHandler();
    }

    public Handler makeUnsubscribeHandler() {
        return new UnsubscribeHandler();
    }

    public Handler makeGetFilesHandler() {
        return new GetFilesHandler();
    }

    public void setMemDisk(String mem) {
        // Starts at 2 MB; a non-null spec replaces it with parseMemDisk's result.
        int memDisk = 2 * 1024 * 1024;

        if (mem != null) {
            int memSpec = parseMemDisk(mem);
            if (memSpec == -1) {
                System.err.println("Bogus memdisk spec: " + mem);
            } else {
                memDisk = memSpec;
            }
        }

        this.memDisk = new MemDisk(memDisk);
    }

    public final MemDisk getMemDisk() {
        return memDisk;
    }

    //
    // Logging support
    //
    private void log(OutputStream out, ByteBuffer log) {
        try {
            if (log == null) return;
            // The newline is appended to the caller's buffer itself, so a buffer passed to
            // log(ByteBuffer) or error(ByteBuffer) ends with '\n' afterwards.
            log.append('\n');
            if (out != null)
                out.write(log.value, 0, log.count);
            if (!debug) return;
            System.err.write(log.value, 0, log.count);
        } catch (IOException ioe) {
            System.err.println("I/O Exception while logging: " + log);
        }
    }

    public void log(String log) {
        // Capacity length + 1 leaves room for the newline added by the private log method.
        log(logStream, new ByteBuffer(log.length()+1).append(log));
    }

    public void log(ByteBuffer log) {
        log(logStream, log);
    }

    public void error(String log) {
        // Until startServer has opened the error log, messages go straight to System.err.
        if (errorStream == null) {
            System.err.println(log);
            return;
        }
        // Writes through error are serialized on the error stream object.
        synchronized (errorStream) {
            log(errorStream, new ByteBuffer(log.length()+1).append(log));
        }
    }

    public void error(ByteBuffer log) {
        if (errorStream == null) {
            System.err.println(log.toString());
            return;
        }
        synchronized (errorStream) {
            log(errorStream, log);
        }
    }

    public void closeLog() {
        try {
            if (logStream == null)
                return;
            logStream.close();
        } catch (IOException e) {
        }
    }

    public OutputStream openLog(String name) throws IOException {
        // The path logdir/name is resolved against the root by canonicalFile, so an absolute
        // server.logs value stays absolute.
        return openLog0(logdir + File.separator + name);
    }

    private OutputStream openLog0(String logfilename) throws IOException {
        OutputStream out = null;
        File logfile = canonicalFile(root.getPath(), logfilename);
        try {
            RandomAccessFile raf = new RandomAccessFile(logfile, "rw");
            // Seeking to the end makes new lines append to an existing log instead of overwriting
            // it.
            raf.seek(raf.length());
            out = new RAFOutputStream(raf);
        } catch (IOException ioe) {
            // Fall back to creating the file.
            out = FileSystem.createFile(logfile);
        }
        return out;
    }

    //
    // Implementation of the timeout reaper: aborts handlers that have
    // made no progress within the timeout threshold.
    //
    Object reaperMonitor = new Object();

    /**
     * Each pass compares every handler's lastProgress with the timer clock and aborts it once the
     * gap reaches timeout_threshold; with the default 120, a handler whose last progress was at
     * second 1000 is aborted by the first pass at or after 1120.
     */
    void connectionReaper() {

        reaperThread = Thread.currentThread();
        // Runs above the accept thread, which uses NORM_PRIORITY + 1.
        reaperThread.setPriority(Thread.NORM_PRIORITY + 2);
        reaperThread.setName("Connection reaper");

        while (true) {
            try {

                // One clock snapshot is used for the whole pass.
                long progressNow = dateTimeSeconds;

                Enumeration e = handlers.elements();
                while (e.hasMoreElements()) {
                    RequestHandler handler = (RequestHandler) e.nextElement();
                    if (progressNow - handler.lastProgress >= timeout_threshold) {
                        handler.abort();
                    }
                }

                // Recheck things every 30 seconds
                synchronized (reaperMonitor) {
                    // Returns after 30 seconds, or earlier when run() notifies because the thread
                    // pool is full.
                    reaperMonitor.wait(30 * 1000L);
                }

            } catch (InterruptedException e) {
                // An interrupt ends the reaper; ThreadDeath is rethrown so close() can stop it;
                // any other failure is logged and the loop continues.
                return;
            } catch (ThreadDeath d) {
                throw d;
            } catch (Throwable t) {
                log("Connection reaper gets throwable: " + t);
            }
        }
    }

    //
    // Record that the handler made progress at the current time.
    //
    public final void progress(RequestHandler rh) {
        // The reaper compares this value against later clock readings.
        rh.lastProgress = dateTimeSeconds;
    }

    //
    // The current time in seconds, cached by the timer thread.
    //
    private long dateTimeSeconds;

    // The current time (set once a second), for display.
    Date date = new Date();
    /**
     * Indexed by Date.getMonth, which runs from 0 to 11.
     */
    final String[] mnames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    // Update current time (to nearest second) and format accordingly
    void getDateSpec() {
        long ms =  System.currentTimeMillis();
        long s = ms / 1000;

        date = new Date(ms);

        ByteBuffer msg = new ByteBuffer(14);

        msg.append("[");

        int offset;
        // Day, hour, minute and second are zero-padded to two digits, and the year is 1900 +
        // getYear.
        msg.append(date.getDate(),2,'0').append('/').
            append(mnames[date.getMonth()]).append('/').
            append(1900 + date.getYear()).append(':').
            append(date.getHours(),2,'0').append(':').
            append(date.getMinutes(),2,'0').append(':').
            append(date.getSeconds(),2,'0');
        offset = date.getTimezoneOffset();
        // Brings the offset into range: -900 becomes 540 and 1500 becomes 60.
        if (offset < -840) offset += 1440;
        else if (offset > 1440) offset -= 1440;
        msg.append(' ');
        // The sign is the inverse of getTimezoneOffset's: an offset of 480 prints "-0800" (480 /
        // 60 = 8 hours, 480 % 60 = 0 minutes), and -330 prints "+0530".
        if (offset > 0) msg.append("-");
        else { msg.append("+"); offset = -offset; }
        msg.append(offset / 60,2,'0').append(offset % 60,2,'0').append("]");

        // dateSpec is replaced by a new buffer each second rather than edited in place, so
        // startLog appends a complete stamp.
        dateTimeSeconds = s;
        dateSpec = msg;
    }

    // The date specifier (maintained by the timer thread): [DD/MMM/YYYY:HH:MM:SS ZONE]
    private ByteBuffer dateSpec;

    /**
     * Timer thread body: refreshes the clock and stamp about once a second; any failure other than
     * ThreadDeath exits the process with status 1 through exit, so it never returns normally.
     */
    public ByteBuffer dateMainLoop() {
        while (true) {
            try {
                getDateSpec();
                Thread.sleep(1000L);
            } catch (ThreadDeath d) {
                throw d;
            } catch (Throwable t) {
                exit("Timer thread dies: " + t);
            }
        }
    }

    //
    // Starts the logging.
    //
    public ByteBuffer startLog(Socket s, long sid) {
        ByteBuffer sb = new ByteBuffer(128);
        byte[] ba = s.getInetAddress().getAddress();
        int max = ba.length - 1;
        for (int x = 0; x < max; x++) {
            sb.append(ba[x] & 0xff).append('.');
        }
        // The last byte is written without a trailing dot.
        sb.append(ba[max] & 0xff).append(" - ");
        if (sid == -1) {
            sb.append("- ");
        } else {
            sb.append(Long.toString(sid, 36)).append(' ');
        }
        sb.append(dateSpec).append(' ');
        return sb;
    }

    //
    // The main loop. Just accept an connection, create a handler, and
    // hand it to the thread pool.
    //
    public void run() {
        // The inherited ChannelManager run executes first; nothing is accepted if close() has
        // already cleared the socket.
        super.run();

        if (serverSocket == null)
            return;

        TimerThread tt = new TimerThread(this);
        tt.start();

        Thread lifethread = Thread.currentThread();
        lifethread.setPriority(Thread.NORM_PRIORITY + 1);
        // Recorded so close() can stop this thread.
        mainThread = lifethread;

        error("\nTransmitter starts: " + localHostName + ":" + localPort + " " + new Date());

        try {
            while (serverSocket != null) {
                try {

                    Socket client_socket = serverSocket.accept();

                    // At the thread limit, the reaper is woken to abort stalled handlers and
                    // accept then blocks until the pool has a free thread before the new handler
                    // is added.
                    if (threadPool.threadCount() >= maxThreads) {
                        synchronized (reaperMonitor) {
                            reaperMonitor.notify();
                        }
                        threadPool.waitForThread();
                    }

                    RequestHandler handler = new RequestHandler(this, client_socket);
                    // Stamping progress before registration makes the reaper measure the stall
                    // from the moment of acceptance.
                    progress(handler);
                    handlers.put(handler,handler);
                    threadPool.add(handler);

                } catch (OutOfMemoryError e) {
                    // Out of memory ends the process; an IOException from accept or handler setup
                    // is dropped and the loop continues; any other throwable returns, which still
                    // runs the finally block.
                    e.printStackTrace();
                    exit("Server out of memory.");
                } catch (IOException iioe) {
                } catch (ThreadDeath d) {
                    throw d;
                } catch (Throwable t) {
                    System.out.println("Unexpected error: " + t);
                    t.printStackTrace();
                    return;
                }
            }

        } finally {
            // However the loop ends, the socket is closed if still open and the process exits with
            // status 1 through exit.
            mainThread = null;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException ioe) {
                }
            }
            exit("Server exiting.");
        }
    }

    /** Return the channels sorted, or null if there are none. */
    public ServerChannel[] getChannels(boolean includeNonSub) {
        // Without includeNonSub a channel is kept only if its index has properties.txt and its
        // hide property equals "false", which is also the default; duplicates are skipped, and
        // null is returned when no channel remains.
        ServerChannel[] channelArray = null;
        if (channels != null) {
            Vector v = new Vector();
            Enumeration e = channels.elements();
            while (e.hasMoreElements()) {
                Channel chan = (Channel) e.nextElement();
                Index index = chan.getIndex();
                Props props = chan.getProperties();

                if (!includeNonSub
                    && (index.pathToIndex("properties.txt") == null || !"false".equals(props.getProperty("hide",
                                                                                                         "false"))))
                    continue;

                if (v.contains(chan))
                    continue;

                v.addElement(chan);
            }

            if (v.size() > 0) {
                channelArray = new ServerChannel[v.size()];
                v.copyInto(channelArray);
                QuickSort.sort(channelArray, 0, channelArray.length, null);
            }

        }
        return channelArray;
    }

    @Override
    public Channel makeChannel(ChannelManager manager, String group) {
        // Factory used by ChannelManager; the manager passed here must be a Server.
        return new ServerChannel((Server) manager, group);
    }

    public void reloadChannel(String group) {
        ServerChannel channel = (ServerChannel)getChannel(group);
        //
        // Remove any cached commands prior to reloading.
        //
        indexCache.clearCommands();
        synchronized (channels) {
            if (channel != null) {
                // A known channel is reloaded from its directory; an unknown group goes through
                // getChannelLoad.
                loadChannel(channel.getDirectory());
            } else {
                getChannelLoad(group);
            }
        }
    }

    /**
     * A known id has its time refreshed and is admitted; a new id is admitted while the cache
     * holds fewer than THL entries. When it is full, a sweep runs only if more than
     * TUNER_CHECK_INTERVAL seconds passed since the last one; at second 10000 it removes entries
     * with time at or below 6400, and the id is admitted only if that frees room.
     */
    boolean addTuner(long id) {
        if (THL == -1) {
            return true;
        }

        Long lid = new Long(id);
        TunerEntry ts = (TunerEntry)this.tunerCache.get(lid);
        if (ts == null) {
            if (this.tunerCache.size() < this.THL) {
                ts = new TunerEntry(lid, this.dateTimeSeconds);
                this.tunerCache.put(lid, ts);
            } else {
                if (this.dateTimeSeconds - this.lastChecked > TUNER_CHECK_INTERVAL) {
                    // Updated before sweeping, so even a sweep that frees nothing blocks the next
                    // one for the interval.
                    this.lastChecked = this.dateTimeSeconds; // remember we did a check recently.
                    long diff = this.dateTimeSeconds - this.TUNER_AGE_TIMEOUT;
                    synchronized(this.tunerCache) {
                        Enumeration gcEnum = this.tunerCache.elements();
                        while (gcEnum.hasMoreElements()) {
                            ts = (TunerEntry)gcEnum.nextElement();
                            if (ts.time <= diff) {
                                this.tunerCache.remove(ts.id);
                            }
                        }
                        if (this.tunerCache.size() < this.THL) {
                            ts = new TunerEntry(lid, this.dateTimeSeconds);
                            this.tunerCache.put(lid, ts);
                        } else {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        } else {
            ts.time = this.dateTimeSeconds;
        }
        return true;
    }

    private long lastChecked;

    /**
     * A message is logged through error and gives exit status 1; null exits with 0.
     */
    void exit(String message) {
        if (message != null) {
            error(message);
            System.exit(1);
        }
        else {
            System.exit(0);
        }
    }

    void exitFinal(String message) {
        if (message != null) {
            error(message);
        }
        // Always exits with EXIT_FATAL, whether or not a message was logged.
        System.exit(Server.EXIT_FATAL);
    }

    static void usage(String message) {
        System.err.print("Error: ");
        System.err.println(message);
        System.err.println("Usage: transmitter [-host hostname[:port]] [-debug] directory");
        // Prints the message and syntax, then exits with EXIT_FATAL.
        System.exit(Server.EXIT_FATAL);
    }

    public static void main(String argv[]) {
        String transmitterDirectory = null;
        String hostArgument = null;
        int portArgument = -1;

        boolean runAdmin = true;

        for (int i = 0; i < argv.length; i++) {
            // "-host" given as the last argument has no value and falls through to the
            // invalid-argument branch.
            if (argv[i].equals("-host") && (i + 1) < argv.length) {
                i++;
                hostArgument = argv[i];
                // "tx:8080" splits into host "tx" and port 8080; a non-numeric port exits through
                // usage.
                int p = hostArgument.indexOf(':');
                if (p >= 0) {
                    try {
                        portArgument = Integer.parseInt(hostArgument.substring(p + 1));
                    } catch (NumberFormatException nfe) {
                        usage("invalid host specification: " + hostArgument);
                    }
                    hostArgument = hostArgument.substring(0, p);
                }
            } else if (argv[i].equals("-debug")) {
                debug = true;
            } else if (argv[i].equals("-noadmin")) {
                runAdmin = false;
            } else if (argv[i].startsWith("-") || transmitterDirectory != null) {
                // Any other option, or a second directory, exits through usage.
                usage("invalid argument: " + argv[i]);
            } else {
                transmitterDirectory = argv[i];
                File f = new File(transmitterDirectory);
                if (!f.exists()) {
                    usage("no such directory: " + transmitterDirectory);
                }
                if (!f.isDirectory()) {
                    usage("invalid directory: " + transmitterDirectory);
                }
            }
        }

        // Without a directory, the admin is started instead of a server.
        if (transmitterDirectory == null) {
            // No directory given: start the admin instead.
            new Admin("transmitter start");
            return;
        }

        // A relative directory is resolved against the working directory.
        transmitterDirectory = Server.canonicalFile(System.getProperty("user.dir"), transmitterDirectory).getPath();

        Server server = new Server(transmitterDirectory);

        Props props = server.getPropertiesFrom(server.makeFile("properties.txt"));

        // Command-line host and port override the properties file before loadProperties applies
        // them; the port is only applied when it is >= 0, so ":0" requests an OS-chosen port.
        if (hostArgument != null) {
            props.put("server.host", hostArgument);
        }

        if (portArgument >= 0) {
            props.put("server.port", String.valueOf(portArgument));
        }

        server.loadProperties(props);

        try {
            // -noadmin sets runAdmin to false, which skips the admin connection.
            server.startServer(runAdmin);
        } catch (IOException ioe) {
            System.out.println("Couldn't initialize server: " + ioe);
            ioe.printStackTrace();
            System.exit(EXIT_FATAL);
        }
    }
}
