/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets a chart draws. */
public class ChartData<T extends IDataSet>
{
	protected final List<T> dataSets;

	@SafeVarargs
	public ChartData(T... sets)
	{
		dataSets = new ArrayList<T>(Arrays.asList(sets));
	}

	public List<T> getDataSets()
	{
		return dataSets;
	}

	public int getEntryCount()
	{
		int count = 0;
		for (T set : dataSets)
		{
			count += set.getEntries().size();
		}
		return count;
	}

	public void setValueFormatter(ValueFormatter formatter)
	{
		for (T set : dataSets)
		{
			set.setValueFormatter(formatter);
		}
	}
}
