package lib.sublimis.ui;

import android.content.Context;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import lib.sublimis.utils.MyUtils;

public class AutoSizeTextView extends AutoSizeTextViewBase
{
	public AutoSizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * Lays out text at textSize within the width of availableSpace. It writes the widest line and
	 * the layout height into outputBounds, starting at (0, 0). Returns -2.0 for null outputBounds
	 * and -1.0 when more than maxLines lines are needed. Otherwise it returns 1.0, or layout
	 * height over ascent when ignoreDescent shortens the height. A non-positive textSize or a
	 * negative width returns 1.0 with empty bounds.
	 */
	public static double measureLayout(final CharSequence text, final float textSize, final TextPaint textPaint, final RectF availableSpace, final int maxLines, RectF outputBounds, final boolean includePadding, final boolean ignoreDescent, final float multiplyLineSpacing, final float addLineSpacing)
	{
		double output = 1.0;

		if (null != outputBounds)
		{
			outputBounds.setEmpty();

			if (0 < textSize)
			{
				textPaint.setTextSize(textSize);

				if (0 <= availableSpace.width())
				{
					final int len = text.length();
					// Rounded up so a fractional width is not cut, e.g. 100.2 gives 101.
					final int availableWidth = (int)Math.ceil(availableSpace.width());

					StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, len, textPaint, availableWidth);
					{
						builder.setIncludePad(includePadding);
						builder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
						builder.setLineSpacing(addLineSpacing, multiplyLineSpacing);

						// A zero or negative maxLines leaves the line count unbounded.
						if (0 < maxLines)
						{
							builder.setMaxLines(maxLines);
						}
					}

					final StaticLayout result = builder.build();
					if (0 < maxLines &&
						result.getLineCount() > maxLines)
					{
						// The text needs more lines than allowed
						output = -1.0;
					}
					else
					{
						// Starts below zero so even a zero-width line is taken.
						float maxTextWidth = -1.0f;
						for (int i = 0; i < result.getLineCount(); i++)
						{
							final float lineWidth = result.getLineWidth(i);
							if (maxTextWidth < lineWidth)
							{
								maxTextWidth = lineWidth;
							}
						}

						outputBounds.bottom = result.getHeight();
						if (ignoreDescent)
						{
							// The absolute ascent replaces the height, keeping only the part above
							// the baseline.
							final float descent = Math.abs(textPaint.ascent());
							if (0 < descent &&
								descent < outputBounds.bottom)
							{
								outputBounds.bottom = descent;
								// Ratio above 1, e.g. height 150 over ascent 120 gives 1.25;
								// callers widen the height limit by it.
								output = result.getHeight() / descent;
							}
						}

						outputBounds.right = maxTextWidth;

						// Translate the result bounds as if the layout starts at (0, 0) coordinates
						outputBounds.offsetTo(0, 0);
					}
				}
			}
		}
		else
		{
			output = -2.0;
		}

