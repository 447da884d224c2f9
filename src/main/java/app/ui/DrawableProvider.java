/*
 * Makes drawables from a parameter; the default one uses a null parameter.
 */
package app.ui;

import android.graphics.drawable.Drawable;

public interface DrawableProvider
{
	void post(Runnable action);

	Drawable createDrawable(Object param);

	default Drawable getDefaultDrawable()
	{
		return createDrawable(null);
	}
}
