package marimba.tuner;

import java.awt.Event;
import java.awt.Graphics;
import java.util.Vector;

import marimba.gui.Widget;

/**
 * The rows of a tree, one below the other in the order of their text: the servers of the
 * channel tree, or the channels of a transmitter's listing. Each row spans the tree's width.
 * The rows are laid out again whenever the tree is painted, so a row that grows, shrinks or
 * goes anywhere in the tree shows at once.
 */
public class TunerTreeWidget extends Widget {
    Vector rows = new Vector();

    public TunerTreeWidget() {
    }

    /**
     * Adds a row before the first one whose text comes later, ignoring case.
     */
    public void addSorted(Widget w) {
	add(w);
	String s = w.getText().toLowerCase();
	synchronized (rows) {
	    int i = 0;
	    while (i < rows.size() && ((Widget) rows.elementAt(i)).getText().toLowerCase().compareTo(s) <= 0) {
		i++;
	    }
	    rows.insertElementAt(w, i);
	}
	validate();
    }

    public void remove(Widget w) {
	rows.removeElement(w);
	super.remove(w);
    }

    /**
     * Removes every row.
     */
    void clear() {
	Widget[] r = rows();
	for (int i = 0; i < r.length; i++) {
	    remove(r[i]);
	}
	validate();
    }

    public void validate() {
	layout();
	repaint();
    }

    /**
     * Stacks the rows; a server's channels get the width left of the tree too.
     */
    public void layout() {
	Widget[] r = rows();
	int y = 0;
	for (int i = 0; i < r.length; i++) {
	    Widget w = r[i];
	    w.x = 0;
	    w.y = y;
	    w.width = width;
	    w.layout();
	    if (w instanceof ServerEntry) {
		ServerEntry se = (ServerEntry) w;
		ChannelEntry[] chans = se.channels;
		for (int j = 0; j < se.nchannels && j < chans.length; j++) {
		    if (chans[j] != null) {
			chans[j].width = width - chans[j].x;
		    }
		}
	    }
	    y += w.height;
	}
    }

    public void paint(Graphics g) {
	layout();
	super.paint(g);
    }

    /**
     * A click in the tree may have changed the selection, so the tuner's actions are brought in
     * line with it.
     */
    public boolean handleEvent(Event evt) {
	if (evt.id == Event.MOUSE_UP && Tuner.tuner != null && Tuner.tuner.frame != null) {
	    Tuner.tuner.frame.prepareMenu();
	}
	return false;
    }

    Widget[] rows() {
	synchronized (rows) {
	    Widget[] r = new Widget[rows.size()];
	    rows.copyInto(r);
	    return r;
	}
    }
}
