/*
 * A sensor that keeps two stride trackers and uses the inverted flag to decide which one acts as
 * the speed track and which as the cadence track: when not inverted, secondaryTrack serves speed
 * and primaryTrack cadence, and inverting swaps them. Purpose queries, window settings, stride
 * length reads and JSON output go through getSpeedTrack() and getCadenceTrack(), so they follow
 * the current inversion, while ticks, stop and stride length writes go to both trackers. The inner
 * tracker classes ask the outer sensor for their host, availability and role, and setters call
 * markChanged().
 */
package app.device;

import org.json.JSONObject;

import app.collect.JsonHelper;
import app.integral.Smoothing;
import app.tracking.RideTracker;

public abstract class SpeedCadenceSensor extends StrideSensor implements SensorUpdater {

    protected volatile boolean inverted = false;
    protected volatile boolean autoStride = true;

    /**
     * Created once per sensor; which role each one plays depends on inverted.
     */
    private final SpeedTrack primaryTrack;
    private final CadenceTrack secondaryTrack;

    protected SpeedCadenceSensor(int type, Device host) {
        super(type, host);

        this.primaryTrack = new SpeedTrack(host);
        this.secondaryTrack = new CadenceTrack(host);
    }

    /**
     * Copies both trackers onto newHost through their copy constructors, the only copy path the
     * inner classes allow, and carries over both flags.
     */
    public SpeedCadenceSensor(SpeedCadenceSensor src, Device newHost) {
        super(src, newHost);

        this.primaryTrack = new SpeedTrack(src.primaryTrack, newHost);
        this.secondaryTrack = new CadenceTrack(src.secondaryTrack, newHost);

        this.inverted = src.inverted;
        this.autoStride = src.autoStride;
    }

    public boolean isUsedForCadence() {
        Device host = getHost();
        if (host != null) {
            return host.isUseForCadence();
        }

        return false;
    }

    public boolean isUsedForSpeed() {
        Device host = getHost();
        if (host != null) {
            return host.isUseForSpeed();
        }

        return false;
    }

    /**
     * Reads the host's isUseForDuration flag; false when there is no host.
     */
    public boolean isUsedForDistance() {
        Device host = getHost();
        if (host != null) {
            return host.isUseForDuration();
        }

        return false;
    }

    /**
     * Samples reach the tracker only while it is not calibrated, or while RideTracker reports
     * speed as active.
     */
    protected synchronized void updateSecondary(long time, long revs, long samples) {
        if (!isCalibrated() || RideTracker.isSpeedActive()) {
            secondaryTrack.processSample(time, revs, samples);
        }
    }

    protected synchronized void updatePrimary(long time, long revs, long samples) {
        if (!isCalibrated() || RideTracker.isSpeedActive()) {
            primaryTrack.processSample(time, revs, samples);
        }
    }

    public boolean isSpeedReady() {
        return getSpeedTrack().isRecent();
    }

    public boolean isStrideCalibrated() {
        return getCadenceTrack().isRecent();
    }

    public boolean isStrideRecorded() {
        return getCadenceTrack().isEstimatorReady();
    }

    /**
     * getPurpose() codes 3 and 4 count as both speed and cadence; code 2 adds speed only, and
     * isCadenceSensor adds code 1 for cadence only.
     */
    public boolean isSpeedSensor() {
        return isDistanceSensor() || (getPurpose() == 2);
    }

    public boolean isCadenceSensor() {
        return isDistanceSensor() || (getPurpose() == 1);
    }

    public boolean isDistanceSensor() {
        return (getPurpose() == 3) || (getPurpose() == 4);
    }

    /**
     * Applies the flag to both trackers' estimators, not only to the current cadence track.
     */
    public void setAutoStride(boolean calibrate) {
        this.autoStride = calibrate;

        primaryTrack.setEstimatorEnabled(calibrate);
        secondaryTrack.setEstimatorEnabled(calibrate);

        markChanged();
    }

    /**
     * Sets the step count on the current cadence track, the same tracker whose sample count
     * getSpeedTrigs reports.
     */
    public void setSpeedWindow(int trigs) {
        getCadenceTrack().setStepCount(trigs);

        markChanged();
    }

    /**
     * Mirror of setSpeedWindow: writes the current speed track, whose sample count getCadenceTrigs
     * reports.
     */
    public void setCadenceWindow(int trigs) {
        getSpeedTrack().setStepCount(trigs);

        markChanged();
    }

    /**
     * Gives each tracker its own suffix; namespace ride yields ride/SPEED for primaryTrack and
     * ride/CAD for secondaryTrack.
     */
    protected final void setStorageNamespace(String namespace) {
        primaryTrack.onStatus(namespace + "/SPEED");
        secondaryTrack.onStatus(namespace + "/CAD");
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;

        markChanged();
    }

    public boolean isAutoStride() {
        return autoStride;
    }

    public boolean isInverted() {
        return inverted;
    }

