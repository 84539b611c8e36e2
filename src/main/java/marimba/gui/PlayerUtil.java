package marimba.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;

/**
 * Works on the presentation of a PlayerPanel by widget name. Names may be dotted paths (see
 * Widget.find). The methods may be called from any thread; those given a name that no widget has
 * do nothing, or return null.
 */
public class PlayerUtil {
    PlayerPanel player;

    public PlayerUtil(PlayerPanel player) {
	this.player = player;
    }

    /**
     * Loads a .gui file into the panel, sizes the enclosing window to it, takes the window title
     * from it, and starts it.
     */
    public void setPresentation(String file) {
	setPresentation(Presentation.getPresentation(file));
    }

    /**
     * The same for a .gui at a URL, such as a file of a channel.
     */
    public void setPresentation(URL url) {
	setPresentation(Presentation.getPresentation(url));
    }

    void setPresentation(Presentation p) {
	player.setPresentation(p);
	Component top = player;
	while (top.getParent() != null && !(top instanceof Window)) {
	    top = top.getParent();
	}
	if (top instanceof Window) {
	    if (top instanceof Frame && p.title != null) {
		((Frame) top).setTitle(p.title);
	    }
	    ((Window) top).pack();
	}
	player.start();
    }

    public Presentation getPresentation() {
	return player.presentation;
    }

    public Widget getWidget(String name) {
	Presentation p = player.presentation;
	return (p == null) ? null : p.find(name);
    }

    public String getText(String name) {
	Widget w = getWidget(name);
	return (w == null) ? null : w.getText();
    }

    public void setText(String name, String text) {
	Widget w = getWidget(name);
	if (w != null) {
	    w.setText(text);
	}
    }

    /**
     * Empties the widget's text after delay milliseconds, unless the text has changed by then.
     */
    public void clearText(final String name, final int delay) {
	final String text = getText(name);
	new Thread("clearText " + name) {
	    public void run() {
		try {
		    Thread.sleep(delay);
		} catch (InterruptedException e) {
		    return;
		}
		Widget w = getWidget(name);
		if (w != null && w.getText().equals(text)) {
		    w.setText("");
		}
	    }
	}.start();
    }

    /**
     * Sets a widget's value from a string: a number for value widgets, "true" or "false" for
     * options, the text for others.
     */
    public void setValue(String name, String value) {
	Widget w = getWidget(name);
	if (w != null) {
	    w.setValue(value);
	}
    }

    public boolean getBoolean(String name) {
	Widget w = getWidget(name);
	return (w != null) && "true".equals(String.valueOf(w.getValue()));
    }

    public void setBoolean(String name, boolean value) {
	setValue(name, String.valueOf(value));
    }

    public void show(String name, boolean visible) {
	Widget w = getWidget(name);
	if (w != null) {
	    w.show(visible);
	}
    }

    /**
     * Shows the named page in its folder and posts the page-shown event (3285285) for it.
     */
    public void gotoPage(String page) {
	player.gotoPage(page);
    }

    /**
     * The name of the page the named folder shows, or null.
     */
    public String currentPage(String folder) {
	Widget f = getWidget(folder);
	if (f instanceof FolderWidget) {
	    Widget page = ((FolderWidget) f).page();
	    if (page != null) {
		return page.name;
	    }
	}
	return null;
    }
}
