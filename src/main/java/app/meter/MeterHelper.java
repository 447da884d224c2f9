/*
 * Maps integer meter codes to unit conversions, drawable icons, display names, unit string
 * resources, category flags and colors, with one switch on the code per method and no state kept
 * by the class itself. convertValue and convertValueWith apply only the user's unit flags, while
 * convertDerivedValue first handles the codes that depend on the snapshot's power mode and weight,
 * then hands every other code to convertValueWith. getUnitLabel turns the resource id from
 * getUnitStringRes into a cached string. getModeName falls back to lookupByValue over the two
 * parallel mode arrays. MeterColor.colorOf maps a code to an RGB constant and forces full alpha.
 */
package app.meter;

import android.content.Context;

import com.dorvero.urbanbiker.R;

import lib.sublimis.utils.MyUtils;
import app.prefs.Prefs;
import app.collect.UnitConverter;
import app.collect.UnitConverter.Flags;
import app.collect.UnitConverter.Snapshot;
import app.util.AppUtils;
import app.util.UnitPace;

public abstract class MeterHelper {
    /**
     * Walks names in order and returns the first name whose entry in values parses as a long equal
     * to value; "" means no match or a null array. values is indexed modulo its length, so it must
     * be non-empty whenever names is. With names {"A","B","C"} and values {"1","2"}, "C" pairs
     * with "1" again, but a lookup for 1 stops at "A".
     */
    public static String lookupByValue(int value, String[] names, String[] values) {
        if (names == null || values == null) {
            return "";
        }
        for (int i = 0; i < names.length; i++) {
            // A value that fails to parse counts as -1, so such an entry would match a lookup for
            // -1; getModeName answers -1 itself before reaching here.
            if (MyUtils.parseLong(values[i % values.length], -1L) == value) {
                return names[i];
            }
        }
        return "";
    }

    /**
     * The null snapshot is harmless because convertValueWith never reads its snapshot argument.
     */
    public static double convertValue(double value, int modMeter, Flags f) {
        return convertValueWith(value, modMeter, f, null);
    }

    /**
     * Converts a raw meter value into the user's display units, picking the flag by meter group.
     * Codes with no case, such as time, pace, cadence and heart rate, come back unchanged. Power
     * codes here skip the weight step that convertDerivedValue applies.
     */
    public static double convertValueWith(double value, int modMeter, Flags f, Snapshot s) {
        switch (modMeter) {
            case 10:
            case 11:
            case 12:
            case 23:
                // Altitude, ascent, descent and code 23 all follow the altitude flag, not the
                // distance flag.
                value = UnitConverter.toFeetOrMeters(value, f.metricAltitude);
                break;

            case 20:
                // The value passes through unchanged when f.celsius is set and is converted to
                // Fahrenheit otherwise.
                value = (f.celsius ? value : UnitConverter.celsiusToFahrenheit(value));
                break;

            case 1:
            case 2:
            case 8:
                // Codes 1, 2 and 8 share the speed conversion, matching their km/h or mph labels
                // in getUnitStringRes.
                value = UnitConverter.mpsToKmhOrMph(value, f.metricSpeed);
                break;

            case 16:
                // convertDerivedValue handles code 16 with its own vertical-speed conversion, so
                // this branch only runs through convertValue.
                value = UnitConverter.toFeetOrMetersPerMinute(value, f.metricSpeed);
                break;

            case 5:
            case 6:
            case 105:
                value = UnitConverter.toKilometersOrMiles(value, f.metricDistance);
                break;

            case 13:
                // f.energyUnit picks the target, and getUnitStringRes labels it kJ for 2, kWh for
                // 3, petrol litres for 4 and kcal otherwise.
                value = UnitConverter.convertByType(value, f.energyUnit);
                break;

            case 14:
            case 19:
            case 22:
            case 25:
                // Only the power-unit adjustment is applied here; no weight-based conversion
                // factor.
                value = UnitPace.adjustByModeSimple(f.powerUnit, value);
                break;

            case 15:
                // The value passes through unchanged when metricWeight is set and goes through
                // poundsToKilograms otherwise.
                value = (f.metricWeight ? value : UnitConverter.poundsToKilograms(value));
                break;

            case 18:
                // f.slopeUnit chooses the output, labelled degrees for 2, per mille for 3 and
                // percent otherwise.
                value = UnitConverter.adjustAngle(value, f.slopeUnit);
                break;

            case 26:
                value = UnitConverter.accelToG(value);
                break;

            // Unknown codes are returned unchanged rather than rejected.
            default:
                // Nothing
                break;
        }

        return value;
    }

