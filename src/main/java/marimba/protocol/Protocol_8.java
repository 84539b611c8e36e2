/*
 * Implements version 8 of a binary request and reply protocol carried in HTTP bodies, for both
 * ends of the connection. On the client side, buildRequest lays out one request, sendRequest posts
 * it with HTTP headers, and handleReply reads the status line and a one-byte reply code; when
 * updates follow, processCommands passes each file command to the BringoverRequest. On the server
 * side, readRequests parses the same layout into a chain of Handlers, and the reply and sendFile
 * methods write the answers those Handlers produce. Index trees travel in a recursive form: a
 * directory gives its child count and then each child's name and subtree, and a file gives -1 and
 * a two-long checksum. All methods share the input, output and socket fields inherited from
 * Protocol, so handleReply reads the reply to whatever sendRequest last wrote.
 */
package marimba.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import marimba.io.EncoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.transmitter.GetFilesHandler;
import marimba.transmitter.Handler;
import marimba.transmitter.RequestHandler;
import marimba.transmitter.Server;
import marimba.transmitter.UpdateHandler;
import marimba.util.Checksum;

import sun.net.www.MessageHeader;

class Protocol_8 extends Protocol {
    /**
     * Request-type bytes written by buildRequest and read back by readRequests; the optimized
     * update sends only the root checksum in place of the whole index.
     */
    protected static final int REQUEST_UPDATE       = 1;
    protected static final int REQUEST_OPT_UPDATE   = 2;
    protected static final int REQUEST_UNSUBSCRIBE  = 3;
    protected static final int REQUEST_GETFILES     = 4;

    /**
     * Reply-code bytes that follow an HTTP 200 status; handleReply treats code 1 as a transmitter
     * error carrying a short error code.
     */
    protected static final int UPDATES_FOLLOW       = 2;
    protected static final int NO_UPDATES_NEEDED    = 3;
    protected static final int NO_SUCH_CHANNEL      = 4;
    protected static final int INDEX_REQUIRED       = 5;
    protected static final int TRY_AGAIN_LATER      = 6;
    protected static final int REDIRECT_TO          = 7;
    protected static final int UNSUBSCRIBE_OK       = 8;
    protected static final int FILES_FOLLOW         = 9;

    /**
     * Command bytes written by replyCreate, replyUpdate and replyDelete, and read by
     * processCommands.
     */
    protected static final int CREATE_FILE          = 1;
    protected static final int CREATE_DIRECTORY     = 2;
    protected static final int UPDATE_FILE          = 3;
    protected static final int DELETE_PATH          = 4;

    /**
     * Offset in minutes between local time and UTC as given by Date.getTimezoneOffset, computed
     * once when the class loads and sent as a short in every request.
     */
    static int timezoneOffset =
        new Date().getTimezoneOffset();

    public int getVersion() {
        return 8;
    }

    /**
     * Reads the layout writeIndex produces: magic number, two header ints, then the tree. The root
     * gets an empty path so its children carry bare names, and a magic mismatch throws
     * ProtocolException.
     */
    public Index readIndex(FastInputStream in) {
        Index root = new Index("");
        if (in.readInt() != MAGIC_NUMBER) {
            throw new ProtocolException("Bad index magic number");
        }

        // two header ints, not used
	in.readInt();
	in.readInt();
        read0(root, in);
        if (root != null) {
            root.validate();
        }
        return root;
    }
    /**
     * A count of zero or more marks a directory with that many children; a negative count marks a
     * file, followed by its two checksum longs. Example: a root holding directory "a", which holds
     * file "b", is read from 1, "a", 1, "b", -1, hi, lo, giving nodes with paths "a" and "a/b".
     */
    private void read0(Index index, FastInputStream in) {
        int n = in.readInt();
        index.isDirectory = (n >= 0);
	if (index.isDirectory) {
	    if (n > 0) {
                index.expectCount(n);
		// build a reusable sb.
		CharBuffer sb = new CharBuffer(index.path.length()+32);
		// The root path is empty, so its children get no leading slash.
		if (index.path.length() > 0)
		    sb.append(index.path).append('/');
		int pathlen = sb.count;
		while (--n >= 0) {
		    sb.append(in.readUTF());
		    Index newindex = new Index(sb.toString());
		    read0(newindex, in);
		    index.addChild(newindex);
		    sb.count = pathlen;
		}
            }
	} else {
	    index.setChecksum(in.readLong(), in.readLong());
	}
    }

