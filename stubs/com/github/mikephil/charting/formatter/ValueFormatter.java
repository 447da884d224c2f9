/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.formatter;

/** Turns an axis or data value into its label. */
public class ValueFormatter
{
	public String getFormattedValue(float value)
	{
		return String.valueOf(value);
	}
}
