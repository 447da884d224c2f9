/*
 * Turns ride totals into spoken milestone announcements. When tally(true) runs while enabled and
 * eco mode is off, it moves the last snapshot into previousStats and loads fresh totals into
 * currentStats. For each measure (distance, cumulative displacement, duration, ascent, descent,
 * maximum altitude, clock minute, steps, energy, and in test mode a fractal estimate) it compares
 * the step slot of the old and new values, and speaks the crossed multiple when the slot changes.
 * Steps come from the intervals loaded by refreshSettings(), or, for a negative interval, from
 * candidate lists read from resources and chosen by computeStep(). resume(), pause() and reset()
 * rebase the snapshots and the clock memo under the same lock that tally() holds.
 */
package app.sound;

import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lib.sublimis.utils.MyUtils;

import app.collect.CurbedBuffer;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.util.AppUtils;

public class TallyAnnouncer {
    /**
     * Formats only the minute-of-hour field, two digits, which the clock tally parses back into a
     * number. The decimal style follows the default locale.
     */
    public static final DateTimeFormatter clockFormat = DateTimeFormatter.ofPattern("mm", Locale.getDefault())
                                                                        .withDecimalStyle(DecimalStyle.ofDefaultLocale());

    // Notice: will be copied to previousStats before each tally.
    private final RideTotals currentStats = new RideTotals();
    /**
     * Holds the totals seen by the previous tally() call, so each measure can tell whether a step
     * boundary was crossed since then. resume() makes it equal to currentStats, so the first tally
     * after a resume only sees what changed after that point.
     */
    private final RideTotals previousStats = new RideTotals();

    // Time tally is based on the clock, not on the accumulated principal value.
    // So we need to memorize the time.
    private volatile long lastTimeMillis = 0;

    // true - tallying gives results, false - does not.
    private volatile boolean tallying = true;

    // true - this TallyAnnouncer is enabled (can announce something), false - is disabled.
    private volatile boolean enabled = true;

    // Protects tally() from race.
    private final Object lock = new Object();

    ///////////////////////////////////////////// TALLY PARAMETERS ///////////////////////////////////////////////////////////////////////
    //
    // These settings will be obtained from the preferences.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Interval in kilometer or miles procedure.
    // Values: < 0 - means that rounded integers will be used, > 0 - means just interval.
    private volatile double distanceInterval = -1;

    // Interval in kilometers or miles for the radius tally.
    private volatile double elevationInterval = 0;

    // Interval in minutes procedure.
    // Values: < 0 - means that rounded integers will be used, > 0 - means just interval.
    private volatile double durationInterval = -1;

    // Interval in altitude ascent meters or feets.
    // Values: < 0 - means that rounded integers will be used, > 0 - means just interval.
    private volatile double ascentInterval = -1;

    // Interval in altitude descent meters or feets.
    // Values: < 0 - means that rounded integers will be used, > 0 - means just interval.
    private volatile double descentInterval = -1;

    // Interval in altitude meters or feets.
    // Values: < 0 - means that no announcements will be done, > 0 - means just interval.
    private volatile double energyInterval = -1;

    // Interval in clocktime minutes.
    private volatile double timeInterval = -1;

    // Interval in steps.
    private volatile double stepsInterval = -1;

    // Interval in energy units.
    private volatile double fuelInterval = -1;

    // Candidate tally values, loaded lazily from resource arrays.
    private volatile double[] distanceTallyValues = null, durationTallyValues = null,
                              ascentTallyValues = null,
                              stepsTallyValues = null,
                              energyTallyValues = null;

    // Announce altitude according to this raising interval.
    private final CurbedBuffer<TallyEvent> altitudeQueue = new CurbedBuffer<TallyEvent>(5L, TimeUnit.SECONDS, new CurbedBuffer.Dispatcher<TallyEvent>(){
        // Runs the buffer's work by posting it to TrackingManager's default handler. The delay
        // argument is not used here.
        @Override
        public void runPooled(Runnable command, long delay) {
            TrackingManager.postDefault(command);
        }

        // Called by the buffer for a queued altitude event. It switches the tracking mode and
        // waits 1.5 s before speaking, the same pattern tally() uses for its inline announcements.
        @Override
        public void dispatch(TallyEvent event, long delay) {
            TrackingManager.setMode(14);
            ThreadUtils.sleepMillis(1500L);

            // The event's unit field carries the trend sign from the altitude tally, and
            // announceAltitude uses it as its diff argument.
            announceAltitude(event.value, event.metric, event.unit);
        }
    });

    // Announce apogee/perigee according to this raising interval.
    private final CurbedBuffer<TallyEvent> radiusQueue = new CurbedBuffer<TallyEvent>(2L, TimeUnit.SECONDS, new CurbedBuffer.Dispatcher<TallyEvent>(){
        // Same posting pattern as the altitude queue. This buffer is built with a 2-second period
        // instead of 5.
        @Override
        public void runPooled(Runnable command, long delay) {
            TrackingManager.postDefault(command);
        }

        // Speaks a cumulative-displacement crossing queued by the apogee and perigee tally. The
        // value is the crossed boundary in kilometers or miles, and unit holds the direction sign.
        @Override
        public void dispatch(TallyEvent event, long delay) {
            TrackingManager.setMode(17);
            ThreadUtils.sleepMillis(1500L);

            announceRadius(event.value, event.metric, event.unit);
        }
    });

