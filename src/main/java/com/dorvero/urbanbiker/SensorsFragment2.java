/*
 * Shows a sectioned RecyclerView list of devices for one of two tabs. When the "tab" argument is
 * 2, it lists devices from SensorHub that are not yet keys in ProfileManager, split into a usable
 * section and an other section. Otherwise it lists the profile's tracked devices in one section.
 * reloadSensors fills sectionItems, which is guarded by its own monitor; SensorsAdapter reads it
 * to map each adapter position to a header, an empty placeholder or a device row. While the
 * fragment is started, refreshTask calls refreshSensors about every 500 ms: unchanged device lists
 * only trigger a payload rebind of every row, and changed lists post a full reload plus
 * notifyDataSetChanged to the UI. Each device row shows signal, battery, purposes derived from its
 * services, warnings and status, and a tap opens a menu that adds, deletes, enables, disables or
 * removes the device.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import app.collect.ThreadUtils;
import androidx.collection.ArraySet;
import app.device.AltitudeTracker;
import app.device.DefaultSensor;
import app.device.Device;
import app.device.DistanceTracker;
import app.device.SensorHub;
import app.device.SpeedCadenceSensor;
import app.device.StepCounter;
import app.device.StrideSensor;
import app.device.StrideTracker;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class SensorsFragment2 extends Fragment
{
    /**
     * Purpose type ids. SensorPurpose compares and hashes on these alone, so each value must stay
     * distinct, or two different purposes would collapse into one entry of the set built in
     * purposesOf.
     */
    private final int purposeSpeed = 1;
    private final int purposeCadence = 2;
    private final int purposeDistance = 5;
    private final int purposePower = 3;

    private final int purposeHeart = 4;
    private final int purposeTemp = 9;
    private final int purposeHumidity = 10;
    private final int purposePressure = 8;
    private final int purposeDuration = 6;
    private final int purposeSteps = 7;

    /**
     * Host activity, set in onCreate and again in onActivityCreated, so it is null before
     * onCreate. It is the Context for bitmaps and colours, and it opens device properties.
     */
    private ActivitySensors activity = null;
    /**
     * The value 2, read from the "tab" argument, selects the two-section tab of devices not in the
     * profile. Any other value, including this default 0, selects the single profile section.
     */
    private int tabIndex = 0;
    private RecyclerView sensorsList = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;
    /**
     * One title per section. Its size is sectionCount, and onCreate creates exactly one list in
     * sectionItems per title.
     */
    private final List<String> sectionTitles = new ArrayList<>();
    /**
     * Per-section device lists. The list object is also the lock for every read and write of them,
     * since reloads run from a UI post while adapter calls read sizes and items.
     */
    private final List<List<Device>> sectionItems = new ArrayList<>();
    /**
     * Snapshots from the previous refreshSensors call. They are volatile because refresh runs from
     * a posted task, and they let the next tick tell an unchanged source list from a changed one.
     */
    private volatile List<Device> lastSensors = null;
    private volatile List<Device> lastSensorsOfSecondSection = null;

    /**
     * Reload and notify run inside one posted Runnable, so the section lists and the adapter
     * change together on the UI thread.
     */
    public void notifyDataChanged()
    {
        TrackingManager.postToUi(new Runnable()
        {
            @Override
            public void run()
            {
                reloadSensors();
                // adapter is only created in onViewCreated, so a post that arrives earlier reloads
                // the data without notifying.
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Empties every section list but keeps the list objects, so later get(0) and get(1) calls stay
     * valid. reloadSensors already holds the sectionItems lock when it calls this, and re-entering
     * the same monitor is allowed.
     */
    private void clearSections()
    {
        synchronized (sectionItems)
        {
            for (int i = 0; i < sectionCount(); i++)
            {
                sectionItems.get(i).clear();
            }
        }
    }

    /**
     * A null device gives a null bitmap. In offline mode the reading is forced to 70, which picks
     * ic_battery_75; offline also counts as active for the tint, so 70 comes out green.
     */
    private Bitmap sensorIcon(Device item)
    {
        Bitmap bitmap = null;

        if (null != item)
        {
            int batteryPercent = Constants.isOfflineMode() ? 70 : item.getBattery();
            int icon = batteryIconRes(batteryPercent);
            float scale = 0.5f;

            int tintColor = batteryTintColor(batteryPercent, item.isPaused() || Constants.isOfflineMode());
            bitmap = TrackingManager.getBitmap(activity, icon, scale, tintColor);
        }

        return bitmap;
    }

    /**
     * Maps a percentage to one of five battery levels, with negative meaning no reading. For
     * example, 90 gives ic_battery_100, 70 gives 75, 40 gives 50 and 20 gives 25. A value of 12 or
     * less gives ic_battery_0, because the 25 band needs strictly more than 12.
     */
    private int batteryIconRes(int percent)
    {
        int icon = R.drawable.ic_battery_na;

        if (percent < 0)
        {
            icon = R.drawable.ic_battery_na;
        }
        else if (percent >= 88)
        {
            icon = R.drawable.ic_battery_100;
        }
        else if (percent >= 63)
        {
            icon = R.drawable.ic_battery_75;
        }
        else if (percent >= 33)
        {
            icon = R.drawable.ic_battery_50;
        }
        else if (percent > 12)
        {
            icon = R.drawable.ic_battery_25;
        }
        else
        {
            icon = R.drawable.ic_battery_0;
        }

        return icon;
    }

    /**
     * A negative percent always gets the not-available colour. When isActive is false, any real
     * reading gets the offline colour. Otherwise 63 or more is green, 33 to 62 yellow and below 33
     * red, so 50 gives yellow. The colour is read as an integer resource with 0 as the fallback.
     */
    private int batteryTintColor(int percent, boolean isActive)
    {
        int colorRes = R.color.sensorsBatteryOfflineColor;

        if (percent < 0)
        {
            colorRes = R.color.sensorsSignalNAColor;
        }
        else if (isActive)
        {
            colorRes = (percent >= 63) ? R.color.standardGoodGreen //Good
                : (percent >= 33) ? R.color.standardNeutralYellow //Average
                : R.color.standardBadRed; //Poor
        }

        return AppUtils.getInteger(activity, colorRes, 0);
    }

    private int sectionCount()
    {
        return sectionTitles.size();
    }

    /**
     * Purpose-row icons load at quarter scale, half the size of the signal, battery and type
     * icons.
     */
    private Bitmap loadTintedIcon(int icon, int tint)
    {
        float scale = 0.25f;
        Bitmap bitmap = TrackingManager.getBitmap(activity, icon, scale, tint);

        return bitmap;
    }

    /**
     * Walks every service of the device and adds a SensorPurpose for each reading that service
     * feeds. The ArraySet keeps one entry per purpose type, so when two services both supply
     * speed, only the first one added stays. A null device gives an empty list.
     */
    private List<SensorPurpose> purposesOf(Device item)
    {
        Set<SensorPurpose> purposes = new ArraySet<>();

        if (null != item)
        {
            int iconTint = AppUtils.getInteger(activity, R.color.sensorsListItemPurposeIconTintColor, 0);

            // A service is tested against each instanceof block below separately, not as an else
            // chain.
            for (StrideSensor service : item.getServices())
            {
                {
                    if (service instanceof StepCounter)
                    {
                        StepCounter x = (StepCounter) service;
                        // On a step counter, the primary flag yields heart rate and the secondary
                        // flag yields duration, independently of each other.
                        if (x.isPrimaryEnabled())
                        {
                            SensorPurpose p = new SensorPurpose(purposeHeart);
                            p.icon = loadTintedIcon(R.drawable.ic_meter_heartrate, iconTint);
                            p.label = resString(R.string.sensorPurposeHeartRate);

                            purposes.add(p);
                        }

                        if (x.isSecondaryEnabled())
                        {
                            addDuration(purposes, iconTint);
                        }
                    }
                }

                {
                    if (service instanceof DistanceTracker)
                    {
                        DistanceTracker x = (DistanceTracker) service;
                        if (x.isConfigEnabled())
                        {
                            SensorPurpose p = new SensorPurpose(purposePower);
                            p.icon = loadTintedIcon(R.drawable.ic_meter_power, iconTint);
                            p.label = resString(R.string.sensorPurposePower);

                            purposes.add(p);
                        }
                    }
                }

                {
                    if (service instanceof SpeedCadenceSensor)
                    {
                        SpeedCadenceSensor x = (SpeedCadenceSensor) service;

                        // getPurpose sets how the flags are read. With 1, the service supplies
                        // speed and distance, and isInverted switches it to cadence. With 2, the
                        // service supplies cadence, and isInverted switches it to speed and
                        // distance. Any other value just follows the three isUsedFor flags. For
                        // example, purpose 1, inverted, with the cadence flag set yields only
                        // cadence.
                        switch (x.getPurpose())
                        {
                            default:
                                {
                                    if (x.isUsedForSpeed())
                                    {
                                        addSpeed(purposes, iconTint);
                                    }

                                    if (x.isUsedForCadence())
                                    {
                                        addCadence(purposes, iconTint);
                                    }

                                    if (x.isUsedForDistance())
                                    {
                                        addDistance(purposes, iconTint);
                                    }
                                }
                                break;

                            case 1:
                                {
                                    if (x.isInverted())
                                    {
                                        if (x.isUsedForCadence())
                                        {
                                            addCadence(purposes, iconTint);
                                        }
                                    }
                                    else
                                    {
                                        if (x.isUsedForSpeed())
                                        {
                                            addSpeed(purposes, iconTint);
                                        }

                                        if (x.isUsedForDistance())
                                        {
                                            addDistance(purposes, iconTint);
                                        }
                                    }
                                }
                                break;

                            case 2:
                                {
                                    if (x.isInverted())
                                    {
                                        if (x.isUsedForSpeed())
                                        {
                                            addSpeed(purposes, iconTint);
                                        }

                                        if (x.isUsedForDistance())
                                        {
                                            addDistance(purposes, iconTint);
                                        }
                                    }
                                    else
                                    {
                                        if (x.isUsedForCadence())
                                        {
                                            addCadence(purposes, iconTint);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }

                {
                    if (service instanceof StrideTracker)
                    {
                        StrideTracker x = (StrideTracker) service;
                        // The step sensor maps to steps, the rate sensor to speed, and the
                        // distance sensor to distance plus duration.
                        if (x.usesStepSensor())
                        {
                            addSteps(purposes, iconTint);
                        }

                        if (x.usesRateSensor())
                        {
                            addSpeed(purposes, iconTint);
                        }

                        if (x.usesDistanceSensor())
                        {
                            addDistance(purposes, iconTint);
                        }
                    }
                }

                {
                    if (service instanceof AltitudeTracker)
                    {
                        AltitudeTracker x = (AltitudeTracker) service;

                        // Each of these three readings needs both its config check and its
                        // activity check to be true; one without the other adds nothing.
                        if (x.hasAltitudeConfig() && x.isPressureActive())
                        {
                            SensorPurpose p = new SensorPurpose(purposePressure);
                            p.icon = loadTintedIcon(R.drawable.ic_meter_pressure, iconTint);
                            p.label = resString(R.string.sensorPurposePressure);

                            purposes.add(p);
                        }

                        if (x.hasSampleConfig() && x.isRunning())
                        {
                            SensorPurpose p = new SensorPurpose(purposeTemp);
                            p.icon = loadTintedIcon(R.drawable.ic_meter_temperature, iconTint);
                            p.label = resString(R.string.sensorPurposeTemperature);

                            purposes.add(p);
                        }

                        if (x.hasPressureConfig() && x.isAltitudeActive())
                        {
                            SensorPurpose p = new SensorPurpose(purposeHumidity);
                            p.icon = loadTintedIcon(R.drawable.ic_meter_humidity, iconTint);
                            p.label = resString(R.string.sensorPurposeHumidity);

                            purposes.add(p);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(purposes);
    }

    /**
     * A null collection is ignored. A fresh purpose object is built each time with its icon and
     * label, but only its type decides whether the set takes it.
     */
    private void addSpeed(Collection<SensorPurpose> purposes, int iconTint)
    {
        if (null != purposes)
        {
            SensorPurpose p = new SensorPurpose(purposeSpeed);
            p.icon = loadTintedIcon(R.drawable.ic_meter_speed, iconTint);
            p.label = resString(R.string.sensorPurposeSpeed);

            purposes.add(p);
        }
    }

    private void addCadence(Collection<SensorPurpose> purposes, int iconTint)
    {
        if (null != purposes)
        {
            SensorPurpose p = new SensorPurpose(purposeCadence);
            p.icon = loadTintedIcon(R.drawable.ic_meter_cadence, iconTint);
            p.label = resString(R.string.sensorPurposeCadence);

            purposes.add(p);
        }
    }

    /**
     * Distance always brings duration along, so any service that feeds distance also lists
     * duration. If a duration is already present, the set drops the second one.
     */
    private void addDistance(Collection<SensorPurpose> purposes, int iconTint)
    {
        if (null != purposes)
        {
            SensorPurpose p = new SensorPurpose(purposeDistance);
            p.icon = loadTintedIcon(R.drawable.ic_meter_distance, iconTint);
            p.label = resString(R.string.sensorPurposeDistance);

            purposes.add(p);

            addDuration(purposes, iconTint);
        }
    }

    private void addDuration(Collection<SensorPurpose> purposes, int iconTint)
    {
        if (null != purposes)
        {
            SensorPurpose p = new SensorPurpose(purposeDuration);
            p.icon = loadTintedIcon(R.drawable.ic_meter_duration, iconTint);
            p.label = resString(R.string.sensorPurposeDuration);

            purposes.add(p);
        }
    }

    private void addSteps(Collection<SensorPurpose> purposes, int iconTint)
    {
        if (null != purposes)
        {
            SensorPurpose p = new SensorPurpose(purposeSteps);
            p.icon = loadTintedIcon(R.drawable.ic_meter_steps, iconTint);
            p.label = resString(R.string.sensorPurposeSteps);

            purposes.add(p);
        }
    }

    private String resString(int res)
    {
        return AppUtils.getCachedString(res);
    }

    /**
     * Joins the non-empty labels with two spaces in list order; for example, Speed and Distance
     * give "Speed  Distance". Null or empty labels are skipped, and if nothing remains, the
     * sensorPurposeNone text is used instead.
     */
    private CharSequence purposeSummary(List<SensorPurpose> purposes)
    {
        CharSequence summary = "";

        for (SensorPurpose p : purposes)
        {
            if (MyUtils.isNotEmpty(p.label))
            {
                if (summary.length() > 0)
                {
                    summary = TextUtils.concat(summary, "  ");
                }

                summary = TextUtils.concat(summary, p.label);
            }
        }

        if (!MyUtils.isNotEmpty(summary))
        {
            summary = resString(R.string.sensorPurposeNone);
        }

        return summary;
    }

    /**
     * Combines the icon level and the tint for the same reading into one half-scale bitmap.
     */
    private Bitmap signalIcon(int signal)
    {
        int icon = signalIconRes(signal);
        int tintColor = signalTintColor(signal);
        float scale = 0.5f;

        Bitmap bitmap = TrackingManager.getBitmap(activity, icon, scale, tintColor);

        return bitmap;
    }

    /**
     * Only negative readings count as a signal; zero or positive means not available. Each band is
     * 10 wide with strict bounds: -55 gives ic_signal_5, exactly -60 falls to ic_signal_4, -85
     * gives ic_signal_2, and -100 or below gives ic_signal_0.
     */
    private int signalIconRes(int rssi)
    {
        int icon = R.drawable.ic_signal_na;

        if (rssi < 0)
        {
            if (rssi > -60) icon = R.drawable.ic_signal_5;
            else if (rssi > -70) icon = R.drawable.ic_signal_4;
            else if (rssi > -80) icon = R.drawable.ic_signal_3;
            else if (rssi > -90) icon = R.drawable.ic_signal_2;
            else if (rssi > -100) icon = R.drawable.ic_signal_1;
            else icon = R.drawable.ic_signal_0;
        }
        else
        {
            icon = R.drawable.ic_signal_na;
        }

        return icon;
    }

    /**
     * Uses three colour bands, coarser than the six icons: above -70 is high, -70 down to above
     * -90 is mid, and -90 or below is low. So -65 is high, -85 mid and -95 low. Non-negative
     * readings get the not-available colour.
     */
    private int signalTintColor(int rssi)
    {
        int colorRes = R.color.sensorsSignalNAColor;

        if (rssi < 0)
        {
            colorRes = (rssi > -70) ? R.color.sensorsSignalHighColor
                : (rssi > -90) ? R.color.sensorsSignalMidColor : R.color.sensorsSignalLowColor;
        }
        else
        {
            colorRes = R.color.sensorsSignalNAColor;
        }

        return AppUtils.getInteger(activity, colorRes, 0);
    }

    /**
     * Static, so it needs only a Context. Types 1 and 11 share one icon, 2 and 3 each have their
     * own, and every other type returns null. bindItem handles null by resetting the image view.
     */
    public static Bitmap typeIcon(Context ctx, int typeId)
    {
        Bitmap bitmap = null;
        int icon = 0;

        switch (typeId)
        {
            case 1:
            case 11:
                {
                    icon = R.drawable.ic_bluetooth;
                    bitmap = loadTypeIcon(ctx, icon);
                }
                break;

            case 2:
                {
                    icon = R.drawable.ic_zalreto;
                    bitmap = loadTypeIcon(ctx, icon);
                }
                break;

            case 3:
                {
                    icon = R.drawable.ic_embedded;
                    bitmap = loadTypeIcon(ctx, icon);
                }
                break;

            default:
                {
                }
                break;
        }

        return bitmap;
    }

    /**
     * Type icons use their own tint colour resource and load at half scale.
     */
    private static Bitmap loadTypeIcon(Context ctx, int icon)
    {
        float scale = 0.5f;
        int iconTint = AppUtils.getInteger(ctx, R.color.sensorsListItemTypeIconTintColor, 0);
        Bitmap bitmap = TrackingManager.getBitmap(ctx, icon, scale, iconTint);

        return bitmap;
    }

    /**
     * Returns a string resource id for a missing-setup warning, or 0 when none applies; the caller
     * shows the warning only for a value above 0. It checks only off the supported tab. It stops
     * at the first SpeedCadenceSensor or StrideTracker found, so any later service of either kind
     * is never looked at. A speed/cadence service warns when no stride is recorded and it is used
     * for speed or distance. A stride tracker warns when its estimator is not ready and it uses
     * the rate or distance sensor.
     */
    private int wheelWarningRes(List<StrideSensor> services)
    {
        int res = 0;

        if (!isSupportedTab())
        {
            for (StrideSensor x : services)
            {
                if (x instanceof SpeedCadenceSensor)
                {
                    SpeedCadenceSensor y = (SpeedCadenceSensor) x;
                    if (!y.isStrideRecorded() && (y.isUsedForSpeed() || y.isUsedForDistance()))
                    {
                        res = R.string.sensorWheelCircNotSetWarning;
                    }

                    break;
                }
                else if (x instanceof StrideTracker)
                {
                    StrideTracker y = (StrideTracker) x;
                    if (!y.isEstimatorReady() && (y.usesRateSensor() || y.usesDistanceSensor()))
                    {
                        res = R.string.sensorStepLengthNotSetWarning;
                    }

                    break;
                }
            }
        }

        return res;
    }

    private boolean isSupportedTab()
    {
        return 2 == tabIndex;
    }

    /**
     * Two lists count as equal when both are null, or when both are non-null with the same size
     * and pairwise equal elements in the same order. One null and one non-null count as different.
     * Order matters: [A,B] against [B,A] counts as changed and causes a full reload. equals is
     * called on the elements of a, so those must be non-null.
     */
    private boolean sameSensors(List<Device> a, List<Device> b)
    {
        boolean same = false;

        if (null == a && null == b)
        {
            same = true;
        }
        else if (MyUtils.bothNonNull(a, b))
        {
            if (a.size() == b.size())
            {
                same = true;

                final int count = a.size();
                for (int i = 0; i < count; i++)
                {
                    final Device aI = a.get(i);
                    final Device bI = b.get(i);

                    if (!aI.equals(bI))
                    {
                        same = false;
                        break;
                    }
                }
            }
        }

        return same;
    }

    /**
     * Runs on each refreshTask tick. Both the SensorHub list and the profile list are compared
     * whatever the tab, so a change to either one forces a full reload. When both match, every row
     * is rebound in place, so live values such as signal and battery redraw without the sections
     * being rebuilt. The snapshots are stored after the post, so the next tick compares against
     * this tick's lists.
     */
    public void refreshSensors()
    {
        final List<Device> _sources = SensorHub.getSensors();
        final List<Device> _tracks = ProfileManager.getTracks();

        final boolean _isSame = (sameSensors(_sources, lastSensors) && sameSensors(_tracks, lastSensorsOfSecondSection));

        if (_isSame)
        {
            TrackingManager.postToUi(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != adapter)
                    {
                        // The non-null payload asks RecyclerView for a partial rebind that keeps
                        // each row's holder. Without a payload-aware override, each row still goes
                        // through onBindViewHolder and bindItem.
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new Object());
                    }
                }
            });
        }
        else
        {
            notifyDataChanged();
        }

        lastSensors = _sources;
        lastSensorsOfSecondSection = _tracks;
    }

    /**
     * Rebuilds sectionItems from this tab's source while holding the lock. On the supported tab,
     * usable devices go to section 0 and the rest to section 1. On the profile tab, every track
     * goes into section 0, after the track list is handed to SensorHub.replaceSensorsStatic. A
     * null source leaves the sections empty.
     */
    private void reloadSensors()
    {
        if (isSupportedTab())
        {
            List<Device> data = SensorHub.getSensors();

            synchronized (sectionItems)
            {
                clearSections();

                if (null != data)
                {
                    for (Device item : data)
                    {
                        // Devices whose hash id is already a ProfileManager key are left out of
                        // this tab.
                        boolean shouldSkip = ProfileManager.hasKey(item.getHashId());
                        if (!shouldSkip)
                        {
                            int i = 1;

                            if (item.isUsable())
                            {
                                i = 0;
                            }

                            // i starts at 1 and drops to 0 only for usable devices, so non-usable
                            // ones land in the second section.
                            sectionItems.get(i).add(item);
                        }
                    }

                    sortSupported(sectionItems.get(0));
                    sortUsed(sectionItems.get(1));
                }
            }
        }
        else
        {
            final List<Device> data = ProfileManager.getTracks();
            SensorHub.replaceSensorsStatic(data);

            synchronized (sectionItems)
            {
                clearSections();

                if (null != data)
                {
                    for (Device item : data)
                    {
                        int i = 0;

                        sectionItems.get(i).add(item);
                    }

                    sortUnsupported(sectionItems.get(0));
                }
            }
        }
    }

    /**
     * Sorts three times in sequence. The final pass sets the order, and earlier passes can only
     * affect items the later comparators treat as equal. Here the index comparator runs last.
     */
    private void sortSupported(List<Device> list)
    {
        MyUtils.sortWith(list, Device.getNameComparator());
        MyUtils.sortWith(list, Device.getLastUsedComparator());
        MyUtils.sortWith(list, Device.getIndexComparator());
    }

    /**
     * Same scheme, but with the last-used comparator running last, so the second section is
     * ordered by last use.
     */
    private void sortUsed(List<Device> list)
    {
        MyUtils.sortWith(list, Device.getNameComparator());
        MyUtils.sortWith(list, Device.getIndexComparator());
        MyUtils.sortWith(list, Device.getLastUsedComparator());
    }

    /**
     * On the profile tab, the enabled comparator runs last, after index and enabled-and-name.
     */
    private void sortUnsupported(List<Device> list)
    {
        MyUtils.sortWith(list, Device.getIndexComparator());
        MyUtils.sortWith(list, Device.getEnabledAndNameComparator());
        MyUtils.sortWith(list, Device.getEnabledComparator());
    }

    /**
     * Casts the host to ActivitySensors a second time, so hosting this fragment in any other
     * activity throws ClassCastException here as in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activity = (ActivitySensors) getActivity();
    }

    /**
     * Order matters here. tabIndex must be read before the titles are added, the titles before
     * sectionItems is sized, and sectionItems sized before reloadSensors calls get(0) and get(1).
     * A missing "tab" argument keeps the default 0, the profile tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.activity = (ActivitySensors) getActivity();

        Bundle extras = getArguments();
        if (null != extras)
        {
            tabIndex = extras.getInt("tab", tabIndex);
        }

        if (isSupportedTab())
        {
            sectionTitles.add(AppUtils.getCachedString(R.string.sensorsSectionSupported));
            sectionTitles.add(AppUtils.getCachedString(R.string.sensorsSectionUnsupported));
        }
        else
        {
            sectionTitles.add(AppUtils.getCachedString(R.string.sensorsSectionUsedInProfile));
        }

        synchronized (sectionItems)
        {
            sectionItems.clear();
            for (int i = 0; i < sectionCount(); i++)
            {
                sectionItems.add(new ArrayList<Device>());
            }
        }

        reloadSensors();
    }

    /**
     * Only inflates the layout; the list is set up in onViewCreated, once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_sensors_list, container, false);
    }

    /**
     * The adapter is first created here, so any notify posted before this point is skipped by the
     * null checks. setHasFixedSize tells RecyclerView that content changes do not alter its own
     * size.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(activity);
        adapter = new SensorsAdapter();

        sensorsList = view.findViewById(R.id.sensorsList);

        RecyclerView list = sensorsList;
        list.setHasFixedSize(true);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        list.addItemDecoration(itemDecoration);

        sensorsList.setLayoutManager(layoutManager);
        sensorsList.setAdapter(adapter);
    }

    /**
     * Starts the 500 ms refresh cycle while the fragment is started; onStop disables it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        refreshTask.trigger();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        refreshTask.disable();
    }

    // Periodically refreshes the sensor list while the fragment is started
    private final ThreadUtils.DelayedTask refreshTask = new ThreadUtils.DelayedTask(0L)
    {
        // After a trigger, the first run is scheduled 500 ms later.
        @Override
        protected void onRun()
        {
            TrackingManager.postDelayedUrban(this, 500L);
        }

        @Override
        protected void onStop()
        {
            // Stopping the task posts it once to the handler thread.
            TrackingManager.postToHandlerThread(this);
        }

        // The task reschedules itself only when isReady holds, so a run that finds it false ends
        // the 500 ms chain.
        @Override
        public void run()
        {
            if (this.isReady())
            {
                refreshSensors();

                TrackingManager.postDelayedUrban(this, 500L);
            }
        }
    };

    /**
     * A purpose shown on a device row. equals and hashCode use only purposeType, so icon and label
     * play no part in duplicate detection in purposesOf.
     */
    public static class SensorPurpose
    {
        final int purposeType;
        Bitmap icon;
        CharSequence label;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final SensorPurpose that = (SensorPurpose) o;

            return (purposeType == that.purposeType);
        }

        @Override
        public int hashCode()
        {
            return purposeType;
        }

        public SensorPurpose(int purposeType)
        {
            this.purposeType = purposeType;
        }
    }

    /**
     * Flattens the sections into adapter positions. Each section gives a header row followed by
     * its device rows, and getItemViewType marks positions inside an empty section as the
     * placeholder row. Every read of section sizes or items takes the sectionItems lock.
     */
    public class SensorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * View type ids. They can serve as case labels in onCreateViewHolder because each is a
         * final int initialised with a constant.
         */
        public final int itemViewType = 0;
        public final int emptyViewType = 1;
        public final int groupViewType = 2;

        /**
         * The runnable picks the enabled or disabled toast from the handler's current state;
         * setSensorEnabled sets that state.
         */
        private final MyUtils.ToggleHandler menuOnClick = new MyUtils.ToggleHandler(new Runnable()
        {
            @Override
            public void run()
            {
                if (MyUtils.isTrue(menuOnClick.isOn()))
                {
                    TrackingManager.showToastText(R.string.toastSensorEnabled);
                }
                else
                {
                    TrackingManager.showToastText(R.string.toastSensorDisabled);
                }
            }
        });

        private final LayoutInflater inflater;

        /**
         * Reads under the lock because reloadSensors may be refilling the lists at the same time.
         */
        private boolean isSectionEmpty(int sectionIndex)
        {
            boolean isEmpty = false;

            synchronized (sectionItems)
            {
                isEmpty = sectionItems.get(sectionIndex).isEmpty();
            }

            return isEmpty;
        }

        private void showMenu(final Device item)
        {
            showActionMenu(item, false);
        }

        /**
         * On the supported tab, only usable devices get a menu; for any other device nothing is
         * added and build is never called. On the profile tab, the menu offers properties, either
         * enable or disable depending on the current state, and removal behind a confirmation.
         */
        private void showActionMenu(final Device item, boolean isLongPress)
        {
            final ListChoiceDialog dlg = new ListChoiceDialog(getActivity());
            dlg.setTitleText(item.getDisplayName());

            if (isSupportedTab())
            {
                if (item.isUsable())
                {
                    dlg.addItem(R.string.sensorMenuAddToProfile, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The profile gets a DefaultSensor copy with its services enabled and
                            // started, not the listed device itself. processTrack returns the
                            // stored device, which is stopped after the toast and the reload are
                            // posted.
                            final Device clone = new DefaultSensor(item);
                            clone.enableAndStartServices();

                            final Device savedSensor = ProfileManager.processTrack(clone);
                            TrackingManager.showToastText(R.string.sensorAddedMsg);
                            notifyDataChanged();

                            SensorHub.stopSensor(savedSensor);
                        }
                    });

                    dlg.addItem(R.string.sensorMenuDelete, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final ConfirmDialog dlg = new ConfirmDialog(getActivity());
                            dlg.setTitleText(item.getDisplayName());
                            dlg.setMessageText(SensorsFragment2.this.getString(R.string.sensorDeleteConfirmDialogMsg));

                            dlg.setPositiveListener(new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Removal is keyed by the same hash id that reloadSensors
                                    // checks against the profile.
                                    SensorHub.removeSensor(item.getHashId());

                                    TrackingManager.showToastText(R.string.sensorDeletedMsg);
                                    notifyDataChanged();
                                }
                            });

                            dlg.show();
                            dlg.build();
                        }
                    });

                    dlg.build();
                }
            }
            else
            {
                dlg.addItem(R.string.sensorMenuProperties, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openProperties(item);
                    }
                });

                if (item.isEnabled())
                {
                    dlg.addItem(R.string.sensorMenuDisable, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // setSensorEnabled then also stores the profile flag and the toggle
                            // state.
                            item.setEnabled(false);
                            setSensorEnabled(item, false);
                        }
                    });
                }
                else
                {
                    dlg.addItem(R.string.sensorMenuEnable, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setSensorEnabled(item, true);
                        }
                    });
                }

                dlg.addItem(R.string.sensorMenuRemoveFromProfile, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final ConfirmDialog dlg = new ConfirmDialog(getActivity());
                        dlg.setTitleText(item.getDisplayName());
                        dlg.setMessageText(SensorsFragment2.this.getString(R.string.sensorRemoveConfirmDialogMsg));

                        dlg.setPositiveListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Removing from the profile drops the device by hash id; the
                                // posted reload then takes it off this tab.
                                ProfileManager.removeTrack(item.getHashId());

                                TrackingManager.showToastText(R.string.sensorRemovedMsg);
                                notifyDataChanged();
                            }
                        });

                        dlg.show();
                        dlg.build();
                    }
                });

                dlg.build();
            }
        }

        private void showLongPressMenu(final Device item)
        {
            showActionMenu(item, true);
        }

        /**
         * Does nothing while the host activity is not set.
         */
        private void openProperties(final Device item)
        {
            if (null != activity)
            {
                activity.showDeviceFragment(item);
            }
        }

        /**
         * Rebinds one row and ignores a null device or holder. The parts that depend only on which
         * device is shown (type icon, battery visibility, click listeners) run only when the
         * holder last showed a different device object. This way the frequent payload rebinds from
         * refreshSensors redraw just the changing values. sh.sensor is updated at the end, so
         * those checks see the previous binding.
         */
        private void bindItem(final Device item, final ItemViewHolder sh)
        {
            if (MyUtils.bothNonNull(item, sh))
            {
                final View itemView = sh.itemView;

                {
                    if (null != sh.enableSwitch)
                    {
                        // The listener is removed before the checked state is restored, so binding
                        // a recycled row does not call setSensorEnabled for the new device.
                        sh.enableSwitch.setOnCheckedChangeListener(null);

                        ViewUtils.setCheckedState(sh.enableSwitch, item.isEnabled());

                        sh.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                setSensorEnabled(item, isChecked);
                            }
                        });
                    }

                    // The enable switch appears only on the profile tab.
                    if (isSupportedTab())
                    {
                        ViewUtils.setVisibility(sh.enableSwitch, View.GONE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.enableSwitch, View.VISIBLE);
                    }
                }

                {
                    ViewUtils.setText(sh.titleView, item.getDisplayName());
                }

                if (sh.sensor != item)
                {
                    // Unknown types give a null bitmap, and the image is then reset, so a recycled
                    // row does not keep another device's icon.
                    Bitmap bitmap = typeIcon(activity, item.getType());

                    if (null != bitmap)
                    {
                        ViewUtils.setImageBitmap(sh.typeIcon, bitmap);
                    }
                    else if (null != sh.typeIcon)
                    {
                        sh.typeIcon.resetBitmap();
                    }
                }

                {
                    // The signal icon shows on the supported tab, or on the profile tab when the
                    // device is paused or the app is offline. Offline forces -10, which is above
                    // -60 and so gives ic_signal_5 in the high colour. Otherwise the icon is
                    // hidden but keeps its space, because it is INVISIBLE rather than GONE.
                    if (isSupportedTab()
                        || item.isPaused() || Constants.isOfflineMode())
                    {
                        final int signal = Constants.isOfflineMode() ? -10 : item.getIndex();
                        Bitmap bitmap = signalIcon(signal);

                        ViewUtils.setImageBitmap(sh.signalIcon, bitmap);
                        ViewUtils.setVisibility(sh.signalIcon, View.VISIBLE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.signalIcon, View.INVISIBLE);
                    }
                }

                {
                    final Bitmap bitmap = sensorIcon(item);

                    ViewUtils.setImageBitmap(sh.batteryIcon, bitmap);

                    // The battery icon is fully opaque when the device is paused or the app is
                    // offline, and drawn at 0.17 alpha otherwise.
                    if (item.isPaused() || Constants.isOfflineMode())
                    {
                        ViewUtils.setAlpha(sh.batteryIcon, 1.0);
                    }
                    else
                    {
                        ViewUtils.setAlpha(sh.batteryIcon, 0.17);
                    }
                }

                // Purposes, warnings and the extra icons are built only for usable devices; for
                // other devices the purpose area and the more icon are hidden.
                if (item.isUsable())
                {
                    final List<SensorPurpose> purposes = purposesOf(item);

                    {
                        final CharSequence purposeSummary = purposeSummary(purposes);

                        ViewUtils.setText(sh.purposeText, purposeSummary);
                    }

                    SpeedCadenceSensor speedCadence = null;

                    final List<StrideSensor> services = item.getServices();
                    // Only the first SpeedCadenceSensor among the services decides whether the
                    // swapped icon shows.
                    for (StrideSensor x : services)
                    {
                        if (x instanceof SpeedCadenceSensor)
                        {
                            speedCadence = (SpeedCadenceSensor) x;
                            break;
                        }
                    }

                    if ((null != speedCadence) && speedCadence.isInverted())
                    {
                        final int iconTint = AppUtils.getInteger(activity, R.color.sensorsListItemPurposeIconTintColor, 0);
                        ViewUtils.setImageBitmap(sh.swappedIcon, loadTintedIcon(R.drawable.ic_sensor_swapped, iconTint));
                        ViewUtils.setVisibility(sh.swappedIcon, View.VISIBLE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.swappedIcon, View.GONE);
                    }

                    {
                        // A warning row opens the device properties when tapped; with no warning,
                        // its layout is removed from view.
                        int res = wheelWarningRes(services);
                        if (res > 0)
                        {
                            ViewUtils.setText(sh.warningText, res);

                            ViewUtils.setVisibility(sh.warningLayout, View.VISIBLE);
                            ViewUtils.setClickListener(sh.warningLayout, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openProperties(item);
                                }
                            });
                        }
                        else
                        {
                            ViewUtils.setVisibility(sh.warningLayout, View.GONE);
                        }
                    }

                    // The activity-recognition and no-alarm icons each show only when the device
                    // reports that flag, and share the purpose tint.
                    if (item.isActivityRecog())
                    {
                        final int iconTint = AppUtils.getInteger(activity, R.color.sensorsListItemPurposeIconTintColor, 0);
                        ViewUtils.setImageBitmap(sh.activityIcon, loadTintedIcon(R.drawable.ic_physical_activity, iconTint));
                        ViewUtils.setVisibility(sh.activityIcon, View.VISIBLE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.activityIcon, View.GONE);
                    }

                    if (item.isNoAlarm())
                    {
                        final int iconTint = AppUtils.getInteger(activity, R.color.sensorsListItemPurposeIconTintColor, 0);
                        ViewUtils.setImageBitmap(sh.noAlarmIcon, loadTintedIcon(R.drawable.ic_sensor_no_alarm, iconTint));
                        ViewUtils.setVisibility(sh.noAlarmIcon, View.VISIBLE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.noAlarmIcon, View.GONE);
                    }

                    ViewUtils.setVisibility(sh.purposeLayout, View.VISIBLE);
                    ViewUtils.setVisibility(sh.moreIcon, View.VISIBLE);
                }
                else
                {
                    ViewUtils.setVisibility(sh.purposeLayout, View.GONE);
                    ViewUtils.setVisibility(sh.moreIcon, View.GONE);
                }

                // The battery icon is hidden on the supported tab and shown on the profile tab.
                // This runs only when the row switches to another device.
                if (sh.sensor != item)
                {
                    if (isSupportedTab())
                    {
                        ViewUtils.setVisibility(sh.batteryIcon, View.GONE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.batteryIcon, View.VISIBLE);
                    }
                }

                {
                    final long lastUsed = item.getLastUsed();

                    String lastUsedStr = "";
                    // A last-used time of 0 or less leaves the text empty instead of formatting
                    // it.
                    if (lastUsed > 0)
                    {
                        lastUsedStr = MyUtils.formatElapsed(activity, lastUsed);
                    }
                    ViewUtils.setText(sh.lastUsedView, lastUsedStr);
                }

                {
                    String lastUsedStr = "";

                    // Paused or offline shows the connected string, busy shows connecting, and
                    // anything else shows disconnected. The status view is visible only on the
                    // profile tab.
                    if (item.isPaused() || Constants.isOfflineMode())
                    {
                        lastUsedStr = AppUtils.getCachedString(R.string.sensorStatusConnected);
                    }
                    else if (item.isBusy())
                    {
                        lastUsedStr = AppUtils.getCachedString(R.string.sensorStatusConnecting);
                    }
                    else
                    {
                        lastUsedStr = AppUtils.getCachedString(R.string.sensorStatusDisconnected);
                    }

                    if (isSupportedTab())
                    {
                        ViewUtils.setVisibility(sh.statusView, View.GONE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(sh.statusView, View.VISIBLE);
                    }
                    ViewUtils.setText(sh.statusView, lastUsedStr);
                }

                // The listeners capture the device, so they are replaced only when the row shows a
                // different device. The long press returns true to consume the event.
                if (sh.sensor != item)
                {
                    itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showMenu(item);
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            showLongPressMenu(item);

                            return true;
                        }
                    });
                }

                sh.sensor = item;
            }
        }

        /**
         * On the supported tab, a header position before firstSectionSize (only position 0) gets
         * section 0's title, and any other header gets section 1's. The count shows the real list
         * size, so an empty section reads 0 even though it has a placeholder row.
         */
        private void bindGroup(final GroupViewHolder sh, int position)
        {
            if (MyUtils.notNull(sh))
            {
                String sectionTitle = null;
                int count = 0;

                if (isSupportedTab())
                {
                    if (position < firstSectionSize())
                    {
                        sectionTitle = (String) sectionTitleAt(0);
                        sectionTitle = MyUtils.formatTitle(sectionTitle);
                        synchronized (sectionItems)
                        {
                            count = sectionItems.get(0).size();
                        }
                    }
                    else
                    {
                        sectionTitle = (String) sectionTitleAt(1);
                        sectionTitle = MyUtils.formatTitle(sectionTitle);
                        synchronized (sectionItems)
                        {
                            count = sectionItems.get(1).size();
                        }
                    }
                }
                else
                {
                    sectionTitle = (String) sectionTitleAt(0);
                    sectionTitle = MyUtils.formatTitle(sectionTitle);
                    synchronized (sectionItems)
                    {
                        count = sectionItems.get(0).size();
                    }
                }

                ViewUtils.setText(sh.titleView, sectionTitle);
                ViewUtils.setText(sh.countView, String.valueOf(count));
            }
        }

        /**
         * The profile flag for the device's hash id is true only when the device ends up enabled
         * and location is allowed. Otherwise it is false, even for an enabled device. The toggle
         * handler's state then follows the requested value.
         */
        private void setSensorEnabled(Device item, boolean isEnabled)
        {
            if (null != item)
            {
                item.setEnabled(isEnabled);

                if (item.isEnabled()
                    && TrackingManager.isLocationAllowed())
                {
                    ProfileManager.putFlag(item.getHashId(), true);
                }
                else
                {
                    ProfileManager.putFlag(item.getHashId(), false);
                }

                menuOnClick.set(MyUtils.toState(isEnabled));
            }
        }

        @Override
        public int getItemCount()
        {
            return countItems();
        }

        /**
         * Let F be firstSectionSize. Positions 0 and F are headers, positions 1 to F-1 belong to
         * section 0, and positions F+1 onward belong to section 1. For example, if section 0
         * counts 3 rows, F is 4: positions 1 to 3 are its items, or placeholders when it is empty,
         * and position 5 onward belongs to section 1.
         */
        @Override
        public int getItemViewType(int position)
        {
            int type = itemViewType;

            if (isSupportedTab())
            {
                final int firstSectionSize = firstSectionSize();

                if ((position <= 0) || (position == firstSectionSize))
                {
                    type = groupViewType;
                }
                else if (position < firstSectionSize)
                {
                    if (isSectionEmpty(0))
                    {
                        type = emptyViewType;
                    }
                }
                else
                {
                    if (isSectionEmpty(1))
                    {
                        type = emptyViewType;
                    }
                }
            }
            else
            {
                if ((position <= 0))
                {
                    type = groupViewType;
                }
                else
                {
                    if (isSectionEmpty(0))
                    {
                        type = emptyViewType;
                    }
                }
            }

            return type;
        }

        /**
         * Maps a position to a device by subtracting the header rows. With F = firstSectionSize,
         * the section 0 index is position-1 and the section 1 index is position-F-1; for example,
         * with F=4, position 5 gives index 0 of section 1. An empty target list returns null,
         * which bindItem ignores. onBindViewHolder calls this only for item holders.
         */
        public Device sensorAt(int position)
        {
            Device item = null;

            synchronized (sectionItems)
            {
                if (!sectionItems.isEmpty())
                {
                    int i = 0;
                    int collectionIndex = 0;
                    List<Device> list = null;

                    if (isSupportedTab())
                    {
                        final int firstSectionSize = firstSectionSize();

                        if (position >= firstSectionSize)
                        {
                            i = 1;

                            list = sectionItems.get(i);
                            collectionIndex = (position - firstSectionSize - 1); //headers
                        }
                        else
                        {
                            i = 0;

                            list = sectionItems.get(i);
                            collectionIndex = (position - 1); //headers
                        }
                    }
                    else
                    {
                        i = 0;

                        list = sectionItems.get(i);
                        collectionIndex = (position - 1); //headers
                    }

                    if ((null != list) && list.size() > 0)
                    {
                        item = list.get(collectionIndex);
                    }
                }
            }

            return item;
        }

        /**
         * Each section's row count from nonEmptyCount plus one header per section, so the
         * supported tab adds 2 and the profile tab adds 1.
         */
        public int countItems()
        {
            int size = 0;

            synchronized (sectionItems)
            {
                if (isSupportedTab())
                {
                    size = MyUtils.nonEmptyCount(1, sectionItems.get(0).size())
                        + 2 // headers
                        + MyUtils.nonEmptyCount(1, sectionItems.get(1).size());
                }
                else
                {
                    size = MyUtils.nonEmptyCount(1, sectionItems.get(0).size())
                        + 1; // header
                }
            }

            return size;
        }

        public Object sectionTitleAt(int position)
        {
            return sectionTitles.get(position);
        }

        /**
         * Section 0's rows plus its header. The result is also the position of section 1's header.
         */
        public int firstSectionSize()
        {
            int count = 0;

            synchronized (sectionItems)
            {
                count = MyUtils.nonEmptyCount(1, sectionItems.get(0).size()) + 1;
            }

            return count;
        }

        /**
         * Only item and group holders are bound; the placeholder row has nothing to fill.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof SensorsAdapter.ItemViewHolder)
            {
                ItemViewHolder sh = (ItemViewHolder) holder;

                final Device item = sensorAt(position);

                bindItem(item, sh);
            }
            else if (holder instanceof SensorsAdapter.GroupViewHolder)
            {
                final GroupViewHolder sh = (GroupViewHolder) holder;

                bindGroup(sh, position);
            }
        }

        /**
         * Any unknown view type falls through to the item layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;
            final ItemViewHolder itemViewHolder;

            switch (viewType)
            {
                default:
                case itemViewType:
                    {
                        {
                            final View v = inflater.inflate(R.layout.activity_sensors_list_item, parent, false);
                            itemViewHolder = new ItemViewHolder(v);
                        }

                        viewHolder = itemViewHolder;
                    }
                    break;

                case emptyViewType:
                    {
                        final View v = inflater.inflate(R.layout.activity_sensors_list_item_empty, parent, false);

                        final EmptyViewHolder sh = new EmptyViewHolder(v);

                        viewHolder = sh;
                    }
                    break;

                case groupViewType:
                    {
                        final View v = inflater.inflate(R.layout.activity_sensors_list_group, parent, false);

                        final GroupViewHolder sh = new GroupViewHolder(v);

                        viewHolder = sh;
                    }
                    break;
            }

            return viewHolder;
        }

        public static class GroupViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;
            TextView countView;

            public GroupViewHolder(View itemView)
            {
                super(itemView);

                titleView = itemView.findViewById(R.id.title);
                countView = itemView.findViewById(R.id.count);
            }
        }

        /**
         * sensor holds the device last bound to this row. bindItem compares it by reference to
         * skip setup that has not changed.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder
        {
            SwitchCompat enableSwitch;

            TextView titleView;
            TextView countView;
            AutoSizeImageView typeIcon;
            TextView purposeText;
            View purposeLayout;
            TextView lastUsedView;
            TextView statusView;
            TextView warningText;
            View warningLayout;
            AutoSizeImageView batteryIcon;
            AutoSizeImageView moreIcon;
            AutoSizeImageView signalIcon;
            AutoSizeImageView swappedIcon;
            AutoSizeImageView activityIcon;
            AutoSizeImageView noAlarmIcon;

            Device sensor;

            public ItemViewHolder(View itemView)
            {
                super(itemView);

                enableSwitch = itemView.findViewById(R.id.sensorEnable);

                titleView = itemView.findViewById(R.id.title);
                countView = itemView.findViewById(R.id.count);
                purposeText = itemView.findViewById(R.id.purposeText);
                purposeLayout = itemView.findViewById(R.id.purposeLayout);
                warningLayout = itemView.findViewById(R.id.warningContent);
                lastUsedView = itemView.findViewById(R.id.lastUsed);
                statusView = itemView.findViewById(R.id.status);
                warningText = itemView.findViewById(R.id.warningMessage);

                typeIcon = itemView.findViewById(R.id.typeIcon);
                signalIcon = itemView.findViewById(R.id.signalIcon);
                batteryIcon = itemView.findViewById(R.id.batteryIcon);
                moreIcon = itemView.findViewById(R.id.moreIcon);
                swappedIcon = itemView.findViewById(R.id.swappedIcon);
                activityIcon = itemView.findViewById(R.id.actRecogIcon);
                noAlarmIcon = itemView.findViewById(R.id.noAlarmIcon);
            }
        }

        public static class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public EmptyViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        /**
         * Takes its inflater from the host activity at construction, which happens in
         * onViewCreated.
         */
        public SensorsAdapter()
        {
            inflater = LayoutInflater.from(getActivity());
        }
    }
}
