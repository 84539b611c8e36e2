/*
 * Speaks version 11 of a binary channel-transfer protocol carried inside HTTP, for both the client
 * (tuner) and the server (transmitter) sides. On the client, sendRequest has buildRequest encode
 * the request into memory, wraps it in HTTP headers and streams it out; handleReply then parses
 * the HTTP status, checks the magic number and dispatches on the reply byte to processCommands or
 * processFiles, which feed a BringoverRequest. On the server, readRequests decodes the same body
 * into a Handler, and the reply methods write a reply header followed by a command stream. Both
 * sides share the inherited input, output and socket fields, and server replies also share
 * lastFile, so directory changes are only announced when the parent changes.
 */
package marimba.protocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.io.EncoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.transmitter.Diff2;
import marimba.transmitter.GetFilesHandler;
import marimba.transmitter.Handler;
import marimba.transmitter.RedirectHandler;
import marimba.transmitter.RequestHandler;
import marimba.transmitter.Server;
import marimba.transmitter.UpdateHandler;
import marimba.util.Checksum;

import sun.net.www.MessageHeader;

/**
 *  Channel transport protocol, version 11
 *
 *  <pre>
 *  Request protocol:
 *
 * 		int MARIMBA_MAGIC
 * 		short VERSION
 * 		long tunerID
 * 		String transmitterDomain
 * 		int transmitterPort
 * 		short 0
 * 			(optional attributes)
 * 		int attrCount 0
 * 		byte requestType (see below)
 * 		command specific data
 *
 *  REQUEST.UPDATE data:
 * 			UTF osName
 * 			UTF osArch
 * 			UTF osVersion
 * 			short minutesGMT
 * 			UTF channelName
 * 			int logLen, n bytes logData
 * 			int profileLen, n bytes profile
 * 			short indexVersion
 * 			n Index
 *
 *  REQUEST.OPT_UPDATE data:
 * 			UTF osName
 * 			UTF osArch
 * 			UTF osVersion
 * 			short minutesGMT
 * 			UTF channelName
 * 			int logLen, n bytes logData
 * 			int profileLen, n bytes profile
 * 			16 bytes checksum
 *
 *  REQUEST.UNSUBSCRIBE data:
 * 			UTF channelName
 * 			int logLen, n bytes logData
 *
 *  REQUEST.GETFILES data:
 * 			UTF channelName
 * 			int rawCount
 * 			n * RequestedData
 *
 *  REQUEST.REDIRECT data:
 * 			UTF osName
 * 			UTF osArch
 * 			UTF osVersion
 * 			short minutesGMT
 * 			UTF channelName
 * 			int profileLen, n bytes profile
 * 			short redirectLength
 * 			n * RedirectData
 *
 *
 *  Reply protocol:
 *
 * 		int MARIMBA_MAGIC
 * 		short VERSION
 * 		attributes
 * 		byte response (see below)
 * 		response data
 *
 *  Malformed requests are reported as:
 *
 * 		byte 1
 * 		short protocolVersion
 *
 *  RESPONSE.UPDATES_FOLLOW:
 *
 * 		int totalBytes
 * 		int numCommands
 *
 * 		:zeroOrMoreTimes {
 * 			byte command:
 * 				1 create file
 * 				2 create directory
 * 				3 update file
 * 				4 delete file/dir
 * 				5 set current dir
 *
 * 			UTF name (directory name for command 5)
 *
 * 			if (command == 1 || command == 3) {
 * 				long, long md5Checksum
 * 				int size
 * 				byte dataInfo:
 * 					0=no data following
 * 					1=data here w/ index
 * 					2=data here no index
 * 				if (dataInfo != 0)
 * 					int length, n bytes data
 * 			}
 * 		}
 *
 *  </pre>
 */
class Protocol_11 extends Protocol {

	/**
	 * Request type codes, sent as the single byte that follows the attributes; buildRequest writes
	 * them and readRequests switches on them.
	 */
	protected final static int REQUEST_UPDATE = 1;
	protected final static int REQUEST_OPT_UPDATE = 2;
	protected final static int REQUEST_UNSUBSCRIBE = 3;
	protected final static int REQUEST_GETFILES = 4;
	protected final static int REQUEST_REDIRECT = 5;

	/**
	 * Reply codes that follow the reply header; code 1 is taken for a malformed-request report, so
	 * these start at 2.
	 */
	protected final static int UPDATES_FOLLOW = 2;
	protected final static int NO_UPDATES_NEEDED = 3;
	protected final static int NO_SUCH_CHANNEL = 4;
	protected final static int INDEX_REQUIRED = 5;
	protected final static int TRY_AGAIN_LATER = 6;
	protected final static int REDIRECT_TO = 7;
	protected final static int UNSUBSCRIBE_OK = 8;
	protected final static int FILES_FOLLOW = 9;
	protected final static int ERROR_OCCURRED = 10;

	// Maximum version of GETFILES that this protocol (client) can support.
	protected static int GETFILES_VERSION = 2;

