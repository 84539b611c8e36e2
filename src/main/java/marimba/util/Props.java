package marimba.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties bound to a file, with a title and an optional defaults layer.
 * Lookups fall through to the defaults; load and save touch only this
 * object's own entries. The file is in java.util.Properties' text form.
 */
public class Props extends Properties {
    String title;
    String file;

    public Props(String title, String file) {
	this(null, title, file);
    }

    public Props(Properties defaults, String title, String file) {
	super(defaults);
	this.title = title;
	this.file = file;
    }

    public String getFile() {
	return file;
    }

    /**
     * Reads the file into this object's own entries. Returns false if there
     * is no file or it can't be read.
     */
    public boolean load() {
	if (file == null) {
	    return false;
	}
	FileInputStream in = null;
	try {
	    in = new FileInputStream(file);
	    load(in);
	    return true;
	} catch (IOException e) {
	    return false;
	} catch (IllegalArgumentException e) {
	    // a malformed \\u escape
	    return false;
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    }
	}
    }

    /**
     * Writes this object's own entries, not the defaults, to the file with
     * the title as header comment. Returns false if it can't be written.
     * With no file there is nothing to write to, and it returns true.
     */
    public boolean save() {
	if (file == null) {
	    return true;
	}
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(file);
	    store(out, title);
	    out.close();
	    out = null;
	    return true;
	} catch (IOException e) {
	    return false;
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException e) {
		}
	    }
	}
    }

    /**
     * Sets key in this object's own entries, so the next save writes it.
     */
    public void setProp(String key, String value) {
	put(key, value);
    }

    /**
     * Copies other's own entries into this object, replacing equal keys.
     */
    public void addPropsFrom(Props other) {
	for (Enumeration e = other.keys(); e.hasMoreElements();) {
	    Object key = e.nextElement();
	    put(key, other.get(key));
	}
    }
}
