/*
 * Shows a bitmap scaled down to the view's current size and can draw a tinted outline behind it.
 * The image comes either from a resource id, loaded by AppInitializer at the target size, or from
 * the current drawable converted to a bitmap. That source is kept in sourceBitmap so later resizes
 * scale from it rather than from an already scaled copy. scheduleUpdate rescales at once when the
 * view has a measured size and otherwise posts the work until after layout, and onSizeChanged
 * rescales on every size change. onMeasure sizes the view from the resource bitmap's dimensions,
 * fitting the bitmap's aspect ratio when adjustViewBounds is on. onDraw briefly swaps in the
 * outline bitmap and filter, and invalidation is suppressed during the swap.
 */
package com.dorvero.urbanbiker.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import logging.ErrorReporter;
import resources.Styleable;
import util.AppInitializer;
import util.Bitmaps;
import util.StringUtils;

public class AutoSizeImageView extends AppCompatImageView
	{

		/**
		 * updateBitmap does nothing until the constructor has read the context and set this flag.
		 */
		private volatile boolean initialized = false;
		/**
		 * Identity of the drawable last used as a source or installed by setScaledBitmap. A
		 * different object on the next update means a new image that must be converted again.
		 */
		private volatile Drawable lastDrawable = null;
		
		/**
		 * Unscaled bitmap from which every later size is rescaled. It is replaced only by a usable
		 * bitmap.
		 */
		protected volatile Bitmap sourceBitmap = null;

		protected volatile Bitmap scaledBitmap = null;

		protected volatile Bitmap outlinedBitmap = null;

		/**
		 * A value of 0 means no resource, so updates take the drawable path.
		 */
		protected volatile int bitmapResId = 0;
		
		protected final AppInitializer bitmapLoader = AppInitializer.getInstance();
		
		protected volatile boolean outlined = false;
		
		protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		protected volatile int outlineColor = 0;
		/**
		 * True only during the outline pass of onDraw. While it is set, invalidate and
		 * postInvalidate are dropped so that swapping images for drawing does not schedule another
		 * redraw.
		 */
		protected volatile boolean drawingOutline = false;

		/**
		 * Fallback values returned by the getters before JELLY_BEAN, where ImageView has no
		 * getters for them. The matching setters keep these fields in step.
		 */
		private volatile boolean adjustViewBounds = true;

		/**
		 * True when the app targets JELLY_BEAN_MR1 or lower. onMeasure then skips re-resolving the
		 * free dimension from the aspect-fitted size.
		 */
		private volatile boolean legacySdk = false;
		private volatile int maxWidthFallback = Integer.MAX_VALUE;
		private volatile int maxHeightFallback = Integer.MAX_VALUE;
		
		private void initFromContext(Context context)
			{
			legacySdk = context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR1;

			initialized = true;
			}

		private void updateBitmap(int width, int height, boolean forceRecycle)
			{
			// Skips only when both sides are 1 or less, such as 0x0 before layout. A size such as
			// 200x0 still proceeds.
			if (initialized && (width > 1 || height > 1))
				{
				Bitmap bitmap = null;

				if (bitmapResId != 0)
					{
					bitmap = bitmapLoader.loadBitmap(getContext(),
							bitmapResId,
							width,
							height,
							forceRecycle);
					}
				else
					{
					//Reload if the drawable has changed
					// OR
					//It hasn't changed BUT we don't have a saved source bitmap
					Drawable drawable = getDrawable();

					if (drawable != lastDrawable || sourceBitmap == null)
						{
						lastDrawable = drawable;

						bitmap = AppInitializer.toBitmap(drawable);
						}
					else
						{
						bitmap = sourceBitmap;
						}
					}

				// An unchanged drawable is rescaled from the saved source bitmap. setScaledBitmap
				// ignores unusable bitmaps, so the current image stays.
				setScaledBitmap(bitmap, width, height, forceRecycle);
				}
			}

		private void updateFromMeasured(boolean forceRecycle)
			{
			updateBitmap(getMeasuredWidth(), getMeasuredHeight(), forceRecycle);
			}
		
		private void scheduleUpdate(final boolean forceRecycle)
			{
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// Both sides must exceed 1 here, which is stricter than in updateBitmap. Otherwise the
			// update is posted, and the posted runnable reads the measured size when it runs,
			// after the pending layout.
			if (width > 1 && height > 1)
				{
				updateBitmap(width, height, forceRecycle);
				}
			else
				{
				post(new Runnable()
					{
					@Override
					public void run()
						{
						updateFromMeasured(forceRecycle);
						}
					});
				}
			}

		private void readAttributes(AttributeSet attrs)
			{
			if (attrs != null)
				{
				// Attributes are read by position within Styleable.AUTO_SIZE_IMAGE_VIEW, so
				// indices 0, 1 and 3 must match that array's order.
				TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.AUTO_SIZE_IMAGE_VIEW, 0, 0);

				if (a != null)
					{	                
					outlined = a.getBoolean(0, false);
					setOutlineColor(a.getColor(1, 0));
					// Called from the constructor, this usually finds the view unmeasured, so the
					// load is posted.
					setBitmapResource(a.getResourceId(3, 0));

					a.recycle();
					}
				}
			}

		/**
		 * Works like View.resolveSize but also caps the result by maxValue, except under EXACTLY.
		 * For example, with desired 300 and max 250: AT_MOST 200 gives 200, UNSPECIFIED gives 250,
		 * and EXACTLY 400 gives 400.
		 */
		private int resolveDimension(int desired, int maxValue, int measureSpec)
			{
			int result = desired;

			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			switch (specMode)
				{
				case MeasureSpec.EXACTLY:
					{
					/**
					 * We were told how big to be
                     */
					result = specSize;

					break;
					}

				case MeasureSpec.AT_MOST:
					{
					/**
					 * Use the smallest of desired size, spec size and maximum
                     */
					result = Math.min(Math.min(desired, specSize), maxValue);

					break;
					}

				case MeasureSpec.UNSPECIFIED:
					{
					/**
					 * No clue how big we should be
					 * Default to the desired size, limited by the maximum
					 */
					result = Math.min(desired, maxValue);

					break;
					}
				}

			return result;
			}

		private void setScaledBitmap(Bitmap bitmap, int width, int height, boolean forceRecycle)
			{
			if (Bitmaps.isUsable(bitmap))
				{
				if (bitmap != sourceBitmap)
					{
					sourceBitmap = bitmap;
					}

				Bitmap scaledBm = scaleBitmap(bitmap, width, height, forceRecycle);

				if (Bitmaps.isUsable(scaledBm))
					{
					// The outline is rebuilt on every rescale while outlining is on. When
					// outlining is off, an older outlinedBitmap may remain, but onDraw ignores it
					// because it also checks isOutlined.
					if (isOutlined())
						{
						Bitmap mutable = Bitmap.createBitmap(scaledBm);
						outlinedBitmap = AppInitializer.createOutline(getContext(), mutable);
						}

					// A drawable of its own (setImageBitmap reuses one), recorded so that a later size
					// change rescales the source bitmap and not this scaled copy.
					super.setImageDrawable(new BitmapDrawable(getResources(), scaledBm));//Calls invalidate()
					lastDrawable = getDrawable();

					scaledBitmap = scaledBm;
					}
				}
			}

		public AutoSizeImageView(Context context, AttributeSet attrs)
			{
			super(context, attrs);

			initFromContext(context);

			readAttributes(attrs);
			}

		/**
		 * Only ever scales down. Each axis is capped at the smaller of the bitmap and view sizes,
		 * and the scale fits both caps. For example, a 400x200 bitmap in a 100x100 view gives caps
		 * of 100x100 and scale min(0.25, 0.5) = 0.25, so the result is 100x50. A 50x50 bitmap in a
		 * 200x200 view gets scale 1. Returns null for a null bitmap, for a bitmap whose smaller
		 * side is 1 or less, and for a capped box whose smaller side is 1 or less unless
		 * forceRecycle is set. Exceptions are reported and also yield null.
		 */
		public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean forceRecycle)
			{
			Bitmap scaledBitmap = null;

			if (bitmap != null)
				{
				try
					{
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					int maxBitmapWidth = Math.min(bitmapWidth, width);
					int maxBitmapHeight = Math.min(bitmapHeight, height);

					int maxMinBitmapDim = Math.min(maxBitmapWidth, maxBitmapHeight);
					int minBitmapDim = Math.min(bitmapWidth, bitmapHeight);

					if ((forceRecycle || maxMinBitmapDim > 1) && minBitmapDim > 1)
						{
						float scale;

						if (maxBitmapWidth > 0 && maxBitmapHeight > 0)
							{
							//Scale to fit both maxBitmapWidth x maxBitmapHeight
							scale = Math.min((float) maxBitmapWidth / bitmapWidth, (float) maxBitmapHeight / bitmapHeight);
							}
						else
							{
							//Scale to fit one of maxBitmapWidth x maxBitmapHeight
							scale = (maxBitmapWidth > 0) ? ((float) maxBitmapWidth / bitmapWidth) :
									((float) maxBitmapHeight / bitmapHeight);
							}

						scaledBitmap = StringUtils.scaleBitmap(bitmap, scale);
						}
					}
				catch (Exception e) 
					{
					ErrorReporter.report(e);
					}
				}

			return scaledBitmap;
			}

		public void clearImage()
			{
			// Dropping the resource id makes the next update take the drawable path instead of
			// reloading the resource.
			bitmapResId = 0;
			
			super.setImageDrawable(null);
			}
		
		public boolean isOutlined()
			{
			return outlined;
			}
		
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public boolean getAdjustViewBounds()
			{	
			// Before JELLY_BEAN, ImageView has no such getter, so the value recorded by
			// setAdjustViewBounds is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
				return super.getAdjustViewBounds();
				}
			else
				{
				return adjustViewBounds;
				}
			}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public int getMaxHeight()
			{	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
				return super.getMaxHeight();
				}
			else
				{
				return maxHeightFallback;
				}
			}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public int getMaxWidth()
			{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
				return super.getMaxWidth();
				}
			else
				{
				return maxWidthFallback;
				}
			}
		
		@Override
		public void invalidate()
			{
			if (!drawingOutline)
				{
				super.invalidate();
				}
			}

		@Override
		protected void onDraw(Canvas canvas)
			{
			if (isOutlined() && outlinedBitmap != null)
				{
				//Draw the tinted outline first; invalidation is suppressed while the images are swapped
				drawingOutline = true;

				// The real drawable and filter are saved so they can be restored before the second
				// draw paints the image over the outline.
				Drawable oldDrawable = getDrawable();
				ColorFilter oldColorFilter = getColorFilter();

                setColorFilter(outlineColor, PorterDuff.Mode.SRC_ATOP);
                setImageBitmap(outlinedBitmap);

                super.onDraw(canvas);

				setColorFilter(oldColorFilter);
				// Putting back the same Drawable object keeps it identical to lastDrawable, so the
				// next update does not treat the swap as a new image.
				setImageDrawable(oldDrawable);

				drawingOutline = false;
				}
			
			super.onDraw(canvas);
			}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

			boolean resizeWidth = false;
			boolean resizeHeight = false;

			int maxWidth = 0;
			int maxHeight = 0;

			float bitmapAspectRatio = 0;

			// Without size information for the resource, the sizes stay 0 and no resizing happens,
			// so the view measures from padding and its minimum size alone.
			AppInitializer.BitmapSize bInfo = bitmapLoader.getBitmapSize(getContext(), bitmapResId);

			if (bInfo != null)
				{
				maxWidth = bInfo.width;
				maxHeight = bInfo.height;

				// Sizes are clamped to at least 1 so the aspect ratio below never divides by zero.
				if (maxWidth <= 0)
					{
					maxWidth = 1;
					}

				if (maxHeight <= 0)
					{
					maxHeight = 1;
					}

				if (getAdjustViewBounds())
					{
					resizeWidth = widthSpecMode != MeasureSpec.EXACTLY;
					resizeHeight = heightSpecMode != MeasureSpec.EXACTLY;

					// Get bitmap aspect ratio
					bitmapAspectRatio = (float) maxWidth / (float) maxHeight;
					}
				}

			int newWidth;
			int newHeight;

			int paddingWidth = getPaddingLeft() + getPaddingRight();
			int paddingHeight = getPaddingTop() + getPaddingBottom();

			int maxViewWidth = getMaxWidth();
			int maxViewHeight = getMaxHeight();

			if (!resizeWidth && !resizeHeight)
				{
				/**
				 * Desired dimensions based on the bitmap's size
                 */
				// We either don't want to preserve the bitmap's aspect ratio,
				// or we are not allowed to change view dimensions
				// Just measure in the normal way
				maxWidth += paddingWidth;
				maxHeight += paddingHeight;

				maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
				maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

				newWidth = resolveSize(maxWidth, widthMeasureSpec);
				newHeight = resolveSize(maxHeight, heightMeasureSpec);
				}
			else
				{
				// Example with no padding: a 400x200 bitmap (ratio 2) and AT_MOST 300 for width
				// and 1000 for height first resolve to 300x200. The width try gives w = 400, which
				// is not at most 300, so it fails. The height try gives h = 300 / 2 = 150, which
				// is at most 200, so the result is 300x150.
				newWidth = maxWidth + paddingWidth;
				newHeight = maxHeight + paddingHeight;

				newWidth = resolveDimension(newWidth, maxViewWidth, widthMeasureSpec);
				newHeight = resolveDimension(newHeight, maxViewHeight, heightMeasureSpec);

				if (bitmapAspectRatio != 0)
					{
					float viewAspectRatio = (float) (newWidth - paddingWidth) / (newHeight - paddingHeight);

					// Bitmap aspect ratio and View aspect ratio are not equal;
					// We will try to resize the view's width first, then its height
					if (Math.abs(viewAspectRatio - bitmapAspectRatio) > 0.0000001)
						{
						boolean done = false;

						// Try to adjust the width to the height
						if (resizeWidth)
							{
							int w = (int) ((newHeight - paddingHeight) * bitmapAspectRatio) + paddingWidth;

							// With the height fixed, the width is re-resolved from w, so w
							// normally fits unless the spec or the maximum width clamps it.
							if (!resizeHeight && !legacySdk)
								{
								// The height is fixed, so the width may be resolved again from the computed one
								newWidth = resolveDimension(w, maxViewWidth, widthMeasureSpec);
								}

							if (w <= newWidth)
								{
								newWidth = w;
								done = true;
								}
							}

						// Try to adjust the height to the width
						if (!done && resizeHeight)
							{
							int h = (int) ((newWidth - paddingWidth) / bitmapAspectRatio) + paddingHeight;
							
							if (!resizeWidth && !legacySdk)
								{
								// The width is fixed, so the height may be resolved again from the computed one
								newHeight = resolveDimension(h, maxViewHeight, heightMeasureSpec);
								}

							if (h <= newHeight)
								{
								newHeight = h;
								}
							}
						}
					}
				}

			setMeasuredDimension(newWidth, newHeight);
			}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
			super.onSizeChanged(w, h, oldw, oldh);
			
			// Rescales only on a real size change, without forcing, so sizes of 1 or less on the
			// capped box leave the current image in place.
			if (w != oldw || h != oldh)
				{
				updateBitmap(w, h, false);
				}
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
		public void setAdjustViewBounds(boolean adjustViewBounds)
			{
			this.adjustViewBounds = adjustViewBounds;
			
			super.setAdjustViewBounds(adjustViewBounds);
			}
		
		public void setBitmapResource(int resId)
			{
			bitmapResId = resId;
			
			// Forcing makes scaleBitmap proceed even when the capped box is tiny, so a new
			// resource replaces the old image.
			scheduleUpdate(true);
			}
		
		/**
		 * Routes resource images through the sized loading path instead of ImageView's own
		 * full-size decode.
		 */
		@Override
		public void setImageResource(int resId)
			{
			bitmapResId = resId;
			setBitmapResource(resId);
			}
		
		public void setIsOutlined(boolean outlined)
			{
			boolean oldOutlined = this.outlined;
			
			this.outlined = outlined;
			
			// The image is rescaled only on an actual change, which rebuilds the outline when
			// outlining is turned on.
			if (oldOutlined != outlined)
				{
				scheduleUpdate(false);
				}
			}
		
		@Override
		public void setMaxHeight(int maxHeight)
			{
			maxHeightFallback = maxHeight;
			
			super.setMaxHeight(maxHeight);
			}

		@Override
		public void setMaxWidth(int maxWidth)
		{
			maxWidthFallback = maxWidth;
			
			super.setMaxWidth(maxWidth);
			}

		public void setOutlineColor(int outlineColor)
			{
			this.outlineColor = outlineColor;
			
			paint.setColorFilter(new PorterDuffColorFilter(outlineColor, PorterDuff.Mode.SRC_ATOP));
			
			// Redraws with the new color. During the outline pass this call is dropped by the
			// invalidate override.
			invalidate();
			}

	}
