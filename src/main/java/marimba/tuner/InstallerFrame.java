/*
 * Drives the installer wizard described by install.gui under the marimba.dir directory. Each reset
 * method fills a page's widgets from main.props when PAGE_SHOWN reports that page, and each apply
 * method copies widget values back into main.props, saves them and moves to the next page.
 * handleEvent routes both kinds of event by the target widget's name. The page order is user, then
 * mailcap on Solaris or connection elsewhere, then the modem pages or proxy, then update, progress
 * and finish. Proxy settings also go into static ChannelManager fields so the running process uses
 * them at once.
 */
package marimba.tuner;

import java.awt.Dimension;
import java.awt.Event;
import java.io.File;
import marimba.net.AddressCache;
import java.net.InetAddress;
import java.net.UnknownHostException;

import marimba.desktop.Desktop;
import marimba.gui.PlayerFrame;
import marimba.gui.Widget;
import marimba.gui.WidgetConstants;
import marimba.protocol.ChannelManager;
import marimba.protocol.Password;
import marimba.util.Environment;
import marimba.util.Props;

class InstallerFrame extends PlayerFrame {
    ProgressWidget progress;
    Props props;
    Main main;
    // Set when the modem setup needs password prompting
    boolean inPasswd = false;

    InstallerFrame(Main main) {
	super(null, true);
        this.main = main;
	util.setPresentation(System.getProperty("marimba.dir") +
			     File.separator + "lib" +
			     File.separator + "tuner" +
			     File.separator + "install.gui");
	// The presentation must contain a ProgressWidget under this name, or the cast fails.
	progress = (ProgressWidget) util.getWidget("progress.progress");

	// Center the window
	Dimension sz = size();
	Dimension screen = getToolkit().getScreenSize();
	// For a 1024x768 screen and a 400x300 window the frame moves to (312, 234).
	move(((screen.width - sz.width) / 2), ((screen.height - sz.height) / 2));
    }

    void resetUserInfo() {
	util.setText("userName", main.props.getProperty("marimba.user.name"));
	util.setText("userEmail",
		     main.props.getProperty("marimba.user.email"));
	util.setText("userCity", main.props.getProperty("marimba.user.city"));
	util.setText("userZip", main.props.getProperty("marimba.user.zip"));
	util.setText("userCountry",
		     main.props.getProperty("marimba.user.country"));
    }

    // Save the user information; name and e-mail are optional
    void applyUserInfo() {
	// Only name and e-mail are trimmed; city, zip and country are stored exactly as typed.
	String userName = util.getText("userName").trim();
	String userEmail = util.getText("userEmail").trim();

	main.props.setProperty("marimba.user.name", userName);
	main.props.setProperty("marimba.user.email", userEmail);
	main.props.setProperty("marimba.user.city", util.getText("userCity"));
	main.props.setProperty("marimba.user.zip", util.getText("userZip"));
	main.props.setProperty("marimba.user.country",
			       util.getText("userCountry"));
	main.props.save();

	// Needs an exact match of the os.name property; any other system goes to the connection page.
	if (System.getProperty("os.name").equals("Solaris")) {
	    // Solaris: go to the mailcap page
	    util.gotoPage("mailcap");
	} else {
	    util.gotoPage("connection");
	}
    }

    void resetConnectionInfo() {
	// Any network type other than modem, including an unset one, selects the direct choice.
	boolean modem =
	    "modem".equals(main.props.getProperty("marimba.network.type"));

	util.setValue(modem ? "connect-modem" : "connect-direct", "true");
    }

