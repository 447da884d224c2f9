/*
 * Receives fade progress and end colors, plus state changes; progress is optional.
 */
package app.ui;

public interface FadeListener
{
	Object lock = new Object();

	void onFadeEnd(int background, int text);
	void onStateChanged(int state, boolean active);

	default void onFadeProgress(float amount)
	{
	}
}
