package marimba.desktop;

/**
 * The program's bridge to the operating system, reached through the single
 * instance getDesktop() returns.
 */
public class Desktop {
    private static Desktop desktop = new Desktop();

    private Desktop() {
    }

    /**
     * The operating system's name: "Windows" on any Windows, else the JDK's
     * os.name.
     */
    public static String getOSString() {
	String os = System.getProperty("os.name");
	return os.startsWith("Windows") ? "Windows" : os;
    }

    /**
     * The one Desktop; never null.
     */
    public static Desktop getDesktop() {
	return desktop;
    }

    /**
     * Makes sure the network is up, through server or the configured one
     * when server is null. Returns false if it can't be brought up. Here the
     * network is always up.
     */
    public boolean EnableNetwork(String server) {
	return true;
    }

    /**
     * Ends a use of the network begun with EnableNetwork.
     */
    public void DisableNetwork() {
    }
}
