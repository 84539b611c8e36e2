package marimba.protocol;

import java.io.IOException;
import java.net.Socket;

import marimba.io.DecoderStream;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.transmitter.Handler;
import marimba.transmitter.RequestHandler;

/**
 *  
 * A Protocol object contains a socket connection to a Transmitter and
 * a command interpreter for parsing server replies and sending client
 * requests.
 *
 * Protocol subclasses are used to communicate with Transmitters with
 * a particular protocol version.
 *
 * @see ChannelManager
 * @see Channel
 * 
 */
public abstract class Protocol implements ProtocolConstants {
    static final boolean debug = false;
    static final int PROTOCOL_UNSUPPORTED = 1;

    /** The socket opened by this Protocol */
    protected Socket socket;

    /** Input stream from server, used by subclasses */
    public FastInputStream input;

    /** Output stream to server. */
    public FastOutputStream output;

    /** Determine the protocol from the next 4-bytes in the stream */
    public static Protocol determineProtocolFrom (RequestHandler rh)
        throws ProtocolException {
        FastInputStream in = rh.getInput();

        if (in.readInt() != ProtocolConstants.MAGIC_NUMBER) {
            in.backup(4);

            // Without the plain magic number the request is encoded,
            // so read it through a decoding stream instead.
            //
            in = new FastInputStream(new DecoderStream(in), 1024);
            rh.setInput(in);

            int magic;
            if ((magic = in.readInt()) != ProtocolConstants.MAGIC_NUMBER)
                throw new ProtocolException("Bad magic number: " + magic);
        }

        return Protocol.lookup(in);
    }


    /** Lookup and instantiate a Protocol object of a particular
     * version.  Use this method for explicitly creating Protocol
     * subclasses for a particular version.
     */
    public static Protocol lookup (int version) {
        Protocol p = null;

        try {
            p = (Protocol)Class.forName("marimba.protocol.Protocol_" + version).newInstance();
        }
        catch (Exception ex) {
            throw new ProtocolException(version);
        }

        return p;
    }

    /** Lookup a Protocol object based on the input stream.  Read a
     * short from the stream which indicates the version of the object
     * to create.
     */
    public static Protocol lookup (FastInputStream in) {
        Protocol p = null;

        short version = in.readShort();

        try {
            p = (Protocol)Class.forName("marimba.protocol.Protocol_" + version).newInstance();
            p.input = in;
        }
        catch (Exception ex) {
            throw new ProtocolException(version);
        }

        return p;
    }


    /** Retrieve the version of this Protocol object */
    public abstract int getVersion();

    /** 
     * The Transmitter might close its socket, so let the Protocol know not
     * to leave any hanging objects around.
     */
    public void cleanup() {
    }

    /**
     * Initialize the protocol with a client connection to a Transmitter.
     */
    public void initialize (Socket s, String host, int port, boolean useProxy)
        throws IOException {
        socket = s;

        input  = new FastInputStream(s.getInputStream());
        output = new FastOutputStream(s.getOutputStream());

        if (useProxy) {
            // a proxy needs the absolute URI
            output.print("POST http://" + host +
                         ":" + port + "/channels HTTP/1.0\r\n") ;
        } else {
            output.print("POST /channels HTTP/1.0\r\n") ;
        }
    }

    /**
     * Send a request to the Transmitter.
     *
     * @param manager  The Channel manager that initiated this request.
     * @param request  The request that is ready to be written
     */
    public abstract boolean sendRequest(ChannelManager manager,
                                        ChannelRequest request) throws IOException;


    /**
     * Handle a reply from the server
     *
     * @param cmgr  The Channel manager that initiated this request.
     * @param req   The request that is being handled.
     */
    public abstract boolean handleReply(ChannelManager cmgr, ChannelRequest req)
        throws IOException, InternalError;

    /**
     * Read a series of requests from the RequestHandler
     *
     * @param  rh   The RequestHandler connected to the client
     * @return  The requests from the client
     */
    public abstract Handler readRequests(RequestHandler rh)
        throws InternalError, IOException;

