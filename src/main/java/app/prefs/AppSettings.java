/*
 * Static accessors over the inherited preference store. Each getter reads one key with a fixed
 * default, and each setter or increment writes through an async put. checkStartup drives two
 * counters: the launch count, guarded by an atomic flag, and the day counter, which rises whenever
 * the stored day index differs from the current local day. keepOnlyKnownSettings holds the shared
 * lock while it cuts the store down to a fixed allow-list of keys, then writes everything back.
 */
package app.prefs;

import java.util.AbstractMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import app.collect.ChangeTrackingMap;
import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.settings.PreferenceStore;

public class AppSettings extends PreferenceStore {
    // Public API.

    public static long getAppLaunchCount() {
        return getLong("AppLaunchCount", 0L);
    }

    public static void incrementAppLaunchCount() {
        putLongAsync("AppLaunchCount", getAppLaunchCount() + 1L);
    }

    public static long getDayCounter() {
        // Counts the calendar days the app was started on; reads 0 before the first.
        return getLong("DayCounter", 0L);
    }

    /**
     * Static, so it lives as long as the process and lets checkStartup count one launch however
     * many screens call it.
     */
    private static final AtomicBoolean startupChecked = new AtomicBoolean(false);

    /**
     * Run by the first screen after start-up: counts one app launch per process, which paces the
     * update check, and advances the day counter once per calendar day, which paces the licence
     * prompt.
     */
    public static void checkStartup() {
        // Only the first caller to flip the flag from false to true counts a launch; later calls
        // from other screens or threads skip the increment.
        if (startupChecked.compareAndSet(false, true)) {
            incrementAppLaunchCount();
        }

        // The local calendar day, counted from the epoch.
        final long now = System.currentTimeMillis();
        // Adding the zone offset at this instant (including daylight saving) shifts UTC
        // milliseconds to local time before dividing by 86,400,000 ms per day. For example, now =
        // 90,000,000 (day 1, 01:00 UTC) with offset -7,200,000 gives 82,800,000 / 86,400,000 = 0,
        // so locally it is still day 0.
        final long today = (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L;

        // On a fresh store the stored day is 0, so the first run bumps DayCounter from 0 to 1.
        // Later calls on the same local day compare equal and change nothing.
        if (getLong("DayCounterDay", 0L) != today) {
            putLongAsync("DayCounterDay", today);
            putLongAsync("DayCounter", getDayCounter() + 1L);
        }
    }

    public static long getMainActivityLaunchCount() {
        return getLong("MainActivityLaunchCount", 0L);
    }

    public static void incrementMainActivityLaunchCount() {
        putLongAsync("MainActivityLaunchCount", getMainActivityLaunchCount() + 1L);
    }

    public static int getAppVersionCode() {
        return getInt("AppVersionCode", 0);
    }

    public static void setAppVersionCode(int code) {
        putIntAsync("AppVersionCode", code);
    }

    public static int getAppVisualThemeMode() {
        return getInt("AppVisualThemeMode", -1);
    }

    public static void setAppVisualThemeMode(int mode) {
        putIntAsync("AppVisualThemeMode", mode);
    }

    public static String getAppLanguage() {
        return getString("AppLanguage", "");
    }

    public static void setAppLanguage(String languageCode2Char) {
        putStringAsync("AppLanguage", languageCode2Char);
    }

    public static boolean isMapsDisabled() {
        return getBoolean("MapsDisable", false);
    }

    public static void setMapsDisabled(boolean disable) {
        putBooleanAsync("MapsDisable", disable);
    }

    public static int getScreenOrientation() {
        return getInt("ScreenOrientation", 0);
    }

    public static void setScreenOrientation(int mode) {
        putIntAsync("ScreenOrientation", mode);
    }

    // Drops every stored value except the keys listed below.
    public static void keepOnlyKnownSettings() {
        // Held across the copy, clear and refill so they run as one step with respect to other
        // holders of the same lock.
        ThreadUtils.lockSafe(lock);

        try {
            // Kept values are copied to a separate map first because clearing valueMap would lose
            // them. A key that is absent or holds null is not copied and so is dropped.
            final AbstractMap<String, Object> newMap = new ChangeTrackingMap<>();
            final AbstractMap<String, Object> map = valueMap;

            Object obj;

            if ((obj = map.get("AppVersionCode")) != null) {
                newMap.put("AppVersionCode", obj);
            }

            if ((obj = map.get("AppLaunchCount")) != null) {
                newMap.put("AppLaunchCount", obj);
            }

            if ((obj = map.get("DayCounter")) != null) {
                newMap.put("DayCounter", obj);
            }

            if ((obj = map.get("DayCounterDay")) != null) {
                newMap.put("DayCounterDay", obj);
            }

            if ((obj = map.get("AppLanguage")) != null) {
                newMap.put("AppLanguage", obj);
            }

            if ((obj = map.get("DebugFileNumber")) != null) {
                newMap.put("DebugFileNumber", obj);
            }

            if ((obj = map.get("AppVisualThemeMode")) != null) {
                newMap.put("AppVisualThemeMode", obj);
            }

            if ((obj = map.get("MapsDisable")) != null) {
                newMap.put("MapsDisable", obj);
            }

            if ((obj = map.get("MainActivityLaunchCount")) != null) {
                newMap.put("MainActivityLaunchCount", obj);
            }

            if ((obj = map.get("ScreenOrientation")) != null) {
                newMap.put("ScreenOrientation", obj);
            }

            // The contents are replaced in place, so the map object that valueMap refers to stays
            // the same. It is then flagged with setRemoveUnknown(true) before writeAllAsync
            // persists it.
            map.clear();
            map.putAll(newMap);
            setRemoveUnknown(true);
            writeAllAsync();
        }
        catch (Exception ex) {
            // Exceptions are logged and not rethrown, so callers get no signal. The finally block
            // still releases the lock.
            DebugLog.logThrowable(ex);
        }
        finally {
            ThreadUtils.unlockSafe(lock);
        }
    }
}
