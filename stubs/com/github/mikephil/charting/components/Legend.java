/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

import java.util.List;

/** The chart's legend: computed from its data sets, or set by the caller. */
public class Legend extends ComponentBase
{
	public enum LegendOrientation
	{
		HORIZONTAL, VERTICAL
	}

	public enum LegendHorizontalAlignment
	{
		LEFT, CENTER, RIGHT
	}

	public enum LegendVerticalAlignment
	{
		TOP, CENTER, BOTTOM
	}

	private LegendEntry[] entries = new LegendEntry[0];
	private LegendEntry[] custom = null;
	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	private boolean wordWrap = false;
	private float yEntrySpace = 0f;

	public LegendEntry[] getEntries()
	{
		return custom != null ? custom : entries;
	}

	/** The chart sets what its data sets give. */
	public void setComputedEntries(List<LegendEntry> list)
	{
		entries = list.toArray(new LegendEntry[0]);
	}

	public void setCustom(List<LegendEntry> list)
	{
		custom = list.toArray(new LegendEntry[0]);
	}

	public void resetCustom()
	{
		custom = null;
	}

	public void setOrientation(LegendOrientation value)
	{
		orientation = value;
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment value)
	{
		horizontalAlignment = value;
	}

	public void setVerticalAlignment(LegendVerticalAlignment value)
	{
		verticalAlignment = value;
	}

	public void setWordWrapEnabled(boolean enabled)
	{
		wordWrap = enabled;
	}

	public void setYEntrySpace(float space)
	{
		yEntrySpace = space;
	}

	public LegendOrientation getOrientation()
	{
		return orientation;
	}

	public LegendHorizontalAlignment getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public LegendVerticalAlignment getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public boolean isWordWrapEnabled()
	{
		return wordWrap;
	}

	public float getYEntrySpace()
	{
		return yEntrySpace;
	}
}
