/*
 * Shows an image decoded or converted at the view's measured size on a shared background pool,
 * with an optional blurred outline drawn tinted behind it. A resource id, a size change or an
 * outline toggle leads through scheduleBitmapLoad or loadBitmap to executeOnPool, where the bitmap
 * is loaded from BitmapCache or converted from the current drawable. applyBitmap then scales it,
 * blurs the outline, publishes both and posts the drawable swap to the UI thread. Every load takes
 * a new id from requestCounter, and any load that is no longer the latest stops before publishing.
 * onMeasure sizes the view from the resource's natural size in the cache, keeping its aspect ratio
 * when adjustViewBounds is on.
 */
package lib.sublimis.ui;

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
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.ui.BitmapUtils;

import lib.sublimis.utils.MyUtils;

public class AutoSizeImageView extends AppCompatImageView {
    /**
     * Shared by every instance and created lazily by executeOnPool, so no pool exists until the
     * first load.
     */
    protected static final AtomicReference<ThreadUtils.ThreadPool> threadPool = new AtomicReference<>(null);
    protected final BitmapCache bitmapCache;
    protected final Paint paint;
    /**
     * Incremented for each load; it also serves as the lock that makes the latest-request check
     * and the publish of the scaled and outline bitmaps one step in applyBitmap.
     */
    protected final AtomicLong requestCounter;
    private volatile boolean adjustBounds;
    /**
     * Natural size of the resource image, set by onMeasure with each side at least 1 and zeroed by
     * resetBitmap; applyBitmap scales the outline from it.
     */
    protected volatile int bitmapHeight;
    /**
     * Nonzero makes loads decode this resource through the cache; zero makes them convert the
     * current drawable instead.
     */
    protected volatile int bitmapResource;
    protected volatile int bitmapWidth;
    /**
     * The drawable last converted or last set by a finished load, used to tell a newly set
     * drawable from one this view produced itself.
     */
    private volatile Drawable currentDrawable;
    /**
     * Set only during the outline pass in onDraw.
     */
    protected volatile boolean drawingOutline;
    private volatile boolean initialized;
    /**
     * True when the app targets API 17 or lower; onMeasure then skips re-resolving an adjusted
     * side against its measure spec.
     */
    private volatile boolean legacySdk;
    private volatile int maxHeightLimit;
    private volatile int maxWidthLimit;
    protected volatile Bitmap outlineBitmap;
    protected volatile boolean outlined;
    protected volatile int outlineColor;
    protected volatile Bitmap scaledBitmap;
    protected volatile Bitmap sourceBitmap;

