/*
 * Smoothing holds static helpers for series of points that carry a value, a position, a time and
 * two derivatives, where each field starts at an invalid marker until it is set. A median smoother
 * rewrites one component at a time, keeps each point's original in an inner copy, and freezes
 * points on its last pass. A Gaussian-weighted moving-average fit runs in a fixed order:
 * computeFit calls fitBounds, which readies or pads the history queue and measures the window
 * through computeWindow. It then samples interpolated values at equal time steps on both sides of
 * the anchor, and estimateRatio repeats this for derivatives. Unless ownLists is set, the anchor
 * then moves from points to the history, so repeated calls advance along the series.
 */
package app.integral;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.MedianSelector;

/**
 * Time-value series helpers: Gaussian-weighted moving-average fits, derivative
 * estimation, and median smoothing.
 */
public class Smoothing {
    /**
     * Orders tracked points by ascending value; a NaN value compares as equal to every value
     * because both comparisons are false.
     */
    public static class ValueComparator implements Comparator<TrackedPoint> {
        @Override
        public int compare (TrackedPoint a, TrackedPoint b) {
            return (a.value < b.value ? -1 : (a.value > b.value ? 1 : 0));
        }
    }

    /**
     * Orders tracked points by ascending time, treating equal times as ties.
     */
    public static class TimeComparator implements Comparator<TrackedPoint> {
        @Override
        public int compare(TrackedPoint a, TrackedPoint b) {
            return (a.time < b.time ? -1 : (a.time > b.time ? 1 : 0));
        }
    }

    /**
     * A scale and offset pair whose fields both start at the invalid marker; it counts as valid
     * only after both have been set.
     */
    public static class Interval {
        protected volatile double scale = -8.900295434028806e-308;
        protected volatile double offset = -8.900295434028806e-308;

        public Interval () {}

        public Interval (final double scale) {
            this.scale = scale;
        }

        public Interval (final double scale, final double offset) {
            this.scale = scale;
            this.offset = offset;
        }

        /**
         * Checks whether |offset| does not exceed |value * scale|.
         * If this is not a valid interval, then returns false.
         * @param value Value to check.
         */
        public boolean withinScaled (double value) {
            // The offset is compared against the scaled value, e.g. scale 0.1 and offset 2 give
            // true for value 30 (|3| >= 2) and false for value 10 (|1| < 2).
            if (isValid()) {
                final double absScaled = Math.abs(value * scale);
                if (Math.abs(offset) <= absScaled) {
                    return true;
                }
            }
            return false;
        }

        public boolean isValid () {
            // Compares directly against the marker, so unlike Smoothing.isValid a NaN or infinite
            // scale still counts as set here.
            return scale != -8.900295434028806e-308 && offset != -8.900295434028806e-308;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Interval interval = (Interval) o;

            // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
            // bit-based hashCode below.
            if (Double.compare(interval.scale, scale) != 0) return false;
            return Double.compare(interval.offset, offset) == 0;
        }

        public void reset() {
            scale = -8.900295434028806e-308;
            offset = -8.900295434028806e-308;
        }

        @Override
        public int hashCode() {
            // Folds each double's 64 bits into an int by XOR-ing the high and low halves, then
            // combines the two results with the factor 31.
            long temp = Double.doubleToLongBits(scale);
            int result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(offset);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        public double getOffset() {
            return offset;
        }

        public double getScale() {
            return scale;
        }

        public void setOffset(double offset) {
            this.offset = offset;
        }

        public void setScale(double scale) {
            this.scale = scale;
        }

        /**
         * A null argument leaves this interval unchanged.
         */
        public void copyFrom (final Interval other) {
            if (other != null) {
                this.scale = other.scale;
                this.offset = other.offset;
            }
        }
    }

    /**
     * Adds a timestamp that uses Long.MIN_VALUE as its unset marker.
     */
    public static class TimedInterval extends Interval {
        protected volatile long timestamp = Long.MIN_VALUE;
    }

    /**
     * A mutable sample; the volatile fields make each single read or write visible across threads,
     * but multi-field updates such as assignAll are not atomic as a group.
     */
    public static class Point {
        /**
         * Point value.
         * -8.900295434028806e-308 marks an invalid value.
         */
        public volatile double value = -8.900295434028806e-308;

        /**
         * Position of the point in the series.
         * -8.900295434028806e-308 marks an invalid position.
         */
        public volatile double position = -8.900295434028806e-308;

        /**
         * Point's time.
         * Long.MIN_VALUE marks an invalid time.
         */
        public volatile long time = Long.MIN_VALUE;

        /**
         * First derivative; -8.900295434028806e-308 if not evaluated.
         */
        public volatile double derivative = -8.900295434028806e-308;

        /**
         * Second derivative; -8.900295434028806e-308 if not evaluated.
         */
        public volatile double secondDerivative = -8.900295434028806e-308;

        /**
         * clear() sets every field to its marker, so a point built from nothing reads as fully
         * unset.
         */
        public Point () {
            clear();
        }

        public Point (final Point other) {
            // Clearing first means a null source still yields an unset point instead of Java
            // default zeros.
            clear();
            if (other != null) {
                copyFrom(other);
            }
        }

        public Point (final double value, final double position, final long time) {
            clear();
            this.value = value;
            this.position = position;
            this.time = time;
        }

        public Point (final double value, final double position, final long time, final double firstDerivative, final double secondDerivative) {
            clear();
            assignAll(value, position, time, firstDerivative, secondDerivative);
        }

        public boolean hasPosition () {
            return position != -8.900295434028806e-308;
        }

        public boolean hasTime () {
            return time != Long.MIN_VALUE;
        }

        /**
         * getComponent uses this test to decide whether a tracked point's inner copy holds a saved
         * original.
         */
        public boolean hasPositionAndValue () {
            return position != -8.900295434028806e-308 && value != -8.900295434028806e-308;
        }

        public boolean hasTimeAndValue () {
            return time != Long.MIN_VALUE && value != -8.900295434028806e-308;
        }

        /**
         * Checks position, value and time only; the derivatives may still be unset.
         */
        public boolean isFullyDefined () {
            return hasPositionAndValue() && (time != Long.MIN_VALUE);
        }

        public boolean hasValue () {
            return value != -8.900295434028806e-308;
        }

        /**
         * Marked final because constructors call it, so a subclass cannot override what runs
         * during construction.
         */
        public final void clear () {
            value = -8.900295434028806e-308;
            position = -8.900295434028806e-308;
            time = Long.MIN_VALUE;
            derivative = -8.900295434028806e-308;
            secondDerivative = -8.900295434028806e-308;
        }

        /**
         * Unlike assignAll, this leaves both derivatives unchanged.
         */
        public void assign (final double value, final double position, final long time) {
            this.value = value;
            this.position = position;
            this.time = time;
        }

        public void assignAll (final double value, final double position, final long time, final double firstDerivative, final double secondDerivative) {
            this.value = value;
            this.position = position;
            this.time = time;
            this.derivative = firstDerivative;
            this.secondDerivative = secondDerivative;
        }

        /**
         * Reads every field of the argument, so a null source throws NullPointerException; callers
         * such as the copy constructor check for null first.
         */
        public void copyFrom (final Point other) {
            this.value = other.value;
            this.position = other.position;
            this.time = other.time;
            this.derivative = other.derivative;
            this.secondDerivative = other.secondDerivative;
        }

        /**
         * Returns this so that calls can be chained.
         */
        public Point setTime (final long time) {
            this.time = time;
            return this;
        }
    }

    /**
     * Extends a point with an inner copy that keeps its pre-smoothing components, plus a fixed
     * flag that stops further median smoothing.
     */
    public static abstract class TrackedPoint extends Point {
        /**
         * Starts unset; smoothPass copies the point into it the first time the point is smoothed,
         * and getComponent reads from it once it has a position and a value.
         */
        private final Point inner = new Point();

