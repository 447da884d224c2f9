/*
 * Turns step-type and speed-type samples from a host Device into running estimates and an
 * integrated distance. updateStepSample feeds primaryTracker and logs the span since the previous
 * step. updateSpeedSample feeds secondaryTracker and integrates each pair of consecutive values
 * over their time gap into a DistanceAccumulator, then lets SensorHub.computeEstimate adjust the
 * total. Both methods act only while the sensor is uncalibrated or RideTracker reports speed as
 * active. While the host's isUseForPower is on, estimates go to SensorHub after samples and on
 * each onTick, through dispatchPrimaryEvent and dispatchSecondaryEvent.
 */
package app.device;

import app.collect.UnitConverter;
import app.tracking.RideTracker;
import lib.sublimis.utils.MyUtils;

public abstract class DistanceTracker extends SpeedCadenceSensor implements TimeListener {
    protected final SpeedCalculator primaryTracker = new SpeedCalculator(this);
    protected final SpeedCalculator secondaryTracker = new SpeedCalculator(this);

    /**
     * -1 means there was no previous step. resetState puts it back to -1.
     */
    private volatile long lastStepTime = -1;
    protected final DistanceAccumulator accumulator = new DistanceAccumulator();

    /**
     * lastUpdateTime of -1 and lastValue of 0 mean there was no previous speed sample, so the next
     * sample only sets the baseline.
     */
    private volatile long lastUpdateTime = -1;
    private volatile double lastValue = 0;

    public DistanceTracker(SpeedCadenceSensor s, Device d) {
        super(s, d);
    }

    protected DistanceTracker(int purpose, Device host) {
        super(purpose, host);
        setInverted(false);
    }

    @Override
    public boolean hasPurpose(int purpose) {
        boolean result = super.hasPurpose(purpose);
        if (!result) {
            // Besides the inherited check, purpose 4 matches only when it also equals this
            // sensor's own purpose.
            result = (getPurpose() == purpose) && (4 == purpose);
        }
        return result;
    }

    protected MyUtils.EstimateResult computeEstimate(int code, double value, double samples, long oldSampleTime, long newSampleTime) {
        return SensorHub.computeEstimate(this, code, value, samples, oldSampleTime, newSampleTime);
    }

    /**
     * Locking the accumulator uses the same monitor as its own methods. The read of the total, the
     * estimate and the write back therefore cannot interleave with addDistance, setDistance or the
     * reset in clear. A null or negative estimate leaves the total unchanged.
     */
    protected void applyEstimate(double result, long lastUpdate, long pollTime) {
        synchronized (accumulator) {
            final MyUtils.EstimateResult value = computeEstimate(1, accumulator.getDistance(), result, lastUpdate, pollTime);

            if (value != null && value.value >= 0) {
                accumulator.setDistance(value.value);
            }
        }
    }

    /**
     * While isInitialized() is true this returns a zero value stamped with now rather than the
     * tracker result. Unlike null, that value still reaches dispatchPrimaryEvent's isValid check.
     */
    public MyUtils.TimedValue getPrimaryEstimate(long now) {
        MyUtils.TimedValue result;

        if (isInitialized()) {
            result = new MyUtils.TimedValue(0, now);
        } else {
            result = primaryTracker.getResult();
        }

        return result;
    }

    public MyUtils.TimedValue getSecondaryEstimate(long now) {
        MyUtils.TimedValue result;

        if (isInitialized()) {
            result = new MyUtils.TimedValue(0, now);
        } else {
            result = secondaryTracker.getResult();
        }

        return result;
    }

    public int getDefaultState() {
        return 0;
    }

    public boolean usesAltModel() {
        return false;
    }

    public boolean usesSecondaryModel() {
        return false;
    }

