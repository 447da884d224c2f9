/*
 * Runs on the UI thread after `AdGateRunnable` and passes its UUID, activity and callback to
 * `TrackingManager.saveRideWithDialog`.
 */
package com.dorvero.urbanbiker.ui;

import java.util.UUID;

import app.tracking.TrackingManager;

class ShowAdTask implements Runnable {
	final AdGateRunnable gate;
	final UUID uuid;
	ShowAdTask(AdGateRunnable gate, UUID uuid) {
		this.gate = gate;
		this.uuid = uuid;
	}

	@Override
	public void run() {
		TrackingManager.saveRideWithDialog(uuid, gate.activity, gate.callback);
	}
}
