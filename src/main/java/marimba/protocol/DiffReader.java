package marimba.protocol;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
  The DiffReader object is used to apply a diff to an image.
  */
public class DiffReader implements DiffConstants {
    /**
     * Copies count bytes from offset pos in the base. EOF or an I/O error returns false instead of
     * throwing, so apply keeps parsing.
     */
    static boolean copy(byte buffer[],
			FastInputStream in,
			int pos,
			int count,
			FastOutputStream out) {
	try {
	    in.seek(pos);
	    while(count > 0) {
		int n = in.read(buffer, 0, Math.min(buffer.length, count));
		if(n < 0)
		    return false;
		out.write(buffer, 0, n);
		count -= n;
	    }
	} catch(IOException ex) {
	    return false;
	}
	return true;
    }

    /**
     * Literal bytes come straight from the diff stream. A short read throws, because the stream
     * position would be lost.
     */
    static boolean read(byte buffer[],
			FastInputStream in,
			int count,
			FastOutputStream out) throws IOException {
	while(count > 0) {
	    int n = in.read(buffer, 0, Math.min(buffer.length, count));
	    if(n < 0) {
		throw new IOException("premature EOF in input");
	    }
	    out.write(buffer, 0, n);
	    count -= n;
	}
	return true;
    }

    /**
      Apply the diff 'diff' to file image 'base', sending
      the results to 'out'.

      @param base an input stream for accessing the data in the
                  base file we are updating.
      @param diff the raw bytes of the diff file we are applying
                  to the base file.
      @param out an output stream to which the contents of the new file
                 are written.
      @return true if successful, false if not.
      */
    public static boolean apply(FastInputStream base,
				FastInputStream diff,
				FastOutputStream out) throws IOException {
	boolean result = true;
	byte buffer[] = new byte[4096];
	// Java evaluates arguments left to right, so each copy reads its offset before its count,
	// matching the opcode names.
	while(true) {
	    int code = diff.read();
	    switch(code) {
	    case DIFF_EOF: {
		try {
		    out.flush();
		} catch(IOException ex) {
		    result = false;
		}
		return result;
	    }
	    case DIFF_COPY_INT_INT: {
		// Failures are accumulated rather than returned at once, so the rest of the diff is still
		// read and apply returns false at the end.
		result &= copy(buffer,
			       base,
			       diff.readInt(),
			       diff.readInt(),
			       out);
		break;
	    }
	    case DIFF_COPY_INT_SHORT: {
		result &= copy(buffer,
			       base,
			       diff.readInt(),
			       diff.readUnsignedShort(),
			       out);
		break;
	    }
	    case DIFF_COPY_INT_BYTE: {
		result &= copy(buffer,
			       base,
			       diff.readInt(),
			       diff.readUnsignedByte(),
			       out);
		break;
	    }
	    case DIFF_COPY_SHORT_INT: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedShort(),
			       diff.readInt(),
			       out);
		break;
	    }
	    case DIFF_COPY_SHORT_SHORT: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedShort(),
			       diff.readUnsignedShort(),
			       out);
		break;
	    }
	    case DIFF_COPY_SHORT_BYTE: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedShort(),
			       diff.readUnsignedByte(),
			       out);
		break;
	    }
	    case DIFF_COPY_BYTE_INT: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedByte(),
			       diff.readInt(),
			       out);
		break;
	    }
	    case DIFF_COPY_BYTE_SHORT: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedByte(),
			       diff.readUnsignedShort(),
			       out);
		break;
	    }
	    case DIFF_COPY_BYTE_BYTE: {
		result &= copy(buffer,
			       base,
			       diff.readUnsignedByte(),
			       diff.readUnsignedByte(),
			       out);
		break;
	    }
	    case DIFF_DATA_INT: {
		result &= read(buffer,
			       diff,
			       diff.readInt(),
			       out);
		break;
	    }
	    case DIFF_DATA_SHORT: {
		result &= read(buffer,
			       diff,
			       diff.readUnsignedShort(),
			       out);
		break;
	    }
	    // -1 means the diff ended before DIFF_EOF.
	    case -1: {
		throw new IOException("premature eof");
	    }
	    // Any code without its own case, which covers 0 to 240, is a literal run of that many
	    // bytes.
	    default: {
		result &= read(buffer,
			       diff,
			       code,
			       out);
		break;
	    }
	    }
	}
    }
    public static void main(String argv[]) throws IOException {
	if(argv.length != 3) {
	  System.err.println("DiffReader: <oldfile> "+
			     "<difffile> <newfile>");
	  // Exit status 2 on wrong usage.
	  System.exit(2);
	}
	FastInputStream base = new FastInputStream(new RandomAccessFile(argv[0], "r"));
	FastInputStream diff = new FastInputStream(argv[1]);
	FastOutputStream out  = new FastOutputStream(argv[2]);
	if(!apply(base, diff, out)) {
	    System.out.println("DIFF APPLICATION FAILED");
	}
	out.close();
    }
}
