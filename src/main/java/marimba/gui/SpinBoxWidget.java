package marimba.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.TextField;

/**
 * A number that can be typed in an AWT TextField or stepped by one with the up and down arrows
 * painted at its right.
 */
public class SpinBoxWidget extends ValueWidget {
    static final int ARROWS = 16;	// width of the arrow buttons

    TextField field;

    public SpinBoxWidget() {
    }

    /**
     * The text as typed, which need not be a number.
     */
    public String getText() {
	TextField f = field;
	return (f == null) ? text : f.getText();
    }

    /**
     * The typed number, or the last valid value if the text is not one.
     */
    public int getIntegerValue() {
	try {
	    return Integer.parseInt(getText().trim());
	} catch (NumberFormatException e) {
	    return value;
	}
    }

    public void setValue(int value) {
	super.setValue(value);
	TextField f = field;
	if (f != null) {
	    f.setText(text);
	}
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == Event.MOUSE_DOWN && evt.x >= width - ARROWS) {
	    setValue(getIntegerValue() + ((evt.y < height / 2) ? 1 : -1));
	    return true;
	}
	return false;
    }

    public void paint(Graphics g) {
	int x = width - ARROWS;
	int h = height / 2;
	g.setColor(Color.lightGray);
	g.fillRect(x, 0, ARROWS, height);
	Bevel.drawRect(g, x, 0, ARROWS, h, true, 1);
	Bevel.drawRect(g, x, h, ARROWS, height - h, true, 1);
	g.setColor(enabled ? Color.black : Color.gray);
	int cx = x + ARROWS / 2;
	g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {h - 3, h - 3, h - 7}, 3);
	g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {h + 3, h + 3, h + 7}, 3);
    }

    Component component() {
	if (field == null) {
	    TextField f = new TextField(text);
	    f.setFont(getFont());
	    field = f;
	}
	return field;
    }

    int componentWidth() {
	return width - ARROWS;
    }
}
