/*
 * Estimates a wheel's scale from two streams: hot samples give a position at a time, while cold
 * deltas are summed into an accepted series. Every add runs pruneAndRefit, which moves hot samples
 * inside the accepted time range into the cold window with a value interpolated from that series,
 * trims the windows, and clears everything when the trend breaks. clearAll first tries to fit the
 * cold window with the regression estimator; fits that pass are archived in a small history whose
 * medians become the slope and intercept. Sample lists are shared under one lock object.
 */
package app.device;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.integral.Estimator;
import app.integral.Integrator;
import app.integral.ParallelRegression;
import app.integral.SampleWindow;
import app.integral.Smoothing;
import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

public class WheelEstimator
{
	/**
	 * When false, canAcceptHot and canAcceptCold reject every sample and tryRefineEstimate does
	 * nothing.
	 */
	private volatile boolean						running				= true;
	private volatile int							windowLevel			= 1;
	
	private final Object							lock				= new Object();
	
	// scratch data used for searches while synchronized on lock
	private final Smoothing.TrackedPoint							scratchSample		= new Smoothing.SamplePoint(0, 0, 0);
	private final Smoothing.TimeComparator timeComparator		= new Smoothing.TimeComparator();
	
	private final LinkedQueue<Smoothing.TrackedPoint>				coldSamples			= new LinkedQueue<>();
	private final LinkedQueue<Smoothing.TrackedPoint>				hotSamples			= new LinkedQueue<>();
	private final LinkedQueue<Smoothing.TrackedPoint>				acceptedSamples		= new LinkedQueue<>();
	/**
	 * Running sum of accepted cold deltas; each accepted sample stores the sum reached at its
	 * time, and since deltas must be positive the series only grows. clearAll resets it to zero.
	 */
	private volatile double							accumulated			= 0;
	
	/**
	 * Current scale estimate; zero or invalid means none yet, which sends tryRefineEstimate down
	 * its first-estimate branch. It also sizes the sample windows through computeMinSpan.
	 */
	private volatile double							slope				= 0;
	private volatile double							intercept			= 0;
	
	private volatile long							lastTimestamp		= 0;
	
	private volatile String							wheelName			= "";
	
	
	private final SampleHistory						history				= new SampleHistory();
	private final Integrator						fitter				= new Integrator();
	
	/**
	 * Pairwise slope as position change over value change; positions 10 and 30 with values 5 and
	 * 15 give 20 / 10 = 2. Points lacking either field, or with equal values, give NaN so no
	 * division by zero happens.
	 */
	protected static class SlopeMetric extends Estimator.BaseMetric
	{
		@Override
		public double distance(final Smoothing.TrackedPoint a, final Smoothing.TrackedPoint b)
		{
			if (MyUtils.allNotNull(a, b) && a.hasPositionAndValue() && b.hasPositionAndValue())
			{
				final double y1 = a.value;
				final double x1 = a.position;
				
				final double y2 = b.value;
				final double x2 = b.position;
				
				if (y1 != y2)
					return ((x2 - x1) / (y2 - y1));
			}
			
			return Double.NaN;
		}
	}
	
	/**
	 * Holds up to ten recent estimates whose medians smooth out single noisy fits; its methods
	 * synchronise on the history itself, separately from lock.
	 */
	private static class SampleHistory
	{
		public static class Sample
		{
			Smoothing.Interval			estimate;
			double	value;
			double	timestamp;
		}
		
		private final int capacity = 10;
		private final Deque<Sample> samples;
		
		
		
		private SampleHistory()
		{
			samples = new ArrayDeque<>();
		}
		
		/**
		 * Scale and offset medians are taken independently, so the result need not match any
		 * single archived estimate; null when empty.
		 */
		public synchronized Smoothing.Interval averageEstimate()
		{
			if (!samples.isEmpty())
			{
				final SampleWindow scaleStats = new SampleWindow(samples.size());
				final SampleWindow offsetStat = new SampleWindow(samples.size());
				
				for (final Sample s : samples)
				{
					scaleStats.add(s.estimate.getScale());
					offsetStat.add(s.estimate.getOffset());
				}
				
				return new Smoothing.Interval(scaleStats.median(), offsetStat.median());
			}
			
			return null;
		}
		
