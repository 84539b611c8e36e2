package marimba.channel;

import java.awt.Event;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.gui.PlayerFrame;

/**
 * The main class of a Presentation channel: a window showing the .gui that the channel's
 * presentation property names, relative to the channel. Closing the window stops the channel.
 * An Application channel with a presentation property may name a subclass as its main, which
 * handles the widget events in handleEvent.
 */
public class ApplicationPlayerFrame extends PlayerFrame implements Application {
    protected ApplicationContext context;

    public void setContext(ApplicationContext context) {
	this.context = context;
    }

    /**
     * Loads the presentation from the channel and shows the window.
     */
    public void start() {
	String gui = context.getParameter("presentation");
	try {
	    util.setPresentation(new URL(context.getBase(), gui.trim()));
	} catch (MalformedURLException e) {
	    System.out.println("invalid presentation: " + gui);
	    return;
	}
	show();
    }

    public void stop() {
	hide();
	dispose();
    }

    /**
     * Receives both the window's events and the tuner's; closing the window stops the channel,
     * whose stop then closes it.
     */
    public boolean handleEvent(Event evt) {
	if (evt.id == Event.WINDOW_DESTROY && evt.target == this) {
	    context.stop();
	    return true;
	}
	return super.handleEvent(evt);
    }
}