        /**
         * Set once the point has been finally smoothed; smoothing stops at fixed points.
         */
        public volatile boolean fixed = false;

        public TrackedPoint () {
            super();
        }

        /**
         * The inner copy and the fixed flag are copied too, so a copy of a partly smoothed point
         * still takes medians from the original values.
         */
        public TrackedPoint (final TrackedPoint other) {
            super(other);
            if (other != null) {
                inner.copyFrom(other.inner);
                this.fixed = other.fixed;
            }
        }

        public TrackedPoint(final double value, final double position, final long time) {
            super(value, position, time);
        }

        public TrackedPoint (final double value, final double position, final long time, final double firstDerivative, final double secondDerivative) {
            super(value, position, time, firstDerivative, secondDerivative);
        }

        /**
         * Package-level static access to the inner copy for the smoothing helpers.
         */
        static Point getInner (final TrackedPoint tp) {
            return tp.inner;
        }

        /**
         * Clears the flag, the inner copy and the point's own fields, so the point can be smoothed
         * again from scratch.
         */
        public void reset () {
            fixed = false;
            inner.clear();
            super.clear();
        }

        /**
         * Same as setTime but typed as TrackedPoint for chaining.
         */
        public TrackedPoint withTime (final long time) {
            super.setTime(time);
            return this;
        }
    }

    /**
     * Concrete tracked point; the interpolation and padding helpers build their new points as this
     * type.
     */
    public static class SamplePoint extends TrackedPoint {
        public SamplePoint () {
        }

        public SamplePoint (final TrackedPoint other) {
            super(other);
        }

        public SamplePoint (final double value, final double position, final long time) {
            super(value, position, time);
        }

        public SamplePoint (final double value, final double position, final long time, final double firstDerivative, final double secondDerivative) {
            super(value, position, time, firstDerivative, secondDerivative);
        }
    }

    /**
     * Holds a fit at the anchor: value, position, time, rate in the derivative slot and the
     * anchor's second derivative; among the extra statistics, computeFit sets only stdError, and
     * only when variance is requested.
     */
    public static class FitResult extends TrackedPoint {
        public volatile double stdError = -8.900295434028806e-308;
        public volatile double lowerBound = -8.900295434028806e-308;
        public volatile double upperBound = -8.900295434028806e-308;
        public volatile double variance = -8.900295434028806e-308;
        public volatile double confidence = -8.900295434028806e-308;
        public volatile double curvature = -8.900295434028806e-308;
        public volatile double weightSum = -8.900295434028806e-308;

        public FitResult () {
            super();
        }

        /**
         * Clears the statistics, then super.reset clears the flag, the inner copy and the base
         * fields.
         */
        @Override
        public void reset () {
            stdError = -8.900295434028806e-308;
            upperBound = -8.900295434028806e-308;
            lowerBound = -8.900295434028806e-308;
            confidence = -8.900295434028806e-308;
            variance = -8.900295434028806e-308;
            weightSum = -8.900295434028806e-308;
            curvature = -8.900295434028806e-308;

            super.reset();
        }
    }

    /**
     * Mutable input to the fit; fitBounds may replace points and fitted, and fitFromScratch clears
     * distanceLimit, so these changes persist for a caller that reuses the object.
     */
    public static class FitParams {
        /**
         * Ordered oldest first; the first element is the anchor being fitted and later elements
         * are newer points used on the forward side.
         */
        public volatile LinkedQueue<TrackedPoint> points = null;
        /**
         * History before the anchor, oldest first; the backward sampling walks it from its newest
         * end, and computeFit appends each consumed anchor to it.
         */
        public volatile LinkedQueue<TrackedPoint> fitted = null;
        public volatile double distanceLimit = -8.900295434028806e-308;
        public volatile long timeLimit = Long.MIN_VALUE;
        public volatile long scaleTime = Long.MIN_VALUE;
        /**
         * Divides the bandwidth: the Gaussian sigma becomes the time range divided by this value,
         * e.g. 600 / 5 = 120.
         */
        public volatile double smoothing = 5.0;
        /**
         * Caps the number of value samples, and maxWindow caps the number of derivative samples;
         * -1 lets the floor of 3 apply, so an unset cap gives 3 samples.
         */
        public volatile int minWindow = -1;
        public volatile int maxWindow = -1;
        /**
         * When set, the fit works on new queues built from the caller's, skips history trimming
         * and does not move the anchor into the history.
         */
        public volatile boolean ownLists = false;
        /**
         * Selects kernel kind 1, which gives every sample weight 1.
         */
        public volatile boolean uniform = false;
        public volatile boolean withVariance = false;
        public volatile boolean strict = false;
        public volatile boolean rangeLimited = false;

        public FitParams () {}

        /**
         * Copies the queue references, not the queues, so both parameter objects share the same
         * points and history.
         */
        public FitParams (final FitParams other) {
            if (other != null) {
                points = other.points;
                fitted = other.fitted;
                distanceLimit = other.distanceLimit;
                timeLimit = other.timeLimit;
                scaleTime = other.scaleTime;
                smoothing = other.smoothing;
                minWindow = other.minWindow;
                maxWindow = other.maxWindow;
                ownLists = other.ownLists;
                uniform = other.uniform;
                withVariance = other.withVariance;
                strict = other.strict;
                rangeLimited = other.rangeLimited;
            }
        }
    }

    /**
     * Supplies the double that meanAbsDiff and midpointValue read from an arbitrary element type.
     */
    public interface ValueExtractor<T> {
        double extractValue (T obj);
    }

    /**
     * Supplies the long time that midpointTime reads from an arbitrary element type.
     */
    public interface TimeExtractor<T> {
        long extractTime (T obj);
    }

    /**
     * One median pass over a single component, returning whether any point changed; e.g. with size
     * 10 and width 3 it visits indices 8 down to 1, so the first and last points never get a full
     * window and stay as they are.
     */
    private static boolean smoothPass (final List<TrackedPoint> series, final int component, final boolean lastPass, final int smoothWidth) {
        boolean smoothed = false;
        // With fewer points than the width, no centered window fits.
        if (!MyUtils.isNotNull(series) || series.size() < smoothWidth) {
            return smoothed;
        }

        final int halfWidth = smoothWidth / 2;

        TrackedPoint tp;

        /* Walks back from the newest point with a complete window and stops at the first fixed point.
           The unsmoothed point is kept in the inner point, so medians use the original values.
         */

        for (int currentIndex = series.size() - 1 - halfWidth; currentIndex >= halfWidth; --currentIndex) {
            // The final pass fixes every point it visits, so points older than the first fixed one
            // were finished by earlier calls, and repeated calls only process newly completed
            // windows.
            tp = series.get(currentIndex);
            if (tp.fixed) {
                return smoothed;
            }

            // The original is saved only once, so later passes and later calls still take medians
            // from unsmoothed values through getComponent.
            if (!TrackedPoint.getInner(tp).hasPositionAndValue()) {
                TrackedPoint.getInner(tp).copyFrom(tp);
            }

            // An invalid median, from any invalid value in the window, leaves the component
            // unchanged.
            setComponentIfValid(tp, windowMedian(series, currentIndex, component, smoothWidth), component);

            if (lastPass) {
                tp.fixed = true; // Fix smoothed value
            }
            smoothed = true;
        }

        return smoothed;
    }

