/*
 * Matches file names against shell-style wildcard patterns, where "*" matches any run of
 * characters and "?" matches exactly one. The constructor compiles the pattern once into a byte
 * program in cpat. Each later match call walks that program against a string. The main method
 * lists the entries of a directory that match the file-name part of its argument.
 */
package marimba.transmitter;

import java.io.File;

import marimba.io.FastOutputStream;

public
class Glob {
    /**
     * Opcodes of the compiled pattern. A LITERAL is followed by a length byte and that many
     * character bytes. STAR and ANY take no operands.
     */
    static final int LITERAL =  1;
    static final int STAR = 2;
    static final int ANY = 3;

    byte cpat[];

    public
    Glob (String pattern) {
        compile(pattern);
    }

    public boolean match (String string) {
        return match(string, 0, 0);
    }

    /**
     * The two indexes pi and si let a STAR case restart matching from any later string position
     * through recursion.
     */
    public boolean match (String string, int pi, int si) {
        int patlen = cpat.length, slen = string.length();

        while (pi < patlen) {
            switch (cpat[pi++]) {
                case LITERAL:
                    int len = cpat[pi++];

                    if (si + len > slen) return false;

                    while (--len >= 0) {
                        if ((cpat[pi++] & 0xff) != string.charAt(si++)) return false;
                    }

                    break;

                case STAR:
                    // A trailing star consumes the rest of the string, so the match succeeds at
                    // once.
                    if (pi == patlen) return true; // pattern finished in star

                    // Tries the rest of the pattern at each later start position. For example,
                    // "a*.txt" against "ab.txt" fails at index 1 ("b.tx") and succeeds at index 2.
                    while (si < slen) {
                        if (match(string, pi, si))
                            return true;

                        si++;
                    }

                    return false;

                case ANY:
                    if (si++ >= slen) return false;

                    break;

                default:
                    throw new RuntimeException("Unknown command: " + cpat[pi - 1]);
            }
        }

        // Every opcode has been consumed, so the match succeeds only if no characters are left
        // over.
        return si == slen;
    }

    void compile (String pat) {
        FastOutputStream dp = new FastOutputStream();
        int patlen = pat.length();
        int last = 0, i;

        for (i = 0; i < patlen; i++) {
            char c = pat.charAt(i);

            switch (c) {
                case '*':
                case '?':
                    // store the string so far
                    if (i > last) {
                        int len = i - last;

                        // The length is stored in one byte and read back as a signed byte, so
                        // longer literals would turn negative.
                        if (len > 127) throw new RuntimeException("Literal too long");

                        dp.write(LITERAL);
                        dp.write(i - last);
                        dp.print(pat.substring(last, i));
                    }

                    dp.write((c == '*') ? STAR : ANY);
                    last = i + 1;

                    break;
            }
        }

        // store the remainder
        if (i > last) {
            // The same limit applies to the literal that follows the last wildcard.
            if (i - last > 127) throw new RuntimeException("Literal too long");
            dp.write(LITERAL);
            dp.write(i - last);
            dp.print(pat.substring(last, i++));
            last = i;
        }

        cpat = dp.toByteArray();
    }

    public String toString () {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < cpat.length;) {
            switch (cpat[i++]) {
                case LITERAL:
                    sb.append(new String(cpat, 0, i + 1, cpat[i]));
                    i += cpat[i];

                    break;

                case STAR:
                    sb.append("*");
                    break;

                case ANY:
                    sb.append("?");
                    break;
            }
        }

        return sb.toString();
    }

    public static
    void main (String[] args) {
        // Only the last path component is used as the pattern. A bare name is searched for in the
        // current directory.
        File file = new File(args[0]);
        String pname = file.getParent();
        File dir;

        if (pname == null) {
            pname = ".";
        }

        dir = new File(pname);

        String list[] = dir.list();

        System.out.println("File name = " + file.getName());

        Glob glob = new Glob(file.getName());
        System.out.println("Glob = " + glob);

        for (int i = 0; i < list.length; i++) {
            if (glob.match(list[i])) {
                System.out.println(list[i]);
            }
        }
    }
}
