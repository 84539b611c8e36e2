package marimba.transmitter;

/**
 * Calls launchAdminMain in a separate thread.
 */
class LaunchAdminThread extends Thread {
    TransmitterAdminFrame frame;

    LaunchAdminThread (TransmitterAdminFrame frame) {
        this.frame = frame;
    }

    /**
     * launchAdminMain runs on this thread, not the caller's; the thread ends when it returns.
     */
    public void run () {
        frame.launchAdminMain();
    }
}
