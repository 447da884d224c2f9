/*
 * Same tick, sample and flush contract as SensorSource, without the availability defaults.
 */
package app.device;

public interface SensorUpdater extends TimeListener {

    void onSample(long time, double sample);

    void flush();
}
