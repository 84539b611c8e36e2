package marimba.tuner;

import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Image;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;
import marimba.channel.Updates;
import marimba.desktop.Desktop;
import marimba.gui.AudioCache;
import marimba.gui.ImageCache;
import marimba.gui.Widget;
import marimba.persist.ClassLoaderThreadGroup;

/**
 * For each channel that is running, Tuner instanciates one instance of <code>ApplicationThread</code>.
 * An ApplicationThread encapsulates the following entities:
 * <ul><li>A channel (a ChannelEntry), which holds the status, name, properties, data directory etc.
 *     <li>A ClassLoader, which is used by the application to load its classes.
 *     <li>An Application, which is an interface that is implemented by the application being executed.
 * </ul><br>
 *  Each ApplicationThread object is associated with a ChannelEntry object via the <code>channel</code>
 *  field.
 *  The <code>run()</code> method of ApplicationThread runs continuously, waiting on events posted
 *  with <code>sendEvent()</code>, until the channel is stopped.
 **/
class ApplicationThread implements Runnable, ApplicationContext {
	/**
	 * Event ids for the private queue; run() dispatches on them, and they must differ from each
	 * other.
	 */
	static final int APP_INIT = 4155282;
	static final int APP_AVAILABLE = 4155283;
	static final int APP_INSTALL = 4155284;
	static final int APP_DESTROY = 4155285;
	static final int APP_NOTIFY = 4155286;

	Thread thread;
	ChannelEntry channel;
	Application application;
	ApplicationClassLoader loader;
	Event queue;
	String status;
	/**
	 * Set by the first stopChannel call so that a repeat call escalates to killChannel.
	 */
	boolean stopped;

	/**
	 * Creates an ApplicationClassLoader, an ApplicationThreadGroup using it,
	 * and a thread in that group running this object, and starts the thread.
	 **/
	ApplicationThread(ChannelEntry ch, String initialStatus) {
		channel = ch;
		status = initialStatus;
		System.out.println("Launching channel: " + channel.name);
		loader = new ApplicationClassLoader(ch);
		thread = new Thread(new ApplicationThreadGroup(ch.name, loader), this, ch.name + "-Application");
		thread.start();
		System.out.println("--- channel: " + ch.name + " launched.");
	}

	void setStatus(String s) {
		status = s;
		channel.repaint();
	}
			
	/**
	 * The queue is a singly linked FIFO chained through Event.target, and new events go at the
	 * tail. An appended event must have a null target, or whatever it points to is spliced in too.
	 */
	synchronized void sendEvent(Event e) {
		if (queue == null) {
			// queue is null here, so this clears the new event's link and it becomes the only
			// entry.
			e.target = queue;
			queue = e;
			// Waiters block only while the queue is empty, so waking them on the empty-to-nonempty
			// step is enough.
			this.notifyAll();
		} else {
			Event e2 = queue;
			while (e2.target != null) {
				 e2 = (Event)e2.target;
			}
			e2.target = e;
		}
	}
			
	synchronized Event getNextEvent() throws InterruptedException {
		while (queue == null) {
			 this.wait();
		}
		Event e = queue;
		queue = (Event)queue.target;
		// Unlinks the head so the handed-out event no longer holds the rest of the queue.
		e.target = this;
		return e;
	}

