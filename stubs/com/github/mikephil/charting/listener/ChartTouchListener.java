/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.listener;

import android.view.View;

/** Turns touches on a chart into highlights, drags and zooms. */
public abstract class ChartTouchListener implements View.OnTouchListener
{
	public enum ChartGesture
	{
		NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
	}

	protected ChartGesture lastGesture = ChartGesture.NONE;
}
