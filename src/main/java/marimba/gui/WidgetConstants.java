package marimba.gui;

/**
 * Constants shared by the widgets and the code that drives them.
 */
public interface WidgetConstants {
    /** True when running on a Windows PC. */
    boolean PC = System.getProperty("os.name", "").startsWith("Windows");

    /** Event id posted, with the page as its target, when a page is shown. */
    int PAGE_SHOWN = 3285285;
}
