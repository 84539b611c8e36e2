package marimba.protocol;

import java.io.OutputStream;

import sun.misc.BASE64Encoder;

public class PWEncoder extends BASE64Encoder {
    // By default the encoder adds a line separator at the end of
    // each encoded line. A password must be encoded as a single
    // line, so this override suppresses the suffix.

    void encodeLineSuffix (OutputStream aStream) {
        return;
    }

}
