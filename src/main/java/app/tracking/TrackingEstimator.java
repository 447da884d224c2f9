/*
 * Filters a stream of readings, tracks altitude statistics for the current ride and returns the
 * extra distance that climbing and descending add to horizontal travel. In computeOutput, each
 * reading seeds the gate and advances the speed, cycling and accel filters together. One of them
 * is chosen as the source for the GatedFilter, whose output feeds the primary filter. The primary
 * filter's value and slope become a point for processSample, which updates the ride's min, max,
 * ascent and descent and adds a hypotenuse-based distance. The bikeEffect flag picks between two
 * filter sets, and when it is set the ride-statistics steps are skipped. flush replays timed steps
 * up to the tracker's latest time before clearing state, and every entry point is synchronized on
 * the shared point, accumulation and timing fields.
 */
package app.tracking;

import app.collect.TimedSmoothValue;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.AbstractFilter;
import app.integral.SampleHistory;
import app.integral.Smoothing;
import app.integral.WindowedRate;
import app.log.DebugLog;
import app.meter.RideTotals;
import galvomex.BaroAltitudeTracker;

import com.dorvero.urbanbiker.Constants;

import lib.sublimis.utils.MyUtils;

import filters.CyclicFilter;
import filters.DelayFilter;
import filters.LowPassFilter;

public class TrackingEstimator {
    // Filters altitude samples, updates the ride's altitude statistics and returns the
    // extra distance caused by altitude changes.
    protected final boolean bikeMode;
	/**
	 * Set once in the constructor. scaleFactor is always 1, maxValue is 100 or 20 depending on the
	 * mode, and scale divides that by a mode-specific constant.
	 */
	public final double maxValue, scale, scaleFactor;

	/**
	 * Smooths the chosen source. The bike-mode subclass changes how it holds and resets.
	 */
	protected final GatedFilter<Object> gate;
	protected final AbstractFilter primaryFilter, speedFilter, cyclingFilter, accelFilter, slopeFilter;
    /**
     * speedCalc keeps slope-filter outputs by lag time for the point's speed field. fallbackSpeed
     * keeps the raw altitude argument by time, for use when RideTracker has no distance.
     */
    protected final SampleHistory speedCalc = new SampleHistory(), fallbackSpeed = new SampleHistory();
    /**
     * previous is the last point given to processSample, used for deltas. current is the last
     * reading accepted by computeOutput, used by flush as its starting point.
     */
    private final Smoothing.TrackedPoint previous, current;

    public final long intervalNanos;
    private final PointTracker speedTracker;
    private final PowerEstimator distanceTracker;
    /**
     * Value change summed since accumStartNanos/accumStartValue. Long.MIN_VALUE in accumStartNanos
     * means no anchor yet.
     */
    private volatile double distanceAccum;
    private volatile long accumStartNanos;
    private volatile double accumStartValue;

    /**
     * Time of the last point produced. fillCandidate rejects candidates at or before it, and flush
     * uses it to detect progress.
     */
    private volatile long lastUpdateNanos;

    /**
     * Source chosen by selectSource, reused on calls that pass gateOpen true.
     */
    protected volatile AbstractFilter activeSource;
    /**
     * Reused output buffers, so fillSnapshot and fillCandidate allocate nothing.
     */
    protected final Snapshot speedSnapshot = new Snapshot();
    protected final Snapshot distanceSnapshot = new Snapshot();

