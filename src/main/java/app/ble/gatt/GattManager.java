/*
 * Keeps one Bluetooth LE GATT link to a tracker's device and turns its callbacks into tracker
 * updates. setEnabled opens or reconnects the link through gattCallback, which posts every handler
 * except the connection change to the tracker's executor. A connect starts service discovery.
 * Discovery stores a service and wakes listeners, and a successful descriptor write sets up
 * notifications or polled reads of the powerUuid characteristic. Read results and notifications
 * feed battery, level and, through a timer, RSSI into the tracker and SensorHub. Link fields are
 * guarded by lock, which is shared with the tracker, and resetConnection clears them.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.collection.ArraySet;

import app.collect.ThreadUtils;
import app.collect.ThreadUtils.ThrottledRunner;
import app.collect.ThreadUtils.TimedWaiter;
import app.collect.ThreadUtils.TimeGate;
import app.collect.UnitConverter;
import app.device.Device;
import app.device.SensorAdapter;
import app.device.SensorHub;
import app.device.StrideSensor;
import app.log.DebugLog;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.ServiceMain;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lib.sublimis.utils.MyUtils;

/**
 * Extends SensorAdapter, from which tracker, enableTracking and disableAutoStride are inherited.
 * One instance serves one tracker, and listeners added with addListener hear of reads, connection
 * changes and discovered services.
 */
public class GattManager extends SensorAdapter
{
    /**
     * Period handed to rssiTimer: 5 seconds converted to nanoseconds.
     */
    protected final long rssiPeriod = UnitConverter.secondsToNanos(5);              // Measure RSSI every X seconds
    /**
     * Period for readTimer, which polls the powerUuid characteristic when notifications aren't
     * supported: two minutes in nanoseconds.
     */
    protected final long readPeriod = UnitConverter.minutesToNanos(2);              // Read every X minutes
    /**
     * Current link, or null when none is open; set by setEnabled, then cleared and closed by
     * resetConnection. Volatile because timers and callbacks read it through getGatt without
     * taking lock.
     */
    protected volatile BluetoothGatt gatt = null;
    /**
     * Service stored at discovery, looked up by cadenceUuid; setupNotifications takes the
     * powerUuid characteristic from it.
     */
    protected volatile BluetoothGattService service = null;
    /**
     * Set by setupNotifications from the PROPERTY_NOTIFY bit; while it is false, each read result
     * also drives readTimer, so polling takes the place of notifications.
     */
    protected volatile boolean notifySupported = false;
    /**
     * Makes notifications get enabled at most once per link; resetConnection clears it.
     */
    protected volatile boolean notifyEnabled = false;
    /**
     * Set from the PROPERTY_READ bit; readTimer issues no read while it is false.
     */
    protected volatile boolean readable = false;
    /**
     * Makes setupNotifications start the first poll only once per link.
     */
    protected volatile boolean readScheduled = false;
    /**
     * Last raw byte read from the speedUuid characteristic, 0 to 255, or 0 after a reset.
     */
    protected volatile int level = 0;
    /**
     * Set as soon as any read of the speedUuid characteristic arrives, even one whose value can't
     * be parsed; from then on requestLevel does nothing until resetConnection clears it.
     */
    protected volatile boolean levelRead = false;

    /**
     * Characteristics cached for the current link, found by UUID through findCharacteristic;
     * guarded by its own monitor and emptied by resetConnection.
     */
    final protected Set<BluetoothGattCharacteristic> characteristics = new ArraySet<>();

    /**
     * Callback passed to connectGatt; its overrides move most events onto the tracker's executor
     * before BaseGattCallback handles them.
     */
    protected final ThreadedGattCallback gattCallback = new ThreadedGattCallback();

    /**
     * Observers of reads, connection changes and discovered services, iterated under its own
     * monitor; start clears it, resetState keeps it.
     */
    protected final Set<GattListener> listeners = new ArraySet<>();
    /**
     * Runs a short LE scan for the tracker's address on some connect attempts; see noteLink.
     */
    protected final ScanRetry scanRetry = new ScanRetry();

    /**
     * Set true by a connect whose status isn't 257, and only while a tracker exists; set false by
     * a disconnect. resetConnection waits on it.
     */
    protected volatile boolean disconnectedUnexpectedly = false;