	/**
	 * Command bytes in an UPDATES_FOLLOW stream; SET_DIRECTORY only changes the prefix that
	 * processCommands applies to later names.
	 */
	protected final static int CREATE_FILE = 1;
	protected final static int CREATE_DIRECTORY = 2;
	protected final static int UPDATE_FILE = 3;
	protected final static int DELETE_PATH = 4;
	protected final static int SET_DIRECTORY = 5;

	/**
	 * Kinds of per-file entry in a GETFILES request: a whole file from an offset, or a diff
	 * between two checksums.
	 */
	protected final static int COMPLETE_FILE_REQUEST = 1;
	protected final static int FILE_DIFF_REQUEST = 2;

	/**
	 * Kinds of per-file entry in a FILES_FOLLOW reply, mirroring the two GETFILES request kinds.
	 */
	protected final static int COMPLETE_FILE_CMD = 1;
	protected final static int FILE_DIFF_CMD = 2;

	/**
	 * The dataInfo byte after a create or update command; any non-zero value means file bytes
	 * follow inline.
	 */
	protected final static int NO_DATA = 0;
	protected final static int DATA_IN_INDEX = 1;
	protected final static int DATA_NO_INDEX = 2;

	public int getVersion() { return 11; }

	/**
	 * Minutes between local time and GMT, taken once when the class loads and sent as the short
	 * minutesGMT field.
	 */
	static int timezoneOffset = (new Date()).getTimezoneOffset();
	static String OS_NAME = System.getProperty("os.name");
	static String OS_ARCH = System.getProperty("os.arch");
	static String OS_VERSION = System.getProperty("os.version");

	/**
	 * Server-side only: the last Index for which setDirectory emitted a SET_DIRECTORY, compared by
	 * parent reference to decide whether a new one is needed.
	 */
	Index lastFile;

	/**
	 * Skips the index version short, builds the tree under a root named "" through read0, then
	 * validates it before returning.
	 */
	public Index readIndex(FastInputStream in) {
		Index i = new Index("");
		in.readShort(); // index version
		read0(i, in);
		if(i != null) i.validate();
		return i;
	}
	
	/**
	 * Each node starts with a short: negative means a file followed by two longs of MD5, otherwise
	 * a directory with that many children, each a UTF name and a recursively read node. Example: a
	 * root holding a single file "a" reads short 1, UTF "a", short -1, long, long.
	 */
	private void read0(Index i, FastInputStream in) {
		int nchildren = in.readShort();
		i.isDirectory = nchildren >= 0;
		if(i.isDirectory) {
			if(nchildren > 0) {
				Index child;
				i.expectCount(nchildren);
				for(int n = nchildren; --n >= 0; ) {
					child = new Index();
					child.name = in.readUTF();
					read0(child, in);
					i.addChild(child);
				}
			}
		} else i.setChecksum(in.readLong(), in.readLong()); // MD5
	}

	public void writeIndex(Index i, FastOutputStream out) {
		out.writeShort(0); // index version
		write0(i, out);
	}

	/**
	 * Mirrors read0. Children flagged excludeChecksum are first subtracted from the count so the
	 * short written matches the entries that follow; with 3 children and 1 excluded, it writes 2
	 * and then only the two kept children.
	 */
	private void write0(Index index, FastOutputStream out) {
		if(index.isDirectory) {
			Index[] children = index.children;
			int nchildren = index.nchildren;
			// Children marked excludeChecksum are left out of the written index.
			for(int n=nchildren;--n>=0;) if (children[n].excludeChecksum) nchildren--;
			out.writeShort(nchildren);
			int count = index.nchildren;
			for(int n = 0; n < count; n++) {
				Index child = children[n];
				if(!child.excludeChecksum) {
					out.writeUTF(child.name);
					write0(child, out);
				}
			}
		} else {
			out.writeShort(-1);
			index.writeChecksum(out); // MD5 checksum
		}
	}

	/**
	 * Both branches write int 0, which readAttributes on the other side takes as "no attributes".
	 */
	void writeAttributes(Object attrs, FastOutputStream out) {
		// no attributes yet
		if(attrs == null) {
			out.writeInt(0);
			return;
		}

		out.writeInt(0);
	}

	/**
	 * A leading int of 0 ends the attributes; otherwise one unsigned byte gives the count, and
	 * each attribute is a UTF key, an int length and that many bytes.
	 */
	void readAttributes(Request r, FastInputStream in) throws IOException {
		int version = in.readInt();
		if(version == 0) {
			return;
		}

		int na = in.read() & 0xff;
		for(; --na >= 0;) {
			String key = in.readUTF();
			int len = in.readInt();
			byte[] value = Protocol_10.readBlock(in, len, "Failed to read attributes");
			r.addAttribute(key, value);
		}
	}

