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
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/** A view that draws its data, legend, highlight and marker. */
public abstract class Chart<T extends ChartData<? extends IDataSet>> extends View
{
	protected T data = null;
	protected final Legend legend = new Legend();
	protected final XAxis xAxis = new XAxis();
	protected Description description = new Description();
	protected String noDataText = "No chart data available.";
	protected OnChartValueSelectedListener selectionListener = null;
	protected OnChartGestureListener gestureListener = null;
	protected ChartTouchListener touchListener = null;
	protected IMarker marker = null;
	protected boolean drawMarkers = true;
	protected boolean dragDecelerationEnabled = true;
	protected Highlight[] highlighted = null;
	protected float extraLeft = 0f, extraTop = 0f, extraRight = 0f, extraBottom = 0f;
	protected float minOffset = 15f;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context)
	{
		super(context);
	}

	public Chart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setData(T data)
	{
		this.data = data;
		highlighted = null;
		notifyDataSetChanged();
	}

	public T getData()
	{
		return data;
	}

	public void clear()
	{
		data = null;
		highlighted = null;
		invalidate();
	}

	public boolean isEmpty()
	{
		return data == null || data.getEntryCount() <= 0;
	}

	public void setDescription(Description description)
	{
		this.description = description;
	}

	public void setNoDataText(String text)
	{
		noDataText = text;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener)
	{
		selectionListener = listener;
	}

	public void setOnChartGestureListener(OnChartGestureListener listener)
	{
		gestureListener = listener;
	}

	public OnChartGestureListener getOnChartGestureListener()
	{
		return gestureListener;
	}

	public ChartTouchListener getOnTouchListener()
	{
		return touchListener;
	}

	public void setMarker(IMarker marker)
	{
		this.marker = marker;
	}

	/** Off: a fling stops the chart at once instead of letting it pan on. */
	public void setDragDecelerationEnabled(boolean enabled)
	{
		dragDecelerationEnabled = enabled;
	}

	public boolean isDragDecelerationEnabled()
	{
		return dragDecelerationEnabled;
	}

	public void setDrawMarkers(boolean enabled)
	{
		drawMarkers = enabled;
	}

	public Legend getLegend()
	{
		return legend;
	}

	public XAxis getXAxis()
	{
		return xAxis;
	}

	public void setExtraOffsets(float left, float top, float right, float bottom)
	{
		extraLeft = left;
		extraTop = top;
		extraRight = right;
		extraBottom = bottom;
	}

	public void setMinOffset(float offset)
	{
		minOffset = offset;
	}

	public Highlight[] getHighlighted()
	{
		return highlighted;
	}

	/** Null or empty clears the highlight. No listener is called. */
	public void highlightValues(Highlight[] highs)
	{
		highlighted = (highs == null || highs.length == 0) ? null : highs;
		invalidate();
	}

	/** A touch selected h (or nothing): highlight it and tell the listener. */
	public void highlightByTouch(Highlight h)
	{
		Entry e = h != null ? entryFor(h) : null;
		highlightValues(e != null ? new Highlight[]{h} : null);

		if (selectionListener != null)
		{
			if (e != null)
			{
				selectionListener.onValueSelected(e, h);
			}
			else
			{
				selectionListener.onNothingSelected();
			}
		}
	}

	/**
	 * An entry is found only where its x equals the highlight's x exactly, taking the first such
	 * entry; MPAndroidChart instead takes the entry nearest to that x, so a highlight between
	 * entries gives null here but an entry there.
	 */
	public Entry entryFor(Highlight h)
	{
		if (data == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size())
		{
			return null;
		}

		for (Entry e : data.getDataSets().get(h.getDataSetIndex()).getEntries())
		{
			if (e.getX() == h.getX())
			{
				return e;
			}
		}
		return null;
	}

	/** The legend lines that the data sets give: one a data set, one a stack label. */
	public void notifyDataSetChanged()
	{
		List<LegendEntry> entries = new ArrayList<LegendEntry>();

		if (data != null)
		{
			for (IDataSet set : data.getDataSets())
			{
				String[] stack = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
				if (stack != null && stack.length > 0)
				{
					for (int i = 0; i < stack.length; i++)
					{
						entries.add(new LegendEntry(stack[i], set.getColor(i)));
					}
				}
				else
				{
					entries.add(new LegendEntry(set.getLabel(), set.getColor(0)));
				}
			}
		}

		legend.setComputedEntries(entries);
		invalidate();
	}

	public abstract Highlight getHighlightByTouchPoint(float x, float y);

	protected abstract void drawData(Canvas canvas, RectF content);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return touchListener != null ? touchListener.onTouch(this, event) : super.onTouchEvent(event);
	}

	protected float legendHeight()
	{
		return legend.getEntries().length > 0 ? legend.getTextSize() * getResources().getDisplayMetrics().density * 1.6f : 0f;
	}

	/** Where the data is drawn: the view less offsets and the legend. */
	public RectF getContentRect()
	{
		float density = getResources().getDisplayMetrics().density;
		float off = minOffset * density;
		float legendH = legendHeight();
		boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
		return new RectF(off + extraLeft * density, off + extraTop * density + (top ? legendH : 0),
			getWidth() - off - extraRight * density, getHeight() - off - extraBottom * density - (top ? 0 : legendH));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Unlike MPAndroidChart, which shows the no-data text only when data is null, this stub
		// also shows it, and draws nothing else, for data that has no entries.
		if (isEmpty())
		{
			if (noDataText != null && noDataText.length() > 0)
			{
				paint.setColor(0xFF888888);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(12f * getResources().getDisplayMetrics().density);
				canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			}
			return;
		}

		drawData(canvas, getContentRect());
		drawLegend(canvas);

		// The description is drawn with whatever text size the paint was last given, at an offset
		// not scaled by density, unlike MPAndroidChart, which uses the description's own size and
		// offsets.
		if (description != null && description.text != null && description.text.length() > 0)
		{
			paint.setColor(description.getTextColor());
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description.text, getWidth() - minOffset, getHeight() - minOffset, paint);
		}
	}

	protected void drawLegend(Canvas canvas)
	{
		LegendEntry[] entries = legend.getEntries();
		if (entries.length == 0)
		{
			return;
		}

		float density = getResources().getDisplayMetrics().density;
		float textSize = legend.getTextSize() * density;
		float box = textSize * 0.8f;
		float x = minOffset * density;
		float y = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP
			? minOffset * density + textSize : getHeight() - minOffset * density / 2f;

		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);

		float total = 0;
		for (LegendEntry entry : entries)
		{
			total += box + textSize / 2f + (entry.label != null ? paint.measureText(entry.label) : 0) + textSize;
		}
		if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER)
		{
			x = Math.max(x, (getWidth() - total) / 2f);
		}

		for (LegendEntry entry : entries)
		{
			float width = box + textSize / 2f + (entry.label != null ? paint.measureText(entry.label) : 0);
			if (legend.isWordWrapEnabled() && x + width > getWidth() && x > minOffset * density)
			{
				x = minOffset * density;
				y += textSize + legend.getYEntrySpace() * density;
			}

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(entry.formColor);
			canvas.drawRect(x, y - box, x + box, y, paint);

			if (entry.label != null)
			{
				paint.setColor(legend.getTextColor());
				canvas.drawText(entry.label, x + box + textSize / 2f, y, paint);
			}
			x += width + textSize;
		}
	}

	/** The highlighted entry's marker, at a point in pixels. */
	protected void drawMarker(Canvas canvas, Entry e, Highlight h, float px, float py)
	{
		if (drawMarkers && marker != null && e != null)
		{
			marker.refreshContent(e, h);
			marker.draw(canvas, px, py);
		}
	}
}
