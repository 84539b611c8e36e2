/*
 * Serves HTTP proxy requests on a pooled thread: run waits for a socket given by handleRequest,
 * reads the request line and headers, rebuilds the request, and passes it to get. get either runs
 * a channel command for a known tuner server, or fetches a channel page through a tuner:
 * URLConnection, or forwards the rebuilt request to the configured upstream proxy or the origin
 * host and copies the raw response back. Replies made here go out through replySuccess and
 * replyError, with message text passed through escape. After each request the handler returns
 * itself to the TunerProxy idle pool, and if no work arrives within MAX_TIME_OUT it retires.
 */
package marimba.tuner;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import marimba.net.AddressCache;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.ChannelManager;

/**
 * Tuner implementation of HTTP server that has a few special URL's
 * to allow remote administration of the Tuner.
 *
 * Current URL paths are:
 *                  
 *      /<channel>              displays channel home page
 *      /<channel>?start        starts a channel
 *      /<channel>?stop         stops a channel
 *      /<channel>?subscribe    subscribes a channel
 *      /<channel>?unsubscribe  unsubscribes a channel
 *      /<channel>?update       updates a channel
 *
 */
class TunerProxyRequestHandler extends Thread {
    final static int BUF_SIZE = 1024;
    /**
     * Milliseconds an idle handler waits for a socket before trying to retire.
     */
    final static int MAX_TIME_OUT = 4000;

    TunerProxy proxy;
    Socket clientSocket;
    /**
     * Copy buffer reused across requests by get when relaying response bytes.
     */
    byte buf[] = new byte[BUF_SIZE];

    /**
     * Starts the thread at once; run then blocks in wait until handleRequest supplies a socket.
     */
    TunerProxyRequestHandler(TunerProxy proxy) {
        super(proxy.getThreadGroup(), "TunerProxyRequestHandler");
        setPriority(Thread.NORM_PRIORITY+1);
        this.proxy = proxy;
        start();
    }

