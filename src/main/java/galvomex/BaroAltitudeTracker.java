/*
 * Estimates altitude from a barometric pressure reading by calibrating an AltitudeState filter
 * against a slower series of base altitude and pressure samples read from RideTracker.
 * computeAltitude drives each cycle: it refreshes cached settings, seeds the base holder from
 * stored preferences, and then in turn runs onBaseUpdate, applyClimb and processSample before
 * converting the latest pressure to altitude. processSample keeps a smoothed sample queue, fits
 * it, and hands the fit to applyCalibration, which either seeds the filter, corrects its
 * temperature, or counts a failure that can switch the barometer off. Most mutable state is shared
 * under one lock, and no altitude is returned until the filter reports itself complete.
 */
package galvomex;

import app.collect.AltitudeState;
import app.collect.Atmosphere;
import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import app.collect.LinkedQueue;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.Estimator;
import app.integral.Integrator;
import app.integral.ParallelRegression;
import app.integral.RateEstimator;
import app.integral.Smoothing;
import app.integral.Smoothing.FitParams;
import app.integral.Smoothing.FitResult;
import app.integral.Smoothing.Interval;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;
import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.DialogActivityAlert;
import com.dorvero.urbanbiker.storage.AppPrefs;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import lib.sublimis.utils.MyUtils;

public class BaroAltitudeTracker
{
    /**
     * One second in nanoseconds, added to both freshness windows in computeAltitude so a sample
     * right at a limit still counts.
     */
    public static final long sampleMargin = UnitConverter.secondsToNanos(1.0);

    /**
     * isCalibrationRecent waits this long between calibration attempts once the last calibration
     * covered at least minAltAge of samples.
     */
    private static final long staleLimit = UnitConverter.minutesToNanos(5);
    /**
     * Shorter wait used by isCalibrationRecent while the last calibration covered less than
     * minAltAge of samples.
     */
    private static final long shortStaleLimit = UnitConverter.secondsToNanos(30);

    /**
     * Minimum spacing between unforced settings reloads in updateSnapshot.
     */
    private static final long resetInterval = UnitConverter.secondsToNanos(2.0);
    /**
     * Lower bound of the sample window in processSample, which becomes max(30 min, 3 × GPS
     * interval).
     */
    private static final long maxDiffWindow = UnitConverter.minutesToNanos(30.0);

    /**
     * Compared with sample time spans rather than clock readings: buildBaseEstimate needs at least
     * this span, and isCalibrationRecent uses it to pick its wait.
     */
    private static final long minAltAge = UnitConverter.minutesToNanos(10.0);
    /**
     * processSample skips fitting until the queued samples span at least this long.
     */
    private static final long minBaseSpan = UnitConverter.secondsToNanos(15.0);

    /**
     * applyClimb extrapolates only across gaps shorter than this; a longer gap zeroes the vertical
     * speed instead.
     */
    private static final long maxGap = UnitConverter.minutesToNanos(6.0);

    /**
     * Lower bound of getBaseWindow, which is max(15 min, 3 × GPS interval).
     */
    private final long altWindow = UnitConverter.minutesToNanos(15.0);

    /**
     * Calibrated state that pressureToAltitude reads; its isComplete result decides whether
     * altitudes can be produced.
     */
    private final AltitudeState filter = new AltitudeState();

    /**
     * Climb rate in altitude units per second, clamped to ±0.04 by updateBias and multiplied by
     * elapsed seconds in applyClimb.
     */
    private volatile double verticalSpeed = 0;

    /**
     * Clock time of the last accepted or rejected calibration, or of resetAll; it starts the
     * isBaseFresh and isCalibrationRecent waits.
     */
    private volatile long lastBaseTime = Long.MIN_VALUE;
    /**
     * Holds the time span of the samples used in the last calibration, not a clock reading;
     * resetAll sets it to 0 so the short wait applies.
     */
    private volatile long lastCalibTime = 0L;

    /**
     * Time at which applyClimb last ran or the filter was last seeded; resetFilter sets it back to
     * MIN_VALUE so no climb is added across a reset.
     */
    private volatile long lastPressureTime = Long.MIN_VALUE;
    private volatile long lastSnapshotTime = Long.MIN_VALUE;

    /**
     * Single monitor guarding the filter, the sample queue, vertical speed and the timing fields;
     * nested synchronized blocks on it are reentrant.
     */
    private final Object lock = new Object();

    /**
     * Recomputed by updateActiveState on each computeAltitude call; usable additionally requires
     * the temperature setting and GPS.
     */
    private volatile boolean active = false;
    private volatile boolean usable = false;

    /**
     * checkHotFailures counts rejected calibrations here within a fixed window that starts at
     * lastFailCheck.
     */
    private volatile int failCount = 0;
    private volatile long lastFailCheck = Long.MIN_VALUE;
    private volatile long lastUpdateTime = Long.MIN_VALUE;

