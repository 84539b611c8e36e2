/*
 * Opens file URLs by mapping the URL path to a local File, failing early when it cannot be read.
 */
package marimba.tuner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** 
 * Represents the protocol handler for file type URLs.
 */
class FileURLStreamHandler extends URLStreamHandler {
	protected URLConnection openConnection(URL u) throws IOException {
		// Slashes become the platform separator, so /a/b maps to \a\b on Windows.
		File file = new File(u.getFile().replace('/', File.separatorChar));
		if (file.canRead()) {
			return new FileURLConnection(u, file, file.getPath());
		} else {
			throw new FileNotFoundException(u.toExternalForm());
		}
	}
}
