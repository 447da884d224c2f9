/*
 * Gives ChangeFilter its operations on Number values through longValue, so fractional parts are
 * dropped: diff subtracts, combine adds, and the comparisons test strictly below or above.
 */
package app.collect;

public class NumberOps extends ChangeFilter
{
	@Override
	public Number diff( Number current, Number previous )
	{
		return current.longValue() - previous.longValue();
	}
	
	@Override
	public boolean isBelow( Number number, Number threshold )
	{
		return number.longValue() < threshold.longValue();
	}

	@Override
	public boolean isAbove( Number number, Number threshold )
	{
		return number.longValue() > threshold.longValue();
	}
	
	@Override
	public Number combine( Number previous, Number current )
	{
		return previous.longValue() + current.longValue();
	}

	public Long getSnapshot()
	{
		synchronized ( lock )
		{
			// Read under the inherited lock; a null delta stays null.
			return ( delta != null ? delta.longValue() : null );
		}
	}
}
