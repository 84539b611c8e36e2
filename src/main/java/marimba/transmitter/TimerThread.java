package marimba.transmitter;

// Runs the server's date main loop.
class TimerThread 
    extends Thread
{
    Server server;

    /**
     * Runs at maximum priority; all of its work is the server's date loop.
     */
    TimerThread(Server server) {
	setName ("Transmitter Timer Thread");
	setPriority(Thread.MAX_PRIORITY);
	this.server = server;
    }

    public void run() {
	server.dateMainLoop();
    }
}
