/*
 * Valid means non-null with width and height both above one pixel.
 */
package app.ui;

import android.graphics.Bitmap;

public class BitmapUtils
{
	public static boolean isValidBitmap(Bitmap bmp)
	{
		return (bmp != null && Math.min(bmp.getWidth(), bmp.getHeight()) > 1);
	}
}