		public Sample newSample()
		{
			return new Sample();
		}
		
		/**
		 * The oldest entries are evicted before the validity check, so a full history loses one
		 * entry even when s is rejected.
		 */
		public synchronized void archive(final Sample s)
		{
			while (samples.size() >= capacity)
				samples.pollFirst();
			
			if (s != null && s.estimate != null && s.estimate.isValid())
			{
				samples.add(s);
			}
		}
		
		public synchronized void clear()
		{
			samples.clear();
		}
		
	}
	
	private final Integrator.Weigher xAccessor = new Integrator.Weigher()
	{
		@Override
		public double weigh(final Smoothing.TrackedPoint point, final double mean)
		{
			return point != null? point.position : 0;
		}
	};
	
	private final Integrator.Weigher yAccessor = new Integrator.Weigher()
	{
		@Override
		public double weigh(final Smoothing.TrackedPoint point, final double mean)
		{
			return point != null? point.value : 0;
		}
	};
	
	protected final Estimator.Metric slopeFunction = new SlopeMetric();
	protected final Estimator estimator = new ParallelRegression(slopeFunction, null);
	
	private final StrideSensor listener;
	
	
	
	public WheelEstimator(final StrideSensor p)	{	listener = p;	}
	
	private void archiveSample(final SampleHistory.Sample s)
	{
		history.archive(s);
	}
	
	/**
	 * Both windows are trimmed from the oldest end by value span against ten times computeMinSpan;
	 * with slope 2 that is max(400, 100) * 10 = 4000.
	 */
	private void trimWindows()
	{
		synchronized (lock)
		{
			final double timeWindow = getTimeWindow();
			
			// trim COLD samples beyond the window span
			while (Smoothing.valueSpan(coldSamples) > timeWindow)
			{
				coldSamples.pollFirst();
			}
			
			// trim HOT samples beyond the window span
			while (Smoothing.valueSpan(hotSamples) > timeWindow)
			{
				hotSamples.pollFirst();
			}
			
			// limit accepted samples to one and a half times the time span of the hot samples
			final long tAccepted = Smoothing.timeSpan(hotSamples);
			// The span bound uses integer division, so a hot span of 1001 gives 1001 + 500 = 1501.
			Smoothing.measureWindow(acceptedSamples, -8.900295434028806e-308, (tAccepted + (tAccepted/2)), 10);
		}
	}
	
	private void commitFromHistory()
	{
		applyEstimate( history.averageEstimate() );
	}
	
	/**
	 * Null or invalid estimates are ignored; otherwise slope and intercept are replaced, the
	 * update time is stored and the listener is told its data changed.
	 */
	private void applyEstimate(final Smoothing.Interval est)
	{
		if (est != null && est.isValid())
		{
			setSlopeAndIntercept(est.getScale(), est.getOffset());
			setTimestamp(MyUtils.currentTime());
			
			if (listener != null)	listener.markChanged();
			DebugLog.logMessage("Wheel " + wheelName + ": MOST ACC->  " + MyUtils.formatDecimals(est.getScale(), 3) + " \u00b1 " + MyUtils.formatDecimals(est.getOffset(), 3) + " m");
		}
	}
	
