package marimba.channel;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Event;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.URLClassLoader;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main classes that the publishing window sets for Presentation and Applet channels, run as
 * the tuner runs a channel's main: created by name, then setContext and start on a thread of the
 * channel's thread group, a tuner event, the window closed, and stop. The context is a fake that
 * answers the parameters and bases and notes the other calls. Skipped when there is no display.
 */
public class ChannelMainsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Hashtable params = new Hashtable();
    Vector calls = new Vector();
    URL base, codebase;
    ApplicationContext context;
    Throwable failure;

    @Before
    public void setUp() throws Exception {
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	base = tmp.getRoot().toURI().toURL();
	codebase = new URL(base, "classes/");
	context = (ApplicationContext)Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class[] {ApplicationContext.class}, new InvocationHandler() {
		public Object invoke(Object proxy, Method m, Object[] args) {
		    String name = m.getName();
		    if (name.equals("getParameter")) {
			return params.get(args[0]);
		    } else if (name.equals("getBase")) {
			return base;
		    } else if (name.equals("getCodeBase")) {
			return codebase;
		    } else if (name.equals("getChannelName")) {
			return "chan";
		    }
		    calls.addElement(name + ((args == null) ? "" : " " + args[0]));
		    return null;
		}
	    });
    }

    /**
     * Creates the main by name and starts it on a thread of a channel's thread group.
     */
    Application start(String main) throws Exception {
	final Application app = (Application)Class.forName(main).newInstance();
	Thread t = new Thread(new ClassLoaderThreadGroup("chan", new URLClassLoader(null, base)),
			      new Runnable() {
	    public void run() {
		try {
		    app.setContext(context);
		    app.start();
		} catch (Throwable x) {
		    failure = x;
		}
	    }
	});
	t.start();
	t.join();
	if (failure != null) {
	    throw new AssertionError(failure);
	}
	return app;
    }

    @Test
    public void presentationChannelShowsItsGuiAndCloses() throws Exception {
	new File(tmp.getRoot(), "gui").mkdir();
	FileWriter w = new FileWriter(new File(tmp.getRoot(), "gui" + File.separator + "show.gui"));
	w.write("{class=\"marimba.gui.Presentation\", title=\"Shown\", width=200, height=100,\n" +
		" widgets=[1, {class=\"marimba.gui.RichTextBoxWidget\", name=\"label\", x=10, y=10," +
		" width=180, height=20, text=\"from the channel\"}]}\n");
	w.close();
	params.put("presentation", "gui/show.gui");
	ApplicationPlayerFrame f = (ApplicationPlayerFrame)start("marimba.channel.ApplicationPlayerFrame");
	try {
	    // the .gui is found relative to the channel's base
	    assertTrue(f.isShowing());
	    assertEquals("Shown", f.getTitle());
	    assertEquals("from the channel", f.util.getText("label"));
	    // a tuner event is not handled, so a notification would not keep the channel running
	    assertFalse(f.handleEvent(new Event(f, 3285290, null)));
	    assertEquals(0, calls.size());
	    // closing the window stops the channel, and the channel's stop closes the window
	    f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
	    assertEquals("[stop]", calls.toString());
	    f.stop();
	    assertFalse(f.isDisplayable());
	} finally {
	    f.dispose();
	}
    }

    static Vector seen = new Vector();

    /**
     * An applet that notes what its stub and context give it.
     */
    public static class TestApplet extends Applet {
	public void init() {
	    seen.addElement("init " + getParameter("greeting") + " " + getCodeBase() + " " +
			    getDocumentBase() + " " + isActive());
	    getAppletContext().showStatus("loaded");
	}

	public void start() {
	    seen.addElement("start " + isActive());
	}

	public void stop() {
	    seen.addElement("stop");
	}

	public void destroy() {
	    seen.addElement("destroy " + isActive());
	}
    }

    @Test
    public void appletChannelRunsItsAppletThroughTheContext() throws Exception {
	seen.removeAllElements();
	params.put("code", "marimba.channel.ChannelMainsTest$TestApplet.class");
	params.put("width", "120");
	params.put("height", " 80");
	params.put("greeting", "hi");
	AppletViewer v = (AppletViewer)start("marimba.channel.AppletViewer");
	try {
	    assertTrue(v.isShowing());
	    Applet a = (Applet)v.getComponent(0);
	    assertTrue(a instanceof TestApplet);
	    assertEquals(120, a.getWidth());
	    assertEquals(80, a.getHeight());
	    assertEquals("[init hi " + codebase + " " + base + " false, start true]", seen.toString());
	    assertEquals("[showStatus loaded]", calls.toString());
	    v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING));
	    assertEquals("[showStatus loaded, stop]", calls.toString());
	    v.stop();
	    assertEquals("[init hi " + codebase + " " + base + " false, start true, stop, destroy false]",
			 seen.toString());
	    assertFalse(v.isDisplayable());
	} finally {
	    v.dispose();
	}
    }
}
