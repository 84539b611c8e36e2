package marimba.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.util.Checksum;

/**
 * A file/directory tree.
 *
 * The file list that describes the files and directories in a Marimba Channel.
 * Each Index describes either a File or a Directory.
 *
 * If an Index is a directory, it also contains a number of ordered children.
 */
public class Index extends Checksum implements Cloneable, ProtocolConstants
{

    /**
     * Parent Index.
     */
    Index parent;

    /**
     * The absolute file system path to this file/directory.
     */
    public String abspath;

    /**
     * The relative path to this file/directory.
     */
    public String path;

    /**
     * The name of this file/directory.
     */
    public String name;

    /**
     * the last modified time of the file.
     */
    public long modtime;

    /**
     * Whether this index represents a directory or a file.
     */
    public boolean isDirectory;

    /**
     * If this is set, the checksum calculation should ignore
     * this index.
     */
    public boolean excludeChecksum;

    /**
     * Children (entries in the directory) - Index array.
     */
    public Index[] children;

    /**
     * Number of children.
     */
    public int nchildren;

    /**
     * Used to store file sizes. -1 means "not known yet".
     */
    public int size = -1;

    /**
     * Scratch pad.
     */
    public Object data;

    /**
     * Constructor with a string representing the file's relative path.
     */
    public Index(String path)
    {
	this.path = path;
        // The name is the text after the last '/', or the whole path when there is none:
        // "a/b/c.txt" gives "c.txt", and "" gives "".
        name = path.substring(path.lastIndexOf('/') + 1);
    }

    public Index(String path, String abspath, Checksum cksum)
    {
	this(path);
        this.abspath = abspath;
        setChecksum0(cksum);
    }

    /**
     * Empty constructor.
     */
    public Index()
    {
        // Empty
    }

    //////////////// IMPLEMENTATION

    /**
     * Convert local file format to universal format.
     */
    public static String toIndexFormat(String path) {
        // Index paths always use '/'. Where the native separator is already '/', the content comes
        // back unchanged.
        return path.replace(File.separatorChar, '/');
    }

    /**
     * Convert universal file format to local file format . (For Windows).
     */
    public static String toNativeFormat(String path) {
        return path.replace('/', File.separatorChar);
    }


    //////////////// COMPARISON FUNCTIONS


    /**
     * Compare two indexes. This is just a shallow comparison at this stage.
     * newIndex can be null if indicating deletion of oldIndex.
     * oldIndex can be null if newIndex is a new addition.
     * If both are the same object (or both null) nothing is done.
     */
    public static void compare(Index newIndex, Index oldIndex, DiffMgr md)
    throws IOException
    {
	// Check for a pointer comparison first
	if (newIndex == oldIndex) {
	    // This covers the same object and both being null; neither produces any change.
	    return;
	}

	// Is the newIndex gone?
	if (newIndex == null) {
	    md.delete(oldIndex);
	    return;
	}

	// Is the oldIndex new?
	if (oldIndex == null) {
	    newIndex.createSubIndex(md);
	    return;
	}

	// Are both the same directory?
	if ((newIndex.isDirectory == true) && (oldIndex.isDirectory == true)) {
	    // Two directories are compared child by child, not by their own checksums or names.
	    compare0(newIndex, oldIndex, md);
	    return;
	}

	// Are the file/directory names the same?
	if (oldIndex.name.equals(newIndex.name)) {
	    // yep, still same file/directory - test checksums.
	    if (!(newIndex.checksum1 == oldIndex.checksum1) ||
		!(newIndex.checksum2 == oldIndex.checksum2))
	    {
		// If the checksums are different, update the file...
		md.update(newIndex, oldIndex);
	    }
	} else {
	    // Names differ: delete the old directory/file and create the new.
	    md.delete(oldIndex);
	    newIndex.createSubIndex(md);
	}
    }


