/*
 * Accumulates travelled distance from successive locations and reports average speed over a
 * five-second window. Each new distinct location adds its distance from the previous one and feeds
 * the running total into the window.
 */
package app.tracking;

import com.dorvero.urbanbiker.model.LocationEx;

import app.collect.UnitConverter;
import app.integral.Integrator;
import app.integral.Smoothing.SamplePoint;

public class DistanceTracker {
	
	final long windowMs = UnitConverter.secondsToNanos(5.0);
	
	private final Integrator window = new Integrator(windowMs, windowMs);
	
	private volatile double distance = 0;
	private volatile LocationEx lastLocation = null;
	
	public DistanceTracker() {
		
	}
	
	/**
	 * Divides the window total by its span in seconds, but only once the span covers the whole
	 * window; before that it returns the sentinel.
	 */
	protected synchronized double computeAverageSpeed() {
		final double dist = window.getTotal();
		final long timeNs = window.getSpan();

		if (timeNs >= windowMs) {
			return dist / UnitConverter.nanosToSeconds(timeNs);
		}
		
		// Marker for "no value"
		return -8.900295434028806e-308;
	}
	
	public synchronized double addLocation(LocationEx location, long timeNanos) {
		double result = -8.900295434028806e-308;
		
		if (null != location) {
			if ( (null != lastLocation) && (location != lastLocation) ) {
				final double deltaDistance = location.distanceTo(lastLocation);
				
				if (deltaDistance >= 0) {
					distance += deltaDistance;
					window.addSample( new SamplePoint(distance, 0, timeNanos) );
					result = computeAverageSpeed();
				}
			}
			
			lastLocation = location;
		}
		
		return result;
	}
	
	public synchronized void reset() {
		window.reset();
		distance = 0;
		lastLocation = null;
	}
}
