/*
 * Keeps an in-memory least-recently-used cache of file contents, keyed by path. getFile moves the
 * entry it hits to the tail of a linked list. returnData loads files of up to 64 KiB into memory
 * and counts their bytes. Once the total exceeds the limit, drainCache frees data starting from
 * the head. Entries whose data was freed stay listed and are reread from disk on their next
 * access. getFileLength answers from the cached size or from the file system.
 */
package marimba.transmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import marimba.io.FastInputStream;

public
class MemDisk {
    static final boolean debug = false;

    int cacheSizeLimit;
    /**
     * Files larger than this are streamed from disk and never held in memory.
     */
    int maxFileSize = 64 * 1024;
    int currentSize;

    Hashtable fileHT = new Hashtable(64);
    CacheFile first;
    CacheFile last;

    boolean checkRefresh = false;

    public MemDisk (int cacheSizeLimit) {
        this.cacheSizeLimit = cacheSizeLimit;
    }

    public synchronized void flush () {
        // Replaces the table and empties the list, dropping every entry and resetting the byte
        // count.
        fileHT = new Hashtable(64);
        last = null;
        first = null;
        currentSize = 0;
    }

    final InputStream returnData (CacheFile entry) throws IOException {
        byte[] data = entry.data;

        if (data != null) {
            return new FastInputStream(data, 0, data.length);
        } else {
            File file = new File(entry.path);
            FileInputStream fileIn = new FileInputStream(file);

            int length = (int) file.length();
            entry.size = length;

            if (length > maxFileSize) {
                // too big to cache, stream it from disk
                return fileIn;
            } else {
                // This should go into FastInputStream
                try {
                    data = new byte[length];

                    // The whole file must come back from a single read. Otherwise an IOException
                    // is thrown and entry.data stays null.
                    if (fileIn.read(data, 0, length) == length) {
                        entry.data = data;
                    } else {
                        throw new IOException("Read failed.");
                    }
                } finally {
                    fileIn.close();
                }

                currentSize += length;

                // For example, with a 100000-byte limit, loading a second 60000-byte file raises
                // the count to 120000. Draining then frees the older file's data, bringing the
                // count back to 60000.
                if (currentSize > cacheSizeLimit) {
                    drainCache();
                }

                return new FastInputStream(data); // draining may have dropped entry.data
            }
        }
    }

    public synchronized InputStream getFile (String path) throws IOException {
        CacheFile entry = (CacheFile) fileHT.get(path);

        if (entry != null) {
            // An entry with a successor is not the most recent one, so it moves to the tail.
            if (entry.next != null) {
                unlink(entry);
                link(entry);
            }

            return returnData(entry);
        } else {
            entry = new CacheFile(path);
            fileHT.put(path, entry);

            link(entry);

            return returnData(entry);
        }
    }

    public int getFileLength (String path) {
        CacheFile entry = (CacheFile) fileHT.get(path);

        if (entry != null) {
            return entry.size;
        }

        File file = new File(path);

        // A path never loaded is measured on disk, and -1 means the file is missing.
        return file.exists() ? (int) file.length() : -1;
    }

    void link (CacheFile entry) {
        if (first == null) {
            first = entry;
        } else {
            last.next = entry;
        }

        entry.prev = last;
        last = entry;
        entry.next = null;
    }

    void unlink (CacheFile entry) {
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            first  = entry.next;
        }

        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            last = entry.prev;
        }

        entry.prev = entry.next = null;
    }

    // drain from first member on down until cache shrunk under max size
    void drainCache () {
        // Walks from the least recently used entry, freeing loaded data until the total fits the
        // limit. This can include the entry that was just loaded.
        for (CacheFile entry = first; (currentSize > cacheSizeLimit) && (entry != null); entry = entry.next) {
            if (entry.data != null) {
                entry.data = null;
                currentSize -= entry.size;
            }
        }
    }

    synchronized void print () {
        for (CacheFile entry = first; entry != null; entry = entry.next) {
            System.out.println(entry);
        }
    }
}
