package marimba.transmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.plugin.Plugin;
import marimba.plugin.RequestContext;
import marimba.protocol.ByteData;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.FileCommand;
import marimba.protocol.Index;
import marimba.protocol.Protocol;
import marimba.protocol.Request;
import marimba.util.Checksum;

/**
 * Base for transmitter requests. It also serves plugins as their RequestContext. Plugin edits go
 * to a private copy of the tuner index, never to the shared one.
 */
public
abstract class Handler extends Request implements RequestContext {
    //------------------------------------------------------------------------------------------------------------------------------
    // logging fields
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Back pointer to handler these files are involved in.
     */
    public RequestHandler handler;
    /**
     * The channel directory this request is talking about.
     */
    public String channelDir;
    /**
     * Time this file was first requested.
     */
    public long time;
    /**
     * The total length of the files sent, for logging.
     */
    public int length;
    /**
     * Tuner operating system name, for logging
     */
    public String osname;
    /**
     * Tuner operating system architecture, for logging
     */
    public String osarch;
    /**
     * Tuner operating system version, for logging
     */
    public String osversion;
    /**
     * Tuner minutes from GMT, for logging
     */
    public int minutesGMT;

    //------------------------------------------------------------------------------------------------------------------------------
    // internal request fields
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * The server channel associated with this request.
     */
    protected ServerChannel serverChannel;
    /**
     * The index reference for this request.
     */
    protected IndexRef indexRef;
    /**
     * The memory cache this request can use.
     */
    protected MemDisk memdisk;
    /**
     * The plugin for this request.
     */
    protected Plugin plugin;
    /**
     * The plugin index (if any), of files to propagate to tuners.
     */
    protected Index pluginIndex;
    /**
     * the next request delay
     */
    protected int nextRequestDelay;
    /**
     * the redirect host
     */
    protected String redirectHost;
    /**
     * the redirect port
     */
    protected int redirectPort;

    //------------------------------------------------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------------------------------------------------

    public Handler (Channel channel, Index index) {
        super(channel, index);
    }

    /**
     * Handler initialization - gives the Handler the RequestHandler
     * handling this request.
     */
    public void initialize (RequestHandler handler) {
        this.handler = handler;
        // Must run before getData or getDataLength, which read from memdisk.
        memdisk = handler.server.getMemDisk();
    }

    /**
     * Process this request.
     */
    public abstract void process (Protocol protocol) throws IOException, Throwable;

    //------------------------------------------------------------------------------------------------------------------------------
    // logging methods
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     * Format a request for logging. By default just
     * add a reasonable log text. The request handler
     * code will add the standardized prefix and suffix.
     */
    public void getLogBytes (ByteBuffer out) {
        // by default, nothing to log
    }