    /**
     * Takes the median of the window of smoothWidth points starting halfWidth before index; the
     * caller must keep index at least halfWidth, because a smaller index reaches a negative list
     * position. For even widths the window leans back, e.g. width 4 spans index-2 to index+1.
     */
    public static double windowMedian (final List<TrackedPoint> series, final int index, final int component, final int smoothWidth) {
        if (!MyUtils.isNotNull(series) || (index + smoothWidth / 2) >= series.size() || series.get(index).fixed) {
            return -8.900295434028806e-308;
        }

        final int halfWidth = smoothWidth / 2;
        // Returns the invalid marker as soon as any window value is invalid, so one bad point
        // blocks the whole window.
        final double[] data = new double[smoothWidth];
        double value;

        for (int i = 0; i < smoothWidth; ++i) {
            value = getComponent(series.get(index - halfWidth + i), component);
            if (!isValid(value)) {
                return -8.900295434028806e-308;
            }
            data[i] = value;
        }

        // Values come through getComponent, so already smoothed neighbours contribute their saved
        // originals.
        return MedianSelector.median(data);
    }

    /**
     * Passes run in the order value, position, derivative, and only the derivative pass fixes
     * points.
     */
    public static void smoothDefault (final List<TrackedPoint> series) {
        // Components: 1 value, 2 position, 3 derivative
        smooth(series, new int[]{1, 2, 3});
    }

    /**
     * Uses a width of 3, i.e. each point and its two neighbours.
     */
    public static void smooth (final List<TrackedPoint> series, final int[] components) {
        smoothPasses(series, components, 3);
    }

    /**
     * Every component except the last gets a non-fixing pass; the last pass fixes points, so it
     * must run last, since any pass after it would stop at once on the fixed points.
     */
    public static void smoothPasses (final List<TrackedPoint> series, final int[] components, final int smoothWidth) {
        if (!MyUtils.areNotNull(series, components) || components.length <= 0) {
            return;
        }

        for (int i = 0; i < components.length - 1; ++i) {
            smoothPass(series, components[i], false, smoothWidth);
        }

        // Last smoothing pass
        finalPass(series, MyUtils.lastOf(components), smoothWidth);
    }

    /**
     * The only caller of smoothPass with lastPass true, which marks each smoothed point as fixed.
     */
    private static void finalPass (final List<TrackedPoint> series, final int component, final int smoothWidth) {
        smoothPass(series, component, true, smoothWidth);
    }

    /**
     * Sets a component: 1 value, 2 position, 3 derivative.
     */
    public static void setComponent (final TrackedPoint tp, final double value, final int component) {
        // Codes other than 1, 2 and 3 are ignored, as is a null point.
        if (!MyUtils.isNotNull(tp)) {
            return;
        }
        if (component == 1) {
            tp.value = value;
        } else if (component == 2) {
            tp.position = value;
        } else if (component == 3) {
            tp.derivative = value;
        }
    }

    /**
     * Skipping invalid values keeps a failed median from overwriting a component with the marker.
     */
    public static void setComponentIfValid (final TrackedPoint tp, final double value, final int component) {
        if (!MyUtils.isNotNull(tp) || !isValid(value)) {
            return;
        }
        setComponent(tp, value, component);
    }

    /**
     * Gets a component (1 value, 2 position, 3 derivative), preferring the unsmoothed inner point if it is set.
     */
    public static double getComponent (final TrackedPoint tp, final int component) {
        // Any code other than 1, 2 or 3, or a null point, yields the invalid marker.
        if (!MyUtils.isNotNull(tp))
            return -8.900295434028806e-308;
        // The inner copy is used only when both its position and value are set, which holds once
        // smoothPass has saved the original.
        final Point op = (TrackedPoint.getInner(tp).hasPositionAndValue() ? TrackedPoint.getInner(tp) : tp);
        if (component == 1) {
            return op.value;
        } else if (component == 2) {
            return op.position;
        } else if (component == 3) {
            return op.derivative;
        }
        return -8.900295434028806e-308;
    }

    /**
     * Returns difference between the latest item and first item of this linked queue,
     * based on the temporal coordinate of the items.
     */
    public static long timeSpan (final LinkedQueue<? extends TrackedPoint> points) {
        // Newest time minus oldest time, e.g. 450 - 100 = 350; an empty or null queue gives 0.
        if (!MyUtils.isNotNull(points) || points.isEmpty()) {
            return 0L;
        }
        return CollectionUtils.peekLast(points).time - CollectionUtils.peekFirst(points).time;
    }

    /**
     * Returns difference between the latest item and first item of this linked queue,
     * based on the values.
     */
    public static double valueSpan (final LinkedQueue<? extends TrackedPoint> points) {
        if (!MyUtils.isNotNull(points) || points.isEmpty()) {
            return 0;
        }
        return CollectionUtils.peekLast(points).value - CollectionUtils.peekFirst(points).value;
    }

    /**
     * Returns difference between the latest item and first item of this linked queue,
     * based on the spatial coordinate of the items.
     */
    public static double positionSpan (final LinkedQueue<? extends TrackedPoint> points) {
        if (!MyUtils.isNotNull(points) || points.isEmpty()) {
            return 0;
        }
        return CollectionUtils.peekLast(points).position - CollectionUtils.peekFirst(points).position;
    }

    /**
     * Returns average of the sequence of absolute differences between the center and extracted values.
     */
    public static <T> double meanAbsDiff (final double center, final List<T> items, final ValueExtractor<T> extractor) {
        // Invalid extracted values are skipped, e.g. center 10 with values 8, 13 and one invalid
        // value gives differences 2 and 3 and a mean of 2.5.
        if (!MyUtils.isNotNull(items) || !isValid(center)) {
            return -8.900295434028806e-308;
        }

        final int size = items.size();
        if (size <= 0)
            return -8.900295434028806e-308;

        final SampleWindow diffs = new SampleWindow(size);
        double value;
        for (T item : items) {
            value = extractor.extractValue(item);
            if (isValid(value)) {
                diffs.add(Math.abs(value - center));
            }
        }
        return diffs.mean();
    }

    /**
     * Returns the element at the index in the first list, or, past its end,
     * the element of the second list at the remaining index clamped to its bounds.
     */
    static <T> T getAcross (final int index, final List<? extends T> first, final List<? extends T> second) {
        // Example with a first list of size 3 and a second list of size 2: index 4 maps to second
        // index 1, and index 9 is clamped to 1 as well; an empty second list gives null.
        if (index < first.size()) {
            return first.get(index);
        }
        if (!second.isEmpty()) {
            return second.get(MyUtils.clamp(0, index - first.size(), second.size() - 1));
        }
        return null;
    }

    /**
     * Returns the points linearly interpolated between start and end, stepping by position;
     * null if there are fewer than two steps.
     */
    public static ArrayList<TrackedPoint> interpolateByDistance (final TrackedPoint start, final TrackedPoint end, final double distanceSerialStep, final int maxNumSteps) {
        // numSteps is the span divided by the step, truncated toward zero; e.g. positions 0 to 10
        // with step 2.5 give 4 steps and interior points at 2.5, 5 and 7.5. Endpoints are not
        // included, and a zero or negative span gives null.
        if (start == null || end == null || !start.isFullyDefined() || !end.isFullyDefined() || !(distanceSerialStep > 0)) {
            return null;
        }
        long numSteps = (long) ((end.position - start.position) / distanceSerialStep);
        if (maxNumSteps > 0) {
            numSteps = Math.min(maxNumSteps, numSteps);
        }
        if (numSteps <= 1) {
            return null;
        }
        // The list holds numSteps - 1 interior points, so its initial capacity is set to that
        // count.
        final ArrayList<TrackedPoint> points = new ArrayList<>((int) (numSteps - 1));
        final double positionSerialStep = (end.position - start.position) / numSteps;
        final double valueSerialStep = (end.value - start.value) / numSteps;
        // Integer division truncates the time step, e.g. times 0 to 10 over 4 steps step by 2,
        // giving 2, 4 and 6.
        final long timeSerialStep = (end.time - start.time) / numSteps;
        final double derivativeSerialStep = (end.derivative - start.derivative) / numSteps;
        final double secondDerivativeSerialStep = (end.secondDerivative - start.secondDerivative) / numSteps;

        double value, position, derivative, secondDerivative;
        long time;

        for (int i = 1; i < numSteps; ++i) {
            // If either endpoint lacks a valid component, every interior point copies the end
            // point's component unchanged.
            position = areValid(start.position, end.position) ? start.position + (i * positionSerialStep) : end.position;
            value = areValid(start.value, end.value) ? start.value + (i * valueSerialStep) : end.value;
            // Both times have already passed isFullyDefined, so the end-time fallback is not
            // reached for time.
            time = areTimesValid(start.time, end.time) ? start.time + (i * timeSerialStep) : end.time;
            derivative = areValid(start.derivative, end.derivative) ? start.derivative + (i * derivativeSerialStep) : end.derivative;
            secondDerivative = areValid(start.secondDerivative, end.secondDerivative) ? start.secondDerivative + (i * secondDerivativeSerialStep) : end.secondDerivative;
            CollectionUtils.appendItem(points, new SamplePoint(value, position, time, derivative, secondDerivative));
        }

        return points;
    }

