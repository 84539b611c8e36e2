/*
 * Runs one daemon thread per admin socket. It first sends the server password from properties.txt
 * and the word "register", then reads one reply under a TimedSocket guard. It then reads one
 * command per line until the stream ends: "gc <name>" reloads a channel and sends the index list,
 * "kill" exits, "delete <name>" deletes a known channel, and anything else gets an "Unknown
 * request" reply. Every path out of run, including a normal end of stream, goes through
 * server.exitFinal.
 */
package marimba.transmitter;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.Channel;
import marimba.util.Props;

/**
 * Processes admin requests and messages.
 *
 */
class AdminThread extends Thread {
    Server server;
    Socket socket;

    /**
     * Construct a new admin thread from the specified server on a
     * socket.
     */
    AdminThread(Server server, Socket socket) {
	this.server = server;
	this.socket = socket;
        // setDaemon must come before start(), since Thread rejects it once the thread is running.
        setDaemon(true);
	start();
    }

    //
    // Process admin requests and messages.
    //
    public void run() {
        String exitError = null;
	try {
	    final FastInputStream in =
		new FastInputStream(socket.getInputStream());
	    final FastOutputStream out =
		new FastOutputStream(socket.getOutputStream());

	    // Authenticate the user before we accept any more requests
	    //
	    Props props = server.getPropertiesFrom(server.makeFile("properties.txt"));

            TimedSocket tso = new TimedSocket(socket, 250);
            tso.go();

            // send password
            out.println(props.getProperty("server.password", ""));
            out.println("register");

	    out.flush();
            tso.progress();
	    String result = in.readLine();
            tso.done();
            
	    // A null reply means the admin closed the connection before answering the password.
	    if (result == null) {
		server.exitFinal("Couldn't contact admin");
            } else if (!result.equals("OK")) {
		server.exitFinal("Admin password mismatch!");
            }
            
	    while ((result = in.readLine()) != null) {
		// Processes "gc <name>" request
		if (result.startsWith("gc ")) {
		    server.reloadChannel(result.substring(3));
                    listIndexes(out);
		}
		// Processes "kill" request
		else if (result.startsWith("kill")) {
		    server.exitFinal("Killed");
		}
		else if (result.startsWith("delete ")) {
                    String name = result.substring(7);
                    Channel channel = server.getChannel(name);
                    if (channel != null) {
                        server.deleteChannel(channel);
                    }
		} else {
		    out.println("Unknown request: " + result);
		}
		out.flush();
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
            exitError = e.toString();
	}
        finally {
            // exitError stays null when the loop ended only because the admin closed the stream.
            server.exitFinal(exitError);
        }
    }
    
    /**
     * Each distinct IndexRef among ongoing requests is printed once as "file:modtime", using the
     * Hashtable to skip repeats.
     */
    void listIndexes(FastOutputStream out) throws IOException {
        Hashtable found = new Hashtable();
        Enumeration en = RequestHandler.ongoingRequests.elements();
        while (en.hasMoreElements()) {
            Handler handler = (Handler)en.nextElement();
            if (found.get(handler.indexRef) == null) {
                IndexRef iref = handler.indexRef;
                out.println("" + iref.file + ":" + iref.modtime);
                found.put(iref, iref);
            }
        }
        // The empty line marks the end of the list for the reader.
        out.println("");
    }
}
