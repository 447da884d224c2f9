/*
 * Reads a single numeric measurement from a BLE characteristic into a StepCounter. On discovery,
 * the inherited handleGatt locates the data characteristic. Each successful read passes the value,
 * 8-bit or 16-bit as the flags byte chooses, to updateSample with the read time. The listener is
 * attached to the GattManager worker only while the device is acquired.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import app.device.SensorHub.BleScanner;
import app.device.Device;
import app.device.StepCounter;
import app.device.StrideSensor;

import java.util.UUID;

import lib.sublimis.utils.MyUtils;

public class SingleValueDevice extends StepCounter {
    public static final UUID SERVICE_UUID = BleScanner.shortToUuid(0x180d);
    public static final UUID DATA_UUID = BleScanner.shortToUuid(0x2a37);

    /**
     * The same listener instance is added in acquire and removed in release.
     */
    private final SingleValueListener listener = new SingleValueListener();

    public SingleValueDevice(Device base) {
        super(1, base);
    }

    public SingleValueDevice(SingleValueDevice another, Device base) {
        super(another, base);
    }

    @Override
    public boolean acquire(boolean acquire) {
        synchronized (lock) {
            // The listener is attached only when the parent acquire succeeds, under lock; the cast
            // requires a GattManager worker.
            final boolean result = super.acquire(acquire);

            if (result) {
                ((GattManager) getWorker()).addListener(listener);
            }

            return result;
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            // The listener is removed unconditionally after the parent release.
            super.release();

            ((GattManager) getWorker()).removeListener(listener);
        }
    }

    @Override
    public StrideSensor copyWith(Device base) {
        return new SingleValueDevice(this, base);
    }

    private class SingleValueListener implements GattManager.GattListener {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handleGatt(SingleValueDevice.this, gatt, SERVICE_UUID, DATA_UUID, status);
        }

        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long time) {
            if ((status != BluetoothGatt.GATT_SUCCESS) || (characteristic == null)) {
                // Failed or null reads are ignored, as are reads of any other characteristic.
                return;
            }

            final UUID id = characteristic.getUuid();
            if (DATA_UUID.equals(id)) {
                // An empty payload makes the flags null, and nothing is recorded.
                final Integer flags = characteristic.getIntValue(FORMAT_UINT8, 0);
                if (flags == null) {
                    return;
                }

                final int offset = 1;

                final Integer value;

                // Lowest flag bit selects a 16-bit value, otherwise 8-bit
                if (MyUtils.isNonZero(flags & 0x01)) {
                    // getIntValue reads little-endian, so bytes 01 2C 01 give flags 1 and value
                    // 0x012C = 300.
                    value = characteristic.getIntValue(FORMAT_UINT16, offset);
                } else {
                    value = characteristic.getIntValue(FORMAT_UINT8, offset);
                }

                // A value too short for the chosen width comes back null and is skipped.
                if (value != null) {
                    updateSample(value, time);
                }
            }
        }
    }
}
