package marimba.util;

/**
 * Access to the user's environment outside the program.
 */
public class Environment {
    /**
     * Opens url in the user's browser: through java.awt.Desktop where it can
     * browse, otherwise through xdg-open. Never throws; a failure is printed.
     */
    public static void showURL(String url) {
	try {
	    if (java.awt.Desktop.isDesktopSupported()) {
		java.awt.Desktop d = java.awt.Desktop.getDesktop();
		if (d.isSupported(java.awt.Desktop.Action.BROWSE)) {
		    d.browse(new java.net.URI(url));
		    return;
		}
	    }
	} catch (Throwable t) {
	    // fall back to xdg-open
	}
	try {
	    Runtime.getRuntime().exec(new String[] {"xdg-open", url});
	} catch (Throwable t) {
	    System.out.println("Can't show " + url + ": " + t);
	}
    }
}
