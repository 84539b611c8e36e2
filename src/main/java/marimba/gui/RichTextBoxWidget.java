package marimba.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.persist.PropertyList;

/**
 * A box of text: painted as lines (broken at newlines, and at words when wrapping), or, when
 * editable, done by an AWT TextArea. The style is a sum of BORDER (1, a sunken frame), CENTER (2),
 * RIGHT (4), WRAP (8, break lines at the box width) and TRANSPARENT (16, no background).
 */
public class RichTextBoxWidget extends Widget {
    static final int BORDER = 1, CENTER = 2, RIGHT = 4, WRAP = 8, TRANSPARENT = 16;

    int style;
    boolean editable;
    boolean scrolling;
    TextArea area;

    public RichTextBoxWidget() {
    }

    public void setStyle(int style) {
	this.style = style;
	repaint();
    }

    /**
     * An editable box is an AWT TextArea.
     */
    public void setEditable(boolean editable) {
	if (this.editable != editable) {
	    text = getText();
	    area = null;
	    this.editable = editable;
	    changed();
	}
    }

    /**
     * Whether an editable box has a scroll bar.
     */
    public void setScrolling(boolean scrolling) {
	if (this.scrolling != scrolling) {
	    text = getText();
	    area = null;
	    this.scrolling = scrolling;
	    changed();
	}
    }

    public String getText() {
	TextArea a = area;
	return (a == null) ? text : a.getText();
    }

    public void setText(String text) {
	super.setText(text);
	TextArea a = area;
	if (a != null) {
	    a.setText(this.text);
	}
    }

    /**
     * The height the text needs at the current width.
     */
    public Dimension preferredSize() {
	FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
	return new Dimension(width, lines(fm).size() * fm.getHeight() + 2 * margin());
    }

    public void paint(Graphics g) {
	if (editable) {
	    return;
	}
	if ((style & TRANSPARENT) == 0) {
	    super.paint(g);
	}
	FontMetrics fm = g.getFontMetrics();
	int m = margin();
	int y = m + fm.getAscent();
	Vector lines = lines(fm);
	g.setColor(enabled ? getForeground() : Color.gray);
	for (int i = 0; i < lines.size(); i++) {
	    String s = (String) lines.elementAt(i);
	    int x = m;
	    if ((style & CENTER) != 0) {
		x = (width - fm.stringWidth(s)) / 2;
	    } else if ((style & RIGHT) != 0) {
		x = width - m - fm.stringWidth(s);
	    }
	    g.drawString(s, x, y);
	    y += fm.getHeight();
	}
	if ((style & BORDER) != 0) {
	    g.setColor((background != null) ? background : Color.lightGray);
	    Bevel.drawRect(g, 0, 0, width, height, false, 1);
	}
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setInteger("style", style, 0);
	pl.setBoolean("editable", editable, false);
	pl.setBoolean("scrolling", scrolling, false);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	style = pl.getInteger("style", 0);
	editable = pl.getBoolean("editable", false);
	scrolling = pl.getBoolean("scrolling", false);
    }

    Component component() {
	if (!editable) {
	    return null;
	}
	if (area == null) {
	    int bars = scrolling ? TextArea.SCROLLBARS_VERTICAL_ONLY : TextArea.SCROLLBARS_NONE;
	    TextArea a = new TextArea(text, 0, 0, bars);
	    a.setFont(getFont());
	    area = a;
	}
	return area;
    }

    int margin() {
	return ((style & BORDER) != 0) ? 3 : 0;
    }

    /**
     * The text cut into lines at newlines and, with WRAP, between words.
     */
    Vector lines(FontMetrics fm) {
	Vector lines = new Vector();
	int max = width - 2 * margin();
	StringTokenizer paras = new StringTokenizer(getText(), "\n", true);
	boolean empty = true;
	while (paras.hasMoreTokens()) {
	    String para = paras.nextToken();
	    if (para.equals("\n")) {
		if (empty) {
		    lines.addElement("");
		}
		empty = true;
		continue;
	    }
	    empty = false;
	    if ((style & WRAP) == 0) {
		lines.addElement(para);
		continue;
	    }
	    String line = "";
	    StringTokenizer words = new StringTokenizer(para, " ");
	    while (words.hasMoreTokens()) {
		String word = words.nextToken();
		String s = (line.length() == 0) ? word : line + " " + word;
		if (line.length() > 0 && fm.stringWidth(s) > max) {
		    lines.addElement(line);
		    line = word;
		} else {
		    line = s;
		}
	    }
	    lines.addElement(line);
	}
	return lines;
    }
}
