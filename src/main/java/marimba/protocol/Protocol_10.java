/*
 * Implements one version of a binary request and reply exchange carried inside HTTP, for both the
 * tuner (client) side and the transmitter (server) side. On the client, sendRequest builds a
 * binary body with buildRequest and sends it after HTTP-style headers. handleReply then parses the
 * status line, skips the headers and dispatches on a one-byte reply code, handing file commands or
 * file records to processCommands or processFiles, which feed a BringoverRequest. On the server,
 * readRequests parses the same body into a linked chain of Handler objects, and the reply methods
 * write codes, commands and file contents to the inherited output stream. Index trees travel
 * through the recursive pair readIndex and writeIndex.
 */
package marimba.protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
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
import marimba.transmitter.RequestHandler;
import marimba.transmitter.Server;
import marimba.transmitter.UpdateHandler;
import marimba.util.Checksum;

import sun.net.www.MessageHeader;

/**
 * ADP 1.0 implementation
 */
class Protocol_10 extends Protocol
{
	/**
	 * Request-type bytes written by buildRequest and matched by the switch in readRequests.
	 */
	protected final static int REQUEST_UPDATE = 1;
	protected final static int REQUEST_OPT_UPDATE = 2;
	protected final static int REQUEST_UNSUBSCRIBE = 3;
	protected final static int REQUEST_GETFILES = 4;

	/**
	 * One-byte reply codes read by handleReply; code 1 is handled there separately as an error
	 * carrying a short code.
	 */
	protected final static int UPDATES_FOLLOW = 2;
	protected final static int NO_UPDATES_NEEDED = 3;
	protected final static int NO_SUCH_CHANNEL = 4;
	protected final static int INDEX_REQUIRED = 5;
	protected final static int TRY_AGAIN_LATER = 6;
	protected final static int REDIRECT_TO = 7;
	protected final static int UNSUBSCRIBE_OK = 8;
	protected final static int FILES_FOLLOW = 9;

	/**
	 * Sent in the Request-type header of getfiles requests in place of getVersion().
	 */
	protected static int GETFILES_VERSION = 1;

	/**
	 * Command bytes inside an UPDATES_FOLLOW reply, written by the reply methods and dispatched in
	 * processCommands.
	 */
	protected final static int CREATE_FILE = 1;
	protected final static int CREATE_DIRECTORY = 2;
	protected final static int UPDATE_FILE = 3;
	protected final static int DELETE_PATH = 4;

        /**
         * Data-kind byte sent after each create or update command; anything but NO_DATA makes the
         * tuner read the content right away, and DATA_NO_INDEX also sets cmd.notInIndex.
         */
        protected final static int NO_DATA = 0;
        protected final static int DATA_IN_INDEX = 1;
        protected final static int DATA_NO_INDEX = 2;

	/**
	 * Local offset from UTC in minutes, taken once when the class loads and written as a short
	 * into every request header.
	 */
	static int timezoneOffset = (new Date()).getTimezoneOffset();

	/**
	 * This value is written into each request body and into the update and unsubscribe
	 * Request-type lines.
	 */
	@Override
	public int getVersion() { return 10; }

	@Override
	public Index readIndex(FastInputStream input) 
	{
		// The root record carries no name on the wire, so it gets an empty one; each child's name
		// is read just before its own record in read0.
		Index i = new Index("");
		read0(i, input);
		if (i != null)
			i.validate();
		return i;
	}

	/**
	 * Reads one record: a short that is negative for a file (followed by two checksum longs) or
	 * the child count of a directory. Each child is a UTF name plus its own record, read
	 * recursively. For example, a directory holding one file "a" arrives as 1, "a", -1, c1, c2.
	 */
	private void read0(Index i, FastInputStream input)
	{
		int n = input.readShort();
		i.isDirectory = (n >= 0);
		if (i.isDirectory)
		{
			if (n > 0)
			{
				i.expectCount(n);
				while (--n >= 0)
				{
					Index x = new Index();
					x.name = input.readUTF();
					read0(x, input);
					i.addChild(x);
				}
			}
		}
		else
		{
			i.setChecksum(input.readLong(), input.readLong());
		}
	}

