package marimba.transmitter;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Used by the Server class to test whether a ServerSocket can bind to a
 * particular port.
 */
class PortChecker implements Runnable {
    ServerSocket socket;
    int port, listen;
    boolean done;

    PortChecker(int port, int listen) {
	this.port = port;
	this.listen = listen;
	// The thread starts at once, so getSocket may be called straight after construction; it blocks
	// until run has finished.
	new Thread(this).start();
    }

    // returns true if and only if host:port is not in use
    static boolean checkPort(String host, int port) {
	try {
	    Socket socket = new Socket(host, port);
	    try {
		socket.close();
	    } catch (IOException e1) {}
	    // A successful connect means something is already listening there.
	    return false;
	} catch (IOException e) {
	    return true;
	}
    }

    // On the PC, check that the port is available before we try to bind to it.
    public synchronized void run() {
	try {
	    if (Server.PC && !checkPort("localhost", port))
		return;
	    try {
		socket = new ServerSocket(port, listen);
	    } catch (IOException e) {
	    }
	} finally {
	    // Set in finally so waiters wake even when the port is busy or binding fails; socket then
	    // stays null.
	    done = true;
	    notifyAll();
	}
    }
	
    // Allow objects waiting for the ServerSocket to be opened to
    // sleep until they are notified.
    synchronized ServerSocket getSocket() {
	try {
	    while (!done) wait();
	} catch (InterruptedException e) {}
	return socket;
    }
}
