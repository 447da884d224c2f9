package channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Objects;

public final class ChannelComparator {

    /**
     * Compares contents of the channels in consistent chunks.
     *
     * @param channel1 the first channel
     * @param channel2 the second channel
     * @param chunkSize the size of chunk to read
     * @return {@code true} if the channels are equal, {@code false} otherwise.
     * @throws IOException in case of I/O error
     * @throws IllegalArgumentException if the size of chunk is less than 1.
     */
    public static boolean channelsEqual(ReadableByteChannel channel1,
            ReadableByteChannel channel2, int chunkSize) throws IOException {
        // The same channel, or two nulls, is equal without reading anything.
        if (Objects.equals(channel1, channel2)) {
            return true;
        }
        // A chunkSize of 0 makes readChunk throw IllegalArgumentException; a negative one fails
        // here.
        final ByteBuffer b1 = ByteBuffer.allocateDirect(chunkSize);
        final ByteBuffer b2 = ByteBuffer.allocateDirect(chunkSize);
        boolean skip1 = false;
        boolean skip2 = false;
        int read1 = 0;
        int read2 = 0;
        for (;;) {
            if (!skip1) {
                read1 = readChunk(channel1, b1);
                b1.clear();
                skip2 = read1 == 0;
            }
            if (!skip2) {
                read2 = readChunk(channel2, b2);
                b2.clear();
                skip1 = read2 == 0;
            }
            if (read1 == -1 && read2 == -1) {
                return b1.equals(b2);
            }
            if (read1 == 0 || read2 == 0) {
                Thread.yield();
                continue;
            }
            // readChunk fills the whole buffer unless the stream ends. Chunks of different lengths
            // therefore mean the channels end at different points.
            if (read1 != read2) {
                return false;
            }
            if (!b1.equals(b2)) {
                return false;
            }
        }
    }

    /**
     * Fills the buffer until it is full or the stream ends, yielding while a non-blocking channel
     * returns 0. Returns the number of bytes read, or -1 if the stream ended before any byte, so
     * it never returns 0.
     */
    private static int readChunk(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException();
        }
        int totalBytesRead = 0;
        while (buffer.hasRemaining()) {
            int bytesRead = channel.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            if (bytesRead == 0) {
                Thread.yield();
                continue;
            }
            totalBytesRead += bytesRead;
        }
        return totalBytesRead == 0 ? -1 : totalBytesRead;
    }
}