    /*
    Converts a value that depends on the weight from the snapshot (power and climbing power).
    Other meters are converted by convertValueWith.
    */
    public static double convertDerivedValue(double value, int modMeter, Flags f, Snapshot s) {
        // For codes 14, 15, 19, 22 and 25, s must be non-null, since its fields are read directly.
        switch (modMeter) {
            case 14:
            case 19:
            case 22:
            case 25:
                // Power mode 2 with a positive weight shows power per unit of weight: 300 with
                // weight 75 gives 4.0 before the weight-unit step.
                if (s.powerMode == 2 && s.weight > 0.0) {
                    value /= s.weight;
                    value = (f.metricWeight ? value : UnitConverter.poundsToKilograms(value));
                } else {
                    // In any other case the power-unit adjustment is scaled by the factor Prefs
                    // derives from the power unit and the weight.
                    double convf = Prefs.getConversionFactor(f.powerUnit, s.weight);
                    value = convf * UnitPace.adjustByModeSimple(f.powerUnit, value);
                }
                break;

            case 15:
                // Climbing power is the reverse case: outside power mode 2, and with a weight that
                // is not zero or below, the value is multiplied back by weight before adjustment,
                // so 3.5 with weight 80 becomes 280.
                if (s.powerMode != 2 && !(s.weight <= 0.0)) {
                    double convf = Prefs.getConversionFactor(f.powerUnit, s.weight);
                    value = convf * UnitPace.adjustByModeSimple(f.powerUnit, value * s.weight);
                } else {
                    // In power mode 2, or without a usable weight, only the weight-unit conversion
                    // is applied.
                    value = (f.metricWeight ? value : UnitConverter.poundsToKilograms(value));
                }
                break;

            case 16:
                // Vertical speed uses verticalSpeedToFeetOrMeters here, not the per-minute
                // conversion in convertValueWith.
                value = UnitConverter.verticalSpeedToFeetOrMeters(value, f.metricSpeed);
                break;

            default:
                // Every other code gets the plain unit conversion, with the snapshot passed along
                // unused.
                value = convertValueWith(value, modMeter, f, s);
                break;

        }

        return value;
    }

    /**
     * Returns the drawable resource for a meter code, or 0 when the code has no icon, as for 9 or
     * 0. Codes 14 and 25 share the power icon.
     */
    public static int getMeterIcon(int modMeter) {
        switch (modMeter) {
            case 1:
                return R.drawable.ic_meter_speed;

            case 2:
                return R.drawable.ic_meter_average;

            case 3:
                return R.drawable.ic_meter_elapsed_time;

            case 4:
                return R.drawable.ic_meter_duration;

            case 5:
                return R.drawable.ic_meter_distance;

            case 6:
                return R.drawable.ic_meter_distance_odo;

            case 7:
                return R.drawable.ic_meter_pace;

            case 8:
                return R.drawable.ic_meter_acceleration;

            case 10:
                return R.drawable.ic_meter_altitude;

            case 11:
                return R.drawable.ic_meter_altitude_ascent;

            case 12:
                return R.drawable.ic_meter_altitude_descent;

            case 13:
                return R.drawable.ic_meter_energy;

            case 23:
                return R.drawable.ic_meter_energy_kinetic;

            case 101:
                return R.drawable.ic_meter_heartrate;

            case 100:
                return R.drawable.ic_meter_cadence;

            case 104:
                return R.drawable.ic_meter_steps_cadence;

            case 103:
                return R.drawable.ic_meter_steps;

            case 31:
                return R.drawable.ic_meter_clock;

            case 33:
                return R.drawable.ic_meter_battery;

            case 20:
                return R.drawable.ic_meter_temperature;

            case 24:
                return R.drawable.ic_meter_humidity;

            case 21:
                return R.drawable.ic_meter_pressure;

            case 17:
                return R.drawable.ic_meter_efficacy;

            case 102:
                return R.drawable.ic_meter_gear_ratio;

            case 41:
                return R.drawable.ic_meter_wriggle;

            case 26:
                return R.drawable.ic_meter_vibrations;

            case 27:
                return R.drawable.ic_meter_brake;

            case 18:
                return R.drawable.ic_meter_slope;

            case 14:
            case 25:
                return R.drawable.ic_meter_power;

            case 19:
                return R.drawable.ic_meter_power_avg;

            case 22:
                return R.drawable.ic_meter_power_ft;

            case 15:
                return R.drawable.ic_meter_power_climb;

            case 16:
                return R.drawable.ic_meter_speed_vertical;

            case 32:
                return R.drawable.ic_meter_power_balance;

            case 110:
                return R.drawable.ic_meter_media;

            case 105:
                return R.drawable.ic_meter_displacement;
        }

        return 0;
    }

