/*
 * First step of the screenshot export: captures the root view of the track map into slot 0 of the
 * shared holder for CompareMapTask.
 */
package com.dorvero.urbanbiker;

import android.graphics.Bitmap;

import app.ui.ViewUtils;

class RenderMapTask implements Runnable
{
    final ExportBitmapCallback owner;
    final Bitmap[] output;

    RenderMapTask(ExportBitmapCallback owner, Bitmap[] output)
    {
        this.owner = owner;
        this.output = output;
    }

    @Override
    public void run()
    {
        if (!owner.cancelled.get())
        {
            // Left unset, and so null, when the export was cancelled before this step ran.
            output[0] = ViewUtils.captureBitmap(
                    ActivityTracks.getTrackMap(owner.tracks).getRootView()
            );
        }
    }
}
