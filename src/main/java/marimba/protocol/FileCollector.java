package marimba.protocol;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.util.Checksum;

// Implement a recursive mark/sweep garbage collector.

public class FileCollector {

    /**
     * Compile-time switch; with false, code guarded by it is dropped.
     */
    protected final static boolean debug = false;

    protected String root;              // the files root

    Hashtable indexes = new Hashtable();// all the indexes

    /**
     * Milliseconds once set by setAgeLimit; -1 means no age limit and every unmarked file may go.
     */
    long	ageLimit = -1;

    volatile boolean abort;             // abort the gc?
    boolean done;
    int nchannels;                      // number of channels

    boolean pausing = true;

    long timeLimit;

// -- constructors -----------------------------------------------------------

    public FileCollector(ChannelManager cm) {

        this(cm.getFilesRoot());
        addChannelManager(cm);
    }

    public FileCollector(String root) {

        this.root = root;
    }

// -- interface --------------------------------------------------------------

    public void addChannelManager(ChannelManager cm) {

        // Every index must describe this root; marks from another tree would let the sweep delete
        // files they still use.
        if (! root.equals(cm.getFilesRoot())) {
            throw new RuntimeException("Root directory mismatch!");
        }

        //
        // add all the indexes
        //

        for (Enumeration e = cm.getChannels(); e.hasMoreElements();) {

            Channel channel = (Channel)e.nextElement();
            Index index = channel.getIndex();

            if (index == null) {
                throw new RuntimeException("Bogus channel state: " + channel);
            }

            addIndex(index);
            addIndex(channel.holdingAreaIndex);

            if (channel.immediateFiles != null) {
                // Stored as key and value like an index; gc treats any value that is not an Index
                // as a Vector of Checksums.
                indexes.put(channel.immediateFiles, channel.immediateFiles);
            }
            nchannels++;
        }
    }

    //
    // Add an index to the gc set
    //
    public void addIndex(Index i) {
        // Indexes without children add no marks and are skipped; the index is its own key, so
        // adding it twice keeps one entry.
        if (i != null && i.nchildren > 0){
            i.validate();
            if(indexes.get(i)==null)
                indexes.put(i, i);
        }
    }

    //
    // Age-based collection: only GC files older than this number of minutes.
    //
    public void setAgeLimit(int minutes) {
        // 10 minutes becomes 10 * 60 * 1000 = 600000 ms.
        this.ageLimit = minutes * 60 * 1000L;
    }

    //
    // Disable pause check.
    //
    public void disablePause() {
        this.pausing = false;
    }

// -- FileCollector ------------------------------------------------------------

    //
    // Execute a mark and a sweep phase...
    //
    public boolean gc() {

        // A collector runs only once; later calls just report whether that run was aborted.
        if (done || abort) {
            done = true;

            if (abort) {
                return false;
            }
            else {
                return true;
            }
        }

        try {

            //
            // create a new hash table.
            //

            BitHash hash = new BitHash(nchannels * 200);

            //
            // mark phase
            //

            for (Enumeration e = indexes.elements(); !abort && e.hasMoreElements();) {

                Object entry = e.nextElement();

                if( entry instanceof Index)
                    walkIndex(hash, (Index)entry);
                else{
                    //it's a vector of checksums.
                    Vector v = (Vector)entry;
                    int n = v.size();
                    while(--n>=0){
                        hash.add((Checksum)v.elementAt(n));
                    }
                }
            }

            // Taken after the mark phase; files modified after now - ageLimit are kept even when
            // unmarked.
            timeLimit = (ageLimit >= 0) ? System.currentTimeMillis() - ageLimit : -1;

            //
            // Do the sweep.
            //

            sweepFS(hash, root, null);

            //
            // last chance
            //

            finish();
        }
        finally {
            // Set even if mark or sweep throws, so waiters on this object are always woken.
            synchronized(this) {
                done = true;
                notifyAll();
            }
        }

        if (abort) {
            return false;
        }
        else {
            return true;
        }
    }

    public synchronized void abort() {

        // Ignored after the run ends, so completed() stays true once reached.
        if (! done) {
            abort = true;
        }
    }

    //
    // True when the collection ran to the end without being aborted.
    //
    public boolean completed() {
        
        if (done && !abort) {
            return true;
        }
        else {
            return false;
        }
    }

// -- API --------------------------------------------------------------------

    private int count;

    //
    // Pause to give handlers a chance to get their connections
    // serviced.
    //
    private void pause(String msg) {

        // No sleeping once aborting, so an abort is not delayed.
        if (! pausing || abort) {
            return;
        }

        try {
            Thread.sleep(50);
        }
        catch (InterruptedException ex) {
        }
    }

    //
    // Recursively walk an index tree marking each index in the hash table.
    //
    void walkIndex(BitHash hash, Index i) {

        if (i.isDirectory) {
            Index[] c = i.children;
            int j = i.nchildren;
            while (--j >= 0 && !abort) {
                walkIndex(hash, c[j]);
            }
        }
        else {
            hash.add(i);
        }

        // count is shared by mark and sweep; this sleeps once every 128 index nodes.
        if ((++count & 127) == 0) {
            pause("mark");
        }
    }

    //
    // Recursively walk the filesystem (depth-first) and delete files that are
    // not marked in the hash table.
    //
    protected void sweepFS(BitHash hash, String s, String name) {

        File f = makeFile(s);
        String[] children = f.list();

        // list() is null for anything that is not a readable directory, which is then taken as a
        // file whose name is parsed as a checksum.
        if (children != null) {
            int n = children.length;
            while (--n >= 0 && !abort) {
                sweepFS(hash, s + File.separator + children[n], children[n]);
            }
        }
        else if (name != null && ! abort) {
            Checksum c = new Checksum(name);
            // A null hash marks nothing, so every file is processed.
            if (hash == null || ! hash.contains(c)) {
                process(f);
            }
        }
        else {
            return;
        }

        // Sleeps once every 32 filesystem entries.
        if ((++count & 31) == 0) {
            pause("sweep");
        }
    }

    //
    // Here is where to do the deletion.
    //

    protected void process(File f) {
        if(timeLimit==-1 || f.lastModified()<timeLimit)
            FileSystem.remove(f);
    }

    /**
     * Called after a completed or aborted sweep; does nothing here, left for subclasses.
     */
    protected void finish() {
    }

    //
    // Here is where a subclass can intercept File generation.
    //

    protected File makeFile(String s) {
        // Every path of the sweep goes through here, so a subclass controls what gets listed and
        // deleted.
        return (new File(s));
    }

    public String toString() {
        return "FileCollector(" + Integer.toString(hashCode(), 16) + ")[done = " + done + ", abort = " + abort + "]";
    }
}
