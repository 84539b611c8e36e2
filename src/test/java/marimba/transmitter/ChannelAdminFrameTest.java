/*
 * Checks ChannelAdminEntry without opening a window: the type it guesses from a channel folder's
 * properties.txt, and which keys save keeps for each type. channel builds a folder holding a
 * channel.dir subfolder and the properties file; saveAs starts from ALL, which holds every
 * type-bound key, sets the type, saves and reads the file back.
 */
package marimba.transmitter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules under the publishing window's rows: how ChannelAdminEntry guesses a channel's type
 * and which keys its save keeps for each type. No window is opened.
 */
public class ChannelAdminFrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String ALL = "main=my.Main\ncode=A.class\ncodebase=classes\nwidth=10\nheight=20\n" +
	"presentation=p.gui\nhttp.access=true\n";

    /**
     * A channel folder whose properties.txt holds props, with its channel.dir.
     */
    File channel(String name, String props) throws Exception {
	File dir = tmp.newFolder(name);
	new File(dir, "channel.dir").mkdir();
	FileOutputStream out = new FileOutputStream(new File(dir, "properties.txt"));
	out.write(props.getBytes("ISO-8859-1"));
	out.close();
	return dir;
    }

    static Properties read(File f) throws Exception {
	Properties p = new Properties();
	FileInputStream in = new FileInputStream(f);
	p.load(in);
	in.close();
	return p;
    }

    String type(String props) throws Exception {
	// Each folder is named after the number of entries already in the temporary root, so repeated
	// calls never reuse a name.
	return new ChannelAdminEntry(channel("c" + tmp.getRoot().list().length, props).getPath()).type;
    }

    @Test
    public void typeIsGuessedFromMainThenHttpAccess() throws Exception {
	// No main gives Application; AppletViewer gives Applet; the player frame with http.access
	// gives Presentation; another main with http.access gives HTML; an explicit type wins over
	// main.
	assertEquals("Application", type(""));
	assertEquals("Applet", type("main=marimba.channel.AppletViewer\n"));
	assertEquals("Presentation", type("main=marimba.channel.ApplicationPlayerFrame\nhttp.access=true\n"));
	assertEquals("HTML", type("main=my.Main\nhttp.access=true\n"));
	assertEquals("Applet", type("type=Applet\nmain=marimba.channel.ApplicationPlayerFrame\n"));
    }

    @Test
    public void oldPlayerIsRewrittenAndGuessesAreSaved() throws Exception {
	// An old ChannelPlayer main is rewritten to ApplicationPlayerFrame and typed Presentation.
	File dir = channel("oldplayer", "main=marimba.channel.ChannelPlayer\n");
	ChannelAdminEntry e = new ChannelAdminEntry(dir.getPath());
	assertEquals("Presentation", e.type);
	assertEquals("marimba.channel.ApplicationPlayerFrame", e.chprops.getProperty("main"));
	e.save();
	Properties p = read(new File(dir, "properties.txt"));
	assertEquals("Presentation", p.getProperty("type"));
	// Save writes the guessed type and a name taken from the folder.
	assertEquals("oldplayer", p.getProperty("name"));
    }

    /**
     * Saves a channel holding every type-bound key as the given type; returns its properties.txt.
     */
    Properties saveAs(String type) throws Exception {
	File dir = channel(type, ALL);
	ChannelAdminEntry e = new ChannelAdminEntry(dir.getPath());
	// The type is set on the loaded properties before save, overriding the guess.
	e.chprops.setProp("type", type);
	e.save();
	return read(new File(dir, "properties.txt"));
    }

    @Test
    public void saveKeepsOnlyTheKeysOfTheType() throws Exception {
	Properties p = saveAs("Applet");
	// Applet sets main to AppletViewer and keeps code and size, dropping presentation and
	// http.access.
	assertEquals("marimba.channel.AppletViewer", p.getProperty("main"));
	assertEquals("A.class", p.getProperty("code"));
	assertEquals("20", p.getProperty("height"));
	assertNull(p.getProperty("presentation"));
	assertNull(p.getProperty("http.access"));

	p = saveAs("Presentation");
	// Presentation sets main to the player frame and drops codebase.
	assertEquals("marimba.channel.ApplicationPlayerFrame", p.getProperty("main"));
	assertNull(p.getProperty("codebase"));
	assertEquals("p.gui", p.getProperty("presentation"));
	assertNull(p.getProperty("http.access"));

	p = saveAs("Application");
	// Application keeps the given main and the presentation but drops width.
	assertEquals("my.Main", p.getProperty("main"));
	assertNull(p.getProperty("width"));
	assertEquals("p.gui", p.getProperty("presentation"));
	assertNull(p.getProperty("http.access"));

	p = saveAs("HTML");
	// HTML drops main, code and presentation and keeps only http.access of these.
	assertNull(p.getProperty("main"));
	assertNull(p.getProperty("code"));
	assertNull(p.getProperty("presentation"));
	assertEquals("true", p.getProperty("http.access"));
    }
}
