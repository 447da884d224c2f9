package tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known tracks, by track key and start time.
 */
public final class TrackRegistry
{
	private static final Map<String, Long> tracks = new ConcurrentHashMap<>();

	/** Drops the track only when both its key and its start time match. */
	public static void forgetTrack(String key, long startTime)
	{
		if (null != key)
		{
			tracks.remove(key, startTime);
		}
	}
}
