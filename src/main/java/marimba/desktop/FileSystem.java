package marimba.desktop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;

/**
 * File and socket operations that depend on the platform.
 */
public class FileSystem {
    /**
     * Creates or truncates f, making its parent directories as needed.
     */
    public static FileOutputStream createFile(File f) throws IOException {
	makeParent(f);
	return new FileOutputStream(f);
    }

    /**
     * Renames from to to, making to's parent directories as needed.
     * Returns true on success.
     */
    public static boolean renameFile(File from, File to) {
	makeParent(to);
	return from.renameTo(to);
    }

    /**
     * Removes f, and for a directory everything in it. Returns true if f is
     * gone afterwards, including when it did not exist.
     */
    public static boolean remove(File f) {
	// A symbolic link is removed itself; what it points to is left alone.
	if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
	    String[] list = f.list();
	    if (list != null) {
		for (int i = 0; i < list.length; i++) {
		    remove(new File(f, list[i]));
		}
	    }
	}
	return f.delete() || !f.exists();
    }

    public static boolean remove(String path) {
	return remove(new File(path));
    }

    /**
     * Removes path; a directory's contents only if recursive is set.
     */
    public static boolean remove(String path, boolean recursive) {
	File f = new File(path);
	if (recursive) {
	    return remove(f);
	}
	return f.delete() || !f.exists();
    }

    /**
     * Sets f's modification time to now, creating f empty if it does not
     * exist. Returns true on success.
     */
    public static boolean touch(File f) {
	if (f.exists()) {
	    return f.setLastModified(System.currentTimeMillis());
	}
	try {
	    createFile(f).close();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Makes close() on s linger up to seconds to send unsent data.
     */
    public static void setSocketLinger(Socket s, int seconds) {
	try {
	    s.setSoLinger(true, seconds);
	} catch (SocketException e) {
	}
    }

    private static void makeParent(File f) {
	String parent = f.getParent();
	if (parent != null) {
	    new File(parent).mkdirs();
	}
    }
}
