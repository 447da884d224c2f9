/*
 * Turns a stream of location fixes into a colour rate, a text label and distance markers for one
 * chosen metric, set with setType. update is the core: it builds markers between the previous fix
 * and the new one, runs the filter for the active metric, and then, only when the filtered value
 * changed or the caller forces it, normalises that value to a rate with computeRate and formats a
 * label. Each filter compares the new reading with the same reading from the previous fix, held in
 * sampleFix, and snaps accepted values to a grid with quantize. The setters define that grid.
 * reset and resetResult clear the stored fixes so the next fix starts fresh.
 */
package com.dorvero.urbanbiker.storage;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.ActivityTracks;
import com.dorvero.urbanbiker.App;

import java.util.ArrayList;
import java.util.List;

import clustering.ClusterItem;
import app.collect.UnitConverter;
import com.google.maps.android.SphericalUtil;
import app.integral.Smoothing;
import lib.sublimis.utils.MyUtils;
import app.meter.MeterFormatter;
import app.prefs.LocationFix;
import app.tracking.TrackingManager;

/**
 * Keeps per-metric ranges, grid steps and last filtered values in volatile fields, and implements
 * TrackAccumulator through accept and finish.
 */
public class MetricTracker<T> implements TrackAccumulator<T>
{

    /**
     * Five km/h in metres per second; setSpeedRange never lets the speed step fall below this
     * value.
     */
    public static final double DEFAULT_SPEED_STEP = UnitConverter.kmhToMetersPerSecond(5);
    /**
     * Smallest speed span setSpeedRange allows; a narrower span is widened to speedMin plus this
     * value.
     */
    public static final double DEFAULT_SPEED_THRESHOLD = DEFAULT_SPEED_STEP * 2;

    public final int metricId = 187;

    //region -- Dynamic Stuff --
    private volatile MetricType metricType = MetricType.NA;

    /**
     * Altitude grid defaults until setAltitudeRange replaces them; quantize clamps into
     * [altitudeMin, altitudeMax].
     */
    private volatile double altitudeMax = 2500;
    private volatile double altitudeMin = 0;
    private volatile double altitudeStep = 10;

    private volatile double speedMax = 14;
    private volatile double speedMin = 0;
    private volatile double speedStep = DEFAULT_SPEED_STEP;

    /**
     * These ranges start with zero width, so computeRate keeps the previous rate for these metrics
     * until a setter widens them.
     */
    private volatile double elapsedMax = 0;
    private volatile double elapsedMin = 0;
    private volatile double elapsedStep = 1;

    private volatile double heartRateMax = 0;
    private volatile double heartRateMin = 0;
    private volatile double heartRateStep = 1;

    private volatile double cadenceMax = 0;
    private volatile double cadenceMin = 0;
    private volatile double cadenceStep = 1;

    private volatile double temperatureMax = 0;
    private volatile double temperatureMin = 0;
    private volatile double temperatureStep = 1;

    private volatile double slopeMax = 0;
    private volatile double slopeMin = 0;
    private volatile double slopeStep = 1;

    private volatile double paceMax = 0;
    private volatile double paceMin = 0;
    private volatile double paceStep = 1;

    private volatile double averageSpeed = 0;

    private volatile double powerMax = 0;
    private volatile double powerMin = 0;
    private volatile double powerStep = 1;

    private final LocationFix routeFix;
    private final LocationFix timestampFix;
    private final LocationFix sampleFix;

    /**
     * Last computed rate; -1 means none yet, and colorFor maps any negative rate to the disabled
     * colour.
     */
    private volatile float lastResult = -1;

    /**
     * Every filtered value starts at this constant, and each filter compares against it to tell
     * whether an earlier value exists.
     */
    private volatile double altitudeValue = -8.900295434028806e-308;
    private volatile double speedValue = -8.900295434028806e-308;
    private volatile double cadenceValue = -8.900295434028806e-308;
    private volatile double temperatureValue = -8.900295434028806e-308;
    private volatile double slopeValue = -8.900295434028806e-308;
    private volatile double paceValue = -8.900295434028806e-308;
    private volatile double paceSample = -8.900295434028806e-308;

