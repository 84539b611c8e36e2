package marimba.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.persist.PropertyList;

/**
 * A push button labelled with its text. A click posts ACTION_EVENT with the button as target;
 * if nobody handles it and the button has a "page" property, that page is shown.
 */
public class ButtonWidget extends Widget {
    protected boolean down;	// pressed
    String page;		// page shown on an unhandled click, or null

    public ButtonWidget() {
    }

    public boolean handleEvent(Event evt) {
	switch (evt.id) {
	case Event.MOUSE_DOWN:
	    down = true;
	    repaint();
	    return true;
	case Event.MOUSE_DRAG:
	    boolean in = evt.x >= 0 && evt.y >= 0 && evt.x < width && evt.y < height;
	    if (down != in) {
		down = in;
		repaint();
	    }
	    return true;
	case Event.MOUSE_UP:
	    if (down) {
		down = false;
		repaint();
		PlayerPanel p = player();
		if (p != null && !p.post(this, Event.ACTION_EVENT, getText()) && page != null) {
		    p.gotoPage(page);
		}
	    }
	    return true;
	}
	return false;
    }

    public void paint(Graphics g) {
	g.setColor((background != null) ? background : Color.lightGray);
	g.fillRect(0, 0, width, height);
	Bevel.drawRect(g, 0, 0, width, height, !down, 2);
	FontMetrics fm = g.getFontMetrics();
	int d = down ? 1 : 0;
	g.setColor(enabled ? getForeground() : Color.gray);
	g.drawString(text, (width - fm.stringWidth(text)) / 2 + d,
		     (height + fm.getAscent() - fm.getDescent()) / 2 + d);
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setString("page", page, null);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	page = pl.getString("page", null);
    }
}