    // Announce the test-mode tally.
    private final CurbedBuffer<TallyEvent> lapQueue = new CurbedBuffer<TallyEvent>(2L, TimeUnit.SECONDS, new CurbedBuffer.Dispatcher<TallyEvent>(){
        // Posts the test-mode buffer's work to the default handler, like the other two queues.
        @Override
        public void runPooled(Runnable command, long delay) {
            TrackingManager.postDefault(command);
        }

        // Unlike the other dispatchers, this one sleeps without changing the tracking mode first.
        @Override
        public void dispatch(TallyEvent event, long delay) {
            ThreadUtils.sleepMillis(1500L);

            // Only the value is spoken, with one decimal. The metric flag and the trend sign in
            // the event are not used here.
            announceRawDistance(event.value);
        }
    });

    /**
     * Payload for the CurbedBuffer queues: value is the crossed boundary, metric picks metric or
     * imperial wording, and unit holds a signum trend (-1, 0 or 1), not a measurement unit.
     */
    private static class TallyEvent {
        double value;
        boolean metric;
        int unit;

        public TallyEvent(double value, boolean metric, int unit) {
            this.value = value;
            this.metric = metric;
            this.unit = unit;
        }

        /**
         * Equality looks only at value and metric. Two events for the same boundary and the same
         * system compare equal even if their trend signs differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
             if (o == null || getClass() != o.getClass()) return false;
            TallyEvent that = (TallyEvent) o;
            // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0,
            // in line with the hashCode based on boxed values.
            return Double.compare(that.value, value) == 0 && metric == that.metric;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal events always share a hash
            // code.
            return Objects.hash(value, metric);
        }
    }

    /**
     * Formats timeMillis through MeterFormatter and fills the speechClock template with the text,
     * followed by the unit when there is one. Nothing is spoken when the formatter reports the
     * result as formatted.
     */
    public static void announceClock(long timeMillis) {
        ActivitySummary.FormattedText val = MeterFormatter.formatClock(App.getAppContext(), timeMillis, true);

        // Only the unformatted branch produces speech. Any other result from formatClock returns
        // silently.
        if (val.isUnformatted()) {
            String txt = val.text.toString();
            if (MyUtils.isNotEmpty(val.unit)) {
                txt += " " + val.unit;
            }

            final String txt2 = txt;

            TrackingManager.announce(String.format(AppUtils.getCachedString(R.string.speechClock), txt2), 2);
        }
    }

    public static void announceDistance(double total, boolean metric) {
        TrackingManager.announce(distanceText(total, metric), 2);
    }

    /**
     * Splits a minute count into whole hours and leftover whole minutes, each spoken with its own
     * count-dependent word forms. Example: 135.0 gives hours = 2 and mins = 15. Fractions of a
     * minute are dropped by the long casts.
     */
    public static void announceDuration(double minutes) {
        long hours = (long)(minutes / 60);
        long mins = (long)(minutes % 60);
        String txt = "";

        // When the hours are zero, the hour part is left out. When both parts are zero, such as
        // for input under one minute, an empty string is passed to announce.
        if (hours > 0) {
            txt = "" + TextToSpeechManager.formatCountdown(hours,
                    R.string.speechUnitOneHour, R.string.speechUnitTwoHours,
                    R.string.speechUnitThreeHours, R.string.speechUnitFourHours,
                    R.string.speechUnitManyHours);

            txt += " ";
        }

        // A trailing space is left after the hour part even when no minute part follows.
        if (mins > 0) {
            txt += TextToSpeechManager.formatCountdown(mins,
                    R.string.speechUnitOneMinute, R.string.speechUnitTwoMinutes,
                    R.string.speechUnitThreeMinutes, R.string.speechUnitFourMinutes,
                    R.string.speechUnitManyMinutes);
        }

        TrackingManager.announce(txt, 2);
    }

    /**
     * For unit 4, the gasoline-liter word forms are used. Any other unit is spoken as the number
     * followed by Prefs' label for that unit. Either way, the text is wrapped in the speechEnergy
     * template.
     */
    public static void announceEnergy(double total, int unit) {
        CharSequence txt;

        if (unit != 4) {
            txt = TextToSpeechManager.withUnit(total, Prefs.getUnitLabel(unit));
        } else {
            txt = TextToSpeechManager.formatCountdown(total,
                    R.string.speechUnitOneLiterOfGasoline, R.string.speechUnitTwoLitersOfGasoline,
                    R.string.speechUnitThreeLitersOfGasoline, R.string.speechUnitFourLitersOfGasoline,
                    R.string.speechUnitManyLitersOfGasoline);
        }

        final String spoken = String.format(AppUtils.getCachedString(R.string.speechEnergy),
                                                      txt);

        TrackingManager.announce(spoken, 2);
    }