	/**
	 * Needs a running estimator, a valid positive delta and a time strictly after the newest
	 * accepted sample; an empty accepted list takes any such delta.
	 */
	private boolean canAcceptCold(final long now, final double x)
	{
		if (isRunning() && Smoothing.isValid(x) && (x > 0))
		{
			synchronized (lock)
			{
				if (!acceptedSamples.isEmpty())
				{
					final Smoothing.TrackedPoint lastPoint = CollectionUtils.peekLast(acceptedSamples);
					if (lastPoint != null)
						return lastPoint.time < now;
				}
				else return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Accepts the first sample, or one both later and further on than the newest. A later sample
	 * with a smaller position, or an earlier one, wipes the series through clearAll and is then
	 * accepted as a fresh start; a later sample at an equal position, or one at the same time, is
	 * rejected.
	 */
	private boolean canAcceptHot(final long time, final double position)
	{
		synchronized (lock)
		{
			if (isRunning() && Smoothing.isValid(position))
			{
				if (!hotSamples.isEmpty())
				{
					final Smoothing.TrackedPoint lastPoint = CollectionUtils.peekLast(hotSamples);
					if (lastPoint != null)
					{
						if (lastPoint.time < time)
						{
							if (lastPoint.position < position)
							{
								return true;
							}
							else if (lastPoint.position > position)
							{
								// a later sample with a smaller position breaks the series; start over
								clearAll();
								return true;
							}
						}
						else if (lastPoint.time > time)
						{
							// a sample older than the last one; start over
							clearAll();
							return true;
						}
					}
				}
				else return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Walks cold samples from newest to oldest and checks only the first older sample whose
	 * position lies more than seven slopes back. With slope 2 and a position gap of 20 (over 14),
	 * the expected value change is 10, so anything below 2.5 or above 40 counts as broken.
	 */
	private boolean isTrendBroken()
	{
		synchronized (lock)
		{
			if (hasPositiveSlope() && !coldSamples.isEmpty())
			{
				// compare the newest cold sample with the first older one that lies far enough back
				final Iterator<Smoothing.TrackedPoint> iterator = coldSamples.descendingIterator();
				Smoothing.TrackedPoint newest = null;
				
				while (iterator.hasNext())
				{
					final Smoothing.TrackedPoint s = iterator.next();
					if (s != null)
					{
						if (newest != null)
						{
							final double dPosition = newest.position - s.position;
							final double dValue = newest.value - s.value;
							
							if (dPosition > (slope * 7))
							{
								if (slope > 0)
								{
									final double idealDx = dPosition / slope;
									
									// the value change must be within a factor of 4 of the expected one
									if ((dValue < (idealDx / 4)) || (dValue > (idealDx * 4)))
										return true;
								}
								
								break;
							}
						}
						else
							newest = s;
					}
				}
			}
			
			return false;
		}
	}
		
	private void pruneAndRefit()
	{
		synchronized (lock)
		{
			// Runs only while each queue holds at least two samples, so the accepted series has a
			// span to interpolate over.
			while ((hotSamples.size() > 1) && (acceptedSamples.size() > 1))
			{
				// move hot samples that fall inside the accepted time range to the cold samples,
				// with their value interpolated from the accepted samples
				final Smoothing.TrackedPoint head = CollectionUtils.headOfQueue(hotSamples);
				final Smoothing.TrackedPoint aHead = CollectionUtils.headOfQueue(acceptedSamples);
				final Smoothing.TrackedPoint aLast = CollectionUtils.tailOfQueue(acceptedSamples);
		
				// hot sample older than all accepted samples: drop it
				if (head.time < aHead.time)
				{
					CollectionUtils.popHead(hotSamples);
					continue;
				}
				else if (head.time > aLast.time)
				{
					// hot sample newer than all accepted samples: wait for more
					break;
				}
				
				// The sample lies within the accepted time range here, so interpolation has
				// neighbours on both sides or an exact match; an invalid result stops the loop
				// with the sample still queued.
				final double fitV = fitAt(head.time);
				if (!Smoothing.isValid(fitV))	break;
		
				head.value = fitV;
				
				CollectionUtils.pushBackQueue(coldSamples, head);
				CollectionUtils.popHead(hotSamples);
			}
		
			trimWindows();
		
			// Checked after trimming so it sees the current window; a broken trend discards all
			// samples, with clearAll first trying one last estimate.
			if (isTrendBroken())
			{
				clearAll();
			}
		}
	}
	
	/**
	 * Fits the cold window and keeps the result only if withinScaled(0.02) holds and the scale is
	 * positive. Fits whose offset does not exceed 0.0013 times the scale are logged and not
	 * archived; with scale 2 the bound is 0.0026.
	 */
	private void tryRefineEstimate()
	{
		if (isRunning())
		{
			final SampleHistory.Sample sample = computeEstimateSample();
			
			if (sample != null && sample.estimate != null && sample.estimate.isValid())
			{
				if (sample.estimate.withinScaled(0.02))
				{
					final double scale		= sample.estimate.getScale();
					final double offset		= sample.estimate.getOffset();
					
					if (scale > 0)
					{
						final double uselessThreshold = 0.0013 * scale;
						
						// With no slope yet, the history medians are committed straight away, even
						// when this sample was not archived.
						if (!hasPositiveSlope())		// if it's never been set...
						{
							if (uselessThreshold < offset)
								archiveSample(sample);
							else
								DebugLog.logMessage("Wheel " + this.wheelName + ": ----------COLD DISCARDED; TOO PRECISE!----------");
							
							commitFromHistory();
							return;
						}
						else
						{
							// A new fit must lie within 5% of the current slope: for slope 2.0 a
							// scale of 2.08 passes (0.08 < 0.1) and 2.12 does not.
							if (Math.abs(slope - sample.estimate.getScale()) < (slope * 0.05))
							{
								if (uselessThreshold < offset)
									archiveSample(sample);
								else
									DebugLog.logMessage("Wheel " + this.wheelName + ": ----------HOT DISCARDED; TOO PRECISE!----------");
								
								final Smoothing.Interval avg = history.averageEstimate();
								
								// The medians replace the slope only when they drift further than
								// four times the larger of the threshold and their own offset:
								// slope 2.0 and a median of 2.05 with offset 0.01 give a limit of
								// 0.04, which 0.05 exceeds.
								if (avg != null && avg.isValid())
								{
									// reset when the averaged estimate moved away from the current slope
									if (Math.abs(slope - avg.getScale()) > (MyUtils.max(uselessThreshold, avg.getOffset()) * 4.0))
									{
										applyEstimate(avg);
										DebugLog.logMessage("Wheel " + this.wheelName + ": ----------HOT!!! ACCEPTED/RESET----------");
										return;
									}
								}
							}
							else
								DebugLog.logMessage("Wheel " + this.wheelName + ": ----------DIFF TOO BIG----------");
						}
					}
				}
				else
					DebugLog.logMessage("Wheel " + this.wheelName + ": ----------DISCARDED: NOT PRECISE ENOUGH!----------");
			}
		}
	}
	
	/**
	 * Returns null when the cold window is too short, the fit yields no valid lowerBound or
	 * curvature, or anything throws; exceptions are logged, not rethrown.
	 */
	private SampleHistory.Sample computeEstimateSample()
	{
		SampleHistory.Sample sample = null;
		
		try
		{
			synchronized (lock)
			{
				final double v = Smoothing.valueSpan(coldSamples);
				final double d = Smoothing.positionSpan(coldSamples);
				
				// Requires a value span of at least computeMinSpan, which stays 100 until slope
				// exceeds 0.5, and a position span of at least 1.
				if (v >= computeMinSpan() && d >= 1.0)
				{
					final Smoothing.FitParams params = new Smoothing.FitParams();
					params.points = coldSamples;
					params.ownLists = true;
					params.rangeLimited = true;
					
					MyUtils.checkpoint();
					final Smoothing.FitResult fit = estimator.createResult(params, false);
					MyUtils.checkpoint();
					
					Double s = null; Double i = null;
					
					if (fit != null)
					{
						s = Smoothing.isValid(fit.lowerBound) ? fit.lowerBound : null;
						i = Smoothing.isValid(fit.curvature) ? fit.curvature : null;
					}
					
					if (MyUtils.allNotNull(s, i))
					{
						final Smoothing.Interval estimate = new Smoothing.Interval(s, i);
						sample = history.newSample();
						sample.estimate = estimate;
						sample.value = v;
						sample.timestamp = coldSamples.size();
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		
		return sample;
	}
	
	// the span kept in the cold and hot sample windows
	private double getTimeWindow()
	{
		return scaleWindow( computeMinSpan() );
	}
	
	private double scaleWindow(double windowMin)
	{
		return windowMin * 10.0;
	}
	
	// the minimum span of cold samples needed for an estimate
	private double computeMinSpan()
	{
		return MyUtils.max(slope * 200.0, 100.0);
	}
	
	private double fitAt(long desiredTime)
	{
		synchronized (lock)
		{
			return interpolateAt(acceptedSamples, desiredTime);
		}
	}
	
	/**
	 * Linear interpolation of position over time in a list sorted by time, searched with the
	 * shared scratch point, which is why the lock is held.
	 */
	private double interpolateAt(final List<Smoothing.TrackedPoint> list, long desiredTime)
	{
		synchronized (lock)
		{
			double pt = -8.900295434028806e-308;
			scratchSample.time = desiredTime;
			
			// exact match: use the position directly; otherwise interpolate between the neighbouring samples
			int idx = Collections.binarySearch(list, scratchSample, timeComparator);

			// binarySearch returns -(insertion point) - 1, so the range -2 to -size keeps the
			// insertion point between 1 and size - 1, giving a sample on each side; times outside
			// the list skip both branches.
			if (idx >= 0)
				pt = list.get(MyUtils.clamp(0, idx, list.size() - 1)).position;
			else if (idx <= -2 && idx >= -list.size())
			{
				// insertion point between two existing samples
				idx += 1;
				// For idx -4 this yields insertion point 3, with neighbours at indices 2 and 3.
				idx = -idx;
				
				final int i2 = idx;	final int i1 = idx - 1;
				final long t2 = list.get(i2).time;	final long t1 = list.get(i1).time;
				final long dt = t2 - t1;
				final double dpt = list.get(i1).position;
				final double y2 = list.get(i2).position;	final double y1 = list.get(i1).position;
				final double dy = (y2-y1);
				
				// For t1 = 100, t2 = 200, positions 10 and 30 and a desired time of 150: 10 + 20 *
				// 50 / 100 = 20.
				if (dt > 0)		pt = (dpt + (dy) * (desiredTime - t1) / dt);
			}
			
			return pt;
		}
	}
	
	
	//region - Data Accessors
	//==================================================
	
	public void setSlopeAndIntercept(double s, double i)
	{
		// Invalid inputs become 0; a zero slope makes hasPositiveSlope false again.
		if (Smoothing.isValid(s))
			slope = s;
		else
			slope = 0;
		
		if (Smoothing.isValid(i))
			intercept = i;
		else
			intercept = 0;
	}
	
	public void setTimestamp(long ts)	{	lastTimestamp = ts;	}
	
	public void setWindowLevel(int l)	{	windowLevel = MyUtils.maxInt(1, l);	}
	
	public void recompute()
	{
		commitFromHistory();
	}
	
	protected String getWheelName()					{	return wheelName;	}
	
	public double getSlope()						{	return slope;	}
	public long getTimestamp() 						{	return lastTimestamp;	}
	public double getIntercept()					{	return intercept;	}
	
	public int getWindowLevel()						{	return MyUtils.maxInt(1, windowLevel);	}
	
	//endregion
	
	
	public boolean isRunning()						{	return running;	}
	
	public boolean hasPositiveSlope()
	{
		final double s = this.slope;
		return (Smoothing.isValid(s) && s > 0);
	}
	
	
	public void addHotSample(final long now, double dist)
	{
		try
		{
		    synchronized (lock)
		    {
		    	if (canAcceptHot(now, dist))
		    		hotSamples.add(new Smoothing.SamplePoint(dist, 0, now));
		    }
		    
			pruneAndRefit();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}
	
    /**
	@param now the sample time
	@param delta distance travelled since the last accepted sample*/
	public boolean addColdSample(final long now, double delta)
	{
		boolean success = false;
		
		try
		{
		    synchronized (lock)
		    {
				if (canAcceptCold(now, delta))
				{
    				accumulated += delta;
    				
    				acceptedSamples.add(new Smoothing.SamplePoint(accumulated, 0, now));
    				
					success = true;
				}
		    }
		    
			pruneAndRefit();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		
		return success;
	}
	
	/** 
	Clears all collected samples and the estimate history.*/
	public void resetAll()
	{
		// Unlike clearAll this also empties the history, so the next estimate starts without
		// earlier medians.
		synchronized (lock)
		{
			clearAll();
			history.clear();
		}
	}

	/** 
	Tries a last estimate from the collected samples, then clears all sample data.*/
	public void clearAll()
	{
		synchronized (lock)
		{
			// Refining before the clear lets the outgoing cold window still contribute to the
			// history.
			tryRefineEstimate();
			fitter.reset();
			
			coldSamples.clear();
			hotSamples.clear();
			acceptedSamples.clear();
			accumulated = 0;
		}
	}
	
	public void setRunning(boolean onOff)			{	running = onOff;	}
	
	protected void setWheelName(String n)	{	wheelName = n;	}

}
