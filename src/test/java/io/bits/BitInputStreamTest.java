package io.bits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

/** Bit order, reads across byte boundaries and the end of input. */
public class BitInputStreamTest {

    private static BitInputStream bits(ByteOrder order, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new BitInputStream(new ByteArrayInputStream(data), order);
    }

    @Test
    public void littleEndianTakesLowBitsFirstAndBigEndianHighBitsFirst() throws IOException {
        BitInputStream le = bits(ByteOrder.LITTLE_ENDIAN, 0b10101100, 0b00000001);
        assertEquals(0b100, le.readBits(3));
        assertEquals(0b0110101, le.readBits(7)); // 5 bits of the first byte, then 2 of the second
        BitInputStream be = bits(ByteOrder.BIG_ENDIAN, 0b10101100, 0b00000001);
        assertEquals(0b101, be.readBits(3));
        assertEquals(0b0110000, be.readBits(7));
        be.alignToByte();
        assertEquals(0, be.getBitsBuffered());
    }

    @Test
    public void a63BitReadTakesPartOfANinthByteAndKeepsTheRest() throws IOException {
        int[] data = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0b10110101};
        BitInputStream le = bits(ByteOrder.LITTLE_ENDIAN, data);
        assertEquals(0xF, le.readBits(4));
        assertEquals(Long.MAX_VALUE - (1L << 61), le.readBits(63)); // 60 ones, then 101 of the ninth byte
        assertEquals(0b10110, le.readBits(5));
        BitInputStream be = bits(ByteOrder.BIG_ENDIAN, data);
        assertEquals(0xF, be.readBits(4));
        assertEquals(Long.MAX_VALUE - 0b10, be.readBits(63));
        assertEquals(0b10101, be.readBits(5));
        assertEquals(9, be.getBytePosition());
    }

    @Test
    public void endOfInputReadsMinusOneAndBadCountsThrow() throws IOException {
        BitInputStream in = bits(ByteOrder.LITTLE_ENDIAN, 0xAB);
        assertEquals(-1, in.readBits(12));
        assertEquals(0xB, in.readBits(4)); // the buffered bits stay readable
        assertThrows(IOException.class, () -> in.readBits(64));
        assertThrows(IOException.class, () -> in.readBits(-1));
    }

    @Test
    public void streamUtilsReadsUpToTheEndAndChecksTheRange() throws IOException {
        byte[] five = {1, 2, 3, 4, 5};
        assertArrayEquals(new byte[]{1, 2, 3}, StreamUtils.readBytes(new ByteArrayInputStream(five), 3));
        byte[] buffer = new byte[8];
        assertEquals(5, StreamUtils.readFully(new ByteArrayInputStream(five), buffer, 1, 7));
        assertEquals(5, buffer[5]);
        assertThrows(IndexOutOfBoundsException.class,
                () -> StreamUtils.readFully(new ByteArrayInputStream(five), buffer, 4, 5));
    }
}
