package com.dorvero.urbanbiker;

import tasks.TaskCompleteListener;
import tasks.TaskResult;

/**
 * Runs when Google sign-out completes, whatever its result. It redraws the same Fit views it was
 * built for and notifies the uploader, if any.
 */
class GoogleFitDisconnectCallback implements TaskCompleteListener<Void>
{
    final GoogleFitDisconnectDialogListener dialogListener;

    GoogleFitDisconnectCallback(GoogleFitDisconnectDialogListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onComplete(TaskResult<Void> task)
    {
        ActivityCloudAccounts.updateGoogleFitState(dialogListener.listener.activity, dialogListener.listener.uploader,
                dialogListener.listener.requestCode, dialogListener.listener.button, dialogListener.listener.userNameView);
        ActivityCloudAccounts.notifyAccountChanged(dialogListener.listener.uploader);
    }
}
