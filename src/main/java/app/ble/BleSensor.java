package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import androidx.collection.ArraySet;

import app.device.Device;
import app.device.SensorAdapter;
import app.device.SensorHub;
import app.log.DebugLog;

import java.util.List;
import java.util.Set;

import lib.sublimis.utils.MyUtils;

/**
 * Connection of a device that only advertises its readings (type 11) and takes no GATT link. While
 * enabled it scans for the device's address and hands the manufacturer data of each advertisement
 * to the services that listen.
 */
public class BleSensor extends SensorAdapter
{
    /** Manufacturer id under which the advertised readings are sent. */
    public static final int MANUFACTURER_ID = 1177;

    public interface AdvertListener
    {
        void onAdvertisement(byte[] manufacturerData, long time);
    }

    /**
     * Every read and write of this set synchronizes on the set itself.
     */
    protected final Set<AdvertListener> listeners = new ArraySet<>();

    protected final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            dispatch(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            if (null != results)
            {
                for (final ScanResult result : results)
                {
                    dispatch(result);
                }
            }
        }
    };

    public BleSensor(Device tracker)
    {
        super(tracker);
    }

    /**
     * Results without manufacturer data under MANUFACTURER_ID are dropped. The signal strength of
     * each kept result is stored on the device.
     */
    protected void dispatch(ScanResult result)
    {
        final ScanRecord record = (null != result) ? result.getScanRecord() : null;
        final byte[] data = (null != record) ? record.getManufacturerSpecificData(MANUFACTURER_ID) : null;

        if (null != data)
        {
            final long time = MyUtils.getNanoTime();

            SensorHub.setSensorValue(tracker, tracker.getHashId(), result.getRssi());

            synchronized (listeners)
            {
                for (final AdvertListener listener : listeners)
                {
                    try
                    {
                        listener.onAdvertisement(data, time);
                    }
                    catch (Exception ex)
                    {
                        DebugLog.logThrowable(ex);
                    }
                }
            }
        }
    }

    public void addListener(AdvertListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(AdvertListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Stops the scan and drops the listeners; the services add theirs again when acquired.
     */
    @Override
    public void start()
    {
        resume();

        synchronized (listeners)
        {
            listeners.clear();
        }
    }

    @Override
    public void resume()
    {
        SensorHub.stopBleScanStatic(scanCallback);
    }

    /**
     * Starts the low-power scan for the device's address, whether or not the connect was forced,
     * as GattManager connects in both cases. start and resume stop it.
     */
    @Override
    public void setEnabled(boolean forced)
    {
        SensorHub.startBleScanStatic(tracker.getBtAddress(), scanCallback, true);
    }
}
