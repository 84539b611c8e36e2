/*
 * Encodes and decodes version 9 of the tuner–transmitter protocol, for both the tuner and the
 * transmitter side of a connection. On the tuner side, sendRequest writes HTTP-style headers
 * followed by a binary body built by buildRequest. handleReply then reads the HTTP status line and
 * headers, and a one-byte reply token selects processCommands, processFiles or a status or error
 * outcome. On the transmitter side, readRequests parses the same binary body into a linked chain
 * of handlers, and the reply methods write the matching tokens and file commands, with sendFile
 * streaming file contents. The inherited input, output and socket fields hold the connection state
 * these methods share, and readIndex and writeIndex serialize the directory tree used by
 * unoptimized update requests.
 */
package marimba.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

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

/**
 * The implementation of the ADP protocol. <p>
 * This class handles marshalling and unmarshalling of the protocol data for 
 * both bringover and unsubscribe requests.
 *
 * @see Protocol
 */
class Protocol_9 extends Protocol {
    /**
     * Request-type bytes that buildRequest writes and readRequests switches on, so both ends must
     * agree on these values.
     */
    protected static final int REQUEST_UPDATE	    = 1;
    protected static final int REQUEST_OPT_UPDATE   = 2;
    protected static final int REQUEST_UNSUBSCRIBE  = 3;
    protected static final int REQUEST_GETFILES	    = 4;

    /**
     * Reply tokens that handleReply reads as a single byte; the value 1 is not listed here because
     * handleReply treats it as a transmitter-reported protocol error followed by a short error
     * code.
     */
    protected static final int UPDATES_FOLLOW       = 2;
    protected static final int NO_UPDATES_NEEDED    = 3;
    protected static final int NO_SUCH_CHANNEL	    = 4;
    protected static final int INDEX_REQUIRED	    = 5;
    protected static final int TRY_AGAIN_LATER	    = 6;
    protected static final int REDIRECT_TO          = 7;
    protected static final int UNSUBSCRIBE_OK	    = 8;
    protected static final int FILES_FOLLOW	    = 9;

    /**
     * Sent in the Request-type header of getfiles requests in place of getVersion().
     */
    protected static int GETFILES_VERSION = 1;

    /**
     * Per-command kind bytes in an update reply: processCommands reads them, and replyCreate,
     * replyUpdate and replyDelete write them.
     */
    protected static final int   CREATE_FILE = 1;
    protected static final int   CREATE_DIRECTORY = 2;
    protected static final int   UPDATE_FILE = 3;
    protected static final int   DELETE_PATH = 4;
    /**
     * Data-kind byte after a create or update command: NO_DATA means no file bytes follow, and any
     * other value means they follow inline, with DATA_NO_INDEX also marking the command
     * notInIndex; DATA_IN_INDEX doubles as the trailing-data flag in replyUpdatesFollow.
     */
    protected static final int   NO_DATA = 0;
    protected static final int   DATA_IN_INDEX = 1;
    protected static final int   DATA_NO_INDEX = 2;
    
    /**
     * Local offset from UTC in minutes, captured once when the class loads, so a later change to
     * the default time zone does not show up in requests.
     */
    static int timezoneOffset = new Date().getTimezoneOffset();

    /**
     * Returns the version of the protocol
     */
    public int getVersion() {
	return 9;
    }

    /**
     * Reads a bandwidth optimized index from a stream. The index was produced
     * by the transmitter.
     *
     * @param in    The stream to read from
     */
    public Index readIndex(FastInputStream in) {
	// The root index has an empty path, so read0 builds child paths without a leading slash.
	Index index = new Index("");
	read0(index, in);
	if (index != null)
	    index.validate();
	return index;
    }
 