    public void writeIndex(Index root, FastOutputStream out) {
        out.writeInt(MAGIC_NUMBER);
        out.writeInt(1);
        out.writeInt(1);
        write0(root, out);
    }
    /**
     * Children marked excludeChecksum are skipped entirely, so the count written first must
     * already leave them out; otherwise read0 would expect more entries than follow.
     */
    private void write0(Index index, FastOutputStream out) {
        if (index.isDirectory) {
            Index[]  children = index.children;
            int nchildren = index.nchildren;
            // ignore those that don't belong to this one
            for (int i = nchildren ; --i >= 0 ;) {
                if (children[i].excludeChecksum) {
                    nchildren--;
                }
            }
            out.writeInt(nchildren);
            // Loops to the original nchildren, because the local counter was reduced above.
            for (int i = 0, n = index.nchildren ; i < n ; i++) {
                Index kid = children[i];
                if (!kid.excludeChecksum) {
                    out.writeUTF(kid.name);
                    write0(kid, out);
                }
            }
        } else {
            // -1 tells read0 that a file checksum follows.
            out.writeInt(-1);
            index.writeChecksum(out);
        }
    }

    /**
     * Returns false when no socket can be opened. Otherwise it builds the whole body in memory
     * first so its length can go into Content-length, then writes the headers and the body.
     */
    public boolean sendRequest(ChannelManager manager,
                               ChannelRequest request)
         throws IOException
    {
	request.setStatus(CONNECTING);
	if (!manager.openSocketFor(this, request))
	    return false;

	FastOutputStream out = new FastOutputStream(512);
        buildRequest(out, manager, request);
        int length = out.size();
        byte[] data = out.getByteArray();
        // Through a proxy the body is encoded, which can change its size, so length is taken from
        // the encoded array before the header is printed.
        if (manager.usingProxy()) {
            data = EncoderStream.encode(data, length);
            length = data.length;
        }

	request.setStatus(SENDING);
        output.print("User-Agent: Tuner/" + PROTOCOL_VERSION + "\r\n");
        output.print("Pragma: no-cache\r\n");
        output.print("Content-transfer-encoding: binary\r\n");
        output.print("Content-length: " + length + "\r\n");
        output.print("Content-type: application/marimba\r\n");
        output.print("\r\n");
        request.initializeProgress(length);
        // Sends at most 4096 bytes at a time, flushing and adding progress after each chunk; a
        // 9000-byte body goes out as 4096, 4096 and 808.
        for (int i = 0 ; i < length ; ) {
            int len = Math.min(length - i, 4096);
            output.write(data, i, len);
	    output.flush();
            i += len;
            request.addProgress(len);
        }
        return true;
    }

