/*
 * Enforces limits on code whose classes were defined by a channel's URLClassLoader, while code
 * with other loaders passes. Each check reads the class stack to find channel code. inClassLoader
 * finds a channel class anywhere before the first privileged frame. calledFromChannel looks only
 * at the nearest caller outside this class and the JDK. A channel's file reads and writes are
 * confined to paths derived from its topmost loader's root path, and its connections to the host
 * it was loaded from. The check methods are synchronized except the two checkPermission methods,
 * and checkHost's inCheck flag lets the name lookups it triggers pass through.
 */
package marimba.tuner;

import java.awt.AWTPermission;
import java.awt.Window;
import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.desktop.Desktop;
import marimba.desktop.DesktopSecurity;
import marimba.persist.ScriptClassLoader;
import marimba.persist.URLClassLoader;

class TunerSecurityManager extends SecurityManager implements DesktopSecurity {
    /**
     * True only while checkHost is resolving host names, so the checkConnect calls those lookups
     * raise return early; the finally block in checkHost clears it on every exit.
     */
    private boolean inCheck = false;

    // packages in which channels may not define classes
    static final Hashtable exclude = new Hashtable();
    static {
	// The value is the table itself and serves only as a non-null marker for the get in
	// checkPackageDefinition, which tests each dotted prefix of a package name: "sun.misc" fails
	// on its prefix "sun".
	exclude.put("sun",		exclude);
	exclude.put("java.lang",	exclude);
	exclude.put("java.io",		exclude);
	exclude.put("java.net",		exclude);
	exclude.put("java.applet",	exclude);
	exclude.put("java.awt",		exclude);
	exclude.put("java.util",	exclude);

	exclude.put("marimba.tuner",	exclude);

	exclude.put("marimba.protocol",	exclude);
	exclude.put("marimba.channel",	exclude);
	exclude.put("marimba.desktop",	exclude);
    }

    /**
     * The most recent class on the stack that a channel's loader defined, or null
     * when there is none before the first privileged caller (JDK 1.2 rules). The
     * tuner's own classes have the application loader, so only a URLClassLoader
     * makes channel code.
     */
    private Class currentChannelClass() {
	Class[] ctx = getClassContext();
	boolean privileged = false;
	for (int i = 0; i < ctx.length; i++) {
	    if (ctx[i] == AccessController.class) {
		privileged = true;
	    } else if (!ctx[i].getModule().isNamed() &&
		       ctx[i].getClassLoader() instanceof URLClassLoader) {
		return ctx[i];
	    } else if (privileged) {
		return null;
	    }
	}
	return null;
    }

    // JDK 10 removed these from SecurityManager; they keep their old meaning.

    private boolean inClassLoader() {
	return currentChannelClass() != null;
    }

    /**
     * The defining loader of the found channel class, or null; getTopmostClassLoader starts its
     * walk from here.
     */
    private ClassLoader currentClassLoader() {
	Class c = currentChannelClass();
	return (c == null) ? null : c.getClassLoader();
    }

    /**
     * Skips the frames of the check in progress, so that this class counts only
     * when the check was made from inside another of its checks.
     */
    private int classDepth(String name) {
	Class[] ctx = getClassContext();
	int i = 0;
	while (i < ctx.length && ctx[i] == TunerSecurityManager.class) {
	    i++;
	}
	for (; i < ctx.length; i++) {
	    if (ctx[i].getName().equals(name)) {
		// The index counts from the top of the stack, skipped frames included; callers only test
		// it against -1.
		return i;
	    }
	}
	return -1;
    }

    private boolean inClass(String name) {
	return classDepth(name) >= 0;
    }

    /**
     * Stands for JDK 1.1's fixed call depths: true when the code that called the
     * JDK method being checked is channel code, found past this manager's and the
     * JDK's frames. JDK code acting for itself (privileged) is not.
     */
    private boolean calledFromChannel() {
	Class[] ctx = getClassContext();
	for (int i = 0; i < ctx.length; i++) {
	    if (ctx[i] == AccessController.class) {
		return false;
	    }
	    // The first frame that is neither this manager nor a named-module JDK class decides; a
	    // doPrivileged frame reached before it makes the answer false.
	    if (ctx[i] != TunerSecurityManager.class && !ctx[i].getModule().isNamed()) {
		return ctx[i].getClassLoader() instanceof URLClassLoader;
	    }
	}
	return false;
    }

