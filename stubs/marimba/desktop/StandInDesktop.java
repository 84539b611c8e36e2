/*
 * STAND-IN for the Windows shell and dial-up networking, which this OS does not have: the tray
 * (task-bar icons), desktop and Start-menu shortcuts, single-instance services, dial-up
 * networking (RAS) and CD-ROM drive types. Chosen with
 *     -Dmarimba.desktop=marimba.desktop.StandInDesktop
 * it answers supports(n) for 0, 1, 2, 4 and 6 and does the work in its plainest form here, so the
 * program's own code behind supports(n) runs unchanged. Its files are under ~/.marimba/desktop/:
 *   settings.txt      written by hand, read when the program starts:
 *                       dialup=Office,Home            the dial-up entries, in order
 *                       dialup.Office.user=ann        an entry's saved user and password
 *                       dialup.Office.password=pw
 *                       dialup.Office.account=ann:pw  what the line accepts (else anything)
 *                       cdrom=/media/cdrom            the CD-ROM drives' roots, comma separated
 *                     the tuner saves user, password and dialup.idle-timeout (ms) into it.
 *   Desktop/, Start Menu/   the shortcuts, as freedesktop .desktop files.
 *   services/NAME     the loopback port of the process that owns service NAME.
 * A task-bar icon is a small window titled with its tip, whose button shows the icon's file name;
 * a click on it calls the handler's iconNotify. Dialing the selected entry (EnableNetwork) works
 * when it has a user and password its line accepts. A service message reaches the owner as a
 * command line: its words, with a '-' put before the first.
 */
package marimba.desktop;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.util.Props;
import marimba.util.ThreadUtil;

/**
 * A Desktop for this OS that stands in for the Windows shell and dial-up networking (see the
 * top of this file).
 */
public class StandInDesktop extends Desktop {
    File dir = new File(System.getProperty("user.home"), ".marimba" + File.separator + "desktop");
    Hashtable icons = new Hashtable();		// id -> the icon's Frame
    Hashtable services = new Hashtable();	// name -> the ServerSocket this process owns
    String server;				// the selected dial-up entry; null is direct
    Props settings = new Props(null, "desktop settings", new File(dir, "settings.txt").getPath());

    /**
     * Reads settings.txt now, so the sandbox never sees this class read a file for channel code.
     */
    public StandInDesktop() {
	settings.load();
    }

    /**
     * 0 desktop and 1 Start-menu shortcuts, 2 task-bar icons, 4 services, 6 dial-up.
     */
    public boolean supports(int feature) {
	return feature == 0 || feature == 1 || feature == 2 || feature == 4 || feature == 6;
    }

