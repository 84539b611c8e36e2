package marimba.protocol;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * This is the version 2 implementation of IndexIO.  This version
 * supports three styles of indexes, each indicated by a bit set in
 * the style.  The index is written in "compressed" format, following
 * these rules:
 * <ul>
 * <li>The Index only stores the name of the file/directory, not the
 * full path.
 * <li>Since the path isn't stored, it is assumed that the list of
 * children is sorted in alphanumeric order.
 * <li>The file size and last modification times are only written
 * if bits 1 (bit 2) and 2 (bit 4) of the style are set.  Otherwise
 * they are not written and the corresponding variables (index.modtime
 * and index.size) are not filled in on read.
 * </ul>
 *
 * This style results in a smaller on-the-wire footprint, operates
 * fairly quickly and uses a minimal amount of memory.
 *
 */
public class IndexIO_2 extends IndexIO {
    // Current write style
    int style;
    boolean includeLastMod, includeFileSize;

    /**
     * Retrieve the version of this IndexIO handler.
     */
    protected int getVersion () {
        return 2;
    }

    void initStyle (int style) {
        this.style = style;

        includeLastMod = ((style & INDEX_MODTIMES) != 0);
        includeFileSize = ((style & INDEX_SIZE) != 0);
    }

    /**
     * Read an index with the style given at the start of the stream.
     *
     * The bits and their meanings are as follows:
     * <ul>
     * <li>Bit 0: Checksums/No checksums
     * <li>Bit 1: Modtimes/No modtimes
     * <li>Bit 2: Filesizes/No filesizes
     * </ul>
     *
     * The Bit 0 of the style is always ignored since the index
     * is always written with checksums.
     *
     * @param in Read the index from
     *
     * @return The root index item.
     */
    protected Index readIndex (FastInputStream in) {
        initStyle(in.readInt());
        Index ret = new Index("");
        read0(ret, in);
        return ret;
    }

    private void read0 (Index i, FastInputStream in) {
        int nchildren = in.readShort();
        i.isDirectory = (nchildren >= 0);

        if (i.isDirectory) {
            // (1) Read nchildren

            // (2) Read each child one at a time
            if (nchildren > 0) {
                i.expectCount(nchildren);
                while (--nchildren >= 0) {
                    // (a) name, (b) childCount, (c) count * child
                    Index j = new Index();
                    j.name = checkName(in.readUTF());
                    read0(j, in);
                    i.addChild(j);
                }
            }
        }
        else {
            // (1) Read the last modified time
            if (includeLastMod) {
                i.modtime = in.readLong();
            }

            // (2) Read the file size
            if (includeFileSize) {
                i.size = in.readInt();
            }

            // (3) Read the checksum
            i.setChecksum(in.readLong(), in.readLong());
            i.excludeChecksum = (in.read() != 0);
        }
    }

    /**
     * An index entry holds a single file or directory name, never a path.
     */
    private static String checkName (String name) {
        if (name == null || name.equals(".") || name.equals("..") ||
            name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new ProtocolException("Invalid index entry name: " + name);
        }
        return name;
    }
	
    /**
     * Write an index using the given style.  See readIndex() for a map of the
     * styles.
     *
     * @param index The index to write
     * @param out The OutputStream to write the index to
     * @param style The style to use in writing the index
     */
    protected void writeIndex (Index index, FastOutputStream out, int style) {
        initStyle(style);
        out.writeInt(getVersion());

        if (index == null)
            throw new RuntimeException("Writing null index!");

        out.writeInt(style);
        write0(index, out);
    }

    private void write0 (Index i, FastOutputStream out) {
        // (1) If directory, write 'n' 2-bytes for the number of children or -1
        // (2) Write the list of children and their indexes
        //     (1) write 'len' UTF string, (2) 'len' bytes
        //     (3) recurse on child
        // (3) If not a directory 
        //     (1) write time, (2) write size, (3) write checksum

        int nchildren = (i.isDirectory ? i.nchildren : -1);
        out.writeShort(nchildren);

        if (i.isDirectory) {
            nchildren = i.nchildren;
            Index kid[] = i.children;

            for (int idx = 0; idx < nchildren; idx++) {
                Index j = kid[idx];
                out.writeUTF(j.name);
                write0(j, out);
            }
                
            return;
        }

        if (includeLastMod)
            out.writeLong(i.modtime);

        if (includeFileSize)
            out.writeInt(i.size);

        i.writeChecksum(out);
        out.write(i.excludeChecksum ? 1 : 0);
    }
}
