/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/** What a chart reads from a data set to draw it. */
public interface IDataSet
{
	List<? extends Entry> getEntries();

	String getLabel();

	int getColor(int index);

	int getColorCount();

	YAxis.AxisDependency getAxisDependency();

	boolean isDrawValuesEnabled();

	float getValueTextSize();

	int getValueTextColor();

	int getHighLightColor();

	void setValueFormatter(ValueFormatter formatter);

	ValueFormatter getValueFormatter();
}
