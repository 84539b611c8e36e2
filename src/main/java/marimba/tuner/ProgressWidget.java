/*
 * Shows a centered text message above a thin progress bar, coloured by the phase of a
 * ChannelRequest. setStatus attaches a request and, if no updater thread is running, starts one
 * that polls the request's progress message about once a second and repaints until the request is
 * DONE or detached. setMessage shows plain text and detaches any request. The request and message
 * fields are shared with that thread and only touched under the widget's monitor.
 */
package marimba.tuner;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import marimba.gui.Bevel;
import marimba.gui.Widget;
import marimba.persist.PropertyList;
import marimba.protocol.ChannelRequest;
import marimba.protocol.ProtocolConstants;
import marimba.util.ThreadUtil;

public
class ProgressWidget extends Widget
    implements Runnable {
    static final Color sendColor = new Color(0, 0, 124);
    static final Color receiveColor = Color.red;
    static final Color processColor = Color.orange;

    Thread updater;
    ChannelRequest request;
    String msg;
    int barwidth;

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	// The bar height in pixels is persisted, with 2 as the default on both save and load.
	pl.setInteger("barwidth", barwidth, 2);
    }
    
    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	barwidth = pl.getInteger("barwidth", 2);
    }

    /**
     * wait releases the monitor, so setStatus and paint can run between polls; the request field
     * is re-read on each pass, so a request swapped in by setStatus is followed by the same
     * thread.
     */
    public synchronized void run() {
	// status 6 and above: the request has finished
	while (request != null && request.getStatus() < ProtocolConstants.DONE) {
	    msg = request.getProgressMessage();
	    // An empty message becomes null, so nothing is drawn and getTip falls back to the widget's
	    // own tip.
	    if (msg != null && msg.length() == 0) {
		msg = null;
	    }
	    repaint();
	    try {
		wait(1000);
	    } catch (InterruptedException e) {
		return;
	    }
	}
	updater = null;
    }
	    
    public synchronized void setStatus(ChannelRequest request) {
	this.request = request;
	if (request == null) {
	    msg = null;
	} else {
	    msg = request.getProgressMessage();
	    if (msg != null && msg.length() == 0) {
		msg = null;
	    }
	    // Only one updater thread runs at a time; a running one picks up the new request on its
	    // next pass.
	    if (updater == null) {
		updater = new Thread(ThreadUtil.systemGroup, this, "Progress Updater");
		updater.start();
	    }
	}
	repaint();
    }

    public synchronized void setMessage(String msg) {
	// Dropping the request leaves the bar empty and makes the updater leave its loop on its next
	// check.
	this.request = null;
	if (msg != null) {
	    msg = msg.trim();
	    if (msg.length() == 0) {
		msg = null;
	    }
	}
	this.msg = msg;
	repaint();
    }

    public synchronized void setProgress(ChannelRequest request) {
	// Repaints only for the attached request and only while it is sending, receiving or
	// processing.
	if (this.request == request) {
	    switch (request.getStatus()) {
	    case ProtocolConstants.SENDING:
	    case ProtocolConstants.RECEIVING:
	    case ProtocolConstants.PROCESSING:
		repaint();
		return;
	    }
	}
    }

    void paintMessage(Graphics g) {
	if (msg != null) {
	    g.setColor(getForeground());
	    FontMetrics fm = g.getFontMetrics();
	    // The text is centered horizontally with its baseline above the bar; for height 20,
	    // barwidth 2 and descent 3 the baseline is at 20 - (2 + 3 + 2) = 13.
	    g.drawString(msg, (width - fm.stringWidth(msg)) / 2, height - (barwidth + fm.getDescent() + 2));
	}
    }

    void paintProgress(Graphics g, Color color) {
	int y = height - (barwidth + 1);
	int x = 2;
	int w = width - 2 * x;
	g.setColor(Color.white);
	g.fillRect(x, y, w, barwidth);
	g.setColor(color);
	// The filled part is proportional to the percentage; with width 104, w is 100, so 37 percent
	// fills 37 pixels.
	g.fillRect(x, y, (w * request.getPercent()) / 100, barwidth);
    }

    public synchronized void paint(Graphics g) {
	if (msg != null) {
	    paintMessage(g);
	}
	int y = height - (barwidth + 1);
	int x = 2;
	int w = width - 2 * x;
	g.setColor(background);
	// The bevel sits one pixel outside the bar on every side.
	Bevel.drawRect(g, x - 1, y - 1, w + 2, barwidth + 2, false, 1);
	if (request != null) {
	    // 2: sending, 4: receiving, 5: processing
	    switch (request.getStatus()) {
	    case ProtocolConstants.SENDING:
		paintProgress(g, sendColor);
		return;
		
	    case ProtocolConstants.RECEIVING:
		paintProgress(g, receiveColor);
		return;
		
	    case ProtocolConstants.PROCESSING:
		paintProgress(g, processColor);
		return;
	    }
	}
    }

    public String getTip() {
	if (msg != null) {
	    return msg;
	} else {
	    return super.getTip();
	}
    }
}
