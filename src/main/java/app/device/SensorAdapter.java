/*
 * Adapts a Device to SensorControl. stop does nothing, disableAutoStride clears the device's busy
 * state, and enableTracking asks it to reconnect asynchronously.
 */
package app.device;

public abstract class SensorAdapter implements SensorControl {
    public final Device tracker;

    public SensorAdapter(Device d) {
        tracker = d;
    }

    @Override
    public void stop() {}

    protected void disableAutoStride() {
        tracker.setBusyState(false);
    }

    public void enableTracking() {
        tracker.reconnectAsync(true);
    }
}
