package app.battery;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the battery readings that TrackingManager.readBatteryState takes from the sticky
 * battery broadcast, which FILTER selects.
 */
public interface BatteryCallback
{
    IntentFilter FILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    void update(double temperature, double voltage, double current, boolean plugged, boolean aboveThreshold);
}
