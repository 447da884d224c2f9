/*
 * Exposes BaseAutoSizeTextView in this package with only the inflation constructor, adding no
 * behavior.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.util.AttributeSet;

import widgets.BaseAutoSizeTextView;

public class AutoSizeTextView extends BaseAutoSizeTextView
{
	public AutoSizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
