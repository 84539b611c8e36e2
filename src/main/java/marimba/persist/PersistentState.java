package marimba.persist;

import java.lang.reflect.Constructor;
import java.util.IdentityHashMap;

/**
 * Freezes a graph of PropertyObjects into PersistentObjects and thaws it back; the
 * subclasses write and read the PersistentObjects in a given format. Each frozen object
 * holds its class name under "class" and the values its getProperties stored. The graph
 * may be cyclic, so every object is registered before its properties are visited, and a
 * second visit returns the same object.
 */
public class PersistentState implements PropertyList {
    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_INTEGER = 3;
    public static final int TYPE_OBJECT_ARRAY = 4;
    public static final int TYPE_BYTE_ARRAY = 5;

    static final String CLASS = "class";

    /** PersistentObject -> Integer, the numbers a writer gives objects in first-seen order */
    IdentityHashMap hash = new IdentityHashMap();
    /** the next number for hash */
    int index;
    /** the object whose properties are being stored or read */
    PersistentObject current;

    /** PropertyObject -> PersistentObject, while freezing */
    IdentityHashMap frozen = new IdentityHashMap();
    /** PersistentObject -> PropertyObject, while thawing */
    IdentityHashMap thawed = new IdentityHashMap();

    public PersistentState() {
    }

//----------------------------------------------------------------------
// freeze and thaw
//----------------------------------------------------------------------

    public PersistentObject freezeObject(PropertyObject obj) {
	if (obj == null)
	    return null;
	PersistentObject po = (PersistentObject)frozen.get(obj);
	if (po != null)
	    return po;
	po = new PersistentObject(10);
	frozen.put(obj, po);
	po.add(CLASS, TYPE_TEXT, obj.getClass().getName());

	PersistentObject outer = current;
	current = po;
	obj.getProperties(this);
	current = outer;
	return po;
    }

    /**
     * Creates the object through the public no-argument constructor of its class and
     * registers it before its setProperties runs, so a reference back to it returns the
     * partly built object. The class itself need not be public (marimba.tuner.ServerEntry is
     * not). An object that cannot be created is reported and thawed as null.
     */
    public Object thawObject(PersistentObject po) {
	if (po == null)
	    return null;
	Object done = thawed.get(po);
	if (done != null)
	    return done;
	PropertyObject obj;
	try {
	    Constructor c = Class.forName((String)po.get(CLASS)).getConstructor(new Class[0]);
	    c.setAccessible(true);
	    obj = (PropertyObject)c.newInstance(new Object[0]);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	thawed.put(po, obj);

	PersistentObject outer = current;
	current = po;
	obj.setProperties(this);
	current = outer;
	return obj;
    }

//----------------------------------------------------------------------
// PropertyList
//----------------------------------------------------------------------

    public void setString(String name, String value, String def) {
	if (value != null && !value.equals(def))
	    current.add(name, TYPE_TEXT, value);
    }

    public String getString(String name, String def) {
	String v = (String)current.get(name);
	return (v != null) ? v : def;
    }

    public void setInteger(String name, int value, int def) {
	if (value != def)
	    current.add(name, TYPE_INTEGER, new Long(value));
    }

    public int getInteger(String name, int def) {
	Long v = (Long)current.get(name);
	return (v != null) ? (int)v.longValue() : def;
    }

    public void setLong(String name, long value, long def) {
	if (value != def)
	    current.add(name, TYPE_INTEGER, new Long(value));
    }

    public long getLong(String name, long def) {
	Long v = (Long)current.get(name);
	return (v != null) ? v.longValue() : def;
    }

    /** A boolean is stored as the integer 1 or 0. */
    public void setBoolean(String name, boolean value, boolean def) {
	if (value != def)
	    current.add(name, TYPE_INTEGER, new Long(value ? 1 : 0));
    }

    public boolean getBoolean(String name, boolean def) {
	Long v = (Long)current.get(name);
	return (v != null) ? (v.longValue() != 0) : def;
    }

    public void setObject(String name, Object value, Object def) {
	if (value != null && !value.equals(def))
	    current.add(name, TYPE_OBJECT, freezeObject((PropertyObject)value));
    }

    public Object getObject(String name, Object def) {
	PersistentObject v = (PersistentObject)current.get(name);
	return (v != null) ? thawObject(v) : def;
    }

    public void setObjectArray(String name, int count, Object[] value) {
	if (value == null)
	    return;
	PersistentObject[] v = new PersistentObject[count];
	for (int i = 0; i < count; i++)
	    v[i] = freezeObject((PropertyObject)value[i]);
	current.add(name, TYPE_OBJECT_ARRAY, v);
    }

    public Object[] getObjectArray(String name, Object[] def) {
	PersistentObject[] v = (PersistentObject[])current.get(name);
	if (v == null)
	    return def;
	Object[] objs = new Object[v.length];
	for (int i = 0; i < v.length; i++)
	    objs[i] = thawObject(v[i]);
	return objs;
    }

    public void setURL(String name, String url, String def) {
	setString(name, url, def);
    }

    public String getURL(String name, String def) {
	return getString(name, def);
    }
}
