/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.data;

/** A bar made of stacked values; its y is their sum. */
public class BarEntry extends Entry
{
	private final float[] yVals;

	public BarEntry(float x, float[] vals)
	{
		super(x, sum(vals));
		this.yVals = vals;
	}

	private static float sum(float[] vals)
	{
		float s = 0;
		for (float v : vals)
		{
			s += v;
		}
		return s;
	}

	public float[] getYVals()
	{
		return yVals;
	}
}