    /**
     * True when JDK code reached this check inside its own doPrivileged, with no
     * program or channel frame in between: JDK 1.2 and later read properties such
     * as user.mailcap that way, lazily, where JDK 1.1 did not.
     */
    private boolean privilegedByJDK() {
	Class[] ctx = getClassContext();
	for (int i = 0; i < ctx.length; i++) {
	    if (ctx[i] == AccessController.class) {
		return true;
	    }
	    if (ctx[i] != TunerSecurityManager.class && !ctx[i].getModule().isNamed()) {
		return false;
	    }
	}
	return false;
    }

    /**
     * True when the JDK method that asked for this check was itself called by JDK
     * code: JDK 1.2 and later set a default of their own lazily, the content type
     * table through URLConnection.setFileNameMap, where JDK 1.1 did not.
     */
    private boolean calledByJDK() {
	Class[] ctx = getClassContext();
	int i = 0;
	while (i < ctx.length && ctx[i] == TunerSecurityManager.class) {
	    i++;
	}
	// ctx[i] is the JDK method that asked for the check and ctx[i + 1] its caller; if that caller
	// is tuner or channel code (unnamed module), the answer is false.
	return i + 1 < ctx.length && ctx[i + 1].getModule().isNamed();
    }

    public synchronized void checkCreateClassLoader() {
	// Only the nearest program caller counts, so tuner code creating a loader passes even when
	// channel code is further down the stack.
	if (calledFromChannel()) {
	    throw new TunerSecurityException("create classloader");
	}
    }
	
    public synchronized void checkAccess(Thread t) {
	if (calledFromChannel()) {
	    // Channel code may modify a thread in any ApplicationThreadGroup, not only its own; all
	    // other callers are unrestricted.
	    ThreadGroup g = t.getThreadGroup();

	    if (!(g instanceof ApplicationThreadGroup)) {
		throw new TunerSecurityException("access: "+t.getName());
	    }
	}
    }
	
    public synchronized void checkAccess(ThreadGroup g) {
	if (calledFromChannel()) {
	    if (!(g instanceof ApplicationThreadGroup)) {
		throw new TunerSecurityException("access: "+g.getName());
	    }
  	}
    }
	
    public synchronized void checkExit(int status) {
	// Uses inClassLoader rather than calledFromChannel, so a channel class anywhere above the
	// first privileged frame is enough to refuse the exit.
	if (inClassLoader()) {
	    throw new TunerSecurityException("exit: "+status);
	}
    }
	
    public synchronized void checkExec(String cmd) {
	if (inClassLoader()) {
	    throw new TunerSecurityException("exec: "+cmd);
	}
    }
	
    public synchronized void checkLink(String lib) {
	// Native libraries may not be linked when the nearest program caller is channel code.
	if (calledFromChannel()) {
	    throw new TunerSecurityException("link: "+lib);
  	}
    }
	
    public synchronized void checkRead(FileDescriptor fd) {
	// Channel code may read a descriptor only while java.net.SocketInputStream is on the stack; an
	// invalid descriptor is refused for every caller.
	if ((inClassLoader() && !inClass("java.net.SocketInputStream")) || !fd.valid()) {
	    throw new TunerSecurityException("read file descriptor");
	}
    }

