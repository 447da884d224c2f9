/*
 * Little-endian packing between byte arrays and long values.
 */
package io.bits;

public final class ByteUtils {

  public static final byte[] EMPTY_BYTES = new byte[0];

  private static void checkLongByteCount(int byteCount) {
    if (byteCount > 8) {
      throw new IllegalArgumentException("Can't read more than eight bytes into a long value");
    }
  }

  /**
   * Byte i lands at bits 8i, e.g. {0x34, 0x12} with count 2 gives 0x1234.
   */
  public static long readLongLE(byte[] input, int offset, int byteCount) {
    checkLongByteCount(byteCount);
    long result = 0;
    for (int i = 0; i < byteCount; i++) {
      result |= (input[offset + i] & 0xFFL) << (i * 8);
    }
    return result;
  }

  public static void writeLongLE(byte[] buffer, long value, int offset, int count) {
    for (int i = 0; i < count; i++) {
      // Lowest byte first, e.g. 0x1234 with count 2 gives {0x34, 0x12}.
      buffer[offset + i] = (byte) (value & 0xFF);
      value >>= 8;
    }
  }

}