    /**
     * Reads one node recursively: a short count of zero or more marks a directory with that many
     * children, each preceded by its UTF name, while a negative count marks a file followed by two
     * checksum longs. For example, a directory holding one file "a.txt" reads as short 1, UTF
     * "a.txt", short -1, long, long.
     */
    private void read0(Index index, FastInputStream in) {
	CharBuffer buffer;
	Index child;
	String name;
	int offset;
	
	int value = in.readShort();
	index.isDirectory = (value >= 0);

	if (index.isDirectory) {
	    if (value > 0) {
		index.expectCount(value);
		// All children of this directory share one buffer: the parent prefix is appended once, and
		// each child path is the prefix plus the child's name, so "dir/" plus "x" gives "dir/x".
		buffer = new CharBuffer(index.path.length()+32);
		if (index.path.length() > 0) {
		    buffer.append(index.path).append('/');
		}
		offset = buffer.count;
		while (--value >= 0) {
		    buffer.append(in.readUTF());
		    child = new Index(buffer.toString());
		    read0(child, in);
		    index.addChild(child);
		    // Rewinds the buffer to just after the prefix, so the next sibling's name replaces
		    // this one instead of being appended to it.
		    buffer.count = offset;
		}
	    }
	} else {
	    long checksum1 = in.readLong();
	    long checksum2 = in.readLong();
	    index.setChecksum(checksum1, checksum2);
	}
    }

    /**
     * Writes a bandwidth optimized index into a stream. The index can
     * be read by the transmitter.
     *
     * @param index The index to write
     * @param out   The stream to write to
     */
    public void writeIndex(Index index, FastOutputStream out) {
	write0(index, out);
    }
 
    /**
     * Mirror of read0: a directory writes its child count and then each child's name and subtree,
     * and a file writes -1 and its checksum. Children with excludeChecksum set are skipped, and
     * the count written first is reduced by the same number so the reader stays in step; 5
     * children with 2 excluded give a count of 3 followed by three names.
     */
    private void write0(Index index, FastOutputStream out) {
	Index child;
	
	if (index.isDirectory) {
	    Index[] children = index.children;
	    int nchildren = index.nchildren;
	    for (int i = nchildren; --i >= 0; ) {
		child = children[i];
		if (child.excludeChecksum) {
		    nchildren--;
		}
	    }
	    out.writeShort(nchildren);
	    for (int i = 0, n = index.nchildren; i < n; i++) {
		child = children[i];
		if (!child.excludeChecksum) {
		    out.writeUTF(child.name);
		    write0(child, out);
		}
	    }
	}
	else {
	    // The -1 tells read0 this node is a file, because directories always write a count of zero
	    // or more.
	    out.writeShort(-1);
	    index.writeChecksum(out);
	}
    }

    /**	
     * Opens a connection with the transmitter and sends a request.
     *
     * @param channelManager	The ChannelManager that owns this request
     * @param request	The request
     */
    public boolean sendRequest(ChannelManager channelManager, 
			       ChannelRequest request) 
	throws IOException 
    {
	byte[] data;
	int    datalen;
	
	request.setStatus(CONNECTING);

	// If no socket can be opened, the method returns false before any header or body is written.
	if (channelManager.openSocketFor(this, request) == false) {
	    return false;
	}

	// The whole body is built in memory first so its exact length is known for Content-length;
	// when a proxy is in use, the body goes through EncoderStream.encode and the length is taken
	// from the encoded array instead.
	FastOutputStream out = new FastOutputStream(512);
	buildRequest(out, channelManager, request);
	datalen = out.size();
	data = out.getByteArray();
	if (channelManager.usingProxy()) {
	    data = EncoderStream.encode(data, datalen);
	    datalen = data.length;
	}
	
	request.setStatus(SENDING);
	output.print("User-Agent: Tuner/" + PROTOCOL_VERSION + "\r\n");
	output.print("Pragma: no-cache\r\n");
	output.print("Content-length: " + datalen + "\r\n");
	output.print("Content-type: application/marimba\r\n");
	// The proxy credential is added only when a proxy is in use and a non-empty value is set, and
	// it is written exactly as stored in proxyPassword.
	if (channelManager.usingProxy() && 
	    ChannelManager.proxyPassword.length() > 0) 
	    {
		output.print("Proxy-authorization: Basic "
			     + ChannelManager.proxyPassword
			     + "\r\n");
	    }
	// Names the operation and the version its body uses; getfiles carries GETFILES_VERSION rather
	// than the protocol version.
	output.print("Request-type: ");
	switch (request.getType()) {
	case BRINGOVER_REQUEST:
	    output.print("update/");
	    output.print(getVersion());
	    break;
	case UNSUBSCRIBE_REQUEST:
	    output.print("unsubscribe/");
	    output.print(getVersion());
	    break;
	case GETFILES_REQUEST:
	    output.print("getfiles/");
	    output.print(GETFILES_VERSION);
	    break;
	default:    
	    output.print("unknown/");
	    output.print(getVersion());
	    break;
	}
    
	// The blank line ends the header block, and everything after it is the binary body counted by
	// Content-length.
	output.print("\r\n\r\n");

	request.initializeProgress(datalen);

	// Sends the body in chunks of at most 4096 bytes, flushing and reporting progress after each
	// one; a 10000-byte body goes out as 4096, 4096 and 1808, so progress ends at datalen.
	int index = 0;
	while (index < datalen) {
	    int count = datalen - index;
	    if (count > 4096)
		count = 4096;
	    
	    output.write(data, index, count);
	    output.flush();
	    index += count;
	    request.addProgress(count);
	}

	return true;
    }