    /**
     * Written to both trackers, so the value holds whichever way inversion is later set; reads
     * come from the current cadence track only.
     */
    public void setStrideLength(double value, double error) {
        primaryTrack.setEstimate(value, error);
        secondaryTrack.setEstimate(value, error);

        markChanged();
    }

    public void setStrideLengthDate(long value) {
        primaryTrack.setSampleTime(value);
        secondaryTrack.setSampleTime(value);

        markChanged();
    }

    public double getStrideLength() {
        return getCadenceTrack().getRate();
    }

    /**
     * Returns the getStrideLength value of the current cadence track, which is also what toJson
     * stores under strideLenError.
     */
    public double getStrideLengthError() {
        return getCadenceTrack().getStrideLength();
    }

    public long getStrideLengthDate() {
        return getCadenceTrack().getEstimateTime();
    }

    @Override
    public boolean hasPurpose(int purpose) {
        // Purposes 1 and 2 swap meaning with inversion. Example: getPurpose() 2, not inverted,
        // gives true for 2 and false for 1; inverted, the answers flip. Purpose 3 needs both
        // roles, and any other code is false.
        switch (purpose) {
            default:
                return false;
            case 1:
                return isInverted() ? isSpeedSensor() : isCadenceSensor();
            case 2:
                return isInverted() ? isCadenceSensor() : isSpeedSensor();
            case 3:
                return isCadenceSensor() && isSpeedSensor();
        }
    }

    @Override
    public boolean isPurposeRecent(int purpose) {
        // Beyond having the purpose, the matching tracker must be recent: the cadence track for 1,
        // the speed track for 2, either one for 3.
        final boolean has = hasPurpose(purpose);

        switch (purpose) {
            default:
                return has;
            case 1:
                return has && isStrideCalibrated();
            case 2:
                return has && isSpeedReady();
            case 3:
                return has && (isStrideCalibrated() || isSpeedReady());
        }
    }

    @Override
    public boolean isPurposeActive(int purpose) {
        // Builds on isPurposeRecent, then checks host use flags: speed for purpose 1, cadence for
        // purpose 2, both for 3.
        final boolean has = isPurposeRecent(purpose);

        switch (purpose) {
            default:
                return has;
            case 1:
                return has && isUsedForSpeed();
            case 2:
                return has && isUsedForCadence();
            case 3:
                return has && (isUsedForSpeed() && isUsedForCadence());
        }
    }

    public synchronized void addSpeedSample(long time) {
        getSpeedTrack().onTick(time);
    }

    public synchronized void addCadenceSample(long time) {
        getCadenceTrack().onTick(time);
    }

    /**
     * Starts true and only ANDs in a tracker whose purpose is recent and in use, so a sensor
     * meeting neither condition counts as active.
     */
    @Override
    public boolean isActive() {
        boolean ret = true;

        if (isPurposeRecent(1) && (isUsedForDistance() || isUsedForSpeed())) {
            ret &= getCadenceTrack().isActive();
        }

        if (isPurposeRecent(2) && isUsedForCadence()) {
            ret &= getSpeedTrack().isActive();
        }

        return ret;
    }

    @Override
    protected void loadFromJson(JSONObject json) {
        super.loadFromJson(json);

        // Missing keys fall back to the current flags for booleans and to the negative default or
        // zero for numbers; the positive checks below reject those numeric fallbacks, so absent
        // values leave current settings as they were.
        if (json != null) {
            final boolean calInverted = JsonHelper.getBooleanOr(json, "isInverted", isInverted());
            final boolean calAuto = JsonHelper.getBooleanOr(json, "autoStride", isAutoStride());
            final double strideLen = JsonHelper.getDoubleOr(json, "strideLen", -8.900295434028806e-308);
            final double strideLenError = JsonHelper.getDoubleOr(json, "strideLenError", -8.900295434028806e-308);
            final long strideLenDate = JsonHelper.getLongOr(json, "strideLenDate", 0L);
            final int speedTrigs = (int) JsonHelper.getLongOr(json, "speedTrigs", 0L);
            final int cadenceTrigs = (int) JsonHelper.getLongOr(json, "cadenceTrigs", 0L);

            // Stride length goes to both trackers, so applying it before the inversion cannot
            // misplace it.
            if (Smoothing.isValid(strideLen) && (strideLen > 0)) {
                setStrideLength(strideLen, strideLenError);
            }

            if (Smoothing.isValidTime(strideLenDate) && (strideLenDate > 0)) {
                setStrideLengthDate(strideLenDate);
            }

            // The saved inversion comes first, so the windows land on the trackers that toJson
            // read them from.
            setInverted(calInverted);

            if (speedTrigs > 0) {
                setSpeedWindow(speedTrigs);
            }

            if (cadenceTrigs > 0) {
                setCadenceWindow(cadenceTrigs);
            }

            // Applied last; it reaches both trackers' estimators.
            setAutoStride(calAuto);
        }
    }

    /**
     * Writes the use flags plus values read through the current trackers; loadFromJson in this
     * class does not read the three use flags back.
     */
    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();