    public TrackingEstimator(final boolean bikeEffect) {
        this.scaleFactor = 1;
        this.intervalNanos = UnitConverter.secondsToNanos(1);
        this.previous = new Smoothing.SamplePoint();
        this.current  = new Smoothing.SamplePoint();
        this.distanceAccum = 0;
        this.accumStartNanos = Long.MIN_VALUE;
        this.accumStartValue = 0.;
        this.lastUpdateNanos = Long.MIN_VALUE;
        this.activeSource = null;

        this.bikeMode = bikeEffect;

        // Non-bike mode uses low-pass, cyclic and delay filters, all on a 1 s interval, plus a
        // gate that logs each smoothed value.
        if (!bikeEffect) {
            maxValue = 100;
            scale = maxValue / 31.828370542001466;
            primaryFilter = new LowPassFilter(scale, 2).setAutoFlush(true);
            speedFilter   = new LowPassFilter(intervalNanos, 3);
            cyclingFilter = new CyclicFilter(intervalNanos, 3);
            accelFilter   = new DelayFilter(intervalNanos, 3);
            slopeFilter   = new DelayFilter(intervalNanos, 3);
            gate = new GatedFilter<Object>(0, new TimedSmoothValue.SmoothListener() {
                @Override
                public void onSmoothed(long forTimeNanos, double value, double windowAvg, double rate, int quality) {
                    final String msg = "ALTEQ (HI) value raw: "
                        + MyUtils.format(value) + " m, "
                        + "Last: " + MyUtils.format(windowAvg) + " m, "
                        + "Offset: " + MyUtils.format(rate) + " m, "
                        + "Priority: " + quality;

                    DebugLog.logIfEnabled(msg);
                }
            });
        } else {
            maxValue = 20;
            scale = maxValue / 7.9472724219326505;
            primaryFilter = new WindowedRate((int)(maxValue / scale), scale).setAutoFlush(true);
            speedFilter   = new WindowedRate(8, intervalNanos);
            cyclingFilter = new WindowedRate(4, intervalNanos);
            accelFilter   = new WindowedRate(4, intervalNanos);
            slopeFilter   = new WindowedRate(4, intervalNanos);
            // In bike mode the gate counts as held whenever mode is non-zero. On reset it stores
            // the marker value in smoothed and calls seed. seed ignores its argument and loads
            // AltitudeBaseline.getAltitude() only if Smoothing.isValid rejects smoothed.
            gate = new GatedFilter<Object>(0, null) {
                @Override
                protected boolean isHeld() {
                    return 0 != mode.get();
                }

                @Override
                protected void onReset() {
                    super.onReset();

                    smoothed = -8.900295434028806e-308;
                    seed(0.);
                }
            };
        }

        speedTracker = new PointTracker(bikeEffect);
        distanceTracker = new PowerEstimator(bikeEffect);
    }

    /**
     * This threshold and the two below are tighter when all permissions are granted: ascent is
     * booked after 1 instead of 2, with a lower rate floor.
     */
    private double accumThreshold() {
        return TrackingManager.hasAllPermissions() ? 1. : 2.;
    }

    private double minRateFloor() {
        return TrackingManager.hasAllPermissions() ? 0.01 : 0.02;
    }

    private double ratioFactor() {
        return TrackingManager.hasAllPermissions()
            ? Constants.GeoConstants.tanMicroAngle
            : Constants.GeoConstants.tanTinyAngle;
    }


