package marimba.protocol;

public interface ProtocolConstants {
    public static final int MAGIC_NUMBER = 0xcafebeef;
    public static final int PROTOCOL_VERSION = 11;
    public static final String USER_AGENT_NAME = "Tuner";

    /** Default protocol port */
    public static final int DEFAULT_PORT = 80;

    /** Default port offset for administrative functions */
    public static final int ADMIN_PORT_OFFSET = 2000;

    /** Command values */
    public static final int CREATE_FILE = 1;
    public static final int CREATE_DIRECTORY = 2;
    public static final int UPDATE_FILE = 3;
    public static final int DELETE_PATH = 4;

    /**
     * Status codes for the ChannelRequest:
     *
     *  <li>QUEUED	Waiting
     *  <li>CONNECTING	Connecting
     *  <li>SENDING	Sending request
     *  <li>WAITING	Waiting for reply
     *  <li>RECEIVING	Receiving reply
     *  <li>PROCESSING	Processing
     *  <li>DONE	Done
     *  <li>ERROR	Error
     *  <li>CANCELED	Canceled
     */
    public static final int QUEUED     = 0;
    public static final int CONNECTING = 1;
    public static final int SENDING    = 2;
    public static final int WAITING    = 3;
    public static final int RECEIVING  = 4;
    public static final int PROCESSING = 5;
    public static final int DONE       = 6;
    public static final int ERROR      = 7;
    public static final int CANCELED   = 8;


    // Errors that have something to do with the Socket connection
    public static final int ERROR_UNKNOWN_HOST    = 100;
    public static final int ERROR_CONNECT_FAILED  = 101;
    public static final int ERROR_PROTOCOL        = 102;
    public static final int ERROR_NETWORK         = 103;

    // Errors that have something to do with the Transmitter's machine
    public static final int ERROR_FILE_IO      = 104;
    public static final int ERROR_DISK_FULL    = 105;
    public static final int ERROR_CACHE        = 106;

    // Errors restoring connection with Transmitter
    public static final int ERROR_NO_SUCH_CHANNEL = 107;
    public static final int ERROR_TRANSMITTER_BUSY = 108; 

    // Channel Manager internal error
    public static final int ERROR_INTERNAL = 109; 

    // Username/Password mismatch
    public static final int ERROR_AUTHENTICATION = 110; 

    // Errors reported by the transmitter
    public static final int ERROR_TRANSMITTER_EXPIRED = 111;
    public static final int ERROR_TRANSMITTER_ERROR = 112;
    public static final int ERROR_TRANSMITTER_USER_LIMIT_EXCEEDED = 113;

    // ChannelRequest Type
    public static final int BRINGOVER_REQUEST = 1;
    public static final int CACHE_CHECK_REQUEST = 2;
    public static final int INSTALL_REQUEST = 3;
    public static final int REMOVE_REQUEST = 4;
    public static final int UNSUBSCRIBE_REQUEST = 5;
    public static final int GETFILES_REQUEST = 6;
    public static final int REDIRECT_REQUEST = 7;

    // Client type
    public static final int TUNER = 1;
    public static final int REPEATER = 2;
    public static final int PUTBACK = 3;
    public static final int PROXY = 4;

    /** Versions for Index Format */
    public static final int INDEX_VERSION       = 3;

    /** Index style bits.  The values can be OR'd together to get a
     * combined style.
     */
    public static final int INDEX_CHECKSUMS     = (1 << 0);
    public static final int INDEX_MODTIMES      = (1 << 1);
    public static final int INDEX_SIZE          = (1 << 2);
}
