package marimba.gui;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.io.ScannerInputStream;
import marimba.io.SyntaxError;
import marimba.persist.PropertyList;
import marimba.persist.TextPersistentState;

/**
 * The root of a widget tree, loaded from a .gui file: the presentation's widgets persisted in
 * TextPersistentState's text format. Its width and height are the design size; names of images
 * and sounds are relative to the file.
 */
public class Presentation extends Widget {
    String title;		// frame title, or null
    URL base;			// the .gui file
    PlayerPanel player;		// the panel showing it, or null

    /**
     * Loads a presentation from a file path. A file that can't be read gives an empty
     * presentation, after the error is printed.
     */
    public static Presentation getPresentation(String file) {
	try {
	    return getPresentation(new File(file).getAbsoluteFile().toURL());
	} catch (MalformedURLException e) {
	    return new Presentation();
	}
    }

    /**
     * Loads a presentation from a URL, such as a file of a channel; names in it are relative to
     * the URL. One that can't be read gives an empty presentation, after the error is printed.
     */
    public static Presentation getPresentation(URL url) {
	Presentation p;
	try {
	    ScannerInputStream in = new ScannerInputStream(url.openStream());
	    try {
		p = (Presentation) new TextPersistentState().loadObject(in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    System.err.println("Can't load presentation " + url + ": " + e);
	    p = new Presentation();
	} catch (SyntaxError e) {
	    System.err.println("Can't load presentation " + url + ": " + e.getMessage());
	    p = new Presentation();
	}
	p.base = url;
	return p;
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setString("title", title, null);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	title = pl.getString("title", null);
    }
}
