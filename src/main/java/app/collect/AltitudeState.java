/*
 * Holds a reference altitude, pressure and temperature under the object lock, with a plain
 * Snapshot value type that copyFrom loads from. The reference is complete once the altitude passes
 * Smoothing.isValid and the pressure is a valid positive number. A temperature counts only when it
 * is also valid and positive.
 */
package app.collect;

import app.integral.Smoothing;

public class AltitudeState
{
    /**
     * Snapshot fields are public and volatile; copyFrom takes its altitude, pressure and
     * temperature but never its time.
     */
    public static class Snapshot
    {
        public volatile double altitude     = -8.900295434028806e-308;
        public volatile double pressure     = -8.900295434028806e-308;
        public volatile double temperature  = -8.900295434028806e-308;
        public volatile long   time         = Long.MIN_VALUE;

        public Snapshot(double altitude, double pressure, double temperature, long time)
        {
            this.altitude = altitude;
            this.pressure = pressure;
            this.temperature = temperature;
            this.time = time;
        }
    }

    private volatile double altitude        = -8.900295434028806e-308;
    private volatile double pressure        = 0;
    private volatile double temperature     = 0;

    public static boolean isValid(double value)
    {
        return Smoothing.isValid(value);
    }

    public static boolean isSet(double value)
    {
        return isValid(value);
    }

    public static boolean isPositive(double value)
    {
        return isValid(value) && value > 0;
    }

    public static boolean isPositiveValue(double value)
    {
        return isValid(value) && value > 0;
    }

    synchronized public double getAltitude()
    {
        return altitude;
    }

    synchronized public double getPressure()
    {
        return pressure;
    }

    synchronized public double getTemperature()
    {
        return temperature;
    }

    synchronized public boolean isInvalid()
    {
        return !isComplete();
    }

    synchronized public boolean hasValidTemperature()
    {
        return isComplete() && isPositiveValue(temperature);
    }

    synchronized public boolean isComplete()
    {
        return isSet(altitude) && isPositive(pressure);
    }

    /**
     * The value is added to pressure only when the pressure is already positive and the value is
     * valid, so an incomplete reference stays unchanged.
     */
    synchronized public void addTime(double time)
    {
        if (isPositive(pressure) && isValid(time))
        {
            pressure += time;
        }
    }

    /**
     * Restores the fields' initial values; the zero pressure then makes isComplete false and
     * isInvalid true.
     */
    synchronized public void reset()
    {
        set(-8.900295434028806e-308, 0, 0);
    }

    synchronized public void set(double altitude, double pressure, double temperature)
    {
        this.altitude = altitude;
        this.pressure = pressure;
        this.temperature = temperature;
    }

    synchronized public void copyFrom(Snapshot source)
    {
        // A null source leaves the state unchanged.
        if (null != source)
        {
            altitude = source.altitude;
            pressure = source.pressure;
            temperature = source.temperature;
        }
    }

    synchronized public void setTemperature(double temperature)
    {
        this.temperature = temperature;
    }
}
