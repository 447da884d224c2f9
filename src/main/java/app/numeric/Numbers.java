package app.numeric;

import app.integral.Smoothing;

/**
 * Comparisons of measured values that may be invalid. The invalid value is the sentinel that
 * Smoothing.isValid rejects and the formatters show as a placeholder.
 */
public final class Numbers
{
	private Numbers()
	{
	}

	public static double invalid()
	{
		return -8.900295434028806e-308;
	}

	/**
	 * True when both are valid and the first is not above the second, e.g. a maximum of 20 and
	 * an average of 20.
	 */
	public static boolean notAbove(double value, double limit)
	{
		return Smoothing.areValid(value, limit) && !(value > limit);
	}

	/**
	 * True when both are valid and the first is not below the second.
	 */
	public static boolean notBelow(double value, double limit)
	{
		return Smoothing.areValid(value, limit) && !(value < limit);
	}
}