    /**
     * Opens a small window for the icon; a click on its button calls handler.iconNotify(1).
     */
    public boolean addTaskIcon(int id, String icon, String tip, final TaskIconHandler handler) {
	deleteTaskIcon(id);
	Frame f = new Frame(tip);
	Button b = new Button(new File(icon).getName());
	b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		handler.iconNotify(1);
	    }
	});
	f.add("Center", b);
	Dimension screen = f.getToolkit().getScreenSize();
	f.setBounds(screen.width - 170 * (icons.size() + 1), screen.height - 60, 160, 50);
	icons.put(new Integer(id), f);
	f.show();
	return true;
    }

    public boolean changeTaskIcon(int id, String icon, String tip) {
	Frame f = (Frame) icons.get(new Integer(id));
	if (f == null) {
	    return false;
	}
	f.setTitle(tip);
	((Button) f.getComponent(0)).setLabel(new File(icon).getName());
	return true;
    }

    public boolean deleteTaskIcon(int id) {
	Frame f = (Frame) icons.remove(new Integer(id));
	if (f == null) {
	    return false;
	}
	f.dispose();
	return true;
    }

    /**
     * Removes the icons and gives up the services.
     */
    public void dispose() {
	for (Enumeration e = icons.keys(); e.hasMoreElements();) {
	    deleteTaskIcon(((Integer) e.nextElement()).intValue());
	}
	for (Enumeration e = services.keys(); e.hasMoreElements();) {
	    unRegisterService((String) e.nextElement());
	}
    }

    public boolean addMenuShortcut(String program, String folder, String name, String args, String icon) {
	return shortcut(new File(new File(dir, "Start Menu"), folder), program, name, args, icon);
    }

    public boolean addShortcut(String program, String name, String args, String icon) {
	return shortcut(new File(dir, "Desktop"), program, name, args, icon);
    }

    public boolean removeMenuShortcut(String folder, String name) {
	return new File(new File(new File(dir, "Start Menu"), folder), name + ".desktop").delete();
    }

    public boolean clearMenuShortcuts(String folder) {
	return FileSystem.remove(new File(new File(dir, "Start Menu"), folder));
    }

    /**
     * Writes folder/name.desktop, which runs program with args.
     */
    boolean shortcut(File folder, String program, String name, String args, String icon) {
	String s = "[Desktop Entry]\nType=Application\nName=" + name + "\nExec=" + program + args + "\n";
	if (icon != null) {
	    s += "Icon=" + icon + "\n";
	}
	try {
	    OutputStream out = FileSystem.createFile(new File(folder, name + ".desktop"));
	    out.write(s.getBytes());
	    out.close();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Claims the service unless another process owns it: this process listens on a loopback
     * port, written to services/SERVICE, and hands each message to handler.invoke.
     */
    public boolean registerService(String service, String channel, ServiceHandler handler) {
	if (services.get(service) != null) {
	    return true;
	}
	try {
	    connect(service).close();
	    return false;
	} catch (IOException e) {
	}
	try {
	    ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName(null));
	    OutputStream out = FileSystem.createFile(new File(dir, "services" + File.separator + service));
	    out.write(String.valueOf(s.getLocalPort()).getBytes());
	    out.close();
	    services.put(service, s);
	    ThreadUtil.forkSystem("Service " + service, new Service(s, handler));
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Hands message to the owner of the service; true once the owner has it.
     */
    public boolean sendToService(String service, String channel, String message) {
	try {
	    Socket sock = connect(service);
	    try {
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		out.writeUTF(channel);
		out.writeUTF(message);
		out.flush();
		return new DataInputStream(sock.getInputStream()).readBoolean();
	    } finally {
		sock.close();
	    }
	} catch (IOException e) {
	    return false;
	}
    }

    public void unRegisterService(String service) {
	ServerSocket s = (ServerSocket) services.remove(service);
	if (s != null) {
	    new File(dir, "services" + File.separator + service).delete();
	    try {
		s.close();
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * A connection to the port services/SERVICE names.
     */
    Socket connect(String service) throws IOException {
	byte[] b = new byte[16];
	FileInputStream in = new FileInputStream(new File(dir, "services" + File.separator + service));
	int n = in.read(b);
	in.close();
	try {
	    return new Socket(InetAddress.getByName(null), Integer.parseInt(new String(b, 0, Math.max(n, 0)).trim()));
	} catch (NumberFormatException e) {
	    throw new IOException("bad service port: " + service);
	}
    }

    /**
     * Takes the messages sent to one service.
     */
    class Service implements Runnable {
	ServerSocket socket;
	ServiceHandler handler;

	Service(ServerSocket socket, ServiceHandler handler) {
	    this.socket = socket;
	    this.handler = handler;
	}

	/**
	 * Each message is delivered as the command line a shell hands the program: its words,
	 * the first as an option, with a '-' put in front when it has none.
	 */
	public void run() {
	    try {
		for (;;) {
		    Socket sock = socket.accept();
		    String channel;
		    String message;
		    try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			channel = in.readUTF();
			message = in.readUTF();
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			out.writeBoolean(true);
			out.flush();
		    } catch (IOException e) {
			// a connection that sent nothing: registerService looking for an owner
			continue;
		    } finally {
			sock.close();
		    }
		    Vector v = new Vector();
		    for (StringTokenizer st = new StringTokenizer(message, " "); st.hasMoreTokens();) {
			v.addElement(st.nextToken());
		    }
		    String[] argv = new String[v.size()];
		    v.copyInto(argv);
		    if (argv.length > 0 && !argv[0].startsWith("-")) {
			argv[0] = "-" + argv[0];
		    }
		    try {
			handler.invoke(channel, argv);
		    } catch (ThreadDeath td) {
			throw td;
		    } catch (Throwable t) {
			t.printStackTrace();
		    }
		}
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * The comma-separated list in the setting, or null when it is empty.
     */
    static String[] list(Props p, String key) {
	Vector v = new Vector();
	for (StringTokenizer st = new StringTokenizer(p.getProperty(key, ""), ","); st.hasMoreTokens();) {
	    String s = st.nextToken().trim();
	    if (s.length() > 0) {
		v.addElement(s);
	    }
	}
	if (v.size() == 0) {
	    return null;
	}
	String[] a = new String[v.size()];
	v.copyInto(a);
	return a;
    }

    static boolean listed(Props p, String key, String name) {
	String[] a = list(p, key);
	for (int i = 0; a != null && i < a.length; i++) {
	    if (a[i].equals(name)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Dials the entry (or the selected one when server is null): it connects when it is listed
     * and has a user and password that its line accepts. Without an entry the network is direct.
     */
    public boolean EnableNetwork(String server) {
	if (server == null) {
	    server = this.server;
	}
	if (server == null) {
	    return true;
	}
	return verifyServerConfig(server) == 0 &&
	    accepts(settings, server, getDialupUser(server), getDialupPassword(server));
    }

    static boolean accepts(Props p, String server, String user, String password) {
	String account = p.getProperty("dialup." + server + ".account");
	return account == null || account.equals(user + ":" + password);
    }

    public String[] getDialupServers() {
	return list(settings, "dialup");
    }

    public void setDialupServer(String server) {
	this.server = server;
    }

    public String getDialupUser(String server) {
	return settings.getProperty("dialup." + server + ".user");
    }

    public String getDialupPassword(String server) {
	return settings.getProperty("dialup." + server + ".password");
    }

    /**
     * -1 for an entry that isn't listed, 1 without a user, 2 without a password, else 0.
     */
    public int verifyServerConfig(String server) {
	if (!listed(settings, "dialup", server)) {
	    return -1;
	}
	if (settings.getProperty("dialup." + server + ".user", "").length() == 0) {
	    return 1;
	}
	if (settings.getProperty("dialup." + server + ".password", "").length() == 0) {
	    return 2;
	}
	return 0;
    }

    /**
     * Saves the user and password with the selected entry; refused without a listed entry or
     * when its line doesn't accept them.
     */
    public boolean configureUser(String user, String password) {
	if (server == null || !listed(settings, "dialup", server) || !accepts(settings, server, user, password)) {
	    return false;
	}
	settings.put("dialup." + server + ".user", user);
	settings.put("dialup." + server + ".password", password);
	return settings.save();
    }

    public void setIdleTimeout(int millis) {
	settings.put("dialup.idle-timeout", String.valueOf(millis));
	settings.save();
    }

    /**
     * The root "/" and the CD-ROM roots, in the form of "D:\": no leading separator, a
     * trailing one.
     */
    public String[] getLogicalDrives() {
	String[] cd = list(settings, "cdrom");
	int n = (cd == null) ? 0 : cd.length;
	String[] drives = new String[n + 1];
	drives[0] = File.separator;
	for (int i = 0; i < n; i++) {
	    drives[i + 1] = drive(cd[i]);
	}
	return drives;
    }

    static String drive(String root) {
	while (root.startsWith(File.separator)) {
	    root = root.substring(1);
	}
	return root.endsWith(File.separator) ? root : root + File.separator;
    }

    /**
     * 2 for a CD-ROM that settings.txt names, 0 otherwise.
     */
    public int getDriveType(String drive) {
	String[] cd = list(settings, "cdrom");
	for (int i = 0; cd != null && i < cd.length; i++) {
	    if (drive(cd[i]).equals(drive)) {
		return 2;
	    }
	}
	return 0;
    }
}
