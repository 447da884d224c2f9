package app.tracking;

import android.location.Location;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.collect.UnitConverter;
import app.integral.SampleHistory;
import app.integral.Smoothing;
import app.integral.Smoothing.TrackedPoint;
import app.meter.RideTotals;
import app.device.DistanceTracker;
import app.device.SensorHub;
import app.device.StrideSensor;
import lib.sublimis.utils.MyUtils;

/**
 * The ride's live metric store. Each metric keeps a time series (SampleHistory, times in elapsed
 * nanoseconds) that the sensors, the location pipeline and the estimators feed, and that the
 * meters, charts, track points and estimators read back. It also keeps the ride's run state
 * (recording, auto-pause, activity type) that those readers ask about.
 */
public class RideTracker
{
    public enum Metric
    {
        Speed(1), Distance(5), Duration(0), Altitude(10), BaseAltitude(0), Accel(26), RollCoeff(0),
        GalvoMexPressure(0), GalvoMexDisplayPressure(0), ClimbPowerSpec(16), Power(14), PowerBalance(0),
        PowerLeft(0), PowerCurve(0), Efficacy(0), Energy(0), Cadence(0), HeartRate(0), Temperature(20),
        Humidity(0), Steps(0), Grade(18), Bearing(0), Accuracy(0), Custom(0), Breakdown(0),
        SlopeForDisplay(0), TiltForSlopeDisplay(0), TiltForSlopeDisplayBase(0);

        /** The meter mode whose chart shows this metric, 0 when none does. */
        public final int meterMode;

        Metric(int meterMode)
        {
            this.meterMode = meterMode;
        }
    }

    /** The measured quantities, by the series that hold them. */
    public static final class Measure
    {
        public static final Metric Slope = Metric.SlopeForDisplay;
    }

    /** The values of several metrics at one time (start, elapsed nanoseconds). */
    public static class MetricWindow
    {
        public final long start;
        public final double[] values;

        public MetricWindow(long start, double[] values)
        {
            this.start = start;
            this.values = values;
        }

        public static boolean allValid(MetricWindow window)
        {
            if (window == null)
            {
                return false;
            }
            for (double v : window.values)
            {
                if (!Smoothing.isValid(v))
                {
                    return false;
                }
            }
            return true;
        }
    }

    /** The parts of a power value (rolling, air, climb...), kept as CSV in the saved totals. */
    public static class Sample
    {
        private double[] parts = new double[0];
        /** The first part, the total; 0 when empty, so a max holds positive and a min negative totals. */
        public volatile double value = 0;

        public synchronized void reset()
        {
            parts = new double[0];
            value = 0;
        }

        public synchronized void setParts(double[] newParts)
        {
            parts = (newParts != null) ? newParts.clone() : new double[0];
            value = (parts.length > 0) ? parts[0] : 0;
        }

        public synchronized void parseFrom(String csv)
        {
            if (csv == null || csv.isEmpty())
            {
                reset();
                return;
            }
            final String[] items = csv.split(",");
            final double[] result = new double[items.length];
            for (int i = 0; i < items.length; i++)
            {
                try
                {
                    result[i] = Double.parseDouble(items[i].trim());
                }
                catch (NumberFormatException x)
                {
                    result[i] = 0;
                }
            }
            setParts(result);
        }

        public synchronized String toCsv()
        {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++)
            {
                if (i > 0)
                {
                    sb.append(',');
                }
                sb.append(parts[i]);
            }
            return sb.toString();
        }

