/*
 * Receives the map screenshot and starts the export pipeline of three tasks: capture the view,
 * merge and save, then share or report an error. The tasks share this owner's cancel flag and
 * file, a one-element bitmap holder and a success flag.
 */
package com.dorvero.urbanbiker;

import android.graphics.Bitmap;
import android.content.DialogInterface;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AsyncTasks;
import maps.MapLayerState;

class ExportBitmapCallback implements MapLayerState.ScreenshotCallback
{
    final ActivityTracks tracks;
    final AtomicBoolean cancelled;
    final File file;
    final DialogInterface dialog;

    ExportBitmapCallback(ActivityTracks tracks, AtomicBoolean cancelled, File file, DialogInterface dialog)
    {
        this.tracks = tracks;
        this.cancelled = cancelled;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public void onScreenshot(Bitmap result)
    {
        // The map view is reset as soon as the screenshot arrives, even when the export was
        // cancelled.
        ActivityTracks.getTrackMap(tracks).resetView();

        // Each screenshot gets a fresh holder and flag, so the tasks of two exports never share
        // state.
        Bitmap[] viewBitmapHolder = new Bitmap[]
                {
                        null
                };
        final AtomicBoolean success = new AtomicBoolean(false);

        // Once cancelled, no tasks are created; the tasks also check the flag again themselves.
        if (!cancelled.get())
        {
            AsyncTasks.createRunnableTask(
                    new RenderMapTask(this, viewBitmapHolder),
                    new CompareMapTask(this, result, viewBitmapHolder, success),
                    new ShareFileTask(this, success)
            );
        }
    }
}
