package app.tracking;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

import app.collect.ThreadUtils;

class InstallStateListener implements q7.b_2 {
    final Runnable onDownloaded;
    final n7.b_2 manager;

    InstallStateListener(Runnable onDownloaded, n7.b_2 manager) {
        this.onDownloaded = onDownloaded;
        this.manager = manager;
    }

    @Override
    public void a(InstallState installState) {
        switch (installState.c()) {
            // No break: after onDownloaded runs, DOWNLOADED falls into the same handling as FAILED
            // and CANCELED.
            case InstallStatus.DOWNLOADED: {
                ThreadUtils.runSafe(onDownloaded);
            }
            // falls through
            case InstallStatus.FAILED:
            case InstallStatus.CANCELED:
                manager.d(this);
                break;
            // All other install statuses are ignored here.
            default:
                break;
        }
    }
}