    void applyConnectionInfo() {
	Desktop desktop = Desktop.getDesktop();

	// Choosing no connection saves nothing and leaves for the internet page.
	if (util.getBoolean("connect-none")) {
	    util.gotoPage("internet");
	} else {
	    boolean direct = util.getBoolean("connect-direct");

	    main.props.setProperty("marimba.network.type",
				   direct ? "direct" : "modem");
	    main.props.setProperty("marimba.loading.times", "any");
	    // A direct link checks for updates every 15 minutes, a modem hourly.
	    main.props.setProperty("marimba.loading.frequency",
				   direct ? "15min" : "hourly");
	    if (desktop.supports(6)) {
		main.props.setProperty("marimba.options.connect-type",
				       direct ? "direct" : "modem");
	    } else  {
		// Without support for capability 6 the connect type is forced to direct and the direct
		// choice is checked, so the modem test below fails and the wizard goes to proxy.
		main.props.setProperty("marimba.options.connect-type", "direct");
		util.setBoolean("connect-direct", true);
	    }

	    /* Clear the dialup server, if it's set */
	    if (direct) {
		desktop.setDialupServer(null);
	    }

	    main.props.save();
	    if (desktop.supports(6) &&
		util.getBoolean("connect-modem")) {
		util.gotoPage("modem");
	    } else {
		util.gotoPage("proxy");
	    }
	}
    }

    void applyModemConfig() {
	if (TunerDesktop.applyModemConfig(util)) {
	    util.gotoPage("proxy");
	} else {
	    util.gotoPage("modem-error");
	}
    }

    void applyModemInfo() {
	// A result of -1 leads to the warning page and 1 to proxy; any other value shows the error
	// page and leaves inPasswd as it was.
	switch (TunerDesktop.applyModemOptions(util, main.props, "modem")) {
	  case -1:
	    inPasswd = true;
	    // Need to have password prompting
	    util.gotoPage("modem-warning");
	    break;

	  case 1:
	    inPasswd = false;
	    // Successfully set config options
	    util.gotoPage("proxy");
	    break;

	    // Configuration failed
	  default:
	    util.gotoPage("modem-error");
	    break;
	}
    }

    void resetModemInfo() {
	Widget config = util.getWidget("modem-config");

	// The modem-config button is usable only when the saved modem options could be loaded into the
	// page.
	if (TunerDesktop.resetModemOptions(util, main.props, null)) {
	    config.enable();
	} else {
	    config.disable();
	}
    }

    void resetProxyInfo() {
	util.setText("proxyHost", main.props.getProperty("marimba.proxy.host"));
	util.setText("proxyPort", main.props.getProperty("marimba.proxy.port"));

	String passwd =
	    main.props.getProperty("marimba.proxy.password", null);

	if (passwd != null && passwd.length() > 0) {
	    // The stored value decodes to user:password and is split at the first colon, so "bob:a:b"
	    // gives user "bob" and password "a:b".
	    passwd = Password.decode(passwd);

	    int i = passwd.indexOf(':');

	    util.setText("proxyUser", passwd.substring(0, i));
	    util.setText("proxyPassword", passwd.substring(i+1));
	} else {
	    util.setText("proxyUser", "");
	    util.setText("proxyPassword", "");
	}
    }

    void applyProxyInfo() {
	String host = util.getText("proxyHost");
	String port = util.getText("proxyPort");

	// An empty host removes the proxy entirely and puts the port back to 80.
	if (host.equals("")) {
	    main.props.remove("marimba.proxy.host");
	    main.props.remove("marimba.proxy.port");
	    ChannelManager.proxyHost = null;
	    ChannelManager.proxyPort = 80;
	} else {
	    try {
		// An empty port means 80; a non-numeric one throws and is reported below.
		int portn = port.equals("") ? 80 : Integer.parseInt(port);

		AddressCache.fixup(host);
		// Make sure we have a valid host name
		InetAddress.getByName(host);

		// We do have a real, live host name
		main.props.setProperty("marimba.proxy.host", host);
		main.props.setProperty("marimba.proxy.port", String.valueOf(portn));
		ChannelManager.proxyHost = host;
		ChannelManager.proxyPort = portn;
	    } catch (UnknownHostException uhe) {
		util.setText("proxy-error", "Unknown host: " + host);
		util.clearText("proxy-error", 2000);
		// Returning keeps the user on the proxy page and skips saving the user and password.
		return;
	    } catch (NumberFormatException nfe) {
		util.setText("proxy-error", "Invalid port number: " + port);
		util.clearText("proxy-error", 2000);
		return;
	    }
	}

	// Save the proxy user and password
	String user = util.getText("proxyUser");
	String passwd = user + ":" + util.getText("proxyPassword");

	// Empty user and password give just ":", stored as an empty string instead of encoded.
	if (passwd.equals(":")) {
	    main.props.setProperty("marimba.proxy.password", "");
	    ChannelManager.proxyPassword = "";
	} else {
	    passwd = Password.encode(passwd);
	    main.props.setProperty("marimba.proxy.password", passwd);
	    ChannelManager.proxyPassword = passwd;
	}
	main.props.save();

	util.gotoPage("update");
    }

