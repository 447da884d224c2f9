/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its grid lines, its line and its labels. */
public abstract class AxisBase extends ComponentBase
{
	protected int gridColor = Color.GRAY;
	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected boolean drawLabels = true;
	protected ValueFormatter valueFormatter = new ValueFormatter();

	public void setGridColor(int color)
	{
		gridColor = color;
	}

	public void setDrawGridLines(boolean enabled)
	{
		drawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled)
	{
		drawAxisLine = enabled;
	}

	public void setDrawLabels(boolean enabled)
	{
		drawLabels = enabled;
	}

	public void setValueFormatter(ValueFormatter formatter)
	{
		valueFormatter = formatter != null ? formatter : new ValueFormatter();
	}

	public ValueFormatter getValueFormatter()
	{
		return valueFormatter;
	}

	public int getGridColor()
	{
		return gridColor;
	}

	public boolean isDrawGridLinesEnabled()
	{
		return drawGridLines;
	}

	public boolean isDrawAxisLineEnabled()
	{
		return drawAxisLine;
	}

	public boolean isDrawLabelsEnabled()
	{
		return drawLabels;
	}
}
