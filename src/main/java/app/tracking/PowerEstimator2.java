/*
 * Turns speed samples into a smoothed mean and, when power estimation is enabled, into a running
 * coefficient stored on the current track. addSample admits samples through a 100 ms minimum check
 * into a five-second window. updateFromWindow takes the window mean, pushes a grade factor and the
 * mean to TrackingManager and RideTracker, and then updateFromSamples reads back a speed and a
 * slope and accumulates work. Every mutating method synchronizes on the instance.
 */
package app.tracking;

import app.collect.DoubleArithmetic;
import app.collect.NumberOps;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.Integrator;
import app.integral.Smoothing;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;
import app.tracking.RideTracker.Metric;
import app.tracking.RideTracker.MetricWindow;

import lib.sublimis.utils.MyUtils;

public class PowerEstimator2 {
	
	public static final long WINDOW_MS = UnitConverter.secondsToNanos(5.0);
	
	protected final Integrator window = new Integrator(WINDOW_MS, WINDOW_MS);
	
	protected final NumberOps tracker = new NumberOps();
	
	protected final DoubleArithmetic speedSamples = new DoubleArithmetic();
	protected final DoubleArithmetic slopeSamples = new DoubleArithmetic();
	protected volatile double lastSpeed = 0;
	protected volatile double accumulatedWork = 0;
	
	public PowerEstimator2() {

	}
	
	/**
	 * Example: a converted slope of 0.15 gives 0 and hence a factor of 1. A converted slope of 0
	 * gives about -0.136, which is raised to -0.025 and yields 0.95. The cap of 1.0 limits the
	 * factor to 3.
	 */
	public static double computeGradeFactor(double slopePcnt) {
		final double slope = UnitConverter.accelToG(slopePcnt);
		
		final double maxSlope = 0.15;

		double slopeFactor = MyUtils.clampDouble(-0.025000000000000022, (slope - maxSlope) / 1.1, 1.0);
		slopeFactor *= 2;
		slopeFactor += 1;
		
		return slopeFactor;
	}
	
	/**
	 * The speed term is interpolated from the speed in km/h using the points 10 and 35 and the
	 * values 1 and 0.75. It is then scaled by the grade factor and kept within 0.95 to 3.0.
	 */
	public static double computeDragFactor(double slopePcnt, double speedMps) {
		final double slopeFactor = computeGradeFactor(slopePcnt);
		
		final double speedKmh = UnitConverter.mpsToKmhValue(speedMps);
		
		double drag = MyUtils.interpolate( 1, 0.75, speedKmh, 10, 35 );
		drag *= slopeFactor;
		
		double dragFactor = MyUtils.clampDouble(0.95, drag, 3.0);
		return dragFactor;
	}
	
	public static boolean isPowerEnabled() {
		return TrackingManager.settings.powerEnabled;
	}
	
	/**
	 * Runs only while both fields are zero, that is after construction or clearSamples. It seeds
	 * the work as speed times ride duration, falling back to clock2 when the stats duration is
	 * invalid.
	 */
	protected void initialize(double speed) {
		if ( (0 == lastSpeed) && (0 == accumulatedWork) ) {
			lastSpeed = speed;
			
			double seconds = TrackingManager.getStats().getDuration();
			if ( false == Smoothing.isValid(seconds) ) {
				seconds = TrackingManager.clock2.durationSeconds;
			}
			
			accumulatedWork = lastSpeed * seconds;
		}
	}
	
	/**
	 * Integrates the raw sample value; a null point yields the sentinel.
	 */
	protected final Integrator.Weigher speedExtractor = new Integrator.Weigher() {
		@Override
		public double weigh(TrackedPoint next, double prev) {
			return ( (null != next) ? next.value : -8.900295434028806e-308 );
		}
	};

	protected synchronized void updateFromWindow() {		
		final Integrator.Accumulator acc = window.integrateRange(speedExtractor, -1L, -1L);
		
		if ( (null != acc) && acc.isValid() && acc.isTimed() ) {
			final double value = acc.mean();
			
			if (Smoothing.isValid(value)) {
				final long timeNanos = acc.getEndTime();
				
				TrackingManager.setWheelCircumference(PowerEstimator2.computeGradeFactor(value));
				
				RideTracker.feedSpeedRate(value, timeNanos);
				
				if ( isPowerEnabled() ) {
					updateFromSamples();
				}
				else {
					clearSamples();
				}
			}
		}
	}
	
	/**
	 * values[0] and values[1] follow the order of the requested metrics, Distance then RollCoeff,
	 * and are used here as speed and slope.
	 */
	protected synchronized void updateFromSamples() {
		final MetricWindow estimate = RideTracker.getSpeedAt( Metric.Distance, Metric.RollCoeff );
		
		if (null != estimate) {
			final double speed = estimate.values[0];
			final double slope = estimate.values[1];
			
			if ( Smoothing.isValid(slope) && SensorHub.isValidDistance(speed) ) {
				if ( speedSamples.accept(speed) ) {
					initialize(speed);
					
					slopeSamples.accept(slope);
	
					final Double averageSpeed = speedSamples.toDouble();
					final Double averageSlope = slopeSamples.toDouble();
					
					if ( MyUtils.allNotNull(averageSpeed, averageSlope) ) {
						// Example: an average speed of 5, a slope of 0.04 and an average slope of
						// 0.02 give 5 × (0.04 − 0.01) = 0.15 added to the work.
						double deltaWork = averageSpeed * ( slope - (averageSlope / 2) );
						
						lastSpeed = speed;
						accumulatedWork += deltaWork;
						
						// The coefficient is published only for positive speed, which also avoids
						// dividing by zero.
						if (lastSpeed > 0) {
							double factor = accumulatedWork / lastSpeed;
							
							TrackingManager.currentTrack.setRollCoeffAverage(factor);
						}
					}
				}
			}
		}
	}
	
	public synchronized void addSample(double speed, long timeNanos) {
		if ( tracker.acceptMin(timeNanos, UnitConverter.millisecondsToNanoseconds(100)) ) {
			final SamplePoint sample = new SamplePoint(speed, 0.0, timeNanos);
			
			window.addSample(sample);
			updateFromWindow();
		}
	}
	
	/**
	 * Resets the window, the throttle and the accumulation, so initialize seeds again on the next
	 * accepted speed.
	 */
	public synchronized void reset() {
		window.reset();
		tracker.reset();
		clearSamples();
	}
	
	public synchronized void clearSamples() {
		speedSamples.reset();
		slopeSamples.reset();
		lastSpeed = 0;
		accumulatedWork = 0;
	}
}
