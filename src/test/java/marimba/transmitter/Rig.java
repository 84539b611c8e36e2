package marimba.transmitter;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import marimba.protocol.Channel;
import marimba.protocol.ChannelManager;
import marimba.protocol.ChannelRequest;
import marimba.protocol.Index;
import marimba.protocol.IndexIO;

/**
 * Test support: a transmitter root run by bin/transmitter (the admin, which forks the
 * transmitter) on free loopback ports, bin/publish runs, and an in-process tuner.
 */
public class Rig {
    static final File DIR = new File(System.getProperty("marimba.dir", "."));
    static final String[] JAVA = {new File(System.getProperty("java.home"), "bin/java").getPath(),
	"--add-exports", "java.base/sun.net.www=ALL-UNNAMED", "--add-exports", "java.base/sun.net.smtp=ALL-UNNAMED",
	"-Dmarimba.dir=" + DIR, "-cp", new File(DIR, "target/classes").getPath()};

    final File root;
    final int port;
    Process admin;
    List<ProcessHandle> kids = new ArrayList<ProcessHandle>();
    int exit;
    /** The time zone (TZ) bin/transmitter runs in; null for this machine's. */
    String tz;

    /** A transmitter root holding properties.txt with the given lines. */
    Rig(File root, String props) throws IOException {
	this.root = root;
	root.mkdirs();
	write(new File(root, "properties.txt"), props);
	port = freePort();
    }

    /** A port p with p + 2000 and p + 2001 also free, as the admin needs. */
    public static int freePort() throws IOException {
	for (int i = 0; i < 50; i++) {
	    int p;
	    try (ServerSocket s = new ServerSocket(0)) {
		p = s.getLocalPort();
	    }
	    if (p + 2001 < 65536 && free(p + 2000) && free(p + 2001)) {
		return p;
	    }
	}
	throw new IOException("no free ports");
    }

    public static boolean free(int p) {
	try (ServerSocket s = new ServerSocket(p)) {
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /** Starts bin/transmitter ROOT and waits until the forked transmitter answers. */
    Rig start() throws Exception {
	ProcessBuilder pb = new ProcessBuilder(new File(DIR, "bin/transmitter").getPath(), "-host", "localhost:" + port,
	    root.getPath());
	if (tz != null) {
	    pb.environment().put("TZ", tz);
	}
	admin = track(pb.redirectErrorStream(true).redirectOutput(new File(root.getParentFile(), "admin.out")).start());
	for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
	    if (http("GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200")) {
		kids.addAll(admin.descendants().toList());
		return this;
	    }
	}
	fail("transmitter did not start: " + read(new File(root.getParentFile(), "admin.out")));
	return this;
    }

    Process track(Process p) {
	kids.add(p.toHandle());
	return p;
    }

    /** Kills every process this rig started. */
    void stop() {
	for (ProcessHandle p : kids) {
	    List<ProcessHandle> below = p.descendants().toList();
	    p.destroyForcibly();
	    below.forEach(ProcessHandle::destroyForcibly);
	}
    }

    /** Sends a raw request to the transmitter port and returns the whole reply ("" if refused). */
    String http(String request) {
	return new String(raw(port, request.getBytes(ISO_8859_1)), ISO_8859_1);
    }

    static byte[] raw(int port, byte[] request) {
	try (Socket s = new Socket("localhost", port)) {
	    s.setSoTimeout(5000);
	    s.getOutputStream().write(request);
	    return readAll(s.getInputStream());
	} catch (IOException e) {
	    return new byte[0];
	}
    }

    /** Runs bin/publish with the arguments, stdin closed; returns its output, exit code in exit. */
    String publish(String... args) throws Exception {
	List<String> cmd = new ArrayList<String>(List.of(new File(DIR, "bin/publish").getPath()));
	cmd.addAll(List.of(args));
	return run(new ProcessBuilder(cmd));
    }

    /** Runs a Java main class of the build with the arguments. */
    String java(String... args) throws Exception {
	List<String> cmd = new ArrayList<String>(List.of(JAVA));
	cmd.addAll(List.of(args));
	return run(new ProcessBuilder(cmd));
    }

    String run(ProcessBuilder pb) throws Exception {
	Process p = track(pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start());
	String out = new String(readAll(p.getInputStream()));
	exit = p.waitFor();
	return out;
    }

    /** The channel index the admin saved for this channel directory. */
    Index serverIndex(String chan) {
	return IndexIO.read(new File(root, "channels/" + chan + "/channel.dir/index.mrb"));
    }

    /** A tuner in tunerRoot updates chan at the protocol version given, then installs it. */
    Channel update(File tunerRoot, String chan, int version, long tunerId) throws Exception {
	ChannelRequest r = request(tunerRoot, chan, version, tunerId, 1);
	r.send();
	r.waitUntilComplete();
	assertEquals("update of " + chan + ": " + r.getErrorMessage(), 6, r.getStatus());
	Channel c = r.getChannel();
	ChannelRequest install = c.install("", null);
	install.waitUntilComplete();
	assertEquals(6, install.getStatus());
	return c;
    }

    /** An unsent request of the given type (1 update, 5 unsubscribe) at a forced version. */
    ChannelRequest request(File tunerRoot, String chan, int version, long tunerId, int type) throws Exception {
	ChannelManager m = new ChannelManager(tunerRoot.getPath(), "localhost", port, null);
	set(ChannelManager.class, m, "tunerID", Long.valueOf(tunerId));
	m.initialize();
	ChannelRequest r = m.getChannelCreate(chan).bringover(null);
	set(ChannelRequest.class, r, "protocolVersion", Integer.valueOf(version));
	set(ChannelRequest.class, r, "type", Integer.valueOf(type));
	return r;
    }

    static void set(Class c, Object o, String field, Object value) throws Exception {
	Field f = c.getDeclaredField(field);
	f.setAccessible(true);
	f.set(o, value);
    }

    /** Waits up to five seconds for a line of logs/NAME containing every part. */
    String logLine(String name, String... parts) throws Exception {
	for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
	    for (String line : read(new File(root, "logs/" + name)).split("\n")) {
		boolean all = true;
		for (String p : parts) {
		    all &= line.contains(p);
		}
		if (all) {
		    return line;
		}
	    }
	}
	fail("no line with " + List.of(parts) + " in logs/" + name);
	return null;
    }

    static void write(File f, String text) throws IOException {
	write(f, text.getBytes());
    }

    static void write(File f, byte[] data) throws IOException {
	f.getParentFile().mkdirs();
	try (OutputStream out = new FileOutputStream(f)) {
	    out.write(data);
	}
    }

    static String read(File f) throws IOException {
	return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    public static byte[] readAll(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] b = new byte[4096];
	for (int n; (n = in.read(b)) > 0; ) {
	    out.write(b, 0, n);
	}
	return out.toByteArray();
    }

    /** Deterministic pseudo-random bytes. */
    static byte[] bytes(int n, long seed) {
	byte[] b = new byte[n];
	new java.util.Random(seed).nextBytes(b);
	return b;
    }
}