    /**
     * Downloads a file
     * @param out The output stream to dump to
     * @param urlstring The requested URL
     * @param request The full request to forward to the server
     * @param handleSpecial Whether the special tuner URLs are handled
     * @return true if the url location was downloaded
     */
    public boolean get(FastOutputStream out, String urlstring, ByteArrayOutputStream request, boolean handleSpecial) {
        // Stays false unless the whole response was copied; command and redirect replies return
        // true directly instead.
        boolean success = false;
        boolean viaConnection = false;

        try {

            URL url = new URL(urlstring);

            String host = url.getHost();

            AddressCache.fixup(host);

            int port = url.getPort();
            
            // A URL without an explicit port gives -1, which is mapped to the HTTP default.
            if (port<0) {
                port = 80; // only looking at urls with HTTP protocol
            }

            // Is this a known server?
            ServerEntry server = null;
            // Special tuner URLs are checked only when the caller asks, which run does for GET
            // requests.
            if (handleSpecial) {
                server = ServerEntry.findServer(host+":"+port);
            }

            // For "/news/page?start" the leading slash is dropped, param becomes "start", then the
            // part after the next slash is split off, leaving path "news". Without a query, param
            // stays "index.html".
            if (server != null) {
                // yip, may have to handle special page
                String path = url.getFile().substring(1); // drop start slash
                String param = "index.html";
                String linkcgi = null;
                int idx;

                idx = path.indexOf('?');

                if (idx >= 0) {
                    param = path.substring(idx+1);
                    path = path.substring(0,idx);
                }

                idx = path.indexOf('/');

                if (idx >= 0) {
                    linkcgi = path.substring(idx+1);
                    path = path.substring(0,idx);
                }

                // A bare "/" yields an empty path, which is looked up as channel "index".
                if (path.length() == 0) {
                    path = "index";
                }

                ChannelEntry channel = server.findChannel(path);

                // found channel and special command
                if (channel != null) {
                    // Each command acts on the channel and answers with a 200 page, without
                    // contacting any server.
                    if ("start".equals(param)) {

                        channel.startChannel();
                        replySuccess(out, "Started "+path);
                        return true;

                    } else if ("stop".equals(param)) {
                        
                        channel.stopChannel();
                        replySuccess(out, "Stopped: "+path);
                        return true;

                    } else if ("subscribe".equals(param)) {

                        channel.subscribeChannel();
                        replySuccess(out, "Subscribed: "+path);                            
                        return true;

                    } else if ("unsubscribe".equals(param)) {

                        channel.unsubscribeChannel();
                        replySuccess(out, "Unsubscribed: "+path);                            
                        return true;

                    } else if ("update".equals(param)) {

                        channel.updateChannel();
                        replySuccess(out, "Updated: "+path);
                        return true;

                    } else if (channel.html) {
                        String link = url.getFile();
                        if (link.startsWith("/")) {
                            link = link.substring(1);
                        }
                        // fetch the channel page through the tuner: protocol
                        url = new URL("tuner://"+host+":"+port+"/"+link);
                        viaConnection = true;
                    }
                }

            }            

            // Local to get, it shadows the field holding the client connection, so the finally
            // block closes only the upstream socket.
            Socket clientSocket = null;
            InputStream serverIS = null;

            try {
                if (viaConnection) {
                    // use normal URL/URLConnection
                    URLConnection conn = url.openConnection();
                    serverIS = conn.getInputStream();
                    String ct = conn.getContentType();
                    int cl = conn.getContentLength();

                    // Did we get a redirect message without handling?
                    if (!url.equals(conn.getURL())) {
                        String location = conn.getURL().toExternalForm();
                        if (location.startsWith("tuner:")) {
                            location = "http:" + location.substring(6);
                        }

                        out.print("HTTP/1.0 301 Document moved\r\n");
                        out.print("Location: ");
                        out.print(location);
                        out.print("\r\n\r\n");
                        return true;  // no need to read any more data
                    }

                    // Headers are built here because a URLConnection stream carries only the body.
                    // The forwarding path below relays the server's own headers through the copy
                    // loop.
                    out.print("HTTP/1.0 200 Document follows\r\n");
                    out.print("Content-type: ");
                    out.print(ct);
                    out.print("\r\n");
                    if (cl >= 0) {
                        out.print("Content-length: ");
                        out.print(cl);
                        out.print("\r\n");
                    }
                    out.print("Expires: 0\r\n\r\n"); // no cache
                    out.flush();

                } else {

                    String proxyHost = ChannelManager.proxyHost;

                    // With an upstream proxy configured the connection goes there, and run has put
                    // the full URL in the request line. Otherwise it goes straight to host:port.
                    if (proxyHost != null) {
                        AddressCache.fixup(proxyHost);
                        clientSocket = new Socket(proxyHost, ChannelManager.proxyPort);
                    } else {
                        AddressCache.fixup(host);
                        clientSocket = new Socket(host, port);
                    }
                        
                    FastOutputStream vout = new FastOutputStream(clientSocket.getOutputStream());

                    // The rebuilt request, headers plus any body, is sent whole before the reply
                    // is read.
                    request.writeTo(vout);
                    vout.flush();

                    serverIS = new FastInputStream(clientSocket.getInputStream());
                }

                // Copies until read returns zero or end of stream, flushing each chunk so the
                // client sees data as it arrives. A read or write failure returns false without an
                // error page, since part of the reply may already be out.
                for (;;) {
                    int nread;
                    
                    try {
                        if ((nread = serverIS.read(buf,0,buf.length)) <= 0) {
                            break;
                        }

                        out.write(buf,0,nread);
                    } catch (IOException io) {
                        io.printStackTrace();
                        return false;
                    }

                    try {
                        out.flush();
                    } catch (IOException io) {
                        return false;
                    }
                }

                success = true;

            } finally {
                // Runs on every exit, including the early returns for redirects and copy failures.
                if (clientSocket != null) clientSocket.close();
                if (serverIS != null) serverIS.close();
            }

        } catch (FileNotFoundException fnf) {
            replyError(out, "File not found: "+urlstring);
        } catch (MalformedURLException bad) {
            replyError(out, "Bad URL: "+urlstring);
        } catch (UnknownHostException unk) {
            // try www.%s.com
            try {
                URL url = new URL(urlstring);
                String host = url.getHost();

                AddressCache.fixup(host);

                if (host.indexOf('.') < 0) {
                    String protocol = url.getProtocol();
                    String path = url.getFile();

                    success = get(out, protocol+"://www."+host+".com"+path, request, handleSpecial);
                } else {
                    replyError(out, "Unknown host: "+urlstring);
                }
            } catch (MalformedURLException exx) {
                replyError(out, "Unknown host: "+urlstring);
            }
        } catch (IOException io) {
            // Covers I/O failures outside the copy loop, such as a refused upstream connection,
            // with a 500 page.
            replyError(out, "I/O error: "+urlstring);
        } catch (Throwable t) {
            replyError(out, "Exception: "+t);
        }

        return success;
    }

