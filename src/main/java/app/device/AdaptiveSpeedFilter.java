/*
 * Turns a stream of raw speed readings into an output rounded to one decimal. Each update() adds a
 * reading to a rolling window whose median, once the window holds enough samples over enough time,
 * is pushed into a second window; the minimum of that second window becomes the candidate output.
 * The candidate is published only when the second window's spread around it is small, and then
 * only if it moved beyond a tolerance or the spread improved; otherwise the previous output
 * repeats. All state is guarded by one monitor, and a reading arriving after the newest stored one
 * has aged past a minute clears everything first.
 */
package app.device;

import java.util.List;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.MedianSelector;
import app.collect.SimpleList;
import app.collect.UnitConverter;
import app.integral.Smoothing;

public class AdaptiveSpeedFilter {

    /**
     * Minimum counts and time spans each window must reach before it yields a value; the speed
     * window also needs an odd count when its median is taken.
     */
    private final static int SPEED_MIN_SAMPLES = 3;
    private final static int CADENCE_MIN_SAMPLES = 5;
    private final static long SPEED_WINDOW_NS = UnitConverter.secondsToNanos(3.0);
    private final static long CADENCE_WINDOW_NS = UnitConverter.secondsToNanos(5.0);
    private final static long STALE_AGE_NS = UnitConverter.secondsToNanos(60.0);
    /**
     * Spread limit as a fraction of the candidate, never below MIN_THRESHOLD. Example: a candidate
     * of 20.0 allows a spread up to 2.5; a candidate of 0.004 gets 0.001 instead of 0.0005.
     */
    private final static double MAX_RATIO = 0.125;
    private final static double MIN_THRESHOLD = 0.001;

    private final Object lock = new Object();
    private final LinkedQueue<Smoothing.TrackedPoint> speedSamples = new LinkedQueue<>();
    private final LinkedQueue<Smoothing.TrackedPoint> cadenceSamples = new LinkedQueue<>();

    private final Smoothing.ValueComparator reducer = new Smoothing.ValueComparator();
    private final MedianSelector<Smoothing.TrackedPoint> selector = new MedianSelector<>(reducer, new MedianSelector.Combiner<Smoothing.TrackedPoint>()
    {
        @Override
        public Smoothing.TrackedPoint combine(Smoothing.TrackedPoint left, Smoothing.TrackedPoint right) {
            // Used when the median falls between two samples: their values are averaged into a
            // point with time 0.
            return new Smoothing.SamplePoint((left.value + right.value) / 2.0, 0.0, 0L);
        }
    });

    private final Smoothing.ValueExtractor<Smoothing.TrackedPoint> valueExtractor = new Smoothing.ValueExtractor<Smoothing.TrackedPoint>()
    {
        @Override
        public double extractValue(Smoothing.TrackedPoint source) {
            return source.value;
        }
    };

    /**
     * Last published output, last accepted candidate, and spread at the last publication; all
     * three start at, and reset to, the negative constant these methods return when they have no
     * estimate.
     */
    private volatile double lastSpeed = -8.900295434028806e-308;
    private volatile double lastRatio = -8.900295434028806e-308;
    private volatile double lastSpread = -8.900295434028806e-308;

    /**
     * With useAge false the count must also be odd, so the median is an actual sample; trimSpeed
     * asks with true because it only needs count and span to hold.
     */
    private boolean hasEnoughSpeed(final boolean useAge) {
        synchronized (lock) {
            return (CollectionUtils.sizeOfQueue(speedSamples) >= SPEED_MIN_SAMPLES) &&
                    (useAge || MyUtils.isOdd(CollectionUtils.sizeOfQueue(speedSamples))) &&
                    (Smoothing.timeSpan(speedSamples) >= SPEED_WINDOW_NS);
        }
    }

    private boolean hasEnoughCadence(final boolean useAge) {
        synchronized (lock) {
            return (CollectionUtils.sizeOfQueue(cadenceSamples) >= CADENCE_MIN_SAMPLES) &&
                    (useAge || MyUtils.isOdd(CollectionUtils.sizeOfQueue(cadenceSamples))) &&
                    (Smoothing.timeSpan(cadenceSamples) >= CADENCE_WINDOW_NS);
        }
    }

    /**
     * Returns the negative no-estimate constant while the second window is not ready; otherwise
     * either a new rounded output or the previous one.
     */
    private double processSample(final long time) {
        synchronized (lock) {
            // Record the current median speed estimate.
            double retVal = -8.900295434028806e-308;
            double value;
            if (Smoothing.isValid(value = estimateSpeed())) {
                cadenceSamples.add(new Smoothing.SamplePoint(value, 0.0, time));
            }

            if (Smoothing.isValid(value = estimateCadence())) {
                retVal = lastSpeed;

                final double newSpread = spreadOf(cadenceSamples, value);

                // When the history is too scattered around the minimum, nothing is published,
                // lastRatio stays put, and retVal keeps the previous output.
                if (Smoothing.isValid(newSpread) && (newSpread <= MyUtils.max(MIN_THRESHOLD, value * MAX_RATIO))) {
                    final double epsilon = Smoothing.isValid(lastSpeed) ? MyUtils.clamp(0.060, lastSpeed * 0.050, 0.400) : 0.060;
                    // Publishes when there is no prior output or candidate, when the candidate
                    // leaves the tolerance around the last candidate, or when the spread fell
                    // below 90 % of the spread at the last publication. Example: last spread 1.0
                    // and new spread 0.85 publishes even if the value barely changed.
                    if (!Smoothing.areValid(lastSpeed, lastRatio) || MyUtils.isOutsideTolerance(value, lastRatio, epsilon, lastSpeed) || (newSpread < (lastSpread * 0.90))) {
                        retVal = MyUtils.round(value, 1);
                        lastSpread = newSpread;
                    }

                    lastRatio = value;
                }

                // When nothing new was published, this stores the same previous output again.
                lastSpeed = retVal;
            }

            return retVal;
        }
    }