    /**
     * Handles GATT events on whichever thread calls it. It updates the tracker, the shared flags
     * and the timers, then forwards events to this manager's listeners through the static dispatch
     * methods. It implements GattListener itself, so onCharacteristicReadAt is the common path for
     * both read results and notifications.
     */
    protected class BaseGattCallback extends BluetoothGattCallback implements GattListener
    {
        @Override
        public void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long nanoTime)
        {
            try
            {
                super.onCharacteristicRead(gatt, characteristic, status);

                // Listeners see every read, failed ones included, before the value is applied
                // here.
                dispatchRead(GattManager.this, gatt, characteristic, status, nanoTime);

                // Only successful reads are parsed; the timers below still get their turn after a
                // failure.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    if (null != characteristic)
                    {
                        handleCharacteristicValue(gatt, characteristic, characteristic.getUuid());
                    }
                }

                // Each incoming read or notification is a chance to ask for RSSI; rssiTimer, built
                // with a 5-second period, gets the event time to decide.
                rssiTimer.tryRun(nanoTime);

                if (!notifySupported)
                {
                    // With no notification support, each read result re-arms the poll, forming the
                    // chain: read result, readTimer, next read.
                    readTimer.tryRun(nanoTime);
                }

                // When the tracker uses this link for power, each read also asks for the level,
                // until one level read has come in.
                if (tracker.isUseForPower())
                {
                    requestLevel();
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }


        /**
         * Treats a notification as a successful read stamped with its arrival time, so both go
         * through the same handling.
         */
        public void onCharacteristicChangedAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, long nanoTime)
        {
            try
            {
                super.onCharacteristicChanged(gatt, characteristic);
                onCharacteristicReadAt(gatt, characteristic, BluetoothGatt.GATT_SUCCESS, nanoTime);
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }


        /**
         * Parses the first byte as an unsigned 8-bit value. A powerUuid value becomes a battery
         * percentage for the tracker and for SensorHub under the device's formatted address. A
         * speedUuid value is stored in level. Other UUIDs are ignored.
         */
        protected void handleCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID uuid)
        {
            if (SensorHub.BleScanner.powerUuid.equals(uuid))
            {
                Integer iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (null != iValue)
                {
                    // Keeps the percentage between 0 and 100; a raw byte of 250 gives 100.
                    int percentage = MyUtils.clamp(0, iValue, 100);

                    if (null != tracker)
                    {
                        tracker.setBattery(percentage);
                    }

                    if (null != gatt)
                    {
                        String tokenAddress = Device.formatAddress(gatt.getDevice().getAddress());

                        SensorHub.setBatteryValue(null, tokenAddress, percentage);
                    }
                }
            }
            else if (SensorHub.BleScanner.speedUuid.equals(uuid))
            {
                // Marked before parsing, so even an unparsable value stops requestLevel.
                levelRead = true;

                Integer iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (null != iValue)
                {
                    // Stored without clamping, so it ranges from 0 to 255.
                    int newLevel = (int)iValue;
                    level = newLevel;
                }
            }
        }


