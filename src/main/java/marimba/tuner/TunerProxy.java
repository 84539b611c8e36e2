/*
 * Accepts client connections on one port in its own thread and passes each socket to a pooled
 * TunerProxyRequestHandler thread. getHandler takes an idle handler from the shared vector. While
 * fewer than MAX_HANDLERS exist it creates a new one; otherwise it waits until a handler returns
 * itself through addHandler. An idle handler that times out retires through destroyHandler, which
 * frees a slot. The constructor binds the socket and starts the accept loop at once.
 */
package marimba.tuner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

class TunerProxy extends Thread {

    final static int MAX_HANDLERS = 8;

    TunerProxy(int port) throws IOException {
        super("TunerProxy-"+port);
        this.port = port;
        server = new ServerSocket(port);
        start();
    }

    int port;
    ServerSocket server;
    Vector handlers = new Vector();
    /**
     * Live handler threads, busy or idle, raised only when getHandler creates one and lowered only
     * when destroyHandler removes an idle one, so it never exceeds MAX_HANDLERS.
     */
    int nhandlers;

    synchronized void addHandler(TunerProxyRequestHandler handler) {
        handlers.addElement(handler);
        notifyAll();
    }

    /**
     * Returns false when the handler is not in the idle vector, which means getHandler has already
     * handed it out, so the caller must keep running.
     */
    synchronized boolean destroyHandler(TunerProxyRequestHandler handler) {
        int idx = handlers.indexOf(handler);
        if (idx >= 0) {
            handlers.removeElementAt(idx);
            nhandlers -= 1;
            return true;
        }
        return false;
    }

    /**
     * A newly created handler is returned directly without entering the vector; it joins the
     * vector only after serving its first request. Returns null if interrupted while waiting.
     */
    synchronized TunerProxyRequestHandler getHandler() {

        while (handlers.size() == 0) {

            if (nhandlers < MAX_HANDLERS) {

                nhandlers += 1;

                return new TunerProxyRequestHandler(this);

            } else {

                try {
                    wait();
                } catch (InterruptedException ex) {
                    return null;
                }
            }
        }

        TunerProxyRequestHandler handler;

        handler = (TunerProxyRequestHandler)handlers.elementAt(0);
        handlers.removeElementAt(0);

        return  handler;
    }

    static int nconnections; 

    public void run() {

        System.out.println("Proxy started: "+port);

        for (;;) {
            try {
               if (nconnections == 0) {
                   // block for the first connection
                   Socket socket = server.accept();
                   getHandler().handleRequest(socket);
                   nconnections += 1;
               } else {
                   // accept first: a failed accept must not hold a handler
                   Socket socket = server.accept();
                   getHandler().handleRequest(socket);
                   nconnections += 1;
               }
            } catch (IOException err) {
                err.printStackTrace();
            } catch (ThreadDeath t) {
                throw t;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