    private double estimateSpeed() {
        synchronized (lock) {
            trimSpeed();

            return hasEnoughSpeed(false) ? selectValue(speedSamples) : -8.900295434028806e-308;
        }
    }

    private double estimateCadence() {
        synchronized (lock) {
            trimCadence();

            return hasEnoughCadence(true) ? minValue(cadenceSamples) : -8.900295434028806e-308;
        }
    }

    private void dropStaleSpeed(final long time) {
        synchronized (lock) {
            if (CollectionUtils.sizeOfQueue(speedSamples) > 0) {
                final Smoothing.TrackedPoint t = CollectionUtils.tailOfQueue(speedSamples);
                if ((t != null) && MyUtils.hasElapsed(time, t.time, STALE_AGE_NS)) {
                    reset();
                }
            }
        }
    }

    /**
     * Drops the oldest samples while more than the minimum remain and the window still qualifies
     * without them; a sample whose removal would break that goes back in front. Example: from 7
     * samples, dropping one leaves 6 that qualify but dropping a second would not, so that one is
     * put back, and because 6 is even the first dropped sample is restored as well, leaving 7.
     */
    private void trimSpeed() {
        synchronized (lock) {
            Smoothing.TrackedPoint last = null;

            while (CollectionUtils.sizeOfQueue(speedSamples) > SPEED_MIN_SAMPLES) {
                final Smoothing.TrackedPoint s = speedSamples.pollFirst();
                if (hasEnoughSpeed(true)) {
                    last = s;
                } else {
                    speedSamples.addFirst(s);

                    break;
                }
            }

            if ((last != null) && MyUtils.isEven(CollectionUtils.sizeOfQueue(speedSamples))) {
                speedSamples.addFirst(last);
            }
        }
    }

    /**
     * Same trimming for the median history, without the parity step, since only its minimum is
     * used.
     */
    private void trimCadence() {
        synchronized (lock) {
            while (CollectionUtils.sizeOfQueue(cadenceSamples) > CADENCE_MIN_SAMPLES) {
                final Smoothing.TrackedPoint s = cadenceSamples.pollFirst();
                if (hasEnoughCadence(true)) {
                    ; // Just trim
                } else {
                    cadenceSamples.addFirst(s);

                    break;
                }
            }
        }
    }

    /**
     * True for a valid time when the speed window is empty or the time differs from the newest
     * sample's time by the 100 ms margin, as judged by MyUtils.differsBy.
     */
    protected boolean isNewSample(long time) {
        boolean newSpeed = false;
        if (Smoothing.isValidTime(time)) {
            final Smoothing.TrackedPoint t = CollectionUtils.tailOfQueue(speedSamples);

            newSpeed = (t == null) || MyUtils.differsBy(t.time, time, UnitConverter.millisecondsToNanoseconds(100L));
        }

        return newSpeed;
    }

    protected double selectValue(final List<Smoothing.TrackedPoint> samples) {
        final SimpleList<Smoothing.TrackedPoint> list = new SimpleList<>(samples);

        final Smoothing.TrackedPoint median = selector.medianItem(list);

        return (median != null) ? median.value : -8.900295434028806e-308;
    }

    /**
     * Smallest valid value in the list, or the no-estimate constant when the list is empty or
     * holds no valid value.
     */
    protected double minValue(final List<Smoothing.TrackedPoint> samples) {
        double retVal = -8.900295434028806e-308;

        for (Smoothing.TrackedPoint inSample : samples) {
            final double newValue = valueExtractor.extractValue(inSample);

            if (Smoothing.isValid(newValue) && (!Smoothing.isValid(retVal) || (newValue < retVal))) {
                retVal = newValue;
            }
        }

        return retVal;
    }

    /**
     * Mean absolute difference of the values from the given centre; processSample passes the
     * window minimum as that centre.
     */
    protected double spreadOf(final List<Smoothing.TrackedPoint> data, final double mean) {
        synchronized (lock) {
            return Smoothing.meanAbsDiff(mean, data, valueExtractor);
        }
    }

    /**
     * A reading that isNewSample rejects returns the previous output untouched; otherwise the
     * stale check runs before the add, so a reading after a long gap starts from empty windows.
     */
    public double update(final double value, final long time) {
        synchronized (lock) {
            double retVal = lastSpeed;

            if (isNewSample(time)) {
                dropStaleSpeed(time);

                speedSamples.add(new Smoothing.SamplePoint(value, 0.0, time));

                retVal = processSample(time);
            }

            return retVal;
        }
    }

    /**
     * Also called from dropStaleSpeed while the monitor is held; Java monitors are reentrant, so
     * that nested entry is allowed.
     */
    public void reset() {
        synchronized (lock) {
            speedSamples.clear();
            cadenceSamples.clear();

            lastSpeed = -8.900295434028806e-308;
            lastRatio = -8.900295434028806e-308;
            lastSpread = -8.900295434028806e-308;
        }
    }
}
