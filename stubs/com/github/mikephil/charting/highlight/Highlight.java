/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.highlight;

/** A selected entry: its data set, its values and, in a stacked bar, the part. */
public class Highlight
{
	private final float x;
	private final float y;
	private final int dataSetIndex;
	private final int stackIndex;

	public Highlight(float x, float y, int dataSetIndex, int stackIndex)
	{
		this.x = x;
		this.y = y;
		this.dataSetIndex = dataSetIndex;
		this.stackIndex = stackIndex;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public int getDataSetIndex()
	{
		return dataSetIndex;
	}

	public int getStackIndex()
	{
		return stackIndex;
	}
}
