package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.util.AttributeSet;

public class MyLineChart extends com.github.mikephil.charting.charts.LineChart
{
	public MyLineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Turned off once the base is built: a fling stops the chart at once.
		setDragDecelerationEnabled(false);
	}
}
