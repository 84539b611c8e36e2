package marimba.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;

import java.util.Base64;

/**
 * A class to encode / decode a password
 */
public  class Password {


        /**
         * Encode a password
         *
         * @param   pw      The password to encode
         */

    public static String encode(String pw) {
        // Set up the objects.
        StringBufferInputStream i = new StringBufferInputStream(pw);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PWEncoder e = new PWEncoder();

        // Do the encoding.
        try {
            e.encodeBuffer(i,o);
        }
        catch ( java.io.IOException exception ) {
            System.out.println("IOException in BASE64EncodeBuffer");
        }
        return o.toString();
    }

        /**
         * Decode a password
         *
         * @param   str     The encoded string
         */
    public static String decode(String str) {
        Base64.Decoder d = Base64.getMimeDecoder();
        if ( (str != null) && (str.length() != 0) ) {
            byte b[] = null;
            try {
                b = d.decode(str);
            }
            catch (IllegalArgumentException exception) {
                System.out.println("IllegalArgumentException in BASE64DecodeBuffer");
            }
            if (b != null)
                return new String(b, 0);
            else
                return new String("");
        }
        else
            return new String("");
    }

    public static void main(String[] args) {
        if ( args.length > 0 )
            System.out.println(encode(args[0]));
    }

}
