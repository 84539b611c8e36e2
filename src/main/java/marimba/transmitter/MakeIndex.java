/*
 * A command-line tool that builds an index of a directory tree and writes it to a file, including
 * checksums. Its arguments are an optional "-o file", defaulting to "index.mrb", and exactly one
 * directory. For example, "-o out.mrb content" indexes content into out.mrb.
 */
package marimba.transmitter;

import java.io.File;

import marimba.protocol.Index;
import marimba.protocol.IndexBuilder;
import marimba.protocol.IndexIO;
import marimba.protocol.ProtocolConstants;

/**
 * Utility to make an index file.
 */
class MakeIndex implements ProtocolConstants {
    /**
     * Prints the error and the command syntax, then exits with status 1, so no later step runs.
     */
    static void usage (String msg) {
        System.out.println("error: " + msg);
        System.out.println("use: " + System.getProperty("marimba.cmd") + " [-o file] dir");
        System.exit(1);
    }

    public static void main (String[] args) {
        String dir = null;
        String fileName = "index.mrb";

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            if (arg.startsWith("-")) {
                // A trailing "-o" with no file name after it is reported as an invalid flag.
                if (arg.equals("-o") && (i + 1 < args.length)) {
                    fileName = args[++i];
                } else {
                    usage("invalid flag: " + arg);
                }
            } else {
                if (dir != null) {
                    // A second directory argument is rejected rather than silently replacing the
                    // first.
                    usage("too many files");
                }
                dir = arg;
            }
        }

        if (dir == null) {
            usage("no directory specified");
        }

        System.out.print("Building index for " + dir + " ...");
        System.out.flush();

        Index index = IndexBuilder.build(dir, null, true);

        System.out.println(" Done");
        System.out.print("Writing index to " + fileName + " ...");
        System.out.flush();
        IndexIO.write(index, new File(fileName), INDEX_CHECKSUMS);
        System.out.println(" Done");
    }
}
