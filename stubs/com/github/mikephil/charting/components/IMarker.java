/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the members that
 * the app calls, written from its calls, drawing on a Canvas.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** What is drawn at a highlighted entry. */
public interface IMarker
{
	void refreshContent(Entry e, Highlight highlight);

	void draw(Canvas canvas, float posX, float posY);
}
