package marimba.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressCache {

    public static byte[] StringToIPaddr(String s) {
	byte[] addr = new byte[4];
	s = s + ".";

	for (int i = 0; i < 4; i++) {
	    int n = s.indexOf('.');
	    if (n == -1)
		return null;
	    String element = s.substring(0, n);
	    s = s.substring(n+1);
	    int number;
	    try {
		number = Integer.parseInt(element);
	    } catch (NumberFormatException e) {
		return null;
	    }

	    if (number < 0 || number > 255)
		return null;
	    addr[i] = (byte) number;
	}
	// After four parts, only an empty remainder is accepted, so "1.2.3.4.5" leaves "5." and gives
	// null.
	if (s.length() == 0)
	    return addr;
	return null;
    }

    public static void fixup(String host) {
	// The JDK takes a dotted-quad literal as it is, with no name look-up
	// and no cache to correct, so nothing is left to do here.
    }

    public static void main(String argv[]) {
	try {
	    fixup(argv[0]);
	    InetAddress addr = InetAddress.getByName(argv[0]);
	    System.out.println(addr);
	} catch (UnknownHostException e) {
	    System.out.println("Unknown host: " + argv[0]);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
