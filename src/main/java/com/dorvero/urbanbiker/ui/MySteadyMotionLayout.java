/*
 * A MotionLayout that asks TrackingManager to set the wheel size on every motion change, without
 * reading the progress or velocity values.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.motion.widget.MotionLayout;

import app.tracking.TrackingManager;

import motion.OnMotionListener;

public class MySteadyMotionLayout extends MotionLayout implements OnMotionListener
{
	public MySteadyMotionLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onMotionChanged(double transitionProgress, double velocity)
	{
		TrackingManager.setWheelSize();
	}
}
