package marimba.transmitter;

import java.io.IOException;
import java.io.InputStream;

/**
  Copies a spawned process's output or error stream to standard output
*/
class SubProcessHandler extends Thread
{
    Admin admin;
    Process process;
    int fd;

    SubProcessHandler(Admin admin, Process p, int fd) {
	this.admin = admin;
	this.process = p;
	this.fd = fd;
    }

    /**
     * fd 2 copies the error stream and 1 the output stream; any other value does nothing. Each
     * byte is flushed as soon as it arrives.
     */
    public void run() {
	switch (fd) {
	  case 1:
	  case 2:
	    try {
		int ch;
		InputStream is = (fd == 2 ?
				  process.getErrorStream() :
				  process.getInputStream());
		while ((ch = is.read()) != -1) {
		    System.out.write(ch);
		    System.out.flush();
		}
	    } catch (IOException ex) {
		break;
	    }
	}
    }
}