	/**
	 * The body is built fully in memory first so Content-length is known before the headers go
	 * out; returns false without sending anything when the manager cannot open a socket.
	 */
	public boolean sendRequest(ChannelManager manager, ChannelRequest request) throws IOException {
		request.setStatus(CONNECTING);
		if(!manager.openSocketFor(this, request)) return false;

		// send request
		FastOutputStream fos = new FastOutputStream(512);
		buildRequest(fos, manager, request);

		int length = fos.size();
		byte[] encoded = fos.getByteArray();
		// Through a proxy the body is encoded, and the length is taken from the encoded array
		// because encoding can change the size.
		if(manager.usingProxy()) {
			encoded = EncoderStream.encode(encoded, length);
			length = encoded.length;
		}

		request.setStatus(SENDING);

		output.print("User-Agent: Tuner/" + PROTOCOL_VERSION + "\r\n");
		output.print("Pragma: no-cache\r\n");

		output.print("Content-length: " + length + "\r\n");

		output.print("Content-type: application/marimba\r\n");

		if(manager.usingProxy() && ChannelManager.proxyPassword.length() > 0) {
			output.print("Proxy-authorization: Basic " + ChannelManager.proxyPassword + "\r\n");
		}

		output.print("Request-type: ");

		// GETFILES advertises GETFILES_VERSION, while every other request type advertises
		// PROTOCOL_VERSION.
		switch(request.getType()) {
		case BRINGOVER_REQUEST:
			output.print("update/"); output.print(PROTOCOL_VERSION);
			break;

		case UNSUBSCRIBE_REQUEST:
			output.print("unsubscribe/"); output.print(PROTOCOL_VERSION);
			break;

		case GETFILES_REQUEST:
			output.print("getfiles/"); output.print(GETFILES_VERSION);
			break;

		default:
			output.print("unknown/"); output.print(PROTOCOL_VERSION);
			break;
		}
		// The empty line ends the HTTP headers; the binary body follows at once.
		output.print("\r\n\r\n");

		// send request body, in 4K chunks (so we can monitor)
		request.initializeProgress(length);
		// Writes and flushes at most 4096 bytes at a time and reports each piece to the request; a
		// 10000-byte body goes out as 4096, 4096 and 1808.
		for(int i = 0; i < length;) {
			int len = Math.min(length - i, 4096);
			output.write(encoded, i, len);
			output.flush();
			i += len;
			request.addProgress(len);
		}
		return true;
	}

	/**
	 * Returns true only for HTTP 200 with a reply that was handled or turned into a request error;
	 * every other path records an error and returns false, except for authentication failures and
	 * malformed replies, which throw.
	 */
	public boolean handleReply(ChannelManager manager, ChannelRequest request) throws IOException {
		// read ADP response
		request.setStatus(WAITING);

		int httpStatus, adpStatus = -1;
		String statusLine = input.readLine();
		String description;
		try {
			if (statusLine == null) {
				request.setError(ERROR_NETWORK, "EOF in HTTP response");
				return false;
			}
			// The first token (the HTTP version) is skipped, the second is parsed as the status
			// code, and the rest of the line becomes the description; a missing token lands in the
			// catch below as a protocol error.
			StringTokenizer st = new StringTokenizer(statusLine, " ");
			st.nextToken();
			httpStatus = Integer.parseInt(st.nextToken());
			description = st.hasMoreTokens() ? st.nextToken("") : "";
		} catch(NoSuchElementException ex) {
			request.setError(ERROR_PROTOCOL, getVersion() + " not supported");
			return false;
		}

		try {
			// skip the HTTP header
			new MessageHeader(input);
		} catch(IOException ex) {
			request.setError(ERROR_NETWORK, "EOF in HTTP header");
			return false;
		}

		switch(httpStatus) {
		case 200:
			// connection OK
			int response = input.read() & 0xff;
			if(response == 0xca) { // first byte of the magic number
				input.backup(1);
				if(input.readInt() != MAGIC_NUMBER) {
					throw new ProtocolException("bad magic number");
				}

				// read protocol version code
				input.readShort();

				// read attributes
				readAttributes(request, input);

				// read command
				response = input.read();
				switch(response) {
				case -1:
					request.setError(ERROR_NETWORK, "EOF in ADP reply");
					return false;

				// A malformed-request report can also come after a full reply header; the short
				// that follows is passed to the exception.
				case 1:
					// malformed request
					throw new ProtocolException(input.readShort());

				case ERROR_OCCURRED:
					int n = input.readInt();
					String s = input.readUTF();
					request.setError(ERROR_TRANSMITTER_ERROR, s + " (" + n + ")");
					break;

				// The short is the minutes value from replyTransmitterBusy; zero is reserved by
				// replyUserLimitExceeded to mean the user limit was hit.
				case TRY_AGAIN_LATER:
					n = input.readShort();
					if(n == 0) {
						request.setError(113, "Transmitter User Limit Exceeded");
					} else {
						request.setError(ERROR_TRANSMITTER_BUSY, "Transmitter busy");
					}
					return false;

				case UPDATES_FOLLOW:
					if(!processCommands((BringoverRequest)request)) {
						return false;
					}
					break;

				case NO_UPDATES_NEEDED:
					BringoverRequest br = (BringoverRequest)request;
					br.handleNoUpdates();
					request.setStatus(DONE);
					break;

				case NO_SUCH_CHANNEL:
					request.setError(ERROR_NO_SUCH_CHANNEL, request.channel.getDirectory());
					break;

				// The server could not use the checksum-only request; clearing tryOptimized makes
				// buildRequest send the full index when the request is queued again.
				case INDEX_REQUIRED:
					br = (BringoverRequest)request;
					br.tryOptimized = false;
					manager.addRequest(request);
					break;

				case FILES_FOLLOW:
					if(!processFiles((BringoverRequest)request)) {
						return false;
					}
					break;

				// Reads the two shorts written by replyRedirect and ignores them, then records the
				// target domain and port on the channel and re-queues the request.
				case REDIRECT_TO:
					// index
					input.readShort();

					// type
					input.readShort();
					String originalDomain = input.readUTF();
					int originalPort = input.readInt();
					request.getChannel().recordRedirect(originalDomain, originalPort);
					manager.addRequest(request);
					break;

				case UNSUBSCRIBE_OK:
					request.setStatus(DONE);
					break;

				default:
					request.setError(ERROR_PROTOCOL, "Unexpected reply (" + response + ") from transmitter");
					return false;
				}
				return true;
			} else if(response == 0x01) {
				// malformed request
				// read protocol version code
				throw new ProtocolException(input.readShort());
			} else {
				request.setError(ERROR_INTERNAL, "Internal protocol error");
				return false;
			}

		// Authentication failures skip the usual setError path and reach the caller as an
		// exception.
		case 407:
		case 401:
			// authenticate error -- throw immediately -- no error handlers
			throw new AuthenticationException(description);

		case 555:
			// transmitter expired -- no valid license
			request.setError(111, "Transmitter Expired");
			return false;

		default:
			request.setError(ERROR_NETWORK, "Bad HTTP reply: " + httpStatus);
		}

		return false;
	}

