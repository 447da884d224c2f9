/*
 * Writes each value as two big-endian bytes, the layout GridInterpolator.readShort reads back.
 */
package app.raster;

public class ShortValueWriter extends tiles.ValueWriter
{
    @Override
    protected int bytesPerPixel(final int bands, final int width)
    {
        return 1;
    }

    @Override
    protected int bytesPerValue()
    {
        return 2;
    }

    @Override
    protected int writeValue(final double pixels, final double d, final double t, final double min, final double max, final int index, final Buffer u16)
    {
        // The cast truncates toward zero, so 300.7 becomes 300, stored as 0x01 then 0x2C. The
        // returned index + 2 is the next write position.
        final var i16 =(short) pixels;
        u16.data[index] = (byte) (i16 >> 8 & 0xFF);
        u16.data[index + 1] = (byte) (i16);
        return index + 2;
    }
}