    /**
     * Drops "." segments and removes each ".." together with the segment before it; a ".." with
     * nothing before it is simply dropped, so "/a/./b/../c" gives "/a/c" and "a/../../b" gives
     * "/b". A path with neither is returned unchanged, doubled separators included. Otherwise it
     * is rebuilt with a leading separator and single separators.
     */
    static String makeCanonical(String path) {
	StringTokenizer st = new StringTokenizer(path, File.separator);
	Vector v = new Vector();
	boolean dirty = false;

	while (st.hasMoreTokens()) {
	    v.addElement(st.nextElement());
	}
	// now collapse 'up' references
	for (int i = 0; i < v.size();) {
	    String s = (String) v.elementAt(i);
	    if (s.equals(".")) {
		v.removeElementAt(i);
		dirty = true;
	    } else if (s.equals("..")) {
		v.removeElementAt(i);
		if (i > 0) {
		    v.removeElementAt(i - 1);
		    i--;
		} 
		dirty = true;
	    } else {
		i++;
	    }
	}

	if (!dirty) {
	    return path;
	}

	StringBuffer rv = new StringBuffer(path.length());
	int size = v.size();
	for (int i = 0; i < size; i++)  {
	    rv.append(File.separatorChar);	
	    rv.append(v.elementAt(i));
	}
	return rv.toString();
    }
    /**
     * Collapses each run of separators to its first one. In "a///b" the first '/' is kept, the
     * middle one is skipped because another follows, and the last resets lastChar, giving "a/b".
     */
    private String removeDuplicateSeparators(String s)
    {
        StringBuffer sb = new StringBuffer();
        int length = s.length();
        boolean lastChar = false;
        
        for (int i = 0; i < length; i++)
        {
            char c;
            if ((c = s.charAt(i)) == File.separatorChar)
            {
                if (!lastChar)
                {
                    lastChar = true;
                    sb.append(c);
                }
                else if (i < length - 1 && s.charAt(i + 1) == File.separatorChar)
                {
                    // do nothing, just consume the char
                }
                else
                {
                    lastChar = false;
                }
            }
            else
            {
                lastChar = false;
                sb.append(c);
            }
        }
        return new String(sb);
    }
    /**
     * Follows getParent_2 from the current channel loader to the root URLClassLoader; a
     * ScriptClassLoader starts from its parent, which must exist. Any ClassCastException on the
     * way becomes "bad classloader", and the result is null when no channel class is on the stack.
     */
    private URLClassLoader getTopmostClassLoader() {
	ClassLoader cl = currentClassLoader();
	if (cl == null) {
	    return null;
	}

	try {
	    URLClassLoader top;
	    if (cl instanceof ScriptClassLoader) {
		top = ((ScriptClassLoader)cl).getParent_2();
		if (top == null) {
		    throw new TunerSecurityException("bad classloader");
		}			
	    } else { 
		top = (URLClassLoader) cl;
	    }
	    while (top.getParent_2() != null) {
		try {
		    top = top.getParent_2();
		} catch (ClassCastException cce) {
		    throw new TunerSecurityException("bad classloader");
		}
	    }

	    return top;
	} catch (ClassCastException cce) {
	    throw new TunerSecurityException("bad classloader");
	}
    }

    /**
     * With no channel class on the stack, falls back to the loader of the current thread's
     * ApplicationThreadGroup, so windows opened by a channel's threads through other code are
     * still attributed. Returns null unless the result is an ApplicationClassLoader.
     */
    private ApplicationClassLoader getApplicationClassLoader() {
	URLClassLoader cl = getTopmostClassLoader();
	if (cl == null) {
	    Thread ct = Thread.currentThread();
	    ThreadGroup tg = ct.getThreadGroup();
	    if (tg instanceof ApplicationThreadGroup) {
		cl = ((ApplicationThreadGroup)tg).getURLClassLoader();
	    }
	}
	
	if (cl instanceof ApplicationClassLoader) {
	    return (ApplicationClassLoader)cl;
	}
	return null;
    }

    /**
     * Fetched from the Desktop on first use and kept; a null answer leaves it null, so the next
     * call asks again.
     */
    private String[] drives;
    
