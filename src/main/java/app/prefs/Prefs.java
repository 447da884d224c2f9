package app.prefs;

import android.content.Context;
import android.content.res.Resources;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.chart.ChartVisibilitySettings;
import app.collect.JsonHelper;
import app.log.DebugLog;
import map.MapRoutes;
import app.tracking.ProfileManager;
import app.util.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and no instance is created in the code shown. The only shared state is
 * the two volatile fields and the two synchronized caches below.
 */
public class Prefs
{
    /**
     * Assigned only in initialize. getResources, getContext, getGpsButtonIcon and the
     * AppUtils-backed defaults read it, so each of them sees null until initialize has run.
     */
    volatile static private Context appContext = null;
    /**
     * Filled lazily by getResources from appContext on first use and never cleared afterwards. A
     * later initialize with a different context keeps the Resources fetched the first time.
     */
    volatile static private Resources resources = null;

    /**
     * Resource id to resolved key string, filled by getKey. Each get and put is atomic on its own,
     * but getKey's miss-then-put is not one step. Two threads can both resolve the same id, and
     * both store an equal string.
     */
    static private final Map<Integer, ResKey> keyCache = Collections.synchronizedMap(new HashMap<Integer, ResKey>());
    /**
     * Drawable name to resolved id, used only by getGpsButtonIcon. Only non-zero ids are stored,
     * so a name that failed to resolve is looked up again on the next call.
     */
    private static final Map<String, DrawableRef> drawableCache = Collections.synchronizedMap(new HashMap<String, DrawableRef>());

    /**
     * Synchronized so that concurrent callers don't interleave the fallbacks or the store
     * initialisation. Context precedence: the App-wide context first, then
     * context.getApplicationContext(), then the passed context itself.
     */
    static public synchronized void initialize(Context context)
    {
        // Overwrites whatever an earlier call stored, so each initialize starts the choice over.
        appContext = App.getAppContext();

        // The fallbacks run only when App has no context yet. If both that and the argument are
        // null, appContext stays null and the two store initialisers below still receive null.
        if (appContext == null && context != null)
        {
            try
            {
                Context ctx = context.getApplicationContext();
                if (ctx != null)
                {
                    appContext = ctx;
                }
            }
            catch (Exception e)
            {
                // A throwing getApplicationContext is logged and not rethrown, so execution
                // continues to the last fallback.
                DebugLog.logThrowable(e);
            }

            if (appContext == null)
            {
                // Example: App has no context and the argument's getApplicationContext() returns
                // null, so the argument itself (for instance an Activity) becomes appContext.
                appContext = context;
            }
        }

        // Initialize preferences
        AppSettings.initialize(appContext);
        // AppSettings is initialised before AppPrefs, and both receive the same context chosen
        // above.
        AppPrefs.init(appContext);
    }

    /** Re-reads the stores, e.g. after another screen changed them. */
    static public void reload(Context context)
    {
        // Runs the full initialize again. The resources field and keyCache keep their earlier
        // contents, so only appContext and the two stores are refreshed.
        initialize(context);
    }

    /** String-keyed values such as DebugFileNumber and MapsDisable live in the app-wide AppSettings store. */
    static public boolean contains(String key)
    {
        // Checks the AppSettings store only; keys written through the write* helpers go to
        // ProfileManager and are not seen here.
        return AppSettings.contains(key);
    }

    static public int getInt(String key, int defaultValue)
    {
        // Reads from AppSettings, not the profile store, so these keys do not follow profile
        // switches made through ProfileManager.
        return AppSettings.getInt(key, defaultValue);
    }

    static public void putInt(String key, int value)
    {
        // Writes through AppSettings' asynchronous putter and does not call onPrefChanged, unlike
        // the resource-keyed setters.
        AppSettings.putIntAsync(key, value);
    }

    /**
     * The boolean pairs that follow share one shape. The getter passes its default to
     * ProfileManager.getBoolean under the resolved key, and the setter stores through
     * writeBoolean, which then calls onPrefChanged.
     */
    static public boolean getAboveLockscreen()
    {
        return readBoolean(R.string.pref_above_lockscreen_key, true);
    }

    static public void setAboveLockscreen(boolean value)
    {
        writeBoolean(R.string.pref_above_lockscreen_key, value);
    }

    static public boolean getAudioForceLoudspeaker()
    {
        return readBoolean(R.string.pref_audio_force_loudspeaker_key, false);
    }

    static public void setAudioForceLoudspeaker(boolean value)
    {
        writeBoolean(R.string.pref_audio_force_loudspeaker_key, value);
    }

    static public boolean getAutoLaunchOnGps()
    {
        return readBoolean(R.string.pref_auto_launch_on_gps_key, false);
    }

    static public void setAutoLaunchOnGps(boolean value)
    {
        writeBoolean(R.string.pref_auto_launch_on_gps_key, value);
    }

    static public boolean getBarometricAltitude()
    {
        // The default is true, so barometric altitude is on until a false is stored.
        return readBoolean(R.string.prefBarometricAltitudeKey, true);
    }

    static public void setBarometricAltitude(boolean value)
    {
        writeBoolean(R.string.prefBarometricAltitudeKey, value);
    }

    static public boolean getButtonContrastShow()
    {
        return readBoolean(R.string.pref_button_contrast_show_key, true);
    }

    static public void setButtonContrastShow(boolean value)
    {
        writeBoolean(R.string.pref_button_contrast_show_key, value);
    }

    static public boolean getButtonFlashlightShow()
    {
        return readBoolean(R.string.pref_button_flashlight_show_key, true);
    }

    static public void setButtonFlashlightShow(boolean value)
    {
        writeBoolean(R.string.pref_button_flashlight_show_key, value);
    }

    static public boolean getButtonMapShow()
    {
        return readBoolean(R.string.pref_button_map_show_key, true);
    }

    static public void setButtonMapShow(boolean value)
    {
        writeBoolean(R.string.pref_button_map_show_key, value);
    }

    static public boolean getButtonMenuShow()
    {
        return readBoolean(R.string.pref_button_menu_show_key, true);
    }

    static public void setButtonMenuShow(boolean value)
    {
        writeBoolean(R.string.pref_button_menu_show_key, value);
    }

    static public boolean getButtonProfileShow()
    {
        return readBoolean(R.string.pref_button_profile_show_key, true);
    }

    static public void setButtonProfileShow(boolean value)
    {
        writeBoolean(R.string.pref_button_profile_show_key, value);
    }

    static public boolean getButtonRoarShow()
    {
        // Unlike the other button-visibility flags above, this one defaults to false.
        return readBoolean(R.string.pref_button_roar_show_key, false);
    }

    static public void setButtonRoarShow(boolean value)
    {
        writeBoolean(R.string.pref_button_roar_show_key, value);
    }

    static public boolean getButtonTrackingEnabled()
    {
        // The tracking button and its pause action default to enabled, while the start and stop
        // prompts below default to off.
        return readBoolean(R.string.pref_buttonTrackingEnabledKey, true);
    }

    static public void setButtonTrackingEnabled(boolean value)
    {
        writeBoolean(R.string.pref_buttonTrackingEnabledKey, value);
    }

    static public boolean getButtonTrackingPauseEnabled()
    {
        return readBoolean(R.string.pref_buttonTrackingPauseEnabledKey, true);
    }

    static public void setButtonTrackingPauseEnabled(boolean value)
    {
        writeBoolean(R.string.pref_buttonTrackingPauseEnabledKey, value);
    }

    static public boolean getButtonTrackingStartPrompt()
    {
        return readBoolean(R.string.pref_buttonTrackingStartPromptKey, false);
    }

    static public void setButtonTrackingStartPrompt(boolean value)
    {
        writeBoolean(R.string.pref_buttonTrackingStartPromptKey, value);
    }

    static public boolean getButtonTrackingStopPrompt()
    {
        return readBoolean(R.string.pref_buttonTrackingStopPromptKey, false);
    }

    static public void setButtonTrackingStopPrompt(boolean value)
    {
        writeBoolean(R.string.pref_buttonTrackingStopPromptKey, value);
    }

    static public boolean getCompassEnable()
    {
        // The compass defaults to true, like most display toggles here.
        return readBoolean(R.string.prefCompassEnableKey, true);
    }

    static public void setCompassEnable(boolean value)
    {
        writeBoolean(R.string.prefCompassEnableKey, value);
    }

    static public boolean getDisableBellButton()
    {
        return readBoolean(R.string.pref_disable_bell_button_key, false);
    }

    static public void setDisableBellButton(boolean value)
    {
        writeBoolean(R.string.pref_disable_bell_button_key, value);
    }

    static public boolean getGnssActivityRecognition()
    {
        return readBoolean(R.string.prefGnssActivityRecognitionKey, false);
    }

    static public void setGnssActivityRecognition(boolean value)
    {
        writeBoolean(R.string.prefGnssActivityRecognitionKey, value);
    }

    static public boolean getGnssAutomaticSleep()
    {
        return readBoolean(R.string.prefGnssAutomaticSleepKey, false);
    }

    static public void setGnssAutomaticSleep(boolean value)
    {
        writeBoolean(R.string.prefGnssAutomaticSleepKey, value);
    }

    static public boolean getHapticFeedback()
    {
        return readBoolean(R.string.pref_haptic_feedback_key, false);
    }

    static public void setHapticFeedback(boolean value)
    {
        writeBoolean(R.string.pref_haptic_feedback_key, value);
    }

