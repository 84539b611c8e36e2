package marimba.persist;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.SyntaxError;

/**
 * The compact binary form of the text format. A file starts with the int MAGIC and the
 * short VERSION, followed by one object. An object is a tag byte: NULL; REF and the int
 * number of an object written before (objects are numbered from 0 in first-seen order, as
 * in the text format); or NEW, the int count of attributes and each attribute as its UTF
 * name, its type byte and its value. Values: TEXT is UTF; INTEGER a long; OBJECT an object;
 * OBJECT_ARRAY the int length and the objects; BYTE_ARRAY the int length and the bytes.
 */
public class BinaryPersistentState extends PersistentState {
    static final int MAGIC = 0x50455253;	// "PERS"
    static final int VERSION = 1;

    static final int NULL = 0;
    static final int REF = 1;
    static final int NEW = 2;

    // objects in the order they were read; a REF number indexes this
    Vector loaded = new Vector();

    public BinaryPersistentState() {
	super();
    }

//----------------------------------------------------------------------
// save
//----------------------------------------------------------------------

    public void save(FastOutputStream out, PropertyObject obj) throws IOException {
	save(out, freezeObject(obj));
    }

    public void save(FastOutputStream out, PersistentObject obj) throws IOException {
	out.writeInt(MAGIC);
	out.writeShort(VERSION);
	saveObject(out, obj);
	// writes do not throw; a failed one (such as a string too long for UTF) sets the flag
	if (out.getError())
	    throw new IOException("write failed");
    }

    void saveObject(FastOutputStream out, PersistentObject o) {
	if (o == null) {
	    out.write(NULL);
	    return;
	}
	Integer i = (Integer)hash.get(o);
	if (i != null) {
	    out.write(REF);
	    out.writeInt(i.intValue());
	    return;
	}
	hash.put(o, new Integer(index++));
	out.write(NEW);
	out.writeInt(o.natts);
	for (int j = 0; j < o.natts; j++) {
	    PersistentAttribute att = o.atts[j];
	    out.writeUTF(att.name);
	    out.write(att.type);
	    switch (att.type) {
	    case TYPE_OBJECT:
		saveObject(out, (PersistentObject)att.value);
		break;

	    case TYPE_TEXT:
		out.writeUTF((String)att.value);
		break;

	    case TYPE_INTEGER:
		out.writeLong(((Long)att.value).longValue());
		break;

	    case TYPE_OBJECT_ARRAY: {
		PersistentObject[] v = (PersistentObject[])att.value;
		out.writeInt(v.length);
		for (int k = 0; k < v.length; k++)
		    saveObject(out, v[k]);
		break;
	    }

	    case TYPE_BYTE_ARRAY: {
		byte[] v = (byte[])att.value;
		out.writeInt(v.length);
		out.write(v, 0, v.length);
		break;
	    }
	    }
	}
    }

//----------------------------------------------------------------------
// load
//----------------------------------------------------------------------

    public Object loadObject(FastInputStream in) throws IOException, SyntaxError {
	return thawObject(loadPersistentObject(in));
    }

    public PersistentObject loadPersistentObject(FastInputStream in) throws IOException, SyntaxError {
	if (in.readInt() != MAGIC)
	    throw new SyntaxError("not a binary persistent state");
	int version = in.readShort();
	if (version != VERSION)
	    throw new SyntaxError("unknown version: " + version);
	PersistentObject obj = loadObject0(in);
	// reads do not throw; a short file sets the flag
	if (in.getError())
	    throw new EOFException("truncated binary persistent state");
	return obj;
    }

    PersistentObject loadObject0(FastInputStream in) throws IOException, SyntaxError {
	int tag = in.read();
	switch (tag) {
	case NULL:
	    return null;

	case REF: {
	    int i = in.readInt();
	    if (i < 0 || i >= loaded.size())
		throw new SyntaxError("invalid reference: " + i);
	    return (PersistentObject)loaded.elementAt(i);
	}

	case NEW: {
	    int natts = length(in);
	    PersistentObject obj = new PersistentObject(natts);
	    // registered before its attributes, as numbered on the save side
	    loaded.addElement(obj);
	    for (int j = 0; j < natts; j++) {
		String name = in.readUTF();
		int type = in.read();
		Object value;
		switch (type) {
		case TYPE_OBJECT:
		    value = loadObject0(in);
		    break;

		case TYPE_TEXT:
		    value = in.readUTF();
		    break;

		case TYPE_INTEGER:
		    value = new Long(in.readLong());
		    break;

		case TYPE_OBJECT_ARRAY: {
		    PersistentObject[] v = new PersistentObject[length(in)];
		    for (int k = 0; k < v.length; k++)
			v[k] = loadObject0(in);
		    value = v;
		    break;
		}

		case TYPE_BYTE_ARRAY: {
		    byte[] v = new byte[length(in)];
		    in.readFully(v, 0, v.length);
		    value = v;
		    break;
		}

		default:
		    throw new SyntaxError("invalid type: " + type);
		}
		obj.add(name, type, value);
	    }
	    return obj;
	}

	default:
	    throw new SyntaxError("invalid tag: " + tag);
	}
    }

    private int length(FastInputStream in) throws IOException, SyntaxError {
	int len = in.readInt();
	if (in.getError())
	    throw new EOFException("truncated binary persistent state");
	if (len < 0)
	    throw new SyntaxError("invalid length: " + len);
	return len;
    }
}