    /**
     * Speaks just the number rounded to one decimal, with no unit or template.
     */
    public static void announceRawDistance(double total) {
        TrackingManager.announce(MyUtils.formatDecimals(total, 1), 2);
    }

    /**
     * Fills the speechRadius template with distanceText, so meters must already be in kilometers
     * or miles as distanceText expects. The trend suffix is then appended.
     */
    public static void announceRadius(double meters, boolean metric, int diff) {
        final String spoken = String.format(AppUtils.getCachedString(R.string.speechRadius),
                                                      distanceText(meters, metric))
                                      + trendSuffix(diff);

        TrackingManager.announce(spoken, 2);
    }

    /**
     * Stays silent when Smoothing rejects the value or when formatCount returns empty text.
     * Otherwise the formatted count fills the speechSteps template.
     */
    public static void announceSteps(double total) {
        if (Smoothing.isValid(total)) {
            CharSequence str = MeterFormatter.formatCount(App.getAppContext(),
                                                                        total);

            if (MyUtils.isNotEmpty(str)) {
                TrackingManager.announce(String.format(AppUtils.getCachedString(R.string.speechSteps),
                                                  str.toString()),
                                     2);
            }
        }
    }

    /**
     * Divisor that computeStep applies to energy candidates and fixed energy intervals. Unit 2
     * divides by 0.2, so a candidate of 10 becomes 50. Unit 3 divides by 200 and unit 4 by 1000,
     * so 500 becomes 2.5 and 0.5. Every other unit keeps values as they are.
     */
    public static double unitScale(int unit) {
        double ret;

        switch (unit) {
            case 2:
                ret = 0.2;
                break;

            case 3:
                ret = 200.0;
                break;

            case 4:
                ret = 1000.0;
                break;

            default:
                ret = 1.0;
                break;
        }

        return ret;
    }

    /**
     * Maps a trend sign to a spoken suffix: positive gives ", increasing" text, negative gives ",
     * decreasing" text, and zero gives an empty string.
     */
    public static String trendSuffix(int diff) {
        String suffix = "";

        if (diff > 0) {
            suffix = ", " + AppUtils.getCachedString(R.string.speechIncreasing);
        } else if (diff < 0) {
            suffix = ", " + AppUtils.getCachedString(R.string.speechDecreasing);
        }

        return suffix;
    }

    /**
     * Despite the parameter name, the value is in kilometers when metric is true and in miles
     * otherwise, as the callers pass it. The whole part is spoken in large units, and the
     * fraction, converted to the small unit and reduced modulo 1000 or 5280, is spoken in small
     * units.
     */
    public static String distanceText(double meters, boolean metric) {
        String txt = "";

        // Each part is left out when its integer value is zero, so a value under one small unit
        // gives an empty string.
        if (metric) {
            long km = (long)meters;
            // The modulo keeps only the part below one kilometer, because the whole kilometers are
            // already covered by km.
            long m = (long)(UnitConverter.kmToMeters(meters) % 1000.0);

            if (km > 0) {
                txt = "" + TextToSpeechManager.formatCountdown(km,
                        R.string.speechUnitOneKilometer, R.string.speechUnitTwoKilometers,
                        R.string.speechUnitThreeKilometers, R.string.speechUnitFourKilometers,
                        R.string.speechUnitManyKilometers);

                txt += " ";
            }

            if (m > 0) {
                txt += TextToSpeechManager.formatCountdown(m,
                        R.string.speechUnitOneMeter, R.string.speechUnitTwoMeters,
                        R.string.speechUnitThreeMeters, R.string.speechUnitFourMeters,
                        R.string.speechUnitManyMeters);
            }
        } else {
            long miles = (long)meters;
            // Converts the full mileage to feet and keeps what is left over after whole miles,
            // 5280 feet each.
            long feet = (long)(UnitConverter.milesToFeet(meters) % 5280.0);

            if (miles > 0) {
                txt = "" + TextToSpeechManager.formatCountdown(miles,
                        R.string.speechUnitOneMile, R.string.speechUnitTwoMiles,
                        R.string.speechUnitThreeMiles, R.string.speechUnitFourMiles,
                        R.string.speechUnitManyMiles);

                txt += " ";
            }

            if (feet > 0) {
                txt += TextToSpeechManager.formatCountdown(feet,
                        R.string.speechUnitOneFeet, R.string.speechUnitTwoFeets,
                        R.string.speechUnitThreeFeets, R.string.speechUnitFourFeets,
                        R.string.speechUnitManyFeets);
            }
        }

        return txt;
    }

    /**
     * Unboxes the list into a primitive array. It returns null for a null list, and a null element
     * leaves 0.0 in its slot, which computeStep ignores because it only uses positive candidates.
     */
    private double[] toDoubleArray(ArrayList<Double> list) {
        double[] ret = null;

        if (null != list) {
            ret = new double[list.size()];

            for (int i = 0; i < list.size(); i++) {
                Double dbl = list.get(i);

                if (null != dbl) {
                    ret[i] = dbl;
                }
            }
        }

        return ret;
    }

