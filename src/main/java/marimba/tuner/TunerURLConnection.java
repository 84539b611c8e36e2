/*
 * A FileURLConnection for tuner: URLs whose overrides only delegate to the superclass;
 * TunerSecurityManager.checkFileAccess waives its checks while this class is on the stack.
 */
package marimba.tuner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class TunerURLConnection extends FileURLConnection {
    TunerURLConnection(URL url, File file, String path) {
	super(url, file, path);
    }

    public InputStream getInputStream() throws IOException {
	return super.getInputStream();
    }

    public void connect() throws IOException {
	super.connect();
    }
}