        public synchronized void copyFrom(Sample other)
        {
            setParts(other.parts);
        }
    }

    private static final double INVALID = -8.900295434028806e-308;
    private static final long RECENT_NANOS = UnitConverter.secondsToNanos(10.0);

    private static final RideTracker instance = new RideTracker();
    private static final Map<Metric, SampleHistory> series = new EnumMap<>(Metric.class);

    private static volatile boolean autoPaused = false;
    private static volatile boolean autoPauseActive = false;
    private static volatile boolean workoutIndoor = false;
    private static volatile long acceptTime = Long.MIN_VALUE;
    private static volatile long lastSampleTime = Long.MIN_VALUE;
    private static volatile long lastPauseTime = Long.MIN_VALUE;
    private static volatile long energyTime = Long.MIN_VALUE;
    private static volatile long efficacyTime = Long.MIN_VALUE;
    private static volatile int activityType = DetectedActivity.UNKNOWN;
    private static volatile double brightnessScale = 1.0;
    private static volatile Location lastLocation = null;

    static
    {
        for (Metric m : Metric.values())
        {
            series.put(m, new SampleHistory());
        }
    }

    public static RideTracker getInstance()
    {
        return instance;
    }

    private static void feed(Metric metric, double value, long timeNanos)
    {
        if (Smoothing.isValid(value))
        {
            series.get(metric).addValue(value, timeNanos);
            lastSampleTime = Math.max(lastSampleTime, timeNanos);
        }
    }

    private static double latest(Metric metric)
    {
        final TrackedPoint p = series.get(metric).lastValidEntry();
        return p == null ? INVALID : p.value;
    }

    private static double at(Metric metric, long timeNanos)
    {
        return series.get(metric).valueAt(timeNanos);
    }

    private static boolean hasRecent(Metric metric)
    {
        final long t = series.get(metric).lastTimeValue();
        return t != Long.MIN_VALUE && MyUtils.elapsedNanos() - t < RECENT_NANOS;
    }

    private static MyUtils.DoublePair pairAt(Metric first, Metric second, long timeNanos)
    {
        final double a = at(first, timeNanos);
        final double b = at(second, timeNanos);
        return (Smoothing.isValid(a) && Smoothing.isValid(b)) ? new MyUtils.DoublePair(a, b) : null;
    }

    // ---- metric windows ----

    public static long getMetricLatest(Metric metric)
    {
        return series.get(metric).lastTimeValue();
    }

    /** The latest values of all the metrics, at the oldest of their latest times; null if one has none. */
    public static MetricWindow getSpeedAt(Metric... metrics)
    {
        long start = Long.MAX_VALUE;
        final double[] values = new double[metrics.length];
        for (int i = 0; i < metrics.length; i++)
        {
            final TrackedPoint p = series.get(metrics[i]).lastValidEntry();
            if (p == null)
            {
                return null;
            }
            values[i] = p.value;
            start = Math.min(start, p.time);
        }
        return new MetricWindow(start, values);
    }

    /** The latest sample of the first metric inside [from, from + span], with the others at its time. */
    public static MetricWindow getWindowAt(Metric[] metrics, long from, long span)
    {
        final MetricWindow latest = getSpeedAt(metrics);
        if (latest == null)
        {
            return null;
        }
        final long t = Math.min(series.get(metrics[0]).lastTimeValue(), from + span);
        if (t < from)
        {
            return null;
        }
        final double[] values = new double[metrics.length];
        for (int i = 0; i < metrics.length; i++)
        {
            values[i] = series.get(metrics[i]).valueWithin(t, span);
            if (!Smoothing.isValid(values[i]))
            {
                return null;
            }
        }
        return new MetricWindow(t, values);
    }

    public static SampleHistory.Segments getWindowSeries(int meterMode, long interval, long now)
    {
        final Metric metric = metricFromFlag(meterMode);
        if (metric == null)
        {
            return null;
        }
        final long end = (now == Long.MIN_VALUE) ? series.get(metric).lastTimeValue() : now;
        return series.get(metric).slice(interval, end, null);
    }

    public static Metric metricFromFlag(int meterMode)
    {
        for (Metric m : Metric.values())
        {
            if (m.meterMode != 0 && m.meterMode == meterMode)
            {
                return m;
            }
        }
        return null;
    }

    public static boolean hasChart(int meterMode)
    {
        return metricFromFlag(meterMode) != null;
    }

    // ---- feeds ----

    public static void feedTimeStep(double speed, long timeNanos) { feed(Metric.Speed, speed, timeNanos); }
    /** The revolutions per second of a cadence sensor's crank (SensorHub.updateSpeed; the cadence meter takes its rpm): they mark a sample. */
    public static void feedSpeedOnce(double revsPerSecond, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void feedDistanceValue(double speed, long timeNanos) { feed(Metric.Speed, speed, timeNanos); }
    public static void feedSpeedRate(double value, long timeNanos) { feed(Metric.RollCoeff, value, timeNanos); }
    public static void feedDistanceTime(double speed, long timeNanos) { feed(Metric.Speed, speed, timeNanos); }
    public static void feedSpeedTime(double value, long timeNanos) { feed(Metric.Duration, value, timeNanos); }
    public static void feedGradeTime(double value, long timeNanos) { feed(Metric.Grade, value, timeNanos); }
    /** The ride's ascent so far (kept in the totals; the altitude series holds altitudes only). */
    public static void feedTimeValue(double ascent, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void feedSpeedValue(double descent, long timeNanos) { feed(Metric.BaseAltitude, descent, timeNanos); }
    /** The beat rate of a heart-rate sensor (SensorHub.updateCadence takes StepCounter's): the ride's heart-rate meter shows it. */
    public static void feedCadence(double bpm, long timeNanos) { feed(Metric.HeartRate, bpm, timeNanos); TrackingManager.currentTrack.updateHeartRate(new Smoothing.Interval(bpm), true); }
    /** The revolutions per second of a speed sensor's wheel (SensorHub.updateAmount): no series holds them, they mark a sample. */
    public static void feedAmountTime(double revsPerSecond, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    /** The rate per minute of a revolution (or stride) tracker's back window: the ride's cadence meter shows it. */
    public static void feedSpeedTwo(double rpm, long timeNanos) { feedPowerTime(rpm, timeNanos); }
    public static void feedPowerTime(double rpm, long timeNanos) { feed(Metric.Cadence, rpm, timeNanos); TrackingManager.currentTrack.updateCadence(new Smoothing.Interval(rpm), true); }
    public static void feedStepCount(double steps, long timeNanos) { feed(Metric.Steps, steps, timeNanos); }
    public static void feedCustomMeter(double value, long timeNanos) { feed(Metric.Custom, value, timeNanos); }
    public static void feedRawDisplay(int accuracy, long timeNanos) { feed(Metric.Accuracy, accuracy, timeNanos); }
    /** The altitude estimator's smoothed altitude (TrackingEstimator) goes to the altitude series; the bike mode's feed (a power meter's power, SensorHub) to the power series. */
    public static void feedRawSeries(double value, long timeNanos, boolean bikeMode) { feed(bikeMode ? Metric.Power : Metric.Altitude, value, timeNanos); }
    public static void feedHumidityTime(double power, long timeNanos, boolean indoor) { feed(Metric.ClimbPowerSpec, power, timeNanos); }
    public static void feedTemperature(double slope, long timeNanos, boolean forSlope) { feed(forSlope ? Metric.SlopeForDisplay : Metric.Temperature, slope, timeNanos); }
    /** The distance from the ride's start (the radius): the distance series holds the ride's distance, not this. */
    public static void feedSpeedValue2(double distanceFromStart, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }

    /** The phone's tilt along the ride; the base series is the one the slope is corrected against. */
    public static void feedTilt(double tilt, long timeNanos, boolean base)
    {
        feed(Metric.TiltForSlopeDisplay, tilt, timeNanos);
        if (base)
        {
            feed(Metric.TiltForSlopeDisplayBase, tilt, timeNanos);
        }
    }

    /** A break in the slope correction: the slope and tilt series start anew. */
    public static void feedGate(long timeNanos, boolean clear)
    {
        if (clear)
        {
            series.get(Metric.SlopeForDisplay).clear();
            series.get(Metric.TiltForSlopeDisplay).clear();
            series.get(Metric.TiltForSlopeDisplayBase).clear();
        }
    }

    public static void feedPowerBalance(Object sensor, int source, double value, long timeNanos) { feed(Metric.PowerBalance, value, timeNanos); TrackingManager.currentTrack.updatePowerBalance(value); }
    public static void feedPowerCurve(Object sensor, int source, double value, long timeNanos) { feed(Metric.PowerCurve, value, timeNanos); }
    public static void feedPowerLeft(Object sensor, int source, double value, long timeNanos) { feed(Metric.PowerLeft, value, timeNanos); }
    public static void feedMetricPress(Object sensor, int source, double value, long timeNanos) { feed(Metric.GalvoMexPressure, value, timeNanos); feed(Metric.GalvoMexDisplayPressure, value, timeNanos); }
    /** The power model's outputs (PowerEstimator) and a power meter's watts (SensorHub.updateDistance) are the ride's power series; other sensors' values go to theirs. */
    public static void feedAltitude(Object sensor, int source, double value, long timeNanos, boolean display) { feed(sensor instanceof PowerEstimator || sensor instanceof DistanceTracker ? Metric.Power : display ? Metric.GalvoMexDisplayPressure : Metric.Accel, value, timeNanos); }

    public static void feedEfficacy(double value, boolean accept)
    {
        if (accept)
        {
            feed(Metric.Efficacy, value, MyUtils.elapsedNanos());
            TrackingManager.currentTrack.altitude = value;
        }
    }

    public static void feedSampleArray(double[] terms, long timeNanos, double distance, double altitude)
    {
        feed(Metric.Breakdown, terms.length > 0 ? terms[0] : INVALID, timeNanos);
        feed(Metric.Distance, distance, timeNanos);
        feed(Metric.BaseAltitude, altitude, timeNanos);
    }

    public static void feedSeriesAll(long timeNanos, double altitude, double speed, double distance, double power)
    {
        feed(Metric.Altitude, altitude, timeNanos);
        feed(Metric.Speed, speed, timeNanos);
        feed(Metric.Distance, distance, timeNanos);
        feed(Metric.Power, power, timeNanos);
    }

    public static void feedLocked(RideTotals totals, boolean sensor, long timeNanos)
    {
        if (!sensor)
        {
            feed(Metric.Distance, totals.getTotalDistance(), timeNanos);
        }
    }

    public static void feedLocation(Location location)
    {
        lastLocation = location;
        if (location != null)
        {
            final long t = location.getElapsedRealtimeNanos();
            if (location.hasBearing())
            {
                feed(Metric.Bearing, location.getBearing(), t);
            }
            if (location.hasAltitude())
            {
                feed(Metric.Altitude, location.getAltitude(), t);
            }
        }
    }

    public static void feedRawTime(Object sensor, int source, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void feedSampleTime(Object sensor, int source, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void feedAltitudeTime(Object sensor, int source, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void markRideSample(Object sensor, int source, long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    /** A stop (auto-pause's, or a sensor's idle tick): the ride shows itself paused until a fix moves it on. */
    public static void markIdleSample(Object sensor, int source, long timeNanos) { feedPauseState(timeNanos, true); }
    public static void feedTimeOnly(long timeNanos) { lastSampleTime = Math.max(lastSampleTime, timeNanos); }
    public static void feedPauseTime(long timeNanos) { lastPauseTime = timeNanos; }
    public static void feedAcceptNext(long timeNanos) { acceptTime = Long.MAX_VALUE; }
    public static void feedAcceptTime(long timeNanos) { acceptTime = timeNanos; }
    public static void markEnergyTime(long timeNanos) { energyTime = timeNanos; }
    public static void markEfficacyTime(long timeNanos) { efficacyTime = timeNanos; }

    public static void feedEnergyStep(Object state)
    {
        energyTime = MyUtils.elapsedNanos();
    }

    public static void feedPauseState(long timeNanos, boolean paused)
    {
        lastPauseTime = timeNanos;
        autoPaused = paused;
    }

    public static void setPauseState(long timeNanos, boolean paused)
    {
        feedPauseState(timeNanos, paused);
    }

    public static void setWorkoutFlags(long timeNanos, boolean indoor)
    {
        workoutIndoor = indoor;
        acceptTime = timeNanos;
    }

    /** A fix's altitude (smoothed, or the offline elevation) at its time: the altitude series takes it. */
    public static void applyAutoPause(double altitude, long timeNanos)
    {
        feed(Metric.Altitude, altitude, timeNanos);
    }

    public static void resetAutoPause()
    {
        autoPaused = false;
        autoPauseActive = false;
    }

    public static void updateActiveTypes(List<DetectedActivity> activities, boolean pending)
    {
        int best = DetectedActivity.UNKNOWN;
        int confidence = -1;
        for (DetectedActivity a : activities)
        {
            if (a.getConfidence() > confidence)
            {
                confidence = a.getConfidence();
                best = a.getType();
            }
        }
        activityType = best;
    }

    public static void setActivityType(int type, int transition)
    {
        activityType = (transition == ActivityTransition.ACTIVITY_TRANSITION_ENTER) ? type : DetectedActivity.STILL;
    }

    public static double activeTypes(long time)
    {
        return activityType;
    }

    public static void recordTrackPoint(long timeNanos, String text)
    {
        lastSampleTime = Math.max(lastSampleTime, timeNanos);
    }

    public static void publishMetric(Metric metric)
    {
        feed(metric, latest(metric), MyUtils.elapsedNanos());
    }

    /** A metric's value at a ride distance (the estimators hand distance first, then the value). */
    public static void publishMetrics(Metric metric, double distance, double value, double c, double d, double e)
    {
        final long now = MyUtils.elapsedNanos();
        feed(metric, value, now);
    }

    public static void publishAll()
    {
        lastSampleTime = MyUtils.elapsedNanos();
    }

    // ---- reads ----

    public static double getDistanceAt(long timeNanos) { return at(Metric.Distance, timeNanos); }
    public static double getDurationAt(long timeNanos) { return at(Metric.Duration, timeNanos); }
    public static double getPowerAt(long timeNanos, boolean bikeMode) { return at(bikeMode ? Metric.Power : Metric.Altitude, timeNanos); }
    public static double getBreakdownAt(long timeNanos) { return at(Metric.Breakdown, timeNanos); }
    /** A sensor's value at that time, from a sample at most two seconds before it (a sensor notifies about once a second). */
    public static double getCadenceAt(long timeNanos) { return series.get(Metric.Cadence).valueWithin(timeNanos, 4 * SensorHub.HALF_SECOND); }
    public static double getHeartrateAt(long timeNanos) { return series.get(Metric.HeartRate).valueWithin(timeNanos, 4 * SensorHub.HALF_SECOND); }
    public static double getAltitudeAt(long timeNanos) { return at(Metric.Altitude, timeNanos); }
    public static double getNamedAt(long timeNanos) { return at(Metric.Custom, timeNanos); }
    public static double flushTask(long timeNanos) { return at(Metric.Energy, timeNanos); }

    public static long getBalanceAt(double rate)
    {
        return series.get(Metric.Distance).timeAt(rate);
    }

    public static double activityFlag(long now, long period)
    {
        return series.get(Metric.Speed).valueWithin(now, period);
    }

    public static int getStaticLatestInt(long now)
    {
        final double b = series.get(Metric.Bearing).valueWithin(now, RECENT_NANOS);
        return Smoothing.isValid(b) ? (int) Math.round(b) : -1;
    }

    public static Double getCurrentValue()
    {
        final double a = latest(Metric.Altitude);
        return Smoothing.isValid(a) ? a : null;
    }

    public static double getAveragedValue(double latitude, double longitude)
    {
        final Location l = lastLocation;
        if (l != null && l.hasAltitude())
        {
            final float[] d = new float[1];
            Location.distanceBetween(latitude, longitude, l.getLatitude(), l.getLongitude(), d);
            if (d[0] < 100)
            {
                return l.getAltitude();
            }
        }
        return -32768.0;
    }

    /** The altitude estimator of the ride (made on first use). */
    private static final class Altitudes
    {
        static final TrackingEstimator estimator = new TrackingEstimator(false);
    }

    /** A fix's altitude at the ride's distance goes to the altitude estimator; returns the extra distance its climb adds. */
    public static double recordSpeedAndGet(Object sensor, int source, double altitude, long timeNanos, long lag)
    {
        feed(Metric.Altitude, altitude, timeNanos - lag);
        return Altitudes.estimator.process(altitude, TrackingManager.currentTrack.getTotalDistance(), INVALID, timeNanos - lag, latest(Metric.Speed));
    }

    /** Accuracy-weighted smoothing of altitude against the latest value. */
    public static double smoothMeasure(double altitude, long time, float accuracy)
    {
        final double last = latest(Metric.Altitude);
        if (!Smoothing.isValid(last) || accuracy <= 0)
        {
            return altitude;
        }
        final double w = 1.0 / (1.0 + accuracy / 10.0);
        return last + (altitude - last) * w;
    }

    public static double smoothAcceleration(double value)
    {
        return value;
    }

    /** The speed a bike sensor's wheel gives now; null when none gave one lately. */
    public static MyUtils.Pair<Double, StrideSensor> getCadenceSpeedRatio(double speed)
    {
        final double wheel = SensorHub.getCadenceAt(MyUtils.elapsedNanos());
        return SensorHub.isValidHeartRateValue(wheel) ? new MyUtils.Pair<Double, StrideSensor>(wheel, null) : null;
    }

    public static MyUtils.DoublePair getWindowPoint(Object sensor, int source, double a, double b, double c, double d, long timeNanos)
    {
        return pairAt(Metric.Speed, Metric.Distance, timeNanos);
    }

    /**
     * The moving time from one track point to the next joins the ride's, and the heart rate and cadence at the point count
     * over it (beats and strokes, whose averages are per minute of it); returns the ride's moving time.
     */
    public static MyUtils.DoublePair getPointWindow(Object sensor, int source, long from, long to)
    {
        final double before = TrackingManager.currentTrack.getDuration();
        final double total = TrackingManager.currentTrack.addDuration(from, to);
        final double seconds = total - before, minutes = UnitConverter.secondsToMinutes(seconds);
        final double bpm = getHeartrateAt(to), rpm = getCadenceAt(to);
        if (Smoothing.isValid(bpm)) TrackingManager.currentTrack.addHeartRate(bpm * minutes, seconds);
        if (Smoothing.isValid(rpm)) TrackingManager.currentTrack.addCadence(rpm * minutes, seconds);
        return new MyUtils.DoublePair(total, total);
    }

    public static MyUtils.DoublePair getAveragedRange(double amount, double angle, long cutoff, long timeNanos)
    {
        return pairAt(Metric.Power, Metric.Cadence, timeNanos);
    }

    public static MyUtils.DoublePair getTrackWindow(double amount, double angle, long cutoff, long timeNanos)
    {
        return pairAt(Metric.Power, Metric.Speed, timeNanos);
    }

    public static MyUtils.DoublePair getRangeWindow(double speed, double angle, long cutoff, long timeNanos)
    {
        return pairAt(Metric.Cadence, Metric.Speed, timeNanos);
    }

    public static MyUtils.DoublePair getRangeWindowAt(double amount, double grade, long quantity, long timeNanos)
    {
        return pairAt(Metric.Steps, Metric.Speed, timeNanos);
    }

    // ---- state ----

    public static boolean isOutOfRange(long timeNanos) { return timeNanos < acceptTime; }
    /** Whether the auto-pause setting is on: then a stop's fixes move the start of the moving time along. */
    public static boolean isAltitudeSet(long timeNanos) { return TrackingManager.settings.autoPauseEnabled; }
    public static boolean isTrackingRecent(long timeNanos) { return lastSampleTime != Long.MIN_VALUE && timeNanos - lastSampleTime < RECENT_NANOS; }
    public static boolean isAnyRecording() { return TrackingManager.isTrackingActive(); }
    public static boolean isRideActive() { return TrackingManager.isLogging() && !autoPaused; }
    public static boolean isRecordingStarted() { return TrackingManager.isTrackingActive() && lastSampleTime != Long.MIN_VALUE; }
    public static boolean isAutoPaused() { return autoPaused; }
    public static boolean isAutoPauseActive() { return autoPauseActive; }
    public static boolean isSpeechPaused() { return TrackingManager.isTrackingActive() && autoPaused; }
    public static boolean hasSensorData() { return hasRecent(Metric.Speed) || hasRecent(Metric.Cadence) || hasRecent(Metric.Power); }
    public static boolean isSpeedActive() { return hasRecent(Metric.Speed); }
    public static boolean isSpeedValid() { return Smoothing.isValid(latest(Metric.Speed)); }
    /** Whether the power model's input is recent: a power meter's watts or the altitude series (both were one series). */
    public static boolean isPowerActive() { return hasRecent(Metric.Power) || hasRecent(Metric.Altitude); }
    public static boolean isPowerEnabled() { return !series.get(Metric.Power).isEmpty(); }
    public static boolean hasHeartrate() { return !series.get(Metric.HeartRate).isEmpty(); }
    public static boolean isHeartrateActive() { return hasRecent(Metric.HeartRate); }
    public static boolean isHeartrateEnabled() { return hasHeartrate(); }
    public static boolean isRunningTracked() { return activityType == DetectedActivity.RUNNING || activityType == DetectedActivity.ON_FOOT; }
    public static boolean isWithinWindow() { return isTrackingRecent(MyUtils.elapsedNanos()); }
    public static boolean isDeviceConnected() { return hasSensorData(); }

    public static void setBrightnessScale(double scale) { brightnessScale = scale; }
    public static void onSettingsChanged() { autoPauseActive = false; }
    /** The once-a-second refresh: silent values expire and a bike sensor's wheel gives the ride's speed. */
    public static void periodicUpdate()
    {
        lastSampleTime = Math.max(lastSampleTime, MyUtils.elapsedNanos() - RECENT_NANOS);
        TrackingManager.refreshRideTotals();
        SensorHub.updateSpeedFromBike(TrackingManager.currentTrack, true);
    }

    public static void pauseIfNeeded()
    {
        if (TrackingManager.isTrackingActive() && !hasSensorData())
        {
            autoPaused = true;
        }
    }

    public static void stopTracking()
    {
        autoPaused = false;
    }

    public static void stopWorkers()
    {
        autoPauseActive = false;
    }

    /**
     * The recording stops: the pause time marks its end, and the altitude estimator finishes its pending values (the power
     * model's outputs reach the ride's end), so the ride's energy and average power cover it to its end.
     */
    public static void flushLocked()
    {
        lastPauseTime = MyUtils.elapsedNanos();
        Altitudes.estimator.flush();
        TrackingManager.currentTrack.updatePowerRealAvg(TrackingManager.clock2.first, TrackingManager.clock2.second);
    }

    /** After a stop the auto-pause starts afresh. */
    public static void flushLocked2()
    {
        resetAutoPause();
    }

    public static void flushAll()
    {
        lastSampleTime = Long.MIN_VALUE;
    }

    public static void resetAfterSave()
    {
        resetAll();
        Altitudes.estimator.restart();
    }

    public static void resetTracks()
    {
        resetAll();
    }

    public static void resetAll()
    {
        for (SampleHistory h : series.values())
        {
            h.clear();
        }
        lastSampleTime = Long.MIN_VALUE;
        lastPauseTime = Long.MIN_VALUE;
        acceptTime = Long.MIN_VALUE;
        autoPaused = false;
    }
}
