package marimba.gui;

import java.awt.Component;
import java.awt.TextField;

import marimba.persist.PropertyList;

/**
 * A one-line text entry field, done by an AWT TextField. With an "echo" character it is a
 * password field.
 */
public class TextFieldWidget extends Widget {
    String echo;		// echo character, or null
    TextField field;

    public TextFieldWidget() {
    }

    public String getText() {
	TextField f = field;
	return (f == null) ? text : f.getText();
    }

    public void setText(String text) {
	super.setText(text);
	TextField f = field;
	if (f != null) {
	    f.setText(this.text);
	}
    }

    Component component() {
	if (field == null) {
	    TextField f = new TextField(text);
	    if (echo != null && echo.length() > 0) {
		f.setEchoChar(echo.charAt(0));
	    }
	    f.setFont(getFont());
	    field = f;
	}
	return field;
    }

    public void getProperties(PropertyList pl) {
	super.getProperties(pl);
	pl.setString("echo", echo, null);
    }

    public void setProperties(PropertyList pl) {
	super.setProperties(pl);
	echo = pl.getString("echo", null);
    }
}
