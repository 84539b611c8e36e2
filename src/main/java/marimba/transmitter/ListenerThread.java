/*
 * Runs the admin object's listener loop on a thread named "Admin Listener".
 */
package marimba.transmitter;

class ListenerThread extends Thread {
    Admin admin;

    ListenerThread (Admin admin) {
        super();

        this.admin = admin;

        setName("Admin Listener");
    }

    public void run () {
        admin.listener();
    }
}