    /**
     * Truncates the value to whole meters or feet, depending on metric. The value must already be
     * converted to that system. The result fills the speechAltitude template with the trend suffix
     * appended.
     */
    public static void announceAltitude(double meters, boolean metric, int diff) {
        String txt;

        if (metric) {
            long m = (long)meters;
            txt = "" + TextToSpeechManager.formatCountdown(m,
                    R.string.speechUnitOneMeter, R.string.speechUnitTwoMeters,
                    R.string.speechUnitThreeMeters, R.string.speechUnitFourMeters,
                    R.string.speechUnitManyMeters);
        } else {
            long feet = (long)meters;
            txt = "" + TextToSpeechManager.formatCountdown(feet,
                    R.string.speechUnitOneFeet, R.string.speechUnitTwoFeets,
                    R.string.speechUnitThreeFeets, R.string.speechUnitFourFeets,
                    R.string.speechUnitManyFeets);
        }

        final String spoken = String.format(AppUtils.getCachedString(R.string.speechAltitude),
                                                      txt) +
                                    trendSuffix(diff);

        TrackingManager.announce(spoken, 2);
    }

    /**
     * Speaks an ascent or a descent depending on the flag, using meter or feet word forms. Values
     * below 1 truncate to 0, and nothing is announced.
     */
    public static void announceClimb(double meters, boolean metric, boolean descent) {
        String txt = "";

        long es = (long)meters;

        // Guards on the truncated value, so 0.9 is silent. The branches below recompute the same
        // truncation.
        if (es > 0) {
            if (metric) {
                long m = (long)meters;
                txt = "" + TextToSpeechManager.formatCountdown(m,
                        R.string.speechUnitOneMeter, R.string.speechUnitTwoMeters,
                        R.string.speechUnitThreeMeters, R.string.speechUnitFourMeters,
                        R.string.speechUnitManyMeters);
            } else {
                long feet = (long)meters;
                txt = "" + TextToSpeechManager.formatCountdown(feet,
                        R.string.speechUnitOneFeet, R.string.speechUnitTwoFeets,
                        R.string.speechUnitThreeFeets, R.string.speechUnitFourFeets,
                        R.string.speechUnitManyFeets);
            }

            final String spoken = String.format(AppUtils.getCachedString(descent ? R.string.speechDescent : R.string.speechAscent),
                                                          txt);
            TrackingManager.announce(spoken, 2);
        }
    }

    /**
     * Pulls every interval from Prefs. Until this runs, the fields keep their declared defaults:
     * -1 for most intervals, meaning candidate-based steps, and 0 for elevation, meaning disabled.
     * A change in preferences has no effect on tally() until this method is called again.
     */
    public void refreshSettings() {
        //
        // Update all preferences related to tallying.
        //
        distanceInterval = Prefs.getSoundEffectsTallyDistance();
        // The displacement (apogee/perigee) tally reads this interval, so it comes from the radius
        // preference.
        elevationInterval = Prefs.getSoundEffectsTallyRadius();
        durationInterval = Prefs.getSoundEffectsTallyDuration();
        ascentInterval = Prefs.getSoundEffectsTallyAscent();
        descentInterval = Prefs.getSoundEffectsTallyDescent();
        // Despite its name, energyInterval drives the maximum-altitude tally, and it comes from
        // the altitude preference.
        energyInterval = Prefs.getTallyAltitude();
        timeInterval = Prefs.getSoundEffectsTallyClock();
        stepsInterval = Prefs.getSoundEffectsTallySteps();
        // The energy-consumption tally reads fuelInterval, so it is filled from the energy
        // preference.
        fuelInterval = Prefs.getSoundEffectsTallyEnergy();
    }

