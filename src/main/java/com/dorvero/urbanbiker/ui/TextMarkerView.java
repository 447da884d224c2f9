/*
 * Chart marker showing text from a caller-supplied formatter for the highlighted entry, vertically
 * centered on the point.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.dorvero.urbanbiker.R;

public class TextMarkerView extends MarkerView
{
	public interface MarkerTextFormatter
	{
		CharSequence format( Entry entry );
	}
	
	private final MarkerTextFormatter formatter;
	private final TextView textView;

	public TextMarkerView( Context context, int layoutResource, MarkerTextFormatter formatter )
	{
		super( context, layoutResource );
		
		this.formatter = formatter;
		
		textView = findViewById( R.id.text );
	}
	
	/**
	 * The text is set before super.refreshContent so the base class lays out the marker with the
	 * new text.
	 */
	@Override
    public void refreshContent( Entry entry, Highlight highlight )
	{
		CharSequence text = formatter.format( entry );
		textView.setText( text );

		super.refreshContent(entry, highlight );
	}
	
    /**
     * Keeps the base x offset and raises the marker by half its height.
     */
    @Override
    public MPPointF getOffset()
    {
		MPPointF result = super.getOffset();
		
		if ( result != null )
		{
			result.y = -getHeight() / 2f;
		}
		
		return result;
    }
}
