/*
 * A text view that picks its own text size. Changes to text, size limits, line settings, typeface,
 * caps or descent handling each call scheduleAutoSize, which runs performAutoSize at once when the
 * view has a measured size and posts it for later otherwise. performAutoSize measures the content
 * box, asks AutoSizeTextView.fitTextSizeInternal for a size between minTextSize and maxTextSize
 * that fits, and applies it through the superclass, so maxTextSize stays the requested cap. onDraw
 * can add an outline pass or stroked wireframe glyphs, and drawingOutline blocks invalidation
 * while the outline pass swaps the text colour.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import lib.sublimis.utils.MyUtils;

import app.ui.ViewUtils;

public class AutoSizeTextViewBase extends AppCompatTextView
{
	public boolean isIgnoreDescent()
	{
		return ignoreDescent;
	}

	public boolean isOutlined()
	{
		return outlined;
	}


	public boolean isWireframe()
	{
		return wireframe;
	}


	@Override
	public boolean getIncludeFontPadding()
	{
		return super.getIncludeFontPadding();
	}


	/**
	 * Returns the tracked limit, not the framework's, with -1 meaning no limit; setLines,
	 * setMaxLines and setSingleLine keep it in step.
	 */
	@Override
	public int getMaxLines()
	{
		return maxLines;
	}


	public int getOutlineColor()
	{
		return outlineColor;
	}


	/**
	 * Skipped during the outline pass, because setTextColor inside onDraw would otherwise ask for
	 * another redraw.
	 */
	@Override
	public void invalidate()
	{
		if (!drawingOutline)
		{
			super.invalidate();
		}
	}


	@Override
	public boolean isAllCaps()
	{
		// From API 28 the framework reports the flag; before that it is inferred from AppCompat's
		// all-caps transformation being installed.
		if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT)
		{
			return super.isAllCaps();
		}
		
		final TransformationMethod method = getTransformationMethod(); 
		return (method instanceof androidx.appcompat.text.AllCapsTransformationMethod);
	}


	@Override
	public boolean isSingleLine()
	{
		// Derived from maxLines, so setSingleLine, setLines(1) and setMaxLines(1) all count as
		// single line.
		return 1 == getMaxLines();
	}


	@Override
	public void onDraw(Canvas canvas)
	{
		// Wireframe turns the view's own paint into a stroke of half the outline width, so the
		// single draw at the end renders hollow glyphs.
		if (isWireframe())
		{
			final Paint wireTextPaint = getPaint();
			if (null != wireTextPaint)
			{
				wireTextPaint.setStyle(Paint.Style.STROKE);
				wireTextPaint.setStrokeJoin(Paint.Join.ROUND);
				wireTextPaint.setStrokeWidth(AutoSizeTextView.getOutlineStrokeWidth(getContext(), getTextSize()) / 2.0f);
			}
		}
		else if (isOutlined() &&
			null != outlineColorFilter)
		{
			// Draw with outline

			final Paint outlineTextPaint = getPaint();

			if (null != outlineTextPaint)
			{
				drawingOutline = true;

				final ColorStateList oldTextColors = getTextColors();
				final int oldTextColor = oldTextColors.getDefaultColor();
				// Fully opaque text (alpha 255) gets a plain stroke; otherwise the glyphs are
				// filled as well as stroked in the outline colour.
				outlineTextPaint.setStyle(0xFF <= Color.alpha(oldTextColor) ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
				outlineTextPaint.setStrokeJoin(Paint.Join.ROUND);
				outlineTextPaint.setStrokeWidth(AutoSizeTextView.getOutlineStrokeWidth(getContext(), getTextSize()));

				// Recolours the text for this pass only; the saved ColorStateList is put back
				// after it.
				setTextColor(outlineColor);

				// This pass draws the outline; the normal text is drawn over it by the final
				// super.onDraw.
				super.onDraw(canvas);

				// Back to default

				outlineTextPaint.setStyle(Paint.Style.FILL);

				setTextColor(oldTextColors);

				drawingOutline = false;
			}
		}

		super.onDraw(canvas);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Fires on any change of width or height, and also when both old dimensions are zero or
		// less, as on the first layout.
		if ((w != oldw || h != oldh) ||
			(0 >= oldw && 0 >= oldh))
		{
			scheduleAutoSize();
		}
	}


	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		scheduleAutoSize();
	}


	@Override
	public void postInvalidate()
	{
		if (!drawingOutline)
		{
			super.postInvalidate();
		}
	}


	@Override
	public void setAllCaps(boolean allCaps)
	{
		super.setAllCaps(allCaps);
		scheduleAutoSize();
	}


	public void setIgnoreDescent(boolean ignoreDescent)
	{
		this.ignoreDescent = ignoreDescent;
		scheduleAutoSize();
	}


	@Override
	public void setLineSpacing(float add, float mult)
	{
		super.setLineSpacing(add, mult);
		// Cached because performAutoSize passes them to the measuring code.
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
		scheduleAutoSize();
	}


	@Override
	public void setLines(int lines)
	{
		super.setLines(lines);
		maxLines = lines;
		scheduleAutoSize();
	}


	@Override
	public void setMaxLines(int maxlines)
	{
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		scheduleAutoSize();
	}


	public void setMaxTextSize(float maxTextSize)
	{
		// Synonym for setTextSize (pixels)
		setTextSize(maxTextSize);
	}


	public void setMinTextSize(float minTextSize)
	{
		this.minTextSize = minTextSize;
		scheduleAutoSize();
	}


	public void setOutlineColor(int outlineColor)
	{
		applyOutlineColor(outlineColor);
		
		postInvalidate();
	}


	public void setOutlined(boolean outline)
	{
		outlined = outline;

		postInvalidate();
	}


	@Override
	public void setSingleLine()
	{
		super.setSingleLine();
		maxLines = 1;
		scheduleAutoSize();
	}


	@Override
	public void setSingleLine(boolean singleLine)
	{
		super.setSingleLine(singleLine);
		if (singleLine)
		{
			maxLines = 1;
		}
		else
		{
			// -1 marks no line limit; measureLayout only applies a limit above 0.
			maxLines = -1;
		}
		scheduleAutoSize();
	}


	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		super.setText(text, type);
		scheduleAutoSize();
	}


	@Override
	public void setTextSize(float size)
	{
		// Stored in pixels as the upper cap for fitting, not applied directly; performAutoSize
		// decides the size actually shown.
		maxTextSize = size;
		scheduleAutoSize();
	}


	@Override
	public void setTextSize(int unit, float size)
	{
		final Context c = getContext();
		final Resources r = (null == c) ? Resources.getSystem() : c.getResources();

		// Converts to pixels, e.g. 20 in COMPLEX_UNIT_DIP on a density-2 display gives 40.
		maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		scheduleAutoSize();
	}


	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
		scheduleAutoSize();
	}


	public AutoSizeTextViewBase(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// Field initializers run after the base constructor, so the line settings are read back.
		final int baseMaxLines = super.getMaxLines();
		// The framework reports no limit as Integer.MAX_VALUE, which is mapped to -1 as used
		// throughout this class.
		maxLines = (Integer.MAX_VALUE == baseMaxLines) ? -1 : baseMaxLines;
		lineSpacingMultiplier = getLineSpacingMultiplier();
		lineSpacingExtra = getLineSpacingExtra();

		// Until here performAutoSize does nothing, so calls the base constructor makes, such as
		// setText, cannot size against unset fields.
		markInitialized();

		readAttributes(attrs);
	}


	protected final Runnable requestLayoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			requestLayout();
		}
	};


	protected final Runnable autoSizeTask = new Runnable()
	{
		@Override
		public void run()
		{
			runAutoSize(AutoSizeTextViewBase.this);
		}
	};


	protected volatile boolean ignoreDescent = false;
	protected volatile boolean outlined = false;
	protected volatile boolean wireframe = false;
	protected volatile int outlineColor = 0;
	/**
	 * Set only by applyOutlineColor; while null, onDraw skips the outline pass even when outlined
	 * is true.
	 */
	protected volatile PorterDuffColorFilter outlineColorFilter = null;
	/**
	 * True only between the colour swap and its restore in onDraw; it gates invalidate and
	 * postInvalidate.
	 */
	protected volatile boolean drawingOutline = false;


	private void readAttributes(final AttributeSet attrs)
	{
		if (null != attrs)
		{
			// Standard text size attribute
			{
				// The standard textSize is read first, so a custom maxTextSize read below
				// overrides it when both are given.
				TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{ android.R.attr.textSize });
				if (null != a)
				{
					// Set initial max text size
					maxTextSize = a.getDimension(0, maxTextSize);

					a.recycle();
				}
			}

			// Custom attributes
			{
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoSizeTextView, 0, 0);
				if (null != a)
				{
					adjustParentWeight = a.getBoolean(R.styleable.AutoSizeTextView_adjustParentWeight, false);

					fitHeightOnly = a.getBoolean(R.styleable.AutoSizeTextView_fitHeightOnly, false);

					maxTextSize = a.getDimension(R.styleable.AutoSizeTextView_maxTextSize, maxTextSize);

					minTextSize = a.getDimension(R.styleable.AutoSizeTextView_minTextSize, minTextSize);

					outlined = a.getBoolean(R.styleable.AutoSizeTextView_outline, false);

					// Runs even without the attribute, with 0 as the default colour, so a filter
					// always exists once attributes are read.
					applyOutlineColor(a.getColor(R.styleable.AutoSizeTextView_outlineColor, 0));

					wireframe = a.getBoolean(R.styleable.AutoSizeTextView_wireframe, false);

					ignoreDescent = a.getBoolean(R.styleable.AutoSizeTextView_ignoreDescent, false);

					a.recycle();
				}
			}
		}
	}


	static void runAutoSize(final AutoSizeTextViewBase view)
	{
		view.performAutoSize();
	}


	private void performAutoSize()
	{
		if (initialized)
		{
			// Empty or null text falls through to minTextSize.
			float best = minTextSize;

			final CharSequence text = getText();
			if (null != text &&
				0 < text.length())
			{
				// Content box is the measured size minus compound padding, floored at 1 px; e.g.
				// 200x60 with 10 px padding on every side gives 180x40.
				int height = Math.max(1, getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop());
				measuredTextWidth = Math.max(1, getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());

				targetBounds.right = measuredTextWidth;
				targetBounds.bottom = height;

				if (null == textPaint)
				{
					// A separate paint is used because measuring sets its text size, which must
					// not touch the paint the view draws with; the typeface is copied again on
					// each run because setTypeface may have changed it.
					textPaint = new TextPaint(getPaint());
				}
				textPaint.setTypeface(getPaint().getTypeface());

				// Uppercased text is measured when caps are shown, so widths match what is drawn.
				final CharSequence finalText = (isAllCaps() ? MyUtils.toUpperCase(text) : text);

				// Also fills textBounds with the fitted text extent; a maxTextSize of 0 or less
				// puts no cap beyond the height-derived limit.
				best = AutoSizeTextView.fitTextSizeInternal(finalText, targetBounds, textBounds, textPaint,
					minTextSize, maxTextSize, getMaxLines(), fitHeightOnly, getIncludeFontPadding(), isIgnoreDescent(), lineSpacingMultiplier, lineSpacingExtra);

				// For single-line text, the fitted text width becomes the weight given to a
				// LinearLayout parent through ViewUtils.setWeight.
				if (isSingleLine() &&
					!textBounds.isEmpty())
				{
					if (adjustParentWeight)
					{
						// Try to adjust parent weight (for totally fill up the parent layout)
						final ViewParent parent = getParent();
						if (parent instanceof LinearLayout)
						{
							ViewUtils.setWeight((LinearLayout)parent, textBounds.right);
						}
					}
				}
			}

			// appliedTextSize starts at -1, so the first result is normally applied; later results
			// within the 0.5 tolerance of the current size are skipped.
			if (MyUtils.isNotEqual(best, appliedTextSize, 0.5))
			{
				appliedTextSize = best;
				// Goes to the superclass so the overridden setTextSize does not overwrite
				// maxTextSize with the fitted size.
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
			}

			final ViewParent heightParent = getParent();
			// With fitHeightOnly the parent is asked to lay out again after the size change.
			if (fitHeightOnly && null != heightParent) heightParent.requestLayout();
		}
	}


	private void scheduleAutoSize()
	{
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();

		if (!(0 < width && 0 < height))
		{
			// The width or height is 0 so include automatic resizing in the layout pass.
			removeCallbacks(autoSizeTask);
			// Removing first keeps at most one pending copy of the task in the queue.
			post(autoSizeTask);
		}
		else
		{
			// With a known size the fit runs synchronously inside the calling setter.
			performAutoSize();
		}
	}


	private void applyOutlineColor(int outlineColor)
	{
		this.outlineColor = outlineColor;
		outlineColorFilter = new PorterDuffColorFilter(outlineColor, PorterDuff.Mode.SRC_ATOP);
	}


	private void markInitialized()
	{
		initialized = true;
	}


	private volatile TextPaint textPaint = null;

	private volatile int measuredTextWidth;

	private final RectF textBounds = new RectF();
	private final RectF targetBounds = new RectF();
	private volatile float maxTextSize = -1.0f; // Also work as textSize setting result
	private volatile float minTextSize = 5.0f;
	private volatile float appliedTextSize = -1.0f; // The real text size set on the view

	private volatile float lineSpacingMultiplier = 1.0f;
	private volatile float lineSpacingExtra = 0.0f;

	private volatile int maxLines = -1;
	private volatile boolean adjustParentWeight = false;
	private volatile boolean fitHeightOnly = false;
	private volatile boolean initialized;
}
