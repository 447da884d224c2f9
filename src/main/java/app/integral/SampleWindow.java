package app.integral;

import java.util.Arrays;

import app.collect.MedianSelector;
import lib.sublimis.utils.MyUtils;

/**
 * A bounded window of {@code double} values backed by a ring buffer or an append-only buffer depending on {@code circular}. Keeps a scratch
 * buffer for {@link #median()}.
 */
public class SampleWindow
{
    /**
     * A lazily allocated scratch copy, so median never reorders buffer.
     */
    private double[] sorted = null;
    private int count = 0;
    /**
     * The next write slot, used only in circular mode.
     */
    private int head = 0;

    private final double[] buffer;
    private final boolean circular;

    /**
     * @param size capacity of the window (negative sizes give an empty window)
     * @param circular {@code true} to overwrite the oldest values once full, {@code false} to reject values once full
     */
    public SampleWindow(final int size, final boolean circular)
    {
        buffer = new double[Math.max(0, size)];
        this.circular = circular;
        clear();
    }

    public SampleWindow(final int size)
    {
        this(size, false);
    }

    /**
     * Sums {@code count} values of {@code buffer} starting at {@code start}, splitting long ranges in halves.
     * @return the sum, or zero if {@code buffer} is {@code null}
     */
    public static double sumRange(final double[] buffer, final int start, final int count)
    {
        double result = 0;

        if (buffer != null)
        {
            // Short ranges are summed directly. Longer ones are halved recursively (for example
            // 100 becomes 50 + 50, then four runs of 25), which limits rounding error growth.
            if (count <= 25)
            {
                for (int i = start, ie = start + count; i < ie; i++)
                {
                    result += buffer[i];
                }
            }
            else
            {
                final int l2 = count / 2;

                result = sumRange(buffer, start, l2) + sumRange(buffer, start + l2, count - l2);
            }
        }

        return result;
    }

    /**
     * @return mean of the stored samples, or the missing-value marker if empty
     */
    public double mean()
    {
        final int size = size();
        if (size > 0)
        {
            return sum() / size;
        }

        return -8.900295434028806e-308;
    }

    /**
     * @return current number of stored samples
     */
    public int size()
    {
        return count;
    }

    /**
     * Computes the median of the buffered samples from a scratch copy.
     * @return median, or the missing-value marker if empty
     */
    public double median()
    {
        final int size = size();

        if (size > 0)
        {
            if (sorted == null)
            {
                sorted = new double[buffer.length];
            }
            // Order does not matter for a median, so ring order is copied as is.
            System.arraycopy(buffer, 0, sorted, 0, size);
            return MedianSelector.medianOfPrefix(sorted, size);
        }

        return -8.900295434028806e-308;
    }

    /**
     * @return {@code true} if the value was stored; always {@code true} for a circular window
     */
    public boolean add(final double value)
    {
        if (circular)
        {
            // Wraps before the write, so head never indexes past the end.
            if (head >= buffer.length)
            {
                head = 0;
            }

            buffer[head++] = value;

            // Count saturates at capacity. After that each add overwrites the oldest value.
            if (count < buffer.length)
            {
                ++count;
            }

            return true;
        }

        if (count < buffer.length)
        {
            buffer[count++] = value;
            return true;
        }

        // A full non-circular window rejects the value and leaves the contents unchanged.
        return false;
    }

    public final void clear()
    {
        count = 0;
        head = 0;
        Arrays.fill(buffer, 0);
        // Dropping the scratch array releases it until the next median call.
        sorted = null;
    }

    /**
     * @return sum of the stored samples
     */
    public double sum()
    {
        // Slots 0..count-1 hold exactly the stored values. Circular writes start at slot 0, and a
        // full ring has count equal to the length.
        return sumRange(buffer, 0, count);
    }
}
