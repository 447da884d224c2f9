/*
 * Keeps the running figures of one ride together with all-time totals: distances and durations
 * from several sources, energy and its five parts, live speed, acceleration, altitude and climb
 * values, and fifteen ValueTrack slots that each hold a current interval, a min and max, and
 * time-weighted sums. Callers feed it through the set, add and update methods, and updateFilters
 * ages out stale live values through HoldFilter and each track's CurrentTimeout. toJson and
 * fromJson persist it, and copyTo, copyFrom and mergeTotals move data between instances. Each
 * field group has its own lock object, the tracks and EnergyTotals lock on themselves, and the
 * dirty flag tells a persisting caller that something changed since it last asked.
 */
package app.meter;

import android.util.Pair;

import app.collect.Accumulator;
import app.collect.DoubleAccumulator;
import app.collect.JsonHelper;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.RideTracker;
import app.tracking.SlopeEstimator;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;

import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

/**
 * RideTotals
 * Accumulates and smooths metrics for a ride while providing JSON export,
 * per-track statistics, and synchronized access helpers.
 */
public final class RideTotals
{
    // Marks a value that has not been set
    static final double INVALID = -8.900295434028806e-308;

    /**
     * Size of segments. Every TRACK_ index below must be unique and smaller than this count,
     * because segment() indexes the array without a check and a larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int TRACKS_COUNT             = 15;
    /**
     * Slot numbers into segments. The JSON keys for the tracks are chosen by the getXxxJson and
     * setXxxJson helpers, not by these numbers, so renumbering a slot does not change the saved
     * format.
     */
    private static final int TRACK_CADENCE            = 0;
    private static final int TRACK_HEART_RATE         = 1;
    private static final int TRACK_SLOPE              = 2;
    private static final int TRACK_CADENCE_RATIO      = 3;
    private static final int TRACK_FTP_ENERGY         = 4;
    private static final int TRACK_MECHANICAL_ENERGY  = 5;
    private static final int TRACK_KINETIC_ENERGY     = 6;
    private static final int TRACK_STEP_CADENCE       = 7;
    private static final int TRACK_DISPLACEMENT       = 8;
    private static final int TRACK_TEMPERATURE        = 9;
    private static final int TRACK_PRESSURE           = 10;
    private static final int TRACK_HUMIDITY           = 11;
    /**
     * The power track is the only one that toJson does not write as its own object. Only its max
     * and min are saved, under the real-power keys.
     */
    private static final int TRACK_POWER              = 12;
    private static final int TRACK_POWER_BALANCE      = 13;
    private static final int TRACK_BRAKING_ENERGY     = 14;

    /**
     * Five energy parts that sum() adds up. Every method locks the instance, so a caller that
     * reads several fields at once, as RideTotals does, locks this same object.
     */
    public static class EnergyTotals
    {
        public double climbing       = 0;
        public double dragging       = 0;
        public double accelerating   = 0;
        public double rolling        = 0;
        public double basal          = 0;
        
        public EnergyTotals()
        {
            clear();
        }
        
        /**
         * Adds each part of nrg to the matching part here. A null argument is ignored.
         */
        public synchronized void add(EnergyTotals nrg)
        {
            if (nrg != null)
            {
                climbing     += nrg.climbing;
                dragging     += nrg.dragging;
                accelerating += nrg.accelerating;
                rolling      += nrg.rolling;
                basal        += nrg.basal;
            }
        }

        /**
         * Overwrites all five parts with those of nrg and returns this for chaining. A null
         * argument leaves the values as they were.
         */
        public synchronized EnergyTotals set(EnergyTotals nrg)
        {
            if (nrg != null)
            {
                climbing     = nrg.climbing;
                dragging     = nrg.dragging;
                accelerating = nrg.accelerating;
                rolling      = nrg.rolling;
                basal        = nrg.basal;
            }
            
            return this;
        }

        /**
         * Returns the parts as whole-number percentages in the order climbing, dragging,
         * accelerating, rolling, basal. Each share is rounded on its own, and the rounding error
         * is then moved onto the largest share so the array sums to 100. When sum() is zero or
         * negative the raw part values are returned unchanged, not percentages.
         */
        public synchronized double[] getRoundedShares()
        {
            double[] percentages = { climbing, dragging, accelerating, rolling, basal };
            double sum = sum();

            if (sum > 0)
            {
                double inverseSum = 1.0 / sum;
                long totalRounded = 0;

                double maxVal = 0;
                // maxIndex starts at 0, so if every rounded share is zero the whole correction
                // lands on climbing.
                int maxIndex = 0;

                for (int i = 0; i < percentages.length; ++i)
                {
                    long roundedShare = Math.round( UnitConverter.toPercent( percentages[i] * inverseSum ) );

                    percentages[i] = roundedShare;
                    totalRounded += roundedShare;

                    // Find the maximum
                    if (percentages[i] > maxVal)
                    {
                        maxVal   = percentages[i];
                        // The test is a strict greater-than, so among equal largest shares the
                        // first one is kept. For parts 1, 1, 1, 0, 0 the shares round to 33, 33,
                        // 33, 0, 0 and climbing is chosen.
                        maxIndex = i;
                    }
                }

                // Make the rounded percentages add up to 100%
                if (totalRounded != 100)
                {
                    // The correction can go either way. In the example above the total is 99, so
                    // climbing becomes 34. Two halves that round to 51 and 50 would total 101, and
                    // the 51 would drop to 50.
                    percentages[maxIndex] += (100 - totalRounded);
                }
            }

            return percentages;
        }

        /**
         * Plain sum of the five parts. getRoundedShares divides by it, and getEnergyPartsSum
         * exposes it.
         */
        public synchronized double sum()
        {
            return climbing + dragging + accelerating + rolling + basal;
        }

        /**
         * Zeroes all parts. It is final, so a subclass cannot change what the constructor runs.
         */
        public final synchronized void clear()
        {
            climbing     = 0;
            dragging     = 0;
            accelerating = 0;
            rolling      = 0;
            basal        = 0;
        }
    }
    
    /**
     * State of one metric: the current interval with an expiry, the smallest and largest intervals
     * seen, and two pairs of running sums (cumulative over duration, and cumulative2 over
     * argument) from which RideTotals derives averages. All mutators lock the instance. RideTotals
     * locks the same object when a compare and a set span several calls.
     */
    public static class ValueTrack
    {
        // Clears the current value when it has not been updated for too long
        private class CurrentTimeout
        {
            /**
             * Multiplier on the tracking update interval. The timeout is at least 2.25 intervals
             * and never shorter than the track's windowLength.
             */
            private final double factor = 2.25;

            /**
             * Nanoseconds after the last start() before check() clears the current value.
             */
            private volatile long timeout = UnitConverter.secondsToNanos(15.0);
            /**
             * The update interval that the timeout was last computed from. It starts at the same
             * 750 ms that HoldFilter assumes, so an unchanged interval costs only one comparison
             * in updateTimeout.
             */
            private volatile long lastInterval = UnitConverter.millisecondsToNanoseconds(750L);
            /**
             * Sentinel until start() runs. The ValueTrack constructor calls clear(), which calls
             * start(), so the sentinel is replaced before the track is used. check() skips any
             * start time that Smoothing.isValidTime rejects.
             */
            private volatile long startTime = Long.MIN_VALUE;
            /**
             * Set by expire() so that a cleared value is not cleared again on every check. start()
             * rearms it.
             */
            private volatile boolean expired = false;
            
            public CurrentTimeout()
            {
                // Picks up the tracking interval at construction. If that interval equals the 750
                // ms starting value, timeout keeps its 15 s start.
                updateTimeout();
            }
            
            /**
             * Recomputes timeout only when the tracking update interval changed since the last
             * call.
             */
            private void updateTimeout()
            {
                long newInterval = UnitConverter.millisecondsToNanoseconds( TrackingManager.getUpdateInterval() );
                
                if (newInterval != lastInterval)
                {
                    // For example, a 1000 ms interval with the default 15 s window gives max(2.25
                    // s, 15 s) = 15 s. windowLength is read from the enclosing ValueTrack, and
                    // setWindowLength recomputes the timeout from the last seen update interval.
                    timeout = Math.max((long)(newInterval * factor), windowLength);
                    lastInterval = newInterval;
                }
            }
            
            /**
             * Clears the current value once more than timeout has passed between the last start()
             * and t, a nanoTime reading that checkSegmentTimeouts shares across all tracks. It
             * locks the outer ValueTrack, so it cannot interleave with setCurrent or clear.
             */
            public void check(long t)
            {
                synchronized (ValueTrack.this)
                {
                    if ( !expired && Smoothing.isValidTime(startTime) )
                    {
                        // The interval is read again on every check, so a change of tracking rate
                        // takes effect even while no new samples arrive.
                        updateTimeout();
                        
                        if ( MyUtils.isTimeElapsed(t, startTime, timeout) )
                        {
                            expire();
                        }
                    }
                }
            }
            
            /**
             * Replaces the current interval with a fresh Smoothing.Interval. setCurrent calls
             * start(), which sets expired to false, so the flag must be set after that call. In
             * the other order the track would never count as expired.
             */
            public void expire()
            {
                synchronized (ValueTrack.this)
                {
                    setCurrent( new Smoothing.Interval() );
                    
                    expired = true;
                }
            }
            
            /**
             * Rearms the timeout from the current nanoTime and clears the expired flag. setCurrent
             * and clear call it.
             */
            public void start()
            {
                synchronized (ValueTrack.this)
                {
                    startTime = MyUtils.nanoTime();
                    expired = false;
                }
            }
        }
        
        /**
         * The live value. Its scale is what getCurrent returns. setCurrent and copyCurrentFrom
         * replace it, and expire empties it.
         */
        private final Smoothing.Interval rangeAll = new Smoothing.Interval();
        
        // Min/Max
        private final Smoothing.Interval minRange = new Smoothing.Interval();
        /**
         * For both min and max, the value getters read the scale and the deviation getters read
         * the offset. Only RideTotals' update and set methods decide when they change.
         */
        private final Smoothing.Interval maxRange = new Smoothing.Interval();
        
        /**
         * Running sums start at INVALID. Each add method first turns a sum that Smoothing.isValid
         * rejects into 0.0, and toJson leaves INVALID sums out.
         */
        private volatile double cumulative          = INVALID;
        private volatile double cumulative2         = INVALID;
        
        /**
         * durationCumulative is the divisor for cumulative in the average getters.
         * argumentCumulative2 is the divisor for cumulative2.
         */
        private volatile double durationCumulative  = INVALID;
        private volatile double argumentCumulative2 = INVALID;
        
        /**
         * Lower bound of the current-value timeout, in nanoseconds. setWindowLength changes it.
         */
        private volatile long windowLength = UnitConverter.secondsToNanos(15.0);
        
        /**
         * Must stay declared after windowLength. The CurrentTimeout constructor reads windowLength
         * through updateTimeout, and field initialisers run in declaration order, so declared
         * earlier it would read 0.
         */
        private final CurrentTimeout currentTimeout = new CurrentTimeout();

        public ValueTrack ()
        {
            // Sets every sum to INVALID, empties the intervals and arms the timeout.
            clear();
        }
        
        /**
         * Copies range into the current interval and restarts the timeout, which also clears the
         * expired flag.
         */
        public void setCurrent(Smoothing.Interval range)
        {
            synchronized (this)
            {
                rangeAll.copyFrom(range);
                
                currentTimeout.start();
            }
        }
        
        public void setMax(Smoothing.Interval max)
        {
            synchronized (this)
            {
                maxRange.copyFrom(max);
            }
        }

        public void setMin(Smoothing.Interval min)
        {
            synchronized (this)
            {
                minRange.copyFrom(min);
            }
        }

        /**
         * Adds value to cumulative. A sum that Smoothing.isValid rejects is reset to 0.0 first, so
         * a first add of 3.0 yields 3.0.
         */
        public void addCumulative(double value)
        {
            synchronized (this)
            {
                if ( !Smoothing.isValid(cumulative) )
                {
                    cumulative = 0.0;
                }

                cumulative += value;
            }
        }
        
        /**
         * Same restart rule for the time divisor. RideTotals pairs this call with addCumulative
         * under the track lock, so the sum and its duration advance together.
         */
        public void addDuration(double value)
        {
            synchronized (this)
            {
                if ( !Smoothing.isValid(durationCumulative) )
                {
                    durationCumulative = 0.0;
                }

                durationCumulative += value;
            }
        }

        /**
         * Same restart rule for cumulative2, which is paired with addArgument.
         */
        public void addCumulative2(double value)
        {
            synchronized (this)
            {
                if ( !Smoothing.isValid(cumulative2) )
                {
                    cumulative2 = 0.0;
                }

                cumulative2 += value;
            }
        }
        
        public void addArgument(double value)
        {
            synchronized (this)
            {
                if ( !Smoothing.isValid(argumentCumulative2) )
                {
                    argumentCumulative2 = 0.0;
                }

                argumentCumulative2 += value;
            }
        }

        /**
         * Delegates to the timeout with the caller's timestamp, so every track in
         * checkSegmentTimeouts compares against the same instant.
         */
        public void checkTimeout(long t)
        {
            currentTimeout.check(t);
        }
        
        /**
         * Copies every value except windowLength and the timeout state, and ignores a null other.
         * Unlike setCurrent it does not restart the timeout, so the copied current value expires
         * on this track's existing start time.
         */
        public void copyFrom(final ValueTrack other)
        {
            if (other != null)
            {
                synchronized (this)
                {
                    rangeAll.copyFrom(other.rangeAll);
                    
                    minRange.copyFrom(other.minRange);
                    maxRange.copyFrom(other.maxRange);

                    cumulative = other.cumulative;
                    cumulative2 = other.cumulative2;
                    
                    durationCumulative = other.durationCumulative;
                    argumentCumulative2 = other.argumentCumulative2;
                }
            }
        }
        
        /**
         * Copies only the current interval, again without restarting the timeout.
         * copySegmentCurrentsFrom uses it to move live values between instances.
         */
        public void copyCurrentFrom(final ValueTrack other)
        {
            if (other != null)
            {
                synchronized (this)
                {
                    rangeAll.copyFrom(other.rangeAll);
                }
            }
        }
        
        /**
         * Clears the current value now instead of waiting for the timeout.
         */
        public void expireCurrent()
        {
            currentTimeout.expire();
        }

        /**
         * Reads min and max as a scale plus a deviation offset, followed by the four sums. Every
         * missing key keeps the field's present value, so a partial object updates only what it
         * names. The nested setters lock this again, which Java's reentrant monitors allow.
         */
        public void fromJson(JSONObject json)
        {
            if (json != null)
            {
                synchronized (this)
                {
                    Smoothing.Interval min = new Smoothing.Interval();
                    min.setScale( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueMinKey), getMin()) );
                    min.setOffset( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueMinDevKey), getMinDeviation()) );
                    setMin(min);