    /**
     * Does nothing while the announcer is disabled or eco mode is on, and the tallying flag is
     * left unchanged in those cases. A call with false only records that tallying stopped. The
     * next call with true first runs resume(), which rebases both snapshots to the present, so
     * progress made during the gap is not announced. Inline announcements sleep 1.5 s while lock
     * is held, so pause(), resume() and reset() from other threads wait until the call finishes.
     */
    public void tally(boolean tallying) {
        synchronized (lock) {
            if (enabled) {
                if (TrackingManager.isEcoModeOff()) {
                    // resume() also takes lock, which works here because Java monitors are
                    // reentrant.
                    if (tallying && !this.tallying) {
                        // Resume tallying.
                        resume();
                    }

                    this.tallying = tallying;

                    if (tallying) {
                        // Compare the current totals with the previous ones and announce crossed thresholds.

                        // Save old values.
                        currentStats.copyTo(previousStats);

                        // Load the current totals.
                        currentStats.copyFrom(TrackingManager.getCurrentTrack());

                        // Each block below reads these two snapshots. Because previousStats was
                        // just overwritten with the last values, the two always differ by one
                        // call's worth of progress.
                        RideTotals curr = currentStats;
                        RideTotals prev = previousStats;

                        //
                        // Distance tally
                        //
                        {
                            boolean metric = ActivitySettings.isMetricDistance();
                            double distance = metric ? UnitConverter.metersToKilometers(curr.getDistance())
                                                     : UnitConverter.metersToMiles(curr.getDistance());

                            // The step is chosen from the current distance. A non-positive result,
                            // such as a zero interval or no candidate below the distance, turns
                            // this tally off for the call.
                            double distanceStep = distanceStep(distance, distanceInterval);

                            if (distanceStep > 0) {
                                // Previous distance value.
                                double oldDistance = metric ? UnitConverter.metersToKilometers(prev.getDistance())
                                                            : UnitConverter.metersToMiles(prev.getDistance());

                                // Slot index: how many whole steps fit in the new distance.
                                // Example: with step 5 km, a distance of 10.2 gives i = 2, and an
                                // old distance of 9.8 gives 1, so 10 km is announced.
                                long i = (long)(distance / distanceStep);

                                // Only upward crossings count, and only past the first step. If
                                // several boundaries are crossed in one call, only the highest, i
                                // * step, is spoken.
                                if (i > 0 && i > (long)(oldDistance / distanceStep))
                                {
                                    // Speak the distance.
                                    TrackingManager.setMode(10);
                                    // Each inline announcement follows the same pattern: set the
                                    // tracking mode, wait 1.5 s, then speak.
                                    ThreadUtils.sleepMillis(1500L);

                                    announceDistance(i * distanceStep, metric);
                                }
                            }
                        }

                        //
                        // Apogee and perigee tally
                        //
                        {
                            // Same unit handling as the distance tally, but applied to cumulative
                            // displacement and the interval from the radius preference.
                            boolean metric = ActivitySettings.isMetricDistance();
                            double distance = metric ? UnitConverter.metersToKilometers(curr.getDisplacementCumulative())
                                                     : UnitConverter.metersToMiles(curr.getDisplacementCumulative());

                            double distanceStep = distanceStep(distance, elevationInterval);

                            if (distanceStep > 0) {
                                // Previous distance value.
                                double oldDistance = metric ? UnitConverter.metersToKilometers(prev.getDisplacementCumulative())
                                                            : UnitConverter.metersToMiles(prev.getDisplacementCumulative());

                                // Unlike the distance tally, this one reacts to a slot change in
                                // either direction, so shrinking displacement is announced as
                                // well.
                                long i = (long)(distance / distanceStep);
                                long j = (long)(oldDistance / distanceStep);

                                if (i > 0 && i != j)
                                {
                                    // max(i, j) * step is the boundary between the two slots.
                                    // Example: j = 3 and i = 2 with step 1 give 3.0 and trend -1,
                                    // "decreasing". Moving from j = 2 to i = 3 also gives 3.0,
                                    // with trend +1.
                                    double step = MyUtils.max(i, j) *
                                                  distanceStep;

                                    // Queued, not spoken inline, so the radius buffer's dispatcher
                                    // does the mode switch, wait and speech.
                                    radiusQueue.offer(new TallyEvent(step, metric, MyUtils.signum((int)(i - j))));
                                }
                            }
                        }

                        //
                        // Duration tally
                        //
                        {
                            // Duration is divided by 60 to give minutes, which is the unit of the
                            // duration interval and of announceDuration. This assumes getDuration
                            // returns seconds.
                            double duration = curr.getDuration() / 60.0;

                            double durationStep = durationStep(duration, durationInterval);

                            if (durationStep > 0) {
                                double oldDuration = prev.getDuration() / 60.0;
                                long i = (long)(duration / durationStep);

                                // Same upward-only slot rule as distance. Example: with step 15, a
                                // move from 29.9 to 30.1 minutes gives i = 2 against 1, and "30
                                // minutes" is spoken.
                                if (i > 0 && i > (long)(oldDuration / durationStep))
                                {
                                    // Speak the duration.
                                    TrackingManager.setMode(11);
                                    ThreadUtils.sleepMillis(1500L);

                                    announceDuration(i * durationStep);
                                }
                            }
                        }

                        // Elevation ascent tally
                        {
                            double ascent;
                            // Ascent and descent use the altitude system setting, not the distance
                            // one. In imperial mode, both snapshots are converted to feet before
                            // the slot comparison, so a boundary is always measured in the
                            // announced unit.
                            boolean metric = ActivitySettings.isMetricAltitude();

                            if (metric) {
                                ascent = curr.altitudeAscent;
                            } else {
                                ascent = UnitConverter.metersToFeet(curr.altitudeAscent);
                            }

                            // The step is picked from the ascent candidate list, or the fixed
                            // ascent interval when that is not negative.
                            double ascentStep = ascentStep(ascent, ascentInterval);

                            if (ascentStep > 0) {
                                double oldAscent;
                                if (metric) {
                                    oldAscent = prev.altitudeAscent;
                                } else {
                                    oldAscent = UnitConverter.metersToFeet(prev.altitudeAscent);
                                }

                                long i = (long)(ascent / ascentStep);

                                // Example: with step 100 m, an old ascent of 195 and a new ascent
                                // of 205 give i = 2 against 1, so "200 meters" of ascent is
                                // spoken.
                                if (i > 0 && i > (long)(oldAscent / ascentStep))
                                {
                                    // Speak the ascent.
                                    TrackingManager.setMode(12);
                                    ThreadUtils.sleepMillis(1500L);

                                    announceClimb(i * ascentStep, metric, false);
                                }
                            }
                        }

                        // Elevation descent tally
                        {
                            double descent;
                            // Mirrors the ascent block. Descent uses the same candidate list but
                            // its own interval.
                            boolean metric = ActivitySettings.isMetricAltitude();

                            if (metric) {
                                descent = curr.altitudeDescent;
                            } else {
                                descent = UnitConverter.metersToFeet(curr.altitudeDescent);
                            }

                            // descentStep draws on the ascent candidate list, so both tallies step
                            // through the same round numbers.
                            double descentStep = descentStep(descent, descentInterval);

                            if (descentStep > 0) {
                                double oldDescent;
                                if (metric) {
                                    oldDescent = prev.altitudeDescent;
                                } else {
                                    oldDescent = UnitConverter.metersToFeet(prev.altitudeDescent);
                                }

                                long i = (long)(descent / descentStep);

                                // After the check, announceClimb is called with descent = true,
                                // which switches to the descent template.
                                if (i > 0 && i > (long)(oldDescent / descentStep))
                                {
                                    // Speak the descent.
                                    TrackingManager.setMode(13);
                                    ThreadUtils.sleepMillis(1500L);

                                    announceClimb(i * descentStep, metric, true);
                                }
                            }
                        }

                        // Altitude tally
                        if (0 < energyInterval)
                        {
                            // Runs only when both snapshots hold a valid maximum altitude, so a
                            // missing altitude reading skips the tally instead of producing a
                            // false crossing. The interval must be a fixed positive value, because
                            // no candidate list is used here.
                            if (Smoothing.isValid(curr.altitudeMax) && Smoothing.isValid(prev.altitudeMax)) {
                                boolean metric = ActivitySettings.isMetricAltitude();
                                double energy = metric ? curr.altitudeMax :
                                                         UnitConverter.metersToFeet(curr.altitudeMax);

                                double oldEnergy = metric ? prev.altitudeMax :
                                                            UnitConverter.metersToFeet(prev.altitudeMax);

                                // The current and previous maximum altitudes are bucketed by the
                                // fixed interval. Unlike other tallies, there is no i > 0
                                // condition, so crossings near or below zero also count.
                                long i = (long)(energy / energyInterval);
                                long j = (long)(oldEnergy / energyInterval);

                                // Any slot change in either direction queues the crossed boundary.
                                // The altitude buffer speaks it with the trend sign.
                                if (i != j)
                                {
                                    // Boundary crossed between the previous and the current altitude.
                                    double step = MyUtils.max(i, j) *
                                                  energyInterval;

                                    altitudeQueue.offer(new TallyEvent(step, metric, MyUtils.signum((int)(i - j))));
                                }
                            }
                        }

                        //
                        // Clock tally
                        //
                        if (0 < timeInterval)
                        {
                            // The clock tally compares minute-of-hour readings from two wall-clock
                            // times, not ride totals. This lets it fire even when no progress was
                            // made.
                            long now = MyUtils.currentTimeMillis();

                            // A lastTimeMillis of zero means no baseline yet: right after pause(),
                            // or on the first pass before resume() sets it. In that case only the
                            // memo is stored.
                            if (lastTimeMillis > 0 && TrackingManager.isEcoModeOff())
                            {
                                final DateTimeFormatter fmt = clockFormat;

                                // Both times are formatted as two-digit minute-of-hour in the
                                // system zone, so the hour itself takes no part in the comparison.
                                String clock = fmt.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()));
                                String prevClock = fmt.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimeMillis), ZoneId.systemDefault()));

                                if (MyUtils.isNotBlank(clock) && MyUtils.isNotBlank(prevClock))
                                {
                                    // Compare the minute slots of now and of the previous check.
                                    long i = (long)(Long.parseLong(clock) / timeInterval);
                                    // Example: with an interval of 15, 14:59 gives 59/15 = 3 and
                                    // 15:00 gives 0/15 = 0. The slots differ, so the time is
                                    // announced. Within 15:01 to 15:14, both give 0 and the tally
                                    // stays silent.
                                    long j = (long)(Long.parseLong(prevClock) / timeInterval);

                                    if (i != j) {
                                        // Announce the time.
                                        TrackingManager.setMode(15);
                                        ThreadUtils.sleepMillis(1500L);

                                        // The announcement uses the current time, not the boundary
                                        // value. The clock is spoken as it reads now.
                                        announceClock(now);
                                    }
                                }
                            }

                            //
                            // Update the last clock time memo.
                            //
                            // Note: If the announcements are disabled e.g. because of eco modes, we still should update the memo,
                            // so that we don't jump the boat later, after the next eco modes.
                            //
                            lastTimeMillis = now;
                        }

