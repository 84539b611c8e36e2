/*
 * Represents one subscribed or known channel of a server as a tree node. It moves the channel
 * through the CH_* lifecycle states by issuing ChannelRequest operations: bringover (update),
 * install, unsubscribe and remove. Every method that starts a request first checks that none is
 * pending. Each request carries the next operation as its Integer argument, and notifyStatusChange
 * reads it back on DONE to chain the next step. Running or notifying a channel is handed to an
 * ApplicationThread, which reports back through notifiedChannel and stoppedChannel. The entry also
 * keeps a client log and a profile file in the channel's data directory, sends them with each
 * bringover, trims the log after a successful update, and paints the status, size and update-time
 * columns.
 */
package marimba.tuner;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import marimba.desktop.FileSystem;
import marimba.gui.PlayerFrame;
import marimba.gui.TreeNodeWidget;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFOutputStream;
import marimba.persist.PropertyList;
import marimba.protocol.Channel;
import marimba.protocol.ChannelRequest;
import marimba.protocol.ProtocolConstants;
import marimba.protocol.StatusObserver;
import marimba.util.Props;

public class ChannelEntry extends TreeNodeWidget implements StatusObserver, ProtocolConstants {
   /**
    * Font applied to the entry's label in initChannel.
    */
   static final Font smallFont = new Font("Dialog", Font.PLAIN, 10);
   /**
    * Date.getTimezoneOffset returns minutes, so multiplying by 60*1000 gives milliseconds; an
    * offset of 300 minutes becomes 18000000 ms. It is computed once at class load and subtracted
    * from publish.time in loadProperties.
    */
   static final long gmtOffset = new Date().getTimezoneOffset()*60*1000L;

   /**
    * The numeric order matters: notifyStatusChange tests state < CH_SUBSCRIBED and autonextop >=
    * CH_SUBSCRIBED, so removed and unsubscribed must stay below subscribed. These same values
    * double as the "next operation" codes carried by requests and passed to stoppedChannel.
    */
   static final int CH_REMOVED = 0;    // removed
   static final int CH_UNSUBSCRIBED = 1;  // not subscribed
   static final int CH_SUBSCRIBED = 2;
   static final int CH_RUNNING = 3;
   static final int CH_NOTIFIED = 4;
   static final int CH_DONE = 5;

   /**
    * Byte limit for the client log taken from a system property; the default -1, or any value not
    * above zero, turns the limit check in appendLog off.
    */
   static final long logMaxLen = Long.getLong("marimba.tuner.logmaxlen", -1).longValue();
   /**
    * Byte limit for the profile file, checked in setProfile the same way as logMaxLen.
    */
   static final long profMaxLen = Long.getLong("marimba.tuner.profmaxlen", -1).longValue();

   /**
    * Read from the tuner.log system property once per instance; it gates all console output from
    * tunerLog.
    */
   final boolean log = Boolean.getBoolean("tuner.log");

   /**
    * One of the CH_* values. Only the subscribed or unsubscribed distinction is persisted by
    * getProperties.
    */
   int state;
   ServerEntry server;
   String dir;
   String name;
   String error;
   /**
    * Time in milliseconds of the last update request. The scheduler measures intervals from it;
    * unsubscribing resets it to 0.
    */
   long requestTime;
   /**
    * Time of the last completed install, shown through updateStr; 0 means never, which displays as
    * "-".
    */
   long updateTime;
   /**
    * publish.time from the channel properties, shifted by gmtOffset; 0 when absent or unparsable.
    */
   long publishTime;
   String libraryKey;
   boolean html;
   /**
    * Cached profile bytes. null means not yet read, and an empty array means no profile file
    * exists.
    */
   byte [] profile;

   /**
    * Channel root path, also returned by key() as the storage key.
    */
   String absdir;
   /**
    * base is the channel's URL on its server; codebase is resolved from it in startChannel before
    * launch.
    */
   URL base, codebase;
   /**
    * The single pending request. It is changed only through setRequest so that the frame's
    * connection count stays balanced.
    */
   ChannelRequest request;
   Channel channel;
   /**
    * Non-null while the channel application is running or notifying; stoppedChannel clears it.
    */
   ApplicationThread thread;
   String updateStr;
   Props param;
   Props props;
   /**
    * Values come from getFrequency: minutes, or Scheduler.UPDATE_* codes, or -1.
    */
   int activeSchedule;
   int inactiveSchedule;
   /**
    * Append stream positioned at the end of channel.log. currentLogLength counts the file's bytes
    * so the size limit can be enforced.
    */
   FastOutputStream logStream;
   long currentLogLength;
   /**
    * Size of the log snapshot sent with the last bringover; -1 means no sent data is waiting to be
    * trimmed.
    */
   int logLength = -1;

   // There are 2 Constuctors. 
   // 1. Default.
   // 2. This one is used to create ChannelEntry when new Channel is subscribed.
   // This needs ServerEntry and Channel Name(subscribed)

   public ChannelEntry() {
   }

   /**
    * The name starts as the directory until loadProperties supplies one. Because the state is
    * unsubscribed, initChannel does not read properties here.
    */
   ChannelEntry(ServerEntry server, String dir) {
      this.server = server;
      this.dir = dir;
      this.name = dir;
      this.state = CH_UNSUBSCRIBED;
      initChannel();
   }

