/*
 * Converts speeds into pace values and, by a numeric mode code, into horsepower or into
 * incline-adjusted energy or km/h figures, with UnitConverter doing every unit change.
 */
package app.util;

import com.dorvero.urbanbiker.Constants;

import app.collect.UnitConverter;

import lib.sublimis.utils.MyUtils;

/**
 * @noinspection unused
 */
public class UnitPace
{
    /**
     * Converts the speed to a pace in minutes.
     */
    public static double paceMinutes(double speedMS, boolean isMetric)
    {
        int APPROXIMATION_FACTOR = Constants.zero;

        // paceSeconds divided by 60, so the timeout cap carries over in minutes.
        return paceSeconds(speedMS, isMetric) / 60.0;
    }

    /**
     * Converts the speed to a pace in seconds, limited by Constants.timeoutSeconds.
     */
    public static double paceSeconds(double speedMS, boolean isMetric)
    {
        // Converted speeds at or below 1e-5 return Constants.timeoutSeconds, and the reciprocal is
        // capped at that value, so a near stop never yields an unbounded pace.
        double rightLimit = Constants.timeoutSeconds;
        double speedKmOrMiles = UnitConverter.toKilometersOrMiles(speedMS, isMetric);
        double r = rightLimit;

        if (speedKmOrMiles > 1e-5) {
            r = 1.0 / speedKmOrMiles;

            if (r > rightLimit) {
                r = rightLimit;
            }
        }

        return r;
    }

    /**
     * @see MyUtils#clamp
     */
    public static double gradeCurveA(double speedMS, double incline, double lowSpeed)
    {
        // The incline is bounded by 0.001 and 1.00 before dividing, so a zero or negative incline
        // cannot divide by zero. Example: speed 5, incline 0.5 and lowSpeed -2 give 5 / 0.5 + 0 =
        // 10 before conversion.
        double effectiveIncline = MyUtils.clamp(0.001, incline, 1.00);
        double lowAltitudeSpeed = Math.max(0.0, lowSpeed);

        double adjustedSpeedMS = (speedMS / effectiveIncline) + lowAltitudeSpeed;
        double kcalPerHour = UnitConverter.hoursToKilocalories(adjustedSpeedMS);

        return kcalPerHour;
    }

    /**
     * @see MyUtils#clamp
     */
    public static double gradeCurveB(double speedMS, double incline, double lowSpeed)
    {
        // Same adjustment as gradeCurveA, converted to km/h instead of energy.
        double effectiveIncline = MyUtils.clamp(0.001, incline, 1.00);
        double lowAltitudeSpeed = Math.max(0.0, lowSpeed);

        double adjustedSpeedMS = (speedMS / effectiveIncline) + lowAltitudeSpeed;
        double adjustedSpeedKmh = UnitConverter.metersPerSecondToKmh(adjustedSpeedMS);

        return adjustedSpeedKmh;
    }

    public static double adjustByModeBase(int statMeasure, double value, double mul)
    {
        return adjustByMode(statMeasure, value, mul, 0.0);
    }

    public static double adjustByMode(int statMeasure, double value, double mul, double lowAltitudeLevel)
    {
        double r = value;

        // Mode 2 converts watts to horsepower, while 3 and 4 pass mul as the incline and
        // lowAltitudeLevel as the added speed; any other mode returns value unchanged.
        switch (statMeasure) {
        case 2:
            r = UnitConverter.wattsToHorsepower(value);
            break;

        case 3:
            r = gradeCurveA(value, mul, lowAltitudeLevel);
            break;

        case 4:
            r = gradeCurveB(value, mul, lowAltitudeLevel);
            break;
        }

        return r;
    }

    public static double adjustByModeSimple(int statMeasure, double value)
    {
        // With mul 1.0 the incline adds no scaling, so modes 3 and 4 convert value directly.
        double mul = 1.0;
        return adjustByMode(statMeasure, value, mul, 0.0);
    }
}
