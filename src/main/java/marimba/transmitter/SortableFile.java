package marimba.transmitter;

import java.io.File;

import marimba.util.Sortable;

class SortableFile extends java.io.File implements marimba.util.Sortable {
    public SortableFile(String path) {
        super(path);
    }

    /**
     * Oldest first: a file modified earlier than s compares as smaller.
     */
    public int compareTo(Sortable s, Object o) {
        long d = lastModified() - ((File) s).lastModified();
        return (d < 0) ? -1 : ((d > 0) ? 1 : 0);
    }
}
