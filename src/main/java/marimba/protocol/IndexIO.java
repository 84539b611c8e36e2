/*
 * Reads and writes Index trees in a versioned binary format: a magic number, then a version int,
 * then a body that a subclass named IndexIO_ plus the version parses or produces, loaded by
 * reflection. Reading checks the magic number, picks the handler from the version that follows,
 * then validates the tree so directory checksums are recomputed. Writing always uses
 * INDEX_VERSION. The File variants return null or false when an IOException occurs.
 */
package marimba.protocol;

import java.io.File;
import java.io.IOException;

import marimba.desktop.FileSystem;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Index input/output. IndexIO is an abstract class for reading or writing
 * an Index index.
 */
public abstract class IndexIO implements ProtocolConstants {

    private static IndexIO lookupHandler(int version) {
        IndexIO handler;
        try {
            // The handler is found by class name, so a version is supported only if a class
            // IndexIO_<version> exists and can be instantiated; any failure becomes an
            // IndexVersionException.
            handler = (IndexIO) Class.forName("marimba.protocol.IndexIO_" +
                                              version).newInstance();
        } catch (Exception e) {
            throw new IndexVersionException("Index version " + version +
					    " not supported");
        }

        return handler;
    }

    protected abstract int getVersion();

    /* Public Methods */

    public static Index read(File original) {
        Index index = null;

        try {
            FastInputStream fis = new FastInputStream(original);
	    try {
		index = read(fis);
	    } finally {
		fis.close();
	    }
        } catch (IOException e) {}
        // An IOException while opening, reading or closing leaves index null.
        return index;
    }

    public static Index read(FastInputStream fis)
    {
        int magic = fis.readInt();

        if (magic != MAGIC_NUMBER) {
            throw new IndexVersionException("Bad magic number: " + magic);
        }

        Index ret = null;
        int type = fis.readInt();

	ret = lookupHandler(type).readIndex(fis);

	// validate recomputes directory checksums that were zeroed as children were added during
	// reading.
	if (ret != null) ret.validate();

	return ret;
    }

    protected abstract Index readIndex(FastInputStream fis);

    public static void write(Index index, FastOutputStream fos, int style)
    {
        // Always write index version 3...
	fos.writeInt(MAGIC_NUMBER);
	// Only the magic number is written here; the handler writes its own version int next, matching
	// the order read expects.
	lookupHandler(INDEX_VERSION).writeIndex(index, fos, style);
    }

    public static boolean write(Index index, File target, int style)
    {
        boolean success = false;

        try {
            FastOutputStream fos = new FastOutputStream(FileSystem.createFile(target));
	    try {
		write(index, fos, style);
		success = true;
	    } finally {
		fos.close();
	    }
        } catch (IOException e) {}
        // Stays false if an IOException occurs while creating, writing or closing the file.
        return success;
    }

    protected abstract void writeIndex(Index index,
				       FastOutputStream fos, int style);



} // IndexIO