	@Override
	public void writeIndex(Index index, FastOutputStream o) 
	{
		write0(index, o);
	}

	/**
	 * Mirror of read0. Children with excludeChecksum set are omitted entirely, so the count is
	 * first reduced by them; otherwise read0 would expect more entries than follow. Three children
	 * with one excluded write a count of 2.
	 */
	private void write0(Index i, FastOutputStream o) 
	{
		if (i.isDirectory)
		{
			Index children[] = i.children;
			int nchildren = i.nchildren;
			for (int ii = nchildren; --ii >= 0; )
				if (children[ii].excludeChecksum)
					nchildren--;
			o.writeShort(nchildren);
			int n = i.nchildren;
			for (int ii = 0; ii < n; ++ii)
			{
				Index x = children[ii];
				if (!x.excludeChecksum) 
				{
					o.writeUTF(x.name);
					write0(x, o);
				}
			}
		}
		else
		{
			// Any negative short marks a file for read0; -1 is the value used.
			o.writeShort(-1);
			i.writeChecksum(o);
		}
	}

	@Override
	public boolean sendRequest(ChannelManager manager, ChannelRequest req) throws IOException
	{
		req.setStatus(CONNECTING);

		// Open socket
		if (!manager.openSocketFor(this, req))
			return false;

		// Write request
		FastOutputStream o = new FastOutputStream(512);
		// The body is built in memory first so its exact size is known for the Content-length
		// header.
		buildRequest(o, manager, req);
		int len = o.size();
		byte body[] = o.getByteArray();

		// Encode if through proxy
		if (manager.usingProxy())
		{
			// Through a proxy the body is replaced by its encoded form, and len follows it,
			// because Content-length must match the bytes actually sent.
			body = EncoderStream.encode(body, len);
			len = body.length;
		}

		// Send request
		req.setStatus(SENDING);
		output.print("User-Agent: Tuner/" + PROTOCOL_VERSION + "\r\n");
		output.print("Pragma: no-cache\r\n");
		output.print("Content-length: " + len + "\r\n");
		output.print("Content-type: application/marimba\r\n");
		// The stored value is inserted after "Basic" as it stands; an empty value leaves this
		// header out.
		if (manager.usingProxy() && ChannelManager.proxyPassword.length() > 0)
			output.print("Proxy-authorization: Basic "+ChannelManager.proxyPassword+"\r\n");
		output.print("Request-type: ");
		switch (req.getType())
		{
			case BRINGOVER_REQUEST: output.print("update/"); output.print(getVersion()); break;
			case UNSUBSCRIBE_REQUEST: output.print("unsubscribe/"); output.print(getVersion()); break;
			case GETFILES_REQUEST: output.print("getfiles/"); output.print( GETFILES_VERSION ); break; 
			default:           output.print("unknown/"); output.print(getVersion());
		}
		output.print("\r\n");
		// The blank line ends the header block; the binary body follows.
		output.print("\r\n");
		// Progress is initialised to the body size and the body goes out in flushed slices of at
		// most 4096 bytes. For example, 10000 bytes are sent as 4096, 4096 and 1808, each reported
		// with addProgress.
		req.initializeProgress(len);
		int s;
		for (int p = 0; p < len; p += s)
		{
			s = Math.min(len - p, 4096);
			output.write(body, p, s);
			output.flush();
			req.addProgress(s);
		}

		// Success
		return true;
	}

