package marimba.protocol;

/** Exception thrown when our decoder gets an index with version
 * other than what it expects.
 *
 * @see IndexIO
 */
public class IndexVersionException extends RuntimeException {
    IndexVersionException (String msg) {
        super(msg);
    }
}
