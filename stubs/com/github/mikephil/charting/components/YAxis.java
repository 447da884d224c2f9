/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase
{
	public enum AxisDependency
	{
		LEFT, RIGHT
	}

	private final AxisDependency side;

	public YAxis(AxisDependency side)
	{
		this.side = side;
	}

	public AxisDependency getAxisDependency()
	{
		return side;
	}
}
