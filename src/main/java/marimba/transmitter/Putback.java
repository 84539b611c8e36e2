/*
 * Publishes a local directory tree to a transmitter as a channel, or deletes a channel there, by
 * sending binary requests framed as HTTP/1.0 POSTs. Each publish prompts for missing settings,
 * asks the transmitter for its current index, rebuilds the local index from disk with checksums,
 * caches it in channel.dir/index.mrb, and compares the two into a CommandList. The commands and
 * file contents are then streamed back by generatePutback. When a proxy is set, the body is
 * encoded, and its length is learned by a dry run before the real pass. The socket, the current
 * output stream, infoProps and errorOccurred are shared state between these steps, so each request
 * opens its own connection and checks errorOccurred after writing.
 */
package marimba.transmitter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import marimba.net.AddressCache;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import marimba.io.EncoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.DiffMgr;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.IndexBuilder;
import marimba.protocol.IndexIO;
import marimba.protocol.Password;
import marimba.protocol.ProtocolConstants;
import marimba.util.Checksum;
import marimba.util.Props;

import sun.net.www.MessageHeader;

/**
 * The Putback class sends channel updates from a local directory to the
 * Transmitter. It is driven either from the command line or from the
 * ChannelAdminFrame.
 *
 * @see PutbackObserver
 */
public
class Putback implements ProtocolConstants, DiffMgr, FilenameFilter {
    /**
     * Set by -debug; only adds progress printing in rebuild.
     */
    static boolean debug;

    /**
     * Name of the per-channel metadata directory that holds properties.txt and index.mrb; accept
     * always keeps it out of the published index.
     */
    static final String infodir = "channel.dir";
    /**
     * String form of the default transmitter port, used as the default for the port property and
     * by parseHost when no ":port" is given.
     */
    static final String defaultPort = Integer.toString(DEFAULT_PORT);

    // Channel specific properties
    String directory;  // directory being published
    /**
     * A null socket means no open connection; openSocket reuses an open one and closeSocket sets
     * it back to null.
     */
    Socket socket;
    FastInputStream socketInput;
    FastOutputStream socketOutput;
    /**
     * Target of request bodies: obuf, an encoder over obuf, socketOutput, or an encoder over the
     * socket, depending on proxy use and which pass is running.
     */
    FastOutputStream output;  // Single instance of putback context.
    /**
     * Set by -n: putback still queries the transmitter and saves the local index, but only
     * displays the commands instead of sending them.
     */
    boolean justCheck;
    boolean verbose = true;
    PutbackObserver observer; // created on demand in putback()

    PrintStream out = System.out;
    Props infoProps;    // Channel publishing props (admin props)
    /**
     * Holds -host, -password and -ignore values; loadChannelProps adds them into each channel's
     * infoProps.
     */
    Props cmdlineProps = new Props("", null); // for command line only.
    Props chprops;      // Channel properties (presented to user)
    String channelName;
    String host;
    int port;
    String proxyHost;
    int proxyPort;  // default=80
    /**
     * Sent as-is after "Basic " in the Proxy-authorization header.
     */
    String proxyPW; // initialized with base64 username:password

    /**
     * Operation codes for the command-line constructor; no arguments selects GUI, -delete selects
     * DELETE, otherwise PUTBACK.
     */
    static final int CREATE = 1;
    static final int PUTBACK = 2;
    static final int DELETE = 3;
    static final int GUI = 4;

    // Filtering
    Glob[] filters;
    /**
     * Set by cancel; closing the socket makes in-flight writes fail, and putback swallows those
     * failures.
     */
    boolean canceled;

    // Proxy support.
    FastOutputStream obuf; // to compute size for ContentLength...
    /**
     * Status line of the last reply; error messages quote it.
     */
    String httpResponse;
    String httpBody;

    /**
     * Encoding and transfer errors are stored here instead of thrown, so both putback passes test
     * it after generatePutback returns.
     */
    Exception errorOccurred; // Exception during encoding
    /**
     * False at the start of rebuild and true after the first file is checksummed; the observer
     * uses it to tell the first checksum apart and to get a closing notification.
     */
    boolean summedAnyYet;

    /**
     * Never returns: it prints the message and usage text, then exits with status 1.
     */
    private void usage(String msg)
    {
        if (msg != null)
            System.err.println("publish: " + msg);
        System.err.println(
            "Usage:\tpublish [-host host[:port]] [-ignore globs] [-quiet] [-password pw] [-n] <dir> ...");
        System.err.println(
            "\tpublish -delete [-host host[:port]] [-quiet] [-password pw] <dir|channel> ...");
        System.exit(1);
    }

    /**
     * Generic Parameter Initialization routine.
     * <ul>
     * <li> Initialize class specific Transmitter and Channel props
     * <li> Initialize Channel properties
     * <li> Compute the channel name
     * </ul>
     */
    Putback(String directory, Props infoProps, Props chprops, Props tunerprops) {
        this.directory = directory;
        this.infoProps = infoProps;
        setChannelProps(chprops); // Auto increments publish serial num
        // In this constructor proxy settings come only from tuner props; the command-line
        // constructor never calls initProxy and relies on -proxy instead.
        initProxy(tunerprops);
    }

