/*
 * Tracks one request made for a Channel: its status, error, progress and timing. It turns these
 * into readable progress and speed text. Status and progress changes are pushed to a single
 * StatusObserver, and waitUntilComplete blocks callers until the status reaches DONE or higher.
 * send hands the request to the channel, and run starts it on a thread through initiateRequest,
 * which subclasses supply. runNetwork performs the exchange through a Protocol looked up by
 * version, falling back once to an older version that the transmitter reports.
 */
package marimba.protocol;

import java.io.IOException;

import marimba.desktop.Desktop;
import marimba.io.FastInputStream;

public class ChannelRequest extends Request implements StatusObserver, Runnable {
    public static boolean debug;
    /**
     * Current state; once it equals CANCELED, setStatus and setError ignore every later change.
     */
    int status;
    int errorCode;
    String errorMsg;
    int length;
    int progress;
    StatusObserver observer;
    /**
     * Kept only so the observer's owner can read it back through getArgument.
     */
    Object arg;
    /**
     * Time of the last status change; it is the base for getTime, getSpeed and getRemainingTime,
     * so rates cover only the current phase.
     */
    long tm;
    /**
     * Time at which getSpeed last saw progress move; the message builders report "stalled" when
     * this is too old.
     */
    long tmChecked;
    /**
     * Progress value seen at the last getSpeed call, kept only for comparison.
     */
    long checked;
    protected int type;

    /**
     * Starts at the current version; runNetwork lowers it at most once, after the transmitter
     * rejects it.
     */
    int protocolVersion = ProtocolConstants.PROTOCOL_VERSION;
    Protocol protocol;

    ChannelRequest(Channel parent, int type) {
	super(parent, parent.getIndex());
      	this.type = type;
    }

    /**
     * Subclasses must override this, because run calls it on the request's thread.
     */
    protected void initiateRequest() {
        throw new RuntimeException("initiateRequest: unimplemented");
    }

    protected void prepareRequest() {}


    protected boolean processResults(FastInputStream in) throws Exception {
        return true;
    }

    public void debug(String msg) {
	System.out.println(msg);
    }

    /**
     * Base requests count as local; a subclass returning false here is reported as a network
     * request.
     */
    boolean isLocalRequest() {
        return true;
    }

    public boolean isNetworkRequest() {
        return !isLocalRequest();
    }

    public Index getIndex() {
        return channel.getIndex();
    }

    /**
     * Each of these helpers forwards to ChannelManager.gc and does nothing when it is null.
     */
    protected void startGC() {
	if(ChannelManager.gc != null)
	    ChannelManager.gc.start();
    }

    protected void stopGC() {
	if(ChannelManager.gc != null)
	    ChannelManager.gc.abort();
    }

    protected void restartGC() {
	if(ChannelManager.gc != null)
	    ChannelManager.gc.restart();
    }

    protected void disableGC() {
	if(ChannelManager.gc != null)
	    ChannelManager.gc.disable();
    }

    protected void enableGC() {
	if(ChannelManager.gc != null)
	    ChannelManager.gc.enable();
    }

    public void cancel() {
        channel.cancel(this);
    }

    public void setObserver(StatusObserver o, Object arg) {
        observer = o;
        this.arg = arg;
    }

    public Object getArgument() {
        return arg;
    }

    /**
     * Lets one request observe another and mirror that request's status and progress into itself,
     * which in turn notifies its own observer.
     */
    public void notifyStatusChange(ChannelRequest req) {
	setStatus(req.getStatus());
    }

    public void notifyProgressChange(ChannelRequest req) {
	setProgress(req.getProgress());
    }

    public int getStatus() {
	return status;
    }

