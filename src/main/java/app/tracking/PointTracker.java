package app.tracking;

import java.util.ArrayList;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.UnitConverter;
import app.integral.Estimator;
import app.integral.Estimator.BaseMetric;
import app.integral.Estimator.Metric;
import app.integral.ParallelRegression;
import app.integral.Smoothing;
import app.integral.Smoothing.FitParams;
import app.integral.Smoothing.FitResult;
import app.integral.Smoothing.Interval;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TimedInterval;
import app.integral.Smoothing.TrackedPoint;
import app.log.DebugLog;

/**
 * Class for estimating smooth slope/altitude from altitude points
 */
public class PointTracker
{
	public final double scale = 1;
	
	public final long sampleInterval = 1;
	
	/**
	 * Minimum time between adjacent data points, nanoseconds
	 */
	public final long minGap = UnitConverter.secondsToNanos(1);

	/**
	 * Data points of the current sampling window
	 */
	private final LinkedQueue<TrackedPoint> points;
	
	/**
	 * Avoid allocation, refill an existing object to fit the current window
	 */
	private final FitParams fitAccumulator;

	/**
	 * Last added data point
	 */
	private final TrackedPoint windowTracker;
	
	/**
	 * Metric that computes the slope between two points
	 */
	protected final Metric slopeFunction;
	
	/**
	 * Regression over the data points
	 */
	protected final Estimator solver;

	protected final boolean forSlope;

	//////////////////////////////////////////////////////////////////////////////////////////////

	{
		points = new LinkedQueue<>();
		fitAccumulator = new FitParams();
		windowTracker = new SamplePoint();
		slopeFunction = new SlopeCalculator();

		solver = new ParallelRegression(slopeFunction, null);
	}

	public PointTracker(boolean isForSlope)
	{
		forSlope = isForSlope;
	}

	/**
	 * Fit a regression over the current set of data points
	 */
	private synchronized TimedInterval fitSegment()
	{
		TimedInterval result = null;

		// Regression needs at least two points
		if (points.size() > 1)
		{
			// Both the distance span and the time span must reach the window targets before the
			// regression runs.
			final double minDist = minSpan();
			final long minTime = minDuration();

			final double dist = Smoothing.positionSpan(points);
			final long time = Smoothing.timeSpan(points);

			// Avoid performing regression on all points until it's time
			if (dist >= minDist && time >= minTime)
			{
				// Reduce allocations, store fit parameters in one shared object
				fitAccumulator.points = points;
				// fitAccumulator is reused across calls. The method is synchronized so two fits
				// never refill it at once.
				fitAccumulator.ownLists = true;
				fitAccumulator.rangeLimited = true;

				final FitResult fit = solver.createResult(fitAccumulator, false);
	
				if (null != fit && Smoothing.isValid(fit.lowerBound) && Smoothing.isValid(fit.curvature))
				{
					final TimedInterval r = new TimedInterval();
					// The fit's lowerBound is carried as the scale and its curvature as the
					// offset. addPoint() reads them back as slope and its confidence radius.
					r.setScale(fit.lowerBound);
					r.setOffset(fit.curvature);
	
					result = r;
				}
			}
		}

		return result;
	}

	/**
	 * Target distance of sampling window
	 */
	private double minSpan()
	{
		final double result;

		if (forSlope)
		{
			// Without all permissions the window is four times longer: 75 vs 300, 100 vs 400.
			result = TrackingManager.hasAllPermissions() ? 75 : 300;

		}
		else
		{
			result = TrackingManager.hasAllPermissions() ? 100 : 400;
		}

		return result;
	}

	/**
	 * Target duration of sampling window, nanoseconds
	 */
	private long minDuration()
	{
		final long result;

		if (forSlope)
		{
			result = TrackingManager.hasAllPermissions() ? PowerEstimator.CLIMB_WINDOW : PowerEstimator.MEDIUM_WINDOW;
		}
		else
		{
			result = TrackingManager.hasAllPermissions() ? PowerEstimator.SHORT_WINDOW : PowerEstimator.LONG_WINDOW;
		}

		return result;
	}