    private volatile double elapsedValue = -8.900295434028806e-308;
    private volatile double heartRateValue = -8.900295434028806e-308;
    /**
     * Running sum of positive timestamp deltas used by filterElapsed; nothing in this class resets
     * it.
     */
    private volatile double elapsedAccum = 0;
    private volatile double heartRateSample = 0;

    /**
     * Cumulative route distance, advanced by buildMarkers and read by filterPace to measure how
     * far the route has gone since the last pace sample.
     */
    private volatile double distanceAccum = 0;
    /**
     * Baseline reading and distance total for the next pace computation; reset restores the start
     * value so that filterPace takes a new baseline.
     */
    private volatile double paceLastDistance = -8.900295434028806e-308;
    private volatile double paceLastTotal = -8.900295434028806e-308;

    private volatile double auxValue = -8.900295434028806e-308;
    private volatile double auxValue2 = -8.900295434028806e-308;
    //endregion


    //region -- C'tors --
    public MetricTracker()
    {
        // routeFix is the previous fix for marker distance, sampleFix is the previous fix used as
        // a filter reference, and timestampFix is copied only while it has no timestamp, so it
        // keeps the first timestamped fix.
        routeFix = new LocationFix();
        timestampFix = new LocationFix();
        sampleFix = new LocationFix();
    }
    //endregion


    //region -- Helpers --
    private double quantize(double value, double vmin, double vmax, double vstep)
    {
        // Rounds to the nearest grid point counted from vmin, then clamps. Example: value 1234,
        // vmin 0, step 10 gives factor 123, result 1230, which stays inside [0, 2500].
        long factor = Math.round((value - vmin) / vstep);
        double result = factor * vstep + vmin;
        return MyUtils.clamp(vmin, result, vmax);
    }

    /**
     * Returns true when any of the three inputs is invalid. Otherwise the value must move beyond
     * oldValue by more than step times factor, in the direction it lies from reference. Example:
     * step 2, factor 0.75, old 10, reference 5: value 11 is within 10 + 1.5, so it gives false;
     * value 12 gives true; a value equal to reference always gives false.
     */
    private boolean isSignificantChange(double value, double reference, double step, double factor, double oldValue)
    {
        boolean result = true;

        // When all values are valid, a change counts only if value moves past oldValue by more than step * factor on its side of reference
        if (Smoothing.areValid3(value, reference, oldValue))
        {
            if (value < reference)
            {
                if (value >= oldValue - step * factor) result = false;
            }
            else if (value > reference)
            {
                if (value <= oldValue + step * factor) result = false;
            }
            else result = false;
        }

        return result;
    }

    /**
     * Same rule as isSignificantChange with factor 0.75, written inline and without the validity
     * check. The reference is the previous fix's raw altitude.
     */
    private double filterAltitude(double value, final LocationFix sampleFix)
    {
        double result = altitudeValue;

        boolean updated = true;

        // No earlier value, or a previous fix without altitude, means the reading is accepted and
        // quantised outright.
        boolean hasPrev = (altitudeValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasAltitude();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getAltitude();
            // Below the previous raw reading, the value must drop more than three quarters of a
            // step under the stored value. Above it, the value must rise by the same margin. Equal
            // to it, the value never counts.
            if (value < reference)
            {
                if (value >= altitudeValue - altitudeStep * 0.75) updated = false;
            }
            else if (value > reference)
            {
                if (value <= altitudeValue + altitudeStep * 0.75) updated = false;
            }
            else updated = false;
        }

        if (updated)
        {
            result = quantize(value, altitudeMin, altitudeMax, altitudeStep);
        }

        return result;
    }

