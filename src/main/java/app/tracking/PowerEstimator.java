/*
 * Turns a stream of timed ride samples into power outputs. addSample first fills each gap since
 * the previous sample with interpolated points, keeping one time-sorted queue. It then produces
 * one output for every stepTicks of time at a point half a window behind the newest sample. Each
 * output fits regressions over windows of that queue, chooses sensed or modelled power, feeds the
 * track and RideTracker, and adds energy. trimSamples then drops the oldest points that are no
 * longer needed. refresh pushes synthetic samples past the last real one so that pending outputs
 * get flushed. reset clears the per-ride state. Every method that touches the queues is
 * synchronized on the instance.
 */
package app.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.Estimator;
import app.integral.ParallelRegression;
import app.integral.RateEstimator;
import app.integral.Smoothing;
import app.integral.Smoothing.FitParams;
import app.integral.Smoothing.FitResult;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;
import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

public class PowerEstimator
{
	/**
	 * Window lengths in nanoseconds; currentWindow picks one of them, and the output time is
	 * placed half the chosen window behind the newest sample.
	 */
	public static final long LONG_WINDOW = UnitConverter.secondsToNanos(50);
	public static final long MEDIUM_WINDOW = UnitConverter.secondsToNanos(40);
	public static final long SHORT_WINDOW = UnitConverter.secondsToNanos(15);
	public static final long CLIMB_WINDOW = SHORT_WINDOW;
	
	public static final long SMOOTH_WINDOW = UnitConverter.secondsToNanos(8);
	
	/**
	 * Spacing in seconds between outputs, and between refresh's synthetic samples; stepTicks below
	 * is the same spacing in nanoseconds.
	 */
	public final double step = 0.75;
	
	public final long stepTicks = UnitConverter.secondsToNanos(step);
	
	/**
	 * Used in three ways: the altitude gain (30) that makes addSample insert a grade midpoint, the
	 * ride-time split that drops modelled power from energy, and nothing else in this class.
	 */
	public final double threshold = 30;
	
	private final StateTracker tracker = new StateTracker();
	
	/**
	 * Densified samples, kept sorted by time because windowSamples and computeWindowResult
	 * binary-search them with sampleOrder.
	 */
	private final LinkedQueue<TrackedPoint> samples = new LinkedQueue<TrackedPoint>();
	
	/**
	 * Reused regression inputs, one per solver; estimatePower and slopeFromSamples overwrite the
	 * points each call, so they must not run concurrently (both are synchronized).
	 */
	private final FitParams solveInput = new FitParams();
	private final FitParams slopeInput = new FitParams();
	
	/**
	 * Decides which incoming samples addSample accepts, using the output spacing stepTicks.
	 */
	private final ThreadUtils.TimeGate gate = new ThreadUtils.TimeGate(stepTicks);

	/**
	 * powerSmoother holds the previous output's altitude, gradeSmoother the previous output's
	 * power, and speedSmoother the time of the last output that produced a finite power.
	 */
	private final MyUtils.DoubleValue powerSmoother = new MyUtils.DoubleValue();
	private final MyUtils.DoubleValue gradeSmoother = new MyUtils.DoubleValue();
	private final MyUtils.LongValue speedSmoother = new MyUtils.LongValue();
	
	/**
	 * The ride's duration (s) up to which its energy is counted. A reset leaves it: the ride goes on.
	 */
	private final MyUtils.DoubleValue rideSeconds = new MyUtils.DoubleValue();
	
	/**
	 * The ride's time (s) as each sample came, at the sample's time: paused and stopped time, when no samples come, is left out.
	 */
	private final LinkedQueue<TrackedPoint> rideTimes = new LinkedQueue<TrackedPoint>();
	
	/**
	 * Copy of the newest accepted real or synthetic sample; refresh only runs its flush once this
	 * is fully defined.
	 */
	private final TrackedPoint lastSample = new SamplePoint();
	
	/**
	 * Fits the rate of change of each point's value over time; estimatePower scales the fitted
	 * bound to per-second units.
	 */
	protected final Estimator.Metric powerFunction = new SlopeFunction();
	private final Estimator powerSolver = new ParallelRegression(powerFunction, null);
	/**
	 * Same kind of fit as powerFunction, but on each point's position run through
	 * UnitConverter.convertSpeed; slopeFromSamples reads its lower bound.
	 */
	private final Estimator slopeSolver = new ParallelRegression(new Estimator.Metric()
	{
		@Override
		public double distance(TrackedPoint t1, TrackedPoint t2)
		{
			// Returns NaN for a null or undefined point, or for two points at the same instant,
			// which would divide by zero.
			if (MyUtils.allNotNull(t1, t2) && t1.isFullyDefined() && t2.isFullyDefined())
			{
				final long t11 = t1.time;
				final long t22 = t2.time;
				
				final double v1 = UnitConverter.convertSpeed(t1.position);
				final double v2 = UnitConverter.convertSpeed(t2.position);
				
				if (t11 != t22)
					return ((v2 - v1) / (t22 - t11));
			}
			
			return Double.NaN;
		}
	}, null);
	
