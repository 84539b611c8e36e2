package marimba.persist;

/**
 * Named, typed values of one object being frozen or thawed. Each setter takes the default
 * and stores nothing when the value equals it (or is null); each getter returns the given
 * default when nothing is stored under the name.
 */
public interface PropertyList {
    public void setString(String name, String value, String def);
    public String getString(String name, String def);

    public void setInteger(String name, int value, int def);
    public int getInteger(String name, int def);

    public void setLong(String name, long value, long def);
    public long getLong(String name, long def);

    public void setBoolean(String name, boolean value, boolean def);
    public boolean getBoolean(String name, boolean def);

    /**
     * The value must be a PropertyObject; it is frozen in turn.
     */
    public void setObject(String name, Object value, Object def);
    public Object getObject(String name, Object def);

    /**
     * Stores the first count elements of the array; null elements are kept.
     */
    public void setObjectArray(String name, int count, Object[] value);
    public Object[] getObjectArray(String name, Object[] def);

    /**
     * Like setString and getString, but a PersistentState may rewrite the URL on the way.
     */
    public void setURL(String name, String url, String def);
    public String getURL(String name, String def);
}
