package marimba.transmitter;

import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

import marimba.gui.ListItemWidget;
import marimba.util.Props;

/**
 * A table entry for the channel administration file selector
 */

class ChannelAdminEntry extends ListItemWidget {
    String dir, name, type;
    Props chprops, props, param;
    
    ChannelAdminEntry(String dir) {
	this.dir = dir;
	// The combination list consists of:
        //
 	// param = (system properties) + parameters.txt
	// chprops = param + properties.txt
	// props = chprops + channel.dir/properties.txt
	// 
	param = new Props(System.getProperties(), "channel parameters",
			  dir + File.separatorChar + "parameters.txt");
	chprops = new Props(param, "channel properties",
			    dir + File.separatorChar + "properties.txt");
	props = new Props(chprops, "tranmitter properties",
			  dir + File.separatorChar + "channel.dir" +
			  File.separatorChar + "properties.txt");
	
	load();
    }
    
    void load() {
	// Parents are loaded before the props that fall through to them.
	param.load();
	chprops.load();
	props.load();
	// The password is dropped on every load, including the reload at the end of save.
	props.remove("password");
	repaint();
	
	// Leading path components are stripped while more than 40 chars remain. For example,
	// "abcdefghij/" followed by a 35-char tail is 46 chars, which leaves just the tail.
	int sidx = dir.indexOf(File.separatorChar);
	int rlen = dir.length();
	name = dir;
	while (sidx >= 0 && rlen > 40) {
	    name = name.substring(sidx + 1);
	    rlen -= (sidx + 1);
	    sidx = name.indexOf(File.separatorChar);
	}
	type = props.getProperty("type");
	if (type == null) { // Guess the type from the main class; Application by default
	    type = "Application";
	    String main = props.getProperty("main");
	    // The old ChannelPlayer main is rewritten in chprops, so the entry is then classified as
	    // Presentation.
	    if ("marimba.channel.ChannelPlayer".equals(main)) {
		main = "marimba.channel.ApplicationPlayerFrame";
		chprops.setProp("main", main);
	    }
	    if ("marimba.channel.ApplicationPlayerFrame".equals(main)) {
		type = "Presentation";
	    } else if ("marimba.channel.AppletViewer".equals(main)) {
		type = "Applet";
	    } else if ("true".equals(props.getProperty("http.access"))) {
		type = "HTML";
	    }
	    // The guessed type is stored in chprops so the next save writes it.
	    chprops.setProp("type", type);
	}
	String chname = props.getProperty("name");
	if (chname == null || chname.trim().length() == 0) {
	    // The name defaults to the last path component. With no separator, lastIndexOf gives -1
	    // and the whole dir is used.
	    chname = dir.substring(dir.lastIndexOf(File.separatorChar) + 1);
	    chprops.setProp("name", chname);
	}
    }
    
    /**
     * Keys that do not apply to the type are removed first. The files are written in the order
     * param, chprops, props, and the first failure throws with that file's name, leaving the rest
     * unwritten.
     */
    void save() throws IOException {
	type = props.getProperty("type");
	if ("Applet".equals(type)) {
	    chprops.setProp("main", "marimba.channel.AppletViewer");
	} else { 
	    chprops.remove("code");
	    chprops.remove("codebase");
	    chprops.remove("width");
	    chprops.remove("height");
	}
	if ("Presentation".equals(type)) {
	    chprops.setProp("main", "marimba.channel.ApplicationPlayerFrame");
	} else if (!"Application".equals(type)) {
	    chprops.remove("presentation");
	}
	if ("HTML".equals(type)) {
	    chprops.setProp("http.access", "true");
	    chprops.remove("main");
	} else {
	    chprops.remove("http.access");
	}
	if (!param.save()) throw new IOException(param.getFile());
	if (!chprops.save()) throw new IOException(chprops.getFile());
	if (!props.save()) throw new IOException(props.getFile());
	load();
    }

    /**
     * Returns the key identifying this entry.
     */
    public String key() {
	return dir;
    }

    /**
     * Paint the table cell for column.
     *
     * @param g The graphics context to draw in.
     * @param column The column index for this table cell.
     * @param left The left x coordinate of the rectangle to draw in.
     * @param baseline The baseline y coordinate of the rectangle to draw in.
     */
    public void paint(Graphics g, int column, int left, int baseline) {
	// Columns other than 0 and 1 draw nothing.
	switch (column) {
	case 0:
	    g.drawString(name, left + 5, baseline);
	    break;
	case 1:
	    g.drawString(type, left + 5, baseline);
	    break;
	}
    }
    
}
