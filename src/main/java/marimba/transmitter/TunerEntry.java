/*
 * Pairs a Long id with a time; toString prints the id in base 36.
 */
package marimba.transmitter;

class TunerEntry {
    Long id;
    long time;

    TunerEntry(Long id, long time) {
	this.id = id;
	this.time = time;
    }

    public String toString() {
	return getClass().getName()+"[" +
	    Long.toString(id.longValue(), 36) + ", " + time + "]";
    }
}
