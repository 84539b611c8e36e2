package marimba.protocol;

/**
 * Consumes Runnables from a ThreadPool.
 *   
 */
class ThreadPoolThread extends Thread {
    ThreadPool pool;
    String defaultName;


    /**
     * Constructor.
     * @param pool an instance of a ThreadPool
     */
    ThreadPoolThread(ThreadPool pool) {
	this.pool = pool;
    }


    /**
     * Start execution.
     */
    public void run() {
        Runnable runnable = null;
        // A runnable may rename the thread, so the name is restored after each one.
        defaultName = getName();
        try {
            while ((runnable = pool.getNext()) != null) {
                runnable.run();
                setName(defaultName);
            }
        } finally {
            // Releases the pool slot even when a runnable throws.
            pool.threadDies();
        }
    }
}