    /**
     * Generates a header for reply.
     */
    public void replyHeader(FastOutputStream out, String message) {
    }

    /**
     * Replies to a bad or failed request.
     */
    public void replyError(FastOutputStream out, String message) {
        // Every error reply uses status 500 whatever the cause, with the message escaped into the
        // page body.
        out.print("HTTP/1.0 500 Error from proxy\r\n");
        out.print("Content-type: text/html \r\n");
        out.print("Expires: 0\r\n\r\n");
        out.println("<title>Marimba Tuner Proxy - Error Reply</title>");
        out.println("<h1><a href=\"http://www.marimba.com/\">Marimba</a> - Error</h1>");
        out.println(escape(message));
    }

    /**
     * Replies to a succeeded request.
     */
    public void replySuccess(FastOutputStream out, String message) {
        out.print("HTTP/1.0 200 Document follows\r\n");
        out.print("Content-type: text/html \r\n");
        out.print("Expires: 0\r\n\r\n");
        out.println("<title>Marimba Tuner Proxy</title>");
        out.print("<h1><a href=\"http://www.marimba.com/\">Marimba</a> - ");
        out.print(escape(message));
        out.println("</h1>");
    }

    /**
     * The text with its markup characters written as entities, so request text shows as text.
     */
    static String escape(String s) {
        // For example "a<b & c" becomes "a&lt;b &amp; c"; all other characters, single quotes
        // included, pass unchanged.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '&': sb.append("&amp;"); break;
              case '"': sb.append("&quot;"); break;
              default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Holds this object's monitor while serving and releases it only inside wait, so handleRequest
     * blocks until the handler is waiting again.
     */
    public synchronized void run() {
        String hstr = null;

        for (;;) {
            if (clientSocket == null) {
                try {
                    wait(MAX_TIME_OUT);
                } catch (InterruptedException ex) {
                    return;
                }
                // After a timeout with no socket, destroyHandler succeeds only if the handler is
                // still idle in the pool. If it fails, getHandler has just taken it and
                // handleRequest follows, so the loop waits again.
                if (clientSocket == null) {
                    // check for idle thread
                    if (proxy.destroyHandler(this)) {
                        return;
                    }
                    continue;
                }
            }

            try {

                // The frame's connection count goes up here and down in the finally block, so it
                // stays balanced even when reading the request throws.
                if (Tuner.tuner.frame != null) {
                    Tuner.tuner.frame.addConnection(+1);
                }

                try {
                    FastInputStream fis = new FastInputStream(clientSocket.getInputStream(), BUF_SIZE);
                    FastOutputStream out = new FastOutputStream(clientSocket.getOutputStream(), BUF_SIZE);
                    hstr = fis.readLine();
                    if (hstr == null) {
                        throw new IOException("empty request");
                    }
                    
                    StringBuffer buffer = new StringBuffer(128);
                    String method = hstr.substring(0,hstr.indexOf(' ') + 1);
                    String allurl  = hstr.substring(hstr.indexOf('/') + 2);
                    // The next slash splits authority from path: allurl "host:8080" and url "/a/b
                    // HTTP/1.0". url keeps the protocol version for the rebuilt request line.
                    int idx = allurl.indexOf('/');
                    String url  = allurl;

                    // With no further slash, the path is "/" and the authority is cut at the first
                    // space, if there is one.
                    if (idx==-1) {
                        url = "/";
                        idx = allurl.indexOf(' ');
                        if (idx==-1) {
                            allurl = allurl;
                        } else {
                            allurl = allurl.substring(0,idx);
                        }
                    } else {
                        url = allurl.substring(idx);
                        allurl = allurl.substring(0, idx);
                    }

                    if (ChannelManager.proxyHost != null) {
                        /* for proxy, always use the full URL */
                        buffer.append(method+"http://"+allurl+url+"\r\n");
                    } else {
                        /* writing to the tuner's "private" socket, so use the "/url" format */
                        buffer.append(method+url+"\r\n");
                    }

                    // Copy the headers and get the content length
                    String line = fis.readLine();
                    // Stays 0 when no Content-Length header is present, so no body is read.
                    int clen = 0;
                    while ((line != null) && (line.length() > 0)) {
                        // do not copy Proxy fields
                        if (!line.startsWith("Proxy-")) {
                            buffer.append(line+"\r\n");
                        }
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // Skips the 16 characters of "content-length: " and parses the rest as
                            // the body size.
                            clen = Integer.parseInt(line.substring(16));
                        }
                        line = fis.readLine();
                    }

                    // Since the client's Proxy- headers were dropped above, the tuner's configured
                    // credentials are the only ones the upstream proxy sees.
                    if ((ChannelManager.proxyHost != null) && (ChannelManager.proxyPassword.length() > 0)) {
                        buffer.append("Proxy-authorization: Basic "+ChannelManager.proxyPassword+"\r\n");
                    }

                    buffer.append("\r\n");
                    
                    // Initial capacity covers the headers plus the expected body.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length() + clen);

                    byte []temp = new byte[Math.max(buffer.length(), 128)];

                    // This String.getBytes form copies the low eight bits of each char, one byte
                    // per character. So buffer.length() is also the byte count written next, and
                    // temp is at least that long.
                    buffer.toString().getBytes(0, buffer.length(), temp, 0);

                    baos.write(temp, 0, buffer.length());

                    int nread = 0;
                    // the body may come in several reads; take the content length, no more
                    while (clen > 0 && (nread = fis.read(temp, 0, Math.min(temp.length, clen))) > 0) {
                        baos.write(temp, 0, nread);
                        clen -= nread;
                    }

                    // fetch the requested URL
                    if (hstr != null) {
                        get(out, hstr.substring(4, hstr.length()-9), baos, method.startsWith("GET"));
                    }

                    try {
                        // Flush failures are ignored because the connection is closed right after.
                        out.flush();
                    } catch (IOException ginouff) {
                        // no biggie
                    }
                } finally {

                    if (Tuner.tuner.frame != null) {
                        Tuner.tuner.frame.addConnection(-1);
                    }

                    clientSocket.close();
                    // Clearing the field sends the loop back to waiting on its next pass.
                    clientSocket = null;
                }

            } catch (IOException err1) {
                err1.printStackTrace();
            }

            // Also reached after an IOException, so a failed request still returns the handler to
            // the idle pool.
            proxy.addHandler(this);
        }
    }

    /**
     * Called by TunerProxy right after getHandler; notify wakes the run loop from its timed wait.
     */
    public synchronized void handleRequest(Socket socket) {
        clientSocket = socket;
        notify();
    }

}
