package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 * A check box labelled with its text, or, with a "group" property, a radio button: choosing one
 * option of a group clears the others of that group in the presentation. Its value is "true" or
 * "false" (PlayerUtil.getBoolean, setValue and setBoolean).
 */
public class OptionWidget extends Widget {
    static final int BOX = 13;	// size of the box or circle

    boolean checked;
    String group;		// radio group, or null for a check box

    public OptionWidget() {
    }

    public Object getValue() {
	return String.valueOf(checked);
    }

    /**
     * "true" checks the option (and clears the rest of its group); anything else clears it.
     */
    public void setValue(Object value) {
	boolean on = "true".equals(String.valueOf(value));
	if (on && group != null) {
	    Presentation p = presentation();
	    if (p != null) {
		clearGroup(p);
	    }
	}
	checked = on;
	repaint();
    }

    /**
     * A click checks a radio button and toggles a check box.
     */
    public boolean handleEvent(Event evt) {
	switch (evt.id) {
	case Event.MOUSE_DOWN:
	    return true;
	case Event.MOUSE_UP:
	    if (evt.x >= 0 && evt.y >= 0 && evt.x < width && evt.y < height) {
		setValue(String.valueOf(group != null || !checked));
	    }
	    return true;
	}
	return false;
    }

    public void paint(Graphics g) {
	super.paint(g);
	int y = (height - BOX) / 2;
	Color fg = enabled ? getForeground() : Color.gray;
	g.setColor(Color.white);
	if (group != null) {
	    g.fillOval(0, y, BOX, BOX);
	    g.setColor(fg);
	    g.drawOval(0, y, BOX - 1, BOX - 1);
	    if (checked) {
		g.fillOval(3, y + 3, BOX - 6, BOX - 6);
	    }
	} else {
	    g.fillRect(0, y, BOX, BOX);
	    g.setColor(fg);
	    g.drawRect(0, y, BOX - 1, BOX - 1);
	    if (checked) {
		g.drawLine(3, y + 6, 5, y + 9);
		g.drawLine(5, y + 9, 9, y + 3);
	    }
	}
	FontMetrics fm = g.getFontMetrics();
	g.drawString(text, BOX + 6, (height + fm.getAscent() - fm.getDescent()) / 2);
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setBoolean("checked", checked, false);
	pl.setString("group", group, null);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	checked = pl.getBoolean("checked", false);
	group = pl.getString("group", null);
    }

    /**
     * Clears every other option of this one's group below w.
     */
    void clearGroup(Widget w) {
	Widget[] kids = w.kids();
	for (int i = 0; i < kids.length; i++) {
	    if (kids[i] instanceof OptionWidget && kids[i] != this &&
		group.equals(((OptionWidget) kids[i]).group) && ((OptionWidget) kids[i]).checked) {
		((OptionWidget) kids[i]).checked = false;
		kids[i].repaint();
	    }
	    clearGroup(kids[i]);
	}
    }
}
