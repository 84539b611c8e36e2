package marimba.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A tokenizer for the text persistence format. The current token is in
 * tok: WORD (text in strValue), INTEGER (value in intValue), STRING
 * (unescaped text in strValue), the code of any other single character
 * such as '{' or '=', or -1 at the end of the file.
 */
public class ScannerInputStream extends FastInputStream {
    public static final int WORD = -2;
    public static final int INTEGER = -3;
    public static final int STRING = -4;
    private static final int EOF = -1;

    /** The current token. */
    public int tok;
    /** The value of an INTEGER token. */
    public long intValue;
    /** The text of a WORD or STRING token. */
    public String strValue;

    private int line = 1;

    /**
     * Opens the file and reads its first token.
     */
    public ScannerInputStream(String file) throws IOException, SyntaxError {
	super(file);
	scan();
    }

    /**
     * Reads a stream, such as a URL's, and its first token.
     */
    public ScannerInputStream(InputStream in) throws SyntaxError {
	super(in);
	scan();
    }

    private int nextChar() {
	int c = read();
	if (c == '\n') {
	    line++;
	}
	return c;
    }

    private void unread(int c) {
	if (c >= 0) {
	    backup(1);
	    if (c == '\n') {
		line--;
	    }
	}
    }

    private static boolean isDigit(int c) {
	return c >= '0' && c <= '9';
    }

    private static boolean isWordChar(int c) {
	return c >= 0 && (Character.isLetterOrDigit((char)c)
			  || c == '_' || c == '$' || c == '.' || c == '-');
    }

    /**
     * Reads the next token, skipping white space, and returns it.
     */
    public int scan() throws SyntaxError {
	int c = nextChar();
	while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
	    c = nextChar();
	}
	if (c < 0) {
	    return tok = EOF;
	}
	if (c == '"') {
	    return tok = scanString();
	}
	StringBuffer sb = new StringBuffer();
	if (isDigit(c) || c == '-') {
	    int d = nextChar();
	    unread(d);
	    if (isDigit(c) || isDigit(d)) {
		sb.append((char)c);
		for (c = nextChar(); isDigit(c); c = nextChar()) {
		    sb.append((char)c);
		}
		unread(c);
		try {
		    intValue = Long.parseLong(sb.toString());
		} catch (NumberFormatException e) {
		    error("bad integer: " + sb);
		}
		return tok = INTEGER;
	    }
	}
	if (isWordChar(c)) {
	    for (; isWordChar(c); c = nextChar()) {
		sb.append((char)c);
	    }
	    unread(c);
	    strValue = sb.toString();
	    return tok = WORD;
	}
	return tok = c;
    }

    /**
     * Reads a string up to the closing quote, undoing the escapes
     * \" \\ \' \n \r \f \t.
     */
    private int scanString() throws SyntaxError {
	StringBuffer sb = new StringBuffer();
	for (int c = nextChar(); c != '"'; c = nextChar()) {
	    if (c == '\\') {
		c = nextChar();
		switch (c) {
		case 'n':
		    c = '\n'; break;
		case 'r':
		    c = '\r'; break;
		case 'f':
		    c = '\f'; break;
		case 't':
		    c = '\t'; break;
		}
	    }
	    if (c < 0) {
		error("unterminated string");
	    }
	    sb.append((char)c);
	}
	strValue = sb.toString();
	return STRING;
    }

    /**
     * If the current token is t, moves to the next one and returns true.
     */
    public boolean next(int t) throws SyntaxError {
	if (tok != t) {
	    return false;
	}
	scan();
	return true;
    }

    /**
     * Moves past the current token, which must be t.
     */
    public void expect(int t) throws SyntaxError {
	if (tok != t) {
	    error(name(t) + " expected, found " + name(tok));
	}
	scan();
    }

    private static String name(int t) {
	switch (t) {
	case WORD:
	    return "word";
	case INTEGER:
	    return "integer";
	case STRING:
	    return "string";
	case EOF:
	    return "end of file";
	default:
	    return "'" + (char)t + "'";
	}
    }

    /**
     * Inside <...>, reads two hex digits as a byte 0..255. At the first
     * character that is not a hex digit it returns -1, leaving that
     * character unread and setting tok to it: expect('>') then checks it
     * and reads it again, and one more scan() moves past it.
     */
    public int scanHexByte() throws SyntaxError {
	int c = nextChar();
	int hi = (c < 0) ? -1 : Character.digit((char)c, 16);
	if (hi < 0) {
	    unread(c);
	    tok = c;
	    return -1;
	}
	int d = nextChar();
	int lo = (d < 0) ? -1 : Character.digit((char)d, 16);
	if (lo < 0) {
	    error("bad hex byte");
	}
	return (hi << 4) | lo;
    }

    /**
     * Throws a SyntaxError whose message gives the current line.
     */
    public void error(String msg) throws SyntaxError {
	throw new SyntaxError("line " + line + ": " + msg);
    }
}
