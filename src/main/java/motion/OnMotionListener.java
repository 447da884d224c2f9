package motion;

/**
 * Told of a change of a motion layout's transition: its progress and velocity.
 */
public interface OnMotionListener
{
	void onMotionChanged(double transitionProgress, double velocity);
}
