/*
 * Turns device timestamps and cumulative counts from a wheel, crank or stride sensor into smoothed
 * rates, and pushes them to SensorHub and RideTracker. processSample either restarts the time
 * reference, reseeding the estimator and smoother, or takes the count delta and device interval
 * since the stored previous sample. In the second case it accumulates the delta, smooths the
 * running total into a rate and feeds the back window with the per-minute value; once the
 * estimator slope is positive it also feeds the forward window with the scaled rate. onTick is the
 * timeout path: it sets the active flag, which makes both window results read zero, and sends
 * those zeros. State lives in StrideStats, which is locked on its own monitor, and in volatile
 * stall fields, while the main methods synchronize on the tracker.
 */
package app.device;

import lib.sublimis.utils.MyUtils;

import app.collect.UnitConverter;
import app.integral.RateEstimator;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;

public abstract class StrideTracker2 extends StrideSensor implements SensorSource
{
    /**
     * Thresholds in nanoseconds for the smoother's span checks, isStable and stall detection: 0.5
     * s for the minimum and low bounds, 5 s for the high bound.
     */
    public static final long SPEED_MIN = UnitConverter.secondsToNanos(0.5);
    public static final long SPEED_LOW = UnitConverter.secondsToNanos(0.5);
    public static final long SPEED_HIGH = UnitConverter.secondsToNanos(5.0);

    public static final long SAMPLE_PERIOD = UnitConverter.secondsToNanos(2.0);

    /**
     * Reference of the last sample: firstTime is the device time, secondTime the session time,
     * thirdTime the predicted time built from device intervals, and peakTime the count reading.
     */
    protected final StrideStats stats = new StrideStats();

    /**
     * Receives the slope-scaled rate; read by getForwardResult.
     */
    protected final SpeedCalculator forwardWindow = new SpeedCalculator(this);
    /**
     * Receives the per-minute rate before slope scaling; read by getBackResult.
     */
    protected final SpeedCalculator backWindow = new SpeedCalculator(this);
    private final StrideMonitor smoother = new StrideMonitor();
    /**
     * Once its slope is positive it scales rates; its window level divides count deltas.
     */
    protected final WheelEstimator estimator = new WheelEstimator(this);

    /**
     * Session time of the last sample whose device time advanced; isRecentLastSample measures
     * TIMEOUT_SHORT against it.
     */
    protected volatile long lastSampleTime = Smoothing.invalidTime(0L);
    protected volatile long stallStart = Smoothing.invalidTime(0L);

    /**
     * Set by a sample whose device time did not advance. The first such sample is ignored, and
     * only a second one in a row reaches the stall handling.
     */
    protected volatile boolean stalled = false;

    protected StrideTracker2(Device host)
    {
        super(host);
    }

    protected StrideTracker2(int type, Device host)
    {
        super(type, host);
    }

    // Copy constructor
    protected StrideTracker2(StrideTracker2 src, Device host)
    {
        super(src, host);

        // Only the wheel name carries over; the estimator's other state, the windows and the stats
        // start empty.
        estimator.setWheelName(src.estimator.getWheelName());
    }

    public double getRate()
    {
        return estimator.getSlope();
    }

    public long getEstimateTime()
    {
        return estimator.getTimestamp();
    }

    public double getStrideLength()
    {
        return estimator.getIntercept();
    }

    public int getSampleCount()
    {
        return estimator.getWindowLevel();
    }

    /**
     * Samples are taken while the sensor is enabled.
     */
    public boolean isSampling()
    {
        return isEnabled();
    }

    public void setEstimatorEnabled(boolean enabled)
    {
        estimator.setRunning(enabled);
    }

    /**
     * The estimate is the rate (slope) and its spread (intercept), as toJson stores them.
     */
    public void setEstimate(double nextEstimate, double stdDev)
    {
        setEstimatorParams(nextEstimate, stdDev);
    }

    public void setSampleTime(long newTime)
    {
        setEstimatorTime(newTime);
    }

    protected void onStatus(String status)
    {
        setEstimateTrigger(status);
    }

    /**
     * Rate estimator for the smoother, with no time window and a 0.5 s minimum gap between
     * accepted samples.
     */
    protected class StrideMonitor extends RateEstimator
    {
        protected volatile int errorCount = 0;