	/**
	 * Writes the request header in the order readRequests reads it back after the magic and
	 * version: tuner ID, domain, port, a short 0, the attributes, then the request type byte and
	 * its data.
	 */
	protected void buildRequest(FastOutputStream out, ChannelManager manager, ChannelRequest request) throws IOException {
		// write transmitter magic number
		out.writeInt(MAGIC_NUMBER);

		// write protocol version code
		out.writeShort(getVersion());

		// write client machine ID / IP address
		out.writeLong(manager.tunerID);

		// write transmitter domain
		out.writeUTF(manager.host);

		// write transmitter port
		out.writeInt(manager.port);

		// write protocol specific attributes (version 0 here)
		out.writeShort(0);

		writeAttributes(null, out);

		// Called before the switch, which then reads request.index, loggingData and profileData.
		request.prepareRequest();

		// write request key, os info
		switch(request.getType()) {
		case BRINGOVER_REQUEST:
			BringoverRequest br = (BringoverRequest)request;
			// An optimized update sends only the root checksum; if the index still isn't valid
			// after validate(), a full update is sent instead.
			boolean optimized = br.tryOptimized;
			if(optimized) {
				request.index.validate();
				if(!request.index.valid()) {
					optimized = false;
				}
			}
			out.write(optimized ? REQUEST_OPT_UPDATE : REQUEST_UPDATE);
			out.writeUTF(OS_NAME);
			out.writeUTF(OS_ARCH);
			out.writeUTF(OS_VERSION);
			out.writeShort(timezoneOffset);
			out.writeUTF(request.channel.getExternalName());
			// Log Data
			if (request.loggingData != null) {
				out.writeInt(request.loggingData.length);
				out.write(request.loggingData);
			} else out.writeInt(0);
			// Profile Data
			if (request.profileData != null) {
				out.writeInt(request.profileData.length);
				out.write(request.profileData);
			} else out.writeInt(0);

			if(optimized) {
				request.index.writeChecksum(out);
			} else {
				writeIndex(request.index, out);
			}
			break;

		case UNSUBSCRIBE_REQUEST:
			out.write(REQUEST_UNSUBSCRIBE);
			out.writeUTF(request.channel.getExternalName());
			// Log Data
			if (request.loggingData != null) {
				out.writeInt(request.loggingData.length);
				out.write(request.loggingData);
			} else out.writeInt(0);
			break;

		case GETFILES_REQUEST:
			out.write(REQUEST_GETFILES);
			out.writeUTF(request.getChannel().getExternalName());
			// Each pending FileCommand becomes one entry: an update starting at offset 0 whose
			// original checksum is valid asks for a diff (two checksums); any other command asks
			// for the whole file from cmd.offset. Example: offset 0 with a valid original gives
			// kind 2, and offset 500 gives kind 1 followed by 500.
			Vector cmds = ((BringoverRequest)request).dcmds;
			out.writeInt(cmds.size());
			int n, count = cmds.size();
			for(n = 0; n < count; n++) {
				FileCommand cmd = (FileCommand)cmds.elementAt(n);
				if (cmd.type == UPDATE_FILE && cmd.offset == 0 && cmd.origChecksum.valid()) {
					out.write(FILE_DIFF_REQUEST);
					cmd.checksum.writeChecksum(out);
					cmd.origChecksum.writeChecksum(out);
				} else {
					out.write(COMPLETE_FILE_REQUEST);
					cmd.checksum.writeChecksum(out);
					out.writeInt(cmd.offset);
				}
			}
			break;

		default:
			throw new RuntimeException("Unexpected request: " + request);
		}
		out.flush();
	}

