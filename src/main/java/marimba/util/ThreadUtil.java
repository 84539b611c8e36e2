package marimba.util;

/**
 * The thread group for the system's own threads, as opposed to the
 * threads of channels.
 */
public class ThreadUtil {
    /**
     * The system thread group. It hangs off the top thread group, so it is
     * never inside a channel's group, whichever thread loads this class.
     */
    public static ThreadGroup systemGroup = new ThreadGroup(topGroup(), "system threads");

    private static ThreadGroup topGroup() {
	ThreadGroup g = Thread.currentThread().getThreadGroup();
	while (g.getParent() != null) {
	    g = g.getParent();
	}
	return g;
    }

    /**
     * Starts r in a new thread called name in the system group, and returns
     * the thread.
     */
    public static Thread forkSystem(String name, Runnable r) {
	Thread t = new Thread(systemGroup, r, name);
	t.start();
	return t;
    }
}
