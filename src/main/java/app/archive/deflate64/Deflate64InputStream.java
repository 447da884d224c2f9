package app.archive.deflate64;

import java.io.IOException;
import java.io.InputStream;

import mb.a_2;
import app.encoding.g_2;

/**
 * Input stream that decompresses Deflate64 data.
 */
public class Deflate64InputStream extends a_2 {
    private final byte[] singleByte = new byte[1];
    private Deflate64Decoder decoder;
    private long bytesRead;
    private InputStream input;

    /**
     * With this constructor input stays null.
     */
    Deflate64InputStream(Deflate64Decoder decoder) {
        this.decoder = decoder;
    }

    public Deflate64InputStream(InputStream input) {
        this(new Deflate64Decoder(input));
        this.input = input;
    }

    /**
     * Same as {@link InputStream#read()
     * InputStream.read()}.
     *
     * @return The byte read, or -1 if the end of the compressed stream has
     * been reached.
     * @throws IOException if there's an error while reading the input.
     */
    @Override
    public int read() throws IOException {
        // reads one byte at a time through read(byte[])
        int ch;
        // A read of 0 bytes is retried. Only 1 or -1 is otherwise accepted.
        do {
            ch = read(singleByte);
            if (ch == -1) {
                // end of stream has been reached
                return -1;
            }
            if (ch == 0) {
                continue;
            }
            if (ch != 1) {
                throw new IllegalStateException("Invalid return value from read: " + ch);
            }
            // Masking keeps byte 0xFF as 255, so it cannot be mistaken for the -1 end marker.
            return singleByte[0] & 0xFF;
        } while (true);
    }

    /**
     * Same as {@link InputStream#read(byte[], int, int)
     * InputStream.read(byte[], int, int)}.
     *
     * @param buf The buffer to read the decompressed bytes into.
     * @param off The offset to begin writing the decompressed bytes into the specified
     *            {@code buf} array.
     * @param len The maximum length to read from the underlying stream.
     * @return The number of bytes read, or -1 if the end of the compressed stream has
     * been reached.
     * @throws IOException if there's an error while reading the input.
     */
    @Override
    public int read(final byte[] buf, final int off, final int len) throws IOException {
        // A zero-length request returns 0 before decoding, so it never reports end of stream.
        if (len == 0) {
            return 0;
        }
        // no underlying decoder => end of stream reached
        if (decoder != null) {
            int read;
            try {
                read = decoder.decode(buf, off, len);
            } catch (final RuntimeException ex) {
                throw new IOException("Invalid Deflate64 input", ex);
            }
            // The count is copied before the decoder may be released below.
            bytesRead = decoder.getBytesRead();
            c(read);
            // At end of stream the decoder is dropped. Later reads return -1 and available()
            // returns 0.
            if (read == -1) {
                releaseDecoder();
            }
            return read;
        }
        return -1;
    }

    /**
     * Closes the decoder and drops the reference to it.
     */
    private void releaseDecoder() {
        g_2.h(decoder);
        decoder = null;
    }

    /**
     * Returns the number of bytes the decoder can deliver without blocking,
     * or 0 once the decoder has been released.
     *
     * @return the estimated number of bytes available
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int available() throws IOException {
        if (decoder != null) {
            return decoder.available();
        }
        return 0;
    }

    /**
     * Releases the decoder and closes the underlying stream.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // The finally block clears input even if releasing the decoder throws.
        try {
            releaseDecoder();
        } finally {
            g_2.f(input);
            input = null;
        }
    }
}