	@Override
	public boolean handleReply(ChannelManager manager, ChannelRequest req) throws IOException
	{
		// Client side of the reply: parses the HTTP status, then for status 200 acts on the
		// one-byte reply code. It returns false after recording an error, and throws for protocol
		// error replies and authentication failures.
		req.setStatus(WAITING);

		// Read first line of reply
		String line = input.readLine();
		int status = -1;
		String str = "";
		try
		{
			if (line == null) { req.setError(ERROR_NETWORK, "EOF in HTTP response"); return false; }
			// For a line such as "HTTP/1.0 200 OK" the first token is dropped, the second is
			// parsed as the status, and nextToken("") returns the rest of the line, leading space
			// included, as the reason. A line short of any of these tokens lands in the catch
			// below.
			StringTokenizer tok = new StringTokenizer(line, " ");
			str = tok.nextToken();	// junk
			status = Integer.parseInt(tok.nextToken());
			str = tok.nextToken("");
		}
		catch (NoSuchElementException e)
		{
			req.setError(ERROR_PROTOCOL, getVersion() + " not supported");
			return false;
		}

		// Read through rest of headers
		try { new MessageHeader(input); }
		catch (IOException e)
		{
			req.setError(ERROR_NETWORK, "EOF in HTTP header");
			return false;
		}

		//
		// Handle status
		//

		switch (status)
		{
			case 200: // OK
			{
				// Read reply type
				BringoverRequest breq;
				int reply = input.read();
				switch (reply)
				{
					case -1:
					{
						req.setError(ERROR_NETWORK, "EOF in ADP reply");
						return false;
					}
					// A code-1 reply carries a short error code and is raised as a
					// ProtocolException rather than returned as false.
					case 1:
					{
						int code = input.readShort();
						throw new ProtocolException(code);
					}
					case UPDATES_FOLLOW:
					{
						if (!processCommands((BringoverRequest) req))
							return false;
						break;
					}
					case NO_UPDATES_NEEDED:
					{
						breq = (BringoverRequest) req;
						breq.handleNoUpdates();
						req.setStatus(DONE);
						break;
					}
					case NO_SUCH_CHANNEL:
					{
						req.setError(ERROR_NO_SUCH_CHANNEL, req.channel.getDirectory());
						break;
					}
					// The transmitter could not act on the checksum-only request, so tryOptimized
					// is cleared and the request queued again; the next buildRequest then sends
					// the full index.
					case INDEX_REQUIRED:
					{
						breq = (BringoverRequest) req;
						breq.tryOptimized = false;
						manager.addRequest(req);
						break;
					}
					case TRY_AGAIN_LATER:
					{
						req.setError(ERROR_TRANSMITTER_BUSY, "Transmitter busy");
						return false;
					}
					case REDIRECT_TO:
					{
						// Host and port are written by replyRedirect, the port as a short. They
						// are recorded on the channel and the same request is queued again.
						String phost = input.readUTF();
						int pport = input.readShort();
						req.getChannel().recordRedirect(phost, pport);
						manager.addRequest(req);
						break;
					}
					case UNSUBSCRIBE_OK:
					{
						req.setStatus(DONE);
						break;
					}
					case FILES_FOLLOW:
					{
						if (!processFiles((BringoverRequest) req))
							return false;
						break;
					}
					default:
					{
						req.setError(ERROR_PROTOCOL, "Unexpected reply (" + reply + ") from transmitter");
						return false;
					}
				}
				break;
			}
			// Both authentication statuses throw, carrying the reason text from the status line.
			case 401: // Unauthorized
			case 407: // ProxyAuthentication Required
				throw new AuthenticationException(str);
			case 555: // Transmitter Expired
				req.setError(111, "Transmitter Expired");
				return false;
			default:
			{
				req.setError(ERROR_NETWORK, "Bad HTTP reply: " + status);
				return false;
			}
		}

		// Success
		return true;
	}

