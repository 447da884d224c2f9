package app.integral;

/**
 * A filter whose alpha is half of its order.
 */
public abstract class HalfRateFilter extends AbstractFilter {

    /**
     * Alpha is order / 2, so odd orders give a fractional part of 0.5 and even orders give 0.
     */
    public HalfRateFilter(int order, long timeGain) {
        super((order * 1.0) * 0.5, order, timeGain);
    }

    public HalfRateFilter(int order, double deltaGain) {
        super((order * 1.0) * 0.5, order, deltaGain);
    }
}