        /**
         * Runs on the thread Android delivers it on, because ThreadedGattCallback calls it
         * directly instead of posting it.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            try
            {
                super.onConnectionStateChange(gatt, status, newState);

                switch (newState)
                {
                    case BluetoothGatt.STATE_CONNECTED:
                        // A connect with status 257 is left alone here and below: no pause and no
                        // discovery. With any other status and a tracker present, the tracker is
                        // paused and the flag that resetConnection waits on is set.
                        if (status != 257)
                        {
                            if (null != tracker)
                            {
                                disconnectedUnexpectedly = true;

                                tracker.setPaused(true);
                            }
                        }
                        break;

                    case BluetoothGatt.STATE_DISCONNECTED:
                        // A disconnect un-pauses the tracker, clears the flag so a waiting
                        // resetConnection can finish, and calls enableTracking; disableAutoStride
                        // follows only if the tracker still reports that it is connecting.
                        if (null != tracker)
                        {
                            disconnectedUnexpectedly = false;
                            tracker.setPaused(false);
                            enableTracking();

                            if (tracker.isConnecting())
                            {
                                disableAutoStride();
                            }
                        }
                        break;
                }

                // Once connected, discover the services
                if (BluetoothGatt.STATE_CONNECTED == newState && 257 != status)
                {
                    // Discovery starts only when the tracker is paused, which the connected branch
                    // has just done if a tracker exists; it starts after a 500 ms sleep on this
                    // thread.
                    if (null != gatt && null != tracker && tracker.isPaused())
                    {
                        pauseBriefly();
                        gatt.discoverServices();
                    }
                }

                // Listeners hear of every state change, status 257 included, after the handling
                // above.
                dispatchConnection(GattManager.this, gatt, status, newState);
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }


        /**
         * A successful write leads to setupNotifications. A failed or congested write on a
         * characteristic other than powerUuid calls enableTracking, while such a failure on
         * powerUuid is ignored. Other status codes do nothing.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            try
            {
                super.onDescriptorWrite(gatt, descriptor, status);

                switch (status)
                {
                    case BluetoothGatt.GATT_SUCCESS:
                        if (null != gatt)
                        {
                            try
                            {
                                // Runs on every successful write. The first one on a link with
                                // notify support enables notifications, and a later one starts the
                                // first poll.
                                dispatchSetup(GattManager.this, gatt);
                            }
                            catch (Exception ex)
                            {
                                DebugLog.logThrowable(ex);
                            }
                        }
                        break;

                    case BluetoothGatt.GATT_FAILURE:
                    case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                        if (null != descriptor)
                        {
                            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

                            if (null != characteristic)
                            {
                                if (!SensorHub.BleScanner.powerUuid.equals(characteristic.getUuid()))
                                {
                                    enableTracking();
                                }
                            }
                        }
                        break;
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }


        /**
         * A successful RSSI reading goes to the tracker's index and to SensorHub's sensor value
         * for the device's address; failed readings are dropped.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            try
            {
                super.onReadRemoteRssi(gatt, rssi, status);

                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    if (null != tracker)
                    {
                        tracker.setIndex(rssi);
                    }

                    if (null != gatt)
                    {
                        String tokenAddress = Device.formatAddress(gatt.getDevice().getAddress());

                        SensorHub.setSensorValue(null, tokenAddress, rssi);
                    }
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }


        /**
         * Builds StrideSensor objects from the discovered service types, hands them to the
         * tracker, stores the cadenceUuid service and tells listeners. enableTracking is called
         * instead if the status isn't success, no services came back, no sensors were built, or an
         * exception came before any sensor was found.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            try
            {
                pauseBriefly();

                super.onServicesDiscovered(gatt, status);

                boolean foundServices = false;

                if (null != gatt)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        // Register the discovered services with the device
                        {
                            try
                            {
                                List<BluetoothGattService> discoveredServices = gatt.getServices();

                                if (null != discoveredServices && discoveredServices.size() > 0)
                                {
                                    // Maps the discovered services to service types and creates
                                    // sensors for this tracker; a null or empty result counts as
                                    // nothing found.
                                    List<StrideSensor> servers = StrideSensor.createAll(1, SensorHub.BleScanner.serviceTypes(discoveredServices), tracker);

                                    if (null != servers && servers.size() > 0)
                                    {
                                        foundServices = true;

                                        tracker.addServices(servers);


                                        // getService gives null when the device lacks cadenceUuid,
                                        // which leaves service null and gives setupNotifications
                                        // nothing to look up.
                                        BluetoothGattService tmpService = gatt.getService(SensorHub.BleScanner.cadenceUuid);
                                        setService(tmpService);

                                        dispatchServices(GattManager.this, gatt, status);
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                DebugLog.logThrowable(ex);
                            }
                        }
                    }
                }

                if (!foundServices)
                {
                    enableTracking();
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    }



    /**
     * Shares the tracker's lock object, so this manager's synchronized sections and any tracker
     * code locking the same object exclude each other; without a tracker, a private lock is made.
     */
    public GattManager(Device tracker)
    {
        super(tracker);

        if (null != tracker)
        {
            lock = tracker.lock;
        }
        else
        {
            lock = new Object();
        }
    }