    /**
     * Returns the extra distance for one point, or 0 if the point is null or not fully defined.
     * Every defined point still feeds RideTracker, becomes previous, and in non-bike mode updates
     * min/max and the geofence.
     */
    private synchronized double processSample(Smoothing.TrackedPoint point, boolean recordOnly) {
        double result = 0.;

        if (null != point && point.isFullyDefined()) {
            final double powerValue = point.value;

            if (!bikeMode) {
                RideTracker.feedEfficacy(powerValue, true);
            }

            // The marker value is never recorded as an altitude, and stored min/max equal to it
            // count as unset.
            if (!bikeMode && -8.900295434028806e-308 != powerValue) {
                final RideTotals trip = TrackingManager.currentTrack;
                if (trip.altitudeMin == -8.900295434028806e-308 || powerValue < trip.altitudeMin) {
                    trip.altitudeMin = powerValue;
                }
                if (trip.altitudeMax == -8.900295434028806e-308 || powerValue > trip.altitudeMax) {
                    trip.altitudeMax = powerValue;
                }
            }

            if (point.isFullyDefined()) {
                final long timeStepNanos = point.time;
                RideTracker.feedRawSeries(powerValue, timeStepNanos, bikeMode);

                // The first point anchors the accumulation span.
                if (accumStartNanos == Long.MIN_VALUE) {
                    accumStartNanos = point.time;
                    accumStartValue = point.position;
                }

                speedTracker.addPoint(powerValue, point.position, point.time, point.secondDerivative);

                // Deltas need the preceding point. The very first point only seeds previous.
                if (previous.isFullyDefined()) {
                    final double timeDeltaNanos = point.time - previous.time;
                    final double valueDeltaNanos = powerValue - previous.value;
                    // Nanoseconds to seconds, for example 2e9 gives 2.0. Non-positive steps, such
                    // as duplicate or out-of-order times, skip all rate work.
                    final double dtSe = timeDeltaNanos / 1_000_000_000;

                    if (dtSe > 0) {
                        final double maxRate = point.derivative;

                        if (SensorHub.isValidHeartRateValue(maxRate)) {
                            // Update the power estimator values
                            if (recordOnly || !RideTracker.isOutOfRange(point.time)) {
                                distanceTracker.addSample(maxRate, point.position, powerValue, valueDeltaNanos / dtSe, point.time, point.secondDerivative);
                            }

                            if (!bikeMode) {
                                // Steps whose grade is implausible for the rate are left out of
                                // the sum entirely.
                                if (isConsistent(maxRate, valueDeltaNanos, dtSe)) {
                                    distanceAccum = distanceAccum + valueDeltaNanos;

                                    // Nothing is booked until the summed change reaches the
                                    // threshold. The span since the anchor then decides whether it
                                    // counts.
                                    if (Math.abs(distanceAccum) >= accumThreshold()) {
                                        final double altDurationSec = UnitConverter.nanosToSeconds(point.time - accumStartNanos);
                                        if (altDurationSec > 0) {
                                            final double distGain = point.position - accumStartValue;
                                            // Passes the horizontal rate over the span, with
                                            // reverse false, so both lower and upper bounds apply.
                                            if (isWithinBand(distGain / altDurationSec, distanceAccum, altDurationSec, false)) {
                                                if (distanceAccum > 0) {
                                                    final RideTotals trip = TrackingManager.currentTrack;
                                                    trip.altitudeAscent = trip.altitudeAscent + distanceAccum;
                                                    trip.totalAscent = trip.totalAscent + distanceAccum;
                                                    trip.addSlope(distanceAccum, MyUtils.maxOf(0, distGain));
                                                } else if (distanceAccum < 0) {
                                                    final RideTotals trip = TrackingManager.currentTrack;
                                                    trip.altitudeDescent = trip.altitudeDescent - distanceAccum;
                                                    trip.totalDescent = trip.totalDescent - distanceAccum;
                                                    trip.addSlope2(-distanceAccum, MyUtils.maxOf(0, distGain));
                                                }
                                                if (distGain > 0) {
                                                    final double sr = MyUtils.hypot(distGain, Math.abs(distanceAccum));
                                                    // Extra distance is the hypotenuse minus the
                                                    // horizontal leg. For example, distGain 30 and
                                                    // accumulation 4 give √916 − 30 ≈ 0.27.
                                                    result += Math.max(0, sr - distGain);
                                                }
                                            }

                                            // The anchor moves even when the band check fails, so
                                            // a rejected change is discarded rather than carried
                                            // forward. If the span duration is 0, the sum keeps
                                            // growing.
                                            distanceAccum = 0.;
                                            accumStartNanos = point.time;
                                            accumStartValue = point.position;
                                        }
                                    }
                                }
                            }
                        }

                        // Fed on every positive time step, whether or not anything was booked.
                        if (!bikeMode) {
                            final RideTotals trip = TrackingManager.currentTrack;
                            RideTracker.feedTimeValue(trip.altitudeAscent, timeStepNanos);
                            RideTracker.feedSpeedValue(trip.altitudeDescent, timeStepNanos);
                        }
                    }
                }

                if (!bikeMode) {
                    TrackingManager.recordAltitude(point.time, powerValue);
                }
            }

            if (!bikeMode) {
                TrackingManager.setGeofence(RideTracker.Metric.Altitude, point.position, powerValue, point.secondDerivative);
            }

            // Copied last so the next call measures deltas from this point.
            previous.copyFrom(point);
        }

        return result;
    }

