/*
 * Turns ride statistics into display text for the meter views. The static format methods each take
 * one raw number, pick a unit label from the global TrackingManager.appSettings, convert and round
 * the value, and return an ActivitySummary.FormattedText. A value that fails its validity check
 * becomes the shared placeholder text, which is also marked formatted. The instance side wraps a
 * SettingsSnapshot: build fills a ComplicationSnapshot for one numbered meter mode from the
 * snapshot's unit settings and its RideTotals owner, through the setValues, setMainValue and
 * setSideValues helpers. The instance also caches its placeholder string, so one formatter can
 * serve repeated build calls.
 */
package app.meter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;

import app.collect.FormatCache;
import app.collect.UnitConverter;
import app.media.MeterOutput;
import app.device.SensorHub;
import app.integral.Smoothing;
import app.prefs.Prefs;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.UnitPace;

import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.ActivityTracks;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.MeterView;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import lib.sublimis.utils.MyUtils;

public class MeterFormatter
{
    // Variables

    private final RideTotals stats;
    /**
     * Taken from the snapshot once. build tests it with instanceof ActivitySummary to blank side
     * icons and side values in several modes, and setSideValues does the same test when asked to
     * hide values in the summary.
     */
    private final Context context;
    /**
     * Lazily filled by getPlaceholder. It is volatile so that a string stored by one thread is
     * seen by others. A race can only make two threads look up the same resource, which stores the
     * same value.
     */
    private volatile String placeholder = null;
    /**
     * Kept whole because build rereads its unit, power, slope, weight, time and battery fields on
     * every call, while stats and context are copied out in the constructor.
     */
    private final SettingsSnapshot settings;

    // Construction

    public MeterFormatter (SettingsSnapshot settings)
    {
        // The snapshot must not be null, since its owner and context are dereferenced here. This
        // fixes the RideTotals source and the Context for the formatter's whole life.
        this.settings = settings;
        this.stats = settings.owner;
        this.context = settings.context;
    }

    /**
     * Plain-text form: passes false, so the non-spanned three-significant-digit formatter is used.
     */
    public static ActivitySummary.FormattedText formatEnergy (Context c, double v, int n)
    {
        return formatEnergy(c, v, n, false);
    }