    /**
     * Returns the points linearly interpolated between start and end, stepping by time;
     * null if there are fewer than two steps.
     */
    public static ArrayList<TrackedPoint> interpolateByTime (final TrackedPoint start, final TrackedPoint end, final long timeSerialStep, final int maxNumSteps) {
        // The step is recomputed as the span divided by the capped count, so a cap spreads the
        // points evenly; e.g. times 0 to 1000 with step 100 and a cap of 4 give times 250, 500 and
        // 750.
        if (start == null || end == null || !start.isFullyDefined() || !end.isFullyDefined() || timeSerialStep <= 0L) {
            return null;
        }
        long numSteps = (end.time - start.time) / timeSerialStep;
        if (maxNumSteps > 0) {
            numSteps = Math.min(maxNumSteps, numSteps);
        }
        if (numSteps <= 1) {
            return null;
        }
        final ArrayList<TrackedPoint> points = new ArrayList<>((int) (numSteps - 1));
        final double positionSerialStep = (end.position - start.position) / numSteps;
        final double valueSerialStep = (end.value - start.value) / numSteps;
        final long newTimeSerialStep = (end.time - start.time) / numSteps;
        final double derivativeSerialStep = (end.derivative - start.derivative) / numSteps;
        final double secondDerivativeSerialStep = (end.secondDerivative - start.secondDerivative) / numSteps;

        double value, position, derivative, secondDerivative;
        long time;

        for (int i = 1; i < numSteps; ++i) {
            position = areValid(start.position, end.position) ? start.position + (i * positionSerialStep) : end.position;
            value = areValid(start.value, end.value) ? start.value + (i * valueSerialStep) : end.value;
            time = areTimesValid(start.time, end.time) ? start.time + (i * newTimeSerialStep) : end.time;
            derivative = areValid(start.derivative, end.derivative) ? start.derivative + (i * derivativeSerialStep) : end.derivative;
            secondDerivative = areValid(start.secondDerivative, end.secondDerivative) ? start.secondDerivative + (i * secondDerivativeSerialStep) : end.secondDerivative;
            CollectionUtils.appendItem(points, new SamplePoint(value, position, time, derivative, secondDerivative));
        }

        return points;
    }

    public static <T> double midpointValue (final List<T> series, final int from, final int to, final ValueExtractor<T> extractor) {
        if (series == null || extractor == null) {
            return -8.900295434028806e-308;
        }

        // Both endpoints come from CollectionUtils.getClamped at from and to - 1, the last index
        // of the half-open range.
        final T first = CollectionUtils.getClamped(series, from);
        final T last = CollectionUtils.getClamped(series, to - 1);
        final double firstValue = extractor.extractValue(first);
        final double lastValue = extractor.extractValue(last);
        // Halving before adding keeps the sum from overflowing for very large values.
        return firstValue / 2 + lastValue/ 2;
    }

    public static <T> double midpointValueAll (final List<T> series, final ValueExtractor<T> extractor) {
        // Spans the whole series, so it reads the first and the last element.
        return midpointValue(series, 0, series.size(), extractor);
    }

    public static <T> long midpointTime (final List<T> series, final int from, final int to, final TimeExtractor<T> extractor) {
        if (series == null || extractor == null) {
            return Long.MIN_VALUE;
        }

        final T first = CollectionUtils.getClamped(series, from);
        final T last = CollectionUtils.getClamped(series, to - 1);
        final long firstTime = extractor.extractTime(first);
        final long lastTime = extractor.extractTime(last);
        // Each time is halved with truncation before adding, which avoids long overflow, e.g. 3
        // and 5 give 1 + 2 = 3.
        return firstTime / 2 + lastTime/ 2;
    }

    public static <T> long midpointTimeAll (final List<T> series, final TimeExtractor<T> extractor) {
        return midpointTime(series, 0, series.size(), extractor);
    }

    /**
     * Besides NaN, infinities and the invalid marker, this rejects Long.MIN_VALUE converted to
     * double, so an unset time held in a double also counts as invalid.
     */
    public static boolean isValid (final double value) {
        return !(Double.isNaN(value)
                || Double.isInfinite(value)
                || value == -8.900295434028806e-308
                || value == Long.MIN_VALUE);
    }

    public static boolean areValid (final double v1, final double v2) {
        return (isValid(v1) && isValid(v2));
    }

    public static boolean areValid3 (final double v1, final double v2, final double v3) {
        return (isValid(v1) && isValid(v2) && isValid(v3));
    }

    public static boolean isValidWithTime (final double v, final long time) {
        return isValid(v) && isValidTime(time);
    }

    /**
     * Only the Long.MIN_VALUE marker is invalid; negative and zero times are accepted.
     */
    public static boolean isValidTime (final long timeMs) {
        return timeMs != Long.MIN_VALUE;
    }

    public static boolean areTimesValid (final long t1, final long t2) {
        return (isValidTime(t1) && isValidTime(t2));
    }

    /**
     * Rounds x down to an even number and adds one, giving an odd number.
     */
    public static int nextOdd (final int x) {
        // Examples: 4 gives 5, 5 gives 5, 6 gives 7 and 3 gives 3.
        return ((x / 2) * 2 + 1);
    }

    public static double nanToZero (final double value) {
        // Maps NaN, infinities and both markers to 0.0.
        return !isValid(value) ? 0.0 : value;
    }

    public static boolean lessThan (final double v1, final double v2) {
        // False whenever either operand is invalid, so !lessThan does not imply greater-or-equal.
        return areValid(v1, v2) && v1 < v2;
    }

    public static boolean greaterThan (final double v1, final double v2) {
        return areValid(v1, v2) && v1 > v2;
    }

    /**
     * After a fit, computeFit uses this to move the consumed anchor from the head of points to the
     * end of the history.
     */
    private static <T extends TrackedPoint> void moveFirst (final LinkedQueue<T> srcPoints, final LinkedQueue<T> dstPoints) {
        if (!MyUtils.areNotNull(srcPoints, dstPoints)) {
            return;
        }
        final T first = srcPoints.pollFirst();
        if (first != null) {
            dstPoints.addLast(first);
        }
    }

