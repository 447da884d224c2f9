/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line through its entries, optionally filled below. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet
{
	public enum Mode
	{
		LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
	}

	private Mode mode = Mode.LINEAR;
	private float lineWidth = 2.5f;
	private float highlightLineWidth = 0.5f;
	private boolean drawCircles = true;
	private boolean drawFilled = false;
	private boolean drawHorizontalHighlight = true;
	private Drawable fillDrawable = null;

	public LineDataSet(List<Entry> entries, String label)
	{
		super(entries, label);
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
	}

	public Mode getMode()
	{
		return mode;
	}

	public void setLineWidth(float width)
	{
		// The width is kept as given after the clamp, with no dp-to-pixel conversion as in
		// MPAndroidChart.
		lineWidth = Math.max(0.2f, Math.min(10f, width));
	}

	public float getLineWidth()
	{
		return lineWidth;
	}

	public void setHighlightLineWidth(float width)
	{
		// The width is stored as given, without the dp-to-pixel conversion MPAndroidChart applies.
		highlightLineWidth = width;
	}

	public float getHighlightLineWidth()
	{
		return highlightLineWidth;
	}

	public void setDrawCircles(boolean enabled)
	{
		drawCircles = enabled;
	}

	public boolean isDrawCirclesEnabled()
	{
		return drawCircles;
	}

	public void setDrawFilled(boolean enabled)
	{
		drawFilled = enabled;
	}

	public boolean isDrawFilledEnabled()
	{
		return drawFilled;
	}

	public void setDrawHorizontalHighlightIndicator(boolean enabled)
	{
		drawHorizontalHighlight = enabled;
	}

	public boolean isHorizontalHighlightIndicatorEnabled()
	{
		return drawHorizontalHighlight;
	}

	public void setFillDrawable(Drawable drawable)
	{
		fillDrawable = drawable;
	}

	public Drawable getFillDrawable()
	{
		return fillDrawable;
	}
}
