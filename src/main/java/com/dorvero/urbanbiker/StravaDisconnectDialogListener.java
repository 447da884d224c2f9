/*
 * Positive-button handler of the Strava disconnect confirmation. It forwards the values held by
 * its StravaDisconnectListener to ActivityCloudAccounts.disconnectStrava, passing null for the
 * refreshing listener.
 */
package com.dorvero.urbanbiker;

import android.content.DialogInterface;

class StravaDisconnectDialogListener implements DialogInterface.OnClickListener
{
    final StravaDisconnectListener listener;

    StravaDisconnectDialogListener(StravaDisconnectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ActivityCloudAccounts.disconnectStrava(listener.activity, listener.uploader, listener.redirectUri, listener.loginButton, listener.disconnectButton, listener.userNameView, null);
    }
}