	/**
	 * Reads the total byte count and the command count, then applies commands until that many real
	 * commands are done; any failing handler or bad input stops the loop and returns false.
	 */
	private boolean processCommands(BringoverRequest request) {
		int nbytesToRead = input.readInt();
		int n, ncommands = input.readInt();
		int d_offset = request.getChannel().getDirectory().length();
		request.setStatus(RECEIVING);
		request.handleBeginUpdates(nbytesToRead, false);
		try {
			String cd = "";
			// SET_DIRECTORY does not count as a command
			for(n = ncommands; n > 0; ) {
				boolean ok = true;
				FileCommand cmd;
				int type = input.read();
				switch(type) {
				case -1:
					// EOF
					request.setError(ERROR_NETWORK, "Unexpected EOF");
					return false;

				case SET_DIRECTORY:
					cd = input.readUTF();
					continue;

				case CREATE_FILE:
				case UPDATE_FILE:
					cmd = new FileCommand();
					cmd.path = input.readUTF();
					// Names are relative to the last SET_DIRECTORY; with cd "lib" and name "x.jar"
					// the path becomes "lib/x.jar".
					if(cd.length() > 0) {
						cmd.path = cd + "/" + cmd.path;
					}
					if(!isWithinChannel(cmd.path)) {
						request.setError(ERROR_PROTOCOL, "illegal path: " + cmd.path);
						return false;
					}
					cmd.checksum = new Checksum(input.readLong(), input.readLong());
					cmd.length = input.readInt();
					ok = (type == CREATE_FILE ? request.handleCreateFile(cmd) : 
					                            request.handleUpdateFile(cmd));
					// The dataInfo byte and any inline data are read only when the handler
					// accepted the command; otherwise the method returns false below without
					// consuming them.
					if(ok) {
						int flagImmediate = input.read();
						cmd.notInIndex = (flagImmediate == DATA_NO_INDEX);
						if (flagImmediate != NO_DATA) {
							request.transferImmediate(cmd, input);
						}
					}
					break;

				case CREATE_DIRECTORY:
					cmd = new FileCommand();
					cmd.path = input.readUTF();
					if(cd.length() > 0) {
						cmd.path = cd + "/" + cmd.path;
					}
					if(!isWithinChannel(cmd.path)) {
						request.setError(ERROR_PROTOCOL, "illegal path: " + cmd.path);
						return false;
					}
					if(!request.handleCreateDirectory(cmd)) return false;
					break;

				case DELETE_PATH:
					cmd = new FileCommand();
					cmd.path = input.readUTF();
					if(cd.length() > 0) {
						cmd.path = cd + "/" + cmd.path;
					}
					if(!isWithinChannel(cmd.path)) {
						request.setError(ERROR_PROTOCOL, "illegal path: " + cmd.path);
						return false;
					}
					ok = request.handleDeletePath(cmd);
					break;

				default:
					request.setError(ERROR_PROTOCOL, "illegal command: " + type);
					return false;
				} // end switch
				if(!ok) return false;
				n--;
			} // end for
			// After the last command, the request's own end-of-update handling decides the result.
			return request.handleEndUpdates();
		} catch(IOException ex) {
			request.setError(ERROR_FILE_IO, ex.toString());
			ex.printStackTrace();
			return false;
		} catch(Exception ex) {
			ex.printStackTrace();
			request.setError(ERROR_INTERNAL, ex.toString());
			return false;
		}
	}

	/**
	 * Tracks depth across segments split on '/' or '\', where ".." goes up one level and "." is
	 * ignored, and rejects the path once depth drops below zero. Example: "a/../../b" reaches -1
	 * at the second ".." and fails, while "./a/.." ends at 0 and passes.
	 */
	private static boolean isWithinChannel(String path) {
		int depth = 0;
		StringTokenizer st = new StringTokenizer(path, "/\\");
		while(st.hasMoreTokens()) {
			String seg = st.nextToken();
			if(seg.equals("..")) {
				if(--depth < 0) return false;
			} else if(!seg.equals(".")) {
				depth++;
			}
		}
		return true;
	}

	/**
	 * Reads the file count and a version int (replyFilesFollow sends -1) that is not used, and
	 * stops early if the request refuses the count or any file. A complete file carries a length
	 * here; a diff passes 0 and leaves the stream positioned just after its two checksums for
	 * processFile.
	 */
	public boolean processFiles(BringoverRequest request) {
		int i, n = input.readInt();
		int version = input.readInt();
		if (request.processFiles(n)) {
			for (i = 0; i < n; i++) {
				int dataKind = input.read();
				switch(dataKind) {
				case COMPLETE_FILE_CMD:
				{
					input.readShort(); // index/version
					Checksum checksum = new Checksum(input);
					int length = input.readInt();
					if (!request.processFile(input, checksum, null, length))
						return false;
				}
				break;
				case FILE_DIFF_CMD:
				{
					input.readShort(); // index/version
					Checksum checksum = new Checksum(input);
					Checksum origChecksum = new Checksum(input);
					if (!request.processFile(input, checksum, origChecksum, 0))
						return false;
				}
				break;
				default:
					request.setError(ERROR_PROTOCOL, "illegal data kind: " + dataKind);
					return false;
				}
			}
			return request.finishFiles();
		} else return false;
	}

