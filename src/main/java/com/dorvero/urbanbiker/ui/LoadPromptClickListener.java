/*
 * Positive-button handler for the load confirmation: it hands the owning LoadPromptRunnable's
 * accept and reject callbacks and its loadDone flag to restoreNavigation on the stats instance.
 */
package com.dorvero.urbanbiker.ui;

import android.content.DialogInterface;

import app.map.NavigationHandler;
import app.tracking.TrackingManager;

class LoadPromptClickListener implements DialogInterface.OnClickListener
{
	final LoadPromptRunnable owner;

	LoadPromptClickListener(LoadPromptRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		final NavigationHandler navigationHandler = TrackingManager.getStatsInstance();
		navigationHandler.restoreNavigation(owner.onAccept, owner.onReject, owner.loadDone);
	}
}