    // If we're on Solaris, return to the mailcap page, since the
    // "connection" page doesn't exist.
    public void proxyBack() {
	// The Solaris test comes first since there the back step is always mailcap; otherwise a modem
	// user returns to whichever modem page they last passed.
	if (System.getProperty("os.name").equals("Solaris")) {
	    util.gotoPage("mailcap");
	} else if (util.getBoolean("connect-direct")) {
	    util.gotoPage("connection");
	} else if (inPasswd) {
	    util.gotoPage("modem-warning");
	} else {
	    util.gotoPage("modem");
	}
    }

    void error(String txt) {
	util.setText("update-error", txt);
	util.gotoPage("error");
    }

    public boolean handleEvent(Event evt) {
        if (evt.target instanceof Widget) {
            String name = ((Widget) evt.target).getName();
	    switch (evt.id) {
	    case Event.ACTION_EVENT:
		if ("user-config".equals(name)) {
		    applyUserInfo();
		    return true;
		} else if ("connection-config".equals(name)) {
		    applyConnectionInfo();
		    return true;
		} else if ("modem-config".equals(name)) {
		    applyModemInfo();
		    return true;
		} else if ("modem-warning-config".equals(name)) {
		    applyModemConfig();
		    return true;
		} else if ("modem-error-back".equals(name)) {
		    util.gotoPage("modem");
		    return true;
		} else if ("update-mailcap".equals(name)) {
		    main.updateMailcap();
		    util.gotoPage("proxy");	// No connection page.
		    return true;
		} else if ("connection-error-back".equals(name)) {
		    util.gotoPage("connection");
		    return true;
		} else if ("proxy-config".equals(name)) {
		    applyProxyInfo();
		    return true;
		} else if ("proxy-back".equals(name)) {
		    proxyBack();
		    return true;
		} else if ("update-later".equals(name)) {
		    main.props.setProperty("marimba.tuner.update",
					   String.valueOf((System.currentTimeMillis()/1000) + (60*60*24)));
		    main.props.save();
		    util.gotoPage("finish");
		    return true;
		} else if ("begin-update".equals(name)) {
		    // Network settings are initialised from the saved props before the update is started.
		    TunerDesktop.initNetworkInfo(main.props);

		    main.update();
		    util.gotoPage("progress");
		    return true;
		} else if ("cancel-update".equals(name)) {
		    // Cancel an update in progress
		    main.request.cancel();
		    util.gotoPage("update");
		    return true;
		} else if ("launch-tuner".equals(name)) {
		    dispose();
		    // Clearing main.installer before main.start drops this frame from Main once it is
		    // disposed.
		    main.installer = null;
		    main.start();
		    return true;
		} else if ("help".equals(name)) {
		    String helpFile =
			System.getProperty("marimba.tuner.doc") +
			"install-help.html#" + util.currentPage("main");
		    Environment.showURL(helpFile);
		    return true;
		} else if ("cancel".equals(name)) {
		    // Exits at once; settings saved by earlier pages stay on disk.
		    System.exit(0);
		    return true;
		}
		break;

	    // A page was displayed
	    case WidgetConstants.PAGE_SHOWN:
		if ("user".equals(name)) {
		    resetUserInfo();
		    return true;
		} else if ("connection".equals(name)) {
		    resetConnectionInfo();
		    return true;
		} else if ("proxy".equals(name)) {
		    resetProxyInfo();
		    return true;
		} else if ("modem".equals(name)) {
		    resetModemInfo();
		    return true;
		}
		break;
	    }
	}

	// Events with no matching widget name fall through to PlayerFrame.
	return super.handleEvent(evt);
    }
}
