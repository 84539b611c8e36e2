package marimba.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The AWT panel that shows one presentation: it paints the widget tree (double buffered), hands
 * mouse events to the widget under the mouse, and places the AWT controls that some widgets hold.
 * Widget events are posted as AWT 1.0 events whose target is the widget, so they reach the
 * enclosing frame's handleEvent.
 */
public class PlayerPanel extends Panel implements WidgetConstants {
    Presentation presentation;
    Widget grab;		// widget that got the mouse press
    Widget over;		// widget under the mouse
    Image buffer;

    public PlayerPanel() {
	setLayout(null);
	enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void setPresentation(Presentation p) {
	if (presentation != null) {
	    presentation.player = null;
	}
	presentation = p;
	grab = over = null;
	if (p != null) {
	    p.player = this;
	    p.layout();
	}
	changed();
    }

    /**
     * Starts the presentation: Widget.start throughout the tree, then a page-shown event for the
     * first page of each folder.
     */
    public void start() {
	Presentation p = presentation;
	if (p != null) {
	    p.start();
	    firstPages(p);
	}
    }

    /**
     * Drops every cached image, sound and pattern, so they are loaded afresh.
     */
    public static void flush() {
	ImageCache.flush(null);
	AudioCache.flush(null);
	Pattern.flush(null);
    }

    public Dimension preferredSize() {
	Presentation p = presentation;
	return (p == null) ? new Dimension(0, 0) : new Dimension(p.width, p.height);
    }

    /**
     * A GOT_FOCUS event posted to the panel gives the focus to the first control shown.
     */
    public boolean handleEvent(Event evt) {
	if (evt.id == Event.GOT_FOCUS && evt.target == this) {
	    Component c = (presentation == null) ? null : firstControl(presentation);
	    if (c != null) {
		c.requestFocus();
	    }
	    return true;
	}
	return super.handleEvent(evt);
    }

    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	Dimension d = size();
	if (d.width <= 0 || d.height <= 0) {
	    return;
	}
	if (buffer == null || buffer.getWidth(null) != d.width || buffer.getHeight(null) != d.height) {
	    buffer = createImage(d.width, d.height);
	}
	Graphics bg = buffer.getGraphics();
	try {
	    bg.setColor(getBackground());
	    bg.fillRect(0, 0, d.width, d.height);
	    Presentation p = presentation;
	    if (p != null) {
		paint(bg, p);
	    }
	} finally {
	    bg.dispose();
	}
	g.drawImage(buffer, 0, 0, null);
    }

//----------------------------------------------------------------------
// package internals
//----------------------------------------------------------------------

    void paint(Graphics g, Widget w) {
	if (!w.visible) {
	    return;
	}
	Graphics wg = g.create(w.x, w.y, w.width, w.height);
	try {
	    wg.setFont(w.getFont());
	    wg.setColor(w.getForeground());
	    w.paint(wg);
	    Widget[] kids = w.kids();
	    for (int i = 0; i < kids.length; i++) {
		if (w.shows(kids[i])) {
		    paint(wg, kids[i]);
		}
	    }
	} finally {
	    wg.dispose();
	}
    }

    void repaint(Widget w) {
	int x = 0, y = 0;
	for (Widget p = w; p != null; p = p.parent) {
	    x += p.x;
	    y += p.y;
	}
	repaint(x, y, w.width, w.height);
    }

    /**
     * Brings the AWT controls in line with the tree, then repaints.
     */
    void changed() {
	Vector seen = new Vector();
	Presentation p = presentation;
	if (p != null) {
	    place(p, 0, 0, true, seen);
	}
	Component[] cs = getComponents();
	for (int i = 0; i < cs.length; i++) {
	    if (!seen.contains(cs[i])) {
		remove(cs[i]);
	    }
	}
	repaint();
    }

    void place(Widget w, int x, int y, boolean showing, Vector seen) {
	x += w.x;
	y += w.y;
	showing = showing && w.visible;
	Component c = w.component();
	if (c != null) {
	    seen.addElement(c);
	    if (c.getParent() != this) {
		add(c);
	    }
	    c.setBounds(x, y, w.componentWidth(), w.height);
	    c.setEnabled(w.enabled);
	    c.setVisible(showing);
	}
	Widget[] kids = w.kids();
	for (int i = 0; i < kids.length; i++) {
	    place(kids[i], x, y, showing && w.shows(kids[i]), seen);
	}
    }

