/*
 * Reads values of 1 to 63 bits from a byte stream by packing bytes into a 64-bit buffer, low bits
 * first for little-endian and high bits first for big-endian. readBits tops up the buffer with
 * fillBuffer, then takes bits with takeBits, or with readAcrossBytes when another whole byte would
 * not fit.
 */
package io.bits;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import org.apache.commons.io.input.BoundedInputStream;

public class BitInputStream implements Closeable {
  /**
   * masks[i] has the low i bits set, e.g. masks[3] is 0b111; masks[0] stays 0.
   */
  private static final long[] masks = new long[Long.SIZE];
  static {
    for (int i = 1; i <= 63; ++i) {
        masks[i] = (masks[i - 1] << 1) + 1L;
    }
  }

  private final BoundedInputStream source;
  private final ByteOrder byteOrder;
  private long bitBuffer;
  private int bitCount;

  public BitInputStream(InputStream input, ByteOrder byteOrder) {
    this.source = BoundedInputStream.builder().setInputStream(input).asSupplier().get();
    this.byteOrder = byteOrder;
  }

  private long takeBits(int count) {
      long result;
      if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
          result = bitBuffer & masks[count];
          bitBuffer >>>= count;
      } else {
          // Big-endian takes the count bits just below the top valid bit. Example: byte 0b10110000
          // with readBits(3) gives 0b101, while little-endian gives 0b000. Bits already taken stay
          // above and are masked off.
          result = bitBuffer >> (bitCount - count) & masks[count];
      }
      bitCount -= count;
      return result;
  }

  // Returns true when the end of the source was reached.
  private boolean fillBuffer(int count) throws IOException {
      // Stops at 57 or more buffered bits, since another byte could then pass 64; on end of stream
      // the buffered bits are kept.
      while (bitCount < count && bitCount < 57) {
          long byteVal = source.read();
          if (byteVal < 0) {
              return true;
          }
          if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
              bitBuffer |= (byteVal << bitCount);
          } else {
              bitBuffer <<= 8;
              bitBuffer |= byteVal;
          }
          bitCount += 8;
      }
      return false;
  }

  private long readAcrossBytes(int count) throws IOException {
      // Reached only with 57 to 62 bits buffered, so at most 6 bits come from the next byte and 2
      // to 7 are kept as the new buffer.
      int bitsToAddCount = count - bitCount;
      int bitsToKeepCount = 8 - bitsToAddCount;
      long nextByte = source.read();
      if (nextByte < 0) {
          return nextByte;
      }
      long bitsToHold;
      if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
          bitsToHold = nextByte & masks[bitsToAddCount];
          bitBuffer |= bitsToHold << bitCount;
          bitsToHold = (nextByte >>> bitsToAddCount) & masks[bitsToKeepCount];
      } else {
          bitBuffer <<= bitsToAddCount;
          bitsToHold = (nextByte >>> bitsToKeepCount) & masks[bitsToAddCount];
          bitBuffer |= bitsToHold;
          bitsToHold = nextByte & masks[bitsToKeepCount];
      }
      long result = bitBuffer & masks[count];
      bitBuffer = bitsToHold;
      bitCount = bitsToKeepCount;
      return result;
  }

  public void alignToByte() {
      // Drops the unread rest of a partly consumed byte; with 5 of 8 bits left, all 5 go.
      int toSkip = bitCount % 8;
      if (toSkip > 0) {
          takeBits(toSkip);
      }
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  public long getRemainingBits() throws IOException {
      // Only as exact as the source's available() estimate.
      return bitCount + 8L * source.available();
  }

  public int getBitsBuffered() {
      return bitCount;
  }

  public void reset() {
      bitBuffer = 0;
      bitCount = 0;
  }

  public long getBytePosition() {
      return source.getCount();
  }

  public int readBit() throws IOException {
      return (int) readBits(1);
  }

  public long readBits(int count) throws IOException {
      if (count < 0 || count > 63) {
          throw new IOException("count must not be negative or greater than 63");
      }
      if (fillBuffer(count)) {
        // -1 marks end of stream, even when some bits are still buffered.
        return -1;
      }
      return (bitCount < count) ? readAcrossBytes(count) : takeBits(count);
  }
}
