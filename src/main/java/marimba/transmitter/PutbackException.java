/*
 * Unchecked exception that carries an error string, returned by getError.
 */
package marimba.transmitter;

class PutbackException extends RuntimeException {
    String error;

    PutbackException(String error) {
	this.error = error;
    }
    
    public String getError() {
	return error;
    }
}