    /**
     * Parses a reply generated by the transmitter in response to a request.
     * This method also handles all protocol errors found in the request/reply.
     *
     * @param channelManager	The ChannelManager that owns the request
     * @param request	The request
     * @return false if no further changes are expected from the transmitter
     * to the progress of this request (such as no-changes or a hard error).
     */
    public boolean handleReply(ChannelManager channelManager, 
			       ChannelRequest request) 
	throws IOException
    {
	request.setStatus(WAITING);
	
	// The first line is the HTTP status line: its second token is parsed as the code, and the rest
	// of the line, including its leading space, becomes the header text used for authentication
	// errors.
	String line = input.readLine();
	String header;
	int code;

	try {
	    if (line == null) {
		request.setError(ERROR_NETWORK, 
				 "EOF in HTTP response");
		return false;
	    }

	    StringTokenizer tokenizer = new StringTokenizer(line, " ");
	    tokenizer.nextToken();
	    code = Integer.parseInt(tokenizer.nextToken());
	    header = tokenizer.hasMoreTokens() ? tokenizer.nextToken("") : "";
	}
	catch (NoSuchElementException exc) {
	    // A status line with fewer than two tokens is reported as this protocol version being
	    // unsupported.
	    request.setError(ERROR_PROTOCOL,
			     getVersion() + " not supported");
	    return false;
	}
	
	try {
	    // Constructing MessageHeader consumes the HTTP header lines up to the blank line; the
	    // parsed headers are discarded, and only the stream position they leave matters.
	    new MessageHeader(input);
	}
	catch (IOException exc) {
	    request.setError(ERROR_NETWORK, 
			     "EOF in HTTP header");
	    return false;
	}

	int status;

	// Only 200 continues to the binary reply; 401 and 407 are raised as AuthenticationException
	// carrying the status text, and every other code ends the request with an error.
	switch (code) {
	case 200:	// All-right
	    break;
	case 401:
	case 407:	// authentication required
	    throw new AuthenticationException(header);
	case 555: 	// Transmitter expired...
	    request.setError(111,
			     "Transmitter Expired");
	    return false;
	default:
	    request.setError(ERROR_NETWORK, 
			     "Bad HTTP reply: "+code);
	    return false;
	}

	// The request was accepted; read the reply token.
	status = input.read();
	// The token byte decides how the rest of the reply is read. False means no further progress is
	// expected, while true covers successes, NO_SUCH_CHANNEL after its error is set, and the two
	// cases that resubmit the same request.
	switch (status) {
	case -1:
	    request.setError(ERROR_NETWORK, 
			     "EOF in ADP reply");
	    return false;
	case 1:		// protocol error reported by the transmitter
	    short errorCode = input.readShort();
	    throw new ProtocolException(errorCode);
	case UPDATES_FOLLOW:
	    if (!processCommands((BringoverRequest) request))
		return false;
	    break;
	case NO_SUCH_CHANNEL:
	    request.setError(ERROR_NO_SUCH_CHANNEL, 
			     request.channel.getDirectory());
	    break;
	case NO_UPDATES_NEEDED:
	    ((BringoverRequest) request).handleNoUpdates();
	    request.setStatus(DONE);
	    break;
	// Clearing tryOptimized makes the next buildRequest send the full index instead of a single
	// checksum, and addRequest resubmits the same request.
	case INDEX_REQUIRED:
	    ((BringoverRequest) request).tryOptimized = false;
	    channelManager.addRequest(request);
	    break;
	case TRY_AGAIN_LATER:
	    request.setError(ERROR_TRANSMITTER_BUSY, 
			     "Transmitter busy");
	    return false;
	case UNSUBSCRIBE_OK:
	    request.setStatus(DONE);
	    break;
	// The new host and port are recorded on the channel before the request is resubmitted through
	// addRequest.
	case REDIRECT_TO:
	    String host = input.readUTF();
	    short port = input.readShort();
	    request.getChannel().recordRedirect(host, port);
	    channelManager.addRequest(request);
	    break;
	case FILES_FOLLOW:
	    if (!processFiles((BringoverRequest) request))
		return false;
	    break;
	default:
	    request.setError(ERROR_PROTOCOL, 
			     "Unexpected reply (" + status + ") " +
			     "from transmitter");
	    return false;
	}
	return true;
    }
    