    /**
     * Returns true when the request ends or was queued again through manager.addRequest, which
     * happens for the index-required and redirect codes. Returns false on network, protocol or
     * busy errors. A code-1 reply throws ProtocolException carrying the transmitter's error code.
     */
    public boolean handleReply(ChannelManager manager,
                               ChannelRequest request)
         throws IOException
    {
	request.setStatus(WAITING);

	// read in the header;
	String line = input.readLine();
        int code;
        try {
            if (line == null) {
                request.setError(ERROR_NETWORK, "EOF in HTTP response");
                return false;
            }
            // The status line is split on spaces: the first token, the HTTP version, is skipped
            // and the second is parsed, so "HTTP/1.0 200 OK" gives 200. A line with fewer than two
            // tokens reports the protocol version as unsupported.
            StringTokenizer toks =
                new StringTokenizer(line, " ");
            toks.nextToken();
            code = Integer.parseInt(toks.nextToken());
        } catch (NoSuchElementException e) {
            request.setError(ERROR_PROTOCOL,
                             getVersion() + " not supported");
            return false;
        }

        // The header object is built only to consume header lines up to the blank line before the
        // binary reply.
        try { new MessageHeader(input); }
        catch (IOException e) {
            request.setError(ERROR_NETWORK, "EOF in HTTP header");
            return false;
        }

        switch(code) {
          case 200:
              // fetch the reply
              int reply = input.read();
              switch (reply) {
                case -1:
                  request.setError(ERROR_NETWORK, "EOF in ADP reply");
                  return false;

                case 1:
                  // error reported by the transmitter
                  short errorCode = input.readShort();
                  throw new ProtocolException(errorCode);

                case UPDATES_FOLLOW:
                  // The cast assumes this code arrives only in answer to a bringover request.
                  if (!processCommands((BringoverRequest)request))
                      return false;
                  request.setStatus(DONE);
                  return true;

                case NO_UPDATES_NEEDED:
                    request.setStatus(DONE);
                    return true;

                case NO_SUCH_CHANNEL:
                    request.setError(ERROR_NO_SUCH_CHANNEL, request.channel.getDirectory());
                    return true;

                // The transmitter wants the full index, so the optimized form is switched off
                // before the request is queued again; buildRequest will then write the whole tree.
                case INDEX_REQUIRED:
                  ((BringoverRequest)request).tryOptimized = false;
                  manager.addRequest(request);
                  return true;

                case TRY_AGAIN_LATER:
                  request.setError(ERROR_TRANSMITTER_BUSY, "Transmitter busy");
                  return false;

                // Reads the host and short port written by replyRedirect, records them on the
                // channel, and queues the request again.
                case REDIRECT_TO:
                  String host = input.readUTF();
                  short port = input.readShort();
                  request.getChannel().recordRedirect(host, port);
                  manager.addRequest(request);
                  return true;

                case UNSUBSCRIBE_OK:
                    request.setStatus(DONE);
                    return true;

                default:
                  request.setError(ERROR_PROTOCOL, "Unexpected reply (" + reply + ") from transmitter");
                  return false;
              }

          default:
            request.setError(ERROR_NETWORK, "Bad HTTP reply: " + code);
            return false;
        }
    }

    protected void buildRequest(FastOutputStream out,
                                ChannelManager manager,
                                ChannelRequest request)
        throws IOException
    {
        // Header layout read by readRequests: magic, version short, tuner id, a short 1, OS name,
        // arch and version, timezone offset, host and port, then a count of one request entry.
        out.writeInt(MAGIC_NUMBER);
        out.writeShort(getVersion());
        out.writeLong(manager.tunerID);

        // client info
        out.writeShort(1);
        out.writeUTF(System.getProperty("os.name"));
        out.writeUTF(System.getProperty("os.arch"));
        out.writeUTF(System.getProperty("os.version"));
        out.writeShort(timezoneOffset);

        out.writeUTF(manager.host);
        out.writeInt(manager.port);

        // number of requests that follow:
        out.writeShort(1);
        request.prepareRequest();
        switch (request.getType()) {
          case BRINGOVER_REQUEST:
            // The checksum-only form is used only when it was asked for and the index still
            // reports valid after validate(); otherwise the full index is sent.
            boolean tryOpt = ((BringoverRequest)request).tryOptimized;
            if (tryOpt) {
                request.index.validate();
                if (!request.index.valid()) {
                    tryOpt = false;
                }
            }
            out.write(tryOpt ? REQUEST_OPT_UPDATE : REQUEST_UPDATE);
            out.writeUTF(request.channel.getExternalName());
            // Fills the string field that readRequests reads and discards.
            out.writeUTF("");
            // Logging and profile data are length-prefixed; a null array is sent as length 0,
            // which readRequests treats as no data.
            if (request.loggingData != null) {
                out.writeInt(request.loggingData.length);
                out.write(request.loggingData);
            } else {
                out.writeInt(0);
            }
            if (request.profileData != null) {
                out.writeInt(request.profileData.length);
                out.write(request.profileData);
            } else {
                out.writeInt(0);
            }
            if (tryOpt) {
                request.index.writeChecksum(out);
            } else {
                writeIndex(request.index, out);
            }
            break;

          // Unsubscribe names the channel by its directory, not its external name, and sends no
          // profile data or index.
          case UNSUBSCRIBE_REQUEST:
            out.write(REQUEST_UNSUBSCRIBE);
            out.writeUTF(request.channel.getDirectory());
            if (request.loggingData != null) {
                out.writeInt(request.loggingData.length);
                out.write(request.loggingData);
            } else {
                out.writeInt(0);
            }
            break;

          default:
            throw new RuntimeException("Unexpected request: " + request);
        }

        out.flush();
    }