    /**
     * Codes -1, 25, 26 and 27 get dedicated strings. Every other code is looked up by value in the
     * meterModes arrays and yields "" when not listed, and only that path uses ctx.
     */
    public static String getModeName(Context ctx, int mode) {
        switch (mode) {
            case -1:
                return AppUtils.getCachedString(R.string.meterModes_None);

            case 25:
                return AppUtils.getCachedString(R.string.summaryActivePower);

            case 26:
                return AppUtils.getCachedString(R.string.summaryVibrations);

            case 27:
                return AppUtils.getCachedString(R.string.summaryBraking);

            default:
                String[] modeNames = MyUtils.getStringArray(ctx, R.array.meterModes);
                String[] modeValues = MyUtils.getStringArray(ctx, R.array.meterModesValues);
                return lookupByValue(mode, modeNames, modeValues);
        }
    }

    /**
     * Yields "" for codes whose getUnitStringRes result is 0, so callers always get a non-null
     * label.
     */
    public static String getUnitLabel(int modMeter, Flags f) {
        String s = "";

        int unitID = getUnitStringRes(modMeter, f);
        if (unitID != 0) {
            s = AppUtils.getCachedString(unitID);
        }

        return s;
    }

    /**
     * Returns 0 for codes with no unit, such as clock 31, 41, 102, 103 and 110. The metric choice
     * follows the same flag as the matching branch in convertValueWith.
     */
    public static int getUnitStringRes(int modMeter, Flags f) {
        switch (modMeter) {
            case 1:
            case 2:
                return (f.metricSpeed ? R.string.unitKmh : R.string.unitMph);

            case 16:
                return (f.metricSpeed ? R.string.unitMeterPerMin : R.string.unitFeetPerMin);

            case 3:
            case 4:
                return R.string.unitTimeHrMinSec;

            case 10:
            case 11:
            case 12:
                return (f.metricAltitude ? R.string.unitM : R.string.unitFt);

            case 100:
            case 101:
            case 104:
                return R.string.unitPerMinute;

            case 7:
                return (f.metricSpeed ? R.string.unitMinPerKm : R.string.unitMinPerMile);

            case 8:
                return (f.metricSpeed ? R.string.unitKmhPerSec : R.string.unitMphPerSec);

            case 13:
                // The same energyUnit numbers drive UnitConverter.convertByType, so label and
                // value stay in step.
                switch (f.energyUnit) {
                    case 2:
                        return R.string.unitKj;
                    case 3:
                        return R.string.unitKWH;
                    case 4:
                        return R.string.unitPetrolLit;
                    default:
                        return R.string.unitKcal;
                }

            case 5:
            case 6:
            case 105:
                return (f.metricDistance ? R.string.unitKm : R.string.unitMiles);

            case 24:
                return R.string.unitPercent;

            case 21:
                return R.string.unitHPa;

            case 17:
                return R.string.unitPercent;

            case 23:
                return (f.metricAltitude ? R.string.unitMetersAboveGroundLevel : R.string.unitFeetsAboveGroundLevel);

            case 18:
                // Mirrors the slope choice passed to UnitConverter.adjustAngle.
                switch (f.slopeUnit) {
                    case 2:
                        return R.string.unitDegree;
                    case 3:
                        return R.string.unitPerMille;
                    default:
                        return R.string.unitPercent;
                }

            case 14:
            case 19:
            case 22:
            case 25:
                // Power codes 14, 19, 22 and 25 share one label set keyed by powerUnit, with watts
                // as the fallback.
                switch (f.powerUnit) {
                    case 2:
                        return R.string.unitHP;
                    case 3:
                        return R.string.unitKcalH;
                    case 4:
                        return R.string.unitKjH;
                    default:
                        return R.string.unitW;
                }

            case 15:
                // Climbing power is labelled per kilogram or per pound from metricWeight alone.
                return (f.metricWeight ? R.string.unitWKg : R.string.unitWLb);

            case 32:
                return R.string.unitPercent;

            case 26:
                return R.string.unitGAccel;

            case 27:
                return R.string.unitPerMille;

            case 20:
                return (f.celsius ? R.string.unitDegC : R.string.unitDegF);

            case 33:
                return R.string.unitPercent;
        }

        return 0;
    }

