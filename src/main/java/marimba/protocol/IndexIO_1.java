/*
 * Handles the version 1 body: a style int whose flags decide whether files carry a modification
 * time and a size, then a recursive tree. Each node starts with a child count, where -1 marks a
 * file. Each directory child is preceded by its UTF name. A file ends with the optional fields and
 * then two checksum longs. read0 and write0 must test the flags and handle the fields in the same
 * order, or the stream falls out of step.
 */
package marimba.protocol;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Version 1 index reader/writer.
 */
public class IndexIO_1 extends IndexIO {

    /**
     * Index style.
     */
    int style;

    /**
     * Include last modified time?
     */
    boolean includeLastMod;

    /**
     * Include file size?
     */
    boolean includeFileSize;

    protected int getVersion() { return 1; }

    void initStyle(int style) {
        this.style = style;

        includeLastMod = (style & INDEX_MODTIMES) != 0;
        includeFileSize = (style & INDEX_SIZE) != 0;
    }

    protected Index readIndex(FastInputStream fis) {
        initStyle(fis.readInt());
        Index index = new Index("");
        read0(index, fis);
        return index;
    }

    private void read0(Index index, FastInputStream fis) {
        int nchildren = fis.readInt();

        // Any negative count marks a file, while zero is an empty directory.
        index.isDirectory = nchildren >= 0;

        if (index.isDirectory) {
            // A count of 0x8000 or more, such as 40000, is rejected as corrupt.
            if (nchildren >= 0x8000) {
                throw new IndexVersionException("Corrupt index: " + nchildren + " children");
            }

            if (nchildren > 0) {
                index.expectCount(nchildren);
                CharBuffer sb = new CharBuffer(index.path.length() + 32);
                if (index.path.length() > 0) {
                    sb.append(index.path).append('/');
                }
                // The buffer is cut back to baselen after each child, so a parent path "a" gives
                // children paths like "a/b" and "a/c" without rebuilding the prefix.
                int baselen = sb.count;
                while (--nchildren >= 0) {
    		    sb.append(fis.readUTF());
                    Index child = new Index(sb.toString());
		    read0(child, fis);
		    // addChild zeroes this directory's checksum1, which leaves the recomputation to the
		    // validate call in IndexIO.read.
		    index.addChild(child);
                    sb.count = baselen;
    		}
    	    }
        } else {
            if (includeLastMod) {
                index.modtime = fis.readLong();
            }

            if (includeFileSize) {
                index.size = fis.readInt();
            }

	    index.setChecksum(fis.readLong(), fis.readLong());
        }
    }


    protected void writeIndex(Index index, FastOutputStream fos, int style) {
        initStyle(style);
	fos.writeInt(getVersion());

	if (index == null) {
            throw new RuntimeException("Writing null index!");
        }

	fos.writeInt(style);
        write0(index, fos);
    }

    private void write0(Index index, FastOutputStream fos) {
        // Files are written with count -1 so read0 can tell them from empty directories, which are
        // written as 0.
        fos.writeInt(index.isDirectory ? index.nchildren : -1);

        if (index.isDirectory) {
	    int nchildren = index.nchildren;
	    Index[] carr = index.children;

	    for (int i = 0; i<nchildren; i++) {
                Index child = carr[i];
                fos.writeUTF(child.name);
                write0(child, fos);
            }
        } else {
            if (includeLastMod) {
                fos.writeLong(index.modtime);
            }

	    if (includeFileSize) {
		fos.writeInt(index.size);
	    }

            index.writeChecksum(fos);
        }
    }
} // IndexIO_1
