/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars, each possibly a stack of values with their own labels and colours. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet
{
	private String[] stackLabels = new String[0];

	public BarDataSet(List<BarEntry> entries, String label)
	{
		super(entries, label);
	}

	public void setStackLabels(String[] labels)
	{
		stackLabels = labels;
	}

	@Override
	public String[] getStackLabels()
	{
		return stackLabels;
	}
}
