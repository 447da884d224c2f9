/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Text size and colour of a chart part. */
public abstract class ComponentBase
{
	protected float textSize = 10f;
	protected int textColor = Color.BLACK;
	protected boolean enabled = true;

	public void setTextSize(float size)
	{
		textSize = size;
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public float getTextSize()
	{
		return textSize;
	}

	public int getTextColor()
	{
		return textColor;
	}
}
