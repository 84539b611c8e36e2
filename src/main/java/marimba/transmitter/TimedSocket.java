/*
 * Closes a socket once timeout milliseconds pass without progress. go registers with the master
 * timer and stamps the time, progress pushes the deadline back, tick either closes or reschedules,
 * and done unregisters.
 */
package marimba.transmitter;

import java.io.IOException;
import java.net.Socket;

import marimba.util.Timer;
import marimba.util.TimerClient;

//
// Server-side socket timeout
//
class TimedSocket implements TimerClient
{
    long lastTime;
    Socket socket;
    int timeout;

    public TimedSocket(Socket socket, int timeout) {
	this.socket = socket;
	this.timeout = timeout;
    }

    public void go() {
	Timer.master.add(this, System.currentTimeMillis()+timeout, null);
	progress();
    }

    public void done() {
	Timer.master.remove(this);
    }

    public void progress() {
	lastTime = System.currentTimeMillis();
    }

    public long tick(long curtime, Object info) {
	// With a timeout of 30000 and last progress at 1000, a tick at 20000 returns 31000 as the next
	// check, and a tick at 31000 closes the socket and returns -1.
	if (curtime-lastTime >= timeout) {
	    close();
	    return -1;
	} else {
	    return lastTime+timeout;
	}
    }

    void close() {
	try {
	    if (socket != null) {
		socket.close();
		socket = null;
	    }
	} catch (IOException ex) {
	}
    }
}
