/*
 * Takes each location fix under one lock, screens it in stages and, if it survives, adds it to the
 * current ride's totals, stored track points and listeners. processLocation first drops fixes that
 * are invalid, older than the last graded one, over 1000 m/s or sharply accelerating, and strips
 * speed or altitude values that fall outside bounds. AccuracyFilter then grades the fix from -1 to
 * 3 against recent accuracy samples. Grade 0 fixes and short grade 1 moves only advance timestamps
 * and notify listeners; the rest extend the track, or open a new segment, with a synthetic resume
 * point when the gap since the last track fix is too long. previousLocation, previousTime,
 * lastSpeed and the ErrorOffsets values carry over between calls until reset or restoreState
 * clears them.
 */
package app.tracking;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.ChartStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.MedianSelector;
import app.collect.AltitudeState;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.RateGate;
import app.integral.Smoothing;
import app.integral.WindowedRate;
import app.log.DebugLog;
import com.google.maps.android.SphericalUtil;
import app.util.AppUtils;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.sound.SpeedTracker;
import lib.sublimis.utils.MyUtils;

/**
 * Holds per-ride location state; processLocation runs only from addLocation, and each public
 * method that changes state takes lock first.
 */
class LocationTracker {
    /**
     * Reentrant, so a thread that already holds it may take it again, as restoreState does when it
     * calls resetSegment; it is also passed into RideTracker calls and the auto-pause callbacks.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final SpeedFilter speedFilter = new SpeedFilter();
    private final DistanceTracker distanceTracker = new DistanceTracker();

    /**
     * Last fix that got a grade of 0 or more; computeAltitude compares its baro, geo and demo
     * flags with the new fix to end the segment when any of them changes.
     */
    private volatile LocationEx segmentLocation = null;
    /**
     * Set only when a fix is added to the track or starts a segment; read through getLastLocation.
     */
    private volatile LocationEx lastLocation = null;

    /**
     * Anchor for the displacement in updateSegmentDistance; set once from the first track fix, or
     * filled from preferences or the last chart position by ensureRefLocation.
     */
    private volatile LocationEx refLocation = null;

    /**
     * Time of the last graded fix; a strictly older fix is dropped at once. Long.MIN_VALUE means
     * no fix yet, so any time passes.
     */
    private volatile long lastTime = Long.MIN_VALUE;
    /**
     * Base of the last track step: distance, time delta and velocity of the next fix are measured
     * from here. previousTime can move ahead on its own during still or jitter fixes, which
     * shortens the next measured gap.
     */
    private volatile LocationEx previousLocation = null;
    private volatile long previousTime = Long.MIN_VALUE;
    /**
     * Velocity of the previous track step in m/s; a negative value skips the acceleration check
     * for the next fix.
     */
    private volatile double lastSpeed = -1.0;

    /**
     * Cleared and set only for supported providers; getFixQuality reports 0 while it is false.
     */
    private volatile boolean enabled = true;
    private final boolean fallback;

    private final AccelFilter accelFilter = new AccelFilter();
    private final CurveSpeedEstimator curveEstimator = new CurveSpeedEstimator();
    /**
     * Its listener callbacks feed start and stop times into RideTracker under the same lock.
     */
    private final ThrottledUpdater throttledUpdater;
    /**
     * Screens doppler speeds over time with the bounds -40 and 10 that processLocation passes in.
     */
    private final RateGate rateGate = new RateGate();

    /**
     * Running offsets shared with RideTracker's window calls; primary and secondary read -1 until
     * first set.
     */
    protected final ErrorOffsets stats = new ErrorOffsets();
    private final AccuracyFilter accuracyFilter = new AccuracyFilter();
    // The alarm for moving while the ride is paused, and the automatic bell on a sharp slowdown.
    private final GpsSpeedTracker pausedMotionAlarm = new GpsSpeedTracker();
    private final SpeedTracker autoBell = new SpeedTracker();

    /**
     * The move-start callback reports the start time to RideTracker twice, then the move-stop
     * callback clears the pause state shown to the rider.
     */
    LocationTracker() {
        throttledUpdater = new ThrottledUpdater(new AutoPauseController.AutoPauseListener() {
            @Override
            public void onMoveStart(long timeNanos) {
                RideTracker.markIdleSample(lock, 0, timeNanos);
                RideTracker.feedAltitudeTime(lock, 0, timeNanos);
            }

            @Override
            public void onMoveStop(long timeNanos) {
                // The ride moves on: the auto-pause that markIdleSample showed ends.
                RideTracker.feedPauseState(timeNanos, false);
            }
        });
        fallback = false;
    }

    /**
     * Replaces the fix's speed with SensorHub.getCadenceAt for the same time when that value
     * passes isValidHeartRateValue. Marking it cached with zero speed accuracy makes
     * SpeedFilter.accuracyOf return 0 for it, and applySpeedFallback uses the value as it is
     * instead of deriving one.
     */
    private void applySpeed(LocationEx loc, long timeNanos) {
        if (loc == null) {
            return;
        }
        double value = SensorHub.getCadenceAt(timeNanos);
        if (!SensorHub.isValidHeartRateValue(value)) {
            return;
        }
        loc.setSpeed((float) value);
        loc.setCached(true);
        loc.setSpeedAccuracyMetersPerSecond(0);
    }

    /**
     * Runs only while recording and not paused; the same value is added to both offsets, and
     * computeAltitude can reset RideTracker on the way.
     */
    private void applyAltitudeDelta(LocationEx location, long timeNanos, boolean settingsActive) {
        if (settingsActive) {
            return;
        }

        double altitude = computeAltitude(location, timeNanos);
        accumulateOffset(altitude, altitude);
    }

    /**
     * Returns 0 when the fix has no valid altitude or the value fails isValidPower, so
     * accumulateOffset then adds nothing. Otherwise the value comes from
     * RideTracker.recordSpeedAndGet for this time.
     */
    private double computeAltitude(LocationEx location, long timeNanos) {
        if (!TrackingManager.hasValidAltitude(location)) {
            return 0.0;
        }

        // If tracking params are changed!
        if (TrackingManager.hasValidAltitude(segmentLocation)) {
            // Finish previous segment forcibly
            boolean isBaroChanged = segmentLocation.getBaro() != location.getBaro();
            boolean isGeoChanged = segmentLocation.getGeo() != location.getGeo();
            boolean isDemoChanged = segmentLocation.getDemo() != location.getDemo();

            if(isBaroChanged || isGeoChanged || isDemoChanged) {
                RideTracker.resetAll();

                // Collects each changed flag for the log, e.g. " baro geo" when only demo stayed
                // the same.
                String s = "";
                s += isBaroChanged ? " baro" : "";
                s += isGeoChanged ? " geo" : "";
                s += isDemoChanged ? " dem" : "";
                DebugLog.logMessage("LOC: Alt: Segment finished forcibly! Reason:" + s);
            }
        }
        // fixLost follows the demo flag of the latest fix that has a valid altitude.
        TrackingManager.settings.fixLost = location.getDemo();

        double altitude = location.getAltitude();
        if (!SensorHub.isValidPower(altitude)) {
            return 0.0;
        }

        return RideTracker.recordSpeedAndGet(this, 1, altitude, timeNanos, 0L);
    }

