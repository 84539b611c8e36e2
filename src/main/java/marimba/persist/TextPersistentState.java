/*
 * Writes a tree of persistent objects as readable text and parses that text back. On saving,
 * saveNeeded decides for each value whether to print an "@n" back-reference, and saveObject writes
 * "{name=value,...}" with quoted escaped strings, decimal integers, "[n,...]" object arrays and
 * "<hex>" bytes. On loading, loadPersistentObject and loadAttribute descend recursively over a
 * ScannerInputStream, and the loaded list resolves "@n". main converts between this text form and
 * BinaryPersistentState.
 */
package marimba.persist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.ScannerInputStream;
import marimba.io.SyntaxError;

/**
 * The human-readable text format can be used to debug the JRE, 
 * persist portable objects, and to transfer small amount of data 
 * across platforms. It can be greatly optimized when size is 
 * an issue (such as in download), by punching out spaces, converting 
 * intergral values to integer, converting bytes to radix-64 ASCII, 
 * compressing the data, etc.
 */
public class TextPersistentState extends PersistentState {

    public TextPersistentState() {
	super();
    }

    // loaded
    Vector loaded = new Vector();
    
//----------------------------------------------------------------------
// save
//----------------------------------------------------------------------

    public void save(FastOutputStream out, PropertyObject obj) {
	// freezeObject first turns the property object into a PersistentObject, so both entry points
	// share one encoding.
	save(out, freezeObject(obj));
    }

    public void save(FastOutputStream out, PersistentObject obj) {
	if (saveNeeded(out, obj, TYPE_OBJECT))
	    saveObject(out, obj);
	// The newline ends the record even when only an "@n" reference was printed.
	out.println();
    }

    boolean saveNeeded(FastOutputStream out, Object o, int type) {
	// Only values passed as TYPE_OBJECT are tracked; any other call prints nothing and returns
	// true, so the caller writes the value inline.
	if (type != TYPE_OBJECT) 
	    return true;
	// hash and index stay on this instance across save calls, so a later save can refer by "@n" to
	// an object written earlier.
	Integer i = (Integer)hash.get(o);
 	if (i != null) {
	    out.print('@');
	    out.print(i.intValue());
	    return false;
	} else {
	    hash.put(o, new Integer(index++));
	    return true;
	}
    }

    void saveObject(FastOutputStream out, PersistentObject o) {
	out.println();
	out.print('{');

	PersistentAttribute[] atts = o.atts;
	int natts = o.natts;
	for (int i = 0; i < natts; i++) {
	    PersistentAttribute att = atts[i];
	    if (i > 0)
		out.print(',');
	    if (saveNeeded(out, att, 14)) {
		if (saveNeeded(out, att.name, TYPE_TEXT))
		    out.print(att.name);

		// value
		out.print('=');
		if (saveNeeded(out, att.value, att.type)) {
		    switch (att.type) {
		    case TYPE_OBJECT:
			saveObject(out, (PersistentObject)att.value);
			break;

		    case TYPE_TEXT: {
			String v = (String)att.value;
			out.print('\"');
			int length = v.length();
			for (int j = 0; j < length; j++) {
			    char ch = v.charAt(j);
			    switch (ch) {
			    case '\"':
				out.print("\\\""); break;
			    case '\\':
				out.print("\\\\"); break;
			    case '\'':
				out.print("\\'"); break;
			    case '\n':
				out.print("\\n"); break;
			    case '\r':
				out.print("\\r"); break;
			    case '\f':
				out.print("\\f"); break;
			    case '\t':
				out.print("\\t"); break;
			    default:
				// A character above 0xFF keeps only its low byte, so char 0x141 is written as
				// 0x41.
				out.print((char)(ch & 0xff)); break;
			    }
			}
			out.print('\"');
			break;
		    }

		    case TYPE_INTEGER: {
			Long v = (Long)att.value;
			out.print(v.longValue());
			break;
		    }

		    case TYPE_OBJECT_ARRAY: {
			PersistentObject[] v = (PersistentObject[])att.value;
			out.print('[');
			int len = v.length;
			// The length comes before the elements so that the loader can check the count: two
			// elements with a null second slot give [2,{...},*].
			out.print(len);
			for (int j = 0; j < len; j++) {
			    PersistentObject o2 = v[j];
			    out.print(',');
			    if (o2 != null) {
				if (saveNeeded(out, o2, TYPE_OBJECT))
				    saveObject(out, o2);
			    } else {
				out.print("*");
			    }
			    // A line break follows every 32nd element.
			    if (j % 32 == 31)
				out.println();
			}
			out.print(']');
			break;
		    }

		    case TYPE_BYTE_ARRAY: {
			byte[] v = (byte[])att.value;
			out.print('<');
			for (int j = 0; j < v.length; j++) {
			    // Each byte becomes two lowercase hex digits, high nibble first: byte -1 masks to
			    // 255 and is written as ff.
			    int b = v[j] & 0xff;
			    out.print(Character.forDigit((b >> 4) & 0xf, 16));
			    out.print(Character.forDigit(b & 0xf, 16));
			}
			out.print('>');
			break;
		    }
		    }
		}
	    }
	}
	out.print('}');
    }

//----------------------------------------------------------------------
// thaw
//----------------------------------------------------------------------