    /**
     * Filters the fix's accuracy reading against the previous fix's accuracy, using a full step as
     * the margin.
     */
    private double filterSpeed(double value, final LocationFix sampleFix)
    {
        double result = speedValue;

        boolean updated = true;

        boolean hasPrev = (speedValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasAccuracy();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getAccuracy();
            updated = isSignificantChange(value, reference, speedStep, 1, speedValue);
        }

        if (updated)
        {
            result = quantize(value, speedMin, speedMax, speedStep);
        }

        return result;
    }

    private double filterElapsed(double value, final LocationFix sampleFix)
    {
        double result = elapsedValue;

        boolean updated = true;

        boolean hasPrev = (elapsedValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasTimestamp();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getTimestamp();

            // The timestamp difference is passed through metersToKilometres and floored at 0, so a
            // timestamp that goes backwards adds nothing to the running sum.
            double delta = UnitConverter.metersToKilometres(value - reference);
            delta = MyUtils.max(0, delta);
            elapsedAccum += delta;
            // An update needs time to have advanced and the sum to exceed the stored value by a
            // quarter step. Example: step 1, stored 4, sum 4.2 gives no update; sum 4.3 gives an
            // update, quantised to 4.
            updated = (delta > 0) && (elapsedAccum > elapsedValue + elapsedStep * 0.25);
        }

        if (updated)
        {
            result = quantize(elapsedAccum, elapsedMin, elapsedMax, elapsedStep);
        }

        return result;
    }

    /**
     * Unlike filterElapsed, this filter does not accumulate. The sample is the converted distance
     * from the reference timestamp; update passes timestampFix, so that reference is the first
     * timestamped fix.
     */
    private double filterHeartRate(double value, final LocationFix sampleFix)
    {
        double result = heartRateValue;

        boolean updated = true;

        boolean hasPrev = (heartRateValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasTimestamp();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getTimestamp();

            heartRateSample = MyUtils.max(0, UnitConverter.metersToKilometres(value - reference));
            updated = (heartRateSample > 0) && (heartRateSample > heartRateValue + heartRateStep * 0.25);
        }

        if (updated)
        {
            result = quantize(heartRateSample, heartRateMin, heartRateMax, heartRateStep);
        }

        return result;
    }

    /**
     * Uses the fix's heading as the reading and the previous fix's heading as the reference.
     */
    private double filterCadence(double value, final LocationFix sampleFix)
    {
        double result = cadenceValue;

        boolean updated = true;

        boolean hasPrev = (cadenceValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasHeading();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getHeading();
            updated = isSignificantChange(value, reference, cadenceStep, 0.75, cadenceValue);
        }

        if (updated)
        {
            result = quantize(value, cadenceMin, cadenceMax, cadenceStep);
        }

        return result;
    }

    /**
     * Uses the fix's pitch as the reading and the previous fix's pitch as the reference.
     */
    private double filterTemperature(double value, final LocationFix sampleFix)
    {
        double result = temperatureValue;

        boolean updated = true;

        boolean hasPrev = (temperatureValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasPitch();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getPitch();
            updated = isSignificantChange(value, reference, temperatureStep, 0.75, temperatureValue);
        }

        if (updated)
        {
            result = quantize(value, temperatureMin, temperatureMax, temperatureStep);
        }

        return result;
    }

    /**
     * Uses the fix's roll as the reading and the previous fix's roll as the reference.
     */
    private double filterSlope(double value, final LocationFix sampleFix)
    {
        double result = slopeValue;

        boolean updated = true;

        boolean hasPrev = (slopeValue != -8.900295434028806e-308);
        boolean hasReference = sampleFix.hasRoll();

        if (hasPrev && hasReference)
        {
            double reference = sampleFix.getRoll();
            updated = isSignificantChange(value, reference, slopeStep, 0.75, slopeValue);
        }

        if (updated)
        {
            result = quantize(value, slopeMin, slopeMax, slopeStep);
        }

        return result;
    }

