/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

/** One legend line: a colour box and its label. */
public class LegendEntry
{
	public String label;
	public int formColor;

	public LegendEntry(String label, int formColor)
	{
		this.label = label;
		this.formColor = formColor;
	}
}
