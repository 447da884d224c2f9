/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase
{
	public enum XAxisPosition
	{
		TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
	}

	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition pos)
	{
		position = pos;
	}

	public XAxisPosition getPosition()
	{
		return position;
	}
}
