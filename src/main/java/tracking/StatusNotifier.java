package tracking;

/**
 * Passes the status drawer's slide offset on to the one screen that listens.
 */
public final class StatusNotifier
{
	public interface Listener
	{
		void onChanged(int slideOffset);
	}

	private static volatile Listener listener = null;

	private StatusNotifier()
	{
	}

	public static void setListener(Listener newListener)
	{
		listener = newListener;
	}

	public static void notifyChanged(int slideOffset)
	{
		final Listener l = listener;

		if (l != null)
		{
			l.onChanged(slideOffset);
		}
	}
}
