/*
 * Checks FootGattSensor.decode on raw advertisement bytes. A Recording subclass captures each
 * update call as a line of text, so each test compares the decoded readings, in call order, with
 * an expected list. decode's return value tells whether it took the packet.
 */
package app.ble.foot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The advertised data format 5 decoder: scaling, not-available markers, other formats, short data. */
@RunWith(RobolectricTestRunner.class)
public class FootGattSensorTest
{
    private static class Recording extends FootGattSensor
    {
        final List<String> calls = new ArrayList<>();

        Recording()
        {
            super(Device.createDevice(11));
        }

        @Override
        public void updateSample(double value, long timestamp)
        {
            // Rounding to three decimals keeps floating noise from the scaling out of the string,
            // so 24.2999... still prints 24.3.
            calls.add("temperature " + Math.round(value * 1000) / 1000.0);
        }

        @Override
        public void updateWithOffset(double value, long timestamp)
        {
            // Pressure is recorded unrounded.
            calls.add("pressure " + value);
        }

        @Override
        public void updateRelativeValue(double value, long timestamp)
        {
            calls.add("humidity " + Math.round(value * 1000) / 1000.0);
        }
    }

    private static byte[] bytes(String hex)
    {
        // Two hex digits make one byte. An odd trailing digit is dropped by the integer division,
        // and a non-hex digit throws NumberFormatException.
        final byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            // The cast wraps values from 0x80 upward to negative bytes, as they are in a real
            // packet.
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    @Test
    public void format5GivesTemperaturePressureAndHumidity()
    {
        final Recording sensor = new Recording();

        assertTrue(sensor.decode(bytes("0512FC5394C37C0004FFFC040CAC364200CDCBB8334C884F"), 1L));
        assertEquals(Arrays.asList("temperature 24.3", "pressure 100044.0", "humidity 53.49"), sensor.calls);
    }

    @Test
    public void notAvailableMarkersSkipTheirReadingOnly()
    {
        final Recording sensor = new Recording();

        assertTrue(sensor.decode(bytes("058000FFFFC37C"), 1L));
        // Only pressure remains; the other readings carry their not-available markers and make no
        // call.
        assertEquals(Arrays.asList("pressure 100044.0"), sensor.calls);
    }

    @Test
    public void otherFormatsAndShortPacketsAreDropped()
    {
        final Recording sensor = new Recording();

        // A different format byte, a packet cut short and a null array are each refused, and none
        // of them makes a call.
        assertFalse(sensor.decode(bytes("0312FC5394C37C0004"), 1L));
        assertFalse(sensor.decode(bytes("0512FC5394C3"), 1L));
        assertFalse(sensor.decode(null, 1L));
        assertTrue(sensor.calls.isEmpty());
    }
}
