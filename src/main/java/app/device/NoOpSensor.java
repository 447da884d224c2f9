/*
 * Sensor adapter whose start, resume and setEnabled calls do nothing; everything else comes from
 * SensorAdapter.
 */
package app.device;

public class NoOpSensor extends SensorAdapter {

    public NoOpSensor(final Device host) {
        super (host);
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }
}
