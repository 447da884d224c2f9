package app.collect;

/**
 * A pair of bounding values, lower and upper.
 */
public class Range
{
    ////////////////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////////////////

    protected final double lower;

    protected final double upper;

    /**
     * No ordering is enforced, so lower may exceed upper.
     */
    public Range(double lower, double upper)
    {
        this.lower = lower;
        this.upper = upper;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Algorithm
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * -1 when the value is at or below the lower bound, +1 when it is at or above the upper bound,
     * 0 otherwise; when both hold the two cancel out to 0.
     */
    public int compare(double value)
    {
        int result = (value <= lower) ? -1 : 0;

        // Both bounds are inclusive. For a range of 10 to 20, a value of 10 gives -1, 15 gives 0,
        // 20 gives +1 and 25 gives +1.
        return (value >= upper) ? result + 1 : result;
    }
}
