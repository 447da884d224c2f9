package app.ble.foot;

import app.ble.BleSensor;
import app.device.AltitudeTracker;
import app.device.Device;
import app.device.StrideSensor;

/**
 * Environment tag (type 11) that sends temperature, humidity and pressure in its advertisements,
 * in data format 5, instead of over a GATT link. BleSensor hands each advertisement here.
 */
public class FootGattSensor extends AltitudeTracker
{
    /** Data format 5 holds the readings in its first 7 bytes, all big-endian. */
    public static final int FORMAT_5 = 5;
    public static final int FORMAT_5_MIN_LENGTH = 7;

    private final BleSensor.AdvertListener listener = new BleSensor.AdvertListener()
    {
        @Override
        public void onAdvertisement(byte[] manufacturerData, long time)
        {
            decode(manufacturerData, time);
        }
    };

    public FootGattSensor(Device base)
    {
        super(11, base);
    }

    public FootGattSensor(FootGattSensor another, Device base)
    {
        super(another, base);
    }

    /** The first byte of the manufacturer data names its format. */
    public static int getPacketType(byte header)
    {
        return header & 0xFF;
    }

    private static int readUint16(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Format 5: temperature as signed 16 bits in 0.005 degrees C at 1, humidity as unsigned 16 bits
     * in 0.0025 % at 3, pressure as unsigned 16 bits in Pa above 50000 Pa at 5. 0x8000 (temperature)
     * and 0xFFFF (humidity, pressure) mean not available, and that reading is skipped. A packet of
     * another format, or shorter than 7 bytes, is dropped and false returned.
     */
    protected boolean decode(byte[] data, long time)
    {
        if ((null == data) || (data.length < FORMAT_5_MIN_LENGTH) || (FORMAT_5 != getPacketType(data[0])))
        {
            return false;
        }

        final int temperature = (short) readUint16(data, 1);
        if (temperature != Short.MIN_VALUE)
        {
            updateSample(temperature * 0.005d, time);
        }

        final int pressure = readUint16(data, 5);
        if (pressure != 0xFFFF)
        {
            updateWithOffset(pressure + 50000.0d, time);
        }

        final int humidity = readUint16(data, 3);
        if (humidity != 0xFFFF)
        {
            updateRelativeValue(humidity * 0.0025d, time);
        }

        return true;
    }

    @Override
    public boolean acquire(boolean acquire)
    {
        synchronized (lock)
        {
            final boolean result = super.acquire(acquire);

            if (result)
            {
                ((BleSensor) getWorker()).addListener(listener);
            }

            return result;
        }
    }

    @Override
    public void release()
    {
        synchronized (lock)
        {
            super.release();

            ((BleSensor) getWorker()).removeListener(listener);
        }
    }

    @Override
    public StrideSensor copyWith(Device base)
    {
        return new FootGattSensor(this, base);
    }
}