   //=========================================================================
   // Get properties of a channel into the propertylist. 
   public void getProperties(PropertyList propertylist) {
      // Removed and unsubscribed both persist as not subscribed.
      boolean subscribed = true;
      switch (state) {
         case CH_REMOVED:
         case CH_UNSUBSCRIBED:
            subscribed = false;
            break;

         default:
            break;
      }

         // The server is stored as an object reference, so it is restored as the same ServerEntry.
         propertylist.setObject("server", server, null);
      propertylist.setBoolean("subscribed", subscribed, true);
      propertylist.setString("dir", dir, null);
      propertylist.setString("name", name, null);
      propertylist.setString("libkey", libraryKey, null);

      // Times are saved only for subscribed channels; unsubscribed entries reload them as the
      // default 0.
      if(subscribed == true) {
              propertylist.setLong("updateTime", updateTime, 0);
              propertylist.setLong("requestTime", requestTime, 0);
      }
   }

   /**
    * Running and notified states are not persisted, so any subscribed entry restores as
    * CH_SUBSCRIBED. initChannel runs last because it needs server and dir already restored.
    */
   public void setProperties(PropertyList propertylist) {
         server    = (ServerEntry)propertylist.getObject("server", null);
         // A missing key defaults to subscribed.
         state     = (propertylist.getBoolean("subscribed", true))? CH_SUBSCRIBED:CH_UNSUBSCRIBED;
         dir       = propertylist.getString("dir", null);
         name      = propertylist.getString("name", null);
         libraryKey= propertylist.getString("libkey", null);
         requestTime= propertylist.getLong("requestTime", 0);
         updateTime= propertylist.getLong("updateTime", 0);
         initChannel();
   }

   //=========================================================================
   // Gets an abbreviated string representing the length. 
   // Useful for things like table columns. 
   static String getLengthString(long len) {
      String lenstr;
      
      if (len > 2048000) {
         lenstr = (len/1024000) + "M";
      } 
      else if (len > 1024000) {
         lenstr = ((len/102400)/10.0) + "M";
      } 
      else if (len > 2*1024) {
         lenstr = (len/1024) + "K";
      } 
      else if (len > 1024) {
         lenstr = ((len*10/1024)/10.0) + "K";
      } 
      else {
         lenstr = String.valueOf(len);
      }   
      return lenstr;
   } 

   /**
    * The order of steps matters. The Channel is obtained first, and dir is replaced by the
    * channel's own directory before base is built from it. Properties are loaded before
    * initThumbnail because thumbnails come from param and base. The entry is added to the server's
    * sorted list only once the tuner frame exists.
    */
   void initChannel() {
      updateStr = (updateTime > 0) ? whenString(updateTime) : "-";
      channel = server.channelManager.getChannelCreate(dir);
      absdir = channel.getRoot();
      dir = channel.getDirectory();
      try {
         base = new URL(server.base, "/"+dir+'/');
      } catch (MalformedURLException ex) {
         ex.printStackTrace();
      }
      setText(dir);
      setFont(smallFont);
      // Only a subscribed channel has installed properties to read.
      if (state == CH_SUBSCRIBED) {
         loadProperties();
      }

      if(Tuner.tuner.frame != null) {
         server.addSorted(this);
         Tuner.tuner.frame.list.validate();
      } 
      collapse(true);
      initThumbnail();
   }

   /**
    * Running and notified entries prefer thumbnail.running, then thumbnail, then the built-in
    * channel_small.gif. Every other state uses thumbnail or channel2_small.gif. Property
    * thumbnails are relative to base, and without param only the built-in images are used.
    */
   void initThumbnail() {
      String thumbnail;
      String runningThumbnail;
      if(param != null) {
         thumbnail = param.getProperty("thumbnail");
         runningThumbnail = param.getProperty("thumbnail.running");
      } else {
         runningThumbnail = null;
         thumbnail = null;
      }
      switch(state) {
         case CH_RUNNING: 
         case CH_NOTIFIED: 
            if(runningThumbnail != null)
               setImage(base.toExternalForm()+runningThumbnail);
            else
            if(thumbnail != null)
               setImage(base.toExternalForm()+thumbnail);
            else
               setImage("channel_small.gif");
           break;

         default:
            if(thumbnail != null)
               setImage(base.toExternalForm()+thumbnail);
            else
               setImage("channel2_small.gif");
            break;
       }
   }

   void setDirectory(String dir) {
      this.dir = dir;
   }

   /**
    * Returns minutes, or -1 when the key is absent. "NNmin" is parsed as NN minutes. Any other
    * value, including an unparsable "...min", is looked up in Scheduler.updateOptions, and one not
    * there gives -1 too. props must be non-null here.
    */
   int getFrequency(String key) {
      String value = props.getProperty(key);
      if (value == null) return -1;
      if (value.endsWith("min")) {
         try {
            return Integer.parseInt(value.substring(0, value.length()-3));
         } catch (NumberFormatException ex) {
         }
      }
      return Scheduler.updateOptions.get(value, -1);
   }

   /**
    * param is derived from props, so props must be read first. When props is null, the name,
    * schedules, html flag and publishTime keep their earlier values.
    */
   void loadProperties() {
      props = channel.getProperties();
      param = channel.getParameters(props);
      if (props != null) {
         name = props.getProperty("name", name);
         setText(name);
         activeSchedule = getFrequency("update.active");
         inactiveSchedule = getFrequency("update.inactive");
         // Only the exact value "true" enables HTML display, which startChannel uses when there is
         // no main class.
         html = "true".equals(props.getProperty("http.access"));
         try {
            String published = props.getProperty("publish.time");
            // The property holds milliseconds; the local offset is subtracted from it.
            publishTime = (published != null) ? Long.parseLong(published)-gmtOffset : 0;
         } catch (NumberFormatException ex) {
            publishTime = 0;
         }
         // Marks the server so its channel list is saved with the new name and schedules.
         server.changed = true;
         initThumbnail();
         repaint();
      }
   }

