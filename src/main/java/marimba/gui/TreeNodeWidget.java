package marimba.gui;

import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * A node of a tree: a row with an expander, an icon and a label, and below it, indented and
 * hidden while collapsed, its children (other nodes or any widget). A click on the expander
 * collapses or expands the node; the rest of the row behaves as a ListItemWidget.
 */
public class TreeNodeWidget extends ListItemWidget {
    static final int EXPANDER = 12;	// width of the expander
    static final int ICON = 16;		// width and height of the icon
    static final int INDENT = 16;	// indent of the children

    protected boolean collapsed;
    String image;		// icon source, resolved when painted

    public TreeNodeWidget() {
    }

    /**
     * Collapses or expands the node; all changes of state go through here.
     */
    public void collapse(boolean collapsed) {
	this.collapsed = collapsed;
	relayout();
    }

    public void expand() {
	collapse(false);
    }

    /**
     * Sets the icon: a name relative to the presentation or an absolute URL, resolved when the
     * node is painted.
     */
    public void setImage(String src) {
	image = src;
	repaint();
    }

    public void add(Widget w) {
	super.add(w);
	relayout();
    }

    /**
     * Adds a child before the first one whose text comes later, ignoring case.
     */
    public void addSorted(Widget w) {
	Widget[] kids = kids();
	int i = 0;
	while (i < kids.length && kids[i].getText().toLowerCase().compareTo(w.getText().toLowerCase()) <= 0) {
	    i++;
	}
	insert(w, i);
	relayout();
    }

    /**
     * The widget holding the whole tree: the parent of the topmost node (the node itself while
     * it has no parent).
     */
    public Widget getTreeWidget() {
	Widget w = this;
	while (w.parent instanceof TreeNodeWidget) {
	    w = w.parent;
	}
	return (w.parent != null) ? w.parent : w;
    }

    /**
     * The width of the label (icon and text); paintLabel is clipped to it.
     */
    public int getLabelWidth() {
	FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
	return ICON + 4 + fm.stringWidth(getText());
    }

    /**
     * Paints the icon and the text, with g's origin at the label's top left.
     */
    public void paintLabel(Graphics g) {
	int rh = rowHeight();
	Image img = getImage(image);
	if (img != null) {
	    g.drawImage(img, 0, (rh - ICON) / 2, this);
	}
	g.drawString(getText(), ICON + 4, g.getFontMetrics().getAscent() + 1);
    }

    public void paint(Graphics g) {
	int rh = rowHeight();
	if (selected) {
	    g.setColor(selectColor);
	    g.fillRect(0, 0, width, rh);
	    g.setColor(getForeground());
	}
	if (children.size() > 0) {
	    int m = rh / 2;
	    g.drawRect(2, m - 4, 8, 8);
	    g.drawLine(4, m, 8, m);
	    if (collapsed) {
		g.drawLine(6, m - 2, 6, m + 2);
	    }
	}
	Graphics lg = g.create(EXPANDER, 0, getLabelWidth(), rh);
	try {
	    paintLabel(lg);
	} finally {
	    lg.dispose();
	}
    }

    /**
     * Places the children one below the other under the row, as wide as the node less the
     * indent; the node's height covers the row and the children shown.
     */
    public void layout() {
	int y = rowHeight();
	Widget[] kids = kids();
	for (int i = 0; i < kids.length; i++) {
	    Widget k = kids[i];
	    k.x = INDENT;
	    k.y = y;
	    k.width = width - INDENT;
	    k.layout();
	    if (!collapsed && k.visible) {
		y += k.height;
	    }
	}
	height = y;
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.MOUSE_DOWN && evt.y < rowHeight()) {
	    if (evt.x < EXPANDER && children.size() > 0) {
		collapse(!collapsed);
		return true;
	    }
	    return super.handleEvent(evt);
	}
	return false;
    }

    boolean shows(Widget child) {
	return !collapsed;
    }

    Widget list() {
	return getTreeWidget();
    }

    int rowHeight() {
	FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
	return Math.max(fm.getHeight() + 2, ICON + 2);
    }

    /**
     * Lays the whole tree out again after a change of shape.
     */
    void relayout() {
	Widget tree = getTreeWidget();
	tree.layout();
	tree.changed();
    }
}
