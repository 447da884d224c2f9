/*
 * Fills an int array in place with one value and returns it; a null array is returned as null.
 */
package util.arrays;

import java.util.Arrays;

public final class IntArrays {
    public static int[] fillArray(int[] array, int fillValue) {
        if (array != null) {
            Arrays.fill(array, fillValue);
        }
        return array;
    }
}
