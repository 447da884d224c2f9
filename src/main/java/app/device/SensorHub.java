/*
 * Keeps one shared registry of external ride sensors found over Bluetooth LE, ANT+ and the phone's
 * step detector, and routes their readings into ride tracking. The three nested scanners turn
 * discovery results into Device objects, merge them into the hub's sensorList through addSensor
 * and hand the merged instance to ProfileManager.updateTrack. Readings arrive through the static
 * update and estimate methods: each checks a value range, asks a TimedValueGate whether this
 * sensor and source may feed now, and then forwards to RideTracker. The gates, histories, speed
 * filter and activeSensors snapshot are static, shared by every caller and cleared together by
 * resetAll. Scanner starts and stops are mostly posted onto TrackingManager handlers rather than
 * run on the caller's thread.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dorvero.urbanbiker.ActivityPermReqBluetooth;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.ble.foot.FootGattSensor;
import app.ble.gatt.EnvironmentDevice;
import app.ble.gatt.GattManager;
import app.ble.gatt.PollingDevice;
import app.ble.gatt.RecordDevice;
import app.ble.gatt.SingleValueDevice;
import app.ble.gatt.TimeAccumulatorDevice;
import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.integral.RateGate;
import app.integral.SampleHistory;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.tracking.ProfileManager;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private and INSTANCE is the only object created, so every static wrapper
 * below reaches the same registry and scanners through get().
 */
public class SensorHub
{
    /**
     * Each scanner holds a back reference to this hub so it can reach getContext and addSensor;
     * they are built while INSTANCE itself is being constructed.
     */
    @NonNull
    private final BleScanner bleScanner = new BleScanner(this);
    @NonNull
    private final AntScanner antScanner = new AntScanner(this);
    @NonNull
    private final StepScanner stepScanner = new StepScanner(this);
    /**
     * Registry of known devices, filled from stored preferences and from every scanner. Every
     * instance method here synchronizes on this object before touching it, so callers must not
     * read it unlocked.
     */
    @NonNull
    private final TrackCache sensorList = new TrackCache();

    /** Half a second, in nanoseconds. */
    public static final long HALF_SECOND = UnitConverter.secondsToNanos(0.5);

    /**
     * Last speed computed by updateSpeedFromBike, kept for the trapezoid distance step of the next
     * call; resetAll puts back this same initial value.
     */
    private static volatile double lastSpeed = -8.900295434028806e-308;
    /**
     * Despite the name, holds the uptime in nanoseconds at which lastSpeed was computed, because
     * updateSpeedFromBike assigns uptimeNanos to it and subtracts it from the next uptime.
     */
    private static volatile long lastTimeMillis = Long.MIN_VALUE;

    /**
     * Remembers the tracker that last passed updateRateMetric within a five second window;
     * hasActiveHeartRate reads the held tracker from it.
     */
    @NonNull
    private static final TimedValueGate<StrideTracker2> activeHeartRateGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    /**
     * Gate consulted by updateSpeed before a speed sample reaches RideTracker.feedSpeedOnce.
     */
    @NonNull
    private static final TimedValueGate<StrideTracker2> speedGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    /**
     * Smooths each valid speed in computeSpeed, using the uptime of the sample; reset by resetAll
     * so a new ride does not start from old smoothing state.
     */
    private static final AdaptiveSpeedFilter speedFilter = new AdaptiveSpeedFilter();
    /**
     * Snapshot of the services of enabled tracks, rebuilt by refreshActiveSensors and searched by
     * findFirstMatch and findFirstMatchP; all access holds its own lock. It stays empty until the
     * first refresh.
     */
    private static final List<StrideSensor> activeSensors = new ArrayList<>();
    @NonNull
    private static final ThreadUtils.TimeGate refreshGate = new ThreadUtils.TimeGate(UnitConverter.secondsToNanos(2.0));
    /**
     * Five minutes of accepted rate values from updateRateMetric, queried by getCadenceAt.
     */
    @NonNull
    private static final SampleHistory cadenceHistory = new SampleHistory(UnitConverter.minutesToNanos(5.0));
    /**
     * Five minutes of the values accepted by updateDistance, queried by getSpeedAt.
     */
    @NonNull
    private static final SampleHistory speedHistory = new SampleHistory(UnitConverter.minutesToNanos(5.0));
    /**
     * Extra filter in updateRateMetric, called with the bounds -40 and 10 after the timed gate has
     * accepted the sensor.
     */
    @NonNull
    private static final RateGate rateGate = new RateGate();

    /**
     * Per-channel counters handed to postWithState, which passes them on to
     * TrackingManager.postToSaveController together with the task.
     */
    public static class ChannelState
    {
        public final boolean paired;
        /** Tasks posted and finished through SensorHub.postThrottled, which keeps them in order. */
        public final AtomicLong sequence = new AtomicLong(0);
        public final AtomicLong completed = new AtomicLong(0);
        @NonNull
        public final AtomicLong lastSeenTime = new AtomicLong(0);
        @NonNull
        public final AtomicLong lastSentTime = new AtomicLong(0);

        public ChannelState(int maxReceiveChannels)
        {
            // Only a channel count of exactly 2 marks the channel as paired: ChannelState(2) gives
            // true, while ChannelState(1) and the no-argument constructor (count 0) give false.
            paired = (2 == maxReceiveChannels);
        }

        public ChannelState()
        {
            this(0);
        }

        public boolean isPairedChannel()
        {
            return paired;
        }
    }

    /**
     * Bluetooth LE discovery and notification setup. scanCallback turns each scan result into a
     * Device and registers it on the worker thread, while idleCallback has no overrides and only
     * identifies the background default scan. The adapter field is cached by startScanWith and
     * read-and-cleared by stopScanWith.
     */
    public static class BleScanner
    {
        /**
         * Bluetooth base UUID; shortToUuid places a 16-bit value into the upper half of its most
         * significant bits.
         */
        public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
        /**
         * Descriptor UUID that enableNotifications looks up on a characteristic and writes the
         * enable-notification value into.
         */
        public static final UUID heartRateUuid = shortToUuid(0x2902);
        public static final UUID cadenceUuid = shortToUuid(0x180F);
        public static final UUID powerUuid = shortToUuid(0x2A19);
        public static final UUID speedUuid = shortToUuid(0x2A5D);

        /** Expands a 16-bit UUID against the Bluetooth base UUID. */
        /** The probe command: the paired sensors are looked for again. */
        public static void probe(Context context)
        {
            // Routed through restartSensors, which only asks the hub to persist its current sensor
            // list.
            restartSensors();
        }

        /**
         * Example: for 0x180F the most significant bits become (0x180F << 32) | 0x1000 =
         * 0x0000180F00001000, giving 0000180f-0000-1000-8000-00805f9b34fb; the least significant
         * bits are copied from the base unchanged.
         */
        public static UUID shortToUuid(long shortValue)
        {
            final UUID base = BASE_UUID;
            final long leastSignificantBits = base.getLeastSignificantBits();
            // The mask keeps only the low 16 bits, so 0x12345 is treated as 0x2345 rather than
            // spilling into higher bits.
            final long mostSignificantBits = ((shortValue & 0xFFFFL) << 32) | base.getMostSignificantBits();

            return new UUID(mostSignificantBits, leastSignificantBits);
        }

        /** Return a list of device types from service UUID. */
        @NonNull
        private static List<Integer> collectServiceTypes(@Nullable List<ParcelUuid> serviceUuids, @NonNull List<Integer> typesOut)
        {
            // Appends to the caller's list and returns that same list; null entries and UUIDs with
            // code 0 are skipped, and a UUID advertised twice adds its code twice.
            if (null != serviceUuids)
            {
                for (final ParcelUuid parcelUuid: serviceUuids)
                {
                    if (null != parcelUuid)
                    {
                        final int code = typeForUuid(parcelUuid.getUuid());
                        if (0 != code)
                        {
                            if (null != typesOut)
                            {
                                typesOut.add(code);
                            }
                        }
                    }
                }
            }

            return typesOut;
        }

        /** Return a list of device types from service UUID. */
        @NonNull
        private static List<Integer> typesForUuids(@Nullable List<UUID> serviceUuids)
        {
            // Same mapping as collectServiceTypes but for plain UUIDs, always into a new list; a
            // null input gives an empty list.
            final List<Integer> types = new ArrayList<>();

            if (null != serviceUuids)
            {
                for (final UUID uuid: serviceUuids)
                {
                    final int code = typeForUuid(uuid);
                    if (0 != code)
                    {
                        types.add(code);
                    }
                }
            }

            return types;
        }

        /** Return device type for service UUID. */
        private static int typeForUuid(@Nullable UUID uuid)
        {
            // Code 0 means no known service and is dropped by both callers. The first matching
            // service class decides the code: record 3, single value 6, polling 4, time
            // accumulator 5, environment 7.
            int code = 0;

            if (null != uuid)
            {
                /* Define some device types */
                if (RecordDevice.SERVICE_UUID.equals(uuid))
                {
                    code = 3;
                } else if (SingleValueDevice.SERVICE_UUID.equals(uuid))
                {
                    code = 6;
                } else if (PollingDevice.SERVICE_UUID.equals(uuid))
                {
                    code = 4;
                } else if (TimeAccumulatorDevice.SERVICE_UUID.equals(uuid))
                {
                    code = 5;
                } else if (EnvironmentDevice.SERVICE_UUID.equals(uuid))
                {
                    code = 7;
                }
            }

            return code;
        }

