package marimba.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;

/**
 * A lightweight widget: a node in a tree of widgets that a PlayerPanel paints and feeds with
 * events. Bounds are relative to the parent. A colour or font left null is taken from the
 * parent. Every widget can hold children, so a plain Widget serves as a page or a group.
 * Mutators may be called from any thread, also before the widget is in a presentation.
 */
public class Widget implements ImageObserver, PropertyObject, WidgetConstants {
    static final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    public Widget parent;
    protected String name;
    public String tip;
    public int x, y, width, height;
    protected Color foreground, background;
    protected Font font;

    String text = "";
    String pattern;		// image tiled over the background, or null
    boolean visible = true;
    boolean enabled = true;
    Vector children = new Vector();

    public Widget() {
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getText() {
	return text;
    }

    /**
     * Sets the text; null is taken as "".
     */
    public void setText(String text) {
	this.text = (text == null) ? "" : text;
	repaint();
    }

    /**
     * The generic value, used by PlayerUtil.getBoolean/setValue: the text unless a subclass has
     * a better one.
     */
    public Object getValue() {
	return getText();
    }

    public void setValue(Object value) {
	setText((value == null) ? null : value.toString());
    }

    public void show() {
	show(true);
    }

    public void hide() {
	show(false);
    }

    public void show(boolean visible) {
	if (this.visible != visible) {
	    this.visible = visible;
	    changed();
	}
    }

    public void enable() {
	enable(true);
    }

    public void disable() {
	enable(false);
    }

    /**
     * A disabled widget is drawn greyed out and gets no mouse events.
     */
    public void enable(boolean enabled) {
	if (this.enabled != enabled) {
	    this.enabled = enabled;
	    changed();
	}
    }

    /**
     * Asks the panel showing this widget to repaint it; does nothing while detached.
     */
    public void repaint() {
	PlayerPanel p = player();
	if (p != null) {
	    p.repaint(this);
	}
    }

    /**
     * Paints the widget itself; the panel paints the children afterwards. g is translated to the
     * widget's origin and clipped to its bounds, with its font and colour set.
     */
    public void paint(Graphics g) {
	if (pattern != null) {
	    URL u = resolve(pattern);
	    Image tile = (u == null) ? null : Pattern.get(u);
	    int tw = (tile == null) ? -1 : tile.getWidth(this);
	    int th = (tile == null) ? -1 : tile.getHeight(this);
	    if (tw > 0 && th > 0) {
		for (int ty = 0; ty < height; ty += th) {
		    for (int tx = 0; tx < width; tx += tw) {
			g.drawImage(tile, tx, ty, this);
		    }
		}
		return;
	    }
	}
	if (background != null) {
	    g.setColor(background);
	    g.fillRect(0, 0, width, height);
	    g.setColor(getForeground());
	}
    }

    /**
     * Lays out the children; subclasses place them and compute their own size.
     */
    public void layout() {
	Widget[] kids = kids();
	for (int i = 0; i < kids.length; i++) {
	    kids[i].layout();
	}
    }

    public void resize(int width, int height) {
	reshape(x, y, width, height);
    }

    public void resize(Dimension d) {
	reshape(x, y, d.width, d.height);
    }

    public void move(int x, int y) {
	reshape(x, y, width, height);
    }

    public void reshape(int x, int y, int width, int height) {
	if (this.x != x || this.y != y || this.width != width || this.height != height) {
	    this.x = x;
	    this.y = y;
	    this.width = width;
	    this.height = height;
	    changed();
	}
    }

    public Dimension preferredSize() {
	return new Dimension(width, height);
    }

    public void setFont(Font font) {
	this.font = font;
	repaint();
    }

    /**
     * The font in effect: this widget's, else the nearest parent's, else Dialog 12.
     */
    public Font getFont() {
	for (Widget w = this; w != null; w = w.parent) {
	    if (w.font != null) {
		return w.font;
	    }
	}
	return defaultFont;
    }

    /**
     * null means "as the parent".
     */
    public void setForeground(Color c) {
	foreground = c;
	repaint();
    }

    public Color getForeground() {
	for (Widget w = this; w != null; w = w.parent) {
	    if (w.foreground != null) {
		return w.foreground;
	    }
	}
	return Color.black;
    }

    public String getTip() {
	return tip;
    }

    /**
     * Loads an image named relative to the presentation (or by an absolute URL); null if the name
     * can't be resolved.
     */
    public Image getImage(String src) {
	URL u = resolve(src);
	return (u == null) ? null : ImageCache.get(u);
    }

    /**
     * Plays a sound named relative to the presentation (or by an absolute URL).
     */
    public void play(String src) {
	URL u = resolve(src);
	if (u != null) {
	    AudioCache.get(u).play();
	}
    }

    /**
     * Called throughout the tree when the presentation starts.
     */
    public void start() {
	Widget[] kids = kids();
	for (int i = 0; i < kids.length; i++) {
	    kids[i].start();
	}
    }

    /**
     * Gets mouse events (with enter and exit) in widget coordinates; true if consumed. An event
     * not consumed goes on to the parent.
     */
    public boolean handleEvent(Event evt) {
	return false;
    }

    /**
     * Gives the keyboard focus to this widget's control, or else to the panel.
     */
    public void focus() {
	Component c = component();
	if (c != null) {
	    c.requestFocus();
	} else {
	    PlayerPanel p = player();
	    if (p != null) {
		p.requestFocus();
	    }
	}
    }

    public void add(Widget w) {
	insert(w, children.size());
    }

    public void remove(Widget w) {
	PlayerPanel p = player();
	children.removeElement(w);
	w.parent = null;
	if (p != null) {
	    p.changed();
	}
    }

    /**
     * Appends ",key=value" pairs (the first without a comma) for toString.
     */
    public void paramString(StringBuffer sb) {
	sb.append("name=");
	sb.append(name);
	sb.append(",x=");
	sb.append(x);
	sb.append(",y=");
	sb.append(y);
	sb.append(",width=");
	sb.append(width);
	sb.append(",height=");
	sb.append(height);
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(getClass().getName());
	sb.append('[');
	paramString(sb);
	sb.append(']');
	return sb.toString();
    }

    /**
     * Colours are stored as "#rrggbb", fonts as "name-style-size" (java.awt.Font.decode), the
     * children as the object array "widgets".
     */
    public void getProperties(PropertyList pl) {
	pl.setString("name", name, null);
	pl.setInteger("x", x, 0);
	pl.setInteger("y", y, 0);
	pl.setInteger("width", width, 0);
	pl.setInteger("height", height, 0);
	pl.setString("text", getText(), "");
	pl.setString("tip", tip, null);
	pl.setString("foreground", colorString(foreground), null);
	pl.setString("background", colorString(background), null);
	pl.setString("font", fontString(font), null);
	pl.setString("pattern", pattern, null);
	pl.setBoolean("visible", visible, true);
	pl.setBoolean("enabled", enabled, true);
	Widget[] kids = kids();
	if (kids.length > 0) {
	    pl.setObjectArray("widgets", kids.length, kids);
	}
    }

    public void setProperties(PropertyList pl) {
	name = pl.getString("name", null);
	x = pl.getInteger("x", 0);
	y = pl.getInteger("y", 0);
	width = pl.getInteger("width", 0);
	height = pl.getInteger("height", 0);
	setText(pl.getString("text", ""));
	tip = pl.getString("tip", null);
	foreground = color(pl.getString("foreground", null));
	background = color(pl.getString("background", null));
	String f = pl.getString("font", null);
	font = (f == null) ? null : Font.decode(f);
	pattern = pl.getString("pattern", null);
	visible = pl.getBoolean("visible", true);
	enabled = pl.getBoolean("enabled", true);
	Object[] kids = pl.getObjectArray("widgets", null);
	if (kids != null) {
	    for (int i = 0; i < kids.length; i++) {
		if (kids[i] != null) {
		    add((Widget) kids[i]);
		}
	    }
	}
    }

    /**
     * Repaints as image bits arrive.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	if ((flags & (ALLBITS | FRAMEBITS)) != 0) {
	    repaint();
	}
	return (flags & (ALLBITS | ABORT | ERROR)) == 0;
    }

//----------------------------------------------------------------------
// package internals
//----------------------------------------------------------------------

    void insert(Widget w, int index) {
	if (w.parent != null) {
	    w.parent.remove(w);
	}
	w.parent = this;
	children.insertElementAt(w, index);
	changed();
    }

    /**
     * A copy of the children, safe to walk while other threads change the tree.
     */
    Widget[] kids() {
	synchronized (children) {
	    Widget[] kids = new Widget[children.size()];
	    children.copyInto(kids);
	    return kids;
	}
    }

    /**
     * Whether the child is shown when this widget is: folders show one page, collapsed tree
     * nodes none.
     */
    boolean shows(Widget child) {
	return true;
    }

    /**
     * The AWT control that does this widget's work (text entry, drop-down), or null.
     */
    Component component() {
	return null;
    }

    /**
     * Width given to the AWT control; the rest of the widget is painted.
     */
    int componentWidth() {
	return width;
    }

    Presentation presentation() {
	Widget w = this;
	while (w.parent != null) {
	    w = w.parent;
	}
	return (w instanceof Presentation) ? (Presentation) w : null;
    }

    PlayerPanel player() {
	Presentation p = presentation();
	return (p == null) ? null : p.player;
    }

    /**
     * Tells the panel that visibility, bounds or the tree changed.
     */
    void changed() {
	PlayerPanel p = player();
	if (p != null) {
	    p.changed();
	}
    }

    /**
     * An absolute URL as it is, otherwise a name relative to the presentation file.
     */
    URL resolve(String src) {
	if (src == null) {
	    return null;
	}
	try {
	    return new URL(src);
	} catch (MalformedURLException e) {
	}
	Presentation p = presentation();
	if (p == null || p.base == null) {
	    return null;
	}
	try {
	    return new URL(p.base, src);
	} catch (MalformedURLException e) {
	    return null;
	}
    }

    /**
     * Finds a widget below this one by a dotted path: "page.field" is the first widget named
     * "field" inside the first one named "page". Each step searches in pre-order, so a page is
     * found before a same-named widget on it.
     */
    Widget find(String path) {
	int dot = path.indexOf('.');
	Widget w = search((dot < 0) ? path : path.substring(0, dot));
	if (w == null || dot < 0) {
	    return w;
	}
	return w.find(path.substring(dot + 1));
    }

    Widget search(String name) {
	Widget[] kids = kids();
	for (int i = 0; i < kids.length; i++) {
	    if (name.equals(kids[i].name)) {
		return kids[i];
	    }
	    Widget w = kids[i].search(name);
	    if (w != null) {
		return w;
	    }
	}
	return null;
    }

    static Color color(String s) {
	return (s == null) ? null : Color.decode(s);
    }

    static String colorString(Color c) {
	if (c == null) {
	    return null;
	}
	String hex = Integer.toHexString(c.getRGB() & 0xffffff);
	return "#000000".substring(0, 7 - hex.length()) + hex;
    }

    static String fontString(Font f) {
	if (f == null) {
	    return null;
	}
	String style = "plain";
	switch (f.getStyle()) {
	case Font.BOLD:
	    style = "bold";
	    break;
	case Font.ITALIC:
	    style = "italic";
	    break;
	case Font.BOLD | Font.ITALIC:
	    style = "bolditalic";
	    break;
	}
	return f.getName() + "-" + style + "-" + f.getSize();
    }
}
