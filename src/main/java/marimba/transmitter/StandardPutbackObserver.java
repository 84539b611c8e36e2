/*
 * Reports putback progress on the console: verbose controls whether per-file lines are printed,
 * check mode swaps the action verbs for "Would ...", and warnings always go to stderr.
 */
package marimba.transmitter;

import marimba.protocol.Index;

class StandardPutbackObserver implements PutbackObserver {
    boolean verbose;
    boolean check;

    StandardPutbackObserver(boolean verbose, boolean check) {
        this.verbose = verbose;
        this.check = check;
    }

    public void notifyEncode(String name) {
        if(verbose)
            System.out.println("Encoding: " + name);
    }
    public void issueWarning(String msg) {
        System.err.println("Warning: " + msg);
    }
    /**
     * Prints the header when start is true, one dot for each named file, and " Done." when called
     * with no name and start false, flushing each time so the dots show without a newline.
     */
    public void notifyChecksum(String name, boolean start) {
        if(start) System.out.print("Calculating checksums ...");
        if(name==null) { if (!start) System.out.println(" Done."); }
        else System.out.print(".");
        System.out.flush();
    }
    public void delete(Index idx) {
        if(verbose) {
            System.out.print(check ? "Would delete: " : "Deleting: ");
            System.out.println(idx.path);
        }
    }
    public void create(Index idx) {
        if(verbose) {
            System.out.print(check ? "Would create: " : "Creating: ");
            System.out.println(idx.path);
        }
    }
    public void update(Index newidx, Index oldidx) {
        // Directory updates are never reported, even when verbose.
        if(verbose && !newidx.isDirectory()) {
            System.out.print(check ? "Would update: " : "Updating: ");
            System.out.println(newidx.path);
        }
    }
}