	/**
	 * Returns true if the candidate is far enough from the last data point, both in position and in time
	 */
	private boolean isFarEnough(final TrackedPoint candidate)
	{
		boolean result = true;

		if (!this.points.isEmpty())
		{
			final TrackedPoint currentPoint = CollectionUtils.peekLast(this.points);

			// The first point is always accepted. Later ones must advance position by at least 1
			// and time by at least minGap (1 s), so points moving backwards are rejected.
			if (candidate.position - currentPoint.position < 1 ||
				candidate.time - currentPoint.time < minGap)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Remove leading data points while the second one is still at least minSpan() and minDuration()
	 * away from the last data point
	 */
	private synchronized void pruneOld()
	{
		// Regression needs at least two points
		if (points.size() > 1)
		{
			final double minDist = minSpan();
			final long minTime = minDuration();

			final double lastDist = CollectionUtils.peekLast(this.points).position;
			final long lastTime = CollectionUtils.peekLast(this.points).time;

			// Always leave at least two points
			while (points.size() > 2)
			{
				final TrackedPoint firstPoint = points.get(1);

				// Example: with minSpan() 75 and last position 500, the first point is dropped
				// while the second sits at 425 or less and is old enough. The window thus never
				// gets shorter than the targets.
				if (lastDist - firstPoint.position >= minDist &&
					lastTime - firstPoint.time >= minTime)
				{
					points.pollFirst();
					// Proceed to next iteration
				}
				else
				{
					// No more points should / can be deleted
					break;
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Generate several points that continue from the last data point over half of the sampling window
	 */
	public synchronized void flushWindow()
	{
		try
		{
			if (windowTracker.isFullyDefined())
			{
				final double dist = Math.max(minSpan(), Smoothing.positionSpan(points));
				final long time = Math.max(minDuration(), Smoothing.timeSpan(points));

				// Number of seconds to generate points for
				final double finalTime = UnitConverter.nanosToSeconds(time) * 0.5;

				final double step = 1;

				// One point per second over half the window, together covering half the distance.
				// Example: dist 300 and 120 s give 60 points, 2.5 apart. If coorDelta is below 1,
				// every generated point fails isFarEnough().
				final double coorDelta = dist * 0.5 * step / finalTime;

				// Captured before the loop because each addPoint() overwrites windowTracker. Value
				// and extra stay the same.
				final long startNano = this.windowTracker.time;
				final double startCoor = this.windowTracker.position;
				long curNano = startNano + this.minGap;
				double curCoor = startCoor + coorDelta;

				for (double curSec = step; curSec <= finalTime; curSec += step)
				{
					addPoint(this.windowTracker.value, curCoor, curNano, this.windowTracker.secondDerivative);

					// Time advances by minGap per point, which matches step only while both equal
					// one second.
					curNano += this.minGap;
					curCoor += coorDelta;
				}

				RideTracker.setPauseState(startNano + 1, forSlope);
			}

			if (!forSlope)
			{
				TrackingManager.addListener(RideTracker.Measure.Slope);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown.
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Add a new data point, refit the window and publish the result
	 */
	public synchronized void addPoint(final double value, final double position, final long timeNano, final double extra)
	{
		final TrackedPoint newPoint = new SamplePoint(value, position, timeNano, 0, extra);

		if (isFarEnough(newPoint))
		{
			// Add interpolated points between the previous and the new one
			if (points.isEmpty())
			{
				// Start half a window before the new point
				final long avgTimePart = minDuration() / 2;
				final double avgTimePartSec = UnitConverter.nanosToSeconds(avgTimePart);

				final double avgPointPart = minSpan() / 2;

				final double extraStart = MyUtils.maxOf(-avgTimePartSec, extra - avgTimePartSec);
				final double positionStart = MyUtils.maxOf(-avgPointPart, position - avgPointPart);

				final TrackedPoint ssp = new SamplePoint(value, positionStart, timeNano - avgTimePart, 0, extraStart);
				final ArrayList<TrackedPoint> accInter = Smoothing.interpolateByDistance(ssp, newPoint, 5, 20);

				if (null != accInter)
				{
					points.addAll(accInter);
				}
			}
			else
			{
				final ArrayList<TrackedPoint> accInter = Smoothing.interpolateByDistance(CollectionUtils.peekLast(points), newPoint, 5, 10);

				if (null != accInter)
				{
					points.addAll(accInter);
				}
			}

			points.add(newPoint);
			pruneOld();

			final Interval r = fitSegment();
			if (r != null && r.isValid() &&
				MyUtils.isBetween(r.getScale(), -1, 1))
			{
				final double slope = UnitConverter.sineToSlopePercent(r.getScale());
				final double slopeRadius = UnitConverter.sineToSlopePercent(r.getOffset());

				if (!forSlope)
				{
					TrackingManager.currentTrack.setSlopeCurrent(new Interval(slope, slopeRadius));
				}
				else
				{
					// For the slope tracker the result is recorded only while no sensor data is
					// present.
					if (!RideTracker.hasSensorData())
					{
						TrackingManager.currentTrack.setSlopeCurrent(new Interval(slope, slopeRadius));
					}
				}

				final long mTime = Smoothing.midpointTimeAll(points, new Smoothing.TimeExtractor<TrackedPoint>()
				{
					@Override
					public long extractTime(TrackedPoint point)
					{
						return point.time;
					}
				});
				
				if (Smoothing.isValidTime(mTime))
				{
					RideTracker.feedTemperature(slope, mTime, forSlope);
				}

				if (!forSlope)
				{
					final double mRange = Smoothing.midpointValueAll(points, new Smoothing.ValueExtractor<TrackedPoint>()
					{
						@Override
						public double extractValue(TrackedPoint point)
						{
							return point.position;
						}
					});
					final double mOffset = Smoothing.midpointValueAll(points, new Smoothing.ValueExtractor<TrackedPoint>()
					{
						@Override
						public double extractValue(TrackedPoint point)
						{
							return point.secondDerivative;
						}
					});
					
					TrackingManager.setMetricBounds(RideTracker.Measure.Slope, mRange, slope, mOffset, TrackingManager.currentTrack.getSlopeMin(), TrackingManager.currentTrack.getSlopeMax());					
				}
			}

			// Only accepted points update windowTracker.
			windowTracker.copyFrom(newPoint);
		}
	}

	/**
	 * Delete all data points and reset the last point
	 */
	public synchronized void clearAll()
	{
		points.clear();
		windowTracker.reset();
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Metric that returns the slope between two points
	 */
	protected static class SlopeCalculator extends BaseMetric
	{
		@Override
		public double distance(TrackedPoint a, TrackedPoint b)
		{
			if (MyUtils.allNotNull(a, b) && a.hasPositionAndValue() && b.hasPositionAndValue())
			{
				final double ra = a.position;
				final double sa = a.value;
	
				final double rb = b.position;
				final double sb = b.value;
	
				if (ra != rb)
				{
					// Rise over run between the two points. NaN when they share a position or lack
					// data.
					return (sb - sa) / (rb - ra);
				}
			}
			
			return Double.NaN;
		}
	}
}
