/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;

/** Tap highlights, drag pans, pinch and double tap zoom the x range, fling keeps panning. */
public class BarLineChartTouchListener extends ChartTouchListener
{
	private final BarLineChartBase<?> chart;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaling;
	private float velocityX = 0f;
	private long lastFrame = 0;

	private final Runnable deceleration = new Runnable()
	{
		@Override
		public void run()
		{
			long now = System.currentTimeMillis();
			float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
			lastFrame = now;
			chart.panBy(velocityX * dt);
			// Friction is a fixed 0.9 per frame, stopping below 10 px/s, where MPAndroidChart uses
			// the chart's drag deceleration friction coefficient.
			velocityX *= 0.9f;
			if (Math.abs(velocityX) > 10f)
			{
				chart.postOnAnimation(this);
			}
		}
	};

	public BarLineChartTouchListener(final BarLineChartBase<?> chart)
	{
		this.chart = chart;
		this.gestures = new GestureDetector(chart.getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				lastGesture = ChartGesture.SINGLE_TAP;
				if (chart.getOnChartGestureListener() != null)
				{
					chart.getOnChartGestureListener().onChartSingleTapped(e);
				}
				// The stub always highlights, without MPAndroidChart's highlight-per-tap check.
				chart.highlightByTouch(chart.getHighlightByTouchPoint(e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				lastGesture = ChartGesture.DOUBLE_TAP;
				// Zooms x only and ignores the double-tap-zoom setting, unlike MPAndroidChart,
				// which zooms both axes.
				chart.zoomX(1.4f, e.getX());
				if (chart.getOnChartGestureListener() != null)
				{
					chart.getOnChartGestureListener().onChartDoubleTapped(e);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				lastGesture = ChartGesture.LONG_PRESS;
				if (chart.getOnChartGestureListener() != null)
				{
					chart.getOnChartGestureListener().onChartLongPressed(e);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				lastGesture = ChartGesture.DRAG;
				// Pans along x only, even when dragging is disabled, unlike MPAndroidChart.
				chart.panBy(-distanceX);
				if (chart.getOnChartGestureListener() != null)
				{
					chart.getOnChartGestureListener().onChartTranslate(e2, -distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
			{
				lastGesture = ChartGesture.FLING;
				velocityX = vX;
				lastFrame = System.currentTimeMillis();
				if (chart.isDragDecelerationEnabled())
				{
					chart.postOnAnimation(deceleration);
				}
				if (chart.getOnChartGestureListener() != null)
				{
					chart.getOnChartGestureListener().onChartFling(e1, e2, vX, vY);
				}
				return true;
			}
		});
		this.scaling = new ScaleGestureDetector(chart.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				lastGesture = ChartGesture.X_ZOOM;
				// Unlike MPAndroidChart, the gesture listener gets no onChartScale call.
				chart.zoomX(detector.getScaleFactor(), detector.getFocusX());
				return true;
			}
		});
	}

	/** Stops the panning that a fling left going. */
	public void stopDeceleration()
	{
		velocityX = 0f;
		chart.removeCallbacks(deceleration);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		OnChartGestureListener listener = chart.getOnChartGestureListener();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			stopDeceleration();
			if (listener != null)
			{
				listener.onChartGestureStart(event, lastGesture);
			}
		}

		if (chart.isPinchZoomEnabled())
		{
			scaling.onTouchEvent(event);
		}
		gestures.onTouchEvent(event);

		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			if (listener != null)
			{
				listener.onChartGestureEnd(event, lastGesture);
			}
			lastGesture = ChartGesture.NONE;
		}
		return true;
	}
}
