/*
 * Runs on the UI thread after `AdGateRunnable` and passes its UUID, activity and callback to
 * `TrackingManager.startTrackingForUser`.
 */
package com.dorvero.urbanbiker.ui;

import java.util.UUID;

import app.tracking.TrackingManager;

class SkipAdTask implements Runnable {
	final AdGateRunnable gate;
	final UUID uuid;
	SkipAdTask(AdGateRunnable gate, UUID uuid) {
		this.gate = gate;
		this.uuid = uuid;
	}

	@Override
	public void run() {
		TrackingManager.startTrackingForUser(uuid, gate.activity, gate.callback);
	}
}
