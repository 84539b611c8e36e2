package marimba.gui;

import marimba.persist.PropertyList;

/**
 * A widget holding a whole number between min and max; its text is the number.
 */
public class ValueWidget extends Widget {
    int value;
    int min = 0;
    int max = Integer.MAX_VALUE;

    public ValueWidget() {
	text = "0";
    }

    public int getIntegerValue() {
	return value;
    }

    /**
     * Sets the value, kept between min and max.
     */
    public void setValue(int value) {
	this.value = Math.max(min, Math.min(max, value));
	super.setText(String.valueOf(this.value));
    }

    /**
     * Text that is not a number, or null, is ignored.
     */
    public void setText(String text) {
	try {
	    if (text != null) {
		setValue(Integer.parseInt(text.trim()));
	    }
	} catch (NumberFormatException e) {
	}
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setInteger("min", min, 0);
	pl.setInteger("max", max, Integer.MAX_VALUE);
    }

    public void setProperties(PropertyList pl) {
	min = pl.getInteger("min", 0);
	max = pl.getInteger("max", Integer.MAX_VALUE);
	super.setProperties(pl);
    }
}
