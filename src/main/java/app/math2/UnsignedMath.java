/*
 * Treats ints as unsigned 32-bit values by widening to long; -1 becomes 4294967295.
 */
package app.math2;

public final class UnsignedMath {
    public static int unsignedRemainder(int dividend, int divisor) {
        return (int) (toUnsignedLong(dividend) % toUnsignedLong(divisor));
    }

    public static long toUnsignedLong(int x) {
        return ((long) x) & 4294967295L;
    }
}
