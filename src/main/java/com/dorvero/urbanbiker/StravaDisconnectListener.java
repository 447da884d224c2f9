/*
 * Click listener on the Strava disconnect button. It opens a confirmation dialog titled with the
 * Strava account name, and the positive button hands the stored values to
 * StravaDisconnectDialogListener, which deauthorizes and redraws.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.strava.TrackUploader;
import app.util.AppUtils;

import com.dorvero.urbanbiker.ui.ConfirmDialog;

class StravaDisconnectListener implements View.OnClickListener
{
    final Activity activity;
    final TrackUploader uploader;
    final String redirectUri;

    final View loginButton;
    final View disconnectButton;
    final TextView userNameView;

    /**
     * Stores everything updateStravaState needs to redraw after a disconnect, including the
     * redirect URI used by the login button's authorization flow.
     */
    StravaDisconnectListener(Activity activity, TrackUploader uploader, String redirectUri,
                             View loginButton, View disconnectButton, TextView userNameView)
    {
        this.activity = activity;
        this.uploader = uploader;
        this.redirectUri = redirectUri;

        this.loginButton = loginButton;
        this.disconnectButton = disconnectButton;
        this.userNameView = userNameView;
    }

    @Override
    public void onClick(View v)
    {
        new ConfirmDialog(activity).setPositiveListener(new StravaDisconnectDialogListener(this)).show()
                .setMessageText(AppUtils.getCachedString(R.string.dialogCloudAccountDisconnectMessage))
                .setTitleText(AppUtils.getCachedString(R.string.cloudAccountStrava))
                .build();
    }
}
