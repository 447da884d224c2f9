/*
 * Switches an on/off toggle from tracking settings and screen state, and moves map panels to a
 * position when dispatched. updateState evaluates the toggle for the current direction setting. It
 * activates the controller only when the toggle is on and unit mode is unset. Checks run at most
 * once per second; for direction 0 the scale-based choice runs at most once every three seconds.
 * forceUpdate bypasses the one-second throttle.
 */
package app.tracking;

import android.app.Activity;
import android.content.Context;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.ui.MapPanel;

import java.util.ArrayList;
import java.util.List;

import app.collect.Range;
import app.collect.ThreadUtils.TimeGate;
import app.collect.UnitConverter;
import app.control.ToggleController;
import app.tracking.TrackingManager.ItemAction;

public class RideStateController extends ToggleController {
	
	protected static final long FAST_INTERVAL = UnitConverter.secondsToNanos(1.0);
	protected static final long SLOW_INTERVAL = UnitConverter.secondsToNanos(3.0);

	protected final TimeGate fastThrottle = new TimeGate(FAST_INTERVAL);
	protected final TimeGate slowThrottle = new TimeGate(SLOW_INTERVAL);
	
	protected final Range zoneSelector = new Range(1.02, 1.125);
	protected volatile double scale = 1.0;
	
	protected final List<Activity> pendingActivities = new ArrayList<Activity>();
	
	protected volatile boolean active = false;

	/**
	 * Maps -1 to 1, 0 to -1 and 1 to 0; any other value is returned unchanged.
	 */
	public static int flipDirection(int direction) {
		final int directionFlipTable[] = { 1, -1, 0 };
		
		final int index = direction + 1;
		
		if ( (index < 0) || (index >= directionFlipTable.length) ) {
			return direction;
		}
		
		return directionFlipTable[index];
	}

	public void updateAt(long timeNanos) {
		updateState(timeNanos, false);
	}
	
	public void updateState(long timeNanos, boolean forceUpdate) {		
		final int direction = TrackingManager.settings.direction;
		
		if (-1 != direction) {
			final boolean isDirectionChanged = evaluateState(timeNanos, direction, forceUpdate);
			final boolean lb = TrackingManager.isUnitModeSet();
			
			// Activates only when the toggle is on and unit mode is not set; every other case
			// deactivates.
			if (false == (isDirectionChanged && (false == lb))) {
				deactivate();
			}
			else {
				activate();
			}
		}
		else {
			deactivate();
		}
	}
	
	public void forceUpdate() {
		updateState(0L, true);
	}

	@Override
	protected Context getContext() {
		return App.getAppContext();
	}
	
	@Override
	protected boolean dispatchToActivities(double lat, double lon, long timeNanos, boolean forceUpdate) {
		final boolean result = TrackingManager.forEachUiActivityIn(new ItemAction() {
			@Override
			public <T extends MapPanel> void apply(T item) {
				try {
					// A failure for one panel is caught here, so the remaining panels are still
					// moved.
					if ( forceUpdate || isActivated() ) {
						item.moveTo(lat, lon, forceUpdate);
					}
				}
				catch (Exception e) {
					// Ignored
				}
			}
		}, pendingActivities);
		
		// Pending activities apply to a single pass only.
		pendingActivities.clear();
		return result;
	}
	
	public boolean isSessionActive() {
		return ( (-1 != TrackingManager.settings.direction) && TrackingManager.isEcoModeOff() );
	}
	
	public void setMultiplier(double value) {
		scale = value;
	}
	
	protected synchronized boolean evaluateState(long timeNanos, int direction, boolean forceUpdate) {
		if ( fastThrottle.tryPassAt(timeNanos) || forceUpdate ) {
			final boolean isOpen = ( TrackingManager.isEcoModeOff() && (TrackingManager.anyActivityVisible(pendingActivities) || TrackingManager.isUnitModeSet()) && (false == TrackingManager.anyActivityBusy()) );
			
			// A closed state or a nonzero direction decides the toggle directly; only an open
			// state with direction 0 consults the scale.
			if ( (false == isOpen) || (direction != 0) ) {
				setOn(isOpen);
			}
			else if ( slowThrottle.tryPassAt(timeNanos) ) {
				final double dimmerValue = scale;
				// Zone -1 turns the toggle off and zone 1 turns it on. Any other zone leaves the
				// current state as it is.
				final int zone = zoneSelector.compare(dimmerValue);
				
				if (-1 == zone) {
					setOn(false);
				}
				else if (1 == zone) {
					setOn(true);
				}
			}
			
			pendingActivities.clear();
		}
		
		return isOn();
	}
		
}
