/*
 * Turns a BLE per-minute rate into a running total for a StrideTracker. Each successful read of
 * the data characteristic yields one byte at offset 3, which accumulate integrates over the time
 * since the previous sample. The rounded total is then passed to processSample. The running sum
 * and the last timestamp survive copying and are cleared by stop. The listener is attached to the
 * GattManager worker only while the device is acquired.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import app.collect.UnitConverter;
import app.device.SensorHub.BleScanner;
import app.device.Device;
import app.device.StrideSensor;
import app.device.StrideTracker;

import java.util.UUID;

public class TimeAccumulatorDevice extends StrideTracker {
    public static final UUID SERVICE_UUID = BleScanner.shortToUuid(0x1814);
    public static final UUID DATA_UUID = BleScanner.shortToUuid(0x2a53);

    /**
     * The running total as a double, so fractional steps add up before rounding.
     */
    private volatile double accumulated = 0.0d;
    /**
     * The baseline timestamp; -1 means no sample yet, so the next sample only sets the baseline.
     */
    private volatile long lastTimestamp = -1L;

    private final AccumulatorListener listener = new AccumulatorListener();

    public TimeAccumulatorDevice(Device base) {
        super(1, base);

        // The constructor reports the status string once; the copy constructor does not.
        onStatus("BLUE");
    }

    public TimeAccumulatorDevice(TimeAccumulatorDevice another, Device base) {
        super(another, base);

        // A copy keeps integrating from the same total and baseline.
        this.accumulated = another.accumulated;
        this.lastTimestamp = another.lastTimestamp;
    }

    private synchronized void accumulate(int value, long timestamp) {
        // Samples that arrive while isAvailable2() is false are dropped entirely, without moving
        // the baseline.
        if (!isAvailable2()) {
            return;
        }

        // The baseline is read once into a local so the checks and the difference use the same
        // value.
        final long lastTs = lastTimestamp;

        if (lastTs >= 0L) {
            // Per-minute rate integrated over the elapsed time
            final double step = value * UnitConverter.nanosToSeconds(timestamp - lastTs) / 60.0d;

            // For example, a value of 90 over 2 seconds adds 90 * 2 / 60 = 3.0. A zero value adds
            // nothing but still advances the baseline; a timestamp not after the baseline leaves
            // the baseline in place.
            if (step > 0.0d) {
                accumulated += step;
            }
            if (timestamp > lastTs) {
                lastTimestamp = timestamp;
            }
        } else {
            // On the first sample, only the baseline is set; the total stays at 0.0 and is still
            // reported.
            lastTimestamp = timestamp;
        }

        // Math.round rounds halves up, so a total of 2.5 is reported as 3 and 2.4 as 2.
        super.processSample(timestamp, StrideSensor.toUnits(timestamp), Math.round(accumulated));
    }

    @Override
    public synchronized void stop() {
        // The total and baseline are reset before the parent stop, so a restart begins with a
        // fresh baseline.
        accumulated = 0.0d;
        lastTimestamp = -1L;

        super.stop();
    }

    @Override
    public boolean acquire(boolean acquire) {
        synchronized (lock) {
            // The listener is attached only when the parent acquire succeeds, under lock.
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
        return new TimeAccumulatorDevice(this, base);
    }

    private class AccumulatorListener implements GattManager.GattListener {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handleGatt(TimeAccumulatorDevice.this, gatt, SERVICE_UUID, DATA_UUID, status);
        }

        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long time) {
            if ((status != BluetoothGatt.GATT_SUCCESS) || (characteristic == null)) {
                return;
            }

            final UUID id = characteristic.getUuid();
            if (DATA_UUID.equals(id)) {
                int offset = 0;

                // Flags byte is read but its value is not used
                characteristic.getIntValue(FORMAT_UINT8, offset);

                // The value is taken at byte 3, so bytes 1–2 are skipped.
                offset = 3;

                final Integer value;

                {
                    final int format = FORMAT_UINT8;
                    value = characteristic.getIntValue(format, offset);
                }

                // A payload shorter than four bytes gives null, and nothing is accumulated.
                if (value != null) {
                    accumulate(value, time);
                }
            }
        }
    }
}
