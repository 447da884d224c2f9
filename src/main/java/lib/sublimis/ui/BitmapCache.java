/*
 * Loads Android image resources as bitmaps sized for the screen and keeps them in three in-memory
 * caches. One cache holds image bounds by resource id, one holds sampled decodes by resource id
 * and sample size, and one holds final scaled (optionally tinted) bitmaps by resource id, scale,
 * flag and tint. A typical load checks the final cache first. On a miss it reads the image bounds
 * by decoding only the header, picks a power-of-two sample size from the requested scale, decodes
 * at that size, rescales with MyUtils.scaleBitmap and stores the result. Each cache is a map from
 * a key to itself, guarded by its own monitor, and static helpers also blur bitmaps into halos,
 * combine layers and convert drawables.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import java.util.HashMap;

import androidx.appcompat.content.res.AppCompatResources;
import lib.sublimis.utils.MyUtils;
import app.log.DebugLog;

public class BitmapCache {

    /**
     * Maps each ImageSize to itself, so a lookup with a throwaway key returns the stored instance.
     * It is keyed by resource id only, and clearCaches leaves it untouched, so measured bounds
     * persist for the instance's lifetime.
     */
    private final HashMap<ImageSize, ImageSize> sizeCache = new HashMap<>();

    /**
     * Sampled decodes keyed by resource id plus sample size; every read and write synchronizes on
     * this map.
     */
    private final HashMap<SampleEntry, SampleEntry> sampleCache = new HashMap<>();

    /**
     * Final scaled bitmaps keyed by resource id, scale, flag and tint. The stored bitmap is not
     * part of the key, so it can be replaced in place without moving the entry.
     */
    private final HashMap<BitmapKey, BitmapKey> entryCache = new HashMap<>();

    /**
     * Reused probe key, so getEntry allocates nothing per lookup. Because it is shared and
     * mutated, touching it outside the entryCache lock would let two threads overwrite each
     * other's key fields.
     */
    private final BitmapKey entryKey = new BitmapKey(); // Must be accessed after sync on entryCache

    /**
     * Same reused-probe arrangement as entryKey, here for getSample.
     */
    private final SampleEntry sampleKey = new SampleEntry(); // Must be accessed after sync on sampleCache

    /**
     * -1 means not yet read; getScaleFactor fills it with 1 for large screens and 0 otherwise, and
     * clearCaches sets it back to -1.
     */
    private static volatile int largeScreen = -1;

    /**
     * -1 means not yet computed; once set it holds densityDpi / 320, e.g. 1.5 at 480 dpi.
     */
    private static volatile float densityScale = -1;
    /**
     * Pixels per dp, computed lazily by scaleForDisplay. A value of zero or less triggers a
     * recompute on the next call, and clearCaches does not reset it.
     */
    private static volatile float displayScale = 0;

    /**
     * The instance is created when this nested class is initialized, which happens on the first
     * getInstance call; JVM class initialization runs that once.
     */
    private static final class InstanceHolder {
        private final static BitmapCache instance = new BitmapCache();

        static BitmapCache get() {
            return instance;
        }
    }

    private BitmapCache() {
    }

    static public BitmapCache getInstance() {
        return InstanceHolder.get();
    }

    public static float scaleForDisplayDefault(Context pContext, float pScale) {
        return scaleForDisplay(pContext, 1.5f);
    }

    /**
     * Multiplies pScale by the pixels-per-dp value, e.g. density 2.0 and pScale 1.5 give 3.0. If
     * dpToPx yields zero or less, pScale is returned unchanged and the lookup is retried on the
     * next call.
     */
    public static float scaleForDisplay(Context pContext, float pScale) {
        if (displayScale <= 0) {
            displayScale = MyUtils.dpToPx(pContext, 1.0f);
        }

        return displayScale > 0 ? displayScale * pScale : pScale;
    }

    /**
     * Prefers the application context's Resources and falls back to the given context when
     * getApplicationContext returns null. Returns null for a null context or if any call throws.
     */
    public static Resources getResources2(Context pContext) {
        try {
            Resources res = null;

            Context contextToUse = pContext == null ? null : pContext.getApplicationContext();
            contextToUse = contextToUse == null ? pContext : contextToUse;

            res = contextToUse == null ? null : contextToUse.getResources();

            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Radius from the ratio of a new minimum side to an original one, e.g. 300 against 100 gives
     * (3 - 1) / 2 = 1.0. Without a positive original it is pMin / 100, e.g. 250 gives 2.5. Values
     * under 0.001 become 0, including every ratio below 1, and the result is capped at 25.
     */
    private static float computeBlurRadius(int pOriginalMin, int pMin) {
        float RADIUS_MIN = 0.001f;
        float RADIUS_MAX = 25.0f;

        float r;

        if (pOriginalMin > 0) {
            r = ((float) pMin / (float) pOriginalMin - 1) / 2;
        } else {
            r = (float) pMin / 100;
        }

        r = r < RADIUS_MIN ? 0 : r;
        r = Math.min(r, RADIUS_MAX);

        return r;
    }

    /**
     * Requires both sides to be at least 2 pixels, so the 1-pixel bitmaps that
     * drawableToBitmapWithCopy produces for size-less drawables count as invalid.
     */
    private static boolean isValidBitmap(Bitmap b) {
        return b != null && Math.min(b.getWidth(), b.getHeight()) > 1;
    }

    /**
     * Returns the source unchanged when it is null or empty. Otherwise the radius comes from
     * scaleForDisplayDefault, and blurAndDraw combines the halo with the source.
     */
    public static Bitmap blurForContext(Context context, Bitmap source) {
        Bitmap result = source;

        if (source != null) {
            int sourceMin = Math.min(source.getWidth(), source.getHeight());
            if (sourceMin > 0) {
                result = blurAndDraw(source, scaleForDisplayDefault(context, sourceMin));
            }
        }

        return result;
    }

    /**
     * blurBitmap yields a halo built from the source's alpha, and drawing the source at the origin
     * on top places the original image over its own blurred outline. Any exception or error, such
     * as out of memory, is logged, and whatever blurBitmap returned is passed back as is.
     */
    public static Bitmap blurAndDraw(Bitmap source, float radius) {
        Bitmap result = blurBitmap(source, radius);

        if (result != null) {
            try {
                Canvas canvas = new Canvas(result);

                canvas.drawBitmap(source, 0, 0, null);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            } catch (Error e) {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }


    /**
     * Picks the largest power of two that, dividing pOriginalMaxSide, still stays at or above
     * pMaxSide plus ten percent. For pMaxSide 100 and original 1000 the threshold is 110: 1000/8 =
     * 125 passes and 1000/16 = 62 fails, so the result is 8. Non-positive input, or an original
     * already below the threshold, gives 1.
     */
    public static int computeInSampleSize(int pMaxSide, int pOriginalMaxSide) {
        int result = 1;

        if (pMaxSide > 0 && pOriginalMaxSide > 0) {

            // Integer division: for pMaxSide 9 the margin is 0, so the threshold equals pMaxSide.
            int threshold = pMaxSide + pMaxSide / 10;

            // Largest power of two that still keeps the sampled side at or above the threshold
            for (int sample = 1; pOriginalMaxSide / sample >= threshold; sample <<= 1) {
                result = sample;
            }
        }

        return result;
    }


    /**
     * Derives a factor with computeBlurRadius(-1, ...), which is the minimum side divided by 100
     * and capped at 25 (e.g. 0.5 for a 50-pixel side), and hands it to resizeBitmap. Null or empty
     * bitmaps pass through untouched.
     */
    public static Bitmap prepareBitmap(Context pContext, Bitmap pBitmap) {
        Bitmap result = pBitmap;

        if (pBitmap != null) {
            int sourceMin = Math.min(pBitmap.getWidth(), pBitmap.getHeight());
            if (sourceMin > 0) {
                result = resizeBitmap(pBitmap, computeBlurRadius(-1, sourceMin));
            }
        }

        return result;
    }

    public static Bitmap resizeBitmap(Bitmap pBitmap, float pFactor) {
        Bitmap result = pBitmap;

        return result;
    }

    /**
     * Turns a nullable tint into a cache key value, with null becoming 0.
     */
    public static int intOrZero(Integer pInt) {
        int result;

        result = pInt != null ? pInt.intValue() : 0;

        return result;
    }

    /**
     * Serves as both key and value in sizeCache. Equality and hash use resId alone, so width and
     * height can be updated in place on a stored instance without breaking its lookup.
     */
    public static class ImageSize {
        public volatile int resId = 0;
        public volatile int width = 0;
        public volatile int height = 0;

        public ImageSize(int pResId, int pWidth, int pHeight) {
            resId = pResId;
            width = pWidth;
            height = pHeight;
        }

        /**
         * Lookup-only form with zero sizes, used by getSize to probe sizeCache.
         */
        public ImageSize(int pResId) {
            resId = pResId;
        }

        @Override
        public boolean equals(Object pObject) {
            if (this == pObject) {
                return true;
            }
            if (pObject instanceof ImageSize) {
                ImageSize that = (ImageSize) pObject;
                if (this.resId == that.resId) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + resId;
            return result;
        }
    }

    private ImageSize createAndCacheSize(int pResId, int pWidth, int pHeight) {
        return cacheSize(new ImageSize(pResId, pWidth, pHeight));
    }

    /**
     * Merges into the stored instance under the sizeCache lock. An existing entry keeps its old
     * width or height wherever the new value is zero or negative, and that entry is returned;
     * otherwise the new object becomes the stored entry. Returns null for null input or if
     * anything throws. getSize takes the same lock again, which Java allows because monitors are
     * reentrant.
     */
    private ImageSize cacheSize(ImageSize pSize) {
        ImageSize result = null;

        try {
            if (pSize != null) {
                synchronized (sizeCache) {
                    ImageSize cachedSize = getSize(pSize.resId);
                    if (cachedSize != null) {
                        result = cachedSize;
                        result.width = pSize.width > 0 ? pSize.width : result.width;
                        result.height = pSize.height > 0 ? pSize.height : result.height;
                    } else {
                        result = pSize;
                        sizeCache.put(result, pSize);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    private SampleEntry createAndCacheSample(int pResId, Bitmap pBitmap, int pSampleSize) {
        return cacheSample(new SampleEntry(pResId, pBitmap, pSampleSize));
    }

    /**
     * Same merge for sampled decodes. An existing entry for the resource id and sample size gets
     * the new bitmap, even a null one, and is returned, so callers always hold the stored
     * instance. Null input or a thrown exception yields null.
     */
    private SampleEntry cacheSample(SampleEntry pEntry) {
        SampleEntry result = null;

        try {
            if (pEntry != null) {
                synchronized (sampleCache) {

                    SampleEntry cachedEntry = getSample(pEntry.resId, pEntry.sampleSize);

                    if (cachedEntry != null) {
                        result = cachedEntry;
                        result.bitmap = pEntry.bitmap;
                    } else {
                        result = pEntry;
                        sampleCache.put(result, pEntry);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Same pattern for final bitmaps, matched on size, scale, flag and tint. The bitmap of a
     * stored entry is overwritten rather than a second entry being added.
     */
    private BitmapKey cacheEntry(BitmapKey pEntry) {
        BitmapKey result = null;

        try {
            if (pEntry != null) {
                synchronized (entryCache) {
                    BitmapKey cachedEntry = getEntry(pEntry.size, pEntry.scale, pEntry.flag, pEntry.tint);

                    if (cachedEntry != null) {
                        result = cachedEntry;
                        result.bitmap = pEntry.bitmap;
                    } else {
                        result = pEntry;
                        entryCache.put(result, pEntry);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The result of cacheEntry is discarded; callers return their own bitmap.
     */
    private void createAndCacheEntry(int pSize, Bitmap pBitmap, float pScale, boolean pFlag, int pTint) {
        cacheEntry(new BitmapKey(pSize, pBitmap, pScale, pFlag, pTint));
    }

    /**
     * Identity is resId plus sampleSize, and bitmap is excluded from equals and hashCode, so the
     * bitmap may change while the entry sits in sampleCache. Changing resId or sampleSize of a
     * stored entry would leave it under the wrong hash.
     */
    private static class SampleEntry {
        volatile int resId = 0;
        volatile int sampleSize = 1;
        volatile Bitmap bitmap = null;

        public SampleEntry() {
            reset();
        }

        public SampleEntry(int pResId, Bitmap pBitmap, int pSampleSize) {
            this.resId = pResId;
            this.bitmap = pBitmap;
            this.sampleSize = pSampleSize;
        }

        /**
         * Restores defaults before getSample fills the shared probe key.
         */
        public final void reset() {
            this.resId = 0;
            this.bitmap = null;
            this.sampleSize = 1;
        }

        @Override
        public boolean equals(Object pObject) {
            if (this == pObject) {
                return true;
            }
            if (pObject instanceof SampleEntry) {
                SampleEntry that = (SampleEntry) pObject;
                if (this.resId == that.resId &&
                        this.sampleSize == that.sampleSize) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + resId;
            result = 31 * result + sampleSize;
            return result;
        }
    }

    /**
     * Identity is size, scale, flag and tint; callers put the resource id in size. Bitmap is
     * excluded from equality, so replacing it keeps the entry findable, but the four key fields of
     * a stored entry must not change.
     */
    private static class BitmapKey {
        volatile int size = 0;
        volatile float scale = 1;
        volatile boolean flag = false;
        volatile int tint = 0;
        volatile Bitmap bitmap = null;

        public BitmapKey() {
            reset();
        }

        public BitmapKey(int pSize, Bitmap pBitmap, float pScale, boolean pFlag, int pTint) {
            this.size = pSize;
            this.bitmap = pBitmap;
            this.scale = pScale;
            this.flag = pFlag;
            this.tint = pTint;
        }

        public final void reset() {
            this.size = 0;
            this.bitmap = null;
            this.scale = 1;
            this.flag = false;
            this.tint = 0;
        }

        @Override
        public boolean equals(Object pObject) {
            if (this == pObject) {
                return true;
            }
            if (pObject instanceof BitmapKey) {
                BitmapKey that = (BitmapKey) pObject;
                if (this.size == that.size &&
                        this.scale == that.scale &&
                        this.flag == that.flag &&
                        this.tint == that.tint) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + size;
            result = 31 * result + Float.floatToIntBits(scale);
            result = 31 * result + (flag ? 1 : 0);
            result = 31 * result + tint;
            return result;
        }
    }

    /**
     * Returns pScale times a screen factor times densityDpi / 320. For example, pScale 1 with
     * pFlag true on a screen that is not large at 480 dpi gives 1 × 0.5 × 1.5 = 0.75. With pFlag
     * false the screen factor is 1. A null context, or an exception (logged), gives 1.0.
     */
    public static float getScaleFactor(Context context, float pScale, boolean pFlag) {
        float result = 1.0f;

        if (context != null) {
            try {
                float scale = 1.0f;

                if (pFlag) {
                    // The resource boolean is read once and kept as 1 or 0 in the static field
                    // until clearCaches resets it.
                    if (largeScreen < 0) {
                        largeScreen = MyUtils.getResourceBoolean(context, R.bool.isScreenSizeLarge, false) ? 1 : 0;
                    }

                    scale = largeScreen > 0 ? 1.0f : 0.5f;
                }

                if (densityScale < 0) {
                    densityScale = MyUtils.getDensityDpi(context) / 320.0f;
                }

                result = pScale * scale * densityScale;
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }

    /**
     * Allocates a fresh probe here instead of a shared one; the lock still guards the HashMap
     * against concurrent puts.
     */
    private ImageSize getSize(int pResId) {
        synchronized (sizeCache) {
            ImageSize imageSize = new ImageSize(pResId);

            return sizeCache.get(imageSize);
        }
    }

    /**
     * Also called from inside cacheSample's lock on the same monitor, which reentrancy permits.
     */
    private SampleEntry getSample(int pResId, int pSampleSize) {
        synchronized (sampleCache) {
            sampleKey.reset();

            sampleKey.resId = pResId;
            sampleKey.sampleSize = pSampleSize;

            return sampleCache.get(sampleKey);
        }
    }

    /**
     * Returns the cached bounds or measures them. inJustDecodeBounds makes BitmapFactory read only
     * the header, returning no bitmap but filling outWidth and outHeight, and DENSITY_NONE with
     * inScaled false keeps those at the raw pixel size. Failures, including out of memory, and
     * zero sizes return null without caching, so the next call measures again.
     */
    public ImageSize getImageSize(Context pContext, int pResId) {
        ImageSize result = getSize(pResId);

        if (result == null) {
            try {
                Resources res = getResources2(pContext);

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                opt.inScaled = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inDensity = Bitmap.DENSITY_NONE;
                opt.inTargetDensity = Bitmap.DENSITY_NONE;


                BitmapFactory.decodeResource(res, pResId, opt);

                int width = opt.outWidth;
                int height = opt.outHeight;

                if (width > 0 && height > 0) {
                    result = createAndCacheSize(pResId, width, height);
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }

        return result;
    }

    /**
     * Returns null for a null context or when the lookup throws, for example for an unknown
     * resource id.
     */
    public static Drawable loadDrawable(Context pContext, int pResourceId) {
        Drawable result = null;

        if (pContext != null) {
            try {
                result = AppCompatResources.getDrawable(pContext, pResourceId);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other
     * drawables loaded from the same resource. SRC_ATOP paints the tint only where the image is
     * opaque, keeping its shape. A null tint clears any existing filter instead.
     */
    public static Drawable loadTintedDrawable(Context pContext, int pResourceId, Integer pTintColor) {
        Drawable result = null;

        result = loadDrawable(pContext, pResourceId);

        if (result != null) {
            if (pTintColor != null) {
                result = result.mutate();
                result.setColorFilter(new PorterDuffColorFilter(pTintColor.intValue(), PorterDuff.Mode.SRC_ATOP));
            } else {
                result.setColorFilter(null);
            }
        }

        return result;
    }

    /**
     * Loads the resource sampled for the needed size and scales it to fit within pNeededWidth x pNeededHeight.
     */
    public Bitmap loadBitmapFit(Context pContext, int pResId, int pNeededWidth, final int pNeededHeight, boolean pApplyCorrection) {
        Bitmap result = null;

        do {
            // Continues when a correction is requested or both sizes are positive;
            // loadScaledBitmap still returns null unless both sizes are positive.
            if (pApplyCorrection || (pNeededWidth > 0 && pNeededHeight > 0)) {
            } else {
                break;
            }

            Bitmap originalBitmap = loadScaledBitmap(pContext, pResId, pNeededWidth, pNeededHeight);
            result = originalBitmap;

            if (isValidBitmap(originalBitmap)) {
                // Fits inside the box by taking the smaller ratio, e.g. 400×400 into 200×100 gives
                // min(0.5, 0.25) = 0.25, which is 100×100. When the sampled bitmap is invalid, it
                // is returned unscaled, possibly null.
                float scale = (float) pNeededWidth / (float) originalBitmap.getWidth();
                scale = Math.min(scale, (float) pNeededHeight / (float) originalBitmap.getHeight());
                result = MyUtils.scaleBitmap(originalBitmap, scale);
            }
        } while (false);

        return result;
    }

    /**
     * Fits the image the same way as loadBitmapFit and also returns a blurred halo of the fitted
     * bitmap. The halo radius uses the fit scale, so blurWithScale can compensate for how much the
     * image shrank or grew. First is null when loading fails, and second stays null whenever first
     * is invalid.
     */
    public Pair<Bitmap, Bitmap> loadBitmapPair(Context pContext, int pResId, int pNeededWidth, final int pNeededHeight, boolean pApplyCorrection) {
        Bitmap first = null;
        Bitmap second = null;

        do {
            if (pApplyCorrection || (pNeededWidth > 0 && pNeededHeight > 0)) {
            } else {
                break;
            }

            first = loadScaledBitmap(pContext, pResId, pNeededWidth, pNeededHeight);

            if (isValidBitmap(first)) {
                float scale = (float) pNeededWidth / (float) first.getWidth();
                scale = Math.min(scale, (float) pNeededHeight / (float) first.getHeight());

                first = MyUtils.scaleBitmap(first, scale);
                second = blurWithScale(pContext, first, scale);
            }
        } while (false);

        return new Pair<>(first, second);
    }

    /**
     * The sample size depends only on the image bounds and the requested box, so different
     * requests that map to the same power of two share one sampleCache entry. Returns null for
     * non-positive sizes, unknown bounds, or a bitmap under 2 pixels on a side.
     */
    private Bitmap loadScaledBitmap(Context pContext, int pResId, int pNeededWidth, int pNeededHeight) {
        Bitmap result = null;

        do {
            if (pNeededWidth > 0 && pNeededHeight > 0) {
            } else {
                break;
            }

            ImageSize imageSize = getImageSize(pContext, pResId);

            if (imageSize != null && imageSize.width > 0 && imageSize.height > 0) {
            } else {
                break;
            }

            float scale = (float) pNeededWidth / (float) imageSize.width;
            scale = Math.min(scale, (float) pNeededHeight / (float) imageSize.height);

            // Example: a 1000×800 image fitted into 200×200 gives scale = min(0.2, 0.25) = 0.2 and
            // minimum side 800. That makes a target of 160 and a threshold of 176, so the sample
            // size is 4 and the decode is 250×200.
            int sampleSize = Math.min(imageSize.width, imageSize.height);
            int maxSide = Math.round(scale * sampleSize);
            sampleSize = computeInSampleSize(maxSide, sampleSize);

            SampleEntry sampleEntry = getSample(pResId, sampleSize);

            // A cached entry whose bitmap is null counts as a miss and is decoded again;
            // cacheSample then replaces its bitmap in place.
            if (sampleEntry == null || sampleEntry.bitmap == null) {
                DecodeResult decodedResult = decodeSampled(pContext, pResId, sampleSize);

                if (decodedResult != null) {
                    decodedResult.bitmap = prepareBitmap(pContext, decodedResult.bitmap);
                    sampleEntry = createAndCacheSample(pResId, decodedResult.bitmap, decodedResult.sampleSize);
                }
            }

            if (sampleEntry != null && isValidBitmap(sampleEntry.bitmap)) {
                result = sampleEntry.bitmap;
            }
        } while (false);

        return result;
    }

    /**
     * Returns the drawable's own Bitmap for a BitmapDrawable, not a copy.
     */
    public static Bitmap drawableToBitmap(Drawable pDrawable) {
        return drawableToBitmapWithCopy(pDrawable, false);
    }

    /**
     * Non-bitmap drawables, and any request with pCopy set, are rendered into a new ARGB_8888
     * bitmap at their intrinsic size. Sizes are clamped to at least 1 because drawables without an
     * intrinsic size report -1. Rendering through draw applies the drawable's color filter. Null
     * input gives null.
     */
    public static Bitmap drawableToBitmapWithCopy(Drawable pDrawable, boolean pCopy) {
        Bitmap result = null;

        if (pDrawable != null) {
            if (pDrawable instanceof BitmapDrawable && !pCopy) {
                try {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) pDrawable;
                    result = bitmapDrawable.getBitmap();
                } catch (Exception e) {
                    result = null;
                }
            } else {
                int drawableWidth = pDrawable.getIntrinsicWidth();
                int drawableHeight = pDrawable.getIntrinsicHeight();

                drawableWidth = Math.max(1, drawableWidth);
                drawableHeight = Math.max(1, drawableHeight);

                Bitmap bitmap = Bitmap.createBitmap(drawableWidth,
                        drawableHeight,
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                pDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                pDrawable.draw(canvas);

                result = bitmap;
            }
        }

        return result;
    }

    /**
     * Canvas cannot draw into HARDWARE bitmaps, so those, and null input, map to ARGB_8888; other
     * configs are kept.
     */
    public static Bitmap.Config getConfigOrDefault(Bitmap pBitmap) {
        Bitmap.Config result = Bitmap.Config.ARGB_8888;

        if (pBitmap != null) {
            Bitmap.Config bitmapConfig = pBitmap.getConfig();

            if (bitmapConfig != Bitmap.Config.HARDWARE) {
                result = bitmapConfig;
            }
        }

        return result;
    }

    /**
     * Holds the decoded bitmap and the sample size used. Width and height hold the decoded size
     * when built by decodeSampled, but the original bounds when built by decodeScaled.
     */
    public static class DecodeResult {

        volatile Bitmap bitmap = null;
        volatile int sampleSize = 1;
        volatile int width = 0;
        volatile int height = 0;

        public DecodeResult(Bitmap pBitmap, int pSampleSize, int pWidth, int pHeight) {
            this.bitmap = pBitmap;
            this.sampleSize = pSampleSize;
            this.width = pWidth;
            this.height = pHeight;
        }
    }

    /**
     * Draws both layers at the origin onto a canvas as large as the larger width and the larger
     * height, with the second over the first; e.g. 100×50 and 60×80 give 100×80. Returns null if
     * either input has a side under 2 pixels or if creation fails (logged).
     */
    public static Bitmap combineBitmaps(Bitmap pBitmapOne, Bitmap pBitmapTwo) {
        Bitmap result = null;

        if (isValidBitmap(pBitmapOne) && isValidBitmap(pBitmapTwo)) {
            try {
                int width = Math.max(pBitmapOne.getWidth(), pBitmapTwo.getWidth());
                int height = Math.max(pBitmapOne.getHeight(), pBitmapTwo.getHeight());

                Bitmap bitmapOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvasOverlay = new Canvas(bitmapOverlay);
                Paint paintOverlay = new Paint();
                paintOverlay.setFilterBitmap(true);

                paintOverlay.setAntiAlias(true);
                paintOverlay.setDither(true);

                canvasOverlay.drawBitmap(pBitmapOne, new Matrix(), paintOverlay);
                canvasOverlay.drawBitmap(pBitmapTwo, new Matrix(), paintOverlay);

                result = bitmapOverlay;
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            } catch (Error e) {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }

    /**
     * Scale 1 gives a correction of 1, so the radius multiplier is 0.35.
     */
    public static Bitmap blurDefault(Context pContext, Bitmap pBitmap) {
        return blurWithScale(pContext, pBitmap, 1.0f);
    }

    /**
     * Calculates blur radius for specified scale and blurs bitmap.
     *
     * @param pScale Scale to calculate the radius.
     */
    public static Bitmap blurWithScale(Context pContext, Bitmap pBitmap, float pScale) {
        Bitmap result = pBitmap;

        if (pBitmap != null) {
            int sourceMin = Math.min(pBitmap.getWidth(), pBitmap.getHeight());
            if (sourceMin > 0) {
                result = pBitmap;

                do {
                    float correction = 1f;

                    // The fourth root cubed makes correction equal to 1/scale^0.75; e.g. scale 16
                    // gives root 2, compensator 8, correction 0.125 and a multiplier of 0.04375.
                    // Tiny scales push the multiplier up until RADIUS_MAX caps it: scale 0.0001
                    // gives 350 before the cap of 2.
                    if (pScale > 0) {
                        double root = Math.sqrt(Math.sqrt(pScale));
                        double compensator = root * root * root;
                        if (compensator > 0) {
                            correction = (float) (1.0d / compensator);
                        }
                    }

                    float RADIUS_MULTIPLIER = correction * 0.35f;
                    float RADIUS_MAX = 2f;

                    float radius = Math.min(RADIUS_MAX, RADIUS_MULTIPLIER);

                    // The capped multiplier is then multiplied by the display-based factor from
                    // scaleForDisplayDefault.
                    radius *= scaleForDisplayDefault(pContext, sourceMin);

                    result = blurBitmap(pBitmap, radius);
                } while (false);
            }
        }

        return result;
    }

    /**
     * Returns the input when it is null, the radius is zero or negative, a side is zero, or
     * anything throws (logged). Otherwise returns a new bitmap of the same size holding only a
     * blurred outline.
     */
    public static Bitmap blurBitmap(Bitmap pBitmap, float pRadius) {
        Bitmap result = pBitmap;

        if (pBitmap != null && pRadius > 0.0f) {
            do {
                try {
                    boolean isValid = true;

                    isValid = isValid ? pBitmap.getWidth() > 0 : isValid;
                    isValid = isValid ? pBitmap.getHeight() > 0 : isValid;

                    if (!isValid) {
                        break;
                    }

                    int[] offset = {0, 0};

                    Paint maskPaint = new Paint();
                    // OUTER keeps only the blur outside the shape, so extractAlpha returns a mask
                    // of the halo around the opaque pixels and writes its position relative to the
                    // source into offset.
                    maskPaint.setMaskFilter(new BlurMaskFilter(pRadius, BlurMaskFilter.Blur.OUTER));

                    Bitmap alpha = pBitmap.extractAlpha(maskPaint, offset);

                    Bitmap output = Bitmap.createBitmap(pBitmap.getWidth(),
                            pBitmap.getHeight(),
                            getConfigOrDefault(pBitmap));

                    Canvas canvas = new Canvas(output);
                    Paint p = new Paint();
                    p.setFilterBitmap(true);

                    // The matrix multiplies alpha by 50 and clamps it, so faint halo pixels become
                    // nearly opaque: alpha 4 becomes 200, and anything from 6 up reaches 255.
                    final float BLACK = 50f;

                    // Amplify the alpha of the blurred mask
                    p.setColorFilter(new ColorMatrixColorFilter(new float[]{
                            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                            0.0f, 0.0f, 0.0f, BLACK, 0.0f}));

                    // With negative offsets the destination grows past each edge by that amount;
                    // e.g. offset -5 on a 100-wide bitmap spans -5 to 105, and the parts outside
                    // the output are clipped.
                    canvas.drawBitmap(alpha, null,
                            new Rect(offset[0],
                                    offset[1],
                                    pBitmap.getWidth() - offset[0],
                                    pBitmap.getHeight() - offset[1]),
                            p);

                    result = output;
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                } catch (Error e) {
                    DebugLog.logThrowable(e);
                }
            } while (false);
        }

        return result;
    }

    public void reset() {
        clearCaches();
    }

    /**
     * Resets the lazily read screen and density values and empties the sample and final caches.
     * sizeCache and displayScale are kept, and bitmaps are only dropped from the maps, not
     * recycled.
     */
    public void clearCaches() {
        densityScale = -1;
        largeScreen = -1;

        synchronized (sampleCache) {
            sampleCache.clear();
        }
        synchronized (entryCache) {
            entryCache.clear();
        }
    }

    public void recycle() {
        clearCaches();
    }

    /**
     * Checks entryCache under tint 0 and returns the stored bitmap on a hit. Otherwise it decodes
     * at a power-of-two sample, rescales, prepares, and caches the result under tint 0.
     */
    public Bitmap loadCachedBitmap(Context pContext, int pResId, float pScale, boolean pFlag) {
        Bitmap result = null;

        do {
            BitmapKey entry = getEntry(pResId, pScale, pFlag, 0);
            if (entry != null && entry.bitmap != null) {
                result = entry.bitmap;
                break;
            }

            DecodeResult decodedResult = decodeWithScale(pContext, pResId, pScale, pFlag, null);
            if (decodedResult != null) {
                Bitmap b = decodedResult.bitmap;
                int sampleSize = decodedResult.sampleSize;

                // Multiplying by sampleSize restates the factor relative to the original: sample 4
                // and a target factor of 0.2 scale the decoded bitmap by 0.8, giving 0.2 of the
                // original size.
                b = MyUtils.scaleBitmap(b, sampleSize * getScaleFactor(pContext, pScale, pFlag));

                result = prepareBitmap(pContext, b);
                createAndCacheEntry(pResId, result, pScale, pFlag, 0);
            }
        } while (false);

        return result;
    }

    public Bitmap loadBitmap(Context pContext, int pResId, float pScale, boolean pFlag) {
        return loadBitmapWithTint(pContext, pResId, pScale, pFlag, null);
    }

    /**
     * A null tint tries loadCachedBitmap first; a non-null tint, or a failed untinted load, goes
     * to loadTintedBitmap.
     */
    public Bitmap loadBitmapWithTint(Context pContext, int pResId, float pScale, boolean pFlag, Integer pTintColor) {
        Bitmap result = null;

        do {
            if (pTintColor == null) {
                result = loadCachedBitmap(pContext, pResId, pScale, pFlag);
            }

            if (result != null) {
                break;
            }

            result = loadTintedBitmap(pContext, pResId, pScale, pFlag, pTintColor);
        } while (false);

        return result;
    }

    /**
     * Returns a cached entry for the resource, scale, flag and tint if one exists. Untinted
     * resources are decoded with sampling; tinted ones, and any the decoder cannot read such as
     * vector drawables, are drawn from the drawable at sample size 1. The result is then rescaled,
     * prepared and cached.
     */
    public Bitmap loadTintedBitmap(Context pContext, int pResId, float pScale, boolean pFlag, Integer pTintColor) {
        Bitmap result = null;

        int sampleSize = 1;

        do {
            BitmapKey entry = getEntry(pResId, pScale, pFlag, pTintColor);
            if (entry != null && entry.bitmap != null) {
                result = entry.bitmap;
                break;
            }

            if (pTintColor == null) {
                // No tint
                DecodeResult decodedResult = decodeWithScale(pContext, pResId, pScale, pFlag, null);
                if (decodedResult != null) {
                    result = decodedResult.bitmap;
                    sampleSize = decodedResult.sampleSize;
                }
            }

            if (result == null) {
                // A copy is forced when tinting because a BitmapDrawable's raw bitmap would not
                // include the color filter.
                result = drawableToBitmapWithCopy(loadTintedDrawable(pContext, pResId, pTintColor), pTintColor != null);
            }

            // sampleSize stays 1 on the drawable path, so only the scale factor applies there.
            result = MyUtils.scaleBitmap(result, sampleSize * getScaleFactor(pContext, pScale, pFlag));

            result = prepareBitmap(pContext, result);
            createAndCacheEntry(pResId, result, pScale, pFlag, intOrZero(pTintColor));
        } while (false);

        return result;
    }

    /**
     * Fills the shared probe only while holding the entryCache lock; a null tint maps to 0, the
     * same value intOrZero stores.
     */
    private BitmapKey getEntry(int pResId, float pScale, boolean pFlag, Integer pTintColor) {
        int tint = pTintColor != null ? pTintColor.intValue() : 0;

        synchronized (entryCache) {
            entryKey.reset();

            entryKey.size = pResId;
            entryKey.scale = pScale;
            entryKey.flag = pFlag;
            entryKey.tint = tint;

            return entryCache.get(entryKey);
        }
    }

    /**
     * Converts pScale and pFlag into a screen and density factor with getScaleFactor, then decodes
     * with that factor.
     */
    public DecodeResult decodeWithScale(Context pContext, int pResId, float pScale, boolean pFlag, ImageSize pOriginalSize) {
        return decodeScaled(pContext, pResId, getScaleFactor(pContext, pScale, pFlag), pOriginalSize);
    }

    /**
     * Decodes the whole resource with the given sample size and no density scaling, e.g. sample 4
     * turns 1000×800 into 250×200. Returns null when decoding yields nothing or throws, including
     * out of memory.
     */
    public DecodeResult decodeSampled(Context pContext, int pResId, int pSampleSize) {
        DecodeResult result = null;

        try {
            Resources res = getResources2(pContext);

            BitmapFactory.Options opt;

            opt = new BitmapFactory.Options();
            opt.inSampleSize = pSampleSize;
            opt.inJustDecodeBounds = false;
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inDensity = Bitmap.DENSITY_NONE;
            opt.inTargetDensity = Bitmap.DENSITY_NONE;

            Bitmap b = null;

            b = BitmapFactory.decodeResource(res, pResId, opt);

            if (b != null) {
                int width = opt.outWidth;
                int height = opt.outHeight;

                result = new DecodeResult(b, pSampleSize, width, height);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError er) {
        }

        return result;
    }

    /**
     * Uses pOriginalSize when given, otherwise the cached or measured bounds, and picks the sample
     * size from the minimum side times pScale, as loadScaledBitmap does. For example, 600×900 at
     * factor 0.75 gives a target of 450 and a threshold of 495, so the sample is 1 because 600/2 =
     * 300 falls short. Returns null when the bounds are unknown or decoding fails.
     */
    public DecodeResult decodeScaled(Context pContext, int pResId, float pScale, ImageSize pOriginalSize) {
        DecodeResult result = null;

        try {
            do {
                ImageSize imageSize = pOriginalSize;

                if (imageSize == null) {
                    imageSize = getImageSize(pContext, pResId);
                }

                if (imageSize != null) {
                } else {
                    break;
                }

                int width = imageSize.width;
                int height = imageSize.height;

                int sampleSize = Math.min(width, height);
                int maxSide = Math.round(pScale * sampleSize);
                sampleSize = computeInSampleSize(maxSide, sampleSize);

                do {
                    Resources res = getResources2(pContext);

                    BitmapFactory.Options opt;

                    opt = new BitmapFactory.Options();
                    opt.inSampleSize = sampleSize;
                    opt.inJustDecodeBounds = false;
                    opt.inScaled = false;
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opt.inDensity = Bitmap.DENSITY_NONE;
                    opt.inTargetDensity = Bitmap.DENSITY_NONE;

                    Bitmap b = null;

                    b = BitmapFactory.decodeResource(res, pResId, opt);

                    if (b != null) {
                    } else {
                        break;
                    }

                    result = new DecodeResult(b, sampleSize, width, height);
                } while (false);
            } while (false);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        return result;
    }

}
