package marimba.persist;

import java.net.URL;

/**
 * PersistentState with a special treatment for URLs: 
 * convert absolute URL to relative URL when saving, and relative
 * back to absolute URL when loading. 
 */
public class RenamePersistentState extends PersistentState {
    String activePrefix;
    String persistentPrefix;

    public RenamePersistentState(URL baseActive) {
	this(baseActive, null);
    }

    public RenamePersistentState(URL baseActive, URL basePersistent) {
	super();
	activePrefix = baseActive.toExternalForm();
	activePrefix = activePrefix.substring(0, activePrefix.lastIndexOf('/')+1);

	if (basePersistent != null) {
	    persistentPrefix = basePersistent.toExternalForm();
	    persistentPrefix = persistentPrefix.substring(0, persistentPrefix.lastIndexOf('/')+1);
	}
    }

    public void setURL(String name, String url, String def) {
	// A null or default value is not stored, so getURL later returns the caller's default.
	if (url == null || url.equals(def))
	    return;
	
	// relative URL -> absolute (while saving)
	if (url.indexOf(':') < 0 && !url.startsWith("~"))
	    url = activePrefix + url;
	if (persistentPrefix != null && url.startsWith(persistentPrefix))
	    url = url.substring(persistentPrefix.length());
	current.add(name, TYPE_TEXT, url);
    }

    public String getURL(String name, String def) {
	String url = (String)current.get(name);
	if (url == null)
	    return def;

	// relative URL -> absolute (while loading)
	if (persistentPrefix != null && url.indexOf(':') < 0 && !url.startsWith("~"))
	    url = persistentPrefix + url;
	// Loading reverses saving: stored relative values get the persistent prefix, and values under
	// the active base are returned relative to it.
	if (url.startsWith(activePrefix))
	    url = url.substring(activePrefix.length());
	return url;
    }
}
