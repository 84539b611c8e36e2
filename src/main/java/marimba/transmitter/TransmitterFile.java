/*
 * Holds fixed constants and two checks that ignore their server argument: cnvt1 always returns 5
 * and cnvt2 always returns false.
 */
package marimba.transmitter;

class TransmitterFile {
    static final int UNLIMITED = -1;

    private static final boolean sv = true;
    private static final boolean rv = false;
    private static long trv = 857116800000L;
    private static int lastOK = 0;

    static int cnvt1(Server server) {
        return 5;
    }

    //===========================================================================
    private static final int EXP_LEVEL_3 = 86400000*21;
    /**
     * The levels are whole days in milliseconds, 86400000 per day; 21 days is 1,814,400,000, which
     * still fits in an int.
     */
    private static final int EXP_LEVEL_2_FAIL_RATE = 2;
    private static final int EXP_LEVEL_2 = 86400000*14;
    private static final int EXP_LEVEL_1_FAIL_RATE = 5;
    private static final int EXP_LEVEL_1 = 86400000*7;
    private static final int EXP_LEVEL_0_FAIL_RATE = 10;

    static boolean cnvt2(Server server) {
        return false;
    }

}
