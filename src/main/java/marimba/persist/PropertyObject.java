package marimba.persist;

/**
 * An object that can be frozen into a PersistentState and thawed back. It writes its
 * named values in getProperties and reads them back in setProperties. Thawing creates it
 * by its class name through its public no-argument constructor.
 */
public interface PropertyObject {
    /**
     * Stores this object's values into the list. Values equal to their defaults are not stored.
     */
    public void getProperties(PropertyList pl);

    /**
     * Reads this object's values back from the list; missing values come back as the defaults.
     */
    public void setProperties(PropertyList pl);
}
