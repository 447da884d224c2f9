package app.color;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Blends two ARGB colours channel by channel, sets alpha, and builds ARGB from CIE XYZ channels.
 */
public final class ColorInterpolator
{
	private ColorInterpolator()
	{
	}

	/**
	 * Returns color1 at fraction 0 and color2 at fraction 1, blending each channel linearly.
	 */
	public static int blend(final int color1, final int color2, final float fraction)
	{
		return ColorUtils.blendARGB(color1, color2, fraction);
	}

	public static int withAlpha(final int color, final int alpha)
	{
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * Converts CIE XYZ channels (D65, Y in 0..100) to an opaque sRGB colour.
	 */
	public static int argbFromChannels(final float x, final float y, final float z)
	{
		return ColorUtils.XYZToColor(x, y, z) | 0xFF000000;
	}
}