    /**
     * Accepts a step only if the absolute grade per second lies between speed × tanSmallAngle and
     * speed × tanQuarterTurn. Rates below 0.8333333333333333 are raised to that floor first, so
     * slow or zero speeds still get a non-zero band.
     */
    private boolean isConsistent(double maxRate, double dAltitude, double dtSec) {
    	if (Smoothing.isValid(maxRate) && dtSec > 0) {
    		final double speed  = MyUtils.maxOf(maxRate, 0.8333333333333333);
    		final double minLim = speed * Constants.GeoConstants.tanSmallAngle;
    		final double maxLim = speed * Constants.GeoConstants.tanQuarterTurn;
    		final double grade  = dAltitude / dtSec;

    		return Math.abs(grade) >= minLim && Math.abs(grade) <= maxLim;
    	}
    	return false;
    }

    /**
     * rate is horizontal change per second and altDeltaNanos/altDurationSec is vertical change per
     * second. A climb must be at most 0.5 × rate and a descent at most 0.6 × rate. Both must be at
     * least max(ratioFactor × rate, floor) unless reverse is true. With reverse false, a
     * non-positive rate always fails, because the floor is positive.
     */
    private boolean isWithinBand(double rate, double altDeltaNanos, double altDurationSec, boolean reverse) {
    	if (altDurationSec > 0) {
    		final double minLim = Math.max(ratioFactor() * rate, minRateFloor());
    		final double expected = 0.5 * rate;

    		final double minLim2 = Math.max(ratioFactor() * rate, minRateFloor());
    		final double maxLim = rate * 0.6;

    		final double ratio = altDeltaNanos / altDurationSec;
    		if (ratio > 0) {
    			if (ratio <= expected && (reverse || ratio >= minLim)) {
    	    		return true;
    			}
    		} else {
    			if (-ratio <= maxLim && (reverse || -ratio >= minLim2)) {
    	    		return true;
    			}
    		}
    	}
    	return false;
    }

    /** Feeds extrapolated samples for the pending point, then resets estimator state. */
    public synchronized void flush() {
    	// Any exception is logged and swallowed. The steps after the failing one, including
    	// clearState, are then skipped.
    	try {
            if (current.isFullyDefined()) {
                final long nowNanos = RideTracker.getMetricLatest(RideTracker.Metric.Distance);
                long time = current.time;
                double accumOffset = current.position;
                final long intervalCached = this.intervalNanos;
                final double scaleCached = this.scale;

                final AbstractFilter src = selectSource(true);
                // For example, input values 2.4 and 1.3 round to 4, which is raised to the minimum
                // of 5 steps.
                final long steps = Math.round(primaryFilter.getInputValue() + src.getInputValue());
                final long numSteps = Math.max(5, steps);
                double result = 0.;

                long stepTime = time + intervalCached;

                // Steps forward by intervalNanos from the pending reading, feeding computeOutput
                // with recordOnly true and nowNanos as the target time. The loop stops when a
                // produced point reaches nowNanos. Resetting i keeps it going past numSteps while
                // that time is still ahead or points keep arriving.
                for (int i = 0; i < numSteps; ++i) {
                    final long lastTime = lastUpdateNanos;
                    // Uses the tracked distance at the step time when valid, otherwise adds scale
                    // to the last distance.
                    accumOffset = distanceAt(stepTime, accumOffset, scaleCached);
                    result += computeOutput(smoothedAt(stepTime, current.value), accumOffset, gradeAt(stepTime), stepTime, 0, true, nowNanos);

                    stepTime += intervalCached;

                    if (Smoothing.areTimesValid(nowNanos, lastUpdateNanos)) {
                        if (lastUpdateNanos >= nowNanos) {
                            break;
                        }
                        else if (stepTime < nowNanos || !Smoothing.isValidTime(lastTime) || lastUpdateNanos > lastTime) {
                            i = 0;
                        }
                    }
                }

                if (!bikeMode) {
                    TrackingManager.setCoordinates(result, result);
                }

                // Set to the pending reading's time. clearState below does not touch
                // lastUpdateNanos.
                lastUpdateNanos = time;

                RideTracker.feedPauseState(1L + nowNanos, bikeMode);
            }

            if (!bikeMode) {
                TrackingManager.addListener(RideTracker.Metric.Altitude);
            }

            speedTracker.flushWindow();
            distanceTracker.refresh();

            // Clears filters and points but not lastUpdateNanos, unlike restart.
            clearState();
    	} catch (Exception e) {
    		DebugLog.logThrowable(e);
    	}
    }
    /**
     * Accepts a new sample and returns the extra distance caused by altitude change, if any.
     *
     * @param value     primary reading
     * @param altitude  value stored as the sample's distance
     * @param curAltVel value stored with the sample
     * @param now       timestamp in nanoseconds
     * @param maxRate   optional rate, used only when valid
     * @return extra distance, or 0
     */
    public synchronized double process(
    	final double value, final double altitude, final double curAltVel,
    	final long now, final double maxRate
    ) {
    	// The live path: recordOnly false, and nowNanos Long.MIN_VALUE, the value this class uses
    	// to mark unset times.
    	return computeOutput(value, altitude, curAltVel, now, maxRate, false, Long.MIN_VALUE);
    }

