package marimba.protocol;

import java.util.Enumeration;

import marimba.util.Timer;
import marimba.util.TimerClient;

//
// Manage the garbage-collection side of the protocol.
//
// Collection runs only while the thread is enabled; when it is enabled
// again and work is pending, a collection is scheduled.  The collection
// runs over all channel managers sharing the same files root.
// 
class GCThread implements Runnable, TimerClient {

    final static int GC_DELAY = 5000;
    static final boolean debug = false;

    String root;

    /**
     * init's enable() brings the count from -1 to 0, the only enabled value; each disable lowers
     * it.
     */
    int enableCount = -1;               // -1 is the start state.

    FileCollector current;
    boolean GCNeeded;        // when re-enabled, should gc be done?

    void init(String root) {
        this.root = root;
        enable();
    }

// -- Internal functions ----------------------------------------------------

    private final void assert_(boolean truth) {
        if (! truth) {
            throw new RuntimeException("assertion failed");
        }
    }
    
    boolean enabled() {
        if (enableCount != 0) return false;
        return true;
    }

    private void schedule() {
        Timer.master.add(this, System.currentTimeMillis() + GC_DELAY, null);
    }

    private void unschedule() {
        Timer.master.remove(this);
    }


// -- Interface --------------------------------------------------------------

    //
    // enable and disable nest; a count of the disables is kept so that
    // no gc is done while anyone still has it disabled.
    //
    public synchronized void enable() {

        // 
        // The enable count is expected to stay at or below zero.  If it
        // becomes positive, something is wrong.
        //

        enableCount++;
        // Schedules only on reaching zero with work pending.
        if (enableCount == 0 && GCNeeded) {  

            assert_(current == null);

            schedule();
        }
        else if (enableCount > 0) {
            throw new RuntimeException("Illegal GC thread state: " + enableCount);
        }
    }

    public synchronized void disable() {

        // Only leaving the enabled state stops a running gc and cancels the timer; nested disables
        // just count down.
        if (enableCount-- == 0) {

            //
            // Shut down now.
            //

            abort();
            unschedule();
        }
        else {
            assert_(current == null);
        }
    }


    //
    // Reschedule the gc if it is still needed...
    //
    public synchronized void restart() {
        if (GCNeeded) {
            schedule();
        }
    }

    //
    // Start collecting, but only when enabled...
    //
    public synchronized void start() {

        GCNeeded = true;
        schedule();
    }


    //
    // Abort the current gc, if any, and block until it's done...
    // Returns immediately when there's no gc running.
    //
    public synchronized void abort() {

        try {
            // wait() releases the monitor, letting run() clear current and notify.
            while (current != null) {

                current.abort();

                //
                // The loop also ends when current becomes null, because
                // the gc may finish on its own.
                //

                wait();
            }
        }
        catch (InterruptedException ex) {
        }
    }

// -- Timer client that gets things started ------------------------------------

    public long tick(long now, Object context) {

        // Starts only when enabled; otherwise asks to be called again GC_DELAY (5 s) later.
        if(enableCount==0){
            Enumeration e = ChannelManager.listManagers();
            FileCollector fc = new FileCollector(root);
            // Files modified in the last 10 minutes (600000 ms) are never removed.
            fc.setAgeLimit(10);
            try{
                while (e.hasMoreElements()) {
                    ChannelManager mgr = (ChannelManager)e.nextElement();
                    // Managers with another root would make addChannelManager throw.
                    if (mgr.getFilesRoot().equals(root)) {
                        fc.addChannelManager(mgr);
                    }
                }
            }
            catch(RuntimeException ex){
                System.out.println("Warning: not GC'ing filesystem: " + ex);
                ex.printStackTrace();
                return -1;
            }
            // Set before the thread starts, so abort() sees the running collector; a disable since
            // the check above keeps it from starting.
            synchronized(this) {
                if (enableCount != 0)
                    return -1;
                current = fc;
            }
            Thread gcthread = new Thread(this);
            gcthread.start();
            return -1;
        }
        else
            return now+GC_DELAY;
    }

// -- Runnable ---------------------------------------------------------------

    //
    // Collect over all the channel managers...
    //
    public void run() {

        Thread me = Thread.currentThread();
        me.setPriority(Thread.MIN_PRIORITY + 1);
        me.setName("Channel Garbage Collector");

        try {
            // Stays true after an aborted run, so restart() or enable() schedules another.
            GCNeeded = ! current.gc();

            synchronized(this) {
                current = null;
                notifyAll();
            }
        }
        catch (NullPointerException ex) {
            //
            // The collector is gone, so there is nothing to do.
            //
            
            return;
        }
    }
        
}
