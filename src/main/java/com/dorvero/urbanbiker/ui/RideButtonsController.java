/*
 * Drives the ride screen's GPS, finish and stop buttons. updateGpsIcon saves the previous state
 * and reloads a GpsButtonState from preferences and TrackingManager. When anything changed, it
 * hands off through GpsIconUpdater and GpsIconRefresher, which redraw the GPS icon on the UI
 * thread and call back into updateButtons to animate the finish and stop buttons. Click and
 * long-press entry points go through TrackingManager.promptTrackingStart before starting, resuming
 * or pausing tracking. setButtons must run first, since the finish and stop buttons stay null
 * until then.
 */
package com.dorvero.urbanbiker.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.BitmapCache;

public class RideButtonsController
{
    private final Activity activity;
    /**
     * Bound to the constructing thread's Looper; every checkRunnable post and removal goes through
     * it.
     */
    private final Handler handler;
    /**
     * Interval in milliseconds between repeated GPS clicks while touchHeld stays true.
     */
    private final long longPressDelay = 750;
    private final BitmapCache bitmapCache = BitmapCache.getInstance();

    /**
     * setButtons stores the root here, but startRecording, resumeRecording and onGpsLongPress also
     * assign the clicked view, and updateButtonSize measures whichever view was stored last.
     */
    private volatile View view = null;
    private volatile View finishButton = null;
    private volatile View stopButton = null;

