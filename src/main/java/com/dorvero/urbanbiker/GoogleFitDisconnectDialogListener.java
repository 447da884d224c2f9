/*
 * Positive-button handler of the Google Fit disconnect confirmation. It signs out through
 * StravaAuth.signOut and attaches a GoogleFitDisconnectCallback, which redraws the account views
 * when the task completes.
 */
package com.dorvero.urbanbiker;

import android.content.DialogInterface;

import app.strava.StravaAuth;

class GoogleFitDisconnectDialogListener implements DialogInterface.OnClickListener
{
    final GoogleFitDisconnectListener listener;

    GoogleFitDisconnectDialogListener(GoogleFitDisconnectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        StravaAuth.signOut(listener.activity).addOnCompleteListener(new GoogleFitDisconnectCallback(this));
    }
}