    /**
     * Formats a request for the transmitter based on the protocol rules.
     * This method will be called by sendRequest, and assumes that the
     * sendRequest method has opened a connection to the correct transmitter.
     *
     * @param request	The request
     */
    protected void buildRequest(FastOutputStream out, 
				ChannelManager channelManager,
				ChannelRequest request)
	throws IOException
    {
	// Intro token
	out.writeInt(MAGIC_NUMBER);
	// readRequests starts reading at the tuner id and then reads the same fields in this order:
	// the short below, OS name, architecture and version, timezone offset, local host and port.
	out.writeShort(getVersion());
	out.writeLong(channelManager.tunerID);
	// readRequests reads this short back as tunerVersion.
	out.writeShort(1);

	out.writeUTF(System.getProperty("os.name"));
	out.writeUTF(System.getProperty("os.arch"));
	out.writeUTF(System.getProperty("os.version"));
	out.writeShort(timezoneOffset);

	// Local host and port
	out.writeUTF(channelManager.host);
	out.writeInt(channelManager.port);

	// Transmission encoding version
	out.writeShort(1);

	// Called after the fixed header, including the short just written that readRequests takes as
	// the number of requests (so its loop runs once here), and before any type-specific field is
	// written.
	request.prepareRequest();
	    
	switch (request.getType()) {
	case BRINGOVER_REQUEST:
	    // An optimized update sends only the root checksum; if the index fails validation, the
	    // request falls back to the full tree. The type byte records which form follows, so
	    // readRequests knows whether to read two longs or a whole index.
	    boolean optimized = ((BringoverRequest) request).tryOptimized;
	    if (optimized) {
		request.index.validate();
		if (!request.index.valid()) {
		    optimized = false;
		}	
	    }
	    out.write(optimized
		? REQUEST_OPT_UPDATE
		: REQUEST_UPDATE);

	    out.writeUTF(request.channel.getExternalName());
	    // An empty string fills the key field that readRequests reads right after the channel
	    // name.
	    out.writeUTF("");

	    // Logging and profile blocks are length-prefixed; a null array is sent as length 0 with no
	    // bytes, and readRequests then leaves the field unset.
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

	    if (optimized) {
		request.index.writeChecksum(out);
	    } else {
		writeIndex(request.index, out);
	    }
	    break;

	case UNSUBSCRIBE_REQUEST:
	    out.write(REQUEST_UNSUBSCRIBE);
	    // Unsubscribe names the channel by its directory rather than its external name, and sends
	    // no profile data or index.
	    out.writeUTF(request.channel.getDirectory());

	    if (request.loggingData != null) {
		
		out.writeInt(request.loggingData.length);
		out.write(request.loggingData);
	    } else {
		out.writeInt(0);
	    }

	    break;

	case GETFILES_REQUEST:
	    out.write(REQUEST_GETFILES);
	    out.writeUTF(request.getChannel().getExternalName());
	    // Each entry is 36 bytes: the new and original checksums as two longs each, then the int
	    // offset, in the order readRequests passes them to GetFilesHandler.addFile.
	    Vector dcmds = ((BringoverRequest) request).dcmds;
	    out.writeInt(dcmds.size());
	    for (int i = 0, count = dcmds.size(); i < count; ++i) {
		FileCommand fcmd = (FileCommand) dcmds.elementAt(i);
		out.writeLong(fcmd.checksum.getChecksum1());
		out.writeLong(fcmd.checksum.getChecksum2());
		out.writeLong(fcmd.origChecksum.getChecksum1());
		out.writeLong(fcmd.origChecksum.getChecksum2());
		out.writeInt(fcmd.offset);
	    }
	    break;

	default:
	    // Any other request type aborts with a RuntimeException; the body has only been buffered
	    // in memory, so nothing has been sent yet.
	    throw new RuntimeException("Unexpected request: " + request);
	}
	out.flush();
    }

    
    /**
     * Parses a list of commands sent from the transmitter
     */
    private boolean processCommands(BringoverRequest request) {
	// Reads the header that replyUpdatesFollow writes, in the same order: total size, command
	// count, then a flag byte that is nonzero when file data is appended after all the commands.
	int updateSize   = input.readInt();
	int commandCount = input.readInt();
	boolean dataWithIndex = input.read() != 0;
	boolean completed;
	String channelDir = request.getChannel().getDirectory();
	
	int dirLen = channelDir.length();

	request.setStatus(RECEIVING);
	request.handleBeginUpdates(updateSize, dataWithIndex);

	try {
	    // Each command goes to the request's handler; as soon as one returns false, reading stops
	    // and the method returns false.
	    while (--commandCount >= 0) {
		FileCommand cmd;
		int kind = input.read();
		int dataKind = NO_DATA;
		
		switch (kind) {
		case -1:
		    request.setError(ERROR_NETWORK,
				     "Unexpected EOF");
		    return false;

		case CREATE_FILE:
		case UPDATE_FILE:
		    cmd = new FileCommand();
		    cmd.path = input.readUTF();
		    long checksum1 = input.readLong();
		    long checksum2 = input.readLong();
		    cmd.checksum = new Checksum(checksum1, checksum2);
		    cmd.length = input.readInt();
		    completed = (kind == CREATE_FILE)
			? request.handleCreateFile(cmd)
			: request.handleUpdateFile(cmd);
		    
		    // The data-kind byte is read only when the handler accepted the command; any nonzero
		    // kind means the file bytes follow inline, and transferImmediate consumes them before
		    // the next command.
		    if (completed) {

			dataKind = input.read();
			cmd.notInIndex = (dataKind == DATA_NO_INDEX);

			if (dataKind != NO_DATA) {
			    request.transferImmediate(cmd, input);
			}
		    }
		    break;

		case DELETE_PATH:
		    cmd = new FileCommand();
		    cmd.path = input.readUTF();
		    completed = request.handleDeletePath(cmd);
		    break;
		default:
		    request.setError(ERROR_PROTOCOL,
				     "illegal command: " + kind);
		    return false;
		}
		// Only the create, update and delete cases reach this point, and each has set completed.
		if (!completed)
		    return false;
	    }	
		
	    // With the flag set, file contents follow the whole command list and are read once, after
	    // the loop.
	    if (dataWithIndex)
		request.handleFileData(input);

	    return request.handleEndUpdates();
	} catch (IOException ioe) {
	    // I/O failures become a file-I/O error and any other exception an internal error; both
	    // return false so the caller stops expecting progress.
	    request.setError(ERROR_FILE_IO, ioe.toString());
	    ioe.printStackTrace();
	    return false;
	} catch (Exception e) {
	    e.printStackTrace();
	    request.setError(ERROR_INTERNAL, e.toString());
	    return false;
	}
    }
 
