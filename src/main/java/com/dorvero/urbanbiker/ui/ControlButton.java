/*
 * A checkable toggle button that inflates an icon and a label into itself and shows its checked
 * and enabled state through alpha and tint. It keeps a base alpha apart from the alpha actually
 * shown. dimmedAlpha divides the base by 1.75 when unchecked and again when disabled, and
 * applyState pushes the result to the view, fading over 250 ms when animated. A checked button
 * takes TrackingManager's accent colour and an unchecked one a grey. setChecked, setEnabled and
 * toggle all go through the animated path.
 */
package com.dorvero.urbanbiker.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.R;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class ControlButton extends LinearLayout implements Checkable
{
	protected volatile AutoSizeImageView icon = null;
	protected volatile TextView text = null;
	protected volatile boolean checked = false;
	protected volatile float alpha;
	/**
	 * Set by the setAlpha override. Like alpha it has no initializer, so a value stored while the
	 * super constructor runs is not reset afterwards.
	 */
	private volatile boolean alphaSet;
	
	public ControlButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The View super constructor may apply an XML alpha through the overridden setAlpha. Only
		// when that did not happen does the base alpha default to 1.
		if (!alphaSet)
		{
			alpha = 1;
		}
		inflateViews(context);
		readAttributes(attrs);
	}
	
	protected void animateAlpha(final View view, double _alpha, final int tint)
	{
		if (view != null)
		{
			double alphaBeforeAnimation = view.getAlpha();
			
			ViewPropertyAnimator vpa = view.animate();
			// The listener is dropped before cancel so the cancelled animation's end callback
			// cannot apply a stale tint.
			vpa.setListener(null);
			vpa.cancel();
			
			// When the target is within 0.01 of the current alpha, nothing is animated and no tint
			// is applied here.
			if (MyUtils.differs(_alpha, alphaBeforeAnimation, 0.01))
			{
				vpa.setDuration(250);
				vpa.alpha((float)_alpha);
				vpa.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if (tint != Color.TRANSPARENT)
						{
							ActivitySummary.tintViewTree(view, tint);
							ViewUtils.setTextColor((TextView)view.findViewById(R.id.text), tint);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
			}
		}
	}
	
	/**
	 * Example: a base of 1.0, unchecked but enabled, gives about 0.571. Unchecked and disabled
	 * gives 1 / 1.75 / 1.75, about 0.327.
	 */
	protected float dimmedAlpha(float alpha)
	{
		//Dim this if not checked
		if (!isChecked())
		{
			alpha /= 1.75f;
		}
		
		//Dim this if not enabled
		if (!isEnabled())
		{
			alpha /= 1.75f;
		}
		
		return alpha;
	}
	
	protected final void inflateViews(Context context)
	{
		View v = View.inflate(context, R.layout.control_button, this);
		if (v != null)
		{
			icon = v.findViewById(R.id.icon);
			text = v.findViewById(R.id.text);
		}
	}
	
	protected final void readAttributes(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.ControlButton, 0, 0);
			if (arr != null)
			{
				int iconResId = arr.getResourceId(R.styleable.ControlButton_myIcon, 0);
				if (iconResId != 0 && icon != null)
				{
					icon.setBitmapResource(iconResId);
				}
				
				int textResId = arr.getResourceId(R.styleable.ControlButton_myText, 0);
				if (textResId != 0 && text != null)
				{
					text.setText(textResId);
				}
				
				arr.recycle();
			}
		}
	}
	
	public void setCheckedState(final boolean checked, boolean animate)
	{
		//Save state
		this.checked = checked;
		
		// checked is stored first because dimmedAlpha reads isChecked, not the parameter.
		applyState(this, checked, animate);
	}
	
	public void setEnabledState(boolean enabled, boolean animate)
	{
		// super.setEnabled skips the overridden setEnabled, which would call back into this
		// method.
		super.setEnabled(enabled);
		applyState(this, isChecked(), animate);
	}

	public void applyState(View v, final boolean checked, boolean animate)
	{
		float alpha = dimmedAlpha(this.alpha);
		
		final int tint;
		// A checked button is tinted at once and again at the end of any fade. The grey for
		// unchecked is applied only after the fade or on the non-animated path.
		if (checked)
		{
			tint = TrackingManager.getAccentColor();
			ActivitySummary.tintViewTree(v, tint);
			ViewUtils.setTextColor((TextView)v.findViewById(R.id.text), tint);
		}
		else
		{
			tint = Color.rgb(0x66, 0x66, 0x66);
		}
		
		if (animate)
		{
			animateAlpha(v, alpha, tint);
		}
		else
		{
			v.animate().cancel();
			ActivitySummary.tintViewTree(v, tint);
			ViewUtils.setTextColor((TextView)v.findViewById(R.id.text), tint);
			
			// super.setAlpha is used so the base alpha field is not overwritten with the dimmed
			// value.
			super.setAlpha(alpha);
		}
	}

	@Override
	public boolean isChecked()
	{
		return this.checked;
	}

	@Override
	public void setAlpha(float alpha)
	{
		// Stores the undimmed value and shows the dimmed one. For example, 0.8 while unchecked and
		// enabled shows about 0.457.
		this.alpha = alpha;
		alphaSet = true;
		super.setAlpha(dimmedAlpha(this.alpha));
	}

	@Override
	public void setChecked(boolean checked)
	{
		setCheckedState(checked, true);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		setEnabledState(enabled, true);
	}
	
	@Override
	public void toggle()
	{
		setChecked(!isChecked());
	}
	
	public void setIcon(int iconResId)
	{
		if (iconResId != 0 && icon != null)
		{
			icon.setBitmapResource(iconResId);
		}
	}
}