    /**
     * The five switches together act as one membership test, so their order does not change the
     * result. Any code not listed, such as 8, 10, 14 or 16, returns false.
     */
    public static boolean isSpecialMeter(int modMeter) {
        switch (modMeter) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
        }

        switch (modMeter) {
            case 11:
            case 12:
            case 13:
                return true;
        }

        switch (modMeter) {
            case 23:
            case 24:
            case 25:
            case 26:
                return true;
        }

        switch (modMeter) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                return true;
        }

        switch (modMeter) {
            case 17:
            case 21:
            case 32:
            case 41:
                return true;
        }

        return false;
    }

    /**
     * Seven codes count as primary, and every one of them is also accepted by isSpecialMeter.
     */
    public static boolean isPrimaryMeter(int modMeter) {
        switch (modMeter) {
            case 1:
            case 25:
            case 26:
            case 23:
            case 7:
            case 100:
            case 104:
                return true;
        }

        return false;
    }

    /**
     * Each constant stores a 24-bit RGB value with no alpha byte; colorOf adds the alpha.
     */
    public enum MeterColor {
        Altitude(0x4169e1),
        Speed(0xb443b0),
        Energy(0xb6ad2d),
        Accel(0xa95f2c),
        Cadence(0x008080),
        Slope(0xa4631c),
        CadenceRatio(0x9a76c2),
        Efficacy(0x008447),
        Power(0xce3e35),
        PowerBalance(0x3ece35),
        ClimbPower(0x318223),
        VertSpeed(0x0073dd),
        HeartRate(0xdf1a3e),
        Steps(0x8066a0),
        Temperature(0x4a8000),
        Pressure(0x3c7c7d),
        Humidity(0x3672c5),
        Vibrations(0x766d8d),
        Radius(0x66a0a0),
        Wriggle(0xa69d4d);

        private final int color;

        MeterColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        /**
         * Codes 1, 2, 7 and 23 all use the speed color, and several power codes share one color.
         * Unlisted codes, such as brake 27, clock 31 or battery 33, fall to an opaque gray.
         */
        public static int colorOf(int modMeter) {
            int color = 0;
            switch (modMeter) {
                case 41:
                    color = Wriggle.getColor();
                    break;

                case 1:
                case 2:
                case 7:
                    color = Speed.getColor();
                    break;

                case 23:
                    color = Speed.getColor();
                    break;

                case 16:
                    color = VertSpeed.getColor();
                    break;

                case 105:
                    color = Radius.getColor();
                    break;

                case 10:
                case 11:
                case 12:
                    color = Altitude.getColor();
                    break;

                case 13:
                    color = Energy.getColor();
                    break;

                case 101:
                    color = HeartRate.getColor();
                    break;

                case 100:
                case 104:
                    color = Cadence.getColor();
                    break;

                case 102:
                    color = CadenceRatio.getColor();
                    break;

                case 103:
                    color = Steps.getColor();
                    break;

                case 20:
                    color = Temperature.getColor();
                    break;

                case 21:
                    color = Pressure.getColor();
                    break;

                case 24:
                    color = Humidity.getColor();
                    break;

                case 14:
                case 19:
                case 22:
                case 25:
                    color = Power.getColor();
                    break;

                case 15:
                    color = ClimbPower.getColor();
                    break;

                case 8:
                    color = Accel.getColor();
                    break;

                case 18:
                    color = Slope.getColor();
                    break;

                case 17:
                    color = Efficacy.getColor();
                    break;

                case 32:
                    color = PowerBalance.getColor();
                    break;

                case 26:
                    color = Vibrations.getColor();
                    break;

                default:
                    color = 0xff808080;
                    break;
            }

            // Every enum color and the default are non-zero, so this branch runs on each path.
            if (color != 0) {
                // Sets the alpha byte to full, so Altitude 0x4169e1 becomes 0xff4169e1; the gray
                // default is unchanged.
                color |= 0xff000000;
            }

            return color;
        }
    }

}