    /**
     * Reads a FILES_FOLLOW body: a file count, then for each file a new and an original checksum,
     * its byte size, and whatever processFile consumes. A false from processFiles, processFile or
     * finishFiles stops reading and is returned; a count of 0 goes straight to finishFiles.
     */
    public boolean processFiles(BringoverRequest request) 
    {
	int size = input.readInt();
	if (!request.processFiles(size))
	    return false;
	for (int i = 0; i < size; i++) {
	    Checksum digest = new Checksum(input);
	    Checksum origDigest = new Checksum(input);
	    int fileSize = input.readInt();
	    if (!request.processFile(input, digest, origDigest, fileSize))
		return false;
	}
	return request.finishFiles();
    }
    
    /**
     * Dumps connections
     */
    public void cleanup() {
	// The field is cleared only after a successful close; a failing close is ignored and leaves
	// the socket set.
	if (socket != null) {
	    try {
		socket.close();
		socket = null;
	    }
	    catch (IOException exc) {
	    }
	}
    }
    
    /**
     * Parses the requests. Returns the chain of handlers that were read,
     * or null if an unknown request was found.
     */
    public Handler readRequests(RequestHandler handler) 
	throws IOException
    {
	// Builds a singly linked chain through next in arrival order, keeping the tail in lastRequest
	// so each append is constant time; an unknown type abandons the whole chain and returns null.
	Server server = handler.getServer();
	Handler handlers = null;
	Request lastRequest = null;

	// An existing input stream is kept and handed to the handler; otherwise the handler's stream
	// is adopted. Output always comes from the handler, so the reply methods write to that
	// handler's connection.
	if (input == null) {
	    input = handler.getInput();
	} else {
	    handler.setInput(input);
	}
	output = handler.getOutput();

	long tunerID = input.readLong();
	handler.setTunerId(tunerID);

	int tunerVersion = input.readShort();

	String osname    = input.readUTF();
	String osarch    = input.readUTF();
	String osversion = input.readUTF();
	short  minutesGMT= input.readShort();

	String clientHost = input.readUTF();
	int clientPort    = input.readInt();

	// Number of request bodies that follow; buildRequest sends 1 here.
	int requests = input.readShort();
	Handler newHandler;

	while (--requests >= 0) {

	    newHandler = null;

	    int requestType = input.read();
	    switch (requestType) {
	    case REQUEST_UPDATE:
	    case REQUEST_OPT_UPDATE:
		Handler uh = server.makeUpdateHandler();
		newHandler = uh;
		uh.channelDir = input.readUTF();
		uh.setChannel(server.getChannel(uh.channelDir));
		String key = input.readUTF();
		int loggingSize = input.readInt();
		// A length of zero or less leaves the field unset; otherwise readBlock must deliver
		// exactly that many bytes, or the read fails with IOException.
		if (loggingSize > 0) {
		    uh.loggingData = readBlock(input, loggingSize);
		    if (uh.loggingData == null || input.getError())
			throw new IOException("Failed to read logging data");
		}
		int profileSize = input.readInt();
		if (profileSize > 0) {
		    uh.profileData = readBlock(input, profileSize);
		    if (uh.profileData == null || input.getError())
			throw new IOException("Failed to read profile data");
		}
		// An optimized update carries only the root checksum, stored on the UpdateHandler, while a
		// plain update carries the full tree read by readIndex.
		if (requestType == REQUEST_OPT_UPDATE) {
		    long checksum1 = input.readLong();
		    long checksum2 = input.readLong();
		    ((UpdateHandler)uh).checksum 
			= new Checksum(checksum1, checksum2);
		}
		else {
		    uh.index  = readIndex(input);
		}
		break;

	    case REQUEST_UNSUBSCRIBE:
		Handler uns = server.makeUnsubscribeHandler();
		newHandler = uns;
		uns.channelDir = input.readUTF();
		uns.setChannel(server.getChannel(uns.channelDir));
		int loggingSize2 = input.readInt();
		if (loggingSize2 > 0) {
		    uns.loggingData = readBlock(input, loggingSize2);
		    if (uns.loggingData == null) {
			throw new IOException("Failed to read logging data");
		    }
		}
		break;
		
	    case REQUEST_GETFILES:
		Handler gfh = server.makeGetFilesHandler();
		newHandler = gfh;
		gfh.channelDir = input.readUTF();
		gfh.setChannel(server.getChannel(gfh.channelDir));
		int count = input.readInt();
		// Each entry reads the 36 bytes buildRequest writes per file; Java evaluates constructor
		// arguments left to right, so the first long read becomes checksum1.
		while (--count >= 0) {
		    Checksum checksum = 
			new Checksum(input.readLong(), input.readLong());

		    Checksum origChecksum = 
			new Checksum(input.readLong(), input.readLong());

		    int offset = input.readInt();
		    ((GetFilesHandler) gfh).addFile(checksum, origChecksum, offset);
		}
		break;

	    default:
		// The length of an unknown request's body cannot be known, so parsing stops there and null
		// is returned.
		server.error(handler.startLog()
			     .append("Unknown request: " + requestType));
		return null;
	    }

	    // Every handler in the chain gets the same client metadata, read once from the header,
	    // before initialize is called with the request handler.
	    newHandler.osname     = osname;
	    newHandler.osarch     = osarch;
	    newHandler.osversion  = osversion;
	    newHandler.minutesGMT = minutesGMT;
	    newHandler.initialize(handler);

	    if (handlers == null)   handlers = newHandler;
	    else	            lastRequest.next = newHandler;
	    lastRequest = newHandler;
	}
	return handlers;
    }

