/*
 * Holds one profile's settings in memory and saves them as JSON to a primary file and a backup
 * file. Preferences live in a change-tracking map guarded by a read/write lock. Each put marks the
 * profile dirty only when a value really changes, and save writes to disk only when the profile is
 * dirty or the save is forced. Ride totals and the sensor list are kept in their own objects and
 * copied back into the map under their keys before a save or copy. openProfile reads the files
 * with several fallbacks and returns a profile only when it has preferences, a UUID and at least
 * one file.
 */
package app.tracking;

import app.collect.ChangeTrackingMap;
import app.collect.JsonHelper;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.Device;
import app.device.TrackCache;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.prefs.Prefs;

import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile
{
    /**
     * Guards prefs, meterData and the dirty flag. The sensor cache is guarded separately, by
     * synchronizing on the sensors object.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock(), writeLock = lock.writeLock();

    /**
     * Stays null when the loaded JSON could not be turned into a map and the profile was not new;
     * every accessor then does nothing or returns its default, and isValid is false.
     */
    private volatile ChangeTrackingMap<String, Object> prefs = null;
    /**
     * Last serialized form built by save, reused for a forced save when nothing is dirty.
     */
    private volatile String profileJson = null;
    /**
     * Set by writes that change a value; cleared only after save writes at least one file.
     */
    private volatile boolean dirty = false;

    /**
     * Cached name and creation time; an empty name or a time of zero or less means not loaded yet,
     * so the getters fall back to prefs.
     */
    private volatile String profileName = null;
    private volatile long createdDate = 0;

    private final RideTotals meterData = new RideTotals();

    /**
     * Keeps only devices that are non-null and report themselves valid.
     */
    private final TrackCache sensors = new TrackCache(new TrackCache.Filter()
    {
        @Override
        public boolean accepts(Device item)
        {
            return (item != null) && item.isValid();
        }
    });

    public volatile boolean active = true;

    private final File primaryFile, backupFile;
    private final UUID uuid;

    /**
     * setPrefs must run first, because loadSensors reads the sensor entry out of the map that
     * setPrefs creates.
     */
    private Profile(File primaryFile, File backupFile, JSONObject prefs, UUID uuid, boolean isNew)
    {
        this.primaryFile = primaryFile;
        this.backupFile = backupFile;
        this.uuid = uuid;

        setPrefs(prefs, isNew);
        loadSensors();
    }

    private void loadSensors()
    {
        // The entry is an object that wraps the array under the same key, the shape writeSensors
        // produces; a missing entry or array leaves the cache empty.
        JSONObject sensorsJson = getJson(Prefs.getKey(R.string.prefProfileSensorsKey));
        if(sensorsJson != null)
        {
            JSONArray sensorsArray = JsonHelper.getJsonArray(sensorsJson, Prefs.getKey(R.string.prefProfileSensorsKey));
            if(sensorsArray != null)
            {
                sensors.loadFrom(sensorsArray);
            }
        }
    }

    private void reloadPrefs(JSONObject newPrefs)
    {
        setPrefs(newPrefs, false);
    }

    /**
     * When the JSON cannot be converted and isNew is false, the previous map is kept, which is
     * null during construction. Meter totals are reloaded from the map on every call, so a reload
     * also replaces them.
     */
    private void setPrefs(JSONObject prefs, boolean isNew)
    {
        Map<String, Object> map = JsonHelper.toMap(prefs);
        if(map != null)
        {
            if(map instanceof ChangeTrackingMap)
            {
                this.prefs = (ChangeTrackingMap<String, Object>)map;
            }
            else
            {
                this.prefs = new ChangeTrackingMap<>(map);
            }
        }
        else if(isNew)
        {
            this.prefs = new ChangeTrackingMap<>();
        }

        loadMeterData();
    }

    private boolean saveChanges()
    {
        return saveDirtySensors(false);
    }

    /**
     * Copies the sensor cache into prefs when it has pending items or when forced, then clears the
     * cache's dirty state either way. The return value tells whether items were pending, not
     * whether a write happened. The write lock is taken before the sensors monitor; the nested
     * synchronized in writeSensors works because Java monitors are reentrant.
     */
    private boolean saveDirtySensors(boolean forceSave)
    {
        boolean hasChanges;

        ThreadUtils.lockSafe(writeLock);
        try
        {
            //All sensor methods must be synchronized on this object against this method. This is a MUST
            synchronized(sensors)
            {
                hasChanges = sensors.hasPendingItem();
                if(forceSave || hasChanges)
                {
                    writeSensors();
                }

                sensors.setDirty(false);
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }

        return hasChanges;
    }

    /**
     * Only updates the in-memory map through putJson, which marks the profile dirty if the array
     * changed; the disk write happens in save.
     */
    private void writeSensors()
    {
        JSONArray sensorsJsonArray;
        synchronized (sensors)
        {
            sensorsJsonArray = sensors.toJson();
        }

        JSONObject sensorsJson = new JSONObject();
        JsonHelper.putJsonArray(sensorsJson, Prefs.getKey(R.string.prefProfileSensorsKey), sensorsJsonArray);

        putJson(Prefs.getKey(R.string.prefProfileSensorsKey), sensorsJson);
    }

    private void setDirty(boolean isDirty)
    {
        dirty = isDirty;
    }

    private boolean isDirty()
    {
        return dirty;
    }

    /**
     * Decides which names isUnused counts as profile data: "a.json" qualifies, while
     * "config.json", "x.backup" and "directions.json" do not.
     */
    private boolean isProfileFile(String path)
    {
        return MyUtils.isNotEmpty(path) && !path.endsWith("config.json") && !path.endsWith(".backup") &&
                !path.endsWith(".temp") && !path.endsWith(".svg") && !path.endsWith("directions.json");
    }

    public File getPrimaryFile()
    {
        // Resolved again on each call rather than cached.
        return primaryFile != null ? FileUtils.resolve(primaryFile) : null;
    }

    public File getBackupFile()
    {
        return backupFile != null ? FileUtils.resolve(backupFile) : null;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * Marks the profile dirty even when the new totals equal the old ones.
     */
    public void setMeterData(RideTotals newData)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            setDirty(true);

            meterData.copyFrom(newData);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Reads the totals from the copy that getJson returns; a missing entry passes null to
     * fromJson.
     */
    private void loadMeterData()
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            JSONObject meterDataJson = getJson(Prefs.getKey(R.string.pref_meter_data_key));
            meterData.fromJson(meterDataJson);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Copies the totals into prefs only; callers that need them on disk or in a copy call this
     * first, as save and copyFrom do.
     */
    private void saveMeterData()
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            JSONObject meterDataJson = meterData.toJson();
            putJson(Prefs.getKey(R.string.pref_meter_data_key), meterDataJson);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Null data changes nothing and leaves the dirty flag alone; an exception is logged and the
     * lock is still released.
     */
    public void mergeMeterData(RideTotals data)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(data != null)
            {
                data.copyTo(meterData);
                setDirty(true);
            }
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Marks the profile dirty only when subtractRideFromTotals reports that the totals changed.
     */
    public void removeMeterData(RideTotals data)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(data != null)
            {
                if(meterData.subtractRideFromTotals(data))
                {
                    setDirty(true);
                }
            }
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Returns a copy taken under the read lock, so callers can read or change it without holding
     * the lock and without touching the stored totals.
     */
    public RideTotals getMeterData()
    {
        RideTotals meterDataCopy;

        ThreadUtils.lockSafe(readLock);
        try
        {
            meterDataCopy = meterData.copy();
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return meterDataCopy;
    }

    /**
     * A missing key or a null map leaves the profile unchanged.
     */
    public void removePref(String key)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    if(prefs.removeIfPresent(key))
                    {
                        // Mark it as dirty only if its value was changed
                        setDirty(true);
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    public void putBoolean(String key, boolean value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    if(prefs.putIfChanged(key, value))
                    {
                        // Mark it as dirty only if its value was changed
                        setDirty(true);
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * The getters share one pattern: JsonHelper converts the stored value and falls back to
     * unkValue; a null map or any exception also yields unkValue.
     */
    public Boolean getBoolean(String key, Boolean unkValue)
    {
        Boolean value = unkValue;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    value = JsonHelper.asBoolean(prefs.get(key), unkValue);
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    public void putInt(String key, int value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    if(prefs.putIfChanged(key, value))
                    {
                        // Mark it as dirty only if its value was changed
                        setDirty(true);
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    public Integer getInt(String key, Integer unkValue)
    {
        Integer value = unkValue;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    value = JsonHelper.asInteger(prefs.get(key), unkValue);
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    public void putDouble(String key, double value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    // A value that fails Smoothing.isValid is not stored; any earlier value under
                    // the key is removed instead, so getDouble then returns the caller's default.
                    if(Smoothing.isValid(value))
                    {
                        if(prefs.putIfChanged(key, value))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                    else
                    {
                        // Remove an invalid value
                        if(prefs.removeIfPresent(key))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    public Double getDouble(String key, Double unkValue)
    {
        Double value = unkValue;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    value = JsonHelper.asDouble(prefs.get(key), unkValue);
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    /**
     * A null object removes the key instead of storing null.
     */
    public void putJson(String key, JSONObject value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    if(value != null)
                    {
                        if(prefs.putIfChanged(key, value))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                    else
                    {
                        // Remove an invalid value
                        if(prefs.removeIfPresent(key))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    /**
     * Returns a fresh copy, so changes made by the caller do not reach the map. A stored value
     * that is not a JSONObject fails the cast and yields null, and a failed copy can return an
     * incomplete object.
     */
    public JSONObject getJson(String key)
    {
        JSONObject value = null;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    JSONObject jsonObject = (JSONObject) prefs.get(key);
                    if(jsonObject != null)
                    {
                        value = new JSONObject();

                        try
                        {
                            JsonHelper.copyInto(jsonObject, value);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    public void putLong(String key, long value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    // A value that fails Smoothing.isValidTime removes the key, as in putDouble.
                    if(Smoothing.isValidTime(value))
                    {
                        if(prefs.putIfChanged(key, value))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                    else
                    {
                        // Remove an invalid value
                        if(prefs.removeIfPresent(key))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    public Long getLong(String key, Long unkValue)
    {
        Long value = unkValue;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    value = JsonHelper.asLong(prefs.get(key), unkValue);
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    public void putString(String key, String value)
    {
        ThreadUtils.lockSafe(writeLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    if(value != null)
                    {
                        if(prefs.putIfChanged(key, value))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                    else
                    {
                        // Remove an invalid value
                        if(prefs.removeIfPresent(key))
                        {
                            // Mark it as dirty only if its value was changed
                            setDirty(true);
                        }
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }
    }

    public String getString(String key, String unkValue)
    {
        String value = unkValue;

        ThreadUtils.lockSafe(readLock);
        try
        {
            if(prefs != null)
            {
                try
                {
                    // An absent key yields unkValue, but a key stored with a null value yields
                    // null.
                    Object valueOb = prefs.get(key);
                    if(valueOb != null)
                    {
                        value = JsonHelper.asString(valueOb, unkValue);
                    }
                    else
                    {
                        if(prefs.containsKey(key))
                        {
                            value = null;
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }

        return value;
    }

    /**
     * Lookups synchronize on the cache, as all sensor access must do against saveDirtySensors.
     */
    public Device findSensor(String key)
    {
        synchronized (sensors)
        {
            return sensors.findByKey(key);
        }
    }

    public boolean hasSensor(String key)
    {
        return findSensor(key) != null;
    }

    public List<Device> getSensors()
    {
        List<Device> list;

        synchronized (sensors)
        {
            list = sensors.getItems();
        }

        return list;
    }

    public void resetAllSensors()
    {
        // The list is taken under the monitor but walked outside it, so device calls run without
        // holding the monitor.
        List<Device> list = getSensors();
        for(Device sensor : list)
        {
            sensor.refreshServices();
        }
    }

    public void deactivateAllSensors()
    {
        List<Device> sensorsL = getSensors();
        if(sensorsL != null)
        {
            for(Device sensor : sensorsL)
            {
                Device.connectIfReady(sensor, false);
            }
        }
    }

    public void setSensorActive(String key, boolean active)
    {
        Device sensor = findSensor(key);
        if(sensor != null)
        {
            Device.connectIfReady(sensor, active);
        }
    }

    public void stopSensor(String key)
    {
        Device sensor = findSensor(key);
        if(sensor != null)
        {
            sensor.reconnect();
        }
    }

    public void stopAllSensors()
    {
        List<Device> list = getSensors();
        for(Device sensor : list)
        {
            sensor.reconnect();
        }
    }

    /**
     * Each change to the cache is followed by saveChanges, which copies pending sensors into
     * prefs; the file is written only by a later save.
     */
    public void removeSensor(String key)
    {
        synchronized (sensors)
        {
            sensors.remove(key);
        }
        saveChanges();
    }

    public Device detachSensor(Device item)
    {
        Device sensor;
        synchronized (sensors)
        {
            sensor = sensors.addIfAbsent(item);
        }
        saveChanges();

        return sensor;
    }

    public Device addSensor(Device item)
    {
        Device sensor;
        synchronized (sensors)
        {
            sensor = sensors.addOrUpdate(item);
        }
        saveChanges();

        return sensor;
    }

    /**
     * Does nothing unless both profiles are valid. The other profile's write lock is released
     * before this one's is taken, so copyFrom never holds both write locks at once.
     */
    public void copyFrom(Profile otherProfile)
    {
        if(!this.isValid() || (otherProfile == null) || !otherProfile.isValid())
        {
            return;
        }

        //Copy prefs
        JSONObject rawPrefs;
        ThreadUtils.lockSafe(otherProfile.writeLock);
        try
        {
            // Writes the other profile's in-memory totals into its map so the snapshot below is
            // current.
            otherProfile.saveMeterData();
            rawPrefs = JsonHelper.mapToJson(otherProfile.prefs);
        }
        finally
        {
            ThreadUtils.unlockSafe(otherProfile.writeLock);
        }

        if(rawPrefs != null)
        {
            //Clear meter data
            final String meterDataKey = Prefs.getKey(R.string.pref_meter_data_key);

            // The copy starts with empty totals, this profile's UUID and this profile's existing
            // name. reloadPrefs does not mark the profile dirty; only setProfileName can, when the
            // copied name differs.
            rawPrefs.remove(meterDataKey);

            JSONObject meterDataJson = new RideTotals().toJson();
            JsonHelper.putJsonObject(rawPrefs, meterDataKey, meterDataJson);

            //Set correct Uuid (replace in memory only)
            JsonHelper.putString(rawPrefs, "ProfileUUID", getUuid().toString());

            //Keep this profile's name
            String newName = getProfileName();

            //Set to current profile
            ThreadUtils.lockSafe(writeLock);
            try
            {
                reloadPrefs(rawPrefs);

                setProfileName(newName);
            }
            finally
            {
                ThreadUtils.unlockSafe(writeLock);
            }
        }

        //Copy sensors
        JSONArray sensorsArray;
        // Sensors pass as a JSON snapshot taken under the other cache's monitor and are loaded
        // under this cache's monitor.
        synchronized (otherProfile.sensors)
        {
            sensorsArray = otherProfile.sensors.toJson();
        }

        if(sensorsArray != null)
        {
            synchronized (sensors)
            {
                sensors.loadFrom(sensorsArray);
            }
        }
    }

    /**
     * Updates both the cache and the stored value; the map marks the profile dirty only if the
     * name differs.
     */
    public void setProfileName(String val)
    {
        profileName = val;
        putString("ProfileName", val);
    }

    //Prefs name
    public String getProfileName()
    {
        // Falls back from the cached name to the stored one, then to "New Profile", which is also
        // stored and so marks the profile dirty.
        if(!MyUtils.isNotEmpty(profileName))
        {
            profileName = getString("ProfileName", null);
        }

        if(!MyUtils.isNotEmpty(profileName))
        {
            profileName = "New Profile";
            setProfileName(profileName);
        }

        return profileName;
    }

    public void resetCreatedDate()
    {
        setCreatedDate(-1);
    }

    /**
     * Any value of zero or less means now, which is how the -1 from resetCreatedDate takes effect.
     */
    public void setCreatedDate(long val)
    {
        if(val > 0)
        {
            createdDate = val;
        }
        else
        {
            createdDate = MyUtils.currentTimeMillis();
        }

        putLong("ProfileCreatedDate", createdDate);
    }

    //created date
    public long getCreatedDate()
    {
        // Tries the cached value, then the stored value, then the totals' last activity date. The
        // fallback is cached but not stored, and the result is still zero or less when none of
        // them is set.
        if(createdDate <= 0)
        {
            createdDate = getLong("ProfileCreatedDate", 0L);
        }

        //Fall back to meter totals
        if(createdDate <= 0)
        {
            ThreadUtils.lockSafe(readLock);
            try
            {
                createdDate = meterData.lastActivityDate;
            }
            finally
            {
                ThreadUtils.unlockSafe(readLock);
            }
        }

        return createdDate;
    }

    /**
     * Two distinct profiles match only when both UUIDs are non-null and equal.
     */
    public boolean hasSameUuid(Profile otherProfile)
    {
        if(otherProfile != null)
        {
            if(otherProfile == this)
            {
                return true;
            }

            UUID thisUuid = getUuid();
            UUID otherUuid = otherProfile.getUuid();

            if((thisUuid != null) && (otherUuid != null))
            {
                return thisUuid.equals(otherUuid);
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        else if(obj instanceof Profile)
        {
            return this.hasSameUuid((Profile)obj);
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches equals: distinct profiles that are equal share a non-null UUID and so its hash,
     * while a profile without a UUID equals only itself and uses its identity hash.
     */
    @Override
    public int hashCode()
    {
        int hash = System.identityHashCode(this);

        if(uuid != null)
        {
            hash = uuid.hashCode();
        }

        return hash;
    }

    /**
     * Opens without the initialization fallbacks of openProfile.
     */
    public static Profile open(File configFile, File primaryFile, File backupFile, boolean forceReset, UUID forcedUuid)
    {
        return openProfile(configFile, primaryFile, backupFile, forceReset, false, forcedUuid);
    }

    /**
     * Tries the backup and primary text together, then the backup with the config file, then each
     * file parsed alone. When both files parse alone, the backup wins only if MyUtils.isLaterBy
     * finds it later than the primary by more than maxTimeDelta. JSON read without a parseable
     * UUID entry gives a null uuid, and null is returned. forcedUuid is used only when nothing
     * could be read. Exceptions are logged, and the profile is built from whatever was found.
     */
    public static Profile openProfile(File configFile, File primaryFile, File backupFile, boolean forceReset, boolean doInit, UUID forcedUuid)
    {
        JSONObject jsonObject = null;
        UUID uuid = null;

        try
        {
            if(forceReset)
            {
                // Both files are prepared before reading; when nothing can then be read, an empty
                // JSON with forcedUuid is accepted below.
                FileUtils.prepareFile(primaryFile);
                FileUtils.prepareFile(backupFile);
            }

            File primaryPath = FileUtils.normalize(primaryFile);
            File backupPath = FileUtils.normalize(backupFile);

            jsonObject = JsonHelper.parseJson(FileUtils.readText(backupPath, primaryPath));

            if((jsonObject == null) && (configFile != null))
            {
                File oldFile = FileUtils.normalize(configFile);
                jsonObject = JsonHelper.parseJson(FileUtils.readText(backupPath, oldFile));
            }

            if(jsonObject == null)
            {
                //Load again
                JSONObject primaryJson = JsonHelper.readJsonFile(primaryPath);
                JSONObject backupJson = JsonHelper.readJsonFile(backupPath);

                if((primaryJson != null) && (backupJson != null))
                {
                    long maxTimeDelta = UnitConverter.millisToMicros(180L);

                    if(MyUtils.isLaterBy(backupPath.lastModified(), primaryPath.lastModified(), maxTimeDelta))
                    {
                        jsonObject = backupJson;
                    }
                    else
                    {
                        jsonObject = primaryJson;
                    }
                }
                else if(backupJson != null)
                {
                    jsonObject = backupJson;
                }
                else if(primaryJson != null)
                {
                    jsonObject = primaryJson;
                }
            }

            //Load meta data
            if(jsonObject != null)
            {
                String uuidStr = JsonHelper.getStringOr(jsonObject, "ProfileUUID", (String)null);
                if(uuidStr != null)
                {
                    uuid = MyUtils.parseUuid(uuidStr);
                }
            }
            else if(forceReset && (forcedUuid != null) && (primaryFile != null || backupFile != null))
            {
                jsonObject = new JSONObject();
                uuid = forcedUuid;
            }

            //Fallback for restored profiles
            if((jsonObject == null) && doInit && (forcedUuid != null) && (primaryFile != null || backupFile != null))
            {
                jsonObject = new JSONObject();
                jsonObject.put("ProfileName", "(Restored profile)");

                uuid = forcedUuid;
            }
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }

        // doInit is passed as isNew, so an empty map is created for a null jsonObject only when
        // doInit is set.
        Profile profile = new Profile(primaryFile, backupFile, jsonObject, uuid, doInit);

        return (profile.isValid()) ? profile : null;
    }

    /**
     * Holds ProfileManager.loadLock while asking ChartStorage; if that call throws, the profile is
     * reported as stored.
     */
    public boolean isStored()
    {
        boolean result = true;

        ThreadUtils.lockSafe(ProfileManager.loadLock);
        try
        {
            result = ChartStorage.containsProfile(this);
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
       }
        finally
        {
            ThreadUtils.unlockIfHeld(ProfileManager.loadLock);
        }

        return result;
    }

    /**
     * A profile is unused when ChartStorage does not contain it and no qualifying profile file
     * sits in its primary file's directory. The primary file counts too, so a primary file already
     * on disk makes the result false.
     */
    public boolean isUnused()
    {
        boolean result = false;

        ThreadUtils.lockSafe(ProfileManager.loadLock);
        try
        {
            result = !ChartStorage.containsProfile(this);

            if(result)
            {
                File primary = getPrimaryFile();
                File dir = (primary != null) ? primary.getParentFile() : null;

                if(dir != null)
                {
                    // The directory holding the primary file is listed. If it cannot be listed,
                    // list returns null and the profile stays unused.
                    String[] files = dir.list(null);
                    if(files != null)
                    {
                        for(String fileName : files)
                        {
                            if(isProfileFile(fileName))
                            {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            ThreadUtils.unlockIfHeld(ProfileManager.loadLock);
        }

        return result;
    }

    /**
     * Removes keys that AppPrefs does not know and logs each one; the dirty flag is not set here,
     * and the return value reports whether anything was removed.
     */
    public boolean cleanupPrefs()
    {
        boolean result = false;

        ThreadUtils.lockSafe(writeLock);
        try
        {
            result = AppPrefs.removeUnknownKeys(prefs, new MyUtils.Callback<String>()
            {
                @Override
                public void onItem(String key)
                {
                    DebugLog.logToFile("PrefKeysCleanup: Removed profile key: " + key);
                }
            });
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockSafe(writeLock);
        }

        return result;
    }

    /**
     * In offline mode nothing is written and true is returned.
     */
    public boolean save(boolean forceSave)
    {
        if(Constants.isOfflineMode())
        {
            return true;
        }
        boolean result = true;

        // Both locks are held for the whole save; the early return below still passes through
        // finally.
        ThreadUtils.lockBoth(writeLock, ProfileManager.loadLock);
        try
        {
            // Sensors are written into prefs first because putJson may mark the profile dirty, and
            // the check below depends on that flag.
            saveDirtySensors(forceSave);

            //No changes, no forced save
            if(!forceSave && !isDirty())
            {
                return true;
            }

            result = false;

            if(prefs != null)
            {
                saveMeterData();

                // A sorted copy gives a stable key order in the file. ConcurrentSkipListMap
                // rejects null values, so a null in prefs throws here; the catch logs it and
                // result stays false.
                Map<String, Object> treeMap = new ConcurrentSkipListMap<>(prefs);

                JSONObject profileObject = JsonHelper.mapToJson(treeMap);
                if(uuid != null)
                {
                    JsonHelper.putString(profileObject, "ProfileUUID", uuid.toString());
                }

                // The cached string is reused only for a forced save with nothing dirty.
                if((profileJson == null) || isDirty())
                {
                    profileJson = JsonHelper.toPrettyString(profileObject);
                }
            }

            FileUtils.prepareFile(backupFile);
            FileUtils.prepareFile(primaryFile);

            // The backup is written before the primary. result is true when either write succeeds,
            // and only then is the dirty flag cleared.
            result = FileUtils.writeText(backupFile, profileJson);
            result |= FileUtils.writeText(primaryFile, profileJson);

            if(result)
            {
                setDirty(false);
            }
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockBoth(writeLock, ProfileManager.loadLock);
        }

        return result;
    }

    /**
     * openProfile uses the same test to decide whether it returns the new profile.
     */
    public boolean isValid()
    {
        return (prefs != null) && (uuid != null) && (primaryFile != null || backupFile != null);
    }
}
