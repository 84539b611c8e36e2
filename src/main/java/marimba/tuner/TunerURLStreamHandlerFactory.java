/*
 * Supplies TunerURLStreamHandler for "tuner" and FileURLStreamHandler for "file"; returning null
 * for any other protocol lets the JDK use its own handler.
 */
package marimba.tuner;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class TunerURLStreamHandlerFactory implements URLStreamHandlerFactory {
    public URLStreamHandler createURLStreamHandler(String protocol) {
	if (protocol.equals("tuner")) {
	    return new TunerURLStreamHandler();
	} else if (protocol.equals("file")) {
	    return new FileURLStreamHandler();
	}
	return null;
    }
}