	/**
	 * A close that throws is ignored and leaves socket non-null.
	 */
	public void cleanup() {
		if(socket != null) {
			try {
				socket.close();
				socket = null;
			} catch(IOException ex) {
			}
		}
	}

	/*
	 * Server-side request processing
	 */

	public Handler readRequests(RequestHandler hdlr) throws IOException {
		// The stream must already be past the magic number and version; reading starts at the
		// tuner ID.
		long tunerID;
		Server server = hdlr.getServer();
		// Reuses an input stream this protocol already holds and hands it to the handler,
		// otherwise takes the handler's, so both read from the same stream.
		if(input == null) {
			input = hdlr.getInput();
		} else {
			hdlr.setInput(input);
		}
		output = hdlr.getOutput();

		tunerID = input.readLong();
		hdlr.setTunerId(tunerID);

		// Get a new handler
		Handler h = null;

		// The domain and port the client addressed are read only to keep the stream aligned.
		input.readUTF();                // transmitter domain
		input.readInt();                // transmitter port

		// read version attributes length
		int attrVersion = input.readShort();

		// read version attributes
		readAttributes(null, input);

		boolean optimized = false;

		int requestType = input.read();
		switch(requestType) {
		// No break here: an optimized update runs the same code as a full update, and the only
		// difference is reading a checksum instead of an index at the end.
		case REQUEST_OPT_UPDATE:
			optimized = true;
		case REQUEST_UPDATE:
			{
				h = server.makeUpdateHandler();
				h.osname = input.readUTF();
				h.osarch = input.readUTF();
				h.osversion = input.readUTF();
				h.minutesGMT = input.readShort();
				h.channelDir = input.readUTF();
				h.setChannel(server.getChannel(h.channelDir));
				// Logging Data
				int ld = input.readInt();
				if (ld > 0) {
					h.loggingData = Protocol_10.readBlock(input, ld, "Failed to read logging data");
				}
				// Profile Data
				int pd = input.readInt();
				if (pd > 0) {
					h.profileData = Protocol_10.readBlock(input, pd, "Failed to read profile data");
				}
				
				if(optimized) {
					((UpdateHandler)h).checksum = new Checksum(input.readLong(), input.readLong());
				} else {
					h.index = readIndex(input);
				}
			}
			break;

		case REQUEST_UNSUBSCRIBE:
			h = server.makeUnsubscribeHandler();
			h.channelDir = input.readUTF();
			h.setChannel(server.getChannel(h.channelDir));
			// Logging Data
			int ld = input.readInt();
			if (ld > 0) {
				h.loggingData = Protocol_10.readBlock(input, ld, "Failed to read logging data");
			}
			break;

		case REQUEST_GETFILES:
			// Get an instance of GetFilesHandler from server.
			h = server.makeGetFilesHandler();

			// Get the requested channel directory.
			h.channelDir = input.readUTF();

			// Set channel directory on getfiles request object.
			h.setChannel(server.getChannel(h.channelDir));

			// Now get the number of requested files.
			int rawCount = input.readInt();

			// Each entry is a kind byte; a whole-file request carries its resume offset, a diff
			// request gets offset 0 and a null original checksum is never used, and an unknown
			// kind aborts with IOException.
			GetFilesHandler gfh = (GetFilesHandler)h;
			while(--rawCount >=0) {
				switch (input.read()) {
					case COMPLETE_FILE_REQUEST: gfh.addFile (new Checksum(input.readLong(), input.readLong()), Checksum.nullChecksum, input.readInt());
					break;
					case FILE_DIFF_REQUEST: gfh.addFile (new Checksum(input.readLong(), input.readLong()), new Checksum(input.readLong(), input.readLong()), 0);
					break;
					default: throw new IOException("Bad getfile command");
				}
			}
			h.initialize(hdlr);
			return h;

		// The redirect list is a short count, then a UTF domain and a short port per entry.
		case REQUEST_REDIRECT:
			h = new RedirectHandler();
			h.osname = input.readUTF();
			h.osarch = input.readUTF();
			h.osversion = input.readUTF();
			h.minutesGMT = input.readShort();
			h.channelDir = input.readUTF();
			// Profile Data
			int pd = input.readInt();
			if (pd > 0) {
				h.profileData = Protocol_10.readBlock(input, pd, "Failed to read profile data");
			}
			h.setChannel(server.getChannel(h.channelDir));
			int lenRedirect = input.readShort();
			while(--lenRedirect >= 0) {
				String domain = input.readUTF();
				int port = input.readShort();
				((RedirectHandler)h).addRedirect(domain, port);
			}
			break;

		// Unknown request types are logged and produce no handler.
		default:
			// Illegal request
			server.error(hdlr.startLog().append("Unknown request: " + requestType));
			return null;
		}
		h.initialize(hdlr);
		return h;
	}