    /**
     * Removes the oldest points that lie beyond the distance and time ranges from the latest point,
     * keeping at least minRange points, and returns the remaining position span,
     * or the time span when no distance range is given; 0 if the span is shorter than the ranges.
     */
    public static double windowedDelta (final Deque<TrackedPoint> points, final double distanceRange, final long timeRange, int minRange,
                                        final List<TrackedPoint> outStashed, final boolean strictSpan) {
        // Example with positions 0, 3, 6, 9, 12, distance range 5, no time range and minRange 1:
        // three leading points lie more than 5 before 12. A strict span removes two and returns 12
        // - 6 = 6, while a non-strict span removes three and returns 0, because 12 - 9 = 3 is
        // below the range.
        if (points == null) {
            return 0.0;
        }

        // Drops the oldest entries while the deque holds more than ten million.
        if (points.size() > 10_000_000) { // Avoid memory overuse
            while (points.size() > 10_000_000) {
                points.pollFirst();
            }
        }

        // At least one point always stays in the deque.
        minRange = Math.max(1, minRange);

        // Trim the old values
        if (points.size() > minRange) {
            // Counts leading points that exceed both given ranges from the newest point while more
            // than minRange would remain; an invalid range puts no condition on that axis.
            final int size = points.size();
            final Point last = CollectionUtils.peekLast(points);
            int count = 0;
            // If the iterator throws NoSuchElementException, counting stops at the count reached
            // so far.
            try {
                for (Point point : points) {
                    if (size - count > minRange
                            && (!isValid(distanceRange) || last.position - point.position > distanceRange)
                            && (!isValidTime(timeRange) || last.time - point.time > timeRange))
                    {
                        ++count;
                    } else {
                        break;
                    }
                }
            } catch (NoSuchElementException ignore) {
            }

            // Remove the old items, moving them to 'outStashed' if it is given.
            if (outStashed == null) {
                // With a strict span, one fewer point is removed, so the newest point beyond the
                // range stays and the remaining span covers at least the range.
                while (--count >= (strictSpan ? 1 : 0)) {
                    points.pollFirst();
                }
            } else {
                while (--count >= (strictSpan ? 1 : 0)) {
                    final TrackedPoint removed = points.pollFirst();
                    if (removed != null) {
                        outStashed.add(removed);
                    }
                }
            }
        }

        if (points.size() >= minRange) {
            final Point first = CollectionUtils.peekFirst(points);
            final Point last = CollectionUtils.peekLast(points);
            final long dt = last.time - first.time;
            if (isValidTime(timeRange)) {
                // A time span that MyUtils.isAtLeastLong finds shorter than timeRange yields 0
                // even when the distance range is met.
                if (!MyUtils.isAtLeastLong(Math.abs(dt), timeRange)) {
                    return 0.0;
                }
            }
            if (!isValid(distanceRange)) {
                // With no distance range, the time span itself is returned as a double.
                return dt;
            } else {
                // The signed position span is returned, so a series that moves backward gives a
                // negative result.
                final double dValue = last.position - first.position;
                if (!MyUtils.isAtLeast(Math.abs(dValue), distanceRange)) {
                    return 0.0;
                }
                return dValue;
            }
        }
        return 0.0;
    }

    /**
     * Peak of the standard normal density; GaussianKernel uses it as its default scale.
     */
    private static final double INV_SQRT_2PI = 1.0 / Math.sqrt(2 * Math.PI);

    /**
     * Gets 1.0 / SQRT(2.0 * PI) constant.
     */
    static double getInvSqrt2Pi () {
        // Lets GaussianKernel read the shared constant.
        return INV_SQRT_2PI;
    }

    /**
     * Same as {@link #windowedDelta(Deque, double, long, int, List, boolean) windowedDelta} without stashing, with a strict span.
     */
    public static double measureWindow (final Deque<TrackedPoint> points, final double distanceRange, final long timeRange, final int minRange) {
        // measureWindow never stashes removed points, keeps the newest point that is beyond the
        // range, and returns the measured span.
        return windowedDelta(points, distanceRange, timeRange, minRange, null, true);
    }

    private static boolean isSeparated (TrackedPoint p1, TrackedPoint p2, final double distanceRange, final long timeRange) {
        // Each given range requires at least half its size, e.g. distance range 10 separates
        // positions 0 and 5 but not 0 and 4.9; an invalid range puts no condition on that axis,
        // and if both are invalid the points always count as separated.
        return ((!isValid(distanceRange) || Math.abs(p1.position - p2.position) >= distanceRange / 2)
                & (!isValidTime(timeRange) || Math.abs(p1.time - p2.time) >= timeRange / 2)
        );
    }

    /**
     * Returns the measured full window as a distance and time pair, or null when neither part is
     * valid.
     */
    private static MyUtils.DoubleLongPair computeWindow (final Deque<? extends TrackedPoint> fitted, final LinkedQueue<? extends TrackedPoint> points,
                                      final double distanceRange, final long timeRange) {
        if (fitted == null || points == null) {
            return null;
        }

        double measuredRange;
        long measuredTimeRange;

        if (!isValid(distanceRange) && !isValidTime(timeRange)) {
            // No ranges given: twice the span of the points
            measuredRange = positionSpan(points) * 2.0;
            measuredTimeRange = timeSpan(points) * 2L;
        } else {
            // Both parts stay invalid unless the separation tests below succeed.
            measuredRange = -8.900295434028806e-308;
            measuredTimeRange = Long.MIN_VALUE;

            if (!fitted.isEmpty() && !points.isEmpty()) {
                final TrackedPoint anchor = CollectionUtils.peekFirst(points);
                final TrackedPoint first = CollectionUtils.peekFirst(fitted);
                final TrackedPoint last = CollectionUtils.peekLast(points);

                final boolean firstSeparated = isSeparated(first, anchor, distanceRange, timeRange);
                // A window is measured only when the oldest history point and the newest pending
                // point are each at least half a range away from the anchor.
                if (isSeparated(last, anchor, distanceRange, timeRange) & firstSeparated) {
                    final Point head = CollectionUtils.headOrNull(fitted);
                    // The head of the history bounds the window on the backward side.
                    final double ddist = Math.abs(head.position - anchor.position);
                    final long dtime = Math.abs(head.time - anchor.time);

                    TrackedPoint other;
                    // Walks from the newest point toward the anchor and overwrites the result at
                    // each separated point, so the oldest separated point wins. Example with
                    // anchor time 1000, range 400 and head 700: 1500 gives 2*min(500,300) = 600,
                    // 1300 gives 600, then 1100 is only 100 away and ends the walk.
                    for (Iterator<? extends TrackedPoint> iterator = points.descendingIterator(); iterator.hasNext(); ) {
                        other = iterator.next();
                        if (!isSeparated(other, anchor, distanceRange, timeRange)) {
                            break;
                        }
                        if (isValid(distanceRange)) {
                            measuredRange = 2 * Math.min(other.position - anchor.position, ddist);
                        }
                        if (isValidTime(timeRange)) {
                            measuredTimeRange = 2 * Math.min(other.time - anchor.time, dtime);
                        }
                    }
                }
            }
        }

        if (isValid(measuredRange) || isValidTime(measuredTimeRange)) {
            return new MyUtils.DoubleLongPair(measuredRange, measuredTimeRange);
        } else {
            return null;
        }
    }

    private static MyUtils.DoubleLongPair fitBounds (final FitParams params) {
        if (params == null || params.points == null) {
            return null;
        }

        // Caps the padding: extendSeries makes at most 3 * 30 copies.
        final int backlogSize = 30;

        if (params.ownLists) {
            // Copies of the queues keep the caller's queues untouched when ownLists is set.
            params.points = new LinkedQueue<>(params.points);
            if (MyUtils.isNotNull(params.fitted)) {
                params.fitted = new LinkedQueue<>(params.fitted);
            }
        }
        if (params.fitted == null) {
            params.fitted = new LinkedQueue<>();
        }

        final TrackedPoint anchor = CollectionUtils.peekFirst(params.points);

        if (anchor != null) {
            if (params.fitted.isEmpty()) {
                // An empty history is filled with shifted copies of the anchor reaching back about
                // half a range, so the backward sampling has values to use.
                LinkedQueue<TrackedPoint> extended = extendBackward(anchor, anchor, params.distanceLimit, params.timeLimit, backlogSize);
                if (extended != null) {
                    CollectionUtils.appendAll(params.fitted, extended);
                }
            } else {
                final TrackedPoint first = params.fitted.getFirst();
                // If the oldest history point is still within half a range of the anchor, more
                // padding is prepended behind it.
                if (!isSeparated(first, anchor, params.distanceLimit, params.timeLimit)) {
                    LinkedQueue<TrackedPoint> extended = extendBackward(first, anchor, params.distanceLimit, params.timeLimit, backlogSize);
                    if (extended != null) {
                        CollectionUtils.prependAll(params.fitted, extended);
                    }
                }
            }
        }

        final MyUtils.DoubleLongPair measuredRange = computeWindow(params.fitted, params.points, params.distanceLimit, params.timeLimit);

        if (measuredRange != null && !params.ownLists) {
            // Halving an invalid part keeps the marker unchanged, so that axis puts no limit on
            // trimming.
            final double halfRange = isValid(measuredRange.first)
                    ? measuredRange.first / 2
                    : measuredRange.first;
            final long halfTimeRange = isValidTime(measuredRange.second)
                    ? measuredRange.second / 2
                    : measuredRange.second;
            // Trim the fitted history to half of the measured window
            measureWindow(params.fitted, halfRange, halfTimeRange, 1);
        }

        return measuredRange;
    }