        public StrideMonitor()
        {
            super(0L);

            errorCount = 0;

            windowNanos = 0L;

            // Speed window constraints
            minInterval = UnitConverter.secondsToNanos(0.5);
        }

        /**
         * Reliable trackers need at least two samples whose values span at least 1.0 and whose
         * times span between SPEED_LOW and SPEED_HIGH. Other trackers need only two samples
         * covering at least SPEED_MIN.
         */
        @Override
        protected boolean hasStableSpan()
        {
            if(isReliable())
            {
                return (samples.size() >= 2)
                    && (Math.abs(Smoothing.valueSpan(samples)) >= 1.0)
                    && MyUtils.isInRange(Smoothing.timeSpan(samples), SPEED_LOW, SPEED_HIGH);
            }
            else
            {
                // Require a minimum number of samples
                return (samples.size() >= 2)
                    && (Smoothing.timeSpan(samples) >= SPEED_MIN);
            }
        }

        /**
         * Rejects gaps that are non-positive or under minInterval, and negative deltas.
         * Consecutive rejections are counted: the eleventh in a row resets the count, delivers a
         * timeout tick to the tracker and logs it. Any accepted sample resets the count to zero.
         */
        @Override
        protected boolean isSampleAccepted(long dt, double dx)
        {
            boolean ok = true;

            // Eliminate samples that are very fast
            if((dt <= 0L) || (dt < minInterval))
            {
                ok = false;
            }

            // Check for stopped wheel
            if(dx < 0)
            {
                ok = false;
            }

            if(!ok)
            {
                // Timeout if too many glitches
                errorCount++;
                if(errorCount > 10)
                {
                    errorCount = 0;

                    StrideTracker2.this.onTick(MyUtils.now());

                    DebugLog.logToFileIfDebug(
                        "******* STRIDE " + StrideTracker2.this.estimator.getWheelName() + ": STOPPED (ERROR COUNT)");
                }
            }
            else
            {
                errorCount = 0;
            }

            return ok;
        }

        @Override
        protected boolean isReady()
        {
            // A reliable tracker is also ready once its samples cover more than SPEED_HIGH, even
            // without a stable span.
            return isReliable() ? (hasStableSpan() || (Smoothing.timeSpan(samples) > SPEED_HIGH)) : super.isReady();
        }
    }

    /**
     * True when both times are valid and non-negative and MyUtils.isApart separates them by
     * SPEED_HIGH while speed is valid, or else by 300 s when only the setting check passes; false
     * otherwise.
     */
    protected static boolean isStable(long device, long session)
    {
        final long MAX_SESSION_MILLIS = UnitConverter.secondsToNanos(300.0);

        boolean stable = false;

        if(Smoothing.areTimesValid(device, session) && (device >= 0L) && (session >= 0L))
        {
            if(TrackingManager.isSpeedValid())
            {
                stable = MyUtils.isApart(device, session, SPEED_HIGH);
            }
            else if(TrackingManager.isSettingInRange())
            {
                stable = MyUtils.isApart(device, session, MAX_SESSION_MILLIS);
            }
        }

        return stable;
    }

    /**
     * Recomputes the estimator before resetting it, clears the windows, smoother and stall fields,
     * and ends with the base stop, which hands stopTask to runOnUi.
     */
    @Override
    public synchronized void stop()
    {
        stats.clear();

        estimator.recompute();
        estimator.resetAll();

        smoother.reset();

        forwardWindow.reset();
        backWindow.reset();

        setActive(false);

        stalled = false;
        lastSampleTime = Smoothing.invalidTime(0L);
        stallStart = Smoothing.invalidTime(0L);

        super.stop();
    }

    /**
     * Sets active first so that both window results read zero at timestamp, then sends those zeros
     * to the sinks this host uses. A rate sensor also reports idle and sample marks while speed is
     * valid.
     */
    @Override
    public synchronized void onTick(long timestamp)
    {
        setActive(true);

        stats.setFilteredDelta(0.0);
        stats.setLast(0.0, timestamp);

        if(usesDistanceSensor())
        {
            sendWindow(getForwardResult(timestamp));
        }

        if(usesStepSensor())
        {
            sendDistance(getBackResult(timestamp));
        }

        if(usesRateSensor() && TrackingManager.isSpeedValid())
        {
            sendCalibration(timestamp);
            sendSample(timestamp);
        }
    }

