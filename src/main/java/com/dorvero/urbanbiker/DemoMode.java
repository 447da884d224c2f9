package com.dorvero.urbanbiker;

/**
 * Demo mode: the tracks summary shows a fixed title, date, device and profile name instead of the
 * track's own, while the figures still come from the track. Off unless switched on.
 */
public final class DemoMode
{
	private static volatile boolean enabled = false;

	public static boolean isEnabled()
	{
		return enabled;
	}
}
