package marimba.protocol;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.util.Checksum;
import marimba.util.QuickSort;

/**
 * Index builder. IndexBuilder translates a directory tree into an Index
 * tree.
 *
 * Names rejected by the filter are not recorded.
 */
public class IndexBuilder implements FilenameFilter {

    /**
     * Filter deciding which names are included; names it rejects are
     * <b>excluded</b>.
     */
    FilenameFilter filter;


    /**
     * Whether to compute file checksums.
     */
    boolean doChecksums;

    /**
     * Constructor.
     */
    private IndexBuilder(FilenameFilter filter, boolean doChecksums)
    {
	// A null filter falls back to this class's accept and its default exclusions.
	if (filter == null) {
	    filter = this;
	}
	this.filter = filter;
        this.doChecksums = doChecksums;
    }

    /**
     * Static method to build a file listing. The file listing is constructed
     * starting from a directory path. The path argument may use either '/'
     * or the one native to the machine as File.separatorChar.  The path
     * will be translated into the native form (File.separatorChar) before
     * being used to build the listing.
     *
     * @param path The file/directory path
     * @param filter Indicates to exclude any files that are indicated by
     * this filter.
     */
    public static Index build(String path, FilenameFilter filter,
                              boolean doChecksums)
    {
	// Build the listing.
        path = path.replace('/', File.separatorChar);
	// The root's relative path is "", so top-level children get bare names.
	Index index = new Index("");
	index.abspath = path;
        new IndexBuilder(filter, doChecksums).build(index);

        // validate
        index.validate();

	return index;
    }

    /**
     * Recursive build function.
     */
    private void build(Index index)
    {
	File f = new File(index.abspath);
        index.modtime = f.lastModified();

	if (f.isDirectory()) {
	    index.isDirectory = true;
	    // list() returns null when the directory can't be read.
	    String children[] = f.list();

            if (children == null) {
                // Problem reading the directory. Skip it.
                System.out.println("Warning: skipping " + index.abspath);
                return;
            }

	    // sort the children
	    QuickSort.sort(children, 0, children.length);

	    // remove excluded files from array
            int nchildren = children.length;
	    // Rejected names are nulled in place, and nchildren counts the survivors so one allocation
	    // fits them.
	    for (int i = children.length; --i >= 0;) {
		// Filters are called with a null directory, so they may only look at the name.
		if (!filter.accept(null, children[i])) {
		    children[i] = null;
                    nchildren--;
		}
	    }

	    index.expectCount(nchildren);

            String absprefix = index.abspath + File.separator;
	    // Relative paths are joined with '/', while absolute paths use the native separator.
	    String relprefix = (index.path.length() > 0) ? index.path + "/" : "";

	    for (int i = 0; i < children.length; i++) {
                String name = children[i];
		if (name == null) continue;
		Index child = new Index(relprefix + name);
		child.abspath = absprefix + name;
		build(child);
		// Children are appended in sorted order, which compare0 and insertChild rely on. Each
		// child is built before it is added, so its isDirectory flag is already set.
		index.addChild(child);
	    }
	} else {
            // Checksums are only computed when requested.
            if (doChecksums) {
                // A null checksum, from an unreadable file, sets both halves to zero.
                index.setChecksum(calculateChecksum(f));
            }
	}
    }

    //////////////// IMPLEMENTATION

    /**
     * Implement FilenameFilter ourselves.
     */
    public boolean accept(File dir, String file)
    {
	// Skip the channel directory, SCCS, backup files ending in ~
        // and Java sources.
        return !(file.equals("channel.dir")
                || file.equals("SCCS")
                || file.endsWith("~")
                || file.endsWith(".java")
        );
    }

    /**
     * Computes the MD5 checksum of a byte array.
     */
    public static Checksum calculateChecksum(byte[] buffer)
    {
	return Checksum.MD5(buffer, 0, buffer.length);
    }

    /**
     * Computes the MD5 checksum of a file, or null if it can't be read.
     */
    public static Checksum calculateChecksum(File f)
    {
        FastInputStream in = null;

        try {
            try {
                in = new FastInputStream(f);
		// The finally block closes the stream even when reading fails; an IOException yields null.
		return Checksum.MD5(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
	    // well, we'll take the null checksum
        }
	return null;
    }

} // End of IndexBuilder
