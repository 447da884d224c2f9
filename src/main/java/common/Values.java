package common;

/**
 * Value holders shared between screens.
 */
public final class Values
{
	/** A sensor's display name and description, localized in place. */
	public static class Labels
	{
		public String name;
		public String description;
	}
}
