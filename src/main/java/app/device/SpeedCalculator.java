/*
 * Feeds timed samples into a replaceable rate filter and returns its output as a TimedValue of the
 * filter's acceleration and lag time. Samples outside optional min and max bounds are rejected,
 * and before each accepted sample the filter is chosen again from the owner host's filter
 * interval, so a change of that setting swaps in a fresh filter. Unforced results are withheld
 * once the filter's last sample falls outside the twelve-second window.
 */
package app.device;

import lib.sublimis.utils.MyUtils;

import app.collect.UnitConverter;
import app.filter.LongIntervalFilter;
import app.filter.MediumIntervalFilter;
import app.filter.PresetFiveFilter;
import app.filter.PresetFourFilter;
import app.filter.PresetSixFilter;
import app.filter.PresetThreeFilter;
import app.filter.PresetTwoFilter;
import app.filter.ShortIntervalFilter;
import app.integral.AbstractFilter;
import app.integral.FixedRateEstimator;
import app.integral.Smoothing;
import app.integral.WindowedRate;

public class SpeedCalculator {

    /**
     * Half a second converted with secondsToNanos; every filter built here gets it as its
     * constructor argument.
     */
    public static final long HALF_SECOND_MS = UnitConverter.secondsToNanos(0.5);

    /**
     * Age limit for unforced results, compared between MyUtils.now() and the filter's last time.
     */
    protected final long windowMs = UnitConverter.secondsToNanos(12.0);
    protected final StrideSensor owner;
    protected boolean started = false;
    protected AbstractFilter filter;

    /**
     * Each bound is applied only when Smoothing.isValid accepts it.
     */
    private volatile double maxValue = -8.900295434028806e-308;
    private volatile double minValue = -8.900295434028806e-308;

    /**
     * Interval the current filter was chosen for; its start value 0 means an owner without
     * filtering keeps a preset chosen by id, because updateFilter(0) then sees no change.
     */
    protected long currentInterval = 0;

    public SpeedCalculator(StrideSensor owner) {
        this(owner, 0);
    }

    private SpeedCalculator(StrideSensor owner, int filterId) {
        this.owner = owner;

        // Unknown ids fall back to the fixed-rate estimator, like id 0.
        switch (filterId) {
            case 0:
            default:
                filter = new FixedRateEstimator(HALF_SECOND_MS);
                break;
            case 1:
                filter = new LongIntervalFilter(HALF_SECOND_MS);
                break;
            case 2:
                filter = new PresetTwoFilter(HALF_SECOND_MS);
                break;
            case 3:
                filter = new PresetThreeFilter(HALF_SECOND_MS);
                break;
            case 4:
                filter = new PresetFourFilter(HALF_SECOND_MS);
                break;
            case 5:
                filter = new PresetFiveFilter(HALF_SECOND_MS);
                break;
            case 6:
                filter = new PresetSixFilter(HALF_SECOND_MS);
                break;
        }
    }

    public SpeedCalculator(StrideSensor owner, long windowWidth, long period) {
        this.owner = owner;

        // Slot count is windowWidth / period with integer division, e.g. a 10 s window and a 0.5 s
        // period give 20; a zero period throws ArithmeticException.
        filter = new WindowedRate((int) (windowWidth / period), period);
    }

    public SpeedCalculator() {
        this(null, 0);
    }

    public SpeedCalculator(int filterId) {
        this(null, filterId);
    }

    public SpeedCalculator(long windowWidth, long period) {
        this(null, windowWidth, period);
    }

    private boolean isValid(double value, long time) {
        boolean ret = Smoothing.isValidWithTime(value, time);

        if (ret) {
            final boolean min = !Smoothing.isValid(minValue) || !(value < minValue);
            final boolean max = !Smoothing.isValid(maxValue) || !(value > maxValue);

            ret = max && min;
        }

        return ret;
    }

    private MyUtils.TimedValue buildResult() {
        final long lagTime = filter.getLagTime();

        return new MyUtils.TimedValue(filter.getAcceleration(), lagTime);
    }

    public SpeedCalculator setMinValue(double minValue) {
        this.minValue = minValue;

        return this;
    }

    public SpeedCalculator setMaxValue(double maxValue) {
        this.maxValue = maxValue;

        return this;
    }

    /**
     * Replaces the filter only when the interval changes, discarding the old filter's state.
     * Example: 5000 ms picks MediumIntervalFilter; moving to 3000 ms swaps in a new
     * ShortIntervalFilter; 0 or less returns to the fixed-rate estimator.
     */
    protected synchronized void updateFilter(long error) {
        if (error != currentInterval) {
            this.currentInterval = error;

            if (error <= 0) {
                filter = new FixedRateEstimator(HALF_SECOND_MS);
            } else if (error <= UnitConverter.millisecondsToNanoseconds(3500L)) {
                filter = new ShortIntervalFilter(HALF_SECOND_MS);
            } else if (error <= UnitConverter.millisecondsToNanoseconds(7500L)) {
                filter = new MediumIntervalFilter(HALF_SECOND_MS);
            } else {
                filter = new LongIntervalFilter(HALF_SECOND_MS);
            }
        }
    }

    /**
     * No owner or no host leaves the filter as it is.
     */
    protected synchronized void syncFromOwner() {
        final StrideSensor owner = this.owner;
        if (owner != null) {
            final Device host = owner.getHost();
            if (host != null) {
                if (host.isFiltering()) {
                    updateFilter(host.getFilterInterval());
                } else {
                    updateFilter(0);
                }
            }
        }
    }

    public synchronized AbstractFilter getFilter() {
        return filter;
    }

    public synchronized MyUtils.TimedValue getResult() {
        return getResultIfDue(false);
    }

    /**
     * A forced call always builds a result; otherwise null comes back when the filter's last time
     * is valid and not within windowMs of now.
     */
    public synchronized MyUtils.TimedValue getResultIfDue(boolean forced) {
        MyUtils.TimedValue ret = null;

        if (forced) {
            ret = buildResult();
        } else {
            final long time = MyUtils.now();
            final long filterTime = filter.getLastTime();

            if (!Smoothing.isValidTime(filterTime) || MyUtils.isWithin(time, filterTime, windowMs)) {
                ret = buildResult();
            }
        }

        return ret;
    }

    /**
     * Reports the filter's getLag value.
     */
    public synchronized long getSampleCount() {
        return filter.getLag();
    }

    /**
     * Bounds are checked before the filter is chosen again, so a rejected sample never swaps the
     * filter, and an accepted one is fed to the possibly new filter.
     */
    public synchronized boolean addSample(double value, long time) {
        boolean ret = false;

        if (isValid(value, time)) {
            syncFromOwner();

            ret = filter.updateTime(value, time);
        }

        return ret;
    }

    /**
     * Null whenever addSample returns false.
     */
    public synchronized MyUtils.TimedValue addSampleAndGet(double value, long time) {
        return addSample(value, time) ? getResult() : null;
    }

    /**
     * Clears the filter's state but keeps the filter type, currentInterval and bounds.
     */
    public synchronized void reset() {
        started = false;

        filter.reset();
    }
}
