/*
 * Pairs a byte array with an int disposition; both fields are public.
 */
package marimba.protocol;

public class ByteData {
    public byte data[];
    public int disposition;

    public ByteData (byte data[], int disposition)
    {
	this.data = data;
	this.disposition = disposition;
    }
}
