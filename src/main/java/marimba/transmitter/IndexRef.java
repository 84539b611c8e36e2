/*
 * A reference-counted handle on a loaded channel index, holding both the content-relative index
 * and the tuner-facing index. Its owner keeps it in indexRefs, and it stays there until the last
 * holder calls removeReference. Two refs are equal when they have the same index file and
 * modification time.
 */
package marimba.transmitter;

import java.io.File;

import marimba.protocol.Index;

class IndexRef {

    IndexRef next;
    ServerChannel owner;
    Index index;                            // relative paths to the content directory
    Index tunerIndex;                       // paths for the tuner
    File file;
    long modtime;
    int refcnt;
    boolean marked;

    IndexRef () {
        // The creating holder counts as the first reference.
        refcnt = 1;
        marked = false;
    }

    IndexRef (ServerChannel owner, Index index, Index tunerIndex, File file, long modtime) {
        this();

        this.owner = owner;
        this.index = index;
        this.tunerIndex = tunerIndex;
        this.file = file;
        this.modtime = modtime;
    }

    synchronized void addReference () {
        refcnt++;
    }

    synchronized void removeReference () {
        // Dropping the last reference takes the ref out of its owner's indexRefs set.
        if (--refcnt <= 0) {
            owner.indexRefs.remove(this);
        }
    }

    public int hashCode () {
        // Built from the same two fields that equals compares, so equal refs hash the same.
        return file.hashCode() ^ (int) modtime;
    }

    public boolean equals (Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof IndexRef) {
            IndexRef old = (IndexRef) obj;

            if ((old.modtime == modtime) && old.file.equals(file)) {
                return true;
            }
        }

        return false;
    }

    public String toString () {
        return (getClass().getName() + ("[" + file + ", " + modtime + "]"));
    }
}
