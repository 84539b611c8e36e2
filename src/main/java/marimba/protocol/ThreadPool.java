package marimba.protocol;

import java.util.Vector;

/**
 * Maintains a pool of threads to execute Runnables.
 *
 */
public final class ThreadPool {
    /**
     * Pending work, appended by add and always taken from index 0 by getNext, so runnables start
     * in the order they were added.
     */
    Vector runnables = new Vector();
    ThreadGroup threadGroup;
    int maxThreads, timeout;
    String name;
    /**
     * Number of threads currently blocked in getNext. It is changed only under the pool lock.
     */
    int waiting;
    private int nthreads;
    private int threadID = 1;


    /**
     * Constructor.
     * Creates a thread pool with the specified maximum number of threads.
     * @param max The max number of threads to allocate.
     * @param threadGroup The group these threads will run in.
     * @param timeout how long an idle thread waits for work before it dies
     * @param name human-readable name to identify this pool or null
     */
    public ThreadPool(int max, ThreadGroup threadGroup, int timeout, 
		      String name)
    {
	this.maxThreads = max;
	this.threadGroup = threadGroup;
        this.timeout = timeout;
        this.name = name;
    }


    // -- Adding and removing Runnables from the list -----------------------

    /**
     * Adds the specified Runnable to the list of runnables that
     * need to be run. This method causes a new thread to be started if all
     * currently allocated threads are running.
     * @param runnable the Runnable to run
     */
    public synchronized void add(Runnable runnable) {
	runnables.addElement(runnable);
        
	// Create a new thread if we haven't reached the max
        // and fewer threads are waiting than runnables
	if (waiting < runnables.size() && nthreads < maxThreads) {
            Thread t = new ThreadPoolThread(this);
            if (name != null) {
                // threadID starts at 1 and advances only for named pools.
                t.setName(name + " #" + threadID++);
            }
            t.start();
	    nthreads++;
	}
        notifyAll();
    }


    /**
     * Removes the specified Runnable from the list of runnables that
     * need to be run. This method has no effect if the given runnable
     * isn't in the list of runnables.
     * @param runnable the desired Runnable to be removed.
     */
    public synchronized void remove(Runnable runnable) {
	runnables.removeElement(runnable);
    }


    /**
     * Returns the next Runnable, waiting up to the timeout for one.
     * If none arrives, this will return null.
     */
    public synchronized Runnable getNext() {
        // The deadline is fixed once, so wakeups from notifyAll calls meant for other waiters do
        // not stretch the total wait past timeout.
        long end = System.currentTimeMillis() + timeout;
        try {
            waiting++;
            // Wakes waitForThread callers, since an idle thread now exists.
            notifyAll();
            while (true) {
                long wait = end - System.currentTimeMillis();
                // Breaking on wait <= 0 keeps wait(0) from being reached, because wait(0) would
                // block with no limit.
                if ((wait <= 0) || (runnables.size() != 0)) break;
                wait(wait);
            }
            if (runnables.size() == 0) return null;
            Runnable runnable = (Runnable)runnables.elementAt(0);
            runnables.removeElementAt(0);
            return runnable;
        } catch (InterruptedException e) {
            return null;
        } finally {
            // Runs on every exit, including interruption, so the waiting count stays exact.
            waiting--;
        }
    }
    
    
    /**
     * wait until a thread becomes available
     */
    public synchronized void waitForThread() throws InterruptedException {
        // Returns once the pool is below maxThreads or some thread is idle in getNext.
        while (nthreads >= maxThreads && waiting == 0) {
            wait();
        }
    }
    
    
    /**
     * Each pool thread calls this as it exits. It frees a slot and wakes waitForThread callers.
     */
    public synchronized void threadDies() {
        --nthreads;
        // A runnable added while this thread was on its way out found no thread waiting and no
        // free slot; taking it off the end and adding it again starts a thread for it.
        if (runnables.size() > 0 && waiting == 0) {
            Runnable runnable = (Runnable)runnables.lastElement();
            runnables.removeElementAt(runnables.size() - 1);
            add(runnable);
        }
        notifyAll();
    }
    
    
    /**
     * Busy threads only. The read is unsynchronized, so the value may be stale.
     */
    public int threadCount() {
        return nthreads - waiting;
    }
}
