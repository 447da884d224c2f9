/*
 * A StrideSensor subtype whose tick handler does nothing; everything else comes from the base
 * class.
 */
package app.device;

public class DerivedPoint extends StrideSensor
{
	//region - Main Methods - Constructor
	//==========================================================================
	
	protected DerivedPoint(int type, Device parent)	{	super(type, parent);	}
	
	public DerivedPoint(StrideSensor other, Device parent)
	{
		super(other, parent);
	}
	
	//endregion
	
	//region - Overrides
	//==========================================================================
	
	@Override
	public void onTick(long now) {}
	
	/**
	 * Copies through the copy constructor, so the copy stays a DerivedPoint under the new parent.
	 */
	@Override
	public StrideSensor copyWith(Device parent)
	{
		return new DerivedPoint(this, parent);
	}
	
	//endregion
}