    /**
     * Set by every onBaseUpdate and cleared only by stop, so onBaseUpdate can trigger resetAll at
     * most once between stop calls.
     */
    private volatile boolean resetPending = false;

    /**
     * Two seconds: the admission spacing for sampleGate and the step used to interpolate gaps
     * between queued samples.
     */
    private final long reportInterval = UnitConverter.secondsToNanos(2.0);
    /**
     * Time-ordered queue of base samples used for both the calibration fit and the slope
     * regression.
     */
    private final LinkedQueue<TrackedPoint> samples = new LinkedQueue<>();
    private final ThreadUtils.TimeGate sampleGate = new ThreadUtils.TimeGate(reportInterval);

    /**
     * Settings cached by updateSnapshot so the per-sample code avoids rereading preferences.
     */
    private final SensorSnapshot snapshot = new SensorSnapshot();

    /**
     * Supplies the bias that updateSnapshot converts to nanoseconds for snapshot.gap; stop clears
     * it.
     */
    private final AltitudeCalibration calibration = new AltitudeCalibration();
    private final Integrator altitudeFilter = new Integrator(minAltAge, maxDiffWindow);

    private final BaseAltitudeHolder baseHolder = new BaseAltitudeHolder();

    /**
     * Pairwise rate metric handed to the regression estimator that buildBaseEstimate runs over the
     * sample queue.
     */
    protected final Estimator.Metric slopeCalc = new PressureRateCalculator();
    protected final Estimator estimator = new ParallelRegression(slopeCalc, null);

    /**
     * Reads a point's position field; a null point reads as 0.0.
     */
    private final Smoothing.ValueExtractor<TrackedPoint> pressureGetter = new Smoothing.ValueExtractor<TrackedPoint>()
    {
        @Override
        public double extractValue(final TrackedPoint point)
        {
            if (point != null)
            {
                return point.position;
            }

            return 0.0;
        }
    };

    /**
     * Reads a point's derivative field; a null point reads as 0.0.
     */
    private final Smoothing.ValueExtractor<TrackedPoint> baseAltitudeGetter = new Smoothing.ValueExtractor<TrackedPoint>()
    {
        @Override
        public double extractValue(final TrackedPoint point)
        {
            if (point != null)
            {
                return point.derivative;
            }

            return 0.0;
        }
    };

    /**
     * Checks whether getBaseWindow has passed since lastBaseTime, using MyUtils.hasElapsed.
     */
    private boolean isBaseFresh(final long now)
    {
        final long window = getBaseWindow();
        final boolean result = MyUtils.hasElapsed(now, lastBaseTime, window);
        return result;
    }

    private boolean isFilterReady()
    {
        final boolean result = filter.isComplete();
        return result;
    }

    /**
     * Logs only when the calibration was rejected; any exception from logging is swallowed so it
     * cannot abort the calibration path.
     */
    private void reportHotCalibration(final boolean isIncorrect)
    {
        if (isIncorrect)
        {
            try
            {
                DebugLog.logInfo("GALVOMEX: Hot calibration!");
            }
            catch (final Exception ex)
            {
            }
        }
    }

    private void processSample(final double rawAltitude, final double rawPressure, final long sampleTime)
    {
        // Drops the sample when either raw value fails its SensorHub check, so the queue,
        // calibration and base holder all stay untouched.
        if (!SensorHub.isValidPower(rawAltitude) || !SensorHub.isValidWheelSpeed(rawPressure))
        {
            return;
        }

        final double percentPressure = UnitConverter.toPercentAlt(rawPressure);

        synchronized (lock)
        {
            // For example, a 5 s GPS interval gives max(30 min, 15 s) = 30 min, while a 15 min
            // interval gives 45 min.
            final long window = MyUtils.maxLong(maxDiffWindow, 3 * snapshot.window);

            // The gate limits admission to one sample per report interval, but the calibration
            // check below still runs on every call.
            if (sampleGate.tryPassAt(sampleTime))
            {
                final double staticPressure = altitudeToPressure(rawAltitude);
                final TrackedPoint sample = new SamplePoint(rawAltitude, staticPressure, sampleTime, percentPressure, 0.0);

                if (!samples.isEmpty())
                {
                    final TrackedPoint prev = CollectionUtils.peekLast(samples);
                    // A previous sample older than the window is not bridged; the new sample is
                    // appended after the jump.
                    if (null == prev || !MyUtils.isWithin(sample.time, prev.time, window))
                    {
                        // Just a big jump
                    }
                    else
                    {
                        // Fills the gap from the previous sample at 2 s steps before the new
                        // sample is appended, keeping the queue in time order; a null result adds
                        // nothing.
                        final ArrayList<TrackedPoint> extraPoints = Smoothing.interpolateByTime(prev, sample, reportInterval, 40);
                        if (null != extraPoints)
                        {
                            samples.addAll(extraPoints);
                        }
                    }
                }

                samples.add(sample);
                // Smoothing and windowing run over the whole queue after every admitted sample.
                Smoothing.smoothDefault(samples);
                Smoothing.measureWindow(samples, -8.900295434028806e-308, window, 1);
            }

            // Before the filter is ready this is always true, so the first fit is tried as soon as
            // the samples span 15 s.
            if (isCalibrationRecent())
            {
                final long timeSpan = Smoothing.timeSpan(samples);
                if (timeSpan >= minBaseSpan)
                {
                    // Fit over the whole span: timeLimit and scaleTime are both the span, min and
                    // max window are equal, and withVariance makes stdError available to
                    // applyCalibration.
                    final FitParams params = new FitParams();
                    params.points = samples;
                    params.timeLimit = timeSpan;
                    params.scaleTime = params.timeLimit;
                    params.minWindow = 300;
                    params.maxWindow = params.minWindow;
                    params.ownLists = true;
                    params.withVariance = true;

                    final FitResult estimate = Smoothing.fitSplitSeries(params);
                    // The slope is refit only after a calibration is accepted, and it receives the
                    // time span in place of a clock time.
                    if (null != estimate && applyCalibration(estimate, timeSpan))
                    {
                        updateBias(timeSpan);
                    }
                }
            }
        }

        baseHolder.startBase(rawAltitude, percentPressure);
    }

