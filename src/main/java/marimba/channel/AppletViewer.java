package marimba.channel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import marimba.persist.ClassLoaderThreadGroup;

/**
 * The main class of an Applet channel: a window holding the applet whose class the channel's
 * code property names, loaded by the channel's class loader, width by height pixels. The
 * applet's stub and context hand its requests to the channel's ApplicationContext. Closing the
 * window stops the channel.
 */
public class AppletViewer extends Frame implements Application {
    ApplicationContext context;
    Applet applet;
    boolean active;

    public AppletViewer() {
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    public void setContext(ApplicationContext context) {
	this.context = context;
    }

    /**
     * Creates the applet, then sizes and shows the window, and inits and starts the applet. The
     * code may name the class file, as in "Hello.class".
     */
    public void start() {
	String code = context.getParameter("code").trim();
	if (code.endsWith(".class")) {
	    code = code.substring(0, code.length() - 6);
	}
	try {
	    Class c = ClassLoaderThreadGroup.getCurrentURLClassLoader().loadClass(code);
	    applet = (Applet)c.newInstance();
	} catch (Exception e) {
	    System.out.println("can't load applet " + code + ": " + e);
	    return;
	}
	applet.setStub(new Stub());
	setTitle(context.getChannelName());
	add("Center", applet);
	resizeApplet(Integer.parseInt(context.getParameter("width").trim()),
		     Integer.parseInt(context.getParameter("height").trim()));
	applet.init();
	show();
	active = true;
	applet.start();
    }

    public void stop() {
	if (applet != null) {
	    active = false;
	    applet.stop();
	    applet.destroy();
	}
	hide();
	dispose();
    }

    /**
     * Sizes the window so that the applet gets width by height.
     */
    void resizeApplet(int width, int height) {
	pack();
	Insets in = insets();
	resize(in.left + width + in.right, in.top + height + in.bottom);
	validate();
    }

    protected void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	    context.stop();
	}
    }

    /**
     * The applet's stub and context.
     */
    class Stub implements AppletStub, AppletContext {
	Hashtable streams = new Hashtable();

	public boolean isActive() {
	    return active;
	}

	public URL getDocumentBase() {
	    return context.getBase();
	}

	public URL getCodeBase() {
	    return context.getCodeBase();
	}

	public String getParameter(String name) {
	    return context.getParameter(name);
	}

	public AppletContext getAppletContext() {
	    return this;
	}

	public void appletResize(int width, int height) {
	    resizeApplet(width, height);
	}

	public AudioClip getAudioClip(URL url) {
	    return context.getAudioClip(url);
	}

	public Image getImage(URL url) {
	    return context.getImage(url);
	}

	/**
	 * The channel's applet has no name, so none is found.
	 */
	public Applet getApplet(String name) {
	    return null;
	}

	public Enumeration getApplets() {
	    Vector v = new Vector();
	    v.addElement(applet);
	    return v.elements();
	}

	public void showDocument(URL url) {
	    context.showDocument(url);
	}

	public void showDocument(URL url, String target) {
	    context.showDocument(url, target);
	}

	public void showStatus(String status) {
	    context.showStatus(status);
	}

	/**
	 * A null stream removes the key.
	 */
	public void setStream(String key, InputStream stream) {
	    if (stream == null) {
		streams.remove(key);
	    } else {
		streams.put(key, stream);
	    }
	}

	public InputStream getStream(String key) {
	    return (InputStream)streams.get(key);
	}

	public Iterator getStreamKeys() {
	    return streams.keySet().iterator();
	}
    }
}
