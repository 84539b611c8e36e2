package marimba.desktop;

/**
 * Implemented by a security manager that limits what untrusted code may do through Desktop.
 * Each check throws SecurityException to refuse.
 */
public interface DesktopSecurity {
    /**
     * Checks a call of a Desktop method that changes the system.
     */
    void checkDesktopMethod();

    /**
     * Checks a URL about to be shown in the browser.
     */
    void checkURL(String url);
}
