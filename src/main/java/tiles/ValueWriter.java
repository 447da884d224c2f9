package tiles;

/** Encodes the samples of a decoded grid into the bytes of a tile. */
public abstract class ValueWriter {
    /** The bytes that a tile's samples are written into. */
    public static class Buffer {
        public final byte[] data;

        public Buffer(int size) {
            data = new byte[size];
        }
    }

    /** How many values each pixel holds. */
    protected abstract int bytesPerPixel(int bands, int width);

    /** How many bytes each value takes. */
    protected abstract int bytesPerValue();

    /**
     * Writes one sample at index, scaled by d and shifted by t, within min and max; returns the
     * index after it.
     */
    protected abstract int writeValue(double pixels, double d, double t, double min, double max, int index, Buffer u16);
}
