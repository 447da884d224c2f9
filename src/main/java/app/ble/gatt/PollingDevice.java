/*
 * Reads a BLE device as a DistanceTracker by actively polling it as well as handling incoming
 * reads. Every successful read ends by calling requestPoll. Through a five-second throttled
 * runner, requestPoll reads the GattManager's link characteristic again, until a control
 * characteristic has been read. Data reads carry a 16-bit flags word that decides which optional
 * fields follow and at which byte offsets. The 32-bit control value is kept in flags and decides
 * usesAltModel and the default state. stop clears both fields, which re-enables polling. The
 * listener is attached to the worker only while the device is acquired.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub.BleScanner;
import app.device.Device;
import app.device.DistanceTracker;
import app.device.StrideSensor;
import app.log.DebugLog;

import java.util.UUID;

import lib.sublimis.utils.MyUtils;

public class PollingDevice extends DistanceTracker {

    public static final UUID SERVICE_UUID = BleScanner.shortToUuid(0x1818);
    public static final UUID DATA_UUID = BleScanner.shortToUuid(0x2a63);
    public static final UUID CONTROL_UUID = BleScanner.shortToUuid(0x2a65);

    /**
     * Holds the last control value; it is zero until one is read and again after stop. Only bits
     * 20 and 21 are inspected here.
     */
    protected volatile int flags = 0;
    /**
     * Becomes true when a control read arrives; from then on requestPoll does nothing until stop
     * or a fresh device resets it.
     */
    protected volatile boolean controlReceived = false;

    private final PollingListener listener = new PollingListener();

    /**
     * The interval is five seconds, converted to nanoseconds to match the MyUtils.getNanoTime()
     * value passed to tryRun. Each run reads the manager's link characteristic, and its result
     * comes back through onCharacteristicReadAt.
     */
    protected final ThreadUtils.ThrottledRunner pollTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(5.0), new Runnable() {
        @Override
        public void run() {
            try {
                final GattManager manager = (GattManager) getWorker();

                final BluetoothGattCharacteristic characteristic = manager.getLinkCharacteristic();
                // If the link characteristic or the GATT connection is not available yet, the run
                // returns without reading.
                if (characteristic == null) {
                    return;
                }

                final BluetoothGatt bluetoothGatt = manager.getGatt();
                if (bluetoothGatt == null) {
                    return;
                }

                // Short pauses bracket the read. Any exception is logged, so a failing read does
                // not leave the runner by throwing.
                GattManager.pauseBriefly();
                bluetoothGatt.readCharacteristic(characteristic);
                GattManager.pauseBriefly();
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    });

    public PollingDevice(Device base) {
        super(1, base);
    }

    public PollingDevice(PollingDevice another, Device base) {
        super(another, base);
        // A copy keeps the control state, so it neither restarts polling nor loses the model
        // choice.
        this.flags = another.flags;
        this.controlReceived = another.controlReceived;
    }

    @Override
    public int getDefaultState() {
        final int DEFAULT = super.getDefaultState();
        // The state is one above the parent default when the control flags select the alternative
        // model, for example parent 2 gives 3.
        return (usesAltModel()) ? DEFAULT + 1 : DEFAULT;
    }

    @Override
    public boolean usesAltModel() {
        // Masks bits 20–21 and needs exactly bit 21 set: 0x200000 gives true, while 0x100000 or
        // 0x300000 give false.
        return (flags & 0x300000) == (1 << 21);
    }

    @Override
    public boolean usesSecondaryModel() {
        final int level = ((GattManager) getWorker()).getLevel();

        // Only worker levels 5 and 7 select the secondary model. Level 6 and every other level
        // give false.
        switch (level) {
            case 5:
                return true;
            case 6:
                return false;
            case 7:
                return true;
        }

        return false;
    }

    @Override
    public synchronized void stop() {
        // Clearing controlReceived after the parent stop lets requestPoll schedule reads again.
        super.stop();

        this.flags = 0;
        this.controlReceived = false;
    }

    public void requestPoll() {
        // The flag is checked before taking the lock, so a device that has seen control returns at
        // once.
        if (controlReceived) {
            return;
        }

        synchronized (lock) {
            try {
                // The runner gets the current nanosecond time, so whether a read actually starts
                // depends on its five-second throttle.
                pollTask.tryRun(MyUtils.getNanoTime());
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    @Override
    public boolean acquire(boolean acquire) {
        synchronized (lock) {
            // The listener is attached only when the parent acquire succeeds, under the same lock
            // that requestPoll uses.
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
        return new PollingDevice(this, base);
    }

    private class PollingListener implements GattManager.GattListener {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery is delegated to the inherited handleGatt with this device's service and
            // data UUIDs.
            handleGatt(PollingDevice.this, gatt, SERVICE_UUID, DATA_UUID, status);
        }

        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long time) {
            // Unsuccessful reads return before the final requestPoll, so they do not trigger
            // another poll.
            if ((status != BluetoothGatt.GATT_SUCCESS) || (characteristic == null)) {
                return;
            }

            final UUID id = characteristic.getUuid();
            if (DATA_UUID.equals(id)) {
                int offset;

                // Layout: bytes 0–1 hold the flags, bytes 2–3 a signed field, and optional fields
                // follow from byte 4. The position of each optional field depends on which lower
                // bits are set.
                final Integer _flags = characteristic.getIntValue(FORMAT_UINT16, 0);

                {
                    // This field is read whatever the flags say, even when the flags themselves
                    // are null.
                    final Integer timestamp = characteristic.getIntValue(FORMAT_SINT16, 2);
                    if (timestamp != null) {
                        updateStepSample(timestamp, time);
                    }
                }

                if (_flags != null) {
                    if (MyUtils.isNonZero(_flags & (1 << 0))) {
                        final Integer speed = characteristic.getIntValue(FORMAT_UINT8, 4);
                        if (speed != null) {
                            updateSpeedSample(speed, time);
                        }

                        // Bit 0 adds a one-byte field at byte 4, so later fields start at 5
                        // instead of 4.
                        offset = 4 + 1;
                    } else {
                        offset = 4;
                    }

                    if (MyUtils.isNonZero(_flags & (1 << 2))) {
                        // Field is read but its value is not used
                        characteristic.getIntValue(FORMAT_UINT16, offset);

                        // Bit 2 only moves the offset forward by two bytes.
                        offset += (Short.SIZE / 8);
                    }

                    if (MyUtils.isNonZero(_flags & (1 << 4))) {
                        // With flags 0x15 (bits 0, 2 and 4), the 32-bit strides field is at bytes
                        // 7–10 and the 16-bit distance at 11–12, leaving the offset at 13. Both
                        // must be present for updatePrimary.
                        final Integer strides = characteristic.getIntValue(FORMAT_UINT32, offset);
                        final Integer distance = characteristic.getIntValue(FORMAT_UINT16, offset + 4);

                        offset += (Short.SIZE / 8) + (Integer.SIZE / 8);

                        if ((strides != null) && (distance != null)) {
                            updatePrimary(time, distance, strides);
                        }
                    }

                    if (MyUtils.isNonZero(_flags & (1 << 5))) {
                        // Bit 5 reads two 16-bit values at offset and offset+2. The offset is not
                        // advanced afterwards because nothing follows.
                        final Integer strides = characteristic.getIntValue(FORMAT_UINT16, offset);
                        final Integer distance = characteristic.getIntValue(FORMAT_UINT16, offset + 2);

                        if ((strides != null) && (distance != null)) {
                            updateSecondary(time, distance, strides);
                        }
                    }
                }
            } else if (CONTROL_UUID.equals(id)) {
                // The flag is set even when the value is too short to decode, which still stops
                // further polling.
                controlReceived = true;

                final Integer value = characteristic.getIntValue(FORMAT_UINT32, 0);
                if (value != null) {
                    flags = value;
                }
            }

            // Any successful read, including one with an unrelated UUID, asks for another poll.
            requestPoll();
        }
    }
}
