/*
 * Receives three kinds of raw readings for a host Device, checks each one, and forwards accepted
 * values to the tracking layer. It keeps the last value of each kind in a PressureHistory. Each
 * update method stamps the time and, once isReady() holds, clears the active flag. It then records
 * and forwards the value if the host's matching setting is on, and hands stopTask to SensorHub
 * again. onTick sets the flag back to true, so the flag is false right after a sample and true
 * after a tick. pressureOffset is added to every offset-corrected reading and is saved to and
 * loaded from JSON.
 */
package app.device;

import app.collect.JsonHelper;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.tracking.SensorController;
import app.tracking.TrackingManager;
import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

public abstract class AltitudeTracker extends StrideSensor implements TimeListener {
    /**
     * Only updateSample feeds this tracker, and only updateRelativeValue feeds secondaryTracker.
     * resetState clears both.
     */
    protected final SpeedCalculator primaryTracker = new SpeedCalculator(this);
    protected final SpeedCalculator secondaryTracker = new SpeedCalculator(this);

    protected volatile boolean running = true;
    protected volatile boolean pressureActive = true, altitudeActive = true;

    /**
     * Added to each reading in updateWithOffset. It is volatile, so a change made by
     * setPressureOffset or loadFromJson is seen by other threads without locking.
     */
    protected volatile double pressureOffset = 0;

    protected final PressureHistory history = new PressureHistory();

    public AltitudeTracker(StrideSensor s, Device d) {
        super(s, d);
    }

    protected AltitudeTracker(int purpose, Device host) {
        super(purpose, host);
    }

    @Override
    public synchronized void resetState() {
        // History and both trackers are cleared before super.resetState, so no earlier sample
        // survives a reset. The active flag stays false until the next tick.
        history.clear();
        primaryTracker.reset();
        secondaryTracker.reset();

        setActive(false);

        super.resetState();
    }

    @Override
    public synchronized void onTick(long ts) {
        setActive(true);
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();

        if (result != null) {
            JsonHelper.putDouble(result, "pressureOffset", getPressureOffset());
        }

        return result;
    }

    /**
     * Returns null while isInitialized() is true. updateRelativeValue checks for null and isValid
     * before submitting.
     */
    public MyUtils.TimedValue getSecondaryEstimate() {
        MyUtils.TimedValue result;

        if (isInitialized()) {
            result = null;
        } else {
            result = secondaryTracker.getResult();
        }

        return result;
    }

    public double getPressureOffset() {
        return pressureOffset;
    }

    public MyUtils.TimedValue getPrimaryEstimate() {
        MyUtils.TimedValue result;

        if (isInitialized()) {
            result = null;
        } else {
            result = primaryTracker.getResult();
        }

        return result;
    }

    public boolean isAltitudeActive() {
        return altitudeActive;
    }

    public boolean isPressureActive() {
        return pressureActive;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * This gates relative readings through the host's isUseForHumidity setting. hasAltitudeConfig
     * reads isUseForPressure, and hasSampleConfig reads isUseForTemperature.
     */
    public boolean hasPressureConfig() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForHumidity();
        }

        return result;
    }

    public boolean hasAltitudeConfig() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForPressure();
        }

        return result;
    }

    public boolean hasSampleConfig() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForTemperature();
        }

        return result;
    }

    public void updateRelativeValue(final double result, final long timestamp) {
        // Readings that MyUtils.isInRange rejects for 0 to 100 are dropped without touching the
        // last time or stopTask.
        if (MyUtils.isInRange(result, 0, 100)) {
            setLastTime(timestamp);

            if (isReady()) {
                setActive(false);

                if (hasPressureConfig()) {
                    history.setTertiary(result);
                    secondaryTracker.addSample(result, timestamp);

                    final MyUtils.TimedValue r = getSecondaryEstimate();
                    if (r != null && r.isValid()) {
                        TrackingManager.sensorListener.submitPress(this, getTypeCode(), r.value, r.timestamp);
                    }
                }

                // stopTask goes through SensorHub.runOnUi and is then posted again to run after
                // one poll interval, converted by nanosToMillisLong. For the 45 s interval that
                // delay is 45000 ms.
                SensorHub.runOnUi(stopTask);
                SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
            }
        }
    }

    @Override
    public long getPollInterval() {
        // 45 seconds, returned in nanoseconds. The update methods use it as the stopTask delay.
        return UnitConverter.secondsToNanos(45.0);
    }

    public void updateWithOffset(final double value, final long timestamp) {
        // The offset is added after centiToUnit scales the raw value, so with an offset of 2.5 a
        // scaled 1000.0 becomes 1002.5. The corrected value, not the raw one, must then pass
        // isValidWheelSpeed.
        final double result = UnitConverter.centiToUnit(value) + pressureOffset;

        if (SensorHub.isValidWheelSpeed(result)) {
            setLastTime(timestamp);

            if (isReady()) {
                setActive(false);

                if (hasAltitudeConfig()) {
                    history.setSecondary(result);
                    TrackingManager.sensorListener.feedSample(this, timestamp, result);
                }

                SensorHub.runOnUi(stopTask);
                SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
            }
        }
    }

    public void updateSample(final double distance, final long timestamp) {
        if (SensorHub.isValidSlope(distance)) {
            setLastTime(timestamp);

            if (isReady()) {
                setActive(false);

                if (hasSampleConfig()) {
                    history.setPrimary(distance);
                    primaryTracker.addSample(distance, timestamp);

                    // Detection is enabled on every accepted sample while the host's
                    // isUseForTemperature is on, even when no valid estimate follows.
                    final SensorController listener = TrackingManager.sensorListener;
                    listener.enableDetection();

                    final MyUtils.TimedValue r = getPrimaryEstimate();
                    if (r != null && r.isValid()) {
                        listener.submitEvent(this, r.value, r.timestamp);
                    }
                }

                SensorHub.runOnUi(stopTask);
                SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
            }
        }
    }

    /**
     * markChanged flags the new offset for saving. loadFromJson also goes through this setter.
     */
    public void setPressureOffset(double pressureOffset) {
        this.pressureOffset = pressureOffset;
        markChanged();
    }

    @Override
    protected void loadFromJson(JSONObject source) {
        super.loadFromJson(source);

        if (source != null) {
            // A missing key yields the given default, and setPressureOffset runs only if
            // Smoothing.isValid accepts the value. An absent or rejected entry therefore leaves
            // the current offset in place.
            double pressureOffset = JsonHelper.getDoubleOr(source, "pressureOffset", -8.900295434028806e-308);

            if (Smoothing.isValid(pressureOffset)) {
                setPressureOffset(pressureOffset);
            }
        }
    }

    /**
     * Keeps the last accepted value of each reading kind. All three are reset together on
     * construction and in clear().
     */
    protected static class PressureHistory extends StrideSensor.Timestamps {
        private volatile double primaryValue, secondaryValue, tertiaryValue;

        public PressureHistory() {
            markUnchanged();
        }

        private void markUnchanged() {
            primaryValue = secondaryValue = tertiaryValue = -8.900295434028806e-308;
        }

        @Override
        public void clear() {
            markUnchanged();

            super.clear();
        }

        public void setTertiary(final double value) {
            tertiaryValue = value;
        }

        public void setSecondary(final double value) {
            secondaryValue = value;
        }

        public void setPrimary(final double value) {
            primaryValue = value;
        }
    }
}
