/*
 * Output stream whose three write methods all discard their bytes, so nothing is written.
 */
package marimba.tuner;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
    public void write(int b) {
    }
    public void write(byte b[]) {
    }
    public void write(byte b[], int off, int len) {
    }
}
