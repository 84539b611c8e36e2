package marimba.protocol;

/** 
 *  
 * Exception thrown on an invalid magic number or an unsupported
 * protocol version.
 *
 */
public class ProtocolException extends RuntimeException {
    int version;

    public ProtocolException (String s) {
        super(s);

        version = -1;
    }

    public ProtocolException (int version) {
        super ("Version " + version + " not supported");

        this.version = version;
    }

    public int getVersion () {
        return version;
    }
}
