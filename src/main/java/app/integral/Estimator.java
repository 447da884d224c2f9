/*
 * Base for estimators that score tracked points with two pluggable metrics and summarize the
 * scores by their medians. It also offers static helpers for a rank-based confidence radius and
 * for random index picks. Subclasses build the Smoothing.FitResult in createResult.
 * computeStatistics then evaluates the first metric at the result's lowerBound and the second at
 * its upperBound for the points of two lists, and stores the medians as variance and confidence. A
 * null metric evaluates to NaN instead of throwing.
 */
package app.integral;

import java.util.List;

import app.collect.MedianSelector;
import app.collect.ThreadUtils;

import lib.sublimis.utils.MyUtils;

public abstract class Estimator {

    protected static final Object lock = new Object();
    protected static volatile ThreadUtils.ThreadPool sharedCache;

    /**
     * Evaluated at the fit's lowerBound for each point in computeStatistics; the median of its
     * values becomes fitResult.variance.
     */
    protected final Metric first;
    /**
     * Evaluated at the fit's upperBound only when confidence is requested; the median of its
     * values becomes fitResult.confidence.
     */
    protected final Metric second;

    /**
     * Calls reset() from its constructor, so an overriding reset in a subclass runs before that
     * subclass's own field initializers.
     */
    public static abstract class BaseMetric implements Metric {

        public BaseMetric() {
            super();
            reset();
        }


    }

    /**
     * The defaults let isDifferent compare by identity, valueOf return NaN and reset do nothing,
     * so an implementation must supply only distance.
     */
    public interface Metric {

        default void reset() {
        }

        default boolean isDifferent(final Smoothing.TrackedPoint first, final Smoothing.TrackedPoint second) {
            return first != second;
        }

        default double valueOf(final Smoothing.TrackedPoint obj, final double value) {
            return Double.NaN;
        }


        double distance(final Smoothing.TrackedPoint first, final Smoothing.TrackedPoint second);
    }

    public Estimator(final Metric firstMetric, final Metric secondMetric) {
        super();
        this.first = firstMetric;
        this.second = secondMetric;
    }

    /**
     * Takes the whole array length as the rank range.
     */
    public static double getMeanDistance(final double[] sortedArray, int sampleSize) {
        return getConfidenceRadius(sortedArray, sortedArray.length, sampleSize);
    }

    /**
     * Half the spread between the lower and upper 95% confidence ranks of a sorted
     * array, using the Mann-Kendall variance for the sample size.
     */
    public static double getConfidenceRadius(final double[] sortedArray, int fullSize, int sampleSize) {
        if (sortedArray != null && sortedArray.length > 0) {
            final double n = sampleSize;
            // Example: n = 10 gives sqrt(10*9*25/18) = 11.18, times 1.96 = 21.91. For fullSize 20
            // and n = 4 the radius is 5.77, so the ranks are round(7.12) = 7 and round(12.89) = 13
            // and the result is |a[13] - a[7]| / 2; for fullSize 10 with n = 10 both ranks clamp
            // to 0 and 9.
            final double radius = Math.sqrt(0.05555555555555555 * n * (n - 1.0) * (n * 2.0 + 5.0)) * 1.95996398454;
            final double size = fullSize;
            final long lowerRank = Math.round((size - radius) / 2.0);
            final long last = fullSize - 1;
            final int lowerIndex = (int) MyUtils.clampLong(0L, lowerRank, last);
            return Math.abs(sortedArray[(int) MyUtils.clampLong(0L, Math.round((size + radius) / 2.0), last)] - sortedArray[lowerIndex]) / 2.0;
        }
        // A null or empty array returns the same constant that the filters in this package report
        // when they are not ready.
        return -8.900295434028806e-308;
    }

    public static double evaluate(final Metric fn, final Smoothing.TrackedPoint obj, final double value) {
        return fn != null ? fn.valueOf(obj, value) : Double.NaN;
    }


    /**
     * When the array is longer than 2 * sampleSize, the offset from currentIndex is sampleSize
     * plus a value clamped to [0, arraySize - 2*sampleSize]. The pick therefore lies at least
     * sampleSize steps away on both sides, wrapping around; e.g. size 10, sampleSize 2, current 3
     * gives indexes 5..9, 0 or 1. Shorter arrays fall back to a uniform pick.
     */
    public static int randomIndexInRange(final int currentIndex, final int arraySize, final int sampleSize) {
        final int shift = 2 * sampleSize;
        return arraySize > shift ? (currentIndex + sampleSize + randomIndexUpper(arraySize - shift)) % arraySize : randomIndex(arraySize);
    }

    public static int randomIndex(final int arraySize) {
        return MyUtils.clamp(0, (int) (MyUtils.random() * (arraySize)), arraySize - 1);
    }

    /**
     * The clamp keeps the result in [0, arraySize] with the upper end included, unlike
     * randomIndex, which stops at arraySize - 1.
     */
    public static int randomIndexUpper(final int arraySize) {
        return MyUtils.clamp(0, (int) (MyUtils.random() * (arraySize + 1)), arraySize);
    }

    public static double evaluateDistance(final Metric fn, final Smoothing.TrackedPoint obj1, final Smoothing.TrackedPoint obj2) {
        return fn != null ? fn.distance(obj1, obj2) : Double.NaN;
    }

    public abstract Smoothing.FitResult createResult(final Smoothing.FitParams fitParams, boolean doConfidence);

    /**
     * Does nothing unless fitParams is non-null and strict and both lists and fitResult are
     * non-null. The lower array is allocated only when doConfidence is true, and it is touched
     * only under that same flag.
     */
    public void computeStatistics(final Smoothing.FitParams fitParams, final Smoothing.FitResult fitResult, final List<? extends Smoothing.TrackedPoint> returnResult, final List<? extends Smoothing.TrackedPoint> appendedResult, final boolean doConfidence) {
        if (MyUtils.notNull(fitParams)) {
            if (fitParams.strict && MyUtils.allNotNull(returnResult, appendedResult, fitResult)) {
                final int max = returnResult.size() + appendedResult.size();
                final double[] upper = new double[max];
                final double[] lower = doConfidence
                        ? new double[max]
                        : null;
                int ui = 0;
                int li = 0;
                double dataI;
                double distUp;

                for (int i = 0; i < max; i++) {
                    final Smoothing.TrackedPoint dataIM
                            = Smoothing.getAcross(i, returnResult, appendedResult);

                    // Values that fail Smoothing.isValid are skipped, so upper and lower are
                    // filled only up to ui and li, and the medians are taken over those prefixes.
                    if (Smoothing.isValid(fitResult.lowerBound)) {
                        dataI = evaluate(first, dataIM, fitResult.lowerBound);

                        if (Smoothing.isValid(dataI)) {
                            upper[ui++] = dataI;
                        }
                    }
                    if (doConfidence) {
                        if (Smoothing.isValid(fitResult.upperBound)) {
                            distUp = evaluate(second, dataIM, fitResult.upperBound);

                            if (Smoothing.isValid(distUp)) {
                                lower[li++] = distUp;
                            }
                        }
                    }
                }

                // When no value was valid, variance (and likewise confidence) keeps whatever the
                // fit already held.
                if (ui > 0) {
                    fitResult.variance = MedianSelector.medianOfPrefix(upper, ui);
                }
                if (doConfidence && li > 0) {
                    fitResult.confidence = MedianSelector.medianOfPrefix(lower, li);
                }
            }
        }
    }

}
