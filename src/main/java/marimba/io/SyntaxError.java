package marimba.io;

/**
 * A syntax error found while parsing text input.
 */
public class SyntaxError extends Exception {
    public SyntaxError(String msg) {
	super(msg);
    }
}
