/*
 * Serves as one key-and-value node of the index cache. It is identified only by the two 64-bit
 * halves of an index checksum, which equals and hashCode compare, so a freshly built probe entry
 * finds a stored one. It also holds the cached Index, its cached FileCommands, and the prev/next
 * links of the cache's recency list.
 */
package marimba.transmitter;

import marimba.protocol.FileCommand;
import marimba.protocol.Index;

class IndexCacheEntry {

//--------------------------------------------------------------------------------------------------------------
// static variables
//--------------------------------------------------------------------------------------------------------------

    static final FileCommand emptySet = new FileCommand();

//--------------------------------------------------------------------------------------------------------------
// instance variables
//--------------------------------------------------------------------------------------------------------------

    // cached index
    Index index;

    // checksum of the index
    long checksum1;
    /**
     * Together with checksum1, this forms the whole identity of the entry. The index and cmds
     * fields play no part in equality.
     */
    long checksum2;

    // cached commands
    FileCommand cmds;
    /**
     * These links are kept by the owning cache's unlink and add, in least-recently-used-first
     * order.
     */
    IndexCacheEntry next, prev;

//--------------------------------------------------------------------------------------------------------------
// instance methods
//--------------------------------------------------------------------------------------------------------------

    public IndexCacheEntry (long checksum1, long checksum2) {
        this.checksum1 = checksum1;
        this.checksum2 = checksum2;
    }

    /**
     * Compare this IndexCacheEntry with another object for equality.
     */

    public boolean equals (Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof IndexCacheEntry) {
            IndexCacheEntry entry = (IndexCacheEntry)o;
            if ((entry.checksum1 == checksum1) && (entry.checksum2 == checksum2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a hashcode for this IndexCacheEntry.
     */

    public int hashCode () {
        // Masking with 0xFFFFFFFF does not change a long, so the int cast keeps the low 32 bits,
        // which are the XOR of the four 32-bit checksum halves.
        return (int) (((checksum1 >> 32) & 0xFFFFFFFF) ^ (checksum1 & 0xFFFFFFFF) ^
            ((checksum2 >> 32) & 0xFFFFFFFF) ^ (checksum2 & 0xFFFFFFFF));
    }

    public String toString () {
        // The emptySet sentinel is compared by identity, to tell a cached empty command set apart
        // from cmds that have not been computed.
        return getClass().getName() + "[" + Long.toString(checksum1, 36) + ", " + Long.toString(checksum2, 36) +
            ((index != null) ? ", index" : "") + ((cmds == emptySet) ? ", empty" : ((cmds != null) ? ", cmds" : "")) + "]";
    }
}