    /**
     * Calls every listener under the listeners monitor; a listener that throws is logged and the
     * rest still run.
     */
    private void notifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long nanoTime)
    {
        synchronized (listeners)
        {
            for (GattListener listener : listeners)
            {
                try
                {
                    listener.onCharacteristicReadAt(gatt, characteristic, status, nanoTime);
                }
                catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }

    /**
     * Same pattern as notifyCharacteristic, for connection changes.
     */
    private void notifyConnection(BluetoothGatt gatt, int status, int newState)
    {
        synchronized (listeners)
        {
            for (GattListener listener : listeners)
            {
                try
                {
                    listener.onConnectionStateChange(gatt, status, newState);
                }
                catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }

    /**
     * Same pattern again, for discovered services.
     */
    private void notifyServices(BluetoothGatt gatt, int status)
    {
        synchronized (listeners)
        {
            for (GattListener listener : listeners)
            {
                try
                {
                    listener.onServicesDiscovered(gatt, status);
                }
                catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }


    /**
     * Drops the link and clears its state, as start does, but keeps the listeners. StrideSensor
     * calls it when a service it needs is missing.
     */
    public void resetState()
    {
        resetConnection();
    }


    /**
     * Holds lock for the whole reset, including the wait, so setEnabled and the setup methods
     * block meanwhile. The connection callback takes no lock, so it can still clear the flag being
     * waited on. Order matters: disconnect and reset the timers, wait for the disconnect, close
     * and forget the link, then clear the flags and the cache. The cache is cleared even if an
     * earlier step threw.
     */
    private void resetConnection()
    {
        synchronized(lock)
        {
            // May wait up to 2.5 seconds for the link to drop, then closes GATT
            try
            {
                {
                    resume();
                }


                TimedWaiter waiter = new TimedWaiter() {
                    @Override
                    protected boolean isDone() {
                        // Done at once when no unexpected disconnect is flagged; otherwise done
                        // only once the tracker is no longer paused, which the disconnect branch
                        // of onConnectionStateChange brings about.
                        boolean unexpectedlyDisconnected = disconnectedUnexpectedly;

                        if (unexpectedlyDisconnected)
                        {
                            return (!unexpectedlyDisconnected || !tracker.isPaused());
                        }
                        else
                        {
                            return true;
                        }
                    }
                };
                // Waits up to 2500 ms; on timeout the reset goes on anyway.
                waiter.waitFor(2500);


                BluetoothGatt tmpGatt = getGatt();

                if (null != tmpGatt)
                {
                    // Cleared before close, so timers and callbacks reading gatt see null instead
                    // of a closed link.
                    setGatt(null);

                    tmpGatt.close();
                }


                setService(null);

                notifyEnabled = false;
                notifySupported = false;
                readable = false;
                readScheduled = false;

                // Cleared so the next link asks for the level again.
                level = 0;
                levelRead = false;
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }

            synchronized (characteristics)
            {
                characteristics.clear();
            }
        }
    }


    /**
     * Looks up the powerUuid characteristic once per link from the stored service, caches it and
     * records its notify and read bits. Then, with a link present, it either enables notifications
     * once or starts a first poll once. With neither bit set, readTimer still runs but reads
     * nothing, since readable is false.
     */
    private void setupNotifications(BluetoothGatt gatt)
    {
        synchronized(lock)
        {
            try
            {
                BluetoothGattCharacteristic tmpCharacteristic = getNotifyCharacteristic();

                if (null == tmpCharacteristic)
                {
                    BluetoothGattService tmpService = getService();

                    if (null != tmpService)
                    {
                        tmpCharacteristic = tmpService.getCharacteristic(SensorHub.BleScanner.powerUuid);

                        // Null is ignored, so a missing characteristic leaves the cache unchanged
                        // and the lookup repeats on the next call.
                        trackCharacteristic(tmpCharacteristic);

                        if (null != tmpCharacteristic)
                        {
                            int properties = tmpCharacteristic.getProperties();

                            // A characteristic can have both bits set; notify then takes
                            // precedence below.
                            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                            {
                                notifySupported = true;
                            }
                            else
                            {
                                notifySupported = false;
                            }

                            if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
                            {
                                readable = true;
                            }
                            else
                            {
                                readable = false;
                            }
                        }
                    }
                }

                if (null != gatt && null != getNotifyCharacteristic())
                {
                    if (notifySupported && !notifyEnabled)
                    {
                        notifyEnabled = true;

                        // notifyEnabled is set before the call and the result isn't used, so this
                        // runs at most once per link whatever it returns.
                        SensorHub.BleScanner.enableNotifications(gatt, getNotifyCharacteristic());
                    }
                    else if (!readScheduled)
                    {
                        readScheduled = true;

                        // Fires the first poll now; later polls come from onCharacteristicReadAt
                        // when notifications aren't supported.
                        readTimer.tryRun(MyUtils.getNanoTime());
                    }
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    }


    /**
     * Linear search of the cache under its monitor; returns the first characteristic whose UUID
     * matches, or null for a null UUID or no match.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID uuid)
    {
        if (null != uuid)
        {
            synchronized (characteristics)
            {
                for (BluetoothGattCharacteristic c : characteristics)
                {
                    if (uuid.equals(c.getUuid()))
                    {
                        return c;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Decides when a connect attempt should also run a short LE scan for the address, and posts it
     * through TrackingManager. Scans are limited by a 30-second TimeGate and by a count of
     * attempts since the tracker was last used.
     */
    protected class ScanRetry
    {
        /**
         * Any scan callback, whether a result or a failure, sets scanning, which ends retryDelay's
         * wait early.
         */
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                scanning = true;

                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                scanning = true;

                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                scanning = true;

                super.onScanResult(callbackType, result);
            }
        };

        /**
         * Volatile because scan callbacks write it while the posted job waits on it.
         */
        private volatile boolean scanning = false;


        private final TimeGate throttle = new TimeGate(UnitConverter.secondsToNanos(30));
        private final TimedWaiter retryDelay = new TimedWaiter() {
            @Override
            protected boolean isDone() {
                return scanning;
            }
        };

        private final int retryLimit = 1;
        /**
         * Holds the MyUtils.getCurrentTime value of the previous attempt, or -1 before the first;
         * noteLink compares it with tracker.getLastUsed as if both used one clock.
         */
        private volatile long lastTime = -1;
        private volatile int count = 0;

        protected ScanRetry(){}


        /**
         * The first call scans at once. On later calls, count restarts at 0 if the tracker was
         * used since the previous call, then goes up by one, and a scan is tried once count passes
         * retryLimit. Trace: call 1 scans; call 2 makes count 1, so no scan; call 3 makes count 2
         * and tries. If the gate lets it through, count returns to 0; otherwise call 4 tries
         * again.
         */
        void noteLink(final String address)
        {
            long currentTime = MyUtils.getCurrentTime();

            if (lastTime < 0)
            {
                tryStart(address);
            }
            else
            {
                long lastUseTime = tracker.getLastUsed();

                if (lastTime < lastUseTime)
                {
                    count = 0;
                }

                ++count;

                if (count > retryLimit)
                {
                    boolean started = tryStart(address);

                    if (started)
                    {
                        count = 0;
                    }
                }
            }

            lastTime = currentTime;
        }


        /**
         * Returns false without scanning while the 30-second gate is shut. Otherwise it posts a
         * job that clears scanning, starts a scan for the address, and waits up to 4 seconds or
         * until a callback arrives. The job then stops the scan. True means the job was posted,
         * not that a device was seen.
         */
        private boolean tryStart(final String address)
        {
            if (throttle.tryPass())
            {
                TrackingManager.postDefault(new Runnable() {
                    @Override
                    public void run()
                    {
                        scanning = false;

                        SensorHub.startBleScanStatic(address, scanCallback, true);

                        retryDelay.waitFor(4000);

                        SensorHub.stopBleScanStatic(scanCallback);
                    }
                });

                return true;
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * Moves each GATT event except onConnectionStateChange onto the tracker's executor via
     * SensorHub.postWithState. Each Runnable calls the BaseGattCallback version through
     * ThreadedGattCallback.super; a plain call would land back on the posting override.
     */
    protected class ThreadedGattCallback extends BaseGattCallback
    {
        protected ThreadedGattCallback(){}

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            // Stamped on the callback thread, so the handling uses the arrival time and not the
            // time the executor gets to it.
            final long nanoTime = MyUtils.getNanoTime();

            SensorHub.postWithState(new Runnable(){
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onCharacteristicReadAt(gatt, characteristic, status, nanoTime);
                }
            }, tracker.getExecutor());
        }

        /**
         * BaseGattCallback doesn't override this, nor onDescriptorRead or
         * onReliableWriteCompleted, so these posts reach the empty platform defaults.
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            SensorHub.postWithState(new Runnable(){
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onCharacteristicWrite(gatt, characteristic, status);
                }
            }, tracker.getExecutor());
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            // Called directly, not posted, so the connection handling, including the 500 ms sleep
            // before discovery, happens on the delivering thread.
            super.onConnectionStateChange(gatt, status, newState);
        }


        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            SensorHub.postWithState(new Runnable(){
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onDescriptorRead(gatt, descriptor, status);
                }
            }, tracker.getExecutor());
        }


        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            SensorHub.postWithState(new Runnable(){
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onDescriptorWrite(gatt, descriptor, status);
                }
            }, tracker.getExecutor());
        }


        // When characteristic indicates an immediate update
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            final long nanoTime = MyUtils.getNanoTime();

            SensorHub.postWithState(new Runnable() {
                @Override
                public void run() {
                    ThreadedGattCallback.super.onCharacteristicChangedAt(gatt, characteristic, nanoTime);
                }
            }, tracker.getExecutor());
        }


        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            SensorHub.postWithState(new Runnable(){
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onReadRemoteRssi(gatt, rssi, status);
                }
            }, tracker.getExecutor());
        }


        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status)
        {
            SensorHub.postWithState(new Runnable() {
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onReliableWriteCompleted(gatt, status);
                }
            }, tracker.getExecutor());
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            SensorHub.postWithState(new Runnable() {
                @Override
                public void run()
                {
                    ThreadedGattCallback.super.onServicesDiscovered(gatt, status);
                }
            }, tracker.getExecutor());
        }
    }



    /**
     * Static entry points through which BaseGattCallback reaches this manager's private notify and
     * setup methods.
     */
    static void dispatchRead(GattManager serverManager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long nanoTime)
    {
        serverManager.notifyCharacteristic(gatt, characteristic, status, nanoTime);
    }

    static void dispatchConnection(GattManager serverManager, BluetoothGatt gatt, int status, int newState)
    {
        serverManager.notifyConnection(gatt, status, newState);
    }

    static void dispatchServices(GattManager serverManager, BluetoothGatt gatt, int status)
    {
        serverManager.notifyServices(gatt, status);
    }

    static void dispatchSetup(GattManager serverManager, BluetoothGatt gatt)
    {
        serverManager.setupNotifications(gatt);
    }




    /**
     * Caches the PollingDevice.CONTROL_UUID characteristic from the given service unless one is
     * already cached; a null service or a missing characteristic leaves the cache as it is.
     */
    public void handleLinkService(BluetoothGattService tmpService)
    {
        synchronized(lock)
        {
            try
            {
                BluetoothGattCharacteristic tmpLinkCharacteristic = getLinkCharacteristic();

                if (null == tmpLinkCharacteristic && null != tmpService)
                {
                    tmpLinkCharacteristic = tmpService.getCharacteristic(PollingDevice.CONTROL_UUID);

                    trackLinkCharacteristic(tmpLinkCharacteristic);
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    }


    /**
     * Same as handleLinkService, for the speedUuid characteristic that levelTimer reads.
     */
    public void handleLevelService(BluetoothGattService tmpService)
    {
        synchronized(lock)
        {
            try
            {
                BluetoothGattCharacteristic tmpLevelCharacteristic = getLevelCharacteristic();

                if (null == tmpLevelCharacteristic && null != tmpService)
                {
                    tmpLevelCharacteristic = tmpService.getCharacteristic(SensorHub.BleScanner.speedUuid);

                    trackLevelCharacteristic(tmpLevelCharacteristic);
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    }


    /**
     * Null is ignored, and a characteristic already present isn't added twice.
     */
    public void addCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (null != characteristic)
        {
            synchronized (characteristics)
            {
                if (!characteristics.contains(characteristic))
                {
                    characteristics.add(characteristic);
                }
            }
        }
    }


    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(GattListener listener)
    {
        if (null != listener)
        {
            synchronized (listeners)
            {
                if (!listeners.contains(listener))
                {
                    listeners.add(listener);
                }
            }
        }
    }


    public void onServiceChanged(BluetoothGattService service)
    {

    }


    /**
     * Uses the cached characteristic for uuid, or takes it from service and caches it, then
     * enables notifications on it and returns the result of that call. Returns false if any
     * argument is null, the service lacks the characteristic, or something throws. A cached
     * characteristic is used even if it came from a different service.
     */
    public boolean enableCharacteristic(BluetoothGatt gatt, UUID uuid, BluetoothGattService service)
    {
        synchronized(lock)
        {
            try
            {
                if (MyUtils.allNotNull(gatt, uuid, service))
                {
                    BluetoothGattCharacteristic c = findCharacteristic(uuid);

                    if (c == null)
                    {
                        c = service.getCharacteristic(uuid);
                        addCharacteristic(c);
                    }

                    if (c != null)
                    {
                        return SensorHub.BleScanner.enableNotifications(gatt, c);
                    }
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }

        return false;
    }


    /**
     * Like getLinkCharacteristic and getLevelCharacteristic, this only sees the cache, so it gives
     * null until setupNotifications or the handle methods have stored the characteristic.
     */
    public BluetoothGattCharacteristic getNotifyCharacteristic()
    {
        return findCharacteristic(SensorHub.BleScanner.powerUuid);
    }


    public BluetoothGattService getService()
    {
        return service;
    }


    public BluetoothGatt getGatt()
    {
        return gatt;
    }

    public BluetoothGattCharacteristic getLinkCharacteristic()
    {
        return findCharacteristic(PollingDevice.CONTROL_UUID);
    }


    public int getLevel()
    {
        return level;
    }


    public BluetoothGattCharacteristic getLevelCharacteristic()
    {
        return findCharacteristic(SensorHub.BleScanner.speedUuid);
    }




    /**
     * Unlike resetState, also drops every listener, after the link is reset.
     */
    @Override
    public void start()
    {
        resetConnection();

        synchronized(listeners)
        {
            listeners.clear();
        }
    }


    /**
     * Asks the link to disconnect but doesn't close it, leaving that to resetConnection or a later
     * connect(); also resets all three timers. The disconnect itself arrives later through
     * onConnectionStateChange.
     */
    @Override
    public void resume()
    {
        synchronized(lock)
        {
            try
            {
                BluetoothGatt tmpGatt = getGatt();
                if (null != tmpGatt)
                {
                    tmpGatt.disconnect();
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }

            rssiTimer.reset();
            readTimer.reset();
            levelTimer.reset();
        }
    }


    /**
     * Sleeps 500 ms, then, under lock and with Bluetooth on, reconnects an existing link or opens
     * a new LE link to the tracker's address. With Bluetooth off, it sends command 21 to
     * ServiceMain when activate is true. Each failure path calls disableAutoStride. With no
     * context or no BluetoothManager, nothing happens.
     */
    @Override
    public void setEnabled(boolean activate)
    {
        pauseBriefly();

        synchronized(lock)
        {
            Context context = App.getAppContext();

            if (null != context)
            {
                try
                {
                    BluetoothManager manager = (BluetoothManager)context.getSystemService(
                            Context.BLUETOOTH_SERVICE);

                    if (null != manager)
                    {
                        BluetoothAdapter adapter = manager.getAdapter();

                        if (null != adapter && adapter.isEnabled())
                        {
                            BluetoothGatt tmpGatt = getGatt();

                            if (null != tmpGatt)
                            {
                                // Reuses the existing BluetoothGatt; false means the reconnect
                                // request couldn't be started.
                                boolean success = tmpGatt.connect();

                                if (!success)
                                {
                                    disableAutoStride();
                                }
                            }
                            else if (null != tracker)
                            {
                                String address = tracker.getBtAddress();

                                // Every new-link attempt is counted by ScanRetry, even one that
                                // then fails the address check.
                                noteAddress(address);

                                pauseBriefly();


                                // checkBluetoothAddress accepts only an upper-case,
                                // colon-separated MAC address, so a malformed or lower-case one
                                // goes to the failure branch.
                                if (MyUtils.isNotEmpty(address) && BluetoothAdapter.checkBluetoothAddress(address))
                                {
                                    BluetoothDevice device = adapter.getRemoteDevice(address);

                                    if (null != device)
                                    {
                                        // autoConnect false over the LE transport; events go to
                                        // gattCallback, so most are handled on the tracker's
                                        // executor.
                                        tmpGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

                                        if (null != tmpGatt)
                                        {
                                            setGatt(tmpGatt);
                                        }
                                        else
                                        {
                                            disableAutoStride();

                                            DebugLog.logMessage("RETRY CONNECT: BluetoothLE 3");
                                        }
                                    }
                                    else
                                    {
                                        disableAutoStride();

                                        DebugLog.logMessage("RETRY CONNECT: BluetoothLE 4");
                                    }
                                }
                                else
                                {
                                    disableAutoStride();

                                    DebugLog.logMessage("RETRY CONNECT: BluetoothLE 5");
                                }
                            }
                        }
                        else
                        {
                            if (activate)
                            {
                                ServiceMain.sendCommand(App.getAppContext(), 21);
                            }

                            disableAutoStride();
                        }
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }



    /**
     * Does nothing once a level has been read on this link; otherwise, under lock, passes the
     * current time to levelTimer, which has a 5-second period.
     */
    public void requestLevel()
    {
        if (!levelRead)
        {
            synchronized(lock)
            {
                try
                {
                    levelTimer.tryRun(MyUtils.getNanoTime());
                }
                catch (Exception ex)
                {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }


    /**
     * Blocks the calling thread for 500 ms; callers include the executor thread, the connection
     * callback thread, and setEnabled before it takes lock.
     */
    public static void pauseBriefly()
    {
        ThreadUtils.sleepMillis(500);
    }


    private void noteAddress(String address)
    {
        scanRetry.noteLink(address);
    }


    public void removeListener(GattListener listener)
    {
        if (null != listener)
        {
            synchronized (listeners)
            {
                listeners.remove(listener);
            }
        }
    }


    /**
     * Like trackLinkCharacteristic and trackLevelCharacteristic, only adds to the one cache;
     * lookup by UUID tells the entries apart.
     */
    public void trackCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        addCharacteristic(characteristic);
    }


    /**
     * Written without lock; the field is volatile, so other threads see the new value.
     */
    public void setService(BluetoothGattService service)
    {
        this.service = service;
    }


    public void setGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }



    public void trackLinkCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        addCharacteristic(characteristic);
    }


    public void trackLevelCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        addCharacteristic(characteristic);
    }



    /**
     * Requests an RSSI reading after a 500 ms sleep on whichever thread calls tryRun; the reading
     * comes back through onReadRemoteRssi. Without a link, no request is made.
     */
    protected final ThrottledRunner rssiTimer = new ThrottledRunner(rssiPeriod, new Runnable() {
        @Override
        public void run() {
            try
            {
                BluetoothGatt tmpGatt = getGatt();

                if (null != tmpGatt)
                {
                    pauseBriefly();

                    tmpGatt.readRemoteRssi();
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    });


    /**
     * Polls the powerUuid characteristic when it is readable and cached and a link exists; the
     * result returns through onCharacteristicReadAt, which calls tryRun again when notifications
     * aren't supported.
     */
    protected final ThrottledRunner readTimer = new ThrottledRunner(readPeriod, new Runnable() {
        @Override
        public void run() {
            try
            {
                if (readable)
                {
                    BluetoothGattCharacteristic tmpCharacteristic = getNotifyCharacteristic();

                    if (null != tmpCharacteristic)
                    {
                        BluetoothGatt tmpGatt = getGatt();

                        if (null != tmpGatt)
                        {
                            pauseBriefly();

                            tmpGatt.readCharacteristic(tmpCharacteristic);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    });



    // Reads the level characteristic
    protected final ThrottledRunner levelTimer = new ThrottledRunner(UnitConverter.secondsToNanos(5), new Runnable() {
        // Sleeps 500 ms before and after the read, so each run holds the calling thread for about
        // a second; the reply sets level and levelRead through handleCharacteristicValue.
        @Override
        public void run() {
            try
            {
                BluetoothGattCharacteristic tmpCharacteristic = getLevelCharacteristic();

                if (null != tmpCharacteristic)
                {
                    BluetoothGatt tmpGatt = getGatt();

                    if (null != tmpGatt)
                    {
                        pauseBriefly();

                        tmpGatt.readCharacteristic(tmpCharacteristic);

                        pauseBriefly();
                    }
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    });


    /**
     * Assigned in the constructor; it guards link setup, reset, connect and level requests, but
     * not the field updates made in the callbacks.
     */
    final protected Object lock;


    /**
     * onConnectionStateChange has an empty default; reads carry the arrival time stamped in
     * ThreadedGattCallback.
     */
    interface GattListener
    {
        default void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){}

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onCharacteristicReadAt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, long nanoTime);
    }
}