    /**
     * Computes the fit with the distance limit cleared.
     */
    public static FitResult fitFromScratch (final FitParams params) {
        if (params != null) {
            params.distanceLimit = -8.900295434028806e-308;
        }
        return computeFit(params);
    }

    /**
     * Fits the data once.
     */
    public static FitResult computeFit (final FitParams params) {
        // Returns an unset FitResult when params is null, no window can be measured or there is no
        // anchor. Example with time range 600 and window 7: the step is 100, and values are
        // sampled at plus and minus 100, 200 and 300 around the anchor, covering half the range on
        // each side.
        final FitResult result = new FitResult();
        if (params == null) {
            return result;
        }

        final double unit = params.smoothing;
        // fitBounds must run first, because it creates or pads the history that the backward walk
        // and the window size depend on.
        final MyUtils.DoubleLongPair measuredRange = fitBounds(params);

        if (!MyUtils.isNotNull(measuredRange)) {
            return result; // Quit if invalid measured bounds
        }

        // The window is at least 3 and odd, so the divisor below is at least 2.
        final int fitWindowSize = computeSmoothWindow(params);
        final long timeRange = measuredRange.second;
        final long timeStep = timeRange / (fitWindowSize - 1);
        final TrackedPoint anchor = CollectionUtils.peekFirst(params.points);
        if (anchor == null) {
            return result;
        }
        final double anchorPosition = anchor.position;
        final long anchorTime = anchor.time;
        final double anchorSecondDerivative = anchor.secondDerivative;

        final SampleWindow fitted = new SampleWindow(fitWindowSize);
        final SampleWindow squares = params.withVariance ? new SampleWindow(fitWindowSize) : null;
        final SampleWindow weights = new SampleWindow(fitWindowSize);

        // Kind 1 gives uniform weights and kind 0 Gaussian weights.
        final GaussianKernel kernel = new GaussianKernel(params.uniform ? 1 : 0);

        // Without a valid anchor time no value is fitted; estimateRatio also returns the invalid
        // marker in that case.
        final boolean hasTime = isValidTime(anchorTime);

        double fittedValue = -8.900295434028806e-308;
        double fittedError = -8.900295434028806e-308;

        if (hasTime) {
            // Sets sigma to timeRange divided by smoothing.
            kernel.setBandwidth(timeRange, unit);
            double value;
            double weight;

            // The anchor's own value enters with the peak weight, at offset 0.
            if (isValid(anchor.value)) {
                weight = kernel.weight(0.0);
                fitted.add(anchor.value * weight);
                weights.add(weight);
                if (params.withVariance) {
                    squares.add(weight * MyUtils.square(anchor.value));
                }
            }

            // Values are sampled at equal time steps on both sides of the anchor:
            // backward through the fitted history, forward through the points.
            final Iterator<TrackedPoint> iterBackward = params.fitted.descendingIterator();
            // The forward iterator starts at the anchor itself, which is the first element of
            // points.
            final Iterator<TrackedPoint> iterForward = params.points.iterator();

            if (iterBackward.hasNext() && iterForward.hasNext()) {
                TrackedPoint nextBackward = iterBackward.next(), nextForward = iterForward.next();
                TrackedPoint startPoint = anchor;
                TrackedPoint startPoint2 = anchor;

                // The iterators keep their place across steps, so each queue is walked once
                // overall rather than once per step.
                for (int i = 1; i <= fitWindowSize / 2; ++i) {
                    final long relTime = i * timeStep;
                    final long timeLeft = anchorTime - relTime;
                    final long timeRight = anchorTime + relTime;
                    weight = kernel.weight(relTime);

                    while (true) {
                        // Points with unset times are skipped; when a queue runs out before
                        // reaching the target time, that step adds nothing on this side.
                        if (!isValidTime(nextBackward.time)) {
                            if (iterBackward.hasNext()) {
                                nextBackward = iterBackward.next();
                                continue;
                            }
                        } else if (nextBackward.time <= timeLeft) {
                            // nextBackward is the first point at or before the target and
                            // startPoint the newer neighbour, so the value is interpolated between
                            // the two points that bracket the target.
                            value = interpolateValue(startPoint, nextBackward, timeLeft);
                            if (isValid(value)) {
                                fitted.add(weight * value);
                                weights.add(weight);
                                if (params.withVariance) {
                                    squares.add(MyUtils.square(value) * weight);
                                }
                            }
                        } else if (iterBackward.hasNext()) {
                            // The target lies further back, so the walk moves one point older and
                            // keeps the current point as the newer bracket end.
                            final TrackedPoint following = iterBackward.next();
                            startPoint = nextBackward;
                            nextBackward = following;
                            continue;
                        }
                        break;
                    }

                    while (true) {
                        if (!isValidTime(nextForward.time)) {
                            if (iterForward.hasNext()) {
                                nextForward = iterForward.next();
                                continue;
                            }
                        } else if (nextForward.time >= timeRight) {
                            // Mirror of the backward walk: the first point at or after the target
                            // is interpolated against the last point before it.
                            value = interpolateValue(startPoint2, nextForward, timeRight);
                            if (isValid(value)) {
                                fitted.add(weight * value);
                                weights.add(weight);
                                if (params.withVariance) {
                                    squares.add(weight * MyUtils.square(value));
                                }
                            }
                        } else if (iterForward.hasNext()) {
                            final TrackedPoint following = iterForward.next();
                            startPoint2 = nextForward;
                            nextForward = following;
                            continue;
                        }
                        break;
                    }
                }
            }

            // Dividing by the weight sum gives a weighted mean in which the kernel's constant
            // scale cancels.
            final double wsum = weights.sum();
            if (wsum != 0.0) {
                fittedValue = fitted.sum() / wsum;
                // The spread is taken as the square root of the weighted mean of squares minus the
                // square of the weighted mean.
                if (params.withVariance) {
                    // Standard deviation from the weighted mean of squares
                    fittedError = MyUtils.sqrt(squares.sum() / wsum - MyUtils.square(fittedValue));
                }
            }
        }

        // estimateRatio clears and reuses the fitted and weights windows, so it must run only
        // after the value has been computed from them.
        final double rate = estimateRatio(params, timeRange, kernel, fitted, weights);

        // The position, time and second derivative are copied from the anchor; the derivative slot
        // receives the estimated rate.
        result.assignAll(fittedValue, anchorPosition, anchorTime, rate, anchorSecondDerivative);
        if (params.withVariance) {
            result.stdError = fittedError;
        }
        if (!params.ownLists) {
            // Moving the anchor into the history makes the next call fit the next point.
            moveFirst(params.points, params.fitted);
        }

        return result;
    }

