package marimba.transmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.io.FastOutputStream;
import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.ChannelRequest;
import marimba.protocol.Index;
import marimba.util.Checksum;

/**
 * The transmitter's jobs as a user meets them: bin/transmitter (admin plus forked transmitter),
 * bin/publish and a tuner, all on loopback.
 */
public class TransmitterJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    List<Rig> rigs = new ArrayList<Rig>();

    @After
    public void stopAll() {
	for (Rig r : rigs) {
	    r.stop();
	}
    }

    Rig rig(String props) throws Exception {
	Rig r = new Rig(tmp.newFolder(), props);
	rigs.add(r);
	return r;
    }

    /** A channel folder: properties.txt naming it, a.txt, sub/big.bin, and an ignored x.bak. */
    File channel(String name) throws Exception {
	File dir = tmp.newFolder();
	Rig.write(new File(dir, "properties.txt"), "name=" + name + "\n");
	Rig.write(new File(dir, "a.txt"), "alpha\n");
	Rig.write(new File(dir, "sub/big.bin"), Rig.bytes(30000, 1));
	Rig.write(new File(dir, "x.bak"), "ignored\n");
	return dir;
    }

    /** Every published file of src is in the tuner's channel with the same bytes. */
    static void assertSameFiles(File src, String rel, Channel c) throws Exception {
	for (File f : src.listFiles()) {
	    String path = rel + f.getName();
	    if (f.isDirectory() && !f.getName().equals("channel.dir")) {
		assertSameFiles(f, path + "/", c);
	    } else if (f.isFile() && !path.endsWith(".bak")) {
		assertArrayEquals(path, Files.readAllBytes(f.toPath()), Files.readAllBytes(c.getChannelFile(path).toPath()));
	    }
	}
    }

    /**
     * Updates until the tuner has src's files: the transmitter takes a publish live through the
     * admin's gc, which runs just after publish returns.
     */
    static Channel fetch(Rig r, File src, String tuner, int version, long tunerId) throws Exception {
	for (int i = 0; ; i++, Thread.sleep(100)) {
	    try {
		Channel c = r.update(new File(src.getParentFile(), tuner), "demo", version, tunerId);
		assertSameFiles(src, "", c);
		return c;
	    } catch (AssertionError e) {
		if (i == 50) {
		    throw e;
		}
	    }
	}
    }

    /** Waits up to five seconds for the admin's sweep to remove f. */
    static boolean gone(File f) throws InterruptedException {
	for (int i = 0; i < 50 && f.exists(); i++) {
	    Thread.sleep(100);
	}
	return !f.exists();
    }

    /** Job 1: the admin listens on port+2000/+2001 and forks a transmitter that registers. */
    @Test
    public void startsAdminWithTransmitterAndServerAlone() throws Exception {
	Rig r = rig("").start();
	assertFalse(Rig.free(r.port + 2000));
	assertFalse(Rig.free(r.port + 2001));
	// The transmitter answers only once the admin accepted its registration.
	assertTrue(r.http("GET /demo?subscribe HTTP/1.0\r\n\r\n").endsWith("\n11\nsubscribe\nlocalhost:" + r.port + "\ndemo\n"));
	r.logLine("errorlog", "Transmitter starts: localhost:" + r.port);

	// Server alone: -noadmin, -host name:port, -debug echoing the log to stderr.
	Rig alone = rig("");
	File out = new File(tmp.getRoot(), "alone.out");
	List<String> cmd = new ArrayList<String>(List.of(Rig.JAVA));
	cmd.addAll(List.of("marimba.transmitter.Server", "-noadmin", "-debug", "-host", "localhost:" + alone.port, alone.root.getPath()));
	alone.track(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start());
	String listing = "";
	for (int i = 0; i < 100 && !listing.contains("200"); i++, Thread.sleep(100)) {
	    listing = alone.http("GET / HTTP/1.0\r\n\r\n");
	}
	assertTrue(listing, listing.contains("<!--server-->localhost:" + alone.port));
	alone.logLine("log", "\"GET / HTTP/1.0\" 200");
	assertTrue(Rig.read(out).contains("\"GET / HTTP/1.0\" 200"));

	assertTrue(alone.java("marimba.transmitter.Server", "-bogus").contains("Usage: transmitter"));
	assertEquals(251, alone.exit);
	assertTrue(alone.run(new ProcessBuilder(new File(Rig.DIR, "bin/transmitter").getPath(), "-bogus")).contains("Usage: transmitter"));
	assertEquals(1, alone.exit);
    }

    /** Job 2: first publish, -n, a second publish of only the changes, a wrong password, -delete. */
    @Test
    public void publishesChangesDryRunsRefusesAndDeletes() throws Exception {
	Rig r = rig("server.trustedhosts=\n").start();
	File dir = channel("demo");
	String out = r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", "-password", "good", dir.getPath());
	assertEquals(out, 0, r.exit);
	assertTrue(out, out.contains("Creating: sub/big.bin"));
	Index first = r.serverIndex("demo");
	assertNotNull(first.pathToIndex("sub/big.bin"));
	assertNull(first.pathToIndex("x.bak"));

	Rig.write(new File(dir, "a.txt"), "alpha 2\n");
	Rig.write(new File(dir, "c.txt"), "gamma\n");
	out = r.publish("-n", dir.getPath());
	assertTrue(out, out.contains("Would update: a.txt") && out.contains("Would create: c.txt"));
	assertNull(r.serverIndex("demo").pathToIndex("c.txt"));

	// The host, port and password were kept in channel.dir by the first publish.
	out = r.publish(dir.getPath());
	assertEquals(out, 0, r.exit);
	assertTrue(out, out.contains("Updating: a.txt") && out.contains("Creating: c.txt"));
	assertFalse(out, out.contains("big.bin"));
	assertNotNull(r.serverIndex("demo").pathToIndex("c.txt"));

	// From a host that is not local (::1) the channel password counts: the first one offered is kept.
	File info = new File(dir, "channel.dir/properties.txt");
	Rig.write(info, Rig.read(info).replace("host=localhost", "host=\\:\\:1"));
	r.publish("-password", "good", dir.getPath());
	assertEquals(0, r.exit);
	out = r.publish("-password", "bad", dir.getPath());
	assertEquals(1, r.exit);
	assertTrue(out, out.contains("Incorrect channel password."));

	out = r.publish("-delete", "-password", "good", dir.getPath());
	assertEquals(out, 0, r.exit);
	assertTrue(out.contains("Deleting channel demo"));
	assertFalse(new File(r.root, "channels/demo").exists());

	// Several folders on one line: each is its own channel, named after the folder.
	File one = new File(tmp.getRoot(), "one"), two = new File(tmp.getRoot(), "two");
	Rig.write(new File(one, "1.txt"), "1\n");
	Rig.write(new File(two, "2.txt"), "2\n");
	out = r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", one.getPath(), two.getPath());
	assertEquals(out, 0, r.exit);
	assertNotNull(r.serverIndex("one").pathToIndex("1.txt"));
	assertNotNull(r.serverIndex("two").pathToIndex("2.txt"));
	out = r.publish("-delete", one.getPath(), two.getPath());
	assertEquals(out, 0, r.exit);
	assertFalse(new File(r.root, "channels/one").exists() || new File(r.root, "channels/two").exists());
    }

    /** Opens a putback of one file to the admin and sends the request up to the first sent bytes of data. */
    static Socket putback(Rig r, String chan, byte[] data, Checksum sum, int sent) throws Exception {
	FastOutputStream o = new FastOutputStream();
	o.print("POST / HTTP/1.0\r\n\r\n");
	o.writeInt(0xCAFEBEEF);
	o.writeShort(1);
	for (String s : new String[] {"", "putback", chan, "comment", ""}) {
	    o.writeUTF(s);
	}
	o.writeInt(1);
	o.write(1);
	o.writeUTF("f.bin");
	o.writeLong(sum.checksum1);
	o.writeLong(sum.checksum2);
	o.writeLong(0);
	o.writeLong(0);
	o.writeInt(data.length);
	o.write(data, 0, sent);
	Socket s = new Socket("localhost", r.port + 2000);
	s.setSoTimeout(10000);
	s.getOutputStream().write(o.toByteArray());
	return s;
    }

    /** Putbacks to two channels at once keep their own file data and their own checksum errors. */
    @Test
    public void concurrentPutbacksKeepTheirOwnDataAndErrors() throws Exception {
	Rig r = rig("").start();
	byte[] a = Rig.bytes(100000, 4), b = Rig.bytes(100000, 5);
	Checksum sumA = Checksum.MD5(a, 0, a.length), sumB = Checksum.MD5(b, 0, b.length);
	Socket one = putback(r, "one", a, sumA, 0), two = putback(r, "two", b, sumB, 0);
	for (int off = 0; off < 50000; off += 100) {
	    one.getOutputStream().write(a, off, 100);
	    two.getOutputStream().write(b, off, 100);
	}
	two.getOutputStream().write(b, 50000, 50000);
	String reply = new String(Rig.readAll(two.getInputStream()));
	assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
	assertArrayEquals(b, Files.readAllBytes(new File(r.root, "files/" + ChannelManager.makeMD5Name(sumB)).toPath()));

	// While "one" waits for the rest of its file, a publish from a stale local index (bytes
	// not matching their checksum) is refused.
	File fileA = new File(r.root, "files/" + ChannelManager.makeMD5Name(sumA));
	for (int i = 0; i < 100 && !fileA.exists(); i++) {
	    Thread.sleep(50);
	}
	reply = new String(Rig.readAll(putback(r, "three", b, new Checksum(1, 2), b.length).getInputStream()));
	assertTrue(reply, reply.startsWith("HTTP/1.0 400 Checksum Mismatch: f.bin"));
	one.getOutputStream().write(a, 50000, 50000);
	reply = new String(Rig.readAll(one.getInputStream()));
	assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK"));
	assertArrayEquals(a, Files.readAllBytes(fileA.toPath()));
    }

    /** Job 3: versions 8 to 11 download identical files; v11 fetches a changed file as a diff. */
    @Test
    public void servesEveryProtocolVersionAndDiffs() throws Exception {
	Rig r = rig("").start();
	File dir = channel("demo");
	r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", dir.getPath());
	for (int v = 8; v <= 11; v++) {
	    fetch(r, dir, "tuner" + v, v, v);
	}

	byte[] big = Files.readAllBytes(new File(dir, "sub/big.bin").toPath());
	big[15000] ^= 1;
	Rig.write(new File(dir, "sub/big.bin"), big);
	r.publish(dir.getPath());
	fetch(r, dir, "tuner11", 11, 11);
	// Only properties.txt and big.bin are fetched, big.bin as a diff of a few bytes.
	String line = r.logLine("log", "/demo/getfiles?2 ", " v11");
	int bytes = Integer.parseInt(line.split(" 200 ")[1].split(" ")[0]);
	assertTrue(line, bytes < 1000);

	ChannelRequest none = r.request(new File(tmp.getRoot(), "tuner8"), "nosuch", 11, 8, 1);
	none.send();
	none.waitUntilComplete();
	assertEquals(107, none.getErrorCode());

	// A v11 unsubscribe whose log data arrives in two parts is read whole and answered.
	FastOutputStream bye = new FastOutputStream();
	bye.print("POST /demo HTTP/1.0\r\nContent-type: application/marimba\r\n\r\n");
	bye.writeInt(0xCAFEBEEF);
	bye.writeShort(11);
	bye.writeLong(9);
	bye.writeUTF("localhost");
	bye.writeInt(r.port);
	bye.writeShort(0);
	bye.writeInt(0);
	bye.write(3);
	bye.writeUTF("demo");
	bye.writeInt(20000);
	bye.write(new byte[20000], 0, 20000);
	byte[] b = bye.toByteArray();
	try (Socket s = new Socket("localhost", r.port)) {
	    s.getOutputStream().write(b, 0, 5000);
	    Thread.sleep(200);
	    s.getOutputStream().write(b, 5000, b.length - 5000);
	    s.setSoTimeout(5000);
	    String got = new String(Rig.readAll(s.getInputStream()), "ISO-8859-1");
	    assertTrue(got, got.endsWith("\u00ca\u00fe\u00be\u00ef\u0000\u0000\u0000\u0000\u0000\u0000\u0008"));
	}

	// An unknown version gets "unsupported, use 11", after a v11 header for clients of 11 or more.
	String reply = r.http("POST /demo HTTP/1.0\r\nContent-type: application/marimba\r\n\r\n\u00ca\u00fe\u00be\u00ef\u0000\u000c");
	assertTrue(reply, reply.startsWith("HTTP/1.0 200 Results follow"));
	assertTrue(reply.endsWith("\u00ca\u00fe\u00be\u00ef\u0000\u0000\u0000\u0000\u0000\u0000\u0001\u0000\u000b"));
	reply = r.http("POST /demo HTTP/1.0\r\nContent-type: application/marimba\r\n\r\n\u00ca\u00fe\u00be\u00ef\u0000\u0007");
	assertTrue(reply.endsWith("\r\n\r\n\u0001\u0000\u000b"));
    }

    /** The percentage of a transfer past 21 million bytes. */
    @Test
    public void showsPercentOfLargeTransfer() throws Exception {
	ChannelRequest big = rig("").request(tmp.newFolder(), "demo", 11, 1, 1);
	big.setStatus(4);
	big.initializeProgress(50000000);
	big.setProgress(25000000);
	assertEquals(50, big.getPercent());
	assertTrue(big.getProgressMessage(), big.getProgressMessage().startsWith("50% of 48Mb"));
    }

    /**
     * Job 4: a publish goes live through the admin's gc; unused files go only past
     * server.cachesize; the admin's kill stops both processes.
     */
    @Test
    public void reloadsSweepsPastCacheSizeAndKills() throws Exception {
	Rig r = rig("server.cachesize=1\n").start();
	File dir = channel("demo");
	r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", dir.getPath());
	fetch(r, dir, "tuner", 11, 1);
	Index v1 = r.serverIndex("demo").pathToIndex("a.txt");

	Rig.write(new File(dir, "a.txt"), "alpha 2\n");
	r.publish(dir.getPath());
	fetch(r, dir, "tuner", 11, 1);
	// Under the limit the old a.txt stays.
	File oldA = new File(r.root, "files/" + ChannelManager.makeMD5Name(v1));
	assertTrue(oldA.exists());

	Rig.write(new File(dir, "sub/big.bin"), Rig.bytes(1500000, 2));
	r.publish(dir.getPath());
	Index bigV1 = r.serverIndex("demo").pathToIndex("sub/big.bin");
	Rig.write(new File(dir, "sub/big.bin"), Rig.bytes(1500000, 3));
	r.publish(dir.getPath());
	// Past the limit the unused files go, oldest first, but never those of the current index.
	fetch(r, dir, "fresh", 11, 2);
	assertTrue(gone(new File(r.root, "files/" + ChannelManager.makeMD5Name(bigV1))));
	assertTrue(gone(oldA));

	FastOutputStream kill = new FastOutputStream();
	kill.print("POST / HTTP/1.0\r\n\r\n");
	kill.writeInt(0xCAFEBEEF);
	kill.writeShort(1);
	kill.writeUTF("");
	kill.writeUTF("kill");
	assertTrue(new String(Rig.raw(r.port + 2000, kill.toByteArray())).startsWith("HTTP/1.0 200 Admin exiting"));
	assertTrue(r.admin.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
	for (ProcessHandle p : r.kids) {
	    p.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS);
	}
    }

    /** Job 5: the first publish of a channel mails a notice through the configured SMTP host. */
    @Test
    public void mailsNewChannelNotice() throws Exception {
	ServerSocket smtp = smtpListener();
	try {
	    smtp.setSoTimeout(10000);
	    Rig r = rig("server.smtphost=127.0.0.2\nserver.putback.mailto=ops@example.invalid\n").start();
	    File dir = channel("demo");
	    String[] mail = new String[1];
	    Thread t = new Thread(() -> mail[0] = smtpSession(smtp));
	    t.start();
	    r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", dir.getPath());
	    t.join(10000);
	    assertTrue(mail[0], mail[0].contains("rcpt to: <ops@example.invalid>"));
	    assertTrue(mail[0], mail[0].contains("Subject: New Channel: demo"));

	    // A later publish of the same channel sends nothing.
	    Rig.write(new File(dir, "a.txt"), "alpha 2\n");
	    smtp.setSoTimeout(1500);
	    r.publish(dir.getPath());
	    try {
		smtp.accept().close();
		fail("a second notice");
	    } catch (SocketTimeoutException expected) {
	    }
	} finally {
	    smtp.close();
	}
    }

    /**
     * The JDK's SmtpClient always dials port 25 (only the host is configurable), so the listener
     * takes port 25 on a spare loopback address; the test is skipped where that can't be bound.
     */
    static ServerSocket smtpListener() {
	try {
	    return new ServerSocket(25, 1, InetAddress.getByName("127.0.0.2"));
	} catch (Exception e) {
	    assumeNoException(e);
	    return null;
	}
    }

    /** Accepts one SMTP client, answers it, and returns what it sent. */
    static String smtpSession(ServerSocket server) {
	StringBuilder got = new StringBuilder();
	try (Socket s = server.accept()) {
	    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	    PrintStream out = new PrintStream(s.getOutputStream(), true);
	    out.print("220 test\r\n");
	    boolean data = false;
	    for (String line; (line = in.readLine()) != null && !line.equals("."); ) {
		got.append(line).append('\n');
		if (!data) {
		    data = line.startsWith("data");
		    out.print(data ? "354 go\r\n" : "250 ok\r\n");
		}
	    }
	    out.print("250 ok\r\n");
	} catch (Exception e) {
	    got.append(e);
	}
	return got.toString();
    }

    /**
     * Job 6: a channel's plug-in sees each update (redirects it, or adds, deletes and renames files
     * for that tuner) and the unsubscribe; client logs go to logs/CHAN.log at their own time in the
     * server's zone (here UTC+5:30, as in the request log); plugin/ stays home.
     */
    @Test
    public void pluginPersonalisesRedirectsAndLogs() throws Exception {
	Rig r = rig("");
	r.tz = "Asia/Kolkata";
	r.start();
	File dir = channel("demo");
	Rig.write(new File(dir, "b.txt"), "beta\n");
	File src = new File(dir, "plugin/TagPlugin.java");
	Rig.write(src, "import java.io.IOException; import marimba.plugin.*;\n"
	    + "public class TagPlugin extends Plugin {\n"
	    + "    boolean sent;\n"
	    + "    public void processRequest(RequestContext ctx) throws IOException {\n"
	    + "        super.processRequest(ctx);\n"
	    + "        if (!sent) { sent = true; ctx.redirect(\"127.0.0.1\", Integer.parseInt(new String(ctx.getProfileData()))); return; }\n"
	    + "        ctx.addFile(\"extra.txt\", (\"for \" + ctx.getTunerIDString()).getBytes(), 3);\n"
	    + "        ctx.deleteFile(\"a.txt\");\n"
	    + "        ctx.renameFile(\"b.txt\", \"c.txt\");\n"
	    + "    }\n"
	    + "    public void processUnsubscribe(RequestContext ctx) throws IOException {\n"
	    + "        super.processUnsubscribe(ctx);\n"
	    + "        getLogStream().println(\"unsubscribed \" + ctx.getTunerIDString() + \" \" + ((LogEntry) getLogEntries(ctx).elementAt(0)).timestamp);\n"
	    + "        getLogStream().flush();\n"
	    + "    }\n"
	    + "}\n");
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
	    "-cp", new File(Rig.DIR, "target/classes").getPath(), "-d", src.getParent(), src.getPath()));
	src.delete();
	Rig.write(new File(dir, "plugin/properties.txt"), "main=TagPlugin\n");
	r.publish("-host", "localhost:" + r.port, "-ignore", "*.bak", dir.getPath());
	for (int i = 0; i < 50 && !r.http("GET / HTTP/1.0\r\n\r\n").contains("<!--info\ndemo\n"); i++) {
	    Thread.sleep(100);
	}

	File tuner = new File(tmp.getRoot(), "tuner");
	ChannelRequest upd = r.request(tuner, "demo", 11, 35, 1);
	upd.setProfileData(String.valueOf(r.port));
	upd.setLoggingData(logRecord("hello"));
	upd.send();
	upd.waitUntilComplete();
	assertEquals(upd.getErrorMessage(), 6, upd.getStatus());
	Channel c = upd.getChannel();
	c.install("", null).waitUntilComplete();
	assertTrue(Rig.read(c.makeFile("redirectmap.txt")).contains("redirect=127.0.0.1\\:" + r.port));
	Index got = c.getIndex();
	assertEquals("for z", Rig.read(c.getChannelFile("extra.txt")));
	assertEquals("beta\n", Rig.read(c.getChannelFile("c.txt")));
	assertNull(got.pathToIndex("a.txt"));
	assertNull(got.pathToIndex("b.txt"));
	assertNull(got.pathToIndex("plugin"));
	r.logLine("demo.log", "z 1/1 05:30:00 hello");
	r.logLine("log", " +0530] ");

	ChannelRequest bye = r.request(tuner, "demo", 11, 35, 5);
	bye.setLoggingData(logRecord("bye"));
	bye.send();
	bye.waitUntilComplete();
	assertEquals(bye.getErrorMessage(), 6, bye.getStatus());
	r.logLine("demo.log", "z 1/1 05:30:00 bye");
	r.logLine("demo.log", "unsubscribed z 0");
    }

    /** One client log record: time, length, bytes. */
    static byte[] logRecord(String text) {
	FastOutputStream out = new FastOutputStream();
	out.writeLong(0);
	out.writeShort(text.length());
	out.print(text);
	return out.toByteArray();
    }
}
