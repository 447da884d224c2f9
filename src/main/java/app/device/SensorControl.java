/*
 * Lifecycle contract for a sensor: start, stop, resume and an enabled switch.
 */
package app.device;

public interface SensorControl {

    void start();

    void stop();

    void setEnabled(boolean enabled);

    void resume();
}
