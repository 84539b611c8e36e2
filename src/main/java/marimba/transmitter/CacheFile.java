package marimba.transmitter;

/**
 * Represents a file in the file cache.
 *
 */
class CacheFile {
    /**
     * next and prev link the cache entries into a doubly linked chain.
     */
    CacheFile next;  // next file in the cache chain
    CacheFile prev;  // previous file in the cache chain
    String path;     // pathname of this file
    byte[] data;     // data
    int size;        // size of this file

    CacheFile(String path) {
	this.path = path;
        // A size of -1 marks an entry created without data. Otherwise size is data.length.
        size = -1;
    }

    CacheFile(String path, byte[] data) {
	this.path = path;
	this.data = data;
	size = data.length;
    }

    public String toString() {
	return "CacheFile[path=" + path + "]";
    }
}
