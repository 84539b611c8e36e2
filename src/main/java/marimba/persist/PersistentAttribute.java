package marimba.persist;

/**
 * One named, typed value of a PersistentObject. The type is one of the
 * PersistentState.TYPE_ constants.
 */
public class PersistentAttribute {
    String name;
    int type;
    Object value;

    public PersistentAttribute(String name, int type, Object value) {
	this.name = name;
	this.type = type;
	this.value = value;
    }
}