		return output;
	}


	public static float getOutlineStrokeWidth(final Context context, final float fontSize)
	{
		// Twice what scaleForDisplayDefault returns; wireframe drawing uses half of it.
		return 2.0f * BitmapCache.scaleForDisplayDefault(context, fontSize);
	}


	// Practically unbounded space for measuring the text at the test size
	private final static RectF availableSpaceBounds = new RectF(0.0f, 0.0f, 100000.0f, 100000.0f);


	protected interface SizeChecker
	{
		/**
		 * @return negative value indicates that the text fits inside {@code availableSpace}, positive - that it
		 * does not fit, and 0 ends the search
		 */
		int check(CharSequence text, float textSize, TextPaint textPaint, RectF availableSpace, int maxLines, RectF outputBounds, boolean fitHeightOnly, boolean includePadding, boolean ignoreDescent, float multiplyLineSpacing, float addLineSpacing);
	}


	/**
	 * Returns minTextSize for null or empty text, or a null or empty availableSpace. Otherwise it
	 * measures once at 128 in practically unbounded space and scales linearly. The binary search
	 * runs only when that estimate is rejected.
	 */
	public static float fitTextSizeInternal(final CharSequence text, final RectF availableSpace, RectF outputBounds, final TextPaint textPaint, final float minTextSize, final float maxTextSize, final int maxLines, final boolean fitHeightOnly, final boolean includePadding, final boolean ignoreDescent, final float multiplyLineSpacing, final float addLineSpacing)
	{
		float optimalTextSize = minTextSize;

		if (null != text &&
			0 < text.length() &&
			null != availableSpace &&
			!availableSpace.isEmpty())
		{
			// Common base text size for text measuring
			final float testTextSize = 128.0f;
			// Ratio of the layout height to the measured text height, negative if the text could not be measured
			final double testScale = measureLayout(text, testTextSize, textPaint, availableSpaceBounds, maxLines, outputBounds, includePadding, ignoreDescent, multiplyLineSpacing, addLineSpacing);
			// How much our text size can be larger than our layout height
			final float maxScale = ((testScale > 0) ? (float)testScale : 1.0f);

			// A maxTextSize of zero or below leaves only the height limit.
			float maxHeight = maxScale * availableSpace.height();
			if (maxTextSize > 0)
			{
				maxHeight = Math.min(maxTextSize, maxHeight);
			}

			boolean doBinarySearch = true;

			// Non-empty bounds also keep the divisions below off zero.
			if (testScale > 0 &&
				!outputBounds.isEmpty())
			{
				// right and bottom stand for width and height, so availableSpace is taken to start
				// at (0, 0). E.g. text 256 wide at 128, with 400 available, gives 200.
				final double widthScale = (double)testTextSize * availableSpace.right / outputBounds.right;
				final double heightScale = (double)testTextSize * availableSpace.bottom / outputBounds.bottom;
				// Held between minTextSize and maxHeight; maxHeight wins if the two cross.
				final double cachedResultScale = Math.min(maxHeight, Math.max(minTextSize, fitHeightOnly ? heightScale : Math.min(widthScale, heightScale)));

				// Fit the best text size if maxLines is 1 or not very small comparing to the maxHeight
				if (1 == maxLines ||
					cachedResultScale >= 0.6f * maxHeight)
				{
					final double rangeStart = 0.5;
					final double rangeSlope = 0.0075;
					// Margin of 0.75% of the estimate, kept between 0.5 and 5.0. E.g. 200 gives
					// 1.5 and a final size of 198.5.
					final double rangeEnd = MyUtils.clamp(rangeStart, cachedResultScale * rangeSlope, 5.0);

					// Reduce the text by range end
					optimalTextSize = (float)(cachedResultScale - rangeEnd);

					doBinarySearch = false;

					// Scale the bounds to the chosen text size
					final float ratio = optimalTextSize / testTextSize;
					// The bounds were measured at 128, so they scale by the same ratio.
					outputBounds.right *= ratio;
					outputBounds.bottom *= ratio;
				}
			}

			if (doBinarySearch)
			{
				optimalTextSize = binarySearchTextSize(text, textPaint, minTextSize, maxHeight, SIZE_CHECKER, availableSpace, maxLines, outputBounds, fitHeightOnly, includePadding, ignoreDescent, multiplyLineSpacing, addLineSpacing);
			}
		}
		
		return optimalTextSize;
	}


	/**
	 * Narrows the range between minTextSize and maxTextSize until it is within 0.5. bestBounds
	 * holds the bounds of the last size tried. A checker result of 0 returns that midpoint at
	 * once.
	 */
	private static float binarySearchTextSize(CharSequence text, TextPaint textPaint, float minTextSize, float maxTextSize, SizeChecker sizeChecker, RectF availableSpace, int maxLines, RectF bestBounds, boolean fitHeightOnly, boolean includePadding, boolean ignoreDescent, float multiplyLineSpacing, float addLineSpacing)
	{
		float optimalTextSize = minTextSize;

		while (MyUtils.isLessThan(minTextSize, maxTextSize, 0.50))
		{
			final float midTextSize = (minTextSize + maxTextSize) / 2;
			int sizeTest = sizeChecker.check(text, midTextSize, textPaint, availableSpace, maxLines, bestBounds, fitHeightOnly, includePadding, ignoreDescent, multiplyLineSpacing, addLineSpacing);
			if (sizeTest < 0)
			{
				// The text fits, try a larger size
				optimalTextSize = minTextSize;
				minTextSize = midTextSize;
			}
			else if (sizeTest > 0)
			{
				optimalTextSize = minTextSize;
				maxTextSize = midTextSize;
			}
			else
			{
				return midTextSize;
			}
		}

		return optimalTextSize;
	}


	/**
	 * Public entry that never ignores the descent.
	 */
	public static float fitTextSize(final CharSequence text, final RectF availableSpace, RectF outputBounds, final TextPaint textPaint, final float minTextSize, final float maxTextSize, final int maxLines, final boolean fitHeightOnly, final boolean includePadding, final float multiplyLineSpacing, final float addLineSpacing)
	{
		return fitTextSizeInternal(text, availableSpace, outputBounds, textPaint, minTextSize, maxTextSize, maxLines, fitHeightOnly, includePadding, false, multiplyLineSpacing, addLineSpacing);
	}


	/**
	 * Maps measureLayout results onto the SizeChecker signs.
	 */
	private static final SizeChecker SIZE_CHECKER = new SizeChecker()
	{
		@Override
		public int check(CharSequence text, float textSize, TextPaint textPaint, RectF availableSpace, int maxLines, RectF outputBounds, boolean fitHeightOnly, boolean includePadding, boolean ignoreDescent, float multiplyLineSpacing, float addLineSpacing)
		{
			final double r = measureLayout(text, textSize, textPaint, availableSpace, maxLines, outputBounds, includePadding, ignoreDescent, multiplyLineSpacing, addLineSpacing);

			// An exact compare holds because measureLayout returns this literal.
			if (-1.0 == r)
			{
				// The text is larger than our available space
				return 1;
			}

			if (-2.0 >= r)
			{
				// The parameters are invalid
				return 0;
			}

			if (outputBounds.isEmpty())
			{
				// The text is empty so just exit
				return 0;
			}

			if (fitHeightOnly)
			{
				// Only the height is compared, with the limit widened by r.
				if (r * availableSpace.height() >= outputBounds.height())
					return -1;
				else
					return 1;
			}

			// Copied so scaling the bottom does not alter the caller's availableSpace.
			RectF tempRect = new RectF(availableSpace);

			// We increase the extent a bit as the layout will be somewhat higher than it is required for the simple text bounds
			tempRect.bottom *= (float)r;

			// outputBounds start at (0, 0), so this checks right and bottom against the widened
			// space.
			if (tempRect.contains(outputBounds))
			{
				// The text bounds fit inside our available space
				return -1;
			}

			return 1;
		}
	};
}
