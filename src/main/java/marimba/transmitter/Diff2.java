package marimba.transmitter;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.protocol.DiffConstants;

/**
 * Diff2 computes the "difference" between two files by (1) computing
 * their longest common header and (2) their longest common trailer.
 * The incremental difference is thus everything from the end of the
 * header to the beginning of the trailer.
 * <p>
 * This is a linear-time algorithm. In addition, Diff2 needs no data
 * structures beyond two fixed-size buffers.
 *
 */
public
class Diff2
    implements DiffConstants
{
    /**
     * The diff is skipped when either input is shorter than this. A middle gap shorter than this
     * also affects the branch taken below.
     */
    static final int MIN_SIZE = 64;
    static final int BUF_LEN = 4096;

    /** A penalty for diff vs. non-incremental */
    static final int DIFF_PENALTY = 128;

    /**
     * Writes one opcode chosen by the width of loc and length, then loc and length in 1, 2 or 4
     * bytes each, and returns the bytes written. For example, loc 300 with length 10 writes 249, a
     * short and a byte, which is 4 bytes. A zero length writes nothing.
     */
    static
    int copy(FastOutputStream out, int loc, int length) {
	if (length == 0) return 0;

	if (loc < 256) {
	    if (length < 256) {
		out.write(DIFF_COPY_BYTE_BYTE);
		out.write(loc);
		out.write(length);
		return 3;
	    } else if (length < 65536) {
		out.write(DIFF_COPY_BYTE_SHORT);
		out.write(loc);
		out.writeShort(length);
		return 4;
	    } else {
		out.write(DIFF_COPY_BYTE_INT);
		out.write(loc);
		out.writeInt(length);
		return 6;
	    }
	} else if (loc < 65536) {
	    if (length < 256) {
		out.write(DIFF_COPY_SHORT_BYTE);
		out.writeShort(loc);
		out.write(length);
		return 4;
	    } else if (length < 65536) {
		out.write(DIFF_COPY_SHORT_SHORT);
		out.writeShort(loc);
		out.writeShort(length);
		return 5;
	    } else {
		out.write(DIFF_COPY_SHORT_INT);
		out.writeShort(loc);
		out.writeInt(length);
		return 7;
	    }
	} else {
	    if (length < 256) {
		out.write(DIFF_COPY_INT_BYTE);
		out.writeInt(loc);
		out.write(length);
		return 6;
	    } else if (length < 65536) {
		out.write(DIFF_COPY_INT_SHORT);
		out.writeInt(loc);
		out.writeShort(length);
		return 7;
	    } else {
		out.write(DIFF_COPY_INT_INT);
		out.writeInt(loc);
		out.writeInt(length);
		return 9;
	    }
	}
    }

    /**
     * Lengths up to 241 are a single byte, which stays below the opcodes 242–255 used here. Larger
     * lengths take 243 plus a short, or 242 plus an int. The length bytes are then copied from in
     * at loc. For example, 100 bytes costs 101 and 1000 bytes costs 1003.
     */
    static
    int insert(FastOutputStream out, FastInputStream in,
		int loc, int length, byte buf[])
        throws IOException
    {
	if (length == 0) return 0;

	int count = length;
	if (length <= 241) {
	    out.write(length);
	    count += 1;
	} else if (length < 65536) {
	    out.write(DIFF_DATA_SHORT);
	    out.writeShort(length);
	    count += 3;
	} else {
	    out.write(DIFF_DATA_INT);
	    out.writeInt(length);
	    count += 5;
	}

	int len;
	in.seek(loc);
	while (length > 0) {
	    len = Math.min(buf.length, length);
	    in.readFully(buf, 0, len);
	    out.write(buf, 0, len);
	    length -= len;
	}
	return count;
    }


    /**
     * Compute the difference between two streams.
     * @param oldin the old stream.
     * @param newin the new stream.
     * @param out the resulting instruction stream.
     * @return true if the incremental diff plus a penalty is smaller
     *	than the new stream; false otherwise.
     */
    public static
    boolean diff(FastInputStream oldin, FastInputStream newin, FastOutputStream out)
        throws IOException
    {
    try {
        // Sizes come from available(), so both streams must be at their start and report their
        // full length.
        int oldlen = oldin.available();
        int newlen = newin.available();
        int loc = 0;
	
        // ===== don't perform to minimize effort =====
        if (oldlen < MIN_SIZE || newlen < MIN_SIZE) {
            return false;
        }
	
        // ===== use a buffer to compare the files =====
        int len = Math.min(oldlen, newlen);
        int bufLen = Math.min(BUF_LEN, len);
        byte oldbuf[] = new byte[bufLen];
        byte newbuf[] = new byte[bufLen];
        // Head scan: loc stops at the first differing byte, or at the shorter length.
        while (loc < len) {
            int iter = Math.min(bufLen, len - loc);
            oldin.readFully(oldbuf, 0, iter);
            newin.readFully(newbuf, 0, iter);
            int off = 0;
            while (off < iter && oldbuf[off] == newbuf[off]) {
                off++;
            }
            loc += off;
            if (off < iter) {
                break;
            }
        }
        int h1 = loc;
	
        // ===== check for short-circuits =====
        if (loc == oldlen) {
            // => head introduces only new data
            return (DIFF_PENALTY + copy(out, 0, loc) +
                    insert(out, newin, loc, newlen - loc, oldbuf)) < newlen;
        } else if (loc == newlen) {
            // => file is new prefix
            return (DIFF_PENALTY + copy(out, 0, loc)) < newlen;
        }
	
        // ===== compare prefix with suffix =====
        int iter = 0;
        // Tail scan runs backwards in chunks from both ends, stopping before the tail would
        // overlap the head.
        while (loc + iter < len) {
            // -----
            int remainder = Math.min(bufLen, len - (loc + iter));
            oldin.seek(oldlen - iter - remainder);
            oldin.readFully(oldbuf, 0, remainder);
            newin.seek(newlen - iter - remainder);
            newin.readFully(newbuf, 0, remainder);
            // -----
            int off = remainder;
            // off ends at the last mismatch, or at -1 when the whole chunk matched, so remainder -
            // (off + 1) bytes matched.
            while (off-- > 0 && oldbuf[off] == newbuf[off]) {}
            iter += (remainder - (off + 1));
            // -----
            if (off >= 0) {
                break;
            }
        }
        // h2 is head plus matched tail. For example, with oldlen 9500, newlen 10000, head 4000 and
        // tail 5000, the cost is 128 + 4 + 1003 + 5 = 1140, which is under 10000, so the result is
        // true.
        int h2 = loc + iter;
	
        // ===== consider the ends with the middle of out =====
        if (h2 == newlen) {
            // => new file is old head plus old tail
            return (DIFF_PENALTY + copy(out, 0, h1) +
                    copy(out, oldlen - iter, iter)) < newlen;
        } else if (h2 == oldlen ||
                   (newlen - h2) < MIN_SIZE ||
                   (oldlen - h2) < MIN_SIZE ||
                   (oldlen * 4) < newlen) {
            int length = newlen - h2;
            return (DIFF_PENALTY + copy(out, 0, h1) +
                    insert(out, newin, h1, length, oldbuf) +
                    copy(out, oldlen - iter, iter)) < newlen;
        } else {
            int length = newlen - h2;
            // => insert some and then all
            return (DIFF_PENALTY + copy(out, 0, h1) +
                    insert(out, newin, h1, length, oldbuf) +
                    copy(out, oldlen - iter, iter)) < newlen;
        }
    } finally {
            // ===== write end of stream =====
            out.write(DIFF_EOF);
    }
    }

    /**
     * The main-routine is used for vestigial testing.
     */
    public
    static void main(String args[])
        throws IOException
    {
	// Arguments are the old file, the new file and the output path.
	FastInputStream oldin = new FastInputStream(new RandomAccessFile(args[0], "r"));
	FastInputStream newin = new FastInputStream(new RandomAccessFile(args[1], "r"));
	FastOutputStream out = new FastOutputStream(args[2]);

	boolean result = diff(oldin, newin, out);
	System.out.println("RESULT="+result);

	oldin.close();
	newin.close();
	out.close();
    }
}