    /**
     * Reads the header written by replyUpdatesFollow, then exactly the announced number of command
     * records, handing each to the request. A handler returning false, a missing byte or an
     * unknown command stops the loop with false. After the commands, any announced file data is
     * passed to handleFileData, and handleEndUpdates gives the result.
     */
    private boolean processCommands(BringoverRequest request) {

        int nfiles = input.readInt();    // number of files;
        int ncmds = input.readInt();     // number of commands;
	boolean useStdin = (input.read() != 0); // whether we expect file data;

        String chandir = request.getChannel().getDirectory();
        int filestart = chandir.length() + 1;

        request.setStatus(RECEIVING);

        // The request learns the file count and whether data follows before any command reaches
        // it.
        request.handleBeginUpdates(nfiles, useStdin);
        try {
            for (; --ncmds >= 0 ; ) {
                int cmd = input.read();
                boolean cont;
		FileCommand command;

                switch (cmd) {
                  case -1: // EOF
                    request.setError(ERROR_NETWORK, "Unexpected EOF");
                    return false;

                  case CREATE_FILE:
                  case UPDATE_FILE:
		    command = new FileCommand();
                    command.path = input.readUTF();
                    // Checksums travel as two longs, written by Index.writeChecksum on the server
                    // side.
                    command.checksum = new Checksum(input.readLong(), input.readLong());
                    if (cmd == CREATE_FILE) {
                        cont = request.handleCreateFile(command);
                    } else {
                        cont = request.handleUpdateFile(command);
                    }
                    break;

                  case DELETE_PATH:
		    command = new FileCommand();
                    command.path = input.readUTF();
                    cont = request.handleDeletePath(command);
                    break;
                    
                  default:
                    request.setError(ERROR_PROTOCOL, "illegal command: " + cmd);
                    return false;
                }
                if (!cont) {
                    // request wants us to stop
                    return false;
                }
            }
            if (useStdin) {
                request.handleFileData(input);
            }
            return request.handleEndUpdates();

        } catch (IOException e) {
            request.setError(ERROR_FILE_IO, e.toString());
	    e.printStackTrace();
            return false;

	} catch (Exception e) {
	    e.printStackTrace();
	    request.setError(ERROR_INTERNAL, e.toString());
	    return false;
	}
    }

