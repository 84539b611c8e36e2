package marimba.gui;

/**
 * A page folder: its children are pages, each filling the folder, and one of them is shown at a
 * time (the first until another is chosen). PlayerUtil.gotoPage switches pages.
 */
public class FolderWidget extends Widget {
    Widget page;

    public FolderWidget() {
    }

    /**
     * The page now shown, or null when the folder is empty.
     */
    Widget page() {
	Widget p = page;
	if (p == null || p.parent != this) {
	    Widget[] kids = kids();
	    p = (kids.length > 0) ? kids[0] : null;
	}
	return p;
    }

    void setPage(Widget p) {
	page = p;
	changed();
    }

    boolean shows(Widget child) {
	return child == page();
    }

    public void layout() {
	Widget[] kids = kids();
	for (int i = 0; i < kids.length; i++) {
	    kids[i].reshape(0, 0, width, height);
	}
	super.layout();
    }
}
