package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A row of a list or table. A click selects it (and deselects the other rows of the list), a
 * double click calls action(). Each column's cell is painted by paint(g, column, left, baseline).
 */
public class ListItemWidget extends Widget {
    static final Color selectColor = new Color(0xc0, 0xc0, 0xff);

    protected boolean selected;
    public int[] columns = {0};	// left edge of each column paint(g) paints

    public ListItemWidget() {
    }

    /**
     * The key identifying this entry: its text unless overridden.
     */
    public String key() {
	return getText();
    }

    public void select(boolean selected) {
	if (selected) {
	    Widget list = list();
	    if (list != null) {
		deselect(list);
	    }
	}
	this.selected = selected;
	repaint();
    }

    public boolean isSelected() {
	return selected;
    }

    /**
     * Called on a double click; does nothing unless overridden.
     */
    public void action() {
    }

    /**
     * Paints one table cell; column 0 is the text.
     */
    public void paint(Graphics g, int column, int left, int baseline) {
	if (column == 0) {
	    g.drawString(getText(), left + 2, baseline);
	}
    }

    public void paint(Graphics g) {
	if (selected) {
	    g.setColor(selectColor);
	    g.fillRect(0, 0, width, height);
	    g.setColor(getForeground());
	} else {
	    super.paint(g);
	}
	FontMetrics fm = g.getFontMetrics();
	for (int i = 0; i < columns.length; i++) {
	    paint(g, i, columns[i], fm.getAscent() + 1);
	}
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.MOUSE_DOWN) {
	    select(true);
	    if (evt.clickCount == 2) {
		action();
	    }
	    return true;
	}
	return false;
    }

    /**
     * The widget whose rows are deselected when this one is selected.
     */
    Widget list() {
	return parent;
    }

    void deselect(Widget w) {
	Widget[] kids = w.kids();
	for (int i = 0; i < kids.length; i++) {
	    if (kids[i] != this && kids[i] instanceof ListItemWidget && ((ListItemWidget) kids[i]).selected) {
		((ListItemWidget) kids[i]).select(false);
	    }
	    deselect(kids[i]);
	}
    }
}