    /**
     * Set associated channel.
     */
    public void setChannel (Channel channel) {
        super.setChannel(channel);

        if (channel != null) {
            // A channel that is not a ServerChannel throws here. A null channel leaves
            // serverChannel and indexRef as they were.
            serverChannel = (ServerChannel) channel;
            indexRef = serverChannel.getIndexRef();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // rarely used logging methods
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     * Override for requests that support request comments.
     */
    public String getRequestComment () {
        return null;
    }

    /**
     * Override for requests that support logging data.
     */
    public byte[] getLoggingData () {
        return loggingData;
    }

    /**
     * Override for requests that need OS name logging data.
     */
    public String getOSname () {
        return osname;
    }

    /**
     * Override for requests that need OS architecture logging data.
     */
    public String getOSarch () {
        return osarch;
    }

    /**
     * Override for requests that need OS version logging data.
     */
    public String getOSversion () {
        return osversion;
    }

    /**
     * Override for requests that need time zone logging data.
     */
    public int getMinutesGMT () {
        return minutesGMT;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // utility methods
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     * Return the prefix data startLog(....) from the
     * request handler used.
     */
    public String getLogPrefix () {
        // Needs initialize to have set handler first.
        return handler.startLog().toString();
    }

    /**
     * Return this request related tuner's ID (doesn't make
     * much sense unless tuner id is included in the log
     * format used in the request handler)
     */
    public long getTunerID () {
        return handler.tunerID;
    }

    /**
     * Return this request related tuner's ID as string (doesn't make
     * much sense unless tuner id is included in the log
     * format used in the request handler)
     */
    public String getTunerIDString () {
        // Base 36, so a tuner id of 36 prints as "10" and 35 as "z".
        return Long.toString(handler.tunerID, 36);
    }

    /**
     * Get tuner protocol version.
     */
    public int getProtocolVersion () {
        return handler.getProtocolVersion();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // plugin methods
    //------------------------------------------------------------------------------------------------------------------------------
    public void addFile (String path, File file) throws IOException {
        // The checksum needs the whole file read once; the stream is closed even when hashing
        // fails.
        FastInputStream tmpInput = new FastInputStream(file);

        try {
            addFile(path, file, Checksum.MD5(tmpInput));
        } finally {
            tmpInput.close();
        }
    }

    public void addFile (String path, File file, Checksum checksum) {
        // Copy on write: the first change clones the tuner index, and from then on
        // getTransmitterIndex returns the copy.
        if (pluginIndex == null) {
            pluginIndex = (Index) indexRef.tunerIndex.clone();
        }

        Index newIndex = new Index(path, file.getPath(), checksum);

        // Replaces whatever was at path, including a whole subtree.
        pluginIndex.replaceSubTree(path, newIndex);
        // plugin must already be set; GetFilesHandler sets it at the start of process.
        plugin.addFile(checksum, file);
    }

    public void addFile (String path, byte data[], int type) {
        addFile(path, data, null, type);
    }

    /**
     * Types 1 and 2 keep the bytes inline in the index. Type 3 stores them in the checksum-named
     * cache file. For any other type only the checksum entry is added.
     */
    public void addFile (String path, byte data[], Checksum checksum, int type) {
        if (pluginIndex == null) {
            pluginIndex = (Index) indexRef.tunerIndex.clone();
        }

        if (checksum == null) {
            // With no checksum given, the MD5 of the whole array is used.
            checksum = Checksum.MD5(data, 0, data.length);
        }

        Index newIndex = new Index(path, null, checksum); // relative path to cache dir

        switch (type) {
            case 1:
            case 2:
                newIndex.data = new ByteData(data, type);

                break;

            case 3:
                // store the data in the checksum-named cache file
                ChannelManager manager = channel.getManager();
                File file = new File(manager.makeMD5Path(checksum));
                OutputStream out = null;

                try {
                    boolean make_file = true;

                    // The file name comes from the checksum, so an existing file of equal length
                    // is kept as is and only touched.
                    if (file.exists() && (file.length() == data.length)) {
                        make_file = false;

                        FileSystem.touch(file);
                    }

                    if (make_file) {
                        out = FileSystem.createFile(file);
                        out.write(data, 0, data.length);
                    }
                } catch (IOException e) {
                    // A write failure is only printed, and no index entry is added.
                    e.printStackTrace();
                    return;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                break;
        }

        pluginIndex.replaceSubTree(path, newIndex);
    }

    public void deleteFile (String path) {
        if (pluginIndex == null) {
            pluginIndex = (Index) indexRef.tunerIndex.clone();
        }

        // A null subtree removes the path from the plugin index.
        pluginIndex.replaceSubTree(path, null);
    }

    public void renameFile (String oldPath, String newPath) {
        if (pluginIndex == null) {
            pluginIndex = (Index) indexRef.tunerIndex.clone();
        }

        // Renaming a path to itself changes nothing.
        if (!oldPath.equals(newPath)) {
            oldPath = Index.toIndexFormat(oldPath);
            newPath = Index.toIndexFormat(newPath);

            // Looked up before the removal, because the removal detaches the subtree that is then
            // reattached under newPath.
            Index oldIndex = pluginIndex.pathToIndex(oldPath);

            pluginIndex.replaceSubTree(oldPath, null);
            pluginIndex.replaceSubTree(newPath, oldIndex);
        }
    }

    public void setRequestDelay (int delayMillis) {
        nextRequestDelay = delayMillis;
    }

    public void redirect (String host, int port) {
        this.redirectHost = host;
        this.redirectPort = port;
    }

    // gets list of redirects
    public Vector getRedirects () {
        // implemented by plug-ins
        return null;
    }

    /**
     * Return true if the index carries immediate byte data.
     */
    protected final boolean hasImmediateData (Index index) {
        // Only ByteData counts; other data kinds are read from disk.
        if ((index != null) && (index.data != null) && (index.data instanceof ByteData)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sources are tried in the same order as getData: inline bytes, the index's abspath, the
     * checksum-named cache file, then the plugin. Keep both methods in step.
     */
    public int getDataLength (FileCommand cmd) throws IOException {
        Index index = null;

        if (cmd.index != null) {
            index = cmd.index;
        } else {
            if (cmd.path != null) {
                index = getTransmitterIndex().pathToIndex(cmd.path);
            }
        }

        if (hasImmediateData(index)) {
            return ((ByteData) index.data).data.length;
        }

        // Pass 0 uses the index's abspath and pass 1 the checksum path; a pass is skipped when its
        // key is missing.
        for (int pass = 0; pass < 2; pass++) {
            String path = null;

            switch (pass) {
                case 0: // relative path to disk cache based on channel dir
                    if (index == null) {
                        continue;
                    }

                    if (index.abspath == null) {
                        continue;
                    }

                    path = index.abspath;
                    break;

                case 1: // absolute filesystem path based on checksum

                    if (cmd.checksum == null) {
                        continue;
                    }

                    path = channel.getManager().makeMD5Path(cmd.checksum);
                    break;
            }
            // -1 means the file is neither cached nor on disk, so the next source is tried.
            int size = memdisk.getFileLength(path);
            if (size >= 0) {
                return size;
            }
        }

        // plug-ins
        if (cmd.checksum != null) {
            int length = plugin.getDataLength(cmd.checksum);
            if (length >= 0) {
                return length;
            }
        }

        // Reached only when every source failed or had nothing to look up.
        throw new FileNotFoundException(cmd.toString());
    }

    /**
     * Return the immediate data of the file if it has any; otherwise
     * read it from disk, and as a last resort look it up by checksum
     * through the plugin.
     */
    public InputStream getData (FileCommand cmd) throws IOException {
        Index index = null;

        if (cmd.index != null) {
            index = cmd.index;
        } else {
            if (cmd.path != null) {
                index = getTransmitterIndex().pathToIndex(cmd.path);
            }
        }

        if ((index != null) && (index.data != null) && (index.data instanceof ByteData)) {
            return new FastInputStream(((ByteData) index.data).data);
        }

        for (int pass = 0; pass < 2; pass++) {
            String path = null;

            switch (pass) {
                case 0: // relative path to disk cache based on channel dir
                    if (index == null) {
                        continue;
                    }

                    if (index.abspath == null) {
                        continue;
                    }

                    path = index.abspath;
                    break;

                case 1: // absolute filesystem path based on checksum

                    if (cmd.checksum == null) {
                        continue;
                    }

                    path = channel.getManager().makeMD5Path(cmd.checksum);
                    break;
            }

            try {
                // A failure here only moves on to the next path type.
                return memdisk.getFile(path);
            } catch (IOException e) {
                ; // do nothing - try next path type
            }
        }

        // plug-ins
        if (cmd.checksum != null) {
            return plugin.getData(cmd.checksum);
        }

        throw new FileNotFoundException(cmd.toString());
    }

    /**
     * Return the index used for this request. Users of this
     * method should not be able to effect this actual index.
     * (this fact is exploited here to only copy the index if the index
     * was really changed).
     */
    public Index getTransmitterIndex () {
        return (pluginIndex == null) ? indexRef.tunerIndex : pluginIndex;
    }

    /**
     * Releases this request's reference on the index; call it once per request.
     */
    public void finished () {
        if (indexRef != null) {
            indexRef.removeReference();
        }
    }
}
