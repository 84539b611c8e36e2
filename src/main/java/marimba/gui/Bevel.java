package marimba.gui;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws 3D-looking edges in shades of the graphics' current colour.
 */
public class Bevel {
    /**
     * Draws a rectangle edge thickness pixels wide: light at the top and left and dark at the
     * bottom and right when raised, the other way round when sunken.
     */
    public static void drawRect(Graphics g, int x, int y, int w, int h, boolean raised, int thickness) {
	Color c = g.getColor();
	Color light = c.brighter();
	Color dark = c.darker();
	for (int i = 0; i < thickness; i++) {
	    int x2 = x + w - 1 - i;
	    int y2 = y + h - 1 - i;
	    g.setColor(raised ? light : dark);
	    g.drawLine(x + i, y + i, x2, y + i);
	    g.drawLine(x + i, y + i, x + i, y2);
	    g.setColor(raised ? dark : light);
	    g.drawLine(x + i, y2, x2, y2);
	    g.drawLine(x2, y + i, x2, y2);
	}
	g.setColor(c);
    }
}