	/**
	 * Reply layout is magic, a version short (every caller passes 0), the attributes int and the
	 * response byte; handleReply reads and ignores the version short.
	 */
	private void replyHeader(int response, Object attrs, int attrVersion) {
		output.writeInt(MAGIC_NUMBER);
		output.writeShort(attrVersion);
		writeAttributes(attrs, output);
		output.write(response);
	}

	/**
	 * Writes the disk space before the command count, the order processCommands reads them;
	 * dataWithCommands is not used here.
	 */
	public void replyUpdatesFollow(int nUpdates, int totalDiskSpace, boolean dataWithCommands) {
		replyHeader(UPDATES_FOLLOW, null, 0);
		output.writeInt(totalDiskSpace);
		output.writeInt(nUpdates);
	}

	public void replyNoUpdates() {
		replyHeader(NO_UPDATES_NEEDED, null, 0);
	}

	public void replyNoSuchChannel() {
		replyHeader(NO_SUCH_CHANNEL, null, 0);
	}

	public void replyIndexRequired() {
		replyHeader(INDEX_REQUIRED, null, 0);
	}

	/**
	 * minutes should be non-zero, because the client reads zero as the user-limit reply.
	 */
	public void replyTransmitterBusy(int minutes) {
		replyHeader(TRY_AGAIN_LATER, null, 0);
		output.writeShort(minutes);
	}

	public void replyUserLimitExceeded() {
		replyHeader(TRY_AGAIN_LATER, null, 0);
		// Short zero == User Limit Exceeded
		output.writeShort(0);
	}

	public void replyUnsubscribeOK() {
		replyHeader(UNSUBSCRIBE_OK, null, 0);
	}

	public boolean dataWithCommands() {
		return false;
	}
	
	/**
	 * Inline data exists only when index.data is ByteData with disposition 1 (data here with
	 * index) or 2 (data here without index); anything else, including a null index, means no data.
	 */
	private int getDataKind(Index index) {
		if (index == null)
			return NO_DATA;
		Object data = index.data;
		if (!(data instanceof ByteData))
			return NO_DATA;
		switch (((ByteData)data).disposition) {
		case 1: return DATA_IN_INDEX;
		case 2: return DATA_NO_INDEX;
		default: return NO_DATA;
		}
	}
	
	/**
	 * Emits SET_DIRECTORY only when this entry's parent differs from the last one announced.
	 * Example: files a/x, a/y and b/z send SET a, x, y, SET b, z.
	 */
	private void setDirectory(Index index) {
		if (lastFile == null || index.parent != lastFile.parent) {
			output.write(SET_DIRECTORY);
			output.writeUTF(index.parent.getPath());
			lastFile = index;
		}
		
	}

	/**
	 * A directory is only a name; a file also carries its checksum, cmd.length and the data kind,
	 * and when data is present sendFile appends its own length and the bytes.
	 */
	public void replyCreate(Handler h, FileCommand cmd) throws IOException {
		Index index = cmd.index;
		int dataKind = getDataKind(index);
		setDirectory(index);
		if(index.isDirectory) {
			output.write(CREATE_DIRECTORY);
			output.writeUTF(index.name);
		} else {
			output.write(CREATE_FILE);
			output.writeUTF(index.name);

			// include checksum & length
			index.writeChecksum(output);
			output.writeInt(cmd.length);
			
			output.write(dataKind);
			if (dataKind != NO_DATA) {
				sendFile(h, cmd);
			}
		}
	}

	/**
	 * Directories have nothing to update and return before setDirectory, so lastFile stays
	 * unchanged.
	 */
	public void replyUpdate(Handler h, FileCommand cmd) throws IOException {
		Index index = cmd.index;
		int dataKind = getDataKind(index);
		if(index.isDirectory()) return;

		setDirectory(index);
		output.write(UPDATE_FILE);
		output.writeUTF(index.name);
		index.writeChecksum(output);

		output.writeInt(cmd.length);
		output.write(dataKind);
		if (dataKind != NO_DATA) {
			sendFile(h, cmd);
		}
	}

	public void replyDelete(Handler h, FileCommand cmd) {
		Index index = cmd.index;
		setDirectory(index);
		output.write(DELETE_PATH);
		output.writeUTF(index.name);
	}

	/**
	 * The two shorts fill the slots that handleReply's REDIRECT_TO case reads and ignores before
	 * the domain and port.
	 */
	public void replyRedirect(String domain, int port) {
		replyHeader(REDIRECT_TO, null, 0);
		output.writeShort(-1); // index version/component
		output.writeShort(1); // create new redirect
		output.writeUTF(domain);
		output.writeInt(port);
	}
	
	/**
	 * The -1 fills the version int that processFiles reads and ignores.
	 */
	public void replyFilesFollow(int nFiles) {
		replyHeader (FILES_FOLLOW, null, 0);
		output.writeInt (nFiles); // Number of Files
		output.writeInt (-1);
	}

	private final int BUF_SIZE = 4096;
	/**
	 * Lazily allocated copy buffer, reused by later sendFile calls on this instance.
	 */
	private byte[] data;

