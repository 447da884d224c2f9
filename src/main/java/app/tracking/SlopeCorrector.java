/*
 * Wraps a GradientEstimator and turns its output into slope and tilt values pushed to RideTracker.
 * While smoothing is enabled, onUpdate() admits samples every 5 ms and restarts after gaps of more
 * than five seconds; process() feeds the estimator, adds the accumulated correction and publishes
 * at most every 100 ms. Every half second, updateSlope() averages the difference between two
 * RideTracker metrics over two minutes into slopeOffset, which turns the corrected slope into a
 * tilt. Every two minutes, maybeCorrect() folds the estimator's pending change into accumulated,
 * and checkStop() resets everything when getSlope() exceeds MIN_SIN_SLOPE.
 */
package app.tracking;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.integral.WindowedRate;

import com.dorvero.urbanbiker.Constants;

import lib.sublimis.utils.MyUtils;

public class SlopeCorrector
{
    protected static final long SAMPLE_PERIOD = UnitConverter.secondsToNanos(0.005);
    protected static final long SHORT_WINDOW = UnitConverter.secondsToNanos(0.1);
    protected static final long HALF_SECOND = UnitConverter.secondsToNanos(0.5);
    protected static final long STALE_TIMEOUT = UnitConverter.secondsToNanos(5.0);

    protected static final long CORRECTION_WINDOW = UnitConverter.secondsToNanos(0.5);
    protected static final long LONG_WINDOW = UnitConverter.secondsToNanos(120.0);
    protected static final long TILT_WINDOW = UnitConverter.secondsToNanos(120.0);
    protected static final long MIN_WINDOW = UnitConverter.secondsToNanos(2.0);

    /**
     * maybeCorrect() applies corrections only when getSlope() is at or below this sine.
     */
    protected static final double MAX_SIN_SLOPE = Math.sin(Math.toRadians(
            UnitConverter.slopeToDegrees(0.75)));
    /**
     * checkStop() resets when getSlope() rises above this sine.
     */
    protected static final double MIN_SIN_SLOPE = Math.sin(Math.toRadians(
            UnitConverter.slopeToDegrees(15.0)));

    /**
     * Two LONG_WINDOWs at CORRECTION_WINDOW spacing: 120 * 2 / 0.5 = 480 entries.
     */
    protected static final int RING_SIZE = (int) (SlopeCorrector.LONG_WINDOW * 2 / SlopeCorrector.CORRECTION_WINDOW);

    protected final ThreadUtils.TimeGate slopeFilterFast = new ThreadUtils.TimeGate(SlopeCorrector.SAMPLE_PERIOD);
    protected final ThreadUtils.TimeGate slopeFilterMid = new ThreadUtils.TimeGate(SlopeCorrector.SHORT_WINDOW);
    protected final ThreadUtils.TimeGate slopeFilterSlow = new ThreadUtils.TimeGate(SlopeCorrector.HALF_SECOND);

    protected final ThreadUtils.TimeGate correctionFilter = new ThreadUtils.TimeGate(SlopeCorrector.CORRECTION_WINDOW);
    protected final ThreadUtils.TimeGate tiltFilter = new ThreadUtils.TimeGate(SlopeCorrector.TILT_WINDOW);
    protected final ThreadUtils.TimeGate stopFilter = new ThreadUtils.TimeGate(SlopeCorrector.MIN_WINDOW);

    protected final GradientEstimator gradient;
    protected final WindowedRate sampleRing;

    /**
     * Start times of the last RideTracker windows used, so the same window is not processed twice
     * in a row.
     */
    protected long lastTiltTime = Long.MIN_VALUE;
    protected long lastSlopeTime = Long.MIN_VALUE;

    protected long slopeRefTime = 0;

    /**
     * Keeps the reset value until updateSlope() finds a valid two-minute average; tilt is
     * published only once this passes isValid.
     */
    protected double slopeOffset = -8.900295434028806e-308;

    /**
     * Running sum of consumeResult() deltas, added to every published slope.
     */
    protected double accumulated = 0;

    protected boolean active = false;

    protected long startTime = 0;
    protected long lastTime = 0;

    public SlopeCorrector(double intervalSec)
    {
        this.gradient = new GradientEstimator(intervalSec);
        this.sampleRing = new WindowedRate(SlopeCorrector.RING_SIZE);
    }

    /**
     * The estimator is fed first so getResultTime() matches the returned delta, and updateSlope()
     * runs before publishing so a fresh slopeOffset is used in the same step.
     */
    private void process(double x, double y, double z, long time)
    {
        double delta = this.gradient.feed(x, y, z, time);
        long deltaTime = this.gradient.getResultTime();

        updateSlope(time);

        if (this.slopeFilterMid.tryPassAt(time))
        {
            if (Smoothing.isValidWithTime(delta, deltaTime))
            {
                // For example, delta 4.0 with accumulated -1.5 publishes 2.5, and with slopeOffset
                // 0.5 a tilt of 3.0.
                double corrected = delta + this.accumulated;

                if (MyUtils.isInRange(corrected, -999, 999))
                {
                    RideTracker.feedTemperature(corrected, deltaTime, true);

                    if (Constants.isTestMode())
                    {
                        ActivityHelper.displayTracker.pushSlope(delta);
                    }
                }

                if (Smoothing.isValid(this.slopeOffset))
                {
                    double tilt = corrected + this.slopeOffset;

                    if (MyUtils.isInRange(tilt, -99, 99))
                    {
                        RideTracker.feedTilt(tilt, deltaTime, true);

                        updateTilt(time);
                    }
                }
            }

            // Runs even when delta is invalid, keeping corrections on their own schedule.
            maybeCorrect(time);
        }
    }

