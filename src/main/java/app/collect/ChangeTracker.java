/*
 * Holds a value plus the value seen at the last checkChanged call, so callers can poll for
 * changes. The constructor makes both equal, so nothing reads as changed until setValue stores a
 * different reference.
 */
package app.collect;

public class ChangeTracker< T >
{
	private volatile T value = null;
	private volatile T lastValue = null;

	public ChangeTracker( T v )
	{
		value = v;
		lastValue = v;
	}

	public T getValue() { return value; }

	public boolean equalsValue( T value )
	{
		boolean ret = false;
		
		if ( this.value != null )
			ret = this.value.equals( value );
		else
			ret = ( this.value == value );
		
		return ret;
	}

	public boolean differsFrom( T value )
	{
		return !equalsValue( value );
	}

	public synchronized boolean checkChanged()
	{
		boolean ret = false;
		
		T current = value;
		
		// A new reference counts as a change even when it equals the old object.
		ret = ( current != lastValue || ( current != null && !current.equals( lastValue ) ) );

		lastValue = current;

		return ret;
	}

	public boolean hasValue( ) {
		return ( value != null );
	}


	public void setValue( T value ) {
		this.value = value;
	}

}
