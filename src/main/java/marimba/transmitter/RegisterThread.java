/*
 * Daemon thread named "Transmitter Register" that calls admin.registerMain once when started.
 */
package marimba.transmitter;

class RegisterThread extends Thread {
    Admin admin;

    RegisterThread(Admin admin) {
	setDaemon(true);
	this.admin = admin;
	setName("Transmitter Register");
    }

    public void run() {
	admin.registerMain();
    }

}
