/*
 * Runnable passed to startNavigationFromLocation. When loading is not yet done, it closes the
 * progress dialog and shows a ConfirmDialog whose positive button, a LoadPromptClickListener,
 * restores navigation with the callbacks and flag stored in these fields.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvero.urbanbiker.R;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.ViewUtils;
import app.util.AppUtils;

class LoadPromptRunnable implements Runnable
{
	final NavigationPanel panel;
	final AtomicBoolean loadDone;
	final DialogInterface dialog;
	final Runnable onAccept;
	final Runnable onReject;

	LoadPromptRunnable(NavigationPanel panel, AtomicBoolean loadDone, DialogInterface dialog, Runnable onAccept, Runnable onReject)
	{
		this.panel = panel;
		this.loadDone = loadDone;
		this.dialog = dialog;
		this.onAccept = onAccept;
		this.onReject = onReject;
	}

	@Override
	public void run()
	{
		// The panel's progress-dialog dismiss listener sets loadDone to true, so after that
		// dismissal no prompt appears and the run does nothing.
		if (!loadDone.get())
		{
			final Activity activity = panel.activity;

			// First, hide dialog
			ViewUtils.dismiss(dialog);

			// Ask the user
			final ConfirmDialog confirmDialog = new ConfirmDialog(activity);

			confirmDialog
				.setPositiveListener(new LoadPromptClickListener(this))
				.show()
				.setTitleText(AppUtils.getCachedString(R.string.menuNavigation))
				.setMessageText(AppUtils.getCachedString(R.string.navigationLoadFromFilePrompt))
				.build();
		}
	}
}
