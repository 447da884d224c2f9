/*
 * Base for upload tasks. doInBackground reads track info and builds location chunks from the
 * stored file set, copying them into segments. onPostExecute switches the dialog into an
 * indeterminate sending state and calls the subclass's startUpload. Loading progress flows from
 * reportProgress through publishProgress to onProgressUpdate. setParams must be called before the
 * task runs, because doInBackground reads params.files.
 */
package app.strava;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.GpxTrackLoader;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.BaseDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import app.collect.UnitConverter;
import app.log.DebugLog;
import app.prefs.LocationFix;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import java.util.ArrayList;

import lib.sublimis.utils.MyUtils;

public abstract class UploadTask extends UploadTaskBase {
    protected ArrayList<ChunkStore.Chunk<LocationFix>> segments = null;
    protected final GpxTrackLoader.TrackName loader = new GpxTrackLoader.TrackName();
    /**
     * Final and never replaced. setParams copies into it, so callbacks in subclasses always read
     * this one object.
     */
    public final UploadParams params = new UploadParams(null);

    private ChunkStore<LocationFix> pending = null;


    @Override
    public void reportProgress(MyUtils.Progress p) {
        try {
            publishProgress(p);
        } catch (Exception e) {
            //  Ignore
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            if (params.files != null) {
                TrackInfo info = ChartStorage.loadTrackInfo(params.files);
                if (info != null) {
                    params.activity = info.bounds;
                    params.title = info.name;

                    if (MyUtils.isNotEmpty(info.comment)) {
                        params.description = info.comment;
                    } else {
                        params.description = AppUtils.getCachedString(R.string.trackUploadDescriptionDefault);
                    }
                }

                // Preview files are tried first with a limit of 0. If they give nothing, the full
                // .gpx files are read with a limit of one hundredth of the ride duration, at least
                // 60000 ms. Example: 2 h is 7,200,000 ms, giving 72,000. 1 h gives 36,000, which
                // is raised to 60,000.
                pending = ChartStorage.buildChunks(params.files, ".gpx.preview", this, loader, 0, new LocationFix());
                if (pending == null || pending.isEmpty()) {
                    long limit;
                    if(params.activity != null) {
                        limit = (long) Math.max(UnitConverter.toMillis(params.activity.getDuration()) / 100.0, 60000);
                    } else {
                        limit = 60000;
                    }
                    pending = ChartStorage.buildChunks(params.files, ".gpx", this, loader, limit, new LocationFix());
                }
            }

            // Each chunk is copied before pending is cleared. If loading fails earlier, segments
            // stays null and the subclass sends no samples.
            if (pending != null) {
                segments = new ArrayList<>();
                for (ChunkStore.Chunk<LocationFix> chunk : pending.chunks) {
                    segments.add(new ChunkStore.Chunk<LocationFix>(chunk));
                }
                pending.clear();
                pending = null;
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            ProgressDialogBuilder d = params.ui;
            if (d != null) {
                d.setMessageText(AppUtils.getCachedString(R.string.dialogTrackUploadSending));
                d.setIndeterminate(true);
            }

            startUpload(0);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    @Override
    protected void onProgressUpdate(MyUtils.Progress... values) {
        if (values != null) {
            long max = values[0].max;
            long progress = values[0].value;

            // Percent = 35000 × progress / max, clamped to 0–100. Example: 1 of 1000 gives 35,
            // while 3 of 1000 gives 105 and is clamped to 100. A non-positive max leaves the bar
            // unchanged.
            if (max > 0) {
                ProgressDialogBuilder d = params.ui;

                if (d != null) {
                    final long PART_LOAD = 35000;
                    d.setProgress((int) MyUtils.clamp(0, PART_LOAD * progress / max, 100));
                }
            }
        }
    }

    /**
     * showError and showToast behave the same: both pass resId to TrackingManager.showToastText,
     * and only while a dialog is attached. The dialog itself is not used.
     */
    protected void showError(int resId) {
        BaseDialog d = params.ui;
        if (d != null) {
            TrackingManager.showToastText(resId);
        }
    }

    protected void showErrorMessage(CharSequence msg) {
        BaseDialog d = params.ui;
        if (d != null) {
            TrackingManager.showMessage(msg);
        }
    }

    protected void showToast(int resId) {
        BaseDialog d = params.ui;
        if (d != null) {
            TrackingManager.showToastText(resId);
        }
    }

    protected void hideProgress() {
        try {
            BaseDialog d = params.ui;
            if (d != null) {
                d.dismiss();
            }
        } catch (Exception e) {
            //  Ignore
        }
    }

    protected abstract void startUpload(int nPhotos);

    public void setParams(UploadParams p) {
        params.copyFrom(p);
    }

    /**
     * Returns false only when the power-data mode preference is 1 and the stored track's bounds
     * report no power sensor. Otherwise it returns true, including when storage or bounds is null.
     * StravaUploadTask uses it to decide whether to rewrite the power tags.
     */
    protected boolean shouldUpload() {
        if (AppPrefs.getTrackUploadPowerDataMode() == 1) {
            if (params.storage != null && params.storage.bounds != null) {
                return params.storage.bounds.isPowerSensorUsed();
            }
        }
        return true;
    }

    /**
     * Cancelling only dismisses the dialog and does not notify the listener.
     */
    @Override
    protected void onCancelled() {
        hideProgress();
    }

}