    static public boolean getNoSoundInsideFence()
    {
        // Defaults to false, so sound inside a fence is not muted unless the user turns this on.
        return readBoolean(R.string.prefNoSoundInsideFenceKey, false);
    }

    static public void setNoSoundInsideFence(boolean value)
    {
        writeBoolean(R.string.prefNoSoundInsideFenceKey, value);
    }

    static public boolean getObeyAudioFocusDisable()
    {
        return readBoolean(R.string.pref_obey_audio_focus_disable_key, false);
    }

    static public void setObeyAudioFocusDisable(boolean value)
    {
        writeBoolean(R.string.pref_obey_audio_focus_disable_key, value);
    }

    static public boolean getOfflineElevationEnable()
    {
        // Offline and online elevation both default on, while the GNSS-fix variant below defaults
        // off.
        return readBoolean(R.string.prefOfflineElevationEnableKey, true);
    }

    static public void setOfflineElevationEnable(boolean value)
    {
        writeBoolean(R.string.prefOfflineElevationEnableKey, value);
    }

    static public boolean getOfflineElevationGnssFix()
    {
        return readBoolean(R.string.prefOfflineElevationGnssFixKey, false);
    }

    static public void setOfflineElevationGnssFix(boolean value)
    {
        writeBoolean(R.string.prefOfflineElevationGnssFixKey, value);
    }

    static public boolean getOnlineElevationEnable()
    {
        return readBoolean(R.string.prefOnlineElevationEnableKey, true);
    }

    static public void setOnlineElevationEnable(boolean value)
    {
        writeBoolean(R.string.prefOnlineElevationEnableKey, value);
    }

    static public boolean getPassiveGpsButton()
    {
        return readBoolean(R.string.pref_passive_gps_button_key, false);
    }

    static public void setPassiveGpsButton(boolean value)
    {
        writeBoolean(R.string.pref_passive_gps_button_key, value);
    }

    static public boolean getProhibitLocation()
    {
        // Defaults to false; a stored true is what this getter reports for prohibiting location.
        return readBoolean(R.string.prefProhibitLocationKey, false);
    }

    static public void setProhibitLocation(boolean value)
    {
        writeBoolean(R.string.prefProhibitLocationKey, value);
    }

    static public boolean getRingOnStop()
    {
        return readBoolean(R.string.pref_ring_on_stop_key, false);
    }

    static public void setRingOnStop(boolean value)
    {
        writeBoolean(R.string.pref_ring_on_stop_key, value);
    }

    static public boolean getScreenAllowInactiveOff()
    {
        // Screen flags in this block have mixed defaults: inactive-off and keep-on are true, the
        // screensaver is false.
        return readBoolean(R.string.pref_screen_allow_inactive_off_key, true);
    }

    static public void setScreenAllowInactiveOff(boolean value)
    {
        writeBoolean(R.string.pref_screen_allow_inactive_off_key, value);
    }

    static public boolean getScreenKeepOn()
    {
        return readBoolean(R.string.pref_screen_keep_on_key, true);
    }

    static public void setScreenKeepOn(boolean value)
    {
        writeBoolean(R.string.pref_screen_keep_on_key, value);
    }

    static public boolean getScreenSaverEnable()
    {
        return readBoolean(R.string.pref_screenSaverEnable_key, false);
    }

    static public void setScreenSaverEnable(boolean value)
    {
        writeBoolean(R.string.pref_screenSaverEnable_key, value);
    }

    static public boolean getScreenSaverTimeoutAdaptive()
    {
        return readBoolean(R.string.prefScreensaverTimeoutAdaptiveKey, true);
    }

    /**
     * The setter is spelled setScreensaverTimeoutAdaptive while the getter is
     * getScreenSaverTimeoutAdaptive; both use prefScreensaverTimeoutAdaptiveKey.
     */
    static public void setScreensaverTimeoutAdaptive(boolean value)
    {
        writeBoolean(R.string.prefScreensaverTimeoutAdaptiveKey, value);
    }

    static public boolean getScreenWaveDim()
    {
        return readBoolean(R.string.pref_screenWaveDim_key, true);
    }

    static public void setScreenWaveDim(boolean value)
    {
        writeBoolean(R.string.pref_screenWaveDim_key, value);
    }

    static public boolean getScreenWaveOnOffMode()
    {
        return readBoolean(R.string.pref_screenWaveOnOffMode_key, false);
    }

    static public void setScreenWaveOnOffMode(boolean value)
    {
        writeBoolean(R.string.pref_screenWaveOnOffMode_key, value);
    }

    static public boolean getSlopeInertialDisplayEnable()
    {
        return readBoolean(R.string.prefSlopeInertialDisplayEnableKey, false);
    }

    static public void setSlopeInertialDisplayEnable(boolean value)
    {
        writeBoolean(R.string.prefSlopeInertialDisplayEnableKey, value);
    }

    static public boolean getSoundEffectsAlarm()
    {
        // The sound-effect switches default mostly to true; fence enter/leave and GPS-signal
        // sounds below default to false.
        return readBoolean(R.string.pref_soundeffects_alarm_key, true);
    }

