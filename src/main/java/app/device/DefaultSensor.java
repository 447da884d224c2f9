/*
 * Concrete Device that only forwards its type and copy constructors.
 */
package app.device;

public class DefaultSensor extends Device {

    public DefaultSensor(final int type) {
        super(type);
    }

    public DefaultSensor(final Device copy) {
        super(copy);
    }
}
