/*
 * Pairs a current and a previous long so a caller can detect and then acknowledge a change. Every
 * method here takes the same lock, so the compare and the copy in commitChanged happen as one
 * step.
 */
package app.collect;

import java.util.concurrent.atomic.AtomicLong;

public class LongPairState {
	protected final AtomicLong current;
	protected final AtomicLong previous;

	protected final Object lock = new Object( );

	public LongPairState(long a, long b) {
		this.current = new AtomicLong( a );
		this.previous = new AtomicLong( b );
	}

	public LongPairState(long a) {
		this(a, a);
	}

	public LongPairState() {
		this( 0L );
	}

	public boolean hasChanged() {

		synchronized( lock )
		{
			return ( current.get() != previous.get() );
		}
	}

	public long getCurrent() {

		synchronized( lock )
		{
			return current.get();
		}
	}

	public long getPrevious() {

		synchronized( lock )
		{
			return previous.get();
		}
	}
	
	public void reset( )
	{
		setAll( 0L );
	}

	public void setAll(long value) {

		synchronized( lock )
		{
			current.set( value );
			previous.set( value );
		}
	}

	public boolean commitChanged() {

		synchronized( lock )
		{
			long currentValue = current.get();

			// getAndSet returns the old previous while storing current: with current 1 and
			// previous 0 this returns true, and a second call returns false.
			return ( currentValue != previous.getAndSet( currentValue ) );
		}
	}

	public void setCurrent(long value) {

		synchronized( lock )
		{
			current.set( value );
		}
	}
}