        /**
         * Enables notifications in two steps that must happen in this order: the local
         * setCharacteristicNotification switch first, then writing the enable value into the
         * characteristic's descriptor so the remote side starts sending. Returns true only when
         * the descriptor write was accepted for sending; null arguments, a missing descriptor, a
         * refused step or any exception give false, and exceptions are logged.
         */
        public static boolean enableNotifications(@Nullable BluetoothGatt gatt, @Nullable BluetoothGattCharacteristic characteristic)
        {
            boolean succeeded = false;

            try
            {
                if (MyUtils.areNotNull(gatt, characteristic))
                {
                    // GattManager.pauseBriefly runs before each of the two GATT calls, spacing
                    // them apart.
                    GattManager.pauseBriefly();
                    if (gatt.setCharacteristicNotification(characteristic, true))
                    {
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(heartRateUuid);
                        if ((null != descriptor) && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                        {
                            GattManager.pauseBriefly();
                            // A true return from writeDescriptor only means the request was
                            // queued; the result of the write arrives later through the GATT
                            // callback.
                            if (gatt.writeDescriptor(descriptor))
                            {
                                succeeded = true;
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);

                succeeded = false;
            }

            return succeeded;
        }

        /** Request user to turn BLE on. */
        public static void requestEnable(@Nullable final Context context)
        {
            // The enable request is wrapped in a runnable so it can be deferred; a null context
            // makes it a no-op and any failure to start the activity is only logged.
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (null != context)
                        {
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the
                            // application or a service rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                        }
                    } catch (Exception ex)
                    {
                        DebugLog.logThrowable(ex);
                    }
                }
            };

            // From Android 12 (API S) the runnable is handed to ActivityPermReqBluetooth.request
            // with the context; on older versions it runs at once on the calling thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                ActivityPermReqBluetooth.request(context, runnable);
            } else
            {
                runnable.run();
            }
        }

        /**
         * Written by startScanWith on every call, even when Bluetooth is off, and read by the
         * runnable that starts the scan; stopScanWith clears it.
         */
        @Nullable
        private volatile BluetoothAdapter adapter = null;

        @NonNull
        private final ScanCallback scanCallback = new ScanCallback()
        {
            // Converts a result to a Device and keeps it only when its index is above -90.
            // toDevice sets the index from a nonzero RSSI, so a reading of -95 is dropped and -70
            // is kept. A kept device is stamped as just used, merged into the registry, and the
            // merged instance, not the fresh one, goes to ProfileManager.updateTrack.
            protected void handleResult(@Nullable final ScanResult scanResult)
            {
                if (null != scanResult)
                {
                    final Device device = toDevice(scanResult);
                    if ((null != device) && (device.getIndex() > -90))
                    {
                        device.updateLastUsed();

                        ProfileManager.updateTrack(hub.addSensor(device));
                    }
                }
            }

            @Override
            public void onBatchScanResults(@Nullable final List<ScanResult> results)
            {
                super.onBatchScanResults(results);

                // The batch is processed on the worker thread through postToWorker so conversion
                // and registry locking do not run on the scanner's callback thread; wrapSafe wraps
                // the work for that handler.
                SensorHub.postToWorker(ThreadUtils.wrapSafe(() ->
                {
                    if (null != results)
                    {
                        for (final ScanResult result : results)
                        {
                            handleResult(result);
                        }
                    }
                }));
            }

            @Override
            public void onScanResult(final int callbackType, @Nullable final ScanResult result)
            {
                super.onScanResult(callbackType, result);

                // Single results take the same worker-thread path as batches.
                SensorHub.postToWorker(ThreadUtils.wrapSafe(() ->
                {
                    handleResult(result);
                }));
            }

            @Override
            public void onScanFailed(final int errorCode)
            {
                super.onScanFailed(errorCode);
            }
        };

        /**
         * An empty callback: results of the default scan are discarded. Android identifies a
         * running scan by its callback instance, so the same object must reach stopScanWith for
         * stopDefaultScan to end that scan.
         */
        @NonNull
        private final ScanCallback idleCallback = new ScanCallback()
        {

        };

        @NonNull
        private final SensorHub hub;

        public BleScanner(@NonNull final SensorHub hub)
        {
            this.hub = hub;
        }

        /**
         * Matches by advertised device name containing "Band" or "Amazfit" as tested by
         * MyUtils.containsText; on a match type 6 is appended, the same code typeForUuid gives
         * single-value devices.
         */
        private static boolean matchBand(@Nullable final ScanRecord scanRecord, @Nullable List<Integer> serviceTypes)
        {
            boolean result = false;

            if ((null != scanRecord) && (MyUtils.containsText(scanRecord.getDeviceName(), "Band") || MyUtils.containsText(scanRecord.getDeviceName(), "Amazfit")))
            {
                result = true;

                if (null != serviceTypes)
                {
                    serviceTypes.add(6);
                }
            }

            return result;
        }

        /**
         * Matches when the manufacturer data for id 1177 is at least 14 bytes long and
         * FootGattSensor.getPacketType reads type 5 from its first byte; on a match type 7 is
         * appended. A null list only skips the append, which deviceNameOf relies on.
         */
        private static boolean matchRuuvi(@Nullable final ScanRecord scanRecord, @Nullable List<Integer> serviceTypes)
        {
            boolean result = false;

            if (null != scanRecord)
            {
                final byte[] manufData = scanRecord.getManufacturerSpecificData(1177);
                if (null != manufData)
                {
                    if (manufData.length >= 14)
                    {
                        // Try packet v5
                        final int packetType = FootGattSensor.getPacketType(manufData[0]);
                        if (5 == packetType)
                        {
                            result = true;

                            if (null != serviceTypes)
                            {
                                serviceTypes.add(7);
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * A Ruuvi match gives device type 11. Otherwise the result is 1 whether or not the name
         * matched; matchBand only changes the service list.
         */
        private static int detectType(@Nullable final ScanRecord scanRecord, @Nullable List<Integer> serviceTypesOut)
        {
            // Try the RuuviTag type
            if (matchRuuvi(scanRecord, serviceTypesOut))
            {
                return 11;
            }

            // Try the Band type
            matchBand(scanRecord, serviceTypesOut);

            return 1;
        }

        /**
         * Name and manufacturer detection runs only when the advertised service UUIDs gave no
         * known code. Example: a record advertising the polling UUID yields list [4] and type 1,
         * while a Ruuvi tag with no known UUID yields list [7] and type 11.
         */
        private static int resolveType(@Nullable List<ParcelUuid> serviceUuids, @Nullable final ScanRecord scanRecord, @NonNull List<Integer> serviceTypesOut)
        {
            int type = 1;

            collectServiceTypes(serviceUuids, serviceTypesOut);

            if (serviceTypesOut.isEmpty())
            {
                type = detectType(scanRecord, serviceTypesOut);
            }

            return type;
        }

        /**
         * A Ruuvi tag always gets the name "RuuviTag" whatever it advertises; other devices use
         * the advertised name, which may be null.
         */
        @Nullable
        private static String deviceNameOf(@Nullable final ScanRecord scanRecord)
        {
            // Use the standard RuuviTag name
            if (matchRuuvi(scanRecord, null))
            {
                return "RuuviTag";
            }

            return (null != scanRecord) ? scanRecord.getDeviceName() : null;
        }

        /**
         * Builds a device from the type code, then sets address, name and RSSI index, then flags
         * from the service list (5 turns activity recognition on, 6 turns use for duration off),
         * then the default name, then services. If StrideSensor.createAll returns null the whole
         * device is discarded and null is returned. A result lacking either the device or the scan
         * record also gives null.
         */
        @Nullable
        private Device toDevice(@Nullable final ScanResult scanResult)
        {
            Device device = null;

            if (null != scanResult)
            {
                final BluetoothDevice bluetoothDevice = scanResult.getDevice();
                final ScanRecord scanRecord = scanResult.getScanRecord();
                final int rssi = scanResult.getRssi();

                if ((null != bluetoothDevice) && (null != scanRecord))
                {
                    final List<Integer> serviceTypes = new ArrayList<>();
                    final int typeCode = resolveType(scanRecord.getServiceUuids(), scanRecord, serviceTypes);

                    device = Device.createDevice(typeCode);

                    if (null != device)
                    {
                        final String name = deviceNameOf(scanRecord);

                        device.setBtAddress(bluetoothDevice.getAddress());
                        if (null != name)
                        {
                            device.setNameDef(name);
                        }
                        // An RSSI of 0 leaves whatever index Device.createDevice gave, so such a
                        // device is judged by that index in handleResult.
                        if (0 != rssi)
                        {
                            device.setIndex(rssi);
                        }

                        if (CollectionUtils.indexOfItem(5, serviceTypes) >= 0)
                        {
                            device.setActivityRecog(true);
                        }
                        if (CollectionUtils.indexOfItem(6, serviceTypes) >= 0)
                        {
                            device.setUseForDuration(false);
                        }

                        // Assign proper default name
                        device.applyDefaultName();

                        final List<StrideSensor> services = StrideSensor.createAll(typeCode, serviceTypes, device);
                        if (null != services)
                        {
                            device.addServices(services);
                        } else
                        {
                            device = null;
                        }
                    }
                }
            }

            return device;
        }

        /** Query an array of transported services for their respective device types. */
        @Nullable
        public static List<Integer> serviceTypes(@Nullable List<BluetoothGattService> services)
        {
            List<Integer> serviceTypes = null;

            if (null != services)
            {
                final List<UUID> serviceUuids = new ArrayList<>();

                for (final BluetoothGattService service : services)
                {
                    if (null != service)
                    {
                        final UUID uuid = service.getUuid();
                        if (null != uuid)
                        {
                            serviceUuids.add(uuid);
                        }
                    }
                }

                serviceTypes = typesForUuids(serviceUuids);
            }

            return serviceTypes;
        }

        /**
         * Low-priority background scan: start failures are not logged and Bluetooth is never asked
         * to turn on.
         */
        public synchronized void startDefaultScan()
        {
            startScanWith(false, idleCallback, false);
        }

        public synchronized void stopDefaultScan()
        {
            stopScanWith(idleCallback);
        }

        /**
         * Foreground discovery with scanCallback: start failures are logged, and when enableIfOff
         * is set a disabled adapter triggers the service command instead of a scan.
         */
        public synchronized void startScan(final boolean enableIfOff)
        {
            startScanWith(enableIfOff, scanCallback, true);
        }

        public synchronized void stopScan()
        {
            stopScanWith(scanCallback);
        }

        /**
         * Starts an unfiltered scan with default settings. The context, manager and adapter are
         * looked up fresh each time and the adapter is cached before the scan starts, so a later
         * stopScanWith can find it. Errors from the lookup are always logged; errors from
         * startScan itself only in priority mode.
         */
        public synchronized void startScanWith(final boolean enableIfOff, final ScanCallback callback, final boolean priorityMode)
        {
            try
            {
                final Context context = hub.getContext();

                if (null != context)
                {
                    final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (null != manager)
                    {
                        adapter = manager.getAdapter();
                        if ((null != adapter) && adapter.isEnabled())
                        {
                            ThreadUtils.runSafe(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                                        if (null != scanner)
                                        {
                                            scanner.startScan(callback);
                                        }
                                    } catch (Exception ex)
                                    {
                                        if (priorityMode)
                                        {
                                            DebugLog.logThrowable(ex);
                                        }
                                    }
                                }
                            });
                        } else if (enableIfOff)
                        {
                            // Reached only when the adapter is missing or disabled and enableIfOff
                            // is true; ServiceMain receives command 21 with the context.
                            ServiceMain.sendCommand(context, 21);
                        }
                    }
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

        /**
         * Filtered scan for one address with the caller's own callback. It needs a non-null
         * callback and an address that BluetoothAdapter.checkBluetoothAddress accepts (upper-case,
         * colon-separated); otherwise nothing happens. It does not touch the cached adapter, so it
         * must be stopped with stopScanCallback, as stopBleScan does.
         */
        public synchronized void startScanByAddress(@Nullable String deviceAddress, @Nullable final ScanCallback callback, final boolean lowPower)
        {
            try
            {
                if ((null != callback) && MyUtils.isNotEmpty(deviceAddress) && BluetoothAdapter.checkBluetoothAddress(deviceAddress))
                {
                    final Context context = hub.getContext();

                    if (null != context)
                    {
                        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                        if (null != manager)
                        {
                            final BluetoothAdapter adapter = manager.getAdapter();

                            if ((null != adapter) && adapter.isEnabled())
                            {
                                ScanSettings.Builder builder = new ScanSettings.Builder();
                                // Low-power mode trades latency for battery; otherwise the scan
                                // uses low-latency mode.
                                builder.setScanMode(lowPower ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY);

                                List<ScanFilter> filters = new ArrayList<>();
                                filters.add(new ScanFilter.Builder().setDeviceAddress(deviceAddress).build());

                                final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                                if (null != scanner)
                                {
                                    scanner.startScan(filters, builder.build(), callback);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

        /**
         * With a cached adapter the scan is stopped on it; otherwise stopScanCallback looks the
         * adapter up again. The default scan and the foreground scan share one cached field, so
         * stopping either clears it and the other one's later stop takes the lookup path.
         */
        public synchronized void stopScanWith(final ScanCallback callback)
        {
            // Read-and-clear; a later stop that finds null fetches the adapter again.
            final BluetoothAdapter adapterLocal = adapter;
            adapter = null;

            if (null != adapterLocal)
            {
                final BluetoothLeScanner scanner = adapterLocal.getBluetoothLeScanner();
                if (null != scanner)
                {
                    scanner.stopScan(callback);
                }
            } else
            {
                stopScanCallback(callback);
            }
        }

        /** @param callback stops scanning only with the given callback. */
        public synchronized void stopScanCallback(final ScanCallback callback)
        {
            // Looks up the adapter without checking whether it is enabled, unlike the start
            // methods; any failure is logged rather than thrown.
            try
            {
                final Context context = hub.getContext();

                if (null != context)
                {
                    final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (null != manager)
                    {
                        final BluetoothAdapter adapter = manager.getAdapter();

                        if (null != adapter)
                        {
                            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                            if (null != scanner)
                            {
                                scanner.stopScan(callback);
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

    }

    /**
     * ANT+ discovery through MultiDeviceSearch. Found devices are merged into the hub, and
     * devicesByResultId maps each search result id to the merged device so later RSSI updates
     * reach it. The map is cleared whenever a search starts, and every access to it locks it.
     */
    public static class AntScanner
    {
        @Nullable
        private volatile MultiDeviceSearch search = null;

        @NonNull
        private final SparseArray<Device> devicesByResultId = new SparseArray<>();

        @NonNull
        private final SensorHub hub;

        public AntScanner(@NonNull final SensorHub hub)
        {
            this.hub = hub;
        }

        /** Maps an ANT device type to the device type code. */
        private static int typeCode(final DeviceType antDeviceType)
        {
            switch (antDeviceType)
            {
                case BIKE_CADENCE:
                {
                    return 2;
                }
                case BIKE_POWER:
                {
                    return 4;
                }
                case BIKE_SPD:
                {
                    return 1;
                }
                case BIKE_SPDCAD:
                {
                    return 3;
                }
                case HEARTRATE:
                {
                    return 6;
                }
                case STRIDE_SDM:
                {
                    return 5;
                }
                case ENVIRONMENT:
                {
                    return 7;
                }
            }

            return 0;
        }

        /**
         * Every ANT device is created with device type 2 whatever its ANT type; the mapped code
         * only decides the flags and the service. Code 5 turns activity recognition on and 6 turns
         * use for duration off. Unlike the BLE path, the device is kept even when
         * StrideSensor.create returns null, just without a service.
         */
        @Nullable
        private Device toDevice(@Nullable final com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound)
        {
            Device device = null;

            if (null != deviceFound)
            {
                final DeviceType deviceType = deviceFound.getAntDeviceType();
                final int deviceNumber = deviceFound.getAntDeviceNumber();
                final String serviceTypeName = deviceFound.getDeviceDisplayName();
                final boolean alreadyConnected = deviceFound.isAlreadyConnected();
                final boolean userRecognized = deviceFound.isUserRecognizedDevice();
                boolean matchesPreferredLocation = deviceFound.isPreferredDevice();

                device = Device.createDevice(2);

                if (null != device)
                {
                    final int typeCode = typeCode(deviceType);

                    device.setAntNumber(deviceNumber);
                    device.setNameDef(serviceTypeName);

                    if (5 == typeCode)
                    {
                        device.setActivityRecog(true);
                    }
                    if (6 == typeCode)
                    {
                        device.setUseForDuration(false);
                    }

                    // Assign proper default name
                    device.applyDefaultName();

                    final StrideSensor sensor = StrideSensor.create(2, typeCode, device);

                    if (null != sensor)
                    {
                        device.addService(sensor);
                    }
                }
            }

            return device;
        }

        public synchronized void startSearch()
        {
            final Context context = hub.getContext();

            if (null != context)
            {
                try
                {
                    final EnumSet<DeviceType> searchForDeviceTypes = EnumSet.of(
                            DeviceType.BIKE_CADENCE, DeviceType.BIKE_POWER, DeviceType.BIKE_SPD,
                            DeviceType.BIKE_SPDCAD, DeviceType.HEARTRATE, DeviceType.STRIDE_SDM,
                            DeviceType.ENVIRONMENT
                    );

                    // Callbacks run on the search's own threads; onDeviceFound stores the merged
                    // device under the result id before updating the track.
                    final MultiDeviceSearch.SearchCallbacks callbacks = new MultiDeviceSearch.SearchCallbacks()
                    {
                        volatile boolean available = false;

                        @Override
                        public void onDeviceFound(@Nullable final com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound)
                        {
                            if (null != deviceFound)
                            {
                                Device device = toDevice(deviceFound);
                                if (null != device)
                                {
                                    device.updateLastUsed();

                                    // Reassigned to the instance returned by addSensor, so the
                                    // RSSI map and ProfileManager refer to the registry's object
                                    // rather than the fresh copy when the device was already
                                    // known.
                                    device = hub.addSensor(device);
                                    synchronized (devicesByResultId)
                                    {
                                        devicesByResultId.put(deviceFound.resultID, device);
                                    }

                                    ProfileManager.updateTrack(device);
                                }
                            }
                        }

                        @Override
                        public void onSearchStopped(final RequestAccessResult reason)
                        {
                            if (null != reason)
                            {
                                reason.ordinal();
                            }
                        }

                        @Override
                        public void onSearchStarted(final MultiDeviceSearch.RssiSupport supportsRssi)
                        {
                            // Result ids belong to one search, so the map is emptied at each start
                            // to stop RSSI updates from the previous search reaching the wrong
                            // device.
                            synchronized (devicesByResultId)
                            {
                                devicesByResultId.clear();
                            }

                            if (null != supportsRssi)
                            {
                                switch (supportsRssi)
                                {
                                    case AVAILABLE:
                                    {
                                        available = true;
                                    }
                                    break;

                                    default:
                                        break;
                                }
                            }
                        }
                    };

                    // RSSI updates for unknown result ids are ignored; known ones go through
                    // setSensorValue, keyed by the device's hash id, so the registry entry and the
                    // UI track get the value too.
                    final MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback()
                    {
                        @Override
                        public void onRssiUpdate(final int resultID, final int rssi)
                        {
                            synchronized (devicesByResultId)
                            {
                                final Device device = devicesByResultId.get(resultID);
                                if (null != device)
                                {
                                    setSensorValue(device, device.getHashId(), rssi);
                                }
                            }
                        }
                    };

                    // Kept so stopSearch can close it; a failure to create the search is logged
                    // and leaves the field unchanged.
                    search = new MultiDeviceSearch(context, searchForDeviceTypes, callbacks, rssiCallback);
                } catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }

        /**
         * Read-and-clear before closing, so a second stop finds null and does nothing; close
         * errors are logged.
         */
        public synchronized void stopSearch()
        {
            try
            {
                final MultiDeviceSearch searchLocal = this.search;
                this.search = null;

                if (null != searchLocal)
                {
                    searchLocal.close();
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

    }

    /**
     * Registers the phone's hardware step detector as a device when the SensorManager reports one
     * of type TYPE_STEP_DETECTOR.
     */
    public static class StepScanner
    {
        @NonNull
        private final SensorHub hub;

        public StepScanner(@NonNull final SensorHub hub)
        {
            this.hub = hub;
        }

        public synchronized void startStepDetector()
        {
            try
            {
                final Context context = hub.getContext();

                if (null != context)
                {
                    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    if (null != sensorManager)
                    {
                        final Sensor stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                        if (null != stepDetectorSensor)
                        {
                            // Create a hardware step detector
                            Device device = createStepSensor("StepDetector", AppUtils.getCachedString(R.string.sensorStepDetectorName));

                            if (null != device)
                            {
                                // A built-in sensor has no RSSI, so a fixed index of -10 is set
                                // before the device is merged into the registry.
                                device.setIndex(-10);

                                device.updateLastUsed();

                                device = hub.addSensor(device);
                                ProfileManager.updateTrack(device);
                            }
                        }
                    }
                }
            } catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

        public synchronized void stopStepDetector()
        {
        }

        /**
         * A null address gives null. The device is created with type 3 and activity recognition
         * on, and its single service uses code 5, the same code the BLE and ANT paths use for
         * activity recognition.
         */
        @Nullable
        private Device createStepSensor(@Nullable String address, @Nullable String name)
        {
            Device device = null;

            if (null != address)
            {
                device = Device.createDevice(3);

                if (null != device)
                {
                    device.setNameDef(address);
                    device.setNameUser(name);

                    device.setActivityRecog(true);

                    // Assign proper default name
                    device.applyDefaultName();

                    final StrideSensor sensor = StrideSensor.create(3, 5, device);

                    if (null != sensor)
                    {
                        device.addService(sensor);
                    }
                }
            }

            return device;
        }

    }

    /**
     * Gate for windowEstimate; each of these gates remembers which sensor and source last passed
     * it and for how long, ten or five seconds here.
     */
    @NonNull
    private static final TimedValueGate<Object> windowGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));
    @NonNull
    private static final TimedValueGate<Object> objectGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));
    /**
     * Shared by updateHeartRate and rangeEstimate for trackers that are not StrideTracker, and
     * read by hasRecentHeartRate.
     */
    @NonNull
    private static final TimedValueGate<StrideTracker2> heartRateGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));
    /**
     * Shared by updateHeartRate and rangeEstimate for StrideTracker instances, and read by
     * hasRecentPower and hasRecentPowerAt.
     */
    @NonNull
    private static final TimedValueGate<StrideTracker2> powerGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));
    @NonNull
    private static final TimedValueGate<StrideTracker2> amountGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));
    /**
     * Fed by updateDistance; hasActiveSpeedSensor reads the tracker it holds.
     */
    @NonNull
    private static final TimedValueGate<DistanceTracker> altitudeGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    @NonNull
    private static final TimedValueGate<DistanceTracker> curveGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    @NonNull
    private static final TimedValueGate<DistanceTracker> leftPowerGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    @NonNull
    private static final TimedValueGate<StrideSensor> balanceGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5.0));
    /**
     * Fed by updateCadence and counterEstimate, and read by hasRecentCadence.
     */
    @NonNull
    private static final TimedValueGate<StepCounter> cadenceGate = new TimedValueGate<>(UnitConverter.secondsToNanos(10.0));

    /**
     * Clears every piece of shared ride state and only then refreshes the sensors, so samples
     * produced by the refresh land in empty histories and open gates; the current profile is
     * committed last.
     */
    public static void resetAll(final boolean withHighDelay)
    {
        lastSpeed = -8.900295434028806e-308;
        lastTimeMillis = Long.MIN_VALUE;

        speedFilter.reset();
        cadenceHistory.clear();
        speedHistory.clear();
        rateGate.reset();

        windowGate.reset();
        objectGate.reset();
        activeHeartRateGate.reset();
        speedGate.reset();
        altitudeGate.reset();
        curveGate.reset();
        leftPowerGate.reset();
        balanceGate.reset();
        heartRateGate.reset();
        amountGate.reset();
        powerGate.reset();
        cadenceGate.reset();

        startAllSensors(withHighDelay);

        ProfileManager.commitCurrent();
    }

    /**
     * Runs on the urban handler: it stops the default scan and immediately starts it again,
     * leaving a fresh background scan running.
     */
    public void stopAllDelayed()
    {
        TrackingManager.postToUrbanHandler(ThreadUtils.wrapSafe(new Runnable()
        {
            @Override
            public void run()
            {
                stopBle();

                bleScanner.startDefaultScan();
            }
        }));
    }

    /**
     * Refreshes the services of every usable registered device while holding the registry lock, so
     * addSensor and lookups wait until the refresh ends. In high-delay mode the work is posted to
     * the worker thread; otherwise ThreadUtils.runSafe runs it.
     */
    private void startSensors(final boolean inHiDelayMode)
    {
        final Runnable startSensorsAsync = new Runnable()
        {
            @Override
            public void run()
            {
                // Refresh sensors
                synchronized (sensorList)
                {
                    final List<Device> items = sensorList.getItems();
                    if (null != items)
                    {
                        for (final Device device : items)
                        {
                            if (device.isUsable())
                            {
                                device.refreshServices();
                            }
                        }
                    }
                }
            }
        };

        if (inHiDelayMode)
        {
            postToWorker(startSensorsAsync);
        } else
        {
            ThreadUtils.runSafe(startSensorsAsync);
        }
    }

    private static void startAllSensors(final boolean inHiDelayMode)
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.startSensors(inHiDelayMode);
        }
    }

    @NonNull
    public static SensorHub get()
    {
        // Returns the instance created when the class is initialized.
        return INSTANCE;
    }

    private static final SensorHub INSTANCE = new SensorHub();

    /**
     * Accepts an AltitudeTracker that is sensing, has a sample config and is running; every
     * selector returns null for any other sensor, meaning no match.
     */
    private static final SensorSelector<AltitudeTracker> activeBikeSelector = new SensorSelector<AltitudeTracker>()
    {
        @Override
        public AltitudeTracker select(StrideSensor sensor)
        {
            if (sensor instanceof AltitudeTracker)
            {
                if (sensor.isSensing())
                {
                    final AltitudeTracker bike = (AltitudeTracker) sensor;
                    if (bike.hasSampleConfig())
                    {
                        if (bike.isRunning())
                        {
                            return bike;
                        }
                    }
                }
            }

            return null;
        }
    };

    /**
     * Like activeBikeSelector but asks only that the sensor be enabled instead of sensing, and
     * also needs its run mode to be a sensor type according to Device.isSensorType.
     */
    private static final SensorSelector<AltitudeTracker> activeSpeedBikeSelector = new SensorSelector<AltitudeTracker>()
    {
        @Override
        public AltitudeTracker select(StrideSensor sensor)
        {
            if (sensor instanceof AltitudeTracker)
            {
                if (sensor.isEnabled())
                {
                    final AltitudeTracker bike = (AltitudeTracker) sensor;

                    if (bike.hasSampleConfig() && bike.isRunning() && Device.isSensorType(sensor.getRunMode()))
                    {
                        return bike;
                    }
                }
            }

            return null;
        }
    };

    /**
     * Accepts a sensing AltitudeTracker that has an altitude config with pressure active.
     */
    private static final SensorSelector<AltitudeTracker> bikeSelector = new SensorSelector<AltitudeTracker>()
    {
        @Override
        public AltitudeTracker select(final StrideSensor sensor)
        {
            if (sensor instanceof AltitudeTracker)
            {
                if (sensor.isSensing())
                {
                    final AltitudeTracker bike = (AltitudeTracker) sensor;

                    if (bike.hasAltitudeConfig() && bike.isPressureActive())
                    {
                        return bike;
                    }
                }
            }

            return null;
        }
    };

    /**
     * The enabled-only counterpart of bikeSelector, which also needs a sensor-type run mode.
     */
    private static final SensorSelector<AltitudeTracker> connectedBikeSelector = new SensorSelector<AltitudeTracker>()
    {
        @Override
        public AltitudeTracker select(final StrideSensor sensor)
        {
            if (sensor instanceof AltitudeTracker)
            {
                if (sensor.isEnabled())
                {
                    final AltitudeTracker bike = (AltitudeTracker) sensor;

                    if (bike.hasAltitudeConfig() && bike.isPressureActive() && Device.isSensorType(sensor.getRunMode()))
                    {
                        return bike;
                    }
                }
            }

            return null;
        }
    };

    public static SensorSelector<AltitudeTracker> getActiveSpeedBikeSelector()
    {
        return activeSpeedBikeSelector;
    }

    public static SensorSelector<AltitudeTracker> getActiveBikeSelector()
    {
        return activeBikeSelector;
    }

    public static SensorSelector<AltitudeTracker> getConnectedBikeSelector()
    {
        return connectedBikeSelector;
    }

    public static SensorSelector<AltitudeTracker> getBikeSelector()
    {
        return bikeSelector;
    }

    /**
     * A selector returns the sensor cast to its type when it matches and null to pass on to the
     * next one.
     */
    public interface SensorSelector<S extends StrideSensor>
    {
        @Nullable
        S select(StrideSensor sensor);
    }

    public static void stopAllDelayedStatic()
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.stopAllDelayed();
        }
    }

    /**
     * Scans the activeSensors snapshot under its lock and returns the first enabled sensor with
     * the given purpose that the selector accepts. The snapshot can be up to two seconds old and
     * is empty before the first refresh; a null selector always yields null.
     */
    @Nullable
    private static <S extends StrideSensor> S findFirstMatch(final int runMode, final SensorSelector<S> selector)
    {
        S bike = null;

        synchronized (activeSensors)
        {
            for (final StrideSensor sensor : activeSensors)
            {
                if (sensor.isEnabled())
                {
                    if (sensor.hasPurpose(runMode))
                    {
                        if (null != selector)
                        {
                            bike = selector.select(sensor);
                            if (null != bike)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return bike;
    }

    /**
     * Same search as findFirstMatch, but the purpose test is isPurposeActive instead of
     * hasPurpose.
     */
    @Nullable
    private static <S extends StrideSensor> S findFirstMatchP(final int runMode, final SensorSelector<S> selector)
    {
        S bike = null;

        synchronized (activeSensors)
        {
            for (final StrideSensor sensor : activeSensors)
            {
                if (sensor.isEnabled())
                {
                    if (sensor.isPurposeActive(runMode))
                    {
                        if (null != selector)
                        {
                            bike = selector.select(sensor);
                            if (null != bike)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return bike;
    }

    public static boolean hasActiveHeartRate()
    {
        // No time check here: the tracker last held by the gate counts while it is sensing, active
        // and uses a distance sensor.
        StrideTracker2 tracker = activeHeartRateGate.getValue();
        return ((tracker != null) && tracker.isSensing() && tracker.isActive() && tracker.usesDistanceSensor());
    }

    public static boolean hasActivePowerBike()
    {
        // Each of these four checks searches run mode 7 and only differs in the purpose test and
        // the selector.
        return null != findFirstMatchP(7, SensorHub.getActiveBikeSelector());
    }

    public static boolean hasActiveAntBike()
    {
        return null != findFirstMatchP(7, SensorHub.getBikeSelector());
    }

    public static boolean hasConnectedBike()
    {
        return null != findFirstMatch(7, SensorHub.getConnectedBikeSelector());
    }

    public static boolean hasActiveSpeedBike()
    {
        return null != findFirstMatch(7, SensorHub.getActiveSpeedBikeSelector());
    }

    /**
     * The wall time is turned into the gate's unit through seconds: 60,000 ms becomes 60 s and
     * then secondsToNanos of that. The check needs a held value that has not expired against a 25
     * second threshold.
     */
    public static boolean hasRecentHeartRate(long nowMillis)
    {
        long thresholdNanos = UnitConverter.secondsToNanos(25.0);
        synchronized (heartRateGate)
        {
            return (null != heartRateGate.getValue()) && !heartRateGate.isExpired(UnitConverter.secondsToNanos(nowMillis / 1000.0), thresholdNanos);
        }
    }

    public static boolean hasRecentCadence(long nowMillis)
    {
        long thresholdNanos = UnitConverter.secondsToNanos(25.0);
        synchronized (cadenceGate)
        {
            return (null != cadenceGate.getValue()) && !cadenceGate.isExpired(UnitConverter.secondsToNanos(nowMillis / 1000.0), thresholdNanos);
        }
    }

    /**
     * Uses the gate's own isActive, with no caller time.
     */
    public static boolean hasRecentPower()
    {
        synchronized (powerGate)
        {
            return powerGate.isActive();
        }
    }

    public static boolean hasRecentPowerAt(long nowMillis)
    {
        long thresholdNanos = UnitConverter.secondsToNanos(25.0);
        synchronized (powerGate)
        {
            return (null != powerGate.getValue()) && !powerGate.isExpired(UnitConverter.secondsToNanos(nowMillis / 1000.0), thresholdNanos);
        }
    }

    public static boolean hasActiveSpeedSensor()
    {
        // Reads the tracker last accepted by updateDistance and needs it to be sensing with its
        // config enabled.
        DistanceTracker snapshot = altitudeGate.getValue();
        return ((snapshot != null) && snapshot.isSensing() && snapshot.isConfigEnabled());
    }

    /** The wheel's speed at that time, from a sample at most two seconds before it (a sensor notifies about once a second). */
    public static double getCadenceAt(long millis)
    {
        // The window is 4 × HALF_SECOND.
        return cadenceHistory.valueWithin(millis, 4 * HALF_SECOND);
    }

    public static double getSpeedAt(long millis)
    {
        // Reads the history of the values updateDistance accepted.
        return speedHistory.valueAt(millis);
    }

    public static List<Device> getSensors()
    {
        final SensorHub hub = get();
        return (null != hub) ? hub.copySensors() : null;
    }

    /** The display name of the paired sensor with this uuid; the given name when there is none. */
    public static String resolveName(final UUID uuid, final String name)
    {
        final Device device = findSensor(uuid);
        return (null != device && MyUtils.isNotEmpty(device.getDisplayName())) ? device.getDisplayName() : name;
    }

    /** The default name of the paired sensor with this uuid; the given description when there is none. */
    public static String resolveDescription(final UUID uuid, final String description)
    {
        final Device device = findSensor(uuid);
        return (null != device && MyUtils.isNotEmpty(device.getNameDef())) ? device.getNameDef() : description;
    }

    /**
     * Linear search over the registry's list; the uuid must not be null, because equals is called
     * on it.
     */
    private static Device findSensor(final UUID uuid)
    {
        final List<Device> sensors = getSensors();
        if (null != sensors)
        {
            for (final Device device: sensors)
            {
                if (null != device && uuid.equals(device.getUuid())) return device;
            }
        }
        return null;
    }

    /**
     * True when every enabled track with alarms on has a connected service; an empty or null track
     * list counts as all stopped.
     */
    public static boolean allSensorsStopped()
    {
        boolean allSensorsStopped = true;
        List<Device> sensors = ProfileManager.getTracks();
        if (null != sensors)
        {
            for (final Device sensor : sensors)
            {
                if (sensor.isEnabled() && !sensor.isNoAlarm() && !sensor.hasConnectedService())
                {
                    allSensorsStopped = false;
                    break;
                }
            }
        }

        return allSensorsStopped;
    }

    /**
     * True when every enabled track with alarms on is paused; a null or empty list gives true.
     */
    public static boolean allSensorsIdle()
    {
        boolean allSensorsIdle = true;
        List<Device> sensors = ProfileManager.getTracks();
        if (null != sensors)
        {
            for (final Device sensor : sensors)
            {
                if (sensor.isEnabled() && !sensor.isNoAlarm() && !sensor.isPaused())
                {
                    allSensorsIdle = false;
                    break;
                }
            }
        }

        return allSensorsIdle;
    }

    /**
     * True as soon as one track is enabled, whatever its connection state.
     */
    public static boolean anySensorActive()
    {
        boolean anySensorActive = false;
        List<Device> sensors = ProfileManager.getTracks();
        if (null != sensors)
        {
            for (final Device sensor : sensors)
            {
                if (sensor.isEnabled())
                {
                    anySensorActive = true;
                    break;
                }
            }
        }

        return anySensorActive;
    }

    public static void shutdownSensors()
    {
        ProfileManager.commitCurrent();
        pauseRideTracking();
    }

    /**
     * With location allowed the device is reconnected through connect(true, false); otherwise it
     * is reset asynchronously.
     */
    public static void stopSensor(Device device)
    {
        if (null != device)
        {
            if (TrackingManager.isLocationAllowed())
            {
                device.connect(true, false);
            }
            else
            {
                device.resetAsync();
            }
        }
    }

    /**
     * When any tracks exist the default scan is restarted at once and stopped three seconds later
     * on the urban handler. Ride tracking is stopped and the profile flushed whether or not tracks
     * exist.
     */
    public static void stopAll()
    {
        List<Device> sensors = ProfileManager.getTracks();
        if ((null != sensors) && (sensors.size() > 0))
        {
            stopAllDelayedStatic();

            TrackingManager.postDelayedUrban(new Runnable()
            {
                @Override
                public void run()
                {
                    stopBleAsyncStatic();
                }
            }, 3000L);
        }

        stopRideTracking();
        ProfileManager.flushCurrent();
    }

    public static void stopRideTracking()
    {
        RideTracker.stopTracking();
    }

    public static void pauseRideTracking()
    {
        RideTracker.pauseIfNeeded();
    }

    /**
     * Only persists the registry through saveSensors.
     */
    public static void restartSensors()
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.saveSensors();
        }
    }

    /**
     * These static wrappers forward to the single instance so callers without a reference reach
     * its scanners and registry.
     */
    public static void stopAllAsyncStatic()
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.stopAllAsync();
        }
    }

    public static void stopBleAsyncStatic()
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.stopBleAsync();
        }
    }

    public static void stopBleScanStatic(final ScanCallback callback)
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.stopBleScan(callback);
        }
    }

    public static void startBleScanStatic(String deviceAddress, final ScanCallback callback, final boolean lowPower)
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.startBleScan(deviceAddress, callback, lowPower);
        }
    }

    public static void replaceSensorsStatic(final List<Device> sensorsIn)
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.replaceSensors(sensorsIn);
        }
    }

    public static void restartScannersStatic(final boolean failIfNotEnabled)
    {
        final SensorHub hub = get();

        if (null != hub)
        {
            hub.restartScanners(failIfNotEnabled);
        }
    }

    /**
     * Forwards to removeSensorByName, which removes the registry entry stored under this key.
     */
    public static void removeSensor(final String address)
    {
        final SensorHub hub = get();
        if (null != hub)
        {
            hub.removeSensorByName(address);
        }
    }

    @Nullable
    public static Device findSensor(final String address)
    {
        final SensorHub hub = get();
        if (null != hub)
        {
            return hub.lookupSensor(address);
        }

        return null;
    }

    /**
     * Writes one value to up to three separate objects, because the bound device, the registry
     * entry under addr and the UI track from ProfileManager can be different instances; each
     * missing one is skipped.
     */
    public static void setSensorValue(Device device, String addr, int val)
    {
        if (null != device)
        {
            // Refers to the bound virtual sensor object, even if inactive or not existing anymore
            device.setIndex(val);
        }

        final Device sensor = SensorHub.findSensor(addr);
        if (null != sensor)
        {
            sensor.setIndex(val);
        }

        // Refers to the UI track object
        final Device track = ProfileManager.getTrack(addr);
        if (null != track)
        {
            track.setIndex(val);
        }
    }

    /**
     * Same three-way update as setSensorValue, for the battery percentage.
     */
    public static void setBatteryValue(Device device, String hashBtAddr, int batteryPercent)
    {
        if (null != device)
        {
            // Refers to the bound virtual sensor object, even if inactive or not existing anymore
            device.setBattery(batteryPercent);
        }

        final Device sensor = SensorHub.findSensor(hashBtAddr);
        if (null != sensor)
        {
            sensor.setBattery(batteryPercent);
        }

        // Refers to the UI track object
        final Device track = ProfileManager.getTrack(hashBtAddr);
        if (null != track)
        {
            track.setBattery(batteryPercent);
        }
    }

    public static boolean isFiniteValue(double valueIn)
    {
        return Smoothing.isValid(valueIn);
    }

    /** A power source code of a track is available when it is set; -1 stands for none. */
    public static boolean isAvailable(int source)
    {
        return source >= 0;
    }

    public static boolean isValidNumber(double valueIn)
    {
        return Smoothing.isValid(valueIn);
    }

    public static boolean isValidCount(double valueIn)
    {
        return Smoothing.isValid(valueIn) && (valueIn >= 0.0);
    }

    public static boolean isValidDistance(double valueIn)
    {
        return Smoothing.isValid(valueIn) && (valueIn >= 0.0);
    }

    public static boolean isValidAltitude(double valueIn)
    {
        // Accepts only values MyUtils.isInRange places between -40 and 10.
        return Smoothing.isValid(valueIn) && MyUtils.isInRange(valueIn, -40.0, 10.0);
    }

    public static boolean isValidTemperature(double valueIn)
    {
        return Smoothing.isValid(valueIn) && (valueIn >= 0.0);
    }

    public static boolean isValidSpeed(double valueIn)
    {
        // Also used by updateCadence for cadence in rpm, so cadence is kept within 0 to 300.
        return Smoothing.isValid(valueIn)
                && MyUtils.isInRange(valueIn, 0.0, 300.0);
    }

    public static boolean isPositive(double valueIn)
    {
        return Smoothing.isValid(valueIn) && (valueIn > 0.0);
    }

    public static boolean isNonNegative(double valueIn)
    {
        return Smoothing.isValid(valueIn) && (valueIn >= 0.0);
    }

    public static boolean isValidHeartRateValue(double valueIn)
    {
        // Used by updateRateMetric; the range is 0 to 1000.
        return Smoothing.isValid(valueIn)
                && MyUtils.isInRange(valueIn, 0.0, 1000.0);
    }

    public static boolean isValidHeartRate(double heartRate)
    {
        return Smoothing.isValid(heartRate)
                && MyUtils.isInRange(heartRate, 0.0, 1000.0);
    }

    /**
     * Accepts -5000 to 20000, so negative power passes.
     */
    public static boolean isValidPower(double powerIn)
    {
        if (Smoothing.isValid(powerIn))
        {
            // Power can be negative
            if (MyUtils.isInRange(powerIn, -5000.0, 20000.0))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidPercent(double valueIn)
    {
        if (Smoothing.isValid(valueIn))
        {
            if (MyUtils.isInRange(valueIn, 0.0, 100.0))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only 100 to 1200 is accepted: 90 is rejected and 500 passes.
     */
    public static boolean isValidWheelSpeed(double wheelRpm)
    {
        if (Smoothing.isValid(wheelRpm))
        {
            if (wheelRpm > 0.0)
            {
                if (MyUtils.isInRange(wheelRpm, 100.0, 1200.0))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Used by updatePowerBalance to keep the balance within 0 to 100.
     */
    public static boolean isValidGrade(double valueIn)
    {
        if (Smoothing.isValid(valueIn))
        {
            if (MyUtils.isInRange(valueIn, 0.0, 100.0))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidSlope(double valueIn)
    {
        if (Smoothing.isValid(valueIn))
        {
            if (MyUtils.isInRange(valueIn, -100.0, 100.0))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidSignedValue(double valueIn)
    {
        return Smoothing.isValid(valueIn)
                && MyUtils.isInRange(valueIn, -1000.0, 1000.0);
    }

    /** Share of value in the sum of both values; invalid when the sum is not positive. */
    public static double shareOf(double value, double rest)
    {
        // Example: value 30 and rest 70 give a total of 100, so toPercent receives 0.3. When the
        // total is zero or negative the result is the same initial value lastSpeed starts with.
        final double total = rest + value;
        if (total > 0.0)
        {
            return UnitConverter.toPercent(value / total);
        }

        return -8.900295434028806e-308;
    }

    private SensorHub()
    {
    }

    public void loadSensors()
    {
        loadStoredSensors();
    }

    /**
     * The registry lock is held for the whole load; addSensor takes the same lock again, which
     * works because Java monitors are reentrant. Entries that are not JSON objects are skipped.
     */
    public void loadStoredSensors()
    {
        synchronized (sensorList)
        {
            final JSONArray array = AppPrefs.readSensorsJson();
            if (null != array)
            {
                for (int index = 0; index < array.length(); index++)
                {
                    final JSONObject object = array.optJSONObject(index);
                    if (null != object)
                    {
                        addSensor(Device.fromJson(object));
                    }
                }
            }
        }
    }

    /**
     * Serializes under the lock so the stored list matches one consistent registry state.
     */
    public void saveSensors()
    {
        synchronized (sensorList)
        {
            AppPrefs.saveSensors(sensorList.toJson());
        }
    }

    public Context getContext()
    {
        return App.getAppContext();
    }

    /**
     * Uses the filtered per-address scan, which stopBleScan ends through stopScanCallback with the
     * same callback.
     */
    public void startBleScan(String deviceAddress, ScanCallback callback, boolean lowPower)
    {
        bleScanner.startScanByAddress(deviceAddress, callback, lowPower);
    }

    public void stopBleScan(ScanCallback callback)
    {
        bleScanner.stopScanCallback(callback);
    }

    public List<Device> copySensors()
    {
        synchronized (sensorList)
        {
            return sensorList.getItems();
        }
    }

    /**
     * Returns what addOrUpdate gives back, and every scanner keeps using that returned instance
     * instead of the one it passed in.
     */
    public Device addSensor(Device device)
    {
        synchronized (sensorList)
        {
            return sensorList.addOrUpdate(device);
        }
    }

    public Device lookupSensor(String address)
    {
        synchronized (sensorList)
        {
            return sensorList.findByKey(address);
        }
    }

    public void removeSensorByName(String address)
    {
        synchronized (sensorList)
        {
            sensorList.remove(address);
        }
    }

    /**
     * Each device is added or updated; registry entries not in the input remain. The lock is held
     * across the loop so readers never see a half-merged list.
     */
    public void replaceSensors(List<Device> sensorsIn)
    {
        if (null != sensorsIn)
        {
            synchronized (sensorList)
            {
                for (final Device device : sensorsIn)
                {
                    sensorList.addOrUpdate(device);
                }
            }
        }
    }

    /**
     * Stops the foreground BLE scan, the ANT search and the step detector in that order; the
     * default scan is stopped separately by stopBle.
     */
    public void stopScanners()
    {
        bleScanner.stopScan();
        antScanner.stopSearch();
        stepScanner.stopStepDetector();
    }

    public void stopAllAsync()
    {
        TrackingManager.postToUrbanHandler(ThreadUtils.wrapSafe(new Runnable()
        {
            @Override
            public void run()
            {
                stopScanners();
            }
        }));
    }

    public void stopBle()
    {
        bleScanner.stopDefaultScan();
    }

    public void stopBleAsync()
    {
        TrackingManager.postToUrbanHandler(ThreadUtils.wrapSafe(new Runnable()
        {
            @Override
            public void run()
            {
                stopBle();
            }
        }));
    }

    /**
     * Runs on the urban handler and stops every scanner before starting it again, so no scan or
     * search is started twice; failIfNotEnabled is passed on as enableIfOff.
     */
    public void restartScanners(final boolean failIfNotEnabled)
    {
        TrackingManager.postToUrbanHandler(ThreadUtils.wrapSafe(new Runnable()
        {
            @Override
            public void run()
            {
                stopScanners();
                bleScanner.startScan(failIfNotEnabled);
                antScanner.startSearch();
                stepScanner.startStepDetector();
            }
        }));
    }

    /**
     * Services with purposes 1 to 4 are flushed as SensorUpdater and purpose 5 as TimedSensor, so
     * a service's purpose must match its class or the cast fails; other purposes are skipped, as
     * are services failing isAvailable2.
     */
    public static void flushSensors()
    {
        List<Device> sensors = ProfileManager.getTracks();
        if (null != sensors)
        {
            for (final Device sensor : sensors)
            {
                List<StrideSensor> services = sensor.getServices();

                for (final StrideSensor service : services)
                {
                    final int purpose = service.getPurpose();

                    switch (purpose)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        {
                            if (service.isAvailable2())
                            {
                                ((SensorUpdater) service).flush();
                            }
                        }
                        break;

                        case 5:
                        {
                            if (service.isAvailable2())
                            {
                                ((TimedSensor) service).flush();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Forwards to TrackingManager.runOnBackground and returns its result.
     */
    public static boolean runOnUi(final Runnable runnable)
    {
        return TrackingManager.runOnBackground(runnable);
    }

    /**
     * Forwards the runnable to TrackingManager.postToQueue.
     */
    public static void isOnMainThread(final Runnable runnable)
    {
        TrackingManager.postToQueue(runnable);
    }

    /**
     * Posts with no channel state; postWithState passes a ChannelState along with the task.
     */
    public static boolean postToWorker(final Runnable runnable)
    {
        return TrackingManager.postToSaveController(runnable, null);
    }

    public static boolean postWithState(final Runnable runnable, final ChannelState state)
    {
        return TrackingManager.postToSaveController(runnable, state);
    }

    public static boolean postDelayed(final Runnable runnable, long delayInMillis)
    {
        return TrackingManager.postDelayed(runnable, delayInMillis);
    }

    /**
     * Takes the speed from the pair returned by RideTracker.getCadenceSpeedRatio and smooths it
     * with the shared filter at the given uptime. A null pair or invalid speed returns the initial
     * value, which leaves the filter untouched.
     */
    public static double computeSpeed(double speedM_s, final long uptimeNanosOfLastAltitude)
    {
        double computedSpeedM_s = -8.900295434028806e-308;

        final MyUtils.Pair<Double, StrideSensor> wholeSpeed = RideTracker.getCadenceSpeedRatio(speedM_s);

        if (null != wholeSpeed)
        {
            final double speedM_sLocal = wholeSpeed.a;

            if (isValidNumber(speedM_sLocal))
            {
                // Smoothen the result
                computedSpeedM_s = speedFilter.update(speedM_sLocal, uptimeNanosOfLastAltitude);
            }
        }

        return computedSpeedM_s;
    }

    /**
     * Runs only with eco mode off and a non-null totals. It refreshes the sensor snapshot,
     * computes a smoothed speed and stores it in totals (setSpeed for a sensor source,
     * setSpeedValue otherwise), then adds trapezoid distance, feeds RideTracker and caches the
     * speed and time. An invalid speed invalidates the cache so the next valid sample does not
     * integrate across the gap.
     */
    public static void updateSpeedFromBike(final RideTotals totals, final boolean sensor)
    {
        if (TrackingManager.isEcoModeOff())
        {
            if (null != totals)
            {
                final long uptimeNanos = MyUtils.uptimeNanos();

                refreshActiveSensors(uptimeNanos);

                final double computedSpeedM_s = computeSpeed(totals.getSpeed(), uptimeNanos);

                if (isValidNumber(computedSpeedM_s))
                {
                    Smoothing.Interval speed = new Smoothing.Interval(computedSpeedM_s);
                    if (sensor)
                    {
                        totals.setSpeed(speed.getScale());
                    } else
                    {
                        totals.setSpeedValue(speed.getScale(), false);
                    }

                    // Try to measure distance
                    if (Smoothing.isValidWithTime(lastSpeed, lastTimeMillis))
                    {
                        final double timeDeltaSeconds = UnitConverter.nanosToSeconds(uptimeNanos - lastTimeMillis);
                        // Trapezoid rule: the previous speed 4 m/s and the new 6 m/s, 2 s apart,
                        // give (4 + 6) × 2 / 2 = 10 m.
                        final double distanceM_sDelta = (lastSpeed + computedSpeedM_s) * timeDeltaSeconds / 2.0;

                        if (distanceM_sDelta >= 0 && timeDeltaSeconds >= 0)
                        {
                            // Distance is added only when the source is not a sensor.
                            if (!sensor)
                            {
                                // Don't add if the source is sensor
                                totals.addDistanceFromSensor(totals.getDistanceFromSensor(), distanceM_sDelta);
                            }
                        }
                    }

                    RideTracker.feedDistanceValue(computedSpeedM_s, uptimeNanos);

                    // Cache
                    lastSpeed = computedSpeedM_s;
                    lastTimeMillis = uptimeNanos;

                    RideTracker.feedLocked(totals, sensor, uptimeNanos);
                } else
                {
                    lastSpeed = Smoothing.invalidValue(lastSpeed);
                    lastTimeMillis = Smoothing.invalidTime(lastTimeMillis);
                }
            }
        }
    }

    private static void refreshActiveSensors(long now)
    {
        // The list is collected outside the lock and swapped in under it, so readers never see a
        // half-filled snapshot and collection does not block them.
        if (refreshGate.tryPassAt(now))
        {
            final List<StrideSensor> collected = collectSensors();
            synchronized (activeSensors)
            {
                activeSensors.clear();
                activeSensors.addAll(collected);
            }
        }
    }

    @NonNull
    private static List<StrideSensor> collectSensors()
    {
        // Includes every service of each enabled track, whatever its purpose or state.
        final List<StrideSensor> collected = new ArrayList<>();
        final List<Device> devices = ProfileManager.getTracks();
        if (null != devices)
        {
            for (final Device device : devices)
            {
                if (device.isEnabled())
                {
                    final List<StrideSensor> services = device.getServices();
                    if (null != services)
                    {
                        collected.addAll(services);
                    }
                }
            }
        }

        return collected;
    }

    /**
     * Same purpose dispatch as flushSensors, but delivers a sample with time and distance to each
     * available service.
     */
    public static void notifySensors(final long timeNanos, final double distanceM_s)
    {
        List<Device> devices = ProfileManager.getTracks();

        if (null != devices)
        {
            for (final Device device : devices)
            {
                List<StrideSensor> services = device.getServices();

                for (final StrideSensor service : services)
                {
                    final int purpose = service.getPurpose();

                    switch (purpose)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        {
                            if (service.isAvailable2())
                            {
                                ((SensorUpdater) service).onSample(timeNanos, distanceM_s);
                            }
                        }
                        break;

                        case 5:
                        {
                            if (service.isAvailable2())
                            {
                                ((TimedSensor) service).onSample(timeNanos, distanceM_s);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public static void updateRateMetric(@NonNull StrideTracker2 sensor, int sensorSource,
                                        double rateValue, long uptimeNanos)
    {
        // Needs a sampling tracker and a value from 0 to 1000, then passes the timed gate, then
        // rateGate with bounds -40 and 10; only then is the value stored in the cadence history
        // and fed to RideTracker.
        if (sensor.isSampling() && isValidHeartRateValue(rateValue))
        {
            synchronized (activeHeartRateGate)
            {
                if (activeHeartRateGate.update(sensor, sensorSource, uptimeNanos))
                {
                    if (rateGate.accept(rateValue, uptimeNanos, -40.0, 10.0))
                    {
                        cadenceHistory.add(rateValue, uptimeNanos);
                        RideTracker.feedMetricPress(sensor, sensorSource, rateValue, uptimeNanos);
                    }
                }
            }
        }
    }

    public static void updateSpeed(@NonNull StrideTracker2 sensor, int sensorSource,
                                   double speedM_s, long uptimeNanos)
    {
        // Zero speed passes the check; the sample is fed once the sensor and source pass the five
        // second gate.
        if (sensor.isSampling() && isNonNegative(speedM_s))
        {
            synchronized (speedGate)
            {
                if (speedGate.update(sensor, sensorSource, uptimeNanos))
                {
                    RideTracker.feedSpeedOnce(speedM_s, uptimeNanos);
                }
            }
        }
    }

    public static void updateCadence(@NonNull StepCounter sensor, int sensorSource,
                                     double cadenceRpm, long uptimeNanos)
    {
        // Cadence is checked with the speed range, 0 to 300 rpm.
        if (isValidSpeed(cadenceRpm))
        {
            if (cadenceGate.update(sensor, sensorSource, uptimeNanos))
            {
                RideTracker.feedCadence(cadenceRpm, uptimeNanos);
            }
        }
    }

    public static void updateAmount(@NonNull StrideTracker2 sensor, int sensorSource,
                                    double powerW, long uptimeNanos)
    {
        // Only trackers that are not StrideTracker and are ready reach the gate; counts must be
        // finite and not negative.
        if (isValidCount(powerW))
        {
            if (!(sensor instanceof StrideTracker))
            {
                if (sensor.isReady())
                {
                    synchronized (amountGate)
                    {
                        if (amountGate.update(sensor, sensorSource, uptimeNanos))
                        {
                            RideTracker.feedAmountTime(powerW, uptimeNanos);
                        }
                    }
                }
            }
        }
    }

    public static void updatePowerBalance(@NonNull StrideSensor sensor, int sensorSource,
                                          double powerW, long uptimeNanos)
    {
        // Accepts balance values from 0 to 100 only.
        if (isValidGrade(powerW))
        {
            synchronized (balanceGate)
            {
                if (balanceGate.update(sensor, sensorSource, uptimeNanos))
                {
                    RideTracker.feedPowerBalance(sensor, sensorSource, powerW, uptimeNanos);
                }
            }
        }
    }

    public static void updatePowerCurve(@NonNull DistanceTracker sensor, int sensorSource,
                                        double powerW, long uptimeNanos)
    {
        if (isFiniteValue(powerW))
        {
            synchronized (curveGate)
            {
                if (curveGate.update(sensor, sensorSource, uptimeNanos))
                {
                    RideTracker.feedPowerCurve(sensor, sensorSource, powerW, uptimeNanos);
                }
            }
        }
    }

    public static void updatePowerLeft(@NonNull DistanceTracker sensor, int sensorSource,
                                       double powerW, long uptimeNanos)
    {
        if (isFiniteValue(powerW))
        {
            synchronized (leftPowerGate)
            {
                if (leftPowerGate.update(sensor, sensorSource, uptimeNanos))
                {
                    RideTracker.feedPowerLeft(sensor, sensorSource, powerW, uptimeNanos);
                }
            }
        }
    }

    public static void updateDistance(@NonNull DistanceTracker sensor, int sensorSource,
                                      double distanceM, long uptimeNanos)
    {
        // An accepted value is stored in the history read by getSpeedAt and then fed to
        // RideTracker twice, first with false and then with true as the last argument.
        if (isFiniteValue(distanceM))
        {
            synchronized (altitudeGate)
            {
                if (altitudeGate.update(sensor, sensorSource, uptimeNanos))
                {
                    speedHistory.add(distanceM, uptimeNanos);
                    RideTracker.feedAltitude(sensor, sensorSource, distanceM, uptimeNanos, false);
                    RideTracker.feedAltitude(sensor, sensorSource, distanceM, uptimeNanos, true);
                }
            }
        }
    }

    public static void updateHeartRate(@NonNull StrideTracker2 sensor, int sensorSource,
                                       double heartRate, long uptimeNanos)
    {
        // StrideTracker instances go through the power gate to feedSpeedTwo, while other trackers
        // go through the heart rate gate to feedPowerTime; both need the tracker to be ready.
        if (isValidHeartRate(heartRate))
        {
            if (sensor instanceof StrideTracker)
            {
                if (sensor.isReady())
                {
                    if (powerGate.update(sensor, sensorSource, uptimeNanos))
                    {
                        RideTracker.feedSpeedTwo(heartRate, uptimeNanos);
                    }
                }
            } else
            {
                if (sensor.isReady())
                {
                    if (heartRateGate.update(sensor, sensorSource, uptimeNanos))
                    {
                        RideTracker.feedPowerTime(heartRate, uptimeNanos);
                    }
                }
            }
        }
    }

    @NonNull
    public static MyUtils.DoublePair windowEstimate(@NonNull StrideTracker2 tracker, int sensorSource,
                                     double amount, double amount2, double angle,
                                     long uptimeNanos)
    {
        MyUtils.DoublePair selected = null;

        StrideTracker2 picked = tracker;
        // The gate is only updated when the tracker is sampling, because of the short-circuit;
        // when nothing is selected the pair is built from TrackingManager's ascent and
        // getMaxSpeed2.
        if (picked.isSampling() && windowGate.update(tracker, sensorSource, uptimeNanos))
        {
            selected = RideTracker.getWindowPoint(tracker, sensorSource, amount, amount2, angle, 0.0, uptimeNanos);
        }
        if (selected == null)
        {
            double elevation = TrackingManager.getAscent();
            double rpm = TrackingManager.getMaxSpeed2();
            return new MyUtils.DoublePair(elevation, rpm);
        }
        return selected;
    }

    @NonNull
    public static MyUtils.DoublePair objectEstimate(@NonNull Object sensor, int sensorSource,
                                     long speed, long uptimeNanos)
    {
        MyUtils.DoublePair selected = null;

        // The gate always updates; on rejection or a null window the fallback pair is current
        // speed and ride distance.
        if (objectGate.update(sensor, sensorSource, uptimeNanos))
        {
            selected = RideTracker.getPointWindow(sensor, sensorSource, speed, uptimeNanos);
        }
        if (selected == null)
        {
            double speedLimit = TrackingManager.getCurrentSpeed();
            double timeLimit = TrackingManager.getRideDistance();
            return new MyUtils.DoublePair(speedLimit, timeLimit);
        }
        return selected;
    }

    @NonNull
    public static MyUtils.DoublePair rangeEstimate(@NonNull StrideTracker2 sensor, int sensorSource,
                                    double amount, double angle, long cutoff,
                                    long uptimeNanos)
    {
        MyUtils.DoublePair selected = null;

        // Split by tracker class the same way as updateHeartRate and sharing its gates, so calling
        // an estimate also counts as a gate update for that sensor.
        if (sensor instanceof StrideTracker)
        {
            if (sensor.isReady())
            {
                if (powerGate.update(sensor, sensorSource, uptimeNanos))
                {
                    selected = RideTracker.getAveragedRange(amount, angle, cutoff, uptimeNanos);
                }
            }
            if (selected == null)
            {
                double lowerBound = TrackingManager.getMaxSpeed3();
                double upperBound = TrackingManager.getAvgSpeed();
                return new MyUtils.DoublePair(lowerBound, upperBound);
            }
            return selected;
        } else
        {
            if (sensor.isReady())
            {
                if (heartRateGate.update(sensor, sensorSource, uptimeNanos))
                {
                    selected = RideTracker.getTrackWindow(amount, angle, cutoff, uptimeNanos);
                }
            }
            if (selected == null)
            {
                double pace = TrackingManager.getTrackElevation();
                double duration = TrackingManager.getDistance();
                return new MyUtils.DoublePair(pace, duration);
            }
            return selected;
        }
    }

    @NonNull
    public static MyUtils.DoublePair counterEstimate(@NonNull StepCounter sensor, int sensorSource,
                                      double speed, double angle, long cutoff,
                                      long uptimeNanos)
    {
        MyUtils.DoublePair selected = null;

        // Shares cadenceGate with updateCadence; the fallback pair is average speed and ride time.
        if (cadenceGate.update(sensor, sensorSource, uptimeNanos))
        {
            selected = RideTracker.getRangeWindow(speed, angle, cutoff, uptimeNanos);
        }
        if (selected == null)
        {
            double distance = TrackingManager.getAverageSpeed();
            double rpm = TrackingManager.getRideTime();
            return new MyUtils.DoublePair(distance, rpm);
        }
        return selected;
    }

    @NonNull
    public static MyUtils.DoublePair sensorEstimate(@NonNull StrideSensor sensor, int sensorSource,
                                     double amount, double grade, long quantity,
                                     long uptimeNanos)
    {
        MyUtils.DoublePair selected = null;

        // Shares balanceGate with updatePowerBalance; the fallback pair is total distance and
        // maximum cadence.
        if (balanceGate.update(sensor, sensorSource, uptimeNanos))
        {
            selected = RideTracker.getRangeWindowAt(amount, grade, quantity, uptimeNanos);
        }
        if (selected == null)
        {
            double duration = TrackingManager.getTotalDistance();
            double elevation = TrackingManager.getMaxCadence();
            return new MyUtils.DoublePair(duration, elevation);
        }
        return selected;
    }

    /**
     * Advances an accumulated distance by a speed (m/s) over the time between two samples. Null
     * when the times are out of order or the speed is invalid.
     */
    public static MyUtils.EstimateResult computeEstimate(@NonNull DistanceTracker sensor, int code, double distance,
                                                         double speedM_s, long oldSampleTime, long newSampleTime)
    {
        // Example: 100 m at 5 m/s over 2 s of sample time gives 110 m, with the new sample time as
        // the result's time.
        return integrate(distance, speedM_s, oldSampleTime, newSampleTime, 1.0);
    }

    /**
     * Advances a step count by a cadence (steps per minute) over the time between two samples.
     */
    public static MyUtils.EstimateResult computeStepEstimate(@NonNull StepCounter sensor, int code, double steps,
                                                             double stepsPerMinute, long oldSampleTime, long newSampleTime)
    {
        // Example: 1000 steps at 120 steps per minute over 30 s give 1000 + 120 / 60 × 30 = 1060.
        return integrate(steps, stepsPerMinute, oldSampleTime, newSampleTime, 1.0 / 60.0);
    }

    private static MyUtils.EstimateResult integrate(double total, double rate, long t0, long t1, double perSecond)
    {
        // Rejects a non-finite total or rate, a negative rate, a negative start and times in
        // reverse order; equal times are allowed and add nothing.
        if (!isFiniteValue(total) || !isFiniteValue(rate) || rate < 0 || t0 < 0 || t1 < t0)
        {
            return null;
        }

        // The rate is scaled to per second, times elapsed seconds, and added to the total; the
        // second field is always 0.0 and the third the end time.
        return new MyUtils.EstimateResult(total + rate * perSecond * UnitConverter.nanosToSeconds(t1 - t0), 0.0, t1);
    }

    /**
     * The span between two sample times, as (start, length) in seconds.
     */
    public static MyUtils.ValuePair computeRange(@NonNull StrideSensor sensor, int offsetType, long t0, long t1)
    {
        // Both times are converted with nanosToSeconds; sample times of 2 s and 5 s in nanoseconds
        // give (2, 3). A reversed pair gives a negative length.
        return new MyUtils.ValuePair(UnitConverter.nanosToSeconds(t0), UnitConverter.nanosToSeconds(t1 - t0));
    }

    /**
     * Smooths a measured rate towards the last smoothed one; the first valid measure is taken as
     * it is. The second value is the step between the two.
     */
    public static MyUtils.ValuePair filterValue(@NonNull StrideTracker2 sensor, int sourceType, double smoothValue,
                                                double measuredValue, long timeRef, long devTime)
    {
        if (!isFiniteValue(measuredValue) || measuredValue < 0)
        {
            return null;
        }

        // Moves a quarter of the way: smoothed 100 and measured 120 give 105 with a step of 5. An
        // invalid previous value gives the measure with step 0, while a finite negative one such
        // as -1 with measure 10 gives 10 with step 11.
        final double next = (isFiniteValue(smoothValue) && smoothValue >= 0) ? smoothValue + 0.25 * (measuredValue - smoothValue) : measuredValue;
        return new MyUtils.ValuePair(next, next - (isFiniteValue(smoothValue) ? smoothValue : next));
    }

    /**
     * Corrects a stride length by a measured one: the stride moves a quarter of the way to the
     * measure, and the estimate keeps the ratio of the measure to the old stride.
     */
    public static MyUtils.ValuePair correctValue(@NonNull StrideTracker2 sensor, int sourceType, double stride,
                                                 double correction, double measure, long timeRef)
    {
        if (!isFiniteValue(measure) || !(measure > 0))
        {
            return null;
        }

        final boolean hasStride = isFiniteValue(stride) && stride > 0;
        // With stride 2.0 and measure 2.4 the stride becomes 2.1 and the estimate 2.4 / 2.0 = 1.2;
        // with no valid stride the stride is the measure and the estimate is the correction when
        // finite, else 1.0.
        final double nextStride = hasStride ? stride + 0.25 * (measure - stride) : measure;
        final double nextEstimate = hasStride ? measure / stride : (isFiniteValue(correction) ? correction : 1.0);
        return new MyUtils.ValuePair(nextStride, nextEstimate);
    }
}
