/*
 * Completion listener for the Google sign-out task. On completion, without checking whether the
 * task succeeded, it redraws the Google Fit views through updateGoogleFitState and notifies the
 * uploader. It uses the activity, uploader, request code and views held by the
 * GoogleFitDisconnectListener that started the chain.
 */
package com.dorvero.urbanbiker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GoogleFitDisconnectCallback implements OnCompleteListener<Void>
{
    final GoogleFitDisconnectDialogListener dialogListener;

    GoogleFitDisconnectCallback(GoogleFitDisconnectDialogListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onComplete(Task<Void> task)
    {
        ActivityCloudAccounts.updateGoogleFitState(dialogListener.listener.activity, dialogListener.listener.uploader,
                dialogListener.listener.requestCode, dialogListener.listener.button, dialogListener.listener.userNameView);
        ActivityCloudAccounts.notifyAccountChanged(dialogListener.listener.uploader);
    }
}