    /**
     * Closes and clears the socket; if close throws, the failure is ignored and the field keeps
     * its value.
     */
    public void cleanup() {
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException oops) {
            }
        }
    }

    /**
     * Server-side reader of the layout buildRequest writes. It reads client info once, builds one
     * Handler per request entry, links them through next in arrival order and returns the first.
     * It returns null when the count is zero or an unknown request byte appears.
     */
    public Handler readRequests(RequestHandler handler)
        throws IOException
    {
        Server server = handler.getServer();
	// When input is already set, it is handed to the handler so both read from the same stream.
	if (input == null) {
	    input = handler.getInput();
	} else {
	    handler.setInput(input);
	}
        output = handler.getOutput();
        handler.setTunerId(input.readLong());

        // Skips the short that buildRequest writes as 1.
        input.readShort();
        String osname = input.readUTF();
        String osarch = input.readUTF();
        String osversion = input.readUTF();
        short minutes = input.readShort();

        // client's host and port, not used
        input.readUTF();
        input.readInt();

        int nents = input.readShort();
        Handler first = null;
        Request prev = null;
        Handler newreq;
        while (--nents >= 0) {
            int cmd = input.read();
            boolean hasState = false;
            switch (cmd) {
              // Falls through to REQUEST_UPDATE, sharing all parsing except that a root checksum
              // is read in place of an index.
              case REQUEST_OPT_UPDATE: // with state;
                hasState = true;
              case REQUEST_UPDATE:
                newreq = server.makeUpdateHandler();
                newreq.channelDir = input.readUTF();

                // unused field
		input.readUTF();
                Channel chan = server.getChannel(newreq.channelDir);
                newreq.setChannel(chan);

                int loggingDataLen = input.readInt();
                if (loggingDataLen > 0) {
                    newreq.loggingData = readData(input, loggingDataLen);
                    if (newreq.loggingData == null || input.getError()) {
                        throw new IOException("Failed to read logging data");
                    }
                }

                int profileDataLen = input.readInt();
                if (profileDataLen > 0) {
                    newreq.profileData = readData(input, profileDataLen);
                    if (newreq.profileData == null || input.getError()) {
                        throw new IOException("Failed to read profile data");
                    }
                }

                if (hasState) {
                    ((UpdateHandler) newreq).checksum = new Checksum(input.readLong(), input.readLong());
                } else {
                    // trigger the root request before reading the index
                    if (chan != null) {
                        chan.getRoot();
                    }
                    newreq.index = readIndex(input);
                }
                break;
              case REQUEST_UNSUBSCRIBE:
                newreq = server.makeUnsubscribeHandler();
                newreq.channelDir = input.readUTF();
                newreq.setChannel(server.getChannel(newreq.channelDir));

                int len = input.readInt();
                if (len > 0) {
                    newreq.loggingData = readData(input, len);
                    if (newreq.loggingData == null) {
                        throw new IOException("Failed to read logging data");
                    }
                }

                break;

              case REQUEST_GETFILES:
                newreq = server.makeGetFilesHandler();
                newreq.channelDir = input.readUTF();

                newreq.setChannel(server.getChannel(newreq.channelDir));

                // Each entry is two checksum longs and an int, added with a zero second checksum.
                int filesCount = input.readInt();
                for (; --filesCount >= 0 ; ) {
                    ((GetFilesHandler)newreq).addFile(new Checksum(input.readLong(), input.readLong()),
                                                      new Checksum(0L, 0L),
                                                      input.readInt());
                }
                break;

              default:
                server.error(handler.startLog().append("Unknown request: " + cmd));
                return null;
            }

            // The client info read above is copied to every handler in the batch before initialize
            // is called.
            newreq.osname = osname;
            newreq.osarch = osarch;
            newreq.osversion = osversion;
            newreq.minutesGMT = minutes;
            newreq.initialize(handler);
            if (first == null) {
                first = newreq;
            } else {
                prev.next = newreq;
            }
            prev = newreq;
        }

        return first;
    }

    /**
     * Read len bytes, growing the buffer as the data arrives.
     * Returns null if the stream ends before len bytes are read.
     */
    private byte[] readData(FastInputStream in, int len) throws IOException {
        // Starts with at most 4096 bytes and doubles when full, capped at len, so a large declared
        // length costs memory only as data arrives; len 10000 grows 4096, 8192, 10000.
        byte[] buf = new byte[Math.min(len, 4096)];
        int off = 0;
        while (off < len) {
            if (off == buf.length) {
                // Doubling in long arithmetic keeps the size from overflowing int before the cap
                // applies.
                byte[] nbuf = new byte[(int)Math.min(len, 2L * buf.length)];
                System.arraycopy(buf, 0, nbuf, 0, off);
                buf = nbuf;
            }
            int n = in.read(buf, off, buf.length - off);
            if (n <= 0) {
                return null;
            }
            off += n;
        }
        return buf;
    }

    // ------------------------------------------------------------
    //
    // Reply generation.
    //

    public void replyUpdatesFollow(int ncmds, int commandsLen, boolean useStdin) {
        // Writes the header processCommands reads: reply byte, two ints (the second is the command
        // count it loops over), and a flag byte saying whether file data follows the commands.
        output.write(UPDATES_FOLLOW);
        output.writeInt(commandsLen);
        output.writeInt(ncmds);
        output.write(useStdin ? 1 : 0);
    }

    public void replyNoUpdates() {
        output.write(NO_UPDATES_NEEDED);
    }

    public void replyNoSuchChannel() {
        output.write(NO_SUCH_CHANNEL);
    }

    public void replyIndexRequired() {
        output.write(INDEX_REQUIRED);
    }

    public void replyTransmitterBusy(int slots) {
        // Busy and user-limit replies use the same code, so the client reports both as a busy
        // transmitter.
        output.write(TRY_AGAIN_LATER);
    }

    public void replyUserLimitExceeded() {
        output.write(TRY_AGAIN_LATER);
    }

    public void replyUnsubscribeOK() {
        output.write(UNSUBSCRIBE_OK);
    }

    public boolean dataWithCommands() {
        // Returns false for this protocol version.
        return false;
    }

    public void replyCreate(Handler handler,
                            FileCommand cmd)
        throws IOException
    {
        Index index = cmd.index;

        // Directories produce no command, so only files reach the client, as CREATE_FILE with path
        // and checksum.
        if (index.isDirectory) {
            return;
        }
        String path = index.path;
        output.write(index.isDirectory ? CREATE_DIRECTORY : CREATE_FILE);
        output.writeUTF(path);
        if (!index.isDirectory) {
            index.writeChecksum(output);
        }
    }

    public void replyUpdate(Handler handler,
                            FileCommand cmd)
        throws IOException
    {
        Index index = cmd.index;

        // As in replyCreate, only files get an UPDATE_FILE record with path and checksum.
        if (index.isDirectory()) {
            return;
        }

        String path = index.path;
        output.write(UPDATE_FILE);
        output.writeUTF(path);
        index.writeChecksum(output);
    }

    public void replyDelete(Handler handler,
                            FileCommand cmd)
    {
        Index index = cmd.index;
        // Deletes are written for both files and directories and carry only the path.
        output.write(DELETE_PATH);
        output.writeUTF(index.path);
    }

    public void replyRedirect(String host, int port) {
        output.write(REDIRECT_TO);
        output.writeUTF(host);
        output.writeShort(port);
    }

    public void replyFilesFollow(int nfiles) {
        output.write(FILES_FOLLOW);
        output.writeInt(nfiles);
    }

    private final int WRITE_SIZE = 4096;

    /**
     * Scratch block allocated on the first sendFile and reused for every later file on this
     * instance.
     */
    private byte[] data; // 4k block data.
    /**
     * Writes the byte count from available() as an int prefix, then copies blocks of up to 4096
     * bytes, flushing and reporting progress after each. Copying ends when that count has been
     * sent, the source ends, or the output reports an error, which is then thrown as IOException.
     * A null data stream is also thrown as IOException.
     */
    public void sendFile(Handler handler,
                         FileCommand command)
        throws IOException
    {
        InputStream fin = handler.getData(command);
        if (fin != null) {
            if (data == null) {
                data = new byte[WRITE_SIZE];
            }
            RequestHandler rhandler = handler.handler;
            Server server = rhandler.server;
            int count = fin.available();
            output.writeInt(count);
            while (count > 0) {
                int ndata = fin.read(data, 0, WRITE_SIZE);
                if (ndata <= 0) {
                    break;
                }
                output.write(data, 0, ndata);
		output.flush();
                count -= ndata;
                server.progress(rhandler);
                if (output.getError()) {
                    break;
                }
            }
            if (output.getError()) {
                throw new IOException("write error on file: " + command);
            }
        } else {
            throw new IOException("No data for: " + command);
        }
    }

    public void replyFileWithChecksum(long hi, long lo, int length) {
	// Writes an empty name followed by the two checksum longs.
	output.writeUTF("");
	output.writeLong(hi);
	output.writeLong(lo);
    }
}
