package marimba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Defaults are seen through getProperty but not saved; what is saved
     * loads back into a fresh Props.
     */
    @Test
    public void layersAndSavesOnlyOwnEntries() throws Exception {
	Props base = new Props("base", null);
	base.put("from.base", "1");
	String file = new File(tmp.getRoot(), "properties.txt").getPath();
	Props props = new Props(base, "layer", file);
	props.setProp("own", "a=b: c\u00e9");
	assertEquals("1", props.getProperty("from.base"));

	assertTrue(props.save());
	Props back = new Props(null, "layer", file);
	assertTrue(back.load());
	assertEquals("a=b: c\u00e9", back.getProperty("own"));
	assertNull(back.getProperty("from.base"));
    }

    /**
     * A Props with no file (a channel published for the first time) saves
     * without error, and has nothing to load.
     */
    @Test
    public void saveWithoutFileSucceeds() {
	Props props = new Props(null, "Channel properties", null);
	props.put("host", "localhost");
	assertTrue(props.save());
	assertFalse(props.load());
    }

    /**
     * toString names a file in the MD5 store and parses back; it is the usual
     * hex form of the digest. A stray name parses to an invalid checksum.
     */
    @Test
    public void checksumTextFormParsesBack() throws UnsupportedEncodingException {
	byte[] abc = "abc".getBytes("US-ASCII");
	Checksum c = Checksum.MD5(abc, 0, abc.length);
	assertEquals("900150983cd24fb0d6963f7d28e17f72", c.toString());
	assertEquals(c, new Checksum(c.toString()));
	Checksum neg = new Checksum(-1L, Long.MIN_VALUE);
	assertEquals(neg, new Checksum(neg.toString()));
	assertFalse(new Checksum(c.toString() + ".tmp1234").valid());
    }
}