        if (json != null) {
            JsonHelper.putBoolean(json, "useForDistance", isUsedForDistance());
            JsonHelper.putBoolean(json, "useForSpeed", isUsedForSpeed());
            JsonHelper.putBoolean(json, "useForCadence", isUsedForCadence());
            JsonHelper.putBoolean(json, "isInverted", isInverted());
            JsonHelper.putBoolean(json, "autoStride", isAutoStride());
            JsonHelper.putDouble(json, "strideLen", getCadenceTrack().getRate());
            JsonHelper.putDouble(json, "strideLenError", getCadenceTrack().getStrideLength());
            JsonHelper.putLong(json, "strideLenDate", getStrideLengthDate());
            JsonHelper.putLong(json, "speedTrigs", getSpeedTrigs());
            JsonHelper.putLong(json, "cadenceTrigs", getCadenceTrigs());
        }

        return json;
    }

    @Override
    public synchronized void flush() {
        getCadenceTrack().flush();
    }

    /**
     * Stops both trackers and clears the active mark before the parent stop runs.
     */
    @Override
    public synchronized void stop() {
        primaryTrack.stop();
        secondaryTrack.stop();

        setActive(false);

        super.stop();
    }

    /**
     * Resets to defaults after the parent enable: stride length at the negative default, windows
     * of 1, not inverted, auto stride on. Both windows get the same value, so setting them before
     * setInverted(false) leaves no tracker with the wrong one.
     */
    @Override
    public void enable() {
        super.enable();

        setStrideLength(-8.900295434028806e-308, -8.900295434028806e-308);
        setSpeedWindow(1);
        setCadenceWindow(1);
        setInverted(false);
        setAutoStride(true);
    }

    @Override
    public synchronized void onTick(long time) {
        setActive(true);

        primaryTrack.onTick(time);
        secondaryTrack.onTick(time);
    }

    @Override
    public synchronized void onSample(long time, double rate) {
        getCadenceTrack().onSample(time, rate);
    }

    /**
     * Flushes while holding lock, then lets the parent release.
     */
    @Override
    public void release() {
        synchronized (lock) {
            flush();

            super.release();
        }
    }

    /**
     * Tracker whose availability and reliability come from its current role: available while it is
     * the cadence track, reliable while it is the speed track. Its activity test uses the full
     * isActive when inverted and only isRecent otherwise.
     */
    private class CadenceTrack extends StrideTracker2 {

        public CadenceTrack(Device host) {
            super(host);
        }

        public CadenceTrack(CadenceTrack src, Device newHost) {
            super(src, newHost);
        }

        @Override
        public boolean isAvailable2() {
            return SpeedCadenceSensor.this.isAvailable2();
        }

        @Override
        public boolean isActive() {
            return isInverted() ? super.isActive() : super.isRecent();
        }

        /**
         * Copying goes through SpeedCadenceSensor's copy constructor; this path always throws.
         */
        @Override
        public CadenceTrack copyWith(Device newHost) {
            throw new UnsupportedOperationException("Copy should not be used from inner classes!");
        }

        @Override
        public boolean isAvailable() {
            return getCadenceTrack() == this;
        }

        @Override
        public boolean isReliable() {
            return getSpeedTrack() == this;
        }

        /**
         * Always the outer sensor's current host, not the one passed at construction.
         */
        @Override
        public Device getHost() {
            return SpeedCadenceSensor.this.getHost();
        }
    }

    /**
     * Same as CadenceTrack with the activity test reversed: isRecent when inverted, full isActive
     * otherwise.
     */
    private class SpeedTrack extends StrideTracker2 {

        public SpeedTrack(Device host) {
            super(host);
        }

        public SpeedTrack(SpeedTrack src, Device newHost) {
            super(src, newHost);
        }

        @Override
        public boolean isAvailable2() {
            return SpeedCadenceSensor.this.isAvailable2();
        }

        @Override
        public boolean isActive() {
            return isInverted() ? super.isRecent() : super.isActive();
        }

        @Override
        public SpeedTrack copyWith(Device newHost) {
            throw new UnsupportedOperationException("Copy should not be used from inner classes!");
        }

        @Override
        public boolean isAvailable() {
            return getCadenceTrack() == this;
        }

        @Override
        public boolean isReliable() {
            return getSpeedTrack() == this;
        }

        @Override
        public Device getHost() {
            return SpeedCadenceSensor.this.getHost();
        }
    }

    /**
     * Not inverted this is secondaryTrack, inverted primaryTrack; getCadenceTrack returns the
     * other one, so the two getters never return the same tracker.
     */
    protected StrideTracker2 getSpeedTrack() {
        return isInverted() ? primaryTrack : secondaryTrack;
    }

    protected StrideTracker2 getCadenceTrack() {
        return isInverted() ? secondaryTrack : primaryTrack;
    }

    public int getSpeedTrigs() {
        return getCadenceTrack().getSampleCount();
    }

    public int getCadenceTrigs() {
        return getSpeedTrack().getSampleCount();
    }
}
