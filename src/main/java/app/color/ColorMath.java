package app.color;

import android.graphics.Color;

import app.graphics.ColorInterpolator;

/**
 * Utility methods for color
 */
final class ColorMath
{
	/**
	 * Maps XYZ to the cone-like responses that CAM16 uses; inverseHpeMatrix maps them back.
	 */
	final static float[][] hpeMatrix = {
		{0.401288f, 0.650173f, -0.051461f},
		{-0.250268f, 1.204414f, 0.045854f},
		{-0.002079f, 0.048952f, 0.953127f}
	};

	final static float[][] inverseHpeMatrix = {
		{1.8620678f, -1.0112547f, 0.14918678f},
		{0.38752654f, 0.62144744f, -0.00897398f},
		{-0.0158415f, -0.03412294f, 1.0499644f}
	};

	/**
	 * White point scaled so that Y = 100, matching the 0 to 100 range that linearizeChannel
	 * returns.
	 */
	final static float[] whitePointD65 = {95.047f, 100.0f, 108.883f};

	/**
		 * Converts an L* value to an ARGB representation.
		 *
		 * @param lstar L* in L*a*b*
		 * @return ARGB representation of a color with lightness matching L*
		 */
	static int lstarToArgb(final float lstar)
	{
		// L* below 1 gives opaque black and L* above 99 gives opaque white; the curve is only
		// evaluated in between.
		if (lstar < 1.0f) {
			return Color.BLACK;
		}
		if (lstar > 99.0f) {
			return Color.WHITE;
		}
		final float fy = (lstar + 16.0f) / 116.0f;
		// Inverse of yToLstar, cubic above L* 8 and linear below it. L* 50 gives fy = 66/116,
		// about 0.569, and Y about 0.184, which scales to 18.4.
		final float y = lstar > 8.0f ? fy * fy * fy : lstar / cstar;
		final float cube = fy * fy * fy;
		final boolean cubeExceedsEpsilon = cube > ct;
		final float x = cubeExceedsEpsilon ? cube : (fy * 116.0f - 16.0f) / cstar;
		final float z = !cubeExceedsEpsilon ? (fy * 116.0f - 16.0f) / cstar : cube;
		final float[] whitePoint = whitePointD65;
		return ColorInterpolator.argbFromChannels(x * whitePoint[0], y * whitePoint[1], z * whitePoint[2]);
	}

	/**
		 * Converts an ARGB color to its L* value.
		 *
		 * @param argb ARGB representation of a color.
		 * @return L* in L*a*b*
		 */
	static float argbToLstar(final int argb)
	{
		return yToLstar(argbToY(argb));
	}

	/**
		 * Converts a Y value to an L* value.
		 *
		 * @param y Y in XYZ
		 * @return L* in L*a*b*, between 0 and 100
		 */
	static float yToLstar(final float y)
	{
		final float yNormalized = y / 100.0f;
		// Below ct the curve is linear. Above it, Y = 18.42 gives cbrt(0.1842), about 0.569, and
		// L* about 50.
		if (yNormalized <= ct) {
			return yNormalized * cstar;
		}
		else {
			final float yToOneThird = (float) Math.cbrt(yNormalized);
			return 116.0f * yToOneThird - 16.0f;
		}
	}

	/**
		 * Normalized Y at or below which L* is linear in Y.
		 */
	final static float ct = 0.008856452f;

	/**
		 * Slope of the linear part of the L* curve.
		 */
	final static float cstar = 903.2963f;

	/**
		 * Linearly interpolates between start and stop by amount.
		 */
	static float lerp(final float start, final float stop, final float amount)
	{
		return start + (stop - start) * amount;
	}

	/**
		 * Converts a channel of a color to a linear RGB equivalent.
		 *
		 * @param channelValue value of a channel of an ARGB color, in the range [0.0, 255.0]
		 * @return linear RGB equivalent of channelValue, in the range [0.0, 100.0]
		 */
	static float linearizeChannel(final int channelValue)
	{
		// sRGB decoding: channel 128 normalizes to 0.502, decodes to about 0.216 linear, and is
		// returned as 21.6.
		final float normalized = channelValue / 255.0f;
		final float linear;
		if (normalized <= 0.04045f) {
			linear = normalized / 12.92f;
		}
		else {
			linear = (float)Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
		}
		return linear * 100.0f;
	}

	/**
		 * Converts a color encoded as ARGB integer to CIE XYZ equivalent.
		 *
		 * @param argb the integer representation of an ARGB color.
		 * @param outXYZ receives the CIE XYZ equivalent color, as X, Y and Z.
		 */
	static void argbToXyz(final int argb, final float[] outXYZ)
	{
		final float r = linearizeChannel(Color.red(argb));
		final float g = linearizeChannel(Color.green(argb));
		final float b = linearizeChannel(Color.blue(argb));
		final float[][] matrix = srgbToXyzMatrix;
		outXYZ[0] = matrix[0][0] * r + matrix[0][1] * g + matrix[0][2] * b;
		outXYZ[1] = matrix[1][0] * r + matrix[1][1] * g + matrix[1][2] * b;
		outXYZ[2] = r * matrix[2][0] + g * matrix[2][1] + b * matrix[2][2];
	}

	final static float[][] srgbToXyzMatrix = {
		{0.41233894f, 0.35762063f, 0.18051042f},
		{0.2126f, 0.7152f, 0.0722f},
		{0.01932141f, 0.11916382f, 0.9503448f}
	};

	/**
		 * Returns the relative luminance of an ARGB color.
		 *
		 * @param argb ARGB representation of a color.
		 * @return Y in CIE XYZ.
		 */
	static float argbToY(final int argb)
	{
		final float r = linearizeChannel(Color.red(argb));
		final float g = linearizeChannel(Color.green(argb));
		final float b = linearizeChannel(Color.blue(argb));
		// Only the Y row is needed. White gives 21.26 + 71.52 + 7.22 = 100.
		final float[] row = srgbToXyzMatrix[1];
		return r * row[0] + g * row[1] + b * row[2];
	}

	/**
		 * Converts an L* value to a Y value.
		 *
		 * @param lstar L* in L*a*b*
		 * @return Y in XYZ
		 */
	static float lstarToY(final float lstar)
	{
		// Uses the same split at L* 8 as lstarToArgb and returns Y on a 0 to 100 scale.
		final float yFactor = lstar > 8.0f ? (float)Math.pow((lstar + 16.0) / 116.0, 3.0) : lstar / cstar;
		return yFactor * 100.0f;
	}
}
