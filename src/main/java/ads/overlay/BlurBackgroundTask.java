/*
 * Builds the background drawable for an overlay dialog from a cached bitmap, blurring it with
 * RenderScript when the ad config allows. process() looks the bitmap up in GpsController's cache
 * by config.s and does nothing when none is cached. The blur runs only when config.q is true and
 * config.r is within (0, 25]. Otherwise, or if RenderScript throws a RuntimeException, the
 * unblurred bitmap is used. The finished drawable is applied by posting a BackgroundSetter to
 * ScheduledMapUpdater.handler.
 */
package ads.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.ads.internal.zzl;

import java.util.Objects;

import adservices.GpsController;

import adutil.BackgroundTask;
import adutil.ScheduledMapUpdater;

final class BlurBackgroundTask extends BackgroundTask {

    final DialogBuilder overlayHolder;

    BlurBackgroundTask(DialogBuilder builder, byte[] bytes) {
        super();
        this.overlayHolder = Objects.requireNonNull(builder);
    }

    @Override
    public final void process() {
        DialogBuilder holder = overlayHolder;
        Bitmap bitmap = GpsController.getCache().get(holder.adInfo.adConfig.s);

        if (bitmap != null) {
            GpsController.refresh();

            BitmapDrawable drawable;
            zzl config = holder.adInfo.adConfig;
            boolean blurEnabled = config.q;
            float radius = config.r;
            Context context = holder.context;

            // ScriptIntrinsicBlur accepts radii only in (0, 25], so any radius outside that range,
            // or config.q false, keeps the bitmap unblurred; for example r = 30 skips the blur.
            if (!blurEnabled || (radius <= 0.0F) || (radius > 25.0F))
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            else {
                try {
                    // Input and output bitmaps share the source's width and height, so the two
                    // Allocations built from them have the same dimensions.
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                    Bitmap blurred = Bitmap.createBitmap(resized);
                    RenderScript renderScript = RenderScript.create(context);

                    ScriptIntrinsicBlur input;
                    Allocation tmpAllIn;
                    Allocation tmpAllOut;

                    input = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                    tmpAllIn = Allocation.createFromBitmap(renderScript, resized);
                    tmpAllOut = Allocation.createFromBitmap(renderScript, blurred);
                    input.setRadius(radius);
                    input.setInput(tmpAllIn);
                    input.forEach(tmpAllOut);
                    tmpAllOut.copyTo(blurred);
                    tmpAllIn.destroy();
                    tmpAllOut.destroy();
                    input.destroy();
                    renderScript.destroy();

                    drawable = new BitmapDrawable(context.getResources(), blurred);
                } catch (RuntimeException runtimeException) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            }


            // The window change runs on the handler's thread rather than inside process().
            ScheduledMapUpdater.handler.post(new BackgroundSetter(this, drawable));

        }
    }
}