	/**
	 * Body layout: magic number, version, tuner ID, a short 1, the OS name, architecture and
	 * version, the zone offset, transmitter host and port, a request count, then the request
	 * itself. readRequests parses the same fields from the tuner ID onward.
	 */
	protected void buildRequest(FastOutputStream os, ChannelManager manager, ChannelRequest req) throws IOException
	{
		os.writeInt(MAGIC_NUMBER);
		os.writeShort(getVersion());
		os.writeLong(manager.tunerID);

		os.writeShort(1);
		os.writeUTF(System.getProperty("os.name"));
		os.writeUTF(System.getProperty("os.arch"));
		os.writeUTF(System.getProperty("os.version"));
		os.writeShort(timezoneOffset);

		// Encode the transmitter/request
		os.writeUTF(manager.host);
		os.writeInt(manager.port);
		// Request count; readRequests loops this many times, and exactly one request is written
		// here.
		os.writeShort(1);
		req.prepareRequest();
		switch (req.getType())
		{
			case BRINGOVER_REQUEST:
			{
				// An optimized update sends only the index's own checksum instead of the whole
				// tree, and falls back to the full index when the index is still not valid after
				// validate().
				boolean optimized = ((BringoverRequest) req).tryOptimized;
				if (optimized) 
				{
					req.index.validate();
					if (!req.index.valid())
						optimized = false;
				}
				os.write(optimized ? REQUEST_OPT_UPDATE : REQUEST_UPDATE);
				os.writeUTF(req.channel.getExternalName());
				// Path field; readRequests reads it and discards it.
				os.writeUTF("");
				// Logging and profile data are length-prefixed blocks. A null array is sent as
				// length 0, which readRequests treats as absent.
				if (req.loggingData != null)
				{                                   
					os.writeInt(req.loggingData.length);
					os.write(req.loggingData);      
				}
				else
				{
					os.writeInt(0);
				}

				if (req.profileData != null)
				{
					os.writeInt(req.profileData.length);
					os.write(req.profileData);
				}
				else
				{
					os.writeInt(0);
				}

				if (optimized)
					req.index.writeChecksum(os);
				else
					writeIndex(req.index, os);
				break;
			}
			case UNSUBSCRIBE_REQUEST:
			{
				os.write(REQUEST_UNSUBSCRIBE);
				// Unsubscribe identifies the channel by getDirectory(), while update and getfiles
				// use getExternalName().
				os.writeUTF(req.channel.getDirectory());
				if (req.loggingData != null)
				{
					os.writeInt(req.loggingData.length);
					os.write(req.loggingData);
				}
				else
				{
					os.writeInt(0);
				}
				break;
			}
			case GETFILES_REQUEST:
			{
				os.write(REQUEST_GETFILES);
				os.writeUTF((req.getChannel()).getExternalName());
				// Per file: the new checksum, the original checksum (two longs each) and the int
				// offset. readRequests passes these to GetFilesHandler.addFile in the same order.
				Vector dcmds = ((BringoverRequest) req).dcmds;
				os.writeInt(dcmds.size());
				for (int i = 0, size = dcmds.size(); i < size; i++) {
					FileCommand cmd = (FileCommand) dcmds.elementAt( i );
					os.writeLong( cmd.checksum.getChecksum1() );
					os.writeLong( cmd.checksum.getChecksum2() );
					os.writeLong( cmd.origChecksum.getChecksum1() );
					os.writeLong( cmd.origChecksum.getChecksum2() );
					os.writeInt( cmd.offset );
				}
                                break;
			}
			default:
				throw new RuntimeException("Unexpected request: " + req);
		}
		os.flush();
	}