    /**
     * The observer is read under the lock but called after the lock is released, so the callback
     * runs without this request's monitor held.
     */
    public void setStatus(int newStatus) {
	StatusObserver o = null;
	synchronized(this){
	    if(status!=ProtocolConstants.CANCELED){
                if (debug) {
		    System.out.println(this+" gets status "+" => "+newStatus);
	        }
	        status = newStatus;
	        tm = System.currentTimeMillis();
	        // Every new status starts with no progress, so initializeProgress has to be called
	        // after setStatus for the new phase, not before.
	        progress = length = 0;
	        // Wakes threads blocked in waitUntilComplete so they recheck the status.
	        notifyAll();
	    o = observer;
	    }
	}
        if (o!=null) {
	    o.notifyStatusChange(this);
	}
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    /**
     * Records the code and message and moves to ERROR, which notifies waiters and the observer;
     * calling setStatus while holding the monitor works because Java monitors are reentrant.
     */
    public synchronized void setError(int errCode, String msg) {
	if (status!=ProtocolConstants.CANCELED) {
            if (debug) {
 		System.out.println(this+" gets error: "+errCode+": "+msg);
            }
            errorCode = errCode;
            errorMsg = msg;
            setStatus(ProtocolConstants.ERROR);
	}
    }

    /**
     * Treats any status numerically at or above DONE as finished; an interrupt ends the wait early
     * and silently, so callers should check getStatus afterwards.
     */
    public synchronized void waitUntilComplete() {
        try { 
	    while (status < ProtocolConstants.DONE) {
		wait();
            } 
	} catch (InterruptedException e) {}
    }

    /**
     * Sets the total that progress counts toward; getProgressMessage reads it as files while
     * PROCESSING and as bytes while SENDING or RECEIVING.
     */
    public void initializeProgress(int length) {
	this.length = length;
	progress = 0;
        if (debug) {
	    System.out.println("Progress initialized to: "+this.length);
        }
    }

    public int getLength() {
       return length;
    }

    public int getProgress() {
       return progress;
    }

    public void addProgress(int units) {
        setProgress(progress + units);
    }

    /**
     * Not synchronized; the observer is told about every update on the calling thread.
     */
    public void setProgress(int p) {
	progress = p;
        if (debug) {
	    int pc = (int) (100.0F * progress / length);
	    System.out.println("Progress ("+channel.getRoot()+"): "+
			   progress+" ("+pc+"%)");
        }
	if (observer != null) {
        observer.notifyProgressChange(this);
	}
    }

    public long getTime(long now) {
	return now - tm;
    }

    /**
     * Returns units per second averaged since the last status change: 50000 after 2000 ms gives
     * 1000*50000/2000 = 25000, and zero or negative elapsed time gives 0. As a side effect it
     * records when progress last moved.
     */
    public long getSpeed(long now) {
	// remember when progress last changed
	if (checked != progress) {
	    tmChecked = now;
	    checked = progress;
	}
	long diff = now - tm;
	return diff > 0 ? ((long) 1000 * progress)/diff : 0;
    }

    public long getRemainingTime(long now) {
	long diff = now - tm;
	// Scales the elapsed time by the remaining share: length 1000, progress 250 and 3000 ms
	// elapsed give 750*3000/250 = 9000 ms; -1 means no estimate yet.
	return diff > 0 && progress > 0 ? ((length - progress) * diff)/progress : -1;
    }

    public int getPercent() {
	// A finished or overrun transfer reports 100, or 0 when no length is known; otherwise progress
	// 3 of 8 gives 300/8 = 37.
	return (progress >= length) ? 
               (length > 0 ? 100 : 0) : 
	       (int) (100L * progress / length);
    }

    public String getProgressMessage() {
	StringBuffer buf;
	long now, speed;
	switch (status) {
            case ProtocolConstants.ERROR: {
	        // Each listed error code maps to a fixed text, mostly followed by errorMsg; unlisted
	        // codes fall back to "error" plus the number.
	        switch (errorCode) {
                    case ProtocolConstants.ERROR_UNKNOWN_HOST: {
		        return "unknown host: "+errorMsg;
		    }
	            case ProtocolConstants.ERROR_CONNECT_FAILED: { 
		        return "connection failed: "+errorMsg;
	            }
	            case ProtocolConstants.ERROR_PROTOCOL: { 
		        return "protocol error: "+errorMsg;
	            }
	            case ProtocolConstants.ERROR_NETWORK: { 
		        return "network error: "+errorMsg;
	            }
	            case ProtocolConstants.ERROR_FILE_IO: { 
		        return "file I/O error: "+errorMsg;
	            }
	            case ProtocolConstants.ERROR_CACHE: { 
		        return "corrupt cache: "+errorMsg;
	            }
 	            case ProtocolConstants.ERROR_NO_SUCH_CHANNEL: { 
		        return "no such channel: "+errorMsg;
	            }
	            case ProtocolConstants.ERROR_DISK_FULL: {
		        return "disk full";
	            }
	                case ProtocolConstants.ERROR_INTERNAL: {
		            return "internal error: "+errorMsg;
		    }
	                case ProtocolConstants.ERROR_TRANSMITTER_ERROR: {
		            return "transmitter error: "+errorMsg;
		    }
	                case ProtocolConstants.ERROR_TRANSMITTER_BUSY: {
		            return "transmitter busy";
		    }
	                case 111: {
		            return "transmitter expired";
		    }
	                case 113: {
		            return "transmitter user limit exceeded";
		    }
                            case ProtocolConstants.ERROR_AUTHENTICATION: {
                                return "authentication required: "+errorMsg;
                    }
                default: {
                     return "error "+errorCode;
	        }
	        }
            }
	    case ProtocolConstants.WAITING: {
		return "waiting for reply";
            }
            case ProtocolConstants.QUEUED: {
		return "queued";
            }
            case ProtocolConstants.CONNECTING: {
                return "connecting";
            }
	    case ProtocolConstants.PROCESSING: {
                if (length > 0) {
		    return "processed "+progress+" of "+length+" files";
                } else {
		    return "processing";
		}
	    }
            case ProtocolConstants.SENDING:
            case ProtocolConstants.RECEIVING: {
		// A length of 0 means unknown; a negative length still takes this branch but shows 0
		// percent.
		if (length != 0) {
		    buf = new StringBuffer();
		    // Show 'length' information only if reasonable.
		    buf.append(((length > 0) ? 
		                100L*progress/length : 0));
		    buf.append("% of ");
		    // The unit is picked by size: above 2048000, whole Mb; above 1024000, one decimal
		    // (1536000/102400 = 15, shown 1.5Mb); above 2048, whole Kb; above 1024, one decimal Kb
		    // (1536*10/1024 = 15, shown 1.5Kb); otherwise bytes.
		    if (length > 2000*1024) {
			buf.append(length/1024000);
		        buf.append("Mb");
		    } else if (length > 1000*1024) {
			buf.append(length/(1024*100)/10.0);
		        buf.append("Mb");
		    } else if (length > 2048) {
			buf.append(length/1024);
		        buf.append("Kb");
		    } else if (length > 1024) {
			buf.append(length*10/1024/10.0);
		        buf.append("Kb");
		    } else {
			buf.append(length);
		        buf.append(" bytes");
		    }
	            now = System.currentTimeMillis();
                    speed = getSpeed(System.currentTimeMillis());
		    buf.append(' ');
		    buf.append('(');
		    // Speed is shown only if progress moved within the last 2000 ms; otherwise the
		    // transfer reads as stalled.
		    if (speed > 0 && now - tmChecked <= 2000) {
			if (speed > 2000*1024) {
			    buf.append(speed/1024000);
			    buf.append(" Mb/sec");
			} else if (speed > 1000*1024) {
			    buf.append(speed/(1024*100)/10.0);
			    buf.append(" Mb/sec");
			} else if (speed > 2048) {
			    buf.append(speed/1024);
			    buf.append(" Kb/sec");
			} else if (speed > 1024) {
			    buf.append(speed*10/1024/10.0);
			    buf.append(" Kb/sec");
			} else {
			    buf.append(speed);
			    buf.append(" bytes/sec");
			}
		    } else {
			buf.append("stalled");
		    }
		    buf.append(')');
		    return buf.toString();
		} else {
		    // No length known: only report the direction.
		    return status == ProtocolConstants.SENDING ? "sending" : "receiving";
		}
	    }
	    default: {
                return "";
            }
	}
    }

    /**
     * Gives speed-only text for an active receive, with the same unit steps as getProgressMessage
     * but a 5000 ms stall window; it is empty for any other status or before the first progress.
     */
    public String getTransferMessage() {
	StringBuffer buf;
	long now, speed;
	String msg;

	if(status == ProtocolConstants.RECEIVING && progress > 0) {
	    buf = new StringBuffer();
	    now = System.currentTimeMillis();
	    speed = getSpeed(System.currentTimeMillis());
	    if(speed != 0 && now - tmChecked <= 5000) {
		if(speed > 2000*1024) {
		    buf.append(speed/1024000);
		    buf.append(" Mb/sec");
		} else if(speed > 1000*1024) {
		    buf.append(speed/(1024*100)/10.0);
		    buf.append(" Mb/sec");
		} else if(speed > 2048) {
		    buf.append(speed/1024);
		    buf.append(" Kb/sec");
		} else if(speed > 1024) {
		    buf.append(speed*10/1024/10.0);
		    buf.append(" Kb/sec");
		} else {
		    buf.append(speed);
		    buf.append(" bytes/sec");
		    }
	    } else {
		buf.append("stalled");
	    }
	    msg = buf.toString();
	} else {
	    msg = "";
	}
	return msg;
    }

    public int getType(){
	return type;
    }

    public String getExtent(){
	return "";
    }

    public Channel getChannel() {
	return channel;
    }

    public String toString() {
	return getClass().getName()+
	       "["+channel.getRoot()+": "+getProgressMessage()+"]";
    }

    public void send() {
	channel.addRequest(this);
    }

    public void run() {
	// Priority 3 is below Thread.NORM_PRIORITY, so request work yields to normal-priority threads.
	Thread.currentThread().setPriority(3);
	initiateRequest();
    }

    /**
     * Releases the protocol left in the field and clears it, so a second close does nothing.
     */
    public void close() {
        if (protocol != null) {
	    protocol.cleanup();
	    protocol = null;
	}
    }

    /* This method handles network communication. It'll try to do so with 
     * protocol version 11. If that fails it retries with the version the
     * transmitter reports, as long as that version is older. */
    public void runNetwork() {
        Thread.currentThread().setPriority(3);
	ChannelManager manager = channel.getManager();
	Protocol lastProtocol = null;
	// Runs at most twice: only a ProtocolException on the first pass, with the field still at the
	// starting version, leads to another pass with an older version.
	while (true) {
	    try {
		protocol = Protocol.lookup(protocolVersion);
	    } catch (ProtocolException e) {
		setError(ProtocolConstants.ERROR_PROTOCOL, 
			 e.getVersion()+" not supported");
		return;
	    }

	    try {
		// Network access is requested on every pass; the finally block releases it on every exit
		// from this try, including the retry path.
		if(!Desktop.getDesktop().EnableNetwork(null)){
		    setError(ProtocolConstants.ERROR_CONNECT_FAILED, "");
		    return;
		}

		// Marks the protocol that reached the network, so the finally block cleans up only that
		// one.
		lastProtocol = protocol;

	        // A false return ends the request here without reading a reply.
	        if (!protocol.sendRequest(manager, this)) {
		    return;
		}

		protocol.handleReply(manager, this);

		return;
	    } catch (ProtocolException e) {
	        // Adopts the transmitter's version; -1 is reported as a bad magic number, the same
	        // version drops to 10, and anything not older than the current version ends in an
	        // error. A report of 9 leaves protocolVersion at 9, and the next pass looks that
	        // protocol up.
	        if (protocolVersion == ProtocolConstants.PROTOCOL_VERSION) {
	            protocolVersion = e.getVersion();
		    if (protocolVersion == -1) {
			setError(ProtocolConstants.ERROR_PROTOCOL, "Bad magic number");
			return;
		    }
		    if (protocolVersion == ProtocolConstants.PROTOCOL_VERSION) {
			protocolVersion = 10;
		    }
		    if (protocolVersion >= ProtocolConstants.PROTOCOL_VERSION) {
		        setError(ProtocolConstants.ERROR_PROTOCOL, "Transmitter doesn't "+
		             "support "+e.getVersion());
		        return;
		    }
	        } else {
	            // A failure after falling back ends the request.
	            setError(ProtocolConstants.ERROR_PROTOCOL, "Transmitter doesn't "+
		         "support "+e.getVersion());
		    return;
	        }
	    } catch (AuthenticationException e) {
                setError(ProtocolConstants.ERROR_AUTHENTICATION, e.getMessage());
		return;
	    } catch (IOException e) {
		setError(ProtocolConstants.ERROR_INTERNAL, e.toString());
                return;
	    } catch (ThreadDeath e) {
	        // ThreadDeath is rethrown so a stopped thread still dies instead of being reported as
	        // an error by the Throwable case.
	        throw e;
            } catch (Throwable t) {
		setError(ProtocolConstants.ERROR_INTERNAL, t.toString());
		t.printStackTrace();
		return;
	    } finally {
		Desktop.getDesktop().DisableNetwork();
		if (protocol != null) {
		    // Cleans up only when the current protocol is the one this pass used; a pass that
		    // failed before reaching the network leaves it for close.
		    if (protocol == lastProtocol){
		        protocol.cleanup();
		    }
		}
	    }
	}
    }
}
