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

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars lying along the width, one row an entry, stacked parts side by side from 0. */
public class HorizontalBarChart extends BarLineChartBase<BarData>
{
	private boolean drawValueAboveBar = true;

	public HorizontalBarChart(Context context)
	{
		super(context);
	}

	public HorizontalBarChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDrawValueAboveBar(boolean enabled)
	{
		drawValueAboveBar = enabled;
	}

	private int rowCount()
	{
		int rows = 0;
		for (IBarDataSet set : data.getDataSets())
		{
			rows += set.getEntries().size();
		}
		return Math.max(1, rows);
	}

	private float maxValue()
	{
		float max = 0;
		for (IBarDataSet set : data.getDataSets())
		{
			for (Entry e : set.getEntries())
			{
				max = Math.max(max, e.getY());
			}
		}
		return max > 0 ? max : 1f;
	}

	/** The parts of a row as {left, right} pixels. */
	private float[][] parts(BarEntry e, RectF c, float max)
	{
		float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
		float[][] result = new float[vals.length][];
		float pos = 0;
		for (int i = 0; i < vals.length; i++)
		{
			float l = c.left + pos / max * c.width();
			// Negative parts add no width, so a negative value draws no bar, whereas
			// MPAndroidChart draws it on the other side of zero.
			pos += Math.max(0, vals[i]);
			result[i] = new float[]{l, c.left + pos / max * c.width()};
		}
		return result;
	}

	@Override
	protected void drawData(Canvas canvas, RectF c)
	{
		float max = maxValue();
		float rowHeight = c.height() / rowCount();
		// Each entry gets its own row in data-set and list order, whatever its x; unlike
		// MPAndroidChart this chart places bars by order only and draws no axes, grid or marker.
		int row = 0;
		List<IBarDataSet> sets = data.getDataSets();

		for (int s = 0; s < sets.size(); s++)
		{
			IBarDataSet set = sets.get(s);
			for (Entry entry : set.getEntries())
			{
				BarEntry e = (BarEntry) entry;
				float top = c.top + row * rowHeight + rowHeight * 0.1f;
				float bottom = top + rowHeight * 0.8f;
				float[][] parts = parts(e, c, max);
				float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};

				for (int i = 0; i < parts.length; i++)
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(set.getColor(i));
					canvas.drawRect(parts[i][0], top, parts[i][1], bottom, paint);

					if (highlighted != null)
					{
						for (Highlight h : highlighted)
						{
							if (h.getDataSetIndex() == s && h.getX() == e.getX() && h.getStackIndex() == i)
							{
								paint.setColor(0x78000000);
								canvas.drawRect(parts[i][0], top, parts[i][1], bottom, paint);
							}
						}
					}

					if (set.isDrawValuesEnabled())
					{
						String text = set.getValueFormatter().getFormattedValue(vals[i]);
						if (text != null && text.length() > 0)
						{
							paint.setColor(set.getValueTextColor());
							paint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().density / 1.5f);
							paint.setTextAlign(Paint.Align.CENTER);
							float px = drawValueAboveBar ? parts[i][1] : (parts[i][0] + parts[i][1]) / 2f;
							canvas.drawText(text, px, (top + bottom) / 2f + paint.getTextSize() / 3f, paint);
						}
					}
				}
				row++;
			}
		}
	}

	/** The stack part under the touch. */
	@Override
	public Highlight getHighlightByTouchPoint(float x, float y)
	{
		if (isEmpty())
		{
			return null;
		}

		RectF c = getContentRect();
		float max = maxValue();
		float rowHeight = c.height() / rowCount();
		int row = 0;
		List<IBarDataSet> sets = data.getDataSets();
		for (int s = 0; s < sets.size(); s++)
		{
			for (Entry entry : sets.get(s).getEntries())
			{
				float top = c.top + row * rowHeight;
				if (y >= top && y < top + rowHeight)
				{
					float[][] parts = parts((BarEntry) entry, c, max);
					for (int i = 0; i < parts.length; i++)
					{
						if (x >= parts[i][0] && x < parts[i][1])
						{
							return new Highlight(entry.getX(), entry.getY(), s, i);
						}
					}
				}
				row++;
			}
		}
		return null;
	}
}