    public Object loadObject(ScannerInputStream in) throws SyntaxError {
	return thawObject(loadPersistentObject(in));
    }

    public PersistentObject loadPersistentObject(ScannerInputStream in) throws SyntaxError {
	// "@n" names an object this instance has already read, counted from 0 in the order the objects
	// were opened.
	if (in.next('@')) {
	    // indirect 
	    int i = (int)in.intValue;
	    // The number is taken from the current token before expect checks that the token is an
	    // integer.
	    in.expect(in.INTEGER);
	    return (PersistentObject)loadedElement(in, i);

	} else if (in.tok == in.WORD && "null".equals(in.strValue)) {
	    // null object
	    in.scan();
	    return null;

	} else {
	    // direct
	    PersistentObject obj = new PersistentObject(10);
	    // The object is registered before its attributes are parsed, so nested objects get later
	    // indices and an attribute may refer back to its enclosing object.
	    loaded.addElement(obj);
	    in.expect('{');
	    // One attribute is read before the loop, then one more for each comma.
	    obj.add(loadAttribute(in));
	    while (in.next(',')) 
		obj.add(loadAttribute(in));
	    in.expect('}');
	    return obj;
	}
    }

    private Object loadedElement(ScannerInputStream in, int i) throws SyntaxError {
	// An index outside the loaded list is reported through in.error with the bad number.
	if (i < 0 || i >= loaded.size())
	    in.error("invalid reference: " + i);
	return loaded.elementAt(i);
    }

