package marimba.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.util.Checksum;

/**
 * Rules of the protocol package's small parts: buffers, the queue and the file collector.
 */
public class ProtocolRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Negative numbers keep their sign; bytes of 0x80 and above become the chars 0x80 to 0xFF. */
    @Test
    public void charBufferAppendsNegativeNumbersAndHighBytes() {
	assertEquals("-42 305 " + Long.MIN_VALUE,
		     new CharBuffer().append(-42).append(' ').append(305L).append(' ').append(Long.MIN_VALUE).toString());
	assertEquals("\u00e9t\u00ff\u0080", new CharBuffer().append(new byte[] {(byte)0xe9, 't', (byte)0xff}).append((byte)0x80).toString());
    }

    /** get() waits through a wakeup with nothing queued, and two puts in a row wake two waiting consumers. */
    @Test
    public void queueGetBlocksUntilAnItemAndEachPutWakesAConsumer() throws Exception {
	final Queue q = new Queue();
	final Vector got = new Vector();
	Thread[] t = new Thread[2];
	for (int i = 0; i < 2; i++) {
	    t[i] = new Thread() {
		public void run() {
		    try {
			got.addElement(String.valueOf(q.get()));
		    } catch (InterruptedException e) {
		    }
		}
	    };
	    t[i].setDaemon(true);
	    t[i].start();
	}
	waitUntilWaiting(t);
	synchronized (q) {
	    q.notifyAll();
	}
	t[0].join(200);
	assertEquals("[]", got.toString());
	waitUntilWaiting(t);
	synchronized (q) {
	    q.put("a");
	    q.put("b");
	}
	t[0].join(2000);
	t[1].join(2000);
	assertEquals(2, got.size());
	assertTrue(got.contains("a") && got.contains("b"));
    }

    static void waitUntilWaiting(Thread[] t) throws InterruptedException {
	for (int i = 0; i < t.length; i++) {
	    for (int n = 0; t[i].getState() != Thread.State.WAITING && n < 500; n++) {
		Thread.sleep(10);
	    }
	}
    }

    /** An age limit of thirty days keeps a day-old unmarked file and removes a forty-day-old one. */
    @Test
    public void collectorKeepsFilesYoungerThanALongAgeLimit() throws Exception {
	ChannelManager m = new ChannelManager(tmp.newFolder().getPath());
	long day = 24 * 3600 * 1000L;
	File young = store(m, new Checksum(5, 5), System.currentTimeMillis() - day);
	File old = store(m, new Checksum(6, 6), System.currentTimeMillis() - 40 * day);
	FileCollector fc = new FileCollector(m.getFilesRoot());
	fc.disablePause();
	fc.setAgeLimit(30 * 24 * 60);
	assertTrue(fc.gc());
	assertTrue(young.exists());
	assertFalse(old.exists());
    }

    /**
     * No collection starts when a manager of the root can't be added (a channel not yet read), nor
     * when protocol work disables the collector while tick gathers the managers.
     */
    @Test
    public void gcStartsOnlyWithEveryManagerAndWhileEnabled() throws Exception {
	final GCThread collector = new GCThread();
	final boolean[] disable = new boolean[1];
	ChannelManager m = new ChannelManager(tmp.newFolder().getPath()) {
	    public Enumeration getChannels() {
		if (disable[0]) {
		    // as a request on another thread would, just after tick found it enabled
		    collector.disable();
		}
		return super.getChannels();
	    }
	};
	collector.init(m.getFilesRoot());
	File unmarked = store(m, new Checksum(7, 7), 1000);
	m.addChannel(new Channel(m, "c"));
	ChannelManager.addManager(m);
	try {
	    collector.tick(System.currentTimeMillis(), null);
	    awaitCollection(collector);
	    assertTrue(unmarked.exists());

	    m.channels.clear();
	    disable[0] = true;
	    collector.tick(System.currentTimeMillis(), null);
	    awaitCollection(collector);
	    assertTrue(unmarked.exists());
	} finally {
	    ChannelManager.removeManager(m);
	}
    }

    static void awaitCollection(GCThread gc) throws InterruptedException {
	synchronized (gc) {
	    while (gc.current != null) {
		gc.wait();
	    }
	}
    }

    /** A store file under m's files root, modified at the given time. */
    static File store(ChannelManager m, Checksum c, long modified) throws Exception {
	File f = new File(m.makeMD5Path(c));
	f.getParentFile().mkdirs();
	new FileOutputStream(f).close();
	f.setLastModified(modified);
	return f;
    }
}
