/*
 * Exercises presentations without a display: the admin presentation is searched by plain and
 * dotted names, a small folder presentation is played inside a Recorder panel standing in for the
 * frame, and the same sample is saved in text form and loaded back. The player tests add the
 * Recorder as the PlayerPanel's parent before setPresentation and start, because page-shown events
 * and unconsumed actions reach it by bubbling up. sample() builds a new widget tree on each call,
 * so the tests share no widgets.
 */
package marimba.gui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Panel;
import java.io.File;
import java.util.Vector;

import marimba.io.FastOutputStream;
import marimba.persist.TextPersistentState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading, saving and paging presentations. Nothing here needs a display.
 */
public class PresentationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stands for the frame: records the events that bubble up from its PlayerPanel and handles
     * none of them unless told to.
     */
    static class Recorder extends Panel {
	Vector pages = new Vector();
	boolean handleActions;

	/**
	 * Events with this id carry the shown page widget as their target; its name is recorded and
	 * the event is consumed. Action events are consumed only while handleActions is set, so with
	 * it cleared a button click is left to the player's own handling.
	 */
	public boolean handleEvent(Event evt) {
	    if (evt.id == 3285285) {
		pages.addElement(((Widget) evt.target).getName());
		return true;
	    }
	    return evt.id == Event.ACTION_EVENT && handleActions;
	}
    }

    /**
     * A folder "main" with pages "one" and "two"; page one has a button "go" leading to "two".
     */
    static Presentation sample() {
	Presentation p = new Presentation();
	p.title = "Sample";
	p.resize(200, 100);
	FolderWidget main = new FolderWidget();
	main.setName("main");
	p.add(main);
	Widget one = new Widget();
	one.setName("one");
	main.add(one);
	Widget two = new Widget();
	two.setName("two");
	main.add(two);
	ButtonWidget go = new ButtonWidget();
	go.setName("go");
	// The text holds a quote and a newline so that the save test checks their escaping in the text
	// format.
	go.setText("Say \"go\"\nnow");
	go.page = "two";
	go.setForeground(new Color(0x12, 0x34, 0x56));
	go.setFont(new Font("Dialog", Font.BOLD, 14));
	go.reshape(10, 20, 80, 24);
	one.add(go);
	return p;
    }

    @Test
    public void findsPagesAndDottedNamesInTheAdminPresentation() {
	// The path is relative, so it resolves against the working directory the tests run in.
	Presentation p = Presentation.getPresentation("lib/admin/admin.gui");
	assertEquals("Transmitter", p.title);
	Widget page = p.find("password");
	assertTrue(page.parent instanceof FolderWidget);
	assertEquals("main", page.parent.getName());
	Widget field = p.find("password.password-field");
	assertTrue(field instanceof TextFieldWidget);
	assertSame(page, field.parent);
	// "back" is on several pages: the path picks the one asked for
	assertSame(p.find("cache"), p.find("cache.back").parent);
	// A name under another page is not found through the password page's path.
	assertNull(p.find("password.cache-field"));
	// An undotted name is found on whichever page holds it.
	assertTrue(p.find("processes-field") instanceof SpinBoxWidget);
    }

    @Test
    public void pageShownIsPostedForTheFirstPageAndLaterOnes() {
	Recorder frame = new Recorder();
	PlayerPanel player = new PlayerPanel();
	frame.add(player);
	PlayerUtil util = new PlayerUtil(player);
	Presentation p = sample();
	player.setPresentation(p);
	player.start();
	// Starting the player posts a page-shown event for "one", the first page added to the folder.
	assertEquals("[one]", frame.pages.toString());
	assertEquals("one", util.currentPage("main"));

	util.gotoPage("two");
	assertEquals("[one, two]", frame.pages.toString());
	assertEquals("two", util.currentPage("main"));
	// An unknown page name leaves the folder on its current page.
	util.gotoPage("no-such-page");
	assertEquals("two", util.currentPage("main"));
    }

    @Test
    public void anUnhandledButtonClickShowsTheButtonsPage() {
	Recorder frame = new Recorder();
	PlayerPanel player = new PlayerPanel();
	frame.add(player);
	PlayerUtil util = new PlayerUtil(player);
	player.setPresentation(sample());
	player.start();
	Widget go = util.getWidget("one.go");

	// With the frame consuming the action, the button's own page is not shown.
	frame.handleActions = true;
	click(go);
	assertEquals("one", util.currentPage("main"));

	frame.handleActions = false;
	click(go);
	assertEquals("two", util.currentPage("main"));
	// Only two page-shown events arrive: the one from start and the one from the unconsumed click.
	assertEquals("[one, two]", frame.pages.toString());
    }

    static void click(Widget w) {
	// Press then release at the same point, handed straight to the widget's handleEvent.
	w.handleEvent(new Event(w, 0, Event.MOUSE_DOWN, 5, 5, 0, 0));
	w.handleEvent(new Event(w, 0, Event.MOUSE_UP, 5, 5, 0, 0));
    }

    @Test
    public void aSavedPresentationLoadsBack() throws Exception {
	File f = tmp.newFile("sample.gui");
	FastOutputStream out = new FastOutputStream(f.getPath());
	new TextPersistentState().save(out, sample());
	// The stream is closed before loading so the whole file is on disk.
	out.close();

	Presentation p = Presentation.getPresentation(f.getPath());
	assertEquals("Sample", p.title);
	assertEquals(200, p.width);
	// A three-part path walks folder, page and button.
	ButtonWidget go = (ButtonWidget) p.find("main.one.go");
	assertSame(p.find("one"), go.parent);
	assertEquals("Say \"go\"\nnow", go.getText());
	assertEquals("two", go.page);
	assertEquals(new Color(0x12, 0x34, 0x56), go.getForeground());
	assertEquals(new Font("Dialog", Font.BOLD, 14), go.getFont());
	assertEquals(10, go.x);
	assertEquals(24, go.height);
	// The loaded presentation's base is the URL of the file it came from.
	assertEquals(f.toURI().toURL(), p.base);
    }
}