    /**
     * Path used while settings.isReady is false: a doppler speed passing both validity checks and
     * SpeedFilter goes to RideTracker and becomes the track's current speed.
     */
    private void applySpeedSample(LocationEx location, long timeNanos) {
        if (!TrackingManager.hasValidSpeed(location)) {
            return;
        }

        double value = location.getSpeed();

        if (Smoothing.isValid(value)
                && SensorHub.isValidHeartRateValue(value)
                && speedFilter.accept(timeNanos, location))
        {
            RideTracker.feedDistanceTime(value, timeNanos);
            TrackingManager.currentTrack.setSpeed(value);
        }
    }

    /**
     * Path used while settings.isReady is true: a cached speed is used as it is; otherwise
     * distanceTracker derives a speed from successive positions and, when valid, writes it back
     * onto the fix with zero speed accuracy.
     */
    private void applySpeedFallback(LocationEx location, long timeNanos) {
        double value;

        if (location != null && location.getCached()) {
            value = location.getSpeed();
        } else {
            value = distanceTracker.addLocation(location, timeNanos);
            if (Smoothing.isValid(value)
                    && SensorHub.isValidHeartRateValue(value)
                    && location != null
                    && !location.getCached())
            {
                location.setSpeed((float) value);
                location.setSpeedAccuracyMetersPerSecond(0);
            }
        }

        // An invalid speed from either source is dropped here and never reaches RideTracker.
        if (Smoothing.isValid(value)
                && SensorHub.isValidHeartRateValue(value))
        {
            RideTracker.feedGradeTime(value, timeNanos);
        }
    }

    /**
     * Without force the anchor is set only once and a null fix is ignored; with force it is
     * replaced even by null. Both paths store the new value in preferences.
     */
    private void setRefLocation(LocationEx loc, boolean force) {
        if (loc == null && !force) {
            return;
        }

        if (refLocation == null || force) {
            refLocation = loc;
            Prefs.setFirstLocation(loc);
        }
    }

    /**
     * Needs both a fix and an anchor; the straight-line distance from the anchor is shown as
     * displacement and fed to RideTracker.
     */
    private void updateSegmentDistance(LocationEx location, long timeNanos) {
        if (location == null || refLocation == null) {
            return;
        }

        double value = AppUtils.distanceBetween(location, refLocation);
        TrackingManager.currentTrack.updateDisplacement(value);
        RideTracker.feedSpeedValue2(value, timeNanos);
    }

    /**
     * Under the stats monitor, hands the current offsets and the new values to
     * RideTracker.getWindowPoint and stores back what it returns, then adds the distance to the
     * track and notifies RideTracker and sensors. A normal track fix calls this twice: first with
     * the raw distance and 0, then with the curve-corrected distance as both values.
     */
    private void updateTrack(long timeNanos, double value, double trackValue) {
        synchronized (stats) {
            double primaryOffset = stats.getPrimaryOffset();
            double secondaryOffset = stats.getSecondaryOffset();

            MyUtils.DoublePair avgData = null;
            // Both offsets must be set (not -1) before real values are passed; otherwise zeros are
            // sent for every value but the time.
            if (primaryOffset >= 0 && secondaryOffset >= 0) {
                avgData = RideTracker.getWindowPoint(lock, 0,
                        primaryOffset,
                        secondaryOffset,
                        value,
                        trackValue,
                        timeNanos);
            } else {
                avgData = RideTracker.getWindowPoint(lock, 0, 0, 0, 0, 0, timeNanos);
            }

            // A negative field in the result leaves that stored offset unchanged.
            if (avgData != null) {
                if (avgData.first >= 0) {
                    stats.setPrimaryOffset(avgData.first);
                }

                if (avgData.second >= 0) {
                    stats.setSecondaryOffset(avgData.second);
                }
            }
        }

        TrackingManager.currentTrack.addDistance(TrackingManager.currentTrack.getDistance(), value, trackValue);
        RideTracker.feedLocked(TrackingManager.currentTrack, false, timeNanos);

        // Negative times skip the sensor notification.
        if (timeNanos >= 0) {
            SensorHub.notifySensors(timeNanos, TrackingManager.getDuration());
        }
    }

    /**
     * Asks RideTracker for the window between the previous and current fix times and keeps a
     * non-negative first value as the tertiary offset.
     */
    private void recordElapsed(long previousTimeNanos, long nowTimeNanos) {
        synchronized (stats) {
            MyUtils.DoublePair avgData = RideTracker.getPointWindow(lock, 0, previousTimeNanos, nowTimeNanos);

            if (avgData != null) {
                if (avgData.first >= 0) {
                    stats.setTertiaryOffset(avgData.first);
                }
            }
        }
    }

    /**
     * Passes when the average speed over the gap is at least 0.1 km/h; e.g. over 1000 s the floor
     * is 1000 × 0.2778 × 0.1 ≈ 27.8 m, so a 20 m move fails.
     */
    private static boolean isSlowEnough(double distanceAbs, double timeSeconds) {
        return isSpeedWithin(distanceAbs, timeSeconds, 0.1);
    }

    /**
     * Compares distance with time × factor km/h in m/s rather than dividing, so a zero time gives
     * a floor of 0 and any distance passes.
     */
    private static boolean isSpeedWithin(double absValue, double timeSeconds, double factor) {
        // 1 km/h in m/s
        boolean res = (absValue >= (timeSeconds * 0.2777777777777778 * factor));
        return res;
    }

    /**
     * Passes at 0.4 km/h or more; e.g. a 120 s gap needs 120 × 0.2778 × 0.4 ≈ 13.3 m.
     */
    private static boolean isFastEnough(double distanceAbs, double timeSeconds) {
        return isSpeedWithin(distanceAbs, timeSeconds, 0.4);
    }