    /**
     * The first call only records a baseline. Later calls wait until distanceAccum has grown more
     * than 50 past the baseline total, and then compute the change in value per 100 units of
     * distance. Example: a reading rising by 3 over 60 gives 5.
     */
    private double filterPace(double value, final LocationFix sampleFix)
    {
        double result = paceValue;

        if (Smoothing.areValid(paceLastDistance, paceLastTotal))
        {
            final double distance = distanceAccum - paceLastTotal;

            if (distance > 50)
            {
                // distanceAccum already includes the current segment here, because update calls
                // buildMarkers before the filters run.
                double pm = (value - paceLastDistance) * 100 / distance;

                boolean updated = true;

                boolean hasPrev = (paceValue != -8.900295434028806e-308);
                boolean hasReference = (paceSample != -8.900295434028806e-308);

                if (hasPrev && hasReference)
                {
                    // The reference is the previous computed pace sample, not a field of the
                    // previous fix.
                    double reference = paceSample;
                    updated = isSignificantChange(pm, reference, paceStep, 0.75, paceValue);
                }

                if (updated)
                {
                    result = quantize(pm, paceMin, paceMax, paceStep);
                }

                // The baseline moves only after a computation, so short segments keep adding up
                // until they pass 50.
                paceLastDistance = value;
                paceLastTotal = distanceAccum;
                paceSample = pm;
            }
        }
        else
        {
            paceLastDistance = value;
            paceLastTotal = distanceAccum;
        }

        return result;
    }

    /**
     * Maps 0..1 onto hues starting at 240 and wraps into [0, 360). Example: 0 gives 240, 0.5 gives
     * 330, 1 gives 420, which wraps to 60.
     */
    private static float hueOf(double value)
    {
        float result = (float)(240 + 180 * (value * 1));
        if (result < 0) result += 360;
        else if (result >= 360) result -= 360;

        return result;
    }
    //endregion


