package marimba.transmitter;

import java.util.Hashtable;

import marimba.util.Checksum;

/**
 * LRU cache of indices keyed by their two checksum halves. The list runs from least recently used
 * (first) to most recently used (last).
 */
class IndexCache {

//--------------------------------------------------------------------------------------------------------------
// static variables
//--------------------------------------------------------------------------------------------------------------

    static final int INDEX_LIMIT = 64;                          // max. number of indices to cache

//--------------------------------------------------------------------------------------------------------------
// instance variables
//--------------------------------------------------------------------------------------------------------------

    Hashtable cache = new Hashtable();       // checksum -> IndexCacheEntry
    IndexCacheEntry first;
    IndexCacheEntry last;

    IndexCache () {
    }

//--------------------------------------------------------------------------------------------------------------
// public instance methods
//--------------------------------------------------------------------------------------------------------------

    /**
     * Find and return the IndexCacheEntry for the given index checksum.
     * If it doesn't already exist, the new entry is linked on the list
     * and the first entry (the LRU entry) is removed.
     */

    public IndexCacheEntry find (Checksum chk) {
        return find(chk.getChecksum1(), chk.getChecksum2());
    }

    /**
     * A probe entry is built for the lookup, since equals and hashCode use only the checksums.
     */
    public synchronized IndexCacheEntry find (long checksum1, long checksum2) {
        IndexCacheEntry entry = new IndexCacheEntry(checksum1, checksum2);
        IndexCacheEntry oldEntry = (IndexCacheEntry) cache.get(entry);

        if (oldEntry != null) {
            // move this one to the end of the list if not already there.
            if (oldEntry != last) {
                unlink(oldEntry);
                add(oldEntry);
            }

            return oldEntry;
        }

        // Added before the size check, so on reaching 64 the oldest is evicted and at most 63
        // remain. The new entry is not linked yet, so it is never the one evicted.
        cache.put(entry, entry);

        if (cache.size() >= INDEX_LIMIT) {
            cache.remove(first);
            unlink(first);
        }

        add(entry);

        return entry;
    }

    /**
     * Unlink the given entry and adjust the links of the
     * neighboring entries.
     */

    final void unlink (IndexCacheEntry entry) {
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
        // Clears the links so a relinked entry carries no stale neighbours.
        entry.prev = entry.next = null;
    }

    /**
     * Add the given entry at the end of the linked list.
     * NOTE: does NOT put the entry in the cache Hashtable.
     */
    final void add (IndexCacheEntry entry) {
        if (first == null) {
            first = entry;
        } else {
            last.next = entry;
        }
        entry.prev = last;
        last = entry;
        entry.next = null;
    }

    /*
     * Set the cmds to null in all entries.
     */
    public synchronized void clearCommands () {
        // Keeps the cached indices and drops only their commands.
        for (IndexCacheEntry entry = first; entry != null; entry = entry.next) {
            entry.cmds = null;
        }
    }
}
