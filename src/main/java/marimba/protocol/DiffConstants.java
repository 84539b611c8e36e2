/*
 * Opcode byte values read by DiffReader.apply: 255 ends the stream, COPY codes copy a base-file
 * range whose offset and count are each read as unsigned byte, unsigned short or int in the named
 * order, and DATA codes introduce literal bytes.
 */
package marimba.protocol;

public interface DiffConstants {
    public static final int DIFF_EOF             = 255;
    public static final int DIFF_COPY_BYTE_BYTE  = 254;
    public static final int DIFF_COPY_BYTE_SHORT = 253;
    public static final int DIFF_COPY_BYTE_INT   = 252;
    public static final int DIFF_COPY_SHORT_BYTE = 249;
    public static final int DIFF_COPY_SHORT_SHORT= 248;
    public static final int DIFF_COPY_SHORT_INT  = 247;
    public static final int DIFF_COPY_INT_BYTE   = 246;
    public static final int DIFF_COPY_INT_SHORT  = 245;
    public static final int DIFF_COPY_INT_INT    = 244; 
    public static final int DIFF_DATA_SHORT      = 243;
    public static final int DIFF_DATA_INT        = 242;
    public static final int DIFF_DATA_BYTE       = 241;
}
