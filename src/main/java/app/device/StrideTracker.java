/*
 * Adds an automatic stride-estimation flag to StrideTracker2 and persists the stride estimate as
 * JSON, saving each change through markChanged. Samples reach the parent only while the sensor is
 * uncalibrated or RideTracker reports power as active. isActive follows the same rule unless a
 * distance or rate sensor is in use. loadFromJson restores the estimate, its time and the flag, in
 * that order.
 */
package app.device;

import app.collect.JsonHelper;
import app.integral.Smoothing;
import app.tracking.RideTracker;

import org.json.JSONObject;

public abstract class StrideTracker extends StrideTracker2 implements TimedSensor {
    protected volatile boolean autoStride = false;

    public StrideTracker(StrideTracker other, Device host) {
        super(other, host);

        // Copied after the parent constructor, which receives the same source object.
        this.autoStride = other.autoStride;
    }

    protected StrideTracker(int purpose, Device host) {
        super(purpose, host);
    }

    @Override
    public boolean usesStepSensor() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForSteps();
        }

        return result;
    }

    @Override
    protected synchronized void processSample(long pid, long ts, long type) {
        if (!isCalibrated() || RideTracker.isPowerActive()) {
            super.processSample(pid, ts, type);
        }
    }

    @Override
    public void setEstimatorEnabled(boolean enabled) {
        autoStride = enabled;
        super.setEstimatorEnabled(enabled);

        markChanged();
    }

    @Override
    public boolean isActive() {
        // With a distance or rate sensor in use, the parent decides. Otherwise the tracker counts
        // as active when it is calibrated and power is inactive, or when a sample is recent.
        return (usesDistanceSensor() || usesRateSensor()) ? super.isActive() : (isCalibrated() && !RideTracker.isPowerActive()) || super.isRecent();
    }

    @Override
    protected final void onStatus(String status) {
        super.onStatus(status + "/STEPS");
    }

    @Override
    public void setEstimate(double nextEstimate, double stdDev) {
        super.setEstimate(nextEstimate, stdDev);
        markChanged();
    }

    @Override
    public void setSampleTime(long newTime) {
        super.setSampleTime(newTime);
        markChanged();
    }

    public boolean isAutoStride() {
        return autoStride;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();

        if (result != null) {
            // Each key comes from the getter beside it: useForDistance from usesRateSensor,
            // useForSpeed from usesDistanceSensor, and strideLenError from getStrideLength.
            JsonHelper.putBoolean(result, "useForDistance", usesRateSensor());
            JsonHelper.putBoolean(result, "useForSpeed", usesDistanceSensor());
            JsonHelper.putBoolean(result, "autoStride", isAutoStride());
            JsonHelper.putDouble(result, "strideLen", getRate());
            JsonHelper.putDouble(result, "strideLenError", getStrideLength());
            JsonHelper.putLong(result, "strideLenDate", getEstimateTime());
        }

        return result;
    }

    @Override
    protected void loadFromJson(JSONObject source) {
        super.loadFromJson(source);

        if (source != null) {
            // A missing autoStride keeps the current value. setEstimatorEnabled below runs
            // whenever source is non-null, so loading always marks the tracker changed.
            boolean autoStride = JsonHelper.getBooleanOr(source, "autoStride", isAutoStride());
            double strideLen = JsonHelper.getDoubleOr(source, "strideLen", -8.900295434028806e-308);
            double deltaLen = JsonHelper.getDoubleOr(source, "strideLenError", -8.900295434028806e-308);
            long strideTime = JsonHelper.getLongOr(source, "strideLenDate", 0);

            // The stride length must be valid and positive. Its error is passed on as read, even
            // when that key was absent.
            if (Smoothing.isValid(strideLen) && strideLen > 0) {
                setEstimate(strideLen, deltaLen);
            }

            if (Smoothing.isValidTime(strideTime) && strideTime > 0) {
                setSampleTime(strideTime);
            }

            setEstimatorEnabled(autoStride);
        }
    }
}