    /**
     * True when no device time is stored, or when devTime lies behind it by more than timeDiff
     * accepts as a wrap.
     */
    private boolean isBeforeLastSample(long devTime)
    {
        return (stats.getFirstTime() >= 0L) ? (timeDiff(devTime, stats.getFirstTime()) < 0L) : true;
    }

    private boolean isRecentLastSample(long sessionTime)
    {
        return MyUtils.hasElapsed(sessionTime, lastSampleTime, TIMEOUT_SHORT);
    }

    private boolean isInWindow(long sessionTime, long devTime)
    {
        boolean result = isRecentLastSample(sessionTime);

        if(!result)
        {
            result = isBeforeLastSample(devTime);
        }

        return result;
    }

    /**
     * Restarts when a time reference is missing, when TIMEOUT_SHORT has elapsed since the last
     * advancing sample, when device time went backwards, or when the session has moved past
     * isStable's threshold from secondTime.
     */
    private boolean needsRestart(long sessionTime, long devTime)
    {
        return !stats.isSecondTimeValid()
            || (stats.getThirdTime() < 0L)
            || isInWindow(sessionTime, devTime)
            || isStable(sessionTime, stats.getSecondTime());
    }

    /**
     * Example: thirdTime 10.0 s plus 1024 units (1.0 s through fromUnits) gives 11.0 s.
     */
    private long predictTime(long elapsed)
    {
        return stats.getThirdTime() + elapsed;
    }

    public boolean isEstimatorReady()
    {
        return estimator.hasPositiveSlope();
    }

    /**
     * A speed/cadence sensor's crank tracker (isReliable) sends cadence and its wheel tracker
     * (isAvailable) sends speed; a tracker of one sensor alone holds both roles.
     */
    public boolean usesStepSensor()
    {
        final Device host = getHost();
        return ((null != host) ? host.isUseForCadence() && isReliable() : false);
    }

    public boolean usesRateSensor()
    {
        final Device host = getHost();
        return ((null != host) ? host.isUseForDuration() : false);
    }

    public boolean usesDistanceSensor()
    {
        final Device host = getHost();
        return ((null != host) ? host.isUseForSpeed() && isAvailable() : false);
    }

    protected void sendStride(long secondTime)
    {
        RideTracker.feedSampleTime(StrideTracker2.this, getTypeCode(), secondTime);
    }

