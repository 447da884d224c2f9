/*
 * Shows a long snackbar with an action button when the message is not empty, a context exists and
 * at least one tracked activity is not finishing. The button click goes to
 * SnackbarActionClickListener, which reads the action and host back from this runnable. Any
 * failure is logged rather than thrown, so the runnable can be posted from anywhere.
 */
package app.tracking;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dorvero.urbanbiker.ui.DualViewHost;

import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

class ShowSnackbarRunnable implements Runnable {
    final CharSequence message;
    final View view;
    final CharSequence buttonName;
    final TrackingManager.DialogViewAction action;
    final DualViewHost host;
    final View snackbarTarget;

    ShowSnackbarRunnable(CharSequence message, View view, CharSequence buttonName, TrackingManager.DialogViewAction action, DualViewHost host, View snackbarTarget) {
        this.message = message;
        this.view = view;
        this.buttonName = buttonName;
        this.action = action;
        this.host = host;
        this.snackbarTarget = snackbarTarget;
    }

    @Override
    public void run() {
        try {
            if (MyUtils.isNotEmpty(message)) {
                boolean isVisible = false;

                try {
                    // One activity that is not finishing is enough; the reversed order only
                    // decides which one is checked first.
                    for (Activity activity : TrackingManager.getActivitiesReversed()) {
                        if (!activity.isFinishing()) {
                            isVisible = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // treated as no visible activity
                }

                if (TrackingManager.getContext() != null && isVisible) {
                    // The snackbar is built on view and anchored to snackbarTarget, with the click
                    // handler holding this runnable.
                    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(buttonName, new SnackbarActionClickListener(this)).setAnchorView(snackbarTarget);
                    snackbar.show();
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
}