	/**
	 * Header: total length, then command count, then a flag byte, in the order replyUpdatesFollow
	 * writes them. Exactly ncmds commands are read, and each is passed to the matching
	 * BringoverRequest handler. A false result from any handler ends the update at once. When the
	 * flag is set, handleFileData reads the trailing data after the last command.
	 */
	private boolean processCommands(BringoverRequest breq)
	{
		int length = input.readInt();
		int ncmds = input.readInt();
		boolean dataWithCommands = (input.read() != 0);

		int dirLen = breq.getChannel().getDirectory().length();
		breq.setStatus(RECEIVING);
		breq.handleBeginUpdates(length, dataWithCommands);
		try
		{
			boolean cont; 
			while (true)
			{
				// Decrementing before the test runs the loop exactly ncmds times; a count of zero
				// or less reads no commands.
				if (--ncmds < 0)
					break;

				int ch = input.read();
				switch (ch)
				{
					case -1:
					{
						breq.setError(ERROR_NETWORK, "Unexpected EOF");
						return false;
					}
					case DELETE_PATH:
					{
						FileCommand cmd = new FileCommand();
						cmd.path = input.readUTF();
						cont = breq.handleDeletePath(cmd);
						break;
					}
					case CREATE_FILE:
					case UPDATE_FILE:
					{
						FileCommand cmd = new FileCommand();
						cmd.path = input.readUTF();
						cmd.checksum = new Checksum(input.readLong(), input.readLong());
						cmd.length = input.readInt();
						cont = (ch == CREATE_FILE) ? breq.handleCreateFile(cmd) : breq.handleUpdateFile(cmd);
						// The data-kind byte is read only when the handler accepted the command.
						// On refusal the method returns false below without reading further.
						if (cont)
						{
							ch = input.read();
							cmd.notInIndex = ch == DATA_NO_INDEX;

							if (ch != NO_DATA) 
								breq.transferImmediate(cmd, input); 
						}
						break;
					}
					default:
					{
						breq.setError(ERROR_PROTOCOL, "illegal command: " + ch);
						return false;
					}
				}

				if (!cont)
					return false;
			}
			if (dataWithCommands) 
				breq.handleFileData(input);
			return breq.handleEndUpdates();
		}
		catch (IOException e)
		{
			breq.setError(ERROR_FILE_IO, e.toString());
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			breq.setError(ERROR_INTERNAL, e.toString());
			return false;
		}
	}
	
	/**
	 * Reads the count written by replyFilesFollow, then one record per file: two checksums and an
	 * int, with the rest of the record left for breq.processFile. In records produced by
	 * replyFileWithChecksum that int is the offset field (0 for a diff), and the length and bytes
	 * follow it. A false result from breq.processFiles stops before any record is read.
	 */
	public boolean processFiles(BringoverRequest breq)
	{
		int nFiles = input.readInt();
		if (breq.processFiles(nFiles))
			for (int i = 0; i < nFiles; i++) {
				Checksum sum = new Checksum(input);
				Checksum origSum = new Checksum(input);
				int cLen = input.readInt();
				if (!breq.processFile(input, sum, origSum, cLen))
					return false;
			}
		else
			return false;
		return breq.finishFiles();
	}

	@Override
	public void cleanup()
	{
		// Errors from close are ignored; in that case socket stays set.
		if (socket != null)
		{
			try
			{
				socket.close();
				socket = null;
			}
			catch (IOException ex)
			{
			}
		}
	}