    public static ActivitySummary.FormattedText formatEnergy (Context c, double v, int n, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // The same energy unit type n picks both the label here and the conversion in
        // UnitConverter.convertByType below, so the label and the number stay in step.
        ft.unit = Prefs.getUnitLabel(n);

        // Only the exact sentinel -8.900295434028806e-308 leads to the placeholder. Zero, negative
        // numbers and NaN all compare unequal to it, so they go on to be converted and formatted.
        if (-8.900295434028806e-308 != v)
        {
            if (flag)
            {
                // flag picks the Spanned variant of the three-significant-digit formatter, and the
                // plain variant otherwise. The number is the same either way.
                ft.text = MyUtils.formatSignificantSpanned(UnitConverter.convertByType (v, n), 3);
            }
            else
            {
                ft.text = MyUtils.formatSignificant(UnitConverter.convertByType (v, n), 3);
            }
        }
        else
        {
            // This is the only branch that calls markFormatted. That mark is what sets the
            // placeholder result apart from a formatted reading for whatever later reads the
            // FormattedText.
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatPerMinute (Context c, double v)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Count-per-minute values have a single fixed unit, so no unit setting is read.
        ft.unit = AppUtils.getCachedString(R.string.unitPerMinute);

        if (-8.900295434028806e-308 != v)
        {
            // Zero decimals: for example, 87.6 is rendered as a whole number with no fractional
            // digits. This method has no spanned variant.
            ft.text = MyUtils.formatFixed(v, 0);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatPercent (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatPercent(c, v, false);
    }

    public static ActivitySummary.FormattedText formatPercent (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPercent);

        // Two gates: the value must not be the sentinel and must lie in 0 to 100 by
        // MyUtils.isInRange. For example, 105.0 or -3.0 shows the placeholder.
        if ((-8.900295434028806e-308 != v) && (MyUtils.isInRange(v, 0.0, 100.0)))
        {
            if (flag)
            {
                ft.text = MyUtils.formatSignificantSpanned(v, 3);
            }
            else
            {
                ft.text = MyUtils.formatSignificant(v, 3);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatHeightAboveGround (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatHeightAboveGround(c, v, false);
    }

    public static ActivitySummary.FormattedText formatHeightAboveGround (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Read once so that the unit label and the conversion in toFeetOrMeters below use the same
        // metric setting, even if the setting changes while the method runs.
        final boolean metric = TrackingManager.appSettings.stats.metricAltitude;

        if (metric)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMetersAboveGroundLevel);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitFeetsAboveGroundLevel);
        }

        // Validity here is Smoothing.isValid and not the sentinel test. Negative heights are also
        // rejected, so -2.0 shows the placeholder while 0.0 is formatted.
        if ((Smoothing.isValid(v)) && (0.0 <= v))
        {
            if (flag)
            {
                // Converted with the same metric flag that chose the unit, then shown with three
                // significant digits.
                ft.text = MyUtils.formatSignificantSpanned(UnitConverter.toFeetOrMeters (v, metric), 3);
            }
            else
            {
                ft.text = MyUtils.formatSignificant(UnitConverter.toFeetOrMeters (v, metric), 3);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatPace (Context c, double v)
    {
        // Long unit label, formatted as a time span.
        return formatPace(c, v, false, false);
    }

    public static ActivitySummary.FormattedText formatPace (Context c, double v, boolean flag, boolean flag2)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Whether pace is measured per kilometre or per mile. The same flag goes to
        // UnitPace.paceSeconds, so the label matches the number.
        final boolean kmUnit = TrackingManager.appSettings.stats.metricDistance;

        if (kmUnit)
        {
            // flag picks the short form of the min-per-distance unit string, and the full form
            // otherwise.
            if (flag)
            {
                ft.unit = AppUtils.getCachedString(R.string.unitMinPerKmShort);
            }
            else
            {
                ft.unit = AppUtils.getCachedString(R.string.unitMinPerKm);
            }
        }
        else
        {
            if (flag)
            {
                ft.unit = AppUtils.getCachedString(R.string.unitMinPerMileShort);
            }
            else
            {
                ft.unit = AppUtils.getCachedString(R.string.unitMinPerMile);
            }
        }

        // Pace is computed before the validity check because the check also needs it: it must stay
        // below Constants.timeoutSeconds, so very slow paces show the placeholder instead of a
        // huge time.
        final double pace = UnitPace.paceSeconds(v, kmUnit);

        // The input speed v is checked with SensorHub.isValidHeartRateValue, and the derived pace
        // must be under Constants.timeoutSeconds. Both must hold.
        if ((SensorHub.isValidHeartRateValue(v)) && (pace < Constants.timeoutSeconds))
        {
            if (flag2)
            {
                // flag2 gives a fixed mm:ss form. Example: pace 330 s gives mm = 5 and sec2 = 30,
                // joined as "05" and "30". The minutes are taken modulo 60, so 3725 s would give
                // mm = 2, dropping the hour.
                long mm = (long) (pace / 60.0 % 60.0);
                long sec2 = (long) (pace % 60.0);

                ft.text = MyUtils.joinTime(MyUtils.zeroPad(mm, 2), MyUtils.zeroPad(sec2, 2));
            }
            else
            {
                // Default form: MyUtils.formatTimeSpan decides the layout for the full pace in
                // seconds.
                ft.text = MyUtils.formatTimeSpan(pace);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * Returns the placeholder used by the instance helpers. The static methods use
     * TrackingManager.getPlaceholderText instead.
     */
    private String getPlaceholder ()
    {
        //  Cache the placeholder
        if (null == placeholder)
        {
            // Looked up only while the cache is empty. If the lookup returns null, the field stays
            // null and the next call tries again.
            placeholder = AppUtils.getCachedString (R.string.value_placeholder);
        }

        // Never returns null, so the slots in ComplicationSnapshot always receive a string, even
        // before the resource resolves.
        return (null != placeholder) ? placeholder : "";
    }

    public static ActivitySummary.FormattedText formatBalance (Context c, double v)
    {
        // Balance text has no spanned variant, so this overload ignores nothing and simply
        // forwards false.
        return formatBalance(c, v, false);
    }

    public static ActivitySummary.FormattedText formatBalance (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPercent);

        // SensorHub.isValidGrade decides validity. The unit is percent whether or not the value
        // passes.
        if (SensorHub.isValidGrade (v))
        {
            // Shows both sides of the split as "left/right" with one digit each. Example: v = 48.5
            // gives "48.5/51.5".
            ft.text = MyUtils.formatCompact(v, 1) + "/"
                    + MyUtils.formatCompact(100.0 - v, 1);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatPower (Context c, double v, UnitConverter.Snapshot windowSetup, int n, boolean flag)
    {
        // flag2, which picks the Spanned text, defaults to false.
        return formatPower(c, v, windowSetup, n, flag, false);
    }

    /** A track's energy model in the form formatPower reads: its powerMode is the relative mode, its weights the masses. */
    public static ActivitySummary.FormattedText formatPower (Context c, double v, UnitConverter.EnergyParams params, int n, boolean flag)
    {
        // Only relativeMode and the three masses are copied. massSelection, powerFactor and
        // powerOffset are not set here, so the main overload sees whatever a new Snapshot holds
        // for them.
        UnitConverter.Snapshot setup = new UnitConverter.Snapshot();
        setup.relativeMode = params.powerMode;
        setup.totalMass = params.totalWeight;
        setup.riderMass = params.driverWeight;
        setup.bikeMass = params.vehicleWeight;
        return formatPower(c, v, setup, n, flag);
    }

    public static ActivitySummary.FormattedText formatPower (Context c, double v, UnitConverter.Snapshot windowSetup, int n, boolean flag, boolean flag2)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Total mass is kept apart from the selected mass d2. It feeds the conversion factor and,
        // in the absolute branch, scales v when flag is set.
        double d = windowSetup.totalMass;
        double d2;
        // massSelection picks the divisor for per-weight power: 1 the rider, 2 the bike, 3 rider
        // plus bike, and any other value the total mass. Example: selection 3, rider 70, bike 10
        // gives d2 = 80.
        switch (windowSetup.massSelection)
        {
            case 1:
                d2 = windowSetup.riderMass;
                break;
            case 2:
                d2 = windowSetup.bikeMass;
                break;
            case 3:
                d2 = windowSetup.riderMass + windowSetup.bikeMass;
                break;
            default:
                d2 = windowSetup.totalMass;
        }

        // The factor depends on unit type n and total mass d. Its result also picks the unit label
        // in the absolute branch.
        double conversionFactor = Prefs.getConversionFactor(n, d);

        // Decides between per-weight and absolute power. When relativeMode is 2, per-weight is
        // used if flag is set or the selected mass is positive. In any other mode it is used only
        // when flag is set and the selected mass is zero or less.
        if (((windowSetup.relativeMode == 2) ?
            (flag || (d2 > 0.0)) :
            (flag && (d2 <= 0.0))))
        {
            // Divide by the selected mass only when flag is off and d2 is positive. Otherwise v is
            // taken as already per weight. Example: v = 240 W with d2 = 80 gives d4 = 3.
            double d4 = (flag != true && d2 > 0.0) ? v / d2 : v;
            // The metric weight setting picks W/kg or W/lb, and with it whether d4 passes through
            // UnitConverter.poundsToKilograms before formatting.
            if (TrackingManager.appSettings.stats.metricWeight)
            {
                ft.unit = AppUtils.getCachedString(R.string.unitWKg);

                // Finiteness is tested on the raw v, not on d4, so the check does not depend on
                // the division.
                if (SensorHub.isFiniteValue(v))
                {
                    if (flag2)
                    {
                        // Per-weight power is shown with two significant digits; flag2 picks the
                        // Spanned variant.
                        ft.text = MyUtils.formatSignificantSpanned(d4, 2);
                    }
                    else
                    {
                        ft.text = MyUtils.formatSignificant(d4, 2);
                    }
                }
                else
                {
                    ft.text = TrackingManager.getPlaceholderText();
                    ft.markFormatted();
                }
            }
            else
            {
                ft.unit = AppUtils.getCachedString(R.string.unitWLb);

                if (SensorHub.isFiniteValue(v))
                {
                    if (flag2)
                    {
                        ft.text = MyUtils.formatSignificantSpanned(UnitConverter.poundsToKilograms(d4), 2);
                    }
                    else
                    {
                        ft.text = MyUtils.formatSignificant(UnitConverter.poundsToKilograms(d4), 2);
                    }
                }
                else
                {
                    ft.text = TrackingManager.getPlaceholderText();
                    ft.markFormatted();
                }
            }
        }
        else
        {
            // Absolute power: the unit label depends on both the unit type and the conversion
            // factor computed above.
            ft.unit = Prefs.getPowerUnit(n, conversionFactor);

            if (SensorHub.isFiniteValue(v))
            {
                double d3 = v;
                // With flag set, v is multiplied back up by the total mass when that mass is
                // positive, which turns a per-weight value into an absolute one.
                if (flag && (d > 0.0))
                {
                    d3 *= d;
                }

                // Without flag, UnitPace.adjustByMode also receives powerOffset. With flag,
                // adjustByModeBase receives only powerFactor. In both cases the conversion factor
                // multiplies the result.
                if (flag != true)
                {
                    if (flag2)
                    {
                        ft.text = MyUtils.formatSignificantSpanned(conversionFactor * UnitPace.adjustByMode (n, d3, windowSetup.powerFactor, windowSetup.powerOffset), 2);
                    }
                    else
                    {
                        ft.text = MyUtils.formatSignificant(conversionFactor * UnitPace.adjustByMode (n, d3, windowSetup.powerFactor, windowSetup.powerOffset), 2);
                    }
                }
                else
                {
                    if (flag2)
                    {
                        ft.text = MyUtils.formatSignificantSpanned(conversionFactor * UnitPace.adjustByModeBase (n, d3, windowSetup.powerFactor), 2);
                    }
                    else
                    {
                        ft.text = MyUtils.formatSignificant(conversionFactor * UnitPace.adjustByModeBase (n, d3, windowSetup.powerFactor), 2);
                    }
                }
            }
            else
            {
                ft.text = TrackingManager.getPlaceholderText();
                ft.markFormatted();
            }
        }

        return ft;
    }

    public static ActivitySummary.FormattedText formatPressure (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatPressure(c, v, false);
    }

    public static ActivitySummary.FormattedText formatPressure (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Pressure has a single hPa unit and no unit setting.
        ft.unit = AppUtils.getCachedString(R.string.unitHPa);

        if (v != -8.900295434028806e-308)
        {
            if (flag)
            {
                // One fixed decimal in both the spanned and the plain forms.
                ft.text = MyUtils.formatFixedSpanned(v, 1);
            }
            else
            {
                ft.text = MyUtils.formatFixed(v, 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * Takes no Context and has no spanned variant.
     */
    public static ActivitySummary.FormattedText formatSmallRatio (double v)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPercent);

        // Accepts only fractions from 0 to 0.1 by isInRange. Example: 0.05 is converted by
        // UnitConverter.toPercent and shown with two significant digits, while 0.2 shows the
        // placeholder.
        if ((-8.900295434028806e-308 != v) && (MyUtils.isInRange(v, 0.0, 0.1)))
        {
            ft.text = MyUtils.formatSignificant(UnitConverter.toPercent (v), 2);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatSlope (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatSlope(c, v, false);
    }

    public static ActivitySummary.FormattedText formatSlope (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // The slope unit setting chooses both the label from AppPrefs.getUnitLabel and the
        // conversion in UnitConverter.adjustAngle, so the two always agree.
        final int n = TrackingManager.appSettings.stats.slopeUnit;

        ft.unit = AppPrefs.getUnitLabel(n);

        // The raw slope must not be the sentinel and must lie within -100 to 100 by
        // MyUtils.isWithin before it is converted.
        if ((-8.900295434028806e-308 != v) && (MyUtils.isWithin(v, -100.0, 100.0)))
        {
            if (flag)
            {
                ft.text = MyUtils.formatSignificantSpanned(UnitConverter.adjustAngle (v, n), 3);
            }
            else
            {
                ft.text = MyUtils.formatSignificant(UnitConverter.adjustAngle (v, n), 3);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatSpeed (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatSpeed(c, v, false);
    }

    public static ActivitySummary.FormattedText formatSpeed (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Read once into a local so that the label choice and both conversion calls see the same
        // settings object.
        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.metricSpeed)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitKmh);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMph);
        }

        // SensorHub.isValidHeartRateValue gates the speed. A rejected value gets the placeholder
        // but keeps the km/h or mph unit.
        if (SensorHub.isValidHeartRateValue(v))
        {
            if (flag)
            {
                // The metric flag that picked the label also picks km/h or mph in the conversion.
                // The result is shown with one fixed decimal.
                ft.text = MyUtils.formatFixedSpanned(UnitConverter.mpsToKmhOrMph (v, appSettings.stats.metricSpeed), 1);
            }
            else
            {
                ft.text = MyUtils.formatFixed(UnitConverter.mpsToKmhOrMph (v, appSettings.stats.metricSpeed), 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatTemperature (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatTemperature(c, v, false);
    }

    public static ActivitySummary.FormattedText formatTemperature (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.celsius)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitDegC);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitDegF);
        }

        // Temperatures arrive in Celsius. They are converted only when the Celsius setting is off,
        // so 20.0 is shown as "20.0" under the Celsius setting and as its Fahrenheit value
        // otherwise.
        if (v != -8.900295434028806e-308)
        {
            double d = v;
            if (!appSettings.stats.celsius)
            {
                d = UnitConverter.celsiusToFahrenheit(v);
            }
            if (flag)
            {
                ft.text = MyUtils.formatFixedSpanned(d, 1);
            }
            else
            {
                ft.text = MyUtils.formatFixed(d, 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    // Return a value followed by its unit
    private static CharSequence withUnit (CharSequence value, CharSequence unit, boolean addUnitSpaces)
    {
        // addInitialSpace defaults to true, so the unit is joined to the value by a space that
        // MyUtils.nonBreaking converts.
        return withUnit (value, unit, addUnitSpaces, true);
    }

    /**
     * Builds the value followed by its unit in a SpannableStringBuilder. A null value contributes
     * nothing, and a null unit adds no unit text.
     */
    private static CharSequence withUnit (CharSequence value, CharSequence unit, boolean addUnitSpaces, boolean addInitialSpace)
    {
        // Stays null unless the small-text path produces a result. It is appended only when
        // non-null.
        Spanned finalUnitWithSpaces = null;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // A null value is skipped instead of appended, so the result may hold just the unit.
        if (null != value)
        {
            ssb.append (value);
        }

        if (null != unit)
        {
            // The leading space is added before the non-breaking conversion, so that space is
            // converted along with the rest of the unit.
            if (addInitialSpace)
            {
                unit = " " + unit;
            }
        }
        else
        {
            // Makes explicit that a null unit stays null for the later steps.
            unit = null;
        }

        if (addInitialSpace)
        {
            // Done only when a leading space was requested. Time units passed with addInitialSpace
            // false, such as the prime marks, are appended as given.
            unit = MyUtils.nonBreaking (unit);
        }

        if (addUnitSpaces)
        {
            // addUnitSpaces, which callers pass as their small-units flag, sends the unit through
            // MyUtils.toSmallText. A null result appends nothing.
            finalUnitWithSpaces = MyUtils.toSmallText (unit);

            if (null != finalUnitWithSpaces)
            {
                ssb.append (finalUnitWithSpaces);
            }
        }
        else
        {
            if (null != unit)
            {
                ssb.append (unit);
            }
        }

        // The builder is returned as a CharSequence so that spans from toSmallText survive when
        // formatTime appends it.
        return ssb;
    }

    public static ActivitySummary.FormattedText formatVerticalSpeed (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatVerticalSpeed(c, v, false);
    }

    public static ActivitySummary.FormattedText formatAcceleration (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatAcceleration(c, v, false);
    }

    public static ActivitySummary.FormattedText formatVerticalSpeed (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        // The altitude unit setting picks metres or feet per minute. The same flag drives
        // toFeetOrMetersPerMinute below.
        if (appSettings.stats.metricAltitude)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMeterPerMin);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitFeetPerMin);
        }

        // SensorHub.isValidSignedValue gates this value, so negative rates of descent can pass and
        // are shown with one decimal.
        if (SensorHub.isValidSignedValue(v))
        {
            if (flag)
            {
                ft.text = MyUtils.formatFixedSpanned(UnitConverter.toFeetOrMetersPerMinute(v, appSettings.stats.metricAltitude), 1);
            }
            else
            {
                ft.text = MyUtils.formatFixed(UnitConverter.toFeetOrMetersPerMinute(v, appSettings.stats.metricAltitude), 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatAcceleration (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // The speed unit setting picks km/h or mph per second, and the same flag goes to
        // mpsToKmhOrMph. Reusing the speed conversion gives acceleration in speed units per
        // second.
        final boolean kmUnit = TrackingManager.appSettings.stats.metricSpeed;

        if (kmUnit)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitKmhPerSec);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMphPerSec);
        }

        // Validity comes from SensorHub.isValidAltitude. Valid values get two fixed decimals, one
        // more than speed.
        if (SensorHub.isValidAltitude(v))
        {
            double convertedVal = UnitConverter.mpsToKmhOrMph(v, kmUnit);

            if (flag)
            {
                ft.text = MyUtils.formatFixedSpanned(convertedVal, 2);
            }
            else
            {
                ft.text = MyUtils.formatFixed(convertedVal, 2);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatWeight (Context c, double v)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Read once so that the label and the pounds conversion use the same metric weight
        // setting.
        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.metricWeight)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitKg);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitLb);
        }

        // Only values that pass SensorHub.isPositive are shown. Weights arrive in kilograms and
        // are converted to pounds when the metric setting is off.
        if (SensorHub.isPositive(v))
        {
            double d = v;
            if (!appSettings.stats.metricWeight)
            {
                d = UnitConverter.kilogramsToPounds(d);
            }
            // Three significant digits and no spanned variant.
            ft.text = MyUtils.formatSignificant(d, 3);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatAltitude (Context c, double v)
    {
        // Non-precise, non-spanned altitude.
        return formatAltitude(c, v, false);
    }

    public static ActivitySummary.FormattedText formatWriggle (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatWriggle(c, v, false);
    }

    private static ActivitySummary.FormattedText formatAltitude (Context c, double v, boolean flag)
    {
        // The caller's flag becomes the spanned selector flag2, while the precision flag is forced
        // to false.
        return formatAltitude(c, v, false, flag);
    }

    public static ActivitySummary.FormattedText formatWriggle (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPercent);

        // The sentinel and any value below 1.0 both lead to the placeholder.
        if (v != -8.900295434028806e-308)
        {
            if (v >= 1.0)
            {
                if (flag)
                {
                    // Values of 1.0 and above are shown as the excess over 1 in percent. Example:
                    // v = 1.25 gives 25 with three significant digits.
                    ft.text = MyUtils.formatSignificantSpanned((v - 1.0) * 100.0, 3);
                }
                else
                {
                    ft.text = MyUtils.formatSignificant((v - 1.0) * 100.0, 3);
                }
            }
            else
            {
                ft.text = TrackingManager.getPlaceholderText();
                ft.markFormatted();
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * flag chooses three significant digits over one fixed decimal. flag2 chooses the Spanned
     * output.
     */
    private static ActivitySummary.FormattedText formatAltitude (Context c, double v, boolean flag, boolean flag2)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.metricAltitude)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitM);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitFt);
        }

        if (v != -8.900295434028806e-308)
        {
            // Converted with the current altitude setting. The converted value is used only by the
            // non-spanned branches.
            double d = UnitConverter.toFeetOrMeters(v, appSettings.stats.metricAltitude);
            // In the non-spanned path, precise altitude from formatAltitudePrecise uses three
            // significant digits and plain altitude uses one fixed decimal.
            if (!flag2)
            {
                if (flag)
                {
                    ft.text = MyUtils.formatSignificant(d, 3);
                }
                else
                {
                    ft.text = MyUtils.formatFixed(d, 1);
                }
            }
            else
            {
                // The spanned branch formats v as passed in, with one fixed decimal, and does not
                // use d.
                ft.text = MyUtils.formatFixedSpanned(v, 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * Maps a meter mode number to the RideTracker check that decides whether that meter can show
     * data. Any mode number not listed returns false, including modes that build can render.
     */
    public static boolean isMeterAvailable (int n)
    {
        boolean res;

        // Several modes share one check: 1, 7, 8 and 23 follow isRunningTracked, and 13, 14, 19
        // and 22 follow hasHeartrate.
        switch (n)
        {
            case 1:
            case 7:
            case 8:
            case 23:
                res = RideTracker.isRunningTracked();
                break;

            case 4:
                res = RideTracker.isHeartrateActive();
                break;

            case 5:
                res = RideTracker.isSpeedValid();
                break;

            case 13:
            case 14:
            case 19:
            case 22:
                res = RideTracker.hasHeartrate();
                break;

            case 18:
                res = RideTracker.hasSensorData();
                break;

            case 20:
                res = RideTracker.isHeartrateEnabled();
                break;

            case 21:
                res = RideTracker.isWithinWindow();
                break;

            case 24:
                res = RideTracker.isDeviceConnected();
                break;

            case 103:
            case 104:
                res = RideTracker.isPowerEnabled();
                break;

            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * Precise form: three significant digits of the converted altitude, not spanned.
     */
    public static ActivitySummary.FormattedText formatAltitudePrecise (Context c, double v)
    {
        return formatAltitude(c, v, true, false);
    }

    /**
     * Always true, so the colon blink in build depends only on the seconds setting and the parity
     * of the half-second count.
     */
    private boolean isColonBlinking ()
    {
        return true;
    }

    public static ActivitySummary.FormattedText formatCaloriesPerHour (Context c, double v)
    {
        // Converts with UnitConverter.hoursToKilocalories and shows three significant digits. Only
        // the sentinel leads to the placeholder.
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitKcalH);

        if ((v != -8.900295434028806e-308))
        {
            double converted = UnitConverter.hoursToKilocalories(v);

            ft.text = MyUtils.formatSignificant(converted, 3);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * The context argument is not used. The result only wraps the drawable resource id in a Slot.
     */
    public static ComplicationSnapshot.Slot createIcon (Context context, int drawableResId)
    {
        return new ComplicationSnapshot.Slot(drawableResId);
    }

    public static ActivitySummary.FormattedText formatDecimal (Context c, double v)
    {
        // Plain-text form with the spanned flag off.
        return formatDecimal(c, v, false);
    }

    /**
     * Short form used by most numeric modes: side values use fixed decimals and stay visible in
     * the summary.
     */
    private void setValues (ComplicationSnapshot confData, double ds1, double ds2, double ds3, int floatDigitsMax)
    {
        setValues (confData, ds1, ds2, ds3, floatDigitsMax, false, false);
    }

    /**
     * One fixed decimal and no unit is set. Smoothing.isValid decides whether the placeholder is
     * used instead.
     */
    public static ActivitySummary.FormattedText formatDecimal (Context c, double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        if (Smoothing.isValid(v))
        {
            if (flag)
            {
                ft.text = MyUtils.formatFixedSpanned(v, 1);
            }
            else
            {
                ft.text = MyUtils.formatFixed(v, 1);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    private void setValues (ComplicationSnapshot confData,
                            double ds1, double ds2, double ds3, int floatDigitsMax,
                            boolean significant, boolean hideInSummary)
    {
        // Fills the main slot first, then the second and third slots. The calls are independent,
        // so each slot falls back to the placeholder on its own.
        setMainValue (confData, ds1, floatDigitsMax);
        setSideValues (confData, ds2, ds3, floatDigitsMax, significant, hideInSummary);
    }

    public static ActivitySummary.FormattedText formatCountPerMinute (Context c, double v)
    {
        // Same output as formatPerMinute, but the gate is Smoothing.isValid instead of the
        // sentinel test.
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPerMinute);

        if (Smoothing.isValid(v))
        {
            ft.text = MyUtils.formatFixed(v, 0);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * Default form: fixed decimals, shown in every context.
     */
    private void setSideValues (ComplicationSnapshot confData, double ds1, double ds2, int floatDigitsMax)
    {
        setSideValues (confData, ds1, ds2, floatDigitsMax, false, false);
    }

    /**
     * Builds the wall-clock time as text, with the AM/PM marker in the unit field when the 12-hour
     * form is used.
     */
    public static ActivitySummary.FormattedText formatClock (Context c, long timeMs, boolean use24Hour)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // In offline mode the real time is ignored and a fixed "12:00" with "PM" is returned.
        if (!Constants.isOfflineMode())
        {
            // The epoch milliseconds are converted in the device's default zone before formatting.
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneId.systemDefault());

            // The 24-hour form needs both the caller's request and the system 24-hour setting. If
            // either is off, the 12-hour formatter is used.
            if (use24Hour && DateFormat.is24HourFormat(c))
            {
                ft.unit = "";
                ft.text = FormatCache.getTime24Formatter().format(time);
            }
            else
            {
                // In the 12-hour form the AM/PM text goes into the unit and the hour and minutes
                // into the text.
                ft.unit = FormatCache.getAmPmFormatter().format(time);
                ft.text = FormatCache.getTime12Formatter().format(time);
            }
        }
        else
        {
            ft.unit = "PM";
            ft.text = "12:00";
        }
        return ft;
    }

    /**
     * Fills the second and third slots of a ComplicationSnapshot from two raw numbers that are
     * already converted.
     */
    private void setSideValues (ComplicationSnapshot confData,
                                double ds1, double ds2, int floatDigitsMax,
                                boolean significant, boolean hideInSummary)
    {
        // Hiding applies only when requested and the formatter was built with an ActivitySummary
        // context. Both slots become empty strings, not placeholders, and the method returns
        // before any formatting.
        if (hideInSummary && (context instanceof ActivitySummary))
        {
            confData.secondValue = "";
            confData.thirdValue = "";

            return;
        }

        if (Smoothing.isValid (ds1))
        {
            // significant chooses three significant digits. Otherwise floatDigitsMax sets the
            // fixed decimal count. Example: 12.345 with two digits becomes "12.35"-style fixed
            // text, and with significant set it becomes a three-digit text.
            confData.secondValue = significant ? MyUtils.formatSignificant(ds1, 3) : MyUtils.formatFixed(ds1, floatDigitsMax);
        }
        else
        {
            // Invalid side values show the instance's cached placeholder, not the static
            // placeholder text.
            confData.secondValue = getPlaceholder ();
        }

        if (Smoothing.isValid(ds2))
        {
            confData.thirdValue = significant ? MyUtils.formatSignificant(ds2, 3) : MyUtils.formatFixed(ds2, floatDigitsMax);
        }
        else
        {
            confData.thirdValue = getPlaceholder ();
        }
    }

    /**
     * Returns bare text with no unit and no FormattedText wrapper, so no markFormatted is
     * involved.
     */
    public static CharSequence formatCount (Context c, double v)
    {
        // Valid counts are shown with zero decimals. Invalid ones return the placeholder text as
        // it is.
        if (Smoothing.isValid (v))
        {
            return MyUtils.formatFixed(v, 0);
        }
        else
        {
            CharSequence cs = TrackingManager.getPlaceholderText();

            return cs;
        }
    }

    /**
     * Fills value and fraction of the main slot. The integer part goes to value and the
     * zero-padded fractional digits to fraction, so the view can draw them at different sizes.
     */
    private void setMainValue (ComplicationSnapshot confData,
                               double ds, int floatDigitsMax)
    {
        if (Smoothing.isValid (ds))
        {
            // The value is rounded once to floatDigitsMax digits, and both parts are read from the
            // same RoundedValue so they stay consistent.
            MyUtils.RoundedValue roundedValue = new MyUtils.RoundedValue(ds, floatDigitsMax);

            confData.value = formatWithAbs(roundedValue);

            // With zero digits the fraction is not touched. Whatever the slot already held for
            // fraction is kept.
            if (floatDigitsMax > 0)
            {
                // Zero-padded to the digit count. Example: with two digits, a fraction part of 5
                // becomes "05".
                confData.fraction = MyUtils.zeroPad(roundedValue.fractionPart, floatDigitsMax);
            }
        }
        else
        {
            // The placeholder goes into value. fraction is cleared only when a fractional field is
            // in use.
            confData.value = getPlaceholder ();

            if (floatDigitsMax > 0)
            {
                confData.fraction = null;
            }
        }
    }

    /**
     * removeLeadingZero is off, so three decimals are used, and flag picks the Spanned output.
     */
    public static ActivitySummary.FormattedText formatDistance (Context c, double v, boolean flag)
    {
        return formatDistance(c, v, false, flag);
    }

    /**
     * Renders the integer part of a rounded value for the main slot.
     */
    private String formatWithAbs (MyUtils.RoundedValue roundedValue)
    {
        if (roundedValue != null)
        {
            // When the fraction part's magnitude is below 1, formatFixed is used with zero
            // decimals. Otherwise MyUtils.formatWhole formats the same integer part.
            if (Math.abs(roundedValue.fractionPart) < 1.0)
            {
                return MyUtils.formatFixed(roundedValue.integerPart, 0);
            }

            return MyUtils.formatWhole(roundedValue.integerPart, 0);
        }

        // A null RoundedValue yields an empty string, not the placeholder.
        return "";
    }

    /**
     * Short form: removeLeadingZero comes from flag, and the output is never spanned.
     */
    public static ActivitySummary.FormattedText formatDistanceShort (Context c, double v, boolean flag)
    {
        return formatDistance(c, v, flag, false);
    }

    public static ActivitySummary.FormattedText formatDistance (Context c, double distanceMeters, boolean removeLeadingZero, boolean spanned)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Read once so that the km or miles label and toKilometersOrMiles use the same setting.
        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.metricDistance)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitKm);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMiles);
        }

        // Only Smoothing.isValid decides validity, so zero metres is shown as a distance.
        if (Smoothing.isValid(distanceMeters))
        {
            if (spanned)
            {
                // removeLeadingZero drops the decimals from three to one. Example: 1234.5 m in
                // metric prints about 1.234 km with three decimals, or with one decimal in the
                // short form.
                ft.text = MyUtils.formatFixedSpanned(UnitConverter.toKilometersOrMiles(distanceMeters, appSettings.stats.metricDistance),
                        removeLeadingZero ? 1 : 3);
            }
            else
            {
                ft.text = MyUtils.formatFixed(UnitConverter.toKilometersOrMiles(distanceMeters, appSettings.stats.metricDistance),
                        removeLeadingZero ? 1 : 3);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatArea (Context c, double v)
    {
        // Area is shown in metres times metres or feet times feet, following the distance setting.
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        TrackingManager.SensorState appSettings = TrackingManager.appSettings;

        if (appSettings.stats.metricDistance)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitMxM);
        }
        else
        {
            ft.unit = AppUtils.getCachedString(R.string.unitFtxFt);
        }

        if (v != -8.900295434028806e-308)
        {
            boolean metric = appSettings.stats.metricDistance;
            // The linear conversion is applied twice because area has two length factors. With the
            // metric setting the value passes through the same conversion both times.
            double a22 = UnitConverter.toFeetOrMeters(UnitConverter.toFeetOrMeters(v, metric), metric);

            // Three significant digits. Only the sentinel leads to the placeholder.
            ft.text = MyUtils.formatSignificant(a22, 3);
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    public static ActivitySummary.FormattedText formatTime (Context c, double v)
    {
        // Defaults: seconds shown, prime and double-prime marks instead of word units, normal-size
        // units.
        return formatTime (c, v, false, false, false);
    }

    public static ActivitySummary.FormattedText formatTime (Context c, double totalSeconds, boolean hideSeconds, boolean showHoursUnitLabel)
    {
        // Normal-size units.
        return formatTime(c, totalSeconds, hideSeconds, showHoursUnitLabel, false);
    }

    /**
     * Splits a duration into hours, minutes and seconds and appends each with its unit. The result
     * never uses the placeholder, and unit stays null because the text carries the units.
     */
    public static ActivitySummary.FormattedText formatTime (Context c, double totalSeconds, boolean hideSeconds, boolean showHoursUnitLabel, boolean smallUnits)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // Units are embedded in the text, so the separate unit field is cleared.
        ft.unit = null;

        // Truncated parts. Example: 3725 s gives hrs = 1, mins = 62 % 60 = 2 and secs = 5.
        long hrs = (long) (totalSeconds / 3600.0);
        double mm = (totalSeconds / 60.0);
        long mins = (long) (mm % 60.0);
        long secs = (long) (totalSeconds % 60.0);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // showHoursUnitLabel chooses the hour, minute and second unit strings. Otherwise minutes
        // and seconds use the prime and double-prime marks with no leading space.
        if (showHoursUnitLabel)
        {
            // The largest non-zero part decides the layout. Hours show the minutes zero-padded, as
            // in "1 h 02 min 05 s", with seconds optional.
            if (hrs > 0)
            {
                ssb.append(withUnit(MyUtils.formatLong(hrs), AppUtils.getCachedString(R.string.unitTimeHour), smallUnits));
                ssb.append(" ");
                ssb.append(withUnit(MyUtils.zeroPad(mins, 2), AppUtils.getCachedString(R.string.unitTimeMinute), smallUnits));

                // hideSeconds is honoured only when hours are present. Shorter durations always
                // show seconds.
                if (! hideSeconds)
                {
                    ssb.append(" ");
                    ssb.append(withUnit(MyUtils.zeroPad(secs, 2), AppUtils.getCachedString(R.string.unitTimeSecond), smallUnits));
                }
            }
            else if (mins > 0)
            {
                // Under an hour the minutes are not padded, but the seconds are padded to two
                // digits.
                ssb.append(withUnit(MyUtils.formatLong(mins), AppUtils.getCachedString(R.string.unitTimeMinute), smallUnits));
                ssb.append(" ");
                ssb.append(withUnit(MyUtils.zeroPad(secs, 2), AppUtils.getCachedString(R.string.unitTimeSecond), smallUnits));
            }
            else
            {
                // Under a minute only the seconds are shown, with no padding.
                ssb.append(withUnit(MyUtils.formatLong(secs), AppUtils.getCachedString(R.string.unitTimeSecond), smallUnits));
            }
        }
        else
        {
            if (hrs > 0)
            {
                ssb.append(withUnit(MyUtils.formatLong(hrs), AppUtils.getCachedString(R.string.unitTimeHour), smallUnits));
                ssb.append(" ");

                // The prime mark follows the minutes directly because addInitialSpace is false.
                ssb.append(withUnit(MyUtils.zeroPad(mins, 2), "\u2032", smallUnits, false));
                ssb.append(" ");

                // When seconds are hidden, the space appended after the minutes is still present,
                // so the text ends with a space.
                if (! hideSeconds)
                {
                    ssb.append(withUnit(MyUtils.zeroPad(secs, 2), "\u2033", smallUnits, false));
                }
            }
            else if (mins > 0)
            {
                // Without word labels, minutes are zero-padded here as well, so 65 s reads as 01′
                // 05″.
                ssb.append(withUnit(MyUtils.zeroPad(mins, 2), "\u2032", smallUnits, false));
                ssb.append(" ");
                ssb.append(withUnit(MyUtils.zeroPad(secs, 2), "\u2033", smallUnits, false));
            }
            else
            {
                // Even a seconds-only value is padded, so 7 s becomes 07″.
                ssb.append(withUnit(MyUtils.zeroPad(secs, 2), "\u2033", smallUnits, false));
            }
        }

        ft.text = ssb;

        return ft;
    }

    /**
     * Same as the default formatTime but with smallUnits on, so word units are not used and the
     * time marks are passed through toSmallText.
     */
    public static ActivitySummary.FormattedText formatTimeSmall (Context context, double totalSeconds)
    {
        return formatTime(context, totalSeconds, false, false, true);
    }

    public static ActivitySummary.FormattedText formatRatio (double v)
    {
        // Plain-text form with the spanned flag off.
        return formatRatio(v, false);
    }

    public static ActivitySummary.FormattedText formatRatio (double v, boolean flag)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        ft.unit = AppUtils.getCachedString(R.string.unitPercent);

        // The ratio must lie within 0 to 1 by isWithin and is shown as a percentage. Example: 0.25
        // becomes 25 with three significant digits, and 1.2 shows the placeholder.
        if ((-8.900295434028806e-308 != v) && (MyUtils.isWithin(v, 0.0, 1.0)))
        {
            if (flag)
            {
                ft.text = MyUtils.formatSignificantSpanned(v * 100.0, 3);
            }
            else
            {
                ft.text = MyUtils.formatSignificant(v * 100.0, 3);
            }
        }
        else
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        return ft;
    }

    /**
     * Formats a duration without any validity check. largeTimeUnits chooses a combined
     * hours-and-minutes layout, and otherwise MyUtils.formatTimeSpan.
     */
    public static ActivitySummary.FormattedText formatDuration (Context context, double totalSeconds, boolean largeTimeUnits, boolean timeUnitsOnThirdLevel)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // The unit is set only when requested. Otherwise it keeps the value a new FormattedText
        // starts with.
        if (timeUnitsOnThirdLevel)
        {
            ft.unit = AppUtils.getCachedString(R.string.unitTimeHrMinSec);
        }

        if (largeTimeUnits)
        {
            String format = AppUtils.getCachedString (R.string.durationHrMin);
            long hrs = (long) (totalSeconds / 3600.0);
            double mm = (totalSeconds / 60.0);
            long mins = (long) (mm % 60.0);
            long secs = (long) (totalSeconds % 60.0);

            // The localized durationHrMin pattern receives the hours and minutes, and the
            // two-digit seconds are joined after it. Example: 3725 s gives hours 1, minutes 2 and
            // seconds "05".
            ft.text = MyUtils.joinTime(String.format(format, hrs, mins), MyUtils.zeroPad(secs, 2));
        }
        else
        {
            ft.text = MyUtils.formatTimeSpan(totalSeconds);
        }

        return ft;
    }

    /**
     * Energy per 100 km or per 100 mi from the ride's totals, with n as the energy unit type.
     */
    public static ActivitySummary.FormattedText formatEnergyPerDistance (Context c, RideTotals stats, int n)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        // The distance setting chooses the per-100 unit and is passed to the computation, so label
        // and number agree.
        boolean metric = TrackingManager.appSettings.stats.metricDistance;
        double distance = stats.getDistance();
        double energy = stats.getEnergy();

        ft.unit = AppUtils.getCachedString(metric ? R.string.unitPerHundredKm : R.string.unitPerHundredMi);

        // Zero or negative distance shows the placeholder, which keeps the division inside
        // computePercentByType from running on an empty ride.
        if (distance <= 0)
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        else
        {
            // The result is shown with three significant digits.
            double logValue = UnitConverter.computePercentByType(energy, distance, n, metric);

            ft.text = MyUtils.formatSignificant(logValue, 3);
        }

        return ft;
    }

    /**
     * Energy per hour from the ride's totals, in the unit type n.
     */
    public static ActivitySummary.FormattedText formatEnergyPerHour (Context c, RideTotals stats, int n)
    {
        ActivitySummary.FormattedText ft = new ActivitySummary.FormattedText();

        double dur = stats.getDuration();
        double energy = stats.getEnergy();

        ft.unit = AppUtils.getCachedString(R.string.unitPerHour);

        // A duration of zero or less shows the placeholder, so speedByType never sees a zero
        // duration.
        if (dur <= 0)
        {
            ft.text = TrackingManager.getPlaceholderText();
            ft.markFormatted();
        }
        else
        {
            double logValue = UnitConverter.speedByType(energy, dur, n);

            ft.text = MyUtils.formatSignificant(logValue, 3);
        }

        return ft;
    }

    /**
     * Fills a ComplicationSnapshot for meter mode n. Each mode sets a title, an icon and up to two
     * side icons, a unit, a main value split into value and fraction, and second and third values.
     * Unknown modes get an empty snapshot.
     */
    public ComplicationSnapshot build (int n, MeterView meterView)
    {
        // A new snapshot on every call, so fields a mode does not set keep their defaults instead
        // of values left from an earlier mode.
        ComplicationSnapshot confData = new ComplicationSnapshot();

        // Unit and mode choices come from the instance's SettingsSnapshot, under the local names
        // used by the cases below.
        boolean useKm = settings.meterEnabled;
        boolean imperial = settings.clickLockEnabled;
        boolean altUnits = settings.noneEnabled;
        boolean weightUnits = settings.distanceEnabled;
        boolean tempUnits = settings.durationEnabled;
        int powerUnits = settings.elapsedTimeSetting;
        int energyBase = settings.clockSetting;
        int slopeChoice = settings.batterySetting;
        int slopeOverride = settings.sessionValue;
        double currentWeight = settings.averageSpeed;
        // The power window setup is read from the global app settings, not from the snapshot.
        UnitConverter.Snapshot windowSetup = TrackingManager.appSettings.window;
        long nowEpochMs = settings.currentTime;
        double onlineBattery = settings.sensorValue;

        // Read once per call so that every slot of a mode uses the same totals.
        double duration = stats.getDuration();
        double elapsed = stats.getElapsedTime();
        double distance = stats.getDistance();
        double odometer = stats.getTotalDistance();
        double energy = stats.getEnergy();
        double altitude = stats.altitude;

        // Truncated clock parts for the duration and elapsed-time modes. Example: 3725 s gives 1
        // hour, 2 minutes and 5 seconds.
        long durationHours = (long) (duration / 3600.0);
        long durationMinutes = (long) (duration / 60.0 % 60.0);
        long durationSeconds = (long) (duration % 60.0);
        long elapsedHours = (long) (elapsed / 3600.0);
        long elapsedMinutes = (long) (elapsed / 60.0 % 60.0);
        long elapsedSeconds = (long) (elapsed % 60.0);

        // Used as the fraction in offline clock mode when seconds are off, which leaves fraction
        // null.
        String noSeconds = null;

        // Each case fills its own slots. Most cases fall back to getPlaceholder per slot, so one
        // missing reading does not blank the others.
        switch (n)
        {
            case 1:
            {
                double speed = stats.getSpeed();
                double averageSpeed = stats.getAverageSpeed();
                double maxSpeed = stats.speedMax;

                confData.titleRes = R.string.meterModeSpeedShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_speed);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                // The imperial flag picks the speed unit and is also passed to every mpsToKmhOrMph
                // call in this case, so label and numbers follow the same setting.
                confData.unit = AppUtils.getCachedString (imperial ? R.string.unitKmh : R.string.unitMph);

                if (!SensorHub.isValidHeartRateValue(speed))
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    // Current speed is rounded once to one digit. The integer part goes to value
                    // and the single fractional digit to fraction.
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.mpsToKmhOrMph(speed, imperial), 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }

                // The maximum is shown only when it is valid and not below the average. Example:
                // max 8.0 with average 9.0 leads to the placeholder.
                if (SensorHub.isValidHeartRateValue(maxSpeed) && !(maxSpeed < averageSpeed))
                {
                    confData.secondValue = MyUtils.formatFixed(UnitConverter.mpsToKmhOrMph(maxSpeed, imperial), 1);
                }
                else
                {
                    confData.secondValue = getPlaceholder ();
                }

                if (!SensorHub.isValidHeartRateValue(averageSpeed))
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    // Average speed is shown with one fixed decimal in the third slot.
                    confData.thirdValue = MyUtils.formatFixed(UnitConverter.mpsToKmhOrMph(averageSpeed, imperial), 1);
                }
            }
            break;

            case 2:
            {
                double speed = stats.getSpeed();
                double averageSpeed = stats.getAverageSpeed();
                double maxSpeed = stats.speedMax;

                // Same slots as mode 1, but the average becomes the main value and the current
                // speed moves to the third slot.
                confData.titleRes = R.string.meterModeSpeedAverageShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_speed_avg);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_speed);

                confData.unit = AppUtils.getCachedString (imperial ? R.string.unitKmh : R.string.unitMph);

                if (!SensorHub.isValidHeartRateValue(averageSpeed))
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.mpsToKmhOrMph(averageSpeed, imperial), 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }

                // The same rule as in mode 1: a maximum below the average is not shown.
                if (SensorHub.isValidHeartRateValue(maxSpeed) && !(maxSpeed < averageSpeed))
                {
                    confData.secondValue = MyUtils.formatFixed(UnitConverter.mpsToKmhOrMph(maxSpeed, imperial), 1);
                }
                else
                {
                    confData.secondValue = getPlaceholder ();
                }

                if (!SensorHub.isValidHeartRateValue(speed))
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    confData.thirdValue = MyUtils.formatFixed(UnitConverter.mpsToKmhOrMph(speed, imperial), 1);
                }
            }
            break;

            case 3:
            {
                confData.titleRes = R.string.meterModeElapsedTimeShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_elapsed_time);
                // In the summary screen this mode shows only its main value, so both side icons
                // are cleared.
                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_distance);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_energy);
                }

                confData.unit = AppUtils.getCachedString (R.string.unitTimeHrMinSec);
                // The hours and minutes go through the localized durationHrMin pattern, and the
                // seconds become the two-digit fraction. Example: elapsed 3725 s gives hours 1,
                // minutes 2 and fraction "05".
                confData.value = String.format (AppUtils.getCachedString (R.string.durationHrMin), Long.valueOf(elapsedHours), Long.valueOf(elapsedMinutes));
                confData.fraction = MyUtils.zeroPad(elapsedSeconds, 2);

                if (context instanceof ActivitySummary)
                {
                    confData.secondValue = "";
                    confData.thirdValue = "";
                }
                else
                {
                    // Distance with three decimals in km or miles by useKm. Energy with three
                    // significant digits in the power unit type.
                    confData.secondValue = MyUtils.formatFixed(useKm ? UnitConverter.metersToKilometers(distance) : UnitConverter.metersToMiles(distance), 3);
                    confData.thirdValue = MyUtils.formatSignificant(UnitConverter.convertByType (energy, powerUnits), 3);
                }
            }
            break;

            case 4:
            {
                confData.titleRes = R.string.meterModeDurationShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_duration);
                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_distance);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_energy);
                }

