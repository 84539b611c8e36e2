package marimba.protocol;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import marimba.util.Checksum;

/**
 * BitHash is a simple, space efficient reference set.  add and contains
 * run in constant time.  It errs on the side of false positives (reports
 * true for an item it has not seen) but never false negatives (never
 * reports false for an item it has seen).
 */
public class BitHash {
    /**
     * Rows of primes; clear() picks two distinct rows as hash multipliers.
     */
    static long[][] primes = {
	{  8803L, 7159L, 7121L, 7127L, 7129L, 8093L, 8389L, 8647L, 8819L, 7699L },
	{  7829L, 7723L, 7687L, 8123L, 8291L, 7237L, 8677L, 7213L, 8537L, 7573L },
	{  7789L, 7307L, 8563L, 7349L, 8243L, 7907L, 7951L, 8287L, 8179L, 8741L },
	{  7411L, 7499L, 7433L, 7151L, 7457L, 8599L, 8429L, 8443L, 8753L, 7489L },
	{  7933L, 7297L, 8353L, 8329L, 7529L, 8431L, 7901L, 7243L, 8837L, 7559L },
	{  7517L, 8147L, 7577L, 7877L, 7589L, 8597L, 7193L, 8011L, 7351L, 7459L },
	{  7643L, 7477L, 8513L, 7247L, 7681L, 7649L, 7369L, 7207L, 8221L, 7211L },
	{  8171L, 7867L, 8377L, 8543L, 8527L, 8317L, 7321L, 7793L, 7741L, 8521L },
	{  7759L, 8101L, 7103L, 7823L, 8311L, 7607L, 7883L, 7757L, 7541L, 8681L },
	{  7487L, 8783L, 7451L, 8237L, 8447L, 8039L, 7963L, 7109L, 7537L, 7187L },
	{  8293L, 8009L, 8629L, 8363L, 8663L, 8849L, 8087L, 8689L, 7481L, 8059L },
	{  8839L, 8737L, 8609L, 7549L, 8467L, 7603L, 8501L, 7691L, 7177L, 8053L },
	{  8831L, 8269L, 8017L, 8779L, 8273L, 7283L, 7937L, 8231L, 8369L, 8707L },
	{  8461L, 8731L, 8297L, 7873L, 7523L, 7841L, 7309L, 8233L, 8713L, 7927L },
	{  7817L, 7507L, 8419L, 7703L, 8887L, 7673L, 8219L, 8627L, 8573L, 7229L },
	{  7639L, 8623L, 8641L, 8747L, 7669L, 7591L, 8581L, 8669L, 8111L, 8387L },
	{  8167L, 8807L, 7993L, 7717L, 8867L, 8263L, 8539L, 8191L, 7219L, 8161L },
	{  7561L, 8423L, 7393L, 8693L, 7583L, 7417L, 7621L, 8719L, 7333L, 7949L },
	{  8069L, 7753L, 8209L, 8761L, 7727L, 7331L, 8117L, 7919L, 7253L, 8821L },
	{  7789L, 7307L, 8563L, 7349L, 8243L, 7907L, 7951L, 8287L, 8179L, 8741L }
    };

    int count;
    int ntables;
    int nbits;
    byte[][] data;
    long[] primes1;
    long[] primes2;

    /**
     * Create a new BitHash table.  This is equivalent to calling
     * clear(expected).
     */
    public BitHash(int expected) {
	// Uses two bits per expected item. For example, 1000 expected gives 2000 bits, which clear
	// raises to 2003.
	clear(10, expected*2);
    }

    public BitHash(int ntables, int nbits) {
	clear(ntables, nbits);
    }

    /**
     * Clear the table, keeping its current size.
     */
    public void clear() {
	clear(this.ntables, this.nbits);
    }

    /**
     * Clear or initialize the BitHash table.  You should clear the
     * table if you decide to double the number of contained items.
     */
    public void clear(int expected) {
	clear(10, expected*2);
    }
	
    /**
     * Clear or initialize the BitHash table.  You should clear the
     * table if you decide to double the number of contained items.
     */
    public void clear(int ntables, int nbits) {
	// Limited to 1..10 because each row of primes holds ten multipliers, one per table.
	ntables = Math.max(1, Math.min(10, ntables));
	// Raises nbits until it has no factor 2, 3, 5 or 7, so the modulo spreads values over all
	// bits. For example, 2000 becomes 2003.
	while (nbits % 2 == 0 || nbits % 3 == 0 || nbits % 5 == 0 || nbits %7 == 0)
	    nbits += 1;
	
	// count counts every add, including repeated ones. Nothing in this class reads it.
	this.count = 0;
	this.ntables = ntables;
	this.nbits = nbits;
	// Rounds up to whole bytes; 2003 bits need 251 bytes.
	this.data = new byte[ntables][(nbits+7)/8];
	
	/* Pick two distinct rows of primes at random; rows 2 and 19 hold the same primes, and
	 * no other two rows share a first prime.
	 */
	int p1 = (int)(Math.random()*primes.length);
	int p2 = (int)(Math.random()*primes.length);
	while (primes[p1][0] == primes[p2][0])
	    p2 = (int)(Math.random()*primes.length);
	
	// New multipliers on every clear, so bits set before a clear have no meaning afterwards.
	primes1 = primes[p1];
	primes2 = primes[p2];
    }
    
    /**
     * Add an item to the hash table.
     */
    public void add(Checksum c) {
	this.count += 1;
	
	for (int i = 0; i < ntables;  i++) {
	    // The mask drops the sign bit so the index is in 0..nbits-1. Bit n lives in byte n>>3 at
	    // position n&7.
	    int n = (int)(((primes1[i]*c.getChecksum1()) + (primes2[i]*c.getChecksum2()))&0x7FFFFFFF) % nbits;
	    data[i][n>>3] |= 1<<(n&7);
	}
    }

    /**
     * Check if an item is in the hash table.  False positives are possible
     * and may be detected with some other means.
     */
    public boolean contains(Checksum c) {
	for (int i = 0; i < ntables; i++) {
	    int k = (int)(((primes1[i]*c.getChecksum1()) + (primes2[i]*c.getChecksum2()))&0x7FFFFFFF) % nbits;
	    // Any clear bit proves the item was never added. All bits set means it was probably added.
	    if ((data[i][k>>3]&(1<<(k&7))) == 0)
		return false;
	}
       
	return true;
    }
    
    // simple test case for this thing
    public static void main(String[] args) {
	BitHash h = new BitHash(1000);
	Hashtable t = new Hashtable();
	Random rand = new Random();
		
	for (int i = 0; i < 1000; i++) {
	    Checksum c = new Checksum(rand.nextLong(), rand.nextLong());
	    h.add(c);
	    t.put(c,c);
	}
	
	Checksum c;
	Enumeration e = t.keys();
	while (e.hasMoreElements()) {
	    c = (Checksum)e.nextElement();
	    if (!h.contains(c)) {
		System.out.println("failed to contain: " + c);
	    }
	}
		    
	// now run some accuracy tests	
	int nFound, nSeen;
	
	nFound = 0; nSeen = 0;
	for (int i = 0; i < 10000; i++) {
	    c = new Checksum(rand.nextLong(), rand.nextLong());
	    // Only checksums not in the added set are counted, so only false positives are measured.
	    if (t.get(c) == null) {
		nSeen += 1;
		if (h.contains(c))
		    nFound += 1;
	    }
	}
		    
	// Fraction of unseen checksums that were correctly reported absent.
	System.out.println("Measured accuracy = " + (1. - (double)nFound/nSeen));
    }
}
