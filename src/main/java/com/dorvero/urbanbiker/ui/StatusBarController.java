/*
 * Keeps a row of status lights in sync with tracking, permission, sensor and settings state. Each
 * updateAll pass that gets through a 500 ms time gate copies the current StatusSnapshot into
 * lastState and refreshes the current one from TrackingManager, SensorHub and prefs. Each update
 * method then redraws its light when the codes it reads differ, or whenever force is true.
 * applyLight turns a small integer code into a checked flag, a color and an opacity, so all lights
 * share one scheme: 1 and 3 are OK, 4 and 6 warning, 5 and 7 danger, anything else off. blinkThen,
 * setDimmed and setBaseColor change shared display state, then force a full pass.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.color.ColorInterpolator;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.prefs.Prefs;
import app.tracking.RideTracker;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import lib.sublimis.utils.MyUtils;

public class StatusBarController
{
    /**
     * Holds the light views found by id once in findLightViews; a field is null when the status
     * bar has no view with that id.
     */
    private static class StatusLightViews
    {
        StatusLightView trackingIcon;

        StatusLightView gpsIntervalIcon;
        StatusLightView gpsIcon;

        StatusLightView fenceguardIcon;

        StatusLightView baroAltitudeIcon;
        StatusLightView altitudeModeIcon;

        StatusLightView sensorsIcon;

        StatusLightView pocketModeIcon;
        StatusLightView wavingModeIcon;
        StatusLightView screensaverIcon;
        StatusLightView steadyScreenIcon;
    }


    /**
     * Two instances exist, current and previous; refresh and copyTo lock the instance they run on,
     * so copying state into lastState cannot interleave with a refresh of state.
     */
    private class StatusSnapshot
    {
        private volatile int status = 0;
        private volatile boolean paused = false;
        private volatile boolean stopped = false;

        private volatile int speed = 0;
        private volatile long timestamp = -1;
        private volatile int interval = 0;

        private volatile int sensors = 0;
        private volatile int gpsQuality = 0;

        private volatile int baroMode = 0;
        private volatile int screensaverMode = 0;
        private volatile int pocketMode = 0;
        private volatile int trackingMode = 0;
        private volatile int wavingMode = 0;
        private volatile int steadyMode = 0;

        private volatile boolean lowPower = false;


        /**
         * 1 with activity and background permission, 6 (warning) with activity permission only, 2
         * without permission but with speech active, else 0.
         */
        private int computeGpsQuality()
        {
            int ret;

            if (TrackingManager.hasActivityPermission())
            {
                if (TrackingManager.hasBackgroundPermission())
                {
                    ret = 1;
                }
                else
                {
                    ret = 6;
                }
            }
            else
            if (TrackingManager.isSpeechActive())
            {
                ret = 2;
            }
            else
            {
                ret = 0;
            }

            return ret;
        }

        /**
         * 4 (warning) while a record is active, 1 when stored trips exist with a positive storage
         * size and no active record, 2 otherwise.
         */
        private int computeSensors()
        {
            int ret;

            if (TrackingManager.hasStoredTrips() && (TrackingManager.getStorageSize() > 0))
            {
                if (TrackingManager.hasActiveRecord())
                {
                    ret = 4;
                }
                else
                {
                    ret = 1;
                }
            }
            else
            {
                ret = 2;
            }

            return ret;
        }

        /**
         * Reads the speed field, so refresh must assign speed first. Example: a nonzero speed and
         * an update interval that converts to 10 seconds give 4 (warning), 3 seconds gives 3 (OK),
         * and speed 0 gives 0 whatever the interval.
         */
        private int computeSpeedTier()
        {
            int ret;

            if (speed != 0)
            {
                double seconds = UnitConverter.millisToSeconds(TrackingManager.getUpdateInterval());

                if (seconds <= 5)
                {
                    ret = 3;
                }
                else if (seconds <= 25)
                {
                    ret = 4;
                }
                else
                {
                    ret = 5;
                }
            }
            else
            {
                ret = 0;
            }

            return ret;
        }

        private int computeSpeedMode()
        {
            int ret;

            // Progress 1 maps to 1 (OK), 2 to 5 (danger), and every other value, negatives
            // included, to 0 (off).
            int progress = TrackingManager.getProgress();

            switch (progress)
            {
                default:
                {
                    ret = 0;
                }
                break;

                case 1:
                {
                    ret = 1;
                }
                break;

                case 2:
                {
                    ret = 5;
                }
                break;
            }

            return ret;
        }

        private int computeScreensaverMode()
        {
            int ret;

            // Pocket mode is stored in settings.accurate (ActivityMain.collapse, DisplayController).
            if (TrackingManager.settings.accurate)
            {
                ret = 1;
            }
            else
            {
                ret = 2;
            }

            return ret;
        }

        /**
         * 0 when location is not allowed, 2 when no sensor is active, 5 when some sensor is not
         * idle, 6 when all are idle but not all stopped, and 1 only when all are idle and stopped.
         */
        private int computePocketMode()
        {
            int ret;

            if (TrackingManager.isLocationAllowed())
            {
                if (SensorHub.anySensorActive())
                {
                    if (SensorHub.allSensorsIdle())
                    {
                        if (SensorHub.allSensorsStopped())
                        {
                            ret = 1;
                        }
                        else
                        {
                            ret = 6;
                        }
                    }
                    else
                    {
                        ret = 5;
                    }
                }
                else
                {
                    ret = 2;
                }
            }
            else
            {
                ret = 0;
            }

            return ret;
        }

        private int computeWavingMode()
        {
            int ret;

            // A null or non-MapPanel activity fails the instanceof check, so the enabled case then
            // yields 1; 4 needs an expanded MapPanel.
            if (TrackingManager.settings.fastMode2)
            {
                ret = (getActivity() instanceof MapPanel) && ((MapPanel) getActivity()).isExpanded()
                        ? 4
                        : 1;
            }
            else
            {
                ret = 2;
            }

            return ret;
        }

        private int computeTrackingMode()
        {
            int ret;

            if (TrackingManager.settings.gpsEnabled)
            {
                // Same rule with isOpen: 4 only for an open MapPanel, 2 when GPS is disabled.
                ret = (getActivity() instanceof MapPanel) && ((MapPanel) getActivity()).isOpen()
                        ? 4
                        : 1;
            }
            else
            {
                ret = 2;
            }

            return ret;
        }

        /**
         * deviceUsage -1 gives 0, which updateSteadyScreen uses to hide the light outside offline
         * mode. Otherwise the result is 1 when motion is ready, 4 while motion is active and
         * calibrated or unit-ready but not ready, and 2 when neither holds.
         */
        private int computeSteadyMode()
        {
            int ret;

            if (TrackingManager.settings.deviceUsage != -1)
            {
                if (TrackingManager.isMotionActive() && (TrackingManager.isCalibrated() || TrackingManager.isMotionUnitsReady()))
                {
                    if (TrackingManager.isMotionReady())
                    {
                        ret = 1;
                    }
                    else
                    {
                        ret = 4;
                    }
                }
                else
                {
                    ret = 2;
                }
            }
            else
            {
                ret = 0;
            }

            return ret;
        }

        private int computeBaroMode()
        {
            int ret;

            // Trip data takes precedence over GPS state, so both true gives 1.
            if (TrackingManager.hasTripData())
            {
                ret = 1;
            }
            else if (TrackingManager.isGpsOnOrForced())
            {
                ret = 2;
            }
            else
            {
                ret = 0;
            }

            return ret;
        }

        /**
         * Reads paused and stopped, so refresh must set them first. With location allowed, paused
         * wins over stopped: both true gives 5. Without location, 7 (danger, stop icon) appears
         * only when hidden features are enabled.
         */
        private int computeStatus()
        {
            int ret;

            if (TrackingManager.isLocationAllowed())
            {
                if (paused)
                {
                    ret = 5;
                }
                else if (stopped)
                {
                    ret = 4;
                }
                else
                {
                    ret = 1;
                }
            }
            else
            {
                ret = AppPrefs.isHiddenFeatures()
                    ? 7
                    : 0;
            }

            return ret;
        }

        /**
         * The order of assignments matters because computeStatus and computeSpeedTier read fields
         * set just above them; timestamp holds the raw update interval in milliseconds for
         * updateGpsInterval.
         */
        public synchronized void refresh()
        {
            paused = TrackingManager.isPaused();
            stopped = RideTracker.isSpeechPaused();

            status = computeStatus();

            speed = computeSpeedMode();

            timestamp = TrackingManager.getUpdateInterval();
            interval = computeSpeedTier();

            sensors = computeSensors();

            gpsQuality = computeGpsQuality();

            baroMode = computeBaroMode();

            screensaverMode = computePocketMode();

            pocketMode = computeScreensaverMode();

            trackingMode = computeTrackingMode();

            wavingMode = computeWavingMode();

            steadyMode = computeSteadyMode();

            lowPower = TrackingManager.hasPressureSensor();
        }

        /**
         * A null target is ignored.
         */
        public synchronized void copyTo(StatusSnapshot snapshot)
        {
            if (snapshot != null)
            {
                snapshot.status = status;
                snapshot.paused = paused;
                snapshot.stopped = stopped;

                snapshot.speed = speed;

                snapshot.timestamp = timestamp;
                snapshot.interval = interval;

                snapshot.sensors = sensors;

                snapshot.gpsQuality = gpsQuality;

                snapshot.baroMode = baroMode;
                snapshot.screensaverMode = screensaverMode;
                snapshot.pocketMode = pocketMode;
                snapshot.trackingMode = trackingMode;
                snapshot.wavingMode = wavingMode;
                snapshot.steadyMode = steadyMode;

                snapshot.lowPower = lowPower;
            }
        }


        int getStatus()
        {
            return status;
        }

        boolean isPaused()
        {
            return paused;
        }

        boolean isStopped()
        {
            return stopped;
        }

        int getSpeed()
        {
            return speed;
        }

        long getTimestamp()
        {
            return timestamp;
        }

        int getInterval()
        {
            return interval;
        }

        int getSensors()
        {
            return sensors;
        }

        int getGpsQuality()
        {
            return gpsQuality;
        }

        int getBaroMode()
        {
            return baroMode;
        }

        int getScreensaverMode()
        {
            return screensaverMode;
        }

        int getPocketMode()
        {
            return pocketMode;
        }

        int getTrackingMode()
        {
            return trackingMode;
        }

        int getWavingMode()
        {
            return wavingMode;
        }

        int getSteadyMode()
        {
            return steadyMode;
        }

        boolean isLowPower()
        {
            return lowPower;
        }
    }


    /**
     * Read when computing waving and tracking modes; null is allowed and never yields code 4.
     */
    private volatile Activity currentActivity = null;

    /**
     * Mixed into the color of every unchecked light; changing it forces a full redraw.
     */
    private volatile int baseColor = 0;

    /**
     * Checked state given to lights whose code is not an alert, and to all lights in offline mode.
     */
    private volatile boolean dimmed = false;

    private final StatusSnapshot state = new StatusSnapshot();
    private final StatusSnapshot lastState = new StatusSnapshot();

    private final StatusLightViews lights = new StatusLightViews();

    private final View statusBar;

    /**
     * True only between the two runnables posted by blinkThen; while set, every light is drawn
     * unchecked, opaque and in the OK color.
     */
    private boolean paused = false;

    private final Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            invalidateSafely(statusBar);
        }
    };

    /**
     * 500 ms expressed in nanoseconds; updateAll passes its force flag to passNow.
     */
    private final ThreadUtils.TimeGate throttle = new ThreadUtils.TimeGate(UnitConverter.millisecondsToNanoseconds(500L));


    /**
     * Views are looked up once here, so the lights must already be in the status bar's layout when
     * the controller is created.
     */
    public StatusBarController(StatusBarView statusBar)
    {
        this.statusBar = statusBar;
        findLightViews();
    }

    public void setActivity(Activity activity)
    {
        this.currentActivity = activity;
    }

    public void setBaseColor(int baseColor)
    {
        if (baseColor != this.baseColor)
        {
            this.baseColor = baseColor;
            updateAll(true);
        }
    }

    public void refresh()
    {
        updateAll(false);
    }

    /**
     * Both delays are posted on the status bar's message queue. After the initial animation delay
     * all lights show as OK. After the total init duration they return to their real codes, and
     * then next runs if it was given.
     */
    public void blinkThen(final Runnable next)
    {
        final View view = statusBar;

        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                paused = true;
                updateAll(true);
                postRedraw();

                final long delay = Speedometer.getTotalInitDuration();

                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        paused = false;
                        updateAll(true);
                        postRedraw();

                        if (next != null)
                        {
                            next.run();
                        }
                    }
                }, delay);
            }
        }, Speedometer.getInitAnimationDelay());
    }

    protected void onShown()
    {
    }

    protected void onHidden()
    {
    }

    /**
     * Only acts on a change: it dims every light directly, then forces a pass in which applyLight
     * re-checks alert lights (codes 4 to 7) whatever the new flag.
     */
    public void setDimmed(boolean dimmed)
    {
        if (dimmed != this.dimmed)
        {
            this.dimmed = dimmed;

            setLightDimmed(lights.trackingIcon, dimmed);

            setLightDimmed(lights.gpsIntervalIcon, dimmed);
            setLightDimmed(lights.gpsIcon, dimmed);

            setLightDimmed(lights.fenceguardIcon, dimmed);

            setLightDimmed(lights.baroAltitudeIcon, dimmed);
            setLightDimmed(lights.altitudeModeIcon, dimmed);

            setLightDimmed(lights.sensorsIcon, dimmed);

            setLightDimmed(lights.pocketModeIcon, dimmed);
            setLightDimmed(lights.wavingModeIcon, dimmed);
            setLightDimmed(lights.screensaverIcon, dimmed);
            setLightDimmed(lights.steadyScreenIcon, dimmed);

            updateAll(true);
        }
    }

    public void updateAll(boolean force)
    {
        if (throttle.passNow(force))
        {
            // Copying before refresh leaves lastState holding the previous pass; with the two
            // lines swapped every comparison would be equal and most lights would redraw only when
            // forced.
            state.copyTo(lastState);
            state.refresh();

            updateTracking(force);

            updateGpsInterval(force);
            updateGps(force);

            updateFenceguard(force);

            updateBaroAltitude(force);
            updateAltitudeMode(force);

            updateSensors(force);

            updatePocketMode(force);
            updateWavingMode(force);
            updateScreensaver(force);
            updateSteadyScreen(force);

            // Runs on every pass that clears the gate, regardless of force or of any change.
            updateTrackingIcon();
        }
    }

    private void setLightDimmed(StatusLightView view, boolean dimmed)
    {
        if (view != null)
        {
            view.setChecked(dimmed);
        }
    }

    /**
     * Any running fade is cancelled first, and a new 250 ms fade starts only when the target
     * differs from the current alpha beyond the 0.01 tolerance. Example: going from 0.35 to 1.0
     * animates, from 0.995 to 1.0 does not.
     */
    private void animateAlpha(View view, double alpha)
    {
        if (view != null)
        {
            final double TOLERANCE = 0.01;
            final long ANIMATION_TIME = 250;

            double curAlpha = view.getAlpha();

            ViewPropertyAnimator animator = view.animate();
            animator.cancel();

            if (MyUtils.differs(alpha, curAlpha, TOLERANCE))
            {
                animator.setDuration(ANIMATION_TIME)
                        .alpha((float) alpha);
            }
        }
    }

    /**
     * Example: code 6 while not paused and online sets the view checked, yellow and fully opaque;
     * code 2 follows the dimmed flag and is grey at 0.35 opacity. In offline mode every light
     * follows dimmed, whatever its code.
     */
    private void applyLight(StatusLightView view, int state)
    {
        // The color is computed before the checked state is changed below
        int stateColor = getStateColor(state, view);
        double opacity = getOpacity(state);

        if (view != null)
        {
            if (paused)
            {
                view.setChecked(false);
            }
            else if (Constants.isOfflineMode())
            {
                if (view.isChecked() != dimmed)
                {
                    view.setChecked(dimmed);
                }
            }
            else
            {
                switch (state)
                {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    {
                        if (!view.isChecked())
                        {
                            view.setChecked(true);
                        }
                    }
                    break;

                    default:
                    {
                        if (view.isChecked() != dimmed)
                        {
                            view.setChecked(dimmed);
                        }
                    }
                    break;
                }
            }

            view.setStateColor(stateColor);
        }

        animateAlpha(view, opacity);
    }

    /**
     * Codes 0 and 2 are drawn at 0.35 unless paused; every other code, and every code while
     * paused, is fully opaque.
     */
    private double getOpacity(int state)
    {
        if (!paused)
        {
            if ((state != 0) && (state != 2))
            {
                return 1.0;
            }

            return 0.35;
        }

        return 1.0;
    }

    /**
     * Checked lights blend toward a fixed light grey instead of baseColor, with the same 0.8
     * weight.
     */
    private int blendWithBase(int color, StatusLightView view)
    {
        if ((view != null) && view.isChecked())
        {
            return ColorInterpolator.blend(0xffbbbbbb, color, 0.8f);
        }

        return ColorInterpolator.blend(baseColor, color, 0.8f);
    }

    private int getStateColor(int state, StatusLightView view)
    {
        final int STATE_DANGER_COLOR = 0xffff0000;
        final int STATE_WARNING_COLOR = 0xffffd000;
        final int STATE_OK_COLOR = 0xff00ff00;
        final int STATE_OFF_COLOR = 0xff888888;

        int color = STATE_OK_COLOR;

        // Codes 1 and 3, and any code while paused, keep the OK color; 0, 2 and unlisted codes
        // fall to the default grey.
        if (!paused && (state != 1) && (state != 3))
        {
            switch (state)
            {
                case 4:
                case 6:
                {
                    color = STATE_WARNING_COLOR;
                }
                break;

                case 5:
                case 7:
                {
                    color = STATE_DANGER_COLOR;
                }
                break;

                default:
                {
                    color = STATE_OFF_COLOR;
                }
                break;
            }
        }

        return blendWithBase(color, view);
    }

    /**
     * The icon follows baroMode: code 1 shows the thermo icon, 0 and 2 the plain one. Unforced
     * passes swap the icon only when the code crosses between those groups, so 2 to 0 leaves it
     * while 1 to 2 swaps it. The light's color and opacity come from gpsQuality, not baroMode.
     */
    private void updateBaroAltitude(boolean force)
    {
        StatusLightView view = lights.baroAltitudeIcon;

        {
            int newMode = state.getBaroMode();

            if ((newMode != 0) && (newMode != 2))
            {
                if (force)
                {
                    int resId = R.drawable.ic_statusbar_thermobaroaltimeter;
                    ViewUtils.setImageResource(view, resId);
                }
                else
                {
                    int prevMode = lastState.getBaroMode();

                    if ((prevMode == 0) || (prevMode == 2))
                    {
                        int resId = R.drawable.ic_statusbar_thermobaroaltimeter;
                        ViewUtils.setImageResource(view, resId);
                    }
                }
            }
            else
            {
                if (force)
                {
                    int resId = R.drawable.ic_statusbar_baroaltimeter;
                    ViewUtils.setImageResource(view, resId);
                }
                else
                {
                    int prevMode = lastState.getBaroMode();

                    if ((prevMode != 0) && (prevMode != 2))
                    {
                        int resId = R.drawable.ic_statusbar_baroaltimeter;
                        ViewUtils.setImageResource(view, resId);
                    }
                }
            }
        }


        if (force || (state.getGpsQuality() != lastState.getGpsQuality()))
        {
            int newState = state.getGpsQuality();
            applyLight(view, newState);
        }
    }

    private void updateAltitudeMode(boolean force)
    {
        if (force || (state.getBaroMode() != lastState.getBaroMode()))
        {
            StatusLightView view = lights.altitudeModeIcon;

            int newState = state.getBaroMode();
            applyLight(view, newState);
        }
    }

    private void updateSensors(boolean force)
    {
        if (force || (state.getScreensaverMode() != lastState.getScreensaverMode()))
        {
            StatusLightView view = lights.sensorsIcon;

            int newState = state.getScreensaverMode();
            applyLight(view, newState);
        }
    }

    private void updatePocketMode(boolean force)
    {
        if (force || (state.getPocketMode() != lastState.getPocketMode()))
        {
            StatusLightView view = lights.pocketModeIcon;

            int newState = state.getPocketMode();
            applyLight(view, newState);
        }
    }

    /**
     * The waving light is driven by trackingMode and is hidden when that code is 2, unless the app
     * is offline.
     */
    private void updateWavingMode(boolean force)
    {
        if (force || (state.getTrackingMode() != lastState.getTrackingMode()))
        {
            StatusLightView view = lights.wavingModeIcon;

            int newState = state.getTrackingMode();
            applyLight(view, newState);

            if ((state.getTrackingMode() != 2) || Constants.isOfflineMode())
            {
                ViewUtils.setVisible(view, true);
            }
            else
            {
                ViewUtils.setVisible(view, false);
            }
        }
    }

    /**
     * Re-run when either waving or tracking mode changes, because tracking code 4 overrides the
     * light to 1 (OK) while visibility still follows waving mode.
     */
    private void updateScreensaver(boolean force)
    {
        if (force || (state.getWavingMode() != lastState.getWavingMode()) || (state.getTrackingMode() != lastState.getTrackingMode()))
        {
            StatusLightView view = lights.screensaverIcon;

            int newState = state.getWavingMode();

            if (state.getTrackingMode() == 4)
            {
                applyLight(view, 1);
            }
            else
            {
                applyLight(view, newState);
            }

            if ((state.getWavingMode() != 2) || Constants.isOfflineMode())
            {
                ViewUtils.setVisible(view, true);
            }
            else
            {
                ViewUtils.setVisible(view, false);
            }
        }
    }

    /**
     * Also re-run on waving mode changes; the light hides when steady mode is 0, unless offline.
     */
    private void updateSteadyScreen(boolean force)
    {
        if (force || (state.getSteadyMode() != lastState.getSteadyMode()) || (state.getWavingMode() != lastState.getWavingMode()))
        {
            StatusLightView view = lights.steadyScreenIcon;

            int newState = state.getSteadyMode();
            applyLight(view, newState);

            if ((state.getSteadyMode() != 0) || Constants.isOfflineMode())
            {
                ViewUtils.setVisible(view, true);
            }
            else
            {
                ViewUtils.setVisible(view, false);
            }
        }
    }

    /**
     * Example: status 5 with paused true shows the pause icon in red, and status 7 shows the stop
     * icon. Status 0 keeps the tracking icon, which is the smaller one only when a pressure sensor
     * is present and location is allowed.
     */
    private void updateTracking(boolean force)
    {
        if (force
                || (state.getStatus() != lastState.getStatus()) || (state.isPaused() != lastState.isPaused()) || (state.isStopped() != lastState.isStopped())
                || (state.isLowPower() != lastState.isLowPower())
        )
        {
            int newState = state.getStatus();

            StatusLightView view = lights.trackingIcon;

            int resId = state.isLowPower() && TrackingManager.isLocationAllowed()
                    ? R.drawable.ic_statusbar_tracking_smaller
                    : R.drawable.ic_statusbar_tracking;

            switch (newState)
            {
                case 7:
                {
                    resId = R.drawable.ic_statusbar_stop;
                }
                break;

                case 0:
                {
                    // Do nothing
                }
                break;

                default:
                {
                    if (state.isPaused() || state.isStopped())
                    {
                        resId = R.drawable.ic_statusbar_pause;
                    }
                }
                break;
            }

            ViewUtils.setImageResource(view, resId);


            applyLight(view, newState);
        }
    }

    private void updateGps(boolean force)
    {
        if (force || (state.getSpeed() != lastState.getSpeed()))
        {
            StatusLightView view = lights.gpsIcon;

            int newState = state.getSpeed();
            applyLight(view, newState);
        }
    }


    private void updateGpsInterval(boolean force)
    {
        // Redraws when the update interval moves past the 500 ms tolerance or the speed code
        // changes, since the interval light's code depends on both.
        if (force || MyUtils.differsBy(state.getTimestamp(), lastState.getTimestamp(), 500L) || (state.getSpeed() != lastState.getSpeed()))
        {
            int newState = state.getInterval();

            StatusLightView view = lights.gpsIntervalIcon;

            {
                int resId = gpsIntervalResource(state.getTimestamp());
                ViewUtils.setImageResource(view, resId);
            }

            applyLight(view, newState);
        }
    }

    private void updateFenceguard(boolean force)
    {
        if (force || (state.getSensors() != lastState.getSensors()))
        {
            StatusLightView view = lights.fenceguardIcon;

            int newState = state.getSensors();
            applyLight(view, newState);
        }
    }

    /**
     * Sets the needle angles only when location is allowed, speed is available and the compass is
     * enabled; every other case resets the view.
     */
    private void updateTrackingIcon()
    {
        StatusLightView view = lights.trackingIcon;

        if (TrackingManager.isLocationAllowed())
        {
            TrackingManager.SensorState settings = TrackingManager.settings;

            if (settings.hasSpeed() && Prefs.getCompassEnable())
            {
                view.setAngles(settings.getSyncedSpeed(), settings.getSpeed(), settings.getScale());
                return;
            }
        }

        view.reset();
    }

    /**
     * Picks one of five icons by banding the converted value at 1.5, 2.5, 3.5 and 4.5. Example: a
     * converted 2.7 gives interval_3, and anything from 4.5 up gives interval_5.
     */
    private int gpsIntervalResource(double milliseconds)
    {
        int ret;

        double value = UnitConverter.metersToKilometres(milliseconds);

        if (value < 1.5)
        {
            ret = R.drawable.ic_statusbar_gps_interval_1;
        }
        else if (value < 2.5)
        {
            ret = R.drawable.ic_statusbar_gps_interval_2;
        }
        else if (value < 3.5)
        {
            ret = R.drawable.ic_statusbar_gps_interval_3;
        }
        else if (value < 4.5)
        {
            ret = R.drawable.ic_statusbar_gps_interval_4;
        }
        else
        {
            ret = R.drawable.ic_statusbar_gps_interval_5;
        }

        return ret;
    }

    private Activity getActivity()
    {
        return currentActivity;
    }

    /**
     * Removing before posting keeps at most one redraw queued on the status bar; the lock stops
     * two callers from interleaving the pair.
     */
    private void postRedraw()
    {
        synchronized (updateTask)
        {
            statusBar.removeCallbacks(updateTask);
            statusBar.post(updateTask);
        }
    }

    private void findLightViews()
    {
        lights.trackingIcon = (StatusLightView) statusBar.findViewById(R.id.trackingIcon);
        lights.gpsIntervalIcon = (StatusLightView) statusBar.findViewById(R.id.gpsIntervalIcon);
        lights.gpsIcon = (StatusLightView) statusBar.findViewById(R.id.gpsIcon);
        lights.fenceguardIcon = (StatusLightView) statusBar.findViewById(R.id.fenceguardIcon);
        lights.baroAltitudeIcon = (StatusLightView) statusBar.findViewById(R.id.baroAltitudeIcon);
        lights.sensorsIcon = (StatusLightView) statusBar.findViewById(R.id.sensorsIcon);

        lights.pocketModeIcon = (StatusLightView) statusBar.findViewById(R.id.pocketModeIcon);
        lights.wavingModeIcon = (StatusLightView) statusBar.findViewById(R.id.wavingModeIcon);
        lights.screensaverIcon = (StatusLightView) statusBar.findViewById(R.id.screensaverIcon);
        lights.steadyScreenIcon = (StatusLightView) statusBar.findViewById(R.id.steadyScreenIcon);
    }

    /**
     * Exceptions thrown by invalidate are discarded, so a posted redraw never raises one on the
     * message queue.
     */
    private void invalidateSafely(View view)
    {
        try
        {
            if (view != null)
            {
                view.invalidate();
            }
        }
        catch (Exception e)
        {
        }
    }
}