	/**
	 * The length is in.available() minus the resume offset and is written before the bytes.
	 * Copying stops early on a short read or an output error; the input is always closed, and an
	 * output error then becomes an IOException. Example: 10000 available with offset 4000 writes
	 * 6000 bytes in 4096-byte reads.
	 */
	public void sendFile(Handler h, FileCommand cmd) throws IOException {
		InputStream in = h.getData(cmd);
		try {
			if(data == null) data = new byte[BUF_SIZE];
			RequestHandler hdlr = h.handler;
			Server server = hdlr.server;

			cmd.length = in.available() - cmd.offset;
			output.writeInt(cmd.length);
			int todo = cmd.length;
			if (cmd.offset > 0)
				in.skip(cmd.offset);
			while (todo > 0) {
				int numBytes = in.read (data, 0, BUF_SIZE);
				if (numBytes <= 0) 
					break;
				output.write (data, 0, numBytes);				
				todo -= numBytes;
				server.progress(hdlr);
				if(output.getError()) break;
			}
		} finally {
			in.close();
		}
		if(output.getError()) throw new IOException("write error on file: " + cmd);
	}

	/**
	 * Sends a diff from the original to the target when one exists and the request starts at
	 * offset 0; otherwise sends the whole target from cmd.offset. A diff is computed once and
	 * cached as diffFile; an empty diffFile marks a pair for which no diff could be made.
	 */
	public void replyFileWithChecksum(Handler h, FileCommand cmd) throws IOException {
		// Create checksum file for target file if needed.
		Checksum targetChecksum = cmd.checksum;
		Checksum srcChecksum = cmd.origChecksum;
		ChannelManager m = h.channel.getManager();
		File diffFile = new File(m.makeDiffPath(targetChecksum, srcChecksum));
		
		// A diff is attempted only when no cached result exists yet and the source's MD5-path file
		// is present.
		if (cmd.offset == 0 && srcChecksum.valid()) {
			File srcMD5 = new File(m.makeMD5Path(srcChecksum));
			if (!diffFile.exists() && srcMD5.exists()) {
				FileSystem.touch(srcMD5);
				FastInputStream in1 = null, in2 = null;
				FastOutputStream out = null;
				File dstMD5 = new File(m.makeMD5Path(targetChecksum));
				// Writing to a temporary file named per thread and renaming only on success keeps
				// concurrent requests from seeing a partly written diff.
				File tmp = new File(diffFile.getPath() + ".tmp" + Thread.currentThread().hashCode());
				boolean ok = false;
				try {
					out = new FastOutputStream(FileSystem.createFile(tmp));
					in1 = new FastInputStream(new RandomAccessFile(srcMD5, "r"));
					in2 = new FastInputStream(new RandomAccessFile(dstMD5, "r"));
					ok = Diff2.diff(in1, in2, out);
					in1.close();
					in2.close();
					out.close();
					if (!ok) {
						tmp.delete();
					} else {
						tmp.renameTo(diffFile);
					}
				} catch (IOException e) {
					if (out != null) {
						out.close();
						tmp.delete();
						FileSystem.touch(diffFile);
						out = null;
					}
				} finally {
					// Any failure leaves a zero-length diffFile, so later calls skip the diff
					// attempt and fall back to sending the complete file.
					if (!ok) {
						try {
							// Create a zero-length file as a marker meaning "diff doesn't exist".
							FileSystem.createFile(diffFile).close();
						} catch (IOException e) {
						}
					}
					try { if (in1 != null) in1.close(); } catch (IOException e) {}
					try { if (in2 != null) in2.close(); } catch (IOException e) {}
					try { if (out != null) out.close(); } catch (IOException e) {}
				}
			}
		}
		
		// File.length() is 0 both for the empty marker and for a missing file, so either case goes
		// to the complete-file branch.
		if (cmd.offset == 0 && diffFile.length() > 0) {
			RequestHandler hdlr = h.handler;
			Server server = hdlr.server;
			output.write(FILE_DIFF_CMD);
			output.writeShort(0); // index version/component
			targetChecksum.writeChecksum(output);
			srcChecksum.writeChecksum(output);
			// cmd.length is set to the diff size so the caller sees the bytes actually sent.
			int todo = (int)diffFile.length();
			cmd.length = todo;
			output.writeInt(todo);
			byte[] buf = new byte[1024];
			FastInputStream in = new FastInputStream(diffFile);
			try {
				while(todo > 0) {
					int n = todo > buf.length ? buf.length : todo;
					in.read (buf, 0, n);
					output.write(buf, 0, n);
					server.progress(hdlr);
					todo -= n;
				}
			} finally {
				in.close();
			}
			FileSystem.touch(diffFile);
		} else {
			output.write(COMPLETE_FILE_CMD);
			output.writeShort(0); // index version/component
			targetChecksum.writeChecksum(output);
			output.writeInt(cmd.offset);
			sendFile(h, cmd);
		}
	}

	/**
	 * handleReply's ERROR_OCCURRED case reads the status and message and reports them as "message
	 * (status)".
	 */
	public void replyError(int httpStatus, String error) throws IOException {
		replyHeader(ERROR_OCCURRED, null, 0);
		output.writeInt(httpStatus);
		output.writeUTF(error);
	}

}
