/*
 * Shows an undecorated window, owned by a new hidden Frame, that plays the startup.gui
 * presentation from lib/tuner under marimba.dir. The window takes the presentation's size, is
 * centered horizontally and placed one third of the way down the screen.
 */
package marimba.tuner;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import marimba.gui.PlayerPanel;
import marimba.gui.Presentation;

class StartupFrame extends Window {
    StartupFrame() {
	super(new Frame());

	PlayerPanel pp = new PlayerPanel();

	add("Center", pp);

	Presentation p =

Presentation.getPresentation(System.getProperty("marimba.dir") + File.separator + 
                                 "lib" + File.separator + 
                                 "tuner" + File.separator + 
                                 "startup.gui");
    
	pp.setPresentation(p);

	Dimension screendim = getToolkit().getScreenSize();
	resize(p.width, p.height);
    
	pp.start();
	move((screendim.width - p.width) / 2, (screendim.height - p.height) / 3);
	show();
	move((screendim.width - p.width) / 2, (screendim.height - p.height) / 3);
    }
}
