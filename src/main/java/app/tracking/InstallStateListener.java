/*
 * Listens to app update install states and runs the download callback through ThreadUtils.runSafe.
 * It detaches itself from the manager once the update ends in a download, a failure or a cancel.
 */
package app.tracking;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import app.collect.ThreadUtils;

class InstallStateListener implements InstallStateUpdatedListener {
    final Runnable onDownloaded;
    final AppUpdateManager manager;

    InstallStateListener(Runnable onDownloaded, AppUpdateManager manager) {
        this.onDownloaded = onDownloaded;
        this.manager = manager;
    }

    @Override
    public void onStateUpdate(InstallState installState) {
        switch (installState.installStatus()) {
            // DOWNLOADED runs the callback and then falls into the unregister branch, so all three
            // final states stop further updates.
            case InstallStatus.DOWNLOADED: {
                ThreadUtils.runSafe(onDownloaded);
            }
            // falls through
            case InstallStatus.FAILED:
            case InstallStatus.CANCELED:
                manager.unregisterListener(this);
                break;
            // Pending, downloading and other states leave the listener registered, so later
            // updates still arrive.
            default:
                break;
        }
    }
}