    private boolean checkCDROM(String path) {
	if (!"true".equals(
				System.getProperty("marimba.options.readCDROMOption", "false"))) {
			return false;
		}
			
    Desktop desktop = Desktop.getDesktop();
		
		if (drives == null) {
			drives = desktop.getLogicalDrives();
		}
		if (drives == null) {
			return false;
		}
		for (int i = 0; i < drives.length; i++) {
			String sb = File.separator + drives[i];
			// Each drive name loses its last character and gains a leading separator; the path is
			// matched against that prefix as given and in lower case.
			String drivename = sb.substring(0, sb.length() - 1);
				
			if (desktop.getDriveType(drives[i]) == 2) {
				// be sure that the drive is a CDROM
				if (path.startsWith(drivename) || 
						// be sure to check for lowercase too
						path.startsWith(drivename.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Derives appRoot by cutting the root path at its second-to-last separator, so "/t/ch/x/y"
     * gives "/t/ch", and builds dataRoot under appRoot's "data" directory. Writes and deletes
     * ("w") must fall under dataRoot. Reads must fall under appRoot, or failing that under
     * dataRoot or a CD-ROM drive. Both sides are made canonical, lowercased on Windows, and given
     * a leading separator before the prefix test.
     */
    private void checkFileAccess(String file, String mode) {
	String fromURL = getTopmostClassLoader().getRootPath();
	if (fromURL == null) {
	    return;
	}

	// Files opened through the tuner: URL handler or its connection pass; that handler refuses
	// paths containing ".." segments.
	if (inClass("marimba.tuner.TunerURLStreamHandler") ||
	    inClass("marimba.tuner.TunerURLConnection"))
	{
	    return;
	}

	// The root path needs at least two separators to yield appRoot; otherwise access is refused.
	int last_separator = fromURL.lastIndexOf(File.separatorChar);
	if (last_separator == -1) {	    
	    // Security exception: can't find separator
	    throw new TunerSecurityException("access denied: " + file);
	}		    
	
	int second_last_separator = fromURL.lastIndexOf(File.separatorChar, last_separator - 1);
	if (second_last_separator == -1) {
	    // Security exception
	    throw new TunerSecurityException("access denied: " + file);
	}
	
	String appRoot = fromURL.substring(0, second_last_separator);
	    
	String dataRoot = appRoot + File.separator + "data" + fromURL.substring(second_last_separator + 9);
		if(Desktop.getOSString().equals("Windows")) {
		dataRoot = dataRoot.toLowerCase();
			}
	if (fromURL == null) {
	    // Security exception: some internal error
	    throw new TunerSecurityException("root path missing");
	}
	
	if (mode.equals("w")) {
	    fromURL = dataRoot;
	} else {
	    fromURL = appRoot;
	}		

	// Only the root's doubled separators are collapsed here; the file's are collapsed only if the
	// first prefix test fails.
	file = makeCanonical(file);
	fromURL = removeDuplicateSeparators(makeCanonical(fromURL));
	if(Desktop.getOSString().equals("Windows")) {
	file = file.toLowerCase();
	fromURL = fromURL.toLowerCase();
	}
	if (fromURL.charAt(0) != File.separatorChar) {
		fromURL = File.separator + fromURL;
	}
	if (file.charAt(0) != File.separatorChar) {
		file = File.separator + file;
	}
	// Appending a separator to both sides makes the prefix end at a segment boundary: "/t/ch"
	// admits "/t/ch" and "/t/ch/a" but not "/t/chx".
	if (!(file + File.separator).startsWith(fromURL + File.separator)){
		file = removeDuplicateSeparators(file);
	if (!(file + File.separator).startsWith(fromURL + File.separator)) {
	    // Only reads get the second chance under the data directory and then on a CD-ROM; writes
	    // outside dataRoot are refused.
	    if (mode.equals("r")) {
		// allow reading data files here too.
		String fromData = removeDuplicateSeparators(makeCanonical(dataRoot));
		if (fromData.charAt(0) != File.separatorChar) {
			fromData = File.separator + fromData;
		}
		if ((file + File.separator).startsWith(fromData + File.separator)) {
		    return;
		}
		else if(checkCDROM(file)) {
			return;
		}
	    }	    
	    // Security exception: out of appRoot
	    throw new TunerSecurityException("access denied: "+file);
	}
   }

    }

    public synchronized void checkRead(String file) {
	// Only channel code is confined; reads by other code are not checked.
	if (inClassLoader()) {
	    checkFileAccess(file, "r");
	}
    }

    public synchronized void checkRead(String file, Object context) {
	if (inClassLoader()) {
	    checkFileAccess(file, "r");
	}
    }

    public synchronized void checkWrite(FileDescriptor fd) {
	// Same rule as reading a descriptor, with java.net.SocketOutputStream as the exempting class.
	if ((inClassLoader() && !inClass("java.net.SocketOutputStream")) || !fd.valid()) {
	    throw new TunerSecurityException("write file descriptor");
	}
    }

    public synchronized void checkWrite(String file) {
	if (inClassLoader()) {
	    checkFileAccess(file, "w");
	}
    }

    public synchronized void checkDelete(String file) {
	// A delete is treated as a write, so it is confined to the channel's data directory.
	if (inClassLoader()) {
	    checkFileAccess(file, "w");
	}
    }
	
    private byte[] StringToIPaddr(String addr) {
        int i = 0, v = 0;
	byte raw[] = new byte[4];
        String values = addr + ".";
        while (i < 4) {
            int n = values.indexOf('.');
            String substr;
            if (n == -1) {
                return(null);
            } else {
                substr = values.substring(0, n);
                values = values.substring(n+1);
            }
            try {
                v = Integer.parseInt(substr);
            } catch (NumberFormatException e) {
                return(null);
            }
            if (v >= 0 && v <= 255) {
                raw[i] = (byte) v;
            } else {
                return(null);
            }
            i = i + 1;
        }
        if (values.length() == 0) {
            return(raw);
        } else {
            return(null);
        }
    }

    /**
     * Allowed when the target matches the channel's origin host ignoring case, or when any
     * resolved address of the two is equal. If a name does not resolve, the two are compared as
     * dotted addresses, or a literal address is compared against the other side resolved. Any
     * other exception, or no match, ends in the denial at the bottom.
     */
    private synchronized void checkHost(String toHost, int toPort) {
	URLClassLoader cl = getTopmostClassLoader();
	String fromHost = cl.getUrl().getHost();

	// shortcuts

	if (fromHost.equalsIgnoreCase(toHost)) {
	    return;
	}
	
	try {
	    if (!inCheck && classDepth("marimba.tuner.ServerEntry") == -1) {
		// resolving the hostnames will call the security
		// manager again, which will call this, which will call us
		// again, ... let's guard against that
		inCheck = true;
		InetAddress fromAddrs[] = InetAddress.getAllByName(fromHost);
		InetAddress toAddrs[] = InetAddress.getAllByName(toHost);
		for (int i = 0; i < fromAddrs.length; i++) {
		    for (int j = 0; j < toAddrs.length; j++) {
			if (fromAddrs[i].equals(toAddrs[j])) {
			    inCheck = false;
			    return;
			}
		    }
		}
	    } else {
			// A nested check raised by a lookup, or a call made through ServerEntry, is allowed
			// without resolving anything.
			return;
		}
	} catch(UnknownHostException uhe) {
	    // the lookup failed, so compare the IP addresses directly
	    byte[] fromAddr = StringToIPaddr (fromHost);
	    byte[] toAddr = StringToIPaddr (toHost);
	    try {
		if (fromAddr != null && toAddr != null) {
		    if ((fromAddr[0] == toAddr[0]) &&
			(fromAddr[1] == toAddr[1]) &&
			(fromAddr[2] == toAddr[2]) &&
			(fromAddr[3] == toAddr[3])) {
			return;
		    }
		} else if (fromAddr == null && toAddr != null) {
		    inCheck = true;
		    InetAddress fromAddrs[] = InetAddress.getAllByName(fromHost);
		    inCheck = false;
		    for (int i = 0; i < fromAddrs.length; i++) {
			byte [] tmp = fromAddrs[i].getAddress();
			if ((tmp[0] == toAddr[0]) && (tmp[1] == toAddr[1]) && (tmp[2] == toAddr[2]) && (tmp[3] == toAddr[3])) {
                return;
            }
		    }
		} else if (toAddr == null && fromAddr != null) {
		    System.out.println("fromHost = " + fromHost);
		    System.out.println("lookup " + toHost);
		    inCheck = true;
		    InetAddress toAddrs[] = InetAddress.getAllByName(toHost);
		    inCheck = false;
		    System.out.println("lookup succeeded " + toAddrs[0]);
		    for (int i = 0; i < toAddrs.length; i++) {
			byte [] tmp = toAddrs[i].getAddress();
			System.out.println("fromAddr " + fromAddr + " toAddr " + tmp);
			if ((fromAddr[0] == tmp[0]) && (fromAddr[1] == tmp[1]) && (fromAddr[2] == tmp[2]) && (fromAddr[3] == tmp[3])) {
                return;
            }
		    } 
		}
	    } catch(UnknownHostException uhe2) {
		// ignore.
	    }
	} catch (Exception e) {
	    // ignore
	} finally {
	    // Runs on every path out of the try, returns included, so a failed lookup never leaves
	    // later checks skipping resolution.
	    inCheck = false;
	}
	throw new TunerSecurityException("access denied: "+toHost+":"+toPort);
    } 
	
    public synchronized void checkConnect(String host, int port) {
	if (inClassLoader()) {
	    checkHost(host, port);
	}
    }

    public synchronized void checkConnect(String host, int port, Object context) {
	if (inClassLoader()) {
	    checkHost(host, port);
	}
    }

    public synchronized void checkListen(int port) {
	// Channel code may not listen or accept on any port or host.
	if (inClassLoader()) {
	    throw new TunerSecurityException("access denied: "+port);
	}
    }

    public synchronized void checkAccept(String host, int port) {
	if (inClassLoader()) {
	    throw new TunerSecurityException("access denied: "+host+":"+port);
	}
    }

    public synchronized void checkPropertiesAccess() {
	// Channel code may not read or replace the whole property set; single keys go through
	// checkPropertyAccess.
	if (inClassLoader()) {
	    throw new TunerSecurityException("property access");
	}
    }

    /**
     * Applies to every caller, not only channel code. Keys beginning "user" or "marimba." are
     * refused unless a listed tuner class is on the stack or the JDK is reading inside
     * doPrivileged. The TunerSecurityManager entry counts only for a nested check, such as
     * checkCDROM's own getProperty.
     */
    public synchronized void checkPropertyAccess(String key) {
	if (
		   !inClass("marimba.tuner.Scheduler")
		&& !inClass("marimba.tuner.ServerEntry")
		&& !inClass("marimba.tuner.TunerDesktop")
		&& !inClass("marimba.tuner.TunerSecurityManager")
		&& !privilegedByJDK()
	) {
	    if (key.startsWith("user") || key.startsWith("marimba.")) {
		throw new TunerSecurityException("property access of " + key);
	    }
	}
    }

    public synchronized void checkPropertyAccess(String key, String def) {
	checkPropertyAccess(key);
    }

    /**
     * Every package may be accessed; only defining classes in a package is restricted.
     */
    public synchronized void checkPackageAccess(String pkg) { 
    }
    public synchronized void checkPackageDefinition(String pkgname) {
	// Tests each prefix ending before a dot: "java.lang.reflect" tries "java" and then
	// "java.lang", which is excluded.
	if (inClassLoader()) {
	    int i = pkgname.indexOf('.');
	    while (i > 0) {
		if (exclude.get(pkgname.substring(0, i)) != null) {
		    throw new TunerSecurityException("no class definitions allowed in "+
						     pkgname.substring(0, i));
		}
		i = pkgname.indexOf('.', i+1);
	    }
	}
    }

    public synchronized void checkSetFactory() {
	// Any caller that is not JDK code, tuner or channel, is refused.
	if (!calledByJDK()) {
	    throw new TunerSecurityException("network factory");
	}
    }

    /**
     * Records the window in its channel's loader windows list when one is found, and always
     * answers true.
     */
    public synchronized boolean checkTopLevelWindow(Object window) {
		ApplicationClassLoader cl = getApplicationClassLoader();
		if (cl instanceof ApplicationClassLoader) {
			cl.windows.addElement(window);
		}
		return true;
    }

    /**
     * JDK 1.2 and later send here every check this class does not override: the
     * tuner may, channel code may not. A new window also comes here, as
     * checkTopLevelWindow is no longer called.
     */
    public void checkPermission(Permission perm) {
	if (perm instanceof AWTPermission && perm.getName().equals("showWindowWithoutWarningBanner")) {
	    // the Window being built has just put itself last in the list
	    Window[] w = Window.getWindows();
	    // checkTopLevelWindow always answers true, so this permission is granted whenever any
	    // window exists, whoever asks.
	    if (w.length > 0 && checkTopLevelWindow(w[w.length - 1])) {
		return;
	    }
	}
	if (inClassLoader()) {
	    throw new TunerSecurityException("permission: " + perm);
	}
    }

    public void checkPermission(Permission perm, Object context) {
	// The context argument is ignored; the check runs against the current stack.
	checkPermission(perm);
    }

	public synchronized void checkURL(String url)
	{
		// Applies when channel code is on the stack or the current thread is in an
		// ApplicationThreadGroup; then any URL that begins "file:" after trimming and lowercasing,
		// such as " FILE:/x", is refused.
		if (!inClassLoader() && !(Thread.currentThread().getThreadGroup() instanceof ApplicationThreadGroup)) return;
		if (url.trim().toLowerCase().startsWith("file:"))
			throw new SecurityException("Invalid URL");
	}
    public synchronized void checkDesktopMethod() {
	// Throws a plain SecurityException, not TunerSecurityException.
	if (inClassLoader()) {
	    throw new SecurityException("Desktop access exception");
	}
    }

}
