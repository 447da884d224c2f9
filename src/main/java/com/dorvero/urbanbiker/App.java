/*
 * Keeps the process-wide application context and the started activity in static holders, and
 * applies the stored app settings to the whole app. Startup runs in this order: the constructor,
 * then attachBaseContext, then onCreate. Together they set up logging, initialize settings,
 * migrate one old setting, wrap the context in the chosen locale, apply night mode and the forced
 * orientation, and create the TrackingManager. The activity lifecycle callbacks set the current
 * activity on start and clear it on stop or destroy. Configuration changes reapply night mode,
 * locale, caches and orientation.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.DualViewHost;

import app.collect.FormatCache;
import app.log.DebugLog;
import app.map.PlaceSearchHelper;
import app.prefs.AppSettings;

import app.prefs.Prefs;
import app.tracking.CrashReportHandler;
import app.tracking.LocaleUtils;
import app.tracking.TrackingManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

public class App
        extends Application
        implements Application.ActivityLifecycleCallbacks,
        androidx.work.Configuration.Provider
{
    /**
     * Starts as the App itself, is replaced by the base and then the localized context in
     * attachBaseContext, and is only filled by onCreate if still null.
     */
    private static final AtomicReference<Context> appContext = new AtomicReference<Context>(null);
    /**
     * The most recently started activity other than DialogWait, or null once that activity stops
     * or is destroyed.
     */
    private static final AtomicReference<Activity> currentActivity = new AtomicReference<Activity>();
    /**
     * Like currentActivity, but only for activities accepted by isUiActivity.
     */
    private static final AtomicReference<Activity> currentMainActivity = new AtomicReference<Activity>();

    private static volatile TrackingManager helper = null;


    /**
     * Runs before attachBaseContext; compareAndSet stores the App only if no context is held yet.
     * The log configuration reads its file index and directories lazily, at each call, rather than
     * here.
     */
    public App()
    {
        super();

        final App app = App.this;
        appContext.compareAndSet(null, app);

        DebugLog.setConfig
                (
                        new DebugLog.LogConfig()
                        {

                            @Override
                            public String getTag()
                            {
                                return "UrbanBiker";
                            }


                            @Override
                            public boolean isDebugEnabled()
                            {
                                return false;
                            }

                            @Override
                            public int getLogIndex()
                            {
                                // The log file number is kept in the preferences across sessions
                                return Prefs.getInt("DebugFileNumber", 0);
                            }

                            @Override
                            public File getLogDir()
                            {
                                // Resolved through getAppContext at call time, so it follows
                                // whichever context is stored then.
                                return TrackingManager.getDataDir(getAppContext());
                            }

                            @Override
                            public File getExportDir()
                            {
                                return ChartStorage.getDirectory();
                            }

                            @Override
                            public void setLogIndex(int newFileNumber)
                            {
                                Prefs.putInt("DebugFileNumber", newFileNumber);
                            }


                        }
                );
    }

    /**
     * Copies the maps-disabled flag from the old preference into AppSettings only when the stored
     * version code is below 473, the old key exists and "MapsDisable" is still absent, so an
     * existing new value is never overwritten.
     */
    private void migrateMapsSetting()
    {
        int dataStorageVersion = AppSettings.getAppVersionCode();
        if (
                dataStorageVersion < 473
                        && !Prefs.contains("MapsDisable")
                        && AppPrefs.containsPref(R.string.pref_maps_disable_key)
        )
        {
            AppSettings.setMapsDisabled(AppPrefs.isMapsDisabled());
        }
    }

    public static Context getAppContext()
    {
        return appContext.get();
    }

    public static Activity getCurrentActivity()
    {
        return currentActivity.get();
    }

    public static Activity getCurrentMainActivity()
    {
        return currentMainActivity.get();
    }

    /**
     * An activity is valid while it exists and is not yet destroyed.
     */
    public static boolean isValid(Activity activity)
    {
        return (activity != null) && !activity.isDestroyed();
    }

    /**
     * Falls back to the application context while no activity is started.
     */
    public static int getScreenSizeClass()
    {
        final Context context = getCurrentActivity();
        return MyUtils.getScreenSizeClass(context == null ? getAppContext() : context);
    }

    public static void clearHelper()
    {
        setHelper(null);
    }

    /**
     * Forces the orientation setting onto copies of three configurations: the context's resources,
     * the system resources and the application context's resources. Each copy is written back with
     * updateConfiguration. Returns true if any of the three orientations changed, and false for a
     * null context.
     */
    public static boolean applyOrientationSetting(final Context context)
    {
        boolean changed = false;

        // Apply the orientation setting to every configuration involved

        if (context != null)
        {
            final Resources resources = context.getResources();
            if (resources != null)
            {
                final Configuration configuration = new Configuration(resources.getConfiguration());
                changed |= applyOrientationToConfiguration(configuration, context);
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }

            // A failure while updating the system resources is logged and skipped, so the
            // application resources are still updated.
            try
            {
                final Configuration configuration = new Configuration(Resources.getSystem().getConfiguration());
                changed |= applyOrientationToConfiguration(configuration, context);
                Resources.getSystem().updateConfiguration(configuration, Resources.getSystem().getDisplayMetrics());
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }

            final Context applicationContext = context.getApplicationContext();
            if (applicationContext != null)
            {
                final Resources applicationResources = applicationContext.getResources();
                if (applicationResources != null)
                {
                    final Configuration configuration = new Configuration(applicationResources.getConfiguration());
                    changed |= applyOrientationToConfiguration(configuration, context);
                    applicationResources.updateConfiguration(configuration, applicationResources.getDisplayMetrics());
                }
            }
        }

        return changed;
    }

    /**
     * Setting values 1 and 3 force portrait and 2 and 4 force landscape; any other value leaves
     * the orientation as it is. For example, setting 2 on a portrait configuration turns it to
     * landscape and returns true, while setting 2 on a landscape one returns false.
     */
    private static boolean applyOrientationToConfiguration
            (
                    Configuration configuration,
                    Context context
            )
    {
        if (configuration != null)
        {
            final int orientation = configuration.orientation;

            // Initializes Prefs from the stored app context, not the context argument, before the
            // setting is read.
            Prefs.initialize(getAppContext());

            switch (AppSettings.getScreenOrientation())
            {
                case 1:
                    configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case 2:
                    configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
                case 3:
                    configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
                case 4:
                    configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
            }

            if (orientation != configuration.orientation)
            {
                // The orientation was changed
                return true;
            }
        }

        return false;
    }

    public static void setHelper(TrackingManager helper)
    {
        App.helper = helper;
    }


    @Override
    public androidx.work.Configuration getWorkManagerConfiguration()
    {
        // Supplies a WorkManager configuration built with the builder's defaults.
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * Stores the base context first so that getAppContext works during settings initialization and
     * migration. It then wraps the base in the chosen locale and applies the orientation to it.
     * The localized context replaces the stored one and is attached instead of base. If the
     * wrapper is null, base itself is attached; if base is null, settings are initialized from the
     * App.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        if (base != null)
        {
            appContext.set(base);
            AppSettings.initialize(base);
            migrateMapsSetting();

            final Context localizedContext = LocaleUtils.withLocale(base);
            App.applyOrientationSetting(localizedContext);

            if (localizedContext != null)
            {
                appContext.set(localizedContext);
                AppSettings.initialize(localizedContext);

                base = localizedContext;
                super.attachBaseContext(base);

                return;
            }
        }
        else
        {
            AppSettings.initialize(this);
            migrateMapsSetting();
        }

        super.attachBaseContext(base);
    }

    /**
     * Instances of DualViewHost count as main activities for currentMainActivity.
     */
    protected boolean isUiActivity(Activity activity)
    {
        return activity instanceof DualViewHost;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // compareAndSet clears a holder only while it still holds this activity. For example, if A
        // starts, then B starts, then A is destroyed, B stays current.
        currentActivity.compareAndSet(activity, null);
        currentMainActivity.compareAndSet(activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    /**
     * The main activity holder is updated independently of the current activity holder.
     */
    @Override
    public void onActivityStarted(Activity activity)
    {
        // The wait dialog is never tracked as the current activity

        if (!(activity instanceof DialogWait))
        {
            currentActivity.set(activity);
        }

        if (isUiActivity(activity))
        {
            currentMainActivity.set(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Same compare-and-clear as on destroy, so stopping an older activity leaves a newer one
        // in place.
        currentActivity.compareAndSet(activity, null);
        currentMainActivity.compareAndSet(activity, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Night mode is set to 2 for night and 1 for day; an undefined night flag leaves it
        // unchanged.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        {
            case Configuration.UI_MODE_NIGHT_YES:
                MyUtils.applyNightMode(2, App.this, Constants.isTestMode());
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                MyUtils.applyNightMode(1, App.this, Constants.isTestMode());
                break;
        }

        // Apply new locale
        {
            final Locale defaultLocale = Locale.getDefault();
            final LocaleList localeList = newConfig.getLocales();
            // Takes the first locale of the new configuration, or the current default if the list
            // is null or empty.
            final Locale newLocale = (localeList != null && localeList.size() >0) ? localeList.get(0) : defaultLocale;

            if (LocaleUtils.setLocale(App.this, newLocale))
            {
                // The format caches are cleared only when setLocale reports that the locale
                // changed.
                FormatCache.clearCaches();
            }
        }

        // Bitmaps are cleared on every configuration change, whatever changed.
        BitmapCache.getInstance().clearCaches();
        TrackingManager.onConfigChanged(newConfig);

        // Apply the orientation setting to the new configuration and to all resource configurations

        App.applyOrientationToConfiguration(newConfig, App.this);
        // The forced orientation is set on newConfig itself and then on all three resource
        // configurations.
        App.applyOrientationSetting(App.this);
    }

    @Override
    public void onCreate()
    {
        // Installed before super.onCreate and before the remaining startup steps.
        CrashReportHandler.install();

        super.onCreate();

        // Registered before any activity starts, so the activity holders track every later
        // activity.
        registerActivityLifecycleCallbacks(this);

        final Context context = getApplicationContext();
        // Only fills appContext if the constructor and attachBaseContext left it null, so a
        // localized context stored earlier is kept.
        if (context != null)
        {
            appContext.compareAndSet(null, context);
        }
        else
        {
            appContext.compareAndSet(null, this);
        }

        AppSettings.initialize(this);
        migrateMapsSetting();

        LocaleUtils.setLocale(this, Locale.getDefault());

        MyUtils.applyNightMode(AppSettings.getAppVisualThemeMode(), App.this, Constants.isTestMode());
        applyOrientationSetting(App.this);

        // Created from the stored context, which after attachBaseContext is the localized one.
        helper = TrackingManager.createInstance(appContext.get(), false);

        PlaceSearchHelper.initPlacesApi();
    }


}
