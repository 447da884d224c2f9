package tracking;

/**
 * A screen that shows stored tracks: told when the tracks or the settings change.
 */
public interface TrackingListener
{
	void onDataChanged();

	void onSettingsChanged();
}
