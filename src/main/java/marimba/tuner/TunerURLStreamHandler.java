/*
 * Resolves URLs of the form //host:port/channel/path to a file of a channel on a known server. The
 * server comes from ServerEntry by "host:port" and the channel from its entry by the first path
 * segment. An empty path or one ending in "/" means index.html, and "_data_/" paths map into the
 * channel's data directory. Paths with a ".." segment are refused, a missing file is retried as
 * path/index.html, and a directory is reopened as a URL ending in index.html. Every unresolved
 * case ends in FileNotFoundException.
 */
package marimba.tuner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.StringTokenizer;

import marimba.protocol.Channel;

class TunerURLStreamHandler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
	String host = url.getHost() + ":" + url.getPort();
	ServerEntry se = ServerEntry.findServer(host);
	if (se == null) {
	    throw new FileNotFoundException("server not found: "+host);
	}
	String file = url.getFile();
	// The search starts after the leading slash: "/chan/a.html" gives channel "chan" and path
	// "a.html", while "/chan" alone has no second slash and is not found.
	int slash = file.indexOf('/', 1);
	if (slash < 0) {
	    throw new FileNotFoundException(url.toExternalForm());
	}
	String cname = file.substring(1, slash);
    String cfiles = file.substring(slash+1);
    if (cfiles.length() == 0) {
        cfiles = "index.html";
    } else if (cfiles.endsWith("/")) {
        cfiles = cfiles +"index.html";
    }
    // Tested after index.html is appended, splitting on both '/' and the platform separator, so a
    // ".." written with either separator is caught.
    if (hasParentReference(cfiles)) {
        throw new FileNotFoundException(url.toExternalForm());
    }
	ChannelEntry ce = se.findChannel(cname);
    if (ce != null) {
	    Channel c = ce.channel;

        String cfiles2;
        File cfile;
        
	    if (cfiles.startsWith("_data_/")) {
            cfiles2 = cfiles.substring(7).replace('/', File.separatorChar);
	        cfile = new File(ce.getDataDirectory() + cfiles2);
        } else {
            cfiles2 = cfiles.replace('/', File.separatorChar);
            cfile = c.getChannelFile(cfiles2);
        }

        if (!cfile.exists()) { // append index.html
            cfiles2 = cfiles2 + File.separatorChar + "index.html";
            // A data path gets index.html appended to the file itself; a channel path is resolved
            // again through getChannelFile.
            cfile = cfiles.startsWith("_data_/") ? new File(cfile, "index.html") : c.getChannelFile(cfiles2);
        }
        if (cfile.isDirectory()) { // append index.html
            try {
                // Rebuilding from the URL and its file part drops any #ref; the recursive call
                // then opens the index.html under the directory.
                String extform = new URL(url, file).toExternalForm(); // without the #ref
                
                String append = extform.endsWith("/") ? "index.html" : "/index.html";
                return openConnection(new URL(extform+append));
            } catch (MalformedURLException mue) { mue.printStackTrace(); }
        }

	    if (cfile.canRead()) {
		    return new TunerURLConnection(url, cfile, cfiles2);
        }
	}
	throw new FileNotFoundException(url.toExternalForm());
    }

    private static boolean hasParentReference(String path) {
	StringTokenizer st = new StringTokenizer(path, "/" + File.separatorChar);
	while (st.hasMoreTokens()) {
	    if (st.nextToken().equals("..")) {
		return true;
	    }
	}
	return false;
    }
}