    /**
     * When the offline elevation option is on and RideTracker returns a value for this position
     * that passes isValidPower, it replaces the altitude, sets the demo and geo flags, and the
     * method returns false. Otherwise a valid fix's raw altitude is smoothed by time and accuracy,
     * then by acceleration, and it returns true. With the option off the fixed fallback value goes
     * through the same isValidPower check. Only fixes with accuracy of 150 m or better reach
     * applyAutoPause.
     */
    private boolean applyAltitude(LocationEx loc, long locationTimeNanos, float accuracy) {
        double demoValue = Prefs.getOfflineElevationGnssFix()
                ? RideTracker.getAveragedValue(loc.getLatitude(), loc.getLongitude())
                : -32768.0;

        if (SensorHub.isValidPower(demoValue)) {
            loc.setAltitude(demoValue);
            loc.setDemo(true);
            loc.setGeo(true);

            if (accuracy <= 150.0f) {
                RideTracker.applyAutoPause(demoValue, locationTimeNanos);
            }
            return false;
        } else if (TrackingManager.isValidLocation(loc)) {
            double altitudeValue = loc.getAltitudeRaw();

            altitudeValue = RideTracker.smoothMeasure(altitudeValue, loc.getTime(), accuracy);
            altitudeValue = RideTracker.smoothAcceleration(altitudeValue);

            loc.setAltitude(altitudeValue);
            loc.setGeo(true);

            if (accuracy <= 150.0f) {
                RideTracker.applyAutoPause(altitudeValue, locationTimeNanos);
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether the gap since the last track fix counts as continuous riding. No setting
     * timestamp accepts any gap. With a valid speed, gaps up to 2.5 update intervals (at least 3
     * s) pass and longer ones need 0.4 km/h average; otherwise, with the setting in range, gaps up
     * to the largest of 5 intervals, settings.timestamp and 3 s pass and longer ones need 0.1
     * km/h. Example: 1000 ms interval, valid speed, 10 s gap: 3 s is exceeded, so 1 m fails
     * against 10 × 0.2778 × 0.4 ≈ 1.1 m.
     */
    private boolean isWithinLimits(double distance, double timeDeltaSeconds) {
        long settingTimeNanos = TrackingManager.settings.timestamp;
        long intervalMillis = TrackingManager.getUpdateInterval();

        if (settingTimeNanos < 0) {
            return true;
        }

        if (TrackingManager.isSpeedValid()) {
            if (timeDeltaSeconds <= Math.max(intervalMillis * 2.5 / 1000.0, 3.0)) {
                return true;
            }
            return isFastEnough(distance, timeDeltaSeconds);
        }

        if (!TrackingManager.isSettingInRange()) {
            return true;
        }

        if (timeDeltaSeconds <= MyUtils.maxOf(intervalMillis * 5.0 / 1000.0, settingTimeNanos, 3.0)) {
            return true;
        }
        return isSlowEnough(distance, timeDeltaSeconds);
    }

    private void applySpeedAt(LocationEx loc, long timeNanos) {
        applySpeed(loc, timeNanos);
    }

    /**
     * Gives the track's maximum speed (NaN read as 0) when that already reaches longDelay or the
     * fix has no valid speed; otherwise the fix's speed when it reaches longDelay, else the
     * maximum. AccuracyFilter compares the result with longDelay to choose a percentile over the
     * median.
     */
    private double estimateSpeed(LocationEx loc) {
        double stableSpeed = Smoothing.nanToZero(TrackingManager.currentTrack.speedMax);
        double roughSpeed = stableSpeed;

        if (roughSpeed >= Constants.DelayConstants.longDelay || !TrackingManager.hasValidSpeed(loc)) {
            return stableSpeed;
        }

        roughSpeed = loc.getSpeed();

        if (roughSpeed >= Constants.DelayConstants.longDelay) {
            return roughSpeed;
        }
        return stableSpeed;
    }

    /**
     * Moves the fix ahead along its bearing by two seconds' travel at its speed, capped at 75 m;
     * e.g. 10 m/s gives 20 m and 50 m/s gives 75 m. Without a bearing, or for an offset under 1 m,
     * the same object is returned; otherwise a copy is moved, so the stored fix keeps its measured
     * position.
     */
    public static Location projectPosition(Location location) {
        if (!location.hasBearing()) {
            return location;
        }

        double distanceMeters = MyUtils.min(location.getSpeed() * 2.0, 75.0);
        if (distanceMeters < 1.0) {
            return location;
        }

        LatLng projectedLatLng = SphericalUtil.computeOffset(UnitConverter.locationToLatLng(location),
                distanceMeters,
                location.getBearing());

        Location projectedLocation = new Location(location);
        projectedLocation.setLatitude(projectedLatLng.latitude);
        projectedLocation.setLongitude(projectedLatLng.longitude);

        return projectedLocation;
    }

    /**
     * Time in nanoseconds by which the synthetic resume point is placed before this fix: the
     * distance at half the given speed. Without a positive valid speed, 0.8333 m/s is used; e.g.
     * 50 m gives 50 / 0.4167 = 120 s. Returns 0 when location is not active.
     */
    private long computeDelay(double speedValue, double distanceValue) {
        long res = 0;

        if (TrackingManager.isLocationActive()) {
            boolean isSpeedSet = SensorHub.isValidHeartRateValue(speedValue) && (speedValue > 0);

            if (!isSpeedSet) {
                speedValue = 0.8333333333333333;
            }

            res = UnitConverter.secondsToNanos(distanceValue / (speedValue * 0.5));
        }

        return res;
    }

    private double currentSpeed() {
        return TrackingManager.currentTrack.speedMax;
    }

    /**
     * A null fix sends updateAccuracy into its clearing branch.
     */
    private void clearSpeedHint() {
        updateAccuracy(null, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Debug builds only: shows the summed distances, fix accuracy and summed seconds through
     * storage, or clears that display when the fix has no accuracy.
     */
    private void updateAccuracy(Location location, double uphillDistance, double flatDistance, double movementSeconds, double idleSeconds) {
        if (!Constants.FeatureFlags.debugEnabled) {
            return;
        }

        if (location != null && location.hasAccuracy() && TrackingManager.storage != null) {
            TrackingManager.storage.showAccuracy(uphillDistance + flatDistance,
                    location.getAccuracy(),
                    movementSeconds + idleSeconds);
        } else {
            if (TrackingManager.storage != null) {
                TrackingManager.storage.clearAccuracy();
            }
        }
    }

    /**
     * A move of 10 m or less is implausible when it exceeds the two accuracies added. Between 10
     * and 800 m it is flagged only when both accuracies are at most 400 m and the move is more
     * than three times their sum; e.g. 500 m with 50 and 100 gives 450 < 500, flagged. Longer
     * moves, or worse accuracies, are not flagged, and a negative distance never is.
     */
    private boolean isImplausibleJump(double progressMeters, double currentAccuracyMeters, double previousAccuracyMeters) {
        if (progressMeters < 0.0) {
            return false;
        }

        if (progressMeters > 10.0) {
            if (progressMeters < 800.0 && Math.max(currentAccuracyMeters, previousAccuracyMeters) <= 400.0) {
                double combinedAccuracy = currentAccuracyMeters + previousAccuracyMeters;
                return combinedAccuracy * 3.0 < progressMeters;
            }
            return false;
        }

        return currentAccuracyMeters + previousAccuracyMeters < progressMeters;
    }

    /**
     * Only while the anchor is null: tries preferences first, then the last stored chart position.
     */
    private void ensureRefLocation() {
        if (refLocation == null) {
            refLocation = Prefs.getFirstLocation();

            if (refLocation == null) {
                refLocation = LocationEx.fromLocation(UnitConverter.latLngToLocation(ChartStorage.toLatLng(ChartStorage.loadLastPosition())));
            }
        }
    }

    /**
     * Runs one fix through checks, grading and track update; called only from addLocation under
     * lock. A timeNanos of Long.MIN_VALUE means the fix's own elapsed-realtime stamp is used.
     * Early returns leave all carried state as it was; a grade -1 fix only reaches
     * notifyTrackListener.
     */
    private void processLocation(LocationEx location, long timeNanos) {
        long startTime = MyUtils.currentTimeRealTime();

        // Recorded before any check, so it advances even for fixes dropped below.
        TrackingManager.setLastTime(startTime);

        // A holder is needed because the anonymous Runnable can only capture effectively final
        // locals; it also makes projectPosition run at most once per call.
        AtomicReference<Location> projectedLocationRef = new AtomicReference<>(null);

        if (TrackingManager.isLocationInvalid(location)) {
            return;
        }

        long locationTimeNanos = timeNanos > Long.MIN_VALUE
                ? timeNanos
                : location.getElapsedRealtimeNanos();

        // Equal times pass; only strictly older fixes are dropped.
        if (locationTimeNanos < lastTime) {
            return;
        }

        if (Constants.FeatureFlags.debugEnabled) {
            if (!TrackingManager.settings.paused
                    && TrackingManager.currentTrack.firstActivityDate > 0)
            {
                updateAccuracy(
                        location,
                        TrackingManager.getAscent(),
                        0.0,
                        UnitConverter.millisToSeconds(MyUtils.currentTimeMillis() - TrackingManager.currentTrack.firstActivityDate),
                        0.0);
            }
        }

        applySpeedAt(location, locationTimeNanos);

        if (TrackingManager.hasValidSpeed(location)) {
            // If speed is out of bounds,
            // drop the speed value.
            double speedMetersPerSecond = location.getSpeed();

            if (!MyUtils.isInRange(speedMetersPerSecond, 0.0, 1000.0))
            {
                location.removeSpeed();
            } else {
                // A speed inside 0..1000 m/s must also pass rateGate; either failure removes the
                // speed but keeps the fix.
                if (!rateGate.accept(
                        speedMetersPerSecond,
                        locationTimeNanos,
                        -40.0,
                        10.0)) {
                    location.removeSpeed();
                }
            }
        }

        if (TrackingManager.hasValidSpeed(location)) {
            // Drop a doppler speed far above the track's speed
            double currentSpeed = TrackingManager.getCurrentSpeed();
            // The limit is the larger of 80 km/h and 25 × the average speed; e.g. an average of 4
            // m/s gives max(22.2, 100) = 100 m/s. The check needs a current speed over the
            // converted threshold of 5 and a valid average above 1 km/h.
            double r = TrackingManager.currentTrack.getAverageSpeed();
            double speedMax = MyUtils.max(UnitConverter.kmhToMetersPerSecond(80.0), r * 25.0);

            if (currentSpeed > UnitConverter.convertThreshold(5.0)
                    && SensorHub.isValidHeartRateValue(r)
                    && r > UnitConverter.kmhToMetersPerSecond(1.0)
                    && location.getSpeed() > speedMax)
            {
                location.removeSpeed();
            }
        }

        // -1 marks that there is no previous fix to measure from; later checks test for negative
        // values.
        double distance = -1;
        double timeDelta = -1;

        if (previousLocation != null && previousTime > Long.MIN_VALUE) {
            distance = AppUtils.distanceBetween(location, previousLocation);
            timeDelta = UnitConverter.nanosToSeconds(locationTimeNanos - previousTime);

            // Two fixes at one instant in different places would give an unbounded velocity; zero
            // delta with zero distance continues with velocity left at -1.
            if (timeDelta <= 0 && distance > 0) {
                DebugLog.logToFileIfDebug("LOC: WARNING: Location dropped for duration <= 0!");
                return;
            }
        }

        double velocity = -1;
        if (previousLocation != null && previousTime > Long.MIN_VALUE && timeDelta > 0) {
            velocity = distance / timeDelta;

            // If calculated speed is out of bounds,
            // drop the location entirely.
            if (velocity > 1000.0) {
                DebugLog.logToFileIfDebug("LOC: WARNING: Location dropped for max velocity! (v=" + MyUtils.formatDecimal(velocity, 1) + " m/s)");
                return;
            }

            // Before settings are ready, the position-derived velocity may be at most 80 × the
            // doppler speed (using at least 1 m/s, capped at 1000); e.g. doppler 2 m/s allows 160
            // m/s.
            if (!TrackingManager.settings.isReady
                    && TrackingManager.hasValidSpeed(location))
            {
                double speedFromDoppler = location.getSpeed();

                double maxVelocityMetersPerSecond = MyUtils.min(
                        MyUtils.max(1.0, speedFromDoppler) * 80.0,
                        1000.0);

                // If calculated speed is out of bounds,
                // drop the location entirely.
                if (velocity > maxVelocityMetersPerSecond) {
                    DebugLog.logToFileIfDebug("LOC: WARNING: Location dropped for doppler speed! (ds=" + MyUtils.formatDecimal(speedFromDoppler, 1) + " m/s)");
                    return;
                }

                // A doppler speed above 8 × the larger of 3 km/h and the velocity is removed, the
                // fix kept; e.g. velocity 1 m/s allows up to 8 m/s.
                double speedError = MyUtils.max(UnitConverter.kmhToMetersPerSecond(3.0), velocity);
                speedError *= 8.0;

                if (speedFromDoppler > speedError) {
                    location.removeSpeed();
                }
            }

            if (lastSpeed >= 0) {
                // Change between the last two velocities in m/s²; a rejected value drops the fix
                // before any state changes.
                double acceleration = (velocity - lastSpeed) / timeDelta;

                boolean result = accelFilter.accept(acceleration, locationTimeNanos);
                if (!result) {
                    return;
                }
            }

            if (TrackingManager.isValidLocation(location)
                    && TrackingManager.isValidLocation(previousLocation))
            {
                // Vertical speed between raw altitudes outside -500..100 m/s clears the altitude
                // of this fix only.
                double v = (location.getAltitudeRaw() - previousLocation.getAltitudeRaw()) / timeDelta;

                if (!MyUtils.isInRange(v, -500.0, 100.0)) {
                    location.resetAltitudeRaw();
                    location.removeAltitude();
                }
            }
        }

        // A fix without accuracy counts as worst accuracy, so it never passes the 150 m checks in
        // applyAltitude.
        float accuracy = Float.MAX_VALUE;
        if (location.hasAccuracy()) {
            accuracy = Math.abs(location.getAccuracy());
        }

        RideTotals currentTrack = TrackingManager.currentTrack;

        // Every fix that passed the checks adds elapsed time, whatever its grade.
        currentTrack.addElapsedTime(locationTimeNanos);

        applyAltitude(location, locationTimeNanos, accuracy);

        // settingsActive is true when paused or not recording and keeps distance, points and
        // statistics from changing below; fallbackActive picks the speed path.
        boolean settingsActive = TrackingManager.settings.paused || !TrackingManager.isRecording();
        boolean fallbackActive = TrackingManager.settings.isReady;

        final double speedMs = TrackingManager.hasValidSpeed(location) ? location.getSpeed() : -1.0;

        // The alarm only watches while recording but paused; in every other state it is reset on
        // each fix.
        if (settingsActive && TrackingManager.isRecording()) {
            pausedMotionAlarm.onLocationUpdate(location, locationTimeNanos, speedMs);
        } else {
            pausedMotionAlarm.reset();
        }

        // speedMs is -1 when no valid speed is left after the checks above, so the bell only gets
        // real speeds.
        if (speedMs >= 0) {
            autoBell.addValueAt(speedMs, locationTimeNanos);
        }
        // Grades: -1 reject, 0 tick, 1 accept with warning, 2 implausible jump, 3 plain accept.
        // distance is -1 when there is no previous fix.
        int status = accuracyFilter.classify(locationTimeNanos, location, previousLocation, distance);
        boolean resetFsm = false;

        if (status >= 0) {
            int finalStatus = status;

            // Shared exit for ticks and fixes left out of the track: marks the fix as the last
            // graded one; grade 1 or more also sends the projected fix and hands it to
            // persistLocation, grade 0 sends only a tick.
            Runnable acceptRunnable = new Runnable() {
                @Override
                public void run() {
                    LocationTracker.this.segmentLocation = location;
                    LocationTracker.this.lastTime = locationTimeNanos;

                    if (finalStatus >= 1) {
                        if (projectedLocationRef.get() == null) {
                            projectedLocationRef.set(projectPosition(location));
                        }

                        TrackingManager.notifyLocation(projectedLocationRef.get(), locationTimeNanos);
                        persistLocation(location);
                    } else {
                        TrackingManager.notifyTick(locationTimeNanos);
                    }
                }
            };

            TrackingManager.setSampleTime(startTime);

            ensureRefLocation();
            applyBearing(location);

            // Every fix graded 0 or more is sampled here, before any branch can return.
            throttledUpdater.recordShortSample(locationTimeNanos);

            if (status == 0) {
                // A still fix of an auto-paused stop, or of a ride paused by hand or stopped, moves the
                // start of the moving time along, as the jitter below does.
                if (settingsActive || (RideTracker.isAltitudeSet(locationTimeNanos) && throttledUpdater.isMoving())) {
                    previousTime = locationTimeNanos;
                }

                acceptRunnable.run();
                return;
            }

            // Status 1 fixes that moved less than 10 m are treated as jitter and are not added to
            // the track. previousTime advances only while paused by hand, or while altitude is set
            // and the updater reports movement.
            if (status < 3 && distance >= 0 && distance < 10 && status != 2) {
                if (settingsActive || (RideTracker.isAltitudeSet(locationTimeNanos) && throttledUpdater.isMoving())) {
                    previousTime = locationTimeNanos;
                }

                acceptRunnable.run();
                return;
            }

            // With activity recognition on and tracking recent, the fix is only marked graded and
            // left out of the track; previousTime moves only when altitude is set.
            if (RideTracker.isTrackingRecent(locationTimeNanos) && Prefs.getGnssActivityRecognition()) {
                if (RideTracker.isAltitudeSet(locationTimeNanos)) {
                    previousTime = locationTimeNanos;
                }

                acceptRunnable.run();
                return;
            }

            // Fixes from here on are track candidates: grade 2 or 3, or grade 1 with no previous
            // fix or a move of at least 10 m.
            throttledUpdater.recordLongSample(locationTimeNanos);
            persistLocation(location);

            updateSegmentDistance(location, locationTimeNanos);

            if (fallbackActive) {
                applySpeedFallback(location, locationTimeNanos);
            } else {
                applySpeedSample(location, locationTimeNanos);
            }

            // While paused or not recording, the fix has been stored and its speed applied, but
            // distance, track points and statistics stay as they were.
            if (!settingsActive) {
                // First fix of a segment: with nothing to measure from, a Before-flagged point
                // opens it, the estimators and statistics restart from this fix, and resetFsm
                // clears the filters later in the call.
                if (previousLocation == null
                        || distance < 0 || timeDelta < 0)
                {
                    if (TrackingManager.storage != null) {
                        TrackingManager.storage.addTrackPoint(
                                locationTimeNanos,
                                location,
                                TrackingManager.getAscent(),
                                0.0,
                                ChartStorage.TrackPoint.PointFlag.Before
                        );
                        TrackingManager.addMapPoint(location);
                    }

                    curveEstimator.reset();
                    curveEstimator.update(location, 0.0, locationTimeNanos);

                    currentTrack.fractalParams.clear();
                    currentTrack.fractalParams.onLocation(location);
                    currentTrack.updateStatistics();

                    clearSpeedHint();

                    resetFsm = true;

                    lastLocation = location;
                    previousLocation = location;
                    previousTime = locationTimeNanos;
                    lastSpeed = velocity;

                    TrackingManager.setStartTime(startTime);
                } else {
                    ChartStorage.TrackPoint.PointFlag pointFlag = ChartStorage.TrackPoint.PointFlag.None;
                    // Backs off from this fix by computeDelay but never before previousTime; e.g.
                    // a 120 s estimate after a 60 s gap is clipped to previousTime, giving a
                    // lagNanos of 60 s.
                    long closestTimeNanos = locationTimeNanos - computeDelay(currentSpeed(), distance);
                    closestTimeNanos = Math.max(previousTime, closestTimeNanos);

                    long lagNanos = locationTimeNanos - closestTimeNanos;
                    boolean altSet = RideTracker.isAltitudeSet(locationTimeNanos);

                    // With location active, altSet decides between skipping the limit check (not
                    // set) and adding a synthetic resume point when the limit fails (set).
                    boolean altValid = TrackingManager.isLocationActive() && !altSet;
                    boolean altHint = TrackingManager.isLocationActive() && altSet;

                    recordElapsed(previousTime, locationTimeNanos);
                    currentTrack.updatePowerRealAvg(TrackingManager.clock2.first, TrackingManager.clock2.second);

                    // Gap too long for continuous riding: the track breaks here instead of taking
                    // the distance.
                    if (!altValid && !isWithinLimits(distance, timeDelta)) {
                        ChartStorage.TrackPoint.PointFlag beforeFlag = ChartStorage.TrackPoint.PointFlag.Before;

                        curveEstimator.reset();

                        currentTrack.fractalParams.clear();

                        clearSpeedHint();

                        if (altHint) {
                            // Synthetic point at the estimated resume time
                            LocationEx loc = new LocationEx(previousLocation);
                            // Copy of the previous fix at its position with tiny accuracy and no
                            // speed; wall time goes back lagNanos converted to milliseconds but
                            // not before the previous fix, and elapsed time is closestTimeNanos.
                            loc.setAccuracy(0.1f);
                            loc.removeSpeed();
                            loc.setTime(Math.max(previousLocation.getTime(), location.getTime() - lagNanos / 1_000_000L));
                            loc.setElapsedRealtimeNanos(closestTimeNanos);

                            // The whole gap distance goes to the primary offset only.
                            accumulateOffset(distance, 0.0);

                            if (TrackingManager.storage != null) {
                                TrackingManager.storage.addTrackPoint(
                                        closestTimeNanos,
                                        loc,
                                        TrackingManager.getAscent(),
                                        0.0,
                                        beforeFlag
                                );
                            } else {
                                pointFlag = beforeFlag;
                            }

                            curveEstimator.update(loc, 0.0, closestTimeNanos);

                            currentTrack.fractalParams.onLocation(loc);
                            currentTrack.updateStatistics();
                            applyAltitudeDelta(loc, closestTimeNanos, settingsActive);
                            currentTrack.updatePowerRealAvg(TrackingManager.clock2.first, TrackingManager.clock2.second);
                        } else {
                            // With no resume hint, the real fix itself is stored as the Before
                            // point of the new segment.
                            pointFlag = beforeFlag;
                        }

                        resetFsm = true;
                    } else {
                        // Within limits the raw distance goes through updateTrack with a zero
                        // track value; the curve-corrected value follows after the point is
                        // stored.
                        updateTrack(locationTimeNanos, distance, 0.0);
                    }

                    // In both branches this fix becomes the base for the next one.
                    lastLocation = location;
                    previousLocation = location;
                    previousTime = locationTimeNanos;
                    lastSpeed = velocity;

                    TrackingManager.setStartTime(startTime);

                    if (TrackingManager.storage != null) {
                        TrackingManager.storage.addTrackPoint(
                                locationTimeNanos,
                                location,
                                TrackingManager.getAscent(),
                                distance,
                                pointFlag
                        );
                        TrackingManager.addMapPoint(location);
                    }

                    // The curve estimator returns the distance to count for this step, which is
                    // passed as both values to updateTrack.
                    double distanceFinal = curveEstimator.update(location, distance, locationTimeNanos);

                    updateTrack(locationTimeNanos, distanceFinal, distanceFinal);

                    currentTrack.fractalParams.onLocation(location);
                    currentTrack.updateStatistics();
                }

                // Negative durations are not fed to RideTracker.
                double timeFinal = currentTrack.getDuration();
                if (timeFinal >= 0) {
                    RideTracker.feedSpeedTime(timeFinal, locationTimeNanos);
                }

                if (TrackingManager.isRecording2()) {
                    TrackingManager.getStatsInstance().onLocationChanged(location, locationTimeNanos);
                }

                // Without force this only takes effect for the ride's first track fix.
                setRefLocation(location, false);
            }

            // Reached by every track candidate; when paused or stopped it returns at once.
            applyAltitudeDelta(location, locationTimeNanos, settingsActive);

            // Marks the fix as the last graded one, as acceptRunnable does for the other paths.
            segmentLocation = location;
            lastTime = locationTimeNanos;
        }

        // Set only when a segment opens, so the next fix is judged without history from the
        // previous segment.
        if (resetFsm) {
            accuracyFilter.reset();
            speedFilter.reset();
            accelFilter.reset();
            distanceTracker.reset();
            RideTracker.stopWorkers();
            rateGate.reset();
        }

        // Every fix that got past the early returns reaches the listener, rejected ones included.
        TrackingManager.notifyTrackListener(currentTrack, settingsActive, locationTimeNanos);

        // Track candidates send their projected position here; grade -1 sends nothing.
        if (status >= 1) {
            if (projectedLocationRef.get() == null) {
                projectedLocationRef.set(projectPosition(location));
            }

            TrackingManager.notifyLocation(projectedLocationRef.get(), locationTimeNanos);
        }
    }

    /**
     * Grades a fix by comparing its accuracy with a bound taken from recent accuracy samples;
     * until 5 samples are held the bound stays at 20 m.
     */
    private class AccuracyFilter {
        private volatile boolean poorAccuracy = false;
        private final SimpleList<Smoothing.TrackedPoint> samples = new SimpleList<>();
        private final Smoothing.ValueComparator comparator = new Smoothing.ValueComparator();
        /**
         * Merges two items into one sample at their mean value; e.g. 8 and 12 give 10.
         */
        private final MedianSelector<Smoothing.TrackedPoint> filter = new MedianSelector<>(comparator, new MedianSelector.Combiner<Smoothing.TrackedPoint>() {
            @Override
            public Smoothing.TrackedPoint combine(Smoothing.TrackedPoint left, Smoothing.TrackedPoint right) {
                return new Smoothing.SamplePoint((left.value + right.value) / 2, 0.0, 0);
            }
        });

        private boolean hasEnoughSamples() {
            return samples.size() >= 5;
        }

        /**
         * Index of the 80th percentile; e.g. 13 samples give 80 × 13 / 100 = 10.
         */
        private int sampleIndex(int count) {
            return (80 * count) / 100;
        }

        private double getAccuracyFactor() {
            return 1.5;
        }

        /**
         * Removes samples older than shortDelay from the front but never below 13 of them, and
         * stops at the first fresh one; this works because samples are added in time order, which
         * the time check in processLocation keeps.
         */
        private void pruneSamples(long now) {
            long timeThreshold = now - Constants.DelayConstants.shortDelay;
            Iterator<Smoothing.TrackedPoint> it = samples.iterator();
            try {
                while (it.hasNext()) {
                    if (samples.size() <= 13) {
                        return;
                    }

                    Smoothing.TrackedPoint s = it.next();

                    if (s.time < timeThreshold) {
                        it.remove();
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }

        /**
         * Least move, in metres, for a plain accept: 10 m without speed, otherwise 10 − (speed −
         * 2) clamped to 5..10; e.g. 4 m/s gives 8 m and 8 m/s gives 5 m.
         */
        public double accuracyThreshold(Location location) {
            if (!TrackingManager.hasValidSpeed(location)) {
                return 10.0;
            }

            return MyUtils.clamp(
                    5.0,
                    10.0 - (location.getSpeed() - 2.0) * 5.0 / 5.0,
                    10.0);
        }

        public boolean isPoorAccuracy() {
            return poorAccuracy;
        }

        public synchronized void reset() {
        }

        public synchronized int classify(long now, LocationEx location, LocationEx previousLocation, double distance) {
            int ACCEPT_WITH_WARNING = 1;
            int WARNING_WITH_ACCEPT_IF_SHORT = 2;
            int ACCEPT_SLOW_SAMPLE = 3;

            double currentAccuracy = -1;

            // A fix without accuracy, or from an unsupported provider, adds no sample and ends as
            // grade -1.
            if (location != null
                    && location.hasAccuracy()
                    && TrackingManager.isProviderSupported(location.getProvider()))
            {
                currentAccuracy = Math.abs(location.getAccuracy());
            } else {
                DebugLog.logToFile("LOC: Accuracy is NEGATIVE!");
            }

            if (currentAccuracy >= 0) {
                Smoothing.TrackedPoint s = new Smoothing.SamplePoint(currentAccuracy, -8.900295434028806e-308, now);
                samples.add(s);
            }

            pruneSamples(now);

            boolean isMinSamplesOk = hasEnoughSamples();

            double accuracyError = 20.0;
            int accuracyIndex = -1;
            boolean hasMedian = false;

            if (isMinSamplesOk) {
                int count = samples.size();

                Smoothing.TrackedPoint median = null;

                // When fast, per estimateSpeed, the 80th percentile is used, a looser bound than
                // the median.
                if (estimateSpeed(location) >= Constants.DelayConstants.longDelay) {
                    accuracyIndex = MyUtils.clampInt(0, sampleIndex(count), count - 1);
                    median = filter.kthItem(new ArrayList<>(samples), accuracyIndex);
                } else {
                    median = filter.medianItem(new ArrayList<>(samples));
                }

                if (median != null) {
                    accuracyError = median.value;
                    boolean prev = poorAccuracy;
                    // Poor accuracy needs both the bound and the current fix above 300 m; the
                    // inaccurate count rises only when that state begins.
                    poorAccuracy = (accuracyError > 300.0 && currentAccuracy > 300.0);
                    if (poorAccuracy && !prev) {
                        TrackingManager.currentTrack.incrementInaccurateLocationCount();
                    }
                    hasMedian = true;
                }

                // A fix worse than the bound can still raise the bound to its own accuracy when
                // within 1.5 × max(5, bound); e.g. bound 10 and accuracy 14 give 14 ≤ 15, so the
                // bound becomes 14, while 16 leaves it at 10.
                if (currentAccuracy > accuracyError) {
                    accuracyError = MyUtils.clamp(0.10000000149011612,
                            accuracyError,
                            300.0);

                    accuracyError = (currentAccuracy <= getAccuracyFactor() * Math.max(5.0, accuracyError))
                            ? currentAccuracy
                            : accuracyError;
                }
                // Keeps the bound within 0.1..300 m in every case.
                accuracyError = MyUtils.clamp(0.10000000149011612,
                        accuracyError,
                        300.0);

                if (currentAccuracy >= 300.0) {
                    if (TrackingManager.currentTrack.getDuration() < 40.0) {
                        DebugLog.logToFileIfDebug("LOC: Accuracy threshold! (accuracy=" + MyUtils.formatDecimal(currentAccuracy, 1) + " m)");
                    }
                }
            }

            int retValue = -1;

            // 3 when the move reaches accuracyThreshold within the bound. Otherwise, with a
            // previous fix that has accuracy and a median from this call, an implausible jump
            // gives 2; lacking either, accuracy within the bound gives 1. A move of 4 m or more
            // within the bound also gives 1, and any other fix within the bound gives 0.
            if (currentAccuracy >= 0) {
                if (distance >= accuracyThreshold(location) && currentAccuracy <= accuracyError) {
                    retValue = ACCEPT_SLOW_SAMPLE;
                } else {
                    if (distance >= 0 && previousLocation != null && previousLocation.hasAccuracy() && hasMedian) {
                        // Check for impossible distance
                        double previousAccuracy = Math.abs(previousLocation.getAccuracy());

                        if (isImplausibleJump(
                                distance,
                                currentAccuracy,
                                previousAccuracy)) {
                            retValue = WARNING_WITH_ACCEPT_IF_SHORT;
                        }
                    } else {
                        if (currentAccuracy <= accuracyError) {
                            retValue = ACCEPT_WITH_WARNING;
                        }
                    }

                    if (retValue == -1 && distance >= 4.0 && currentAccuracy <= accuracyError) {
                        retValue = ACCEPT_WITH_WARNING;
                    }

                    // Accurate enough but otherwise rejected: keep it as a tick only
                    if (retValue == -1 && currentAccuracy <= accuracyError) {
                        retValue = 0;
                    }
                }
            } else {
                retValue = -1;
            }

            return retValue;
        }
    }

    /**
     * Auto-pause controller with a base delay of 6000; each short sample is also fed to
     * RideTracker's timing while holding the lock's monitor.
     */
    private class ThrottledUpdater extends AutoPauseController {
        public ThrottledUpdater(AutoPauseListener listener) {
            super(listener);
        }

        @Override
        protected long getBaseDelay() {
            return 6000L;
        }

        @Override
        public void recordShortSample(long timeNanos) {
            synchronized (lock) {
                super.recordShortSample(timeNanos);

                RideTracker.feedSampleTime(LocationTracker.this.lock, 0, timeNanos);
                RideTracker.feedRawTime(LocationTracker.this.lock, 0, timeNanos);
            }
        }
    }

    /**
     * Screens doppler speeds by their reported speed accuracy against a window of recent
     * accuracies; the counters only feed the log line written on reset.
     */
    private static class SpeedFilter {
        private final WindowedRate samples = new WindowedRate(7);
        private volatile boolean warmed = false;
        private volatile int count = 0;
        private volatile int rejectedCount = 0;

        /**
         * -1 for null, 0 without speed accuracy or for a cached speed set by applySpeed, else the
         * absolute accuracy.
         */
        private double accuracyOf(LocationEx location) {
            if (location == null) {
                return -1;
            }

            if (!location.hasSpeedAccuracy()) {
                return 0;
            }

            if (location.getCached()) {
                return 0;
            }

            return Math.abs(location.getSpeedAccuracyMetersPerSecond());
        }

        private double getSpeedFactor() {
            return 1.5;
        }

        public synchronized boolean accept(long timeNanos, LocationEx location) {
            if (location == null) {
                return false;
            }

            // Fixes without speed accuracy skip the statistics and pass whenever the speed itself
            // is valid.
            if (!location.hasSpeedAccuracy()) {
                return TrackingManager.hasValidSpeed(location);
            }

            double accuracy = accuracyOf(location);

            if (!SensorHub.isValidHeartRateValue(accuracy)) {
                return false;
            }

            count++;

            // Accuracies under 1 m/s always pass without entering the 7-sample window. Others
            // enter it, and once the window yields a valid rate, an accuracy above that rate ×
            // 1.5, clamped to 1..30, is rejected; e.g. a rate of 4 gives a limit of 6, so 7 is
            // rejected.
            if (accuracy >= 1.0) {
                if (!warmed && accuracy <= 30.0) {
                    warmed = true;
                }

                samples.updateTime(accuracy, timeNanos);

                double acceleration = samples.getAcceleration();

                if (Smoothing.isValid(acceleration) && !MyUtils.isInRange(accuracy,
                        0.0,
                        MyUtils.clamp(1.0, acceleration * getSpeedFactor(), 30.0))) {
                    rejectedCount++;
                    return false;
                }
            }
            return true;
        }

        public synchronized void reset() {
            samples.reset();

            if (count > 0) {
                DebugLog.logToFileIfDebug("Speed reject: " + rejectedCount + "/" + count);
            }
            rejectedCount = 0;
            count = 0;
        }
    }

    /**
     * Screens the change between successive velocities: values failing isValidAltitude are
     * rejected, values under 0.5 m/s² pass without entering the 5-sample window, and the rest must
     * not exceed the window rate × 2, clamped to 0.5..10; e.g. a rate of 2 gives a limit of 4.
     */
    private static class AccelFilter {
        private final WindowedRate samples = new WindowedRate(5);
        private volatile int total = 0;
        private volatile int rejectedCount = 0;

        private double getAccelFactor() {
            return 2.0;
        }

        public synchronized boolean accept(double value, long timeNanos) {
            if (!SensorHub.isValidAltitude(value)) {
                return false;
            }

            total++;

            if (value >= 0.5) {
                samples.updateTime(value, timeNanos);

                double acceleration = samples.getAcceleration();

                if (Smoothing.isValid(acceleration) && !MyUtils.isInRange(value,
                        -40.0,
                        MyUtils.clamp(0.5, acceleration * getAccelFactor(), 10.0))) {
                    rejectedCount++;
                    return false;
                }
            }
            return true;
        }

        public synchronized void reset() {
            samples.reset();

            if (total > 0) {
                DebugLog.logToFileIfDebug("Accel reject: " + rejectedCount + "/" + total);
            }
            rejectedCount = 0;
            total = 0;
        }
    }

    /**
     * Only a supported provider clears the flag; failures are logged and the lock is always
     * released.
     */
    public void disableProvider(String provider) {
        ThreadUtils.lockSafe(lock);
        try {
            if (TrackingManager.isProviderSupported(provider)) {
                enabled = false;
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    public void enableProvider(String provider) {
        ThreadUtils.lockSafe(lock);
        try {
            if (TrackingManager.isProviderSupported(provider)) {
                enabled = true;
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    /**
     * Returns the tracker to its no-fix state: times go back to Long.MIN_VALUE so the next fix
     * passes the order check and opens a segment, and the filters, offsets and RideTracker's
     * tracks are cleared.
     */
    public void reset() {
        ThreadUtils.lockSafe(lock);
        try {
            refLocation = null;
            segmentLocation = null;
            lastLocation = null;
            lastTime = Long.MIN_VALUE;
            previousLocation = null;
            previousTime = Long.MIN_VALUE;
            lastSpeed = -1;
            enabled = true;

            TrackingManager.settings.fixLost = false;

            TrackingManager.currentTrack.resetCurrentValues();

            accuracyFilter.reset();
            speedFilter.reset();
            distanceTracker.reset();
            accelFilter.reset();
            curveEstimator.reset();
            throttledUpdater.reset();
            rateGate.reset();

            stats.reset();
            RideTracker.resetTracks();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    /**
     * True without bearing or speed, or at 5 km/h or less; applyBearing then takes the bearing
     * from RideTracker instead.
     */
    protected boolean isSlowOrUnknown(Location location) {
        if (location == null || !location.hasBearing()) {
            return true;
        }

        if (!location.hasSpeed()) {
            return true;
        }

        double thresholdMs = UnitConverter.kmhToMetersPerSecond(5.0);
        return location.getSpeed() <= thresholdMs;
    }

    /**
     * Offsets read and written around RideTracker's window calls; -1 marks unset. Its methods lock
     * the instance itself, the same monitor that synchronized (stats) takes in the tracker, so a
     * read and write done there cannot interleave with these setters.
     */
    protected static class ErrorOffsets {
        private volatile double primaryOffset;
        private volatile double secondaryOffset;
        private volatile double tertiaryOffset;

        private final Object lock = ErrorOffsets.this;

        public ErrorOffsets() {
            super();
            reset();
        }

        public double getPrimaryOffset() {
            synchronized (lock) {
                return primaryOffset;
            }
        }

        public double getSecondaryOffset() {
            synchronized (lock) {
                return secondaryOffset;
            }
        }

        public final void reset() {
            synchronized (lock) {
                primaryOffset = -1;
                secondaryOffset = -1;
                tertiaryOffset = -1;
            }
        }

        public void setPrimaryOffset(double value) {
            synchronized (lock) {
                primaryOffset = value;
            }
        }

        public void setSecondaryOffset(double value) {
            synchronized (lock) {
                secondaryOffset = value;
            }
        }

        public void setTertiaryOffset(double value) {
            synchronized (lock) {
                tertiaryOffset = value;
            }
        }
    }

    /**
     * Adds each delta to its offset, treating an unset -1 as 0; e.g. primary -1 plus 25 gives 25,
     * then 25 plus 10 gives 35.
     */
    void accumulateOffset(double deltaSpeed, double deltaTrack) {
        synchronized (stats) {
            double distAlt = stats.getPrimaryOffset();
            double distGrade = stats.getSecondaryOffset();

            if (distAlt >= 0) {
                stats.setPrimaryOffset(distAlt + deltaSpeed);
            } else {
                stats.setPrimaryOffset(deltaSpeed);
            }

            if (distGrade >= 0) {
                stats.setSecondaryOffset(distGrade + deltaTrack);
            } else {
                stats.setSecondaryOffset(deltaTrack);
            }
        }
    }

    /**
     * Entry point for each fix: nulls are ignored, and a fix without an explicit time is processed
     * only when eco mode is off. Exceptions are logged, so the lock is released on every path.
     */
    public void addLocation(LocationEx location, long timeNanos) {
        if (location == null) {
            return;
        }

        ThreadUtils.lockSafe(lock);
        try {
            if (TrackingManager.isEcoModeOff() || timeNanos > Long.MIN_VALUE) {
                processLocation(location, timeNanos);
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    public void persistLocation(Location location) {
        RideTracker.feedLocation(location);
    }

    /**
     * Clears RideTracker and auto-pause state and, when storage exists, closes the stored segment
     * and opens a new map segment.
     */
    public void resetSegment() {
        ThreadUtils.lockSafe(lock);
        try {
            RideTracker.resetAll();
            RideTracker.resetAutoPause();

            if (TrackingManager.storage != null) {
                TrackingManager.storage.closeSegment();
                TrackingManager.openMapSegment();
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    /**
     * Drops the fix history so the next fix opens a segment. Without a snapshot the times reset
     * too; with one, lastTime is kept so older fixes are still dropped, and the snapshot goes to
     * RideTracker after the segment reset.
     */
    public void restoreState(AltitudeState.Snapshot state) {
        ThreadUtils.lockSafe(lock);
        try {
            segmentLocation = null;
            previousLocation = null;

            if (state == null) {
                lastTime = Long.MIN_VALUE;
                previousTime = Long.MIN_VALUE;
            }
            resetSegment();

            if (state != null) {
                RideTracker.feedEnergyStep(state);
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }
    }

    /**
     * 0 while disabled, 2 while the accuracy filter reports poor accuracy, else TrackingManager's
     * own quality.
     */
    public int getFixQuality() {
        return isEnabled()
                ? (accuracyFilter.isPoorAccuracy()
                ? 2
                : TrackingManager.getFixQuality())
                : 0;
    }

    public LocationEx getLastLocation() {
        return lastLocation;
    }

    public void clearLastLocation() {
        lastLocation = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Slow or unknown motion takes RideTracker's stored bearing for the fix time when it is
     * non-negative; faster motion with a bearing adds a sample to settings with pitchRadians set
     * to 180 minus the wrapped bearing shifted by -90.
     */
    protected void applyBearing(Location location){
        if(location != null){
            if( isSlowOrUnknown(location) ){
                int bearingValue = RideTracker.getStaticLatestInt( location.getElapsedRealtimeNanos() );
                if(bearingValue >= 0){
                    location.setBearing(bearingValue);
                }
            }else{
                if(location.hasBearing()){
                    float bearingDegrees = location.getBearing();
                    double pitchRadians = 180.0 - MyUtils.wrapDegrees(-90 + bearingDegrees);
                    TrackingManager.settings.addSample(this, 1, location.getElapsedRealtimeNanos(), pitchRadians, bearingDegrees, 0);
                }
            }
        }
    }
}
