/*
 * Small float helpers for points and rectangles: equality of array entries, distance, farthest
 * corner and linear interpolation.
 */
package app.math;

public final class GeometryUtils {
    public static boolean allEqual(float[] arr) {
        // Empty and single-element arrays count as equal; since NaN != NaN, two NaN entries do
        // not.
        if (arr.length <= 1) return true;
        float first = arr[0];
        for (int i = 1; i < arr.length; i++)
            if (arr[i] != first) return false;
        return true;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        // Math.hypot works in double and avoids overflow in the squares before narrowing to float.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float maxCornerDistance(float px, float py,
                                          float xMin, float yMin, float xMax, float yMax) {
        return maxOfFour(
                distance(px, py, xMin, yMin),
                distance(px, py, xMax, yMin),
                distance(px, py, xMax, yMax),
                distance(px, py, xMin, yMax)
        );
    }

    /**
     * Not clamped: fraction 0 gives value1, 1 gives value2, and 0.25 between 10 and 20 gives 12.5.
     * Fractions outside 0..1 extrapolate.
     */
    public static float lerp(float value1, float value2, float fraction) {
        return (1f - fraction) * value1 + fraction * value2;
    }

    private static float maxOfFour(float a, float b, float c, float d) {
        // Strict comparisons make ties fall through to a later argument, which holds the same
        // value.
        if (a > b && a > c && a > d) return a;
        if (b > c && b > d) return b;
        if (c > d) return c;
        return d;
    }
}
