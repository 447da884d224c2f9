/*
 * Lets one value, compared by reference, own a slot at a time. update accepts a different value
 * only with a higher priority or once the timeout has elapsed since the last accepted update, and
 * returns whether newValue is now the owner. The activity checks combine the priority with expiry
 * over DEFAULT_WINDOW.
 */
package app.collect;

import app.integral.Smoothing;
import lib.sublimis.utils.MyUtils;

public class TimedValueGate<T> {
	public static final long DEFAULT_WINDOW = UnitConverter.secondsToNanos( 25.0 );
	
	public interface ChangeListener {
		public void onUpdate(long timestamp, int priority);
	}

	protected final Object lock = new Object();
	
	protected volatile T value = null;
	protected volatile long lastTime = Long.MIN_VALUE;
	protected volatile int priority = -999;

	protected final long timeout;
	protected final ChangeListener listener;
	
	public TimedValueGate(long timeout, ChangeListener listener) {
		// reset is final, so calling it before the fields are set cannot reach a subclass
		// override.
		reset();
		
		this.timeout = timeout;
		this.listener = listener;
	}
	
	public TimedValueGate(long timeout) {
		this(timeout, null);
	}
	
	public boolean accepts(T newValue) {
		boolean ret = false;
		
		synchronized (lock)
		{
			// Reports true when the slot is empty or already held by this same reference, without
			// changing anything.
			ret = ( value == null || newValue == value );
		}
		
		return ret;
	}
	
	public boolean update(T newValue, int newPriority, long timestamp) {
		boolean ret = false;
		
		synchronized (lock)
		{
			if ( newValue != value )
			{
				if (newPriority > priority || MyUtils.isTimeElapsed( timestamp, lastTime, timeout ))
				{
					// The listener hears only about replacing an existing value, not about the
					// first one.
					if (MyUtils.areNotNull( listener, value ))
						ThreadUtils.runSafe( new Runnable() {
							@Override
							public void run() {
								listener.onUpdate( timestamp, newPriority );
							}
						} );
	
					// Accept the new value
					value = newValue;
				}
			}
	
			// Yes if the value is the same
			ret = ( newValue == value );
	
			if ( ret )
			{
				// lastTime only moves forward, so an older timestamp still succeeds but does not
				// extend the hold.
				if ( !Smoothing.isValidTime( lastTime ) || timestamp > lastTime )
					lastTime = timestamp;
	
				priority = newPriority;
			}
		}

		return ret;
	}
	
	public T getValue() {
		synchronized (lock)
		{
			return value;
		}
	}

	public int getPriority() {
		synchronized (lock)
		{
			return priority;
		}
	}

	public boolean matchesPriority( int priority) {
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = ( getPriority() == priority );

			if ( ret )
				ret = !isExpired( MyUtils.now(), DEFAULT_WINDOW );
		}
		
		return ret;
	}
	
	public boolean isActive() {
		boolean ret = false;
		
		synchronized (lock)
		{
			ret = ( getPriority() > 0 );
	
			if ( ret )
				ret = !isExpired( MyUtils.now(), DEFAULT_WINDOW );
		}
		
		return ret;
	}

	public boolean isExpired(long timestamp, long timeout) {
		boolean ret = false;
		
		synchronized (lock)
		{
			// When Smoothing.areTimesValid rejects either time, this reports not expired.
			if ( Smoothing.areTimesValid( timestamp, lastTime ) )
				ret = MyUtils.isTimeElapsed( timestamp, lastTime, timeout );
		}
		
		return ret;
	}

	public final void reset( ) {
		synchronized (lock)
		{
			lastTime = Long.MIN_VALUE;
			priority = -999;
			value = null;
		}
	}
}