    /**
     * Seeds the filter from the first valid fit; after that, it checks the filter's altitude for
     * the fitted pressure against the fitted altitude and either corrects the temperature or
     * counts a failure, returning whether the fit was accepted.
     */
    private boolean applyCalibration(final FitResult result, final long currentTime)
    {
        boolean isAltitudeValid = false;

        if (null != result)
        {
            final long calibTime = result.time;
            final double altitude = result.value;
            final double calibPressure = result.position;

            // A fit lacking any field, or with a non-positive pressure, is ignored and leaves
            // every timestamp unchanged.
            if (result.isFullyDefined() && Smoothing.isValid(calibPressure) && calibPressure > 0)
            {
                final AltitudeState.Snapshot snap = new AltitudeState.Snapshot(
                        altitude, calibPressure, readPressure(), calibTime);

                synchronized (lock)
                {
                    if (!isFilterReady())
                    {
                        addFilterSample(snap);
                        reportHotCalibration(false);
                        isAltitudeValid = true;
                    }
                    else
                    {
                        // Tolerance is 5 × max(stdError, 15): with no valid stdError it is 75 m,
                        // and with stdError 20 it is 100 m.
                        double base = 15.0;

                        if (Smoothing.isValid(result.stdError)) base = result.stdError;

                        final double refinedAltitude = pressureToAltitude(calibPressure);

                        if (Math.abs(refinedAltitude - altitude) > MyUtils.maxDouble(base, 15) * 5.0)
                        {
                            // Returns true on the third failure, after the barometer has been
                            // switched off, so the callback is posted only for the first two
                            // failures in a window.
                            if (!checkHotFailures())
                            {
                                DebugLog.logMessage("GALVOMEX: Alt diff: " + MyUtils.formatDecimals(altitude - refinedAltitude, 2) + " m");
                                TrackingManager.addCallback(snap, true);
                            }

                            reportHotCalibration(true);

                            isAltitudeValid = false;
                        }
                        else
                        {
                            correctFilter(altitude, calibTime);
                            isAltitudeValid = true;
                        }
                    }

                    // Both timestamps move even when the fit is rejected, which delays the next
                    // attempt by the stale wait.
                    lastCalibTime = currentTime;
                    lastBaseTime = MyUtils.getNanoTime();
                }
            }
        }

        return isAltitudeValid;
    }

    /**
     * Clears the filter, forgets the last climb time so applyClimb restarts cleanly, and zeroes
     * the vertical speed.
     */
    private void resetFilter()
    {
        filter.reset();

        lastPressureTime = Long.MIN_VALUE;

        clearBias();
    }

    private void clearBias()
    {
        setVerticalSpeed(0);
    }

    private void setResetPending(final boolean pending)
    {
        resetPending = pending;
    }

    /**
     * Copies the snapshot into the filter and makes its time the starting point for the next
     * applyClimb; null is ignored.
     */
    private void addFilterSample(final AltitudeState.Snapshot snap)
    {
        if (null != snap)
        {
            synchronized (lock)
            {
                filter.copyFrom(snap);
                lastPressureTime = snap.time;
            }
        }
    }

    /**
     * correctFilter stores the temperature it derives here, which later pressureToAltitude calls
     * then use.
     */
    private void setFilterValue(final double value)
    {
        filter.setTemperature(value);
    }

    private void setVerticalSpeed(final double value)
    {
        synchronized (lock)
        {
            verticalSpeed = value;
        }
    }