	/**
	 * Processes the events posted on this thread, delivering them to the channel's
	 * Application via its <code>handleEvent</code> method, until the channel is stopped.
	 * On exit the channel's class loader is closed and all references are released.
	 **/
	public void run() {
		Event e = null;
		try {
			for (;;) {
				e = getNextEvent();
				switch (e.id) {
				case APP_INIT:
				case APP_NOTIFY:
					// The main property names the Application class. Without it the thread ends,
					// and the finally block below releases the channel.
					String main = channel.props.getProperty("main");
					if (main == null) {
						setStatus("exception");
						channel.tunerLog("error: no main in properties");
						channel.repaint();
						return;
					}
					main = main.trim();
					try {
						// This runs on the thread created in the constructor, whose group was
						// built with the channel's loader.
						Class c = ClassLoaderThreadGroup.getCurrentURLClassLoader().loadClass(main);
						application = (Application)c.newInstance();
						try {
							application.setContext(this);
						} catch (ThreadDeath t) {
							// ThreadDeath is rethrown everywhere so that killChannel's
							// thread.stop() ends the thread instead of being swallowed by the
							// Throwable handlers.
							throw t;
						} catch (Throwable t) {
							t.printStackTrace();
						}
						boolean handled = false;
						switch (e.id) {
						case APP_NOTIFY:
							setStatus("notify");
							try {
								handled = application.handleEvent(new Event(application, 3285290, e.arg));
							} catch (ThreadDeath t) {
								throw t;
							} catch (Throwable t) {
								t.printStackTrace();
							}
							// An unhandled notification stops the channel with CH_SUBSCRIBED and ends the
							// thread without starting the application.
							if (handled == false) {
								channel.stoppedChannel(ChannelEntry.CH_SUBSCRIBED);
								return;
							}
							channel.notifiedChannel(ChannelEntry.CH_RUNNING);
							// a handled notification goes on to start the application
						case APP_INIT:
							try {
								application.start();
							} catch (ThreadDeath t) {
								throw t;
							} catch (Throwable t) {
								t.printStackTrace();
							}
							setStatus("running");
							break;
						}

					} catch (NoSuchMethodError ex) {
						setStatus("exception");
						System.out.println(ex + " -- make sure the default constructor is declared public");
						ex.printStackTrace();
					} catch (ClassNotFoundException ex) {
						setStatus("exception");
						System.out.println(ex + " -- make sure the class is accessible and declared public");
						ex.printStackTrace();
					} catch (InstantiationException ex) {
						setStatus("exception");
						System.out.println(ex + " -- make sure the class and the default constructor are declared public");
						ex.printStackTrace();
					} catch (IllegalAccessException ex) {
						setStatus("exception");
						System.out.println(ex + " -- make sure the class and the default constructor are declared public");
						ex.printStackTrace();
					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable t) {
						setStatus("exception");
						t.printStackTrace();
					}
					channel.repaint();
					break;
					
				case APP_AVAILABLE:
					try {
						application.handleEvent(new Event(application, 3285288, e.arg));
					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable t) {
						t.printStackTrace();
					}
					break;

				case APP_INSTALL:
					try {
						application.handleEvent(new Event(application, 3285289, e.arg));
					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable t) {
						t.printStackTrace();
					}
					break;

				case APP_DESTROY:
					try {
						setStatus("stopping");
						channel.repaint();
						if (application != null) {
							try {
								application.stop();
							} catch (ThreadDeath t) {
								throw t;
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
						// The finally guarantees stoppedChannel runs even if stop() or flush
						// throws. e.arg is the Integer wrapped by stopChannel.
						Tuner.tuner.flush(channel.base);
					} finally {
						channel.stoppedChannel(((Integer)e.arg).intValue());
					}
					return;
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			// Runs on every exit path: destroy, missing main, unhandled notify, interrupt or
			// ThreadDeath. A channel still running is reported stopped with CH_SUBSCRIBED.
			ChannelEntry ch = channel;
			if (ch != null) {
				if (ch.state == ChannelEntry.CH_RUNNING) {
					ch.stoppedChannel(ChannelEntry.CH_SUBSCRIBED);
				} else {
					ch.repaint();
				}
			}
			ApplicationClassLoader l = loader;
			if (l != null) {
				l.close();
			}
			// Dropping these references lets the loader and the application's classes be
			// collected. Context methods that use channel fail afterwards.
			application = null;
			channel = null;
			thread = null;
			loader = null;
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Posts a notify event on the thread.  An event posted on the thread is delivered
	 * to the Channel's Application via its <code>handleEvent</code> method.
	 **/
	void notifyChannel(String info) {
		sendEvent(new Event(null, APP_NOTIFY, info));
	}
	
	
	void startChannel() {
		sendEvent(new Event(null, APP_INIT, null));
	}

	void notifyAvailable(String info) {
		sendEvent(new Event(null, APP_AVAILABLE, info));
	}

	void notifyInstall(String info) {
		sendEvent(new Event(null, APP_INSTALL, info));
	}
	
	/**
	 * Forced stop. The fields may be cleared concurrently by run()'s finally on the channel
	 * thread, so each is read once into a local and null-checked.
	 */
	void killChannel() {
		try {
			setStatus("killing");
			Thread thread = this.thread;
			if (thread != null) {
				try {
					// Raises ThreadDeath in the channel thread, which the handlers in run()
					// rethrow, so its finally block still runs.
					thread.stop();
				} catch (IllegalThreadStateException ex) {
				}
			}
			ChannelEntry channel = this.channel;
			if (channel != null) {
				if (channel.state == ChannelEntry.CH_RUNNING) {
					channel.stoppedChannel(ChannelEntry.CH_SUBSCRIBED);
				} else {
					channel.repaint();
				}
			}
			ApplicationClassLoader loader = this.loader;
			if (loader != null) {
				loader.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		application = null;
		this.channel = null;
		this.thread = null;
		this.loader = null;
		Runtime.getRuntime().gc();
	}
	
	/**
	 * The first call queues an orderly destroy. A repeat call kills the thread only when made from
	 * outside the channel's own thread group; from inside, it does nothing.
	 */
	void stopChannel(int how) {
		if (stopped) {
			if (Thread.currentThread().getThreadGroup() instanceof ApplicationThreadGroup == false) {
				killChannel();
			}
			return;
		}
		stopped = true;
		sendEvent(new Event(null, APP_DESTROY, new Integer(how)));
	}

	// ApplicationContext

	/**
	 * The base URL for the channel itself.
	 **/
	public URL getBase() {
		return channel.base;
	}

	/**
	 * The codebase for the channel.
	 **/
	public URL getCodeBase() {
		return channel.codebase;
	}

	/**
	 * The base URL for data for the channel.
	 **/
	public URL getDataBase() {
		return channel.getDataBase();
	}

	/**
	 * Returns true if the file exists in the channel content store.
	 **/
	public boolean channelFileExists(String fname) {
		return channel.channel.fileExists(fname);
	}

	/**
	 * Lists a directory in the channel content store.
	 **/
	public String[] listChannelDirectory(String dir) {
		return channel.channel.listDirectory(dir);
	}

	/**
	 * The file to use for data for the channel.
	 **/
	public String getDataDirectory() {
		return channel.getDataDirectory();
	}

	/**
	 * Returns information about pending changes to the channel.
	 **/
	public Updates getPendingUpdates() {
		return channel.channel.getPendingUpdates();
	}

	/**
	 * No longer supported; always throws a RuntimeException.
	 * Use <code>Class.getResource()</code> or <code>getResourceAsStream()</code> instead.
	 **/
	public String getChannelDirectory() {
		throw new RuntimeException("getChannelDirectory() no longer supported");
	}

	/**
	 * Gets the name of the server where the channel comes from.
	 **/
	public String getServerName() {
		return channel.server.name;
	}

	/**
	 * Gets the name of this channel.
	 **/
	public String getChannelName() {
		return channel.name;
	}

	/**
	 * Extract the value from the channel's parameter list that has the given name.
	 * If not value is found, null is returned.
	 **/
	public String getParameter(String name) {
		return channel.param.getProperty(name);
	}

	/** Restart the channel. */
	public void restart() {
		channel.restartChannel();
	}

	/** Stop the channel. */
	public void stop() {
		// channel is null once the thread has exited or been killed.
		if (channel != null) {
			channel.stopChannel();
		}
	}

	/** Update the channel. */
	public void update() {
		channel.updateChannel();
	}

	/**
	 * Downloads all the data from the channel. 
	 * @param progressURL String to be used to display as the progressURL 
	 *        when loading extra elements.
     */
	public void installData(String progressURL) {
		channel.installData(progressURL);
	}
	// Tuner interface

	/**
	 * Tells the Tuner to start the given channel on host.
	 * This is potentially asynchronous.
	 * @param host The host name of the server.
	 * @param chan The name of the channel to start.
	 **/
	public void startChannel(String host, String chan) {
		ServerEntry server = ServerEntry.findServer(host);
		if (server == null || server.findChannel(chan) == null) {
			// If the host or channel is not yet known, the player frame is shown before the
			// command is queued.
			Tuner.tuner.frame.show();
		}
		Tuner.cmdThread.command("start", host, chan);
	}

	/**
	 * Tells the Tuner to subscribe to a given channel on host.
	 * This is potentially asynchronous.
	 * @param host The host name of the server.
	 * @param chan The name of the channel to subscribe to.
	 **/
	public void subscribeChannel(String host, String chan) {
		ServerEntry server = ServerEntry.findServer(host);
		if (server == null || server.findChannel(chan) == null) {
			Tuner.tuner.frame.show();
		}
		Tuner.cmdThread.command("subscribe", host, chan);
	}

	/**
	 * Tells the Tuner to unsubscribe from the given channel on this application's host.
	 *   This is potentially asynchronous.
	 * @param chan The name of the channel to unsubscribe from.
	 **/
	public void unsubscribeChannel(String chan) {
		// Unsubscribe and remove always target this channel's own server.
		Tuner.cmdThread.command("unsubscribe", channel.server.name, chan);
	}

	/**
	 * Tells the Tuner to remove the given channel on this application's host.
	 *   This is potentially asynchronous.
	 * @param chan The name of the channel to remove.
	 **/
	public void removeChannel(String chan) {
		Tuner.cmdThread.command("remove", channel.server.name, chan);
	}
	

	public boolean appendLog(byte[] b) {
		return channel.appendLog(b);
	}

	public boolean appendLog(String s) {
		// One byte per char, keeping the low 8 bits. For example, U+00E9 becomes 0xE9, and U+20AC
		// becomes 0xAC.
		byte[] b = new byte[s.length()];
		s.getBytes(0, b.length, b, 0);
		return appendLog(b);
	}

	/**
	 * Gets the client machine's profile as an array of bytes.
	 **/
	public byte[] getProfile() {
		return channel.getProfile();
	}

	/**
	 * Sets the client machine's profile as an array of bytes.
	 **/
	public boolean setProfile(byte[] p) {
		return channel.setProfile(p);
	}

	/** @return the time the channel was published */
	public long publishTime() {
		return channel.publishTime;
	}

	/** @return the time the channel was last updated */
	public long updateTime() {
		return channel.updateTime;
	}

	/** @return An array of the names of all the channels from this channel's server. */
	public String [] listChannels() {
		ServerEntry server = channel.server;
		// Copies the first nchannels names, filling the array from the end.
		String [] result = new String[server.nchannels];
		for (int i = result.length; i-- > 0;) {
			result[i] = server.channels[i].name;
		}
		return result;
	}

	/**
	 * get the status of the given channel from this channel's server.
	 * @param name The name of the channel.
	 * @return "running", "subscribed" or "unsubscribed",
	 *  or null if the channel does not exist on the server.
	 **/
	public String getChannelStatus(String name) {
		ChannelEntry ch = channel.server.findChannel(name);
		if (ch == null) {
			return null;
		}
		// State 3 is running and 2 is subscribed; any other value counts as unsubscribed.
		switch (ch.state) {
		case ChannelEntry.CH_RUNNING:
			return "running";
		case ChannelEntry.CH_SUBSCRIBED:
			return "subscribed";
		default:
			return "unsubscribed";
		}
	}

	// Misc. applet functionality
	
	public AudioClip getAudioClip(URL url) {
		return (AudioClip)load(url, false);
	}

	public java.awt.Image getImage(URL url) {
		return (Image)load(url, true);
	}

	/**
	 * JDK 1.2 and later check an image or sound URL against the permission its connection
	 * names, and a tuner: connection names none, which the sandbox refuses. The check JDK 1.1
	 * made, that the channel may connect to the URL's host, is made here instead.
	 */
	private Object load(final URL url, final boolean image) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkConnect(url.getHost(), url.getPort());
		}
		return AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return image ? ImageCache.get(url) : AudioCache.get(url);
			}
		});
	}

	public void showDocument(URL url) {
		Desktop.getDesktop().showURL(url);
	}

	public void showDocument(URL url, String target) {
		// The target frame name is ignored; the URL is shown as in the one-argument form.
		Desktop.getDesktop().showURL(url);
	}

	public void showDocument(String urlstring) {
		Desktop.getDesktop().showURL(urlstring);
	}

	public void showDocument(String urlstring, String target) {
		Desktop.getDesktop().showURL(urlstring);
	}

	public void showStatus(String status) {
		Tuner.showStatus(status);
	}
}