    //region -- Updaters --
    private float computeRate(double altitude, double speed, double duration, double heartRate)
    {
        float result = lastResult;

        double value = -8.900295434028806e-308;

        switch (metricType)
        {
        case Speed:
        case Pace:
            if (speed != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(speedMin, speed, speedMax) - speedMin;
                final double range = speedMax - speedMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Altitude:
        case Displacement:
            if (altitude != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(altitudeMin, altitude, altitudeMax) - altitudeMin;
                final double range = altitudeMax - altitudeMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Duration:
            if (duration != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(elapsedMin, duration, elapsedMax) - elapsedMin;
                final double range = elapsedMax - elapsedMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Elapsed:
            if (heartRate != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(heartRateMin, heartRate, heartRateMax) - heartRateMin;
                final double range = heartRateMax - heartRateMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case HeartRate:
            if (cadenceValue != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(cadenceMin, cadenceValue, cadenceMax) - cadenceMin;
                final double range = cadenceMax - cadenceMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Cadence:
            if (temperatureValue != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(temperatureMin, temperatureValue, temperatureMax) - temperatureMin;
                final double range = temperatureMax - temperatureMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Temp:
            if (slopeValue != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(slopeMin, slopeValue, slopeMax) - slopeMin;
                final double range = slopeMax - slopeMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case Slope:
            if (paceValue != -8.900295434028806e-308)
            {
                value = MyUtils.clamp(paceMin, paceValue, paceMax) - paceMin;
                final double range = paceMax - paceMin;

                result = (range > 0) ? (float)(value / range) : result;
            }
            break;

        case NA:
            break;

        }

        return result;
    }

    /**
     * Places a marker at each multiple of one distance unit crossed between lastFix and fix, and
     * advances distanceAccum. Returns null when there is no previous position or no boundary was
     * crossed.
     */
    private List<DistanceMarker> buildMarkers(final LocationFix fix, final LocationFix lastFix)
    {
        List<DistanceMarker> result = null;

        // One unit of the user's distance setting expressed in metres; markers fall on multiples
        // of this value.
        double distance = UnitConverter.toMetersByFlag(1.0, TrackingManager.settings.stats.metricDistance);

        if ((fix != null) && lastFix.hasPosition())
        {
            result = new ArrayList<>();

            // Half-unit steps mean each step crosses at most one boundary, so every boundary is
            // checked.
            final double step = distance / 2;
            final LatLng to = new LatLng(fix.getLatitude(), fix.getLongitude());
            final LatLng from = new LatLng(lastFix.getLatitude(), lastFix.getLongitude());

            final double startDistance = distanceAccum;
            double remaining;
            // When the fix carries a speed value, that value is taken as the new cumulative total.
            // Otherwise the straight-line distance between the two fixes is added.
            if (fix.hasSpeed())
            {
                distanceAccum = fix.getSpeed();
                remaining = distanceAccum - startDistance;
            }
            else
            {
                remaining = MyUtils.distanceBetween(lastFix.getLatitude(), lastFix.getLongitude(), fix.getLatitude(), fix.getLongitude());
                distanceAccum = startDistance + remaining;
            }

            // Example: unit 1000, start 900, remaining 250. One step goes from 0 to 250; the
            // whole-unit counts 0 and 1 differ, so a marker is placed at 1000, interpolated at
            // (1000 - 900) / 250 = 0.4 of the way along the segment.
            for (double walk = 0; walk < remaining; )
            {
                double add = Math.min(remaining - walk, step);

                final long factor1 = (long)((startDistance + walk) / distance);
                walk = walk + add;
                final long factor2 = (long)((startDistance + walk) / distance);

                if (factor1 != factor2)
                {
                    add = distance * factor2;
                    LatLng position = SphericalUtil.interpolate(from, to, Math.min(1.0, (add - startDistance) / remaining));
                    result.add(new DistanceMarker(add, position));
                }
            }

            if (result.isEmpty()) result = null;
        }

        return result;
    }
    //endregion


    //region -- Other --
    public static ActivitySummary.FormattedText formatValue(Context context, MetricType metricType, double value, boolean asTimeWatch)
    {
        return switch (metricType)
                {
                    case HeartRate -> MeterFormatter.formatPerMinute(context, value);

                    case Cadence -> MeterFormatter.formatCountPerMinute(context, value);

                    case Duration, Elapsed -> MeterFormatter.formatDuration(context, value, false, !asTimeWatch);

                    case Speed -> MeterFormatter.formatSpeed(context, value);

                    case Pace -> MeterFormatter.formatPace(context, value);

                    case Slope -> MeterFormatter.formatSlope(context, value);

                    case Temp -> MeterFormatter.formatTemperature(context, value);

                    default -> ActivitySummary.formatAltitude(context, value);
                };
    }

    /**
     * A negative rate, such as the -1 used for "no result", gives disabledColor. Otherwise hue
     * comes from hueOf, saturation runs linearly from 0.8 to 1, and value is fixed at 1, all fully
     * opaque. Example: 0.5 gives hue 330 and saturation 0.9.
     */
    public static int colorFor(double normalized, int disabledColor)
    {
        int result = disabledColor;

        double value = normalized * 1;

        if (value >= 0)
        {
            final float[] hsv = { 240, 1, 1 };

            hsv[0] = hueOf(value);
            hsv[1] = (float)(0.8f + (1f - 0.8f) * (value * 1));
            hsv[2] = (float)(1 + 0 * (value * 0.0));

            result = Color.HSVToColor(0xff, hsv);
        }

        return result;
    }

    /**
     * Clearing routeFix makes the next buildMarkers return null, because there is no previous
     * position. The pace baseline is dropped as well.
     */
    public void reset()
    {
        routeFix.clear();

        paceLastDistance = -8.900295434028806e-308;
        paceLastTotal = -8.900295434028806e-308;

        resetResult();
    }

    /**
     * A new chunk starts where the colour changes; its offset is the hue rate and its label the
     * value. The distance markers passed on the way become the point's extras.
     */
    @Override
    public boolean accept(LocationFix fix, PointState state, boolean honorFirstPoint)
    {
        MetricResult result = new MetricResult();
        boolean changed = update(fix, result, honorFirstPoint);

        state.offset = result.hue;
        state.label = result.label;
        // Cleared on every call so that markers from an earlier point never stay on this one.
        state.extras.clear();
        if (result.markers != null)
        {
            state.extras.addAll(result.markers);
        }

        return changed;
    }

    @Override
    public void finish()
    {
        resetResult();
    }

    /**
     * With sampleFix cleared, the next filter call has no reference and takes its reading
     * quantised as is. A lastResult of -1 seeds the next result's hue.
     */
    public void resetResult()
    {
        sampleFix.clear();

        lastResult = -1;
    }
    //endregion


    //region -- Setters --
    public void setAltitudeRange(double max, double min)
    {
        // Arguments may come in either order. The span is at least 20 and the step is the larger
        // of 10 and span / 25. Example: 0..1000 gives a step of 40.
        altitudeMax = MyUtils.max(max, min);
        altitudeMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(altitudeMax, altitudeMin, 20)) altitudeMax = altitudeMin + 20;
        altitudeStep = MyUtils.max(10, (altitudeMax - altitudeMin) / 25);
    }

    public void setSpeedMax(double speedMax)
    {
        // The argument order does not matter, because setSpeedRange sorts the two values.
        setSpeedRange(0, speedMax);
    }

    public void setSpeedRange(double max, double min)
    {
        speedMax = MyUtils.max(max, min);
        speedMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(speedMax, speedMin, DEFAULT_SPEED_THRESHOLD)) speedMax = speedMin + DEFAULT_SPEED_THRESHOLD;
        // Example: span 14 gives 14 × 3 / 25 = 1.68, which beats the 5 km/h floor of about 1.39.
        speedStep = MyUtils.max(DEFAULT_SPEED_STEP, (speedMax - speedMin) * 3 / 25);
    }

    public void setElapsedMax(double duration)
    {
        setElapsedRange(0, duration);
    }

    public void setElapsedRange(double max, double min)
    {
        elapsedMax = MyUtils.max(max, min);
        elapsedMin = MyUtils.min(max, min);
        // A span narrower than 2 is widened by adding 2 to the maximum, not by setting it to min +
        // 2. The step is at least 1, or span / 75.
        if (!MyUtils.isSpanAtLeast(elapsedMax, elapsedMin, 2)) elapsedMax += 2;
        elapsedStep = MyUtils.max(1, (elapsedMax - elapsedMin) / 75);
    }

    public void setHeartRateMax(double heartRate)
    {
        setHeartRateRange(0, heartRate);
    }

    public void setHeartRateRange(double max, double min)
    {
        heartRateMax = MyUtils.max(max, min);
        heartRateMin = MyUtils.min(max, min);
        // Same widening and step rule as setElapsedRange.
        if (!MyUtils.isSpanAtLeast(heartRateMax, heartRateMin, 2)) heartRateMax += 2;
        heartRateStep = MyUtils.max(1, (heartRateMax - heartRateMin) / 75);
    }

    public void setCadenceRange(double max, double min)
    {
        cadenceMax = MyUtils.max(max, min);
        cadenceMin = MyUtils.min(max, min);
        // The span is at least 1 and the step is the larger of 1 and span / 25.
        if (!MyUtils.isSpanAtLeast(cadenceMax, cadenceMin, 1)) cadenceMax = cadenceMin + 1;
        cadenceStep = MyUtils.max(1, (cadenceMax - cadenceMin) / 25);
    }

    public void setTemperatureRange(double max, double min)
    {
        temperatureMax = MyUtils.max(max, min);
        temperatureMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(temperatureMax, temperatureMin, 1.0)) temperatureMax = temperatureMin + 1.0;
        temperatureStep = MyUtils.max(1.0, (temperatureMax - temperatureMin) / 25);
    }

    public void setSlopeRange(double max, double min)
    {
        slopeMax = MyUtils.max(max, min);
        slopeMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(slopeMax, slopeMin, 1.0)) slopeMax = slopeMin + 1;
        slopeStep = MyUtils.max(1.0, (slopeMax - slopeMin) / 25);
    }

    public void setPaceRange(double max, double min)
    {
        paceMax = MyUtils.max(max, min);
        paceMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(paceMax, paceMin, 10.0)) paceMax = paceMin + 10;
        // The step is the larger of 2 and span × 2 / 25. Example: 0..100 gives 8.
        paceStep = MyUtils.max(2.0, (paceMax - paceMin) * 2 / 25);
    }

    public void setAverageSpeed(double averageSpeed)
    {
        this.averageSpeed = averageSpeed;
    }

    public void setPowerRange(double max, double min)
    {
        powerMax = MyUtils.max(max, min);
        powerMin = MyUtils.min(max, min);
        if (!MyUtils.isSpanAtLeast(powerMax, powerMin, 10.0)) powerMax = powerMin + 10;
        // The span is at least 10 and the step is the larger of 1 and span / 25.
        powerStep = MyUtils.max(1.0, (powerMax - powerMin) / 25);
    }

    /**
     * Selects which filter update runs, which stored value computeRate normalises and how
     * formatValue renders the label.
     */
    public void setType(MetricType type)
    {
        this.metricType = type;
    }
    //endregion


    public enum MetricType
    {
        /**
         * The codes do not follow declaration order; for example, Pace is declared third but has
         * code 9.
         */
        NA(0),
        Altitude(1),
        Speed(2),
        Pace(9),
        Duration(3),
        Elapsed(4),
        HeartRate(5),
        Cadence(6),
        Temp(7),
        Slope(8),
        Displacement(10);

        /**
         * Linear search over the constants; a code that matches no constant yields NA.
         */
        public static MetricType fromCode(int code)
        {
            MetricType result = NA;

            for (MetricType type : MetricType.values())
            {
                if (code == type.getCode()) return type;
            }

            return result;
        }

        private final int code;

        MetricType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Map cluster item for one distance marker. Title, snippet and z-index are all null;
     * getLocation returns the same position as getPosition.
     */
    public static class DistanceMarker extends Extras.Item implements ClusterItem
    {
        protected volatile double distance = 0;
        protected volatile LatLng position = null;

        public DistanceMarker(double distance, LatLng position)
        {
            this.distance = distance;
            this.position = position;
        }

        @Override
        public LatLng getPosition()
        {
            return position;
        }

        @Override
        public String getTitle()
        {
            return null;
        }

        @Override
        public String getSnippet()
        {
            return null;
        }

        @Override
        public Float getZIndex()
        {
            return null;
        }

        public double getDistance() { return distance; }

        public LatLng getLocation()
        {
            return position;
        }

    }

    /**
     * Steps in order: seed the result with the last rate, build markers against the previous fix,
     * filter the active metric, then recompute the rate and label only if force or changed.
     * Finally the fix is stored as the new previous fix. A null fix only resets the result.
     * distanceAccum advances only when result is non-null.
     */
    public boolean update(LocationFix srcFix, MetricResult result, boolean force)
    {
        boolean changed = false;

        if (result != null)
        {
            result.reset();

            result.hue = lastResult;
        }

        if (srcFix != null)
        {
            if (result != null)
            {
                // routeFix still holds the previous fix at this point, because it is overwritten
                // only at the end of this method.
                result.markers = buildMarkers(srcFix, routeFix);
            }

            {
                switch (metricType)
                {
                case Altitude:
                    if (srcFix.hasAltitude())
                    {
                        double value = filterAltitude(srcFix.getAltitude(), sampleFix);
                        changed = changed || (value != altitudeValue);
                        altitudeValue = value;
                    }
                    break;

                case Speed:
                case Pace:
                    if (srcFix.hasAccuracy())
                    {
                        double value = filterSpeed(srcFix.getAccuracy(), sampleFix);
                        changed = changed || (value != speedValue);
                        speedValue = value;
                    }
                    break;

                case Displacement:
                    {
                        // Unlike the Altitude case, there is no hasAltitude check before the
                        // reading is filtered.
                        double value = filterAltitude(srcFix.getAltitude(), sampleFix);
                        changed = changed || (value != altitudeValue);
                        altitudeValue = value;
                    }
                    break;

                case Duration:
                    if (srcFix.hasTimestamp())
                    {
                        double value = filterElapsed(srcFix.getTimestamp(), sampleFix);
                        changed = changed || (value != elapsedValue);
                        elapsedValue = value;
                    }
                    break;

                case Elapsed:
                    if (srcFix.hasTimestamp())
                    {
                        // This case uses timestampFix, the first timestamped fix, as the reference
                        // instead of the previous fix.
                        double value = filterHeartRate(srcFix.getTimestamp(), timestampFix);
                        changed = changed || (value != heartRateValue);
                        heartRateValue = value;
                    }
                    break;

                case HeartRate:
                    if (srcFix.hasHeading())
                    {
                        double value = filterCadence(srcFix.getHeading(), sampleFix);
                        changed = changed || (value != cadenceValue);
                        cadenceValue = value;
                    }
                    break;

                case Cadence:
                    if (srcFix.hasPitch())
                    {
                        double value = filterTemperature(srcFix.getPitch(), sampleFix);
                        changed = changed || (value != temperatureValue);
                        temperatureValue = value;
                    }
                    break;

                case Temp:
                    if (srcFix.hasRoll())
                    {
                        double value = filterSlope(srcFix.getRoll(), sampleFix);
                        changed = changed || (value != slopeValue);
                        slopeValue = value;
                    }
                    break;

                case Slope:
                    if (srcFix.hasAltitude())
                    {
                        double value = filterPace(srcFix.getAltitude(), sampleFix);
                        changed = changed || (value != paceValue);
                        paceValue = value;
                    }
                    break;

                case NA:
                    break;

                }

                // The stored value of the active metric is picked again here to build the label,
                // whether or not it changed on this fix.
                double value = -8.900295434028806e-308;

                switch (metricType)
                {
                case Speed:
                case Pace:
                    value = speedValue;
                    break;

                case Altitude:
                case Displacement:
                    value = altitudeValue;
                    break;

                case Duration:
                    value = elapsedValue;
                    break;

                case Elapsed:
                    value = heartRateValue;
                    break;

                case HeartRate:
                    value = cadenceValue;
                    break;

                case Cadence:
                    value = temperatureValue;
                    break;

                case Temp:
                    value = slopeValue;
                    break;

                case Slope:
                    value = paceValue;
                    break;

                case NA:
                    break;

                }

                // NA never produces a rate or label, so the result keeps the seeded hue.
                if (!MetricType.NA.equals(metricType))
                {
                    if (force || changed)
                    {
                        float rate = computeRate(altitudeValue, speedValue, elapsedValue, heartRateValue);

                        if (result != null)
                        {
                            result.changed = changed;
                            result.hue = rate;

                            // No label is set while the active value is still invalid, for example
                            // before its first reading.
                            if (Smoothing.isValid(value))
                            {
                                ActivitySummary.FormattedText valueFmt = formatValue(App.getAppContext(), metricType, value, true);
                                result.label = ActivityTracks.getSummaryText(valueFmt);
                            }
                        }

                        // Stored even when result is null, so later calls and the next seeded hue
                        // see this rate.
                        lastResult = rate;
                    }
                }
            }

            // Save current fix
            {
                // Copied after filtering so that, during the next call, sampleFix gives the
                // filters the previous fix's readings.
                routeFix.copyFrom(srcFix);

                sampleFix.copyFrom(srcFix);

                if (!timestampFix.hasTimestamp())
                {
                    timestampFix.copyFrom(srcFix);
                }
            }
        }

        return changed;
    }


    /**
     * Output of one update: hue -1 means no rate, and markers stays null when no distance boundary
     * was crossed.
     */
    public static class MetricResult
    {
        public volatile boolean changed = false;
        public volatile double hue = -1;
        public volatile CharSequence label = null;
        public volatile List<DistanceMarker> markers = null;

        public void reset()
        {
            changed = false;
            hue = -1;
            markers = null;
            label = null;
        }
    }

}
