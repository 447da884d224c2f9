/*
 * Last step of the screenshot export: shares the saved image through a FileProvider URI if the
 * save succeeded, otherwise shows a general error. It then dismisses the export dialog.
 */
package com.dorvero.urbanbiker;

import java.util.concurrent.atomic.AtomicBoolean;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;

class ShareFileTask implements Runnable
{
    final ExportBitmapCallback owner;
    final AtomicBoolean matched;

    ShareFileTask(ExportBitmapCallback owner, AtomicBoolean matched)
    {
        this.owner = owner;
        this.matched = matched;
    }

    @Override
    public void run()
    {
        if (!owner.cancelled.get())
        {
            // The flag is set only by CompareMapTask, after a successful save.
            if (matched.get())
            {
                ViewUtils.shareImage(
                        owner.tracks,
                        FileProvider.getUriForFile(
                                owner.tracks, 
                                "com.dorvero.urbanbiker.fileprovider",
                                owner.file
                        )
                );
            }
            else
            {
                TrackingManager.showToastText(R.string.generalError);
            }

            // When cancelled, this step does nothing, so the dialog is not dismissed here.
            ViewUtils.dismiss(owner.dialog);
        }
    }
}
