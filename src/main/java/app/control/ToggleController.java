package app.control;

import android.content.Context;

/**
 * A switch with two levels: "on" is the wanted state, "activated" the state in force.
 */
public abstract class ToggleController
{
	private volatile boolean on = false;
	private volatile boolean activated = false;

	protected abstract Context getContext();

	protected abstract boolean dispatchToActivities(double lat, double lon, long timeNanos, boolean forceUpdate);

	public void activate()
	{
		activated = true;
	}

	public void deactivate()
	{
		activated = false;
	}

	public boolean isActivated()
	{
		return activated;
	}

	public void setOn(boolean on)
	{
		this.on = on;
	}

	public boolean isOn()
	{
		return on;
	}

}
