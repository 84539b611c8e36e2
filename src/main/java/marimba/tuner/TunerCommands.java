package marimba.tuner;

import marimba.util.ThreadUtil;

public class TunerCommands implements Runnable {
    String cmd;
    String server;
    String channel;
    Thread thread;

    public synchronized void run() {
	try {
	    for (;;) {
		if (cmd != null) {
		    if (cmd.equals("subscribe")) {
			Tuner.tuner.subscribeChannel(server, channel);
		    } else if (cmd.equals("start")) {
			Tuner.tuner.startChannel(server, channel);
		    } else if (cmd.equals("unsubscribe")) {
			Tuner.tuner.unsubscribeChannel(server, channel);
		    } else if (cmd.equals("remove")) {
			Tuner.tuner.removeChannel(server, channel);
		    }
		    cmd = null;
		    notifyAll();
		} else {
		    wait(1000);
		    if (cmd == null) {
			thread = null;
			return;
		    }
		}
	    }
	} catch (InterruptedException e) {
	} finally {
	    // A command that throws ends the worker too; the next command forks a new one.
	    thread = null;
	    cmd = null;
	    notifyAll();
	}
    }

    synchronized void command(String cmd, String server, String channel) {
	// A command not yet taken by the worker is not overwritten.
	try {
	    while (this.cmd != null) {
		wait();
	    }
	} catch (InterruptedException e) {
	}
	this.cmd = cmd;
	this.server = server;
	this.channel = channel;

	if (thread == null) {
	    thread = ThreadUtil.forkSystem("TunerCommands", this);
	} else {
	    notifyAll();
	}
    }
}
