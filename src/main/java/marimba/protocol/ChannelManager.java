package marimba.protocol;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.util.Checksum;
import marimba.util.ThreadUtil;

/**
 * This class establishes what channels exist and how they are organized
 * @see Channel
 * @see ChannelRequest
 * @see ThreadPool
 */
public class ChannelManager implements Runnable, ProtocolConstants {

    /** Sets the number of directories used to store file data */
    public static final int MD5_MASK                = 0xff;
    /**
     * Proxy settings come from system properties once, at class load, and are shared by every
     * manager. A null proxyHost means connect directly.
     */
    public static boolean debug;
    public static String proxyHost;
    public static int proxyPort;
    public static String proxyPassword;

    static {
        proxyHost     = System.getProperty("marimba.proxy.host");
        // The proxy port defaults to 80 when the property is unset.
        proxyPort     = Integer.getInteger("marimba.proxy.port",80).intValue();
        proxyPassword = System.getProperty("marimba.proxy.password","");
    }

    /* Thread pools that run network and local requests */
    public static ThreadPool networkThreadPool = new ThreadPool(4,
                                                         ThreadUtil.systemGroup,
                                                         500,
                                                         "Tuner Network Request");
    /**
     * Both pools are static, so all managers share four network threads and a single local thread.
     */
    static ThreadPool localThreadPool   = new ThreadPool(1,
                                                         ThreadUtil.systemGroup,
                                                         500,
                                                         "Tuner Local Request");

    static GCThread gc;

    static Vector managers = new Vector();

    protected File root;                               /* Root channel path */
    protected File channelRoot;                        /* As above */
    protected File dataRoot;                           /* Root data path    */
    protected File md5Root;                            /* Root MD5 path     */
    protected File diffRoot;                           /* Root diff path     */

    protected Hashtable channels        = new Hashtable();     /* Active channels */

//  Destination server
    String host;
    int port;

    long tunerID;
    boolean initialized;

    public boolean allowUpgrades      = true;
    public boolean createDataDirectories = true;

// Allow channels to share chunks/blocks with one another.

    public boolean channelsShare = true;

/**
   * Construct manager and add self to manager list
   */
    public ChannelManager(String root, String serverHost, int serverPort, TunerContext context) {

        // The single-argument constructor sets every root under the given path. A non-null context
        // then moves the files and diffs roots under the tuner root directory.
        this(root);

        setDestination(serverHost, serverPort);

        if (context != null) {
            this.tunerID = context.getTunerID();
            md5Root = new File(context.getTunerRootDirectory(),"files");
            diffRoot = new File(context.getTunerRootDirectory(),"diffs"); 
        }

        // Only this constructor registers the manager. One built from a path alone is not listed
        // by listManagers.
        addManager(this);
	}

    /**
   * Construct manager from paths
   */
    public ChannelManager(String root) {
        this.root        = new File(root);
        channelRoot      = new File(root, "channels");
        dataRoot         = new File(root, "data");
        md5Root          = new File(root, "files");
        diffRoot         = new File(root, "diffs");
        // -1 marks a manager with no tuner context.
        tunerID          = -1L;
	}

    /**
   * Add a manager to the system
   */
    public static void addManager(ChannelManager cm) {

        managers.addElement(cm);

    }

    /**
   * Remove a manager from the system
   */
    public static void removeManager(ChannelManager cm) {

        managers.removeElement(cm);

    }

    /**
   * Enumerate the existing managers
   */
    public static Enumeration listManagers() {

        return managers.elements();

    }

    /**
   * Initialize the garbage collector
   */
    public static void initGC(String filesRoot) {

        gc = new GCThread();
        gc.init(filesRoot);

    }

