/*
 * Builds a class loader for one channel whose search path comes from the channel's codebase
 * property, then its colon-separated classpath parameter. Each entry becomes either a directory
 * URL resolved against the channel base or an open zip file. load asks the superclass first, then
 * walks the entries in that order, and returns null when nothing matches. close releases the zips
 * and disposes the windows held in the shared window list.
 */
package marimba.tuner;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.persist.URLClassLoader;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ApplicationClassLoader extends URLClassLoader {
    /**
     * Length of the parallel urls and zips arrays; a given index holds at most one non-null slot,
     * and both stay null if opening or parsing failed.
     */
    int pathlen;
    URL[] urls;
    ZipFile[] zips;
    /**
     * Makes the package warning print at most once per loader.
     */
    boolean warned;
    Vector windows = new Vector(); 

    ApplicationClassLoader(ChannelEntry e) {
        super(null, e.base, e.absdir);
        parentFirst = false;
        Vector v = new Vector();
        // The codebase goes in first, so it is searched before any classpath entry.
        String cb = e.props.getProperty("codebase");
        if (cb != null) {
            cb = cb.trim();
            // A trailing slash makes URL resolution treat the entry as a directory: "lib/" plus
            // "a/B.class" gives base/lib/a/B.class, whereas "lib" would have its last segment
            // replaced.
            if (!cb.endsWith("/")) {
                cb = cb + "/";
            }
            v.addElement(cb);
        }
        cb = e.param.getProperty("classpath");
        if (cb != null) {
            // StringTokenizer skips empty tokens, so "a::b" yields only two entries.
            StringTokenizer st = new StringTokenizer(cb, ":");
            while (st.hasMoreElements()) {
                v.addElement(st.nextElement());
            }

        }
        pathlen = v.size();
        if (pathlen > 0) {
            urls = new URL[pathlen];
            zips = new ZipFile[pathlen];
            for (int i = 0; i < pathlen; i++) {
                String url = ((String) v.elementAt(i)).trim();
                // "." stands for the channel base itself.
                if (url.equals(".")) {
                    urls[i] = e.base;
                } else if (url.endsWith(".zip")) {
                    try {
                    	zips[i] = new ZipFile(e.channel.getChannelFile(url));
                    } catch (IOException ex) {
                    	ex.printStackTrace();
                    }
                } else {
                    try {
                        if (!url.endsWith("/")) {
                            url = url + "/";
                        }
                        urls[i] = new URL(e.base, url);
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the first match in search order, or null; a FileNotFoundException on a directory
     * entry just moves on to the next entry.
     */
    protected Class load(String name) throws IOException, ClassNotFoundException {
        // JDK 1.2 and later no longer ask the security manager before defining a class. It gets
        // the whole name and tests each package prefix of it.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPackageDefinition(name);
        }
        Class cl = super.load(name);
        if (cl != null) {
            return cl;
        }
        if (pathlen != 0) {
            // For example, "a.b.C" becomes "a/b/C.class", used both as a relative URL and as a zip
            // entry name.
            String suffix = name.replace('.', '/') + ".class";
	    for (int i=0; i<pathlen; i++) {
	    	if (urls[i] != null) {
                    try {
                        URL url = new URL(urls[i], suffix);
                        URLConnection  con = url.openConnection();
                        InputStream   in = con.getInputStream();
                        try {
                            // The reported content length is passed along as the expected class
                            // size.
                            return load(in, con.getContentLength());
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                    }
	    	}
                
            if (zips[i] != null) {
                ZipEntry entry = zips[i].getEntry(suffix);
                if (entry != null) {
                    try {
                        InputStream in = zips[i].getInputStream(entry);
                        try {
                           return load(in, (int) entry.getSize());
                        } finally {
                           in.close();
                        }
                    } catch (IOException e) {
                        // A read error inside a zip ends the whole search with null instead of
                        // trying the later entries.
                        e.printStackTrace();
                        return null;
                    }
                }
	    	}
            }
        }
        if (!warned && name.startsWith("marimba.gui.")) {
            System.out.println("warning: Bongo will be unbundled in future releases. See http://www.vendor.example/developers/bongo-unbundle.html for more information.");
            warned = true;
        }
        return null;
    }

    public void close() {
        // Errors while closing are ignored so every zip still gets closed.
        for (int i = 0; i < pathlen; i++) {
            if(zips[i] != null){
                try {
                    zips[i].close();
                } catch (IOException e) {
                }
            }
        }

        // Walks the list from the end; ThreadDeath is rethrown so a thread stop still propagates,
        // while any other failure is swallowed so the remaining windows are still hidden and
        // disposed.
        for (int i = windows.size(); i-- > 0;) {
            Window w = (Window) windows.elementAt(i);
            try {
                w.hide();
                w.dispose();
            } catch (ThreadDeath x) {
                throw x;
            } catch (Throwable x) {}
        }
    }

}