   /**
    * Prints "HH:MM:SS msg" with zero padding, so 9:05:03 prints "09:05:03 msg". Nothing is printed
    * unless tuner.log is set.
    */
   void tunerLog(String msg) {
      if (log) {
         Date date = new Date();
         int hours = date.getHours();
         int minutes = date.getMinutes();
         int seconds = date.getSeconds();
         if (hours < 10) System.out.print("0");
         System.out.print(hours);
         System.out.print(':');
         if (minutes < 10) System.out.print("0");
         System.out.print(minutes);
         System.out.print(':');
         if (seconds < 10) System.out.print("0");
         System.out.print(seconds);
         System.out.print(' ');
         System.out.print(msg);
         System.out.println();
      }
   }

   //=========================================================================

   // Schedule values are in minutes; -1 means no automatic update.
   synchronized void autoUpdate(long nowtime, int type) {
      // Subscribed and notified channels use the inactive schedule and running ones use the active
      // schedule. Removed, unsubscribed and any other state never auto-update.
      int scheduletime = inactiveSchedule;
      switch (state) {
      case CH_SUBSCRIBED: 
      case CH_NOTIFIED: 
         break;
      case CH_RUNNING: 
         scheduletime = activeSchedule;
         break;
      default: 
         return;
      }
      // TIME_MINUTE handles minute-based schedules; the hourly, daily and weekly values are left
      // to TIME_HOUR and TIME_DAY. A schedule of 1 updates on every call. Any other value waits
      // for scheduletime * 60000 ms since requestTime, so 15 minutes means 900000 ms.
      switch (type) {
      case Scheduler.TIME_MINUTE: 
         // Channels in error are not retried here. TIME_HOUR and TIME_DAY clear the error, so the
         // retry happens on those ticks instead.
         if (error != null) {
            // An error set by paintLabel or a failed request also stops minute-based updates until
            // the next hourly or daily tick.
            return;
         }
         switch (scheduletime) {
         case Scheduler.UPDATE_NEVER: 
         case Scheduler.UPDATE_HOURLY: 
         case Scheduler.UPDATE_DAILY: 
         case Scheduler.UPDATE_WEEKLY: 
            break;
         case Scheduler.UPDATE_FREQUENTLY:
            updateChannel("min", false);
            return;
         default:
            // updateChannel stamps requestTime, so each update restarts the interval.
            if (requestTime + scheduletime*60*1000L < nowtime) {
               updateChannel("min", false);
               return;
            }
            break;
         }
         return;      
      case Scheduler.TIME_HOUR: 
         // Clearing the error here lets the next minute tick update again and removes the error
         // from the tooltip.
         if (error != null) {
            error = null;
            repaint();
         }
         switch (scheduletime) {
         case Scheduler.UPDATE_NEVER: 
            break;
         case Scheduler.UPDATE_HOURLY: 
            updateChannel("hour", false);
            return;
         case Scheduler.UPDATE_DAILY: 
            // 86400000 ms is 24 hours since the last request.
            if (requestTime + 86400000L < nowtime) {
               updateChannel("day", false);
               return;
            }
            break;
         case Scheduler.UPDATE_WEEKLY: 
            // 604800000 ms is 7 days since the last request.
            if (requestTime + 604800000L < nowtime) {
               updateChannel("week", false);
               return;
            }
            break;
         default: 
            // Any other schedule value below UPDATE_HOURLY updates on every hourly tick.
            if (scheduletime < Scheduler.UPDATE_HOURLY) {
               updateChannel("hour", false);
               return;
            }
            break;
         }
         return;      
      case Scheduler.TIME_DAY: 
         if (error != null) {
            error = null;
            repaint();
         }
         switch (scheduletime) {
         case Scheduler.UPDATE_NEVER: 
            break;
         case Scheduler.UPDATE_WEEKLY: 
            if (requestTime + 604800000L < nowtime) {
               updateChannel("week", false);
               return;
            }
            break;
         default: 
            // Apart from never and weekly, any value not above UPDATE_DAILY updates on every daily
            // tick.
            if (scheduletime <= Scheduler.UPDATE_DAILY) {
               updateChannel("day", false);
               return;
            }
            break;
         }
         return;      
      default: 
         return;      
      }
   }

   /**
    * Recomputes the display so a time from today turns into "Mon D" after midnight; it repaints
    * only when the text actually changes.
    */
   void updateStats() {
      if (updateTime > 0) {
         String when = whenString(updateTime);
         if (!when.equals(updateStr)) {
            updateStr = when;
            repaint();
         }
      }
   }

   /**
    * Passing the current request again does nothing. Otherwise the frame's connection count drops
    * by one for an outgoing network request and rises by one for an incoming one.
    */
   private void setRequest(ChannelRequest req) {
      if (req != request) {
         if (request != null) {
            if (request.isNetworkRequest() == true) {
               Tuner.tuner.frame.addConnection(-1);
            }
         }
         request = req;
         if (request != null) {
            if (request.isNetworkRequest() == true) {
               Tuner.tuner.frame.addConnection(1);
            }
         }
      }
   }

