/*
 * Keeps an on/off flag as a LongPairState through MyUtils long conversions. setOn changes only the
 * current value, isPending reports current differing from previous, and consumeChange commits
 * current into previous and says whether they differed.
 */
package app.collect;

import lib.sublimis.utils.MyUtils;

public class BooleanFlag {
	protected final LongPairState state;
	
	public BooleanFlag() {
		this.state = new LongPairState( MyUtils.defaultLongFlag( ) );
	}
	
	public boolean isPending() {
		return state.hasChanged();
	}

	public boolean isOn() {
		return MyUtils.longToBoolean( state.getCurrent() );
	}
	
	public boolean wasOn( ) {
		return MyUtils.longToBoolean( state.getPrevious() );
	}
	
	public void reset( ) {
		state.setAll( MyUtils.defaultLongFlag( ) );
	}

	public boolean consumeChange() {

		return state.commitChanged( );
	}

	public void setOn( boolean value ) {

		state.setCurrent( MyUtils.booleanToLong( value ) );
	}
}
