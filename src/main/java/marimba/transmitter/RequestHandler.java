/*
 * Serves one accepted connection on its own thread. run calls handleHandshake, which reads the
 * HTTP request line and headers. A GET, or any request without the protocol content type, is
 * answered there with an HTML channel listing or a short launch reply, and then the connection
 * closes. Protocol requests pick a Protocol from the stream, read a chain of Handlers, register
 * the tuner with the server, and process and log each handler in order. abort can end a stalled
 * request from another thread by closing the socket. The finally block of run always closes the
 * socket and removes this handler from server.handlers.
 */
package marimba.transmitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.Channel;
import marimba.protocol.Protocol;
import marimba.protocol.ProtocolConstants;
import marimba.protocol.ProtocolException;
import marimba.util.Props;

import sun.net.www.MessageHeader;

public class RequestHandler implements Runnable, ProtocolConstants {
    static final boolean debug = false; 

    /**
     * Shared by every handler thread; each Handler is held here, keyed by itself, only while its
     * process call runs.
     */
    public static Hashtable ongoingRequests = new Hashtable();
    static String serverIDString;
    
    static {
	// The properties file is read from lib/admin under the directory named by the system property;
	// when load returns false, serverIDString stays null.
	Props p = new Props
	    (null, System.getProperty("marimba.dir") +
	     File.separator + "lib" + File.separator + "admin" +
	     File.separator + "properties.txt");
	if (p.load()) {
	    String version = p.getProperty("marimba.transmitter.version", "");
	    // reply sends this header line ahead of Content-type; the version defaults to empty when
	    // the property is absent.
	    serverIDString = "Server: Marimba-Transmitter/" + version + "J\r\n";
	}
    }

    public  Server server;
    Socket socket;
    FastInputStream input;
    FastOutputStream output;
    /**
     * Zero until setTunerId is called; it appears in every log line and is passed to
     * server.addTuner.
     */
    long tunerID;
    Protocol protocol;
    long lastProgress;
    /**
     * Set by abort before it closes the socket, so the failure that follows in run is logged as a
     * timeout and gets no stack trace.
     */
    boolean timedOut;
    /**
     * Declared body length of a protocol request, or -1 when the header is missing or not a
     * number; used to drain bodies that are not read.
     */
    int contentLength;
    /**
     * Static and shared by all instances, which is harmless because drain only discards what it
     * reads into it.
     */
    private static byte[] scratch = new byte[1024];
    Thread thisThread;

    RequestHandler(Server server, Socket s) throws IOException {
        this.server = server;
        socket = s;
        input = new FastInputStream(s.getInputStream());
        output = new FastOutputStream(s.getOutputStream());
    }

    public FastOutputStream getOutput() {
	return output;
    }

    public FastInputStream getInput() {
	return input;
    }

    public void setInput(FastInputStream input) {
	this.input = input;
    }

    public Server getServer() {
	return server;
    }
    
    public final void setTunerId(long tuner) {
	tunerID = tuner;
    }

