/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Lines through the entries of each data set, scaled to their axis. */
public class LineChart extends BarLineChartBase<LineData>
{
	public LineChart(Context context)
	{
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private float[] rangeOf(ILineDataSet set, float[] left, float[] right)
	{
		return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
	}

	private static float yToPixel(float y, float[] range, RectF c)
	{
		return c.bottom - (y - range[0]) / (range[1] - range[0]) * c.height();
	}

	@Override
	protected void drawData(Canvas canvas, RectF c)
	{
		float[] left = yRange(YAxis.AxisDependency.LEFT);
		float[] right = yRange(YAxis.AxisDependency.RIGHT);
		drawGridAndLabels(canvas, c, left, right);
		float density = getResources().getDisplayMetrics().density;

		int save = canvas.save();
		canvas.clipRect(c);
		for (ILineDataSet set : data.getDataSets())
		{
			float[] range = rangeOf(set, left, right);
			List<? extends Entry> entries = set.getEntries();
			if (range == null || entries.isEmpty())
			{
				continue;
			}

			// Entries are joined by straight segments in list order; this stub has none of
			// MPAndroidChart's cubic or stepped line modes.
			Path line = new Path();
			for (int i = 0; i < entries.size(); i++)
			{
				float px = xToPixel(entries.get(i).getX(), c);
				float py = yToPixel(entries.get(i).getY(), range, c);
				if (i == 0)
				{
					line.moveTo(px, py);
				}
				else
				{
					line.lineTo(px, py);
				}
			}

			LineDataSet lineSet = set instanceof LineDataSet ? (LineDataSet) set : null;
			if (lineSet != null && lineSet.isDrawFilledEnabled())
			{
				Path fill = new Path(line);
				// The fill always reaches the bottom of the content, whereas MPAndroidChart's
				// default fill stops at zero for data that spans both signs.
				fill.lineTo(xToPixel(entries.get(entries.size() - 1).getX(), c), c.bottom);
				fill.lineTo(xToPixel(entries.get(0).getX(), c), c.bottom);
				fill.close();
				Drawable drawable = lineSet.getFillDrawable();
				int fillSave = canvas.save();
				canvas.clipPath(fill);
				if (drawable != null)
				{
					drawable.setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
					drawable.draw(canvas);
				}
				else
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor((set.getColor(0) & 0x00FFFFFF) | 0x41000000);
					canvas.drawRect(c, paint);
				}
				canvas.restoreToCount(fillSave);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(set.getColor(0));
			paint.setStrokeWidth((lineSet != null ? lineSet.getLineWidth() : 1f) * density);
			canvas.drawPath(line, paint);

			if (lineSet != null && lineSet.isDrawCirclesEnabled())
			{
				paint.setStyle(Paint.Style.FILL);
				for (Entry e : entries)
				{
					canvas.drawCircle(xToPixel(e.getX(), c), yToPixel(e.getY(), range, c), 3f * density, paint);
				}
			}
		}
		canvas.restoreToCount(save);

		if (highlighted != null)
		{
			for (Highlight h : highlighted)
			{
				Entry e = entryFor(h);
				if (e == null)
				{
					continue;
				}
				ILineDataSet set = data.getDataSets().get(h.getDataSetIndex());
				float[] range = rangeOf(set, left, right);
				float px = xToPixel(e.getX(), c);
				float py = range != null ? yToPixel(e.getY(), range, c) : c.centerY();
				LineDataSet lineSet = set instanceof LineDataSet ? (LineDataSet) set : null;
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(set.getHighLightColor());
				paint.setStrokeWidth((lineSet != null ? lineSet.getHighlightLineWidth() : 0.5f) * density);
				canvas.drawLine(px, c.top, px, c.bottom, paint);
				if (lineSet == null || lineSet.isHorizontalHighlightIndicatorEnabled())
				{
					canvas.drawLine(c.left, py, c.right, py, paint);
				}
				drawMarker(canvas, e, h, px, py);
			}
		}
	}

	/** The entry nearest in x to the touch, among all data sets. */
	@Override
	public Highlight getHighlightByTouchPoint(float x, float y)
	{
		if (isEmpty())
		{
			return null;
		}

		float targetX = pixelToX(x, getContentRect());
		Highlight best = null;
		float bestDistance = Float.MAX_VALUE;
		List<ILineDataSet> sets = data.getDataSets();
		for (int i = 0; i < sets.size(); i++)
		{
			for (Entry e : sets.get(i).getEntries())
			{
				// Only x distance counts and, as the test is strict, the lower-index set wins a
				// tie; MPAndroidChart also weighs the pixel distance to each point.
				float d = Math.abs(e.getX() - targetX);
				if (d < bestDistance)
				{
					bestDistance = d;
					best = new Highlight(e.getX(), e.getY(), i, -1);
				}
			}
		}
		return best;
	}
}