	/**
	 * Orders points by time alone; points with equal times compare as equal, so a binary search
	 * may land on any of them.
	 */
	private final Comparator<TrackedPoint> sampleOrder = new Comparator<TrackedPoint>()
	{
		@Override
		public int compare(TrackedPoint x1, TrackedPoint x2)
		{
			if (x1.time < x2.time)
				return -1;
			else if (x1.time > x2.time)
				return 1;
			else
				return 0;
		}
	};
	
	protected final boolean indoor;
	
	public PowerEstimator(final boolean indoor)
	{
		this.indoor = indoor;
	}
	
	/**
	 * True once the queue covers the current window and its head is old enough for the earliest
	 * smoothing range. With a 50 s window and a factor of 2 s, a tail at 100 s needs the head at
	 * or before 100 − 25 − 2 − 4 = 69 s.
	 */
	private synchronized boolean isSettled()
	{
		final long span = Smoothing.timeSpan(samples);
		final long window = currentWindow();
		
		if (span >= window)
		{
			final long factor = UnitConverter.secondsToNanos(tracker.getFactor());
			
			final TrackedPoint tail = CollectionUtils.tailOfQueue(samples);
			
			if (tail.time - window / 2 - factor - SMOOTH_WINDOW / 2 >= CollectionUtils.headOfQueue(samples).time)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Fits powerFunction over the window centred at timeNanos, with interpolated edge points. A
	 * valid lower bound per nanosecond is multiplied by 1e9 to give a per-second value, then by
	 * standard gravity (9.80665). Without a valid result it returns the fixed fallback constant.
	 */
	private synchronized double estimatePower(final long timeNanos, final long window)
	{
		final LinkedQueue<TrackedPoint> points = windowSamples(samples, timeNanos, window);
		
		solveInput.points = points;
		solveInput.ownLists = true;
		solveInput.rangeLimited = true;
		
		final FitResult result = powerSolver.createResult(solveInput, false);
		
		return (result != null && Smoothing.isValid(result.lowerBound)) ? (result.lowerBound * 9.80665 * 1e9) : -8.900295434028806e-308;
	}
	
	/**
	 * Returns null when v or a is invalid, or when TrackingManager's last distance is not
	 * positive. Otherwise it returns six terms: [0] the sum, [1] air, [2] wind, [3] resistance,
	 * [4] other, and [5] the snapshot's auxValue. An invalid powerValue or weightValue counts as
	 * 0.
	 */
	protected static double[] computeTerms(
		final double v,
		final double a,
		final double powerValue,
		final double weightValue,
		final double altitudeValue)
	{
		// Verify whether constraints are satisfied
		if (!Smoothing.areValid(v, a))
			return null;
		
		final double distB = TrackingManager.getLastDistance();
		final double distA = TrackingManager.getDistanceFilter();
		final UnitConverter.Snapshot v2 = TrackingManager.clock2;
		final double gValue = v2.aeroFactor;
		// Temperature in kelvin, clamped to the supported range when known
		double tempValue = TrackingManager.getCurrentSpeed2();
		final double kMin = UnitConverter.celsiusToKelvin(-10);
		final double kMax = UnitConverter.celsiusToKelvin(30);
		
		// A temperature of zero or below is passed on unclamped; a positive one is held within
		// about 263.15 K to 303.15 K.
		if (tempValue > 0)
			tempValue = MyUtils.clamp(kMin, tempValue, kMax);
		
		// Verify whether constraints are satisfied
		if (distB <= 0)
			return null;
		
		final double power = Smoothing.isValid(powerValue) ? powerValue : 0;
		final double mass = Smoothing.isValid(weightValue) ? weightValue : 0;
		
		// air scales linearly with mass, and resistance scales with a times half the sum of the
		// two distance figures.
		final double air = distB * mass;
		final double resistance = a / 2 * (distA + distB);
		final double other = MyUtils.rollingTerm(v, altitudeValue, distB);
		
		final double wind = MyUtils.aeroTerm(v, power, gValue, tempValue);

		double arr[] = new double[6];
		
		arr[0] = resistance + air + wind + other;
		arr[1] = air;
		arr[2] = wind;
		arr[3] = resistance;
		arr[4] = other;
		arr[5] = v2.auxValue;
		
		return arr;
	}
	
	/**
	 * Outdoors the window is 50 s, indoors 40 s. When TrackingManager reports all permissions,
	 * both cases use 15 s, because CLIMB_WINDOW equals SHORT_WINDOW.
	 */
	private long currentWindow()
	{
		long window;
		
		if (indoor)
		{
			window = MEDIUM_WINDOW;
			
			if (TrackingManager.hasAllPermissions())
				window = CLIMB_WINDOW;
		}
		else
		{
			window = LONG_WINDOW;
			
			if (TrackingManager.hasAllPermissions())
				window = SHORT_WINDOW;
		}
		
		return window;
	}
	
	/**
	 * Collects the source points within window/2 of timeNanos, and adds interpolated points
	 * exactly on each margin. The source must be sorted by time. An empty or null source gives an
	 * empty queue.
	 */
	private synchronized LinkedQueue<TrackedPoint> windowSamples(final List<TrackedPoint> source, final long timeNanos, final long window)
	{
		final LinkedQueue<TrackedPoint> result = new LinkedQueue<TrackedPoint>();
		
		if (CollectionUtils.isNotEmpty(source))
		{
			final int size = source.size();
			
			TrackedPoint leftPoint = CollectionUtils.firstOfList(source);
			TrackedPoint rightPoint = CollectionUtils.lastOfList(source);
			
			TrackedPoint leftInside = null;
			TrackedPoint rightInside = null;
			
			TrackedPoint pivot = null;
			
			// binarySearch gives the index of a match, or −(insertion point)−1. Taking the
			// absolute value and subtracting 2 starts the scan one point before the insertion
			// point. For example, an insertion point of 5 gives −6, and the scan starts at 4. This
			// catches the last point before the left margin.
			final int searchIdx = Collections.binarySearch(source, new SamplePoint(0, 0, timeNanos - window / 2, 0, 0), sampleOrder);
			
			for (int i = Math.max(0, (Math.abs(searchIdx) - 2)); i < size; ++i)
			{
				final TrackedPoint t = source.get(i);
				
				if (t.time < timeNanos)
				{
					// Keep before the left margin
					if (t.time < timeNanos - window / 2)
					{
						// Points before the left margin are not kept, but the latest of them
						// becomes the left interpolation anchor.
						leftPoint = t;
					}
					else if (t.time == timeNanos - window / 2)
					{
						leftPoint = t;
						leftInside = leftPoint;
						result.add(leftPoint);
					}
					else
					{
						// Mark inside
						if (leftInside == null)
							leftInside = t;
						
						result.add(t);
					}
				}
				else if (t.time == timeNanos)
				{
					pivot = t;
					result.add(pivot);
				}
				else
				{
					// Mark inside
					if (pivot == null)
						pivot = t;
					
					// Keep after the right margin
					if (t.time > timeNanos + window / 2)
					{
						rightPoint = t;
						
						break;
					}
					else if (t.time == timeNanos + window / 2)
					{
						rightPoint = t;
						rightInside = t;
						result.add(rightPoint);
						
						break;
					}
					else
					{
						// Mark inside
						if (rightInside == null)
							rightInside = t;
						
						result.add(t);
					}
				}
			}
			
			// Interpolate left margin
			if (leftInside != null)
			{
				// If no point lay before the margin, leftPoint is still the first element, which
				// is leftInside itself; the span is then 0 and no point is added.
				final long span = leftInside.time - leftPoint.time;
				
				if (span > 0)
				{
					// Example: with leftPoint at 10 s, leftInside at 14 s and the margin at 11 s,
					// p = 0.25, so the new point lies a quarter of the way from leftPoint.
					final double p = (double) (timeNanos - window / 2 - leftPoint.time) / span;
					
					final double speedValue = leftPoint.value + p * (leftInside.value - leftPoint.value);
					final double distValue = leftPoint.position + p * (leftInside.position - leftPoint.position);
					
					result.addFirst(new SamplePoint(speedValue, distValue, timeNanos - window / 2));
				}
			}
			
			// Interpolate right margin
			if (rightInside != null)
			{
				final long span = rightPoint.time - rightInside.time;
				
				if (span > 0)
				{
					// p is measured back from rightPoint toward rightInside. With rightPoint at 12
					// s, rightInside at 10 s and the margin at 11 s, p = 0.5.
					final double p = (double) (rightPoint.time - (timeNanos + window / 2)) / span;
					
					final double speedValue = rightPoint.value + p * (rightInside.value - rightPoint.value);
					final double distValue = rightPoint.position + p * (rightInside.position - rightPoint.position);
					
					result.addLast(new SamplePoint(speedValue, distValue, timeNanos + window / 2));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 0 for fewer than two points or an invalid fit. Otherwise the fitted lower bound per
	 * nanosecond is scaled by 1e9 to a per-second rate.
	 */
	private synchronized double slopeFromSamples(final LinkedQueue<TrackedPoint> source)
	{
		double result = 0;
		
		// Verify whether constraints are satisfied
		if (source.size() > 1)
		{
			slopeInput.points = source;
			slopeInput.ownLists = true;
			slopeInput.rangeLimited = true;
			
			final FitResult r1 = slopeSolver.createResult(slopeInput, false);
			
			result = (r1 != null && Smoothing.isValid(r1.lowerBound)) ? (r1.lowerBound * 1e9) : 0;
		}
		
		return result;
	}
	
	/**
	 * Sets outPower from the full window at outTime. The smoothing pivot sits factor earlier.
	 * outDist, outAlt and the returned first value are interpolated at the pivot, between the last
	 * point at or before it and the first point at or after it. The returned second value is
	 * slopeFromSamples over the 8 s range around the pivot. If no point lies at or after the
	 * pivot, the outputs stay unset and the first value is 0.
	 */
	private synchronized MyUtils.DoublePair computeWindowResult(
		final MyUtils.DoubleValue outDist,
		final MyUtils.DoubleValue outAlt,
		final MyUtils.LongValue outTime,
		final MyUtils.DoubleValue outPower
	)
	{
		final long step = SMOOTH_WINDOW;
		final long factor = UnitConverter.secondsToNanos(tracker.getFactor());
		
		final long window = currentWindow();
		final int size = samples.size();
		
		final LinkedQueue<TrackedPoint> points = new LinkedQueue<TrackedPoint>();
		
		TrackedPoint head1 = CollectionUtils.headOfQueue(samples);
		TrackedPoint tail1 = CollectionUtils.tailOfQueue(samples);
		
		TrackedPoint head2 = null;
		TrackedPoint tail2 = null;
		
		TrackedPoint leftInside = null;
		
		TrackedPoint pivot = null;
		
		// The output time (the caller's) is the window centre, and the smoothing pivot is a further factor
		// earlier. With the tail at 100 s and a 50 s window, outTime is 75 s, the pivot is 73 s
		// and the slope range is 69 to 77 s.
		outPower.set(estimatePower(outTime.get(), window));
		
		final long timeNanos = outTime.get() - factor;
		
		final int searchIdx = Collections.binarySearch(samples, new SamplePoint(0, 0, timeNanos - step / 2, 0, 0), sampleOrder);
		
		for (int i = Math.max(0, (Math.abs(searchIdx) - 2)); i < size; ++i)
		{
			final TrackedPoint t = samples.get(i);
			
			if (t.time < timeNanos)
			{
				// Keep before the left margin
				if (t.time < timeNanos - step / 2)
				{
					// leftInside follows every point up to and including the pivot time, so it
					// ends as the last such point, while head1 ends as the last point before the
					// range.
					head1 = t;
					leftInside = t;
				}
				else if (t.time == timeNanos - step / 2)
				{
					head1 = t;
					head2 = head1;
					leftInside = head1;
					points.add(head1);
				}
				else
				{
					// Mark inside
					if (head2 == null)
						head2 = t;
					
					points.add(t);
					leftInside = t;
				}
			}
			else if (t.time == timeNanos)
			{
				pivot = t;
				leftInside = pivot;
				points.add(pivot);
			}
			else
			{
				// Mark inside
				if (pivot == null)
					pivot = t;
				
				// Keep after the right margin
				if (t.time > timeNanos + step / 2)
				{
					tail1 = t;
					
					break;
				}
				else if (t.time == timeNanos + step / 2)
				{
					tail1 = t;
					tail2 = tail1;
					points.add(tail1);
					
					break;
				}
				else
				{
					// Mark inside
					if (tail2 == null)
						tail2 = t;
					
					points.add(t);
				}
			}
		}
		
		// The derivative and secondDerivative fields are interpolated here; with equal times the
		// earlier point's value is used unchanged.
		if (outDist != null && leftInside != null && pivot != null)
		{
			double distance = leftInside.derivative;
			
			final long span = pivot.time - leftInside.time;
			
			if (span > 0)
			{
				final double p = (double) (timeNanos - leftInside.time) / span;
				
				distance += p * (pivot.derivative - leftInside.derivative);
			}
			
			outDist.set(distance);
		}
		
		if (outAlt != null && leftInside != null && pivot != null)
		{
			double elevation = leftInside.secondDerivative;
			
			final long span = pivot.time - leftInside.time;
			
			if (span > 0)
			{
				final double p = (double) (timeNanos - leftInside.time) / span;
				
				elevation += p * (pivot.secondDerivative - leftInside.secondDerivative);
			}
			
			outAlt.set(elevation);
		}
		
		double speed = 0;
		
		if (leftInside != null && pivot != null)
		{
			speed = leftInside.position;
			
			final long span = pivot.time - leftInside.time;
			
			if (span > 0)
			{
				final double p = (double) (timeNanos - leftInside.time) / span;
				
				speed += p * (pivot.position - leftInside.position);
			}
		}
		
		// Interpolate left margin
		if (head2 != null)
		{
			// Range edge points carry only an interpolated position, with value 0, since the slope
			// fit reads position alone.
			final long span = head2.time - head1.time;
			
			if (span > 0)
			{
				final double p = (double) (timeNanos - step / 2 - head1.time) / span;
				
				final double distValue = head1.position + p * (head2.position - head1.position);
				
				points.addFirst(new SamplePoint(0, distValue, timeNanos - step / 2));
			}
		}
		
		// Interpolate right margin
		if (tail2 != null)
		{
			final long span = tail1.time - tail2.time;
			
			if (span > 0)
			{
				final double p = (double) (tail1.time - (timeNanos + step / 2)) / span;
				
				final double distValue = tail1.position + p * (tail2.position - tail1.position);
				
				points.addLast(new SamplePoint(0, distValue, timeNanos + step / 2));
			}
		}
		
		final double distance = slopeFromSamples(points);
		
		return new MyUtils.DoublePair(speed, distance);
	}
	
	/**
	 * Defaults to the snapshot's rollingCoefficient. When PowerEstimator2 power is enabled and
	 * RideTracker has a valid breakdown at timeNanos, it returns the drag factor times that
	 * coefficient, clamped to 0 to 0.1, and also feeds the result to RideTracker.
	 */
	private double adjustPower(final long timeNanos, final double speed)
	{
		double result = TrackingManager.clock2.rollingCoefficient;
		
		if (PowerEstimator2.isPowerEnabled())
		{
			final double breakdown = RideTracker.getBreakdownAt(timeNanos);
			
			if (Smoothing.isValid(breakdown))
			{
				result = PowerEstimator2.computeDragFactor(breakdown, speed) * TrackingManager.clock2.rollingCoefficient;
				result = MyUtils.clamp(0, result, 0.1);
				
				RideTracker.feedCustomMeter(result, timeNanos);
			}
		}
		
		return result;
	}
	
	/**
	 * Drops head points one at a time while the queue stays settled, putting back the one whose
	 * removal broke that. The queue is left as short as possible, and never below two points by
	 * this loop.
	 */
	private synchronized void trimSamples()
	{
		while (samples.size() > 2 && isSettled())
		{
			final TrackedPoint head = samples.pollFirst();
			
			// If too many samples were trimmed, put the removed one back
			if (!isSettled())
			{
				samples.addFirst(head);
				
				break;
			}
		}
	}
	
	/**
	 * Outputs only exist for times half a window behind the newest sample. So once a real sample
	 * exists, this appends synthetic samples for up to half a window. They keep the last speed,
	 * use power 0, and raise distance and altitude steadily, which lets the pending outputs be
	 * produced. Exceptions are logged, not thrown.
	 */
	public synchronized void refresh()
	{
		try
		{
			if (lastSample.isFullyDefined())
			{
				// Extend the queue with synthetic samples over half a window after the last sample
				final long endNanos = RideTracker.getMetricLatest(RideTracker.Metric.Duration);
				final double endSeconds = UnitConverter.nanosToSeconds(currentWindow()) * 0.5d;
				// The synthetic distance rises by 37.5 in total over the half window. Example: a
				// 50 s window gives endSeconds 25 and a step of 1.5 per sample, and at 0.75 s
				// spacing about 33 samples are added.
				final double distanceStep = 37.5 / endSeconds;
				
				double distanceValue = lastSample.derivative + distanceStep;
				double altValue = lastSample.secondDerivative + step;
				
				long currNanos = lastSample.time;
				long nextNanos = currNanos + stepTicks;
				double nextSeconds = step;
				
				while (nextSeconds <= endSeconds)
				{
					addSample(0, distanceValue, lastSample.value, 0, nextNanos, altValue);
					
					nextSeconds += step;
					nextNanos += stepTicks;
					distanceValue += distanceStep;
					altValue += step;
					
					// Stops early once an output has reached the ride's latest duration time.
					if (Smoothing.areTimesValid(endNanos, speedSmoother.get()) && speedSmoother.get() >= endNanos)
						break;
				}
				
				// Moves the last-output time back to the last real sample's time, captured before
				// the synthetic samples were added.
				speedSmoother.set(currNanos);
			
				RideTracker.setWorkoutFlags(endNanos + 1, indoor);
				
				if (!indoor)
				{
					RideTracker.markEfficacyTime(endNanos + 1);
					RideTracker.markEnergyTime(endNanos + 1);
				}
			}
			
			if (!indoor)
			{
				TrackingManager.addListener(RideTracker.Metric.Power);
				TrackingManager.addListener(RideTracker.Metric.PowerBalance);
				TrackingManager.addListener(RideTracker.Metric.ClimbPowerSpec);
				TrackingManager.addListener(RideTracker.Metric.Efficacy);
			}
		}
		catch (final Exception x)
		{
			DebugLog.logThrowable(x);
		}
	}
	
	/**
	 * Each call first fills the gap since the previous sample with points at 1 s spacing, then
	 * adds the sample. It then produces every output due since the last one and trims the queue.
	 * The new point keeps distance in derivative and altitude in secondDerivative, which later
	 * comparisons read back.
	 */
	public synchronized void addSample(
		final double power,
		final double distance,
		final double speed,
		final double temp,
		final long timeNanos,
		final double altitude)
	{
		// A sample the gate rejects is ignored entirely: no queue change, no output, and
		// lastSample is not updated.
		if (gate.passAt(timeNanos, samples.isEmpty()))
		{
			final long step = UnitConverter.secondsToNanos(1);
			
			final SamplePoint t = new SamplePoint(speed, power, timeNanos, distance, altitude);
			
			if (samples.isEmpty())
			{
				// Seed the queue with samples over the preceding half window
				final long window = currentWindow() / 2;
				
				final double windowSeconds = UnitConverter.nanosToSeconds(window);
				// The first sample is back-filled from half a window earlier. Example: a 25 s half
				// window, power 2, distance 120 and altitude 10 give a start distance of 120 − 50
				// = 70 and a start altitude of max(−25, −15) = −15.
				final double elevation = power * windowSeconds;
				
				final double altitudeValue = MyUtils.max(-windowSeconds, altitude - windowSeconds);
				final double distanceValue = MyUtils.max(-elevation, distance - elevation);
				
				final ArrayList<TrackedPoint> pointList = Smoothing.interpolateByTime(new SamplePoint(speed, power, timeNanos - window, distanceValue, altitudeValue), t, step, 40);
				
				if (pointList != null)
					samples.addAll(pointList);
			}
			else
			{
				double gradePower = power;
				
				final TrackedPoint last = CollectionUtils.peekLast(samples);
				
				// Estimate the ratio from the gain since the last sample
				boolean interpolate = false;
				
				if (Smoothing.isValid(last.derivative))
				{
					// Only gains count: a drop in altitude or distance is taken as 0.
					final double altitudeDiff = Math.max(0, altitude - last.secondDerivative);
					
					if (altitudeDiff >= threshold)
					{
						final double distanceDiff = Math.max(0, distance - last.derivative);
						
						// Example: an altitude gain of 40, which is at least 30, with a distance
						// gain of 200 gives a midpoint position of 5.
						gradePower = distanceDiff / altitudeDiff;
						
						interpolate = true;
					}
				}
				
				// Interpolate previous time interval
				if (interpolate)
				{
					// Midpoint between the last and the new sample
					final TrackedPoint middle = Smoothing.average(last, t);
					
					middle.position = gradePower;
					
					// From the last point to the middle point
					final ArrayList<TrackedPoint> pointList1 = Smoothing.interpolateByTime(last, middle, step, 10);
					// From the middle point to the new point
					ArrayList<TrackedPoint> pointList2 = null;
					
					if (pointList1 != null)
					{
						samples.addAll(pointList1);
						
						samples.add(middle);
						
						pointList2 = Smoothing.interpolateByTime(middle, t, step, 10);
					}
					else
					{
						// If the first half could not be interpolated, the gap is filled directly
						// from last to the new sample, without the midpoint.
						pointList2 = Smoothing.interpolateByTime(last, t, step, 20);
					}
					
					if (pointList2 != null)
						samples.addAll(pointList2);
				}
				else
				{
					final ArrayList<TrackedPoint> pointList = Smoothing.interpolateByTime(last, t, step, 20);
					
					if (pointList != null)
						samples.addAll(pointList);
				}
			}
			
			samples.add(t);
			// Records the track's duration at this sample's time, so that ride time can later be
			// interpolated at any output time.
			rideTimes.add(new SamplePoint(TrackingManager.currentTrack.getDuration(), 0, timeNanos));
			
			// An output for each step since the previous one, as the flush makes them: after a break each output's ride time
			// is booked at its own power, not all of it at the first output past the break. The queue is trimmed after them.
			final long outNanos = timeNanos - currentWindow() / 2;
			
			// Example: with the last output at 100 s and outNanos at 103 s, there are (3 / 0.75) =
			// 4 steps, giving outputs at 100.75, 101.5, 102.25 and 103 s. A first output, or a gap
			// shorter than one step, gives one. The loop stops as soon as the queue is not
			// settled.
			for (long steps = speedSmoother.isSet() ? MyUtils.max(1, (outNanos - speedSmoother.get()) / stepTicks) : 1; steps > 0 && isSettled(); steps--)
			{
				final MyUtils.DoubleValue outDist = new MyUtils.DoubleValue();
				final MyUtils.DoubleValue outAlt = new MyUtils.DoubleValue();
				final MyUtils.DoubleValue outPower = new MyUtils.DoubleValue();
				final MyUtils.LongValue outTime = new MyUtils.LongValue();
				
				outTime.set(outNanos - (steps - 1) * stepTicks);
				final MyUtils.DoublePair r1 = computeWindowResult(outDist, outAlt, outTime, outPower);
				// rideStart is read before the ride-time queue is trimmed. It is therefore the
				// ride time of the oldest sample since the previous output, which the split test
				// below compares against.
				final double rideStart = rideTimes.getFirst().value;
				// Keeps the last entry at or before this output time at the head, with the entry
				// after it second, and at least two entries.
				while (rideTimes.size() > 2 && rideTimes.get(1).time <= outTime.get())
					rideTimes.pollFirst();
				final double deviceSpeed = r1.first;
				final double deviceGrade = r1.second;
				
				double calibration = adjustPower(outTime.get(), deviceSpeed);
				
				final double calcPower = outPower.get();
				// Arguments in order: the device speed as v, the device grade as a, the speed
				// argument as powerValue, calcPower as weightValue, and calibration as
				// altitudeValue.
				final double[] arr = computeTerms(deviceSpeed, deviceGrade, speed, calcPower, calibration);
				
				double power_v = SensorHub.getSpeedAt(outTime.get()); // External sensor value, if any
				final boolean sensed = SensorHub.isFiniteValue(power_v);
				
				if (sensed)
				{
					if (!indoor)
						TrackingManager.currentTrack.setPowerSensorUsed(true);
				}
				else if (arr != null)
				{
					power_v = arr[0];
				}
				else
				{
					// With neither a sensor value nor model terms, power_v becomes the fixed
					// fallback constant.
					power_v = -8.900295434028806e-308;
				}
				
				if (Smoothing.isValid(calcPower))
				{
					final double force = UnitConverter.metersPerSecondSquaredToG(calcPower);
					
					RideTracker.feedHumidityTime(calcPower, outTime.get(), indoor);
					
					if (!indoor)
					{
						TrackingManager.currentTrack.setClimbPowerToWeight(calcPower);
						TrackingManager.currentTrack.setVerticalSpeed(force);
						
						TrackingManager.setGeofence(RideTracker.Metric.ClimbPowerSpec, outDist.get(), calcPower, outAlt.get());
					}
					else
					{
						TrackingManager.currentTrack.setClimbPowerToWeightValue(calcPower);
						TrackingManager.currentTrack.setVerticalSpeedValue(force);
					}
				}
				
				if (SensorHub.isFiniteValue(power_v))
				{
					double altDiff = 0;
					
					if (outAlt.isSet())
					{
						// altDiff is the altitude gained since the previous output with a finite
						// power; it is 0 on the first such output or on a descent.
						if (powerSmoother.isSet())
							altDiff = MyUtils.max(0, outAlt.get() - powerSmoother.get());
						
						powerSmoother.set(outAlt.get());
					}

					// Because an unset value is first set to 0, the average below always runs. The
					// first output is halved (240 gives 120), and later ones average with the
					// previous power (200 and 240 give 220).
					if (!gradeSmoother.isSet())
						gradeSmoother.set(0);
					
					// Average with the previous value
					double calcSpeed = power_v;
					
					if (gradeSmoother.isSet())
						calcSpeed = (gradeSmoother.get() + power_v) / 2;
					
					gradeSmoother.set(power_v);
					
					if (!indoor)
					{
						final double accPower = MyUtils.clamp(0.001, TrackingManager.clock2.efficiency, 1);
						
						// Subtract flat power from calculated total
						if (calcSpeed > 0)
						{
							// The flat reference uses the track's average speed with zero grade.
							// Only power above it, times altDiff and divided by the clamped
							// efficiency, goes into the energy excess.
							final double[] arr1 = computeTerms(TrackingManager.currentTrack.getAverageSpeed(), 0, speed, calcPower, calibration);
							
							if (arr1 != null)
							{
								final double flatPower = arr1[0];
								
								if (SensorHub.isFiniteValue(flatPower))
								{
									final double powerAdjust = calcSpeed - flatPower;
									
									// Take the positive part only
									if (powerAdjust > 0 && accPower > 0)
										TrackingManager.currentTrack.addEnergyExcess(powerAdjust * altDiff / accPower);
								}
							}
						}
					}

					if (!indoor && outTime.isSet() && (!speedSmoother.isSet() || outTime.get() > speedSmoother.get()))
					{
						// The ride's power, and its energy over the ride's own time (its duration, paused time left out) of this
						// output's samples: from the ride's time at the previous output (rideSeconds, which a reset within the ride
						// leaves) to its time at this one (rideTimes, at this output's time): a ride's first output counts from its
						// start, a flush's outputs reach its end, and a ride whose energy an earlier run of the app counted goes on
						// from here. The work at the efficiency, plus the basal rate (RideTotals.updatePowerRealAvg takes both back out);
						// over a split (threshold seconds or more of ride time between two samples since the previous output's: a stand,
						// which the model bridges) the work is the power sensor's only.
						final TrackedPoint ride0 = rideTimes.getFirst(), ride1 = rideTimes.get(Math.min(1, rideTimes.size() - 1));
						final double duration = MyUtils.clamp(ride0.value, MyUtils.interpolate(ride0.value, ride1.value, outTime.get(), ride0.time, ride1.time), ride1.value);
						// If the track has no energy yet, the whole ride time so far is counted.
						// Otherwise only the time since the previous output is counted. Example:
						// 120 s before and 120.75 s now give 0.75 s, and no previous value gives
						// 0.
						final double seconds = TrackingManager.currentTrack.getEnergy() <= 0 ? duration : rideSeconds.isSet() ? duration - rideSeconds.get() : 0;
						rideSeconds.set(duration);
						TrackingManager.currentTrack.setPower(power_v);
						// Example: power 200, efficiency 0.25 and a basal rate of 80 over 0.75 s
						// add (800 + 80) × 0.75 = 660.
						TrackingManager.currentTrack.addEnergy(((ride1.value - rideStart >= threshold && !sensed ? 0 : MyUtils.max(0, power_v)) / MyUtils.clamp(0.001, TrackingManager.clock2.efficiency, 1) + TrackingManager.clock2.second) * seconds);
					}

					RideTracker.feedAltitude(this, 0, power_v, outTime.get(), indoor);
				
					if (!indoor)
					{
						RideTracker.feedSampleArray(arr, outTime.get(), outDist.get(), outAlt.get());
						TrackingManager.recordSample(outTime.get(), power_v);
					}
					
					// The last-output time advances only for outputs with a finite power, so the
					// next sample's step count still covers outputs skipped here.
					if (outTime.isSet())
						speedSmoother.set(outTime.get());
				}
			}
			
			// Trimming waits until every due output is made, because each output needs the older
			// samples in its window.
			trimSamples();
			
			// Copies the new sample, not the interpolated points, so refresh continues from the
			// last point that was actually supplied.
			lastSample.copyFrom(t);
		}
	}
	
	/**
	 * Empties the queues, the smoothers and the gate, so the next accepted sample is seeded as a
	 * first one. rideSeconds is kept.
	 */
	public synchronized void reset()
	{
		samples.clear();
		rideTimes.clear();
		tracker.clearAll();
		gate.reset();
		powerSmoother.clear();
		gradeSmoother.clear();
		speedSmoother.clear();
		lastSample.clear();
	}
	
	/**
	 * Holds the rate filters and the speed and power time marks. In this class only clearAll and
	 * getFactor are called on it.
	 */
	protected class StateTracker
	{
		public final double MIN_WINDOW = UnitConverter.kmhToMetersPerSecond(20);
		public final double gradeFactor = Math.sin(Math.toRadians(4));
		
		private final RateEstimator powerFilter = new RateEstimator(8_000_000_000L, 0, -40, 10);
		private final RateEstimator speedFilter = new RateEstimator(8_000_000_000L, 0, -40, 10);
		private volatile double lastValue = 2;
		private volatile long lastPowerTime = Long.MIN_VALUE;
		private volatile long lastSpeedTime = Long.MIN_VALUE;
		private volatile boolean hasPower = false;
		private volatile boolean hasSpeed = false;
		
		/**
		 * Always 2, so the smoothing pivot is 2 s before each output time and isSettled allows 2 s
		 * extra.
		 */
		public synchronized double getFactor()
		{
			return 2;
		}
		
		public synchronized void resetTimes()
		{
			lastSpeedTime = Long.MIN_VALUE;
			lastPowerTime = Long.MIN_VALUE;
			hasSpeed = false;
			hasPower = false;
		}
		
		public synchronized void clearAll()
		{
			resetTimes();
			
			powerFilter.reset();
			speedFilter.reset();
		}
	}
	
	/**
	 * Rate of change of value per nanosecond between two points; NaN for null or undefined points,
	 * or for equal times.
	 */
	protected static class SlopeFunction extends Estimator.BaseMetric
	{
		@Override
		public double distance(final TrackedPoint t1, final TrackedPoint t2)
		{
			if (MyUtils.allNotNull(t1, t2) && t1.isFullyDefined() && t2.isFullyDefined())
			{
				final long t11 = t1.time;
				final long t22 = t2.time;
				
				final double v1 = t1.value;
				final double v2 = t2.value;
				
				if (t11 != t22)
					return ((v2 - v1) / (t22 - t11));
			}
			
			return Double.NaN;
		}
	}
}