                confData.unit = AppUtils.getCachedString (R.string.unitTimeHrMinSec);
                // Same layout as elapsed time but built from the duration parts.
                confData.value = String.format (AppUtils.getCachedString (R.string.durationHrMin), Long.valueOf(durationHours), Long.valueOf(durationMinutes));
                confData.fraction = MyUtils.zeroPad(durationSeconds, 2);

                if (context instanceof ActivitySummary)
                {
                    confData.secondValue = "";
                    confData.thirdValue = "";
                }
                else
                {
                    confData.secondValue = MyUtils.formatFixed(useKm ? UnitConverter.metersToKilometers(distance) : UnitConverter.metersToMiles(distance), 3);
                    confData.thirdValue = MyUtils.formatSignificant(UnitConverter.convertByType (energy, powerUnits), 3);
                }
            }
            break;

            case 5:
            {
                confData.titleRes = R.string.meterModeDistanceShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_distance);
                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_duration);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_energy);
                }

                // useKm picks the label and which of the two rounded values below is shown.
                confData.unit = AppUtils.getCachedString (useKm ? R.string.unitKm : R.string.unitMiles);

                // Both kilometre and mile roundings are built, and the one useKm selects supplies
                // both value and fraction.
                MyUtils.RoundedValue rvKm = new MyUtils.RoundedValue(UnitConverter.metersToKilometers(distance), 3);
                MyUtils.RoundedValue rvMiles = new MyUtils.RoundedValue(UnitConverter.metersToMiles(distance), 3);

                confData.value = formatWithAbs (useKm ? rvKm : rvMiles);
                confData.fraction = MyUtils.zeroPad(useKm ? rvKm.fractionPart : rvMiles.fractionPart, 3);

                if (context instanceof ActivitySummary)
                {
                    confData.secondValue = "";
                    confData.thirdValue = "";
                }
                else
                {
                    // The side duration comes from formatTime and is flattened to plain text with
                    // ActivityTracks.getPlainText.
                    confData.secondValue = ActivityTracks.getPlainText(formatTime(context, duration));
                    confData.thirdValue = MyUtils.formatSignificant(UnitConverter.convertByType (energy, powerUnits), 3);
                }
            }
            break;

            case 6:
            {
                // The odometer uses the lifetime total distance, has no side slots, and shows one
                // decimal.
                confData.titleRes = R.string.meterModeOdoShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_distance_odo);
                confData.secondIcon = null;
                confData.thirdIcon = null;

                confData.unit = AppUtils.getCachedString (useKm ? R.string.unitKm : R.string.unitMiles);

                MyUtils.RoundedValue rvKm = new MyUtils.RoundedValue(UnitConverter.metersToKilometers(odometer), 1);
                MyUtils.RoundedValue rvMiles = new MyUtils.RoundedValue(UnitConverter.metersToMiles(odometer), 1);

                confData.value = formatWithAbs (useKm ? rvKm : rvMiles);
                confData.fraction = MyUtils.zeroPad(useKm ? rvKm.fractionPart : rvMiles.fractionPart, 1);

                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;

            case 7:
            {
                double speed = stats.getSpeed();
                double averageSpeed = stats.getAverageSpeed();
                double maxSpeed = stats.speedMax;

                confData.titleRes = R.string.meterModePaceShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_pace);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                // Pace unit per km or per mile follows useKm, which is also passed to paceSeconds.
                confData.unit = AppUtils.getCachedString (useKm ? R.string.unitMinPerKm : R.string.unitMinPerMile);

                // The current pace is shown only for a valid speed whose pace is under
                // Constants.timeoutSeconds. Both failures use the placeholder.
                if (SensorHub.isValidHeartRateValue(speed))
                {
                    double d = UnitPace.paceSeconds(speed, useKm);

                    if (d < Constants.timeoutSeconds)
                    {
                        confData.value = MyUtils.formatTimeSpan(d);
                    }
                    else
                    {
                        confData.value = getPlaceholder ();
                    }
                }
                else
                {
                    confData.value = getPlaceholder ();
                }

                // The best pace comes from the maximum speed. It is shown only when under the
                // timeout and when the maximum speed is not below the average.
                if (SensorHub.isValidHeartRateValue(maxSpeed))
                {
                    double d2 = UnitPace.paceSeconds(maxSpeed, useKm);

                    if ((d2 < Constants.timeoutSeconds) && (maxSpeed >= averageSpeed))
                    {
                        confData.secondValue = MyUtils.formatTimeSpan(d2);
                    }
                    else
                    {
                        confData.secondValue = getPlaceholder ();
                    }
                }
                else
                {
                    confData.secondValue = getPlaceholder ();
                }

                // The average pace follows the same timeout rule as the current pace.
                if (SensorHub.isValidHeartRateValue(averageSpeed))
                {
                    double d = UnitPace.paceSeconds(averageSpeed, useKm);

                    if (d < Constants.timeoutSeconds)
                    {
                        confData.thirdValue = MyUtils.formatTimeSpan(d);
                    }
                    else
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                }
                else
                {
                    confData.thirdValue = getPlaceholder ();
                }
            }
            break;

            case 8:
            {
                double acceleration = stats.getAcceleration();
                double minAccel = stats.accelerationMin;
                double maxAccel = stats.accelerationMax;

                confData.titleRes = R.string.meterModeAccelerationShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_acceleration);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                // The imperial flag picks the per-second speed unit and the conversion in this
                // case.
                confData.unit = AppUtils.getCachedString (imperial ? R.string.unitKmhPerSec : R.string.unitMphPerSec);

                // Acceleration values are validated with SensorHub.isValidAltitude, the same check
                // formatAcceleration uses.
                if (!SensorHub.isValidAltitude(acceleration))
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    // Two digits for the main acceleration value. The side slots use three
                    // significant digits.
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.mpsToKmhOrMph(acceleration, imperial), 2);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 2);
                }
                if (!SensorHub.isValidAltitude(maxAccel))
                {
                    confData.secondValue = getPlaceholder ();
                }
                else
                {
                    confData.secondValue = MyUtils.formatSignificant(UnitConverter.mpsToKmhOrMph(maxAccel, imperial), 3);
                }
                if (!SensorHub.isValidAltitude(minAccel))
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    confData.thirdValue = MyUtils.formatSignificant(UnitConverter.mpsToKmhOrMph(minAccel, imperial), 3);
                }
            }
            break;

            case 10:
            {
                double minAltitude = stats.altitudeMin;
                double maxAltitude = stats.altitudeMax;

                confData.titleRes = R.string.meterModeAltitudeShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_altitude);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);
                // altUnits picks metres or feet for the unit and for which rounded value is shown.
                confData.unit = AppUtils.getCachedString (altUnits ? R.string.unitM : R.string.unitFt);

                // Altitude and its extremes use the sentinel test alone, so zero and negative
                // altitudes are shown.
                if (altitude == -8.900295434028806e-308)
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    MyUtils.RoundedValue rvM = new MyUtils.RoundedValue(altitude, 1);
                    MyUtils.RoundedValue rvFt = new MyUtils.RoundedValue(UnitConverter.metersToFeet(altitude), 1);

                    confData.value = formatWithAbs (altUnits ? rvM : rvFt);
                    confData.fraction = MyUtils.zeroPad(altUnits ? rvM.fractionPart : rvFt.fractionPart, 1);
                }

                if (maxAltitude == -8.900295434028806e-308)
                {
                    confData.secondValue = getPlaceholder ();
                }
                else
                {
                    double d2 = UnitConverter.metersToFeet(maxAltitude);
                    // The extremes are shown as whole metres or feet.
                    confData.secondValue = MyUtils.formatFixed(altUnits ? maxAltitude : d2, 0);
                }

                if (minAltitude == -8.900295434028806e-308)
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    double d2 = UnitConverter.metersToFeet(minAltitude);
                    confData.thirdValue = MyUtils.formatFixed(altUnits ? minAltitude : d2, 0);
                }
            }
            break;

            case 11:
            {
                double totalAscent = stats.altitudeAscent;
                double totalDescent = stats.altitudeDescent;

                confData.titleRes = R.string.meterModeAltitudeAscentShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_altitude_ascent);

                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_altitude);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_altitude_descent);
                }

                // Metric and imperial branches differ only in the converter and the unit. In both,
                // the current altitude and total descent are shown as whole numbers in the side
                // slots.
                if (altUnits)
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(totalAscent, 1);

                    confData.unit = AppUtils.getCachedString (R.string.unitM);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);

                    if (context instanceof ActivitySummary)
                    {
                        confData.secondValue = "";
                        confData.thirdValue = "";
                    }
                    else
                    {
                        if (altitude == -8.900295434028806e-308)
                        {
                            confData.secondValue = getPlaceholder ();
                        }
                        else
                        {
                            confData.secondValue = MyUtils.formatFixed(altitude, 0);
                        }

                        // Total descent is formatted without a validity check.
                        confData.thirdValue = MyUtils.formatFixed(totalDescent, 0);
                    }
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.metersToFeet(totalAscent), 1);

                    confData.unit = AppUtils.getCachedString (R.string.unitFt);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);

                    if (context instanceof ActivitySummary)
                    {
                        confData.secondValue = "";
                        confData.thirdValue = "";
                    }
                    else
                    {
                        if (altitude == -8.900295434028806e-308)
                        {
                            confData.secondValue = getPlaceholder ();
                        }
                        else
                        {
                            confData.secondValue = MyUtils.formatFixed(UnitConverter.metersToFeet(altitude), 0);
                        }

                        confData.thirdValue = MyUtils.formatFixed(UnitConverter.metersToFeet(totalDescent), 0);
                    }
                }
            }
            break;

            case 12:
            {
                double totalAscent = stats.altitudeAscent;
                double totalDescent = stats.altitudeDescent;

                confData.titleRes = R.string.meterModeAltitudeDescentShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_altitude_descent);

                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_altitude);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_altitude_ascent);
                }

                // Mirror of mode 11: descent is the main value, and the side slots hold the
                // current altitude and total ascent.
                if (altUnits)
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(totalDescent, 1);

                    confData.unit = AppUtils.getCachedString (R.string.unitM);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);

                    if (context instanceof ActivitySummary)
                    {
                        confData.secondValue = "";
                        confData.thirdValue = "";
                    }
                    else
                    {
                        if (altitude == -8.900295434028806e-308)
                        {
                            confData.secondValue = getPlaceholder ();
                        }
                        else
                        {
                            confData.secondValue = MyUtils.formatFixed(altitude, 0);
                        }

                        confData.thirdValue = MyUtils.formatFixed(totalAscent, 0);
                    }
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.metersToFeet(totalDescent), 1);

                    confData.unit = AppUtils.getCachedString (R.string.unitFt);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);

                    if (context instanceof ActivitySummary)
                    {
                        confData.secondValue = "";
                        confData.thirdValue = "";
                    }
                    else
                    {
                        if (altitude == -8.900295434028806e-308)
                        {
                            confData.secondValue = getPlaceholder ();
                        }
                        else
                        {
                            confData.secondValue = MyUtils.formatFixed(UnitConverter.metersToFeet(altitude), 0);
                        }

                        confData.thirdValue = MyUtils.formatFixed(UnitConverter.metersToFeet(totalAscent), 0);
                    }
                }
            }
            break;

            case 13:
            {
                confData.titleRes = R.string.meterModeEnergyShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_energy);

                confData.secondIcon = createIcon(context, R.drawable.ic_meter_average);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                // The unit follows the power unit type. Types 3 and 4 get two digits below, and
                // every other type gets one.
                confData.unit = Prefs.getUnitLabel(powerUnits);

                // Gated on the snapshot value read into currentWeight, not on energy: zero or less
                // shows the placeholder main value.
                if (currentWeight <= 0.0)
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else if ((powerUnits != 3) && (powerUnits != 4))
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.convertByType(energy, powerUnits), 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.convertByType(energy, powerUnits), 2);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 2);
                }

                String unitPerDistance = AppUtils.getCachedString (useKm ? R.string.unitPerHundredKm : R.string.unitPerHundredMi);

                // The per-distance side value always carries its unit, even with the placeholder.
                // Distance of zero or less avoids dividing by zero.
                if (distance <= 0.0)
                {
                    confData.secondValue = MyUtils.joinWithUnit(getPlaceholder (), unitPerDistance);
                }
                else
                {
                    confData.secondValue = MyUtils.joinWithUnit(MyUtils.formatSignificant(UnitConverter.computePercentByType(energy, distance, powerUnits, useKm), 3), unitPerDistance);
                }

                String unitPerHour = AppUtils.getCachedString (R.string.unitPerHour);

                // The per-hour side value follows the same rule, using the ride duration.
                if (duration <= 0.0)
                {
                    confData.thirdValue = MyUtils.joinWithUnit(getPlaceholder (), unitPerHour);
                }
                else
                {
                    confData.thirdValue = MyUtils.joinWithUnit(MyUtils.formatSignificant(UnitConverter.speedByType(energy, duration, powerUnits), 3), unitPerHour);
                }
            }
            break;

            case 14:
            case 19:
            {
                double power = stats.getPowerCurrent();
                double minPower = stats.getPowerMin();
                double averagePower = stats.powerRealAvg;
                double maxPower = stats.getPowerMax();

                double coeffI = windowSetup.powerFactor;
                double coeffJ = windowSetup.powerOffset;
                double mainPower;

                // Mode 14 shows current power and mode 19 average power as the main value. The
                // rest of the case is shared.
                if (n == 14)
                {
                    confData.titleRes = R.string.meterModePowerShort;
                    confData.icon = createIcon(context, R.drawable.ic_meter_power);
                    mainPower = power;
                }
                else
                {
                    confData.titleRes = R.string.meterModePowerAverageShort;
                    confData.icon = createIcon(context, R.drawable.ic_meter_power_avg);
                    mainPower = averagePower;
                }
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);

                // Absolute power is used unless slopeOverride is 2 or currentWeight is zero or
                // less. Otherwise the per-weight branch further down is used.
                if ((slopeOverride != 2) && !(currentWeight <= 0.0))
                {
                    // The conversion factor and the unit label come from the energy base and
                    // currentWeight, and the factor is stored on the snapshot with the rest.
                    confData.factor = Prefs.getConversionFactor(energyBase, currentWeight);
                    confData.unit = Prefs.getPowerUnit(energyBase, confData.factor);

                    if (!SensorHub.isFiniteValue(mainPower))
                    {
                        confData.value = getPlaceholder ();

                        if ((confData.factor <= 0.001) || (energyBase == 2))
                        {
                            confData.fraction = null;
                        }
                    }
                    else
                    {
                        double scaled = confData.factor * UnitPace.adjustByMode(energyBase, mainPower, coeffI, coeffJ);

                        // A factor above 0.001 with energy base other than 2 gives a whole number
                        // and leaves fraction untouched. Otherwise the value is rounded to one
                        // digit and split into value and fraction.
                        if (!(confData.factor <= 0.001) && (energyBase != 2))
                        {
                            confData.value = MyUtils.formatFixed(scaled, 0);
                        }
                        else
                        {
                            MyUtils.RoundedValue rv = new MyUtils.RoundedValue(scaled, 1);

                            confData.value = formatWithAbs (rv);
                            confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                        }
                    }

                    // This comparison uses powerRealAvg. It must run before averagePower is
                    // reassigned below for the third slot.
                    if (SensorHub.isFiniteValue(maxPower) && !(maxPower < averagePower))
                    {
                        confData.secondValue = MyUtils.formatSignificant(confData.factor * UnitPace.adjustByMode(energyBase, maxPower, coeffI, coeffJ), 3);
                    }
                    else
                    {
                        confData.secondValue = getPlaceholder ();
                    }

                    // Mode 14 shows the minimum in the third slot when intervalSetting is 1, and
                    // the average otherwise. Mode 19 shows current power, since the average is
                    // already the main value.
                    if (n == 14)
                    {
                        if (settings.intervalSetting != 1)
                        {
                            confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);
                        }
                        else
                        {
                            confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);
                            averagePower = minPower;
                        }
                    }
                    else
                    {
                        confData.thirdIcon = createIcon(context, R.drawable.ic_meter_power);
                        averagePower = power;
                    }

                    if (!SensorHub.isFiniteValue(averagePower))
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                    else
                    {
                        confData.thirdValue = MyUtils.formatSignificant(confData.factor * UnitPace.adjustByMode(energyBase, averagePower, coeffI, coeffJ), 3);
                    }
                }
                else
                {
                    // Divides by currentWeight when positive and by 1.0 otherwise, so no division
                    // by zero happens in this branch.
                    double divFactor = (currentWeight > 0.0) ? currentWeight : 1.0;

                    confData.unit = AppUtils.getCachedString (weightUnits ? R.string.unitWKg : R.string.unitWLb);

                    if (!SensorHub.isFiniteValue(mainPower))
                    {
                        confData.value = getPlaceholder ();
                        confData.fraction = null;
                    }
                    else
                    {
                        double target = mainPower / divFactor;

                        MyUtils.RoundedValue rvKg = new MyUtils.RoundedValue(target, 1);
                        // Both forms come from the same per-weight number. weightUnits picks W/kg,
                        // or passes the value through UnitConverter.poundsToKilograms for W/lb.
                        MyUtils.RoundedValue rvLb = new MyUtils.RoundedValue(UnitConverter.poundsToKilograms(target), 1);

                        confData.value = formatWithAbs (weightUnits ? rvKg : rvLb);
                        confData.fraction = MyUtils.zeroPad(weightUnits ? rvKg.fractionPart : rvLb.fractionPart, 1);
                    }

                    if (SensorHub.isFiniteValue(maxPower) && !(maxPower < averagePower))
                    {
                        double target = maxPower / divFactor;
                        double target2 = UnitConverter.poundsToKilograms(target);

                        confData.secondValue = MyUtils.formatFixed(weightUnits ? target : target2, 1);
                    }
                    else
                    {
                        confData.secondValue = getPlaceholder ();
                    }

                    // Starts as the sentinel. The third slot keeps the placeholder unless one of
                    // the paths below finds a finite input.
                    double thirdPerWeight = -8.900295434028806e-308;

                    if (n == 14)
                    {
                        if (settings.intervalSetting != 1)
                        {
                            confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                            if ((currentWeight > 0.0) && SensorHub.isFiniteValue(averagePower))
                            {
                                thirdPerWeight = averagePower / currentWeight;
                            }
                        }
                        else
                        {
                            confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                            if ((divFactor > 0.0) && SensorHub.isFiniteValue(minPower))
                            {
                                thirdPerWeight = minPower / divFactor;
                            }
                        }
                    }
                    else
                    {
                        // For mode 19 the third slot is current power divided by currentWeight
                        // when positive, or by divFactor otherwise, which is 1.0 in that case.
                        if (SensorHub.isFiniteValue(power))
                        {
                            if (currentWeight > 0.0)
                            {
                                thirdPerWeight = power / currentWeight;
                            }
                            else if (divFactor > 0.0)
                            {
                                thirdPerWeight = power / divFactor;
                            }
                        }

                        confData.thirdIcon = createIcon(context, R.drawable.ic_meter_power);
                    }

                    // Finiteness of the computed ratio decides whether the third slot shows a
                    // number. The number uses one fixed decimal in the chosen weight unit.
                    if (!SensorHub.isFiniteValue(thirdPerWeight))
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                    else
                    {
                        double target2 = UnitConverter.poundsToKilograms(thirdPerWeight);

                        confData.thirdValue = MyUtils.formatFixed(weightUnits ? thirdPerWeight : target2, 1);
                    }
                }
            }
            break;

            case 15:
            {
                double verticalPower = stats.getClimbPowerToWeight();
                double maxVerticalPower = stats.climbPowerMax;
                double minVerticalPower = stats.climbPowerMin;

                confData.titleRes = R.string.meterModeVerticalPowerShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_power_climb);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                // Uses the same choice between absolute and per-weight power as modes 14 and 19.
                if ((slopeOverride != 2) && !(currentWeight <= 0.0))
                {
                    double coeffI = windowSetup.powerFactor;

                    confData.factor = Prefs.getConversionFactor(energyBase, currentWeight);
                    confData.unit = Prefs.getPowerUnit(energyBase, confData.factor);

                    if (!SensorHub.isFiniteValue(verticalPower))
                    {
                        confData.value = getPlaceholder ();

                        if ((confData.factor <= 0.001) || (energyBase == 2))
                        {
                            confData.fraction = null;
                        }
                    }
                    else
                    {
                        // The climb value is per weight, so after the mode adjustment it is
                        // multiplied by currentWeight and the conversion factor to give an
                        // absolute figure.
                        double scaled = confData.factor * UnitPace.adjustByModeBase(energyBase, verticalPower, coeffI) * currentWeight;

                        if (!(confData.factor <= 0.001) && (energyBase != 2))
                        {
                            confData.value = MyUtils.formatFixed(scaled, 0);
                        }
                        else
                        {
                            MyUtils.RoundedValue rv = new MyUtils.RoundedValue(scaled, 1);

                            confData.value = formatWithAbs (rv);
                            confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                        }
                    }

                    if (!SensorHub.isFiniteValue(maxVerticalPower))
                    {
                        confData.secondValue = getPlaceholder ();
                    }
                    else
                    {
                        confData.secondValue = MyUtils.formatSignificant(confData.factor * UnitPace.adjustByModeBase(energyBase, maxVerticalPower, coeffI) * currentWeight, 3);
                    }

                    if (!SensorHub.isFiniteValue(minVerticalPower))
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                    else
                    {
                        confData.thirdValue = MyUtils.formatSignificant(confData.factor * UnitPace.adjustByModeBase(energyBase, minVerticalPower, coeffI) * currentWeight, 3);
                    }
                }
                else
                {
                    // The per-weight branch shows the climb values as they are, or through
                    // poundsToKilograms, each with one digit.
                    confData.unit = AppUtils.getCachedString (weightUnits ? R.string.unitWKg : R.string.unitWLb);

                    if (!SensorHub.isFiniteValue(verticalPower))
                    {
                        confData.value = getPlaceholder ();
                        confData.fraction = null;
                    }
                    else
                    {
                        MyUtils.RoundedValue rvKg = new MyUtils.RoundedValue(verticalPower, 1);
                        MyUtils.RoundedValue rvLb = new MyUtils.RoundedValue(UnitConverter.poundsToKilograms(verticalPower), 1);

                        confData.value = formatWithAbs (weightUnits ? rvKg : rvLb);
                        confData.fraction = MyUtils.zeroPad(weightUnits ? rvKg.fractionPart : rvLb.fractionPart, 1);
                    }

                    if (!SensorHub.isFiniteValue(maxVerticalPower))
                    {
                        confData.secondValue = getPlaceholder ();
                    }
                    else
                    {
                        double target2 = UnitConverter.poundsToKilograms(maxVerticalPower);

                        confData.secondValue = MyUtils.formatFixed(weightUnits ? maxVerticalPower : target2, 1);
                    }

                    if (!SensorHub.isFiniteValue(minVerticalPower))
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                    else
                    {
                        double target2 = UnitConverter.poundsToKilograms(minVerticalPower);

                        confData.thirdValue = MyUtils.formatFixed(!weightUnits ? target2 : minVerticalPower, 1);
                    }
                }
            }
            break;

            case 16:
            {
                double verticalSpeed = stats.getVerticalSpeed();
                double minVerticalSpeed = stats.verticalSpeedMin;
                double maxVerticalSpeed = stats.verticalSpeedMax;

                confData.titleRes = R.string.meterModeSpeedVerticalShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_speed_vertical);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                // altUnits picks metres or feet per minute for the label and for every conversion
                // in this case.
                confData.unit = AppUtils.getCachedString (altUnits ? R.string.unitMeterPerMin : R.string.unitFeetPerMin);

                // Signed validity lets descending rates show. Side extremes use three significant
                // digits.
                if (!SensorHub.isValidSignedValue(verticalSpeed))
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitConverter.toFeetOrMetersPerMinute(verticalSpeed, altUnits), 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }

                if (!SensorHub.isValidSignedValue(maxVerticalSpeed))
                {
                    confData.secondValue = getPlaceholder ();
                }
                else
                {
                    confData.secondValue = MyUtils.formatSignificant(UnitConverter.toFeetOrMetersPerMinute(maxVerticalSpeed, altUnits), 3);
                }

                if (!SensorHub.isValidSignedValue(minVerticalSpeed))
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    confData.thirdValue = MyUtils.formatSignificant(UnitConverter.toFeetOrMetersPerMinute(minVerticalSpeed, altUnits), 3);
                }
            }
            break;

            case 17:
            {
                // The fraction comes from AppUtils.getRemainingFraction for the ride totals.
                double efficiencyRaw = AppUtils.getRemainingFraction(stats);

                confData.titleRes = R.string.meterModeEfficacyShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_efficacy);
                confData.secondIcon = null;
                confData.thirdIcon = null;
                confData.unit = AppUtils.getCachedString (R.string.unitPercent);

                // Fractions within 0 to 1 become a percentage with one digit. Example: 0.456 gives
                // value "45" and fraction "6".
                if (MyUtils.isWithin(efficiencyRaw, 0.0, 1.0))
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue (efficiencyRaw * 100.0, 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }
                else
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }

                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;

            case 18:
            {
                // All three slope values pass through adjustAngle with the slope setting before
                // formatting, so setValues receives display-ready numbers.
                double gradeNow = UnitConverter.adjustAngle(stats.getSlopeCurrent(), slopeChoice);
                double gradeMin = UnitConverter.adjustAngle(stats.getSlopeMin(), slopeChoice);
                double gradeMax = UnitConverter.adjustAngle(stats.getSlopeMax(), slopeChoice);

                confData.titleRes = R.string.meterModeAltitudeSlopeShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_slope);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                confData.unit = AppPrefs.getUnitLabel(slopeChoice);

                // Current slope is the main value, the maximum the second slot and the minimum the
                // third, each with one decimal.
                setValues (confData, gradeNow, gradeMax, gradeMin, 1);
            }
            break;

            case 20:
            {
                double temperature = stats.getTemperatureCurrent();
                double temperatureMin = stats.getTemperatureMin();
                double temperatureMax = stats.getTemperatureMax();

                confData.titleRes = R.string.meterModeTemperatureShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_temperature);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                // tempUnits picks Celsius or Fahrenheit. Readings arrive in Celsius and are
                // converted only for display.
                confData.unit = AppUtils.getCachedString (tempUnits ? R.string.unitDegC : R.string.unitDegF);

                if (temperature == -8.900295434028806e-308)
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    MyUtils.RoundedValue rvC = new MyUtils.RoundedValue(temperature, 1);
                    MyUtils.RoundedValue rvF = new MyUtils.RoundedValue(UnitConverter.celsiusToFahrenheit(temperature), 1);

                    confData.value = formatWithAbs (tempUnits ? rvC : rvF);
                    confData.fraction = MyUtils.zeroPad(tempUnits ? rvC.fractionPart : rvF.fractionPart, 1);
                }

                if (temperatureMax == -8.900295434028806e-308)
                {
                    confData.secondValue = getPlaceholder ();
                }
                else
                {
                    double d2 = UnitConverter.celsiusToFahrenheit(temperatureMax);
                    confData.secondValue = MyUtils.formatFixed(tempUnits ? temperatureMax : d2, 1);
                }

                if (temperatureMin == -8.900295434028806e-308)
                {
                    confData.thirdValue = getPlaceholder ();
                }
                else
                {
                    double d2 = UnitConverter.celsiusToFahrenheit(temperatureMin);
                    confData.thirdValue = MyUtils.formatFixed(tempUnits ? temperatureMin : d2, 1);
                }
            }
            break;

            case 21:
            {
                double pressure = stats.getPressureCurrent();
                double pressureMin = stats.getPressureMin();
                double pressureMax = stats.getPressureMax();

                confData.titleRes = R.string.meterModePressureShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_pressure);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                confData.unit = AppUtils.getCachedString (R.string.unitHPa);

                // Pressure needs no conversion. The main value, maximum and minimum go in with one
                // decimal.
                setValues (confData, pressure, pressureMax, pressureMin, 1);
            }
            break;

            case 22:
            {
                confData.titleRes = R.string.meterModeFTPower;
                confData.icon = createIcon(context, R.drawable.ic_meter_power_ft);

                // The factor is fixed at 1.0 here, so the unit label does not depend on weight.
                confData.factor = 1.0;

                confData.unit = Prefs.getPowerUnit(energyBase, 1.0);

                double ftPower = stats.getFtpRatio();

                // Only the sentinel leads to the placeholder. Otherwise the value goes through
                // UnitPace.adjustByModeSimple and is split into value and one fractional digit.
                if (ftPower == -8.900295434028806e-308)
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }
                else
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue(UnitPace.adjustByModeSimple(energyBase, ftPower), 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }

                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_power);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_power_avg);
                }

                // Outside the summary, current power is shown with zero decimals and average power
                // with three significant digits, both through the same simple adjustment.
                if (context instanceof ActivitySummary)
                {
                    confData.secondValue = "";
                    confData.thirdValue = "";
                }
                else
                {
                    double power = stats.getPowerCurrent();

                    if (SensorHub.isFiniteValue(power))
                    {
                        confData.secondValue = MyUtils.formatFixed(UnitPace.adjustByModeSimple(energyBase, power), 0);
                    }
                    else
                    {
                        confData.secondValue = getPlaceholder ();
                    }

                    double averagePower = stats.powerRealAvg;

                    if (SensorHub.isFiniteValue(averagePower))
                    {
                        confData.thirdValue = MyUtils.formatSignificant(UnitPace.adjustByModeSimple(energyBase, averagePower), 3);
                    }
                    else
                    {
                        confData.thirdValue = getPlaceholder ();
                    }
                }
            }
            break;

            case 23:
            {
                double kinetic = stats.getKineticCurrent();
                double averageKinetic = stats.getKineticAverage();
                double maxKinetic = stats.getKineticMax();

                // When Smoothing.greaterThan reports the maximum above the average, the maximum is
                // passed through nanToZero. Otherwise it is used as it is.
                if (Smoothing.greaterThan(maxKinetic, averageKinetic))
                {
                    maxKinetic = Smoothing.nanToZero(maxKinetic);
                }

                confData.titleRes = R.string.meterModeKineticEnergyShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_energy_kinetic);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                // Uses the above-ground-level unit strings, chosen by altUnits, which also drives
                // every toFeetOrMeters call in this case.
                confData.unit = AppUtils.getCachedString (altUnits ? R.string.unitMetersAboveGroundLevel : R.string.unitFeetsAboveGroundLevel);

                // Only valid values are converted. Invalid ones pass through unchanged so that
                // setValues still rejects them and shows placeholders.
                double kineticConverted = Smoothing.isValid(kinetic) ? UnitConverter.toFeetOrMeters(kinetic, altUnits) : kinetic;
                double averageConverted = Smoothing.isValid(averageKinetic) ? UnitConverter.toFeetOrMeters(averageKinetic, altUnits) : averageKinetic;

                // Two fraction digits for the main value and significant formatting for the side
                // slots. The maximum goes to the second slot and the average to the third.
                setValues (confData, kineticConverted, Smoothing.isValid(maxKinetic) ? UnitConverter.toFeetOrMeters(maxKinetic, altUnits) : maxKinetic, averageConverted, 2, true, false);
            }
            break;

            case 24:
            {
                double humidity = stats.getHumidityCurrent();
                double humidityMin = stats.getHumidityMin();
                double humidityMax = stats.getHumidityMax();

                confData.titleRes = R.string.meterModeHumidityShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_humidity);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_minimum);

                confData.unit = AppUtils.getCachedString (R.string.unitPercent);

                // Humidity goes in as it is, with one decimal for the main, maximum and minimum
                // values.
                setValues (confData, humidity, humidityMax, humidityMin, 1);
            }
            break;

            case 31:
            {
                confData.titleRes = R.string.meterModeClockShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_clock);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_distance);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_duration);

                // Counts whole half-seconds. Example: 1750 ms gives halfSeconds 3, and the
                // displayed time is built from 1500 ms.
                long halfSeconds = nowEpochMs / 500L;

                // The time is truncated to the half-second so that the blink parity and the shown
                // time come from the same instant.
                LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(500L * halfSeconds), ZoneId.systemDefault());

                // The view decides whether seconds appear in the fraction slot.
                boolean showSeconds = meterView.isClockSeconds();

                // The 24-hour form follows only the system setting here, and is skipped in offline
                // mode.
                if (DateFormat.is24HourFormat(context) && (! Constants.isOfflineMode()))
                {
                    confData.unit = "";

                    // Odd half-seconds show the time without the colon
                    if (isColonBlinking() && !showSeconds && (halfSeconds % 2L >= 1L))
                    {
                        // On odd half-seconds without seconds shown, the spaced formatter is used,
                        // so the colon seems to blink once per second.
                        confData.value = FormatCache.getTime24SpacedFormatter().format(now);
                    }
                    else
                    {
                        confData.value = FormatCache.getTime24Formatter().format(now);
                    }
                }
                else
                {
                    confData.unit = FormatCache.getAmPmFormatter().format(now);

                    if (isColonBlinking() && !showSeconds && (halfSeconds % 2L >= 1L))
                    {
                        confData.value = FormatCache.getTime12SpacedFormatter().format(now);
                    }
                    else
                    {
                        confData.value = FormatCache.getTime12Formatter().format(now);
                    }
                }

                // Seconds go to the fraction slot only when the view asks for them.
                if (showSeconds)
                {
                    confData.fraction = FormatCache.getSecondsFormatter().format(now);
                }
                else
                {
                    confData.fraction = null;
                }

                // Offline mode replaces what was computed above with a fixed "12:00" and "PM".
                if (Constants.isOfflineMode())
                {
                    confData.value = "12:00";
                    confData.fraction = showSeconds ? "00" : noSeconds;
                    confData.unit = "PM";
                }

                // Distance with three decimals and the duration as plain text from formatTime.
                confData.secondValue = MyUtils.formatFixed(useKm ? UnitConverter.metersToKilometers(distance) : UnitConverter.metersToMiles(distance), 3);
                confData.thirdValue = ActivityTracks.getPlainText(formatTime(context, duration));
            }
            break;

            case 32:
            {
                double balanceSplit = stats.getPowerBalanceCurrent();

                confData.titleRes = R.string.meterModeWriggleShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_power_balance);
                confData.secondIcon = null;
                confData.thirdIcon = null;

                confData.unit = AppUtils.getCachedString (R.string.unitPercent);

                // The balance split is validated as in formatBalance and has no fractional part.
                // Example: 48.5 gives "48.5/51.5".
                if (SensorHub.isValidGrade(balanceSplit))
                {
                    confData.value = MyUtils.formatCompact(balanceSplit, 1) + "/" + MyUtils.formatCompact(100.0 - balanceSplit, 1);
                    confData.fraction = null;
                }
                else
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }

                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;

            case 33:
            {
                confData.titleRes = R.string.meterModeBatteryShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_battery);
                confData.secondIcon = null;
                confData.thirdIcon = null;

                confData.unit = AppUtils.getCachedString (R.string.unitPercent);

                // A negative battery level shows the placeholder. Zero and above go through
                // setValues with one decimal part count of zero.
                if (onlineBattery >= 0.0)
                {
                    // Sentinel side values and hideInSummary true are passed, but both side slots
                    // are cleared right after, so they always end empty.
                    setValues (confData, onlineBattery, -8.900295434028806e-308, -8.900295434028806e-308, 0, false, true);
                }
                else
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }

                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;

            case 41:
            {
                double wriggle = stats.getFractalEstimate();

                confData.titleRes = R.string.meterModeWriggleShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_wriggle);
                confData.secondIcon = null;
                confData.thirdIcon = null;

                confData.unit = AppUtils.getCachedString (R.string.unitPercent);

                // Values of 1.0 and above become the excess in percent with one digit. Example:
                // 1.034 gives "3" and fraction "4".
                if (wriggle >= 1.0)
                {
                    MyUtils.RoundedValue rv = new MyUtils.RoundedValue ((wriggle - 1.0) * 100.0, 1);

                    confData.value = formatWithAbs (rv);
                    confData.fraction = MyUtils.zeroPad(rv.fractionPart, 1);
                }
                else
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }

                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;

            case 100:
            {
                double cadence = stats.getCadenceCurrent();
                double averageCadence = stats.getCadenceAverage();
                double maxCadence = stats.getCadenceMax();
                // When Smoothing.greaterThan reports the maximum above the average, the shown
                // maximum goes through nanToZero. Otherwise the raw maximum is kept.
                double maxShown = Smoothing.greaterThan(maxCadence, averageCadence) ? Smoothing.nanToZero(maxCadence) : maxCadence;

                confData.titleRes = R.string.meterModeCadenceShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_cadence);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                confData.unit = AppUtils.getCachedString (R.string.unitPerMinute);

                // With zero digits the main value is a whole number and fraction is not touched.
                // The maximum goes to the second slot and the average to the third.
                setValues (confData, cadence, maxShown, averageCadence, 0);
            }
            break;

            case 101:
            {
                double heartRate = stats.getHeartRateCurrent();
                double averageHeartRate = stats.getHeartRateAverage();
                double maxHeartRate = stats.getHeartRateMax();
                double maxShown = Smoothing.greaterThan(maxHeartRate, averageHeartRate) ? Smoothing.nanToZero(maxHeartRate) : maxHeartRate;

                confData.titleRes = R.string.meterModeHeartRateShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_heartrate);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                confData.unit = AppUtils.getCachedString (R.string.unitPerMinute);

                // Same layout as cadence: current, then the adjusted maximum, then the average,
                // all with zero decimals.
                setValues (confData, heartRate, maxShown, averageHeartRate, 0);
            }
            break;

            case 102:
            {
                double gearRatio = stats.getCadenceRatioCurrent();
                double averageGearRatio = stats.getCadenceRatioAverage();
                double maxGearRatio = stats.getCadenceRatioMax();

                confData.titleRes = R.string.meterModeGearRatioShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_gear_ratio);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                // A gear ratio has no unit, so the unit string is empty.
                confData.unit = "";

                // The main value and the side values are set separately with one digit each. The
                // maximum goes to the second slot and the average to the third.
                setMainValue (confData, gearRatio, 1);
                setSideValues (confData, maxGearRatio, averageGearRatio, 1);
            }
            break;

            case 103:
            {
                double stepCount = stats.getStepCadenceCumulative();
                double averageStepCadence = stats.getStepCadenceAverage();
                double stepCadence = stats.getStepCadenceCurrent();

                confData.titleRes = R.string.meterModeStepCountShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_steps);
                if (context instanceof ActivitySummary)
                {
                    confData.secondIcon = null;
                    confData.thirdIcon = null;
                }
                else
                {
                    confData.secondIcon = createIcon(context, R.drawable.ic_meter_steps_cadence);
                    confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);
                }

                // The cumulative step count is the main value, with the current and average step
                // cadence beside it. hideInSummary blanks the side values on the summary screen.
                setValues (confData, stepCount, stepCadence, averageStepCadence, 0, false, true);
            }
            break;

            case 104:
            {
                double stepCadence = stats.getStepCadenceCurrent();
                double averageStepCadence = stats.getStepCadenceAverage();
                double maxStepCadence = stats.getStepCadenceMax();
                double maxShown = Smoothing.greaterThan(maxStepCadence, averageStepCadence) ? Smoothing.nanToZero(maxStepCadence) : maxStepCadence;

                confData.titleRes = R.string.meterModeStepCadenceShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_steps_cadence);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);
                confData.thirdIcon = createIcon(context, R.drawable.ic_meter_average);

                confData.unit = AppUtils.getCachedString (R.string.unitPerMinute);

                // Same layout as cadence: current step cadence, adjusted maximum, then the
                // average.
                setValues (confData, stepCadence, maxShown, averageStepCadence, 0);
            }
            break;

            case 105:
            {
                double displacement = stats.getDisplacementCumulative();
                double maxDisplacement = stats.getDisplacementMax();

                confData.titleRes = R.string.meterModeRadiusShort;
                confData.icon = createIcon(context, R.drawable.ic_meter_displacement);
                confData.secondIcon = createIcon(context, R.drawable.ic_meter_maximum);

                confData.unit = AppUtils.getCachedString (useKm ? R.string.unitKm : R.string.unitMiles);

                // Displacement is shown in km or miles with three fractional digits, picked by
                // useKm.
                if (Smoothing.isValid(displacement))
                {
                    MyUtils.RoundedValue rvKm = new MyUtils.RoundedValue(UnitConverter.metersToKilometers(displacement), 3);
                    MyUtils.RoundedValue rvMiles = new MyUtils.RoundedValue(UnitConverter.metersToMiles(displacement), 3);

                    confData.value = formatWithAbs (useKm ? rvKm : rvMiles);
                    confData.fraction = MyUtils.zeroPad(useKm ? rvKm.fractionPart : rvMiles.fractionPart, 3);
                }
                else
                {
                    confData.value = getPlaceholder ();
                    confData.fraction = null;
                }

                if (Smoothing.isValid(maxDisplacement))
                {
                    // The maximum reuses formatDistance, so its unit choice follows the global
                    // distance setting and not useKm.
                    confData.secondValue = formatDistance (context, maxDisplacement, false).text;
                }
                else
                {
                    confData.secondValue = getPlaceholder ();
                }

                confData.thirdValue = "";
            }
            break;

            case 110:
            {
                // Custom output mode: only the value, the color and the playing state are filled,
                // and every other slot keeps its defaults.
                MeterOutput custom = TrackingManager.getMeterOutput();

                confData.value = custom.getLabel();
                confData.color = MyUtils.toInt(custom.getColorValue());
                confData.playing = custom.isPlaying();
            }
            break;

            default:
            {
                // Unknown modes get an empty title resource, no icons and empty strings in every
                // text slot.
                confData.titleRes = 0;
                confData.icon = null;
                confData.secondIcon = null;
                confData.thirdIcon = null;
                confData.unit = "";
                confData.value = "";
                confData.fraction = "";
                confData.secondValue = "";
                confData.thirdValue = "";
            }
            break;
        }

        // The snapshot is returned to the caller, and the formatter keeps no reference to it.
        return confData;
    }

}