    public AutoSizeImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initialized = false;
        this.currentDrawable = null;
        this.sourceBitmap = null;
        this.scaledBitmap = null;
        this.outlineBitmap = null;
        this.bitmapResource = 0;
        this.bitmapCache = BitmapCache.getInstance();
        this.outlined = false;
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.outlineColor = 0;
        this.drawingOutline = false;
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;
        this.adjustBounds = true;
        this.legacySdk = false;
        this.maxWidthLimit = Integer.MAX_VALUE;
        this.maxHeightLimit = Integer.MAX_VALUE;
        this.requestCounter = new AtomicLong();
        initFromContext(context);
        readAttributes(attributeSet);
    }

    /**
     * Returns the factor that fits width by height inside the maxima; each side is first clamped
     * to its maximum, so a positive result never exceeds 1. Example: 400 by 200 into 100 by 100
     * gives rw 0.25 and rh 0.5, result 0.25. A maximum of 0 or less makes only the other side
     * count, and if both are 0 or less the result is 0 or below.
     */
    public static float computeScale(int width, int height, int maxWidth, int maxHeight, boolean allowSmaller) {
        try {
            int iw = Math.min(width,  maxWidth);
            int ih = Math.min(height, maxHeight);

            int ii = Math.min(iw, ih);
            int ori = Math.min(width, height);

            // Returns -1 when the smaller original side is 1 or less, or when the smaller clamped
            // side is 1 or less and allowSmaller is false.
            final boolean canScale = ((allowSmaller || (ii > 1)) && (ori > 1));

            if (canScale) {
                if ((iw > 0) && (ih > 0)) {
                    float rw = iw / ((float) width);
                    float rh = ih / ((float) height);

                    return Math.min(rw, rh);
                } else if (iw > 0) {
                    return iw / ((float) width);
                } else {
                    return ih / ((float) height);
                }
            }

            return -1f;
        } catch (Exception e) {
            DebugLog.logThrowable(e);

            return -1f;
        }
    }

    /**
     * Gives -1 for a null bitmap.
     */
    public static float computeBitmapScale(Bitmap bitmap, int maxWidth, int maxHeight, boolean allowSmaller) {
        try {
            if (bitmap != null) {
                return computeScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight, allowSmaller);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        return -1f;
    }

    private void initFromContext(Context context) {
        this.legacySdk = context.getApplicationInfo().targetSdkVersion <= 17;
        this.initialized = true;
    }

    private boolean isLatestRequest(long requestId) {
        return MyUtils.isCurrent(this.requestCounter, requestId);
    }

    /**
     * Needs at least one target side above 1. The resource id and source bitmap are read on the
     * calling thread, so the pool task works on the values current at request time.
     */
    private void loadBitmap(final int targetWidth, final int targetHeight, final boolean allowSmaller) {
        if (this.initialized && ((targetWidth > 1) || (targetHeight > 1))) {
            final int resourceId = this.bitmapResource;
            final Bitmap bitmap = this.sourceBitmap;
            final long requestId = this.requestCounter.incrementAndGet();

            // Decoding runs off the UI thread; stale requests are dropped
            executeOnPool(new Runnable() {
                public void run() {
                    // Checked before loading to skip work already superseded, and again afterwards
                    // because a newer request may have arrived during the load.
                    if (isLatestRequest(requestId)) {
                        Bitmap loadedBitmap;
                        if (resourceId != 0) {
                            loadedBitmap = bitmapCache.loadBitmapFit(getContext(), resourceId, targetWidth, targetHeight, allowSmaller);
                        } else {
                            Drawable drawableAlpha = getDrawable();

                            // The same drawable with a source bitmap already present means nothing
                            // new is converted. The existing source bitmap is passed on.
                            if ((drawableAlpha == currentDrawable) && (bitmap != null)) {
                                loadedBitmap = bitmap;
                            } else {
                                currentDrawable = drawableAlpha;
                                loadedBitmap = BitmapCache.drawableToBitmap(drawableAlpha);
                            }
                        }

                        if (isLatestRequest(requestId)) {
                            applyBitmap(loadedBitmap, targetWidth, targetHeight, requestId, allowSmaller);
                        }
                    }
                }
            });
        }
    }

    private void reloadBitmap(boolean allowSmaller) {
        loadBitmap(getMeasuredWidth(), getMeasuredHeight(), allowSmaller);
    }

    /**
     * Before the first layout the measured size is 0, so the load is posted and retried with
     * whatever size is measured by then; if that is still too small, loadBitmap does nothing.
     */
    private void scheduleBitmapLoad(final boolean allowSmaller) {
        final int rooms = getMeasuredWidth();
        final int rooe = getMeasuredHeight();

        if ((rooms > 1) && (rooe > 1)) {
            loadBitmap(rooms, rooe, allowSmaller);
        } else {
            post(new Runnable() {
                public void run() {
                    reloadBitmap(allowSmaller);
                }
            });
        }
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.AutoSizeImageView, 0, 0);

            if (obtainStyledAttributes != null) {
                this.outlined = obtainStyledAttributes.getBoolean(R.styleable.AutoSizeImageView_outline, false);
                // The setters are used instead of plain assignment so the paint filter is built
                // and the first load is scheduled.
                setOutlineColor(obtainStyledAttributes.getColor(R.styleable.AutoSizeImageView_outlineColor, 0));
                setBitmapResource(obtainStyledAttributes.getResourceId(R.styleable.AutoSizeImageView_sourceBitmap, 0));
                obtainStyledAttributes.recycle();
            }
        }
    }

    /**
     * AT_MOST caps the desired size by both the spec size and maxSize, UNSPECIFIED only by
     * maxSize, and EXACTLY ignores both. Example: desired 300, max 250 and AT_MOST 200 give 200.
     */
    private int resolveMeasuredSize(int desiredSize, int maxSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case MeasureSpec.AT_MOST:
                return Math.min(Math.min(desiredSize, size), maxSize);
            case MeasureSpec.UNSPECIFIED:
                return Math.min(desiredSize, maxSize);
            case MeasureSpec.EXACTLY:
                return size;
            default:
                return desiredSize;
        }
    }

    /**
     * Runs on the pool thread or inline. Scaling and blurring happen outside the lock, so a newer
     * request can overtake this one, and then nothing is published.
     */
    private void applyBitmap(Bitmap bitmap, int width, int height, long requestId, boolean allowSmaller) {
        if (BitmapUtils.isValidBitmap(bitmap)) {
            // Keeps the unscaled bitmap so a later load of the same drawable rescales from it and
            // not from a scaled copy.
            if (bitmap != this.sourceBitmap) {
                this.sourceBitmap = bitmap;
            }

            final Bitmap scaleBitmap = scaleBitmap(bitmap, width, height, allowSmaller);

            if (BitmapUtils.isValidBitmap(scaleBitmap)) {
                final boolean buildOutline = isOutlined();
                Bitmap builtOutline = null;

                if (buildOutline) {
                    // The outline scale comes from the resource's natural size, not from the
                    // loaded bitmap; with no resource measured (0 by 0) it is -1.
                    float computeScale = computeScale(this.bitmapWidth, this.bitmapHeight, width, height, allowSmaller);
                    builtOutline = BitmapCache.blurWithScale(getContext(), scaleBitmap, computeScale);
                }

                synchronized (this.requestCounter) {
                    if (!isLatestRequest(requestId)) {
                        return;
                    }

                    if (buildOutline) {
                        this.outlineBitmap = builtOutline;
                    }

                    this.scaledBitmap = scaleBitmap;

                    post(new Runnable() {
                        public void run() {
                            // A drawable of its own (setImageBitmap reuses one), recorded so that a
                            // later load rescales the source bitmap and not this scaled copy.
                            AutoSizeImageView.super.setImageDrawable(new BitmapDrawable(getResources(), scaleBitmap));
                            currentDrawable = getDrawable();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null when the bitmap is null, the factor is not positive, or the side checks of
     * computeScale fail; otherwise it returns the bitmap scaled by that factor.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean allowSmaller) {
        try {
            Bitmap scaled = null;

            float computeBitmapScale = computeBitmapScale(bitmap, maxWidth, maxHeight, allowSmaller);

            if (bitmap != null && computeBitmapScale > 0.0f) {
                int iw = bitmap.getWidth();
                int ih = bitmap.getHeight();

                int iw2 = Math.min(iw, maxWidth);
                int ih2 = Math.min(ih, maxHeight);

                if ((allowSmaller || (Math.min(iw2, ih2) > 1)) && (Math.min(iw, ih) > 1)) {
                    scaled = MyUtils.scaleBitmap(bitmap, computeBitmapScale);
                }
            }

            return scaled;
        } catch (Exception e) {
            DebugLog.logThrowable(e);

            return null;
        }
    }

    public boolean getAdjustViewBounds() {
        return super.getAdjustViewBounds();
    }

    public int getMaxHeight() {
        return super.getMaxHeight();
    }

    public int getMaxWidth() {
        return super.getMaxWidth();
    }

    /**
     * Zeroing bitmapResource makes the next load convert the current drawable instead of decoding
     * a resource.
     */
    public void resetBitmap() {
        this.bitmapResource = 0;
        this.bitmapWidth = 0;
        this.bitmapHeight = 0;
        super.setImageDrawable(null);
    }

    /**
     * Suppressed during the outline pass, because the filter and image swaps in onDraw invalidate
     * the view and would otherwise schedule yet another draw.
     */
    public void invalidate() {
        if (!this.drawingOutline) {
            super.invalidate();
        }
    }

    public boolean isOutlined() {
        return this.outlined;
    }

    protected boolean executeOnPool(Runnable runnable) {
        boolean submitted = false;
        AtomicReference<ThreadUtils.ThreadPool> atomicReference = threadPool;

        // Double-checked creation, so concurrent first calls from several views build one pool.
        if (atomicReference.get() == null) {
            synchronized (atomicReference) {
                if (atomicReference.get() == null) {
                    atomicReference.set(new ThreadUtils.ThreadPool(5, 4, 4, Integer.MAX_VALUE, "ASIViewPool"));
                }
            }
        }

        ThreadUtils.ThreadPool pool = threadPool.get();

        if (pool != null) {
            submitted = pool.submitOrRun(runnable);
        }

        // Falls back to running on the calling thread
        if (!submitted && runnable != null) {
            runnable.run();

            return true;
        }

        // False only when the pool did not take the task and the runnable is null.
        return submitted;
    }

    /**
     * With an outline, draws twice: first the blurred outline with outlineColor applied through
     * SRC_ATOP, so only its opaque pixels take the colour, then the original filter and drawable
     * are restored and drawn over it.
     */
    protected void onDraw(Canvas canvas) {
        if (isOutlined() && this.outlineBitmap != null) {
            this.drawingOutline = true;

            Drawable drawableAlpha = getDrawable();
            ColorFilter colorFilter = getColorFilter();

            setColorFilter(this.outlineColor, PorterDuff.Mode.SRC_ATOP);
            setImageBitmap(this.outlineBitmap);
            super.onDraw(canvas);
            setColorFilter(colorFilter);
            setImageDrawable(drawableAlpha);
            this.drawingOutline = false;
        }

        super.onDraw(canvas);
    }

    /**
     * With adjustViewBounds and a side whose spec is not EXACTLY, sizes from the image plus
     * padding and then corrects one side to the aspect ratio. Otherwise the size is image plus
     * padding, at least the suggested minimum, resolved by resolveSizeAndState.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float aspectRatio;
        int iw;
        int ih;
        boolean resizeWidth;
        boolean resizeHeight;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);

        BitmapCache.ImageSize imageSize = this.bitmapCache.getImageSize(getContext(), this.bitmapResource);

        if (imageSize != null) {
            iw = imageSize.width;
            ih = imageSize.height;

            // Clamped to 1 so the aspect ratio never divides by zero.
            if (iw <= 0) {
                iw = 1;
            }

            if (ih <= 0) {
                ih = 1;
            }

            this.bitmapWidth = iw;
            this.bitmapHeight = ih;

            if (getAdjustViewBounds()) {
                resizeWidth = mode != MeasureSpec.EXACTLY;
                resizeHeight = mode2 != MeasureSpec.EXACTLY;
                aspectRatio = ((float) iw) / ih;
            } else {
                aspectRatio = 0.0f;
                resizeWidth = false;
                resizeHeight = false;
            }
        } else {
            aspectRatio = 0.0f;
            resizeWidth = false;
            resizeHeight = false;
            iw = 0;
            ih = 0;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int maxWidth = getMaxWidth();
        int maxHeight = getMaxHeight();

        int width;
        int height;

        if (resizeWidth || resizeHeight) {
            width = resolveMeasuredSize(iw + paddingLeft + paddingRight, maxWidth, widthMeasureSpec);
            height = resolveMeasuredSize(ih + paddingTop + paddingBottom, maxHeight, heightMeasureSpec);

            if (aspectRatio != 0.0f) {
                float contentHeight = (float) (height - paddingTop - paddingBottom);

                // Adjust one dimension to keep the image aspect ratio
                if (Math.abs(((float) (width - paddingLeft - paddingRight)) / contentHeight - aspectRatio) > 1.0E-7d) {
                    boolean widthAdjusted;
                    if (resizeWidth) {
                        int newWidth = ((int) (contentHeight * aspectRatio)) + paddingLeft + paddingRight;

                        if (!resizeHeight && !this.legacySdk) {
                            width = resolveMeasuredSize(newWidth, maxWidth, widthMeasureSpec);
                        }

                        // Width is only ever shrunk to the ratio; when the ratio needs a wider
                        // view, the height is reduced below instead.
                        widthAdjusted = newWidth <= width;

                        if (widthAdjusted) {
                            width = newWidth;
                        }
                    } else {
                        widthAdjusted = false;
                    }

                    if (!widthAdjusted && resizeHeight) {
                        int newHeight = ((int) (((float) (width - paddingLeft - paddingRight)) / aspectRatio)) + paddingTop + paddingBottom;
                        if (!resizeWidth && !this.legacySdk) {
                            height = resolveMeasuredSize(newHeight, maxHeight, heightMeasureSpec);
                        }

                        if (newHeight <= height) {
                            height = newHeight;
                        }
                    }
                }
            }
        } else {
            int max = Math.max((iw + (paddingLeft + paddingRight)), getSuggestedMinimumWidth());
            int max2 = Math.max((ih + (paddingTop + paddingBottom)), getSuggestedMinimumHeight());

            width = resolveSizeAndState(max, widthMeasureSpec, 0);
            height = resolveSizeAndState(max2, heightMeasureSpec, 0);
        }

        setMeasuredDimension(width, height);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each real size change reloads at the new size with allowSmaller false, so nothing is
        // scaled when the smaller fitted side is 1 or less.
        if ((w != oldw) || (h != oldh)) {
            loadBitmap(w, h, false);
        }
    }

    public void postInvalidate() {
        if (!this.drawingOutline) {
            super.postInvalidate();
        }
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    public void setBitmapResource(int resId) {
        if (resId != 0) {
            this.bitmapResource = resId;
            scheduleBitmapLoad(true);
        } else {
            resetBitmap();
        }
    }

    public void setImageResource(int resId) {
        this.bitmapResource = resId;
        // Routed through setBitmapResource, so the image goes through this class's load pipeline,
        // and 0 clears it.
        setBitmapResource(resId);
    }

    public void setIsOutlined(boolean outlined) {
        boolean wasOutlined = this.outlined;
        this.outlined = outlined;

        // Reloads only on a change, because applyBitmap builds the outline bitmap only when
        // outlined is set at load time.
        if (wasOutlined != outlined) {
            scheduleBitmapLoad(false);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeightLimit = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidthLimit = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    public void setOutlineColor(int color) {
        this.outlineColor = color;
        this.paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        // onDraw reads outlineColor on the next draw, so invalidating here applies the new colour
        // to the outline.
        invalidate();
    }
}
