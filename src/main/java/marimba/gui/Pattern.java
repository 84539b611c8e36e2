package marimba.gui;

import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;

/**
 * Background patterns by URL: images that a widget with the "pattern" property tiles over its
 * background.
 */
public class Pattern {
    static Hashtable cache = new Hashtable();

    static Image get(URL url) {
	String key = url.toExternalForm();
	synchronized (cache) {
	    Image img = (Image) cache.get(key);
	    if (img == null) {
		img = ImageCache.load(url);
		cache.put(key, img);
	    }
	    return img;
	}
    }

    /**
     * Forgets the patterns whose URL starts with prefix; null forgets all.
     */
    public static void flush(URL prefix) {
	ImageCache.flush(cache, prefix);
    }
}
