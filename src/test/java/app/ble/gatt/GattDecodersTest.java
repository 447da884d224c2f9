/*
 * Drives the BLE decoders of SingleValueDevice, RecordDevice, PollingDevice and EnvironmentDevice
 * through GattManager.dispatchRead, as a notification would arrive. Each test subclass overrides
 * the update methods to record its calls. deliver builds a characteristic from raw bytes, and the
 * assertions pin the decoded values and their order. Multi-byte fields are little-endian, as GATT
 * defines them.
 */
package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.device.Device;
import app.device.StrideSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GATT characteristic decoders, fed through the device's GATT link as a notification would
 * reach them: field widths and offsets per flags, and short or failed packets dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDecodersTest
{
    /**
     * The same timestamp goes with every packet, and no assertion reads it.
     */
    private static final long TIME = 5_000_000_000L;

    /** Registers the sensor's decoder on its device's link, then delivers one packet. */
    private static void deliver(StrideSensor sensor, UUID uuid, int status, int... bytes)
    {
        sensor.acquire(false);

        final byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            // Ints above 127 narrow to negative bytes, so tests can write 0xFA or 0xE8 directly.
            value[i] = (byte) bytes[i];
        }

        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);

        // No BluetoothGatt is passed. The characteristic carries the UUID and value, and status
        // chooses success or failure.
        GattManager.dispatchRead((GattManager) sensor.getWorker(), null, characteristic, status, TIME);
    }

    private static class HeartRate extends SingleValueDevice
    {
        final List<Integer> values = new ArrayList<>();

        HeartRate()
        {
            super(Device.createDevice(1));
        }

        @Override
        protected void updateSample(int value, long timestamp)
        {
            values.add(value);
        }
    }

    private static class Revolutions extends RecordDevice
    {
        final List<String> calls = new ArrayList<>();

        Revolutions()
        {
            super(Device.createDevice(1));
        }

        @Override
        protected synchronized void updatePrimary(long time, long revs, long samples)
        {
            // Recorded as the first long, then the second. By the packet comments, these are the
            // event time and then the revolution count.
            calls.add("wheel " + revs + " " + samples);
        }

        @Override
        protected synchronized void updateSecondary(long time, long revs, long samples)
        {
            calls.add("crank " + revs + " " + samples);
        }
    }

    private static class Power extends PollingDevice
    {
        final List<String> calls = new ArrayList<>();

        Power()
        {
            super(Device.createDevice(1));
        }

        @Override
        protected void updateStepSample(double distance, long timestamp)
        {
            // Truncated to int, so the string doesn't depend on decimal formatting.
            calls.add("power " + (int) distance);
        }

        @Override
        protected void updateSpeedSample(double result, long timestamp)
        {
            calls.add("balance " + (int) result);
        }

        @Override
        protected synchronized void updatePrimary(long time, long revs, long samples)
        {
            calls.add("wheel " + revs + " " + samples);
        }

        @Override
        protected synchronized void updateSecondary(long time, long revs, long samples)
        {
            calls.add("crank " + revs + " " + samples);
        }
    }

    private static class Environment extends EnvironmentDevice
    {
        final List<String> calls = new ArrayList<>();

        Environment()
        {
            super(Device.createDevice(1));
        }

        @Override
        public void updateSample(double value, long timestamp)
        {
            calls.add("temperature " + value);
        }

        @Override
        public void updateWithOffset(double value, long timestamp)
        {
            calls.add("pressure " + value);
        }

        @Override
        public void updateRelativeValue(double value, long timestamp)
        {
            calls.add("humidity " + value);
        }
    }

    @Test
    public void heartRateReadsEightOrSixteenBitsByFlagAndDropsShortOrFailedPackets()
    {
        final HeartRate sensor = new HeartRate();

        // Flag bit 0 clear means one 8-bit value, here 72.
        deliver(sensor, SingleValueDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x00, 72);
        // Flag bit 0 set means 16 bits little-endian, so 0x012C gives 300.
        deliver(sensor, SingleValueDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x01, 0x2C, 0x01);
        // The flag asks for 16 bits but only one value byte follows, so the packet is dropped.
        deliver(sensor, SingleValueDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x01, 0x50);
        // An empty packet is dropped.
        deliver(sensor, SingleValueDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS);
        // A failed read is dropped even when the packet itself is valid.
        deliver(sensor, SingleValueDevice.DATA_UUID, BluetoothGatt.GATT_FAILURE, 0x00, 99);
        // A packet under the speed-and-cadence UUID reaches no heart-rate update.
        deliver(sensor, RecordDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x00, 99);

        assertEquals(Arrays.asList(72, 300), sensor.values);
    }

    @Test
    public void speedCadenceBlocksFollowTheFlagsAndAShortBlockIsSkipped()
    {
        final Revolutions both = new Revolutions();
        // Wheel: 1000 revolutions, event time 2048; crank: 300 revolutions, event time 1024.
        deliver(both, RecordDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS,
                0x03, 0xE8, 0x03, 0x00, 0x00, 0x00, 0x08, 0x2C, 0x01, 0x00, 0x04);
        // Flags 0x03 put the 6-byte wheel block first, with 4-byte revolutions and a 2-byte time.
        // The 4-byte crank block follows it.
        assertEquals(Arrays.asList("wheel 2048 1000", "crank 1024 300"), both.calls);

        final Revolutions crankOnly = new Revolutions();
        // With flag 0x02 alone, the crank block starts right after the flags byte.
        deliver(crankOnly, RecordDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x02, 0x2C, 0x01, 0x00, 0x04);
        assertEquals(Arrays.asList("crank 1024 300"), crankOnly.calls);

        final Revolutions shortWheel = new Revolutions();
        // Wheel data is flagged but only 2 of its 6 bytes arrive, so there is no call.
        deliver(shortWheel, RecordDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x01, 0xE8, 0x03);
        assertTrue(shortWheel.calls.isEmpty());
    }

    @Test
    public void cyclingPowerWalksTheOptionalFieldsInFlagOrder()
    {
        // Power 0x00FA = 250 sits at offset 2, after the two flag bytes. Each optional field then
        // starts where the previous one ends.
        final Power sensor = new Power();
        // Flags 0x35: balance at 4, torque skipped at 5, wheel at 7 and 11, crank at 13 and 15.
        deliver(sensor, PollingDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS,
                0x35, 0x00, 0xFA, 0x00, 50, 0x11, 0x22,
                0x10, 0x00, 0x00, 0x00, 0x00, 0x08,
                0x05, 0x00, 0x00, 0x04);

        // The torque bytes 0x11 0x22 make no call. The call order follows the flag bits.
        assertEquals(Arrays.asList("power 250", "balance 50", "wheel 2048 16", "crank 1024 5"), sensor.calls);
    }

    @Test
    public void cyclingPowerDropsAFieldThatThePacketCutsShort()
    {
        final Power sensor = new Power();
        // Flags 0x10 announce wheel data at 4, but only 2 of its 6 bytes arrive.
        deliver(sensor, PollingDevice.DATA_UUID, BluetoothGatt.GATT_SUCCESS, 0x10, 0x00, 0xFA, 0x00, 0x10, 0x00);
        // Power still arrives, because it comes before the cut field, so a short tail loses only
        // that field.
        assertEquals(Arrays.asList("power 250"), sensor.calls);
    }

    @Test
    public void environmentScalesEachCharacteristic()
    {
        final Environment sensor = new Environment();

        // 0xFF6A read as signed is -150, and in hundredths of a degree that is -1.5.
        deliver(sensor, EnvironmentDevice.TEMPERATURE_UUID, BluetoothGatt.GATT_SUCCESS, 0x6A, 0xFF);
        deliver(sensor, EnvironmentDevice.HUMIDITY_UUID, BluetoothGatt.GATT_SUCCESS, 0x40, 0x42, 0x0F, 0x00);
        deliver(sensor, EnvironmentDevice.PRESSURE_UUID, BluetoothGatt.GATT_SUCCESS, 0x34, 0x12);
        deliver(sensor, EnvironmentDevice.PRESSURE_UUID, BluetoothGatt.GATT_SUCCESS, 0x34);

        // The list holds the calls in the order they were made; four packets yield three calls.
        assertEquals(Arrays.asList("temperature -1.5", "pressure 100000.0", "humidity 46.6"), sensor.calls);
    }
}
