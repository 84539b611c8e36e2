package marimba.persist;

import java.util.Hashtable;

/**
 * The frozen form of one object: its attributes in the order they were added, and a
 * table from attribute name to value. Objects are told apart by identity: since JDK 1.2
 * a Hashtable compares by content, which would merge two equal-looking objects.
 */
public class PersistentObject extends Hashtable {
    PersistentAttribute[] atts;
    int natts;

    public PersistentObject(int initialCapacity) {
	super(initialCapacity);
	atts = new PersistentAttribute[initialCapacity > 0 ? initialCapacity : 1];
    }

    /**
     * Appends the attribute. A null value is kept in the list but not in the table.
     */
    public void add(PersistentAttribute att) {
	if (natts == atts.length) {
	    PersistentAttribute[] a = new PersistentAttribute[natts * 2];
	    System.arraycopy(atts, 0, a, 0, natts);
	    atts = a;
	}
	atts[natts++] = att;
	if (att.value != null)
	    put(att.name, att.value);
    }

    public void add(String name, int type, Object value) {
	add(new PersistentAttribute(name, type, value));
    }

    public boolean equals(Object o) {
	return o == this;
    }

    public int hashCode() {
	return System.identityHashCode(this);
    }
}