    // Return true if this is a marimba request, return false if a
    // web browser request.
    boolean handleHandshake() throws IOException {

	// progress is reported to the server before and after each blocking read of the request.
	server.progress(this);

	// Get the request line
	String line = input.readLine();
	if (line == null)
	    throw new IOException("EOF in request method");

	server.progress(this);
	MessageHeader request = new MessageHeader(input);
	server.progress(this);

	StringTokenizer st = new StringTokenizer(line, " ");
	String method = st.nextToken();	
	// Drops the leading slash, so "GET /foo?start HTTP/1.0" gives pathq "foo?start"; a third
	// token, if present, is skipped.
	String pathq = st.nextToken().substring(1);

	if (st.hasMoreElements())
	    st.nextToken();			   

	String type = request.findValue("Content-Type");

	boolean marimba = (type != null) && type.equals("application/marimba");

	// A GET, or anything that is not Marimba data, is answered here.
	if (method.equals("GET") || !marimba) {
	    String query;
	    int q = pathq.indexOf('?');
	    if (q == -1) {
		// Without a '?', an empty path asks for the listing and any other path for start.
		query = pathq.length() == 0 ? "listing" : "start";
	    } else {
		query = pathq.substring(q+1);
		// The path is cut at the first '/' if that comes before '?'. For example, "abc/def?start"
		// gives q=7 and sl=3, so pathq is "abc" and query is "start"; in "abc?x/y" the slash comes
		// after q, so pathq is "abc".
		int sl = pathq.indexOf('/');
		if (sl < 0 || sl > q) sl = q;
		pathq = pathq.substring(0, sl);
	    }

	    if (query.equals("listing")) {

		reply("200 Document follows", "text/html");
		server.log(startLog().append("\"").append(line).append("\" 200"));

                // HTML template file test
		if (!marimba && server.htmlListingFile != null) {
		    try {
			InputStream in = server.memDisk.getFile(server.htmlListingFile);
			try {
			    byte[] buf = new byte[2048];
			    int nread;
			    while ((nread = in.read(buf, 0, buf.length)) > 0) {
				output.write(buf, 0, nread);
				output.flush();
				server.progress(this);				
			    }
			} finally {
			    in.close();
			}
			return false;
		    } catch (IOException e) {
			// A missing or unreadable template falls back to the built-in listing below.
		    }
		}

		// List the available channels
		output.println("<title>Channel Listing</title>");
		output.print("<h1>");

		// XXX: I18N
		output.println("Channel listing for");
		String serverPrefix = "<!--server-->" +
		    server.getHost();
		output.print(serverPrefix);
		// The port is appended after the host only when it differs from DEFAULT_PORT.
		if(server.getAdvertisedPort() != DEFAULT_PORT){
		    output.println(":" + server.getAdvertisedPort());
		}
		else{
		    output.println();
		}
		output.println("</h1>");

		ServerChannel[] channels = server.getChannels(false);
		if (channels != null) {
		    output.println("<dl>");
		    for (int i=0; i<channels.length; i++) {
			Channel c = channels[i];
			String targetUrl = "http://" + server.getHost() +
                            ":" + server.getAdvertisedPort() + "/" + 
                            c.getDirectory() + "?start";
			output.print("<dt><a href=\"" + targetUrl + "\"> ");
			output.println(c.getName() + " (" + c.getSize() + " bytes)</a>");

			String description = c.getDescription();
			if (description != null) {
			    output.print("<dd>");
			    output.println(description);
			}  
			// Each entry also repeats its directory, name, size and description, one per line,
			// inside an HTML comment that a browser does not show.
			output.println("<!--info");
			output.println(c.getDirectory());
			output.println(c.getName());
			output.println(c.getSize());
			if (description != null) output.println(description);
			output.println("-->");
		    }
		    output.println("</dl>");
		} else {
		    output.println("No channels.");
		}

	    } else {
		// Any query other than listing gets the protocol content type and four lines: the number
		// 11, the query, host:advertisedPort, and the shortened path.
		reply("200 Document follows", "application/marimba");

		// Fixed parameters
		output.print(11L);
		output.println();

		output.print(query);
		output.println();

		output.print(server.getHost());
		output.print(":");
                output.print(String.valueOf(server.getAdvertisedPort()));
                output.println();

		output.print(pathq);
		output.println();

	    }

	    output.flush();
	    server.progress(this);

	    return false; // Not a marimba request
	}

	// A null or non-numeric header value makes parseInt throw NumberFormatException, which leaves
	// contentLength at -1.
	try {
	    contentLength = Integer.parseInt(request.findValue("Content-length"));
	} catch (NumberFormatException e) {
	    contentLength = -1;
	}
	return true; // MarimbaRequest
    }

    /**
     * Writes an HTTP/1.0 status line, then Content-length unless length is -1. The server ID and
     * Content-type are written only when contentType is non-null, and Expires: 0 plus the blank
     * line ending the headers are always written.
     */
    void reply(String returnCode, String contentType, int length) {
	output.print("HTTP/1.0 ");
	output.print(returnCode);
	output.print("\r\n");

	if (length != -1) {
	    output.print("Content-length: ");
	    output.print(length);
	    output.print("\r\n");
	}

	if (contentType != null) {
	    output.print(serverIDString);
	    output.print("Content-type: ");
	    output.print(contentType);
	    output.print("\r\n");
	    output.print("Expires: 0\r\n\r\n");
	} else {
	    output.print("Expires: 0\r\n\r\n");
	}

    }

    // Convenience method
    void reply(String returnCode, String contentType) {
	reply(returnCode, contentType, -1);
    }

    public ByteBuffer startLog() {
	return server.startLog(socket, tunerID);
    }

    /**
     * Shapes the entry like a POST request line built from the handler's own log text, followed by
     * the byte length (raised to 1 when 0), the elapsed time and the protocol version.
     */
    public ByteBuffer logRequest(Handler h) {
	ByteBuffer b = server.startLog(socket, tunerID);
	b.append("\"");

	if (h != null) {
	    b.append("POST ");
	    h.getLogBytes(b);
	}

	if (h.length == 0) h.length = 1;
	b.append(" HTTP/1.0\" 200 ").append(h.length);
	b.append(' ').append(h.time);
	b.append(" v").append(protocol.getVersion());
	return b;
    }


    // Read and discard up to length bytes of request data that
    // will not be processed.
    private void drain(FastInputStream in, int length) {
	// Stops when length is used up or read returns nothing; a zero or negative length reads
	// nothing. For example, a length of 2500 reads at most 1024, then 1024, then 452.
	while (length > 0) {
	    int nread, need = length > scratch.length ? scratch.length : length;
	    if ((nread = in.read(scratch, 0, need)) <= 0)
		break;
	    length -= nread;
	}
    }

