package marimba.tuner;

/**
 * A security exception raised by the tuner.
 */
public class TunerSecurityException extends SecurityException {

    public TunerSecurityException(String msg) {
        super(msg);
    }

}