    /**
     * Repeats the GPS click every longPressDelay ms while the press is held. onGpsClick always
     * returns false, so this keeps reposting until ACTION_UP or ACTION_CANCEL clears touchHeld.
     */
    private final Runnable checkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // touchHeld is set only by onGpsLongPress's callbacks and is cleared by touchListener.
            if (touchHeld) {
                if (!onGpsClick(view)) {
                    handler.postDelayed(checkRunnable, longPressDelay);
                }
            }
        }
    };

    /**
     * Handle onTouch events
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        // ACTION_UP or ACTION_CANCEL ends the hold. Returning false leaves the event unconsumed, so
        // the view's own click and long-click handling still run.
        public boolean onTouch(View v, MotionEvent motionEvent)
        {
            if (motionEvent != null) {
                int masked = motionEvent.getActionMasked();
                if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
                    touchHeld = false;
                    handler.removeCallbacks(checkRunnable);
                }
            }

            return false;
        }
    };

    /**
     * currentState is what the icon and buttons are drawn from; lastState keeps the previous load
     * only so updateGpsIcon can detect a change.
     */
    private final GpsButtonState currentState = new GpsButtonState();
    private final GpsButtonState lastState = new GpsButtonState();

    /**
     * Holds every input that affects the GPS icon and the finish and stop buttons. The fields are
     * volatile because loadFromSettings and the UI-thread refresher may run on different threads:
     * each read sees the latest write, though the object as a whole is not read atomically.
     */
    public static class GpsButtonState
    {
        /**
         * These defaults apply until the first loadFromSettings, and the first updateGpsIcon
         * compares the loaded values against them.
         */
        volatile int gpsStatus = -1;
        volatile boolean recording = false;
        volatile boolean showFinish = true;
        volatile boolean showStop = true;
        volatile boolean allowStart = true;
        volatile boolean paused = true;
        volatile boolean gpsBlocked = false;
        volatile boolean hasPendingAction = true;
        volatile boolean mapVisible = true;
        volatile boolean autoPaused = false;

        public void copyFrom(GpsButtonState other)
        {
            // A null source leaves every field unchanged.
            if (other != null) {
                this.gpsStatus = other.gpsStatus;
                this.recording = other.recording;
                this.showFinish = other.showFinish;
                this.showStop = other.showStop;
                this.allowStart = other.allowStart;
                this.paused = other.paused;
                this.gpsBlocked = other.gpsBlocked;
                this.hasPendingAction = other.hasPendingAction;
                this.mapVisible = other.mapVisible;
                this.autoPaused= other.autoPaused;
            }
        }

        public boolean matches(GpsButtonState other)
        {
            // A null argument counts as a match, so comparing with null never triggers a redraw.
            if (other != null) {
                if (this.gpsStatus != other.gpsStatus) return false;
                if (this.recording != other.recording) return false;
                if (this.showFinish != other.showFinish) return false;
                if (this.showStop != other.showStop) return false;
                if (this.allowStart != other.allowStart) return false;
                if (this.paused != other.paused) return false;
                if (this.gpsBlocked != other.gpsBlocked) return false;
                if (this.hasPendingAction != other.hasPendingAction) return false;
                if (this.mapVisible != other.mapVisible) return false;
                if (this.autoPaused != other.autoPaused) return false;
            }
            // Reached only when all ten fields are equal or other is null.
            return true;
        }

        public void loadFromSettings()
        {
            gpsStatus = AppPrefs.getGpsMode();

            TrackingManager.SensorState settings = TrackingManager.settings;
            recording = settings.recording;
            showFinish = settings.showFinish;
            showStop = settings.showStop;
            // Start is allowed unless the GPS mode is 2 or location use is prohibited. The mode is
            // read a second time here rather than reusing gpsStatus, so the two can differ if the
            // preference changes between reads.
            allowStart = (AppPrefs.getGpsMode() != 2) && !Prefs.getProhibitLocation();
            paused = settings.paused;
            gpsBlocked = TrackingManager.isTaskRunning();
            // get() takes the flag's value at load time; later changes show only after the next
            // load.
            hasPendingAction = settings.pendingAction.get();
            mapVisible = TrackingManager.hasTrackData();
            autoPaused = RideTracker.isSpeechPaused();
        }
    }


    public RideButtonsController(Activity activity)
    {
        this.activity = activity;
        this.handler = new Handler();
    }

    /*
     * Resize a visible view to a square of the given side
     */
    private void applySize(View view, int circularSize)
    {
        // Hidden views are skipped, and an already-matching square is left alone.
        if (ViewUtils.isShown(view)) {
            int w = ViewUtils.getWidth(view);
            int h = ViewUtils.getHeight(view);
            if (w != circularSize || h != circularSize) {
                ViewUtils.setSize(view, circularSize, circularSize);
            }
        }
    }

    // Accessors used by GpsIconRefresher
    static GpsButtonState getCurrentState(RideButtonsController controller)
    {
        return controller.currentState;
    }


    static int computeGpsFlags(RideButtonsController controller, GpsButtonState state)
    {
        return controller.buildGpsFlags(state);
    }


    /**
     * Only gives haptic feedback; the view argument of vibrateFor is not used.
     */
    private void vibrate()
    {
        TrackingManager.vibrateDefault();
    }


    private void vibrateFor(View view)
    {
        vibrate();
    }


    private int buildGpsFlags(GpsButtonState state)
    {
        // GpsIconRefresher passes the returned int to AutoSizeImageView.setBitmapResource; the
        // first argument is always false here.
        return Prefs.getGpsButtonIcon(false, state.gpsStatus, state.showFinish, state.showStop, state.recording,
            state.allowStart, state.paused, state.hasPendingAction, state.autoPaused);
    }


    private boolean onGpsClick(View view)
    {
        // With button pausing off, a click does nothing. While tracking is paused, a click opens
        // the GPS dialog; otherwise it vibrates and toggles pause on the existing TrackingManager,
        // doing nothing if none exists.
        if (Prefs.getButtonTrackingPauseEnabled()) {
            if (AppPrefs.isTrackingPaused()) {
                TrackingManager.startGpsDialog(activity);
            }
            else {
                vibrateFor(view);

                TrackingManager singleton = TrackingManager.peekInstance();
                if (singleton != null) {
                    singleton.togglePause(null);
                }
            }
        }

        return false;
    }


    private void runWithPermission(Runnable onGranted)
    {
        // The same runnable is passed as both callbacks, so the action runs whichever of them
        // promptTrackingStart invokes.
        TrackingManager.promptTrackingStart(activity, onGranted, onGranted);
    }


    public void onStopClick(View view)
    {
        runWithPermission(new Runnable() {
            @Override
            public void run() {
                // Alter mode picks startRecording, which may toggle pause on a running session;
                // otherwise resumeRecording runs, which starts tracking whenever the session is
                // not paused.
                if (AppPrefs.isTrackingButtonAlterMode()) {
                    startRecording(view);
                }
                else {
                    resumeRecording(view);
                }
            }
        });
    }


    private void startRecording(View view)
    {
        // The work runs through TrackingManager.postImmediate, and any exception is logged rather
        // than propagated.
        TrackingManager.postImmediate(new Runnable() {
            @Override
            public void run() {
                try {
                    RideButtonsController.this.view = view;
                    TrackingManager singleton = TrackingManager.peekInstance();

                    // When paused and no scheduled task was cancelled, tracking starts with a
                    // location check. If a task was cancelled, pause is toggled instead, but only
                    // when button pausing is on and an instance exists.
                    if (AppPrefs.isTrackingPaused()) {
                        if (!TrackingManager.cancelScheduledTask()) {
                            TrackingManager.startTrackingWithLocationCheck(activity, true);
                        } else {
                            if (Prefs.getButtonTrackingPauseEnabled() && singleton != null) {
                                singleton.togglePause(null);
                            }
                        }
                    }
                    else if (!TrackingManager.isBatteryUsable()) {
                        // Reached when the session is not paused and the battery is reported
                        // unusable; tracking is started with a location check rather than toggling
                        // pause.
                        TrackingManager.startTrackingWithLocationCheck(activity, true);
                    }
                    else if (Prefs.getButtonTrackingPauseEnabled() && singleton != null) {
                        // Otherwise a running, unpaused session has its pause toggled.
                        singleton.togglePause(null);
                    }
                }
                catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        });
    }


    private void resumeRecording(View view)
    {
        TrackingManager.postImmediate(new Runnable() {
            @Override
            public void run() {
                try {
                    RideButtonsController.this.view = view;
                    TrackingManager singleton = TrackingManager.peekInstance();

                    // Same paused branch as in startRecording.
                    if (AppPrefs.isTrackingPaused())
                    {
                        if (!TrackingManager.cancelScheduledTask()) {
                            TrackingManager.startTrackingWithLocationCheck(activity, true);
                        } else {
                            if (Prefs.getButtonTrackingPauseEnabled() && singleton != null) {
                                singleton.togglePause(null);
                            }
                        }
                    }
                    else {
                        // Unlike startRecording, a session that is not paused always goes to
                        // startTrackingWithLocationCheck, with no battery check or pause toggle.
                        TrackingManager.startTrackingWithLocationCheck(activity, true);
                    }
                }
                catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        });
    }


    public void onGpsLongPress(View view)
    {
        // First callback: marks the press as held and clicks once; it does not post checkRunnable,
        // so no repetition follows from it.
        Runnable onGranted = new Runnable() {
            @Override
            public void run() {
                touchHeld = true;
                RideButtonsController.this.view = view;
                onGpsClick(RideButtonsController.this.view);
            }
        };

        // Second callback: marks the press as held and starts checkRunnable, which repeats
        // onGpsClick every 750 ms until touchListener clears touchHeld; holding 2 s after it runs
        // gives clicks at about 0, 750 and 1500 ms.
        Runnable onDenied = new Runnable() {
            @Override
            public void run() {
                touchHeld = true;
                RideButtonsController.this.view = view;
                handler.post(checkRunnable);
            }
        };

        TrackingManager.promptTrackingStart(activity, onGranted, onDenied);
    }


    public void updateFinishButton()
    {
        if (finishButton != null) {
            // The finish button hides when track data exists or location is allowed, and shows
            // only when neither holds.
            if (currentState.mapVisible || TrackingManager.isLocationAllowed()) {
                // Hiding fades the button and shrinks it to 10% over 250 ms, and marks it
                // invisible only at the end, so the animation can be seen while it runs.
                finishButton.animate().alpha(0F).scaleX(0.1F).scaleY(0.1F).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewUtils.setVisible(finishButton, false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                // Showing makes the view visible at the start, so the fade and grow back to full
                // size can be seen.
                finishButton.animate().alpha(1F).scaleX(1.0F).scaleY(1.0F).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ViewUtils.setVisible(finishButton, true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        }
    }


    /**
     * Update displayed icon on the GPS button
     *
     * @param view Button view
     */
    public boolean updateGpsIcon(AutoSizeImageView view, boolean force, Context context)
    {
        // Order matters: copying before loading keeps the previous values in lastState for the
        // comparison below.
        lastState.copyFrom(currentState);
        currentState.loadFromSettings();

        // The icon is redrawn only when forced or when any field changed; a null view skips the
        // redraw even though the state was already reloaded.
        if (force || !currentState.matches(lastState)) {
            if (view != null) {
                TrackingManager.postImmediate(new GpsIconUpdater(this, view));
            }
        }
        // The return value is always false.
        return false;
    }


    public void updateButtons()
    {
        // GpsIconRefresher calls this after each redraw, so both buttons follow currentState.
        updateFinishButton();
        updateStopButton();
    }


    public void updateStopButton()
    {
        if (stopButton != null) {
            // The stop button shows only when paused, location is allowed and no tracking task is
            // running; otherwise it shrinks away like the finish button.
            if (currentState.paused && TrackingManager.isLocationAllowed() && !currentState.gpsBlocked) {
                stopButton.animate().alpha(1F).scaleX(1.0F).scaleY(1.0F).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ViewUtils.setVisible(stopButton, true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                stopButton.animate().alpha(0F).scaleX(0.1F).scaleY(0.1F).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewUtils.setVisible(stopButton, false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        }
    }


    public void setButtons(View view)
    {
        // updateFinishButton and updateStopButton do nothing until this call, since both buttons
        // stay null until they are found here.
        this.view = view;

        if (this.view != null) {
            this.finishButton = this.view.findViewById(R.id.finishButton);
            this.stopButton = this.view.findViewById(R.id.stopButton);
            updateButtonSize();
        }
    }


    public void updateButtonSize()
    {
        // Buttons become squares of 60% of the stored view's smaller side; for example, 200 by 300
        // px gives 120.0, rounded to 120.
        float inscribedRectSize = Math.min(ViewUtils.getWidth(this.view), ViewUtils.getHeight(this.view)) * 0.6f;
        int circularSize = Math.round(inscribedRectSize);
        applySize(this.finishButton, circularSize);
        applySize(this.stopButton, circularSize);
    }

    /**
     * checkRunnable reads this flag while touch and prompt callbacks write it, hence volatile.
     */
    private volatile boolean touchHeld = false;


}
