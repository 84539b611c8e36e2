/*
 * Runs one background thread that periodically asks every channel of every known server to update
 * itself automatically. The allowed time window and the minimum gap between minute-based updates
 * come from two system properties, read through the two option tables. After an initial
 * five-minute delay, the loop wakes once a minute and fires at most one of three kinds of update:
 * daily at a random minute in the first six hours of the day, hourly at a random minute of the
 * hour, or minute-based once the configured frequency has elapsed. action applies the time window
 * and then visits each channel of each server.
 */
package marimba.tuner;

import java.util.Date;
import java.util.Enumeration;

import marimba.persist.Options;
import marimba.util.ThreadUtil;

class Scheduler extends Thread {
    public static final int TIME_MINUTE = 1;
    public static final int TIME_HOUR = 2;
    public static final int TIME_DAY = 3;
    public static final int TIME_NEVER = 4;
    public static final int TIME_ANY = 5;
    public static final int TIME_925 = 6;
    public static final int TIME_NOT925 = 7;

    public static final int UPDATE_NEVER = -1;
    public static final int UPDATE_FREQUENTLY = 1;
    public static final int UPDATE_15MIN = 15;
    public static final int UPDATE_30MIN = 30;
    public static final int UPDATE_HOURLY = 60;
    public static final int UPDATE_DAILY = 24 * 60;
    public static final int UPDATE_WEEKLY = 7 * 24 * 60;

    public static final Options updateOptions = new Options();
    public static final Options timeOptions;

    static {
	// Both "-" and "never" map to UPDATE_NEVER; the other values are intervals in minutes.
	updateOptions.add("-", UPDATE_NEVER);
	updateOptions.add("never", UPDATE_NEVER);
	updateOptions.add("frequently", UPDATE_FREQUENTLY);
	updateOptions.add("15min", UPDATE_15MIN);
	updateOptions.add("30min", UPDATE_30MIN);
	updateOptions.add("hourly", UPDATE_HOURLY);
	updateOptions.add("daily", UPDATE_DAILY);
	updateOptions.add("weekly", UPDATE_WEEKLY);

	timeOptions = new Options();
	timeOptions.add("never", TIME_NEVER);
	timeOptions.add("any", TIME_ANY);
	timeOptions.add("925", TIME_925);
	timeOptions.add("not925", TIME_NOT925);
    }

    Scheduler() {
	super(ThreadUtil.systemGroup, "Update Scheduler");
	// init runs before start because run reads the two fields it sets.
	init();
	start();
    }

    int schedulerTimes;
    int schedulerFrequency;

    void init() {
	schedulerTimes = timeOptions.get(System.getProperty("marimba.loading.times"), TIME_ANY);
	// TIME_ANY and UPDATE_FREQUENTLY are passed as the defaults for the two property lookups.
	schedulerFrequency = updateOptions.get(System.getProperty("marimba.loading.frequency"), UPDATE_FREQUENTLY);
    }

    public synchronized void run() {
	try {
	    long started = System.currentTimeMillis();
	    long lastMinuteUpdate = 0;

	    //
	    // initial delay
	    //
	    wait(60 * 5 * 1000);

	    //
	    // Figure out the start times for hourly and daily
	    //
	    Date now = new Date(started);
	    int minuteofhour = now.getMinutes();

	    int minuteoftheday;
	    int randomminuteoftheday;
	    int randomminuteofthehour = (int) (60 * Math.random());
	    // Delay until the random minute of the hour, taken as the next hour if it has passed; at
	    // minute 40 with random minute 10 this is 60 - 40 + 10 = 30 minutes.
	    long nextHourly = started + 1000 * 60 *
		((randomminuteofthehour > minuteofhour) ? (randomminuteofthehour - minuteofhour) : (60 - minuteofhour + randomminuteofthehour));
      
	    minuteoftheday = minuteofhour + now.getHours() * 60;
	    // The daily target is a random minute from 0 to 359, that is, within the first six hours
	    // of the day.
	    randomminuteoftheday = (int) (60 * 6 * Math.random());
	    long nextDaily = started + 1000 * 60 *
		((randomminuteoftheday > minuteoftheday) ? (randomminuteoftheday - minuteoftheday) : (24 * 60 - minuteoftheday + randomminuteoftheday));
      
	    //
	    // Go to main loop
	    //
	    while (true) {
		wait(60 * 1000);
		now = new Date();
		long checkTime = now.getTime();
        
		// The daily branch calls action whatever the frequency is, then moves both deadlines past
		// now, so the hourly one does not fire straight after.
		if (checkTime > nextDaily) {
		    action(checkTime, TIME_DAY);
		    while (nextDaily < checkTime) {
			nextDaily += 24 * 60 * 60 * 1000;
		    }
		    while (nextHourly < checkTime) {
			nextHourly += 60 * 60 * 1000;
		    }
		    lastMinuteUpdate = checkTime;
		} else if (checkTime > nextHourly) {
		    // The hourly deadline still advances when the frequency is less often than hourly or never.
		    if (schedulerFrequency != UPDATE_NEVER && schedulerFrequency <= UPDATE_HOURLY) {
			action(checkTime, TIME_HOUR);
			lastMinuteUpdate = checkTime;
		    }
		    while (nextHourly < checkTime) {
			nextHourly += 60 * 60 * 1000;
		    }
		} else if (schedulerFrequency != UPDATE_NEVER && (checkTime - lastMinuteUpdate) >= schedulerFrequency * 60 * 1000) {
		    action(checkTime, TIME_MINUTE);
		    lastMinuteUpdate = checkTime;
		    // Both deadlines are pushed to at least one frequency interval after this update; with
		    // a 15-minute frequency, neither can fire within 15 minutes of it.
		    if (nextHourly < lastMinuteUpdate + schedulerFrequency * 60 * 1000) {
			nextHourly = lastMinuteUpdate + schedulerFrequency * 60 * 1000;
		    }
		    if (nextDaily < lastMinuteUpdate + schedulerFrequency * 60 * 1000) {
			nextDaily = lastMinuteUpdate + schedulerFrequency * 60 * 1000;
		    }
		}
	    }
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    void action(long now, int type) {
        // The 925 window allows hours 9 through 16 inclusive and the not925 window allows the
        // rest; unknown values and TIME_NEVER skip the update.
        switch (schedulerTimes) {
        case TIME_NEVER:
	    return;

        case TIME_ANY:
	    break;

        case TIME_925:
	    int hour = (new Date()).getHours();
	    if (hour < 9 || hour >= 17)
	      return;
	    break;
            
        case TIME_NOT925:
	    hour = (new Date()).getHours();
	    if (hour >= 9 && hour < 17)
	      return;
	    break;

        default:
	    return;
        }

        for (Enumeration e = ServerEntry.listServers(); e.hasMoreElements();) {
	    ServerEntry se = (ServerEntry) e.nextElement();
	    for (int i = se.nchannels; i-- > 0; ) {
		se.channels[i].autoUpdate(now, type);
	    }
        }
    }
}