    /**
     * Read an index from the stream.
     *
     * @param in  The stream to read the index from
     */
    public abstract Index readIndex( FastInputStream in ) ;

    /**
     * Write an index to the stream.
     *
     * @param index  The index to be written
     * @param out    The stream to write the index to
     */
    public abstract void writeIndex( Index index, FastOutputStream out ) ;

    /**
     * Tell the client that updates follow.
     *
     * @param ncmds    The number of file commands that follow.
     * @param length   The length of the update.
     * @param hasData  Whether file data follows.
     */
    public abstract void replyUpdatesFollow( int ncmds, int length, boolean hasData ) ;

    /**
     * Tell the client that an index is required.  Not supported by
     * default.
     */
    public void replyIndexRequired() {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Tell the client that the channel has no updates.
     */
    public abstract void replyNoUpdates();

    /**
     * The transmitter this client connects to was busy.
     * 
     * @param wait   The amount of time to wait until retrying.
     */
    public void replyTransmitterBusy(int wait) {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * The Transmitter didn't know about the channel :(
     */
    public abstract void replyNoSuchChannel();

    /**
     * Tell the client that the user limit was exceeded.
     */
    public void replyUserLimitExceeded () {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * The client just unsubscribed the channel from this host, so confirm
     * it.
     */
    public void replyUnsubscribeOK() {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * The client is supposed to go get the channel from another 
     * host, so tell them.
     */
    public void replyRedirect (String host, int port) {
        throw new RuntimeException("Operation not supported.");
    }

    /**
     * The client requested a version of the protocol which is not
     * supported by the transmitter, so return the version
     * the transmitter supports.
     *
     * Clients of version 11 and later first get a header starting
     * with the magic number.
     */
    public static void
        replyProtocolUnsupported (FastOutputStream out, int version, int supported) {
        if (version >= 11) {
            out.writeInt(ProtocolConstants.MAGIC_NUMBER);
            out.writeShort(0);
            out.writeInt(0);
        }

        out.write(PROTOCOL_UNSUPPORTED);
        out.writeShort(supported);
    }

    /**
     * Compute the length of the the Protocol not supported message.
     *
     * @param   version     The protocol version in use.
     *
     * @return  The length of the reply.
     */
    public static int getReplyProtocolUnsupportedLength (int version) {
        return (version >= 11 ? 13 : 3);
    }

    public abstract boolean dataWithCommands () ;

    /**
     * Send to the client a create file operation.
     *
     * @param fc FileCommand representing the desired action
     */
    public abstract void replyCreate(Handler send, FileCommand fc) throws IOException;

    /**
     * Send to the client an update file operation.
     *
     * @param fc FileCommand representing the desired action
     */
    public abstract void replyUpdate(Handler send, FileCommand fc)  throws IOException;

    /**
     * Send to the client a delete file operation.
     *
     * @param fc FileCommand representing the desired action
     */    
    public abstract void replyDelete(Handler send, FileCommand fc)  throws IOException;

    /**
     * Send out a file to the client.
     */    
    public abstract void sendFile(Handler send, FileCommand fc) throws IOException;

    /**
     * Tell the client that files follow.
     *
     * @param nfiles  The number of files that the server will send to
     *                the client.
     */    
    public void replyFilesFollow(int nfiles) {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Send a file together with its checksum to the client.
     *
     * @param send      The handler writing the reply.
     * @param fCmd      The FileCommand to send to the client.
     */

    public void replyFileWithChecksum(Handler send, FileCommand fCmd)  throws IOException {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Send an error message to the client.
     *
     * @param errcode       The error code for this request.
     * @param errstr        The text describing the error that occurred.
     */    
    public void replyError(int errcode, String errstr) throws IOException {
        throw new RuntimeException("Operation not supported");
    }

    public String toString() {
        return getClass().getName();
    }


}
