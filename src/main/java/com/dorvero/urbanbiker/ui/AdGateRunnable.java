/*
 * Stops recording with `TrackingManager.stopRecording(true, false)` and reads the current profile
 * UUID. If `showAd` is true, it switches to that profile and posts a `ShowAdTask` to the UI
 * thread; otherwise it posts a `SkipAdTask`. Both tasks read `activity` and `callback` back from
 * this object.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;

import java.util.UUID;

import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

class AdGateRunnable implements Runnable {
	final boolean showAd;
	final Activity activity;
	final Runnable callback;
	AdGateRunnable(boolean showAd, Activity activity, Runnable callback) {
		this.showAd = showAd;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void run() {
		TrackingManager.stopRecording(true, false);

		final UUID uuid = ProfileManager.getCurrentUuid();

		if (showAd) {
			ProfileManager.switchTo(uuid);
			TrackingManager.postToUi(new ShowAdTask(this, uuid));
		} else {
			TrackingManager.postToUi(new SkipAdTask(this, uuid));
		}
	}
}
