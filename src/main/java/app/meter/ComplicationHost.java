/*
 * Computes the three numbers, label and color that one meter complication shows, and works out
 * which of them changed since the last accepted reading. The constructor wires one RideTotals into
 * a SettingsSnapshot, and that snapshot into MeterFormatter and ChangeTracker, so all of them read
 * the same totals and settings. ChangeTracker.checkChanges clears its flags, fills current through
 * computeValues, compares it with previous, and then adds flags from the snapshot's current and
 * previous setting pairs. refresh reads those flags and copies the flagged parts of current into
 * previous, so it reflects the most recent checkChanges call.
 */
package app.meter;

import android.content.Context;
import android.text.format.DateFormat;

import lib.sublimis.utils.MyUtils;
import app.media.MeterOutput;
import app.integral.Smoothing;
import app.util.AppUtils;
import app.tracking.TrackingManager;
import app.collect.UnitConverter;

public class ComplicationHost {
    /**
     * Five seconds stored in nanoseconds by UnitConverter.secondsToNanos; DELAY_SHORT below is
     * half a second in the same unit.
     */
    public static final long DELAY_LONG = UnitConverter.secondsToNanos(5.0);
    public static final long DELAY_SHORT = UnitConverter.secondsToNanos(0.5);

    /**
     * Totals that computeValues reads; this same instance is passed to SettingsSnapshot in the
     * constructor and returned by getValues, so every holder sees the same totals.
     */
    protected final RideTotals values = new RideTotals();
    /**
     * current is refilled by each ChangeTracker.update; previous holds the reading that refresh
     * last accepted and is what current is compared against.
     */
    protected final Values current = new Values();
    protected final Values previous = new Values();

    protected final SettingsSnapshot settings;
    protected final MeterFormatter resolver;
    protected final ChangeTracker changes;

    private volatile boolean updatePending = false;

    /**
     * settings is built first because both the formatter and the tracker take it as their
     * constructor argument.
     */
    public ComplicationHost(Context owner) {
        settings = new SettingsSnapshot(values, owner);
        resolver = new MeterFormatter(settings);
        changes = new ChangeTracker(settings);
    }

    public void onEvent(String interactionType) {
    }

    /**
     * Copies into previous only the parts that checkChanges flagged: changed copies everything,
     * dataChanged copies primary, label and color, colorChanged copies secondary and rangeChanged
     * copies tertiary. formatChanged copies nothing.
     */
    protected void refresh() {
        // saveState runs before any copy and whatever the flags are.
        settings.saveState();
        if (changes.changed) {
            previous.copyFrom(current);
        }

        if (changes.dataChanged) {
            previous.primary = current.primary;
            previous.label = current.label;
            previous.color = current.color;
        }

        if (changes.colorChanged) {
            previous.secondary = current.secondary;
        }

        if (changes.rangeChanged) {
            previous.tertiary = current.tertiary;
        }
    }