    public void run() {
	thisThread = Thread.currentThread();
	// Runs the request one step below normal priority.
	thisThread.setPriority(Thread.NORM_PRIORITY-1);

	// Enable SO_LINGER
	FileSystem.setSocketLinger(socket, 30);

	Handler h = null;
	try {
	    boolean marimba = handleHandshake();

	    // The check runs after the handshake and ahead of the protocol branch, so it covers both
	    // kinds of request; any unread body is drained before the socket closes.
	    if (TransmitterFile.cnvt2(server)) {
		reply("555 Transmitter Expired", "text/html", 72);
		output.print("<title>Transmitter Expired</title>");
		output.print("<h3>The transmitter has expired</h3>");
		output.flush();
		drain(input, contentLength);
		return;
	    }

	    if (!marimba) return;

	    try {
		// An unsupported version gets a reply sized by getReplyProtocolUnsupportedLength, is
		// logged as an error, and has its remaining body drained.
		protocol = Protocol.determineProtocolFrom(this);
	    } catch (ProtocolException e) {
		reply("200 Results follow", "application/marimba",
		      Protocol.getReplyProtocolUnsupportedLength(e.getVersion()));
		server.error(startLog().append(" ").append(e.getMessage()));
		Protocol.replyProtocolUnsupported(output, e.getVersion(), PROTOCOL_VERSION);
		output.flush();
		drain(input, contentLength - 40);
		return;
	    }

	    reply("200 Results follow", "application/marimba");

	    // The result is the head of a Handler chain linked through next.
	    h = protocol.readRequests(this);
	    server.progress(this);

	    // Add a tuner before processing any requests
	    if (!server.addTuner(tunerID)) {
		protocol.replyUserLimitExceeded();
		output.flush();
		while (h != null) {
		    server.error(logRequest(h).
				 append(" *Licensed User Limit Exceeded*"));
		    h = (Handler)h.next;
		}
		return;
	    }

	    while (h != null) {
		// A handler with no matching channel gets a no-such-channel reply, and the loop goes on to
		// the next handler.
		if (h.serverChannel == null) {
		    protocol.replyNoSuchChannel();
		    server.error(startLog().append("No such channel: " +
						   h.channelDir));
		} else {
		    ongoingRequests.put(h, h);

		    // The time around process is measured in milliseconds and stored in h.time before
		    // logRequest reads it.
		    long t0 = System.currentTimeMillis();

		    server.progress(this);
		    h.process(protocol);
		    h.time = System.currentTimeMillis()-t0;
		    server.log(logRequest(h));

		    h.finished();
		    ongoingRequests.remove(h);

		}
		h = (Handler)h.next;
	    }

	    output.flush();

	} catch (Throwable t) {
	    // Logging locks the error stream so that a handler's log line and stack trace are not
	    // interleaved with another thread's output.
	    if (server.errorStream != null) {
		synchronized (server.errorStream) {
		    ByteBuffer b = startLog().append(t.toString());
		    if (timedOut) b.append(" *timed out*");
		    server.error(b);
		    if (!timedOut) {
			t.printStackTrace(new PrintStream(server.errorStream));
		    }
		}
	    } else {
		ByteBuffer b = startLog().append(t.toString());
		if (timedOut) b.append(" *timed out*");
		
		System.err.println(b.toString());
		// ThreadDeath is logged without a stack trace.
		if (!(t instanceof ThreadDeath)) {
		    t.printStackTrace(System.err);
		}
	    }
	} finally {
	    try {
		// Clearing socket after close lets abort see that the connection is already gone.
		if (socket != null) {
		    socket.close();
		    socket = null;
		}
	    } catch (IOException e) {
	    }
	    // After a normal loop h is null, so this only finishes a handler that was interrupted by a
	    // throwable.
	    if (h != null) {
		h.finished();
		ongoingRequests.remove(h);
	    }
	    // Runs on every path out of run, including the early returns.
	    server.handlers.remove(this);
	}
    }

    public void abort() {
	try {
	    // Only the first call acts; timedOut is set before the close so the failure that follows
	    // in run is logged as a timeout.
	    // Read once: run's finally may clear the field meanwhile.
	    Socket s = socket;
	    if (timedOut || s == null) return;
	    timedOut = true;
	    // Closing the socket makes any read or write blocked in run fail with an exception, which
	    // run's catch block then logs.
	    s.close();
	} catch (IOException e) {}
    }

    /**
     * Returns -1 until run has chosen a protocol.
     */
    public int getProtocolVersion() {
        if (protocol != null)
            return protocol.getVersion();
        else 
            return -1;
    }


}
