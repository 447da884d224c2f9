/*
 * Keeps current and previous copies of values read from TrackingManager, so a caller can compare
 * them after a refresh. reloadState reads the current values, offers the battery poll to its
 * timer, and copies the current track into the owning RideTotals. It then asks the owner to update
 * its ranges and passes it to RideTotals.touch. saveState copies each current value into its prev
 * counterpart, so it must run before reloadState for the prev fields to hold the values
 * reloadState replaces.
 */
package app.meter;

import android.content.Context;

import lib.sublimis.utils.MyUtils;

import app.collect.ThreadUtils;

import app.tracking.TrackingManager;

public class SettingsSnapshot
{
	/**
	 * Receives the track copy, the range update and the touch call on every reloadState.
	 */
	final RideTotals owner;
	public final Context context;
	public boolean clickLockEnabled;
	public boolean meterEnabled;
	public boolean noneEnabled;
	public boolean distanceEnabled;
	public boolean durationEnabled;
	public long currentTime;
	protected final ThreadUtils.ThrottledRunner timer;
	public boolean prevClickLockEnabled;
	public boolean prevMeterEnabled;
	public boolean prevNoneEnabled;
	public boolean prevDistanceEnabled;
	public boolean prevDurationEnabled;
	public int elapsedTimeSetting;
	public int prevElapsedTimeSetting;
	public int clockSetting;
	public int prevClockSetting;
	public int batterySetting;
	public int prevBatterySetting;
	public int sessionValue;
	public int prevSessionValue;
	public double averageSpeed;
	public double prevAverageSpeed;
	public long previousTime;
	public double sensorValue;
	public double prevSensorValue;
	public int intervalSetting;
	public int prevIntervalSetting;

	public SettingsSnapshot(RideTotals owner, Context context) {
		this.owner = owner;
		this.context = context;
		clickLockEnabled = (TrackingManager.settings.stats.metricSpeed);
		meterEnabled = (TrackingManager.settings.stats.metricDistance);
		noneEnabled = (TrackingManager.settings.stats.metricAltitude);
		distanceEnabled = (TrackingManager.settings.stats.metricWeight);
		durationEnabled = (TrackingManager.settings.stats.celsius);
		// The prev booleans start false and the prev ints start at -1, so the first comparison
		// sees a change for any true or non-negative setting. intervalSetting is the exception:
		// its prev copy starts equal to it.
		prevClickLockEnabled = false;
		prevMeterEnabled = false;
		prevNoneEnabled = false;
		prevDistanceEnabled = false;
		prevDurationEnabled = false;
		elapsedTimeSetting = TrackingManager.settings.stats.energyUnit;
		prevElapsedTimeSetting = -1;
		clockSetting = TrackingManager.settings.stats.powerUnit;
		prevClockSetting = -1;
		batterySetting = TrackingManager.settings.stats.slopeUnit;
		prevBatterySetting = -1;
		sessionValue = -1;
		prevSessionValue = -1;
		averageSpeed = TrackingManager.getLastDistance();
		prevAverageSpeed = 0.0;
		// currentTime is never set here and keeps Java's default 0 until the first reloadState.
		previousTime = -1L;
		intervalSetting = TrackingManager.getSampleRate();
		prevIntervalSetting = intervalSetting;
		this.sensorValue = -1.0;
		prevSensorValue = -1.0;
		// The runnable stores the battery level in sensorValue. It is driven through timer.tryRun
		// with a time that reloadState supplies, and sensorValue stays -1 until it runs.
		timer = new ThreadUtils.ThrottledRunner(5000L, new Runnable() {
			@Override
			public void run() {
				sensorValue = TrackingManager.getBatteryLevel(SettingsSnapshot.this.context);
			}
		});
	}

	private void notifyOwner() {
		this.owner.updateRanges();
	}

	/**
	 * previousTime takes currentTime, which is still 0 if reloadState has not run yet.
	 */
	public void saveState() {
		prevClickLockEnabled = clickLockEnabled;
		prevMeterEnabled = meterEnabled;
		prevNoneEnabled = noneEnabled;
		prevDistanceEnabled = distanceEnabled;
		prevDurationEnabled = durationEnabled;
		prevElapsedTimeSetting = elapsedTimeSetting;
		prevClockSetting = clockSetting;
		prevBatterySetting = batterySetting;
		prevSessionValue = sessionValue;
		prevAverageSpeed = averageSpeed;
		previousTime = currentTime;
		prevSensorValue = sensorValue;
		prevIntervalSetting = intervalSetting;
	}

	public void reloadState() {
		clickLockEnabled = TrackingManager.settings.stats.metricSpeed;
		meterEnabled = (TrackingManager.settings.stats.metricDistance);
		noneEnabled = (TrackingManager.settings.stats.metricAltitude);
		distanceEnabled = (TrackingManager.settings.stats.metricWeight);
		durationEnabled = (TrackingManager.settings.stats.celsius);
		elapsedTimeSetting = TrackingManager.settings.stats.energyUnit;
		clockSetting = TrackingManager.settings.stats.powerUnit;
		{
			batterySetting = TrackingManager.settings.stats.slopeUnit;
			// Replaces the -1 start value with the ride's sample count.
			sessionValue = TrackingManager.getRideSampleCount();
		}
		currentTime = MyUtils.getTimeMillis();
		{
			// Passes the time just read, so the timer judges its throttle against the same clock
			// value stored in currentTime.
			timer.tryRun(currentTime);
		}
		{
			averageSpeed = TrackingManager.getLastDistance();

		}
		intervalSetting = TrackingManager.getSampleRate();
		// The owner takes the ride's current totals before RideTotals.touch sees it.
		owner.copyFrom(TrackingManager.getCurrentTrack());
		// Runs after copyFrom, so the owner's ranges are updated from the copied track.
		notifyOwner();
		RideTotals.touch(owner);
	}
}