    /**
     * Used for command line usecase.
     *
     * @see #usage
     */
    Putback(String[] argv) {

        // IOExceptions from socket work end the run here with a stack trace and status 1;
        // PutbackExceptions are handled by the inner try.
        try {
            // No arguments at all opens the admin frame instead of publishing.
            int op = (argv.length == 0) ? GUI : PUTBACK;
            int i = 0;
            // Options are read only up to the first argument that does not start with "-";
            // everything after it is a directory. Example: "-n -host tx:81 chan" sets justCheck,
            // host "tx", port "81", then publishes "chan".
            while (i < argv.length && argv[i].startsWith("-")) {
                if (argv[i].equals("-n")) {
                    justCheck = true;
                    i++;
                }
                else if (argv[i].equals("-host")) {
                    if (++i < argv.length) {
                        parseHost(argv[i], false);
                        i++;
                    }
                    else {
                        usage("-host expects host[:port] argument");
                    }
                }
                else if (argv[i].equals("-proxy")) {
                    if (++i < argv.length) {
                        parseHost(argv[i], true);
                        i++;
                    }
                    else {
                        usage("-proxy expects host[:port] argument");
                    }
                }
                else if (argv[i].equals("-delete")) {
                    op = DELETE;
                    i++;
                }
                else if (argv[i].equals("-password")) {
                    if (i + 1 == argv.length) {
                        usage("-password expects an argument");
                    }
                    // The password is encoded once and stored under three keys, so lookups of both
                    // "transmitter.password" and "channel.password" find it.
                    String tmp = Password.encode(argv[++i]);
                    cmdlineProps.put("password", tmp);
                    cmdlineProps.put("transmitter.password", tmp);
                    cmdlineProps.put("channel.password", tmp);
                    i++;
                }
                else if (argv[i].equals("-quiet")) {
                    verbose = false;
                    i++;
                }
                else if (argv[i].equals("-ignore")) {
                    if (++i < argv.length) {
                        cmdlineProps.put("ignore", argv[i]);
                        i++;
                    }
                    else
                        usage("missing argument to -ignore");
                }
                else if (argv[i].equals("-debug")) {
                    debug = true;
                    i++;
                }
                else
                {
                    usage("Unknown option: " + argv[i]);
                }
            }

            // Returns before System.exit(0), so the frame keeps the program running.
            if (op == GUI) {
                new ChannelAdminFrame();
                return;
            }

            if (i == argv.length)
            {
                usage("no files specified");
            }

            try {
                boolean first = true;

                while (i < argv.length) {

                    // Canonicalizing first makes "." or a trailing ".." resolve to a real last
                    // path element for the channel name.
                    directory = makeCanonical(argv[i]);
                    // Each directory's last path element becomes its channel name. A "name"
                    // property loaded in setChannelProps replaces it.
                    channelName = new java.io.File(directory).getName();

                    // This may move directory up to the ancestor that holds channel.dir, and may
                    // replace channelName with the "name" property.
                    loadChannelProps(op == DELETE);

                    if (first) {
                        first = false;
                    }
                    else {
                        System.out.println("---------------------");
                    }

                    switch (op) {
                        case PUTBACK:
                            System.out.println("Updating channel " + channelName);
                            putback();
                            break;
                        case DELETE:
                            System.out.println("Deleting channel " + channelName);
                            delete();
                            break;
                    }

                    i++;
                    // Each directory gets a fresh connection, because the next openSocket only
                    // connects when socket is null.
                    closeSocket();
                }
            }
            catch (PutbackException e) {
                // The first fatal error stops all remaining directories.
                System.err.println("Fatal error: " + e.getError());
                System.exit(1);
            }
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Makes dir absolute, splits it on either slash and the platform separator, keeps a drive
     * token such as "C:", removes "." and ".." segments, and rejoins with separatorChar. Example:
     * "/a/b/../c/./d" gives [a,b,..,c,.,d], then [a,c,.,d], then [a,c,d], so "/a/c/d" on a "/"
     * platform.
     */
    static public String makeCanonical(String dir) {
        java.io.File f = new java.io.File(dir);
        String path = f.getAbsolutePath();

        String separators = "/\\" + java.io.File.separator;
        java.util.StringTokenizer tok = new java.util.StringTokenizer(path, separators);
        Vector names = new Vector();

        int i = 0;
        while (tok.hasMoreTokens()) {
            names.addElement(tok.nextElement());
            i++;
        }
        String device;

        if (i > 0) {
            device = (String)names.elementAt(0);
            // Check for device
            if (device.length() == 2 && device.endsWith(":")) {
                names.removeElementAt(0);
            }
            else {
                device = null;
            }
        }
        else {
            device = null;
        }
        int numNames = names.size();

        i = 0;
        while (i < numNames) {
            String name = (String)names.elementAt(i);
            // Delete dirs named "." (a leading "." is kept)
            if (name.equals(".") && i > 0) {
                names.removeElementAt(i);
                numNames--;
            }
            // Delete ".." and the previous term
            else if (name.equals("..")) {
                numNames--;
                names.removeElementAt(i);
                // At position 0 there is no previous term, so only the ".." is dropped and i stays
                // put to examine the element that shifted in.
                if (i > 0) {
                    // After both removals, the element that followed ".." now sits at i-1, so
                    // stepping back examines it next.
                    i--;
                    names.removeElementAt(i);
                    numNames--;
                }
            }
            else {
                i++;
            }
        }

        StringBuffer sb = new StringBuffer(path.length());
        int m = names.size();
        if (device != null)
            sb.append(device);
        // If every name cancelled out, the result is the drive (if any) plus a lone separator,
        // e.g. "/a/.." gives "/".
        if (m > 0) {
            for (int j = 0; j < m; j++) {
                sb.append(java.io.File.separatorChar).append(names.elementAt(j));
            }
        }
        else {
            sb.append(java.io.File.separatorChar);
        }
        return sb.toString();
    }

    /**
     * Initialize Channel specifics.
     * <ul>
     * <li> Update the publish time
     * <li> Update the number of times published
     * <li> Pick up the channel name
     * </ul>
     *
     * @param chprops Channel properties
     */
    void setChannelProps(Props chprops) {
        // Loads, stamps and saves the channel's own properties.txt, then picks up the channel name
        // from it.
        this.chprops = chprops;
        this.chprops.load();    // Needed!
        // Update Time
        long pubtime = System.currentTimeMillis() +
                       ((long)new java.util.Date().getTimezoneOffset() * 60 * 1000);
        // The stamp is the current millis plus the Date's timezone offset converted from minutes
        // to milliseconds; an offset of -60 subtracts 3,600,000.
        this.chprops.put("publish.time", String.valueOf(pubtime));
        // Serial NO.
        String serno = this.chprops.getProperty("publish.serialno");
        // The serial is bumped only when present and numeric, e.g. "41" becomes "42"; a missing
        // value stays missing and a non-numeric one is left unchanged.
        if (serno != null) {
            try {
                int i = Integer.parseInt(serno) + 1;
                this.chprops.put("publish.serialno", String.valueOf(i));
            }
            catch (NumberFormatException e) {
            }
        }
        // Saved at once, so every load counts as a publish even if the later transfer fails.
        this.chprops.save();
        String name = this.chprops.getProperty("name");
        // A "name" property overrides the name taken from the directory.
        if (name != null) {
            channelName = name;
        }
    }

    /**
     * Given Tuner specific properties ( Proxy ), initialize the PROXY parameters
     *
     * @param tunerProps Tuner Properties ( Info about Proxy )
     */
    void initProxy(Props tunerProps) {
        String proxy = tunerProps.getProperty("marimba.putback.proxy");

        if (proxyHost != null || proxy == null) {
            proxyHost = null;
            proxyPort = -1;
        }
        else {
            try {
                // "gw:8080" gives host "gw" and port 8080; with no colon the port is 80.
                int i = proxy.indexOf(':');
                if (i != -1) {
                    proxyHost = proxy.substring(0, i);
                    proxyPort = Integer.parseInt(proxy.substring(i + 1));
                }
                else {
                    proxyHost = proxy;
                    proxyPort = 80;
                }
            }
            catch (NumberFormatException e) {
                // A non-numeric proxy port is fatal.
                fatal("Illegal proxy specification " + proxy);
            }

            // The proxy password is read only when a proxy is configured.
            proxyPW = tunerProps.getProperty("marimba.putback.proxy.password");
        }
    }

    /**
     * Walks up from directory to the first ancestor containing channel.dir. If none is found, a
     * publish creates channel.dir under directory, and a delete creates nothing and skips channel
     * properties.
     */
    void loadChannelProps(boolean doingDelete) {
        java.io.File f = null;
        java.io.File dir = new java.io.File(directory);

        do {
            java.io.File dotdir = new java.io.File(dir, infodir);
            if (dotdir.exists()) {
                f = dotdir;
                break;
            }

            // getParent returns null at the filesystem root, which ends the search.
            String newdir = dir.getParent();
            if (newdir == null)
                break;

            dir = new java.io.File(newdir);
        } while (true);

        if (f == null) {
            if (!doingDelete) {
                f = new java.io.File(directory, infodir);
                if (!f.mkdirs()) {
                    // mkdirs failing is fatal, so a publish never proceeds without a metadata
                    // directory.
                    fatal("No permission to publish channel: couldn't create " + f);
                }
            }

            infoProps = new Props(null, "Channel properties", f == null ? null : new java.io.File(f, "properties.txt").getPath());
            infoProps.addPropsFrom(cmdlineProps);
            // For a delete with no channel.dir, infoProps has no backing file and channelName
            // stays the directory's last element.
            if (f != null) setChannelProps(new Props("", directory + java.io.File.separator + "properties.txt"));
        }
        else {
            // Publishing a subdirectory of a channel therefore publishes the whole channel root,
            // while channelName keeps the subdirectory's name unless properties.txt sets "name".
            directory = f.getParent();
            infoProps = new Props(null, "Channel properties", new java.io.File(f, "properties.txt").getPath());
            // Saved admin props are loaded first and command-line values are added afterwards.
            infoProps.load();
            infoProps.addPropsFrom(cmdlineProps);
            setChannelProps(new Props("", directory + java.io.File.separator + "properties.txt"));
        }
    }

    /**
     * Never returns normally: it closes the connection, then throws PutbackException, which the
     * command-line constructor reports as a fatal error.
     */
    protected void fatal(String s) {
        closeSocket();
        throw new PutbackException(s);
    }

    /**
     * Exits with status 0 even though the message goes to stderr.
     */
    protected void exit(String s) {
        System.err.println(s);
        closeSocket();
        System.exit(0);
    }

    /**
     * Remove the port number from the host string. Update the host
     * and port properties.
     *
     * @param host     Host [:port]
     * @param isProxy  true for Proxy port, false for Transmitter port.
     *
     */
    private void parseHost(String host, boolean isProxy) {
        // "tx:81" gives host "tx" and port "81"; "tx" alone gets defaultPort, and a -proxy without
        // a port gets defaultPort rather than 80. Proxy values go into fields; transmitter values
        // go into cmdlineProps.
        String port = defaultPort;

        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();

            }
            catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        else {
            int n = host.indexOf(':');
            if (n >= 0) {
                try {
                    port = host.substring(n + 1);
                    // Only validates the port text; the string itself is what gets stored.
                    Integer.valueOf(port, 10);  // just to check for errors
                }
                catch (NumberFormatException e) {
                    // usage exits the program, so the null assignment is never used.
                    usage("invalid host specification: " + host);
                    port = null;
                }
                host = host.substring(0, n);
            }
        }
        if (isProxy) {
            this.proxyHost = host;
            this.proxyPort = Integer.parseInt(port, 10);
        }
        else {
            cmdlineProps.put("host", host);
            cmdlineProps.put("port", port);
        }
    }

    /**
     * Prints the prompt without a newline and reads one line from i; end of input or a read error
     * is fatal, so callers never get null.
     */
    String readline(String prompt, InputStream i) {
        try {
            String answer;
            if (prompt != null) {
                System.out.print(prompt);
                System.out.flush();
            }
            answer = new DataInputStream(i).readLine();
            if (answer == null) {
                fatal("Unexpected EOF");
            }
            return answer;
        }
        catch (IOException e) {
            fatal("Unexpected EOF");
            return null;
        }
    }

    /**
     * Returns this as the filter only when glob patterns exist.
     */
    public java.io.FilenameFilter getFilter() {
        return filters == null ? null : this;
    }

    /**
     * Splits the ignore list on commas and spaces into Glob filters. It returns null unless
     * channel.dir was listed; in that case it returns the other globs joined by commas (each in
     * its string form) so putback can store the list without it. "channel.dir" alone yields
     * filters == null and an empty string.
     */
    String buildFilter(String ignore) {
        boolean ignoreInfodir = false;

        if (ignore == null)
            return null;

        java.util.StringTokenizer st = new java.util.StringTokenizer(ignore, ", ");
        Vector vect = new Vector();
        while (st.hasMoreTokens()) {
            String pattern = st.nextToken();
            if (pattern.equals(infodir)) {
                ignoreInfodir = true;
                continue;
            }
            vect.addElement(new Glob(pattern));
        }

        if (vect.size() > 0) {
            filters = new Glob[vect.size()];
            vect.copyInto(filters);
        }
        else {
            filters = null;
        }

        if (ignoreInfodir) {
            StringBuffer out = new StringBuffer();
            if (filters != null) {
                for (int i = 0; i < filters.length; i++) {
                    out.append(filters[i]).append(",");
                }
                if (filters.length > 0) {
                    out.setLength(out.length() - 1);
                }
            }
            return out.toString();
        }
        return null;
    }

    /**
     * Matches on the name alone, never on dir, which is why rebuild can pass null; channel.dir is
     * always rejected, then any matching glob rejects the name.
     */
    public boolean accept(File dir, String name) {
        if (name.equals(infodir))
            return false;  // don't put infodir

        // Local copy so a concurrent buildFilter cannot swap the array during the loop.
        Glob[] filters = this.filters;
        if (filters != null) {
            int i = filters.length;
            while (--i >= 0) {
                if (filters[i].match(name)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Cancel the current putback.
     */
    void cancel() {
        canceled = true;
        closeSocket();
    }

    /**
     * Does nothing if a connection is already open. Host and port come from infoProps; a direct
     * connection uses port+ADMIN_PORT_OFFSET, while a proxy connection goes to
     * proxyHost:proxyPort.
     */
    void openSocket(boolean doproxy) throws IOException {
        if (socket != null)
            return;

        String portstr = infoProps.getProperty("port", defaultPort);
        host = infoProps.getProperty("host");
        // A non-numeric port property throws NumberFormatException here, before any fatal
        // handling.
        port = Integer.parseInt(portstr);

        try {
            if (proxyHost != null) {
                // Proxy port communication
                AddressCache.fixup(proxyHost);
                socket = new Socket(proxyHost, proxyPort);
            }
            else {
                AddressCache.fixup(host);
                socket = new Socket(host, port+ADMIN_PORT_OFFSET);
            }
            socketInput = new FastInputStream(socket.getInputStream());
            socketOutput = new FastOutputStream(socket.getOutputStream());
        }
        catch (IOException e) {
            if (proxyHost != null) {
                fatal("Couldn't connect to transmitter " + host + ":" + port +
                    " via the specified proxy: " + proxyHost + ":" + proxyPort);
            }
            else {
                fatal("Couldn't connect to transmitter " + host + ":" + port);
            }
        }

        // With doproxy true (query and delete) the body is buffered in obuf so httpSend can learn
        // its length; putback passes false and sets output itself.
        if (doproxy) {
            obuf = new FastOutputStream();
            if (proxyHost != null) {
                // Proxy (potentially dialup) communication
                output = new FastOutputStream(new EncoderStream(obuf));
            }
            else {
                // Direct connection -- no encoding overhead
                output = obuf;
            }
        }
    }

    /**
     * Send the magic head and put in fake VERSION.
     */
    void startRequest(FastOutputStream out) {
        // Every request body starts with this header in this order: magic number, protocol
        // version, then the transmitter password or "".
        out.writeInt(MAGIC_NUMBER);
        out.writeShort(Admin.PUBLISH_PROTOCOL_VERSION);
        out.writeUTF(infoProps.getProperty("transmitter.password", ""));
    }

    void httpSend() throws IOException {
        // Closing output first pushes any encoder state into obuf, so obuf.size() is the full body
        // length sent as Content-length.
        output.close();
        httpStart(obuf.size());
        socketOutput.write(obuf.getByteArray(), 0, obuf.size());
        socketOutput.flush();
    }

    void httpStart(int len) {
        // Fake this to be an http post...
        socketOutput.print("POST http://" + host + ":" + (port + ADMIN_PORT_OFFSET) + " HTTP/1.0\r\n");
        socketOutput.print("Content-length: " + len + "\r\n");
        socketOutput.print("Content-type: application/marimba\r\n");
        if (proxyHost != null) {
            socketOutput.print("Putback-proxy: true\r\n");
            // Send proxy credentials along
            if (proxyPW != null)
                socketOutput.print("Proxy-authorization: Basic " + proxyPW + "\r\n");
        }
        // The blank line ends the headers; the caller writes the body right after.
        socketOutput.print("\r\n");
    }

    /**
     * Flushes the request, reads the status line, and returns its three-digit code, e.g. "HTTP/1.0
     * 200 OK" gives 200. Any other prefix or a lost connection is fatal; after the headers the
     * reply must start with MAGIC_NUMBER.
     */
    int readHttpResponse() {
        try {
            socketOutput.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        String statusLine;
        httpBody = "";

        statusLine = socketInput.readLine();
        if (statusLine == null) {
            fatal("Lost connection to transmitter");
        }
        String prefix = "HTTP/1.0 ";
        if (!statusLine.startsWith(prefix)) {
            fatal("Bad reply from transmitter: " + statusLine);
        }

        // The code is the three characters right after "HTTP/1.0 ".
        int responseCode = Integer.parseInt(statusLine.substring(prefix.length(), prefix.length() + 3));
        this.httpResponse = statusLine;

        try {
            // skip the reply headers
            new MessageHeader(socketInput);
            int reply = socketInput.readInt();
            if (reply != MAGIC_NUMBER) {
                fatal("Bad magic number from transmitter");
            }
        }
        catch (IOException e) {
            closeSocket();
        }
        return responseCode;
    }

    /**
     * Safe to call repeatedly; setting socket to null lets the next openSocket connect again, and
     * the old stream objects are replaced at that point.
     */
    void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {}

            socket = null;
        }
    }

    /**
     * Prompts only when key is missing from infoProps. An empty answer takes def, e.g. "Specify
     * transmitter host[localhost]: " with Enter stores "localhost".
     */
    public void askProperty(String key, String prompt, String def) {
        String val = infoProps.getProperty(key);

        if (val == null) {
            if (def != null) {
                prompt += "[" + def + "]";
            }
            val = readline(prompt + ": ", System.in);
            if (val.length() == 0) {
                val = def;
            }
            infoProps.put(key, val);
        }
    }

    /**
     * Delete passes false, since an ignore list only matters when building an index.
     */
    void initProps(boolean doIgnore) {
        askProperty("host", "Specify transmitter host", "localhost");
        askProperty("port", "Specify transmitter port", defaultPort);

        if (doIgnore) {
            askProperty("ignore", "Files to ignore", "*~,*.bak,*.java,core");
        }
    }

    /**
     * Send a DELETE command for the channel to the server.
     */
    void delete() throws IOException {
        // Sends "delete", the channel name and the channel password in one buffered request; any
        // code other than 200 is fatal and quotes the status line.
        initProps(false);

        openSocket(true);
        startRequest(output);
        output.writeUTF("delete");
        output.writeUTF(channelName);
        output.writeUTF(infoProps.getProperty("channel.password",""));

        this.httpSend();
        int code = this.readHttpResponse();
        if (code != 200) {
            fatal("Delete " + channelName + " failed: " + httpResponse);
        }
    }

    /**
     * Set the progress view observer.
     */
    public void setObserver(PutbackObserver o) {
        this.observer = o;
    }

    /**
     * Deleting the cached index makes the next loadIndex fall back to an empty index, so every
     * file gets a fresh checksum.
     */
    void handleChecksumError() {
        File idx;

        idx = new File(directory + File.separator + infodir + File.separator + "index.mrb");
        idx.delete();
    }

    /**
     * Any read failure, including a missing file, yields an empty root directory, so every file
     * compares as new and is checksummed.
     */
    Index loadIndex() {
        File f = new File(directory + java.io.File.separator + infodir + java.io.File.separator + "index.mrb");
        Index index = null;
        try {
            index = IndexIO.read(f);
        }
        catch (Exception e) {
            // treat as empty channel
            index = new Index("");
            index.isDirectory = true;
        }
        return index;
    }

    void saveIndex(Index rebuilt) {
        File f = new File(directory + java.io.File.separator + infodir + java.io.File.separator + "index.mrb");
        IndexIO.write(rebuilt, f, 3);
    }

    /**
     * Wrapper to create the changes manifest that will be sent to the
     * transmitter.
     *
     * Instance Variables SideEffected:
     * <ul>
     * <li> infoProps
     * <li> output
     * </ul>
     */
    void putback() throws IOException {
        // Order matters: prompt for settings, fetch the remote index on its own connection, load
        // the cached local index, build filters, rebuild, save, and only then compare against the
        // remote index.
        initProps(true);
        Index remindex = queryIndex();
        if (observer == null) {
            observer = new StandardPutbackObserver(verbose, justCheck);
        }

        // Compute changes
        Index locindex = loadIndex();
        // Filters must exist before rebuild, because rebuild passes this as the file filter.
        String ignore = buildFilter(infoProps.getProperty("ignore"));
        if (ignore != null) {
            // The ignore property is rewritten only when channel.dir had been listed, removing
            // that entry.
            infoProps.put("ignore", ignore);
        }

        Index newIndex = rebuild(locindex, this);
        saveIndex(newIndex);

        // By this point the rebuilt index is already saved, even if saving the properties fails.
        if (!infoProps.save()) {
            fatal("couldn't create channel properties: " + infoProps.getFile());
        }

        CommandList cmdList = new CommandList(observer);

        // Compares the rebuilt local index against the transmitter's index and fills cmdList with
        // the changes.
        Index.compare(newIndex, remindex, cmdList);
        if (justCheck) {
            cmdList.display();
        }
        else if (cmdList.size() > 0) {
            putback(cmdList);
        }
    }

    Index queryIndex() throws IOException {
        Index tindex;

        // Query uses a buffered body, so the Content-length is exact.
        openSocket(true);
        startRequest(output);
        output.writeUTF("query");
        output.writeUTF(channelName);
        output.writeUTF(infoProps.getProperty("channel.password",""));

        this.httpSend();
        try {
            int code = this.readHttpResponse();
            // Only a 200 reply carries an index; fillInPath runs only on a non-null index.
            if (code == 200) {
                socketInput.read();    // set to generic index
                tindex = IndexIO.read(socketInput);
                if (tindex != null) {
                    tindex.fillInPath();
                }
            }
            else {
                // fatal throws, so the null assignment exists only for the compiler.
                fatal("Couldn't perform publish: " + httpResponse + "\n\n" + httpBody);
                tindex = null;
            }
        }
        finally {
            // The connection is closed on every path, so the later putback opens a new one.
            closeSocket();
        }
        return tindex;
    }

    /**
     * When proxy is specified, output is a FastOutputStream that
     * encodes everything into a byte array for computing content
     * length.  This means that everything has to be done twice, once
     * to compute the length and once to send it.
     * <ol>
     * <li> Create the Manifest and associated resources based on the Command list
     * <li> encoder and encoded output streams.
     * <li> Checks the transmitter's reply for errors
     * </ol>
     */
    void putback(CommandList cl) throws IOException {
        // With a proxy, the body is encoded twice: a dry pass into a ContentLengthStream to count
        // bytes, then the real pass over the socket. Without a proxy, clen stays 0 and the body
        // goes straight to the socket.
        errorOccurred = null;
        int clen = 0;

        if (proxyHost != null) {
            // HTTP encoding requires counting the number of bytes

            ContentLengthStream cll = new ContentLengthStream();
            output = new FastOutputStream(new EncoderStream(cll));
            // First, run everything through in "dry" mode by
            // sending to a ContentLengthStream

            generatePutback(cl, false);

            output.close();

            if (errorOccurred != null) {
                errorOccurred.printStackTrace();
                fatal("Error occurred during publish: " + errorOccurred);
            }

            // The header uses the dry run's encoded length, so both passes must write the same
            // bytes; generatePutback differs between passes only in observer calls.
            clen = cll.length;
        }

        // false keeps openSocket from replacing output with a buffer.
        openSocket(false);
        EncoderStream encoder = null;
        if (proxyHost != null) {
            encoder = new EncoderStream(socketOutput);
            output = new FastOutputStream(encoder);
        }
        else {
            output = socketOutput;  // no encoding overhead
        }

        try {
            // Transmit the manifest
            try {
                this.httpStart(clen);
                generatePutback(cl, true);
                output.flush();     // error if job cancelled
                if (encoder != null) {
                    // finish writes out whatever the encoder still holds.
                    encoder.finish();   // done
                }
            }
            catch (Exception e) {
                // no need to do anything
            }

            // Test for server errors
            int code = this.readHttpResponse();
            if (code != 200) {
                // On a checksum mismatch the cached local index is deleted before failing, so
                // republishing recomputes every checksum.
                if (httpResponse.indexOf("Checksum Mismatch") != -1) {
                    handleChecksumError();
                    fatal(httpResponse + "\n\n" +
                          "Your putback failed because a checksum mismatch" +
                          " was detected by the transmitter.  Try" +
                          " republishing your channel and new checksums" +
                          " will be calculated automatically.\n");
                }
                // Reached only for other errors, because fatal throws.
                fatal("Error " + httpResponse+ "\n\n" + httpBody);
            }

            // A transfer error is reported even after a 200 reply.
            if (errorOccurred != null) {
                fatal(errorOccurred.toString());
            }
        }
        finally {
            try {
                output.close();
            }
            catch (IOException e) {
                // nothing to do here
            }
        }
    } // putback(cl)

    /**
     * Generate Manifest. For every command the type and the path
     * relative to the channel are written. Commands of type 1 and 3
     * are followed by
     * <ul>
     * <li>CHECKSUM
     * <li>Original Checksum
     * <li>File length and contents
     * </ul>
     *
     * @param realPass  true for "actual usage", false for "dry run"
     * @see FileCommand
     */
    public void generatePutback(CommandList cl, boolean realPass) {
        // Body layout: header, "putback", channel name, user@host, channel password, command
        // count, then per command a type byte and channel-relative path. Only CREATE_FILE and
        // UPDATE_FILE also carry the new checksum, the original checksum, an int length and the
        // file bytes.
        FastOutputStream out = this.output;
        startRequest(out);
        int ncmds = cl.size();
        out.writeUTF("putback");
        out.writeUTF(channelName);

        String host = null;
        try {
            // If the local host name cannot be resolved, the sender is recorded as "unknown".
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            host = "unknown";
        }
        out.writeUTF(System.getProperty("user.name") + "@" + host);
        out.writeUTF(infoProps.getProperty("channel.password",""));
        out.writeInt(ncmds);

        for (int i = 0; i < ncmds; i++) {
            FileCommand fc = (FileCommand)cl.elementAt(i);

            // The real pass reports each command to the observer; the dry pass only reports
            // encoding of non-delete commands, and only when a proxy is used.
            if (realPass) {
                switch (fc.type) {
                    case CREATE_FILE:
                    case CREATE_DIRECTORY:
                        cl.observer.create(fc.index);
                        break;
                    case UPDATE_FILE:
                        cl.observer.update(fc.index, fc.index);
                        break;
                    case DELETE_PATH:
                        cl.observer.delete(fc.index);
                        break;
                }
            }
            else {
                if (proxyHost != null && fc.type != DELETE_PATH) {
                    cl.observer.notifyEncode(fc.path);
                }
            }
            out.write(fc.type);
            // write filename relative to channel
            out.writeUTF(fc.index.path);
            if (fc.type == UPDATE_FILE || fc.type == CREATE_FILE) {
                ((Checksum)fc.index).writeChecksum(out);
                fc.origChecksum.writeChecksum(out);
                File f = new File(fc.index.abspath);
                // The length is cast to int and written before the bytes so the reader knows how
                // many follow.
                out.writeInt((int)f.length());
                transferFile(f, out);
                // Stops at the first transfer error, leaving the body short; callers test
                // errorOccurred.
                if (errorOccurred != null) {
                    return;
                }
            }
        }

        try {
            out.flush();    // empty flush to clear write buf to http buf
        }
        catch (IOException e) {
            // A flush failure is recorded like a transfer error rather than thrown.
            errorOccurred = e;
        }
    } // generatePutback

    /**
     * Send the File contents over the socket stream.
     *
     * @param file File contents to be transmitted
     * @param out FastOutputStream
     */
    void transferFile(File file, FastOutputStream out) {
        // Copies the file in 1024-byte chunks and checks the stream's error flag afterwards; any
        // IOException goes into errorOccurred instead of propagating.
        FastInputStream ifs = null;
        byte buf[] = new byte[1024];
        int nread;

        try {
            ifs = new FastInputStream(file);

            while ((nread = ifs.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, nread);
            }

            if (out.getError())
                throw new IOException("Output error while "+
                        "sending changes to transmitter");
        }
        catch (IOException e) {
            errorOccurred = e;
        }
        finally {
            try {
                if (ifs != null)
                    ifs.close();
            }
            catch (IOException e) {}
        }
    }

    Index rebuild(Index oldIndex, java.io.FilenameFilter filter) throws IOException {
        // Reset so the first checksum of this rebuild is flagged as first to the observer.
        summedAnyYet = false;

        if (debug)
            System.out.println("Building: " + directory);
        // Builds the index from disk using filter.
        Index newIndex = IndexBuilder.build(directory, filter, false);

        Vector v = new Vector();
        checkIndex(newIndex, v);
        // All illegal names in the tree are collected first, then reported together in one
        // PutbackException thrown directly rather than through fatal.
        if (v.size() > 0) {
            StringBuffer buf = new StringBuffer(
                "There are illegal file names in your channel.  File names cannot\n" +
                "contain any of the following characters:\n\n\t");
            final String bad = "\\/:*?\"<>|";
            int len = bad.length();
            for (int i = 0; i < len; i++)
                buf.append(bad.charAt(i)).append(' ');
            buf.append("\n\nThe offending files were:\n\n");
            len = v.size();
            for (int i = 0; i < len; i++) {
                Index idx = (Index)v.elementAt(i);
                buf.append("\t").append(idx.path).append("\n");
            }
            throw new PutbackException(buf.toString());
        }

        if ((new File(directory, "properties.txt")).exists()) {
            // accept is called with a null dir because it judges by name only.
            if (!accept(null, "properties.txt"))
                observer.issueWarning(
                    "Your have specified an IGNORE parameter which causes " +
                    "the properties.txt file not to be included in the " +
                    "channel.  Without the properties.txt file this channel " +
                    "is incomplete and will not be transmitted by the " +
                    "transmitter.");
        }

        if (debug)
            System.out.println("Comparing " + newIndex.toString(true) +
                                " to " + oldIndex);

        // Compute checksums for new files
        Index.compare(newIndex, oldIndex, this);
        if (summedAnyYet) {
            // A null path after checksumming tells the observer the checksum phase is over.
            observer.notifyChecksum(null, !summedAnyYet);
        }

        newIndex.validate();

        return newIndex;
    }

    final String bad = "\\/:*?\"<>|";

    /**
     * Recursively visits the node and all its children; a node is added at most once because i =
     * len ends the scan at its first bad character.
     */
    void checkIndex(Index index, Vector v) {
        String name = index.name;
        int len = name.length();

        for (int i = 0; i < len; i++) {
            switch (name.charAt(i)) {
            case '\\':
            case '/':
            case ':':
            case '*':
            case '?':
            case '"':
            case '<':
            case '>':
            case '|':
                v.addElement(index);
                i = len;
                break;
            }
        }

        int n = index.nchildren;
        for (int i = 0; i < n; i++) {
            checkIndex(index.children[i], v);
        }
    }

    /**
     * The observer hears each path before its checksum is computed from the file on disk, with the
     * first-file flag true only once per rebuild.
     */
    void checksum(Index index) {
        observer.notifyChecksum(index.abspath, !summedAnyYet);
        summedAnyYet = true;
        index.setChecksum(IndexBuilder.calculateChecksum(new File(index.abspath)));
    }

    /**
     * Removed files need no checksum.
     */
    public void delete(Index oldIndex) {
        // no-op
    }

    /**
     * Directories carry no checksum; every new file is read and summed.
     */
    public void create(Index newIndex) {
        if (!newIndex.isDirectory) {
            checksum(newIndex);
        }
    }

    public void update(Index newIndex, Index oldIndex) {
        if (!newIndex.isDirectory) {
            // An unchanged modification time reuses the old checksum without reading the file; any
            // difference forces a recompute.
            if (newIndex.modtime == oldIndex.modtime) {
                newIndex.setChecksum(oldIndex);
            }
            else {
                checksum(newIndex);
            }
        }
    }

    public static void main(String[] argv) {
        // The constructor does all the work and exits the VM itself, except in GUI mode.
        new Putback(argv);
    }
}
