/*
 * Mutable bundle of inputs and collaborators for one upload. Copying is shallow, so ui, listener,
 * files and storage stay shared with the source.
 */
package app.strava;

import android.app.Activity;

import app.meter.RideTotals;

import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import lib.sublimis.utils.FileUtils;

public class UploadParams {
    public RideTotals activity;
    public int storageId;
    public int sessionId;
    public String title;
    public String description;
    public ProgressDialogBuilder ui;
    public UploadListenerAdapter listener;
    public FileUtils.FileSet files;
    public TrackInfo storage;
    public Activity context;
    public String accessToken;
    public boolean commute;

    public UploadParams(UploadParams other) {
        copyFrom(other);
    }

    /**
     * A null source leaves every field at its default, which is how UploadTask builds its empty
     * params.
     */
    public final void copyFrom(UploadParams o) {
        if (o != null) {
            this.activity = o.activity;
            this.storageId = o.storageId;
            this.sessionId = o.sessionId;
            this.title = o.title;
            this.description = o.description;
            this.ui = o.ui;
            this.listener = o.listener;
            this.files = o.files;
            this.storage = o.storage;
            this.context = o.context;
            this.accessToken = o.accessToken;
            this.commute = o.commute;
        }
    }
}
