package marimba.util;

import java.util.Vector;

/**
 * Calls TimerClients at given times from one daemon thread. Each client has
 * at most one pending call.
 */
public class Timer implements Runnable {
    /**
     * The shared timer; its thread is already running.
     */
    public static Timer master = new Timer("Timer");

    private Vector entries = new Vector();

    /**
     * The client whose tick is running, and whether it was added or removed
     * meanwhile; then its tick's return value is dropped.
     */
    private TimerClient ticking;
    private boolean changed;

    private Timer(String name) {
	Thread t = new Thread(ThreadUtil.systemGroup, this, name);
	t.setDaemon(true);
	t.start();
    }

    /**
     * Calls c.tick(now, context) at or after the absolute time when,
     * replacing any pending call for c.
     */
    public synchronized void add(TimerClient c, long when, Object context) {
	remove0(c);
	entries.addElement(new Entry(c, when, context));
	if (c == ticking) {
	    changed = true;
	}
	notify();
    }

    /**
     * Cancels the pending call for c, if any.
     */
    public synchronized void remove(TimerClient c) {
	remove0(c);
	if (c == ticking) {
	    changed = true;
	}
    }

    private void remove0(TimerClient c) {
	for (int i = entries.size(); --i >= 0;) {
	    if (((Entry)entries.elementAt(i)).client == c) {
		entries.removeElementAt(i);
	    }
	}
    }

    /**
     * The timer thread. tick is called without holding the timer's lock, so
     * clients may call add and remove from it.
     */
    public void run() {
	while (true) {
	    Entry e;
	    synchronized (this) {
		e = null;
		for (int i = entries.size(); --i >= 0;) {
		    Entry x = (Entry)entries.elementAt(i);
		    if (e == null || x.when < e.when) {
			e = x;
		    }
		}
		try {
		    if (e == null) {
			wait();
			continue;
		    }
		    long delay = e.when - System.currentTimeMillis();
		    if (delay > 0) {
			wait(delay);
			continue;
		    }
		} catch (InterruptedException ex) {
		    continue;
		}
		entries.removeElement(e);
		ticking = e.client;
		changed = false;
	    }

	    long next = -1;
	    try {
		next = e.client.tick(System.currentTimeMillis(), e.context);
	    } catch (RuntimeException ex) {
		ex.printStackTrace();
	    }

	    synchronized (this) {
		if (!changed && next >= 0) {
		    entries.addElement(new Entry(e.client, next, e.context));
		}
		ticking = null;
	    }
	}
    }

    private static class Entry {
	TimerClient client;
	long when;
	Object context;

	Entry(TimerClient client, long when, Object context) {
	    this.client = client;
	    this.when = when;
	    this.context = context;
	}
    }
}
