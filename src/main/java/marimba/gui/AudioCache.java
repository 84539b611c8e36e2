package marimba.gui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

/**
 * Sound clips by URL, loaded once. A file that doesn't exist gives a silent clip.
 */
public class AudioCache {
    static Hashtable cache = new Hashtable();

    public static AudioClip get(URL url) {
	String key = url.toExternalForm();
	synchronized (cache) {
	    AudioClip clip = (AudioClip) cache.get(key);
	    if (clip == null) {
		clip = load(url);
		cache.put(key, clip);
	    }
	    return clip;
	}
    }

    /**
     * Forgets the clips whose URL starts with prefix; null forgets all.
     */
    public static void flush(URL prefix) {
	ImageCache.flush(cache, prefix);
    }

    static AudioClip load(URL url) {
	if (!"file".equals(url.getProtocol()) || new File(url.getFile()).exists()) {
	    return Applet.newAudioClip(url);
	}
	return new AudioClip() {
	    public void play() {
	    }
	    public void loop() {
	    }
	    public void stop() {
	    }
	};
    }
}