                    Smoothing.Interval max = new Smoothing.Interval();
                    max.setScale( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueMaxKey), getMax()) );
                    max.setOffset( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueMaxDevKey), getMaxDeviation()) );
                    setMax(max);

                    setCumulative( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueCumulativeKey), getCumulative()) );
                    
                    setDuration( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefDurationCumulativeKey), getDuration()) );

                    setCumulative2( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefValueCumulative2Key), getCumulative2()) );
                    
                    setArgument( JsonHelper.getDoubleOr(json, Prefs.getKey(R.string.prefArgumentCumulative2Key), getArgument()) );
                }
            }
        }
        
        /**
         * Writes the eight keys that fromJson reads. INVALID fields are left out by
         * putDoubleValue, so reading the object back keeps the reader's own values for them. The
         * current interval is not written.
         */
        public JSONObject toJson()
        {
            JSONObject result = new JSONObject();

            synchronized (this)
            {
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueMinKey), getMin());
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueMinDevKey), getMinDeviation());
                
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueMaxKey), getMax());
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueMaxDevKey), getMaxDeviation());
                
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueCumulativeKey), getCumulative());
                
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefDurationCumulativeKey), getDuration());

                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefValueCumulative2Key), getCumulative2());
                
                RideTotals.putDoubleValue(result, Prefs.getKey(R.string.prefArgumentCumulative2Key), getArgument());

                return result;
            }
        }
        
        // Getters:
        
        public double getDuration()
        {
            return durationCumulative;
        }
        
        public double getArgument()
        {
            return argumentCumulative2;
        }
        
        /**
         * Scale of the current interval. After expire() this is whatever a fresh
         * Smoothing.Interval holds.
         */
        public double getCurrent()
        {
            return rangeAll.getScale();
        }
        
        public double getCumulative()
        {
            return cumulative;
        }
        
        public double getCumulative2()
        {
            return cumulative2;
        }

        public double getMax()
        {
            return maxRange.getScale();
        }
        
        public double getMaxDeviation()
        {
            return maxRange.getOffset();
        }
        
        /**
         * Returns the live interval object, not a copy. updateRanges passes it straight into
         * updateSlopeRange and updatePowerRange.
         */
        public Smoothing.Interval getCurrentInterval()
        {
            return rangeAll;
        }
        
        public double getMin()
        {
            return minRange.getScale();
        }
        
        public double getMinDeviation()
        {
            return minRange.getOffset();
        }
        
        // Predicates:
        
        public boolean hasData()
        {
            // Same as isNotEmpty.
            return isNotEmpty();
        }
        
        /**
         * Builds a fresh, cleared ValueTrack on each call and compares against it. Any current
         * value, range or sum that differs from a new track counts as data.
         */
        public boolean isNotEmpty()
        {
            return !equalsTrack( new ValueTrack() );
        }
        
        /**
         * True when the current intervals match and equalsValues holds. A null other counts as
         * equal.
         */
        public boolean equalsTrack(ValueTrack other)
        {
            if (other != null)
            {
                synchronized (this)
                {
                    if (!rangeAll.equals(other.rangeAll))
                    {
                        return false;
                    }

                    return equalsValues(other);
                }
            }
            
            return true;
        }

        /**
         * Compares min, max and the four sums, with == on the doubles, and ignores the current
         * interval. Two tracks that differ only in their live value are therefore equal here, and
         * segmentsEqual relies on that. A NaN sum never compares equal.
         */
        public boolean equalsValues(ValueTrack other)
        {
            if (other != null)
            {
                synchronized (this)
                {
                    return minRange.equals(other.minRange)
                        && maxRange.equals(other.maxRange)
                        && cumulative == other.cumulative
                        && cumulative2 == other.cumulative2
                        && durationCumulative == other.durationCumulative
                        && argumentCumulative2 == other.argumentCumulative2;
                }
            }
            
            return true;
        }

        public void setDuration(double d)
        {
            synchronized (this)
            {
                durationCumulative = d;
            }
        }
        
        public void setArgument(double e)
        {
            synchronized (this)
            {
                argumentCumulative2 = e;
            }
        }
        
        /**
         * Sets the timeout floor and recomputes the timeout from the last seen update interval.
         * For example, a 750 ms interval gives 750 × 2.25 = 1.6875 s, so len wins whenever it is
         * larger.
         */
        public ValueTrack setWindowLength(long len)
        {
            windowLength = len;
            currentTimeout.timeout = Math.max((long)(currentTimeout.lastInterval * currentTimeout.factor), len);
            
            return this;
        }
        
        public void setCumulative(double v)
        {
            synchronized (this)
            {
                cumulative = v;
            }
        }

        public void setCumulative2(double v)
        {
            synchronized (this)
            {
                cumulative2 = v;
            }
        }
        
        /**
         * Empties the current, min and max intervals, sets every sum to INVALID and restarts the
         * timeout. windowLength is kept.
         */
        public final void clear()
        {
            synchronized (this)
            {
                rangeAll.reset();
                minRange.reset();
                maxRange.reset();

                cumulative  = INVALID;
                cumulative2 = INVALID;

                durationCumulative = INVALID;
                argumentCumulative2 = INVALID;
                
                currentTimeout.start();
            }
        }

        /**
         * Clears only the min and max. The current value and the sums stay.
         */
        public void clearMinMax()
        {
            synchronized (this)
            {
                minRange.reset();
                maxRange.reset();
            }
        }
    }
    
    /**
     * Ages out a live value that stopped being refreshed. Callers pass the value and the nanoTime
     * of its last update. Once more than holdWindow has passed, the value is either replaced by
     * INVALID or stepped toward zero. Each RideTotals setter that records a fresh sample calls
     * reset() and restamps its time, which ends any hold.
     */
    private static class HoldFilter
    {
        /**
         * holdWindow is at least 1.5 tracking update intervals and at least baseWindow.
         */
        private final double factor = 1.5;

        private final long baseWindow;
        /**
         * When true, a stale value becomes INVALID at once. When false, it decays toward zero in
         * steps. All four filters in RideTotals pass true.
         */
        private final boolean invalidateOnTimeout;
        /**
         * holding and holdStart mark when the current stale period began. lastStep limits how
         * often a decay step is taken.
         */
        private volatile boolean holding = false;
        private volatile long holdStart = 0;
        private volatile long lastStep = 0;
        private volatile long holdWindow = UnitConverter.secondsToNanos(15.0);
        private volatile long lastInterval = UnitConverter.millisecondsToNanoseconds(750L);

        public HoldFilter(double baseSeconds, boolean invalidateOnTimeout)
        {
            this.invalidateOnTimeout = invalidateOnTimeout;
            this.baseWindow = UnitConverter.secondsToNanos(baseSeconds);
            // With a 20 s base and the 750 ms starting interval this is max(1.125 s, 20 s) = 20 s.
            this.holdWindow = Math.max((long)(lastInterval * factor), baseWindow);
            updateInterval();
        }

        /**
         * Recomputes holdWindow when the tracking interval changed. For a 20 s base, only an
         * interval above 20 / 1.5 ≈ 13.33 s makes the interval term win.
         */
        private void updateInterval()
        {
            long newInterval = UnitConverter.millisecondsToNanoseconds(TrackingManager.getUpdateInterval());
            if (newInterval != lastInterval)
            {
                holdWindow = Math.max((long)(newInterval * factor), baseWindow);
                lastInterval = newInterval;
            }
        }

        // Invalidates (or steps down towards zero) a value that has not been updated within the hold window
        public synchronized double filter(double value, long lastValueTime, double zeroThreshold, double minStep)
        {
            // Only a valid value with a valid timestamp is filtered. On the decaying path a value
            // of exactly zero is left alone, because there is nothing to step.
            if ((invalidateOnTimeout || value != 0) && Smoothing.isValid(value) && Smoothing.isValidTime(lastValueTime))
            {
                updateInterval();
                long t = MyUtils.nanoTime();

                // Within the hold window the value passes through untouched.
                if (MyUtils.isTimeElapsed(t, lastValueTime, holdWindow))
                {
                    // holdStart is recorded once per stale period, so the 3 s limit below counts
                    // from when the value first went stale.
                    if (!holding)
                    {
                        holdStart = t;
                    }

                    holding = true;

                    // reset() ends the hold, so the next stale call starts a new period. The
                    // returned INVALID is what the caller stores.
                    if (invalidateOnTimeout)
                    {
                        reset();
                        value = INVALID;
                    }
                    else if (MyUtils.isTimeElapsed(t, lastStep, UnitConverter.millisecondsToNanoseconds(200L) / 2L))
                    {
                        // A decay step is taken at most every 100 ms (half of 200 ms). Between
                        // steps the value comes back unchanged.
                        double out;

                        if (value != 0)
                        {
                            // Each step removes 20% of the value, but at least minStep, and keeps
                            // its sign. For example, 5.0 with minStep 0.28 steps by 1.0 to 4.0,
                            // while 0.2 would step by 0.28.
                            double step = Math.signum(value) * Math.max(minStep, Math.abs(0.2 * value));

                            // A step larger than the value would cross zero, so the result snaps
                            // to 0 instead. The 0.2 above becomes 0.
                            if (Math.abs(value) >= Math.abs(step))
                            {
                                out = value - step;
                            }
                            else
                            {
                                out = 0;
                            }

                            lastStep = t;
                        }
                        else
                        {
                            out = value;
                        }

                        // The decayed value is kept only while the input is at or above
                        // zeroThreshold and less than 3 s have passed since the hold began.
                        // Otherwise the filter resets and returns 0.
                        if (!(Math.abs(value) < zeroThreshold) && !MyUtils.isTimeElapsed(t, holdStart, UnitConverter.millisecondsToNanoseconds(3000L)))
                        {
                            value = out;
                        }
                        else
                        {
                            reset();
                            value = 0;
                        }
                    }
                }
            }

            return value;
        }

        /**
         * Ends any hold. The setters call this whenever a new sample arrives.
         */
        public synchronized void reset()
        {
            holding = false;
            holdStart = 0;
            lastStep = 0;
        }
    }
    
    /**
     * One ValueTrack per TRACK_ index, filled in the constructor and never replaced. That is why
     * the track objects can serve as locks.
     */
    private final ValueTrack[] segments = new ValueTrack[TRACKS_COUNT];

    /**
     * All-time totals across rides, guarded by totalsLock where they are added to or read.
     * resetRide leaves them alone, while subtractRideFromTotals and mergeTotals adjust them.
     */
    private volatile double totalDistance      = 0;
    private volatile double totalDuration      = 0;
    public volatile double totalAscent        = 0;
    public volatile double totalDescent       = 0;
    
    private volatile double totalEnergy            = 0;
    private volatile double totalBrakingEnergy     = 0;
    private volatile double totalMechanicalEnergy  = 0;
    
    /**
     * Millisecond timestamps, as getElapsedSeconds converts their difference with millisToSeconds.
     * totalsDate marks when the all-time totals began and firstActivityDate when this ride began.
     * 0 means not set.
     */
    public volatile long    totalsDate         = 0;
    public volatile long    lastActivityDate   = 0;
    public volatile long    firstActivityDate  = 0;
    public volatile long    autopauseCount     = 0;
    public volatile long    rebootsCount       = 0;
    public volatile long    locationsCount     = 0;
    public volatile long    inaccurateLocationCount = 0;
    
    // Set by each change of the ride and cleared when isDirty reads it.
    private volatile boolean dirty = false;
    
    /**
     * Live speed. updateSpeed writes it, and updateFilters replaces it once no sample has arrived
     * within the hold window.
     */
    private volatile double speed        = INVALID;
    public volatile double speedMax      = INVALID;
    
    private volatile double acceleration = INVALID;
    
    public volatile double accelerationMin = INVALID;
    public volatile double accelerationMax = INVALID;
    
    /**
     * The ride distance, which also feeds totalDistance. The GNSS and sensor accumulators below do
     * not feed the total, and the sensor one has no correction sum.
     */
    private final DoubleAccumulator distance = new DoubleAccumulator();
    private volatile double distanceCorrection = 0;
    
    private final DoubleAccumulator distanceFromGnss = new DoubleAccumulator();
    private volatile double distanceCorrectionFromGnss = 0;

    private final DoubleAccumulator distanceFromSensor = new DoubleAccumulator();
    
    /**
     * Moving-time clocks, of which only duration feeds totalDuration. pause clears the timestamps
     * of these three but not that of elapsedTime.
     */
    private final Accumulator duration = new Accumulator();
    private final Accumulator durationFromGnss = new Accumulator();
    private final Accumulator durationFromSensor = new Accumulator();
    
    private final Accumulator elapsedTime = new Accumulator();

    /**
     * Altitude and its range. updateRanges widens the range only once both ends already hold valid
     * values.
     */
    public volatile double altitude          = INVALID;
    public volatile double altitudeMin       = INVALID;
    public volatile double altitudeMax       = INVALID;
    public volatile double altitudeAscent    = 0;
    public volatile double altitudeDescent   = 0;
    
    /**
     * Live climb power-to-weight, filtered by climbHoldFilter. Its range is climbPowerMin and
     * climbPowerMax.
     */
    private volatile double climbPowerToWeight = INVALID;
    
    public volatile double climbPowerMax      = INVALID;
    public volatile double climbPowerMin      = INVALID;

    /**
     * Written by updatePowerRealAvg and by fromJson.
     */
    public volatile double powerRealAvg       = INVALID;
    private volatile boolean powerSensorUsed     = false;

    /**
     * Breakdown samples for the highest and lowest power seen, ranked by their first element in
     * updatePowerParts. Each is locked on itself.
     */
    private final RideTracker.Sample maxPowerParts = new RideTracker.Sample();
    private final RideTracker.Sample minPowerParts = new RideTracker.Sample();
    
    /**
     * Ride energy. addEnergy adds the same amount to totalEnergy. energyExcess is tracked
     * separately and never reaches the totals.
     */
    private volatile double energy       = 0;
    private volatile double energyExcess = 0;
    
    /**
     * Locked on itself, matching EnergyTotals' synchronized methods.
     */
    private final EnergyTotals energyParts = new EnergyTotals();
    
    private volatile double verticalSpeed    = INVALID;
    public volatile double verticalSpeedMin = INVALID;
    public volatile double verticalSpeedMax = INVALID;
    
    public volatile double rollCoeffAverage = INVALID;
    
    /**
     * Read through computeFractalEstimate under estimatorLock, copied by copyRideTo and saved as a
     * JSON array.
     */
    public final SlopeEstimator fractalParams = new SlopeEstimator();
    
    /**
     * Each field group has its own lock, so updates to unrelated groups do not block each other.
     * Where these lock objects nest, totalsLock is taken last: inside distanceLock, durationLock
     * or energyLock. updateSpeed takes speedLock, then the kinetic track and then durationLock.
     */
    private final Object distanceLock                    = new Object(); // Lock for Distance-related fields
    private final Object durationLock                    = new Object(); // Lock for Duration-related fields
    private final Object speedLock                       = new Object(); // Lock for Speed-related fields
    private final Object verticalSpeedLock               = new Object(); // Lock for Vertical speed-related fields
    private final Object accelerationLock                = new Object(); // Lock for Acceleration field
    private final Object climbLock                       = new Object(); // Lock for Climb-related fields
    private final Object energyLock                      = new Object(); // Lock for Energy-related fields
    private final Object estimatorLock                   = new Object(); // Lock for the fractal estimate
    private final Object totalsLock                      = new Object(); // Lock for Totals fields
    
    /**
     * nanoTime of the last accepted sample for each live value. The hold filters measure staleness
     * from these, and Long.MIN_VALUE stands until the first sample.
     */
    private volatile long          speedHoldTime = Long.MIN_VALUE;
    private volatile long  verticalSpeedHoldTime = Long.MIN_VALUE;
    private volatile long   accelerationHoldTime = Long.MIN_VALUE;
    private volatile long          climbHoldTime = Long.MIN_VALUE;

    /**
     * Base windows of 20 s or 25 s. All four invalidate on timeout, so a stale live value becomes
     * INVALID.
     */
    private final HoldFilter speedHoldFilter         = new HoldFilter(20.0, true);
    private final HoldFilter verticalSpeedHoldFilter = new HoldFilter(25.0, true);
    private final HoldFilter accelerationHoldFilter  = new HoldFilter(20.0, true);
    private final HoldFilter climbHoldFilter         = new HoldFilter(25.0, true);

    /**
     * Fills every slot, then gives the cadence-ratio track its own timeout floor from
     * Constants.DelayConstants.shortDelay. The other tracks keep 15 s.
     */
    public RideTotals()
    {
        synchronized (segments)
        {
            for (int p = 0; p < TRACKS_COUNT; ++p)
            {
                segments[p] = new ValueTrack();
            }

            segments[TRACK_CADENCE_RATIO].setWindowLength(Constants.DelayConstants.shortDelay);
        }
    }
    
    /**
     * Builds a full copy of the totals, ride fields, tracks and lastActivityDate. The dirty flag,
     * hold filters and hold times of the new instance start fresh.
     */
    public RideTotals(RideTotals other)
    {
        this();
        
        copyFrom(other);
    }
    
    /**
     * The segmentX helpers read one field of one track without locking it. Callers that need
     * several consistent reads lock segment(trackIndex) themselves, as getFtpRatio does.
     */
    private double segmentCumulative2(int trackIndex)
    {
        return segment(trackIndex).getCumulative2();
    }

    private double segmentMax(int trackIndex)
    {
        return segment(trackIndex).getMax();
    }
    
    private double segmentMaxDeviation(int trackIndex)
    {
        return segment(trackIndex).getMaxDeviation();
    }
    
    private Smoothing.Interval segmentCurrentInterval(int trackIndex)
    {
        return segment(trackIndex).getCurrentInterval();
    }
    
    /**
     * Skips the value only when it equals INVALID exactly, so an unset value produces no key and
     * fromJson keeps the reader's own value for it.
     */
    private static void putDoubleValue(JSONObject result, String key, double value)
    {
        if (value != INVALID)
        {
            JsonHelper.putDouble(result, key, value);
        }
    }
    
    private double segmentMin(int trackIndex)
    {
        return segment(trackIndex).getMin();
    }
    
    private double segmentMinDeviation(int trackIndex)
    {
        return segment(trackIndex).getMinDeviation();
    }
    
    /**
     * Each setXxxJson helper ignores a null object. Otherwise the track's fromJson keeps any field
     * whose key is missing.
     */
    private void setPressureJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_PRESSURE).fromJson(json);
        }
    }
    
    /**
     * Copies only the live values: speed, acceleration, altitude, climb power-to-weight, vertical
     * speed and each track's current interval. The fields are written directly, so the target's
     * hold filters and hold times are not touched.
     */
    private void copyCurrentValuesTo(RideTotals totals)
    {
        if (totals != null)
        {
            totals.speed                     = this.speed;
            totals.acceleration              = this.acceleration;
            totals.altitude                  = this.altitude;
            totals.climbPowerToWeight        = this.climbPowerToWeight;
            totals.verticalSpeed             = this.verticalSpeed;
            
            totals.copySegmentCurrentsFrom(this);
        }
    }
    
    private JSONObject getFtpEnergyJson()
    {
        return segment(TRACK_FTP_ENERGY).toJson();
    }
    
    /**
     * Compares the tracks with equalsValues, so live current values are ignored. A null argument
     * counts as equal.
     */
    private boolean segmentsEqual(RideTotals totals)
    {
        if (totals != null)
        {
            for (int p = 0; p < TRACKS_COUNT; ++p)
            {
                if ( !segments[p].equalsValues( totals.segments[p] ) )
                {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * One nanoTime reading is shared by all fifteen tracks, so they expire against the same
     * instant.
     */
    private void checkSegmentTimeouts()
    {
        long t = MyUtils.nanoTime();
            
        for (int p = 0; p < TRACKS_COUNT; ++p)
        {
            segments[p].checkTimeout(t);
        }
    }
    
    public static void touch(RideTotals totals)
    {
    }
    
    /**
     * Copies every track whole, current values included. copyRideTo uses it.
     */
    private void copySegmentsFrom(RideTotals totals)
    {
        if (totals != null)
        {
            for (int p = 0; p < TRACKS_COUNT; ++p)
            {
                segments[p].copyFrom( totals.segments[p] );
            }
        }
    }
    
    private void expireSegmentCurrent(int trackIndex)
    {
        segment(trackIndex).expireCurrent();
    }
    
    /**
     * Copies current intervals only. copyCurrentValuesTo uses it.
     */
    private void copySegmentCurrentsFrom(RideTotals totals)
    {
        if (totals != null)
        {
            for (int p = 0; p < TRACKS_COUNT; ++p)
            {
                segments[p].copyCurrentFrom( totals.segments[p] );
            }
        }
    }
    
    /**
     * Sets every track's sums to INVALID, empties its intervals and rearms its timeout.
     */
    private void clearSegments()
    {
        for (int p = 0; p < TRACKS_COUNT; ++p)
        {
            segments[p].clear();
        }
    }
    
    private void setSegmentDuration(int trackIndex, double value)
    {
        segment(trackIndex).setDuration(value);
    }

    private JSONObject getHeartRateJson()
    {
        return segment(TRACK_HEART_RATE).toJson();
    }
    
    private void setSegmentArgument(int trackIndex, double value)
    {
        segment(trackIndex).setArgument(value);
    }

    /**
     * Wraps a plain number in a Smoothing.Interval. Pressure, humidity, temperature and power
     * balance set their current values this way.
     */
    private void setSegmentCurrentValue(int trackIndex, double value)
    {
        segment(trackIndex).setCurrent( new Smoothing.Interval(value) );
    }
    
    private void setSegmentCurrent(int trackIndex, Smoothing.Interval range)
    {
        segment(trackIndex).setCurrent(range);
    }
    
    private JSONObject getSlopeJson()
    {
        return segment(TRACK_SLOPE).toJson();
    }
    
    private void setSegmentCumulative(int trackIndex, double value)
    {
        segment(trackIndex).setCumulative(value);
    }
    
    private JSONObject getBrakingEnergyJson()
    {
        return segment(TRACK_BRAKING_ENERGY).toJson();
    }
    
    private void setSegmentCumulative2(int trackIndex, double value)
    {
        segment(trackIndex).setCumulative2(value);
    }

    private JSONObject getHumidityJson()
    {
        return segment(TRACK_HUMIDITY).toJson();
    }
    
    private void setSegmentMax(int trackIndex, Smoothing.Interval max)
    {
        segment(trackIndex).setMax(max);
    }
    
    private void setSegmentMin(int trackIndex, Smoothing.Interval min)
    {
        segment(trackIndex).setMin(min);
    }
    
    private void setFtpEnergyJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_FTP_ENERGY).fromJson(json);
        }
    }
    
    private JSONObject getCadenceJson()
    {
        return segment(TRACK_CADENCE).toJson();
    }
    
    private JSONObject getKineticEnergyJson()
    {
        return segment(TRACK_KINETIC_ENERGY).toJson();
    }
    
    /**
     * Returns INVALID unless divisor is positive. For example, 1000 over 200 gives 5.0, while 0, a
     * negative divisor or NaN gives INVALID.
     */
    public static double safeDivide(double dividend, double divisor)
    {
        if (divisor > 0.0)
        {
            return dividend / divisor;
        }
        
        return INVALID;
    }
    
    private void setHeartRateJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_HEART_RATE).fromJson(json);
        }
    }
    
    private void setSlopeJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_SLOPE).fromJson(json);
        }
    }
    
    private JSONObject getCadenceRatioJson()
    {
        return segment(TRACK_CADENCE_RATIO).toJson();
    }
    
    private JSONObject getMechanicalEnergyJson()
    {
        return segment(TRACK_MECHANICAL_ENERGY).toJson();
    }
    
    private JSONObject getStepCadenceJson()
    {
        return segment(TRACK_STEP_CADENCE).toJson();
    }
    
    /**
     * There is no bounds check: an index outside 0 to TRACKS_COUNT − 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private ValueTrack segment(int trackIndex)
    {
        return segments[trackIndex];
    }
    
    private void setHumidityJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_HUMIDITY).fromJson(json);
        }
    }
    
    private void setBrakingEnergyJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_BRAKING_ENERGY).fromJson(json);
        }
    }
    
    private JSONObject getTemperatureJson()
    {
        return segment(TRACK_TEMPERATURE).toJson();
    }
    
    private JSONObject getDisplacementJson()
    {
        return segment(TRACK_DISPLACEMENT).toJson();
    }
    
    private void setStepCadenceJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_STEP_CADENCE).fromJson(json);
        }
    }
    
    private void setCadenceJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_CADENCE).fromJson(json);
        }
    }
    
    private void setKineticEnergyJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_KINETIC_ENERGY).fromJson(json);
        }
    }
    
    private JSONObject getPowerBalanceJson()
    {
        return segment(TRACK_POWER_BALANCE).toJson();
    }
    
    private void setCadenceRatioJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_CADENCE_RATIO).fromJson(json);
        }
    }
    
    private void setTemperatureJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_TEMPERATURE).fromJson(json);
        }
    }
    
    private void setMechanicalEnergyJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_MECHANICAL_ENERGY).fromJson(json);
        }
    }
    
    private JSONObject getPressureJson()
    {
        return segment(TRACK_PRESSURE).toJson();
    }
    
    private void setPowerBalanceJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_POWER_BALANCE).fromJson(json);
        }
    }
    
    /**
     * Adds under totalsLock and returns the new total. addDistance calls it while holding
     * distanceLock.
     */
    private double addTotalDistance(double value)
    {
        synchronized (totalsLock)
        {
            totalDistance += value;
            return totalDistance;
        }
    }
    
    private double segmentDuration(int trackIndex)
    {
        return segment(trackIndex).getDuration();
    }
    
    /**
     * Adds under totalsLock and returns the new total. addDuration calls it while holding
     * durationLock.
     */
    private double addTotalDuration(double value)
    {
        synchronized (totalsLock)
        {
            totalDuration += value;
            return totalDuration;
        }
    }
    
    private double segmentArgument(int trackIndex)
    {
        return segment(trackIndex).getArgument();
    }
    
    private double segmentCurrent(int trackIndex)
    {
        return segment(trackIndex).getCurrent();
    }
    
    private void setDisplacementJson(final JSONObject json)
    {
        if (json != null)
        {
            segment(TRACK_DISPLACEMENT).fromJson(json);
        }
    }
    
    private double segmentCumulative(int trackIndex)
    {
        return segment(trackIndex).getCumulative();
    }
    
    /**
     * Prefers mechanical power, which is mechanical energy over ride duration. When that is
     * invalid, it estimates from energy instead: subtract basal power × seconds, scale by
     * efficiency clamped between 0.001 and 1.0, divide by seconds and floor at zero. For example,
     * energy 36000, basalPower 2 and 3600 s leave 28800; at efficiency 0.25 that gives 7200 / 3600
     * = 2.
     */
    public double updatePowerRealAvg(double efficiency, double basalPower)
    {
        double result = getMechanicalPower();
        
        if ( !Smoothing.isValid(result) )
        {
            double seconds = duration.getTotal();
            double factor = MyUtils.clamp(0.001, efficiency, 1.0);
            
            if (seconds > 0.0)
            {
                result = Math.max(0.0, Math.max(0.0, energy - basalPower * seconds) * factor / seconds);
            }
        }
        
        // Also stored in powerRealAvg for toJson. With no ride time, the invalid mechanical result
        // is stored as it is.
        powerRealAvg = result;
        
        return result;
    }
    
    public double getEnergyRolling()
    {
        synchronized (energyParts)
        {
            return energyParts.rolling;
        }
    }
    
    public boolean isPowerSensorUsed()
    {
        return powerSensorUsed;
    }
    
    public void setDisplacementCumulative(double value)
    {
        setSegmentCumulative(TRACK_DISPLACEMENT, value);
    }
    
    public void setPowerMin(double value)
    {
        setSegmentMin(TRACK_POWER, new Smoothing.Interval(value));
    }
    
    // Removes the ride's values from the totals when the totals were started together with the ride
    public boolean subtractRideFromTotals(RideTotals ride)
    {
        boolean result = false;
        
        if (ride != null)
        {
            synchronized (totalsLock)
            {
                // Acts only when both dates are set and the ride's first activity lies within 5
                // minutes of totalsDate. Each total then drops by the ride's amount, floored at 0,
                // and only when both numbers pass Smoothing.areValid. For example, a totalDistance
                // of 1000 minus a ride distance of 1200 becomes 0.
                if ( totalsDate > 0L && ride.firstActivityDate > 0L && MyUtils.isWithin(totalsDate, ride.firstActivityDate, UnitConverter.minutesToMillis(5L)) )
                {
                    if ( Smoothing.areValid(totalDistance, ride.distance.get()) )
                    {
                        totalDistance = MyUtils.maxOf(0.0, totalDistance - ride.distance.get());
                    }
                    
                    if ( Smoothing.areValid(totalDuration, ride.duration.getTotal()) )
                    {
                        totalDuration = MyUtils.maxOf(0.0, totalDuration - ride.duration.getTotal());
                    }
                    
                    if ( Smoothing.areValid(totalEnergy, ride.energy) )
                    {
                        totalEnergy = MyUtils.maxOf(0.0, totalEnergy - ride.energy);
                    }
                    
                    if ( Smoothing.areValid(totalBrakingEnergy, ride.getBrakingEnergyCumulative()) )
                    {
                        totalBrakingEnergy = MyUtils.maxOf(0.0, totalBrakingEnergy - ride.getBrakingEnergyCumulative());
                    }
                    
                    if ( Smoothing.areValid(totalMechanicalEnergy, ride.getMechanicalCumulative()) )
                    {
                        totalMechanicalEnergy = MyUtils.maxOf(0.0, totalMechanicalEnergy - ride.getMechanicalCumulative());
                    }
                    
                    if ( Smoothing.areValid(totalAscent, ride.altitudeAscent) )
                    {
                        totalAscent = MyUtils.maxOf(0.0, totalAscent - ride.altitudeAscent);
                    }
                    
                    if ( Smoothing.areValid(totalDescent, ride.altitudeDescent) )
                    {
                        totalDescent = MyUtils.maxOf(0.0, totalDescent - ride.altitudeDescent);
                    }
                    
                    // Reported true even when every pair failed the validity check and nothing
                    // changed.
                    result = true;
                }
            }
            
            return result;
        }
        
        return false;
    }
    
    /**
     * Takes the totals, ride fields and lastActivityDate from totals. The dirty flag and
     * hold-filter state are left as they are.
     */
    public void copyFrom(RideTotals totals)
    {
        if (totals != null)
        {
            totals.copyTotalsTo(this);
            totals.copyRideTo(this);
            
            lastActivityDate = totals.lastActivityDate;
        }
    }
    
    /**
     * Returns the larger of two figures: the wall-clock span between first and last activity, and
     * the accumulated elapsed time. Dates 1000 and 61000 give 60 s, which beats 45 s of
     * accumulated time. Unless both dates are set with last after first, only the accumulated time
     * is used.
     */
    public double getElapsedSeconds()
    {
        if (firstActivityDate > 0L && lastActivityDate > 0L && lastActivityDate > firstActivityDate)
        {
            return Math.max(UnitConverter.millisToSeconds(lastActivityDate - firstActivityDate), elapsedTime.getTotal());
        }
        
        return elapsedTime.getTotal();
    }
    
    public boolean hasStepCadence()
    {
        return segment(TRACK_STEP_CADENCE).hasData();
    }
    
    public void setDistance(double value)
    {
        synchronized (distanceLock)
        {
            distance.set(value);
        }
    }
    
    public void setMinPowerParts(String s)
    {
        synchronized (minPowerParts)
        {
            minPowerParts.parseFrom(s);
        }
    }
    
    /**
     * Writes the totals, ride fields, counters, dates, fractal parameters and fourteen track
     * objects. Live values are not saved: speed, acceleration, altitude, climb power, vertical
     * speed and current intervals. The power track is not saved as an object either, only its max
     * and min. Values equal to INVALID are left out.
     */
    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_altitude_ascent_key), altitudeAscent);
        putDoubleValue(result, Prefs.getKey(R.string.pref_altitude_descent_key), altitudeDescent);
        putDoubleValue(result, Prefs.getKey(R.string.pref_altitude_max_key), altitudeMax);
        putDoubleValue(result, Prefs.getKey(R.string.pref_altitude_min_key), altitudeMin);
        putDoubleValue(result, Prefs.getKey(R.string.pref_climb_power_to_weight_max_key), climbPowerMax);
        putDoubleValue(result, Prefs.getKey(R.string.pref_climb_power_to_weight_min_key), climbPowerMin);
        putDoubleValue(result, Prefs.getKey(R.string.pref_power_real_max_key), getPowerMax());
        putDoubleValue(result, Prefs.getKey(R.string.pref_power_real_avg_key), powerRealAvg);
        putDoubleValue(result, Prefs.getKey(R.string.pref_power_real_min_key), getPowerMin());
        JsonHelper.putBoolean(result, Prefs.getKey(R.string.prefPowerSensorIsUsedKey), powerSensorUsed);
        
        synchronized (maxPowerParts)
        {
            JsonHelper.putString(result, Prefs.getKey(R.string.pref_power_real_max_parts_key), maxPowerParts.toCsv());
        }
        
        synchronized (minPowerParts)
        {
            JsonHelper.putString(result, Prefs.getKey(R.string.pref_power_real_min_parts_key), minPowerParts.toCsv());
        }
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_energy_key), energy);
        putDoubleValue(result, Prefs.getKey(R.string.pref_energyExcess_key), energyExcess);
        
        synchronized (energyParts)
        {
            putDoubleValue(result, Prefs.getKey(R.string.pref_energyClimbing_key), energyParts.climbing);
            putDoubleValue(result, Prefs.getKey(R.string.pref_energyDragging_key), energyParts.dragging);
            putDoubleValue(result, Prefs.getKey(R.string.pref_energyAccelerating_key), energyParts.accelerating);
            putDoubleValue(result, Prefs.getKey(R.string.pref_energyRolling_key), energyParts.rolling);
            putDoubleValue(result, Prefs.getKey(R.string.pref_energyBasal_key), energyParts.basal);
        }
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_acceleration_max_key), accelerationMax);
        putDoubleValue(result, Prefs.getKey(R.string.pref_acceleration_min_key), accelerationMin);
        putDoubleValue(result, Prefs.getKey(R.string.pref_distance_key), distance.get());
        putDoubleValue(result, Prefs.getKey(R.string.pref_distance_correction_key), distanceCorrection);
        putDoubleValue(result, Prefs.getKey(R.string.pref_distance_correction_from_gnss_key), distanceCorrectionFromGnss);
        putDoubleValue(result, Prefs.getKey(R.string.pref_distance_from_gnss_key), distanceFromGnss.get());
        putDoubleValue(result, Prefs.getKey(R.string.pref_distance_from_sensor_key), distanceFromSensor.get());
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_duration_key), duration.getTotal());
        putDoubleValue(result, Prefs.getKey(R.string.pref_duration_from_gnss_key), durationFromGnss.getTotal());
        putDoubleValue(result, Prefs.getKey(R.string.pref_duration_from_sensor_key), durationFromSensor.getTotal());
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_elapsedTime_key), elapsedTime.getTotal());
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_speed_max_key), speedMax);
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_altitude_ascent_key), totalAscent);
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_altitude_descent_key), totalDescent);
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_distance_key), totalDistance);
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_duration_key), totalDuration);
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_energy_key), totalEnergy);
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_braking_energy_key), totalBrakingEnergy);
        putDoubleValue(result, Prefs.getKey(R.string.pref_total_mechanical_energy_key), totalMechanicalEnergy);
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_vertical_speed_max_key), verticalSpeedMax);
        putDoubleValue(result, Prefs.getKey(R.string.pref_vertical_speed_min_key), verticalSpeedMin);
        
        putDoubleValue(result, Prefs.getKey(R.string.pref_rollCoeffAverage_key), rollCoeffAverage);
        
        JsonHelper.putJsonArray(result, Prefs.getKey(R.string.pref_fractal_params_key), fractalParams.toJson());
        
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_totals_date_key), totalsDate);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_last_activity_date_key), lastActivityDate);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_first_activity_date_key), firstActivityDate);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_autopause_count_key), autopauseCount);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_reboots_count_key), rebootsCount);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_locationsCount_key), locationsCount);
        JsonHelper.putLong(result, Prefs.getKey(R.string.pref_inaccurateLocationZoneCount_key), inaccurateLocationCount);
        
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefCadenceKey),          getCadenceJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefHeartRateKey),        getHeartRateJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefSlopeKey),            getSlopeJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefCadenceRatioKey),     getCadenceRatioJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefMechanicalEnergyKey), getMechanicalEnergyJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefBrakingEnergyKey),    getBrakingEnergyJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefFtpEnergyKey),        getFtpEnergyJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefKineticEnergyKey),    getKineticEnergyJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefStepCadenceKey),      getStepCadenceJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefDisplacementKey),     getDisplacementJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefTemperatureKey),      getTemperatureJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefPressureKey),         getPressureJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefHumidityKey),         getHumidityJson());
        JsonHelper.putJsonObject(result, Prefs.getKey(R.string.prefPowerBalanceKey),     getPowerBalanceJson());
        
        return result;
    }
    
    /**
     * Copies the ride fields, counters, firstActivityDate, fractal parameters and whole tracks
     * into totals. It does not touch totals' all-time figures, lastActivityDate, dirty flag or
     * hold filters.
     */
    public void copyRideTo(RideTotals totals)
    {
        if (totals != null)
        {
            totals.autopauseCount           = this.autopauseCount;
            totals.rebootsCount             = this.rebootsCount;
            totals.locationsCount           = this.locationsCount;
            totals.inaccurateLocationCount  = this.inaccurateLocationCount;
            
            totals.speed                    = this.speed;
            totals.speedMax                 = this.speedMax;
            
            totals.acceleration             = this.acceleration;
            
            totals.accelerationMin          = this.accelerationMin;
            totals.accelerationMax          = this.accelerationMax;
            
            totals.distance.set( this.distance.get() );
            totals.distanceCorrection       = this.distanceCorrection;
            
            totals.distanceCorrectionFromGnss   = this.distanceCorrectionFromGnss;
            totals.distanceFromGnss.set( this.distanceFromGnss.get() );
            
            totals.distanceFromSensor.set( this.distanceFromSensor.get() );
            
            totals.duration.setTotal( this.duration.getTotal() );
            totals.durationFromGnss.setTotal( this.durationFromGnss.getTotal() );
            totals.durationFromSensor.setTotal( this.durationFromSensor.getTotal() );
            
            totals.elapsedTime.setTotal( this.elapsedTime.getTotal() );
            
            totals.altitude                 = this.altitude;
            totals.altitudeAscent           = this.altitudeAscent;
            totals.altitudeDescent          = this.altitudeDescent;
            totals.altitudeMin              = this.altitudeMin;
            totals.altitudeMax              = this.altitudeMax;
            
            totals.climbPowerToWeight       = this.climbPowerToWeight;
            totals.climbPowerMax            = this.climbPowerMax;
            totals.climbPowerMin            = this.climbPowerMin;
            
            totals.powerRealAvg             = this.powerRealAvg;
            totals.powerSensorUsed          = this.powerSensorUsed;
            
            totals.maxPowerParts.copyFrom(this.maxPowerParts);
            totals.minPowerParts.copyFrom(this.minPowerParts);
            
            totals.energy                   = this.energy;
            totals.energyExcess             = this.energyExcess;
            
            totals.energyParts.set(this.energyParts);
            
            totals.verticalSpeed            = this.verticalSpeed;
            totals.verticalSpeedMin         = this.verticalSpeedMin;
            totals.verticalSpeedMax         = this.verticalSpeedMax;
            
            totals.rollCoeffAverage         = this.rollCoeffAverage;
            
            totals.firstActivityDate        = this.firstActivityDate;
            
            // The direction is reversed here: this instance's fractal parameters are copied into
            // totals.
            this.fractalParams.copyTo(totals.fractalParams);
            
            totals.copySegmentsFrom(this);
        }
    }
    
    public double getFractalEstimate()
    {
        return computeFractalEstimate(true);
    }
    
    /**
     * Compares the seven all-time totals and totalsDate with exact ==. A null argument is never
     * equal.
     */
    public boolean equalsTotals(RideTotals totals)
    {
        if (totals == null)
        {
            return false;
        }
        
        if ( totalDistance != totals.totalDistance )
        {
            return false;
        }
        
        if ( totalDuration != totals.totalDuration )
        {
            return false;
        }
        
        if (totalAscent != totals.totalAscent)
        {
            return false;
        }
        
        if (totalDescent != totals.totalDescent)
        {
            return false;
        }
        
        if ( totalEnergy != totals.totalEnergy )
        {
            return false;
        }
        
        if ( totalBrakingEnergy != totals.totalBrakingEnergy )
        {
            return false;
        }
        
        if ( totalMechanicalEnergy != totals.totalMechanicalEnergy )
        {
            return false;
        }
        
        return totalsDate == totals.totalsDate;
    }
    
    public void setDistanceCorrection(double distanceCorrection)
    {
        synchronized (distanceLock)
        {
            this.distanceCorrection = distanceCorrection;
        }
    }
    
    /**
     * Widens the power track's max and min with range. A stored end that SensorHub.isValidPower
     * rejects is replaced outright. The track lock keeps each comparison and its set together.
     */
    public void updatePowerRange(Smoothing.Interval range)
    {
        ValueTrack segment = segment(TRACK_POWER);
        
        synchronized (segment)
        {
            if ( !SensorHub.isValidPower( segment.getMax() ) || range.getScale() > segment.getMax() )
            {
                segment.setMax(range);
            }

            if ( !SensorHub.isValidPower( segment.getMin() ) || range.getScale() < segment.getMin() )
            {
                segment.setMin(range);
            }
        }
    }
    
    /**
     * Clears everything that belongs to the current ride. Accumulators go back to zero and live
     * values and ranges to INVALID, but the all-time totals, totalsDate and lastActivityDate stay;
     * hasData relies on that split. Live values go through their setters, which also reset the
     * hold filters and restamp the hold times.
     */
    public void resetRide()
    {
        distance.set(0.0);
        distanceCorrection = 0;
        
        distanceCorrectionFromGnss = 0;
        distanceFromGnss.set(0.0);
        
        distanceFromSensor.set(0.0);
        
        duration.reset();
        durationFromGnss.reset();
        durationFromSensor.reset();
        
        elapsedTime.reset();
        
        setSpeed(INVALID);
        speedMax = INVALID;
        
        setAcceleration(INVALID);
        
        accelerationMin = INVALID;
        accelerationMax = INVALID;
        
        altitude = INVALID;
        altitudeAscent = 0;
        altitudeDescent = 0;
        altitudeMin = INVALID;
        altitudeMax = INVALID;
        
        setClimbPowerToWeight(INVALID);
        climbPowerMax = INVALID;
        climbPowerMin = INVALID;
        
        resetPowerTrack();
        
        powerRealAvg = INVALID;
        powerSensorUsed = false;
        
        maxPowerParts.reset();
        minPowerParts.reset();
        
        energy = 0;
        energyExcess = 0;
        
        energyParts.clear();
        
        setVerticalSpeed(INVALID);
        verticalSpeedMin = INVALID;
        verticalSpeedMax = INVALID;
        
        rollCoeffAverage = INVALID;
        
        firstActivityDate = 0;
        autopauseCount = 0;
        rebootsCount = 0;
        locationsCount = 0;
        inaccurateLocationCount = 0;
        
        fractalParams.clear();
        
        clearSegments();
    }
    
    /**
     * Mirror of copyFrom: pushes this instance's totals, ride fields and lastActivityDate into
     * totals.
     */
    public void copyTo(RideTotals totals)
    {
        if (totals != null)
        {
            copyTotalsTo(totals);

            copyRideTo(totals);
            
            totals.lastActivityDate = this.lastActivityDate;
        }
    }
    
    /**
     * Reads the slope from fractalParams under estimatorLock.
     */
    public double computeFractalEstimate(boolean flag)
    {
        synchronized (estimatorLock)
        {
            return fractalParams.computeSlope();
        }
    }
    
    public void setDistanceCorrectionFromGnss(double distanceCorrectionFromGnss)
    {
        synchronized (distanceLock)
        {
            this.distanceCorrectionFromGnss = distanceCorrectionFromGnss;
        }
    }
    
    public void setPowerSensorUsed(boolean flag)
    {
        this.powerSensorUsed = flag;
    }
    
    /**
     * Copies each of the seven all-time totals from testee into this instance unless the testee
     * value is exactly INVALID, and reports whether any of them changed. The change is judged on a
     * scratch copy against a second untouched copy, because the merge writes into this instance as
     * it goes.
     */
    public boolean mergeTotals(RideTotals testee)
    {
        if (testee != null)
        {
            RideTotals copy   = this.copy();
            RideTotals copy0  = copy.copy();

            if (testee.totalDistance != INVALID)
            {
                this.totalDistance = testee.totalDistance;
                copy.totalDistance = testee.totalDistance;
            }

            if (testee.totalDuration != INVALID)
            {
                this.totalDuration = testee.totalDuration;
                copy.totalDuration = testee.totalDuration;
            }

            if (testee.totalAscent != INVALID)
            {
                this.totalAscent = testee.totalAscent;
                copy.totalAscent = testee.totalAscent;
            }

            if (testee.totalDescent != INVALID)
            {
                this.totalDescent = testee.totalDescent;
                copy.totalDescent = testee.totalDescent;
            }

            if (testee.totalEnergy != INVALID)
            {
                this.totalEnergy = testee.totalEnergy;
                copy.totalEnergy = testee.totalEnergy;
            }

            if (testee.totalBrakingEnergy != INVALID)
            {
                this.totalBrakingEnergy = testee.totalBrakingEnergy;
                copy.totalBrakingEnergy = testee.totalBrakingEnergy;
            }

            if (testee.totalMechanicalEnergy != INVALID)
            {
                this.totalMechanicalEnergy = testee.totalMechanicalEnergy;
                copy.totalMechanicalEnergy = testee.totalMechanicalEnergy;
            }

            // Only the seven totals can differ here, since totalsDate is not merged.
            if ( !copy.equalsTotals(copy0) )
            {
                if ( copy.totalDistance <= 0 &&
                     copy.totalDuration <= 0 &&
                     copy.totalAscent <= 0 &&
                     copy.totalDescent <= 0 &&
                     copy.totalEnergy <= 0 &&
                     copy.totalBrakingEnergy <= 0 &&
                     copy.totalMechanicalEnergy <= 0 )
                {
                    // The merge left every total at zero or below, so totalsDate goes back to 0
                    // and the next setLastActivityDate restamps it.
                    this.totalsDate = 0;
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Average FTP energy rate: cumulative over duration, read together under the track lock. For
     * example, 1800 over 600 s gives 3.0. The result is INVALID when either value is invalid or
     * the duration is not positive.
     */
    public double getFtpRatio()
    {
        double result;
        
        synchronized (segment(TRACK_FTP_ENERGY))
        {
            double seconds = getFtpDuration();
            double cumulative = getFtpCumulative();
            
            result = Smoothing.isValid(seconds) && seconds > 0.0 && Smoothing.isValid(cumulative) ? cumulative / seconds : INVALID;
        }
        
        return result;
    }
    
    public void addElapsedTime(long value)
    {
        synchronized (durationLock)
        {
            elapsedTime.advance(value);
        }
    }
    
    public void setDistanceFromGnss(double value)
    {
        synchronized (distanceLock)
        {
            distanceFromGnss.set(value);
        }
    }
    
    public void setPowerCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_POWER, range);
    }
    
    /**
     * Copies the seven totals and totalsDate, and nothing else.
     */
    public void copyTotalsTo(RideTotals testee)
    {
        if (testee != null)
        {
            testee.totalDistance = this.totalDistance;
            testee.totalDuration = this.totalDuration;

            testee.totalAscent = this.totalAscent;
            testee.totalDescent = this.totalDescent;

            testee.totalEnergy = this.totalEnergy;
            testee.totalBrakingEnergy = this.totalBrakingEnergy;
            testee.totalMechanicalEnergy = this.totalMechanicalEnergy;
            testee.totalsDate = this.totalsDate;
        }
    }
    
    public double getFtpDuration()
    {
        return segmentDuration(TRACK_FTP_ENERGY);
    }
    
    /**
     * parts[0] is the power that a sample is ranked by. The sample replaces the stored max or min
     * breakdown when it is strictly higher or lower. An invalid parts[0] leaves both breakdowns
     * alone.
     */
    public void updatePowerParts(double[] parts)
    {
        if (parts != null && SensorHub.isValidPower(parts[0]))
        {
            synchronized (maxPowerParts)
            {
                if (parts[0] > maxPowerParts.value)
                {
                    maxPowerParts.setParts(parts);
                }
            }
            
            synchronized (minPowerParts)
            {
                if (parts[0] < minPowerParts.value)
                {
                    minPowerParts.setParts(parts);
                }
            }
        }
    }
    
    public void setDistanceFromSensor(double value)
    {
        synchronized (distanceLock)
        {
            distanceFromSensor.set(value);
        }
    }
    
    public double getRollCoeffAverage()
    {
        return rollCoeffAverage;
    }
    
    public void setDuration(double value)
    {
        synchronized (durationLock)
        {
            duration.setTotal(value);
        }
    }
    
    public void setPressureMax(double value)
    {
        setSegmentMax(TRACK_PRESSURE, new Smoothing.Interval(value));
    }
    
    /**
     * Runs the track timeouts, then passes each live value through its hold filter under its own
     * lock and stores any change. The return value reports only speed and vertical-speed changes;
     * acceleration and climb changes are stored but not reported. An exception is logged, and
     * whatever was reported so far is returned.
     */
    public boolean updateFilters()
    {
        boolean updated = false;
        
        try
        {
            checkSegmentTimeouts();

            synchronized (speedLock)
            {
                // A changed speed goes back through updateSpeed as an old sample. The hold time is
                // not restamped, speedMax is not raised and no kinetic energy is integrated. When
                // updateSpeed accepts the value, only the kinetic track's current value follows.
                final double speedFiltered = speedHoldFilter.filter(speed, speedHoldTime, 0.5555555555555556, 0.2777777777777778);

                // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0,
                // unlike ==.
                if (Double.compare(speedFiltered, speed) != 0)
                {
                    updateSpeed(speedFiltered, false, false);
                    updated = true;
                }
            }
            
            synchronized (verticalSpeedLock)
            {
                final double verticalSpeedFiltered = verticalSpeedHoldFilter.filter(verticalSpeed, verticalSpeedHoldTime, 0.1, 0.1);
                
                if (Double.compare(verticalSpeedFiltered, verticalSpeed) != 0)
                {
                    verticalSpeed = verticalSpeedFiltered;
                    updated = true;
                }
            }

            synchronized (accelerationLock)
            {
                final double accelerationFiltered = accelerationHoldFilter.filter(acceleration, accelerationHoldTime, 0.1, 0.1);
                
                if (Double.compare(accelerationFiltered, acceleration) != 0)
                {
                    acceleration = accelerationFiltered;
                }
            }

            synchronized (climbLock)
            {
                final double climbFiltered = climbHoldFilter.filter(climbPowerToWeight, climbHoldTime, 0.1, 0.1);
                
                if (Double.compare(climbFiltered, climbPowerToWeight) != 0)
                {
                    climbPowerToWeight = climbFiltered;
                }
            }
            
            return updated;
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
            
            return updated;
        }
    }
    
    public double getFtpCumulative()
    {
        return segmentCumulative(TRACK_FTP_ENERGY);
    }
    
    public double getSlopeCurrent()
    {
        return segmentCurrent(TRACK_SLOPE);
    }
    
    public void setDurationFromGnss(double value)
    {
        synchronized (durationLock)
        {
            durationFromGnss.setTotal(value);
        }
    }
    
    public void setPressureMin(double value)
    {
        setSegmentMin(TRACK_PRESSURE, new Smoothing.Interval(value));
    }
    
    public double getHeartRateCurrent()
    {
        return segmentCurrent(TRACK_HEART_RATE);
    }
    
    /**
     * Time-weighted mean of the values given to addSlope, converted by sineToSlopePercent. The
     * result is INVALID without a positive duration or a valid sum.
     */
    public double getSlopeAverage()
    {
        double seconds = getSlopeDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getSlopeCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return UnitConverter.sineToSlopePercent(cumulative / seconds);
            }
        }
        
        return INVALID;
    }
    
    public void setDurationFromSensor(double value)
    {
        synchronized (durationLock)
        {
            durationFromSensor.setTotal(value);
        }
    }
    
    /**
     * Widens pressure min and max with a valid value. Unlike updateHumidity, it leaves the current
     * pressure unchanged.
     */
    public void updatePressureRange(double value)
    {
        ValueTrack segment = segment(TRACK_PRESSURE);
        
        synchronized (segment)
        {
            if ( Smoothing.isValid(value) )
            {
                if ( !Smoothing.isValid( segment.getMax() ) || value > segment.getMax() )
                {
                    segment.setMax(new Smoothing.Interval(value));
                }

                if ( !Smoothing.isValid( segment.getMin() ) || value < segment.getMin() )
                {
                    segment.setMin(new Smoothing.Interval(value));
                }
            }
        }
    }
    
    /**
     * Sum over duration, expressed per minute. For example, 300 accumulated over 120 s, that is 2
     * minutes, gives 150.
     */
    public double getHeartRateAverage()
    {
        double seconds = getHeartRateDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getHeartRateCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / UnitConverter.secondsToMinutes(seconds);
            }
        }
        
        return INVALID;
    }
    
    public double getSlopeDuration()
    {
        return segmentDuration(TRACK_SLOPE);
    }
    
    public void setElapsedTime(double value)
    {
        synchronized (durationLock)
        {
            elapsedTime.setTotal(value);
        }
    }
    
    public void setPressureCurrent(double value)
    {
        setSegmentCurrentValue(TRACK_PRESSURE, value);
    }
    
    /**
     * Widens the altitude range first, then the slope, climb power, vertical-speed and power
     * ranges from their current values. Altitude ends are widened only when both are already
     * valid, so this method never seeds an empty altitude range. Each field is read once into a
     * local, so a comparison and its assignment use the same number.
     */
    public void updateRanges()
    {
        final double altitude = this.altitude;
        final double altitudeMin = this.altitudeMin;
        final double altitudeMax = this.altitudeMax;
        
        if ( Smoothing.areValid(altitude, altitudeMin) && altitude < altitudeMin )
        {
            this.altitudeMin = altitude;
        }
        
        if ( Smoothing.areValid(altitude, altitudeMax) && altitude > altitudeMax )
        {
            this.altitudeMax = altitude;
        }
        
        // setMax and setMin copy the interval, so passing in the live current interval does not
        // tie the range to later changes of the current value.
        updateSlopeRange( getSlopeInterval() );
        
        updateClimbPowerRange( climbPowerToWeight );
        
        updateVerticalSpeedRange( verticalSpeed );
        
        updatePowerRange( getPowerInterval() );
    }
    
    public double getHeartRateDuration()
    {
        return segmentDuration(TRACK_HEART_RATE);
    }
    
    public double getSlopeCumulative()
    {
        return segmentCumulative(TRACK_SLOPE);
    }
    
    public void setEnergy(double energy)
    {
        synchronized (energyLock)
        {
            this.energy = energy;
        }
    }
    
    /**
     * Loads what toJson wrote. Every scalar falls back to its present value when its key is
     * missing, so a partial object updates only the fields it names, and the track objects are
     * applied the same way. Returns true for any non-null object, even one with no known keys.
     */
    public boolean fromJson(JSONObject jsonObj)
    {
        if (jsonObj != null)
        {
            altitudeAscent = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_altitude_ascent_key), altitudeAscent);
            altitudeDescent = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_altitude_descent_key), altitudeDescent);
            altitudeMax = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_altitude_max_key), altitudeMax);
            altitudeMin = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_altitude_min_key), altitudeMin);
            climbPowerMax = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_climb_power_to_weight_max_key), climbPowerMax);
            climbPowerMin = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_climb_power_to_weight_min_key), climbPowerMin);
            // Power max and min go into the power track, matching how toJson wrote them.
            setPowerMax( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_power_real_max_key), getPowerMax()) );
            powerRealAvg = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_power_real_avg_key), powerRealAvg);
            setPowerMin( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_power_real_min_key), getPowerMin()) );
            powerSensorUsed = JsonHelper.getBooleanOr(jsonObj, Prefs.getKey(R.string.prefPowerSensorIsUsedKey), powerSensorUsed);

            synchronized (maxPowerParts)
            {
                maxPowerParts.parseFrom( JsonHelper.getStringOr(jsonObj, Prefs.getKey(R.string.pref_power_real_max_parts_key), null) );
            }

            synchronized (minPowerParts)
            {
                minPowerParts.parseFrom( JsonHelper.getStringOr(jsonObj, Prefs.getKey(R.string.pref_power_real_min_parts_key), null) );
            }

            energy = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energy_key), energy);
            energyExcess = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyExcess_key), energyExcess);

            synchronized (energyParts)
            {
                energyParts.climbing     = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyClimbing_key), energyParts.climbing);
                energyParts.dragging     = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyDragging_key), energyParts.dragging);
                energyParts.accelerating = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyAccelerating_key), energyParts.accelerating);
                energyParts.rolling      = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyRolling_key), energyParts.rolling);
                energyParts.basal        = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_energyBasal_key), energyParts.basal);
            }

            accelerationMax = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_acceleration_max_key), accelerationMax);
            accelerationMin = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_acceleration_min_key), accelerationMin);
            distance.set( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_distance_key), distance.get()) );
            distanceCorrection = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_distance_correction_key), distanceCorrection);
            distanceCorrectionFromGnss = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_distance_correction_from_gnss_key), distanceCorrectionFromGnss);
            distanceFromGnss.set( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_distance_from_gnss_key), distanceFromGnss.get()) );
            distanceFromSensor.set( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_distance_from_sensor_key), distanceFromSensor.get()) );
            duration.setTotal( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_duration_key), duration.getTotal()) );
            durationFromGnss.setTotal( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_duration_from_gnss_key), durationFromGnss.getTotal()) );
            durationFromSensor.setTotal( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_duration_from_sensor_key), durationFromSensor.getTotal()) );
            elapsedTime.setTotal( JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_elapsedTime_key), elapsedTime.getTotal()) );
            speedMax = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_speed_max_key), speedMax);
            
            totalAscent = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_altitude_ascent_key), totalAscent);
            totalDescent = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_altitude_descent_key), totalDescent);
            totalDistance = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_distance_key), totalDistance);
            totalDuration = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_duration_key), totalDuration);
            
            totalEnergy = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_energy_key), totalEnergy);
            totalBrakingEnergy = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_braking_energy_key), totalBrakingEnergy);
            totalMechanicalEnergy = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_total_mechanical_energy_key), totalMechanicalEnergy);
            
            verticalSpeedMax = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_vertical_speed_max_key), verticalSpeedMax);
            verticalSpeedMin = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_vertical_speed_min_key), verticalSpeedMin);
            
            rollCoeffAverage = JsonHelper.getDoubleOr(jsonObj, Prefs.getKey(R.string.pref_rollCoeffAverage_key), rollCoeffAverage);
            
            totalsDate = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_totals_date_key), totalsDate);
            lastActivityDate = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_last_activity_date_key), lastActivityDate);
            firstActivityDate = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_first_activity_date_key), firstActivityDate);
            autopauseCount = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_autopause_count_key), autopauseCount);
            rebootsCount = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_reboots_count_key), rebootsCount);
            locationsCount = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_locationsCount_key), locationsCount);
            inaccurateLocationCount = JsonHelper.getLongOr(jsonObj, Prefs.getKey(R.string.pref_inaccurateLocationZoneCount_key), inaccurateLocationCount);
            
            fractalParams.loadFrom( JsonHelper.getJsonArray(jsonObj, Prefs.getKey(R.string.pref_fractal_params_key)) );
            
            setCadenceJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefCadenceKey)));
            setHeartRateJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefHeartRateKey)));
            setSlopeJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefSlopeKey)));
            setCadenceRatioJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefCadenceRatioKey)));
            setMechanicalEnergyJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefMechanicalEnergyKey)));
            setBrakingEnergyJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefBrakingEnergyKey)));
            setFtpEnergyJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefFtpEnergyKey)));
            setKineticEnergyJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefKineticEnergyKey)));
            setStepCadenceJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefStepCadenceKey)));
            setDisplacementJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefDisplacementKey)));
            setTemperatureJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefTemperatureKey)));
            setPressureJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefPressureKey)));
            setHumidityJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefHumidityKey)));
            setPowerBalanceJson(JsonHelper.getJsonObject(jsonObj, Prefs.getKey(R.string.prefPowerBalanceKey)));

            return true;
        }
        
        return false;
    }
    
    /**
     * Second slope estimate: minus cumulative2 over argument, from addSlope2. The sign is flipped
     * before conversion, so a cumulative2 of -0.5 over an argument of 10 is converted as 0.05.
     */
    public double getSlopeAverage2()
    {
        double argument = getSlopeArgument();
        
        if ( Smoothing.isValid(argument) && argument > 0.0 )
        {
            double cumulative = getSlopeCumulative2();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return UnitConverter.sineToSlopePercent(-cumulative / argument);
            }
        }
        
        return INVALID;
    }
    
    /**
     * Clears only the cadence range under the track lock. The sums and current value stay, as they
     * do for the other clearXxxMinMax methods.
     */
    public void clearCadenceMinMax()
    {
        ValueTrack segment = segment(TRACK_CADENCE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setEnergyAccelerating(double nrg)
    {
        synchronized (energyParts)
        {
            energyParts.accelerating = nrg;
        }
    }
    
    public double getAcceleration()
    {
        synchronized (accelerationLock)
        {
            return acceleration;
        }
    }
    
    public double getHeartRateMax()
    {
        return segmentMax(TRACK_HEART_RATE);
    }
    
    public double getSlopeArgument()
    {
        return segmentArgument(TRACK_SLOPE);
    }
    
    public void clearCadenceRatioMinMax()
    {
        ValueTrack segment = segment(TRACK_CADENCE_RATIO);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setEnergyBasal(double nrg)
    {
        synchronized (energyParts)
        {
            energyParts.basal = nrg;
        }
    }
    
    public double getBrakingEnergyCumulative()
    {
        return segmentCumulative(TRACK_BRAKING_ENERGY);
    }
    
    public double getHeartRateMin()
    {
        return segmentMin(TRACK_HEART_RATE);
    }
    
    public double getSlopeCumulative2()
    {
        return segmentCumulative2(TRACK_SLOPE);
    }
    
    /**
     * Empties the climb power range. The live climb value stays.
     */
    public void clearClimbPowerRange()
    {
        synchronized (climbLock)
        {
            climbPowerMin = INVALID;
            climbPowerMax = INVALID;
        }
    }
    
    public void setEnergyClimbing(double nrg)
    {
        synchronized (energyParts)
        {
            energyParts.climbing = nrg;
        }
    }
    
    public double getBrakingEnergyDuration()
    {
        return segmentDuration(TRACK_BRAKING_ENERGY);
    }
    
    public double getHeartRateCumulative()
    {
        return segmentCumulative(TRACK_HEART_RATE);
    }
    
    public void clearDisplacementMinMax()
    {
        ValueTrack segment = segment(TRACK_DISPLACEMENT);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setEnergyDragging(double nrg)
    {
        synchronized (energyParts)
        {
            energyParts.dragging = nrg;
        }
    }
    
    public double getHumidityCurrent()
    {
        return segmentCurrent(TRACK_HUMIDITY);
    }
    
    public double getSlopeMax()
    {
        return segmentMax(TRACK_SLOPE);
    }
    
    public void clearElapsedTimestamp()
    {
        synchronized (durationLock)
        {
            elapsedTime.clearTimestamp();
        }
    }
    
    public void setEnergyExcess(double energyExcess)
    {
        synchronized (energyLock)
        {
            this.energyExcess = energyExcess;
        }
    }
    
    public double getCadenceCurrent()
    {
        return segmentCurrent(TRACK_CADENCE);
    }
    
    public double getSlopeMaxDeviation()
    {
        return segmentMaxDeviation(TRACK_SLOPE);
    }
    
    public void clearHeartRateMinMax()
    {
        ValueTrack segment = segment(TRACK_HEART_RATE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setEnergyRolling(double nrg)
    {
        synchronized (energyParts)
        {
            energyParts.rolling = nrg;
        }
    }
    
    /**
     * Same per-minute rule as getHeartRateAverage.
     */
    public double getCadenceAverage()
    {
        double seconds = getCadenceDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getCadenceCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / UnitConverter.secondsToMinutes(seconds);
            }
        }
        
        return INVALID;
    }
    
    public double getHumidityMax()
    {
        return segmentMax(TRACK_HUMIDITY);
    }
    
    public Smoothing.Interval getSlopeInterval()
    {
        return segmentCurrentInterval(TRACK_SLOPE);
    }
    
    public void clearHumidityMinMax()
    {
        ValueTrack segment = segment(TRACK_HUMIDITY);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setFtpDuration(double value)
    {
        setSegmentDuration(TRACK_FTP_ENERGY, value);
    }
    
    public double getCadenceDuration()
    {
        return segmentDuration(TRACK_CADENCE);
    }
    
    public double getHumidityMin()
    {
        return segmentMin(TRACK_HUMIDITY);
    }
    
    public double getSlopeMin()
    {
        return segmentMin(TRACK_SLOPE);
    }
    
    public void clearKineticMinMax()
    {
        ValueTrack segment = segment(TRACK_KINETIC_ENERGY);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setRollCoeffAverage(double rollC)
    {
        rollCoeffAverage = rollC;
    }
    
    public double getKineticCurrent()
    {
        return segmentCurrent(TRACK_KINETIC_ENERGY);
    }
    
    public double getSlopeMinDeviation()
    {
        return segmentMinDeviation(TRACK_SLOPE);
    }
    
    /**
     * Clears the power track completely: current value, range and sums.
     */
    public void resetPowerTrack()
    {
        ValueTrack segment = segment(TRACK_POWER);
        
        synchronized(segment)
        {
            segment.clear();
        }
    }
    
    public void setFtpCumulative(double value)
    {
        setSegmentCumulative(TRACK_FTP_ENERGY, value);
    }
    
    public void setSlopeDuration(double value)
    {
        setSegmentDuration(TRACK_SLOPE, value);
    }
    
    public double getCadenceMax()
    {
        return segmentMax(TRACK_CADENCE);
    }
    
    /**
     * Per second rather than per minute. This is the trapezoid sum from updateKineticEnergy over
     * the ride duration stored with it.
     */
    public double getKineticAverage()
    {
        double seconds = getKineticDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getKineticCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / seconds;
            }
        }
        
        return INVALID;
    }
    
    public double getSpeed()
    {
        synchronized (speedLock)
        {
            return speed;
        }
    }
    
    public void clearPowerBalanceMinMax()
    {
        ValueTrack segment = segment(TRACK_POWER_BALANCE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    /**
     * Sets the current heart rate and widens max and min under one track lock. With skipZeroMin, a
     * reading of exactly 0 still becomes current and can fill an unset max, but it never sets the
     * minimum; the first nonzero reading does that.
     */
    public void updateHeartRate(Smoothing.Interval range, boolean skipZeroMin)
    {
        if (range != null)
        {
            ValueTrack segment = segment(TRACK_HEART_RATE);
            
            synchronized (segment)
            {
                setHeartRateCurrent(range);

                if ( !Smoothing.isValid( segment.getMax() ) || range.getScale() > segment.getMax() )
                {
                    segment.setMax(range);
                }

                if ( (!Smoothing.isValid( segment.getMin() ) || range.getScale() < segment.getMin())
                        && (!skipZeroMin || range.getScale() != 0.0) )
                {
                    segment.setMin(range);
                }
            }
        }
    }
    
    public void setSlopeCumulative(double value)
    {
        setSegmentCumulative(TRACK_SLOPE, value);
    }
    
    public double getCadenceMin()
    {
        return segmentMin(TRACK_CADENCE);
    }
    
    public double getKineticDuration()
    {
        return segmentDuration(TRACK_KINETIC_ENERGY);
    }
    
    /**
     * Ride distance over moving time through safeDivide. The result is INVALID until duration is
     * positive.
     */
    public double getAverageSpeed()
    {
        return safeDivide(distance.get(), duration.getTotal());
    }
    
    public void clearPowerMinMax()
    {
        ValueTrack segment = segment(TRACK_POWER);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setHeartRateDuration(double value)
    {
        setSegmentDuration(TRACK_HEART_RATE, value);
    }
    
    public void setSlopeArgument(double value)
    {
        setSegmentArgument(TRACK_SLOPE, value);
    }
    
    public double getCadenceRatioCurrent()
    {
        return segmentCurrent(TRACK_CADENCE_RATIO);
    }
    
    public void clearPressureMinMax()
    {
        ValueTrack segment = segment(TRACK_PRESSURE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setSlopeCumulative2(double value)
    {
        setSegmentCumulative2(TRACK_SLOPE, value);
    }
    
    public double getCadenceRatioAverage()
    {
        double seconds = getCadenceRatioDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getCadenceRatioCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / seconds;
            }
        }
        
        return INVALID;
    }
    
    public double getKineticMax()
    {
        return segmentMax(TRACK_KINETIC_ENERGY);
    }
    
    public double getTotalAverageSpeed()
    {
        synchronized (totalsLock)
        {
            return safeDivide(totalDistance, totalDuration);
        }
    }
    
    public void clearSlopeMinMax()
    {
        ValueTrack segment = segment(TRACK_SLOPE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setHeartRateMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_HEART_RATE, max);
    }
    
    public double getCadenceRatioDuration()
    {
        return segmentDuration(TRACK_CADENCE_RATIO);
    }
    
    public double getKineticCumulative()
    {
        return segmentCumulative(TRACK_KINETIC_ENERGY);
    }
    
    public double getStepCadenceCurrent()
    {
        return segmentCurrent(TRACK_STEP_CADENCE);
    }
    
    public void clearStepCadenceMinMax()
    {
        ValueTrack segment = segment(TRACK_STEP_CADENCE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setHeartRateMin(Smoothing.Interval min)
    {
        setSegmentMin(TRACK_HEART_RATE, min);
    }
    
    public void setSlopeMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_SLOPE, max);
    }
    
    public double getMechanicalCumulative()
    {
        return segmentCumulative(TRACK_MECHANICAL_ENERGY);
    }
    
    public double getStepCadenceAverage()
    {
        double seconds = getStepCadenceDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getStepCadenceCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / UnitConverter.secondsToMinutes(seconds);
            }
        }
        
        return INVALID;
    }
    
    public void clearTemperatureMinMax()
    {
        ValueTrack segment = segment(TRACK_TEMPERATURE);
        
        synchronized(segment)
        {
            segment.clearMinMax();
        }
    }
    
    public void setHeartRateCumulative(double value)
    {
        setSegmentCumulative(TRACK_HEART_RATE, value);
    }
    
    public void setSlopeMin(Smoothing.Interval min)
    {
        setSegmentMin(TRACK_SLOPE, min);
    }
    
    public double getCadenceRatioMax()
    {
        return segmentMax(TRACK_CADENCE_RATIO);
    }
    
    public double getMechanicalDuration()
    {
        return segmentDuration(TRACK_MECHANICAL_ENERGY);
    }
    
    public double getStepCadenceDuration()
    {
        return segmentDuration(TRACK_STEP_CADENCE);
    }
    
    /**
     * Copies the live values of a fresh instance into this one; ranges, sums and totals stay. Hold
     * filters and hold times are not reset, because the fields are written directly.
     */
    public void resetCurrentValues()
    {
        new RideTotals().copyCurrentValuesTo(this);
    }
    
    public void setHeartRateCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_HEART_RATE, range);
    }
    
    /**
     * Widens slope min and max with range under the track lock. Both are stored by copying, so the
     * caller's interval can keep changing afterwards.
     */
    public void updateSlopeRange(Smoothing.Interval range)
    {
        if (range != null)
        {
            ValueTrack segment = segment(TRACK_SLOPE);
            
            synchronized (segment)
            {
                if ( !Smoothing.isValid( segment.getMax() ) || range.getScale() > segment.getMax() )
                {
                    segment.setMax(range);
                }

                if ( !Smoothing.isValid( segment.getMin() ) || range.getScale() < segment.getMin() )
                {
                    segment.setMin(range);
                }
            }
        }
    }
    
    /**
     * Adds to the braking track under its lock, then to totalBrakingEnergy under totalsLock. The
     * two locks are never held together.
     */
    public void addBrakingEnergy(double energy, double duration)
    {
        ValueTrack segment = segment(TRACK_BRAKING_ENERGY);
        
        synchronized (segment)
        {
            segment.addCumulative(energy);
            segment.addDuration(duration);
        }
        
        addTotalBrakingEnergy(energy);
    }
    
    public double getCadenceRatioMin()
    {
        return segmentMin(TRACK_CADENCE_RATIO);
    }
    
    /**
     * Every call counts as a fresh sample: the hold filter is reset and the time is restamped
     * before the value is stored, even an invalid one. Only values that
     * SensorHub.isValidSignedValue accepts widen the range, and an unset end is simply replaced.
     */
    public void setAcceleration(double acceleration)
    {
        synchronized (accelerationLock)
        {
            accelerationHoldFilter.reset();
            accelerationHoldTime = MyUtils.nanoTime();

            this.acceleration = acceleration;
            
            if ( SensorHub.isValidSignedValue(acceleration) )
            {
                if (!SensorHub.isValidSignedValue(accelerationMax))
                {
                    accelerationMax = acceleration;
                }
                else if (acceleration > accelerationMax)
                {
                    accelerationMax = acceleration;
                }

                if (!SensorHub.isValidSignedValue(accelerationMin))
                {
                    accelerationMin = acceleration;
                }
                else if (acceleration < accelerationMin)
                {
                    accelerationMin = acceleration;
                }
            }
        }
    }
    
    /**
     * Sets the current humidity, then widens min and max when the value is valid. An invalid value
     * still replaces the current one.
     */
    public void updateHumidity(double value)
    {
        ValueTrack segment = segment(TRACK_HUMIDITY);
        
        synchronized (segment)
        {
            setHumidityCurrent(value);

            if ( Smoothing.isValid(value) )
            {
                if ( !Smoothing.isValid( segment.getMax() ) || value > segment.getMax() )
                {
                    segment.setMax(new Smoothing.Interval(value));
                }

                if ( !Smoothing.isValid( segment.getMin() ) || value < segment.getMin() )
                {
                    segment.setMin(new Smoothing.Interval(value));
                }
            }
        }
    }
    
    public void setSlopeCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_SLOPE, range);
    }
    
    public void addCadence(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_CADENCE);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getCadenceRatioCumulative()
    {
        return segmentCumulative(TRACK_CADENCE_RATIO);
    }
    
    public double getStepCadenceMax()
    {
        return segmentMax(TRACK_STEP_CADENCE);
    }
    
    /**
     * After a reset, the first call fills firstActivityDate and, when the totals are unset,
     * totalsDate with the same time. Later calls move only lastActivityDate.
     */
    public void setLastActivityDate(long date)
    {
        lastActivityDate = date;
        
        if (firstActivityDate <= 0L)
        {
            firstActivityDate = date;
        }
        
        synchronized (totalsLock)
        {
            if (totalsDate <= 0L)
            {
                totalsDate = date;
            }
        }
    }
    
    public void setSpeed(double speed)
    {
        setSpeedValue(speed, true);
    }
    
    public void addCadenceRatio(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_CADENCE_RATIO);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getCadenceCumulative()
    {
        return segmentCumulative(TRACK_CADENCE);
    }
    
    public double getPowerCurrent()
    {
        return segmentCurrent(TRACK_POWER);
    }
    
    public double getStepCadenceMin()
    {
        return segmentMin(TRACK_STEP_CADENCE);
    }
    
    public void setBrakingEnergyCumulative(double value)
    {
        setSegmentCumulative(TRACK_BRAKING_ENERGY, value);
    }
    
    public void setHumidityMax(double value)
    {
        setSegmentMax(TRACK_HUMIDITY, new Smoothing.Interval(value));
    }
    
    public void setSpeedValue(double speed, boolean updateMax)
    {
        updateSpeed(speed, updateMax, true);
    }
    
    /**
     * Adds through distance.addClamped. The pair's second element is what totalDistance grows by,
     * and it also scales the correction, capped at a ratio of 1. For example, with deltaReference
     * 10, a second element of 5 and correction 2, distanceCorrection grows by 2 × 0.5 = 1. The
     * first element is returned.
     */
    public double addDistance(double deltaDistance, double deltaReference, double correction)
    {
        double result;
        
        synchronized (distanceLock)
        {
            Pair<Double, Double> turple = distance.addClamped(deltaDistance, deltaReference);
            
            if (deltaReference > 0.0)
            {
                distanceCorrection += correction * Math.min(1.0, turple.second / deltaReference);
            }
            
            addTotalDistance(turple.second);
            
            result = turple.first;
        }
        
        return result;
    }
    
    public double getClimbPowerToWeight()
    {
        synchronized (climbLock)
        {
            return climbPowerToWeight;
        }
    }
    
    /**
     * Like getMechanicalPower, but divides by the shorter of the ride duration and the mechanical
     * track's own duration. For example, 720 over min(3600, 360) s gives 2.0, not 0.2.
     */
    public double getMechanicalPowerLimited()
    {
        double result;
        
        synchronized (segment(TRACK_MECHANICAL_ENERGY))
        {
            final double seconds = Math.min( duration.getTotal(), getMechanicalDuration() );
            final double kj = getMechanicalCumulative();

            // Mechanical power can't be negative
            result = Smoothing.isValid(seconds) && seconds > 0.0 && Smoothing.isValid(kj) ? Math.max(0.0, kj / seconds) : INVALID;
        }
        
        return result;
    }
    
    public double getStepCadenceCumulative()
    {
        return segmentCumulative(TRACK_STEP_CADENCE);
    }
    
    public void setBrakingEnergyDuration(double value)
    {
        setSegmentDuration(TRACK_BRAKING_ENERGY, value);
    }
    
    public void setHumidityMin(double value)
    {
        setSegmentMin(TRACK_HUMIDITY, new Smoothing.Interval(value));
    }
    
    /**
     * Stores a speed that SensorHub.isValidSpeed accepts, raises speedMax only for new samples
     * with updateMax set, and feeds speed squared to updateKineticEnergy. A rejected value that
     * Smoothing.isValid also rejects is stored too, so speed can be cleared this way. A rejected
     * but otherwise valid number leaves the speed unchanged.
     */
    public void updateSpeed(double speed, boolean updateMax, boolean isNewSample)
    {
        synchronized (speedLock)
        {
            if ( SensorHub.isValidSpeed(speed) )
            {
                // Only a new sample restarts the hold. updateFilters passes false, so its own
                // output does not keep the value alive.
                if (isNewSample)
                {
                    speedHoldFilter.reset();
                    speedHoldTime = MyUtils.nanoTime();
                }
                
                this.speed = speed;
                
                if (updateMax && isNewSample && (!SensorHub.isValidSpeed(speedMax) || speed > speedMax))
                {
                    speedMax = speed;
                }
                
                // Runs under speedLock and goes on to take the kinetic track lock and
                // durationLock.
                updateKineticEnergy(MyUtils.square(speed), updateMax, isNewSample);
            }
            else if ( !Smoothing.isValid(speed) )
            {
                this.speed = speed;
            }
        }
    }
    
    /**
     * Same clamped add and correction rule as addDistance, for the GNSS figure, but totalDistance
     * is not touched.
     */
    public double addDistanceFromGnss(double deltaDistance, double deltaReference, double correction)
    {
        double result;
        
        synchronized (distanceLock)
        {
            Pair<Double, Double> turple = distanceFromGnss.addClamped(deltaDistance, deltaReference);

            if (deltaReference > 0.0)
            {
                distanceCorrectionFromGnss += correction * Math.min(1.0, turple.second / deltaReference);
            }
            
            result = turple.first;
        }
        
        return result;
    }
    
    public RideTotals copy()
    {
        return new RideTotals(this);
    }
    
    /**
     * Mechanical energy sum over ride duration, floored at zero. The result is INVALID without a
     * positive duration or a valid sum.
     */
    public double getMechanicalPower()
    {
        double seconds = duration.getTotal();
        double kj = getMechanicalCumulative();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 && Smoothing.isValid(kj) )
        {
            return Math.max(0.0, kj / seconds);
        }
        
        return INVALID;
    }
    
    public double getTemperatureCurrent()
    {
        return segmentCurrent(TRACK_TEMPERATURE);
    }
    
    public void setHumidityCurrent(double value)
    {
        setSegmentCurrentValue(TRACK_HUMIDITY, value);
    }
    
    /**
     * Same rules as updateHeartRate, applied to the step cadence track.
     */
    public void updateStepCadence(Smoothing.Interval range, boolean skipZeroMin)
    {
        if (range != null)
        {
            ValueTrack segment = segment(TRACK_STEP_CADENCE);

            synchronized (segment)
            {
                setStepCadenceCurrent(range);

                if ( !Smoothing.isValid( segment.getMax() ) || range.getScale() > segment.getMax() )
                {
                    segment.setMax(range);
                }

                if ( (!Smoothing.isValid( segment.getMin() ) || range.getScale() < segment.getMin())
                        && (!skipZeroMin || range.getScale() != 0.0) )
                {
                    segment.setMin(range);
                }
            }
        }
    }
    
    public double addDistanceFromSensor(double deltaDistance, double deltaReference)
    {
        synchronized (distanceLock)
        {
            return distanceFromSensor.addClamped(deltaDistance, deltaReference).first;
        }
    }
    
    public double getDisplacementCumulative()
    {
        return segmentCumulative(TRACK_DISPLACEMENT);
    }
    
    public double getPowerBalanceCurrent()
    {
        return segmentCurrent(TRACK_POWER_BALANCE);
    }
    
    /**
     * Same rules as updateHeartRate, applied to the cadence track.
     */
    public void updateCadence(Smoothing.Interval range, boolean skipZeroMin)
    {
        if (range != null)
        {
            ValueTrack segment = segment(TRACK_CADENCE);
            
            synchronized (segment)
            {
                setCadenceCurrent(range);

                if ( !Smoothing.isValid( segment.getMax() ) || range.getScale() > segment.getMax() )
                {
                    segment.setMax(range);
                }

                if ( (!Smoothing.isValid( segment.getMin() ) || range.getScale() < segment.getMin())
                        && (!skipZeroMin || range.getScale() != 0.0) )
                {
                    segment.setMin(range);
                }
            }
        }
    }
    
    /**
     * Integrates the squared-speed samples over ride time by the trapezoid rule. Only a new sample
     * with updateMax set integrates and raises the max; any non-negative sample still becomes the
     * current value. For example, samples 16 then 25, with the ride clock moving from 98 s to 100
     * s, add (16 + 25) × 2 / 2 = 41. Negative samples are ignored.
     */
    public void updateKineticEnergy(double kineticSample, boolean updateMax, boolean isNewSample)
    {
        if (kineticSample >= 0.0)
        {
            ValueTrack segment = segment(TRACK_KINETIC_ENERGY);

            Smoothing.Interval kineticSampleInterval = new Smoothing.Interval(kineticSample);
            
            synchronized (segment)
            {
                if (updateMax && isNewSample)
                {
                    final double rideDuration = getDuration();
                    final double prevSample = segment.getCurrent();
                    final double prevDuration = segment.getDuration();
                    
                    // The first sample, which has no valid previous duration, only stores the ride
                    // duration.
                    if ( Smoothing.areValid3(prevDuration, prevSample, rideDuration) )
                    {
                        // Clamped at zero, so a ride clock that went back, as after
                        // resetRideTimer, adds nothing.
                        final double timeDelta = MyUtils.maxOf(0.0, rideDuration - prevDuration);
                        
                        // Trapezoidal integration over the elapsed ride time
                        addKineticEnergy((prevSample + kineticSample) * timeDelta / 2.0, timeDelta);
                    }

                    // addKineticEnergy has already added timeDelta. This overwrite pins the stored
                    // duration to the ride clock, so the next delta is measured from here.
                    segment.setDuration(rideDuration);
                    
                    if ( !Smoothing.isValid( segment.getMax() ) || kineticSample > segment.getMax() )
                    {
                        segment.setMax(kineticSampleInterval);
                    }
                }

                setKineticCurrent(kineticSampleInterval);
            }
        }
    }
    
    public void setStepCadenceDuration(double value)
    {
        setSegmentDuration(TRACK_STEP_CADENCE, value);
    }
    
    /**
     * Feeds the span between two timestamps to the ride clock. The pair's second element is added
     * to totalDuration and the first is returned.
     */
    public double addDuration(long previousTime, long currentTime)
    {
        synchronized (durationLock)
        {
            Pair<Double, Double> turple = duration.accumulate(previousTime, currentTime);
            
            addTotalDuration(turple.second);
            
            return turple.first;
        }
    }
    
    public double getPowerBalanceAverage()
    {
        double seconds = getPowerBalanceDuration();
        
        if ( Smoothing.isValid(seconds) && seconds > 0.0 )
        {
            double cumulative = getPowerBalanceCumulative();
            
            if ( Smoothing.isValid(cumulative) )
            {
                return cumulative / seconds;
            }
        }
        
        return INVALID;
    }
    
    public double getTemperatureMax()
    {
        return segmentMax(TRACK_TEMPERATURE);
    }
    
    public void setCadenceDuration(double value)
    {
        setSegmentDuration(TRACK_CADENCE, value);
    }
    
    public void setKineticDuration(double value)
    {
        setSegmentDuration(TRACK_KINETIC_ENERGY, value);
    }
    
    /**
     * Advances the GNSS clock only; the totals are unaffected. addDurationFromSensor does the same
     * for the sensor clock.
     */
    public double addDurationFromGnss(long previousTime, long currentTime)
    {
        synchronized (durationLock)
        {
            return durationFromGnss.accumulate(previousTime, currentTime).first;
        }
    }
    
    public double getDisplacementMax()
    {
        return segmentMax(TRACK_DISPLACEMENT);
    }
    
    public double getPowerBalanceDuration()
    {
        return segmentDuration(TRACK_POWER_BALANCE);
    }
    
    public double getTemperatureMin()
    {
        return segmentMin(TRACK_TEMPERATURE);
    }
    
    public void setStepCadenceMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_STEP_CADENCE, max);
    }
    
    public double addDurationFromSensor(long previousTime, long currentTime)
    {
        synchronized (durationLock)
        {
            return durationFromSensor.accumulate(previousTime, currentTime).first;
        }
    }
    
    public double getDistance()
    {
        synchronized (distanceLock)
        {
            return distance.get();
        }
    }
    
    public double getTotalBrakingEnergy()
    {
        synchronized (totalsLock)
        {
            return totalBrakingEnergy;
        }
    }
    
    public void setCadenceMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_CADENCE, max);
    }
    
    public void setKineticMax(double value)
    {
        setSegmentMax(TRACK_KINETIC_ENERGY, new Smoothing.Interval(value, 0.0));
    }
    
    public void setStepCadenceMin(Smoothing.Interval min)
    {
        setSegmentMin(TRACK_STEP_CADENCE, min);
    }
    
    /**
     * Adds to the ride energy and to totalEnergy together, taking totalsLock inside energyLock.
     */
    public double addEnergy(double value)
    {
        synchronized (energyLock)
        {
            energy += value;
            
            addTotalEnergy(value);
            
            return energy;
        }
    }
    
    public double getDistanceCorrection()
    {
        synchronized (distanceLock)
        {
            return distanceCorrection;
        }
    }
    
    public double getPowerBalanceMax()
    {
        return segmentMax(TRACK_POWER_BALANCE);
    }
    
    public double getTotalDistance()
    {
        synchronized (totalsLock)
        {
            return totalDistance;
        }
    }
    
    public void setCadenceMin(Smoothing.Interval min)
    {
        setSegmentMin(TRACK_CADENCE, min);
    }
    
    public void setKineticCumulative(double value)
    {
        setSegmentCumulative(TRACK_KINETIC_ENERGY, value);
    }
    
    public void setStepCadenceCumulative(double value)
    {
        setSegmentCumulative(TRACK_STEP_CADENCE, value);
    }
    
    public void addEnergyParts(EnergyTotals dTotals)
    {
        synchronized (energyParts)
        {
            energyParts.add(dTotals);
        }
    }
    
    public double getDistanceCorrectionFromGnss()
    {
        synchronized (distanceLock)
        {
            return distanceCorrectionFromGnss;
        }
    }
    
    public double getPowerBalanceMin()
    {
        return segmentMin(TRACK_POWER_BALANCE);
    }
    
    public double getTotalDuration()
    {
        synchronized (totalsLock)
        {
            return totalDuration;
        }
    }
    
    public void updateCadenceRatio(Smoothing.Interval range)
    {
        if (range != null)
        {
            ValueTrack segment = segment(TRACK_CADENCE_RATIO);
            
            synchronized (segment)
            {
                setCadenceRatioCurrent(range);
                
                if ( !Smoothing.isValid( segment.getMax() ) || range.getScale() > segment.getMax() )
                {
                    segment.setMax(range);
                }

                if ( !Smoothing.isValid( segment.getMin() ) || range.getScale() < segment.getMin() )
                {
                    segment.setMin(range);
                }
            }
        }
    }
    
    public void setKineticCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_KINETIC_ENERGY, range);
    }
    
    public void setStepCadenceCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_STEP_CADENCE, range);
    }
    
    /**
     * Only the ride's excess grows; no total follows it.
     */
    public double addEnergyExcess(double value)
    {
        synchronized (energyLock)
        {
            energyExcess += value;
            
            return energyExcess;
        }
    }
    
    public double getDistanceFromGnss()
    {
        synchronized (distanceLock)
        {
            return distanceFromGnss.get();
        }
    }
    
    public double getPowerBalanceCumulative()
    {
        return segmentCumulative(TRACK_POWER_BALANCE);
    }
    
    public double getTotalEnergy()
    {
        synchronized (totalsLock)
        {
            return totalEnergy;
        }
    }
    
    public void setCadenceRatioDuration(double value)
    {
        setSegmentDuration(TRACK_CADENCE_RATIO, value);
    }
    
    public void setMechanicalCumulative(double value)
    {
        setSegmentCumulative(TRACK_MECHANICAL_ENERGY, value);
    }
    
    public void updateTemperature(double value)
    {
        ValueTrack segment = segment(TRACK_TEMPERATURE);
        
        synchronized (segment)
        {
            setTemperatureCurrent(value);

            if ( Smoothing.isValid(value) )
            {
                if ( !Smoothing.isValid( segment.getMax() ) || value > segment.getMax() )
                {
                    segment.setMax(new Smoothing.Interval(value));
                }

                if ( !Smoothing.isValid( segment.getMin() ) || value < segment.getMin() )
                {
                    segment.setMin(new Smoothing.Interval(value));
                }
            }
        }
    }
    
    /**
     * Adds one FTP energy slice and returns the updated rate from getFtpRatio, all under the track
     * lock.
     */
    public double addFtpEnergy(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_FTP_ENERGY);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
            
            return getFtpRatio();
        }
    }
    
    public double getDistanceFromSensor()
    {
        synchronized (distanceLock)
        {
            return distanceFromSensor.get();
        }
    }
    
    public double getPowerMax()
    {
        return segmentMax(TRACK_POWER);
    }
    
    public double getTotalMechanicalEnergy()
    {
        synchronized (totalsLock)
        {
            return totalMechanicalEnergy;
        }
    }
    
    public void setMechanicalDuration(double value)
    {
        setSegmentDuration(TRACK_MECHANICAL_ENERGY, value);
    }
    
    public void addHeartRate(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_HEART_RATE);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getDuration()
    {
        synchronized (durationLock)
        {
            return duration.getTotal();
        }
    }
    
    public String getMaxPowerParts()
    {
        return maxPowerParts.toCsv();
    }
    
    public double getVerticalSpeed()
    {
        synchronized (verticalSpeedLock)
        {
            return verticalSpeed;
        }
    }
    
    public void setCadenceRatioMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_CADENCE_RATIO, max);
    }
    
    public void setTemperatureMax(double value)
    {
        setSegmentMax(TRACK_TEMPERATURE, new Smoothing.Interval(value));
    }
    
    public void addKineticEnergy(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_KINETIC_ENERGY);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getDurationFromGnss()
    {
        synchronized (durationLock)
        {
            return durationFromGnss.getTotal();
        }
    }
    
    public Smoothing.Interval getPowerInterval()
    {
        return segmentCurrentInterval(TRACK_POWER);
    }
    
    public double getFractalEstimateConverted()
    {
        return UnitConverter.toDisplayValue(computeFractalEstimate(true));
    }
    
    public void setCadenceRatioMin(Smoothing.Interval min)
    {
        setSegmentMin(TRACK_CADENCE_RATIO, min);
    }
    
    public void setPower(double value)
    {
        updatePower(value, true);
    }
    
    public void setTemperatureMin(double value)
    {
        setSegmentMin(TRACK_TEMPERATURE, new Smoothing.Interval(value));
    }
    
    /**
     * Mechanical energy goes to the track and, after the track lock is released, to
     * totalMechanicalEnergy.
     */
    public void addMechanicalEnergy(double energy, double duration)
    {
        ValueTrack segment = segment(TRACK_MECHANICAL_ENERGY);
        
        synchronized (segment)
        {
            segment.addCumulative(energy);
            segment.addDuration(duration);
        }
        
        addTotalMechanicalEnergy(energy);
    }
    
    public double getDurationFromSensor()
    {
        synchronized (durationLock)
        {
            return durationFromSensor.getTotal();
        }
    }
    
    public double getPowerMin()
    {
        return segmentMin(TRACK_POWER);
    }
    
    public void incrementAutopauseCount()
    {
        autopauseCount += 1;
    }
    
    public void setCadenceRatioCumulative(double value)
    {
        setSegmentCumulative(TRACK_CADENCE_RATIO, value);
    }
    
    /**
     * Sets the current power and, when updateRange is true, widens its range under one track lock.
     * updatePowerRange locks the track again, which Java allows.
     */
    public void updatePower(double value, boolean updateRange)
    {
        Smoothing.Interval range = new Smoothing.Interval(value);
        
        synchronized (segment(TRACK_POWER))
        {
            setPowerCurrent(range);
            
            if (updateRange)
            {
                updatePowerRange(range);
            }
        }
    }
    
    public void setTemperatureCurrent(double value)
    {
        setSegmentCurrentValue(TRACK_TEMPERATURE, value);
    }
    
    public void addPowerBalance(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_POWER_BALANCE);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getElapsedTime()
    {
        synchronized (durationLock)
        {
            return elapsedTime.getTotal();
        }
    }
    
    public String getMinPowerParts()
    {
        return minPowerParts.toCsv();
    }
    
    public void incrementInaccurateLocationCount()
    {
        inaccurateLocationCount += 1;
    }
    
    public void setCadenceRatioCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_CADENCE_RATIO, range);
    }
    
    /**
     * Same pattern as updateHumidity, applied to power balance.
     */
    public void updatePowerBalance(double value)
    {
        ValueTrack segment = segment(TRACK_POWER_BALANCE);
        
        synchronized (segment)
        {
            setPowerBalanceCurrent(value);

            if ( Smoothing.isValid(value) )
            {
                if ( !Smoothing.isValid( segment.getMax() ) || value > segment.getMax() )
                {
                    segment.setMax(new Smoothing.Interval(value));
                }

                if ( !Smoothing.isValid( segment.getMin() ) || value < segment.getMin() )
                {
                    segment.setMin(new Smoothing.Interval(value));
                }
            }
        }
    }
    
    public void setTotalBrakingEnergy(double value)
    {
        synchronized (totalsLock)
        {
            this.totalBrakingEnergy = value;
        }
    }
    
    public void addSlope(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_SLOPE);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getEnergy()
    {
        synchronized (energyLock)
        {
            return energy;
        }
    }
    
    public double getPressureCurrent()
    {
        return segmentCurrent(TRACK_PRESSURE);
    }
    
    public void incrementLocationsCount()
    {
        locationsCount += 1;
    }
    
    public void setCadenceCumulative(double value)
    {
        setSegmentCumulative(TRACK_CADENCE, value);
    }
    
    public void setPowerBalanceDuration(double value)
    {
        setSegmentDuration(TRACK_POWER_BALANCE, value);
    }
    
    public void setTotalDistance(double value)
    {
        synchronized (totalsLock)
        {
            this.totalDistance = value;
        }
    }
    
    /**
     * Feeds the second slope estimate that getSlopeAverage2 reads.
     */
    public void addSlope2(double value, double argument)
    {
        ValueTrack segment = segment(TRACK_SLOPE);
        
        synchronized (segment)
        {
            segment.addCumulative2(value);
            segment.addArgument(argument);
        }
    }
    
    public double getEnergyAccelerating()
    {
        synchronized (energyParts)
        {
            return energyParts.accelerating;
        }
    }
    
    /**
     * Overwrites everything copyTo covers with a fresh instance's values, totals and dates
     * included. The dirty flag and hold filters are not reset.
     */
    public void clearAll()
    {
        new RideTotals().copyTo(this);
    }
    
    public void setCadenceCurrent(Smoothing.Interval range)
    {
        setSegmentCurrent(TRACK_CADENCE, range);
    }
    
    public void setTotalDuration(double value)
    {
        synchronized (totalsLock)
        {
            this.totalDuration = value;
        }
    }
    
    public void addStepCadence(double value, double duration)
    {
        ValueTrack segment = segment(TRACK_STEP_CADENCE);
        
        synchronized (segment)
        {
            segment.addCumulative(value);
            segment.addDuration(duration);
        }
    }
    
    public double getEnergyBasal()
    {
        synchronized (energyParts)
        {
            return energyParts.basal;
        }
    }
    
    public double getPressureMax()
    {
        return segmentMax(TRACK_PRESSURE);
    }
    
    public boolean hasCadence()
    {
        return segment(TRACK_CADENCE).hasData();
    }
    
    /**
     * Stores the value as a new sample, then widens the climb range. Both calls run under
     * climbLock, which each of them takes again.
     */
    public void setClimbPowerToWeight(double value)
    {
        synchronized (climbLock)
        {
            setClimbPowerToWeightValue(value);
            updateClimbPowerRange(value);
        }
    }
    
    public void setPowerBalanceMax(double value)
    {
        setSegmentMax(TRACK_POWER_BALANCE, new Smoothing.Interval(value));
    }
    
    public void setTotalEnergy(double value)
    {
        synchronized (totalsLock)
        {
            this.totalEnergy = value;
        }
    }
    
    public double addTotalBrakingEnergy(double value)
    {
        synchronized (totalsLock)
        {
            totalBrakingEnergy += value;
            return totalBrakingEnergy;
        }
    }
    
    public double getEnergyClimbing()
    {
        synchronized (energyParts)
        {
            return energyParts.climbing;
        }
    }
    
    public double getPressureMin()
    {
        return segmentMin(TRACK_PRESSURE);
    }
    
    public boolean hasCadenceRatio()
    {
        return segment(TRACK_CADENCE_RATIO).hasData();
    }
    
    /**
     * Widens the range only with values that SensorHub.isValidPower accepts. An unset end is
     * replaced outright.
     */
    public void updateClimbPowerRange(double value)
    {
        synchronized (climbLock)
        {
            if ( SensorHub.isValidPower(value) )
            {
                if ( !SensorHub.isValidPower(climbPowerMax) || value > climbPowerMax )
                {
                    climbPowerMax = value;
                }

                if ( !SensorHub.isValidPower(climbPowerMin) || value < climbPowerMin )
                {
                    climbPowerMin = value;
                }
            }
        }
    }
    
    public void setPowerBalanceMin(double value)
    {
        setSegmentMin(TRACK_POWER_BALANCE, new Smoothing.Interval(value));
    }
    
    public void setTotalMechanicalEnergy(double value)
    {
        synchronized (totalsLock)
        {
            this.totalMechanicalEnergy = value;
        }
    }
    
    public double getEnergyPartsSum()
    {
        synchronized (energyParts)
        {
            return energyParts.sum();
        }
    }
    
    /**
     * Compares a reset copy with this instance. resetRide keeps the totals and lastActivityDate,
     * so only ride fields can differ. A ride whose firstActivityDate is set always counts as
     * having data, because the reset copy holds 0 there.
     */
    public boolean hasData()
    {
        RideTotals empty = copy();
        empty.resetRide();
        
        return !equalsRide(empty);
    }
    
    public void setClimbPowerToWeightValue(double value)
    {
        synchronized (climbLock)
        {
            climbHoldFilter.reset();
            climbHoldTime = MyUtils.nanoTime();
            climbPowerToWeight = value;
        }
    }
    
    public void setPowerBalanceCumulative(double value)
    {
        setSegmentCumulative(TRACK_POWER_BALANCE, value);
    }
    
    /**
     * Stores the value as a new sample, then widens the vertical-speed range under
     * verticalSpeedLock.
     */
    public void setVerticalSpeed(double value)
    {
        synchronized (verticalSpeedLock)
        {
            setVerticalSpeedValue(value);
            updateVerticalSpeedRange(value);
        }
    }
    
    public double[] getEnergyShares()
    {
        synchronized (energyParts)
        {
            return energyParts.getRoundedShares();
        }
    }
    
    /**
     * True while duration and distance are both at most 10 and no ascent or descent has been
     * recorded. The units are those of the accumulators.
     */
    public boolean isEmpty()
    {
        return duration.getTotal() <= 10.0 && distance.get() <= 10.0 && altitudeAscent <= 0.0 && altitudeDescent <= 0.0;
    }
    
    /**
     * The displacement sum is set, not added, and only the maximum is tracked.
     */
    public void updateDisplacement(double value)
    {
        ValueTrack segment = segment(TRACK_DISPLACEMENT);
        
        synchronized (segment)
        {
            setDisplacementCumulative(value);

            if ( Smoothing.isValid(value) && (!Smoothing.isValid( segment.getMax() ) || value > segment.getMax()) )
            {
                segment.setMax(new Smoothing.Interval(value));
            }
        }
    }
    
    public void setPowerBalanceCurrent(double value)
    {
        setSegmentCurrentValue(TRACK_POWER_BALANCE, value);
    }
    
    /**
     * Widens the range only with values that SensorHub.isValidSignedValue accepts. An unset end is
     * replaced outright.
     */
    public void updateVerticalSpeedRange(double value)
    {
        synchronized (verticalSpeedLock)
        {
            if (SensorHub.isValidSignedValue(value))
            {
                if ( !SensorHub.isValidSignedValue(verticalSpeedMax) )
                {
                    verticalSpeedMax = value;
                }
                else if ( value > verticalSpeedMax )
                {
                    verticalSpeedMax = value;
                }
                
                if ( !SensorHub.isValidSignedValue(verticalSpeedMin) )
                {
                    verticalSpeedMin = value;
                }
                else if ( value < verticalSpeedMin )
                {
                    verticalSpeedMin = value;
                }
            }
        }
    }
    
    public double addTotalEnergy(double value)
    {
        synchronized (totalsLock)
        {
            totalEnergy += value;
            return totalEnergy;
        }
    }
    
    public double getEnergyDragging()
    {
        synchronized (energyParts)
        {
            return energyParts.dragging;
        }
    }
    
    /**
     * Compares totals, track values, dates, counters and ride fields. Live values, current track
     * intervals, energy parts, power breakdowns and fractal parameters are not compared. Some
     * doubles use Double.compare, which treats two NaNs as equal and tells 0.0 from -0.0; the rest
     * use ==.
     */
    public boolean equalsRide(RideTotals totals)
    {
        if (totals == null)
        {
            return false;
        }
        
        if (!equalsTotals(totals))
        {
            return false;
        }
        
        if ( !segmentsEqual(totals) )
        {
            return false;
        }
        
        if (lastActivityDate != totals.lastActivityDate)
        {
            return false;
        }
        
        if (firstActivityDate != totals.firstActivityDate)
        {
            return false;
        }
        
        if (autopauseCount != totals.autopauseCount)
        {
            return false;
        }
        
        if (rebootsCount != totals.rebootsCount)
        {
            return false;
        }
        
        if (locationsCount != totals.locationsCount)
        {
            return false;
        }
        
        if (inaccurateLocationCount != totals.inaccurateLocationCount)
        {
            return false;
        }
        
        if ( Double.compare(speedMax, totals.speedMax) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(accelerationMax, totals.accelerationMax) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(accelerationMin, totals.accelerationMin) != 0 )
        {
            return false;
        }
        
        if ( distance.get() != totals.distance.get() )
        {
            return false;
        }
        
        if ( distanceCorrection != totals.distanceCorrection )
        {
            return false;
        }
        
        if ( distanceCorrectionFromGnss != totals.distanceCorrectionFromGnss )
        {
            return false;
        }
        
        if ( distanceFromGnss.get() != totals.distanceFromGnss.get() )
        {
            return false;
        }
        
        if ( distanceFromSensor.get() != totals.distanceFromSensor.get() )
        {
            return false;
        }
        
        if ( duration.getTotal() != totals.duration.getTotal() )
        {
            return false;
        }
        
        if ( durationFromGnss.getTotal() != totals.durationFromGnss.getTotal() )
        {
            return false;
        }
        
        if ( durationFromSensor.getTotal() != totals.durationFromSensor.getTotal() )
        {
            return false;
        }
        
        if ( elapsedTime.getTotal() != totals.elapsedTime.getTotal() )
        {
            return false;
        }

        if ( altitudeAscent != totals.altitudeAscent )
        {
            return false;
        }
        
        if ( altitudeDescent != totals.altitudeDescent )
        {
            return false;
        }
        
        if (altitudeMin != totals.altitudeMin)
        {
            return false;
        }
        
        if (altitudeMax != totals.altitudeMax)
        {
            return false;
        }
        
        if ( Double.compare(climbPowerMax, totals.climbPowerMax) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(climbPowerMin, totals.climbPowerMin) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(getPowerMax(), totals.getPowerMax()) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(powerRealAvg, totals.powerRealAvg) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(getPowerMin(), totals.getPowerMin()) != 0 )
        {
            return false;
        }
        
        if ( powerSensorUsed != totals.powerSensorUsed )
        {
            return false;
        }

        if ( energy != totals.energy )
        {
            return false;
        }
        
        if (energyExcess != totals.energyExcess)
        {
            return false;
        }
        
        if ( Double.compare(verticalSpeedMin, totals.verticalSpeedMin) != 0 )
        {
            return false;
        }
        
        if ( Double.compare(verticalSpeedMax, totals.verticalSpeedMax) != 0 )
        {
            return false;
        }
        
        return rollCoeffAverage == totals.rollCoeffAverage;
    }
    
    public void setPowerMax(double value)
    {
        setSegmentMax(TRACK_POWER, new Smoothing.Interval(value));
    }
    
    /**
     * Records a new vertical-speed sample: resets its hold filter and restamps the time, without
     * touching the range.
     */
    public void setVerticalSpeedValue(double value)
    {
        synchronized (verticalSpeedLock)
        {
            verticalSpeedHoldFilter.reset();
            verticalSpeedHoldTime = MyUtils.nanoTime();
            verticalSpeed = value;
        }
    }
    
    public double addTotalMechanicalEnergy(double value)
    {
        synchronized (totalsLock)
        {
            totalMechanicalEnergy += value;
            return totalMechanicalEnergy;
        }
    }
    
    public double getEnergyExcess()
    {
        synchronized (energyLock)
        {
            return energyExcess;
        }
    }
    
    public boolean hasHeartRate()
    {
        return segment(TRACK_HEART_RATE).hasData();
    }
    
    public void setDisplacementMax(Smoothing.Interval max)
    {
        setSegmentMax(TRACK_DISPLACEMENT, max);
    }
    
    public void setMaxPowerParts(String s)
    {
        synchronized (maxPowerParts)
        {
            maxPowerParts.parseFrom(s);
        }
    }
    
    public void updateStatistics()
    {
        // Called once for each accepted location: it counts the fix, stamps the activity dates and
        // widens the ranges, and marks the totals as changed for the next persist pass.
        incrementLocationsCount();
        setLastActivityDate(MyUtils.currentTime());
        updateRanges();
        dirty = true;
    }
    
    public boolean isDirty()
    {
        // Reading the flag clears it, so each change is persisted once.
        synchronized (totalsLock)
        {
            final boolean result = dirty;
            dirty = false;
            return result;
        }
    }
    
    public void pause()
    {
        // The moving-time clocks forget their last timestamp, so the paused span is never added,
        // and the live values drop to zero.
        resumeTotals();
        resetCurrentValuesToZero();
    }
    
    public void resumeTotals()
    {
        // The first sample after a resume (or a pause) only records its time.
        synchronized (durationLock)
        {
            duration.clearTimestamp();
            durationFromGnss.clearTimestamp();
            durationFromSensor.clearTimestamp();
        }
        
        dirty = true;
    }
    
    public void finish()
    {
        // A finished ride keeps its totals; only the clocks stop and the live values drop to zero.
        pause();
        // On top of what pause does, the elapsed-time accumulator's timestamp is cleared as well.
        clearElapsedTimestamp();
    }
    
    /**
     * Zeroes the four counters and marks the totals as changed.
     */
    public void resetCounters()
    {
        autopauseCount = 0;
        rebootsCount = 0;
        locationsCount = 0;
        inaccurateLocationCount = 0;
        dirty = true;
    }
    
    public void resetSpeedStats()
    {
        // The current speed stays; only its maximum and the acceleration and kinetic ranges start
        // again.
        synchronized (speedLock)
        {
            speedMax = INVALID;
        }
        
        synchronized (accelerationLock)
        {
            accelerationMin = INVALID;
            accelerationMax = INVALID;
        }
        
        clearKineticMinMax();
        dirty = true;
    }
    
    /**
     * Clears all four time accumulators. Distances and energy stay.
     */
    public void resetRideTimer()
    {
        synchronized (durationLock)
        {
            duration.reset();
            durationFromGnss.reset();
            durationFromSensor.reset();
            elapsedTime.reset();
        }
        
        dirty = true;
    }
    
    public void resetAltitude()
    {
        // The current altitude stays; its range, the ride's climb and descent and the vertical
        // speed range start again.
        altitudeMin = INVALID;
        altitudeMax = INVALID;
        altitudeAscent = 0;
        altitudeDescent = 0;
        
        synchronized (verticalSpeedLock)
        {
            verticalSpeedMin = INVALID;
            verticalSpeedMax = INVALID;
        }
        
        dirty = true;
    }
    
    /**
     * Zeroes the ride, GNSS and sensor distances and both corrections under distanceLock.
     * totalDistance is not reduced.
     */
    public void resetDistance()
    {
        synchronized (distanceLock)
        {
            distance.set(0.0);
            distanceCorrection = 0;
            distanceFromGnss.set(0.0);
            distanceCorrectionFromGnss = 0;
            distanceFromSensor.set(0.0);
        }
        
        dirty = true;
    }
    
    /**
     * Clears the whole cadence track, sums included, not just its range.
     */
    public void resetCadence()
    {
        ValueTrack segment = segment(TRACK_CADENCE);
        
        synchronized(segment)
        {
            segment.clear();
        }
        
        dirty = true;
    }
    
    public void clearGps()
    {
        // Only the GNSS share goes; the ride's own distance and duration stay.
        synchronized (distanceLock)
        {
            distanceFromGnss.set(0.0);
            distanceCorrectionFromGnss = 0;
        }
        
        synchronized (durationLock)
        {
            durationFromGnss.reset();
        }
        
        dirty = true;
    }
    
    /**
     * Drives each live value to zero through its setter, so each counts as a fresh sample and
     * restarts its hold. The setters also run the range updates, so zero can enter the
     * vertical-speed, climb power and power ranges when their checks accept it. setSpeed(0.0) is a
     * new sample too, so when 0 passes isValidSpeed it also closes the kinetic trapezoid down to 0
     * before the kinetic current value is expired.
     */
    public void resetCurrentValuesToZero()
    {
        setSpeed(0.0);
        setVerticalSpeed(0.0);
        setAcceleration(0.0);
        setClimbPowerToWeight(0.0);
        setPower(0.0);
        expireSegmentCurrent(TRACK_KINETIC_ENERGY);
    }
}