    /**
     * Splits the points into the newer half (by time limit) and the older part before it,
     * and fits the newer half with the older part as its history.
     */
    public static FitResult fitSplitSeries (final FitParams params) {
        // Example with time limit 1000 and points every 100 from 0 to 1500: the newer half is 1000
        // to 1500, the first span of at least 500, and the history collects 900 back to 500,
        // stopping at the first point at least 500 before the new anchor. The fit then runs on new
        // queues through a copy of params.
        final FitResult result = new FitResult();
        if (params == null || params.points == null || !isValidTime(params.timeLimit)) {
            return result;
        }

        final LinkedQueue<TrackedPoint> points = params.points;

        // Only running, if the history covers the time limit
        if (timeSpan(points) < params.timeLimit) {
            return result;
        }

        final LinkedQueue<TrackedPoint> fitted = new LinkedQueue<>();
        final LinkedQueue<TrackedPoint> points2 = new LinkedQueue<>();
        TrackedPoint pt;

        final Iterator<TrackedPoint> iterator = points.descendingIterator();
        while (iterator.hasNext()) {
            pt = iterator.next();
            points2.addFirst(pt);

            // Integer half of the limit; collection stops once the newer part spans at least that
            // much.
            if (timeSpan(points2) >= params.timeLimit / 2) { // Divide into 2 parts by half-time-range
                break;
            }
        }

        // These checks guard against an empty part, in which case no fit runs.
        if (!CollectionUtils.isNotEmpty(points2)) {
            return result;
        }

        // The oldest point of the newer part becomes the anchor.
        final TrackedPoint first = CollectionUtils.peekFirst(points2);

        while (iterator.hasNext()) {
            pt = iterator.next();
            fitted.addFirst(pt);
            if (Math.abs(pt.time - first.time) >= params.timeLimit / 2) {
                break; // Divide into 2 parts by half-time-range
            }
        }

        if (!CollectionUtils.isNotEmpty(fitted)) {
            return result;
        }

        final FitParams params2 = new FitParams(params);
        params2.points = points2;
        params2.fitted = fitted;

        // The history span is measured from the element CollectionUtils.headOfQueue returns to the
        // anchor.
        final long timeRange = Math.abs(CollectionUtils.headOfQueue(fitted).time - first.time);

        if (timeRange < params.timeLimit / 2) {
            // If the history covers less than half the limit, the limit shrinks to twice the
            // covered span so the window matches the available data.
            params2.timeLimit = timeRange * 2;
        }

        // fitFromScratch clears the distance limit only on the copy, leaving the caller's params
        // unchanged.
        return fitFromScratch(params2);
    }

    public static class GaussianKernel {
        // Kind 1 gives uniform weights, any other kind Gaussian weights
        private volatile int kind = 0;

        /**
         * The defaults give the standard normal density, with precision -0.5 and scale 1/sqrt(2π).
         */
        private volatile double precision = -0.5;
        private volatile double scale = Smoothing.getInvSqrt2Pi() / 1.0;

        public GaussianKernel (final int kind) {
            this.kind = kind;
        }

        public double weight (final double x) {
            // Kind 1 ignores x and weights every sample equally.
            if (kind == 1) {
                return 1.0;
            } else {
                // Computes scale times exp(precision * x^2), e.g. with sigma 120 a sample 120 away
                // gets scale times exp(-0.5).
                return scale * MyUtils.exp((x * x * precision));
            }
        }

        public GaussianKernel setBandwidth (double d, double h) {
            // A non-positive d keeps the current parameters.
            if (d > 0) {
                // The expression evaluates left to right as 2 * (d/h)^2, so precision is -1/(2
                // sigma^2) with sigma = d/h, and the scale uses h.
                precision = -1.0 / (2.0 * d / h * d / h);
                scale = Smoothing.getInvSqrt2Pi() / h;
            }
            return this;
        }
    }

    private static int computeWindowSize (final FitParams params) {
        // Derivative sample count: the queue total, at least 3, capped by maxWindow (floor 3),
        // then made odd; e.g. a total of 15 with maxWindow 8 gives nextOdd(8) = 9.
        return nextOdd(Math.min(
                Math.max(3, CollectionUtils.sizeOfQueue(params.fitted) + CollectionUtils.sizeOfQueue(params.points)),
                Math.max(3, params.maxWindow)
        ));
    }

    private static int computeSmoothWindow (final FitParams params) {
        // Same as the derivative count but capped by minWindow; e.g. a total of 12 with minWindow
        // -1 gives 3.
        return nextOdd(Math.min(
            Math.max(3, CollectionUtils.sizeOfQueue(params.fitted) + CollectionUtils.sizeOfQueue(params.points)),
            Math.max(3, params.minWindow)
        ));
    }

    private static double estimateRatio (final FitParams params,
                                  final long timeRange,
                                  final GaussianKernel weightFactory,
                                  final SampleWindow derivativeValues,
                                  final SampleWindow weightValues)
    {
        // A positive, valid scaleTime is required; it sets the kernel bandwidth here, while the
        // measured range only limits the step.
        if (params == null || params.points == null || params.points.size() <= 0
                || !isValidTime(params.scaleTime) || params.scaleTime <= 0)
        {
            return -8.900295434028806e-308;
        }

        final TrackedPoint anchor = CollectionUtils.peekFirst(params.points);
        final long anchorTime = anchor.time;

        if (!isValidTime(anchorTime)) {
            return -8.900295434028806e-308;
        }

        final double unit = params.smoothing;
        final int sampleSize = computeWindowSize(params);
        // Example with time range 600, scaleTime 400 and 5 samples: 400 / 4 = 100, so derivatives
        // are sampled at plus and minus 100 and 200.
        final long halfTimeRange = isValidTime(timeRange) && timeRange > 0 ? Math.min(timeRange, params.scaleTime) : params.scaleTime;
        final long timeStep = halfTimeRange / (sampleSize - 1);

        // The windows come from computeFit and still hold value samples, so they are cleared
        // before use.
        derivativeValues.clear();
        weightValues.clear();

        double weight;
        double rate;

        weightFactory.setBandwidth(params.scaleTime, unit);

        // An unset anchor derivative is left out rather than counted as zero.
        if (isValid(anchor.derivative)) {
            weight = weightFactory.weight(0.0);
            derivativeValues.add(anchor.derivative * weight);
            weightValues.add(weight);
        }

        // Derivatives are sampled at equal time steps on both sides of the anchor:
        // backward through the fitted history, forward through the points.
        final Iterator<TrackedPoint> iterBackward = params.fitted.descendingIterator();
        // The walk matches the value fit but interpolates derivatives through interpolateRate.
        final Iterator<TrackedPoint> iterForward = params.points.iterator();

        if (iterBackward.hasNext() && iterForward.hasNext()) {
            TrackedPoint nextBackward = iterBackward.next(), nextForward = iterForward.next();
            TrackedPoint startPoint = anchor;
            TrackedPoint startPoint2 = anchor;

            for (int i = 1; i <= sampleSize / 2; ++i) {
                final long relTime = i * timeStep;
                final long timeLeft = anchorTime - relTime;
                final long timeRight = anchorTime + relTime;

                weight = weightFactory.weight(relTime);

                while (true) {
                    if (!isValidTime(nextBackward.time)) {
                        if (iterBackward.hasNext()) {
                            nextBackward = iterBackward.next();
                            continue;
                        }
                    } else if (nextBackward.time <= timeLeft) {
                        // An invalid rate, such as a bracket point without a derivative, adds
                        // nothing for this step.
                        rate = interpolateRate(startPoint, nextBackward, timeLeft);
                        if (isValid(rate)) {
                            derivativeValues.add(rate * weight);
                            weightValues.add(weight);
                        }
                    } else if (iterBackward.hasNext()) {
                        final TrackedPoint following = iterBackward.next();
                        startPoint = nextBackward;
                        nextBackward = following;
                        continue;
                    }
                    break;
                }

                while (true) {
                    if (!isValidTime(nextForward.time)) {
                        if (iterForward.hasNext()) {
                            nextForward = iterForward.next();
                            continue;
                        }
                    } else if (nextForward.time >= timeRight) {
                        rate = interpolateRate(startPoint2, nextForward, timeRight);
                        if (isValid(rate)) {
                            derivativeValues.add(rate * weight);
                            weightValues.add(weight);
                        }
                    } else if (iterForward.hasNext()) {
                        final TrackedPoint following = iterForward.next();
                        startPoint2 = nextForward;
                        nextForward = following;
                        continue;
                    }
                    break;
                }
            }
        }

        final double wsum = weightValues.sum();

        // With no valid sample, the weight sum is 0 and the invalid marker is returned.
        if (wsum != 0.0) {
            return derivativeValues.sum() / wsum;
        } else {
            return -8.900295434028806e-308;
        }
    }

