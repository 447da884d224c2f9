/*
 * Decodes a BLE speed/cadence measurement into a SpeedCadenceSensor. On discovery, the inherited
 * handleGatt locates the data characteristic. Each successful read of it is parsed by a one-byte
 * flags field: bit 0 adds a fixed block passed to updatePrimary, and bit 1 adds a block, placed
 * after it, passed to updateSecondary. The listener is registered with the GattManager worker only
 * while the device is acquired.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import app.device.SensorHub.BleScanner;
import app.device.Device;
import app.device.SpeedCadenceSensor;
import app.device.StrideSensor;

import java.util.UUID;

import lib.sublimis.utils.MyUtils;

public class RecordDevice extends SpeedCadenceSensor {

    public static final UUID SERVICE_UUID = BleScanner.shortToUuid(0x1816);
    public static final UUID DATA_UUID = BleScanner.shortToUuid(0x2a5b);

    private final TimedListener listener = new TimedListener();

    public RecordDevice(Device base) {
        super(1, base);

        // Only this constructor sets the storage namespace; the copy constructor relies on the
        // parent copy.
        setStorageNamespace("BLUE");
    }

    public RecordDevice(RecordDevice another, Device base) {
        super(another, base);
    }

    @Override
    public boolean acquire(boolean acquire) {
        synchronized (lock) {
            // The listener is attached only when the parent acquire succeeds, under lock; the
            // worker must be a GattManager.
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
            // The listener is removed after the parent release whatever that returned.
            super.release();

            ((GattManager) getWorker()).removeListener(listener);
        }
    }

    @Override
    public StrideSensor copyWith(Device base) {
        return new RecordDevice(this, base);
    }

    private class TimedListener implements GattManager.GattListener {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handleGatt(RecordDevice.this, gatt, SERVICE_UUID, DATA_UUID, status);
        }

        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long time) {
            if ((status != BluetoothGatt.GATT_SUCCESS) || (characteristic == null)) {
                return;
            }

            final UUID id = characteristic.getUuid();
            if (DATA_UUID.equals(id)) {
                // Byte 0 is the flags byte. If the payload is empty, getIntValue returns null and
                // the read is ignored.
                final Integer flags = characteristic.getIntValue(FORMAT_UINT8, 0);
                if (flags == null) {
                    return;
                }

                int offset = 1;

                if (MyUtils.isNonZero(flags & 0x01)) {
                    // The bit-0 block sits at fixed positions: a 32-bit value at bytes 1–4 and a
                    // 16-bit value at bytes 5–6.
                    final Integer speed = characteristic.getIntValue(FORMAT_UINT32, 1);
                    final Integer strides = characteristic.getIntValue(FORMAT_UINT16, 5);

                    if ((strides != null) && (speed != null)) {
                        updatePrimary(time, strides, speed);
                    }

                    // Skips the six bytes of the bit-0 block, so the offset goes from 1 to 7.
                    offset += (Short.SIZE / 8) + (Integer.SIZE / 8);
                }

                if (MyUtils.isNonZero(flags & (1 << 1))) {
                    // With flags 0x03, the two 16-bit values are read at bytes 7 and 9; with flags
                    // 0x02 alone, at bytes 1 and 3. Both must be present for updateSecondary.
                    final Integer strides = characteristic.getIntValue(FORMAT_UINT16, offset);
                    final Integer crossTime = characteristic.getIntValue(FORMAT_UINT16, offset + (Short.SIZE / 8));

                    if ((strides != null) && (crossTime != null)) {
                        updateSecondary(time, crossTime, strides);
                    }
                }
            }
        }
    }
}
