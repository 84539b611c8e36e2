package marimba.persist;

import java.net.URL;

/**
 * A class loader for scripts, always created under the URLClassLoader of the code that
 * runs them (getParent_2).
 */
public class ScriptClassLoader extends URLClassLoader {
    public ScriptClassLoader(URLClassLoader parent, URL url) {
	super(parent, url);
    }
}
