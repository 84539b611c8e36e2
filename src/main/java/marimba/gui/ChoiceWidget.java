package marimba.gui;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Event;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A drop-down list, done by an AWT Choice. Its text is the chosen item and its value the item's
 * index. The user's choice of an item posts ACTION_EVENT with the widget as target.
 */
public class ChoiceWidget extends ValueWidget {
    String[] items = new String[0];
    Choice choice;

    public ChoiceWidget() {
	text = "";
    }

    /**
     * Replaces the items; the first is chosen.
     */
    public void setChoices(String[] items) {
	this.items = items;
	Choice c = choice;
	if (c != null) {
	    c.removeAll();
	    for (int i = 0; i < items.length; i++) {
		c.addItem(items[i]);
	    }
	}
	value = 0;
	text = (items.length > 0) ? items[0] : "";
	repaint();
    }

    public String getText() {
	Choice c = choice;
	if (c == null) {
	    return text;
	}
	String s = c.getSelectedItem();
	return (s == null) ? "" : s;
    }

    /**
     * Chooses the item with this text, adding it if there is none; null or "" changes nothing.
     */
    public void setText(String text) {
	if (text == null || text.length() == 0) {
	    return;
	}
	int i = 0;
	while (i < items.length && !items[i].equals(text)) {
	    i++;
	}
	if (i == items.length) {
	    String[] more = new String[i + 1];
	    System.arraycopy(items, 0, more, 0, i);
	    more[i] = text;
	    items = more;
	    if (choice != null) {
		choice.addItem(text);
	    }
	}
	value = i;
	this.text = text;
	repaint();
	if (choice != null) {
	    choice.select(i);
	}
    }

    public int getIntegerValue() {
	Choice c = choice;
	return (c == null) ? value : c.getSelectedIndex();
    }

    public void setValue(int value) {
	if (value >= 0 && value < items.length) {
	    setText(items[value]);
	}
    }

    Component component() {
	if (choice == null) {
	    Choice c = new Choice();
	    for (int i = 0; i < items.length; i++) {
		c.addItem(items[i]);
	    }
	    if (value < items.length) {
		c.select(value);
	    }
	    c.setFont(getFont());
	    c.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    PlayerPanel p = player();
		    if (p != null) {
			p.post(ChoiceWidget.this, Event.ACTION_EVENT, getText());
		    }
		}
	    });
	    choice = c;
	}
	return choice;
    }
}
