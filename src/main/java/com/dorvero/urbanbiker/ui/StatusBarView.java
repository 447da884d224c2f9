/*
 * A status bar layout that inflates its children from status_bar. It passes every operation,
 * including its window attach and detach, to a StatusBarController created for it.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvero.urbanbiker.R;

public final class StatusBarView extends LinearLayout
{
	private final StatusBarController controller;
	
	public StatusBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflation comes first so the children are in place when the controller is built around
		// this view.
		inflateLayout(context);
		
		controller = new StatusBarController(this);
	}
	
	private void inflateLayout(Context context)
	{
		View.inflate(context, R.layout.status_bar, this);
	}
	
	public void setStatusBarColor(int color)
	{
		controller.setBaseColor(color);
	}
	public void resetStatusBar()
	{
		controller.refresh();
	}
	public void postStatusAction(Runnable action)
	{
		controller.blinkThen(action);
	}
	
	public void setDimmed(boolean dimmed)
	{
		controller.setDimmed(dimmed);
	}
	public void updateAll(boolean force)
	{
		controller.updateAll(force);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The controller is told it is shown once the view is in a window, and hidden once it
		// leaves.
		controller.onShown();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		controller.onHidden();
	}
	
	public void setActivity(Activity activity)
	{
		controller.setActivity(activity);
	}
}
