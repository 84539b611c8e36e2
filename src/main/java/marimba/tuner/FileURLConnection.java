/*
 * Serves a local file through a URL connection. connect opens the file, sets a content-type
 * guessed from the original name and a content-length from the bytes the stream reports available.
 * getInputStream connects on first use and returns that stream.
 */
package marimba.tuner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import marimba.io.FastInputStream;

import sun.net.www.MessageHeader;
import sun.net.www.URLConnection;

/** 
 * Represents a connection to a file URL.
 */
class FileURLConnection extends URLConnection {
	FastInputStream in;
	File file;
    String org;

	FileURLConnection(URL url, File file, String org) {
		super(url);
		this.file = file;
        this.org = org;
	}

	public void connect() throws IOException {
		MessageHeader headers = new MessageHeader();
		// Determine the MIME type from the file name.
        String mimeType = java.net.URLConnection.guessContentTypeFromName(org);
        // Names with no known type give null, so no content-type header is added.
        if (mimeType != null) {
            headers.add("content-type", mimeType);
        }
		in = new FastInputStream(file);
		headers.add("content-length", String.valueOf(in.available()));
		setProperties(headers);
		connected = true;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (!connected) {
			connect();
		}
		return in;
	}

}