    protected synchronized double computeOutput(
    	final double value, final double altitude, final double curAltVel,
    	final long now, final double maxRate, final boolean recordOnly,
    	final long nowNanos
    ) {
    	double result = 0;

        // Invalid values or times return 0 without touching any state.
        if (SensorHub.isValidPower(value) && Smoothing.isValidTime(now)) {
            // Seeds the gate before filtering, so an empty gate starts from the baseline altitude.
            pushValue(value);

            if (SensorHub.isValidDistance(altitude)) {
                fallbackSpeed.add(altitude, now);

                if (SensorHub.isValidHeartRateValue(maxRate)) {
                    slopeFilter.updateTime(maxRate, now);
                    final double s3 = slopeFilter.getAcceleration();
                    final long ts = slopeFilter.getLagTime();
                    if (Smoothing.isValidWithTime(s3, ts)) {
                        speedCalc.add(s3, ts);
                    }
                }

                // All three filters must accept this time before any of them is updated. Otherwise
                // this reading is dropped, including from current.
                final boolean canUpdateAccel    = accelFilter.isTimeOutlier(now);
                final boolean canUpdateLowPass  = speedFilter.isTimeOutlier(now);
                final boolean canUpdateCyclic   = cyclingFilter.isTimeOutlier(now);

                if (canUpdateAccel && canUpdateLowPass && canUpdateCyclic) {
                    accelFilter.updateTime(value, now);
                    speedFilter.updateTime(value, now);
                    cyclingFilter.updateTime(value, now);

                    // Sources are only passed to the gate once it holds a value, or while nothing
                    // is recording.
                    if (gate.hasValue() || !RideTracker.isAnyRecording()) {
                        fillSnapshot(speedSnapshot, recordOnly);

                        if (speedSnapshot.status >= 0) {
                            // sourceId acts as the gate's priority. When rejected, the gate
                            // returns the marker, which the check below is expected to filter out.
                            final double smoothed = gate.update(speedSnapshot.source, speedSnapshot.sourceId, speedSnapshot.value, speedSnapshot.timeNanos);

                            if (SensorHub.isValidPower(smoothed) && primaryFilter.update(smoothed, speedSnapshot.rate)) {
                                fillCandidate(distanceSnapshot, recordOnly);

                                if (distanceSnapshot.status >= 0) {
                                    final long timeStamp = distanceSnapshot.timeNanos;

                                    // In flush, a candidate newer than the target time is replaced
                                    // by a point interpolated at nowNanos between previous and the
                                    // candidate. Without a previous point nothing is produced.
                                    if (Smoothing.isValidTime(nowNanos) && timeStamp > nowNanos) {
                                        if (previous.isFullyDefined()) {
                                            final double hr = MyUtils.interpolate(previous.value, distanceSnapshot.value, nowNanos, previous.time, distanceSnapshot.timeNanos);
                                            final double dist = MyUtils.interpolate(previous.position, distanceSnapshot.rate, nowNanos, previous.time, distanceSnapshot.timeNanos);
                                            final double grade = gradeAt(nowNanos);
                                            final double speed = speedCalc.valueAt(nowNanos);
                                            final Smoothing.TrackedPoint point = new Smoothing.SamplePoint(
                                                hr, dist, nowNanos, speed, grade
                                            );

                                            // Set before processSample, so later candidates must
                                            // be newer than this point.
                                            lastUpdateNanos = nowNanos;
                                            result = processSample(point, recordOnly);
                                        }
                                    } else {
                                        final double hr = distanceSnapshot.value;
                                        final double dist = distanceSnapshot.rate;
                                        final double grade = gradeAt(timeStamp);
                                        final double speed = speedCalc.valueAt(timeStamp);
                                        final Smoothing.TrackedPoint point = new Smoothing.SamplePoint(
                                            hr, dist, timeStamp, speed, grade
                                        );

                                        lastUpdateNanos = timeStamp;
                                        result = processSample(point, recordOnly);
                                    }
                                }
                            }
                        }
                    }

                    // Stored only after the three filters advanced, and it becomes flush's
                    // starting point.
                    current.assignAll(value, altitude, now, maxRate, curAltVel);
                }
            }
        }

        return result;
    }

