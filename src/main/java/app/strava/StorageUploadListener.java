/*
 * Connects upload results back to the upload dialog and local storage. Success closes the dialog,
 * failure refreshes its views, and a returned id tags the stored track and its files. A null
 * target turns the dialog callbacks into no-ops.
 */
package app.strava;

import app.log.DebugLog;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;

import java.io.File;

import lib.sublimis.utils.FileUtils;

public class StorageUploadListener extends UploadListenerAdapter {
    private final TrackUploader target;

    public StorageUploadListener(TrackUploader target) {
        this.target = target;
    }

    @Override
    public void onSuccess() {
        if (target != null) {
            target.dismissDialog();
        }
    }

    @Override
    public void onFailure() {
        if (target != null) {
            target.updateDialogViews();
        }
    }

    @Override
    public void onUploaded(UploadParams params, String answerId) {
        // A null id means there is no remote record, so no tagging happens.
        if (answerId != null) {
            cleanupFiles(params, answerId);
        }
    }

    /**
     * The tag is stored on TrackInfo right away on the caller's thread. Tagging each file then
     * runs in a runnable posted through TrackingManager under a wake lock, and its exceptions are
     * only logged. Null params does nothing.
     */
    public void cleanupFiles(UploadParams params, final String answerId) {
        if (params != null) {
            final FileUtils.FileSet files = params.files;
            TrackInfo.setTag(params.storage, params.storageId, answerId);
            TrackingManager.postWithWakeLock(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing or invalid file set skips the per-file tagging, but the
                        // TrackInfo tag set above is kept.
                        if (files != null && files.isValid()) {
                            File[] subFiles = files.getFiles();

                            for (File oneFile : subFiles) {
                                ChartStorage.applyTrackTag(oneFile, params.storageId, answerId);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            });
        }
    }

}
