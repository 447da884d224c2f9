package com.dorvero.urbanbiker;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.log.DebugLog;
import app.meter.ComplicationHost;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.strava.StravaAuth;
import app.tracking.FlashController;
import app.tracking.ProfileManager;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.AdManager;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class ServiceMain extends Service {
    /**
     * Binds meter slot 6 to its icon and text view IDs. The meter type is read from the enclosing
     * service's current state on each pass, and getValues supplies the totals that buildMeterText
     * formats. The other five slot classes follow the same pattern with their own IDs and state
     * fields.
     */
    private class MeterSlot6 extends MeterSlot {
        public MeterSlot6(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            // Read from state rather than lastState, so the type reflects the snapshot just taken
            // by updateNotificationViews.
            return state.meterType6;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter6ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            // buildMeterText returns an empty string when getValues yields null totals, so the
            // text view is cleared rather than left stale.
            setTextSafe(views, R.id.notificationMeterData6, buildMeterText(getValues(), slotValue));
        }
    }

    private class MeterSlot5 extends MeterSlot {
        public MeterSlot5(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            return state.meterType5;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter5ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            setTextSafe(views, R.id.notificationMeterData5, buildMeterText(getValues(), slotValue));
        }
    }

    private class MeterSlot4 extends MeterSlot {
        public MeterSlot4(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            return state.meterType4;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter4ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            setTextSafe(views, R.id.notificationMeterData4, buildMeterText(getValues(), slotValue));
        }
    }

    private class MeterSlot3 extends MeterSlot {
        public MeterSlot3(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            return state.meterType3;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter3ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            setTextSafe(views, R.id.notificationMeterData3, buildMeterText(getValues(), slotValue));
        }
    }

    private class MeterSlot2 extends MeterSlot {
        public MeterSlot2(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            return state.meterType2;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter2ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            setTextSafe(views, R.id.notificationMeterData2, buildMeterText(getValues(), slotValue));
        }
    }

    private class MeterSlot1 extends MeterSlot {
        public MeterSlot1(Context context) {
            super(context);
        }

        @Override
        protected int getSlotValue() {
            return state.meterType1;
        }

        @Override
        protected void applyIcon(RemoteViews views, int slotValue) {
            setMeterIconByType(views, R.id.meter1ModeIcon, slotValue);
        }

        @Override
        protected void applyText(RemoteViews views, int slotValue) {
            setTextSafe(views, R.id.notificationMeterData1, buildMeterText(getValues(), slotValue));
        }
    }

    /**
     * Base for one meter cell. It remembers the meter type and enabled flag seen on the previous
     * pass, so updateMeterSlot can redraw only what changed. Being static, it reaches the service
     * only through the subclasses' overridden methods.
     */
    private abstract static class MeterSlot extends ComplicationHost {
        /**
         * Starts at -1, a value that matches no meter type handled by buildMeterText, so the first
         * comparison is against a value the slot type never equals.
         */
        protected volatile int lastValue = -1;

        protected volatile boolean lastEnabled = isEnabled();

        public MeterSlot(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(boolean isReallyVisible) {
            super.onVisibilityChanged(isReallyVisible);
        }

        /**
         * Writes this slot's icon and text into views when needed and reports whether it wrote
         * anything; callers OR the result into their rebuild flag. The change flags come from
         * checkChanges on the inherited changes object, fed the current type, the previous type
         * and force. The icon depends only on the type, so it redraws on force, an enable change
         * or a type change, while the text also redraws on format or data changes.
         */
        protected boolean updateMeterSlot(RemoteViews views, boolean force) {
            boolean updated = false;

            final int slotValue = getSlotValue();
            final boolean enabled = isEnabled();

            boolean enabledChanged = (enabled != lastEnabled);

            if (enabled) {
                onVisibilityChanged(force);
                onPause();

                // checkChanges fills the changed, formatChanged and dataChanged fields read below,
                // so it has to run before them on every enabled pass.
                changes.checkChanges(slotValue, lastValue, force);

                if (force || enabledChanged || changes.changed) {
                    applyIcon(views, slotValue);
                    updated = true;
                }

                if (force || enabledChanged || changes.changed || changes.formatChanged || changes.dataChanged) {
                    applyText(views, slotValue);
                    updated = true;

                    refresh();
                }
            } else {
                if (force || enabledChanged) {
                    updated = true;
                }
            }

            // The previous values are stored on every pass, even when nothing was drawn or views
            // is null, so the next pass compares against this pass and not against the last drawn
            // one.
            lastValue = slotValue;
            lastEnabled = enabled;

            return updated;
        }

        protected abstract void applyIcon(RemoteViews views, int slotValue);

        protected abstract void applyText(RemoteViews views, int slotValue);

        protected abstract int getSlotValue();

        protected final boolean isEnabled() {
            return true;
        }
    }

    /**
     * Holds the pending intents that send command numbers back to this service's onStartCommand.
     * Each uses its own request code because PendingIntent identity ignores extras: with one
     * shared code all six would resolve to a single PendingIntent, and FLAG_UPDATE_CURRENT would
     * leave it carrying the command built last. A failure creating one leaves just that field null
     * and is logged.
     */
    private static class NotificationIntents {
        public PendingIntent mainIntent;
        public PendingIntent gpsIntent;
        public PendingIntent pauseIntent;
        public PendingIntent stopIntent;
        public PendingIntent resetIntent;
        public PendingIntent adIntent;

        public NotificationIntents(Context context) {
            try {
                // FLAG_IMMUTABLE keeps the command extra fixed once created; Android 12 and later
                // require an explicit mutability flag on every PendingIntent.
                mainIntent = PendingIntent.getService(context, 0, buildIntent(context, 10), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            try {
                gpsIntent = PendingIntent.getService(context, 1, buildIntent(context, 11), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            try {
                pauseIntent = PendingIntent.getService(context, 2, buildIntent(context, 12), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            try {
                stopIntent = PendingIntent.getService(context, 3, buildIntent(context, 13), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            try {
                resetIntent = PendingIntent.getService(context, 4, buildIntent(context, 14), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            try {
                adIntent = PendingIntent.getService(context, 5, buildIntent(context, 101), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }

        /**
         * Every intent uses INTENT_BASE as action and EXTRA_COMMAND as key, which onStartCommand
         * reads back with a default of 0.
         */
        private Intent buildIntent(Context context, int command) {
            return new Intent(context, ServiceMain.class)
                    .setAction(INTENT_BASE)
                    .putExtra(EXTRA_COMMAND, command);
        }
    }

    /**
     * Returned from onBind; it exposes no methods, so a bound client only keeps the service alive.
     */
    public static class LocalBinder extends Binder {
    }

    /**
     * Snapshot of everything the notification shows. The service keeps two: state, refreshed by
     * snapshot before each update, and lastState, copied from it only after a rebuild. Each
     * updater compares the two field by field to decide whether to redraw, and flags are stored as
     * 0 or 1 ints so those checks are plain inequalities.
     */
    private static class NotificationState {
        volatile int gpsMode;
        volatile int gpsSearching;
        volatile int gpsActive;
        volatile int gpsFix;
        volatile int autoGps;
        volatile int paused;
        volatile int sensorActive;
        /**
         * flashValue is written only by the FlashController callback set up in onCreate, never by
         * snapshot.
         */
        volatile int flashValue;
        volatile int hasTrack;
        volatile int logging;
        volatile int notificationStyle;
        volatile int notificationLayout;
        volatile int accentColor;
        volatile int backgroundColor;
        volatile int textColor;
        volatile boolean compactMode;
        volatile boolean darkTheme;
        volatile int energyUnit;
        volatile int powerUnit;
        volatile String profileName;
        volatile String layoutKey;
        volatile boolean recording;
        volatile boolean rideActive;
        volatile int meterType1;
        volatile int meterType2;
        volatile int meterType3;
        volatile int meterType4;
        volatile int meterType5;
        volatile int meterType6;

        /**
         * Run by updateNotificationViews right after rebuildNotification, so lastState describes
         * what the built notification shows. Passes that do not rebuild skip the copy, so a
         * difference keeps being reported until a rebuild happens.
         */
        void copyTo(NotificationState other) {
            other.gpsMode = this.gpsMode;
            other.gpsSearching = this.gpsSearching;
            other.gpsActive = this.gpsActive;
            other.gpsFix = this.gpsFix;
            other.autoGps = this.autoGps;
            other.paused = this.paused;
            other.sensorActive = this.sensorActive;
            other.flashValue = this.flashValue;
            other.hasTrack = this.hasTrack;
            other.logging = this.logging;
            other.notificationStyle = this.notificationStyle;
            other.notificationLayout = this.notificationLayout;
            other.accentColor = this.accentColor;
            other.backgroundColor = this.backgroundColor;
            other.textColor = this.textColor;
            other.compactMode = this.compactMode;
            other.darkTheme = this.darkTheme;
            other.energyUnit = this.energyUnit;
            other.powerUnit = this.powerUnit;
            other.profileName = this.profileName;
            other.layoutKey = this.layoutKey;
            other.recording = this.recording;
            other.rideActive = this.rideActive;
            other.meterType1 = this.meterType1;
            other.meterType2 = this.meterType2;
            other.meterType3 = this.meterType3;
            other.meterType4 = this.meterType4;
            other.meterType5 = this.meterType5;
        }

        /**
         * Reads preferences and TrackingManager state into the fields. It is called once from
         * onCreate and then at the start of each update pass under foregroundMonitor; Prefs must
         * be initialized first, which onCreate and onStartCommand both do.
         */
        void snapshot() {
            gpsMode = AppPrefs.getGpsMode();

            TrackingManager.SensorState snapshot = TrackingManager.settings;

            gpsSearching = snapshot.gpsSearching ? 1 : 0;
            gpsActive = snapshot.gpsActive ? 1 : 0;
            gpsFix = snapshot.gpsFix ? 1 : 0;
            // Example: with gpsMode 1 and automatic GNSS sleep enabled the result is 1; with
            // gpsMode 2 it is 0 whatever the preference says.
            autoGps = (gpsMode != 2) && Prefs.getGnssAutomaticSleep() ? 1 : 0;
            paused = snapshot.paused ? 1 : 0;
            sensorActive = snapshot.sensorActive.get() ? 1 : 0;
            hasTrack = TrackingManager.hasTrackData() ? 1 : 0;
            logging = TrackingManager.isLogging() ? 1 : 0;
            notificationStyle = Prefs.getNotificationStyle();
            notificationLayout = Prefs.getNotificationLayout();
            accentColor = Prefs.getFgColor1Effective();
            backgroundColor = TrackingManager.getNotificationBackgroundColor();
            textColor = TrackingManager.getNotificationTextColor();
            compactMode = Prefs.isCompactMode();
            darkTheme = Prefs.isDarkTheme();
            energyUnit = snapshot.units.energyUnits;
            powerUnit = snapshot.units.powerUnits;
            profileName = ProfileManager.getCurrentName();
            layoutKey = AppPrefs.getStringPref(R.string.prefDisplayLayoutMainKey, null);
            recording = TrackingManager.isRecording();
            rideActive = RideTracker.isRideActive();

            // The six slot types are set to the same constants on every snapshot, so a slot's type
            // never differs from its previous pass once the first pass has run.
            meterType1 = 5; // Distance
            meterType2 = 4; // Duration
            meterType3 = 10; // Elevation
            meterType4 = 13; // Energy
            meterType5 = 1; // Speed
            meterType6 = 14; // Power
        }
    }

    /**
     * The same ID is used by startForeground and by later notify calls, so updates replace the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1638;

    private static final String INTENT_BASE = "com.dorvero.urbanbiker.ServiceMain.ACTION";

    private static final String EXTRA_COMMAND = "com.dorvero.urbanbiker.COMMAND";

    /**
     * Weak reference to the live instance, set in onCreate and cleared in onDestroy, so static
     * stop code can reach the service without the static field keeping a destroyed service in
     * memory.
     */
    private static final AtomicReference<WeakReference<ServiceMain>> serviceRef = new AtomicReference<>();

    /**
     * True from onCreate or any start command until shutdown; shouldShowNotification and
     * onStartCommand read it.
     */
    private static volatile boolean running = false;
    /**
     * foregroundActive and foregroundType record the last successful startForeground call and are
     * both reset by stopForegroundSafe. foregroundType holds the ServiceInfo type bits used on
     * Android 14 and later.
     */
    private static volatile boolean foregroundActive = false;
    private static volatile int foregroundType = 0;

    /**
     * Carries the shutdown flag from stopServiceInternal or onTaskRemoved to shutdown, which reads
     * and clears it in one step. startServiceAndClear also clears it, so a new start is not
     * treated as a shutdown.
     */
    private static final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * screenOff and inhibited together decide isActive; while either is set,
     * updateNotificationViews skips all work.
     */
    private static volatile boolean screenOff = false;

    private static volatile boolean inhibited = false;

    /**
     * Loop condition of the watcher thread. It is set in beginShutdown and cleared in onCreate
     * just before a new watcher starts.
     */
    private static volatile boolean watcherDone = false;

    /**
     * Used only by scanGpxFiles, to keep at most one scan running at a time.
     */
    private static final ReentrantLock notificationLock = new ReentrantLock();

    /**
     * Guards foreground start and stop, notification rebuilds and posting. The static stop path
     * takes it too, so a stop cannot interleave with a refresh. Java monitors are reentrant, so
     * the nested synchronized blocks in refreshNotification and its callees do not deadlock.
     */
    private static final Object foregroundMonitor = new Object();

    private final IBinder binder = new LocalBinder();

    private volatile TrackingManager controller = null;

    /**
     * Taken only around creating the controller in onCreate.
     */
    private final Object viewsLock = new Object();

    /**
     * Held by the watcher thread for its whole loop. beginShutdown takes it to wait for that loop,
     * and a second watcher that cannot take it exits at once.
     */
    private final ReentrantLock stateLock = new ReentrantLock();

    private volatile NotificationManagerCompat notificationManager = null;

    private volatile Notification notification = null;

    private volatile NotificationCompat.Builder notificationBuilder = null;

    private volatile NotificationChannelCompat channel = null;

    private volatile NotificationIntents notificationIntents = null;

    private volatile String packageName = null;

    private final NotificationState state = new NotificationState();
    private final NotificationState lastState = new NotificationState();

    /**
     * Two sets of slot objects, one per layout, because each slot remembers its own last value.
     * With one shared set, the expanded pass would see the values the collapsed pass had just
     * stored and report no type change.
     */
    private final MeterSlot1 meterSlot1 = new MeterSlot1(this);
    private final MeterSlot2 meterSlot2 = new MeterSlot2(this);
    private final MeterSlot3 meterSlot3 = new MeterSlot3(this);
    private final MeterSlot4 meterSlot4 = new MeterSlot4(this);
    private final MeterSlot5 meterSlot5 = new MeterSlot5(this);
    private final MeterSlot6 meterSlot6 = new MeterSlot6(this);

    private final MeterSlot1 expandedSlot1 = new MeterSlot1(this);
    private final MeterSlot2 expandedSlot2 = new MeterSlot2(this);
    private final MeterSlot3 expandedSlot3 = new MeterSlot3(this);
    private final MeterSlot4 expandedSlot4 = new MeterSlot4(this);
    private final MeterSlot5 expandedSlot5 = new MeterSlot5(this);
    private final MeterSlot6 expandedSlot6 = new MeterSlot6(this);

    private final MetersLayoutManager metersLayout = new MetersLayoutManager();

    /**
     * Shared bitmap cache for notification icons; it is emptied in onLowMemory.
     */
    private final BitmapCache uiState = BitmapCache.getInstance();

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, which
     * registerReceivers does in onCreate. These two keep screenOff current.
     */
    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setScreenOffFlag(false);
        }
    };

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            setScreenOffFlag(true);
        }
    };

    /**
     * Turns one meter type into display text from the given totals, picking the formatter and
     * field by type. Energy and power units come from the latest snapshot, and the power
     * formatters also get TrackingManager's window settings. Null totals give an empty string, and
     * type 5 or any unlisted type shows the session distance. For example, type 13 formats
     * getEnergy with state.energyUnit, and type 6 formats the total distance with the flag true
     * where type 5 passes false.
     */
    private CharSequence buildMeterText(RideTotals totals, int type) {
        if (totals != null) {
            UnitConverter.Snapshot settings = TrackingManager.settings.window;

            switch (type) {
                case 1:
                    return toSummaryText(MeterFormatter.formatSpeed(this, totals.getSpeed()));

                case 2:
                    return toSummaryText(MeterFormatter.formatSpeed(this, totals.speedMax));

                case 3: {
                    ActivitySummary.FormattedText text = MeterFormatter.formatTime(this, totals.getElapsedTime());
                    // The time meters clear the unit so only the time value is shown.
                    text.unit = null;
                    return toSummaryText(text);
                }

                case 4: {
                    ActivitySummary.FormattedText text = MeterFormatter.formatTime(this, totals.getDuration());
                    text.unit = null;
                    return toSummaryText(text);
                }

                case 6:
                    return toSummaryText(MeterFormatter.formatDistance(this, totals.getTotalDistance(), true));

                case 7:
                    return toSummaryText(MeterFormatter.formatPace(this, totals.getSpeed(), true, false));

                case 8:
                    return toSummaryText(MeterFormatter.formatAcceleration(this, totals.getAcceleration()));

                case 10:
                    return toSummaryText(MeterFormatter.formatAltitude(this, totals.altitudeMax));

                case 11:
                    return toSummaryText(MeterFormatter.formatAltitude(this, totals.altitudeAscent));

                case 12:
                    return toSummaryText(MeterFormatter.formatAltitude(this, totals.altitudeDescent));

                case 13:
                    return toSummaryText(MeterFormatter.formatEnergy(this, totals.getEnergy(), state.energyUnit));

                case 14:
                    return toSummaryText(MeterFormatter.formatPower(this, totals.getPowerCurrent(), settings, state.powerUnit, false));

                case 15:
                    return toSummaryText(MeterFormatter.formatPower(this, totals.getPowerMax(), settings, state.powerUnit, true));

                case 16:
                    return toSummaryText(MeterFormatter.formatVerticalSpeed(this, totals.getVerticalSpeed()));

                case 17:
                    return toSummaryText(MeterFormatter.formatRatio(AppUtils.getRemainingFraction(totals)));

                case 18:
                    return toSummaryText(MeterFormatter.formatSlope(this, totals.getSlopeCurrent()));

                case 19:
                    return toSummaryText(MeterFormatter.formatPower(this, totals.powerRealAvg, settings, state.powerUnit, false));

                case 20:
                    return toSummaryText(MeterFormatter.formatTemperature(this, totals.getTemperatureCurrent()));

                case 21:
                    return toSummaryText(MeterFormatter.formatPressure(this, totals.getPressureCurrent()));

                case 22:
                    return toSummaryText(MeterFormatter.formatPower(this, totals.getFtpRatio(), settings, state.powerUnit, false));

                case 23:
                    return toSummaryText(MeterFormatter.formatAltitude(this, totals.getKineticCurrent()));

                case 24:
                    return toSummaryText(MeterFormatter.formatPercent(this, totals.getHumidityCurrent()));

                case 31:
                    return toSummaryText(MeterFormatter.formatClock(this, MyUtils.nowMillis(), true));

                case 32:
                    return toSummaryText(MeterFormatter.formatBalance(this, totals.getPowerBalanceCurrent(), false));

                case 41:
                    return toSummaryText(MeterFormatter.formatWriggle(this, totals.getElapsedSeconds()));

                case 100:
                    return toSummaryText(MeterFormatter.formatPerMinute(this, totals.getCadenceCurrent()));

                case 101:
                    return toSummaryText(MeterFormatter.formatPerMinute(this, totals.getHeartRateCurrent()));

                case 102:
                    return toSummaryText(MeterFormatter.formatRatio(totals.getCadenceRatioCurrent()));

                case 103:
                    // The count formatter's result goes through toTextCopy instead of
                    // toSummaryText.
                    return toTextCopy(MeterFormatter.formatCount(this, totals.getStepCadenceCumulative()));

                case 104:
                    return toSummaryText(MeterFormatter.formatPerMinute(this, totals.getStepCadenceCurrent()));

                case 105:
                    return toSummaryText(MeterFormatter.formatDistance(this, totals.getDisplacementCumulative(), false));

                case 5:
                default:
                    return toSummaryText(MeterFormatter.formatDistance(this, totals.getDistance(), false));
            }
        } else {
            return "";
        }
    }

    /** After the task cleanup: the service stops unless a ride is recording. */
    public static void afterCleanup() {
        // A null app context or active tracking leaves the service alone; otherwise it stops with
        // the shutdown flag set.
        final Context context = App.getAppContext();

        if (context != null && !TrackingManager.isTrackingActive()) {
            stopServiceAll(context, true);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * False while the screen is off or the inhibit flag is set; notification updates pause during
     * that time.
     */
    public static boolean isActive() {
        return !(screenOff || inhibited);
    }

    public static boolean isForegroundActive() {
        return foregroundActive;
    }

    /**
     * Scans the data directory for .gpx files on a background thread. If another scan already
     * holds notificationLock, the call does nothing. The lock is released after the scan even if
     * it throws, because the catch sits inside the locked block.
     */
    public static void scanGpxFiles() {
        TrackingManager.runInBackground(new Runnable() {

            @Override
            public void run() {
                if (ThreadUtils.tryLockNow(notificationLock)) {
                    try {
                        FileUtils.scanFiles(TrackingManager.getDataDir(App.getAppContext()), new String[] {
                                ".gpx"
                        });
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }

                    ThreadUtils.unlockIfHeld(notificationLock);
                }
            }
        });
    }

    public static CharSequence toTextCopy(CharSequence text) {
        return ActivityTracks.toSpannable(text);
    }

    public static CharSequence toSummaryText(ActivitySummary.FormattedText textData) {
        return ActivityTracks.getSummaryText(textData);
    }

    public static ServiceConnection getNoConnection(Context context) {
        return null;
    }

    /**
     * Called from the screen receivers; the watcher thread reads the result through isActive.
     */
    private static void setScreenOffFlag(boolean state) {
        if (state) {
            screenOff = true;
        } else {
            screenOff = false;
        }
    }

    /**
     * Set from outside the service; while true, isActive is false and notification refreshes are
     * skipped.
     */
    public static void setInhibitedFlag(boolean state) {
        if (state) {
            inhibited = true;
        } else {
            inhibited = false;
        }
    }

    /**
     * Creates the pending intents on first use, then attaches only the GPS intent to the button in
     * the given view; a null view is skipped.
     */
    private void bindGpsButton(RemoteViews view) {
        if (notificationIntents == null) {
            notificationIntents = new NotificationIntents(this);
        }

        if ((view != null) && (notificationIntents != null)) {
            view.setOnClickPendingIntent(R.id.notificationButtonGps, notificationIntents.gpsIntent);
        }
    }

    /**
     * A null view, as in the change-detection pass, leaves the builder's current custom view in
     * place.
     */
    private void applyBuilderCollapsed(RemoteViews view) {
        if ((view != null) && (notificationBuilder != null)) {
            notificationBuilder.setCustomContentView(view);
        }
    }

    private void applyBuilderExpanded(RemoteViews view) {
        if ((view != null) && (notificationBuilder != null)) {
            notificationBuilder.setCustomBigContentView(view);
        }
    }

    /**
     * Stops or shuts down the tracking controller on a background thread and waits up to five
     * seconds for it, returning whether the job was accepted. The waiter wakes when the job calls
     * wakeUp, then checks the finished flag or the five-second limit; if the job is not accepted,
     * nothing waits. For example, if stopping takes eight seconds, the caller moves on after about
     * five while the job keeps running.
     */
    private static boolean stopAndWait(final boolean shutdown) {
        boolean result = false;

        try {
            // The pending resume flag is cleared (and stored at once: the process may end soon after) before
            // stopping, whether or not the background job is accepted.
            AppPrefs.setWasEndedForcefully(false);
            AppPrefs.saveIfChanged();

            final ThreadUtils.WaitLock wl = new ThreadUtils.WaitLock(false);
            final AtomicBoolean finished = new AtomicBoolean(false);

            result = TrackingManager.runInBackground(ThreadUtils.wrapSafe(new Runnable() {

                @Override
                public void run() {
                    try {
                        // With no controller instance, the job skips straight to marking itself
                        // finished.
                        TrackingManager aController = TrackingManager.peekInstance();

                        if (aController != null) {
                            if (shutdown) {
                                aController.shutdown();
                            } else {
                                aController.stop();
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }

                    // finished is set before wakeUp so the waiter's check sees it, and before the
                    // scan starts, so the wait does not cover scanning.
                    finished.set(true);
                    scanGpxFiles();

                    wl.wakeUp();
                }
            }));

            if (result) {
                final long startNanos = MyUtils.nanoTime();

                wl.waitUntil(new Callable<Boolean>() {

                    @Override
                    public Boolean call() {
                        return finished.get() || MyUtils.isElapsed(startNanos, UnitConverter.secondsToNanos(5.0));
                    }
                });
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        return result;
    }

    /**
     * True while the service runs with tracking active, or whenever recording is on, even if
     * running is false. applyForeground leaves the foreground whenever this is false.
     */
    private boolean shouldShowNotification() {
        return (isRunning() && TrackingManager.isTrackingActive()) || TrackingManager.isRecording();
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, and returns the connection
     * only when bindService reports success. A null context, an exception or a failed bind gives
     * null. The callbacks are empty, so the binding only holds the service up, and the returned
     * connection is what unbindFromService needs later.
     */
    public static ServiceConnection bindToService(Context context) {
        if (context != null) {
            ServiceConnection connection;
            boolean bound;

            try {
                Intent intent = new Intent(context, ServiceMain.class);

                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };

                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
                return null;
            }

            if (bound) {
                return connection;
            }
        }

        return null;
    }

    public static void unbindNoop(Context context, ServiceConnection connection) {
    }

    /**
     * Unbinding a connection that is not bound throws; here the exception is logged instead of
     * passed on.
     */
    public static void unbindFromService(Context context, ServiceConnection serviceConnection) {
        if (context != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    /**
     * Refreshes the snapshot, then runs each updater on the collapsed view and then the expanded
     * view, and reports whether any of them found a change. With null views it is a
     * change-detection pass: updaters still compare state with lastState, but none writes to a
     * view, though updateIcon still sets the builder's icon. Nothing is rebuilt or copied to
     * lastState. With real views and force, every updater writes, meter items are re-added, the
     * notification is rebuilt and lastState takes the new snapshot. Unless foreground is active
     * and isActive holds, it does nothing and returns false.
     */
    private boolean updateNotificationViews(boolean force, RemoteViews view, RemoteViews wideView) {
        boolean result = false;

        try {
            synchronized (foregroundMonitor) {
                if (isForegroundActive() && isActive()) {
                    state.snapshot();

                    // A changed display layout key makes every updater redraw, just as force does.
                    boolean notificationAlwaysChanged = !MyUtils.equalsSafe(state.layoutKey, lastState.layoutKey);
                    // updateCollapsed reports true only on force, and then re-adds the meter item
                    // views; with a null view it adds nothing.
                    boolean metersLayoutUpdated = metersLayout.updateCollapsed(view, force);
                    boolean any = ((metersLayoutUpdated || notificationAlwaysChanged) || force);

                    boolean shouldRebuild = false;

                    if (updateColors(view, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateIcon(view, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateGpsButton(view, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateTitle(view, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateMeterSlots1(view, force || any)) {
                        shouldRebuild |= true;
                    }

                    // Attached after all writes, so the builder holds the filled collapsed view
                    // before the expanded pass starts.
                    applyBuilderCollapsed(view);

                    // The expanded pass repeats the collapsed one on the wide layout, with its own
                    // slot objects and its own set of meter items.
                    metersLayoutUpdated = metersLayout.updateExpanded(wideView, force);
                    any = ((metersLayoutUpdated || notificationAlwaysChanged) || force);

                    if (updateColors(wideView, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateIcon(wideView, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateGpsButton(wideView, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateTitle(wideView, force || any)) {
                        shouldRebuild |= true;
                    }

                    if (updateMeterSlots2(wideView, force || any)) {
                        shouldRebuild |= true;
                    }

                    applyBuilderExpanded(wideView);

                    // Finally, rebuild and update!
                    if ((view != null) || (wideView != null)) {
                        if (shouldRebuild) {
                            // Rebuilding before copying means a build that throws lands in the
                            // catch below and leaves lastState untouched, so the next pass tries
                            // again.
                            rebuildNotification();

                            state.copyTo(lastState);
                        }
                    }

                    result = shouldRebuild;
                }
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        return result;
    }

    /**
     * Cancels every notification posted through this manager, not just the foreground one; it runs
     * after leaving the foreground.
     */
    private void cancelNotificationViews() {
        try {
            synchronized (foregroundMonitor) {
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /**
     * force short-circuits the check; otherwise a change-detection pass with no views decides.
     * Example: if only textColor changed since the last rebuild, updateColors returns true and so
     * does this method.
     */
    private boolean shouldRebuild(boolean force) {
        return (force || updateNotificationViews(force, null, null));
    }

    /**
     * Redraws the GPS button when forced or when any GPS, pause, sensor or ride field changed,
     * taking the icon from Prefs.getGpsButtonIcon. The background is active only when gpsMode is
     * neither -1 nor 2 and tracking is not paused: gpsMode 1 unpaused gets the active background,
     * while gpsMode 1 paused or gpsMode 2 gets the inactive one. It returns true on a redraw even
     * when view is null.
     */
    private boolean updateGpsButton(RemoteViews view, boolean force) {
        if ((force || (state.gpsMode != lastState.gpsMode)) || (state.gpsActive != lastState.gpsActive) || (state.gpsFix != lastState.gpsFix) || (state.gpsSearching != lastState.gpsSearching) || (state.autoGps != lastState.autoGps) || (state.paused != lastState.paused) || (state.sensorActive != lastState.sensorActive) || (state.rideActive != lastState.rideActive)) {
            setIconFull(view, R.id.notificationButtonGps, Prefs.getGpsButtonIcon(true, state.gpsMode, state.gpsActive != 0, state.gpsFix != 0, state.gpsSearching != 0, state.autoGps != 0, state.paused != 0, state.sensorActive != 0, state.rideActive));

            int gpsMode = state.gpsMode;

            if ((gpsMode != -1) && (gpsMode != 2)) {
                if (MyUtils.toBoolean(state.paused)) {
                    setBackgroundRes(view, R.id.notificationButtonGps, R.drawable.btn_gps_inactive_bg);
                } else {
                    setBackgroundRes(view, R.id.notificationButtonGps, R.drawable.btn_gps_active_bg);
                }
            } else {
                setBackgroundRes(view, R.id.notificationButtonGps, R.drawable.btn_gps_inactive_bg);
            }

            return true;
        }

        return false;
    }

    /**
     * Applies the background colour to the root layout, and the text colour to the title, the six
     * meter texts and, as a colour filter, the six meter icons. Each part sets the result to true
     * when its colour changed, even with a null view, which is how the change-detection pass
     * notices colour changes.
     */
    private boolean updateColors(RemoteViews view, boolean force) {
        boolean result = false;

        try {
            if ((force || (state.backgroundColor != lastState.backgroundColor))) {
                int color = state.backgroundColor;

                if (view != null) {
                    view.setInt(R.id.topLayout, "setBackgroundColor", color);
                }

                result = true;
            }

            if (force || (state.textColor != lastState.textColor)) {
                int color = state.textColor;

                if (view != null) {
                    view.setTextColor(R.id.notificationTitle, color);
                    view.setTextColor(R.id.notificationMeterData1, color);
                    view.setTextColor(R.id.notificationMeterData2, color);
                    view.setTextColor(R.id.notificationMeterData3, color);
                    view.setTextColor(R.id.notificationMeterData4, color);
                    view.setTextColor(R.id.notificationMeterData5, color);
                    view.setTextColor(R.id.notificationMeterData6, color);

                    view.setInt(R.id.meter1ModeIcon, "setColorFilter", color);
                    view.setInt(R.id.meter2ModeIcon, "setColorFilter", color);
                    view.setInt(R.id.meter3ModeIcon, "setColorFilter", color);
                    view.setInt(R.id.meter4ModeIcon, "setColorFilter", color);
                    view.setInt(R.id.meter5ModeIcon, "setColorFilter", color);
                    view.setInt(R.id.meter6ModeIcon, "setColorFilter", color);
                }

                result = true;
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        return result;
    }

    /**
     * Uses the active small icon only when GPS is active, gpsMode is not 2 and tracking is not
     * paused; otherwise it uses the idle one. The icon is set on the builder, not the view, so it
     * changes even during the change-detection pass and shows after the next rebuild.
     */
    private boolean updateIcon(RemoteViews view, boolean force) {
        try {
            if ((force || (state.gpsMode != lastState.gpsMode)) || (state.paused != lastState.paused) || (state.gpsActive != lastState.gpsActive)) {
                int icon = ((state.gpsActive != 0) && ((state.gpsMode != 2) && (state.paused == 0))) ? R.drawable.icon_notification : R.drawable.icon_notification_idle;

                if (notificationBuilder != null) {
                    notificationBuilder.setSmallIcon(icon);
                }

                return true;
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        return false;
    }

    /**
     * Redraws the title on force, a pause change or a profile name change, choosing the paused or
     * the normal format string. The name is read again from ProfileManager rather than taken from
     * state.
     */
    private boolean updateTitle(RemoteViews view, boolean force) {
        if ((force || (state.paused != lastState.paused)) || !MyUtils.equalsSafe(state.profileName, lastState.profileName)) {
            String title;

            if (state.paused != 0) {
                title = String.format(AppUtils.getCachedString(R.string.notificationTitleAdvancedPaused), ProfileManager.getCurrentName());
            } else {
                title = String.format(AppUtils.getCachedString(R.string.notificationTitleAdvanced), ProfileManager.getCurrentName());
            }

            setTextSafe(view, R.id.notificationTitle, title);

            return true;
        }

        return false;
    }

    /**
     * No fallback resource is passed, so a failed load leaves the image as it was.
     */
    private void setIconScaled(RemoteViews view, int viewId, int iconResId, float ratio) {
        setIconBitmap(view, viewId, iconResId, 0, ratio, false);
    }

    /**
     * Loads the icon through the shared bitmap cache with the given ratio and noCache flag and
     * sets it as a bitmap. When the cache yields null, fallbackId is used if it is non-zero. A
     * null view is skipped and failures are only logged.
     */
    private void setIconBitmap(RemoteViews view, int viewId, int iconResId, int fallbackId, float ratio, boolean noCache) {
        if (view != null) {
            try {
                Bitmap bitmap = uiState.loadBitmap(this, iconResId, ratio, noCache);

                if (bitmap != null) {
                    view.setImageViewBitmap(viewId, bitmap);
                } else {
                    if (fallbackId != 0) {
                        view.setImageViewResource(viewId, fallbackId);
                    }
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    private void setIconFull(RemoteViews view, int viewId, int iconResId) {
        setIconScaled(view, viewId, iconResId, 1.0f);
    }

    /**
     * Every meter icon goes through here with ratio 0.25, where setIconFull passes 1.0; the ratio
     * is handed to the cache loader.
     */
    private void setIconDimmed(RemoteViews view, int viewId, int iconResId) {
        setIconScaled(view, viewId, iconResId, 0.25f);
    }

    private void setBackgroundRes(RemoteViews view, int viewId, int bgResId) {
        if (view != null) {
            try {
                view.setInt(viewId, "setBackgroundResource", bgResId);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    private void setTextSafe(RemoteViews view, int viewId, CharSequence text) {
        if (view != null) {
            try {
                view.setTextViewText(viewId, text);
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    /**
     * Requires notificationBuilder, which createNotification sets before any call. The new
     * Notification is what later notify and startForeground calls post.
     */
    private void rebuildNotification() {
        notification = notificationBuilder.build();
    }

    /**
     * Posts only while in the foreground, so nothing reappears after stopForegroundSafe.
     */
    private void updateForegroundNotification() {
        synchronized (foregroundMonitor) {
            if ((notification != null) && foregroundActive && (notificationManager != null)) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * When a rebuild is due, inflates fresh collapsed and expanded layouts and runs a forced
     * update into them, so every view is written from scratch; it returns whether that happened.
     * With force true the detection pass is skipped.
     */
    private boolean refreshForeground(boolean force) {
        boolean shouldRebuild = shouldRebuild(force);

        if (shouldRebuild) {
            updateNotificationViews(true, inflateWithIntents(R.layout.notification), inflateWithIntents(R.layout.notification_expanded));
        }

        return shouldRebuild;
    }

    /**
     * Entry point for the watcher thread and for commands. It first enters or leaves the
     * foreground as shouldShowNotification dictates, then rebuilds if needed and reposts. Holding
     * foregroundMonitor across both steps keeps a stop from slipping in between them.
     */
    private void refreshNotification(boolean force) {
        synchronized (foregroundMonitor) {
            applyForeground(force);

            if (refreshForeground(force)) {
                updateForegroundNotification();
            }
        }
    }

    /**
     * Uses the same type numbers as buildMeterText, and its default likewise falls back to
     * distance, so an unknown type gets a matching icon and text.
     */
    private void setMeterIconByType(RemoteViews view, int viewId, int slot) {
        switch (slot) {
            case 1: // Current Speed.
                setIconDimmed(view, viewId, R.drawable.ic_meter_speed);
                break;

            case 2: // Average Speed.
                setIconDimmed(view, viewId, R.drawable.ic_meter_speed_avg);
                break;

            case 3: // Ride Interval.
                setIconDimmed(view, viewId, R.drawable.ic_meter_elapsed_time);
                break;

            case 4: // Ride Duration.
                setIconDimmed(view, viewId, R.drawable.ic_meter_duration);
                break;

            case 6: // Distance Total Odometer.
                setIconDimmed(view, viewId, R.drawable.ic_meter_distance_odo);
                break;

            case 7: // Current Pace.
                setIconDimmed(view, viewId, R.drawable.ic_meter_pace);
                break;

            case 8: // Acceleration.
                setIconDimmed(view, viewId, R.drawable.ic_meter_acceleration);
                break;

            case 10: // Elevation.
                setIconDimmed(view, viewId, R.drawable.ic_meter_altitude);
                break;

            case 11: // Elevation Gain.
                setIconDimmed(view, viewId, R.drawable.ic_meter_altitude_ascent);
                break;

            case 12: // Elevation Loss.
                setIconDimmed(view, viewId, R.drawable.ic_meter_altitude_descent);
                break;

            case 13: // Energy.
                setIconDimmed(view, viewId, R.drawable.ic_meter_energy);
                break;

            case 14: // Power.
                setIconDimmed(view, viewId, R.drawable.ic_meter_power);
                break;

            case 15: // Climbing Power.
                setIconDimmed(view, viewId, R.drawable.ic_meter_power_climb);
                break;

            case 16: // Current Vertical Speed.
                setIconDimmed(view, viewId, R.drawable.ic_meter_speed_vertical);
                break;

            case 17: // Current Efficacy.
                setIconDimmed(view, viewId, R.drawable.ic_meter_efficacy);
                break;

            case 18: // Current Slope.
                setIconDimmed(view, viewId, R.drawable.ic_meter_slope);
                break;

            case 19: // Average Power.
                setIconDimmed(view, viewId, R.drawable.ic_meter_power_avg);
                break;

            case 20: // Current Temperature.
                setIconDimmed(view, viewId, R.drawable.ic_meter_temperature);
                break;

            case 21: // Current Pressure.
                setIconDimmed(view, viewId, R.drawable.ic_meter_pressure);
                break;

            case 22: // FTP Power.
                setIconDimmed(view, viewId, R.drawable.ic_meter_power_ft);
                break;

            case 23: // Current Kinetic Energy.
                setIconDimmed(view, viewId, R.drawable.ic_meter_energy_kinetic);
                break;

            case 24: // Current Air Humidity.
                setIconDimmed(view, viewId, R.drawable.ic_meter_humidity);
                break;

            case 31: // Current Clock Time.
                setIconDimmed(view, viewId, R.drawable.ic_meter_clock);
                break;

            case 32: // Current Power Balance.
                setIconDimmed(view, viewId, R.drawable.ic_meter_power_balance);
                break;

            case 41: // Efficiency.
                setIconDimmed(view, viewId, R.drawable.ic_meter_wriggle);
                break;

            case 100: // Cadence.
                setIconDimmed(view, viewId, R.drawable.ic_meter_cadence);
                break;

            case 101: // Heart Rate.
                setIconDimmed(view, viewId, R.drawable.ic_meter_heartrate);
                break;

            case 102: // Gear Ratio.
                setIconDimmed(view, viewId, R.drawable.ic_meter_gear_ratio);
                break;

            case 103: // Movement Steps.
                setIconDimmed(view, viewId, R.drawable.ic_meter_steps);
                break;

            case 104: // Movement Cadence.
                setIconDimmed(view, viewId, R.drawable.ic_meter_steps_cadence);
                break;

            case 105: // Displacement from start.
                setIconDimmed(view, viewId, R.drawable.ic_meter_displacement);
                break;

            case 5: // Distance.
            default:
                setIconDimmed(view, viewId, R.drawable.ic_meter_distance);
                break;
        }
    }

    /**
     * Delivers a command to onStartCommand through startService. The context argument is unused
     * and the application context is used instead. Failures, such as a start refused while the app
     * is in the background, are logged.
     */
    public static void sendCommand(Context context, int command) {
        try {
            Context ctx = App.getAppContext();

            if (ctx != null) {
                Intent intent = new Intent(ctx, ServiceMain.class);

                intent.setAction(INTENT_BASE);
                intent.putExtra(EXTRA_COMMAND, command);

                ctx.startService(intent);
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /**
     * Clears stopRequested first, so a shutdown flag left by an earlier stop does not apply to the
     * service started now. Command 1 resets the auto-launch flags and forces a refresh.
     */
    private static void startServiceAndClear(Context context) {
        try {
            Context ctx = App.getAppContext();

            if (ctx != null) {
                stopRequested.set(false);

                ctx.startService(new Intent(ctx, ServiceMain.class).setAction(INTENT_BASE).putExtra(EXTRA_COMMAND, 1));
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    public static void startServiceNow(Context context) {
        startServiceAndClear(context);
    }

    /**
     * Enters the foreground when the notification should show and has been built, and leaves it
     * otherwise. It returns true in the first case unless an exception occurred, even when the
     * start is deferred or nothing needed starting. With force, the start is handed to
     * ActivityPermReqNotification.request instead of running at once, and foregroundActive and
     * foregroundType change only when that runnable actually runs.
     */
    private boolean applyForeground(boolean force) {
        boolean useNotification = false;

        synchronized (foregroundMonitor) {
            if (shouldShowNotification()) {
                if (notification != null) {
                    try {
                        // On Android 14 and later, startForeground must name the service types, so
                        // the type is built from the permissions that are granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            int localType = 0;

                            // Keep the types already in use and add those whose permission is granted.
                            if ((foregroundType & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) == 0) {
                                if (App.getAppContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    localType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                                }
                            } else {
                                localType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                            }

                            if ((foregroundType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0) {
                                if (App.getAppContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    localType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                                }
                            } else {
                                localType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                            }

                            // With neither permission granted, localType stays 0 and nothing
                            // starts; if it equals the current type, no new call is made. Example:
                            // foregroundType is LOCATION and BLUETOOTH_CONNECT has just been
                            // granted, so localType becomes LOCATION plus CONNECTED_DEVICE and the
                            // foreground is restarted with both.
                            if (localType != 0) {
                                if (localType != foregroundType) {
                                    final int type = localType;

                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            startForeground(NOTIFICATION_ID, notification, type);

                                            foregroundActive = true;
                                            foregroundType = type;
                                        }
                                    };

                                    if (force) {
                                        ActivityPermReqNotification.request(App.getAppContext(), runnable);
                                    } else {
                                        runnable.run();
                                    }
                                }
                            }
                        } else {
                            // Before Android 14 the foreground is entered once; later refreshes
                            // only repost through notify.
                            if (!foregroundActive) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        startForeground(NOTIFICATION_ID, notification);

                                        foregroundActive = true;
                                    }
                                };

                                if (force) {
                                    ActivityPermReqNotification.request(App.getAppContext(), runnable);
                                } else {
                                    runnable.run();
                                }
                            }
                        }

                        useNotification = true;
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }
            } else {
                // Leaving the foreground here also cancels the posted notifications.
                stopForegroundSafe();
            }
        }

        return useNotification;
    }

    /**
     * Acts only while foregroundActive is set. It removes the notification, resets both foreground
     * fields even if stopForeground threw, then cancels any remaining notifications.
     */
    private void stopForegroundSafe() {
        synchronized (foregroundMonitor) {
            if (foregroundActive) {
                try {
                    stopForeground(true);
                } catch (Exception ex) {
                    DebugLog.logThrowable(ex);
                }

                foregroundActive = false;
                foregroundType = 0;

                cancelNotificationViews();
            }
        }
    }

    /**
     * Drops the live instance's foreground unless recording is on, records whether this is a
     * shutdown, then asks the system to stop the service. On a shutdown with GPS auto-launch
     * enabled, auto launch is marked repressed. A null context does nothing.
     */
    private static void stopServiceInternal(Context context, boolean shutdown) {
        if (context != null) {
            Context ctx = context.getApplicationContext();

            try {
                WeakReference<ServiceMain> holder = serviceRef.get();

                if (holder != null) {
                    ServiceMain instance = holder.get();

                    if (instance != null) {
                        instance.stopIfNotRecording();
                    }
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }

            if (shutdown && Prefs.getAutoLaunchOnGps()) {
                AppPrefs.setAutoLaunchRepressed(true);
            }

            // Set before stopService, because onDestroy reaches shutdown, which reads and clears
            // this flag.
            stopRequested.set(shutdown);

            Intent intent = new Intent(ctx, ServiceMain.class);

            ctx.stopService(intent);
        }
    }

    /**
     * Holds foregroundMonitor so the stop does not interleave with a refresh running on the
     * watcher thread.
     */
    public static void stopServiceAll(Context context, boolean shutdown) {
        synchronized (foregroundMonitor) {
            stopServiceInternal(context, shutdown);
        }
    }

    private void stopIfNotRecording() {
        if (!TrackingManager.isRecording()) {
            stopForegroundSafe();
        }
    }

    /**
     * Resets the added flags, so the next forced update adds meter items without removing any
     * first.
     */
    private void clearMeterLayout() {
        metersLayout.reset();
    }

    /**
     * stateLock is held by the watcher thread throughout its loop. Taking and releasing it here,
     * after watcherDone is set, orders the rest of shutdown after that loop exits, provided
     * lockSafe waits for the lock.
     */
    private void beginShutdown() {
        watcherDone = true;

        ThreadUtils.lockSafe(stateLock);
        ThreadUtils.unlockIfHeld(stateLock);
    }

    /**
     * When the notification should not show, opens the main activity through its pending intent
     * instead; send failures are logged.
     */
    private void sendPendingIntent() {
        if (!shouldShowNotification()) {
            PendingIntent pendingIntent = buildPendingIntent(this);

            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (Exception ex) {
                    DebugLog.logThrowable(ex);
                }
            }
        }
    }

    /**
     * Opens ActivityMain with REORDER_TO_FRONT, which brings an existing instance forward instead
     * of stacking a new one. Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return
     * the same PendingIntent.
     */
    public static PendingIntent buildPendingIntent(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
        }

        Intent intent = new Intent(context, ActivityMain.class);

        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private RemoteViews inflateWithIntents(int layoutId) {
        RemoteViews view = inflateLayout(layoutId);

        bindGpsButton(view);

        return view;
    }

    /**
     * Each call returns a new RemoteViews with an empty action list, so each refresh starts from
     * scratch; the package name is cached on first use.
     */
    private RemoteViews inflateLayout(int layoutId) {
        if (packageName == null) {
            packageName = getPackageName();
        }

        return new RemoteViews(packageName, layoutId);
    }

    /**
     * Runs all six collapsed slots without short-circuiting, since each |= still evaluates its
     * call, so every slot updates its last values even after an earlier slot reported a change.
     */
    private boolean updateMeterSlots1(RemoteViews view, boolean force) {
        boolean result = false;

        result |= meterSlot1.updateMeterSlot(view, force);
        result |= meterSlot2.updateMeterSlot(view, force);
        result |= meterSlot3.updateMeterSlot(view, force);
        result |= meterSlot4.updateMeterSlot(view, force);
        result |= meterSlot5.updateMeterSlot(view, force);
        result |= meterSlot6.updateMeterSlot(view, force);

        return result;
    }

    /**
     * Does the same for the expanded slots, which keep their own last values.
     */
    private boolean updateMeterSlots2(RemoteViews view, boolean force) {
        boolean result = false;

        result |= expandedSlot1.updateMeterSlot(view, force);
        result |= expandedSlot2.updateMeterSlot(view, force);
        result |= expandedSlot3.updateMeterSlot(view, force);
        result |= expandedSlot4.updateMeterSlot(view, force);
        result |= expandedSlot5.updateMeterSlot(view, force);
        result |= expandedSlot6.updateMeterSlot(view, force);

        return result;
    }

    /**
     * Creates the notification once per service instance, holding foregroundMonitor so the watcher
     * cannot refresh a half-built builder.
     */
    private void createNotification() {
        try {
            synchronized (foregroundMonitor) {
                // Resets the added flags before the first forced update, so meter items are added
                // to fresh layouts without a removal.
                clearMeterLayout();

                // The channel is registered before the builder refers to its ID.
                createChannel();

                // The channel ID must match the one in createChannel. The content intent opens the
                // main activity, and the notification is marked ongoing.
                notificationBuilder = new NotificationCompat.Builder(this, "Channel-ID-01").setContentIntent(buildPendingIntent(this)).setSmallIcon(R.drawable.icon_notification).setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setPriority(NotificationCompat.PRIORITY_DEFAULT).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_NAVIGATION).setShowWhen(false).setColor(TrackingManager.getNotificationColor()).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setOngoing(true);

                // On a fresh start foregroundActive is false, so this forced update finds the
                // foreground inactive and does nothing; the views are filled by the first refresh
                // after the service enters the foreground.
                refreshForeground(true);

                // Builds the notification from the builder as configured, because applyForeground
                // needs a non-null notification before it can start the foreground.
                rebuildNotification();
                applyForeground(true);
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /**
     * The order matters. Updates stop through running and the receivers, the watcher loop is
     * ended, the foreground is dropped, and only then is the controller stopped or shut down. The
     * shutdown flag is read and cleared here, so a later instance starts without it.
     */
    private void shutdown() {
        running = false;

        unregisterReceivers();
        beginShutdown();
        stopForegroundSafe();
        stopAndWait(stopRequested.getAndSet(false));
    }

    public void registerReceivers() {
        try {
            registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /**
     * Unregistering a receiver that was never registered throws; those errors are ignored so
     * shutdown can continue.
     */
    public void unregisterReceivers() {
        try {
            unregisterReceiver(screenOnReceiver);
        } catch (Exception ex) {
        }

        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a background loop that wakes about once a second until watcherDone is set. If
     * stateLock is already held by a watcher that has not exited, the new thread returns at once
     * without looping.
     */
    private void startWatcherThread() {
        final ThreadUtils.TimedWaiter timer;

        timer = new ThreadUtils.TimedWaiter() {
            @Override
            protected boolean isDone() {
                return watcherDone;
            }
        };

        (new Thread() {

            @Override
            public void run() {
                if (ThreadUtils.tryLockNow(stateLock)) {
                    final ThreadUtils.ThrottledRunner notificationRefresher = new ThreadUtils.ThrottledRunner(UnitConverter.millisecondsToNanoseconds(3000L), ThreadUtils.wrapSafe(new Runnable() {
                        @Override
                        public void run() {
                            refreshNotification(false);
                        }
                    }));

                    final ThreadUtils.ThrottledRunner cleanup = new ThreadUtils.ThrottledRunner(UnitConverter.millisecondsToNanoseconds(3000L), ThreadUtils.wrapSafe(new Runnable() {
                        @Override
                        public void run() {
                            BikerWidgetProvider.scheduleRefresh();

                            StravaAuth.release();
                        }
                    }));

                    long nanos;

                    try {
                        // Runs slightly below default priority, so this loop yields to busier
                        // threads.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

                        // Run until the watcher is stopped.
                        while (!watcherDone) {
                            nanos = MyUtils.nanoTime();

                            // Both runners get the same timestamp, and each runs its task only
                            // once its 3000 ms interval has passed: one refreshes the
                            // notification, the other schedules a widget refresh and releases
                            // StravaAuth. initializeAlerts runs on every pass.
                            notificationRefresher.tryRun(nanos);
                            cleanup.tryRun(nanos);
                            TrackingManager.initializeAlerts();

                            // Sleep
                            timer.waitFor(1000L);
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }

                    // Released after the loop ends, whether normally or by exception, which lets
                    // beginShutdown proceed.
                    ThreadUtils.unlockIfHeld(stateLock);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes the new configuration to TrackingManager first, then forces a full refresh, which
        // takes a new snapshot and re-reads colours and strings.
        super.onConfigurationChanged(newConfig);

        TrackingManager.onConfigChanged(newConfig);

        refreshNotification(true);
    }

    /**
     * Builds the low-importance channel once and caches it. Registering an existing channel ID
     * again only updates its name and description. Without a notification manager the channel is
     * not registered.
     */
    private void createChannel() {
        CharSequence name = getString(R.string.ongoingNotificationChannelName);
        String description = getString(R.string.ongoingNotificationChannelDescription);

        if (channel == null) {
            NotificationChannelCompat.Builder channelBuiler = new NotificationChannelCompat.Builder("Channel-ID-01", NotificationManagerCompat.IMPORTANCE_LOW);

            channelBuiler.setName(name).setDescription(description);

            channel = channelBuiler.build();
        }

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The setup order matters: preferences are initialized before anything reads them, the
     * notification manager is ready before createNotification registers the channel, and the state
     * snapshot is taken before the first update.
     */
    @Override
    public void onCreate() {
        serviceRef.set(new WeakReference<>(this));

        running = true;
        screenOff = false;
        inhibited = false;

        Prefs.initialize(this);

        try {
            notificationManager = NotificationManagerCompat.from(this);
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        synchronized (viewsLock) {
            controller = TrackingManager.getOrCreate(this);
        }

        // The flash query answers through a callback that writes flashValue whenever it arrives.
        FlashController.queryFlash(new FlashController.FlashCallback() {
            @Override
            public void onFlashResult(int value) {
                state.flashValue = value;
            }
        });

        state.snapshot();

        createNotification();

        // watcherDone is cleared just before the watcher starts, so a flag left set by an earlier
        // instance does not end the new loop at once.
        watcherDone = false;
        startWatcherThread();

        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference first, so stop calls arriving during shutdown no longer
        // reach this instance.
        WeakReference<ServiceMain> holder = serviceRef.getAndSet(null);

        if (holder != null) {
            try {
                holder.clear();
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }

        shutdown();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        uiState.clearCaches();
    }

    /**
     * Reads the command number from the intent; it is 0 when the intent or extra is missing, as on
     * a sticky restart with a null intent, and 0 falls to the default branch. running is set on
     * every start, and wasRunning keeps the earlier value for command 2. Commands 100 and 101 end
     * tracking and return START_NOT_STICKY so the system does not recreate the service; all others
     * return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = 0;

        if (intent != null) {
            command = intent.getIntExtra(EXTRA_COMMAND, 0);
        }

        Prefs.initialize(this);

        boolean wasRunning = running;
        running = true;

        switch (command) {
            case 1:
                AppPrefs.setAutoLaunched(false);
                AppPrefs.setAutoLaunchRepressed(false);

                refreshNotification(true);
                break;

            // Command 2 acts only when the service was not running before this start: it marks the
            // launch as automatic and starts recording.
            case 2:
                if (!wasRunning) {
                    AppPrefs.setAutoLaunched(true);
                    AppPrefs.setAutoLaunchRepressed(false);

                    if (controller != null) {
                        controller.startRecording(this);
                    }
                }

                refreshNotification(true);
                break;

            // With the passive GPS button preference on and gpsMode 3, the button starts a GPS
            // search instead of toggling; in every other case it toggles GPS.
            case 11:
                if (Prefs.getPassiveGpsButton()) {
                    if (AppPrefs.getGpsMode() != 3) {
                        TrackingManager.toggleGps(this);
                    } else if (controller != null) {
                        controller.startGpsSearch(this);
                    }
                } else {
                    TrackingManager.toggleGps(this);
                }

                refreshNotification(true);
                // After the toggle, opens the main activity if the notification is not to be
                // shown.
                sendPendingIntent();
                break;

            case 12:
                if (controller != null) {
                    controller.togglePause(this);

                    refreshNotification(true);
                }
                break;

            case 13:
                if (controller != null) {
                    controller.stopRecording();

                    refreshNotification(true);
                }
                break;

            case 14:
                TrackingManager.reset();

                refreshNotification(true);
                break;

            case 15:
                if (TrackingManager.getInstance() != null) {
                    TrackingManager.getInstance().toggleRoarSound();
                }

                refreshNotification(true);
                break;

            case 16:
                Prefs.setBellAutomatic(!Prefs.getBellAutomatic());

                refreshNotification(true);
                break;

            // Starts a BLE probe without refreshing the notification.
            case 21:
                SensorHub.BleScanner.probe(this);
                break;

            // Drops the foreground unless recording is on, then finishes tracking with false;
            // command 101 instead calls AdManager.showAdOrRun and finishes with true.
            case 100:
                stopIfNotRecording();
                TrackingManager.finish(false);
                return START_NOT_STICKY;

            case 101:
                AdManager.showAdOrRun(this, null);
                TrackingManager.finish(true);
                return START_NOT_STICKY;

            default:
                break;
        }

        return START_STICKY;
    }

    /**
     * Removing the app's task counts as a shutdown: stopRequested is set so shutdown passes true
     * to stopAndWait, and tracking is finished afterwards.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopRequested.set(true);

        shutdown();

        TrackingManager.finish(true);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Adds meter item layouts into the metersLayout container of freshly inflated notification
     * views: two items for the collapsed layout and six for the expanded one. The added flags
     * record whether items were added since the last reset; when they were, a removeAllViews
     * action is queued before the new items.
     */
    private class MetersLayoutManager {
        private volatile boolean collapsedAdded = false;
        private volatile boolean expandedAdded = false;

        private boolean isDisabled() {
            return false;
        }

        /**
         * Exceptions are logged, and items added before a failure stay in the view.
         */
        private void addMeterViews(RemoteViews view, boolean wide) {
            try {
                RemoteViews item;

                item = inflateLayout(wide ? R.layout.notification_expanded_item1 : R.layout.notification_item1);
                view.addView(R.id.metersLayout, item);

                item = inflateLayout(wide ? R.layout.notification_expanded_item2 : R.layout.notification_item2);
                view.addView(R.id.metersLayout, item);

                if (wide) {
                    item = inflateLayout(wide ? R.layout.notification_expanded_item3 : R.layout.notification_item3);
                    view.addView(R.id.metersLayout, item);

                    item = inflateLayout(wide ? R.layout.notification_expanded_item4 : R.layout.notification_item4);
                    view.addView(R.id.metersLayout, item);

                    item = inflateLayout(wide ? R.layout.notification_expanded_item5 : R.layout.notification_item5);
                    view.addView(R.id.metersLayout, item);

                    item = inflateLayout(wide ? R.layout.notification_expanded_item6 : R.layout.notification_item6);
                    view.addView(R.id.metersLayout, item);
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }

        private void removeMeterViews(RemoteViews view) {
            if (view != null) {
                view.removeAllViews(R.id.metersLayout);
            }
        }

        public boolean updateCollapsed(RemoteViews view, boolean force) {
            boolean disabledNow = isDisabled();

            // isDisabled is constant false, so items are added only on force. The method returns
            // true on force even when view is null.
            if (force || disabledNow) {
                if (MyUtils.nonNull(view)) {
                    // On a new RemoteViews the removal is a queued action applied before the adds,
                    // so the container never holds the items twice.
                    if (collapsedAdded) {
                        removeMeterViews(view);
                    }

                    collapsedAdded = true;
                    addMeterViews(view, false);
                }

                return true;
            } else {
                return false;
            }
        }

        public boolean updateExpanded(RemoteViews view, boolean force) {
            boolean disabledNow = isDisabled();

            if (force || disabledNow) {
                if (MyUtils.nonNull(view)) {
                    if (expandedAdded) {
                        removeMeterViews(view);
                    }

                    expandedAdded = true;
                    addMeterViews(view, true);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Called from createNotification, so the first forced update after creating the
         * notification adds items without removing any first.
         */
        public void reset() {
            collapsedAdded = false;
            expandedAdded = false;
        }
    }
}