                        // Steps tally
                        {
                            // The steps tally is read from the step count on both snapshots.
                            double steps = curr.getStepCadenceCumulative();

                            // The steps value is read from getStepCadenceCumulative on both
                            // snapshots. The step is chosen by the usual candidate-or-fixed rule.
                            double stepsStep = stepsStep(steps, stepsInterval);

                            if (stepsStep > 0) {
                                double oldSteps = prev.getStepCadenceCumulative();
                                long i = (long)(steps / stepsStep);

                                // Same upward-only rule. Example: with step 1000, moving from 1990
                                // to 2010 gives i = 2 against 1, and "2000" steps is spoken.
                                if (i > 0 && i > (long)(oldSteps / stepsStep))
                                {
                                    // Speak the steps.
                                    TrackingManager.setMode(16);
                                    ThreadUtils.sleepMillis(1500L);

                                    announceSteps(i * stepsStep);
                                }
                            }
                        }

                        // Fuel tally
                        {
                            // The unit code chooses both the conversion and the divisor that
                            // scales candidates and fixed intervals in energyStep. The converted
                            // value and its step are therefore always in the same unit.
                            int unit = ActivitySettings.getEnergyUnits();
                            double energy = UnitConverter.convertByType(curr.getEnergy(), unit);
                            double energyStep = energyStep(energy, fuelInterval, unit);

                            if (energyStep > 0) {
                                double oldEnergy = UnitConverter.convertByType(prev.getEnergy(), unit);
                                long i = (long)(energy / energyStep);

                                // Same upward-only rule as the other cumulative tallies.
                                // announceEnergy picks the wording from the same unit code.
                                if (i > 0 && i > (long)(oldEnergy / energyStep))
                                {
                                    // Speak the energy consumption.
                                    TrackingManager.setMode(18);
                                    ThreadUtils.sleepMillis(1500L);

                                    announceEnergy(i * energyStep, unit);
                                }
                            }
                        }