    /**
     * sessionTime is the local arrival time, devTime the device time in 1/1024 s units, and
     * devTimeReal the cumulative count. The method does nothing unless isAvailable2 holds, and
     * each call ends by posting stopTask after getPollInterval, so a sensor that goes quiet
     * receives its timeout tick.
     */
    protected synchronized void processSample(long sessionTime, long devTime, long devTimeReal)
    {
        if(isAvailable2())
        {
            if(needsRestart(sessionTime, devTime))
            {
                stats.setThirdTime(sessionTime);

                // On a restart, secondTime keeps its earlier value unless it is invalid or
                // isStable says the session has moved far enough from it.
                if(!stats.isSecondTimeValid() || isStable(sessionTime, stats.getSecondTime()))
                {
                    stats.setSecondTime(sessionTime);
                }

                stats.setFirstTime(devTime);
                stats.setPeakTime(devTimeReal);

                estimator.clearAll();

                // The estimator restarts from zero, while the smoother is seeded with the running
                // total, which restarts do not clear.
                estimator.addColdSample(sessionTime, 0.0);

                smoother.reset();
                smoother.addSampleAndGetRate(stats.release(), sessionTime);

                stalled = false;
                lastSampleTime = sessionTime;
            }
            else if((stats.getFirstTime() >= 0L) && (stats.getPeakTime() >= 0L))
            {
                // Example: the count moves from 100 to 104 with window level 2, giving dx = 2.0.
                // An unaccepted backwards jump makes timeDiff return -1, which gives a negative
                // dx.
                double dx = (timeDiff(devTimeReal, stats.getPeakTime()) / (double) getSampleCount());

                final long dt = timeDiff(devTime, stats.getFirstTime());
                final long dtMeasured = fromUnits(dt);

                boolean ok = true;
                // A repeated device time leaves ok false the first time; a second one in a row
                // passes ok and lands in the stall branch, because dt is still not positive.
                if(dt <= 0L)
                {
                    ok = stalled;
                    stalled = true;
                }
                else
                {
                    stalled = false;
                    lastSampleTime = sessionTime;
                }

                if(ok)
                {
                    // Reliable trackers need a positive delta; other trackers also accept zero.
                    if((dt > 0L) && (isReliable() ? !(dx <= 0) : !(dx < 0)))
                    {
                        if(dx > 0)
                        {
                            SensorHub.runOnUi(stopTask);

                            setActive(false);
                        }

                        // Register that we are not stopped
                        resetSpeedTime();

                        final long timeRef = predictTime(dtMeasured);

                        if(usesRateSensor())
                        {
                            logRange(stats.getSecondTime(), sessionTime);
                        }

                        if(usesStepSensor())
                        {
                            updateEstimator(dx, stats.getSecondTime(), sessionTime);
                        }

                        // Only positive deltas grow the total, and the smoother works on this
                        // running total.
                        final double accumulated = stats.accumulate(dx);

                        estimator.addColdSample(sessionTime, dx);

                        double speed = smoother.addSampleAndGetRate(accumulated, timeRef);

                        final long smootherTime = smoother.getTimestamp();

                        // Adjust time
                        long heightTime;

                        // Moves the smoother's timestamp from the predicted timeline onto session
                        // time. Example: sessionTime 10.3 s, timeRef 10.0 s and smoother time 9.0
                        // s give 10.3 - 1.0 = 9.3 s. Long.MIN_VALUE marks that there is no usable
                        // time.
                        if(Smoothing.isValidTime(smootherTime))
                        {
                            heightTime = sessionTime - (timeRef - smootherTime);
                        }
                        else
                        {
                            heightTime = Long.MIN_VALUE;
                        }

                        if(Smoothing.isValidWithTime(speed, heightTime))
                        {
                            SensorHub.runOnUi(stopTask);

                            // The back window and the last value receive this per-minute rate
                            // before any slope scaling.
                            final double speedPerMinute = speed * 60.0;

                            backWindow.addSample(speedPerMinute, heightTime);

                            stats.setLast(speedPerMinute, heightTime);

                            if(usesStepSensor())
                            {
                                sendDistance(getBackResult(sessionTime));

                                sendSpeed(speed, heightTime);
                            }

                            if(usesDistanceSensor())
                            {
                                sendCadence(speed, heightTime);
                            }

                            // Until the slope is positive, the forward window, filtered delta and
                            // correction get nothing.
                            double slope = estimator.getSlope();
                            if(slope > 0.0)
                            {
                                speed *= slope;

                                dx *= slope;

                                if(usesRateSensor())
                                {
                                    applyCorrection(dx, sessionTime);
                                }
                                forwardWindow.addSample(speed, heightTime);

                                stats.setFilteredDelta(speed);

                                if(usesDistanceSensor())
                                {
                                    sendWindow(getForwardResult(sessionTime));
                                }
                            }
                        }

                        // The stored references advance only on this path; the stall path keeps
                        // the old ones, so the next delta spans the whole stall.
                        stats.setThirdTime(timeRef);

                        // Save times and samples
                        stats.setSecondTime(sessionTime);
                        stats.setFirstTime(devTime);
                        stats.setPeakTime(devTimeReal);
                    }
                    else
                    {
                        // Count stall time
                        markStall(sessionTime);

                        // Provide stop signals if stalled
                        if(isStalled(sessionTime))
                        {
                            // Once a reliable tracker has stalled for SPEED_HIGH, every further
                            // stalled sample hands stopTask to the UI thread and also posts it
                            // with the executor state.
                            SensorHub.runOnUi(stopTask);
                            SensorHub.postWithState(stopTask, getConfig());
                        }
                    }
                }
            }
            else
            {
                // At least create a time reference
                stats.setFirstTime(devTime);
                stats.setPeakTime(devTimeReal);
            }

            // A rate sensor reports the session and device times of every processed sample,
            // whichever branch ran.
            if(usesRateSensor())
            {
                sendStride(sessionTime);

                sendUpdate(devTime);
            }

            // Refresh timer to detect stop event
            SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
        }
    }

