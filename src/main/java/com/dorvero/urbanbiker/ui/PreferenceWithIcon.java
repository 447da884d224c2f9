/*
 * A preference that reads its icon from the android:icon attribute. On each bind it renders the
 * icon, tinted with the primary colour, through the shared BitmapCache into the row's icon view.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dorvero.urbanbiker.R;

import app.util.AppUtils;

import lib.sublimis.ui.BitmapCache;

public class PreferenceWithIcon extends Preference
{
	private final BitmapCache iconLoader = BitmapCache.getInstance();
	/**
	 * 0 means no icon. It is set only from the XML attribute.
	 */
	private volatile int iconResId = 0;
	private volatile int tintColor = Color.TRANSPARENT;
	
	
	
    /**
     * Passes the resource and tint straight to loadBitmapWithTint of the given cache.
     */
    public static Bitmap renderIcon(Context context, BitmapCache imageLoader, int iconResId, Integer tintColor)
    {
    	return imageLoader.loadBitmapWithTint(context, iconResId, 1.0f,
				  false, tintColor
				  );
    }
    public PreferenceWithIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initTint(context);
        
        readIconAttr(attrs);
    }
    
    private void initTint(Context context)
    {
    	this.tintColor = AppUtils.getInteger(context, R.color.primaryColor, this.tintColor);
    }
    
    private void readIconAttr(AttributeSet attrs)
    {
        if (attrs != null)
        {
        	int resIds[] = new int[] { android.R.attr.icon };
            TypedArray arr = getContext().obtainStyledAttributes(attrs, resIds);
            if (arr != null)
            {
            	// Index 0 matches the single android.R.attr.icon in the requested array. An id of
            	// 0 leaves iconResId at 0.
            	int resId = arr.getResourceId(0, 0);
            	if (resId != 0)
            	{
            		this.iconResId = resId;
            	}
            }
            arr.recycle();
        }
    }
    
    
	
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        
        ImageView icon = (ImageView)holder.findViewById(android.R.id.icon);
        // Without an icon resource, the row keeps whatever icon the base binding set.
        if (icon != null && this.iconResId != 0)
        {
        	icon.setImageBitmap(renderIcon(getContext(), this.iconLoader, this.iconResId, this.tintColor));
        }
    }
}
