/*
 * Exposes a BLE sensor with three characteristics (temperature, humidity, pressure) as an
 * AltitudeTracker. When services are discovered, the listener records which characteristics were
 * found in the inherited running, pressureActive and altitudeActive fields. Each successful read
 * is decoded by characteristic UUID, scaled to a double and passed to a different inherited update
 * method. The listener is attached to the GattManager worker only while the device is acquired,
 * and detached on release.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;

import app.device.AltitudeTracker;
import app.device.SensorHub.BleScanner;
import app.device.Device;
import app.device.StrideSensor;

import java.util.UUID;

public class EnvironmentDevice extends AltitudeTracker {
    public static final UUID SERVICE_UUID = BleScanner.shortToUuid(0x181a);

    public static final UUID TEMPERATURE_UUID = BleScanner.shortToUuid(0x2a6e);
    public static final UUID HUMIDITY_UUID = BleScanner.shortToUuid(0x2a6d);
    public static final UUID PRESSURE_UUID = BleScanner.shortToUuid(0x2a6f);

    /**
     * One listener per device instance, so the same object is added on acquire and removed on
     * release.
     */
    private final EnvironmentListener listener = new EnvironmentListener();

    public EnvironmentDevice(Device base) {
        super(1, base);
    }

    public EnvironmentDevice(EnvironmentDevice another, Device base) {
        super(another, base);
    }

    @Override
    public synchronized void stop() {
        // After the parent stop, all three flags are set back to true; they keep that value until
        // the next service discovery overwrites them.
        super.stop();

        altitudeActive = true;
        pressureActive = true;
        running = true;
    }

    @Override
    public boolean acquire(boolean acquire) {
        synchronized (lock) {
            // The listener is attached only when the parent acquire succeeds, and the whole step
            // runs under lock. The worker must be a GattManager, otherwise the cast throws
            // ClassCastException.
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
            // The listener is removed whatever the parent release did, still under the same lock
            // as acquire.
            super.release();

            ((GattManager) getWorker()).removeListener(listener);
        }
    }

    @Override
    public StrideSensor copyWith(Device base) {
        return new EnvironmentDevice(this, base);
    }

    private class EnvironmentListener implements GattManager.GattListener {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final UUID serviceUuid = SERVICE_UUID;

            // Each lookup's result overwrites one field: temperature goes to running, humidity to
            // pressureActive, pressure to altitudeActive.
            running = handleGattService(EnvironmentDevice.this, gatt, serviceUuid, TEMPERATURE_UUID, status, false);
            pressureActive = handleGattService(EnvironmentDevice.this, gatt, serviceUuid, HUMIDITY_UUID, status, false);
            // The last argument is true only when both earlier lookups returned false. For
            // example, running=false and pressureActive=false pass true; if either one is true,
            // false is passed.
            altitudeActive = handleGattService(EnvironmentDevice.this, gatt, serviceUuid, PRESSURE_UUID, status, !running && !pressureActive);
        }

        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long time) {
            // Failed reads and null characteristics are dropped before any sample is touched.
            if ((status != BluetoothGatt.GATT_SUCCESS) || (characteristic == null)) {
                return;
            }

            final UUID id = characteristic.getUuid();

            if (TEMPERATURE_UUID.equals(id)) {
                // Signed 16-bit value at byte 0, in hundredths: raw 2150 gives 21.5 and raw -500
                // gives -5.0. getIntValue returns null when the payload is too short, and that
                // read is skipped.
                final Integer value = characteristic.getIntValue(FORMAT_SINT16, 0);
                if (value != null) {
                    updateSample(value / 100.0d, time);
                }
            } else if (HUMIDITY_UUID.equals(id)) {
                // Read as an unsigned 32-bit value at byte 0, in tenths: raw 455 gives 45.5 passed
                // to updateWithOffset.
                final Integer value = characteristic.getIntValue(FORMAT_UINT32, 0);
                if (value != null) {
                    updateWithOffset(value / 10.0d, time);
                }
            } else if (PRESSURE_UUID.equals(id)) {
                // Unsigned 16-bit value at byte 0, in hundredths: raw 10132 gives 101.32 passed to
                // updateRelativeValue.
                final Integer value = characteristic.getIntValue(FORMAT_UINT16, 0);
                if (value != null) {
                    updateRelativeValue(value / 100.0d, time);
                }
            }
        }
    }
}