    public boolean isConfigEnabled() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForPower();
        }

        return result;
    }

    protected void updateSpeedSample(final double result, final long timestamp) {
        // Samples are ignored unless the sensor is uncalibrated or speed is active, and isReady()
        // holds. This path calls neither setLastTime nor postDelayed.
        if ((!isCalibrated() || RideTracker.isSpeedActive()) && isReady()) {
            if (SensorHub.isValidGrade(result)) {
                secondaryTracker.addSample(result, timestamp);

                if (isConfigEnabled()) {
                    dispatchSecondaryEvent(getSecondaryEstimate(timestamp));
                }

                if (lastUpdateTime > 0) {
                    final double delta = UnitConverter.nanosToSeconds(timestamp - lastUpdateTime);
                    // Trapezoid rule: the average of the previous and current values times the gap
                    // in seconds. For example, 4 then 6 over 2 s gives (4 + 6) / 2 * 2 = 10.
                    final double distance = (lastValue + result) / 2 * delta;

                    // A negative result, as from a timestamp earlier than the last one, is
                    // dropped. Zero passes this check, but addDistance ignores it.
                    if (distance >= 0) {
                        setActive(false);
                        SensorHub.runOnUi(stopTask);

                        accumulator.addDistance(distance);
                        accumulator.addTime(delta);

                        if (isConfigEnabled()) {
                            // Runs after addDistance, so the estimate starts from a total that
                            // already includes this increment.
                            applyEstimate(distance, lastUpdateTime, timestamp);
                        }
                    }
                }

                // The baseline advances for every valid sample, including the first one and any
                // whose distance was dropped.
                lastUpdateTime = timestamp;
                lastValue = result;
            }
        }
    }

    protected void updateStepSample(final double distance, final long timestamp) {
        if (!isCalibrated() || RideTracker.isSpeedActive()) {
            // Unlike updateSpeedSample, this stamps the time before isReady() is checked.
            setLastTime(timestamp);

            if (isReady()) {
                setActive(false);
                SensorHub.runOnUi(stopTask);

                primaryTracker.addSample(distance, timestamp);

                // A span is logged only between two steps, never for the first step after a reset.
                if (isUsedForDistance() && lastStepTime >= 0) {
                    logRange(lastStepTime, timestamp);
                }

                if (isConfigEnabled()) {
                    dispatchPrimaryEvent(getPrimaryEstimate(timestamp));
                }

                lastStepTime = timestamp;
                // Schedules stopTask again one getPollInterval() after this step. That interval is
                // inherited, since this class does not override it.
                SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
            }
        }
    }

    @Override
    public synchronized void resetState() {
        primaryTracker.reset();
        secondaryTracker.reset();
        // Reset to -1 so the next step and speed samples start new baselines instead of bridging
        // the reset.
        lastStepTime = -1;
        accumulator.clear();
        lastUpdateTime = -1;
        lastValue = 0;
        setActive(false);
        super.resetState();
    }

    @Override
    public synchronized void onTick(long ts) {
        setActive(true);

        // Each tick resends both current estimates, so receivers get values even when no new
        // samples arrive.
        if (isConfigEnabled()) {
            dispatchPrimaryEvent(getPrimaryEstimate(ts));
            dispatchSecondaryEvent(getSecondaryEstimate(ts));
        }
    }

    /**
     * Null or invalid values are dropped. With both model flags false, the value goes to
     * SensorHub.updateDistance.
     */
    protected void dispatchPrimaryEvent(MyUtils.TimedValue result) {
        if (result != null && result.isValid()) {
            // Routing: without the alternate model this is the power meter's watts; with it, a primary
            // update if the secondary model is on, otherwise a secondary update. Both default to
            // false here.
            if (usesAltModel()) {
                if (usesSecondaryModel()) {
                    SensorHub.updatePowerCurve(this, getTypeCode(), result.value, result.timestamp);
                } else {
                    SensorHub.updatePowerLeft(this, getTypeCode(), result.value, result.timestamp);
                }
            } else {
                SensorHub.updateDistance(this, getTypeCode(), result.value, result.timestamp);
            }
        }
    }

    protected void dispatchSecondaryEvent(MyUtils.TimedValue result) {
        if (result != null && result.isValid()) {
            // getDefaultState supplies the code argument, which is 0 unless a subclass overrides
            // it.
            SensorHub.updatePowerBalance(this, getDefaultState(), result.value, result.timestamp);
        }
    }

    /**
     * Sums distance and time. += on a volatile double is not atomic, so each change locks the
     * instance. Non-positive increments are ignored.
     */
    protected static class DistanceAccumulator extends StrideSensor.Timestamps {
        private volatile double distance, time;

        public DistanceAccumulator() {
            resetValues();
        }

        private void resetValues() {
            distance = time = 0;
        }

        @Override
        public void clear() {
            synchronized (this) {
                resetValues();
            }

            super.clear();
        }

        public void addDistance(final double distance) {
            if (distance > 0) {
                synchronized (this) {
                    this.distance += distance;
                }
            }
        }

        public void addTime(final double time) {
            if (time > 0) {
                synchronized (this) {
                    this.time += time;
                }
            }
        }

        public double getDistance() {
            final double result;

            synchronized (this) {
                result = distance;
            }

            return result;
        }

        public void setDistance(final double distance) {
            synchronized (this) {
                this.distance = distance;
            }
        }
    }
}
