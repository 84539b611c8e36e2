/*
 * Rich text box that starts hidden and unscrolled; on layout it first spans to its parent's right
 * edge, then takes its preferred size.
 */
package marimba.tuner;

import marimba.gui.RichTextBoxWidget;
import marimba.gui.Widget;

class TreeTextWidget extends RichTextBoxWidget {
    TreeTextWidget(String text, int style, boolean editable) {
	hide();
	setText(text);
	setStyle(style);
	setEditable(editable);
	setScrolling(false);
    }

    public void layout() {
	Widget parent = this.parent;
	if (parent != null) {
	    resize(parent.width - x, height);
	    super.layout();
	    resize(preferredSize());
	}
	super.layout();
    }
}