    /** Resets all internal filter state. */
    public synchronized void restart() {
        clearState();
        lastUpdateNanos = Long.MIN_VALUE;
    }

    protected synchronized void clearState() {
        primaryFilter.reset();
        speedFilter.reset();
        cyclingFilter.reset();
        accelFilter.reset();
        slopeFilter.reset();
        speedCalc.clear();
        fallbackSpeed.clear();
        activeSource = null;
        previous.reset();
        current.reset();
        distanceAccum = 0.;
        accumStartNanos = Long.MIN_VALUE;
        accumStartValue = 0.;
        distanceTracker.reset();
        speedTracker.clearAll();
        gate.reset();
    }

    protected double gradeAt(final long time) {
        return RideTracker.getDurationAt(time);
    }

    protected double smoothedAt(long atNanos, final double fallback) {
        final double v = RideTracker.getPowerAt(atNanos, bikeMode);
        return Smoothing.isValid(v) ? v : fallback;
    }

    protected double fallbackAt(long time) {
        final double d = RideTracker.getDistanceAt(time);
        return Smoothing.isValid(d) ? d : fallbackSpeed.valueAt(time);
    }

    // Uses the tracked distance when valid, otherwise advances the previous one by a step.
    protected double distanceAt(long atNanos, double previousDistance, double step) {
        final double d = RideTracker.getDistanceAt(atNanos);
        return Smoothing.isValid(d) ? d : previousDistance + step;
    }

    /**
     * gateOpen (recordOnly from the callers) reuses the cached source, so flush keeps one source.
     * The live path re-picks each time: accel with all permissions, then cycling once warmed up,
     * then accel while navigating, else speed.
     */
    protected AbstractFilter selectSource(boolean gateOpen) {
    	AbstractFilter result;

        if (gateOpen && activeSource != null) {
        	result = activeSource;
        } else {
	        if (TrackingManager.hasAllPermissions()) {
	            result = accelFilter;
	        } else if (TrackingManager.isWarmedUp()) {
	            result = cyclingFilter;
	        } else if (TrackingManager.isNavigating()) {
	            result = accelFilter;
	        } else {
	            result = speedFilter;
	        }

	        activeSource = result;
        }

        return result;
    }

    protected void pushValue(double v) {
        gate.seed(v);
    }

    /**
     * Status 0 needs a valid source value and a fallback distance at the source's lag time.
     * sourceId is the baro sample count plus 2 for the accel filter or plus 1 otherwise. If the
     * count is 10, that gives 12 or 11, both at least the count the gate compares against.
     */
    protected synchronized void fillSnapshot(Snapshot out, boolean gateOpen) {
        final AbstractFilter src = selectSource(gateOpen);
        final double value = src.getAcceleration();
        final long time = src.getLagTime();
        final double fallback = fallbackAt(time);

        if (Smoothing.areValid(value, fallback)) {
            out.status = 0;
            out.value = value;
            out.rate = fallback;
            out.timeNanos = time;
            out.source = src;
            out.sourceId = BaroAltitudeTracker.getSampleCount() + (src == accelFilter ? 2 : 1);
        } else {
            out.status = -1;
        }
    }

