package tracking;

/**
 * The steady-screen mode: -1 off, 0 on, 1 intelligent (on only while moving).
 */
public final class SteadyScreen
{
	private SteadyScreen()
	{
	}

	/** The next mode of the button's cycle: off, on, intelligent, off again. */
	public static int cycleSteadyMode(int mode)
	{
		switch (mode)
		{
			case -1:
				return 0;
			case 0:
				return 1;
			default:
				return -1;
		}
	}
}