    /**
     * The worker method to compare non-identical directories.
     */
    private static void compare0(Index newIndex, Index oldIndex, DiffMgr md)
    throws IOException
    {
	Index[] oldList = oldIndex.children;
	Index[] newList = newIndex.children;

        int oldLen = oldIndex.nchildren;
        int newLen = newIndex.nchildren;
        int newEntry = 0, oldEntry = 0;
	int compResult;

	// This walk merges two lists and relies on both children arrays being sorted ascending by
	// String.compareTo. Out of order, a name present on both sides is reported as a delete plus a
	// create.
	while ( (newEntry < newLen) && (oldEntry < oldLen) ) {
	    Index oldFile = oldList[oldEntry];
	    Index newFile = newList[newEntry];

	    // compare the two names
	    compResult = newFile.name.compareTo(oldFile.name);

	    if (compResult == 0) {
		// the entries are two versions of the same name.

		// compare the checksums
		if (!(newFile.checksum1 == oldFile.checksum1) ||
		    !(newFile.checksum2 == oldFile.checksum2))
		{
		    // store the difference in the difference table
		    md.update(newFile, oldFile);
		}

		// If either has children, recurse...
		if ((newFile.nchildren > 0) || (oldFile.nchildren > 0)) compare0(newFile, oldFile, md);

		// Advance both entries
                newEntry++;
                oldEntry++;

	    } else if (compResult < 0) {
        	// the new entry is less than the old entry.
		// Create the new file and entry in the file list.
		newFile.createSubIndex(md);
                newEntry++;

	    } else {
        	// the old entry is less than the new entry. Delete
		// the old file and entry.
		md.delete(oldFile);
                oldEntry++;

	    }

	} // while

	// Finished the compare. Check which side still has entries.

	while (newEntry < newLen) {
            // Entries left on the new side sort after every old name, so they can only be
            // additions.
            newList[newEntry].createSubIndex(md);
            newEntry++;
	}

	while (oldEntry < oldLen) {
	    md.delete(oldList[oldEntry]);
            oldEntry++;
	}
    }

    /**
     * Each node is reported before its descendants, so a directory is created before its contents.
     */
    void createSubIndex(DiffMgr md) throws IOException
    {
	md.create(this);
	for (int i=0;i<nchildren;i++) {
	    children[i].createSubIndex(md);
	}
    }


    ////////////////////// CHILD OPERATIONS//////////


