package marimba.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class PWEncoder {
    // A password must be encoded as a single line: the JDK's basic
    // Base64 encoder adds no line separator.

    void encodeBuffer(InputStream in, OutputStream out) throws IOException {
	OutputStream enc = Base64.getEncoder().wrap(out);
	int c;
	while ((c = in.read()) != -1) {
	    enc.write(c);
	}
	enc.close();
    }

}