    /**
     * Posts an event with the widget as target; true if someone handled it.
     */
    boolean post(Widget w, int id, Object arg) {
	return postEvent(new Event(w, id, arg));
    }

    /**
     * Shows the named page in its folder and posts PAGE_SHOWN for it; unknown names do nothing.
     */
    void gotoPage(String name) {
	Presentation p = presentation;
	Widget page = (p == null) ? null : p.find(name);
	if (page != null && page.parent instanceof FolderWidget) {
	    ((FolderWidget) page.parent).setPage(page);
	    post(page, PAGE_SHOWN, null);
	}
    }

    void firstPages(Widget w) {
	if (w instanceof FolderWidget) {
	    Widget page = ((FolderWidget) w).page();
	    if (page != null) {
		post(page, PAGE_SHOWN, null);
	    }
	}
	Widget[] kids = w.kids();
	for (int i = 0; i < kids.length; i++) {
	    firstPages(kids[i]);
	}
    }

    Component firstControl(Widget w) {
	Component c = w.component();
	if (c != null && c.isVisible() && c.isEnabled()) {
	    return c;
	}
	Widget[] kids = w.kids();
	for (int i = 0; i < kids.length; i++) {
	    if (w.shows(kids[i]) && kids[i].visible) {
		c = firstControl(kids[i]);
		if (c != null) {
		    return c;
		}
	    }
	}
	return null;
    }

    /**
     * The deepest shown, enabled widget at (x, y), relative to w's parent.
     */
    Widget widgetAt(Widget w, int x, int y) {
	if (!w.visible || x < w.x || y < w.y || x >= w.x + w.width || y >= w.y + w.height) {
	    return null;
	}
	Widget[] kids = w.kids();
	for (int i = kids.length - 1; i >= 0; i--) {
	    if (w.shows(kids[i])) {
		Widget k = widgetAt(kids[i], x - w.x, y - w.y);
		if (k != null) {
		    return k;
		}
	    }
	}
	return w.enabled ? w : null;
    }

    protected void processMouseEvent(MouseEvent e) {
	dispatch(e);
	super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
	dispatch(e);
	super.processMouseMotionEvent(e);
    }

    void dispatch(MouseEvent e) {
	Presentation p = presentation;
	if (p == null) {
	    return;
	}
	Widget at = (e.getID() == MouseEvent.MOUSE_EXITED) ? null : widgetAt(p, e.getX(), e.getY());
	if (grab == null && at != over) {
	    send(over, Event.MOUSE_EXIT, e);
	    over = at;
	    send(over, Event.MOUSE_ENTER, e);
	}
	switch (e.getID()) {
	case MouseEvent.MOUSE_PRESSED:
	    grab = at;
	    send(grab, Event.MOUSE_DOWN, e);
	    break;
	case MouseEvent.MOUSE_RELEASED:
	    Widget g = grab;
	    grab = null;
	    send(g, Event.MOUSE_UP, e);
	    break;
	case MouseEvent.MOUSE_DRAGGED:
	    send(grab, Event.MOUSE_DRAG, e);
	    break;
	case MouseEvent.MOUSE_MOVED:
	    send(at, Event.MOUSE_MOVE, e);
	    break;
	}
    }

    /**
     * Hands a mouse event to w in its own coordinates; if w doesn't consume it, to its parent.
     */
    void send(Widget w, int id, MouseEvent e) {
	int x = e.getX(), y = e.getY();
	for (Widget p = w; p != null; p = p.parent) {
	    x -= p.x;
	    y -= p.y;
	}
	for (; w != null; w = w.parent) {
	    Event evt = new Event(w, e.getWhen(), id, x, y, 0, e.getModifiers() & 15);
	    evt.clickCount = e.getClickCount();
	    if (w.enabled && w.handleEvent(evt)) {
		return;
	    }
	    if (id == Event.MOUSE_ENTER || id == Event.MOUSE_EXIT) {
		return;
	    }
	    x += w.x;
	    y += w.y;
	}
    }
}
