/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Entries sorted by x, with their label, colours and value text. */
public abstract class DataSet<T extends Entry> implements IDataSet
{
	protected final List<T> entries;
	protected final String label;
	protected int[] colors = {Color.rgb(140, 234, 255)};
	protected YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	protected boolean drawValues = true;
	protected float valueTextSize = 17f;
	protected int valueTextColor = Color.BLACK;
	protected int highLightColor = Color.rgb(255, 187, 115);
	protected ValueFormatter valueFormatter = null;

	public DataSet(List<T> entries, String label)
	{
		this.entries = entries != null ? entries : new ArrayList<T>();
		this.label = label;
	}

	@Override
	public List<T> getEntries()
	{
		return entries;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	public void setColor(int color)
	{
		colors = new int[]{color};
	}

	public void setColors(int... colors)
	{
		// The stub keeps the caller's array itself, where MPAndroidChart copies the colours into a
		// new list.
		this.colors = colors;
	}

	@Override
	public int getColor(int index)
	{
		return colors[index % colors.length];
	}

	@Override
	public int getColorCount()
	{
		return colors.length;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency)
	{
		axisDependency = dependency;
	}

	@Override
	public YAxis.AxisDependency getAxisDependency()
	{
		return axisDependency;
	}

	public void setDrawValues(boolean enabled)
	{
		drawValues = enabled;
	}

	@Override
	public boolean isDrawValuesEnabled()
	{
		return drawValues;
	}

	public void setValueTextSize(float size)
	{
		valueTextSize = size;
	}

	@Override
	public float getValueTextSize()
	{
		return valueTextSize;
	}

	public void setValueTextColor(int color)
	{
		valueTextColor = color;
	}

	@Override
	public int getValueTextColor()
	{
		return valueTextColor;
	}

	public void setHighLightColor(int color)
	{
		highLightColor = color;
	}

	@Override
	public int getHighLightColor()
	{
		return highLightColor;
	}

	@Override
	public void setValueFormatter(ValueFormatter formatter)
	{
		valueFormatter = formatter;
	}

	@Override
	public ValueFormatter getValueFormatter()
	{
		// When no formatter is set, this stub gives a new plain ValueFormatter on each call,
		// unlike MPAndroidChart, which gives its default decimal formatter.
		return valueFormatter != null ? valueFormatter : new ValueFormatter();
	}
}
