/*
 * Base for device-bound sensors: a factory maps a type and purpose pair onto a concrete sensor,
 * then sets its purpose and hash id, and JSON loading builds on that factory and discards any
 * sensor without a nonzero purpose or a hash id. Each instance shares its host's lock and reads
 * connection, executor and state flags through the host, answering false, 0, -1 or null when the
 * host is null. The setters of enabled, purpose and hash id raise the changed flag, and toJson
 * lowers it. A shared stop task delivers a timeout tick and stops the host's connection; static
 * helpers convert 1/1024-second units and compute counter differences that allow for wraparound.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

import app.zalreto.BikePowerSensor;
import app.zalreto.BikeSpeedCadenceSensor;
import app.zalreto.EnvironmentSensor;
import app.zalreto.HeartRateSensor;
import app.zalreto.TimeAccumulatorSensor;
import app.ble.gatt.EnvironmentDevice;
import app.ble.gatt.GattManager;
import app.ble.gatt.PollingDevice;
import app.ble.gatt.RecordDevice;
import app.ble.gatt.SingleValueDevice;
import app.ble.gatt.TimeAccumulatorDevice;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.ble.foot.FootGattSensor;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.steps.StepTracker;
import app.tracking.RideTracker;

public abstract class StrideSensor implements TimeListener
{
    /**
     * Recency windows in nanoseconds, 60 s and 90 s; the base isRecent uses the 90 s one.
     */
    public static final long TIMEOUT_SHORT = UnitConverter.secondsToNanos(60.0);
    public static final long TIMEOUT_LONG = UnitConverter.secondsToNanos(90.0);

    // Common members
    private volatile boolean enabled = true;
    /**
     * Set by generateHashId from the purpose; a null or empty value makes isValid false.
     */
    private volatile String hashId = null;
    /**
     * Zero means no purpose, so sensors built with purpose 0 fail isValid and are dropped by JSON
     * loading.
     */
    private volatile int purpose = 0;
    /**
     * Dirty flag for persistence: set by every setter of enabled, purpose or hash id, and cleared
     * by toJson.
     */
    private volatile boolean changed = true;
    /**
     * Read through isInitialized; cleared by stop and resetState, and copied by the copy
     * constructor.
     */
    private volatile boolean active = false;
    /**
     * Timestamp of the last sample, -1 while there is none; isRecent treats any value not above
     * zero as never seen.
     */
    protected volatile long lastTime = -1L;

    protected final int type;
    protected final Device host;
    /**
     * The same object as the host's lock, so every sensor of one host serializes on it in
     * shutdown, release, acquire and GATT handling.
     */
    protected final Object lock;

    /**
     * Delivers a timeout tick at the current time, then stops the host's connection if one exists;
     * ThreadUtils.wrapSafe wraps it before it goes to SensorHub scheduling.
     */
    protected final Runnable stopTask = ThreadUtils.wrapSafe(new Runnable()
    {
        @Override
        public void run()
        {
            onTick(MyUtils.now());

            final SensorControl worker = getWorker();
            if(null != worker)
            {
                worker.stop();
            }
        }
    });

    protected StrideSensor(Device host)
    {
        this(0, host);
    }

    public StrideSensor(int type, Device host)
    {
        this.type = type;
        this.host = host;
        // The lock comes from the host, so a null host throws a NullPointerException here.
        this.lock = host.lock;
    }

    // Copy constructor
    protected StrideSensor(StrideSensor src, Device host)
    {
        this.host = host;
        this.lock = host.lock;

        enabled = src.enabled;
        type = src.type;

        hashId = src.hashId;
        purpose = src.purpose;

        changed = src.changed;

        // The new sensor takes its host and lock from the given device, not from src; the active
        // flag is copied through setActive.
        setActive(src.isInitialized());
        lastTime = src.lastTime;
    }

    /**
     * Returns t1 - t0 for two counter readings. When t1 is smaller, a wrap is assumed: t0 below
     * 2^16 is treated as a 16-bit counter and t0 below 2^32 as a 32-bit counter, and the wrapped
     * difference counts only if it is under half that range; otherwise the result is -1. Example:
     * t0 = 65520, t1 = 5 gives 65536 - 65520 + 5 = 21. With t0 = 200, t1 = 100 the difference is
     * 65436, which is not below 32768, so -1 is returned. Equal readings give 0.
     */
    public static long timeDiff(long t1, long t0)
    {
        if(t1 < t0)
        {
            // Counter wrapped: accept the wrapped difference of a 16-bit or 32-bit counter if it is under half its range
            if(t0 < 0x10000)
            {
                final long timeDiff = 0x10000 - t0 + t1;
                if(timeDiff < 0x8000)
                {
                    return timeDiff;
                }
            }
            else if(t0 < 0x100000000L)
            {
                final long timeDiff = 0x100000000L - t0 + t1;
                if(timeDiff < 0x80000000L)
                {
                    return timeDiff;
                }
            }

            // Unexpected
            return -1;
        }
        else if(t1 > t0)
        {
            return (t1 - t0);
        }

        return 0;
    }

    /**
     * Converts nanoseconds to 1/1024-second units, truncating: 10^9 ns gives 1024 and 1 ms gives
     * 1. The product nanos * 1024 leaves the long range above about 9.0e15 ns.
     */
    public static long toUnits(long nanos)
    {
        return (nanos * 1024) / 1000000000L;
    }

    /**
     * Inverse of toUnits: 512 units gives 512 * 10^9 / 1024 = 500,000,000 ns. The multiplication
     * leaves the long range above about 9.2e9 units.
     */
    public static long fromUnits(long units)
    {
        return (units * 1000000000L / 1024);
    }

    private boolean hasPurposeSet()
    {
        return (0 != purpose);
    }

    /**
     * Purpose 0 yields a DerivedPoint for types 1, 2, 3 and 11, and any pair with no case returns
     * null. The purpose is set before the hash id because generateHashId computes the id from it.
     */
    public static StrideSensor create(int type, int purpose, Device host)
    {
        StrideSensor sensor = null;
        switch(type)
        {
            case 1:
            {
                switch(purpose)
                {
                    case 0:
                        sensor = new DerivedPoint(type, host);
                        break;

                    case 1:
                    case 2:
                    case 3:
                        sensor = new RecordDevice(host);
                        break;

                    case 4:
                        sensor = new PollingDevice(host);
                        break;

                    case 5:
                        sensor = new TimeAccumulatorDevice(host);
                        break;

                    case 6:
                        sensor = new SingleValueDevice(host);
                        break;

                    case 7:
                        sensor = new EnvironmentDevice(host);
                        break;

                    default:
                        break;
                }

                break;
            }

            case 2:
            {
                switch(purpose)
                {
                    case 0:
                        sensor = new DerivedPoint(type, host);
                        break;

                    case 1:
                    case 2:
                    case 3:
                        sensor = new BikeSpeedCadenceSensor(host);
                        break;

                    case 4:
                        sensor = new BikePowerSensor(host);
                        break;

                    case 5:
                        sensor = new TimeAccumulatorSensor(host);
                        break;

                    case 6:
                        sensor = new HeartRateSensor(host);
                        break;

                    case 7:
                        sensor = new EnvironmentSensor(host);
                        break;

                    default:
                        break;
                }

                break;
            }

            case 3:
            {
                switch(purpose)
                {
                    case 0:
                        sensor = new DerivedPoint(type, host);
                        break;

                    case 5:
                        sensor = new StepTracker(host);
                        break;

                    default:
                        break;
                }

                break;
            }

            case 11:
            {
                switch(purpose)
                {
                    case 0:
                        sensor = new DerivedPoint(type, host);
                        break;

                    case 7:
                        sensor = new FootGattSensor(host);
                        break;

                    default:
                        break;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        if(null != sensor)
        {
            sensor.setPurpose(purpose);
            sensor.generateHashId();
        }

        return sensor;
    }

    /**
     * Builds sensors in the order of the purposes and skips pairs that create rejects; a null list
     * gives an empty list.
     */
    public static List<StrideSensor> createAll(int type, List<Integer> purposes, Device host)
    {
        final List<StrideSensor> sensors = new ArrayList<>();
        if(null != purposes)
        {
            for(Integer purpose : purposes)
            {
                final StrideSensor sensor = StrideSensor.create(type, purpose, host);
                if(null != sensor)
                {
                    sensors.add(sensor);
                }
            }
        }

        return sensors;
    }

    /**
     * Missing keys default to enabled and purpose 0, and the purpose is narrowed from long to int.
     * Purpose 0 builds a sensor that then fails isValid, so null is returned, as it is for null
     * json or an unknown pair.
     */
    private static StrideSensor createFromJson(int type, JSONObject json, Device dev)
    {
        if(null != json)
        {
            final boolean enabled = JsonHelper.getBooleanOr(json, "enabled", true);
            final long purpose = JsonHelper.getLongOr(json, "purpose", 0L);

            final StrideSensor sensor = StrideSensor.create(type, (int) purpose, dev);
            if(null != sensor)
            {
                sensor.setEnabled(enabled);
                // Recomputed after setEnabled; the base id depends only on the purpose, which
                // setEnabled does not touch.
                sensor.generateHashId();

                // Load extra fields
                sensor.loadFromJson(json);

                // Checked after loadFromJson, so fields a subclass loads can count toward
                // validity.
                if(sensor.isValid())
                {
                    return sensor;
                }
            }
        }

        return null;
    }

    public static StrideSensor load(int type, JSONObject json, Device host)
    {
        final StrideSensor sensor = StrideSensor.createFromJson(type, json, host);
        return sensor;
    }

    /**
     * The instanceof tests run in order and the first match wins, so an object matching several
     * gets the earlier code. A StrideTracker2 gets 4 when isAvailable is true and 3 otherwise;
     * anything unmatched gets 1.
     */
    public static int typeOf(StrideSensor sensor)
    {
        if(sensor instanceof DistanceTracker)
        {
            return 6;
        }
        else if(sensor instanceof SpeedCadenceSensor)
        {
            return 7;
        }
        else if(sensor instanceof StepTracker)
        {
            return StepTracker.getSortOrder();
        }
        else if(sensor instanceof StrideTracker)
        {
            return 5;
        }
        else if((sensor instanceof StrideTracker2) && ((StrideTracker2) sensor).isAvailable())
        {
            return 4;
        }
        else if(sensor instanceof StrideTracker2)
        {
            return 3;
        }
        else if(sensor instanceof StepCounter)
        {
            return StepCounter.noValue();
        }

        // Default
        return 1;
    }

    /**
     * Three timestamps, each -1 when unset. Every accessor synchronizes on this instance, which
     * StrideTracker2 also locks around compound updates.
     */
    protected static class Timestamps
    {
        protected volatile long thirdTime, secondTime, firstTime;

        public Timestamps()
        {
            reset();
        }

        private void reset()
        {
            thirdTime = secondTime = firstTime = -1L;
        }

        public long getFirstTime()
        {
            synchronized(this)
            {
                return firstTime;
            }
        }

        public long getSecondTime()
        {
            synchronized(this)
            {
               return secondTime;
            }
        }

        public long getThirdTime()
        {
            synchronized(this)
            {
                return thirdTime;
            }
        }

        public boolean isSecondTimeValid()
        {
            synchronized(this)
            {
                // Valid only when non-negative and also accepted by Smoothing.isValidTime.
                return ((secondTime >= 0L) && Smoothing.isValidTime(secondTime));
            }
        }

        public void clear()
        {
            synchronized(this)
            {
                reset();
            }
        }

        public void setThirdTime(long thirdTime)
        {
            synchronized(this)
            {
                this.thirdTime = thirdTime;
            }
        }

        public void setFirstTime(long firstTime)
        {
            synchronized(this)
            {
                this.firstTime = firstTime;
            }
        }

        public void setSecondTime(long secondTime)
        {
            synchronized(this)
            {
                this.secondTime = secondTime;
            }
        }
    }

    public abstract StrideSensor copyWith(Device device);

    /**
     * The host's connection, or null when there is no host; stopTask and GATT handling both depend
     * on it.
     */
    public SensorControl getWorker()
    {
        final Device host = getHost();
        return ((null != host) ? host.getConnection() : null);
    }

    public SensorHub.ChannelState getConfig()
    {
        final Device host = getHost();
        return ((null != host) ? host.getExecutor() : null);
    }

    protected int getRunMode()
    {
        final Device host = getHost();
        return ((null != host) ? host.getType() : 0);
    }

    public int getType()
    {
        return type;
    }

    public boolean isAvailable2()
    {
        final Device host = getHost();
        return ((null != host) ? host.isConnecting() : false);
    }

    public boolean isCalibrated()
    {
        final Device host = getHost();
        return ((null != host) ? host.isActivityRecog() : false);
    }

    public boolean isSensing()
    {
        final Device host = getHost();
        return ((null != host) ? host.isPaused() : false);
    }

    public String getHashId()
    {
        return hashId;
    }

    /**
     * True only for a positive lastTime that MyUtils.isRecent accepts within TIMEOUT_LONG.
     */
    public boolean isRecent()
    {
        final long time = lastTime;
        return (time > 0L) && MyUtils.isRecent(time, TIMEOUT_LONG);
    }

    protected int getTypeCode()
    {
        return typeOf(this);
    }

    public boolean isChanged()
    {
        return changed;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getPurpose()
    {
        return purpose;
    }

    public boolean hasPurpose(int purpose)
    {
        return (getPurpose() == purpose);
    }

    public boolean isPurposeRecent(int purpose)
    {
        return (hasPurpose(purpose) && isRecent());
    }

    public boolean hasHashId()
    {
        return MyUtils.isNotEmpty(getHashId());
    }

    public Device getHost()
    {
        return host;
    }

    /**
     * Ten seconds; StrideTracker2 uses this as the delay for posting stopTask after each sample.
     */
    public long getPollInterval()
    {
        return UnitConverter.secondsToNanos(10.0);
    }

    public boolean isActive()
    {
        return isRecent();
    }

    public boolean isPurposeActive(int purpose)
    {
        return isPurposeRecent(purpose);
    }

    public boolean isInitialized()
    {
        return active;
    }

    /**
     * Ready for the next sample: enabled. The active flag marks a sensor stopped by its timeout
     * tick, and a sample is what clears it.
     */
    public boolean isReady()
    {
        return enabled;
    }

    /**
     * Forgets the sampling state. Subclasses clear their own state and then call this.
     */
    public synchronized void resetState()
    {
        lastTime = -1L;
        setActive(false);
    }

    public boolean hasValidId()
    {
        return hasHashId();
    }

    public boolean isValid()
    {
        return (hasValidId() && hasPurposeSet());
    }

    /**
     * Holds the host lock so that clearing the flag and stopping do not interleave with other
     * holders of that lock.
     */
    public void shutdown()
    {
        synchronized(lock)
        {
            setSessionFlag(false);
            stop();
        }
    }

    /**
     * Hands stopTask to SensorHub.runOnUi and then clears the active flag.
     */
    public synchronized void stop()
    {
        SensorHub.runOnUi(stopTask);

        setActive(false);
    }

    public void enable()
    {
        setEnabled(true);
    }

    /**
     * Returns true after taking the host lock; purge is not consulted.
     */
    public boolean acquire(boolean purge)
    {
        synchronized(lock)
        {
            return true;
        }
    }

    protected void logRange(long t0, long t1)
    {
        createRange(getTypeCode(), t0, t1);
    }

    /**
     * Passes this sensor to SensorHub.computeRange; logRange supplies typeOf's code and discards
     * the result.
     */
    protected MyUtils.ValuePair createRange(int offsetType, long t0, long t1)
    {
        return SensorHub.computeRange(StrideSensor.this, offsetType, t0, t1);
    }

    public void release()
    {
        synchronized(lock)
        {
            setSessionFlag(false);
        }
    }

    protected void setRunMode(int value)
    {
        final Device host = getHost();
        if(null != host)
        {
            host.setBattery(value);
        }
    }

    protected final void setActive(boolean value)
    {
        active = value;
    }

    protected final void markChanged()
    {
        changed = true;
    }

    protected final void markUnchanged()
    {
        changed = false;
    }

    /**
     * Hashes the decimal form of the purpose, so setPurpose must run first; create and
     * createFromJson keep that order.
     */
    public void generateHashId()
    {
        setHashId(MyUtils.hash(String.valueOf(getPurpose())));
    }

    protected void setHashId(String hashId)
    {
        this.hashId = hashId;

        markChanged();
    }

    public void setPurpose(int purpose)
    {
        this.purpose = purpose;

        markChanged();
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;

        markChanged();
    }

    public void setLastTime(long lastTime)
    {
        this.lastTime = lastTime;
    }

    protected int getDeviceId()
    {
        final Device host = getHost();
        return ((null != host) ? host.getAntNumber() : -1);
    }

    /**
     * Only a true request from a host in run mode 2 reaches the host, as setPaused(true); a false
     * request leaves the host as it is.
     */
    protected void setSessionFlag(boolean run)
    {
        if(run && (getRunMode() == 2))
        {
            final Device host = getHost();
            if(null != host)
            {
                host.setPaused(run);
            }
        }
    }

    protected void sendUpdate(long devTime)
    {
        RideTracker.feedRawTime(StrideSensor.this, getTypeCode(), devTime);
    }

    protected void sendSample(long devTime)
    {
        RideTracker.markRideSample(StrideSensor.this, getTypeCode(), devTime);
    }

    /**
     * Calls handleGattService with enable set, so a failed lookup resets the GattManager; the
     * found result is discarded.
     */
    protected void handleGatt(StrideSensor sensor, BluetoothGatt gatt, UUID service, UUID characteristic, int tickInfo)
    {
        handleGattService(sensor, gatt, service, characteristic, tickInfo, true);
    }

    /**
     * Acts only for a GattManager worker and a successful callback with a non-null gatt. Under the
     * host lock, and while isSensing holds, a present service is announced and its characteristic
     * enabled, which decides the result. Level handling follows, plus link handling for the
     * PollingDevice service, with brief pauses between steps. If the service is absent, a positive
     * service key from the host counts as found. An exception is logged and leaves found at
     * whatever value it had reached.
     */
    protected boolean handleGattService(StrideSensor sensor, BluetoothGatt gatt, UUID service, UUID characteristic, int tickInfo, boolean enable)
    {
        // If this is a BLE sensor, enable or register for the given service, if available
        final SensorControl worker = getWorker();

        boolean found = false;

        if(worker instanceof GattManager)
        {
            if((BluetoothGatt.GATT_SUCCESS == tickInfo) && (null != gatt))
            {
                try
                {
                    synchronized(lock)
                    {
                        if(isSensing())
                        {
                            // Look for given service
                            final BluetoothGattService gattService = gatt.getService(service);

                            if(null != gattService)
                            {
                                final GattManager manager = (GattManager) getWorker();

                                manager.onServiceChanged(gattService);

                                GattManager.pauseBriefly();

                                // Go for characteristic
                                found = manager.enableCharacteristic(gatt, characteristic, gattService);

                                GattManager.pauseBriefly();

                                manager.handleLevelService(gattService);

                                if(PollingDevice.SERVICE_UUID.equals(service))
                                {
                                    GattManager.pauseBriefly();
                                    manager.handleLinkService(gattService);
                                }
                            }
                            else
                            {
                                final Device host = getHost();
                                found = ((null != host) && (host.registerServiceKey(sensor) > 0));
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }

            // Resets the manager when nothing was found and enable is set, including after a
            // failed callback status.
            if(!found && enable)
            {
                ((GattManager) getWorker()).resetState();
            }
        }

        return found;
    }

    /**
     * Writes hashId, enabled and purpose. createFromJson reads back the last two and recomputes
     * the id. Serializing clears the changed flag.
     */
    public JSONObject toJson()
    {
        final JSONObject json = new JSONObject();

        JsonHelper.putString(json, "hashId", getHashId());
        JsonHelper.putBoolean(json, "enabled", isEnabled());
        JsonHelper.putLong(json, "purpose", getPurpose());

        markUnchanged();

        return json;
    }

    /**
     * Called by createFromJson after enabled and the hash id are set and before the isValid check.
     */
    protected void loadFromJson(JSONObject json)
    {
        // Override if needed
    }
}