    /**
     * Requires a running total of at least 1.0. A non-positive secondTime then counts as recent;
     * otherwise secondTime must be within TIMEOUT_LONG.
     */
    @Override
    public boolean isRecent()
    {
        final long secondTime = stats.getSecondTime();
        return (stats.release() >= 1.0) && ((secondTime <= 0L) || MyUtils.isRecent(secondTime, TIMEOUT_LONG));
    }

    @Override
    public boolean isActive()
    {
        return (super.isActive() && estimator.hasPositiveSlope());
    }

    /**
     * Cumulative distance feeds the estimator's hot samples only while isAvailable2 holds.
     */
    @Override
    public synchronized void onSample(long sampleTime, double cumulativeDistance)
    {
        if(isAvailable2())
        {
            estimator.addHotSample(sampleTime, cumulativeDistance);
        }
    }

    @Override
    public synchronized void flush()
    {
        estimator.clearAll();
    }

    public void setEstimatorParams(double first, double second)
    {
        estimator.setSlopeAndIntercept(first, second);
    }

    public void setEstimatorTime(long time)
    {
        estimator.setTimestamp(time);
    }

    public void setStepCount(int steps)
    {
        estimator.setWindowLevel(steps);
    }

    /**
     * Holds the stats monitor so that reading, filtering and storing filteredRate is one step. The
     * source type is 0 for type 3 and 1 otherwise; a null or negative result keeps the old rate.
     */
    protected void updateEstimator(double displacement, long timeRef, long devTime)
    {
        synchronized(stats)
        {
            final double smoothValue = stats.getFilteredRate();

            final int sourceType = (getType() == 3) ? 0 : 1;

            final MyUtils.ValuePair result = computeFilter(sourceType, smoothValue, displacement, timeRef, devTime);
            if((null != result) && (result.first >= 0.0))
            {
                stats.setFilteredRate(result.first);
            }
        }
    }

    protected MyUtils.ValuePair computeFilter(int sourceType, double smoothValue, double measuredValue, long timeRef, long devTime)
    {
        return SensorHub.filterValue(this, sourceType, smoothValue, measuredValue, timeRef, devTime);
    }

    /**
     * Each of the two results is stored only when non-negative, so one can change while the other
     * is kept.
     */
    protected void applyCorrection(double measure, long timeRef)
    {
        synchronized(stats)
        {
            final double stride = stats.getFilteredStride();
            final double correction = stats.getStrideEstimate();

            final MyUtils.ValuePair result = computeCorrection(getTypeCode(), stride, correction, measure, timeRef);
            if(null != result)
            {
                if(result.first >= 0.0)
                {
                    stats.setFilteredStride(result.first);
                }

                if(result.second >= 0.0)
                {
                    stats.setStrideEstimate(result.second);
                }
            }
        }
    }

    protected void setEstimateTrigger(String text)
    {
        // Do nothing in default implementation. Override if needed.
    }

    protected MyUtils.ValuePair computeCorrection(int sourceType, double stride, double correction, double measure, long timeRef)
    {
        return SensorHub.correctValue(this, sourceType, stride, correction, measure, timeRef);
    }

    /**
     * Keeps the first stall time; resetSpeedTime invalidates it once counts advance again.
     */
    protected void markStall(long lastPump)
    {
        if(!Smoothing.isValidTime(stallStart))
        {
            stallStart = lastPump;
        }
    }

    /**
     * Example: a stall marked at 100 s counts once hasElapsed sees SPEED_HIGH (5 s) since then;
     * non-reliable trackers never report a stall.
     */
    protected boolean isStalled(long lastPump)
    {
        return isReliable() && MyUtils.hasElapsed(lastPump, stallStart, SPEED_HIGH);
    }

    /**
     * The result reads zero while the active flag is set; onTick sets the flag and an advancing
     * sample clears it.
     */
    protected MyUtils.TimedValue getBackResult(long devTime)
    {
        // Report zero after a stop
        return isInitialized() ? (new MyUtils.TimedValue(0.0, devTime)) : backWindow.getResult();
    }

    protected MyUtils.TimedValue getForwardResult(long devTime)
    {
        // Report zero after a stop
        return isInitialized() ? (new MyUtils.TimedValue(0.0, devTime)) : forwardWindow.getResult();
    }

    protected void sendCalibration(long value)
    {
        RideTracker.markIdleSample(StrideTracker2.this, getTypeCode(), value);
    }

