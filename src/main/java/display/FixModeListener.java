package display;

/**
 * A screen that shows the GPS fix mode and follows its changes.
 */
public interface FixModeListener
{
	void onFixModeChanged(int mode, boolean animate);
}
