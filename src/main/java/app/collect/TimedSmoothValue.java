/*
 * Tracks which source, compared by reference, currently feeds a value, and smooths switches
 * between sources. A new source is taken only with a higher priority or once the timeout has
 * elapsed since the last update, and the offset kept in trend makes the output continue from the
 * last smoothed value. In hold mode the output stays at smoothed while trend follows the input.
 */
package app.collect;

import java.util.concurrent.atomic.AtomicInteger;

import app.integral.Smoothing;
import lib.sublimis.utils.MyUtils;

public class TimedSmoothValue< T > {
	public interface SmoothListener {
		public void onSmoothed( long timestamp, double original, double smoothed, double trend, int priority );
	}

	protected final Object lock = new Object( );

	protected volatile T value = null;
	protected volatile long lastTime = Long.MIN_VALUE;
	protected volatile int priority = -1;
	protected volatile double smoothed = -8.900295434028806e-308;
	protected volatile double trend = 0;
	
	protected static final int MODE_NORMAL = 0;
	protected static final int MODE_HOLD = 1;
	protected static final int MODE_DECREASING = -1;
	
	protected final AtomicInteger mode = new AtomicInteger( MODE_NORMAL );

	protected final long timeout;
	protected final SmoothListener listener;

	public TimedSmoothValue( long timeout, SmoothListener listener )
	{
		this.timeout = timeout;
		this.listener = listener;
	}

	public TimedSmoothValue( long timeout )
	{
		this( timeout, null );
	}
	
	protected boolean isHeld()
	{
		// Only MODE_HOLD counts as held; MODE_DECREASING is below MODE_NORMAL, so update treats it
		// like normal.
		return mode.get() > MODE_NORMAL;
	}
	
	public double update( T newValue, int newPriority, double originalValue, long timestamp )
	{
		double ret = -8.900295434028806e-308;
		
		synchronized ( lock )
		{
			// Sources are compared by reference, not by equals.
			if ( newValue != value )
			{
				if ( newPriority > priority || MyUtils.isTimeElapsed( timestamp, lastTime, timeout ) )
				{
					// Example: smoothed 10 and a new source reading 12 give trend -2, so the next
					// output is 12 + (-2) = 10, with no jump.
					if ( Smoothing.isValid( smoothed ) )
						// Reset the trend
						trend = ( smoothed - originalValue );
					else
						trend = 0;
					
					if ( MyUtils.isNotNull( listener ) )
						ThreadUtils.runSafe( new Runnable( ) {
							@Override
							public void run()
							{
								// The listener gets the negated trend, which is original minus
								// smoothed.
								listener.onSmoothed( timestamp, originalValue, smoothed, -trend, newPriority );
							}
						} );
	
					// Accept the change
					value = newValue;
				}
			}
	
			// Also true right after a source was accepted; a rejected source leaves ret at its
			// initial constant and the state untouched.
			if ( newValue == value )
			{
				// Process the smooth value

				if ( isHeld( ) )
				{
					// Tracking the offset while held means that after clearMode the next output
					// starts again at the held value; without a valid smoothed, ret keeps its
					// initial constant.
					if ( Smoothing.isValid( smoothed ) )
					{
						ret = smoothed;
						
						// While held, keep the smoothed value and track the offset to it
						trend = ( smoothed - originalValue );
					}
				}
				else
				{
					// Only smooth value when not locked
					
					ret = ( originalValue + trend );
					smoothed = ret;
				}
				
				// lastTime only moves forward here, so a late timestamp cannot shorten the
				// timeout.
				if ( !Smoothing.isValidTime( lastTime ) || timestamp > lastTime )
					lastTime = timestamp;
	
				priority = newPriority;
			}
		}

		return ret;
	}

	public int getPriority( )
	{
		synchronized ( lock )
		{
			return priority;
		}
	}

	public boolean isFresh( )
	{
		boolean ret = false;
		
		synchronized ( lock )
		{
			ret = ( getPriority( ) > 0 );
	
			if ( ret )
			{
				// With priority above 0 but no valid lastTime, the value counts as fresh.
				if ( Smoothing.isValidTime( lastTime ) )
					ret = MyUtils.isWithinPeriod( MyUtils.now( ), lastTime, TimedValueGate.DEFAULT_WINDOW );
			}
		}
		
		return ret;
	}
	
	public boolean isLocked()
	{
		synchronized ( lock )
		{
			return mode.get() > MODE_NORMAL;
		}
	}

	public void reset( )
	{
		synchronized ( lock )
		{
			lastTime = Long.MIN_VALUE;
			priority = -1;
			value = null;
			smoothed = -8.900295434028806e-308;
			trend = 0;
			// Force to normal
			mode.set( MODE_NORMAL );
		}
	}
	
	public TimedSmoothValue< T > hold( long timestamp )
	{
		synchronized ( lock )
		{
			mode.set( MODE_HOLD );
		}
		
		return this;
	}
	
	public void setDecreasing( long timestamp)
	{
		synchronized ( lock )
		{
			mode.set( MODE_DECREASING );
		}
	}

	public void clearMode( long timestamp)
	{
		synchronized ( lock )
		{
			mode.set( MODE_NORMAL );
		}
	}
}