    /**
   * Replaces every character that is not a letter or digit with an underbar
   */
    public static String mungeName(String s) {
        int len = s.length();
        StringBuffer sb = null;

        // The buffer is created only when the first character needs replacing, so a name that is
        // already clean comes back as the same String. The length never changes: "my chan.v2"
        // becomes "my_chan_v2".
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                if (sb == null)
                    sb = new StringBuffer(s);
                sb.setCharAt(i, '_');
            }
        }
        if (sb == null) {
            return s;
        }
        return sb.toString();
    }

    /**
   * Retrieve root path
   */
    public String getRoot() {
	return root.getPath();
    }

    /**
   * Returns the channel root path
   */
    public String getChannelRoot() {
        return channelRoot.getPath();
    }

    /**
   * Set channel root to a new path
    */
    public void setChannelRoot(String newroot) {
        channelRoot = new File(newroot);
    }                                     

    /**
   * Returns the MD5 files root path
   */
    public String getFilesRoot() {
        return md5Root.getPath();
    }

    /**
   * Create a root-relative path for a filename
   */
    public File makeFile(String name) {
        return new File(root, name);
    }

    /**
   * Create a channel-relative path for a filename
   */
    public File makeChannelFile(String name) {
        return new File(channelRoot, name);
    }

    /**
   * Create a data-relative path for a filename
   */
    public File makeDataFile(Channel cs) {
        return new File(dataRoot, cs.getDirectory());
    }

    /**
   * Turn a MD5 into a path relative to md5 path
   */
    final public static String makeMD5Name(Checksum md5) {
        return makeMD5Name(md5, MD5_MASK);
    }

    /**
   * Turn a MD5 into a path relative to md5 path (paramaterized version)
   */
    final public static String makeMD5Name(Checksum md5, int md5Mask) {
        String n = md5.toString();
        // The bucket is the XOR of the two checksum halves masked to the low bits. With MD5_MASK
        // 0xff it falls in 0..255, so if the XOR ends in 0x3a the name is "58" + separator + md5.
        int dir = (int) ( (md5.getChecksum1() ^ md5.getChecksum2()) & md5Mask);

        // The four extra characters leave room for a bucket of up to three digits plus the
        // separator.
        StringBuffer b = new StringBuffer(n.length() + 4);
        b.append(dir).append(File.separatorChar).append(n);

        return b.toString();
    }

    /**
   * Turn a MD5 into a fully qualified file spec
   */
    final public String makeMD5Path(Checksum md5) {
        return makeMD5Path(md5, MD5_MASK);
    }

    /**
   * Turn a MD5 into a fully qualified file spec (parameterized)
   */
    public String makeMD5Path(Checksum md5, int md5Mask) {

        return (md5Root.getPath() + File.separatorChar + makeMD5Name(md5, md5Mask));

    }

    /**
   * Get diff path, Turn two Checksum into a path relative to diff path
   */
    public String makeDiffPath(Checksum check_1, Checksum check_2) {
        // A diff is stored under the combined checksum of its two inputs, bucketed the same way as
        // files but under diffRoot.
        Checksum diff = check_1.combine(check_2);
        return diffRoot.getPath() + File.separatorChar + makeMD5Name(diff, MD5_MASK);
    }    

    /**
   * Add a channel to the manager
   */
    protected void addChannel(Channel cs) {

        // Each channel is keyed by both its directory and its name, lowercased, so lookups by
        // either are case-insensitive. deleteChannel must remove both keys, and getChannels yields
        // a channel twice when the two keys differ.
        channels.put(cs.getDirectory().toLowerCase(), cs);
        channels.put(cs.getName().toLowerCase(), cs);

    }

    /**
   * Retrieve the hashtable of channels
   */
    public Enumeration getChannels() {

        return channels.elements();

    }

    /**
   * Retrieve a channel from the manager
   */
    public Channel getChannel(String n) {

        return (Channel) channels.get(n.toLowerCase());

    }

    /**
   * Retrieve a channel from the manager, loading it if unknown
   */
    public Channel getChannelLoad(String n) {
        Channel cs = getChannel(n); 
        if (cs == null) {
            // Directories created by getChannelCreate use the munged name, so a raw name that is
            // not found is retried munged.
            if ((cs =  loadChannel(n)) == null) {
                String munged = mungeName(n);
                cs = loadChannel(munged);
            }
        }
        return cs;
    }            

    public Channel loadChannel(String n) {

        if (new File(channelRoot, n).isDirectory()) {

            Channel cs = makeChannel(this, n);

            if (cs.load()) {
                if (debug) {
                    System.out.println("Loaded " + cs);
                }
                if (allowUpgrades) {
		    // A channel that fails the upgrade check is neither initialized nor registered.
		    if (!cs.checkSwitchToMD5()) return null;
		}
		cs.initialize(null);
                addChannel(cs);
                return cs;
	    } else {
                if (debug) {
                    System.out.println("Couldn't load: " + n);
                }
                return null;
            }
        }
        return null;
    }

    /**
   * Load all channels from storage
   */
    public void loadChannels() {

        // list() returns null when channelRoot is not a readable directory, and then nothing is
        // loaded.
        String[] files = channelRoot.list();

        if (files != null) {

            int i = files.length;

            while (--i >= 0) {

                String n = files[i];

                // Channels that are already registered are skipped, so calling this again only
                // picks up new directories.
                if (getChannel(n) == null) {
                    loadChannel(n);
                }
            }
        }
        if (debug) {
            System.out.println(channels);
        }
    }

    /**
   * Instantiates a new channel
   */
    public Channel makeChannel(ChannelManager cm, String dir) {

        return new Channel(cm, dir);

    }
    /**
   * Delete a channel from the manager
   */
    public void deleteChannel(Channel cs) {

        channels.remove(cs.getDirectory().toLowerCase());
        channels.remove(cs.getName().toLowerCase());

    }

    /**
   * This is the server we'll connect to
   * @param host The server host name
   * @param port The server port number
   */
    public void setDestination(String host, int port) {

        this.host = host;
        this.port = port;

    }

    /**
   * Retrieve a channel from the manager, creating it if unknown
   */
    public Channel getChannelCreate(String name) {

        // Locking the table keeps two callers from both creating the same unknown channel.
        synchronized (channels) {

            Channel cs = getChannel(name);

            if (cs == null) {

                cs = makeChannel(this, mungeName(name));
		        cs.name = name;
                // create() runs only when load() fails. The display name is set first so it is
                // used for the second table key.
                if (!cs.load() && !cs.create()) {
                    return null;
		}
                addChannel(cs);
            }
	    return cs;
	}
    }

    /**
   * Retrieve the tuner id associated with this manager
   */
    public long getTunerID() {
	return tunerID;
    }

    /**
   * Retrieve the size of a channel
    */
    public int getChannelSize(String name) {

        Channel cs = getChannel(name);

        // -1 means no channel with that name or directory is registered.
        return (cs == null) ? -1 : cs.getSize();

    }

    /**
   * Add a request
   */
    public synchronized boolean addRequest(ChannelRequest r) {

        if (r.isNetworkRequest()) {
            networkThreadPool.add(r);
        } else {
            localThreadPool.add(r);
        }
	    return true;

    }

    /**
   * Cancel a request
   */
    public synchronized void cancelRequest(ChannelRequest r) {

        // Local requests are only dequeued. Network requests are also closed and given the
        // cancelled status while holding the request's lock.
        if (r.isLocalRequest()) {
            localThreadPool.remove(r);
            return;
        }
        networkThreadPool.remove(r);
        synchronized (r) {
            r.close();
            r.setStatus(CANCELED);
        }
    }

    /**
   * Wait for the manager thread to completely load the object set
   */
    public synchronized void waitUntilInitialized() {

        try {

            // The loop rechecks the flag after each wakeup. An interrupt ends the wait quietly,
            // and the method may return before loading has finished.
            while (!initialized) {
                wait();
            }

        } catch (InterruptedException ex){}

    }

    /**
   * Convert to string
   */
    public String toString() {

        if (host != null) {
            return new StringBuffer().append(getClass().getName()).append("[").append(root)
              .append("@")
              .append(host)
              .append(":")
              .append(port)
              .append(", channels = ")
              .append(channels)
              .append("]")
              .toString();
        } else {
            return new StringBuffer().append(getClass().getName()).append("[")
              .append(root)
              .append(", channels = ")
              .append(channels)
              .append("]")
              .toString();
        }
    }

    public boolean usingProxy() {
        if (proxyHost == null) {
            return false;
        }
        return true;
    }

    /**
     * Opens a socket to the destination, through the proxy if one is set.
     * A failed redirected destination falls back to the original server.
     */
    public boolean openSocketFor(Protocol proto, ChannelRequest req) {
        Channel cs = req.getChannel();       
        boolean usingProxy = false;
        boolean followingRedirection = false;
        
        String destHost = null;
        int destPort = -1;
        
        // A redirect has the form "host:port".
        String redirect = cs.getRedirect();
        if (redirect!= null) {
            int i = redirect.indexOf(':');
            destHost = redirect.substring(0,i);
            destPort = Integer.parseInt(redirect.substring(i+1));
            followingRedirection = true;
        } else {
            destHost = host;
            destPort = port;
        }
        
        // The loop makes at most two attempts: first the redirect, then the original server.
        // Through a proxy, the socket goes to the proxy but the protocol is still given the real
        // destination.
        while (true) {
            String connectHost;
            int connectPort;

            if (proxyHost != null) {
                connectHost = proxyHost;
                connectPort = proxyPort;
                usingProxy = true;
            } else {
                usingProxy = false;
                connectHost = destHost;
                connectPort = destPort;
            }

            try {
                proto.initialize(new Socket(connectHost, connectPort),
                                 destHost,
                                 destPort,
                                 usingProxy);
                
                return true;
            } catch (UnknownHostException ex1) {
                if (followingRedirection && !usingProxy) {
                    // An unknown redirect host is dropped from the channel for good. Other I/O
                    // failures keep the redirect and only fall back for this call.
                    cs.removeRedirect();  // fall back to original dest
                    followingRedirection = false;
                    destHost = host;
                    destPort = port;
                } else {
                    // Code 100 reports an unresolvable host and 101 any other connection failure.
                    // Both name whichever host the socket was aimed at.
                    req.setError(ERROR_UNKNOWN_HOST ,(usingProxy ? "proxy: ": " ") + connectHost);
                    return false;
                }                             
            } catch (IOException ex2) {
                if (followingRedirection) {
                    // fall back to original dest
                    followingRedirection = false;
                    destHost = host;
                    destPort = port;
                } else {
                    req.setError(ERROR_CONNECT_FAILED ,((usingProxy) ? "proxy " : " " )+ (connectHost + ":" + connectPort));
                    return false;
                }
            }
        }
    }

    public void initialize() {
        run();
    }

    /**
     * This is synchronized so that notifyAll is legal and waiters see initialized set.
     * initialize() runs it on the caller's thread.
     */
    public synchronized void run() {
        loadChannels();
        initialized = true;
        notifyAll();
    }
    
    void upgradeToMD5() {
        System.out.println("Not upgrading to MD5 - not implemented");
    }

    public void close() {
        removeManager(this);
    }
}