   /**
    * A running application is first sent an event carrying the reason. Its exceptions are printed,
    * except ThreadDeath, which is rethrown so the thread can still be stopped. The bringover
    * starts only when no request is pending, and autonexttype travels as the request argument.
    */
   private void requestBringover(String reason, int autonexttype, boolean eventIgnored) {
      if (state == CH_RUNNING && thread != null && thread.application != null) {
         try {
            thread.application.handleEvent(new Event(thread.application, 3285287, reason));
         } catch (ThreadDeath ex) {
            throw ex;
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
      }
      if(request == null) {
         tunerLog("bringover " + reason + " " + server.getServerName() + "/" + this.dir);
         setRequest(channel.bringover(this, new Integer(autonexttype)));
         try {
            // The profile and the log snapshot ride along with the bringover. getLoggingData also
            // records logLength, which updateClientLog uses after DONE.
            request.setProfileData(getProfile());
            request.setLoggingData(getLoggingData());
            request.send();
            // The error is cleared only after the send succeeds.
            error = null;
         } catch (IOException ex) {
            // A failure reading the profile or log, or sending, is recorded on the request as
            // ERROR_FILE_IO instead of being thrown.
            request.setError(ERROR_FILE_IO, ex.toString());
         } 
         repaint();
      }
   }

   /**
    * The empty filename asks the channel to install itself; nexttype comes back as the argument on
    * DONE.
    */
   private void requestInstall(int nexttype) {
      if(request == null) {
         tunerLog("install " + server.getServerName() + "/" + this.dir);
         setRequest(channel.install("", this, new Integer(nexttype)));
         repaint();
      }
   }

   public synchronized void installData(String filename) {
      // Only allowed while the application thread exists.
      if (request == null && thread != null) {
         tunerLog("install " + server.getServerName() + "/" + filename);
         // The next operation is CH_RUNNING, so when the install finishes the INSTALL_REQUEST
         // branch notifies the running thread of the extent.
         setRequest(channel.install(filename, this, new Integer(CH_RUNNING)));
         error = null;
         repaint();
      }
   }

   /**
    * A subscribed channel is unsubscribed and any other state is removed. Removing a subscribed
    * channel therefore takes two requests: unsubscribe with next CH_REMOVED, then a remove issued
    * from the chained removeChannel.
    */
   private void requestRemove(int nexttype, boolean eventIgnored) {
      if (request == null) {
         tunerLog("remove " + server.getServerName() + "/" + this.dir);
         if (state == CH_SUBSCRIBED) {
            setRequest(channel.unsubscribe(this, new Integer(nexttype)));
         } else {
            setRequest(channel.remove(this, new Integer(nexttype)));
         }
         error = null;
         repaint();
      }
   }

   void subscribeChannel() {
      subscribeChannel(true);
   }

   /**
    * Acts only on an unsubscribed channel, through a bringover whose next step is CH_SUBSCRIBED.
    */
   synchronized void subscribeChannel(boolean flag) {
      switch (state) {
      case CH_UNSUBSCRIBED: 
         requestBringover("subscribe", CH_SUBSCRIBED, flag);
         break;
      }
   }

   public synchronized void updateChannel() {
      updateChannel("manual", true);
   }

   synchronized void updateChannel(String reason, boolean flag) {
      // requestTime and server.changed are set before the state check, even for a removed entry or
      // when a request is already pending.
      requestTime = System.currentTimeMillis();
      server.changed = true;
      switch (state) {
      case CH_UNSUBSCRIBED: 
      case CH_SUBSCRIBED: 
         requestBringover(reason, CH_SUBSCRIBED, flag);
         break;
      case CH_RUNNING: 
         // A running channel updates with CH_RUNNING as the next step, so the running application
         // is told about the new files.
         requestBringover(reason, CH_RUNNING, flag);
         break;
      case CH_REMOVED: 
      default: 
         break;
      }
   }

   void updateStartChannel() {
      updateStartChannel("manual", true);
   }

   /**
    * Same as updateChannel except that the next step is always CH_RUNNING, so a subscribed or
    * unsubscribed channel is launched after its update.
    */
   synchronized void updateStartChannel(String reason, boolean flag) {
      requestTime = System.currentTimeMillis();
      server.changed = true;
      switch (state) {
      case CH_UNSUBSCRIBED: 
      case CH_SUBSCRIBED: 
      case CH_RUNNING: 
         requestBringover(reason, CH_RUNNING, flag);
         break;
      case CH_REMOVED: 
      default: 
         break;
      }
   }

   void startChannel() {
      startChannel(true, CH_RUNNING, null);
   }

   /**
    * An unsubscribed channel is brought over and then started. A subscribed one with no pending
    * request goes through these steps: install if needed, check the tuner date, handle a missing
    * main, resolve the codebase, then launch or notify through a new ApplicationThread. Other
    * states do nothing.
    */
   synchronized void startChannel(boolean forceUpdate, int autonexttype, String extra) {
      switch (state) {
      case CH_UNSUBSCRIBED: 
         requestBringover("start", CH_RUNNING, true);
         break;
      case CH_SUBSCRIBED: 
         if (request == null) {
            // Chained calls from notifyStatusChange pass false, so a just-finished install is not
            // repeated.
            if (forceUpdate && channel.installNecessary()) {
               requestInstall(CH_RUNNING);
               return;
            }
            String version = param.getProperty("tuner.date");
            if (version != null) {
               // The channel's required tuner date is parsed from its string form. If it is newer
               // than Tuner.tuner.updateTime, the tuner-update page is shown instead of starting.
               Date channelTunerVersion = new Date(version);
               long channelTunerTime = channelTunerVersion.getTime();
               if (Tuner.tuner.updateTime < channelTunerTime) {
                  ((PlayerFrame)Tuner.tuner.frame).util.gotoPage("tuner-update");
                  return;
               }
            }
            if (props.getProperty("main") == null) {
               if (html) {
                  String index = props.getProperty("index.page");
                  if (index == null) {
                     index = "index.html";
                  }
                  String url = (server.port == 80) ?  "http://"+server.host+"/"+dir+"/"+index : "http://"+server.host+":"+server.port+"/"+dir+"/"+index;
                  Tuner.tuner.frame.showHTMLChannel(url);
               } else {
                  Tuner.tuner.frame.progress.setMessage("no main");
                  tunerLog("no main in properties");
               }
               return;
            }
            // figure out the codebase
            String codeBase = props.getProperty("codebase");
            if ((codeBase != null) && (codeBase.trim().length() > 0)) {
               // The trailing slash makes URL resolution treat the codebase as a directory:
               // "classes" resolves to base + "classes/" rather than replacing the last path
               // segment.
               if (!codeBase.endsWith("/")) codeBase = codeBase + "/";
               try {
                  codebase = new URL(base, codeBase);
               } catch (MalformedURLException ex) {
                  tunerLog("invalid codebase: " + codeBase);
                  repaint();
                  return;
               }

            } else {
               codebase = base;
            }
            // Any other autonexttype creates no thread and leaves the state unchanged, but the
            // entry is still repainted.
            switch (autonexttype) {
            case CH_RUNNING: 
               tunerLog("start " + server.getServerName() + "/" + this.dir);
               thread = new ApplicationThread(this, "launching");
               thread.startChannel();
               setState(CH_RUNNING);
               break;
            case CH_NOTIFIED: 
               tunerLog("notify " + server.getServerName() + "/" + this.dir);
               thread = new ApplicationThread(this, "notifying");
               thread.notifyChannel(extra);
               setState(CH_NOTIFIED);
               break;
            }
            repaint();
            initThumbnail();
            if (selected) {
               Tuner.tuner.frame.prepareMenu();
            }
         }
         break;
      }
   }

   //=========================================================================

   /**
    * Stops the channel if it is running.
    */
   public void stopChannel() {  
      stopChannel(CH_SUBSCRIBED);
   }

   /**
    * Stops the running channel; the argument is the operation to perform
    * once it has stopped.
    */
   synchronized void stopChannel(int nextoperation) {
      switch (state) {
      case CH_RUNNING: 
         if (thread != null) {
            tunerLog("stop " + server.getServerName() + "/" + this.dir);
            thread.stopChannel(nextoperation);
         }
         break;
      }
   }

   synchronized void notifiedChannel(int i) {
      // Called once notification has been handed to the application; the entry then counts as
      // running.
      setState(CH_RUNNING);
      repaint();
   }

   /**
    * The thread is cleared and the state reset to subscribed before chaining, because
    * removeChannel, unsubscribeChannel and startChannel all switch on the state. A nextoperation
    * of CH_SUBSCRIBED chains nothing. The log stream is closed, and updateClientLog reopens it if
    * needed.
    */
   synchronized void stoppedChannel(int nextoperation) {
      thread = null;
      setState(CH_SUBSCRIBED);
      initThumbnail();
      repaint();
      if (logStream != null) {
         try {
            logStream.close();
         } catch (IOException ignore) {}
         logStream = null;
      }
      if (selected) {
         Tuner.tuner.frame.prepareMenu();
      }
      switch (nextoperation) {
         case CH_REMOVED:
            removeChannel(true);
            break;
         case CH_UNSUBSCRIBED:
            unsubscribeChannel(true);
            break;
         case CH_RUNNING:
            startChannel();
            break;
      }
   }

   void unsubscribeChannel() {
      unsubscribeChannel(true);
   }

   /**
    * A running channel is stopped first with CH_UNSUBSCRIBED as the next step, and stoppedChannel
    * then calls back here in the subscribed state.
    */
   synchronized void unsubscribeChannel(boolean eventIgnored) {
      switch (state) {
      case CH_SUBSCRIBED: 
         requestRemove(CH_UNSUBSCRIBED, eventIgnored);
         break;
      case CH_RUNNING: 
         stopChannel(CH_UNSUBSCRIBED);
         break;
      }
   }

   void removeChannel() {
      removeChannel(true);
   }

   /**
    * An unsubscribed entry clears any progress message when selected; a running one is stopped and
    * removed through stoppedChannel.
    */
   synchronized void removeChannel(boolean eventIgnored) {
      switch (state) {
      case CH_UNSUBSCRIBED: 
         if (selected) {
            Tuner.tuner.frame.progress.setMessage(null);
         }
         requestRemove(CH_REMOVED, eventIgnored);
         break;
      case CH_SUBSCRIBED: 
         requestRemove(CH_REMOVED, eventIgnored);
         break;
      case CH_RUNNING: 
         stopChannel(CH_REMOVED);
         break;
      }
   }

   /**
    * Only network requests can be cancelled. Once request is null, later callbacks for the
    * cancelled request fail the identity check in notifyStatusChange and are ignored.
    */
   synchronized void cancelTransfer() {
      if ((request != null) && (request.isNetworkRequest() == true)) {
         tunerLog("cancel " + server.getServerName() + "/" + this.dir);
         request.cancel();
         setRequest(null);
         error = null;
         repaint();
      }
   }

   public synchronized  void  notifyStatusChange(ChannelRequest channelrequest) {
      // Callbacks for any request other than the pending one are dropped.
      if (channelrequest != request) {
         return;
      }
      if (selected) {
         Tuner.tuner.frame.progress.setStatus(channelrequest);
      }
      switch (channelrequest.getStatus()) {
      case CONNECTING:
         tunerLog("connecting " + server.getServerName() + "/" + this.dir);
         break;
      case RECEIVING:
         tunerLog("receiving " + server.getServerName() + "/" + this.dir);
         break;
      case PROCESSING:
         tunerLog("processing " + server.getServerName() + "/" + this.dir);
         break;
      case DONE:
         // The Integer argument is the next step chosen when the request was made. The request is
         // cleared before anything else so chained operations can start their own.
         int autonextop = ((Integer) channelrequest.getArgument()).intValue();
         setRequest(null);
         error = null;
         repaint();
         switch (channelrequest.getType()) {
         case BRINGOVER_REQUEST:
         case GETFILES_REQUEST: // update
            String chanextent;
            updateClientLog();
            // The channel directory prefix is stripped from the extent: dir "news" and extent
            // "news/img/a.gif" give "img/a.gif".
            chanextent = channelrequest.getExtent();
            if (chanextent != null) {
               if (chanextent.startsWith(dir.replace(File.separatorChar, '/'))) {
                  chanextent = chanextent.substring(dir.length());
                  if (chanextent.startsWith("/")) {
                     chanextent = chanextent.substring(1);
                  }
               }
               // A running application is told which files arrived. With no application, the new
               // files are installed and the chain continues from that install's DONE.
               if (thread != null) {
                  thread.notifyAvailable(chanextent);
               } else {
                  requestInstall(autonextop);
                  return;
               }
            } else {
               // With no extent, an install happens if one is needed. Otherwise a channel that has
               // just become subscribed is finished.
               if (channel.installNecessary()) {
                  requestInstall(autonextop);
                  return;
               }
               if ((state < CH_SUBSCRIBED) && (autonextop >= CH_SUBSCRIBED)) {
                  setState(CH_SUBSCRIBED);
                  finishInstall();
               }
            }
            break;
         case INSTALL_REQUEST:
            chanextent = channelrequest.getExtent();
            if (thread != null) {
               if (chanextent != null) {
                  if (chanextent.startsWith(dir.replace(File.separatorChar, '/'))) {
                     chanextent = chanextent.substring(dir.length());
                     if (chanextent.startsWith("/")) {
                        chanextent = chanextent.substring(1);
                     }
                  }
                  thread.notifyInstall(chanextent);
               }
            } else {
               setState(CH_SUBSCRIBED);
               if (selected) {
                  Tuner.tuner.frame.prepareMenu();
               }
            }
            // finishInstall runs only when the install reported an extent.
            if (chanextent != null) {
               finishInstall();
            }
            // After an install with no application running and subscribe as the next step,
            // install.inactive set to "start" or "notify" upgrades the next step so the channel
            // launches or notifies itself.
            if (thread == null && autonextop == CH_SUBSCRIBED) {
               String autoc = param.getProperty("install.inactive");
               if ("start".equals(autoc)) {
                  autonextop = CH_RUNNING;
               } else if ("notify".equals(autoc)) {
                  autonextop = CH_NOTIFIED;
               }
            }
            break;
         // The entry leaves the desktop, its tree parent and the server's channel list, and the
         // server is saved.
         case REMOVE_REQUEST:
            setState(CH_REMOVED);
            TunerDesktop.removeChannel(this);
            parent.remove(this);
            server.deleteChannel(channel);
            server.changed = true;
            server.save();
            break;
         // Unlike remove, the entry stays in the tree as unsubscribed with its times reset.
         case UNSUBSCRIBE_REQUEST:
            setState(CH_UNSUBSCRIBED);
            TunerDesktop.removeChannel(this);
            requestTime = 0;
            updateTime = 0;
            updateStr = "-";
            repaint();
            if (selected) {
               Tuner.tuner.frame.prepareMenu();
            }
            server.changed = true;
            server.save();
            break;
         }
         // Running and notified steps pass forceUpdate false so startChannel does not force
         // another install.
         switch (autonextop) {
         case CH_REMOVED: 
            removeChannel(true);
            break;
         case CH_UNSUBSCRIBED: 
            unsubscribeChannel(true);
            break;
         case CH_SUBSCRIBED: 
            subscribeChannel(true);
            break;
         case CH_RUNNING: 
            startChannel(false, CH_RUNNING, null);
            break;
         case CH_NOTIFIED:
            startChannel(false, CH_NOTIFIED, channelrequest.getExtent());
          break;
         }
         break;
      // A failed remove or unsubscribe leaves the entry unsubscribed, while other request types
      // keep their state. The message becomes the error shown in the progress area and the
      // tooltip.
      case ProtocolConstants.ERROR:
            setRequest(null);
            error = channelrequest.getProgressMessage();
            tunerLog(error);
            if (selected) {
               Tuner.tuner.frame.progress.setMessage(error);
            }
            switch (channelrequest.getType()) {
            case REMOVE_REQUEST:
            case UNSUBSCRIBE_REQUEST:
               setState(CH_UNSUBSCRIBED);
               break;
            }
            server.changed = true;
            server.save();
            repaint();
            if (selected) {
               Tuner.tuner.frame.prepareMenu();
            }
         break;
      }
   }

   final void setState(int state) {
      this.state = state;   
   }

   /**
    * Reloads properties and the thumbnail, adds the channel to the desktop, then stamps
    * requestTime and updateTime together so the schedule restarts from now, and saves the server.
    */
   void finishInstall() {
      loadProperties();
      initThumbnail();
      TunerDesktop.addChannel(this);
      requestTime = updateTime = System.currentTimeMillis();
      updateStr=whenString(updateTime);
      repaint();
      server.changed=true;
      server.save();
   }

   public synchronized  void  notifyProgressChange(ChannelRequest channelrequest) {
      // Progress is shown only for the selected entry's current request.
      if(selected && channelrequest == request) {
         Tuner.tuner.frame.progress.setProgress(channelrequest);
         return;
      }
   }

   static final String[] month = {
      "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
   };
  

   //=========================================================================
   // Gets the string representing the time in 12-hour format with am/pm. 
   static String timeString(Date date) {
      // 13:05 gives "1:05pm", 12:30 gives "12:30pm" and 9:07 gives "9:07am".
      int hours = date.getHours();
      int min = date.getMinutes();
      return (hours >= 13 ? hours - 12: hours) + ":" + ( min < 10 ? "0" : "" ) + min + (hours < 12?"am":"pm");
   }
   // Gets the time for today's dates, otherwise the month and day.
   static String whenString(long timemillis) {
      // A time on the same calendar day as now is shown as a time of day; any other time is shown
      // as month and day, such as "Mar 4".
      long nowtime = System.currentTimeMillis();
      Date then = new Date(timemillis);
      Date now = new Date(nowtime);
      if (then.getDate() == now.getDate() &&  
          then.getMonth() == now.getMonth() && 
          then.getYear() == now.getYear()   ) {
      		
         return timeString(then);
      }
      return month[then.getMonth()]+" "+then.getDate();
   }
  
   // Gets a key that can be used to store the channel entry 
   public String key() {     
      return absdir;
   }

   // Purpose: Handles the double click action to the channel.
   public synchronized void action() {
      // A running channel is stopped and a notified one is left alone. Any other state goes to
      // startChannel, which subscribes and starts an unsubscribed channel and ignores a removed
      // one.
      switch (state) {
      case CH_RUNNING: 
         stopChannel();
         break;
      case CH_NOTIFIED:
          break;      
      default: 
         startChannel();
         break;
      }
   }

   // purpose: Selects a particular item in channes list.
   // We should also expand the itme, so user can see the list of directories in the channel.  
   public synchronized void select(boolean flag) {
      // The progress status is cleared while this entry still counts as selected, before
      // super.select changes the flag.
      if(selected && flag == false)
         Tuner.tuner.frame.progress.setStatus(null);

      super.select(flag);

      // On selection, a pending request's status takes priority over an error message.
      if(this.selected) {
         expand();
         focus();
         if(request != null)
             Tuner.tuner.frame.progress.setStatus(request);
         else
         if(error != null)
             Tuner.tuner.frame.progress.setMessage(error);
       }
   }

   // Whether this entry is the selected one of the tree; the frame's actions apply to it.
   public boolean isSelected() {
      return selected;
   }

   // Purpose: Gets the width of the channel item label.
   public int getLabelWidth() {
      return 5000;
   }

   //=========================================================================

   // purpose: Paints the lables of the channel entry.
   // (Channel name, total size of the channel, update time).
   public void paintLabel(Graphics g) {
      // The status column is drawn at treeWidth-170 and the time at treeWidth-110. The label is
      // clipped to end 2 pixels before the status so a long name cannot overlap them.
      int treeWidth = getTreeWidget().width;
      int statusX = treeWidth - 170;
      int timeX = treeWidth - 110;
      Graphics lg = g.create(0, 0, statusX - 2, height);
      try {
         super.paintLabel(lg);
      } finally {
         lg.dispose();
      }
      int y = g.getFontMetrics(font).getAscent() + 1;
      g.setColor(foreground);
      String status;
      // A pending request shows a verb for its type and hides the time column.
      if(request != null) {
         switch (request.getType()) {
         case BRINGOVER_REQUEST:
         case GETFILES_REQUEST: // update
            status = "loading...";
            break;
         case INSTALL_REQUEST:
            status = "installing...";
            break;
         case REMOVE_REQUEST:
            status = "removing...";
            break;
         case UNSUBSCRIBE_REQUEST:
            status = "unsubscribing...";
            break;         
         default:
            status = "busy...";
            break;
          }
          g.drawString(status, statusX, y);
         return;
      }
      status = "?";
      switch (state) {
         case CH_UNSUBSCRIBED: 
         case CH_REMOVED: 
            status = (error != null)? "error" : "-";
            break;
      
         case CH_SUBSCRIBED:
            if (error != null) {
               status = "error";
            } else {
               // Setting error here also puts the message in the tooltip and blocks minute-based
               // auto-updates until an hourly tick.
               int size = channel.getSize();
               if (size == 0) {
            	status = "error";
                error = "Channel size unknown";
            } else {
       	    	status = getLengthString(size);
  			}
         }
         break;
         
      case CH_RUNNING: 
      case CH_NOTIFIED : 
         // Running and notified entries show the thread's own status text in red.
         g.setColor(Color.red);
         status = (thread != null)? thread.status : "?";
         break;
      }	
      g.drawString(status, statusX, y);
      g.setColor(foreground);
      g.drawString(updateStr, timeX, y);
   }
   
   //=========================================================================
   // Gets the absolute path of the channel.
   String getChannelDirectory() {
      return absdir;
   }

   // Gets the _data_ directory.
   String getDataDirectory() {
      // The directory is created if missing. The trailing separator lets callers append file names
      // directly.
      File dataDir = channel.getDataDirectory();
      if (!dataDir.exists()) {
         dataDir.mkdirs();
      }
      return dataDir.getPath() + File.separator;
   }

   // Gets the URL for _data_ 
   URL getDataBase() {
      try {
         return new URL(base, "_data_/");
      } catch (MalformedURLException ex) {
         return null;
      }
   }

   // Gets the name of the log path.
   private String getLogName() {
      return getDataDirectory()+"channel.log";
   }

   // Gets the profile log file name.
   private String getProfileName() {
      return getDataDirectory()+"channel.prf";
   }

   // Opens the log stream positioned at the end of the log file.
   private synchronized void openLogStream() throws IOException {
      // If opening fails, the file is created through FileSystem and opened once more, and a
      // second failure propagates. The stream is positioned at the end so writes append, and
      // currentLogLength starts at the existing size.
      String logName = getLogName();
      RandomAccessFile raf;
      try {
         raf = new RandomAccessFile(logName, "rw");
      } catch (IOException ex) {
         FileSystem.createFile(new File(logName)).close();
         raf = new RandomAccessFile(logName, "rw");
      }
      currentLogLength = raf.length();
      raf.seek(currentLogLength);
      logStream = new FastOutputStream(new RAFOutputStream(raf));
   }

   // Reads the whole log file; returns null if there is no log data.
   private synchronized byte[] getLoggingData() throws IOException {
      // With no log file, null is returned and logLength is left unchanged.
      if (!new File(getLogName()).exists()) {
         return null;
      }
      if (logStream == null) {
         openLogStream();
      }
      RAFOutputStream rafos = (RAFOutputStream)logStream.out;
      RandomAccessFile raf = rafos.getRAF();
      // logLength records exactly how many bytes are being sent so updateClientLog can later drop
      // only those. The position returns to the end so later appends continue there.
      logLength = (int)raf.length();
      if (logLength > 0) {
         byte[] buf = new byte[logLength];
         raf.seek(0);
         raf.read(buf, 0, buf.length);
         raf.seek(logLength);
         return buf;
      } 
      return null;
   }

   /**
    * Runs after a successful update. Bytes [0, logLength) were delivered. If nothing was appended
    * since, the file is deleted. Otherwise the newer tail is copied, the log is moved to a backup
    * name, a fresh log is written with the tail, and the backup is deleted. Sending 100 bytes of a
    * file that has grown to 130 leaves a 30-byte log with currentLogLength 30.
    */
   private synchronized void updateClientLog() {
      if (logLength <= 0) {
         return;
      }
      try {
         // A stop during the update has closed the stream; the sent bytes are still in the file.
         if (logStream == null) {
            openLogStream();
         }
         RandomAccessFile raf = ((RAFOutputStream)logStream.out).getRAF();
         File logfile = new File(getLogName());
         int currlen = (int)raf.length();
         if (currlen == logLength) {  // info got from logging data
            logStream.close();
            FileSystem.remove(logfile);
         } else {  // info got from logging data and some from channel
            byte[] buf = new byte[currlen - logLength];
            raf.seek(logLength);
            raf.read(buf, 0, buf.length);
            logStream.close();
            File bakstorage = new File(getDataDirectory() + ".bak");
            FileSystem.renameFile(logfile, bakstorage);
            openLogStream();
            logStream.write(buf, 0, buf.length);
            FileSystem.remove(bakstorage);
            currentLogLength = buf.length;
            logStream.close();
         }
         // Resetting logLength to -1 makes a repeated call do nothing until the next snapshot.
         logStream = null;
         logLength = -1;
      } catch (IOException ioexp) {
         error = "Couldn't update client data log: "+ioexp;
         repaint();
      }
   }

	/**
	 * Appends the data to the log
	 * @param data log data
	 */
   public synchronized boolean appendLog(byte[] data) {
      try {
         if (logStream == null) {
            openLogStream();
         }
         // The limit check compares currentLogLength plus the record length against logMaxLen.
         if (logMaxLen > 0 && currentLogLength + 10 + data.length > logMaxLen) {
            return false;
         }
         logStream.writeLong(System.currentTimeMillis());
         logStream.writeShort(data.length);
         logStream.write(data, 0, data.length);
         logStream.flush();
         currentLogLength += 10 + data.length;
         return true;
      }
      catch (IOException ex) {
         return false;
      }
   }

   public void restartChannel() {
      // Selects the entry and stops it with CH_RUNNING as the next step, so stoppedChannel starts
      // it again. A channel that is not running is only selected.
      select(true);
      stopChannel(CH_RUNNING);
   }

   public synchronized byte[] getProfile() {
      // The profile is read once and cached, sized by available(). A missing file caches an empty
      // array; other I/O errors leave it null so the next call tries again.
      if (profile == null) {
         try {
            FastInputStream is = new FastInputStream(getProfileName());
            try {
               int numbytes = is.available();
               byte[] buf = new byte[numbytes];
               is.readFully(buf, 0, numbytes);
               profile = buf;
            } finally {
               is.close();
            }
         } catch (FileNotFoundException fe) {
            profile = new byte[0];
         } catch (IOException ex) {
         }
      }
      return profile;
   }

   public synchronized boolean setProfile(byte[] data) {
      // null deletes the profile file and returns whether the delete succeeded.
      if (data == null)  {
         return new File(getProfileName()).delete();
      }
      try {
         // Data over the limit is refused without touching the file.
         if(profMaxLen > 0 && data.length > profMaxLen) {
            return false;
         }
         FastOutputStream fos = new FastOutputStream(getProfileName());
         try {
            fos.write(data, 0, data.length);
            // The cache is updated only after the write completes without an exception.
            profile = data;
            return true;
         } finally {
            fos.close();
         }
      } catch (IOException e) {
         return false;
      }
   }

   public String getTip() {
      // A recorded error replaces the normal tooltip.
      if(error!=null)
         return error;
      else 
         return super.getTip();
   }

   /**
    * Adds the server name, channel name and directory to the widget's debug description.
    */
   public void paramString(StringBuffer buf) {
      super.paramString(buf);
      buf.append(",server=");
      buf.append(server.name);
      buf.append(",name=");
      buf.append(name);
      buf.append(",dir=");
      buf.append(dir);
   }
}