	/**
	 * Server side: parses one request body into Handler objects linked through next and returns
	 * the first. If this instance already has an input stream, the RequestHandler is switched to
	 * it so both read from the same stream. An unknown type returns null for the whole batch.
	 */
	@Override
	public Handler readRequests(RequestHandler h) throws IOException
	{
		Server server = h.getServer();
		if (input == null)
			input = h.getInput();
		else
			h.setInput(input);
		output = h.getOutput();
		Handler first = null;
		Handler last = null;

		h.setTunerId(input.readLong());
		// The constant short written after the tuner ID by buildRequest is skipped.
		input.readShort();
		String osname = input.readUTF();
		String osarch = input.readUTF();
		String osversion = input.readUTF();
		short minutesGMT = input.readShort();
		String host = input.readUTF();
		int port = input.readInt();
		int nrequests = input.readShort();

		while (--nrequests >= 0)
		{
			Handler req = null;
			boolean optimized = false;
			int type = input.read();
			switch (type)
			{
				// The optimized form differs from a plain update only in its last field: one
				// checksum pair instead of a full index.
				case REQUEST_OPT_UPDATE:
					optimized = true;
					// fall-through
				case REQUEST_UPDATE:
					req = server.makeUpdateHandler();
					req.channelDir = input.readUTF();
					req.setChannel(server.getChannel(req.channelDir));
					input.readUTF(); // path; unused

					// read any logging data
					int l = input.readInt();
					if (l > 0)
					{
						req.loggingData = readBlock(input, l, "Failed to read logging data");
					}
					// Read in any profile data

					l = input.readInt();
					if (l > 0)
					{
						req.profileData = readBlock(input, l, "Failed to read profile data");
					}


					if (optimized)
						((UpdateHandler) req).checksum = new Checksum(input.readLong(), input.readLong());
					else
						req.index = readIndex(input);
					break;
				case REQUEST_UNSUBSCRIBE:
					req = server.makeUnsubscribeHandler();
					req.channelDir = input.readUTF();
					req.setChannel(server.getChannel(req.channelDir));
					// read any logging data
					l = input.readInt();
					if (l > 0)
					{
						req.loggingData = readBlock(input, l, "Failed to read logging data");
					}
					break;
				case REQUEST_GETFILES:
					req = server.makeGetFilesHandler();
					req.channelDir = input.readUTF();
					req.setChannel(server.getChannel(req.channelDir));
					// read file checksums and sizes
					int nFiles = input.readInt();
					while (--nFiles >= 0) {
						// read sum, origSum, and size
						((GetFilesHandler)req).addFile( new Checksum(input.readLong(), input.readLong()),
														new Checksum(input.readLong(), input.readLong()),
														input.readInt() );
					}
					break;
				default:
				{
					// An unknown type is logged and ends parsing; handlers already built are
					// dropped with it.
					server.error(h.startLog().append("Unknown request: " + type));
					return null;
				}
			}
			// Client details shared by the whole body are copied onto each handler before it is
			// initialised.
			req.osname = osname;
			req.osarch = osarch;
			req.osversion = osversion;
			req.minutesGMT = minutesGMT;
			req.initialize(h);
			// Appended at the tail so the chain keeps the order the tuner sent.
			if (first == null)
				first = req;
			else
				last.next = req;
			last = req;
		}
		return first;
	}