    protected void onPause() {
        settings.reloadState();
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    public RideTotals getValues() {
        return values;
    }

    // Fills target with the values that the given meter type displays
    protected void computeValues(Values target, int meterType) {
        boolean meterEnabled = settings.meterEnabled;
        int elapsedTimeSetting = settings.elapsedTimeSetting;
        double averageSpeed = settings.averageSpeed;
        // Current time counted in half-second steps
        long timeBucket = settings.currentTime / 500L;
        // These are read once for the cases that share them; by their getters, meter3Value is
        // elapsed time, meter3Secondary distance, meter3Tertiary energy, meter4Value duration and
        // meter6Value total distance.
        double sensorValue = settings.sensorValue;
        double meter4Value = values.getDuration();
        double meter3Value = values.getElapsedTime();
        double meter3Secondary = values.getDistance();
        double meter6Value = values.getTotalDistance();
        double meter3Tertiary = values.getEnergy();

        // Most cases set all three numbers and return. Case 105 sets only primary and secondary,
        // and case 110 only label and color, so the remaining fields keep whatever target already
        // held.
        switch (meterType) {
            case 1:
            // Current speed first, with the maximum as secondary and the average as tertiary; case
            // 2 below swaps primary and tertiary so the average leads.
            case 7: {
                double value = values.getSpeed();
                double tertiary = values.getAverageSpeed();
                double secondary = values.speedMax;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 2: {
                double value = values.getSpeed();
                double tertiary = values.getAverageSpeed();
                double secondary = values.speedMax;
                target.primary = tertiary;
                target.secondary = secondary;
                target.tertiary = value;
                return;
            }

            // Cases 3, 4 and 5 show the same distance and energy trio and differ only in what
            // leads: elapsed time, duration, or distance with duration moved to secondary.
            case 3:
                target.primary = meter3Value;
                target.secondary = meter3Secondary;
                target.tertiary = meter3Tertiary;
                return;

            case 4:
                target.primary = meter4Value;
                target.secondary = meter3Secondary;
                target.tertiary = meter3Tertiary;
                return;

            case 5:
                target.primary = meter3Secondary;
                target.secondary = meter4Value;
                target.tertiary = meter3Tertiary;
                return;

            // Total distance alone; the unused fields get 0.0 rather than RideTotals.INVALID.
            case 6:
                target.primary = meter6Value;
                target.secondary = 0.0;
                target.tertiary = 0.0;
                return;

            // From here on, most sensor cases use the pattern current as primary, maximum as
            // secondary and minimum as tertiary.
            case 8: {
                double value = values.getAcceleration();
                double tertiary = values.accelerationMin;
                double secondary = values.accelerationMax;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 10: {
                double value = values.altitude;
                double tertiary = values.altitudeMin;
                double secondary = values.altitudeMax;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            // Ascent leads here with the live altitude as secondary; case 12 below uses the same
            // fields but puts descent first and ascent third.
            case 11: {
                double secondary = values.altitude;
                double value = values.altitudeAscent;
                double tertiary = values.altitudeDescent;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 12: {
                double secondary = values.altitude;
                double tertiary = values.altitudeAscent;
                target.primary = values.altitudeDescent;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 13:
                // Each field is computed only when its guard value is positive. Otherwise the
                // field is invalidated.
                if (averageSpeed <= 0.0) {
                    target.primary = RideTotals.INVALID;
                } else {
                    target.primary = meter3Tertiary;
                }

                if (meter3Secondary <= 0.0) {
                    target.secondary = RideTotals.INVALID;
                } else {
                    // The rate is derived from energy and distance by UnitConverter.computeRate,
                    // which also receives the elapsed-time setting and meterEnabled.
                    target.secondary = UnitConverter.computeRate(meter3Tertiary, meter3Secondary, elapsedTimeSetting, meterEnabled);
                }

                if (meter4Value <= 0.0) {
                    target.tertiary = RideTotals.INVALID;
                    return;
                }

                // Reached only with a positive duration; energy and duration go to
                // computeMovingRate together with the elapsed-time setting.
                target.tertiary = UnitConverter.computeMovingRate(meter3Tertiary, meter4Value, elapsedTimeSetting);
                return;

            case 14: {
                // Current power leads and the maximum is secondary; which of the minimum and real
                // average is tertiary depends on intervalSetting below.
                double value = values.getPowerCurrent();
                double altTertiary = values.getPowerMin();
                double tertiary = values.powerRealAvg;
                double secondary = values.getPowerMax();
                target.primary = value;
                target.secondary = secondary;
                // Only intervalSetting 1 selects the alternative (the minimum, as MeterFormatter
                // draws it); 0 and every other value give the average.
                if (settings.intervalSetting != 1) {
                    target.tertiary = tertiary;
                    return;
                }
                target.tertiary = altTertiary;
                return;
            }

            case 15: {
                double value = values.getClimbPowerToWeight();
                double secondary = values.climbPowerMax;
                double tertiary = values.climbPowerMin;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 16: {
                double value = values.getVerticalSpeed();
                double tertiary = values.verticalSpeedMin;
                double secondary = values.verticalSpeedMax;
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 17: {
                // The fraction is kept only if MyUtils.isBetween accepts it against 0 and 1; a
                // value such as 1.2 or -0.1 is replaced by INVALID.
                double fraction = AppUtils.getRemainingFraction(values);
                target.secondary = 0.0;
                target.tertiary = 0.0;
                if (MyUtils.isBetween(fraction, 0.0, 1.0)) {
                    target.primary = fraction;
                    return;
                }
                target.primary = RideTotals.INVALID;
                return;
            }

            case 18: {
                double value = values.getSlopeCurrent();
                double tertiary = values.getSlopeMin();
                double secondary = values.getSlopeMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 19: {
                // Same fields as case 14, but the real average leads and the current power is
                // tertiary, with no intervalSetting choice.
                double tertiary = values.getPowerCurrent();
                double value = values.powerRealAvg;
                double secondary = values.getPowerMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 20: {
                double value = values.getTemperatureCurrent();
                double tertiary = values.getTemperatureMin();
                double secondary = values.getTemperatureMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 21: {
                double value = values.getPressureCurrent();
                double tertiary = values.getPressureMin();
                double secondary = values.getPressureMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 22: {
                // Ratio to FTP leads, with current power and the real average as context.
                double value = values.getFtpRatio();
                double secondary = values.getPowerCurrent();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = values.powerRealAvg;
                return;
            }

            case 23: {
                double value = values.getKineticCurrent();
                double tertiary = values.getKineticAverage();
                double secondary = values.getKineticMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 24: {
                double value = values.getHumidityCurrent();
                double tertiary = values.getHumidityMin();
                double secondary = values.getHumidityMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 31:
                // Uses the half-second bucket rather than raw time, so primary only differs when
                // the bucket changes, matching the bucket comparison in checkChanges case 31. For
                // example, times 1,000 and 1,499 both give bucket 2.
                target.primary = timeBucket;
                target.secondary = meter3Secondary;
                target.tertiary = meter4Value;
                return;

            case 32: {
                double value = values.getPowerBalanceCurrent();
                double tertiary = values.getPowerBalanceMin();
                double secondary = values.getPowerBalanceMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 33:
                // Taken from the snapshot rather than RideTotals; the other two fields are zeroed.
                target.primary = sensorValue;
                target.secondary = 0.0;
                target.tertiary = 0.0;
                return;

            case 41: {
                double value = values.getFractalEstimate();
                target.secondary = 0.0;
                target.tertiary = 0.0;
                // Estimates below 1.0 are not shown; for example, 0.8 becomes INVALID.
                if (value >= 1.0) {
                    target.primary = value;
                    return;
                }
                target.primary = RideTotals.INVALID;
                return;
            }

            case 100: {
                double value = values.getCadenceCurrent();
                double tertiary = values.getCadenceAverage();
                double secondary = values.getCadenceMax();
                // A secondary value below the tertiary one is not shown
                double checkedSecondary = Smoothing.areValid(tertiary, secondary) && secondary < tertiary
                        ? RideTotals.INVALID : secondary;
                target.primary = value;
                target.secondary = checkedSecondary;
                target.tertiary = tertiary;
                return;
            }

            case 101: {
                double value = values.getHeartRateCurrent();
                double tertiary = values.getHeartRateAverage();
                double secondary = values.getHeartRateMax();
                // Same check as case 100: for example, average 140 and maximum 130 hide the
                // maximum.
                double checkedSecondary = Smoothing.areValid(tertiary, secondary) && secondary < tertiary
                        ? RideTotals.INVALID : secondary;
                target.primary = value;
                target.secondary = checkedSecondary;
                target.tertiary = tertiary;
                return;
            }

            case 102: {
                double value = values.getCadenceRatioCurrent();
                double tertiary = values.getCadenceRatioAverage();
                double secondary = values.getCadenceRatioMax();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 103: {
                // Unlike case 104, the cumulative count leads and the current step cadence moves
                // to secondary.
                double value = values.getStepCadenceCumulative();
                double tertiary = values.getStepCadenceAverage();
                double secondary = values.getStepCadenceCurrent();
                target.primary = value;
                target.secondary = secondary;
                target.tertiary = tertiary;
                return;
            }

            case 104: {
                double value = values.getStepCadenceCurrent();
                double tertiary = values.getStepCadenceAverage();
                double secondary = values.getStepCadenceMax();
                double checkedSecondary = Smoothing.areValid(tertiary, secondary) && secondary < tertiary
                        ? RideTotals.INVALID : secondary;
                target.primary = value;
                target.secondary = checkedSecondary;
                target.tertiary = tertiary;
                return;
            }

            case 105: {
                // tertiary is not assigned in this case.
                double value = values.getDisplacementCumulative();
                double secondary = values.getDisplacementMax();
                target.primary = value;
                target.secondary = secondary;
                return;
            }

            case 110: {
                // Only label and color come from the tracking output, with the color value
                // converted by MyUtils.toInt; the numbers stay untouched.
                MeterOutput output = TrackingManager.getMeterOutput();
                target.label = output.getLabel();
                target.color = MyUtils.toInt(output.getColorValue());
                return;
            }

            default:
                // Unknown meter types show zeros, not INVALID, so they compare as valid numbers in
                // differs.
                target.primary = 0.0;
                target.secondary = 0.0;
                target.tertiary = 0.0;
                return;
        }
    }

    /**
     * Holds one reading. Each field is volatile, so single reads and writes are visible across
     * threads, but copyFrom and reset are not atomic as a whole.
     */
    protected static class Values {
        public volatile double primary;
        public volatile double secondary;
        public volatile double tertiary;
        public volatile String label;
        public volatile int color;

        public Values() {
            reset();
        }

        /**
         * A null source is ignored and leaves every field as it was.
         */
        public void copyFrom(Values other) {
            if (other != null) {
                primary = other.primary;
                secondary = other.secondary;
                tertiary = other.tertiary;
                label = other.label;
                color = other.color;
            }
        }

        /**
         * final, so the constructor's call always runs this body. All three numbers get the same
         * constant, label becomes null and color becomes the MyUtils default; a fresh previous is
         * compared in this state at the first update.
         */
        public final void reset() {
            primary = -8.900295434028806e-308;
            secondary = -8.900295434028806e-308;
            tertiary = -8.900295434028806e-308;
            label = null;
            color = MyUtils.defaultColor();
        }
    }

    /**
     * Inner class: it reaches the enclosing host's current and previous through
     * ComplicationHost.this, and refresh reads its public flags.
     */
    public class ChangeTracker {
        public volatile boolean changed = false;
        public volatile boolean dataChanged = false;
        public volatile boolean formatChanged = false;
        public volatile boolean colorChanged = false;
        public volatile boolean rangeChanged = false;

        private final SettingsSnapshot settings;

        public ChangeTracker(SettingsSnapshot outer) {
            settings = outer;
        }

        /**
         * Fills current for the given type, then only ever sets flags to true. Primary, label and
         * color feed dataChanged, secondary feeds colorChanged and tertiary feeds rangeChanged,
         * each number compared with a tolerance of 0.0001.
         */
        protected void update(int meterType) {
            Values previousValues = ComplicationHost.this.previous;
            Values currentValues = ComplicationHost.this.current;

            computeValues(currentValues, meterType);

            if (differs(currentValues.primary, previousValues.primary, 0.0001)) {
                dataChanged = true;
            }

            // Labels are compared through MyUtils.notEquals; colors must match exactly.
            if (MyUtils.notEquals(currentValues.label, previousValues.label)) {
                dataChanged = true;
            }

            if (currentValues.color != previousValues.color) {
                dataChanged = true;
            }

            if (differs(currentValues.secondary, previousValues.secondary, 0.0001)) {
                colorChanged = true;
            }

            if (differs(currentValues.tertiary, previousValues.tertiary, 0.0001)) {
                rangeChanged = true;
            }
        }

        /**
         * A pair where one value passes Smoothing.isValid and the other does not counts as a
         * change without any numeric comparison; for example, a rejected previous reading against
         * a current 12.0. Otherwise MyUtils.differsBy decides using epsilon.
         */
        public boolean differs(double firstValue, double secondValue, double epsilon) {
            boolean firstValid = Smoothing.isValid(firstValue);
            boolean secondValid = Smoothing.isValid(secondValue);

            if (firstValid != secondValid) {
                return true;
            }

            return MyUtils.differsBy(firstValue, secondValue, epsilon);
        }

        /**
         * Reads every current and previous setting pair from the snapshot first, then clears the
         * five flags and runs update. Per-type checks are then added only when the type is
         * unchanged and nothing is forced.
         */
        public void checkChanges(int currentMeterType, int previousMeterType, boolean forceChange) {
            boolean currentClickLockEnabled = this.settings.clickLockEnabled;
            boolean currentMeterEnabled = this.settings.meterEnabled;
            boolean currentNoneEnabled = this.settings.noneEnabled;
            boolean currentDistanceEnabled = this.settings.distanceEnabled;
            boolean currentDurationEnabled = this.settings.durationEnabled;

            boolean previousClickLockEnabled = this.settings.prevClickLockEnabled;
            boolean previousMeterEnabled = this.settings.prevMeterEnabled;
            boolean previousNoneEnabled = this.settings.prevNoneEnabled;
            boolean previousDistanceEnabled = this.settings.prevDistanceEnabled;
            boolean previousDurationEnabled = this.settings.prevDurationEnabled;

            int elapsedTimeSetting = this.settings.elapsedTimeSetting;
            int previousElapsedTimeSetting = this.settings.prevElapsedTimeSetting;
            int clockSetting = this.settings.clockSetting;
            int previousClockSetting = this.settings.prevClockSetting;
            int batterySetting = this.settings.batterySetting;
            int previousBatterySetting = this.settings.prevBatterySetting;

            int sessionValue = this.settings.sessionValue;
            int previousSessionValue = this.settings.prevSessionValue;

            long currentTimeValue = this.settings.currentTime;
            long previousTimeValue = this.settings.previousTime;

            double currentSensorValue = this.settings.sensorValue;
            double previousSensorValue = this.settings.prevSensorValue;
            double currentSpeedValue = this.settings.averageSpeed;
            double previousSpeedValue = this.settings.prevAverageSpeed;

            // Clearing must come before update, because update only sets flags; without it, the
            // flags from the previous call would carry over.
            changed = false;
            dataChanged = false;
            formatChanged = false;
            colorChanged = false;
            rangeChanged = false;

            update(currentMeterType);

            // A forced call or a change of meter type skips the per-type checks and sets changed,
            // so refresh copies the whole reading.
            if (!forceChange && (currentMeterType == previousMeterType)) {
                switch (currentMeterType) {
                    case 1:
                    case 2:
                    case 8:
                        // Click lock matters only to these types, and a toggle forces a full copy.
                        if (currentClickLockEnabled != previousClickLockEnabled) {
                            changed = true;
                        }
                        break;

                    case 3:
                    case 4:
                        // Here a meterEnabled toggle marks only the secondary part, and an
                        // elapsed-time setting change only the tertiary part, rather than a full
                        // change.
                        if (currentMeterEnabled != previousMeterEnabled) {
                            this.colorChanged = true;
                        }

                        if (elapsedTimeSetting != previousElapsedTimeSetting) {
                            this.rangeChanged = true;
                        }
                        break;

                    case 5:
                        if (currentMeterEnabled != previousMeterEnabled) {
                            changed = true;
                        }

                        if (elapsedTimeSetting != previousElapsedTimeSetting) {
                            this.rangeChanged = true;
                        }
                        break;

                    case 6:
                    case 7:
                    case 105:
                        if (currentMeterEnabled != previousMeterEnabled) {
                            changed = true;
                        }
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 23:
                        // These types react only to the noneEnabled toggle.
                        if (currentNoneEnabled != previousNoneEnabled) {
                            changed = true;
                        }
                        break;

                    case 13:
                        if (elapsedTimeSetting != previousElapsedTimeSetting) {
                            changed = true;
                        }

                        // An elapsed-time setting change marks every part, because all three
                        // case-13 values are derived with that setting in computeValues.
                        if (elapsedTimeSetting != previousElapsedTimeSetting) {
                            this.dataChanged = true;
                            this.colorChanged = true;
                            this.rangeChanged = true;
                        }

                        if (currentMeterEnabled != previousMeterEnabled) {
                            this.colorChanged = true;
                        }
                        break;

                    case 14:
                    case 19:
                    case 22:
                        // Clock setting, session value, the distanceEnabled toggle and the
                        // snapshot's average speed each force a full change for these power types.
                        if ((clockSetting != previousClockSetting)
                                || (sessionValue != previousSessionValue)) {
                            changed = true;
                        }

                        if ((currentDistanceEnabled != previousDistanceEnabled)
                                || (currentSpeedValue != previousSpeedValue)) {
                            changed = true;
                        }
                        break;

                    case 15:
                        if ((clockSetting != previousClockSetting)
                                || (sessionValue != previousSessionValue)) {
                            changed = true;
                        }

                        // Session value 1 watches average speed, and any other value watches
                        // distanceEnabled; for example, with session value 2 a speed change alone
                        // sets nothing here.
                        if (sessionValue == 1) {
                            if (currentSpeedValue != previousSpeedValue) {
                                changed = true;
                            }
                        } else {
                            if (currentDistanceEnabled != previousDistanceEnabled) {
                                changed = true;
                            }
                        }
                        break;

                    case 17:
                        if (elapsedTimeSetting != previousElapsedTimeSetting) {
                            // Only data is marked; the fraction's range fields are fixed zeros.
                            this.dataChanged = true;
                        }
                        break;

                    case 18:
                        // Slope types react only to the battery setting.
                        if (batterySetting != previousBatterySetting) {
                            changed = true;
                        }
                        break;

                    case 20:
                        if (currentDurationEnabled != previousDurationEnabled) {
                            changed = true;
                        }
                        break;

                    case 31:
                        // The clock value changes in half-second steps
                        if (currentTimeValue / 500L != previousTimeValue / 500L) {
                            this.dataChanged = true;

                            // In 12-hour format, as reported by DateFormat.is24HourFormat for the
                            // snapshot's context, a bucket change also marks the format. For
                            // example, times 999 and 1,000 give buckets 1 and 2.
                            if (!DateFormat.is24HourFormat(settings.context)) {
                                this.formatChanged = true;
                            }
                        }

                        if (currentMeterEnabled != previousMeterEnabled) {
                            this.colorChanged = true;
                        }
                        break;

                    case 33:
                        // Exact double comparison, so any difference in the sensor value marks
                        // data.
                        if (currentSensorValue != previousSensorValue) {
                            this.dataChanged = true;
                        }
                        break;

                    default:
                        // Other types rely only on the value differences found by update.
                        break;
                }
            } else {
                changed = true;
            }
        }
    }
}
