/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.utils;

/** A point in pixels. */
public class MPPointF
{
	public float x;
	public float y;

	public MPPointF(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
