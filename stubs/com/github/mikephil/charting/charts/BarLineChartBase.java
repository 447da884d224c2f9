/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;

/**
 * A chart with an x axis and a left and right y axis. The x range can be zoomed (scale at least 1)
 * and panned; y follows the data of each axis.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends Chart<T>
{
	protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	protected boolean pinchZoom = false;
	protected boolean scaleXEnabled = true;
	protected boolean scaleYEnabled = true;
	protected boolean drawBorders = false;
	protected float borderWidth = 1f;
	protected int borderColor = 0xFF000000;
	/** Zoom of the x range (1 shows all of it) and the left end of what is shown. */
	protected float zoomX = 1f;
	protected float lowestX = 0f;

	public BarLineChartBase(Context context)
	{
		super(context);
		touchListener = new BarLineChartTouchListener(this);
	}

	public BarLineChartBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchListener = new BarLineChartTouchListener(this);
	}

	public YAxis getAxisLeft()
	{
		return axisLeft;
	}

	public YAxis getAxisRight()
	{
		return axisRight;
	}

	public void setPinchZoom(boolean enabled)
	{
		pinchZoom = enabled;
	}

	public boolean isPinchZoomEnabled()
	{
		return pinchZoom;
	}

	public void setScaleYEnabled(boolean enabled)
	{
		scaleYEnabled = enabled;
	}

	public void setDrawBorders(boolean enabled)
	{
		drawBorders = enabled;
	}

	public void setBorderWidth(float width)
	{
		borderWidth = width;
	}

	public void setBorderColor(int color)
	{
		borderColor = color;
	}

	/** The zoom of the x range, 1 when all of it is shown. */
	@Override
	public float getScaleX()
	{
		return zoomX;
	}

	public void fitScreen()
	{
		zoomX = 1f;
		lowestX = getXMin();
		invalidate();
	}

	/**
	 * The x limits come from the entries alone, and with no entries both are 0; MPAndroidChart
	 * also honours a minimum or maximum set on the x axis, which this stub never reads.
	 */
	public float getXMin()
	{
		float min = Float.MAX_VALUE;
		if (data != null)
		{
			for (IDataSet set : data.getDataSets())
			{
				for (Entry e : set.getEntries())
				{
					min = Math.min(min, e.getX());
				}
			}
		}
		return min == Float.MAX_VALUE ? 0f : min;
	}

	public float getXMax()
	{
		float max = -Float.MAX_VALUE;
		if (data != null)
		{
			for (IDataSet set : data.getDataSets())
			{
				for (Entry e : set.getEntries())
				{
					max = Math.max(max, e.getX());
				}
			}
		}
		return max == -Float.MAX_VALUE ? 0f : max;
	}

	protected float visibleRange()
	{
		float range = getXMax() - getXMin();
		return (range > 0 ? range : 1f) / zoomX;
	}

	public float getLowestVisibleX()
	{
		return Math.max(getXMin(), lowestX);
	}

	public float getHighestVisibleX()
	{
		return Math.min(getXMax(), getLowestVisibleX() + visibleRange());
	}

	/** Zooms the x range by scale around the x value under pixel px. */
	public void zoomX(float scale, float px)
	{
		RectF c = getContentRect();
		float xAt = pixelToX(px, c);
		float newZoom = Math.max(1f, zoomX * scale);
		float range = getXMax() - getXMin();
		float newVisible = (range > 0 ? range : 1f) / newZoom;
		zoomX = newZoom;
		lowestX = xAt - (px - c.left) / Math.max(1f, c.width()) * newVisible;
		clampPan();
		invalidate();
	}

	/** Pans the shown x range by dx pixels. */
	public void panBy(float dx)
	{
		RectF c = getContentRect();
		lowestX -= dx / Math.max(1f, c.width()) * visibleRange();
		clampPan();
		invalidate();
	}

	protected void clampPan()
	{
		lowestX = Math.max(getXMin(), Math.min(lowestX, getXMax() - visibleRange()));
	}

	public float xToPixel(float x, RectF c)
	{
		return c.left + (x - getLowestVisibleX()) / visibleRange() * c.width();
	}

	public float pixelToX(float px, RectF c)
	{
		return getLowestVisibleX() + (px - c.left) / Math.max(1f, c.width()) * visibleRange();
	}

	/** The y range of one axis' data sets, padded by a tenth; {min, max}. */
	protected float[] yRange(YAxis.AxisDependency side)
	{
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		if (data != null)
		{
			for (IDataSet set : data.getDataSets())
			{
				if (set.getAxisDependency() == side)
				{
					for (Entry e : set.getEntries())
					{
						min = Math.min(min, e.getY());
						max = Math.max(max, e.getY());
					}
				}
			}
		}
		// An axis whose data sets hold no entries gives null here, so nothing is drawn for it,
		// whereas MPAndroidChart gives such an axis the other axis' range.
		if (min > max)
		{
			return null;
		}
		// A flat range is padded by a tenth of its value, at least 1: all y at 50 gives 45 to 55,
		// where MPAndroidChart first widens it by 1 on each side and then pads, giving 48.8 to
		// 51.2.
		float pad = (max - min) > 0 ? (max - min) * 0.1f : Math.max(1f, Math.abs(max) * 0.1f);
		return new float[]{min - pad, max + pad};
	}

	protected void drawGridAndLabels(Canvas canvas, RectF c, float[] leftRange, float[] rightRange)
	{
		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density * 0.5f);
		int steps = 5;

		for (int i = 0; i <= steps; i++)
		{
			float x = getLowestVisibleX() + visibleRange() * i / steps;
			float px = c.left + c.width() * i / steps;
			drawGridLine(canvas, xAxis, px, c.top, px, c.bottom);
			drawLabel(canvas, xAxis, x, px, xAxis.getPosition() == XAxis.XAxisPosition.TOP ? c.top - density * 2 : c.bottom + xAxis.getTextSize() * density, Paint.Align.CENTER);

			for (Object[] side : new Object[][]{{axisLeft, leftRange, Paint.Align.LEFT}, {axisRight, rightRange, Paint.Align.RIGHT}})
			{
				float[] range = (float[]) side[1];
				if (range != null)
				{
					YAxis axis = (YAxis) side[0];
					float y = range[0] + (range[1] - range[0]) * i / steps;
					float py = c.bottom - c.height() * i / steps;
					drawGridLine(canvas, axis, c.left, py, c.right, py);
					drawLabel(canvas, axis, y, side[2] == Paint.Align.LEFT ? c.left + density * 2 : c.right - density * 2, py - density * 2, (Paint.Align) side[2]);
				}
			}
		}

		if (drawBorders)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth * density);
			canvas.drawRect(c, paint);
		}
	}

	private void drawGridLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2)
	{
		if (axis.isDrawGridLinesEnabled())
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(axis.getGridColor());
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	private void drawLabel(Canvas canvas, AxisBase axis, float value, float px, float py, Paint.Align align)
	{
		if (axis.isDrawLabelsEnabled())
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(axis.getTextColor());
			paint.setTextSize(axis.getTextSize() * getResources().getDisplayMetrics().density);
			paint.setTextAlign(align);
			String text = axis.getValueFormatter().getFormattedValue(value);
			if (text != null)
			{
				canvas.drawText(text, px, py, paint);
			}
		}
	}
}