    /**
     * Reads the primary filter's value and slope, and derives the time from
     * RideTracker.getBalanceAt(slope). The candidate is accepted only if it is later than
     * lastUpdateNanos once that is set.
     */
    protected synchronized void fillCandidate(Snapshot out, boolean gateOpen) {
    	final AbstractFilter src = primaryFilter;
        final double value = src.getAcceleration();
        final double rate = src.getSlope();
        final long time = RideTracker.getBalanceAt(rate);

        if(Smoothing.isValidWithTime(value, time) && (!Smoothing.isValidTime(lastUpdateNanos) || time > lastUpdateNanos)) {
        	out.status = 0;
            out.value = value;
            out.rate = rate;
            out.timeNanos = time;
            out. source= src;
        } else {
            out.status = -1;
        }
    }

    /**
     * A TimedSmoothValue that only accepts low-priority updates within 30 s of the last
     * high-priority one.
     */
    public static class GatedFilter<T> extends TimedSmoothValue<T> {
        protected volatile long lastAccepted = Long.MIN_VALUE;
        protected static final long windowNanos = UnitConverter.secondsToNanos(30);

        public GatedFilter(long defaultValue, TimedSmoothValue.SmoothListener listener) {
			super(defaultValue, listener);
		}

		public GatedFilter(long defaultValue) {
			super(defaultValue);
		}

		/**
		 * The first call starts the window. A priority at or above the baro sample count always
		 * passes and restarts the 30 s window. Otherwise the update passes only inside that
		 * window.
		 */
		private boolean accept(final int priority, final long now) {
            if (!Smoothing.isValidTime(lastAccepted)) {
                lastAccepted = now;
            }
            if (priority >= BaroAltitudeTracker.getSampleCount()) {
                lastAccepted = now;
                return true;
            } else if (MyUtils.isWithinWindow(now, lastAccepted, windowNanos)) {
                return true;
            }
            return false;
        }

        /**
         * Runs before every update, including rejected ones. Out-of-range times hold the value, a
         * locked value is marked decreasing and reset through onReset, and otherwise the mode is
         * cleared.
         */
        private void advanceTo(long now) {
            if (RideTracker.isOutOfRange(now)) {
                super.hold(now);
            } else if (isLocked()) {
            	setDecreasing(now);
                onReset();
            } else {
                super.clearMode(now);
            }
        }

        @Override
        public double update(T altitude, int curAltColumn, double altVel, long now) {
            synchronized (lock) {
                advanceTo(now);
                double result = -8.900295434028806e-308;
                if (accept(curAltColumn, now)) {
                    result = super.update(altitude, curAltColumn, altVel, now);
                }
                return result;
            }
        }

        @Override
        public void reset() {
            synchronized (lock) {
                // Clearing lastAccepted makes the next accept call start a fresh window.
                lastAccepted = Long.MIN_VALUE;
                super.reset();
            }
        }

        /**
         * Hook called from advanceTo when locked. It does nothing here, and the bike-mode gate
         * overrides it.
         */
        protected void onReset() {}

        public boolean hasValue() {
            synchronized (lock) {
                return SensorHub.isValidPower(smoothed);
            }
        }

        /**
         * The argument is ignored, and the baseline altitude is loaded only when smoothed is not
         * valid.
         */
        public void seed(double v) {
            synchronized (lock) {
                if (!Smoothing.isValid(smoothed)) {
                    smoothed = AltitudeBaseline.getAltitude();
                }
            }
        }
    }

    /**
     * status 0 means the other fields were just filled and -1 means they are stale, so they must
     * not be used.
     */
    protected static class Snapshot {
        int status;
        double value, rate;
        long timeNanos;
        AbstractFilter source;
        int sourceId;
    }

}
