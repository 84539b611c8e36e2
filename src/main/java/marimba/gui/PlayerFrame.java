package marimba.gui;

import java.awt.AWTEvent;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.WindowEvent;

/**
 * A frame showing one presentation. Subclasses use the AWT 1.0 event model: widget events arrive
 * at handleEvent with the widget as target, and so does WINDOW_DESTROY when the window is closed.
 * The JDK stops handing a window's own events to handleEvent once anything listens to it (input
 * methods do, as soon as a text field has the focus), so the frame takes window events itself
 * and posts the closing as WINDOW_DESTROY.
 */
public class PlayerFrame extends Frame {
    public PlayerUtil util;
    protected PlayerPanel player;
    boolean exitOnClose;

    public PlayerFrame() {
	this(null, false);
    }

    /**
     * @param presentation a .gui file to load now, or null
     * @param exitOnClose whether closing the window exits the program (otherwise it is hidden)
     */
    public PlayerFrame(String presentation, boolean exitOnClose) {
	this.exitOnClose = exitOnClose;
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	player = new PlayerPanel();
	add("Center", player);
	util = new PlayerUtil(player);
	if (presentation != null) {
	    util.setPresentation(presentation);
	}
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.WINDOW_DESTROY && evt.target == this) {
	    if (exitOnClose) {
		System.exit(0);
	    }
	    hide();
	    return true;
	}
	return super.handleEvent(evt);
    }

    protected void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	    postEvent(new Event(this, Event.WINDOW_DESTROY, null));
	}
    }
}
