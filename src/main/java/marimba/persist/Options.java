package marimba.persist;

import java.util.Hashtable;

/**
 * A table of named integer options, such as the words accepted by a property.
 */
public class Options extends Hashtable {
    public Options() {
	super();
    }

    public void add(String name, int value) {
	put(name, new Integer(value));
    }

    /**
     * Returns the value for the name, or def when the name is null or unknown.
     */
    public int get(String name, int def) {
	if (name == null)
	    return def;
	Integer v = (Integer)get(name);
	return (v != null) ? v.intValue() : def;
    }
}