    /**
     * Sends only valid values, with the same source type rule as updateEstimator.
     */
    protected void sendDistance(MyUtils.TimedValue value)
    {
        if((null != value) && value.isValid())
        {
            final int sourceType = (getType() == 3) ? 0 : 1;
            SensorHub.updateHeartRate(StrideTracker2.this, sourceType, value.value, value.time);
        }
    }

    protected void sendWindow(MyUtils.TimedValue value)
    {
        if((null != value) && value.isValid())
        {
            SensorHub.updateRateMetric(StrideTracker2.this, getTypeCode(), value.value, value.time);
        }
    }

    protected void sendSpeed(double value, long time)
    {
        if(Smoothing.isValidWithTime(value, time))
        {
            final int sourceType = (getType() == 3) ? 0 : 1;
            SensorHub.updateSpeed(StrideTracker2.this, sourceType, value, time);
        }
    }

    protected void sendCadence(double value, long time)
    {
        if(Smoothing.isValidWithTime(value, time))
        {
            SensorHub.updateAmount(StrideTracker2.this, getTypeCode(), value, time);
        }
    }

    protected void resetSpeedTime()
    {
        stallStart = Smoothing.invalidTime(0L);
    }

    protected void setEstimateStalled(boolean value)
    {
        estimator.setRunning(value);
    }

    /**
     * Adds the count reading, running total and filtered values to the timestamps, all guarded by
     * the same monitor.
     */
    protected static class StrideStats extends StrideSensor.Timestamps
    {
        private volatile long peakTime, lastUpdate;

        private volatile double accumulated, filteredDelta, filteredRate, filteredStride, strideEstimate,
            strideSum, lastValue, stepPower;

        public StrideStats()
        {
            super();

            resetValues();

            lastValue = -8.900295434028806e-308;
            lastUpdate = MyUtils.now();
        }

        /**
         * Leaves lastValue and lastUpdate alone; clear resets them separately through resetLast.
         */
        private void resetValues()
        {
            filteredDelta = filteredRate = filteredStride = strideEstimate = stepPower = strideSum = 0.0;
            peakTime = -1L;
            accumulated = 0.0;
        }

        /**
         * The values are reset under the monitor and the timestamps afterwards through
         * super.clear, so the two halves are separate locked steps.
         */
        @Override
        public void clear()
        {
            synchronized(this)
            {
                resetValues();

                resetLast();
            }

            super.clear();
        }

        /**
         * Example: with a total of 3.0, accumulate(-1.0) returns 3.0 and accumulate(0.5) returns
         * 3.5.
         */
        public double accumulate(double value)
        {
            double result;

            synchronized(this)
            {
                if(value > 0.0)
                {
                    accumulated += value;
                }

                result = accumulated;
            }

            return result;
        }

        public double getFilteredRate()
        {
            synchronized(this)
            {
                return filteredRate;
            }
        }

        public double getFilteredStride()
        {
            synchronized(this)
            {
                return filteredStride;
            }
        }

        public double getStrideEstimate()
        {
            synchronized(this)
            {
                return strideEstimate;
            }
        }

        /**
         * Reads the running total without changing it.
         */
        public double release()
        {
            synchronized(this)
            {
                return accumulated;
            }
        }

        public long getPeakTime()
        {
            synchronized(this)
            {
                return peakTime;
            }
        }

        public void resetLast()
        {
            synchronized(this)
            {
                setLast(-8.900295434028806e-308, MyUtils.now());
            }
        }

        public void setLast(double value, long timestamp)
        {
            synchronized(this)
            {
                lastValue = value;
                lastUpdate = timestamp;
            }
        }

        public void setFilteredRate(double filteredRate)
        {
            synchronized(this)
            {
                this.filteredRate = filteredRate;
            }
        }

        public void setFilteredStride(double filteredStride)
        {
            synchronized(this)
            {
                this.filteredStride = filteredStride;
            }
        }

        public void setStrideEstimate(double correction)
        {
            synchronized(this)
            {
                this.strideEstimate = correction;
            }
        }

        public void setPeakTime(long peakTime)
        {
            synchronized(this)
            {
                this.peakTime = peakTime;
            }
        }

        public void setFilteredDelta(double filteredDelta)
        {
            synchronized(this)
            {
                this.filteredDelta = filteredDelta;
            }
        }
    }
}
