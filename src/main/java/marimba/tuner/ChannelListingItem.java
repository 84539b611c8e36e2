package marimba.tuner;

import java.awt.Font;

import marimba.gui.TreeNodeWidget;
import marimba.gui.Widget;

/**
 * ChannelListingItem represents a channel in a tree view of channel listings.
 * Each item shows the channel name and size of the channel it represents.
 **/
class ChannelListingItem extends TreeNodeWidget {
    String server;
    String dir;
    static final Font font1 = new Font("Helvetica", Font.ITALIC, 12);
    String size;

    /**
	 * Constructor - ChannelListingItem contains the following:
	 * <ul><li><code>server</code> - name of the server where the channel originates
	 *     <li><code>name</code> - name of the channel
	 *     <li><code>dir</code> - the channel's path on the server
	 *     <li><code>size</code> - size of the channel, or "-" if unknown.
	 * </ul>
	 **/
	ChannelListingItem(String ser, String name, String dir, String sz, String abs) {
		collapse(true);
		setImage("channel2_small.gif");
		// abs must be non-null. A blank or whitespace-only value adds no text child; otherwise it
		// appears as an italic child line.
		abs = abs.trim();
		if (abs.equals("")) {
			abs = null;
		} else {
			TreeTextWidget c = new TreeTextWidget(abs, 24, false);
			c.setFont(font1);
			add(c);
		}
		this.server = ser;
		super.name = name;
        this.dir = dir;
        if (sz == null) {
            size = "-";
            setText(name);
        }
        else {
            // sz must parse as an int or a NumberFormatException escapes. A null sz shows "-" and
            // the bare name.
            size = ChannelEntry.getLengthString(Integer.parseInt(sz));
            setText(name + "    (" +size+ ")");
        }
	}

	public void layout() {
		super.layout();
		// Widens the item to the tree width minus 50, but never shrinks it below its laid-out
		// width.
		resize(Math.max(getTreeWidget().width - 50, width), height);
	}
	
	/**
	 * Tells the Tuner to start the channel of this item, then takes the user
	 * to the "channels" page.
	 **/
	public void action() {

		String ser = server;
		// A server with no port gets port 80, so "host" becomes "host:80" while "host:8080" is
		// unchanged.
		if (ser.indexOf(':') < 0) {
			ser += ":80";
		}
		Tuner.tuner.updateStartChannel(ser, dir);
		Tuner.tuner.frame.util.gotoPage("channels");
	}
}
