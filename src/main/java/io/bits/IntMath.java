/*
 * Adds a long to an int, reporting either overflow as IllegalArgumentException.
 */
package io.bits;

public class IntMath {

  public static int addLongToIntExact(int value, long change) {
    try {
      return Math.addExact(value, Math.toIntExact(change));
    } catch (ArithmeticException e) {
      throw new IllegalArgumentException("Argument too large or result overflows", e);
    }
  }

}
