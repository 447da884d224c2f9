/*
 * Click listener on the Google Fit button while the account is connected. It shows a confirmation
 * dialog, and its positive button starts sign-out through GoogleFitDisconnectDialogListener. The
 * final fields hold the activity, uploader, request code and views so that the dialog listener and
 * the completion callback can redraw the same views later.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.strava.TrackUploader;
import app.util.AppUtils;

import com.dorvero.urbanbiker.ui.ConfirmDialog;

class GoogleFitDisconnectListener implements View.OnClickListener
{
    final Activity activity;
    final TrackUploader uploader;
    final int requestCode;

    final TextView button;
    final TextView userNameView;

    GoogleFitDisconnectListener(Activity activity, TrackUploader uploader, int requestCode, TextView button, TextView userNameView)
    {
        this.activity = activity;
        this.uploader = uploader;
        this.requestCode = requestCode;
        this.button = button;
        this.userNameView = userNameView;
    }

    /**
     * The positive listener is attached before show(); the message and title are then set on the
     * returned dialog, and build() is called last.
     */
    @Override
    public void onClick(View v)
    {
        new ConfirmDialog(activity).setPositiveListener(new GoogleFitDisconnectDialogListener(this)).show()
                .setMessageText(AppUtils.getCachedString(R.string.dialogCloudAccountDisconnectMessage))
                .setTitleText(AppUtils.getCachedString(R.string.cloudAccountGoogleFit))
                .build();
    }
}