    PersistentAttribute loadAttribute(ScannerInputStream in) throws SyntaxError {
	String name;
	if (in.next('@')) {
	    int i = (int)in.intValue;
	    in.expect(in.INTEGER);
	    Object o = loadedElement(in, i);
	    // A reference in name position may resolve to a whole attribute, which is returned with no
	    // "=" expected; otherwise it must be the name string.
	    if (o instanceof PersistentAttribute) 
		return (PersistentAttribute)o;
	    name = (String)o;
	} else {
	    name = in.strValue;
	    in.expect(in.WORD);
	}
	in.expect('=');

	PersistentAttribute att;
	switch (in.tok) {
	case ScannerInputStream.INTEGER: {
	    long v = in.intValue;
	    in.scan();
	    return new PersistentAttribute(name, TYPE_INTEGER, new Long(v));
	}

	case ScannerInputStream.STRING: {
	    String v = in.strValue;
	    in.scan();
	    return new PersistentAttribute(name, TYPE_TEXT, v);
	}

	case '{':
	    return new PersistentAttribute(name, TYPE_OBJECT, loadPersistentObject(in));

	// Hex pairs are read until scanHexByte returns a negative value, and then the closing ">" is
	// required.
	case '<':{
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    int b = in.scanHexByte();
	    while (b >= 0) {
		bytes.write(b);
		b = in.scanHexByte();
	    }
	    in.expect('>');

	    att = new PersistentAttribute(name, TYPE_BYTE_ARRAY, bytes.toByteArray());
	    in.scan();
	    return att;
	}

	case '[': {
	    in.scan();
	    int len = (int)in.intValue;
	    in.expect(ScannerInputStream.INTEGER);
	    // The declared length must not be negative, and it must equal the number of
	    // comma-separated elements, where "*" stands for a null slot.
	    if (len < 0)
		in.error("invalid array length: " + len);
		
	    Vector elems = new Vector();
	    while (in.next(',')) {
		if (!in.next('*'))
		    elems.addElement(loadPersistentObject(in));
		else
		    elems.addElement(null);
	    }
	    if (elems.size() != len)
		in.error("array length mismatch: " + elems.size() + " != " + len);
	    in.expect(']');
	    PersistentObject[] ao = new PersistentObject[len];
	    elems.copyInto(ao);
	    return new PersistentAttribute(name, TYPE_OBJECT_ARRAY, ao);
	}

	case '@': {
	    in.scan();
	    int i = (int)in.intValue;
	    in.expect(in.INTEGER);
	    Object obj = loadedElement(in, i);
		
	    // The type comes from the class of the referenced value: Long is integer, String is text,
	    // any Object[] is an object array, byte[] is bytes, and anything else is an object.
	    if (obj instanceof Long)
		att = new PersistentAttribute(name, TYPE_INTEGER, obj);
	    else if (obj instanceof String)
		att = new PersistentAttribute(name, TYPE_TEXT, obj);
	    else if (obj instanceof Object[])
		att = new PersistentAttribute(name, TYPE_OBJECT_ARRAY, obj);
	    else if (obj instanceof byte[])
		att = new PersistentAttribute(name, TYPE_BYTE_ARRAY, obj);
	    else
		att = new PersistentAttribute(name, TYPE_OBJECT, obj);
	    return att;
	}

	default :
	    // Any other token is an error; the return below is reached only if in.error returns.
	    in.error("value expected: " + in.tok);
	}
	return null;
    }

//----------------------------------------------------------------------
// for testing
//----------------------------------------------------------------------

    public static void main(String[] argv) {
	try {
	    // -encode reads text from argv[1] and writes binary to argv[2], -decode does the reverse,
	    // and any other first argument does nothing.
	    if (argv[0].equals("-encode")) {
		// read in the text persistent state
		TextPersistentState tstate = new TextPersistentState();
		ScannerInputStream in = new ScannerInputStream(argv[1]);
		System.out.println("loading...");
		PersistentObject obj = tstate.loadPersistentObject(in);
		System.out.println("loaded from text");
		in.close();

		// write out binary persistent state
		BinaryPersistentState bstate = new BinaryPersistentState();
		FastOutputStream bout = new FastOutputStream(argv[2]);
		System.out.println("saving...");
		bstate.save(bout, obj);
		System.out.println("saved to binary");
		bout.close();

	    } else if (argv[0].equals("-decode")) {
		// read in binary persistent state
		BinaryPersistentState bstate = new BinaryPersistentState();
		FastInputStream bin = new FastInputStream(argv[1]);
		System.out.println("loading...");
		PersistentObject obj = bstate.loadPersistentObject(bin);
		System.out.println("loaded from binary");
		bin.close();

		// write out text persistent state
		TextPersistentState tstate = new TextPersistentState();
		FastOutputStream out = new FastOutputStream(argv[2]);
		System.out.println("saving...");
		tstate.save(out, obj);
		System.out.println("saved to text");
		out.close();
	    }

	} catch (SyntaxError e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