    /**
     * True only when no reset is pending and both the base window and the update window have
     * passed.
     */
    private boolean isRecalibrationDue()
    {
        if (isResetPending())
        {
            return false;
        }

        final long now = MyUtils.getNanoTime();

        if (isBaseFresh(now) && isUpdateDue(now))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void refreshSnapshot()
    {
        final long now = MyUtils.getNanoTime();
        updateSnapshot(now, false);
    }

    /**
     * Reloads the settings into the snapshot, at most once per reset interval unless forced
     */
    private void updateSnapshot(final long now, boolean force)
    {
        if (force || MyUtils.hasElapsed(now, lastSnapshotTime, resetInterval))
        {
            lastSnapshotTime = now;

            // pressureValid mirrors the barometric altitude setting and altitudeValid the
            // uses-temperature setting; checkHotFailures clears the first one.
            snapshot.pressureValid = Prefs.getBarometricAltitude();
            snapshot.altitudeValid = Prefs.getBaroAltitudeUsesTemperature();

            // The GPS update setting is read in seconds, so 5 becomes 5e9 ns, which getBaseWindow
            // and processSample then triple.
            snapshot.window = UnitConverter.secondsToNanos(Prefs.getGpsUpdateFreq());
            snapshot.gap = (UnitConverter.secondsToNanos(calibration.getBias()));
        }
    }

    /**
     * Forced reload used after a setting change or reset so the snapshot is current at once; it
     * records 0 as the reload time.
     */
    private void forceSnapshotReset()
    {
        updateSnapshot(0, true);
    }

    /**
     * Dead-reckons the filter between samples: with verticalSpeed 0.02 and a 10 s gap, 0.2 is
     * passed to filter.addTime.
     */
    private void applyClimb(final long now)
    {
        synchronized (lock)
        {
            if (isFilterReady() && Smoothing.isValidTime(lastPressureTime))
            {
                final long dt = now - lastPressureTime;

                // A zero or negative gap from an equal or earlier timestamp adds nothing, yet
                // lastPressureTime is still set to now below.
                if (dt > 0)
                {
                    if (dt < maxGap)
                    {
                        final double dh = verticalSpeed * UnitConverter.nanosToSeconds(dt);
                        filter.addTime(dh);
                    }
                    else
                    {
                        // Too long pause
                        clearBias();
                    }
                }
            }

            lastPressureTime = now;
        }
    }

    /**
     * Refits the slope over the sample queue and stores it clamped, so a rate of 0.1 becomes 0.04;
     * an invalid estimate leaves the current speed unchanged.
     */
    private void updateBias(final long now)
    {
        synchronized (lock)
        {
            final Interval estimate = buildBaseEstimate(now);

            if (MyUtils.isNotNull(estimate) && estimate.isValid())
            {
                final double rate = estimate.getScale();

                final double v = MyUtils.clamp(-0.04, rate * 1.0, 0.04);
                setVerticalSpeed(v);
            }
        }
    }

    /**
     * Returns null until the given span reaches minAltAge; otherwise it runs the regression and
     * keeps the result only when both lowerBound and curvature are valid.
     */
    private Interval buildBaseEstimate(final long now)
    {
        Interval estimate = null;

        boolean ready = false;

        if (now >= minAltAge)
        {
            synchronized (lock)
            {
                final FitParams params = new FitParams();

                params.points = samples;
                params.ownLists = true;
                params.rangeLimited = true;

                MyUtils.getNanoTime();
                final FitResult fitResult = estimator.createResult(params, false);
                MyUtils.getNanoTime();

                Double scale = null, offset = null;

                if (null != fitResult)
                {
                    if (Smoothing.isValid(fitResult.lowerBound))
                    {
                        // Multiplying by 1e9 turns per-nanosecond rates, which come from the
                        // nanosecond timestamps, into per-second rates.
                        scale = fitResult.lowerBound * 1E09;
                    }

                    if (Smoothing.isValid(fitResult.curvature))
                    {
                        offset = fitResult.curvature * 1E09;
                    }
                }

                ready = MyUtils.areNotNull(scale, offset);

                if (ready)
                {
                    estimate = new Interval();
                    estimate.setScale(scale);
                    estimate.setOffset(offset);
                }
            }
        }

        return estimate;
    }

    /**
     * Runs once per computeAltitude cycle with the chosen sample time; the full reset can happen
     * only before the pending flag is first set.
     */
    private void onBaseUpdate(final long updateTime)
    {
        synchronized (lock)
        {
            if (isRecalibrationDue())
            {
                resetAll();
            }

            setResetPending(true);

            lastUpdateTime = updateTime;
        }
    }

    /**
     * Counts rejected calibrations and disables the barometer on the third one within 20 minutes,
     * returning true when it does so.
     */
    private boolean checkHotFailures()
    {
        // Failures are counted within this window
        final long barometerRestTime = UnitConverter.minutesToNanos(20);

        final long now = MyUtils.getNanoTime();

        if (!Smoothing.isValidTime(lastFailCheck))
        {
            failCount = 0;
            lastFailCheck = now;
        }

        // The window is fixed rather than sliding: lastFailCheck moves only on reset, so failures
        // at 0, 5 and 12 min disable the barometer, while failures at 0, 5 and 25 min leave the
        // count at 1.
        if (MyUtils.isOlderThan(now, lastFailCheck, barometerRestTime))
        {
            failCount = 0;
            lastFailCheck = now;
        }

        ++failCount;
        if (failCount >= 3)
        {
            // Turning the setting off and forcing a reload makes pressureValid false at once, so
            // the next updateActiveState marks the tracker inactive.
            Prefs.setBarometricAltitude(false);

            // Reload the settings into the snapshot
            forceSnapshotReset();

            DebugLog.logInfo("GALVOMEX: Incorrect - turned off forcefully!");

            DialogActivityAlert.startDialog(App.getAppContext(), "com.dorvero.intent.action.dialogBaroAltitudeHot");

            return true;
        }

        return false;
    }

    /**
     * Decides whether a calibration fit should be attempted now: always before the filter is
     * ready, then after 30 s or 5 min since lastBaseTime depending on the span of the last
     * calibration.
     */
    private boolean isCalibrationRecent()
    {
        synchronized (lock)
        {
            final boolean result;
            if (!isFilterReady())
            {
                // Always measure altitude on startup
                result = true;
            }
            else if (lastCalibTime < minAltAge)
            {
                result = MyUtils.hasElapsed(MyUtils.getNanoTime(), lastBaseTime, shortStaleLimit);
            }
            else
            {
                result = MyUtils.hasElapsed(MyUtils.getNanoTime(), lastBaseTime, staleLimit);
            }

            return result;
        }
    }

    /**
     * Derives a temperature from the filter's altitude, the fitted altitude and readPressure, then
     * stores it in the filter so later conversions match the fit.
     */
    private void correctFilter(final double altitude, final long calibTime)
    {
        synchronized (lock)
        {
            if (isFilterReady() && AltitudeState.isSet(altitude))
            {
                // readPressure returns 0 whenever the temperature setting is off.
                final double GPSPressurePercent = readPressure();

                if (AltitudeState.isPositiveValue(GPSPressurePercent))
                {
                    final double tactual = Atmosphere.temperatureAtAltitude(filter.getAltitude(), altitude, GPSPressurePercent);
                    setFilterValue(tactual);

                    reportHotCalibration(false);
                }
            }
        }
    }

    /**
     * At least 15 minutes, or three GPS intervals when that is longer.
     */
    private long getBaseWindow()
    {
        final long result = MyUtils.maxLong(altWindow, 3 * snapshot.window);
        return result;
    }

    /**
     * Looks for a base altitude and pressure pair within ±30 s of time, falling back to the latest
     * values and logging a miss; values[0] is altitude and values[1] pressure, following the
     * metric order.
     */
    private RideTracker.MetricWindow findBaseSample(final long time)
    {
        final long TOL = UnitConverter.secondsToNanos(30);

        RideTracker.MetricWindow result = null;

        result = RideTracker.getWindowAt(new RideTracker.Metric[]{RideTracker.Metric.BaseAltitude, RideTracker.Metric.GalvoMexPressure}, time - TOL, 2 * TOL);

        if (null == result)
        {
            result = RideTracker.getSpeedAt(new RideTracker.Metric[]{RideTracker.Metric.BaseAltitude, RideTracker.Metric.GalvoMexPressure});
            DebugLog.logToFileIfDebug("GALVOMEX: Base lag miss");
        }

        return result;
    }

    /**
     * Returns TrackingManager.getCurrentSpeed2 only while the temperature setting is on, and 0
     * otherwise.
     */
    private double readPressure()
    {
        double p = 0;

        if (snapshot.altitudeValid)
        {
            p = TrackingManager.getCurrentSpeed2();
        }

        return p;
    }

    private RideTracker.MetricWindow getPressureSample()
    {
        return RideTracker.getSpeedAt(new RideTracker.Metric[]{RideTracker.Metric.GalvoMexPressure});
    }

    private RideTracker.MetricWindow getDisplayPressureSample()
    {
        return RideTracker.getSpeedAt(new RideTracker.Metric[]{RideTracker.Metric.GalvoMexDisplayPressure});
    }

    public static long getSampleMargin()
    {
        return sampleMargin;
    }

    public static int getSampleCount()
    {
        final int count = 5;
        return count;
    }

    /**
     * Also refreshes the cached settings, subject to the 2 s reload limit; active needs the
     * barometric setting and TrackingManager.isSpeechActive, and usable further needs
     * altitudeValid and GPS.
     */
    private boolean updateActiveState()
    {
        refreshSnapshot();

        active = snapshot.pressureValid && TrackingManager.isSpeechActive();

        final boolean useAltitude = snapshot.altitudeValid;

        usable = active && useAltitude && TrackingManager.isGpsOnOrForced();

        return active;
    }

    private boolean isResetPending()
    {
        return resetPending;
    }

    private boolean isUpdateDue(final long now)
    {
        final long window = getBaseWindow();
        final boolean result = MyUtils.hasElapsed(now, lastUpdateTime, window);
        return result;
    }

    /**
     * Rereads the temperature setting live instead of relying only on the cached flag.
     */
    public boolean isAltitudeUsable()
    {
        return usable && Prefs.getBaroAltitudeUsesTemperature();
    }

    /**
     * Clears the calibration state and the pending flag so the next onBaseUpdate may reset again;
     * the filter and the sample queue are kept.
     */
    public void stop()
    {
        calibration.clearAll();

        synchronized (lock)
        {
            setResetPending(false);
        }
    }

    /**
     * Only a valid forced altitude reaches the base buffer; a non-forced call changes nothing
     * there.
     */
    public void setBaseAltitude(final double altitude, final boolean force)
    {
        baseHolder.setBaseValue(altitude, force);
    }

    public void reset()
    {
        resetAll();
    }

    /**
     * Persists the held base altitude only when it passes Smoothing.isValid.
     */
    public void saveLastAltitude()
    {
        final double a = baseHolder.getBaseAltitude();

        if (Smoothing.isValid(a))
        {
            Prefs.setAltitudeLast(a);

            DebugLog.logIfEnabled("GALVOMEX: Last alt set: " + MyUtils.formatNumber(a) + " m");
        }
    }

    /**
     * Uses the filter's state, so callers in this class first check isFilterReady.
     */
    public double pressureToAltitude(final double pressure)
    {
        final double res = Atmosphere.altitudeFromPressure(pressure, filter);
        return res;
    }

    public double altitudeToPressure(final double altitude)
    {
        final double res = Atmosphere.pressureAtAltitude(altitude);
        return res;
    }

    /**
     * Reloads the settings outside the lock, then clears the filter, base and samples;
     * lastCalibTime 0 selects the short calibration wait, and the update and base times restart
     * from now.
     */
    public void resetAll()
    {
        forceSnapshotReset();

        synchronized (lock)
        {
            resetFilter();
            baseHolder.clearBase();
            samples.clear();

            final long now = MyUtils.getNanoTime();
            lastCalibTime = 0L;
            lastUpdateTime = now;
            lastBaseTime = now;
        }
    }

    public void addSample(final AltitudeState.Snapshot snapshot)
    {
        addFilterSample(snapshot);
    }

    /**
     * Pressure samples count as fresh for 9 s and base samples for 3 min 1 s: a pressure sample 5
     * s old yields a primary altitude, while one 10 s old does not.
     */
    public AltitudeResult computeAltitude(final long now, final boolean displayOnly)
    {
        final long windowPressure = (UnitConverter.secondsToNanos(8) + getSampleMargin());
        final long windowBase = (UnitConverter.minutesToNanos(3) + getSampleMargin());

        final AltitudeResult result = new AltitudeResult();

        if (updateActiveState())
        {
            synchronized (lock)
            {
                // Unconditionally load the value, in case new one came
                baseHolder.refreshFromDevice();

                if (!displayOnly)
                {
                    final RideTracker.MetricWindow sample = getPressureSample();
                    final RideTracker.MetricWindow baseSample = findBaseSample(now);

                    // A valid pressure sample drives the cycle at its own time; the base sample is
                    // processed only when fresh, and a primary value is emitted only when the
                    // filter is ready.
                    if (null != sample && SensorHub.isValidWheelSpeed(sample.values[0]))
                    {
                        onBaseUpdate(sample.start);

                        applyClimb(sample.start);

                        if (null != baseSample && (now - baseSample.start) < windowBase)
                        {
                            final double rawAltitude = baseSample.values[0];
                            final double rawPressure = baseSample.values[1];

                            processSample(rawAltitude, rawPressure, baseSample.start);
                        }

                        if ((now - sample.start) < windowPressure)
                        {
                            if (isFilterReady())
                            {
                                final double altitude = pressureToAltitude(UnitConverter.toPercentAlt(sample.values[0]));
                                result.setPrimary(new MyUtils.TimedValue(altitude, sample.start));
                            }
                        }
                    }
                    else if (null != baseSample)
                    {
                        onBaseUpdate(baseSample.start);

                        applyClimb(baseSample.start);

                        if ((now - baseSample.start) < windowBase)
                        {
                            final double rawAltitude = baseSample.values[0];
                            final double rawPressure = baseSample.values[1];

                            processSample(rawAltitude, rawPressure, baseSample.start);
                        }
                    }
                    else
                    {
                        DebugLog.logIfEnabled("GALVOMEX: Alt/pres not found! ###############");
                    }
                }
                else
                {
                    // Display only
                    final RideTracker.MetricWindow sample = getDisplayPressureSample();
                    // The display path only reads a separate pressure metric into the secondary
                    // value and updates no calibration state.
                    if (null != sample
                            && SensorHub.isValidWheelSpeed(sample.values[0]) && (now - sample.start) < windowPressure && isFilterReady())
                    {
                        final double altitude = pressureToAltitude(UnitConverter.toPercentAlt(sample.values[0]));
                        result.setSecondary(new MyUtils.TimedValue(altitude, sample.start));
                    }
                }
            }
        }
        else
        {
            // While inactive the failure window is cleared, so failures from an earlier active
            // period do not count toward switching off.
            failCount = 0;
            lastFailCheck = Long.MIN_VALUE;
        }

        return result;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isBaroReady()
    {
        return isFilterReady();
    }

    /**
     * Settings cached by updateSnapshot; gap holds the calibration bias in nanoseconds.
     */
    private static class SensorSnapshot
    {
        volatile boolean pressureValid;
        volatile boolean altitudeValid;

        volatile long window;
        volatile long gap;
    }

    /**
     * Rate of change of (position - derivative) between two points per nanosecond: a difference
     * rising from 2 to 3 over 1e9 ns gives 1e-9, and null points, missing fields or equal times
     * give NaN.
     */
    protected static class PressureRateCalculator extends Estimator.BaseMetric
    {
        @Override
        public double distance(final TrackedPoint p1, final TrackedPoint p2)
        {
            double r = Double.NaN;

            if (MyUtils.areNotNull(p1, p2)
                    && p1.hasPositionAndValue() && p2.hasPositionAndValue()
                    )
            {
                final long t1 = p1.time;
                final double dp1 = (p1.position - p1.derivative);

                final long t2 = p2.time;
                final double dp2 = (p2.position - p2.derivative);

                final double dt = (t2 - t1);

                if (dt != 0.0)
                {
                    r = (dp2 - dp1) / dt;
                }
            }

            return r;
        }
    }

    /**
     * Carries at most one value from each path; a field stays null when its sample is missing,
     * stale or the filter is not ready.
     */
    public static class AltitudeResult
    {
        public MyUtils.TimedValue primary;
        public MyUtils.TimedValue secondary;

        public AltitudeResult setPrimary(final MyUtils.TimedValue primary)
        {
            this.primary = primary;
            return this;
        }

        public AltitudeResult setSecondary(final MyUtils.TimedValue secondary)
        {
            this.secondary = secondary;
            return this;
        }
    }

    /**
     * Holds the last known base altitude in a CurbedBuffer whose dispatched values are saved to
     * preferences, and seeds the filter from it before the first calibration.
     */
    private class BaseAltitudeHolder
    {
        private volatile boolean enabled = false;
        private final CurbedBuffer<Double> baseFilter = new CurbedBuffer<>(5, TimeUnit.SECONDS, new CurbedBuffer.Dispatcher<Double>()
        {
            // Pooled work runs through TrackingManager.postDefault.
            @Override
            public void runPooled(Runnable runnable, long uid)
            {
                TrackingManager.postDefault(runnable);
            }

            @Override
            public void dispatch(final Double value, final long uid)
            {
                // Persist the latest base altitude
                if (null != value && Smoothing.isValid(value))
                {
                    Prefs.setAltitudeLast(value);
                }
            }
        });

        public BaseAltitudeHolder()
        {
            clearBase();
        }

        /**
         * Seeds the outer filter with the base altitude, the given pressure, the current
         * readPressure value and the current clock time.
         */
        private void recordBase(final double altitude, final double pressure)
        {
            final double currentPressure = BaroAltitudeTracker.this.readPressure();
            final long timestamp = MyUtils.getNanoTime();
            AltitudeState.Snapshot snapshot = new AltitudeState.Snapshot(altitude, pressure, currentPressure, timestamp);
            BaroAltitudeTracker.this.addSample(snapshot);
        }

        private synchronized double getBaseAltitude()
        {
            final Double candidate = baseFilter.peek();
            return null != candidate ? candidate : -8.900295434028806e-308;
        }

        private synchronized boolean hasBaseValue()
        {
            final Double candidate = baseFilter.peek();
            return null != candidate && Smoothing.isValid(candidate);
        }

        /**
         * Loads the stored last altitude when no base value is held
         */
        private void refreshFromDevice()
        {
            if (!hasBaseValue())
            {
                final double a = Prefs.getAltitudeLast();

                if (Smoothing.isValid(a))
                {
                    setFilterBase(a);
                }
            }
        }

        private synchronized void setFilterBase(final double base)
        {
            baseFilter.offer(base);
        }

        /**
         * Seeds only before the filter is ready: with base 100 m, a raw altitude of 120 m differs
         * by 20 ≤ 50 and seeds the filter with 100 m, while 200 m differs by 100 and is only
         * logged.
         */
        public synchronized void startBase(final double altitude, final double pressure)
        {
            refreshFromDevice();

            if (hasBaseValue()
                    && Smoothing.areValid(altitude, pressure)
                    && !BaroAltitudeTracker.this.isFilterReady()
                    )
            {
                final double base = getBaseAltitude();

                if (Smoothing.isValid(base))
                {
                    final double threshold = 50;

                    final double difference = Math.abs(altitude - base);
                    if (difference > threshold)
                    {
                        DebugLog.logIfEnabled("GALVOMEX start base: Threshold too large!");
                    }
                    else
                    {
                        recordBase(base, pressure);

                        DebugLog.logIfEnabled("GALVOMEX start base: " + MyUtils.formatNumber(base) + " m, raw: "
                                + MyUtils.formatNumber(altitude) + " m, " + MyUtils.formatNumber(UnitConverter.centiToUnit(pressure)) + " hpa");
                    }
                }
            }
        }

        /**
         * Once a forced call sets enabled, later calls keep it set until clearBase.
         */
        public synchronized void setBaseValue(final double altitude, final boolean force)
        {
            if (Smoothing.isValid(altitude))
            {
                if (force)
                {
                    setFilterBase(altitude);
                }

                enabled |= force;
            }
        }

        /**
         * Runs from the constructor and from resetAll; it offers null to the buffer, which
         * hasBaseValue treats as no base.
         */
        public final synchronized void clearBase()
        {
            baseFilter.offer(null);
            enabled = false;
        }
    }

    /**
     * Keeps the bias loaded once from AppPrefs, with 6.0 until then, plus rate estimators and
     * point queues; the outer class reads the bias and calls clearAll.
     */
    private static class AltitudeCalibration
    {
        private final double minAltitude = -25.0;
        private final double minRate = -0.25;
        private final long shortWindowMillis = UnitConverter.minutesToMillis(10);
        private final long mediumWindowMillis = UnitConverter.minutesToMillis(20);
        private final long longWindowMillis = UnitConverter.minutesToMillis(30);
        private final RateEstimator altitudeRate = new RateEstimator(8000000000L, 0.0, -500.0, 100);
        private final RateEstimator pressureRate = new RateEstimator(8000000000L, 0.0, -500.0, 100);
        private volatile double bias = 6.0;
        private volatile long storedTime = 0L;
        private volatile long lastTime = 0L;
        private volatile long lastTimeCheck = Long.MIN_VALUE;
        private volatile long lastResetTime = Long.MIN_VALUE;
        private volatile boolean hasValue = false;
        private volatile boolean trusted = false;
        private final LinkedQueue<TrackedPoint> altitudePoints = new LinkedQueue<>();
        private final LinkedQueue<TrackedPoint> altitudeFitted = new LinkedQueue<>();
        private final FitParams altitudeParams = new FitParams();
        private final LinkedQueue<TrackedPoint> pressurePoints = new LinkedQueue<>();
        private final LinkedQueue<TrackedPoint> pressureFitted = new LinkedQueue<>();
        private final FitParams pressureParams = new FitParams();
        private volatile boolean loaded = false;

        public AltitudeCalibration()
        {
            pressureParams.points = pressurePoints;
            pressureParams.fitted = pressureFitted;
            pressureParams.timeLimit = Constants.GeoConstants.mediumDelayMillis;
            pressureParams.minWindow = 50;

            altitudeParams.points = altitudePoints;
            altitudeParams.fitted = altitudeFitted;
            altitudeParams.timeLimit = Constants.GeoConstants.shortDelayMillis;
            altitudeParams.minWindow = 50;
        }

        /**
         * The loaded flag is never cleared, so resetState and getBias reuse the bias read on the
         * first call.
         */
        private synchronized void loadStoredBias()
        {
            if (!loaded)
            {
                bias = AppPrefs.getGpsAltitudeDelay();
                storedTime = AppPrefs.getGpsAltitudeDelayTimestamp();

                loaded = true;
            }
        }

        private synchronized void resetState()
        {
            lastResetTime = Long.MIN_VALUE;
            lastTimeCheck = Long.MIN_VALUE;

            trusted = false;

            hasValue = false;

            loadStoredBias();
        }

        public synchronized double getBias()
        {
            loadStoredBias();

            return bias;
        }

        /**
         * Resets the flags, both rate estimators and the raw point queues; the fitted queues are
         * left as they are.
         */
        public synchronized void clearAll()
        {
            resetState();

            altitudeRate.reset();
            pressureRate.reset();

            altitudePoints.clear();
            pressurePoints.clear();
        }
    }
}