	/**
	 * Read len bytes from the stream, growing the buffer only as the
	 * data actually arrives.
	 */
	static byte[] readBlock(FastInputStream in, int len, String msg) throws IOException
	{
		// The buffer is never larger than 4096 bytes, so a large declared length allocates only as
		// bytes really arrive. A len of 0 gives an empty array; a negative len would fail at the
		// allocation.
		byte chunk[] = new byte[Math.min(len, 4096)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		while (len > 0)
		{
			int n = Math.min(len, chunk.length);
			in.readFully(chunk, 0, n);
			// The stream reports read failures through getError, so the flag is checked after each
			// chunk and turned into an IOException carrying msg.
			if (in.getError())
				throw new IOException(msg);
			buf.write(chunk, 0, n);
			len -= n;
		}
		return buf.toByteArray();
	}

	/**
	 * Length is written before the command count, the reverse of the parameter order, because
	 * processCommands reads them in that order.
	 */
	@Override
	public void replyUpdatesFollow(int ncmds, int length, boolean dataWithCommands)
	{
		output.write(UPDATES_FOLLOW);
		output.writeInt(length);
		output.writeInt(ncmds);                  
		output.write(dataWithCommands ? 1 : 0);
	}

	@Override
	public void replyNoUpdates() { output.write(NO_UPDATES_NEEDED); }

	@Override
	public void replyNoSuchChannel() { output.write(NO_SUCH_CHANNEL); }

	@Override
	public void replyIndexRequired() { output.write(INDEX_REQUIRED); }

	/**
	 * Busy and user-limit replies send the same code; the delay in seconds is not sent.
	 */
	@Override
	public void replyTransmitterBusy(int seconds) { output.write(TRY_AGAIN_LATER); }

	@Override
	public void replyUserLimitExceeded() { output.write(TRY_AGAIN_LATER); }

	@Override
	public void replyUnsubscribeOK() { output.write(UNSUBSCRIBE_OK); }

	/**
	 * The count written here is the nFiles that processFiles loops over.
	 */
	public void replyFilesFollow( int numFiles ) { 
		output.write(FILES_FOLLOW);
		output.writeInt( numFiles );
	}

	// updates with data not implemented in ADP 1.0

	@Override
	public boolean dataWithCommands() { return false; }


	/**
	 * Maps the index's ByteData disposition to a data-kind byte. Dispositions 1 and 2 select
	 * in-index and not-in-index data; any other value, or data of another type, gives NO_DATA and
	 * no content is sent.
	 */
	private int getDataKind(Index curr)
	{
		if (curr!=null && curr.data instanceof ByteData)
		{
			switch (((ByteData) curr.data).disposition)
			{
				case 1: return DATA_IN_INDEX;
				case 2: return DATA_NO_INDEX;
			}
		}
		return NO_DATA;
	}

	// create or update files

	@Override
	public void replyCreate(Handler p, FileCommand cmd) throws IOException
	{
		// Directories produce no output here.
		Index curr = cmd.index;
		if (curr.isDirectory)
			return;
		int dataKind = getDataKind(curr);

		output.write(CREATE_FILE);
		output.writeUTF(cmd.path);
		curr.writeChecksum(output);
		// This length comes from the command; when data follows, sendFile recomputes it and writes
		// it again just before the bytes.
		output.writeInt(cmd.length);
		output.write(dataKind);

		if (dataKind != NO_DATA) 
			sendFile(p, cmd);
	}

	@Override
	public void replyUpdate(Handler p, FileCommand cmd) throws IOException
	{
		Index curr = cmd.index;
		// Same wire format as replyCreate apart from the command byte.
		int dataKind = getDataKind(curr);
		if (curr.isDirectory())
			return;

		output.write(UPDATE_FILE);
		output.writeUTF(cmd.path);
		curr.writeChecksum(output);
		output.writeInt(cmd.length);
		output.write(dataKind);

		if (dataKind != NO_DATA)
			sendFile(p, cmd);

	}

	@Override
	public void replyDelete(Handler p, FileCommand cmd)
	{
		Index curr = cmd.index;
		output.write(DELETE_PATH);
		// The deleted path comes from the index entry, not from cmd.path.
		output.writeUTF(curr.path);
	}

	@Override
	public void replyRedirect(String host, int port)
	{
		output.write(REDIRECT_TO);
		output.writeUTF(host);
		output.writeShort(port);
	}

	/**
	 * Shared buffer for sendFile, allocated on first use and reused by later calls on this
	 * instance.
	 */
	private final int BUF_SIZE = 4096;
	private byte data[];

	/**
	 * Handle sending a file's data to the tuner.
	 * Calls the server's progress method as necessary.
	 * 
	 * @param p the server request handler
	 * @param cmd the command representing the file to send
	 */
	public void sendFile(Handler p, FileCommand cmd) throws IOException
	{
		// The number of bytes sent is what the stream reports as available, minus the offset. For
		// example, 10000 available with offset 4000 skips 4000 and sends 6000. The loop stops when
		// that many bytes are sent, the stream ends, or the output records an error; that error is
		// raised as an IOException after the input is closed.
		InputStream input = p.getData(cmd);      
                try { 
					if (data == null)
						data = new byte[BUF_SIZE];
                    RequestHandler rh = p.handler;
                    Server server = rh.server;
                    // the size to send is what is available past the offset
                    cmd.length = input.available() - cmd.offset;
                    output.writeInt( cmd.length );
                    int len = cmd.length;
                    // if there is an offset we skip into the data.
                    if (cmd.offset > 0)	input.skip(cmd.offset);
                    // send the data.
                    int n;
                    while (len > 0 && (n = input.read(data, 0, BUF_SIZE)) > 0)
                    {
						output.write(data, 0, n);
                        len -= n;
                        server.progress(rh);
                        if (output.getError()) break;
                    }
                }
                finally 
                { 
                    input.close(); 
                } 
		if (output.getError())
			throw new IOException("write error on file: " + cmd);
	}

	/**
	 * Handle sending a diff of a file to the tuner.
	 * Calls the server progress method as necessary.
	 * 
	 * @param p server request handler
	 * @param cmd the command representing the file to send
	 */
	public void replyFileWithChecksum( Handler p, FileCommand cmd ) throws IOException {
		// Sends either a diff from the original content to the new one or the full content from
		// cmd.offset. Diffs are cached on disk at a path built from both checksums. A diff is
		// generated only when the original checksum is valid, the offset is 0 and no cached file
		// exists yet. A failed generation leaves an empty diff file, so later calls see length 0
		// and send the full content without trying again.
		Checksum sum = cmd.checksum;
		Checksum origSum = cmd.origChecksum;

		ChannelManager cm = p.channel.getManager();

		File diff = new File( cm.makeDiffPath( sum, origSum ) );

		if ( origSum.valid()) {
			File origMD5 = new File( cm.makeMD5Path( origSum ) );

			//  ensure that the orig MD5 is viable.  
			FileSystem.touch( origMD5 );

			if (cmd.offset == 0 && !diff.exists()) {
				// attempt to generate the diff.
				FastInputStream origIn = null;
				FastInputStream newIn = null;
				FastOutputStream out = null;
				File newMD5 = new File( cm.makeMD5Path( sum ) );

				// create the temp diff file
				File tmp = new File( diff.getPath() + ".tmp" + Thread.currentThread().hashCode());
				boolean success = false;

				try {
					out = new FastOutputStream( FileSystem.createFile( tmp ));
					origIn = new FastInputStream( new RandomAccessFile( origMD5, "r" ));
					newIn = new FastInputStream( new RandomAccessFile( newMD5, "r" ));
					success = Diff2.diff( origIn, newIn, out );
					origIn.close();
					newIn.close();
					out.close();

                    if (!success) tmp.delete();
                    else tmp.renameTo( diff );
                }
				catch (IOException ioe) {
					// On an I/O error the partial temporary file is removed; the finally block
					// below closes the input streams, ignoring any errors.
					if (out != null) {
						out.close(); tmp.delete();
						out = null;
					}
				}
				finally {
					// a failed diff leaves an empty diff file behind
					if ( !success ) 
					{
						try {
							FileSystem.createFile( diff ).close();
						}
						catch (IOException ignore) {}
					}
					if ( origIn != null )
					{
						try { 
							origIn.close(); 
						} catch (IOException ignore) {} 
					}

					if ( newIn != null )
					{
						try {
							newIn.close();
						} catch (IOException ignore) {}
					}

					if ( out != null )
					{
						try {
							out.close();
						} catch (IOException ignore) {}
					}
				}
			}
		}

		// Diff record: new checksum, original checksum, offset 0, diff length, then the diff
		// bytes. A resumed transfer (offset above 0) never uses a diff.
		if (cmd.offset == 0 && diff.length() > 0) {
			sum.writeChecksum( output );
			origSum.writeChecksum( output );
			output.writeInt( 0 );
			int len = (int)diff.length();
			cmd.length = len;
			output.writeInt( len );
			byte buf[] = new byte[1024];    
			FastInputStream fis = new FastInputStream( diff );
			try {
				while ( len > 0 ) {
					int n = len > buf.length ? buf.length : len;
					fis.read( buf, 0, n  );
					output.write( buf, 0, n );
					len -= n;
				}    
			}
			finally {
				fis.close();
			}
			FileSystem.touch( diff );
		} 
		else {
			// write invalid checksum
			sum.writeChecksum( output );
			output.writeLong( 0 );
			output.writeLong( 0 );
			output.writeInt( cmd.offset );
			sendFile( p, cmd );
		}
	}
}
