/*
 * Second step of the screenshot export: merges the map screenshot with the bitmap captured by
 * RenderMapTask, writes the result to the owner's file and records whether the save succeeded.
 */
package com.dorvero.urbanbiker;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.FileUtils;

class CompareMapTask implements Runnable
{
    final ExportBitmapCallback owner;
    final Bitmap mapBitmap;
    /**
     * One-element holder shared with RenderMapTask, which fills slot 0.
     */
    final Bitmap[] output;
    final AtomicBoolean matched;

    CompareMapTask(ExportBitmapCallback owner, Bitmap mapBitmap, Bitmap[] output, AtomicBoolean matched)
    {
        this.owner = owner;
        this.mapBitmap = mapBitmap;
        this.output = output;
        this.matched = matched;
    }

    @Override
    public void run()
    {
        if (!owner.cancelled.get())
        {
            boolean success = FileUtils.saveBitmap(
                    BitmapCache.combineBitmaps(
                            mapBitmap,
                            output[0]
                    ),
                    owner.file
            );

            // The flag stays false when the task is cancelled, so ShareFileTask never shares a
            // file that was not saved here.
            matched.set(success);
        }
    }
}
