/*
 * Loads a plugin's classes from a server channel's files. Each class name is turned into a path
 * relative to the base URL. That path is mapped through the channel's getChannelFile, and the
 * class bytes are read through a file URL.
 */
package marimba.transmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import marimba.persist.URLClassLoader;

public
class PluginClassLoader extends URLClassLoader {
    ServerChannel ch;

    public
    PluginClassLoader (URLClassLoader parent, URL url, ServerChannel ch) {
        super(parent, url);
        this.ch = ch;
        // Clears the parentFirst flag of the base loader for this loader.
        super.parentFirst = false;
    }

    protected
    Class load (String name) throws IOException, ClassNotFoundException {
        try {
            URL classUrl = new URL(url, name.replace('.', '/') + ".class");
            String path = classUrl.getFile();

            // strip the leading slash before a drive letter
            if ((path.length() >= 3) && ((path.charAt(0) == '/') && (path.charAt(2) == ':'))) {
                // For example, "/C:/plugin/A.class" becomes "C:/plugin/A.class" before it is
                // mapped to a channel file.
                path = path.substring(1);
            }

            path = ch.getChannelFile(path.replace('/', File.separatorChar)).getPath();

            URLConnection uc = new URL("file", "", -1, path.replace(File.separatorChar, '/')).openConnection();

            InputStream in = uc.getInputStream();

            try {
                return load(in, uc.getContentLength());
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            // A missing class file falls through to the null return, which signals that the class
            // was not found here.
            ;
        }

        return null;
    }
}
