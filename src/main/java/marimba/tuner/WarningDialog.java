/*
 * A modal warning dialog with two centred lines of text and an Ok button, built, centred over its
 * parent frame and shown from its constructor. Closing the window or pressing Ok hides and
 * disposes it.
 */
package marimba.tuner;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;

class WarningDialog extends Dialog {
    Button ok;

    WarningDialog(Frame parent, String line1, String line2) {
	super(parent, true);
	setTitle("Warning");
	add("North", new Label(line1, Label.CENTER));
	add("Center", new Label(line2, Label.CENTER));

	Panel p = new Panel();
	p.add(ok = new Button("  Ok  "));
	add("South", p);
	
	hide();
	pack();
	try { Thread.sleep(100); } catch (java.lang.InterruptedException ie) {}
	Dimension d = preferredSize();
	Rectangle r = getParent().bounds();
	// Centres on the parent: a parent at x 100 with width 600 and a dialog 200 wide puts the
	// dialog at x 300.
	reshape(r.x + (r.width - d.width)/2,
		r.y + (r.height - d.height)/2,
		d.width,
		d.height);
	// Being modal, show returns only after the dialog is hidden, so the constructor ends once the
	// user dismisses it.
	show();
    }
    
    public boolean handleEvent(Event evt) {
	switch(evt.id) {
	  case Event.WINDOW_DESTROY:
	    hide();
	    dispose();
	    return true;
	  case Event.ACTION_EVENT:
	    if (evt.target == ok) {
		hide();
		dispose();
		return true;
	    }
	}
	return super.handleEvent(evt);
    }
}