    /** clone an index from the given Index, including children.
     */
    public Object clone()
    {
	try {
	    // super.clone copies the children reference, which is dropped here so the copy never
	    // shares the original's array. The copy's parent field still points to the original's
	    // parent.
	    Index newIndex = (Index) super.clone();
	    newIndex.children = null;
	    newIndex.nchildren = 0;
	    if (nchildren > 0) {
		newIndex.expectCount(nchildren);
		for (int i = nchildren; --i >= 0;) {
		    newIndex.children[i] = (Index) children[i].clone();
		    // Each copied child points to the new copy, not to the original directory.
		    newIndex.children[i].parent = newIndex;
		}
		newIndex.nchildren = nchildren;
	    }
	    return newIndex;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    /**
     * Prepare the children array for <code>len</code> more entries.
     */
    public void expectCount(int len) {
        // len becomes existing plus expected entries. The array only grows and nchildren is
        // untouched: with nchildren 3, length 4 and expectCount(2), a 5-slot array is made.
        len += nchildren;
        if ((len > 0) && ((children == null) || (len > children.length))) {
            Index[] newChildren = new Index[len];
            if (children != null) {
                System.arraycopy(children, 0, newChildren, 0, nchildren);
            }
            children = newChildren;
        }
    }

    /**
     * Adds a new child
     */
    public void addChild(Index i) {
        isDirectory = true;
        // children must already be allocated, for example by expectCount, because its length is
        // read here. When full, the array grows by 10 slots.
        if (nchildren >= children.length) {
            Index[] newChildren = new Index[nchildren + 10];
            System.arraycopy(children, 0, newChildren, 0, nchildren);
            children = newChildren;
        }
	// A zero checksum1 marks the directory sum as stale so validate recomputes it. Children are
	// appended unsorted, so callers add them in name order.
	checksum1 = 0;	// invalidate
        i.parent = this;
        children[nchildren++] = i;
    }

    /**
     * Removes a child
     */
    public boolean removeChild(int ind)
    {
	// Out-of-range indexes, including -1 from findChildIndex, return false with nothing changed.
	if (ind < 0 || ind >= nchildren) return false;
        checksum1 = 0;	// invalidate
	size = -1;		// invalidate
        if (ind < nchildren-1)
            System.arraycopy(children, ind+1, children, ind, nchildren-ind-1);
        // The vacated last slot is cleared after the tail shifts left.
        children[--nchildren] = null;

        return true;
    }

    /**
     * Returns true if the index refers to a directory (and hence, has
     * children).
     */
    public final boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Returns the number of children in this index (if it is a directory).
     */
    public final int childrenCount() {
        return nchildren;
    }

    /**
     * Finds a particular (named) child
     */
    public Index findChild(String name)
    {
        int ind = findChildIndex(name);
	return (ind < 0) ? null : children[ind];
    }

    /**
     * Finds the index of a particular (named) child
     */
    public int findChildIndex(String name)
    {
        Index[] carr = children;
        int n = nchildren;
	// This is a linear search from the end; -1 means no child has that name.
	while (--n >= 0) {
	    if (carr[n].name.equals(name)) return n;
	}

	return -1;
    }

    public void insertChild(String name, Index i)
    {
        i.name = name;
	i.parent = this;

	if (nchildren <= 0) {
            expectCount(1);
            addChild(i);
	    return;
	}

        Index[] carr = children;
	int n = nchildren;
	int compResult = -1;

	// Finds the last child whose name is <= name, keeping ascending order. With a, c, e and "d",
	// the loop stops at c (n=1), then n becomes 2 and e shifts to slot 3.
	while (--n >= 0) {
	    compResult = carr[n].name.compareTo(name);
            if (compResult <= 0) break;
	}

        checksum1 = 0;	// invalidate
	size = -1;		// invalidate

	// An equal name replaces the existing entry in place, so names stay unique.
	if (n >= 0 && compResult == 0) {
	    carr[n] = i;
	} else {
	    n++;
            expectCount(1);
	    if (n < nchildren) {
		System.arraycopy(children, n, children, n+1, nchildren - n);
	    }
            children[n] = i;
            nchildren++;
	}
    }



    /** Set the container's checksum to the given pair of longs. */
    public void setChecksum(long cs1, long cs2)
    {
        checksum1 = cs1;
        checksum2 = cs2;
    }

    /** Set the container's checksum to the values in the given array. */
    public void setChecksum(long[] cs)
    {
        // A null array gives a zero checksum, which validate treats as "not computed" for a
        // directory.
        if (cs == null) {
            checksum2 = checksum1 = 0;
        } else {
            checksum1 = cs[0];
            checksum2 = cs[1];
        }
    }

    /** Set the container's checksum to the given Checksum object. */
    public void setChecksum(Checksum cs) {
        setChecksum0(cs);
    }

    /** Returns this object as a checksum. */
    public Checksum getChecksum() {
        return this;
    }

    /**
     * Returns the relative path, building it from the parent if not yet known.
     */
    public String getPath()
    {
        // The path is cached after being built from the parents once. Under parent "a/b", "x"
        // gives "a/b/x"; under parent "", it gives "x".
        if (path == null) {
            if (parent == null) {
                return name;
            }
            String parentPath = parent.getPath();
            if (parentPath.length() == 0) {
                return path = name;
            }
            return path = parentPath + "/" + name;
        }
        return path;
    }

    // Multipliers used when combining the checksums of children
    private static final int [] primes = {
        8803, 7159, 7121, 7127, 7129, 8093, 8389, 8647, 8819, 7699, 7829, 7723,
        7687, 8123, 8291, 7237, 8677, 7213, 8537, 7573, 7789, 7307, 8563, 7349,
        8243, 7907, 7951, 8287, 8179, 8741, 7411, 7499, 7433, 7151, 7457, 8599,
        8429, 8443, 8753, 7489, 7933, 7297, 8353, 8329, 7529, 8431, 7901, 7243,
        8837, 7559, 7517, 8147, 7577, 7877, 7589, 8597, 7193, 8011, 7351, 7459,
        7643, 7477, 8513, 7247, 7681, 7649, 7369, 7207, 8221, 7211, 8171, 7867,
        8377, 8543, 8527, 8317, 7321, 7793, 7741, 8521, 7759, 8101, 7103, 7823,
        8311, 7607, 7883, 7757, 7541, 8681, 7487, 8783, 7451, 8237, 8447, 8039,
        7963, 7109, 7537, 7187, 8293, 8009, 8629, 8363, 8663, 8849, 8087, 8689,
        7481, 8059, 8839, 8737, 8609, 7549, 8467, 7603, 8501, 7691, 7177, 8053,
        8831, 8269, 8017, 8779, 8273, 7283, 7937, 8231, 8369, 8707, 8461, 8731,
        8297, 7873, 7523, 7841, 7309, 8233, 8713, 7927, 7817, 7507, 8419, 7703,
        8887, 7673, 8219, 8627, 8573, 7229, 7639, 8623, 8641, 8747, 7669, 7591,
        8581, 8669, 8111, 8387, 8167, 8807, 7993, 7717, 8867, 8263, 8539, 8191,
        7219, 8161, 7561, 8423, 7393, 8693, 7583, 7417, 7621, 8719, 7333, 7949,
        8069, 7753, 8209, 8761, 7727, 7331, 8117, 7919, 7253, 8821, 7547, 7853,
        8699, 7879, 8861, 8863, 8089, 8081
    };

    /**
     * Recalculates the checksum of a directory from its children if it has
     * been invalidated. Children marked excludeChecksum are ignored.
     */
    public void validate()
    {
        // A checksum1 of 0 means "not computed". A directory whose sum really is 0 is recomputed
        // on every call.
        if (isDirectory && (checksum1 == 0)) calculateCS0();
    }

    private void calculateCS0()
    {
	int numChildren = nchildren;
	Index[] childArray = children;
        // Construct a simple but useful checksum of the contents.
	long sum1 = 0;
	long sum2 = 0;
	int n = 0;
        int[] largePrimes = primes;
	for (int j=0;j<numChildren;j++) {
	    Index index = childArray[j];
            // Skip any files that we are to ignore
            if (index.excludeChecksum) continue;
	    // Stale subdirectories are summed first, so the result is built bottom up.
	    if (index.isDirectory) {
		if (index.checksum1 == 0) index.calculateCS0();
	    }
	    // The multiplier depends on the child's name and its position among included children (n).
	    // Reordering or renaming children therefore changes the sum. The int product wraps.
	    int incr = index.name.hashCode() *
		largePrimes[(n % largePrimes.length)];
	    // Positions beyond the table pick a second multiplier from the quotient.
	    if (n > largePrimes.length) {
		incr *= largePrimes[(n / largePrimes.length)];
	    }
	    // The long sums wrap silently; the result is a mix, not an exact total.
	    sum1 += (index.checksum1 * incr);
	    sum2 += (index.checksum2 * incr);
	    n++;
	}
	checksum1 = sum1;
	checksum2 = sum2;
    }


    public boolean verify() {
	File file = new File(abspath);
	if (!file.exists()) {
	    return false;
	}

	// The loop walks backwards so removeChild's left shift never skips an entry. Children missing
	// on disk are dropped, and their parent's checksum is invalidated.
	int ind = nchildren;
	while (--ind >= 0) {
	    if (!children[ind].verify()) {
		removeChild(ind);
	    }
	}

	return true;
    }


    public boolean replaceSubTree(String path, Index ix)
    {
        // A null ix removes the entry at path. Otherwise ix is inserted or replaces an entry, and
        // missing intermediate directories are created. Removing through a missing component
        // returns false.
        int ind = path.indexOf('/');
        int limit = path.length();

        if (ind == -1) {
	    if (ix == null) {
		return removeChild(findChildIndex(path));
	    }

            insertChild(path, ix);
            return true;
        }

        String component = path.substring(0, ind);

        Index child = findChild(component);
        // Every directory on the path is invalidated, so validate recomputes sums along it.
        checksum1 = 0;	// invalidate
	size = -1;		// invalidate

        if (child == null) {
	    if (ix == null) return false;
            // The new node becomes a directory when the recursive call inserts its first child.
            child = new Index();
            child.name = component;
            insertChild(component, child);
        }

        while ((++ind) < limit && path.charAt(ind) == '/');

        // Repeated '/' are skipped. A path ending in '/' stops at that directory and returns true.
        return (ind >= limit) ? true : child.replaceSubTree(path.substring(ind, limit), ix);
    }

    //////////////// SEARCH OPERATIONS //////////////


    public final Index pathToIndex(String path) {
        return pathToIndex(path, '/');
    }

    /**
     * This matches pathToIndex wherever the native separator is '/'.
     */
    public final Index pathToIndexNative(String path) {
        return pathToIndex(path, File.separatorChar);
    }

    private Index pathToIndex(String path, int separator)
    {
        int limit, ind;

        // An empty path resolves to this node.
        if ((limit = path.length()) == 0) return this;

        String component;
        Index newIx;

        ind = path.indexOf(separator, 0);

        if (ind == -1) {
            // Last component
            component = path;
            ind = limit;
        } else {
            // Runs of the separator are skipped, so "a//b" yields "a" and then "b".
            component = path.substring(0, ind);
            while ((++ind) < limit && path.charAt(ind) == separator);
        }

        if (component.equals(".")) {
            newIx = this;
	} else if (component.equals("..")) {
	    // ".." at the root stays at the root.
	    newIx = (parent == null) ? this : parent;

	} else {
	    newIx = findChild(component);
	}

        // The result is null as soon as any component is missing.
        return (newIx == null || ind >= limit) ? newIx : newIx.pathToIndex(path.substring(ind, limit), separator);
    }

    public final void fillInPath() { fillInPath0(""); }

    private final void fillInPath0(String prefix)
    {
        // Paths are rewritten relative to this node, whose own path becomes "".
        path = prefix.replace(File.separatorChar, '/');

        if (isDirectory) {
            if (prefix.length() > 0) {
                prefix += "/";
            }
            Index[] carr = children;
	    int n = nchildren;
            while (--n >= 0) {
                Index child = carr[n];
                child.fillInPath0(prefix + child.name);
            }
        }
    }

    public int getSize() {
		if (isDirectory) {
			// A directory's size is the sum of its children and is cached. One unknown child
			// leaves it at -1, so it is retried on the next call.
			if (size < 0) {
				size = 0;
				for (int i = 0; i < nchildren; i++) {
					int isize = children[i].getSize();
					if (isize == -1) {
						// We have an unknown size - can't continue...
						size = -1;
						break;
					} else {
						size += isize;
					}
				}
			}
		} else if (size == -1) {
			if (abspath == null) {
				return -1;
			} else {
				// A missing file returns -1 without caching, so it is checked again later.
				if (!new File(abspath).exists()) {
					return -1;
				} else {
					// only have a local description of the size.
					size = (int)new File(abspath).length();
				}
			}
		}
	    return size;
    }

    /** Return this Index in a string format. */
    public String toString(boolean includePaths)
    {
	StringBuffer sb = new StringBuffer();
	toString0(sb, 0, includePaths, "");
	return sb.toString();
    }


    /**
     * Each level is indented 4 spaces. A "!" prefix marks a path assembled here because the path
     * field is null.
     */
    void toString0(StringBuffer sb, int level, boolean includePaths, String parentPath)
    {
	for (int i = 0; i< level;i++) {
	    sb.append(' ');
	}

	String filePath;

	if (parentPath.length() > 0) {
	    filePath = parentPath + "/" + name;
	} else {
	    filePath = name;
	}

	sb.append("\"");
	if (isDirectory || includePaths) {
	    sb.append((path  == null) ? "!" + filePath : path);
	} else {
	    sb.append(name);
	}
	sb.append("\" ");

	sb.append(ChannelManager.makeMD5Name(this));
	sb.append(" ").append(size);

	sb.append("\n");

	for (int i = 0;i<nchildren;i++) {
	    children[i].toString0(sb, level + 4, includePaths, filePath);
	}
    }

    /**
     * For testing.
     */
    public static void main(String[] argv)
    {
        int argc = 0;
        String mcaseDir = File.separator + "windows" + File.separator + ".marimba";
        String cat = null;

        // Options must come before the index file argument.
        while (argc < argv.length && argv[argc].startsWith("-")) {
            if (argv[argc].equals("-root")) {
                mcaseDir = argv[++argc];
            } else if (argv[argc].equals("-cat")) {
                if (++argc < argv.length) {
                    cat = argv[argc];
                } else {
                    System.out.println("-cat expects a path argument");
                    System.exit(1);
                }
            } else {
                System.out.println("Unknown option: " + argv[argc]);
                System.exit(1);
            }
            argc++;
        }

        try {
            FileInputStream fis = new FileInputStream(argv[argc]);
            Index index = IndexIO.read(new FastInputStream(fis));
            fis.close();

            if (cat != null) {
                Index ix = index.pathToIndex(cat);
                if (ix == null) {
                    System.err.println(cat + ": not found in index");
                } else if (ix.isDirectory) {
                    System.err.println(ix.getPath() + ", " + ix.path + ": is a directory");
                } else {
                    String md5Name = ChannelManager.makeMD5Name(ix);
                    // Stored file content lives under the root's "files" directory, named by
                    // makeMD5Name.
                    md5Name = mcaseDir + File.separator + "files" + File.separator + md5Name;
                    System.err.println("Opening: " + md5Name);
                    FileInputStream i = new FileInputStream(md5Name);
                    byte[] buf = new byte[1024];
                    int l;
                    try {
                        while ((l = i.read(buf)) > 0) {
                            System.out.write(buf, 0, l);
                        }
                    } finally {
                        i.close();
                    }
                }
                return;
            } else {
                System.out.println(index.toString(true));
            }
        } catch (Exception e) {
	    System.out.println(e);
        }
    }
}