                        // Runs only in test mode. It tracks the fractal estimate in tenths and
                        // reports each tenth crossed in either direction through the lap queue.
                        if (Constants.isTestMode()) {
                            // Test-mode tally in steps of 0.1.
                            {
                                // Runs only when a steps interval is available.
                                double stepsStep = stepsStep(1.0, stepsInterval);

                                // With d = 1.0, this gate is positive only when the steps interval
                                // is fixed and positive, or when a positive steps candidate is
                                // below 1. Otherwise the test tally is skipped.
                                if (stepsStep > 0) {
                                    // Both snapshots must hold a valid estimate, so a missing
                                    // value never looks like a crossing.
                                    if (Smoothing.isValid(curr.getFractalEstimate()) && Smoothing.isValid(prev.getFractalEstimate())) {
                                        double csmall = 0.1;

                                        // Current and previous count.
                                        long i = (long) (curr.getFractalEstimate() / csmall),
                                                j = (long) (prev.getFractalEstimate() / csmall);

                                        // Example: an estimate moving from 1.24 to 1.31 gives j =
                                        // 12 and i = 13, so 1.3 is queued with trend +1.
                                        if (i != j) {
                                            // Boundary crossed between the previous and the current count.
                                            double step = MyUtils.max(i, j) * csmall;

                                            // metric is fixed to true, and the dispatcher only
                                            // speaks the value.
                                            lapQueue.offer(new TallyEvent(step, true, MyUtils.signum((int) (i - j))));
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Loaded on first use and reused after that. A change to the resource list needs a new
     * instance to take effect.
     */
    public double[] ascentTallies() {
        if (null == ascentTallyValues) {
            ascentTallyValues = loadTallies(R.array.pref_tally_ascent_values);
        }

        return ascentTallyValues;
    }

    /**
     * Candidate-based when the ascent interval is negative, fixed otherwise. A zero interval
     * returns zero, which turns this tally off.
     */
    public double ascentStep(double ascent, double ascentThreshold) {
        return roundStep(ascent, ascentThreshold, ascentTallies());
    }

    /**
     * The divisor is 1, so candidates and fixed intervals keep their values.
     */
    public double roundStep(double d, double threshold, double[] vals) {
        return computeStep(d, threshold, vals, 1);
    }

    /**
     * A negative threshold means the step is picked from vals. The loop goes through the
     * candidates in their list order and keeps the last one below d, stopping early at one more
     * than d/5. A non-negative threshold is divided by the divisor and returned. The result is
     * non-positive when no candidate is below d, which the callers treat as off.
     */
    public double computeStep(double d, double threshold, double[] vals, double divisor) {
        // This is how we calculate the tally thresholds. We use array of values.
        // Feel free to improve this, if possible.

        if (threshold < 0) {
            // Pick a step from the candidate values.
            if (null != vals) {
                // With ascending candidates {1, 2, 5, 10} and d = 12: 1 and 2 are below d but 5 *
                // v is not above 12, so they are kept only as fallbacks. At 5, 5 * 5 = 25 > 12, so
                // 5 is chosen.
                for (double val: vals) {
                    if (val > 0) {
                        double v = val / divisor;

                        // Candidates at or above d can't have been crossed yet, so they are never
                        // chosen.
                        if (d > v) {
                            // A candidate is accepted once d is less than five of its steps. This
                            // keeps the first announcement within a few steps.
                            if (5 * v > d) {
                                // Close enough to use this value as a threshold.
                                threshold = v;
                                break;
                            } else {
                                // Present threshold is a suboptimal solution.
                                // Try to find a better solution.
                                threshold = v;
                            }
                        } else {
                            // Stopping at the first candidate not below d assumes the list rises.
                            // Example: with d = 0.5 against {1, ...}, the loop stops at once and
                            // the negative threshold is returned unchanged.
                            break;
                        }
                    }
                }
            }
        } else {
            // Fixed interval.
            threshold /= divisor;
        }

        // The result is either a chosen candidate, the scaled fixed interval, or the original
        // negative value when nothing fit.
        return threshold;
    }

    /**
     * Returns the ascent list itself, so descent steps are chosen from the same candidates as
     * ascent steps.
     */
    public double[] ascentTallyList() {
        return ascentTallies();
    }

    public double descentStep(double descent, double descentThreshold) {
        return roundStep(descent, descentThreshold, ascentTallyList());
    }

    /**
     * Lazily loaded distance candidates. They are shared by the distance tally and the
     * displacement tally.
     */
    public double[] distanceTallies() {
        if (null == distanceTallyValues) {
            distanceTallyValues = loadTallies(R.array.pref_tally_distance_values);
        }

        return distanceTallyValues;
    }

    /**
     * The same candidate list serves kilometers and miles, because the value passed in is already
     * converted.
     */
    public double distanceStep(double distance, double distanceThreshold) {
        return roundStep(distance, distanceThreshold, distanceTallies());
    }

    public double[] durationTallies() {
        if (null == durationTallyValues) {
            durationTallyValues = loadTallies(R.array.pref_tally_duration_values);
        }

        return durationTallyValues;
    }

    /**
     * The duration candidates are compared against minutes, which is the unit tally() passes in.
     */
    public double durationStep(double duration, double durationThreshold) {
        return roundStep(duration, durationThreshold, durationTallies());
    }

    /**
     * Lazily loaded energy candidates. energyStep divides them by the unit scale before use.
     */
    public double[] energyTallies() {
        if (null == energyTallyValues) {
            energyTallyValues = loadTallies(R.array.pref_tally_energy_values);
        }

        return energyTallyValues;
    }

    /**
     * For example, for unit 4 the divisor is 1000, so a candidate of 500 becomes a step of 0.5.
     */
    public double energyStep(double fuel, double fuelThreshold, int unit) {
        double scale = unitScale(unit);

        return computeStep(fuel, fuelThreshold, energyTallies(), scale);
    }

    /**
     * Lazily loaded steps candidates. They are used by the steps tally and by the test-mode gate.
     */
    public double[] stepsTallies() {
        if (null == stepsTallyValues) {
            stepsTallyValues = loadTallies(R.array.pref_tally_steps_values);
        }

        return stepsTallyValues;
    }

    /**
     * The divisor is 1 here, so candidates and a fixed interval are compared to the step count as
     * they stand.
     */
    public double stepsStep(double steps, double stepsThreshold) {
        return roundStep(steps, stepsThreshold, stepsTallies());
    }

    /**
     * Reads a string array resource and keeps each positive parsed number after the fifth entry,
     * in the order they appear. The result is never null but can be empty, and in that case
     * computeStep finds no candidate.
     */
    public double[] loadTallies(int values) {
        ArrayList<Double> thresholds = new ArrayList<Double>();

        // A null array leaves the list empty, so the method still returns a zero-length array.
        String[] items = MyUtils.getStringArray(App.getAppContext(), values);
        if (null != items) {
            int i = 0;

            for (String item: items) {
                ++i;

                // The first five entries are skipped.
                if (i > 5) {
                    // The parse is given -1 as its default, and only positive results pass the
                    // next check.
                    double tally = MyUtils.parseDouble(item, -1);

                    if (tally > 0) {
                        thresholds.add(tally);
                    }
                }
            }
        }

        return toDoubleArray(thresholds);
    }

    /**
     * Takes the present totals as the baseline for both snapshots and the present time as the
     * clock baseline, then enables announcing. Anything accumulated before this point is never
     * announced.
     */
    public void resume() {
        synchronized (lock) {
            // Load the current totals and take them as the starting point.
            currentStats.copyFrom(TrackingManager.getCurrentTrack());
            // After this copy, both snapshots are equal, so the next tally() only sees progress
            // made after this point.
            currentStats.copyTo(previousStats);

            // Reset time, because we need to know current time as a starting point.
            lastTimeMillis = MyUtils.currentTimeMillis();

            // Re-enables the announcer after pause(). tally() checks this flag before doing
            // anything.
            enabled = true;
        }
    }

    /**
     * Disables announcing and clears both snapshots. Until resume() runs, tally() returns without
     * reading totals.
     */
    public void pause() {
        synchronized (lock) {
            enabled = false;

            // Reset tallies.
            currentStats.resetRide();
            previousStats.resetRide();

            // A zero memo tells the clock tally to skip its first comparison after re-enabling.
            lastTimeMillis = 0;
        }
    }

    /**
     * Clears everything and rebases on the present totals and time, as one atomic step under lock.
     * The nested locking in pause() and resume() is allowed because Java monitors are reentrant.
     */
    public void reset() {
        synchronized (lock) {
            pause();
            resume();
        }
    }
}