    // The server communication methods...

    /**
     * Generates a reply indicating that the updates follow in the
     * following file commands.
     */
    public void replyUpdatesFollow(int updateCount, 
				   int updateSize, 
				   boolean inlineData) 
    {
	// Writes the header that processCommands reads: the size comes before the count, even though
	// the parameters list count first.
	output.write(UPDATES_FOLLOW);
	output.writeInt(updateSize);
	output.writeInt(updateCount);
	output.write(inlineData ? DATA_IN_INDEX:NO_DATA);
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

    /**
     * Busy and user-limit replies both send TRY_AGAIN_LATER, which handleReply reports as a busy
     * transmitter.
     */
    public void replyTransmitterBusy(int retryIn) {
	output.write(TRY_AGAIN_LATER);
    }

    public void replyUserLimitExceeded() {
	output.write(TRY_AGAIN_LATER);
    }

    public void replyUnsubscribeOK() {
	output.write(UNSUBSCRIBE_OK);
    }

    /**
     * Indicates whether a create/update command is followed by its
     * data inside the index file.
     */
    public boolean dataWithCommands() {
	return false;
    }
    
    /**
     * Maps a ByteData disposition of 1 to DATA_IN_INDEX and 2 to DATA_NO_INDEX; a null index, a
     * non-ByteData payload or any other disposition gives NO_DATA, so no bytes follow the command.
     */
    private int getDataKind(Index index) {
	if (index != null && index.data instanceof ByteData) {
	    ByteData data = (ByteData) index.data;
	    switch (data.disposition) {
	    case 1: return DATA_IN_INDEX;
	    case 2: return DATA_NO_INDEX;
	    }
	}
	return NO_DATA;
    }
    
    /**
     * Generates a reply telling the tuner to create a file in its local
     * database. Nothing is sent for directories.
     */
    public void replyCreate(Handler handler,
			    FileCommand command) 
	throws IOException
    {
	// Fields are written in the order processCommands reads them: kind, path, checksum, length,
	// data kind, and then, for a nonzero kind, the length and bytes written by sendFile.
	Index   index    = command.index;
	
	// Directories are not sent.
	if (index.isDirectory) {
	    return;
	}

	int dataKind = getDataKind(index);

	output.write(CREATE_FILE);
	output.writeUTF(command.path);
	index.writeChecksum(output);
	output.writeInt(command.length);
	output.write(dataKind);
	if (dataKind != NO_DATA)
	    sendFile(handler, command);
    }

    /**
     * Generates a reply telling the tuner to update a file in its 
     * local database. Nothing is sent for directories.
     */    
    public void replyUpdate(Handler handler, FileCommand command)
	throws IOException
    {
	// The data kind is computed before the directory check here, but a directory still returns
	// before anything is written.
	Index   index = command.index;
	int dataKind = getDataKind(index);

	if (index.isDirectory())
	    return;

	output.write(UPDATE_FILE);
	output.writeUTF(command.path);
	index.writeChecksum(output);
	output.writeInt(command.length);
	output.write(dataKind);
	if (dataKind != NO_DATA)
	    sendFile(handler, command);
    }

    /**
     * Generates a reply telling the tuner to delete a path from its local
     * database.
     */
    public void replyDelete(Handler handler, FileCommand command) {
	// The path sent is taken from the index rather than from command.path.
	Index index = command.index;
	output.write(DELETE_PATH);
	output.writeUTF(index.path);
    }
    
    public void replyRedirect(String host, int port) {
	output.write(REDIRECT_TO);
	output.writeUTF(host);
	output.writeShort(port);
    }


    /**
     * Only the count is written here; the per-file records are written separately, for example by
     * replyFileWithChecksum.
     */
    public void replyFilesFollow(int fileCount)
    {
	output.write(FILES_FOLLOW);
	output.writeInt(fileCount);
    }


    /**
     * Chunk size for readBlock's first allocation and for sendFile's copy buffer.
     */
    private final int BUF_SIZE = 4096;
    /**
     * Copy buffer for sendFile, allocated on first use and reused by later calls on this instance.
     */
    private byte[] data;

    /**
     * Reads a block of the given size, growing the buffer only as the
     * bytes arrive. Returns null if the stream ends early.
     */
    private byte[] readBlock(FastInputStream in, int size) throws IOException {
	// Starting at no more than 4096 bytes and doubling keeps memory close to what has actually
	// arrived; once the buffer passes half the requested size, it jumps straight to that size. For
	// size 10000 the buffer grows 4096, 8192, 10000.
	byte[] buf = new byte[Math.min(size, BUF_SIZE)];
	int n = 0;
	while (n < size) {
	    if (n == buf.length) {
		int newLen = (buf.length > size / 2) ? size : buf.length * 2;
		byte[] grown = new byte[newLen];
		System.arraycopy(buf, 0, grown, 0, n);
		buf = grown;
	    }
	    int len = in.read(buf, n, buf.length - n);
	    // A read of zero or -1 before size bytes have arrived means the stream ended early, so
	    // null is returned and readRequests raises IOException.
	    if (len <= 0) {
		return null;
	    }
	    n += len;
	}
	return buf;
    }

    /**
     * The length sent is available() minus the offset, so this depends on getData returning a
     * stream whose available() reports its full remaining size. The offset bytes are skipped, and
     * the rest is copied in 4096-byte chunks with a flush and a progress callback after each.
     */
    public void sendFile(Handler handler, FileCommand command)
	throws IOException 
    {
	InputStream in;

	in = handler.getData(command);

	try {
	    if (this.data == null) {
		this.data = new byte[BUF_SIZE];
	    }

	    RequestHandler requestHandler = handler.handler;
	    Server	server = requestHandler.server;

	    // The file data length is sent as an int.
	    command.length = in.available() - command.offset;
	    output.writeInt(command.length);
	    int remaining = command.length;
	    if (command.offset > 0) {
		in.skip(command.offset);
	    }
	    while (remaining > 0) {
		int len;
		len = in.read(this.data, 0, BUF_SIZE);
		// The copy stops early if the stream ends before the announced length or on an output
		// error; the stream is closed in finally either way, and a write error is raised as
		// IOException after the close.
		if (len <= 0) {
		    break;
		}
		output.write(this.data, 0, len);
		output.flush();
		remaining -= len;
		server.progress(requestHandler);
		if (output.getError()) {
		    break;
		}
	    }
	} finally {
	    in.close();
	}

	if (output.getError()) {
	    throw new IOException("write error on file: " + command);
	}
    }

    public void replyFileWithChecksum(Handler handler, FileCommand cmd)
	throws IOException
    {
	// The original checksum is sent as two zero longs, and the offset follows before sendFile
	// writes the length and the data.
	cmd.checksum.writeChecksum(output);
	output.writeLong(0);
	output.writeLong(0);
	output.writeInt(cmd.offset);
	sendFile(handler, cmd);
    }

}
