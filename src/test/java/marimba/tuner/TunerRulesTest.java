package marimba.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.protocol.ChannelManager;
import marimba.transmitter.Rig;

/**
 * The rules under the tuner's jobs that need no display: finding a server entry by host and
 * port, the scheduler's time windows and per-channel schedules, and tuner: URL mapping.
 */
public class TunerRulesTest {
    static {
	System.setProperty("marimba.id", "rulestest");
	// as Main does; the handler opens a directory's index.html through a tuner: URL of its own
	URL.setURLStreamHandlerFactory(new TunerURLStreamHandlerFactory());
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forget() {
	ServerEntry.servers.clear();
    }

    /** A channel entry that records the updates asked of it instead of sending them. */
    static class Recorder extends ChannelEntry {
	Vector reasons = new Vector();

	void updateChannel(String reason, boolean flag) {
	    reasons.addElement(reason);
	}
    }

    static ServerEntry server(String key, ChannelEntry... channels) {
	ServerEntry se = new ServerEntry();
	se.channels = channels;
	se.nchannels = channels.length;
	ServerEntry.servers.put(key, se);
	return se;
    }

    @Test
    public void findServerLowercasesDefaultsToPort80AndTriesTheAddress() {
	ServerEntry byName = server("localhost:80");
	ServerEntry other = server("localhost:8080");
	assertSame(byName, ServerEntry.findServer("LocalHost"));
	assertSame(other, ServerEntry.findServer("localhost:8080"));
	assertNull(ServerEntry.findServer("localhost:81"));

	// An entry registered under its address is found by a name that resolves to it.
	ServerEntry.servers.clear();
	ServerEntry byAddr = server("127.0.0.1:80");
	assertSame(byAddr, ServerEntry.findServer("localhost"));
    }

    @Test
    public void loadingTimesGateEveryScheduledUpdate() throws Exception {
	Recorder ce = frequentChannel();

	Scheduler s = scheduler();
	int hour = new Date().getHours();
	boolean office = hour >= 9 && hour < 17;
	String[] times = {"never", "any", "925", "not925"};
	boolean[] acts = {false, true, office, !office};
	for (int i = 0; i < times.length; i++) {
	    System.setProperty("marimba.loading.times", times[i]);
	    s.init();
	    ce.reasons.clear();
	    s.action(System.currentTimeMillis(), Scheduler.TIME_MINUTE);
	    assertEquals(times[i], acts[i] ? 1 : 0, ce.reasons.size());
	}

	// Unknown settings fall back to any time and the most frequent checks.
	System.setProperty("marimba.loading.times", "sometimes");
	System.setProperty("marimba.loading.frequency", "bogus");
	s.init();
	assertEquals(Scheduler.TIME_ANY, s.schedulerTimes);
	assertEquals(Scheduler.UPDATE_FREQUENTLY, s.schedulerFrequency);
	System.setProperty("marimba.loading.frequency", "hourly");
	s.init();
	assertEquals(Scheduler.UPDATE_HOURLY, s.schedulerFrequency);
	System.getProperties().remove("marimba.loading.times");
	System.getProperties().remove("marimba.loading.frequency");
    }

    @Test
    public void aNeverFrequencyTicksNoMinuteUpdates() throws Exception {
	Recorder ce = frequentChannel();
	String[] frequencies = {"frequently", "never"};
	for (int i = 0; i < frequencies.length; i++) {
	    System.setProperty("marimba.loading.frequency", frequencies[i]);
	    ce.reasons.clear();
	    Scheduler s = new Scheduler();
	    // woken from its first delay and then from its minute waits
	    for (int n = 0; n < 30 && ce.reasons.isEmpty(); n++) {
		Thread.sleep(10);
		synchronized (s) {
		    s.notify();
		}
	    }
	    stop(s);
	    assertEquals(frequencies[i], i == 0 ? "[min]" : "[]", ce.reasons.toString());
	}
	System.getProperties().remove("marimba.loading.frequency");
    }

    @Test
    public void channelSchedulesPickTheirTick() {
	long now = System.currentTimeMillis();
	Recorder ce = new Recorder();
	ce.state = ChannelEntry.CH_SUBSCRIBED;

	// 15 minutes: due on a minute tick only once 15 minutes have passed since the last request
	ce.inactiveSchedule = 15;
	ce.requestTime = now - 10 * 60 * 1000L;
	ce.autoUpdate(now, Scheduler.TIME_MINUTE);
	ce.requestTime = now - 16 * 60 * 1000L;
	ce.autoUpdate(now, Scheduler.TIME_MINUTE);
	assertEquals("[min]", ce.reasons.toString());

	// hourly and daily schedules wait for their own ticks (an hour tick takes a daily one only
	// once a day has passed)
	ce.reasons.clear();
	ce.inactiveSchedule = Scheduler.UPDATE_HOURLY;
	ce.autoUpdate(now, Scheduler.TIME_MINUTE);
	ce.autoUpdate(now, Scheduler.TIME_HOUR);
	ce.inactiveSchedule = Scheduler.UPDATE_DAILY;
	ce.requestTime = now - 23 * 60 * 60 * 1000L;
	ce.autoUpdate(now, Scheduler.TIME_HOUR);
	ce.autoUpdate(now, Scheduler.TIME_DAY);
	assertEquals("[hour, day]", ce.reasons.toString());

	// a running channel follows update.active; an unsubscribed one never updates
	ce.reasons.clear();
	ce.state = ChannelEntry.CH_RUNNING;
	ce.activeSchedule = Scheduler.UPDATE_NEVER;
	ce.autoUpdate(now, Scheduler.TIME_DAY);
	ce.state = ChannelEntry.CH_UNSUBSCRIBED;
	ce.inactiveSchedule = Scheduler.UPDATE_FREQUENTLY;
	ce.autoUpdate(now, Scheduler.TIME_MINUTE);
	assertEquals("[]", ce.reasons.toString());

	// a schedule that is neither a known word nor a minute count means none
	ce.props = new marimba.util.Props(null, null);
	ce.props.put("update.inactive", "sometimes");
	assertEquals(Scheduler.UPDATE_NEVER, ce.getFrequency("update.inactive"));
    }

    /** A subscribed channel of server h:1 that wants every update the scheduler ticks. */
    static Recorder frequentChannel() {
	Recorder ce = new Recorder();
	ce.state = ChannelEntry.CH_SUBSCRIBED;
	ce.inactiveSchedule = Scheduler.UPDATE_FREQUENTLY;
	server("h:1", ce);
	return ce;
    }

    /** A scheduler whose own thread, which would first sleep five minutes, is stopped. */
    static Scheduler scheduler() throws InterruptedException {
	return stop(new Scheduler());
    }

    /** Stops the scheduler's own thread, quietly. */
    static Scheduler stop(Scheduler s) throws InterruptedException {
	PrintStream err = System.err;
	System.setErr(new PrintStream(new ByteArrayOutputStream()));
	try {
	    s.interrupt();
	    s.join();
	} finally {
	    System.setErr(err);
	}
	return s;
    }

    @Test
    public void tunerUrlsMapIntoTheChannelAndDataDirectories() throws Exception {
	ChannelEntry ce = webChannel();
	File root = new File(tmp.getRoot(), "localhost@1234");
	write(new File(root, "channels/web/index.html"), "home");
	write(new File(root, "channels/web/doc/index.html"), "doc");
	write(new File(root, "channels/web/doc/a.txt"), "a");
	write(new File(ce.getDataDirectory(), "d.txt"), "data");

	assertEquals("home", get("tuner://localhost:1234/web/"));
	assertEquals("a", get("tuner://localhost:1234/web/doc/a.txt"));
	assertEquals("doc", get("tuner://localhost:1234/web/doc"));
	assertEquals("doc", get("tuner://localhost:1234/web/doc#top"));
	assertEquals("data", get("tuner://localhost:1234/web/_data_/d.txt"));
	URLConnection c = url("tuner://localhost:1234/web/doc/a.txt").openConnection();
	assertEquals("text/plain", c.getContentType());
	assertEquals(1, c.getContentLength());

	String[] refused = {"tuner://localhost:1234/web/../web/index.html", "tuner://localhost:1234/web/doc/../../x",
	    "tuner://localhost:1234/web/_data_/../d.txt", "tuner://localhost:1234/web/none.txt",
	    "tuner://localhost:1234/other/index.html", "tuner://localhost:9/web/index.html", "tuner://localhost:1234/web"};
	for (int i = 0; i < refused.length; i++) {
	    try {
		get(refused[i]);
		fail(refused[i]);
	    } catch (FileNotFoundException e) {
	    }
	}
    }

    @Test
    public void theProxyShowsRequestTextAsTextAndForwardsTheWholeBody() throws Exception {
	webChannel().html = true;
	Tuner.tuner = (Tuner) DesktopJobsTest.allocate(Tuner.class);
	int port = new TunerProxy(0).server.getLocalPort();
	String page = TunerJobsTest.request(port, "GET http://localhost:1234/web/a&b.html HTTP/1.0\r\n\r\n");
	assertTrue(page, page.contains("/web/a&amp;b.html"));

	// a server that answers with the body it got once it has all of it, or after a second
	final ServerSocket web = new ServerSocket(0);
	new Thread() {
	    public void run() {
		try (Socket s = web.accept()) {
		    s.setSoTimeout(1000);
		    ByteArrayOutputStream got = new ByteArrayOutputStream();
		    try {
			for (int b; !got.toString().endsWith("&end=1") && (b = s.getInputStream().read()) >= 0; got.write(b));
		    } catch (SocketTimeoutException e) {
		    }
		    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + got).getBytes());
		} catch (Exception e) {
		}
	    }
	}.start();
	String body = "a=" + new String(new char[100]).replace('\0', 'x') + "&end=1";
	try (Socket s = new Socket("localhost", port)) {
	    s.getOutputStream().write(("POST http://localhost:" + web.getLocalPort() + "/form HTTP/1.0\r\nContent-Length: " +
				       body.length() + "\r\n\r\n" + body.substring(0, 50)).getBytes());
	    Thread.sleep(200);
	    s.getOutputStream().write(body.substring(50).getBytes());
	    page = new String(Rig.readAll(s.getInputStream()));
	}
	assertTrue(page, page.startsWith("HTTP/1.0 200") && page.endsWith("\r\n\r\n" + body));
	web.close();
	Tuner.tuner = null;
    }

    /** The channel "web" of the server localhost:1234, its files under tmp/localhost@1234. */
    ChannelEntry webChannel() throws Exception {
	File root = tmp.newFolder("localhost@1234");
	ChannelManager cm = new ChannelManager(root.getPath(), "localhost", 1234, null);
	cm.initialize();
	ChannelEntry ce = new ChannelEntry();
	ce.channel = cm.getChannelCreate("web");
	server("localhost:1234", ce).channelManager = cm;
	return ce;
    }

    static URL url(String s) throws Exception {
	return new URL(s);
    }

    static String get(String s) throws Exception {
	InputStream in = url(s).openStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (int b; (b = in.read()) >= 0; ) {
	    out.write(b);
	}
	in.close();
	return out.toString();
    }

    static void write(File f, String s) throws Exception {
	f.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(f);
	out.write(s.getBytes());
	out.close();
    }
}