    /**
     * Stores SlopeForDisplay minus TiltForSlopeDisplayBase at the window's start time. The
     * two-minute value becomes slopeOffset only when both it and its span pass their checks.
     */
    private void updateSlope(long time)
    {
        if (this.correctionFilter.tryPassAt(time))
        {
            RideTracker.MetricWindow slopeW = RideTracker.getSpeedAt(new RideTracker.Metric[]{
                    RideTracker.Metric.SlopeForDisplay,
                    RideTracker.Metric.TiltForSlopeDisplayBase});

            if (RideTracker.MetricWindow.allValid(slopeW) && slopeW.start != this.lastSlopeTime)
            {
                double residual = slopeW.values[0] - slopeW.values[1];

                this.sampleRing.updateTime(residual, slopeW.start);

                double avg = this.sampleRing.valueOver(SlopeCorrector.LONG_WINDOW);

                if (Smoothing.isValid(avg))
                {
                    long span = this.sampleRing.timeSpan(SlopeCorrector.LONG_WINDOW);

                    if (Smoothing.isValidTime(span))
                    {
                        this.slopeOffset = avg;
                        this.slopeRefTime = span;
                    }
                }

                this.lastSlopeTime = slopeW.start;
            }
        }
    }

    /**
     * Reached only after a tilt was published; forwards display tilt within ±99 at most twice a
     * second.
     */
    private void updateTilt(long time)
    {
        if (this.slopeFilterSlow.tryPassAt(time))
        {
            RideTracker.MetricWindow tiltW = RideTracker.getSpeedAt(new RideTracker.Metric[]{
                    RideTracker.Metric.TiltForSlopeDisplay,
                    RideTracker.Metric.Distance});

            if (RideTracker.MetricWindow.allValid(tiltW) && tiltW.start != this.lastTiltTime)
            {
                double displayTilt = tiltW.values[0];

                if (MyUtils.isInRange(displayTilt, -99, 99))
                {
                    ActivityHelper.displayTracker.pushInterval(new Smoothing.Interval(displayTilt));
                }

                this.lastTiltTime = tiltW.start;
            }
        }
    }

    /**
     * Corrects only when the estimator holds a valid result and getSlope() lies in (-2.0,
     * MAX_SIN_SLOPE].
     */
    private void maybeCorrect(long time)
    {
        if (this.tiltFilter.tryPassAt(time) && this.gradient.isValid())
        {
            double rateMag = this.gradient.getSlope();

            if (rateMag > -2.0 && rateMag <= SlopeCorrector.MAX_SIN_SLOPE)
            {
                applyCorrection(time);
            }
        }
    }

    /**
     * Runs before other work on each update. A large getSlope() restarts the corrector, feeds a
     * gate and, if it was active, pushes an empty interval.
     */
    private void checkStop(long time)
    {
        if (this.stopFilter.tryPassAt(time))
        {
            double rateMag = this.gradient.getSlope();

            if (rateMag > -2.0 && rateMag > SlopeCorrector.MIN_SIN_SLOPE)
            {
                boolean wasActive = isActive();

                reset();
                RideTracker.feedGate(time, true);

                if (wasActive)
                {
                    ActivityHelper.displayTracker.pushInterval(new Smoothing.Interval());
                }
            }
        }
    }

    /**
     * An out-of-range tangent alone changes nothing. When consumeResult() has also reset the
     * estimator, the corrector restarts and signals a gate.
     */
    private void applyCorrection(long time)
    {
        double delta = this.gradient.consumeResult();

        if (Smoothing.isValid(delta))
        {
            this.accumulated += delta;
        }
        else if (!this.gradient.isValid())
        {
            reset();
            RideTracker.feedGate(time, true);
        }
    }

    public synchronized boolean isActive()
    {
        return Smoothing.isValid(this.slopeOffset) && this.gradient.isValid();
    }

    /**
     * When disabled, only an active corrector is reset. Otherwise the stop check runs first, then
     * restart handling, then process() at most every SAMPLE_PERIOD.
     */
    public synchronized void onUpdate(double x, double y, double z, long time)
    {
        if (ActivityHelper.settings.smoothingEnabled)
        {
            checkStop(time);

            if (Math.abs(time - this.lastTime) > STALE_TIMEOUT)
            {
                this.active = false;
            }

            if (!this.active)
            {
                reset();

                this.startTime = time;
                this.active = true;
            }

            if (this.slopeFilterFast.tryPassAt(time))
            {
                process(x, y, z, time);
            }

            // Set on every call, so STALE_TIMEOUT measures gaps between calls.
            this.lastTime = time;
        }
        else if (isActive())
        {
            reset();
        }
    }

    /**
     * active becomes false, so the next onUpdate() stamps a new startTime.
     */
    public synchronized void reset()
    {
        this.active = false;

        this.gradient.reset();
        this.sampleRing.reset();

        this.slopeFilterFast.reset();
        this.slopeFilterMid.reset();
        this.slopeFilterSlow.reset();
        this.correctionFilter.reset();
        this.tiltFilter.reset();
        this.stopFilter.reset();

        this.lastTiltTime = Long.MIN_VALUE;
        this.slopeRefTime = 0;
        this.lastSlopeTime = Long.MIN_VALUE;
        this.slopeOffset = -8.900295434028806e-308;
        this.accumulated = 0;

        this.lastTime = 0;
        this.startTime = 0;
    }
}
