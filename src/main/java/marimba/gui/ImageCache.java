package marimba.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Images by URL, loaded once. The image may still be loading when it is handed out. A file that
 * doesn't exist gives a blank image.
 */
public class ImageCache {
    static Hashtable cache = new Hashtable();

    public static Image get(URL url) {
	String key = url.toExternalForm();
	synchronized (cache) {
	    Image img = (Image) cache.get(key);
	    if (img == null) {
		img = load(url);
		cache.put(key, img);
	    }
	    return img;
	}
    }

    /**
     * Forgets the images whose URL starts with prefix; null forgets all.
     */
    public static void flush(URL prefix) {
	flush(cache, prefix);
    }

    static Image load(URL url) {
	Toolkit tk = Toolkit.getDefaultToolkit();
	if ("file".equals(url.getProtocol()) && !new File(url.getFile()).exists()) {
	    return tk.createImage(new MemoryImageSource(1, 1, new int[1], 0, 1));
	}
	return tk.createImage(url);
    }

    static void flush(Hashtable cache, URL prefix) {
	String p = (prefix == null) ? "" : prefix.toExternalForm();
	synchronized (cache) {
	    for (Enumeration e = cache.keys(); e.hasMoreElements();) {
		String key = (String) e.nextElement();
		if (key.startsWith(p)) {
		    Object o = cache.remove(key);
		    if (o instanceof Image) {
			((Image) o).flush();
		    }
		}
	    }
	}
    }
}
