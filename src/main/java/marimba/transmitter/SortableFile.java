package marimba.transmitter;

import java.io.File;

import marimba.util.Sortable;

class SortableFile extends java.io.File implements marimba.util.Sortable {
    public SortableFile(String path) {
        super(path);
    }

    /**
     * Newest first: a file modified later than s compares as smaller.
     */
    public int compareTo(Sortable s, Object o) {
        return (int)(((File) s).lastModified() - lastModified());
    }
}
