/*
 * Handles the snackbar button by applying the runnable's action to its host when an action is set.
 * Any exception is logged instead of reaching the click dispatch.
 */
package app.tracking;

import android.view.View;

import app.log.DebugLog;

class SnackbarActionClickListener implements View.OnClickListener {
    final ShowSnackbarRunnable runnable;

    SnackbarActionClickListener(ShowSnackbarRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        try {
            if (runnable.action != null) {
                runnable.action.apply(runnable.host);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
}
