/*
 * Receives ticks and timed samples; availability and reliability default to true.
 */
package app.device;

public interface SensorSource extends TimeListener {

    void onSample(long time, double sample);

    void flush();

    default boolean isAvailable() {
        return true;
    }

    default boolean isReliable() {
        return true;
    }
}