    private static double interpolateValue (final TrackedPoint p1, final TrackedPoint p2, final long time) {
        // Both points need a time and a value, or the invalid marker is returned.
        if (!p1.hasTimeAndValue() || !p2.hasTimeAndValue()) {
            return -8.900295434028806e-308;
        }
        double value = p1.value;
        final long dt = p2.time - p1.time;
        if (dt != 0) {
            // Linear interpolation, e.g. (100, 10) and (200, 20) at time 150 give 15; a target
            // outside the pair extrapolates along the same line.
            final double delta = (p2.value - p1.value) * (time - p1.time) / dt;
            // When the delta is not finite, or both times are equal, p1's value is returned
            // unchanged.
            if (MyUtils.isFinite(delta)) {
                value += delta;
            }
        }
        return value;
    }

    private static double interpolateRate (final TrackedPoint p1, final TrackedPoint p2, final long time) {
        // Only the times are required; if either derivative is invalid, p1's derivative is
        // returned as it stands, possibly the invalid marker, which callers then drop.
        if (!p1.hasTime() || !p2.hasTime()) {
            return -8.900295434028806e-308;
        }
        double rate = p1.derivative;
        if (isValid(p1.derivative) && isValid(p2.derivative)) {
            final double r2 = p2.derivative; final long timeEnd = p2.time;
            final long dt = timeEnd - p1.time;
            if (dt != 0) {
                final double delta = (r2 - p1.derivative) * (time - p1.time) / dt;
                if (MyUtils.isFinite(delta)) {
                    rate += delta;
                }
            }
        }
        return rate;
    }

    /**
     * Reads the middle of [from, to) without sorting, so the range must already be sorted; e.g. 1,
     * 3, 5, 7 gives (3 + 5) / 2 = 4, and an empty range gives the invalid marker.
     */
    public static double median (double[] array, int from, int to) {
        double value;
        if (array == null || (to - from) <= 0) {
            value = -8.900295434028806e-308;
        } else {
            if (((to - from) & 1) == 1) { // Odd size
                value = array[from + (to - from) / 2];
            } else {
                value = (array[from + (to - from) / 2 - 1] + array[from + (to - from) / 2]) / 2.0;
            }
        }
        return value;
    }

    /**
     * The even case divides by 2 in integer arithmetic, e.g. 3 and 6 give 4; an empty range gives
     * Long.MIN_VALUE.
     */
    public static long medianLong (long[] array, int from, int to) {
        long value;
        if (array == null || (to - from) <= 0) {
            value = Long.MIN_VALUE;
        } else {
            if (((to - from) & 1) == 1) { // Odd size
                value = array[from + (to - from) / 2];
            } else {
                value = (array[from + (to - from) / 2 - 1] + array[from + (to - from) / 2]) / 2L;
            }
        }
        return value;
    }

    public static TrackedPoint average (final TrackedPoint p1, final TrackedPoint p2) {
        if (p1 == null || p2 == null) {
            return null;
        }
        // Starts as a copy of p1, including its inner copy and fixed flag; if either point lacks
        // position or value, that plain copy is returned.
        final SamplePoint avg = new SamplePoint(p1);
        if (p1.hasPositionAndValue() && p2.hasPositionAndValue()) {
            avg.value = (p1.value + p2.value) * 0.5;
            avg.position = (p1.position + p2.position) * 0.5;
            if (p1.isFullyDefined() && p2.isFullyDefined()) {
                // Halves are added to avoid long overflow; the time is averaged only when both
                // points are fully defined.
                avg.time = p1.time / 2 + p2.time / 2;
            }
            // Each derivative is averaged only when both sides are valid; otherwise p1's
            // derivative is kept.
            if (areValid(p1.derivative, p2.derivative)) {
                avg.derivative = (p1.derivative + p2.derivative) * 0.5;
            }
            if (areValid(p1.secondDerivative, p2.secondDerivative)) {
                avg.secondDerivative = (p1.secondDerivative + p2.secondDerivative) * 0.5;
            }
        }
        return avg;
    }

    public static double defaultInvalid () {
        // Every invalid-value helper ignores its argument and returns the marker.
        return invalidValue(0.0);
    }

    public static double invalidValue (final double value) {
        return -8.900295434028806e-308;
    }

    public static long invalidTime (final long timeMs) {
        return Long.MIN_VALUE;
    }

    private static LinkedQueue<TrackedPoint> extendSeries (final boolean forward,
                                                           final TrackedPoint referencePoint,
                                                           final TrackedPoint limitingPoint,
                                                           final double distanceRange, final long timeRange, final int maxNumSegments)
    {
        // A null point or a negative segment count gives an empty queue, never null.
        final LinkedQueue<TrackedPoint> points = new LinkedQueue<>();
        if (limitingPoint == null || referencePoint == null || maxNumSegments < 0) {
            return points;
        }
        SamplePoint tp;

        // A count of 0 is treated as one segment.
        final int numSegments = Math.max(1, maxNumSegments);

        final int sign = forward ? 1 : -1;
        // Each step reaches half a range over the segments; an invalid range gives a step of 0, so
        // only one copy is made, since isSeparated then succeeds at once.
        final double distanceStep = sign * (isValid(distanceRange) ? distanceRange : 0) / 2;
        final long timeStep = sign * (isValidTime(timeRange) ? timeRange : 0) / 2;

        // Adds copies of the reference point shifted step by step until one is separated from the limiting point
        for (int i = 1; i <= 3 * numSegments; ++i) {
            // Example with reference time 1000, range 400 and 30 segments going backward: copy i
            // has time 1000 + (-200 * i) / 30, so copy 30 reaches 800, which is 200 away and ends
            // the loop with 30 copies.
            final double value = referencePoint.value;
            final double position = isValid(referencePoint.position) ? referencePoint.position + i * distanceStep / numSegments : referencePoint.position;
            final long time = isValidTime(referencePoint.time) ? referencePoint.time + i * timeStep / numSegments : referencePoint.time;
            final double rate = referencePoint.derivative;
            final double rate2 = referencePoint.secondDerivative;
            tp = new SamplePoint(value, position, time, rate, rate2);
            // Backward copies are pushed to the front, so the queue stays ordered oldest first
            // like the history it is merged into.
            if (forward) {
                CollectionUtils.pushBackQueue(points, tp);
            } else {
                CollectionUtils.pushFrontQueue(points, tp);
            }
            if (isSeparated(tp, limitingPoint, distanceRange, timeRange)) {
                break;
            }
        }
        return points;
    }

    public static LinkedQueue<TrackedPoint> extendBackward (final TrackedPoint referencePoint,
                                                            final TrackedPoint limitingPoint,
                                                            final double distanceRange, final long timeRange, final int maxNumSegments)
    {
        // The padding fitBounds adds to the history; value and derivatives are copied from the
        // reference point, and only position and time shift.
        return extendSeries(false, referencePoint, limitingPoint, distanceRange, timeRange, maxNumSegments);
    }

}