    static public void setSoundEffectsAlarm(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_alarm_key, value);
    }

    static public boolean getSoundEffectsAlarmGpsPause()
    {
        return readBoolean(R.string.pref_soundeffects_alarm_gpsPause_key, true);
    }

    static public void setSoundEffectsAlarmGpsPause(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_alarm_gpsPause_key, value);
    }

    static public boolean getSoundEffectsAutopause()
    {
        return readBoolean(R.string.pref_soundeffects_autopause_key, true);
    }

    static public void setSoundEffectsAutopause(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_autopause_key, value);
    }

    static public boolean getSoundEffectsCountdown()
    {
        return readBoolean(R.string.pref_soundeffects_countdown_key, true);
    }

    static public void setSoundEffectsCountdown(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_countdown_key, value);
    }

    static public boolean getSoundEffectsFenceEnterLeave()
    {
        return readBoolean(R.string.pref_soundeffects_fence_enterleave_key, false);
    }

    static public void setSoundEffectsFenceEnterLeave(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_fence_enterleave_key, value);
    }

    static public boolean getSoundEffectsGpsSignal()
    {
        return readBoolean(R.string.pref_soundeffects_gps_signal_key, false);
    }

    static public void setSoundEffectsGpsSignal(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_gps_signal_key, value);
    }

    static public boolean getSoundEffectsNavigation()
    {
        return readBoolean(R.string.pref_soundeffects_navigation_key, true);
    }

    static public void setSoundEffectsNavigation(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_navigation_key, value);
    }

    static public boolean getSoundEffectsProximity()
    {
        return readBoolean(R.string.pref_soundeffects_proximity_key, true);
    }

    static public void setSoundEffectsProximity(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_proximity_key, value);
    }

    static public boolean getSoundEffectsScreenOff()
    {
        return readBoolean(R.string.pref_soundeffects_screenOff_key, true);
    }

    static public void setSoundEffectsScreenOff(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_screenOff_key, value);
    }

    static public boolean getVisualThemeAuto()
    {
        // With no stored value the automatic theme flag reads as true.
        return readBoolean(R.string.pref_visualThemeAuto_key, true);
    }

    static public void setVisualThemeAuto(boolean value)
    {
        writeBoolean(R.string.pref_visualThemeAuto_key, value);
    }

    static public boolean getFenceGuard()
    {
        // The fence guard is on by default, and its distance below falls back to 300.0 when unset.
        return readBoolean(R.string.pref_fenceguard_key, true);
    }

    static public void setFenceGuard(boolean value)
    {
        writeBoolean(R.string.pref_fenceguard_key, value);
    }

    static public double getFenceGuardDistance()
    {
        // Read as a double, so the stored entry must have been written as a double for the lookup
        // to match its type.
        return readDouble(R.string.pref_fenceguard_distance_key, 300.0);
    }

    static public boolean getFlashlightAutoPocketMode()
    {
        return readBoolean(R.string.pref_flashlightAutoPocketMode_key, true);
    }

    static public void setFlashlightAutoPocketMode(boolean value)
    {
        writeBoolean(R.string.pref_flashlightAutoPocketMode_key, value);
    }

    static public int getFlashlightBlinkMode()
    {
        // The blink mode is an int code whose default is 3. Its setter appears after
        // getChartIndex.
        return readInt(R.string.pref_flashlightBlinkMode_key, 3);
    }

    static public int getChartIndex()
    {
        // Chart index defaults to 0 and is only read in this class.
        return readInt(R.string.pref_chartIndex_key, 0);
    }

    static public void setFlashlightBlinkMode(int value)
    {
        writeInt(R.string.pref_flashlightBlinkMode_key, value);
    }

    static public boolean getFlashlightBlinkModeToggleEnable()
    {
        return readBoolean(R.string.pref_flashlightBlinkModeToggleEnable_key, true);
    }

    static public void setFlashlightBlinkModeToggleEnable(boolean value)
    {
        writeBoolean(R.string.pref_flashlightBlinkModeToggleEnable_key, value);
    }

    static public boolean alwaysEnabled()
    {
        // Ignores all stored values and always answers true.
        return true;
    }

    static public int getBgColor1()
    {
        // The default is taken from a color resource through getColor. If Resources is not yet
        // available, getColor yields 0x00000000, which then becomes the fallback.
        return readInt(R.string.pref_bg_color_1_key, getColor(R.color.appBgColorCustom1Default));
    }

    static public void setBgColor1(int value)
    {
        writeInt(R.string.pref_bg_color_1_key, value);
    }

    static public int getBgColor2()
    {
        return readInt(R.string.pref_bg_color_2_key, getColor(R.color.appBgColorCustom2Default));
    }

    static public void setBgColor2(int value)
    {
        writeInt(R.string.pref_bg_color_2_key, value);
    }

    static public int getBackgroundTheme()
    {
        // The default theme code is 3. It is an int like the other choice values here and is
        // stored through writeInt.
        return readInt(R.string.pref_background_theme_key, 3);
    }

    static public void setBackgroundTheme(int value)
    {
        writeInt(R.string.pref_background_theme_key, value);
    }

    static public int getBackgroundPattern()
    {
        // The default 201 matches no case in getBackgroundPatternDrawable, so an unset pattern
        // resolves to the zebra drawable through the default branch.
        return readInt(R.string.pref_background_pattern_key, 201);
    }

    static public void setBackgroundPattern(int value)
    {
        writeInt(R.string.pref_background_pattern_key, value);
    }

    // Maps a background pattern value to its drawable; 0 means no pattern
    static public int getBackgroundPatternDrawable(int pattern)
    {
        // Only the listed codes map to specific drawables. Any other value, including 201 or 2,
        // falls to zebra, and 0 yields 0, which callers get as "no drawable".
        switch (pattern)
        {
            case 0:
                return 0;
            case 1:
                return R.drawable.background_pattern_urbanbiker;
            case 101:
                return R.drawable.background_pattern_brick;
            case 102:
                return R.drawable.background_pattern_cobble;
            case 202:
                return R.drawable.background_pattern_leopard;
            case 401:
                return R.drawable.background_pattern_clouds;
            case 301:
                return R.drawable.background_pattern_hearts;
            case 302:
                return R.drawable.background_pattern_honeycomb;
            default:
                return R.drawable.background_pattern_zebra;
        }
    }

    static public int getFgColor1Effective()
    {
        // The result is contrastColor's output for the stored (or resource-default) foreground
        // against the current background 1 with 0.2. It is not the stored value read back, so
        // setFgColor1 then getFgColor1Effective is not a plain round trip.
        return MyUtils.contrastColor(readInt(R.string.pref_fg_color_1_key, getColor(R.color.appFgColorCustom1Default)),
                        getBgColor1(),
                        0.2);
    }

    static public void setFgColor1(int value)
    {
        writeInt(R.string.pref_fg_color_1_key, value);
    }

    static public int getFgColor2Effective()
    {
        // Same derivation as the first foreground, paired with background 2 instead.
        return MyUtils.contrastColor(readInt(R.string.pref_fg_color_2_key, getColor(R.color.appFgColorCustom2Default)),
                        getBgColor2(),
                        0.2);
    }

    static public void setFgColor2(int value)
    {
        writeInt(R.string.pref_fg_color_2_key, value);
    }

    static public boolean getAutoTerrainEnable()
    {
        return readBoolean(R.string.prefAutoTerrainEnableKey, false);
    }

    static public void setAutoTerrainEnable(boolean value)
    {
        writeBoolean(R.string.prefAutoTerrainEnableKey, value);
    }

    static public boolean getBaroAltitudeUsesTemperature()
    {
        return readBoolean(R.string.prefBaroAltitudeUsesTemperatureKey, false);
    }

    static public void setBaroAltitudeUsesTemperature(boolean value)
    {
        writeBoolean(R.string.prefBaroAltitudeUsesTemperatureKey, value);
    }

    static public boolean getIsNavigationMapView()
    {
        // Defaults to true, so navigation opens in map view when nothing is stored.
        return readBoolean(R.string.prefIsNavigationMapViewKey, true);
    }

    static public void setIsNavigationMapView(boolean value)
    {
        writeBoolean(R.string.prefIsNavigationMapViewKey, value);
    }

    static public int getMapLayer()
    {
        // The map display options below are int codes with defaults of 1, except traffic mode,
        // which defaults to 0.
        return readInt(R.string.pref_map_layer_key, 1);
    }

    static public void setMapLayer(int value)
    {
        writeInt(R.string.pref_map_layer_key, value);
    }

    static public int getMapFencesDraw()
    {
        return readInt(R.string.pref_map_fences_draw_key, 1);
    }

    static public void setMapFencesDraw(int value)
    {
        writeInt(R.string.pref_map_fences_draw_key, value);
    }

    static public int getMapRoutesDraw()
    {
        return readInt(R.string.pref_map_routes_draw_key, 1);
    }

    static public void setMapRoutesDraw(int value)
    {
        writeInt(R.string.pref_map_routes_draw_key, value);
    }

    static public int getMapTrackDraw()
    {
        return readInt(R.string.pref_map_track_draw_key, 1);
    }

    static public void setMapTrackDraw(int value)
    {
        writeInt(R.string.pref_map_track_draw_key, value);
    }

    static public int getMapTrafficMode()
    {
        return readInt(R.string.pref_map_traffic_mode_key, 0);
    }

    static public void setMapTrafficMode(int value)
    {
        writeInt(R.string.pref_map_traffic_mode_key, value);
    }

    static public int getMapGuideColor()
    {
        // The fallback guide color comes from the mapTrackColorGuide resource, or 0x00000000 when
        // Resources are unavailable.
        return readInt(R.string.pref_map_guide_color_key, getColor(R.color.mapTrackColorGuide));
    }

    static public void setMapGuideColor(int value)
    {
        writeInt(R.string.pref_map_guide_color_key, value);
    }

    static public int getMapTrackColor()
    {
        // Reads the current profile's track color, defaulting to the mapTrackColor resource.
        return readInt(R.string.pref_map_track_color_key, getColor(R.color.mapTrackColor));
    }

    static public int getMapTrackColor(UUID profileId, int defaultColor)
    {
        // Reads the color stored for one profile by UUID. defaultColor is passed to ProfileManager
        // and also returned below when it hands back null.
        Integer result = ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_map_track_color_key), defaultColor);
        if (result != null)
        {
            return result;
        }

        return defaultColor;
    }

    static public void setMapTrackColor(int value)
    {
        writeInt(R.string.pref_map_track_color_key, value);
    }

    static public JSONArray getMapRoutesFilesArray()
    {
        JSONArray array = null;

        try
        {
            // Reads the raw JSON text stored for route files; it is null when nothing has been
            // saved.
            String files = getMapRoutesFiles();
            // Parsing is skipped for null or empty text, which leaves array null and triggers the
            // default routes below.
            if (MyUtils.isNotEmpty(files))
            {
                array = JsonHelper.parseJsonArray(files);
            }

            if (array == null)
            {
                // Also reached when the stored text parsed to null, so a blank or
                // unparsable-to-null value yields MapRoutes' default list.
                array = MapRoutes.getDefaultRoutes();
            }
        }
        catch (Exception e)
        {
        }

        // An exception above is swallowed. If parsing threw, array is still null and this returns
        // null, because the default assignment was never reached.
        return array;
    }

    static public String getMapRoutesFiles()
    {
        return readString(R.string.pref_map_routes_files_key, null);
    }

    static public void setMapRoutesFiles(JSONArray value)
    {
        // A null argument leaves the previously stored list untouched rather than clearing it.
        if (value != null)
        {
            writeString(R.string.pref_map_routes_files_key, value.toString());
        }
    }

    static public JSONArray getMapRoutesUrisArray()
    {
        try
        {
            // Whatever the stored text parses to is returned, and any exception during the read or
            // parse turns into null.
            return JsonHelper.parseJsonArray(getMapRoutesUris());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static public String getMapRoutesUris()
    {
        return readString(R.string.pref_mapRoutesUris_key, null);
    }

    static public void setMapRoutesUris(JSONArray value)
    {
        // Runs before the new list is written, because releaseMapRoutesUris reads the currently
        // stored list. Writing first would release the new URIs instead of the old ones.
        releaseMapRoutesUris();

        // With a null argument the old URIs are still released, but the old string stays stored.
        if (value != null)
        {
            writeString(R.string.pref_mapRoutesUris_key, value.toString());
        }
    }

    // Releases the URIs stored under "path" in the currently saved route list
    static private void releaseMapRoutesUris()
    {
        // Returns at once when the stored list is missing or failed to parse, since
        // getMapRoutesUrisArray gives null then.
        JSONArray array = getMapRoutesUrisArray();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                // Each element is read as an object, its "path" string is turned into a Uri and
                // that permission is released. Elements are handled in order by index.
                AppUtils.releaseUriPermission(MyUtils.toUri(JsonHelper.getStringOr(JsonHelper.getJsonObjectAt(array, i), "path", null)));
            }
        }
    }

    static public String getMetersFont()
    {
        // Falls back to the literal "app-default" when no font has been chosen.
        return readString(R.string.prefMetersFontKey, "app-default");
    }

    static public void setMetersFont(String value)
    {
        writeString(R.string.prefMetersFontKey, value);
    }

    static public LocationEx getLastLocation()
    {
        LocationEx result = null;

        // The stored JSON object, which is null when nothing has been saved, is handed to
        // LocationEx.fromJson as it is.
        result = LocationEx.fromJson(getLastLocationJson());

        return result;
    }

    static public LocationEx getFirstLocation()
    {
        LocationEx result = null;

        // Same flow as getLastLocation, under the first-location key.
        result = LocationEx.fromJson(getFirstLocationJson());

        return result;
    }

    static private JSONObject getLastLocationJson()
    {
        JSONObject result = null;

        result = readJson(R.string.prefLastLocationKey);

        return result;
    }

    static private JSONObject getFirstLocationJson()
    {
        JSONObject result = null;

        result = readJson(R.string.prefFirstLocationKey);

        return result;
    }

    static public void setLastLocation(LocationEx value)
    {
        // A null location is written as a null JSON object; what ProfileManager.putJson does with
        // null decides whether the entry is cleared.
        JSONObject jo = (value != null) ? value.toJson() : null;
        writeLastLocation(jo);
    }

    static public void setLastLocation(UUID profileId, LocationEx value)
    {
        JSONObject jo = (value != null) ? value.toJson() : null;
        // Writes into the given profile instead of the current one, under the same key as the
        // plain overload.
        writeLastLocation(profileId, jo);
    }

    static private void writeLastLocation(JSONObject value)
    {
        // Goes through writeJson(int, ...), so onPrefChanged fires with the resource id.
        writeJson(R.string.prefLastLocationKey, value);
    }

    static private void writeLastLocation(UUID profileId, JSONObject value)
    {
        // The profile overload of writeJson also calls onPrefChanged.
        writeJson(profileId, R.string.prefLastLocationKey, value);
    }

    static public void setFirstLocation(LocationEx value)
    {
        JSONObject jo = (value != null) ? value.toJson() : null;
        writeFirstLocation(jo);
    }

    static public void setFirstLocation(UUID profileId, LocationEx value)
    {
        JSONObject jo = (value != null) ? value.toJson() : null;
        writeFirstLocation(profileId, jo);
    }

    static private void writeFirstLocation(JSONObject value)
    {
        writeJson(R.string.prefFirstLocationKey, value);
    }

    static private void writeFirstLocation(UUID profileId, JSONObject value)
    {
        writeJson(profileId, R.string.prefFirstLocationKey, value);
    }

    static public double getAltitudeLast()
    {
        // The fallback is a fixed constant, shared verbatim with the profile overload and its null
        // branch, so callers can test for it with equality.
        return readDouble(R.string.pref_altitudeLast_key, -8.900295434028806e-308);
    }

    static public double getAltitudeLast(UUID profileId)
    {
        // The constant is passed as ProfileManager's default and is also returned below if
        // ProfileManager gives null, so both paths yield the same value.
        Double result = ProfileManager.getDoubleFor(profileId, getKey(R.string.pref_altitudeLast_key), -8.900295434028806e-308);
        if (result != null)
        {
            return result;
        }

        return -8.900295434028806e-308;
    }

    static public void setAltitudeLast(double value)
    {
        writeDouble(R.string.pref_altitudeLast_key, value);
    }

    static public void setAltitudeLast(UUID profileId, double value)
    {
        // Writes straight to ProfileManager and skips onPrefChanged, unlike
        // setAltitudeLast(double), which goes through writeDouble.
        ProfileManager.putDoubleFor(profileId, getKey(R.string.pref_altitudeLast_key), value);
    }

    static public void clearAltitudeLast()
    {
        // Removes the key through ProfileManager.removeSetting rather than writing a value, so the
        // next read gets the fallback constant.
        ProfileManager.removeSetting(getKey(R.string.pref_altitudeLast_key));
    }

    static public void clearAltitudeLast(UUID profileId)
    {
        // Clears the key for one profile only.
        ProfileManager.clearSettingFor(profileId, getKey(R.string.pref_altitudeLast_key));
    }

    static public int getSoundEffectsVolume()
    {
        // Volumes are int levels; the general sound-effect volume defaults to 5 and speech to 10.
        return readInt(R.string.pref_soundeffects_volume_key, 5);
    }

    static public void setSoundEffectsVolume(int value)
    {
        writeInt(R.string.pref_soundeffects_volume_key, value);
    }

    static public int getSoundEffectsSpeechVolume()
    {
        return readInt(R.string.pref_soundeffects_speech_volume_key, 10);
    }

    static public void setSoundEffectsSpeechVolume(int value)
    {
        writeInt(R.string.pref_soundeffects_speech_volume_key, value);
    }

    static public boolean getSoundEffects()
    {
        return readBoolean(R.string.pref_soundeffects_key, true);
    }

    static public void setSoundEffects(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_key, value);
    }

    static public boolean getSoundEffectsTally()
    {
        return readBoolean(R.string.pref_soundeffects_tally_key, false);
    }

    static public void setSoundEffectsTally(boolean value)
    {
        writeBoolean(R.string.pref_soundeffects_tally_key, value);
    }

    static public double getSoundEffectsTallyDistance()
    {
        // Each tally default is an integer resource read through AppUtils.getCachedInteger with
        // appContext, plus a literal passed as its own fallback. The int is widened to double for
        // readDouble.
        return readDouble(R.string.pref_soundeffects_tally_distance_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyDistanceDefault, 5));
    }

    static public void setSoundEffectsTallyDistance(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_distance_key, value);
    }

    static public double getSoundEffectsTallyDuration()
    {
        return readDouble(R.string.pref_soundeffects_tally_duration_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyDurationDefault, 30));
    }

    static public void setSoundEffectsTallyDuration(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_duration_key, value);
    }

    static public double getSoundEffectsTallyEnergy()
    {
        return readDouble(R.string.pref_soundeffects_tally_energy_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyEnergyDefault, 250));
    }

    static public void setSoundEffectsTallyEnergy(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_energy_key, value);
    }

    static public double getSoundEffectsTallyClock()
    {
        return readDouble(R.string.pref_soundeffects_tally_clock_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyClockDefault, 60));
    }

    static public void setSoundEffectsTallyClock(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_clock_key, value);
    }

    static public double getSoundEffectsTallyRadius()
    {
        // The radius tally defaults to 0 unless the integer resource says otherwise.
        return readDouble(R.string.pref_soundeffects_tally_radius_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyRadiusDefault, 0));
    }

    static public void setSoundEffectsTallyRadius(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_radius_key, value);
    }

    static public double getSoundEffectsTallySteps()
    {
        return readDouble(R.string.pref_soundeffects_tally_steps_key, AppUtils.getCachedInteger(appContext, R.integer.prefTallyStepsDefault, 1000));
    }

    static public void setSoundEffectsTallySteps(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_steps_key, value);
    }

    static public double getSoundEffectsTallyAscent()
    {
        // Ascent reads its default from prefTallyAscentDefault, with 100 as the literal fallback.
        return readDouble(R.string.pref_soundeffects_tally_ascent_key,
                          AppUtils.getCachedInteger(appContext, R.integer.prefTallyAscentDefault, 100));
    }

    static public void setSoundEffectsTallyAscent(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_ascent_key, value);
    }

    static public double getSoundEffectsTallyDescent()
    {
        return readDouble(R.string.pref_soundeffects_tally_descent_key,
                          AppUtils.getCachedInteger(appContext, R.integer.prefTallyAscentDefault, 100));
    }

    static public void setSoundEffectsTallyDescent(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_descent_key, value);
    }

    static public double getTallyAltitude()
    {
        // The getter is getTallyAltitude while the setter is setSoundEffectsTallyAltitude; both
        // use pref_soundeffects_tally_altitude_key.
        return readDouble(R.string.pref_soundeffects_tally_altitude_key,
                          AppUtils.getCachedInteger(appContext, R.integer.prefTallyAltitudeDefault, 100));
    }

    static public void setSoundEffectsTallyAltitude(double value)
    {
        writeDouble(R.string.pref_soundeffects_tally_altitude_key, value);
    }

    static public int getSoundEffectsTallyVolume()
    {
        return readInt(R.string.pref_soundeffects_tally_volume_key, 5);
    }

    static public void setSoundEffectsTallyVolume(int value)
    {
        writeInt(R.string.pref_soundeffects_tally_volume_key, value);
    }

    static public int getSoundEffectsAlarmVolume()
    {
        return readInt(R.string.pref_soundeffects_alarm_volume_key, 5);
    }

    static public void setSoundEffectsAlarmVolume(int value)
    {
        writeInt(R.string.pref_soundeffects_alarm_volume_key, value);
    }

    static public int getBellType()
    {
        // The bell type code defaults to 2; the bell volume below defaults to 9.
        return readInt(R.string.pref_bell_type_key, 2);
    }

    static public void setBellType(int value)
    {
        writeInt(R.string.pref_bell_type_key, value);
    }

    static public boolean getBellShake()
    {
        return readBoolean(R.string.pref_bell_shake_key, false);
    }

    static public void setBellShake(boolean value)
    {
        writeBoolean(R.string.pref_bell_shake_key, value);
    }

    static public int getBellShakeSensitivity()
    {
        // Shake and automatic sensitivities default to 0 and are stored as plain ints.
        return readInt(R.string.pref_bell_shake_sensitivity_key, 0);
    }

    static public void setBellShakeSensitivity(int value)
    {
        writeInt(R.string.pref_bell_shake_sensitivity_key, value);
    }

    static public boolean getBellAutomatic()
    {
        return readBoolean(R.string.pref_bell_automatic_key, false);
    }

    static public void setBellAutomatic(boolean value)
    {
        writeBoolean(R.string.pref_bell_automatic_key, value);
    }

    static public int getBellAutomaticSensitivity()
    {
        return readInt(R.string.pref_bell_automatic_sensitivity_key, 0);
    }

    static public void setBellAutomaticSensitivity(int value)
    {
        writeInt(R.string.pref_bell_automatic_sensitivity_key, value);
    }

    static public int getBellVolume()
    {
        return readInt(R.string.pref_bell_volume_key, 9);
    }

    static public void setBellVolume(int value)
    {
        writeInt(R.string.pref_bell_volume_key, value);
    }

    static public boolean getDuckRoaringOnBell()
    {
        return readBoolean(R.string.pref_duck_roaring_on_bell_key, false);
    }

    static public void setDuckRoaringOnBell(boolean value)
    {
        writeBoolean(R.string.pref_duck_roaring_on_bell_key, value);
    }

    static public int getDialogResumeChoice()
    {
        // Defaults to choice code 2 when the user has never answered the resume dialog.
        return readInt(R.string.prefDialogResumeChoiceKey, 2);
    }

    static public void setDialogResumeChoice(int value)
    {
        writeInt(R.string.prefDialogResumeChoiceKey, value);
    }

    static public boolean isAutoResetMode()
    {
        // True only when the stored int equals 1. The default 1 makes an unset mode true, while a
        // stored 0 or 2 gives false.
        return readInt(R.string.pref_autoResetMode_key, 1) == 1;
    }

    static public void setAutoResetMode(int value)
    {
        writeInt(R.string.pref_autoResetMode_key, value);
    }

    static public int getGpsBoostMode()
    {
        // The integer-resource default is widened to long because this key is stored as a long.
        long defaultValue = AppUtils.getCachedInteger(appContext, R.integer.prefGpsBoostModeDefault, 0);
        // Read as long and narrowed to int. A stored value outside the int range would wrap, so
        // the long setter below should only be given int-sized codes.
        return (int) readLong(R.string.pref_gps_boost_mode_key, defaultValue);
    }

    static public void setGpsBoostMode(long value)
    {
        writeLong(R.string.pref_gps_boost_mode_key, value);
    }

    static public int getWakelockMode()
    {
        long defaultValue = AppUtils.getCachedInteger(appContext, R.integer.prefWakelockModeDefault, 0);
        // Same long storage and int narrowing as the GPS boost mode.
        return (int) readLong(R.string.pref_wakelock_mode_key, defaultValue);
    }

    static public void setWakelockMode(long value)
    {
        writeLong(R.string.pref_wakelock_mode_key, value);
    }

    static public int getScreenHudAxis()
    {
        return readInt(R.string.pref_screen_hud_axis_key, 1);
    }

    static public void setScreenHudAxis(int value)
    {
        writeInt(R.string.pref_screen_hud_axis_key, value);
    }

    static public int getScreenHudMode()
    {
        return readInt(R.string.pref_screen_hud_mode_key, 0);
    }

    static public void setScreenHudMode(int value)
    {
        writeInt(R.string.pref_screen_hud_mode_key, value);
    }

    static public double getSpeedoLimit()
    {
        // The default is a float dimension resource with 14.0F as the literal fallback, widened to
        // double.
        return readDouble(R.string.pref_speedo_limit_key, AppUtils.getFloat(appContext, R.dimen.prefSpeedoLimitDefault, 14.0F));
    }

    static public void setSpeedoLimit(double value)
    {
        writeDouble(R.string.pref_speedo_limit_key, value);
    }

    static public int getHapticFeedbackIntensity()
    {
        return readInt(R.string.pref_haptic_feedback_intensity_key, 50);
    }

    static public void setHapticFeedbackIntensity(int value)
    {
        writeInt(R.string.pref_haptic_feedback_intensity_key, value);
    }

    static public int getRoaringConstantButton()
    {
        return readInt(R.string.pref_roaringConstantButton_key, 0);
    }

    static public void setRoaringConstantButton(int value)
    {
        writeInt(R.string.pref_roaringConstantButton_key, value);
    }

    static public int getRoaringConstantMode()
    {
        return readInt(R.string.pref_roaring_constant_mode_key, 0);
    }

    static public void setRoaringConstantMode(int value)
    {
        writeInt(R.string.pref_roaring_constant_mode_key, value);
    }

    static public int getRoaringType()
    {
        return readInt(R.string.pref_roaring_type_key, 2);
    }

    static public void setRoaringType(int value)
    {
        writeInt(R.string.pref_roaring_type_key, value);
    }

    static public int getRoaringMode()
    {
        return readInt(R.string.pref_roaring_mode_key, 2);
    }

    static public void setRoaringMode(int value)
    {
        writeInt(R.string.pref_roaring_mode_key, value);
    }

    static public int getRoaringState()
    {
        return readInt(R.string.pref_roaring_state_key, 0);
    }

    static public void setRoaringState(int value)
    {
        writeInt(R.string.pref_roaring_state_key, value);
    }

    static public double getRoarThresholdSpeed()
    {
        // The fallback is a fixed double literal that is passed through unchanged.
        return readDouble(R.string.pref_roar_threshold_speed_key,
                          9.722222222222221);
    }

    static public void setRoarThresholdSpeed(double value)
    {
        writeDouble(R.string.pref_roar_threshold_speed_key, value);
    }

    static public int getRoaringVolume()
    {
        return readInt(R.string.pref_roaring_volume_key, 9);
    }

    static public void setRoaringVolume(int value)
    {
        writeInt(R.string.pref_roaring_volume_key, value);
    }

    static public long getScreenSaverTimeout()
    {
        // Stored as a long. The default is an integer resource with 20 as fallback, widened to
        // long.
        return readLong(R.string.pref_screenSaverTimeout_key,
                        AppUtils.getCachedInteger(appContext, R.integer.prefScreensaverTimeoutDefault, 20));
    }

    static public void setScreenSaverTimeout(long value)
    {
        writeLong(R.string.pref_screenSaverTimeout_key, value);
    }

    static public int getScreenSaverDimBrightness()
    {
        return readInt(R.string.pref_screenSaverDimBrightness_key, 50);
    }

    static public void setScreenSaverDimBrightness(int value)
    {
        writeInt(R.string.pref_screenSaverDimBrightness_key, value);
    }

    static public double getGpsUpdateFreq()
    {
        // Like the speedometer limit, the default comes from a dimension resource, with 0.75F as
        // fallback.
        return readDouble(R.string.pref_gps_update_freq_key, AppUtils.getFloat(appContext, R.dimen.prefGpsUpdateFreqDefault, 0.75F));
    }

    static public void setGpsUpdateFreq(double value)
    {
        writeDouble(R.string.pref_gps_update_freq_key, value);
    }

    static public boolean getGpsIntervalAdaptive()
    {
        // Stored as a long 0/1 rather than a boolean, so the getter and setter must keep using
        // readLong/writeLong for this key. Example: a stored 1 is cast to int and converted by
        // intToBoolean.
        long value = readLong(R.string.prefGpsIntervalAdaptiveKey, 0L);
        return MyUtils.intToBoolean((int) value);
    }

    static public void setGpsIntervalAdaptive(boolean value)
    {
        // The boolean becomes an int through booleanToInt and is widened to long to match the
        // storage type.
        long longValue = MyUtils.booleanToInt(value);
        writeLong(R.string.prefGpsIntervalAdaptiveKey, longValue);
    }

    static public long getAutopauseMode()
    {
        // Unlike the boost and wakelock modes, this returns the long without narrowing.
        long defaultValue = AppUtils.getCachedInteger(appContext, R.integer.prefGpsAutopauseModeDefault, 0);
        return readLong(R.string.pref_autopause_mode_key, defaultValue);
    }

    static public void setAutopauseMode(long value)
    {
        writeLong(R.string.pref_autopause_mode_key, value);
    }

    static public int getSteadyScreenMode()
    {
        // Defaults to -1, outside the range of the other int codes here, so callers can tell that
        // nothing has been chosen.
        return readInt(R.string.prefSteadyScreenModeKey, -1);
    }

    static public void setSteadyScreenMode(int value)
    {
        writeInt(R.string.prefSteadyScreenModeKey, value);
    }

    static public int getTrackUploadService(UUID profileId, int defaultValue)
    {
        // Track-upload settings exist only per profile here. Each getter passes the caller's
        // default to ProfileManager and returns it again when the result is null.
        Integer result = ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_trackUploadService_key), defaultValue);
        if (result != null)
        {
            return result;
        }

        return defaultValue;
    }

    static public void setTrackUploadService(UUID profileId, int value)
    {
        ProfileManager.putIntFor(profileId, getKey(R.string.pref_trackUploadService_key), value);
    }

    static public int getTrackUploadActionType(UUID profileId, int defaultValue)
    {
        Integer result = ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_trackUploadActionType_key), defaultValue);
        if (result != null)
        {
            return result;
        }

        return defaultValue;
    }

    static public void setTrackUploadActionType(UUID profileId, int value)
    {
        ProfileManager.putIntFor(profileId, getKey(R.string.pref_trackUploadActionType_key), value);
    }

    static public boolean getTrackUploadCommute(UUID profileId, boolean defaultValue)
    {
        // Same per-profile pattern with a Boolean that may come back null.
        Boolean result = ProfileManager.getBooleanFor(profileId, getKey(R.string.pref_trackUploadCommute_key), defaultValue);
        if (result != null)
        {
            return result;
        }

        return defaultValue;
    }

    static public void setTrackUploadCommute(UUID profileId, boolean value)
    {
        ProfileManager.putBooleanFor(profileId, getKey(R.string.pref_trackUploadCommute_key), value);
    }

    static public void setTrackUploadDescription(String value)
    {
        // Writes the description to the current profile; the overload below targets a profile by
        // UUID through writeString(UUID, ...).
        writeString(R.string.pref_trackUploadDescription_key, value);
    }

    static public void setTrackUploadDescription(UUID profileId, String value)
    {
        writeString(profileId, R.string.pref_trackUploadDescription_key, value);
    }

    static public void setNavigationRouteOptions(int value)
    {
        writeInt(R.string.prefNavigationRouteOptionsKey, value);
    }

    static public int getNavigationTransportMode()
    {
        return readInt(R.string.prefNavigationTransportModeKey, 1);
    }

    static public void setNavigationTransportMode(int value)
    {
        writeInt(R.string.prefNavigationTransportModeKey, value);
    }

    static public JSONObject getNavigationSettings()
    {
        // Returns the stored object or whatever ProfileManager.getJson yields when nothing is
        // stored; no default is built here.
        return readJson(R.string.prefNavigationSettingsKey);
    }

    static public void setNavigationSettings(JSONObject value)
    {
        writeJson(R.string.prefNavigationSettingsKey, value);
    }

    static public int getNavigationRouteOptions()
    {
        // Route options default to 0; the matching setter appears above.
        return readInt(R.string.prefNavigationRouteOptionsKey, 0);
    }

    static public JSONObject getSvg()
    {
        // Read through readJson, which goes directly to ProfileManager.getJson.
        JSONObject svgJson = readJson(R.string.prefSvgKey);
        if (svgJson == null)
        {
            // A fresh ChartVisibilitySettings JSON is built on each call while nothing is stored.
            // It is not written back, so the default is persisted only once setSvg is called.
            svgJson = new ChartVisibilitySettings().toJson();
        }

        return svgJson;
    }

    static public void setSvg(JSONObject value)
    {
        writeJson(R.string.prefSvgKey, value);
    }

    static public void setSpeechAutoPause(boolean value)
    {
        // The speech setters here pair with the getters after onPrefChanged, which use the same
        // keys.
        writeBoolean(R.string.pref_speechAutoPause_key, value);
    }

    static public void setSpeechCountdown(boolean value)
    {
        writeBoolean(R.string.pref_speechCountdown_key, value);
    }

    static public void setSpeechTallies(boolean value)
    {
        writeBoolean(R.string.pref_speechTallies_key, value);
    }

    static public void setSpeechToasts(boolean value)
    {
        writeBoolean(R.string.pref_speechToasts_key, value);
    }

    static public void setSpeechMasterSwitch(boolean value)
    {
        writeBoolean(R.string.pref_speechMasterSwitch_key, value);
    }

    static public void setSpeechNavigation(boolean value)
    {
        writeBoolean(R.string.pref_speechNavigation_key, value);
    }

    static public void setSpeechGnssStatus(boolean value)
    {
        writeBoolean(R.string.pref_speechGnssStatus_key, value);
    }

    static public void setSpeechTrackingStatus(boolean value)
    {
        writeBoolean(R.string.pref_speechTrackingStatus_key, value);
    }

    static public boolean getTrackNewSegmentStarted()
    {
        return readBoolean(R.string.pref_trackNewSegmentStarted_key, true);
    }

    static public void setTrackNewSegmentStarted(boolean value)
    {
        writeBoolean(R.string.pref_trackNewSegmentStarted_key, value);
    }

    /**
     * Each resource-keyed write helper below calls this after storing, with the resource id of the
     * key that changed. The String-keyed writeJson overloads and the direct ProfileManager writes
     * in the profile setters do not.
     */
    static public void onPrefChanged(int prefKey)
    {
    }

    static public boolean getSpeechAutoPause()
    {
        return readBoolean(R.string.pref_speechAutoPause_key, true);
    }

    static public boolean getSpeechCountdown()
    {
        return readBoolean(R.string.pref_speechCountdown_key, true);
    }

    static public boolean getSpeechTallies()
    {
        return readBoolean(R.string.pref_speechTallies_key, true);
    }

    static public boolean getSpeechToasts()
    {
        return readBoolean(R.string.pref_speechToasts_key, true);
    }

    static public boolean getSpeechMasterSwitch()
    {
        // The master speech switch defaults to false, while every individual speech topic around
        // it defaults to true.
        return readBoolean(R.string.pref_speechMasterSwitch_key, false);
    }

    static public boolean getSpeechNavigation()
    {
        return readBoolean(R.string.pref_speechNavigation_key, true);
    }

    static public boolean getSpeechGnssStatus()
    {
        return readBoolean(R.string.pref_speechGnssStatus_key, true);
    }

    static public boolean getSpeechTrackingStatus()
    {
        return readBoolean(R.string.pref_speechTrackingStatus_key, true);
    }

    static public double getEnergyCoefBmr()
    {
        // Fixed double fallback used when no BMR coefficient is stored.
        return readDouble(R.string.pref_energy_coef_bmr_key,
                          92.97777777777777);
    }

    static public void setEnergyCoefBmr(double value)
    {
        writeDouble(R.string.pref_energy_coef_bmr_key, value);
    }

    static public double getEnergyCoefEfficiency()
    {
        // Efficiency defaults to 0.25 and is returned as it is, without range checks.
        return readDouble(R.string.pref_energy_coef_efficiency_key,
                          0.25);
    }

    static public void setEnergyCoefEfficiency(double value)
    {
        writeDouble(R.string.pref_energy_coef_efficiency_key, value);
    }

    static public int getUnitsEnergy()
    {
        return readInt(R.string.pref_units_energy_key, 1);
    }

    static public void setUnitsEnergy(int value)
    {
        writeInt(R.string.pref_units_energy_key, value);
    }

    static public int getUnitsEnergy(UUID profileId, int defaultValue)
    {
        // Reads the energy unit for a given profile with the caller's default passed through.
        return ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_units_energy_key), defaultValue);
    }

    static public int getUnitsPower()
    {
        return readInt(R.string.pref_units_power_key, 1);
    }

    static public void setUnitsPower(int value)
    {
        writeInt(R.string.pref_units_power_key, value);
    }

    static public int getUnitsPower(UUID profileId, int defaultValue)
    {
        return ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_units_power_key), defaultValue);
    }

    static public double getConversionFactor(int unitsEnergy, double distanceSpeed)
    {
        // Stays 1 for every unit code except 1, so other units are never rescaled.
        double conversionFactor = 1;

        if (unitsEnergy == 1)
        {
            // Unit 1 is rescaled by magnitude. Example: 0.5 and exactly 1 give 1000, 150 and
            // exactly 200 give 1, and 250 gives 0.001.
            if (distanceSpeed <= 1)
            {
                conversionFactor = 1000;
            }
            else if (distanceSpeed <= 200)
            {
                conversionFactor = 1;
            }
            else
            {
                conversionFactor = 0.001;
            }
        }

        return conversionFactor;
    }

    static public String getUnitLabel(int unitsEnergy)
    {
        // Returned unchanged if the string lookup below throws.
        String result = "";

        try
        {
            switch (unitsEnergy)
            {
                case 2:
                {
                    // J
                    result = AppUtils.getCachedString(R.string.unitKj);
                    break;
                }

                case 3:
                {
                    // KWH
                    result = AppUtils.getCachedString(R.string.unitKWH);
                    break;
                }

                case 4:
                {
                    // Petrol litres
                    result = AppUtils.getCachedString(R.string.unitPetrolLit);
                    break;
                }
                default:
                {
                    // Any code other than 2, 3 or 4, including the default unit 1, gets the kcal
                    // label.
                    result = AppUtils.getCachedString(R.string.unitKcal);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // The exception is logged and the initial empty result is returned instead of
            // propagating.
            DebugLog.logThrowable(e);
        }

        return result;
    }

    static public int getGpsButtonIcon(boolean isNotification,
                                       int currentTrackingState,
                                       boolean showPassiveModeButtonInPowerSavingsSettings,
                                       boolean isPowerSaverEnabled,
                                       boolean isPlaying,
                                       boolean isAlerting,
                                       boolean isPauseOnEnabled,
                                       boolean isConstantPlaying,
                                       boolean autoPauseActive)
    {
        // Returned whenever the assembled name cannot be resolved, or resolution throws.
        int defaultIcon = R.drawable.btn_gps_stop_icon;
        int icon;

        // The drawable name is assembled from the state and resolved at runtime
        StringBuilder buff = new StringBuilder();
        // Example: a notification at tracking state 1, with pause and autopause off and alter mode
        // off, gives "btn_notification_gps_stop_icon".
        buff.append("btn");

        if (isNotification)
        {
            buff.append("_notification");
        }

        // State 2 wins over every other flag, so the pause and autopause flags are ignored while
        // this state holds.
        if (currentTrackingState == 2)
        {
            buff.append("_gps_rec_icon");
        }
        else
        {
            buff.append("_gps");

            // Checked in order: manual pause, then autopause, then state 1, then state 3. Any
            // other state with both pauses off leaves the bare "btn_gps" or
            // "btn_notification_gps".
            if (isPauseOnEnabled)
            {
                buff.append("_pause_icon");
            }
            else if(autoPauseActive)
            {
                buff.append("_autopause_icon");
            }
            else if (currentTrackingState == 1)
            {
                // The name also depends on AppPrefs' alter-mode flag read at call time, not only
                // on the parameters. The cache is keyed by the final name, so toggling the flag
                // selects a different entry.
                if (AppPrefs.isTrackingButtonAlterMode())
                {
                    buff.append("_pause_action_icon");
                }
                else
                {
                    buff.append("_stop_icon");
                }
            }
            else if (currentTrackingState == 3)
            {
                buff.append("_passive_icon");
            }
        }

        try
        {
            String iconStr = buff.toString();

            // A cache hit avoids Resources.getIdentifier, a lookup by name that costs more than a
            // map get.
            DrawableRef drawableRef = drawableCache.get(iconStr);
            if(drawableRef != null)
            {
                icon = drawableRef.resId;
            }
            else
            {
                // Before initialize, getResources returns null and the call below throws. The
                // catch then logs it and returns the default icon.
                Resources res = getResources();

                // getIdentifier returns 0 when no drawable of that name exists in the package,
                // which the checks below treat as a miss.
                icon = res.getIdentifier(iconStr, "drawable", appContext.getPackageName());

                if(icon != 0)
                {
                    // Only successful ids are cached, so an unresolved name is retried on every
                    // call.
                    drawableCache.put(iconStr, new DrawableRef(iconStr, icon));
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
            return defaultIcon;
        }

        if (icon != 0)
        {
            return icon;
        }

        return defaultIcon;
    }

    static public int getPowerSourceMode(UUID profileId, int defaultValue)
    {
        // Per-profile read of the power source mode with the caller's default passed through.
        return ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_powerSourceModeKey), defaultValue);
    }

    static public void setPowerSourceMode(UUID profileId, int value)
    {
        ProfileManager.putIntFor(profileId, getKey(R.string.pref_powerSourceModeKey), value);
    }

    static public int getPowermeterDisplayMode()
    {
        // Display mode defaults to 1 for the current profile; the UUID overload below reads
        // another profile.
        return readInt(R.string.pref_powermeter_display_mode_key,
                       1);
    }

    static public void setPowermeterDisplayMode(int value)
    {
        writeInt(R.string.pref_powermeter_display_mode_key, value);
    }

    static public int getPowermeterDisplayMode(UUID profileId, int defaultValue)
    {
        return ProfileManager.getIntegerFor(profileId, getKey(R.string.pref_powermeter_display_mode_key), defaultValue);
    }

    static public double getPowerCoefRoll()
    {
        double rollCoef = readDouble(R.string.pref_power_coef_roll_key, 0.007);
        // Reasonable minimums and maximums
        rollCoef = MyUtils.clamp(0, rollCoef, 0.1);
        return rollCoef;
    }

    static public void setPowerCoefRoll(double value)
    {
        // Reasonable minimums and maximums
        value = MyUtils.clamp(0, value, 0.1);

        writeDouble(R.string.pref_power_coef_roll_key, value);
    }

    static public double getPowerCoefDragArea()
    {
        // Drag area defaults to 0.5 and, unlike the rolling coefficient, is not clamped.
        return readDouble(R.string.pref_power_coef_drag_area_key, 0.5);
    }

    static public void setPowerCoefDragArea(double value)
    {
        writeDouble(R.string.pref_power_coef_drag_area_key, value);
    }

    static public int getPowermeterShowAvgMode()
    {
        return readInt(R.string.pref_powermeter_show_avg_mode_key,
                       0);
    }

    static public boolean isWeightRiderEnabled()
    {
        // The enable flags for the weight parts are stored as ints, and any non-zero value counts
        // as enabled. Example: setWeightRiderEnable(2) makes this return true.
        return readInt(R.string.pref_weight_rider_enable_key,
                       0) != 0;
    }

    static public void setWeightRiderEnable(int value)
    {
        writeInt(R.string.pref_weight_rider_enable_key, value);
    }

    static public double getWeightRider()
    {
        // The rider weight defaults to 75.0 and is stored as a double.
        return readDouble(R.string.pref_weight_rider_key, 75.0);
    }

    static public void setWeightRider(double value)
    {
        writeDouble(R.string.pref_weight_rider_key, value);
    }

    static public double getWeightRider(UUID profileId, double defaultValue)
    {
        // Per-profile rider weight; the caller's default is passed to ProfileManager and returned
        // again if it gives null.
        Double result = ProfileManager.getDoubleFor(profileId, getKey(R.string.pref_weight_rider_key), defaultValue);
        if (result != null)
        {
            return result;
        }

        return defaultValue;
    }

    static public boolean isWeightCargoEnabled()
    {
        return readInt(R.string.pref_weight_cargo_enable_key,
                       0) != 0;
    }

    static public void setWeightCargoEnable(int value)
    {
        writeInt(R.string.pref_weight_cargo_enable_key, value);
    }

    static public double getWeightCargo()
    {
        return readDouble(R.string.pref_weight_cargo_key, 0.0);
    }

    static public void setWeightCargo(double value)
    {
        writeDouble(R.string.pref_weight_cargo_key, value);
    }

    static public boolean isWeightPassengerEnabled()
    {
        return readInt(R.string.pref_weight_passenger_enable_key,
                       0) != 0;
    }

    static public void setWeightPassengerEnable(int value)
    {
        writeInt(R.string.pref_weight_passenger_enable_key, value);
    }

    static public double getWeightPassenger()
    {
        return readDouble(R.string.pref_weight_passenger_key, 75.0);
    }

    static public void setWeightPassenger(double value)
    {
        writeDouble(R.string.pref_weight_passenger_key, value);
    }

    static public double getWeightPassengerCount()
    {
        // Counts are stored as doubles, like the weights they multiply.
        return readDouble(R.string.pref_weight_passenger_count_key,
                          1.0);
    }

    static public void setWeightPassengerCount(double value)
    {
        writeDouble(R.string.pref_weight_passenger_count_key, value);
    }

    static public boolean isWeightVehicleEnabled()
    {
        return readInt(R.string.pref_weight_vehicle_enable_key,
                       0) != 0;
    }

    static public void setWeightVehicleEnable(int value)
    {
        writeInt(R.string.pref_weight_vehicle_enable_key, value);
    }

    static public double getWeightVehicle()
    {
        return readDouble(R.string.pref_weight_vehicle_key, 0.0);
    }

    static public void setWeightVehicle(double value)
    {
        writeDouble(R.string.pref_weight_vehicle_key, value);
    }

    static public double getWeightVehicle(UUID profileId, double defaultValue)
    {
        // Same null fallback as the per-profile rider weight.
        Double result = ProfileManager.getDoubleFor(profileId, getKey(R.string.pref_weight_vehicle_key), defaultValue);
        if (result != null)
        {
            return result;
        }

        return defaultValue;
    }

    static public boolean isWeightWheelEnabled()
    {
        return readInt(R.string.pref_weight_wheel_enable_key,
                       0) != 0;
    }

    static public void setWeightWheelEnable(int value)
    {
        writeInt(R.string.pref_weight_wheel_enable_key, value);
    }

    static public double getWeightWheel()
    {
        // Wheel weight and wheel count both default to 2.0.
        return readDouble(R.string.pref_weight_wheel_key, 2.0);
    }

    static public void setWeightWheel(double value)
    {
        writeDouble(R.string.pref_weight_wheel_key, value);
    }

    static public double getWeightWheelCount()
    {
        return readDouble(R.string.pref_weight_wheel_count_key,
                          2.0);
    }

    static public void setWeightWheelCount(double value)
    {
        writeDouble(R.string.pref_weight_wheel_count_key, value);
    }

    static public void resetAll()
    {
        // Only AppSettings is reset, and then AppPrefs saves if it changed. The caches and fields
        // of this class are left as they are.
        AppSettings.reset();
        AppPrefs.saveIfChanged();
    }

    static public boolean isStartOnBoot()
    {
        return readBoolean(R.string.pref_start_on_boot_key, false);
    }

    static public int getBrightnessLevel()
    {
        return readInt(R.string.pref_screen_brightness_key, 5);
    }

    static public boolean isLightSensorEnabled()
    {
        // The brightness mode is an int; any non-zero stored value reports the light sensor as
        // enabled.
        return readInt(R.string.pref_screen_brightness_mode_key, 0) != 0;
    }

    static public boolean isShowClock()
    {
        return readBoolean(R.string.pref_meter_clock_enable_key, true);
    }

    static public int getUnitSystem()
    {
        return readInt(R.string.pref_units_distance_key, 0);
    }

    static public int getColorMode()
    {
        return readInt(R.string.pref_mapTrackColorMode_key, 0);
    }

    static public int getFixMode()
    {
        // The location provider mode defaults to 0 and is written back through setFixMode under
        // the same key.
        return readInt(R.string.pref_locationProviderMode_key, 0);
    }

    static public void setFixMode(int value)
    {
        writeInt(R.string.pref_locationProviderMode_key, value);
    }

    static public boolean isGpsPromptSuppressed()
    {
        return readBoolean(R.string.pref_gps_prompt_suppressed_key, false);
    }

    static public boolean isBackgroundLocationEnabled()
    {
        return readBoolean(R.string.pref_background_location_key, false);
    }

    static public boolean getLocationUpdatesDisabled()
    {
        return readBoolean(R.string.pref_location_updates_disabled_key, false);
    }

    static public boolean isPlaceholderMode()
    {
        return readBoolean(R.string.pref_placeholder_mode_key, false);
    }

    static public void setPlaceholderMode(boolean value)
    {
        writeBoolean(R.string.pref_placeholder_mode_key, value);
    }

    static public int getAge()
    {
        // Profile figures such as age and heart rates are plain ints with fixed fallbacks.
        return readInt(R.string.pref_age_key, 35);
    }

    static public int getMaxHeartRate()
    {
        return readInt(R.string.pref_heart_rate_max_key, 185);
    }

    static public int getRestHeartRate()
    {
        return readInt(R.string.pref_heart_rate_rest_key, 60);
    }

    static public double getFtp()
    {
        return readDouble(R.string.pref_ftp_key, 200.0);
    }

    static public double getAutoLap()
    {
        // The auto-lap value defaults to 0.0.
        return readDouble(R.string.pref_auto_lap_key, 0.0);
    }

    static public int getVoiceInterval()
    {
        return readInt(R.string.pref_voice_interval_key, 0);
    }

    static public int getSensitivity()
    {
        return readInt(R.string.pref_sensitivity_key, 5);
    }

    static public double getSmoothingTime()
    {
        // The smoothing settings are doubles with fixed fallbacks, apart from the int altitude
        // filter.
        return readDouble(R.string.pref_smoothing_time_key, 3.0);
    }

    static public double getSmoothingDistance()
    {
        return readDouble(R.string.pref_smoothing_distance_key, 10.0);
    }

    static public double getAltitudeSmoothing()
    {
        return readDouble(R.string.pref_altitude_smoothing_key, 5.0);
    }

    static public int getAltitudeFilter()
    {
        return readInt(R.string.pref_altitude_filter_key, 1);
    }

    static public double getSpeedSmoothing()
    {
        return readDouble(R.string.pref_speed_smoothing_key, 2.0);
    }

    static public int getNotificationStyle()
    {
        return readInt(R.string.pref_notification_style_key, 0);
    }

    static public int getNotificationLayout()
    {
        return readInt(R.string.pref_notification_layout_key, 0);
    }

    static public boolean isCompactMode()
    {
        return readBoolean(R.string.pref_notification_compact_key, false);
    }

    static public boolean isDarkTheme()
    {
        return readBoolean(R.string.pref_notification_dark_key, false);
    }

    // Lower level storage methods

    static private void writeInt(int keyResId, int value)
    {
        // The key is resolved again for each write, from keyCache after the first time. If it
        // cannot be resolved, null is passed to ProfileManager as it is.
        ProfileManager.putInt(getKey(keyResId), value);
        // Called only after the value is stored, so the change is already in place when
        // onPrefChanged runs.
        onPrefChanged(keyResId);
    }

    static private int readInt(int keyResId, int defaultValue)
    {
        String key = getKey(keyResId);
        // Read helpers never call onPrefChanged; only the write helpers do.
        return ProfileManager.getInteger(key, defaultValue);
    }

    static private void writeDouble(int keyResId, double value)
    {
        ProfileManager.putDouble(getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static private double readDouble(int keyResId, double defaultValue)
    {
        String key = getKey(keyResId);
        // Like the other read helpers, the default travels to ProfileManager, and its result is
        // returned without further checks.
        return ProfileManager.getDouble(key, defaultValue);
    }

    static private void writeString(int keyResId, String value)
    {
        ProfileManager.putString(getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static private void writeString(UUID profileId, int keyResId, String value)
    {
        // Unlike the direct putIntFor/putDoubleFor calls in the profile setters above, this
        // per-profile write still calls onPrefChanged.
        ProfileManager.putStringFor(profileId, getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static private String readString(int keyResId, String defaultValue)
    {
        String key = getKey(keyResId);
        return ProfileManager.getString(key, defaultValue);
    }

    static private void writeLong(int keyResId, long value)
    {
        ProfileManager.putLong(getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static private long readLong(int keyResId, long defaultValue)
    {
        String key = getKey(keyResId);
        return ProfileManager.getLong(key, defaultValue);
    }

    static private void writeBoolean(int keyResId, boolean value)
    {
        ProfileManager.putBoolean(getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static private boolean readBoolean(int keyResId, boolean defaultValue)
    {
        String key = getKey(keyResId);
        return ProfileManager.getBoolean(key, defaultValue);
    }

    static public void writeJson(int keyResId, JSONObject value)
    {
        // Only this resource-id overload and the UUID one below call onPrefChanged. Callers of the
        // String-keyed overloads bypass it.
        writeJson(getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static public void writeJson(String key, JSONObject value)
    {
        // Raw-key entry point with no key resolution and no notification.
        ProfileManager.putJson(key, value);
    }

    static public void writeJson(UUID profileId, int keyResId, JSONObject value)
    {
        writeJson(profileId, getKey(keyResId), value);
        onPrefChanged(keyResId);
    }

    static public void writeJson(UUID profileId, String key, JSONObject value)
    {
        // Per-profile raw-key write; like its sibling, it does not call onPrefChanged.
        ProfileManager.putJsonFor(profileId, key, value);
    }

    static public JSONObject readJson(int keyResId)
    {
        String key = getKey(keyResId);
        // Despite the name, parseJson only delegates to ProfileManager.getJson, so no parsing
        // happens in this class.
        return parseJson(key);
    }

    static public JSONObject getJson(UUID profileId, String key)
    {
        JSONObject result = null;

        // The null check below returns the same object either way, so the result equals what
        // getJsonFor returned.
        JSONObject json = ProfileManager.getJsonFor(profileId, key);
        if (json != null)
        {
            result = json;
        }

        return result;
    }

    static public JSONObject parseJson(String key)
    {
        // Returns ProfileManager's stored object for the key, or what it yields when the key is
        // absent.
        return ProfileManager.getJson(key);
    }

    /**
     * The value type stored in drawableCache. That map is keyed by String, so this class's equals
     * and hashCode play no part in lookups; only resId is read back.
     */
    static private class DrawableRef
    {
        volatile int resId;
        volatile String name;

        public DrawableRef(String name, int resId)
        {
            super();

            this.resId   = resId;
            this.name = name;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean result = false;

            if (this == o)
            {
                result = true;
            }
            else if (o instanceof DrawableRef)
            {
                result = resId == ((DrawableRef)o).resId;
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }
    }

    /**
     * The value type stored in keyCache, which is keyed by Integer, so its equals and hashCode are
     * not used by the map. Only key is read back.
     */
    static private class ResKey
    {
        volatile int id;
        volatile String key;

        public ResKey(int id, String key)
        {
            super();

            this.id  = id;
            this.key = key;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean result = false;

            if (this == o)
            {
                result = true;
            }
            else if (o instanceof ResKey)
            {
                result = id == ((ResKey)o).id;
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            // Derived from the id alone. Example: id 10 hashes to 17*31+10 = 537.
            return 17 * 31 + id;
        }
    }

    static public String getKey(int keyResId)
    {
        String result = null;

        // The Integer key is the boxed resource id, so equal ids hit the same entry.
        ResKey resKey = keyCache.get(keyResId);
        if (resKey != null)
        {
            result = resKey.key;
        }
        else
        {
            // Null before initialize has set appContext, in which case getKey returns null and
            // nothing is cached.
            Resources res = getResources();
            if (res != null)
            {
                try
                {
                    // An id that is not a string resource throws here; the exception is swallowed
                    // and the result stays null.
                    result = res.getString(keyResId);
                }
                catch (Exception e)
                {
                }
            }

            // Only resolved keys are cached, so a lookup that failed before initialize is retried
            // on later calls.
            if (result != null)
            {
                keyCache.put(keyResId, new ResKey(keyResId, result));
            }
        }

        return result;
    }

    static public Context getContext()
    {
        // Null until initialize has run.
        return appContext;
    }

    static private Resources getResources()
    {
        // Lazy first fetch. Concurrent first callers may each fetch and assign, and they assign
        // the Resources of the same appContext.
        if (resources == null && appContext != null)
        {
            resources = appContext.getResources();
        }

        return resources;
    }

    static public int getColor(int resId)
    {
        // The fallback 0x00000000 is fully transparent black.
        return getColor(resId, 0x00000000);
    }

    static public int getColor(int resId, int defaultColor)
    {
        int result = defaultColor;

        Resources res = getResources();
        if (res != null)
        {
            try
            {
                // The two-argument Resources.getColor needs API level 23 or newer, and with a null
                // theme no theme attributes are resolved. A missing id throws, and the default is
                // kept.
                result = res.getColor(resId, null);
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    static public int getZero()
    {
        // Constant zero, independent of any stored value.
        return 0;
    }

    static public String getPowerUnit(int unitsType, double watt)
    {
        String result = "";

        try
        {
            // Codes 2, 3 and 4 pick fixed labels; every other code uses the default branch, which
            // also looks at watt.
            switch (unitsType)
            {
                case 2:
                {
                    // Horse power
                    result = AppUtils.getCachedString(R.string.unitHP);
                    break;
                }

                case 3:
                {
                    // kcal/h
                    result = AppUtils.getCachedString(R.string.unitKcalH);
                    break;
                }

                case 4:
                {
                    // kJ/h
                    result = AppUtils.getCachedString(R.string.unitKjH);
                    break;
                }
                default:
                {
                    // Two thresholds split the default case. Example: 250 gives unitW, 1500 meets
                    // the first branch and 0.0005 meets the second.
                    if (watt >= 1000)
                    {
                        result = AppUtils.getCachedString(R.string.unitMiliW);
                    }
                    else if (watt <= 0.001)
                    {
                        result = AppUtils.getCachedString(R.string.unitKW);
                    }
                    else
                    {
                        result = AppUtils.getCachedString(R.string.unitW);
                    }

                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Logging is wrapped in its own try, so even a failure inside logging cannot escape.
            // The initial empty result is then returned.
            try
            {
                DebugLog.logThrowable(e);
            }
            catch (Exception e1)
            {
                DebugLog.logThrowable(e1);
            }
        }

        return result;
    }
}
