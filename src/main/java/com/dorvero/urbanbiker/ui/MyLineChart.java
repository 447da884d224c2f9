package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.util.AttributeSet;

public class MyLineChart extends com.github.mikephil.charting.charts.d_2
{
	public MyLineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Sets the inherited field P to false once the base is built.
		P = false;
	}
}
