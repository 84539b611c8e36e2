package marimba.transmitter;

// The ReaperThread just calls the connectionReaper method of the
// server it is given.
class ReaperThread extends Thread {
    Server s;
    
    ReaperThread(Server s) {
	this.s = s;
    }
    
    /**
     * Returns only when connectionReaper returns, which ends this thread.
     */
    public void run() {
	s.connectionReaper();
    }
}
