/*
 * Runs the slide-out control drawer: it finds the drawer's controls by id, wires their clicks and
 * slider moves to writes in Prefs, AppPrefs and AppSettings, and repaints the controls from those
 * same stores. setDrawerLayout must run before bindAll, because every bind method uses the
 * ScrollView found inside the drawer as its root and does nothing when that view is null. Most
 * interactions call refresh, which restarts a delayed task that closes the drawer after
 * autoHideDelay. Opening a dialog cancels that task, and the dialog's callback restarts it. Map,
 * screenshot and orientation work goes through the hosting Activity when it is a MapPanel or
 * ActivityMain, and sound and flashlight work goes through TrackingManager.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityPermReqActRcgn;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.FileProvider;
import com.dorvero.urbanbiker.GpsSettingsFragment;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map.MapController;
import maps.MapLayerState;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import tracking.SteadyScreen;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.AsyncTasks;
import app.util.DocumentOps;
import app.util.UiUtils;
import app.ui.ViewUtils;
import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.MySwitch;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ControlPanel
{
    /**
     * Delay in milliseconds before drawerCheckTask closes an open drawer. It is twelve seconds
     * converted with UnitConverter. It is read each time scheduleAutoHide posts the task, so a
     * change made while the drawer is open takes effect at the next interaction.
     */
    public static long autoHideDelay = UnitConverter.secondsToMilliseconds(12L);
    private final Activity activity;

    //=======================================================================

    private static volatile TrackingManager s_tracker = null;


    //=======================================================================

    private DrawerLayout drawerLayout = null;
    /**
     * Root of the drawer content, found in setDrawerLayout by the id controlDrawerLayout. bindAll
     * passes it to each bind method as the lookup root. It also receives padding, background
     * colours, insets requests and scroll-to-top calls, and each of those paths checks it for null
     * first.
     */
    private ScrollView scrollView = null;
    /**
     * Holds every control looked up by the bind methods. Each field stays null until its bind
     * method runs, and it stays null for good when the layout has no view with that id, so every
     * later use checks for null first.
     */
    private final ControlViews views = new ControlViews();
    /**
     * Mirrors whether the drawer is open. The drawer listener sets it in onDrawerOpened and clears
     * it in onDrawerClosed. updateFlashlightState reads it so that unforced flashlight repaints
     * happen only while the drawer is showing.
     */
    private final AtomicBoolean drawerOpen = new AtomicBoolean(false);
    /**
     * Last inset applied as scroll padding by updateDrawerPadding. It is compared with each new
     * inset so the content scrolls back to the top only when the inset actually changes, and not
     * on every update.
     */
    private final Rect padding = new Rect();
    /**
     * Cached flashlight state and auto state from the last repaint, stored as ints from
     * MyUtils.toInt. Both start at -1 and hold that value until updateFlashlightButton first
     * stores the read states. An unforced call repaints only when a fresh read differs from these
     * values.
     */
    private volatile int nFlashlightState = -1;
    private volatile int nFlashlightAutoState = -1;
    /**
     * Each DelayedAction below wraps a toast. The click handlers trigger them through
     * execute(true), executeDelayed(0) or executeWithValue, depending on the control.
     */
    private final MyUtils.DelayedAction pocketToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastScreenPocketModeActive ); } } );
    private final MyUtils.DelayedAction wavingToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastScreenWavingModeActive ); } } );
    private final MyUtils.DelayedAction screensaverToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastScreensaverModeActive ); } } );
    /**
     * Reads the value stored by executeWithValue to choose the message. -1 gives the off toast, 1
     * the active toast and 0 the intelligent-mode toast. Any other mode shows nothing. The
     * constructor takes 500 as a second argument, which the other toast actions here do not.
     */
    private final MyUtils.DelayedAction steadyScreenToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run()
    {
        // The value read here is the new mode that the steady-screen click handler passes to
        // executeWithValue just after cycling the mode.
        switch (steadyScreenToast.getValue())
        {
            case -1:
                TrackingManager.showToastText( R.string.toastSteadyScreenModeOff );
                break;

            case 1:
                TrackingManager.showToastText( R.string.toastSteadyScreenModeActive );
                break;

            case 0:
                TrackingManager.showToastText( R.string.toastSteadyScreenModeIntelligentActive );
                break;

            default:
                break;
        }
    } }, 500 );
    private final MyUtils.DelayedAction autoBellToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastAutoBellButtonClickInfo ); } } );
    private final MyUtils.DelayedAction roarToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastRoarButtonClickInfo ); } } );
    private final MyUtils.DelayedAction flashlightToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastFlashlightButtonClickInfo ); } } );
    private final MyUtils.DelayedAction gpsIntervalToast = new MyUtils.DelayedAction( new Runnable() { @Override public void run() { TrackingManager.showToastText( R.string.toastGpsIntervalAdaptiveActive ); } } );

    /**
     * Posted by scheduleAutoHide and removed by cancelAutoHide. When it runs, it closes the drawer
     * only if the drawer is still open, so a drawer the user has already closed is left as it is.
     */
    protected final Runnable drawerCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            if ( isDrawerOpen() )
            {
                closeDrawer();
            }
        }
    };

    /**
     * The long press is routed through RepeatingLongPress and only acts when canLongPressFlashlight
     * allows it. A successful long press opens the flashlight menu and then forces a button
     * repaint, because the menu may change the flashlight state.
     */
    private final RepeatingLongPress touchHandler = new RepeatingLongPress(new RepeatingLongPress.LongClickCallback()
    {
        @Override
        public void onLongClick(View view)
        {
            refresh();

            handleMenuClick(view);

            updateFlashlightButton(true);
        }
    }, new RepeatingLongPress.LongPressGate()
    {
        @Override
        public boolean isAllowed()
        {
            // The gate lets a long press through only while TrackingManager.isRecordingActive2
            // returns true. At other times the press does not open the flashlight menu.
            return TrackingManager.isRecordingActive2();
        }
    });

    //=======================================================================

    private static class ControlViews
    {
        /**
         * The sound group is filled by bindSoundViews, the display group by bindDisplayViews and
         * the option group by bindOptionViews. MySwitch fields are repainted with setCheckedSilent
         * and ControlButton fields with setCheckedState.
         */
        public MySwitch soundsSwitch, autoTerrainSwitch, gpsIntervalAdaptiveSwitch,
                hudModeSwitch, autoThemeSwitch;
        public View proximitySwitchesLayout;
        public ControlButton speechSwitch, autoBellSwitch, roarSwitch, flashlightButton,
                pocketModeButton, wavingModeButton,
                screensaverModeButton, steadyScreenModeButton,
                useLocationButton, fenceguardButton, gpsSleepButton, gnssNoiseOffButton,
                baroAltitudeButton, thermoBaroButton,
                effectsButton, alarmsButton, talliesButton;
        public Slider masterVolumeSeek;
        public AutoSizeImageView masterVolumeIcon;
        public TextView volumeValues;
        public View volumesButton;
        public Slider brightnessSeek;
        public AutoSizeImageView brightnessIcon;
        public MySwitch brightnessModeSwitch;
        public View orientationButton;
        public TextView orientationValue;
        public TextView gpsUpdateIntervalText;
        public View gpsUpdateIntervalButton;
        public TextView autoPauseModeText;
        public View autoPauseModeButton;
        public TextView powerWeightsText;
        public TextView powerParamsText;
        public View powerWeightsButton;
        public View powerParamsButton;
        public View unitsButton;
        public View sensorsButton;
        public View mapButtonsLayout;
        public View mapToggleButton;
        public TextView mapToggleTitle;
        public TextView mapToggleSubtitle;
        public View screenshotButton;
        public View mapDashboard;
    }


    //=======================================================================

    public ControlPanel(Activity activity)
    {
        // Only the activity is stored here. No views are bound until setDrawerLayout and then
        // bindAll are called.
        this.activity = activity;
    }

    /**
     * Adds one dialog item that writes mins as the auto-pause mode. When the item is chosen, the
     * runnable stores the value, rewrites the label in control and registers user activity through
     * refreshAutoPause, and then restarts the auto-hide countdown that showAutoPauseDialog
     * cancelled.
     */
    private void addAutoPauseOption(SingleChoiceDialog dialog, int mins, int textId, TextView control)
    {
        dialog.addItem(textId, new Runnable()
        {
            @Override
            public void run()
            {
                // Writes the raw minute value. 0, 300 and -1 are the only values the dialog
                // offers, matching the index mapping in showAutoPauseDialog.
                Prefs.setAutopauseMode(mins);

                refreshAutoPause(control);

                refresh();
            }
        });
    }

    /**
     * Static so that showOrientationChooser can be used without a ControlPanel. The chosen mode is
     * stored first, and only then does the caller's callback run, so the callback already sees the
     * new orientation.
     */
    private static void addOrientationOption(SingleChoiceDialog dialog, int mode, int textId, Runnable callback)
    {
        dialog.addItem(textId, new Runnable()
        {
            @Override
            public void run()
            {
                AppSettings.setScreenOrientation(mode);

                // The callback is run through ThreadUtils.runSafe instead of directly. Callers
                // such as showOrientationDialog use it to rewrite the label and to apply the
                // orientation.
                ThreadUtils.runSafe(callback);
            }
        });
    }

    /**
     * Repaints the flashlight button from live TrackingManager state. With bForce false it returns
     * early unless the motion state or the auto state changed since the last repaint, so the
     * frequent calls from updateFlashlightState stay cheap.
     */
    private void updateFlashlightButton(boolean bForce)
    {
        if (views.flashlightButton != null)
        {
            // The checked state comes from isMotionActive2 and the auto badge from
            // isFlashlightAuto. Both are converted to ints so they can be compared with the cached
            // fields.
            final int nFlashlightState = MyUtils.toInt(TrackingManager.isMotionActive2());
            final int nFlashlightAutoState = MyUtils.toInt(TrackingManager.isFlashlightAuto());

            // The cache is updated only inside this branch, so an unforced call with unchanged
            // states leaves the button and the cache as they are.
            if (bForce
                    || (nFlashlightState != this.nFlashlightState)
                    || (nFlashlightAutoState != this.nFlashlightAutoState))
            {
                views.flashlightButton.setChecked(MyUtils.longToBool(nFlashlightState));

                this.nFlashlightState = nFlashlightState;
                this.nFlashlightAutoState = nFlashlightAutoState;

                int nResId;

                // Picks one of four icons. Motion active and auto on gives btn_flashlight_on_auto,
                // active and auto off gives btn_flashlight_on, inactive and auto on gives
                // btn_flashlight_off_auto, and inactive and auto off gives btn_flashlight_off.
                if (MyUtils.longToBool(nFlashlightState))
                {
                    nResId = (MyUtils.longToBool(nFlashlightAutoState) ? R.drawable.btn_flashlight_on_auto : R.drawable.btn_flashlight_on);
                } else
                {
                    nResId = (MyUtils.longToBool(nFlashlightAutoState) ? R.drawable.btn_flashlight_off_auto : R.drawable.btn_flashlight_off);
                }

                views.flashlightButton.setIcon(nResId);
            }
        }
    }

    /**
     * Pads the scroll content by the host panel's inset so the controls stay clear of it. This
     * runs only when the host Activity is a MapPanel and the scroll view exists. A false return
     * from isTouchInside leaves the previous padding in place.
     */
    private void updateDrawerPadding()
    {
        if (MyUtils.isNotNull(scrollView) && (activity instanceof MapPanel))
        {
            final Rect inset = new Rect();
            final MapPanel panel = ((MapPanel) activity);

            // The Rect passed in is the one whose edges are applied as padding when this call
            // returns true.
            if (panel.isTouchInside(inset))
            {
                scrollView.setPadding(inset.left, inset.top, inset.right, inset.bottom);

                // An unchanged inset skips the scroll, so repeated updateAll passes do not pull
                // the list back to the top while the user is scrolling it.
                if (!padding.equals(inset))
                {
                    scrollToTop();

                    padding.set(inset);
                }
            }
        }
    }

    /**
     * Opens ActivitySettings on the sound page. nSoundSettingId travels as an extra under the same
     * key as the action string. The callers here pass -1 for the master sounds switch and the
     * volumes button, 6 for speech, 4 for effects, 5 for alarms and 3 for tallies. A null context
     * is ignored.
     */
    public static void openSoundSettings(Context context, final int nSoundSettingId)
    {
        if (context != null)
        {
            final Intent myIntent = new Intent(context, ActivitySettings.class);
            // ActivitySettings picks the page from this action string. The extra below carries the
            // id, and each caller chooses it.
            myIntent.setAction("com.dorvero.intent.action.settingsSound");
            myIntent.putExtra("com.dorvero.intent.action.settingsSound", nSoundSettingId);

            context.startActivity(myIntent);
        }
    }

    /**
     * Opens the tracking settings page. Every option-group control in bindOptionViews uses it as
     * its long-click target. A null activity is ignored.
     */
    public void openTrackingSettings(Activity activity)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, ActivitySettings.class);
            intent.setAction("com.dorvero.intent.action.settingsTracking");

            activity.startActivity(intent);
        }
    }

    /**
     * Long-click target for the pocket and waving buttons. It differs from the methods next to it
     * only in the action string.
     */
    public void openDisplaySettings(Activity activity)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, ActivitySettings.class);
            intent.setAction("com.dorvero.intent.action.settingsDisplayGeneral");

            activity.startActivity(intent);
        }
    }

    /**
     * Long-click target for the steady-screen button.
     */
    public void openSteadyScreenSettings(Activity activity)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, ActivitySettings.class);
            intent.setAction("com.dorvero.intent.action.settingsDisplaySteadyScreen");

            activity.startActivity(intent);
        }
    }

    /**
     * Long-click target for the screensaver button.
     */
    public void openScreenSaverSettings(Activity activity)
    {
        if (activity != null)
        {
            Intent intent = new Intent(activity, ActivitySettings.class);
            intent.setAction("com.dorvero.intent.action.settingsDisplayScreenSaver");

            activity.startActivity(intent);
        }
    }

    /**
     * Called after the HUD mode switch writes its preference. It asks ActivityMain to apply
     * mirroring, and does nothing when the host is another kind of Activity.
     */
    private void openMainMenu()
    {
        final Activity activity = findActivity();

        if (activity instanceof ActivityMain)
        {
            ((ActivityMain) activity).applyMirroring();
        }
    }

    /**
     * Starts a screenshot behind a cancelable, indeterminate progress dialog. The map capture is
     * requested only from the dialog's show listener, so it never starts before the dialog is
     * visible.
     */
    private void startScreenshot()
    {
        // Shared cancel flag for the whole screenshot pipeline. Dismissing the dialog sets it,
        // whether by back, by a touch outside or by the final step's own dismiss, and each later
        // step checks it before doing work.
        final AtomicBoolean bCancelled = new AtomicBoolean(false);

        final ProgressDialogBuilder progressDialogBuilder = UiUtils.createSettingsDialog(activity);
        progressDialogBuilder.setTitleText(AppUtils.getCachedString(R.string.dialogWaitTitle));
        progressDialogBuilder.setMessageText(AppUtils.getCachedString(R.string.dialogScreenshotPreparing));
        progressDialogBuilder.setIndeterminate(true);
        progressDialogBuilder.setCancelable(true);
        progressDialogBuilder.setCanceledOnTouchOutside(true);

        // Every dismissal sets the flag. After a finished save the flag is set as well, but by
        // then the pipeline has no steps left to skip.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                bCancelled.set(true);
            }
        };

        final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The dialog interface is passed down so the last save step can dismiss this same
                // dialog when it is done.
                requestScreenshot(dialogInterface, bCancelled);
            }
        };

        progressDialogBuilder.setOnDismiss(dismissListener);
        progressDialogBuilder.setOnShowListener(showListener);

        progressDialogBuilder.show();
    }

    private void requestScreenshot(final DialogInterface dialogInterface, final AtomicBoolean bCancelled)
    {
        // Only a MapPanel host can produce the bitmap. Its callback passes the bitmap on to
        // saveScreenshotFile, together with the same dialog and cancel flag.
        if (activity instanceof MapPanel)
        {
            MapLayerState.ScreenshotCallback callback = new MapLayerState.ScreenshotCallback()
            {
                @Override
                public void onScreenshot(Bitmap bitmap)
                {
                    saveScreenshotFile(bitmap, dialogInterface, bCancelled);
                }
            };

            ((MapPanel) activity).handleMenuItem(callback, bCancelled);
        }
    }

    /**
     * Saves the captured bitmap as a PNG in the tracking data directory and then shares it. The
     * name is a second-resolution time stamp plus _ub_screenshot.png, so two captures within the
     * same second produce the same file name.
     */
    private void saveScreenshotFile(final Bitmap bitmap, final DialogInterface dialogInterface, final AtomicBoolean bCancelled)
    {
        final File outputDir = TrackingManager.getDataDir(activity);
        final String uniqueStamp = DocumentOps.formatSecondStamp(MyUtils.getCurrentTimeMillis());
        final File saveFile = new File(outputDir, uniqueStamp + "_ub_screenshot.png");
        // Carries the save result from the writing runnable to the final runnable. The two run
        // separately, so a local boolean could not be shared between them.
        final AtomicBoolean bSaveSuccess = new AtomicBoolean(false);

        // When the user cancelled before the bitmap arrived, no task is created at all.
        if (!bCancelled.get())
        {
            // The three runnables are handed over in this order. Each one first checks the cancel
            // flag again, so a dismissal between steps stops the rest of the pipeline.
            AsyncTasks.createRunnableTask
            (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The first runnable only checks the cancel flag and returns.
                            if (bCancelled.get())
                            {
                                return;
                            }
                        }
                    },

                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (bCancelled.get())
                            {
                                return;
                            }

                            // The save result is stored here and not acted on, because the final
                            // runnable is the one that shares the file or reports the failure.
                            bSaveSuccess.set(FileUtils.saveBitmapPng(bitmap, saveFile));
                        }
                    },

                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If the dialog was dismissed by then, the final runnable neither
                            // shares nor dismisses. The dialog is already gone, because the flag
                            // is only ever set by its dismiss listener.
                            if (bCancelled.get())
                            {
                                return;
                            }

                            if (bSaveSuccess.get())
                            {
                                final Activity activity = ControlPanel.this.activity;

                                // The file is shared through a content URI from FileProvider with
                                // this authority, not through a raw file path.
                                ViewUtils.shareImage(activity, FileProvider.getUriForFile(activity, "com.dorvero.urbanbiker.fileprovider", saveFile));
                            } else
                            {
                                TrackingManager.showToastText(R.string.generalError);
                            }

                            // Closes the progress dialog on both success and failure. This also
                            // fires the dismiss listener, which sets the cancel flag after the
                            // work is done.
                            ViewUtils.dismiss(dialogInterface);
                        }
                    }
            );
        }
    }

    /**
     * Writes the label for the stored auto-pause mode, looked up through the pref_autopause_modes
     * entry and value arrays. A null control is ignored.
     */
    private void setAutoPauseText(TextView control)
    {
        if (control != null)
        {
            final long nAutoPauseMode = Prefs.getAutopauseMode();
            // The value array is matched against the mode and the entry at the same position is
            // returned as the label text.
            final String sModes = MyUtils.getArrayEntry(findActivity(), nAutoPauseMode, R.array.pref_autopause_modes, R.array.pref_autopause_modes_values);

            ViewUtils.setText(control, sModes);
        }
    }

    /**
     * Shows the three auto-pause choices with the current mode checked. The item runnables store
     * the choice and refresh the label passed in here.
     */
    private void showAutoPauseDialog(TextView control)
    {
        final SingleChoiceDialog dialog = new SingleChoiceDialog(findActivity());

        dialog.setTitle(R.string.pref_category_autopause_title);

        // The order of these three calls fixes the item indices that nChecked relies on, so
        // reordering them requires changing the index mapping below.
        addAutoPauseOption(dialog, 0, R.string.pref_autopause_modes_0, control);
        addAutoPauseOption(dialog, 300, R.string.pref_autopause_modes_1, control);
        addAutoPauseOption(dialog, -1, R.string.pref_autopause_modes_2, control);

        final long nAutoPauseMode = Prefs.getAutopauseMode();
        // The auto-pause options were added at indices 0, 1 and 2 for the values 0, 300 and -1.
        // Any negative mode maps to index 2, exactly 0 maps to index 0, and every positive mode
        // maps to index 1 even when it is not 300. The checked item is the one matching the
        // current mode.
        final int nChecked = (nAutoPauseMode < 0) ? 2 : ((nAutoPauseMode == 0) ? 0 : 1);

        // Positive modes other than 300 still check the middle item. For example a stored 600
        // checks index 1, and picking that item writes 300.
        dialog.setCheckedItem(nChecked);

        dialog.build();

        // The drawer must not close while the dialog is open. Choosing an item runs refresh
        // through addAutoPauseOption, which starts the countdown again.
        cancelAutoHide();
    }

    /**
     * Maps a stored orientation mode to its label resource. 1 to 4 map to portrait, landscape,
     * reverse portrait and reverse landscape. Any other value, including 0 and out-of-range
     * numbers, gives the auto label.
     */
    public static int getOrientationLabel(int mode)
    {
        switch (mode)
        {
            case 1:
                return (R.string.dialogScreenOrientationPortrait);

            case 2:
                return (R.string.dialogScreenOrientationLandscape);

            case 3:
                return (R.string.dialogScreenOrientationReversePortrait);

            case 4:
                return (R.string.dialogScreenOrientationReverseLandscape);

            default:
                return (R.string.dialogScreenOrientationAuto);
        }
    }

    /**
     * Enables or disables only the thermo-baro button. Callers pass the barometric altitude
     * setting, because that button only applies when barometric altitude is on.
     */
    private void setThermoBaroEnabled(boolean b)
    {
        if (views.thermoBaroButton != null)
        {
            views.thermoBaroButton.setEnabled(b);
        }
    }

    /**
     * Enables or disables the sound-dependent buttons together with the master sounds switch. The
     * master switch itself and the flashlight button are left out, so they stay usable while
     * sounds are off.
     */
    private void setControlButtonsEnabled(boolean b)
    {
        if (views.speechSwitch != null)
        {
            views.speechSwitch.setEnabled(b);
        }

        if (views.autoBellSwitch != null)
        {
            views.autoBellSwitch.setEnabled(b);
        }

        if (views.roarSwitch != null)
        {
            views.roarSwitch.setEnabled(b);
        }

        if (views.effectsButton != null)
        {
            views.effectsButton.setEnabled(b);
        }

        if (views.alarmsButton != null)
        {
            views.alarmsButton.setEnabled(b);
        }

        if (views.talliesButton != null)
        {
            views.talliesButton.setEnabled(b);
        }

        if (views.volumesButton != null)
        {
            views.volumesButton.setEnabled(b);
        }
    }

    /**
     * Shows the five orientation choices and runs callback after one is stored. Static and
     * dependent only on the passed Activity, so it can be opened from outside the drawer.
     */
    public static void showOrientationChooser(Activity activity, final Runnable callback)
    {
        final SingleChoiceDialog dialog = new SingleChoiceDialog(activity);

        dialog.setTitle(R.string.controlPanelScreenOrientation);
        // The icon is tinted through TrackingManager before it is given to the dialog.
        dialog.setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_screen_rotation));

        // Items are added in mode order 0..4, so the item index equals the orientation mode.
        // setCheckedItem below depends on that to check the current orientation.
        addOrientationOption(dialog, 0, R.string.dialogScreenOrientationAuto, callback);
        addOrientationOption(dialog, 1, R.string.dialogScreenOrientationPortrait, callback);
        addOrientationOption(dialog, 2, R.string.dialogScreenOrientationLandscape, callback);
        addOrientationOption(dialog, 3, R.string.dialogScreenOrientationReversePortrait, callback);
        addOrientationOption(dialog, 4, R.string.dialogScreenOrientationReverseLandscape, callback);

        // The entry for the orientation that is already active is checked.
        dialog.setCheckedItem(AppSettings.getScreenOrientation());

        // The dialog is created and shown by build. Until then the items, the title and the
        // checked index are only collected.
        dialog.build();
    }

    /**
     * Fills the GPS interval label. The entry matching the stored update frequency in the
     * pref_gps_update_freq arrays is inserted into the pref_gps_update_freq_title format string. A
     * null control is ignored.
     */
    private void setGpsIntervalText(TextView control)
    {
        if (control != null)
        {
            final double dInterval = Prefs.getGpsUpdateFreq();
            final String sFreq = String.format(getStringRes(R.string.pref_gps_update_freq_title), MyUtils.getArrayEntryForDouble(findActivity(), dInterval, R.array.pref_gps_update_freq_entries, R.array.pref_gps_update_freq_values));

            ViewUtils.setText(control, sFreq);
        }
    }

    /**
     * Opens the orientation chooser from the drawer. Its callback rewrites the label, applies the
     * orientation and restarts the auto-hide countdown. The countdown is cancelled here so the
     * drawer does not close while the chooser is showing.
     */
    private void showOrientationDialog(TextView control)
    {
        showOrientationChooser(findActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                refreshOrientation(control);

                refresh();
            }
        });

        cancelAutoHide();
    }

    /**
     * Unlike the other label setters, this one has no null check of its own and passes control
     * straight to ViewUtils.setText.
     */
    private void setOrientationText(TextView control)
    {
        final int nModeText = getOrientationLabel(AppSettings.getScreenOrientation());

        ViewUtils.setText(control, nModeText);
    }

    /**
     * Called after the pocket, waving or screensaver mode changes. On a MapPanel host it calls
     * collapse, and on any other host it does nothing.
     */
    public void updateScreenModes()
    {
        Activity activity = findActivity();

        if (activity instanceof MapPanel)
        {
            ((MapPanel) activity).collapse();
        }
    }

    /**
     * Body is identical to updateScreenModes. refreshOrientation calls it after applying a new
     * orientation.
     */
    public void refreshActivityMenu()
    {
        Activity activity = findActivity();

        if (activity instanceof MapPanel)
        {
            ((MapPanel) activity).collapse();
        }
    }

    /**
     * Shows the power parameter summary built by GpsSettingsFragment. The power parameter dialog
     * callback calls it again to refresh the label.
     */
    private void setPowerParamsText(TextView control)
    {
        if (control != null)
        {
            final String sSummary = GpsSettingsFragment.getPowerParamsSummary();
            ViewUtils.setText(control, sSummary);
        }
    }

    /**
     * The weights summary is formatted in the user's chosen weight units, so it is rebuilt on each
     * update instead of being cached.
     */
    private void setPowerWeightsText(TextView control)
    {
        if (control != null)
        {
            final String sSummary = GpsSettingsFragment.getPowerWeightsSummary(AppPrefs.getWeightUnits());
            ViewUtils.setText(control, sSummary);
        }
    }

    /**
     * Mode 1 gets the plain steady-screen icon. Every other mode, including -1 for off, gets the
     * auto icon. Whether the mode is off is shown by the button's checked state, not by this icon.
     */
    private void setSteadyScreenIcon(int mode)
    {
        if (views.steadyScreenModeButton != null)
        {
            if (mode != 1)
            {
                views.steadyScreenModeButton.setIcon(R.drawable.ic_steady_screen_auto);
                return;
            }

            views.steadyScreenModeButton.setIcon(R.drawable.ic_steady_screen);
        }
    }

    /**
     * Builds the text for the six stored volume levels. Each level is an int in tenths: 0 or below
     * shows the off text, 10 or above shows the max text, and anything between is divided by 10
     * and printed with one decimal. For example, 7 gives 0.7, 12 gives max and -1 gives off.
     * Static, so it can be used without a drawer.
     */
    public static String buildVolumeSummary()
    {
        // The scale that turns the stored ints into fractions. It is also the threshold at which a
        // level shows as max.
        final double maxLevelFraction = 10;

        final int nBellLevelInt = Prefs.getBellVolume();
        final String sBellLevelText = (nBellLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nBellLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nBellLevelInt / maxLevelFraction, 1));

        final int nRoarLevelInt = Prefs.getRoaringVolume();
        final String sRoarLevelText = (nRoarLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nRoarLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nRoarLevelInt / maxLevelFraction, 1));

        final int nTallyLevelInt = Prefs.getSoundEffectsTallyVolume();
        final String sTallyLevelText = (nTallyLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nTallyLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nTallyLevelInt / maxLevelFraction, 1));

        final int nEffectsLevelInt = Prefs.getSoundEffectsVolume();
        final String sEffectsLevelText = (nEffectsLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nEffectsLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nEffectsLevelInt / maxLevelFraction, 1));

        final int nAlarmLevelInt = Prefs.getSoundEffectsAlarmVolume();
        final String sAlarmLevelText = (nAlarmLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nAlarmLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nAlarmLevelInt / maxLevelFraction, 1));

        final int nSpeechLevelInt = Prefs.getSoundEffectsSpeechVolume();
        final String sSpeechLevelText = (nSpeechLevelInt <= 0) ? AppUtils.getCachedString(R.string.pref_text_off) : ((nSpeechLevelInt >= maxLevelFraction) ? AppUtils.getCachedString(R.string.pref_text_max) : MyUtils.formatDecimal(nSpeechLevelInt / maxLevelFraction, 1));

        // The format string receives the values in this fixed order: bell, roar, tally, effects,
        // alarm, speech. Reordering the arguments changes which level appears in which slot.
        return String.format(AppUtils.getCachedString(R.string.pref_volume_summary_text), sBellLevelText, sRoarLevelText, sTallyLevelText, sEffectsLevelText, sAlarmLevelText, sSpeechLevelText);
    }

    /**
     * Called from updateControls and from the volumes dialog callback, so the summary follows
     * every change made in that dialog.
     */
    private void setVolumeValuesText(TextView control)
    {
        ViewUtils.setText(control, buildVolumeSummary());
    }

    private String getStringRes(int textId)
    {
        return AppUtils.getCachedString(textId);
    }

    /**
     * Calls toggleFlashlight on the tracker instance. When getInstance returns null, nothing
     * happens.
     */
    private void pauseRide()
    {
        final TrackingManager tracker = TrackingManager.getInstance();

        if (tracker != null)
        {
            // Only handleFlashlightClick reaches this, and only when isFlashlightOn is true and
            // the flashlight button preference is on.
            tracker.toggleFlashlight();
        }
    }

    /**
     * The on-state is read from TrackingManager.isMotionActive2, the same value
     * updateFlashlightButton uses for the checked state.
     */
    private boolean isFlashlightOn()
    {
        return TrackingManager.isMotionActive2();
    }

    /**
     * Negative values disable the flashlight button and positive values enable it. Zero leaves the
     * current state unchanged. Nothing happens before bindSoundViews has found the button.
     */
    public void setFlashlightEnabled(int nEnabled)
    {
        if (nEnabled < 0)
        {
            if (views.flashlightButton != null)
            {
                views.flashlightButton.setEnabled(false);
            }
        } else if (nEnabled > 0)
        {
            if (views.flashlightButton != null)
            {
                views.flashlightButton.setEnabled(true);
            }
        }
    }

    /**
     * Repaints every option-group control from stored preferences. It writes states only and never
     * fires this class's click handlers. It runs inside updateAll, and so on every drawer state
     * change while the drawer is open.
     */
    public void updateOptionButtons()
    {
        if (views.useLocationButton != null)
        {
            // The button shows location as allowed, so it is checked when the prohibit flag is
            // false.
            views.useLocationButton.setCheckedState(!Prefs.getProhibitLocation(), false);
        }

        if (views.fenceguardButton != null)
        {
            views.fenceguardButton.setCheckedState(Prefs.getFenceGuard(), false);
        }

        // The thermo-baro button is enabled only while barometric altitude is on. The barometric
        // altitude click handler keeps it in step after each change.
        setThermoBaroEnabled(Prefs.getBarometricAltitude());

        setGpsIntervalText(views.gpsUpdateIntervalText);

        setAutoPauseText(views.autoPauseModeText);

        if (views.gpsSleepButton != null)
        {
            views.gpsSleepButton.setCheckedState(Prefs.getGnssAutomaticSleep(), false);
        }

        if (views.gnssNoiseOffButton != null)
        {
            views.gnssNoiseOffButton.setCheckedState(Prefs.getGnssActivityRecognition(), false);
        }

        if (views.baroAltitudeButton != null)
        {
            views.baroAltitudeButton.setCheckedState(Prefs.getBarometricAltitude(), false);
        }

        if (views.thermoBaroButton != null)
        {
            views.thermoBaroButton.setCheckedState(Prefs.getBaroAltitudeUsesTemperature(), false);
        }

        setPowerWeightsText(views.powerWeightsText);

        setPowerParamsText(views.powerParamsText);

        if (views.autoTerrainSwitch != null)
        {
            views.autoTerrainSwitch.setCheckedSilent(Prefs.getAutoTerrainEnable());
        }

        if (views.gpsIntervalAdaptiveSwitch != null)
        {
            views.gpsIntervalAdaptiveSwitch.setCheckedSilent(Prefs.getGpsIntervalAdaptive());
        }
    }

    /**
     * Thin wrapper over TrackingManager.canRoar. onRoarClick uses it to decide between roaring and
     * showing the info toast.
     */
    private boolean canRoar()
    {
        return TrackingManager.canRoar();
    }

    /**
     * Binds and paints the whole drawer. It needs setDrawerLayout to have run first, because every
     * bind call uses scrollView as its root and skips all work when it is null.
     */
    public void bindAll()
    {
        // Stores the tracker instance in the static field, creating it through getOrCreate when
        // needed, before any control is wired to it.
        s_tracker = TrackingManager.getOrCreate(activity);

        // The three bind steps only find views and attach listeners. The states are painted
        // afterwards by updateAll, once every group has been found.
        bindDisplayViews(scrollView);

        bindSoundViews(scrollView);

        bindOptionViews(scrollView);

        // Paints all controls from preferences. The dashboard, insets and padding follow, because
        // they depend on the bound views.
        updateAll();

        updateMapDashboard(scrollView);

        // Asks the scroll view to receive window insets again.
        requestInsets();

        // updateAll already ends with this call. This second call runs after requestInsets.
        updateDrawerPadding();
    }

    /**
     * Repaints all control groups from stored state. It is safe to call repeatedly: the drawer
     * listener calls it on every state change while the drawer is open, and the map toggle calls
     * it after switching the view.
     */
    public void updateAll()
    {
        updateDisplayButtons();

        updateControls();

        updateOptionButtons();

        setSteadyScreenIcon(Prefs.getSteadyScreenMode());

        // Forced, so the flashlight button is repainted even while the drawer is closed and even
        // when the cached states match.
        updateFlashlightState(true);

        updateDrawerPadding();
    }

    /**
     * Rewrites the auto-pause label and then registers user activity through TrackingManager.
     */
    private void refreshAutoPause(TextView control)
    {
        setAutoPauseText(control);

        // Tells TrackingManager that the user interacted. Nearly every handler in this class calls
        // it after changing a setting.
        TrackingManager.registerUserActivity();
    }

    /**
     * Runs after a new orientation is stored: it rewrites the label, applies the orientation to
     * the host Activity through ActivityMain, registers user activity and collapses a MapPanel
     * host.
     */
    private void refreshOrientation(TextView control)
    {
        setOrientationText(control);
        // The stored orientation is applied to the Activity here. Storing it in AppSettings alone
        // does not rotate the screen.
        ActivityMain.applyScreenOrientation(findActivity());

        //================================

        TrackingManager.registerUserActivity();

        refreshActivityMenu();
    }

    /**
     * A short click toggles through pauseRide only when isFlashlightOn is true and the flashlight
     * button preference is on. In every other case it shows the info toast and changes nothing.
     */
    private void handleFlashlightClick(final View switchView)
    {
        // For example, when motion is not active, a click only shows the toast, even if the
        // flashlight button preference is on.
        if (isFlashlightOn() && Prefs.getButtonFlashlightShow())
        {
            pauseRide();

            TrackingManager.registerUserActivity();
        } else
        {
            // The long press path, gated by RepeatingLongPress, is the one that opens the
            // flashlight menu.
            flashlightToast.execute(true);
        }
    }

    /**
     * Opens the flashlight menu through the tracker. It is reached from the RepeatingLongPress
     * callback once that callback's gate allows the press.
     */
    private void handleMenuClick(final View switchView)
    {
        TrackingManager.registerUserActivity();

        final TrackingManager tracker = TrackingManager.getInstance();

        if (tracker != null)
        {
            tracker.openFlashlightMenu(activity);
        }
    }

    /**
     * Applies a change of the automatic theme preference. On a MapPanel host it calls onShown on
     * every UI activity TrackingManager knows. On other hosts it recreates the UI.
     */
    public void onAutoThemeChanged()
    {
        // The check is on this drawer's own host, but the onShown calls below reach every UI
        // activity, not just this one.
        if (findActivity() instanceof MapPanel)
        {
            TrackingManager.forEachUiActivity(new TrackingManager.ItemAction()
            {
                @Override
                public <T extends MapPanel> void apply(T panel)
                {
                    panel.onShown();
                }
            });
        } else
        {
            // Taken when the host is not a MapPanel.
            TrackingManager.recreateUi();
        }
    }

    /**
     * A short click toggles the automatic bell only while it is already on. When it is off, the
     * click shows an info toast instead, so a short click can turn it off but never on. The long
     * click calls toggleAutoBell directly and works both ways.
     */
    public void onAutoBellClick(View switchView)
    {
        if (Prefs.getBellAutomatic())
        {
            toggleAutoBell(switchView);
        } else
        {
            autoBellToast.execute(true);
        }
    }

    /**
     * Flips the stored automatic-bell flag and paints the button from the value read back from
     * Prefs, not from the local newState. It does not check the button for null, and is reached
     * from that button's listeners.
     */
    public void toggleAutoBell(View switchView)
    {
        final boolean newState = !Prefs.getBellAutomatic();

        Prefs.setBellAutomatic(newState);

        views.autoBellSwitch.setChecked(Prefs.getBellAutomatic());

        TrackingManager.registerUserActivity();

        refresh();
    }

    /**
     * When roaring is possible, roaring type 1 triggers a roar right away and then relabels the
     * button from the roaring mode. Mode 0 also toggles the roar state, and any other mode shows
     * the constant label without toggling. Other types only toggle. When roaring is not possible,
     * only the info toast is shown.
     */
    public void onRoarClick(View switchView)
    {
        if (canRoar())
        {
            // Type 1 triggers a roar sound first, even when the tracker lookup fails for the
            // toggle that follows.
            if (Prefs.getRoaringType() == 1)
            {
                final TrackingManager tracker = TrackingManager.getInstance();

                if (tracker != null)
                {
                    tracker.triggerRoar();
                }

                // The label is written on every type-1 click, so it always follows the current
                // roaring mode.
                final int roarMode = Prefs.getRoaringMode();

                if (roarMode == 0)
                {
                    ViewUtils.setText(views.roarSwitch.text, R.string.controlPanelSoundRoar);

                    toggleRoar(switchView);
                } else
                {
                    // In this branch the roar state is not toggled, so the checked state of the
                    // button stays as it was.
                    ViewUtils.setText(views.roarSwitch.text, R.string.roarModeConstant);

                    {
                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                }
            } else
            {
                toggleRoar(switchView);
            }
        } else
        {
            roarToast.execute(true);
        }
    }

    /**
     * The tracker toggles the roar sound, and the checked state is then read back from the stored
     * roaring state, where any non-zero value counts as on. If the tracker is missing, the button
     * still repaints from the unchanged preference.
     */
    public void toggleRoar(View switchView)
    {
        final TrackingManager tracker = TrackingManager.getInstance();

        if (tracker != null)
        {
            tracker.toggleRoarSound();
        }

        // The state is read after the toggle so the button matches what the tracker stored, not a
        // value guessed here.
        final boolean newState = (Prefs.getRoaringState() != 0);

        views.roarSwitch.setChecked(newState);

        TrackingManager.registerUserActivity();

        refresh();
    }

    /**
     * Scrolls the drawer content back to the top. updateDrawerPadding uses it after the padding
     * changes.
     */
    public void scrollToTop()
    {
        if (scrollView != null)
        {
            // Posted rather than run at once, so the scroll happens after the view has processed
            // the pending padding change.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.smoothScrollTo(0, 0);
                }
            });
        }
    }

    /**
     * Closes the drawer attached at the END edge. Exceptions from DrawerLayout are logged and not
     * thrown, so callers such as the screenshot button carry on.
     */
    public void closeDrawerAnimated(boolean bAnimate)
    {
        try
        {
            if (drawerLayout != null)
            {
                // Screenshot passes false so the drawer is gone at once instead of sliding out
                // over the capture.
                drawerLayout.closeDrawer(Gravity.END, bAnimate);
            }
        } catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Stops a pending auto-close. Dialog-opening paths call it so the drawer stays open behind the
     * dialog.
     */
    protected void cancelAutoHide()
    {
        TrackingManager.removeFromHandler(drawerCheckTask);
    }

    /**
     * Restarts the countdown: the pending task is removed before it is posted again. Interactions
     * at 0 s and at 5 s therefore close the drawer at about 17 s, not 12 s.
     */
    protected void scheduleAutoHide()
    {
        cancelAutoHide();

        TrackingManager.postDelayedToUi(drawerCheckTask, autoHideDelay);
    }

    /**
     * The call every interaction makes to push back the auto-close. It only reschedules and
     * repaints nothing.
     */
    public void refresh()
    {
        scheduleAutoHide();
    }

    /**
     * Shown after barometric altitude is turned on. Confirming does nothing by itself. Every
     * dismissal runs refresh, which restarts the auto-hide countdown cancelled at the end of this
     * method.
     */
    public void showBaroAltitudeNotice()
    {
        final ConfirmDialog dialog = new ConfirmDialog(findActivity());

        dialog

                .setPositiveButton(R.string.buttonUnderstand, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })

                .setCancelable()
                .setIcon(TrackingManager.createIconDrawable(findActivity(), R.drawable.ic_dialog_alert, null))
                .setTitle(R.string.dialogBaroAltitudeNoticeTitle)
                .setMessage(R.string.dialogBaroAltitudeNoticeMessage)
                .setOnDismiss(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        refresh();
                    }
                })
        ;

        // The dialog is created and shown by build, after the chained setters have collected its
        // parts.
        dialog.build();

        // Cancelled after build, so the drawer cannot auto-close while the notice is on screen.
        cancelAutoHide();
    }

    /**
     * Same pattern as the barometric notice. It is shown only when the thermo-baro option goes
     * from off to on.
     */
    public void showThermoBaroNotice()
    {
        final ConfirmDialog dialog = new ConfirmDialog(findActivity());

        dialog

                .setPositiveButton(R.string.buttonUnderstand, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })

                .setCancelable()
                .setIcon(TrackingManager.createIconDrawable(findActivity(), R.drawable.ic_dialog_alert, null))
                .setTitle(R.string.dialogThermoBarometerNoticeTitle)
                .setMessage(R.string.dialogThermoBarometerNoticeMessage)
                .setOnDismiss(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        refresh();
                    }
                })
        ;

        // Built and shown here. Its dismiss listener restarts the countdown cancelled just below.
        dialog.build();

        cancelAutoHide();
    }

    /**
     * Reports whether the END drawer is open. A missing DrawerLayout or an exception from it
     * counts as closed.
     */
    public boolean isDrawerOpen()
    {
        try
        {
            return (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.END);
        } catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return false;
    }

    /**
     * Opens the END drawer with animation. The drawer listener then sets drawerOpen, binds the map
     * dashboard and starts the auto-hide countdown.
     */
    public void openDrawer()
    {
        try
        {
            if (drawerLayout != null)
            {
                drawerLayout.openDrawer(Gravity.END, true);
            }
        } catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Animated close, used by the auto-hide task and by toggleDrawer.
     */
    public void closeDrawer()
    {
        closeDrawerAnimated(true);
    }

    /**
     * Opens or closes the END drawer based on isDrawerOpen. Errors are logged and not thrown.
     */
    public void toggleDrawer()
    {
        try
        {
            if (isDrawerOpen())
            {
                closeDrawer();
            } else
            {
                openDrawer();
            }
        } catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Hands the dashboard view and the drawer layout to the host's MapController. It is skipped
     * unless the host is a MapPanel that returns a controller. The parent argument is not read.
     */
    public void updateMapDashboard(View parent)
    {
        final MapController trackState = (activity instanceof MapPanel) ? ((MapPanel) activity).getTrackState() : null;

        if (trackState != null)
        {
            // Called again whenever the drawer opens and after the map is toggled.
            trackState.bindControls(null, drawerLayout, views.mapDashboard, null, true);
        }
    }

    /**
     * Attaches the drawer and finds the scroll view inside it. It must run before bindAll. Each
     * call adds another listener to the drawer and does not remove earlier ones.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout)
    {
        this.drawerLayout = drawerLayout;

        if (this.drawerLayout != null)
        {
            // The listener keeps drawerOpen and the auto-hide countdown in step with what the user
            // does to the drawer.
            this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
            {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    // Set before the dashboard update, so updateFlashlightState starts repainting
                    // as soon as the drawer shows.
                    drawerOpen.set(true);

                    updateMapDashboard(scrollView);

                    scheduleAutoHide();
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    // Closing stops the countdown, so a pending task cannot run against a drawer
                    // that is already closed.
                    drawerOpen.set(false);

                    cancelAutoHide();

                    // The layout may hold other drawers. Only closing the control drawer is
                    // reported to TrackingManager.
                    if (drawerView.getId() == R.id.controlDrawerLayout)
                    {
                        TrackingManager.onControlPanelClosed();
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState)
                {
                    // updateAll runs on every drag or settle step while the drawer is open, so
                    // changes made elsewhere show up here.
                    if (isDrawerOpen())
                    {
                        updateAll();
                    }

                    // Any drag of the drawer restarts the countdown, open or not.
                    scheduleAutoHide();
                }
            });


            // The same id is used by the close check above, so this ScrollView is the drawer view
            // whose closing is reported.
            this.scrollView = this.drawerLayout.findViewById(R.id.controlDrawerLayout);

            if (this.scrollView != null)
            {
                // Scrolling the list counts as interaction and pushes back the auto-close.
                scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
                {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                    {
                        refresh();
                    }
                });
            }
        }
    }

    /**
     * Finds the sound-group controls under rootView and wires their listeners. A short click
     * changes a setting, and a long click opens the matching sound settings page. A null root does
     * nothing, and each control missing from the layout is skipped.
     */
    public void bindSoundViews(View rootView)
    {
        if (rootView != null)
        {
            // Lookups are not null-checked here. The listener blocks below check each field before
            // use.
            views.soundsSwitch = (MySwitch) rootView.findViewById(R.id.soundsSwitch);
            views.masterVolumeSeek = (Slider) rootView.findViewById(R.id.masterVolumeSeek);
            views.masterVolumeIcon = (AutoSizeImageView) rootView.findViewById(R.id.masterVolumeIcon);
            views.speechSwitch = (ControlButton) rootView.findViewById(R.id.speechSwitch);
            views.autoBellSwitch = (ControlButton) rootView.findViewById(R.id.autoBellSwitch);
            views.roarSwitch = (ControlButton) rootView.findViewById(R.id.roarSwitch);
            views.flashlightButton = (ControlButton) rootView.findViewById(R.id.flashlightSwitch);
            views.effectsButton = (ControlButton) rootView.findViewById(R.id.effectsSwitch);
            views.alarmsButton = (ControlButton) rootView.findViewById(R.id.alarmsSwitch);
            views.talliesButton = (ControlButton) rootView.findViewById(R.id.talliesSwitch);
            views.volumeValues = (TextView) rootView.findViewById(R.id.volumeValues);
            views.volumesButton = rootView.findViewById(R.id.volumesButton);

            //=======================================================================

            if (views.soundsSwitch != null)
            {
                // Changes to the master sounds switch are stored at once and also enable or
                // disable the dependent buttons.
                views.soundsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The preference is written before onSoundsEnabledChanged, so
                        // TrackingManager reads the new value.
                        AppPrefs.setSoundsMasterSwitch(isChecked);

                        TrackingManager.onSoundsEnabledChanged();

                        final int nResId = isChecked ? R.string.toastSoundsEnabled : R.string.toastSoundsDisabled;
                        TrackingManager.showToastText(nResId);

                        // Keeps the dependent buttons usable only while sounds are on, the same
                        // rule updateControls applies.
                        setControlButtonsEnabled(isChecked);

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                // Returning true consumes the long click, so no normal click toggles the switch
                // afterwards.
                views.soundsSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), -1);

                        return true;
                    }
                });
            }

            //================================

            if (views.speechSwitch != null)
            {
                // Flips the stored speech flag and tells TrackingManager the sound setup changed.
                // The button then paints the value read back from Prefs.
                views.speechSwitch.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The new state comes from the stored flag, not from the button's checked
                        // state, so a button that is out of step cannot invert the meaning of a
                        // click.
                        final boolean newState = !Prefs.getSpeechMasterSwitch();

                        Prefs.setSpeechMasterSwitch(newState);

                        TrackingManager.onSoundsEnabledChanged();

                        views.speechSwitch.setChecked(Prefs.getSpeechMasterSwitch());

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.speechSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), 6);

                        return true;
                    }
                });
            }

            //================================

            if (views.autoBellSwitch != null)
            {
                // A short click goes through onAutoBellClick, which can only turn the automatic
                // bell off. The long click below toggles it either way.
                views.autoBellSwitch.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onAutoBellClick(v);
                    }
                });

                // Consumes the long click, so no short click follows it.
                views.autoBellSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        toggleAutoBell(v);

                        return true;
                    }
                });
            }

            //================================

            if (views.roarSwitch != null)
            {
                // A short click goes through onRoarClick with its type and mode rules. The long
                // click toggles the roar state directly.
                views.roarSwitch.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onRoarClick(v);
                    }
                });

                views.roarSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        toggleRoar(v);

                        return true;
                    }
                });
            }

            //================================

            if (views.flashlightButton != null)
            {
                // refresh runs before the click is handled, so the countdown restarts even when
                // the click only shows a toast.
                views.flashlightButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        refresh();

                        handleFlashlightClick(v);
                    }
                });

                // Both listeners come from the same RepeatingLongPress. The touch listener and
                // long-click listener together decide whether a press counts as a long press.
                views.flashlightButton.setOnLongClickListener(touchHandler.longClickListener);
                views.flashlightButton.setOnTouchListener(touchHandler.touchListener);
            }

            //================================

            if (views.effectsButton != null)
            {
                // The effects, alarms and tallies buttons follow one pattern: flip the stored
                // flag, paint the value read back, register activity and restart the countdown.
                // Their long clicks open sound settings with the ids 4, 5 and 3.
                views.effectsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final boolean newState = !Prefs.getSoundEffects();

                        Prefs.setSoundEffects(newState);

                        views.effectsButton.setChecked(Prefs.getSoundEffects());

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.effectsButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), 4);

                        return true;
                    }
                });
            }

            //================================

            if (views.alarmsButton != null)
            {
                // Toggles the alarm sound flag, repainted from the stored value.
                views.alarmsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final boolean newState = !Prefs.getSoundEffectsAlarm();

                        Prefs.setSoundEffectsAlarm(newState);

                        views.alarmsButton.setChecked(Prefs.getSoundEffectsAlarm());

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.alarmsButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), 5);

                        return true;
                    }
                });
            }

            //================================

            if (views.talliesButton != null)
            {
                // Toggles the tally sound flag, repainted from the stored value.
                views.talliesButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final boolean newState = !Prefs.getSoundEffectsTally();

                        Prefs.setSoundEffectsTally(newState);

                        views.talliesButton.setChecked(Prefs.getSoundEffectsTally());

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.talliesButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), 3);

                        return true;
                    }
                });
            }

            //================================

            if (views.volumesButton != null)
            {
                // Opens the volume dialog. Its callback rewrites the volume summary and restarts
                // the countdown, which is cancelled here while the dialog is open.
                views.volumesButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The callback is how changes made in the dialog reach the summary text
                        // under the button.
                        new VolumeDialogHelper(findActivity(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setVolumeValuesText(views.volumeValues);

                                refresh();
                            }

                        }).show();

                        TrackingManager.registerUserActivity();

                        cancelAutoHide();
                    }
                });

                views.volumesButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSoundSettings(findActivity(), -1);

                        return true;
                    }
                });
            }

            //================================
        }
    }

    /**
     * Repaints the sound group from preferences and rewires the master volume slider and its mute
     * icon. Because updateAll calls it repeatedly, the slider's listeners are cleared before new
     * ones are added, so they do not pile up.
     */
    public void updateControls()
    {
        // Enable states follow the master switch before the checked states are painted, matching
        // what the switch listener does on change.
        setControlButtonsEnabled(AppPrefs.isSoundsMasterSwitch());

        if (views.soundsSwitch != null)
        {
            views.soundsSwitch.setCheckedSilent(AppPrefs.isSoundsMasterSwitch());
        }

        if (views.speechSwitch != null)
        {
            views.speechSwitch.setCheckedState(Prefs.getSpeechMasterSwitch(), false);
        }

        if (views.autoBellSwitch != null)
        {
            views.autoBellSwitch.setCheckedState(Prefs.getBellAutomatic(), false);
        }

        if (views.roarSwitch != null)
        {
            views.roarSwitch.setCheckedState((Prefs.getRoaringState() != 0), false);
        }

        if (views.effectsButton != null)
        {
            views.effectsButton.setCheckedState(Prefs.getSoundEffects(), false);
        }

        if (views.alarmsButton != null)
        {
            views.alarmsButton.setCheckedState(Prefs.getSoundEffectsAlarm(), false);
        }

        if (views.talliesButton != null)
        {
            views.talliesButton.setCheckedState(Prefs.getSoundEffectsTally(), false);
        }

        // All slider work is skipped when the layout has no master volume slider, but the summary
        // text below is still written.
        if (views.masterVolumeSeek != null)
        {
            // Clearing first means each pass leaves exactly one change listener and one touch
            // listener on the slider.
            views.masterVolumeSeek.clearOnChangeListeners();
            views.masterVolumeSeek.clearOnSliderTouchListeners();
            // The slider is synced before the new change listener is added, so the value set here
            // is not handled by the listener added below.
            syncVolumeSlider();

            // The slider runs 0 to 10 and the master volume 0 to 1. For example, moving to 7 sets
            // a master volume of 0.7 and shows the sound-on icon.
            views.masterVolumeSeek.addOnChangeListener(new Slider.OnChangeListener()
            {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser)
                {
                    // Slider moves are applied to TrackingManager at once, on every value change,
                    // not only when the touch ends.
                    TrackingManager.setMasterVolume(value / 10.0);
                    setVolumeIcon(Math.round(value));
                    refresh();
                }
            });

            // Tapping the icon acts as a mute toggle that remembers the level it muted from.
            ViewUtils.setClickListener(views.masterVolumeIcon, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Switch the sound OFF and ON

                    final double oldLevel = TrackingManager.getMasterVolume();
                    // At zero it restores the saved level, bounded by MyUtils.clamp with 0.01 and
                    // 1, so a restore never lands back at zero. At any other level the current
                    // level is saved and the volume goes to 0.
                    if (oldLevel <= 0)
                    {
                        TrackingManager.setMasterVolume(MyUtils.clamp(0.01, AppPrefs.getMasterVolumeBeforeMute(), 1));
                    } else
                    {
                        AppPrefs.setMasterVolumeBeforeMute(oldLevel);

                        TrackingManager.setMasterVolume(0);
                    }

                    // Moves the slider and the icon to the level just set, so they match the new
                    // volume.
                    syncVolumeSlider();

                    TrackingManager.registerUserActivity();

                    refresh();
                }
            });

            // The end of a drag counts as interaction and restarts the auto-close countdown.
            views.masterVolumeSeek.addOnSliderTouchListener(new Slider.OnSliderTouchListener()
            {
                @Override
                public void onStartTrackingTouch(Slider slider)
                {
                }

                @Override
                public void onStopTrackingTouch(Slider slider)
                {
                    TrackingManager.registerUserActivity();

                    refresh();
                }
            });

            // Keep the drawer from closing while the slider is being dragged
            views.masterVolumeSeek.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // A press locks the drawer open so the horizontal drag moves the slider
                    // instead of the drawer, and release or cancel unlocks it. The event is then
                    // passed to the slider and consumed.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // No null check on drawerLayout here. These listeners are attached
                            // only after setDrawerLayout, which bindAll requires anyway.
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, scrollView);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, scrollView);
                            break;
                    }

                    // Forwarded by hand because returning true below consumes the event. Without
                    // this call the slider would never move.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }

        // Runs whether or not the slider exists, so the summary always matches the stored levels.
        setVolumeValuesText(views.volumeValues);
    }

    /**
     * Moves the slider to the stored volume and chooses the matching icon in one step.
     */
    protected void syncVolumeSlider()
    {
        setVolumeIcon(readVolumeValue());
    }

    /**
     * Level 0 or below shows the muted icon. Any positive level shows the normal one.
     */
    protected void setVolumeIcon(int volume)
    {
        if ( volume <= 0 )
        {
            UiUtils.setImageResourceSafe(views.masterVolumeIcon, R.drawable.ic_settings_sound_off);
        }
        else
        {
            UiUtils.setImageResourceSafe(views.masterVolumeIcon, R.drawable.ic_settings_sound);
        }
    }

    /**
     * Clamps the master volume to 0..1, scales it to the 0..10 slider range and truncates. For
     * example, 0.75 gives 7 and 1.4 gives 10. It writes the slider and returns the same int for
     * the icon. It has no null check on the slider, and is only called where the slider was found.
     */
    protected int readVolumeValue()
    {
        final int prefVolume = (int) (Math.max(0, Math.min(TrackingManager.getMasterVolume(), 1)) * 10);

        views.masterVolumeSeek.setValue(prefVolume);

        return prefVolume;
    }

    /**
     * Brightness counterpart of syncVolumeSlider, on a 0..100 scale.
     */
    protected void syncBrightnessSlider()
    {
        setBrightnessIcon(readBrightnessValue());
    }

    /**
     * The parameter holds a brightness value. 0 or below shows the brightness-off icon.
     */
    protected void setBrightnessIcon(int volume)
    {
        if ( volume <= 0 )
        {
            UiUtils.setImageResourceSafe(views.brightnessIcon, R.drawable.ic_settings_brightness_off);
        }
        else
        {
            UiUtils.setImageResourceSafe(views.brightnessIcon, R.drawable.ic_settings_brightness);
        }
    }

    /**
     * Clamps the stored brightness to 0..1 and scales it to 0..100, truncating. For example, 0.456
     * gives 45. It writes the slider and returns the int for the icon.
     */
    protected int readBrightnessValue()
    {
        final int prefBrightness = (int) (Math.max( 0, Math.min(AppPrefs.getScreenBrightness(), 1) ) * 100);

        views.brightnessSeek.setValue(prefBrightness);

        return prefBrightness;
    }

    /**
     * Repaints the display group from preferences and decides which map controls are visible. It
     * writes states only and does not fire this class's listeners.
     */
    public void updateDisplayButtons()
    {
        // Brightness mode 1 means custom brightness. Only then is the slider enabled and the icon
        // shown at full alpha. Otherwise the icon is drawn at half alpha.
        final boolean bCustomBrightness = (AppPrefs.getScreenBrightnessMode() == 1);
        if (views.brightnessModeSwitch != null)
        {
            views.brightnessModeSwitch.setCheckedSilent(bCustomBrightness);
        }

        ViewUtils.setEnabled(views.brightnessSeek, bCustomBrightness);
        ViewUtils.setAlpha(views.brightnessIcon, bCustomBrightness ? 1 : 0.5);

        if (views.hudModeSwitch != null)
        {
            views.hudModeSwitch.setCheckedSilent(Prefs.getScreenHudMode() == 1);
        }

        // The automatic theme switch is disabled when TrackingManager reports the automatic theme
        // as unavailable. Its checked state is still painted below.
        ViewUtils.setEnabled(views.autoThemeSwitch, TrackingManager.isVisualThemeAutoAvailable());

        if (views.autoThemeSwitch != null)
        {
            views.autoThemeSwitch.setCheckedSilent(Prefs.getVisualThemeAuto());
        }

        if (views.pocketModeButton != null)
        {
            views.pocketModeButton.setCheckedState(AppPrefs.isScreenAutoPocketMode(), false);
        }
        if (views.wavingModeButton != null)
        {
            views.wavingModeButton.setCheckedState(Prefs.getScreenWaveOnOffMode(), false);
        }
        if (views.screensaverModeButton != null)
        {
            views.screensaverModeButton.setCheckedState(Prefs.getScreenSaverEnable(), true);
        }
        if (views.steadyScreenModeButton != null)
        {
            // Off is -1, so both steady modes 0 and 1 show the button as checked. The icon tells
            // them apart.
            views.steadyScreenModeButton.setCheckedState( Prefs.getSteadyScreenMode() != -1, false );
        }

        setOrientationText(views.orientationValue);

        // Map controls only apply to ActivityMain. On any other host both map groups are hidden.
        final boolean isActivityMain = (activity instanceof ActivityMain);

        // Map buttons need ActivityMain with maps enabled.
        final boolean mapActive = (isActivityMain && !AppSettings.isMapsDisabled());
        ViewUtils.setVisible(views.mapButtonsLayout, mapActive);

        // The dashboard shows only while the map is shown, regardless of whether maps are
        // disabled.
        final boolean canToggleDashboard = (isActivityMain && (AppPrefs.getMapShown() != 0));
        ViewUtils.setVisible(views.mapDashboard, canToggleDashboard);

        // With maps disabled the toggle texts are not touched, because their layout was already
        // hidden above.
        if ( AppSettings.isMapsDisabled() )
        {
            return;
        }

        // A shown map offers hide and a hidden map offers show. toggleNavigation followed by
        // updateAll flips these labels after each click.
        if ((AppPrefs.getMapShown() != 0))
        {
            ViewUtils.setText(views.mapToggleTitle, R.string.controlPanelMapHideButtonTitle);
            ViewUtils.setText(views.mapToggleSubtitle, R.string.controlPanelMapHideButtonSubtitle);
        } else
        {
            ViewUtils.setText(views.mapToggleTitle, R.string.controlPanelMapShowButtonTitle);
            ViewUtils.setText(views.mapToggleSubtitle, R.string.controlPanelMapShowButtonSubtitle);
        }
    }

    /**
     * Decides whether a screenshot may start. A MapPanel with a controller that cannot rotate gets
     * a dialog instead of a capture unless the app is in offline mode. Every other host, and a
     * rotatable panel, goes straight to the capture.
     */
    private void handleScreenshotRequest()
    {
        // Both lookups fall back to null, so a host that is not a MapPanel reaches startScreenshot
        // at the end.
        final MapPanel panel = (activity instanceof MapPanel) ? ((MapPanel) activity) : null;
        final MapController trackState = (panel != null) ? panel.getTrackState() : null;

        if (MyUtils.areNotNull(panel, trackState))
        {
            // In the online case the dialog never starts a capture. Its neutral button only resets
            // the camera.
            if ( !panel.canRotate() )
            {
                if ( !Constants.isOfflineMode() )
                {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    {
                        dialog.setTitleText(AppUtils.getCachedString(R.string.dialogScreenshotTitle));
                        dialog.setMessageText(AppUtils.getCachedString(R.string.dialogGoogleMapTermsViolation));
                        dialog.setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_screenshot));
                        // Resets the map controller's camera when the neutral button is pressed.
                        dialog.setNeutralListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                trackState.resetCamera();
                            }
                        });

                        dialog.show();
                    }
                    dialog.build();
                } else
                {
                    // Offline mode skips the dialog even when the panel cannot rotate.
                    startScreenshot();
                }

                // Returns so that startScreenshot at the end does not run after the dialog.
                return;
            }
        }

        // Reached when there is no panel or controller, or when the panel can rotate.
        startScreenshot();
    }

    /**
     * Paints the drawer background from the theme colour preference. Both padding arguments are
     * ignored. Background theme 4 reads the second custom colour, with Color.BLACK as
     * Prefs.getColor's second argument, and any other theme reads the first custom colour, with
     * Color.WHITE.
     */
    public void setDisplayPadding(final int leftPadding, final int rightPadding)
    {
        // Prefs.getColor takes the default colour resource as its first argument and the plain
        // colour as its second.
        final int nColor = (Prefs.getBackgroundTheme() != 4)
                ? Prefs.getColor(R.color.appBgColorCustom1Default, Color.WHITE)
                : Prefs.getColor(R.color.appBgColorCustom2Default, Color.BLACK);

        if (scrollView != null)
        {
            scrollView.setBackgroundColor(nColor);
            scrollView.invalidate();
        }
    }

    /**
     * Colours the drawer panel behind the controls with the screen's current fade colour.
     */
    public void setColors(int bgColor, int textColor)
    {
        if (scrollView != null)
        {
            scrollView.setBackgroundColor(bgColor);
            scrollView.invalidate();
        }
    }

    /**
     * Asks the scroll view to receive window insets again. bindAll calls it once the views are
     * bound.
     */
    public void requestInsets()
    {
        if (scrollView != null)
        {
            scrollView.requestApplyInsets();
        }
    }

    /**
     * Finds the option-group controls under rootView and wires them. Short clicks change tracking
     * options, sometimes after a confirmation or a permission request, and every long click opens
     * the tracking settings page. A null root does nothing.
     */
    public void bindOptionViews(View rootView)
    {
        if (rootView != null)
        {
            // As with the other groups, missing ids leave null fields that the blocks below skip.
            views.useLocationButton = (ControlButton) rootView.findViewById(R.id.useLocationSwitch);
            views.fenceguardButton = (ControlButton) rootView.findViewById(R.id.fenceguardSwitch);
            views.baroAltitudeButton = (ControlButton) rootView.findViewById(R.id.baroAltitudeSwitch);
            views.thermoBaroButton = (ControlButton) rootView.findViewById(R.id.thermoBaroSwitch);
            views.gpsSleepButton = (ControlButton) rootView.findViewById(R.id.gpsSleepSwitch);
            views.gnssNoiseOffButton = (ControlButton) rootView.findViewById(R.id.gnssNoiseOffSwitch);
            views.gpsUpdateIntervalText = (TextView) rootView.findViewById(R.id.gpsUpdateInterval);
            views.gpsUpdateIntervalButton = rootView.findViewById(R.id.gpsUpdateIntervalButton);
            views.autoPauseModeText = (TextView) rootView.findViewById(R.id.autoPauseMode);
            views.autoPauseModeButton = rootView.findViewById(R.id.autoPauseModeButton);
            views.powerWeightsText = (TextView) rootView.findViewById(R.id.powerWeights);
            views.powerParamsText = (TextView) rootView.findViewById(R.id.powerParams);
            views.powerWeightsButton = rootView.findViewById(R.id.powerWeightsButton);
            views.powerParamsButton = rootView.findViewById(R.id.powerParamsButton);
            views.autoTerrainSwitch = (MySwitch) rootView.findViewById(R.id.autoTerrainSwitch);
            views.gpsIntervalAdaptiveSwitch = (MySwitch) rootView.findViewById(R.id.gpsIntervalAdaptiveSwitch);

            //=======================================================================

            if (views.useLocationButton != null)
            {
                // Toggles whether location may be used. Allowing it is applied at once.
                // Prohibiting it goes through a confirmation alert, whose confirm runnable stores
                // the change and whose cancel runnable rechecks the button.
                views.useLocationButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // This is the stored prohibit flag, so the button's visible state is its
                        // inverse.
                        final boolean bBeforeEnabled = Prefs.getProhibitLocation();
                        final boolean bUserInputBeforeEnabled = !bBeforeEnabled;

                        // Not prohibited yet means the click is an attempt to prohibit location,
                        // which needs confirmation.
                        if (!bBeforeEnabled)
                        {
                            // The first runnable runs on confirm and stores prohibit true. The
                            // second runs on cancel and only rechecks the button, because the
                            // press may already have unchecked it.
                            ActivitySettings.showProhibitLocationAlert
                                    (
                                            findActivity(),

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // The button repaints from the stored flag, inverted
                                                    // again, so it shows location as off after the
                                                    // confirm.
                                                    Prefs.setProhibitLocation(bUserInputBeforeEnabled);

                                                    views.useLocationButton.setChecked(!Prefs.getProhibitLocation());

                                                    refresh();
                                                }
                                            },

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Cancel leaves the preference unchanged and
                                                    // restores the checked state.
                                                    views.useLocationButton.setChecked(true);

                                                    refresh();
                                                }
                                            }
                                    );

                            // The drawer stays open while the alert is up. Both alert runnables
                            // restart the countdown.
                            cancelAutoHide();
                        } else
                        {
                            // Already prohibited, so this click allows location again without a
                            // confirmation.
                            Prefs.setProhibitLocation(bUserInputBeforeEnabled);

                            views.useLocationButton.setChecked(!Prefs.getProhibitLocation());

                            refresh();
                        }

                        TrackingManager.registerUserActivity();
                    }
                });

                views.useLocationButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.fenceguardButton != null)
            {
                // Flips fence guard directly and repaints from the stored value. No confirmation
                // is needed in either direction.
                views.fenceguardButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Prefs.setFenceGuard(!Prefs.getFenceGuard());

                        views.fenceguardButton.setChecked(Prefs.getFenceGuard());

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.fenceguardButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.gpsUpdateIntervalButton != null)
            {
                // Opens the interval dialog only while the adaptive interval is off. The dialog
                // callback rewrites the interval label and restarts the auto-close.
                views.gpsUpdateIntervalButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Disallow modification if adaptive interval tracking is enabled
                        if (!Prefs.getGpsIntervalAdaptive())
                        {
                            // Shown only when the fixed interval applies, because the adaptive
                            // mode overrides it.
                            GpsIntervalDialog dialog = new GpsIntervalDialog(findActivity(), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setGpsIntervalText(views.gpsUpdateIntervalText);

                                    refresh();
                                }

                            });

                            dialog.show();

                            TrackingManager.registerUserActivity();

                            cancelAutoHide();
                        } else
                        {
                            // With the adaptive interval on, the click only shows a toast
                            // explaining why the interval cannot be chosen.
                            gpsIntervalToast.executeDelayed(0);
                        }
                    }
                });

                views.gpsUpdateIntervalButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.autoPauseModeButton != null)
            {
                // Opens the auto-pause choice dialog for the label under this button and registers
                // the interaction.
                views.autoPauseModeButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        showAutoPauseDialog(views.autoPauseModeText);

                        TrackingManager.registerUserActivity();
                    }
                });

                views.autoPauseModeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.gpsSleepButton != null)
            {
                // Turning automatic GNSS sleep on needs two steps: the activity recognition
                // permission first, then a confirmation alert. Turning it off is stored at once.
                // If permission is denied, or the alert is cancelled, the button is unchecked.
                views.gpsSleepButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // bUserInputBeforeEnabled is the state the user is asking for, so it is
                        // true when sleep is currently off.
                        final boolean bBeforeEnabled = Prefs.getGnssAutomaticSleep();
                        final boolean bUserInputBeforeEnabled = !bBeforeEnabled;

                        // The countdown restarts before any dialog opens. The alert path cancels
                        // it again while the alert is visible.
                        TrackingManager.registerUserActivity();

                        refresh();

                        // Shared follow-up used after the permission grant, or directly when
                        // turning the option off.
                        final Runnable enableSleepTrackingHelper = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Enabling path: the preference is written only from the alert's
                                // confirm runnable.
                                if (bUserInputBeforeEnabled)
                                {
                                    ActivitySettings.showActivityRecognitionAlert
                                            (
                                                    findActivity(),

                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // The button repaints from the stored value after
                                                            // the write, so it matches what was saved.
                                                            Prefs.setGnssAutomaticSleep(true);

                                                            views.gpsSleepButton.setChecked(Prefs.getGnssAutomaticSleep());

                                                            refresh();
                                                        }
                                                    },

                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // Cancel stores nothing and unchecks the button the
                                                            // press may have checked.
                                                            views.gpsSleepButton.setChecked(false);

                                                            refresh();
                                                        }
                                                    }
                                            );

                                    cancelAutoHide();
                                } else
                                {
                                    // Disabling path: no permission or alert is needed, so the
                                    // change is stored at once.
                                    Prefs.setGnssAutomaticSleep(false);

                                    views.gpsSleepButton.setChecked(Prefs.getGnssAutomaticSleep());

                                    refresh();
                                }
                            }
                        };


                        // The permission request runs only when enabling, and the helper then
                        // shows the alert. For disabling, the helper runs directly below.
                        if (bUserInputBeforeEnabled)
                        {
                            // The first runnable runs after the permission is granted. The second
                            // runs when it is not, and only unchecks the button.
                            ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks
                                    (
                                            activity,

                                            enableSleepTrackingHelper,

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Unlike the other callbacks in this handler, this
                                                    // one checks the button for null.
                                                    if (views.gpsSleepButton != null)
                                                    {
                                                        views.gpsSleepButton.setChecked(false);
                                                    }
                                                }
                                            }
                                    );
                        } else
                        {
                            // Disabling runs the helper at once, and it stores false.
                            enableSleepTrackingHelper.run();
                        }
                    }
                });

                views.gpsSleepButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.gnssNoiseOffButton != null)
            {
                // Same permission, then alert, then store sequence as GNSS sleep, applied to the
                // GNSS activity recognition option.
                views.gnssNoiseOffButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // bUserInputBeforeEnabled is the requested state, true when the option is
                        // currently off.
                        final boolean bBeforeEnabled = Prefs.getGnssActivityRecognition();
                        final boolean bUserInputBeforeEnabled = !bBeforeEnabled;

                        TrackingManager.registerUserActivity();

                        refresh();

                        // Enabling runs this after the permission grant and shows the alert.
                        // Disabling runs it directly and stores false.
                        final Runnable enableNoiseOffTrackingHelper = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (bUserInputBeforeEnabled)
                                {
                                    ActivitySettings.showActivityRecognitionAlert
                                            (
                                                    findActivity(),

                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            Prefs.setGnssActivityRecognition(true);

                                                            views.gnssNoiseOffButton.setChecked(Prefs.getGnssActivityRecognition());

                                                            refresh();
                                                        }
                                                    },

                                                    new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            views.gnssNoiseOffButton.setChecked(false);

                                                            refresh();
                                                        }
                                                    }
                                            );

                                    cancelAutoHide();
                                } else
                                {
                                    Prefs.setGnssActivityRecognition(false);

                                    views.gnssNoiseOffButton.setChecked(Prefs.getGnssActivityRecognition());

                                    refresh();
                                }
                            }
                        };


                        // The permission is requested only when enabling. A denial just unchecks
                        // the button.
                        if (bUserInputBeforeEnabled)
                        {
                            ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks
                                    (
                                            activity,

                                            enableNoiseOffTrackingHelper,

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (views.gnssNoiseOffButton != null)
                                                    {
                                                        views.gnssNoiseOffButton.setChecked(false);
                                                    }
                                                }
                                            }
                                    );
                        } else
                        {
                            enableNoiseOffTrackingHelper.run();
                        }
                    }
                });

                views.gnssNoiseOffButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.baroAltitudeButton != null)
            {
                // Barometric altitude is the reverse of the location case: turning it on is
                // immediate and followed by an information notice, while turning it off needs a
                // confirmation alert.
                views.baroAltitudeButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // bUserInputBeforeEnabled is the requested state, the inverse of the
                        // stored flag.
                        final boolean bBeforeEnabled = Prefs.getBarometricAltitude();
                        final boolean bUserInputBeforeEnabled = !bBeforeEnabled;

                        // Currently off, so this click turns it on without confirmation.
                        if (!bBeforeEnabled)
                        {
                            Prefs.setBarometricAltitude(bUserInputBeforeEnabled);

                            // The thermo-baro button follows the new state, because it only
                            // applies while barometric altitude is on.
                            setThermoBaroEnabled(bUserInputBeforeEnabled);

                            views.baroAltitudeButton.setChecked(Prefs.getBarometricAltitude());

                            // The notice cancels the auto-close itself, and its dismiss restarts
                            // it.
                            showBaroAltitudeNotice();

                            refresh();
                        } else
                        {
                            // Turning it off: the confirm runnable stores false and disables
                            // thermo-baro. The cancel runnable rechecks the button.
                            ActivitySettings.showBarometricAltitudeAlert
                                    (
                                            findActivity(),

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Prefs.setBarometricAltitude(bUserInputBeforeEnabled);

                                                    setThermoBaroEnabled(bUserInputBeforeEnabled);

                                                    views.baroAltitudeButton.setChecked(Prefs.getBarometricAltitude());

                                                    refresh();
                                                }
                                            },

                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Cancel keeps barometric altitude on, so the button
                                                    // is restored to checked.
                                                    views.baroAltitudeButton.setChecked(true);

                                                    refresh();
                                                }
                                            }
                                    );

                            cancelAutoHide();
                        }

                        TrackingManager.registerUserActivity();
                        }
                });

                views.baroAltitudeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.thermoBaroButton != null)
            {
                // Flips the temperature option for barometric altitude and repaints from the
                // stored value. The notice appears only when the option goes from off to on.
                views.thermoBaroButton.setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        final boolean bStateBefore = Prefs.getBaroAltitudeUsesTemperature();

                                        Prefs.setBaroAltitudeUsesTemperature(!bStateBefore);

                                        views.thermoBaroButton.setChecked(Prefs.getBaroAltitudeUsesTemperature());

                                        // bStateBefore is read before the write, so false here
                                        // means the option was just turned on.
                                        if (!bStateBefore)
                                        {
                                            showThermoBaroNotice();
                                        }

                                        TrackingManager.registerUserActivity();

                                        refresh();
                                    }
                                }
                        );

                views.thermoBaroButton.setOnLongClickListener
                        (
                                new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View v)
                                    {
                                        openTrackingSettings(findActivity());

                                        return true;
                                    }
                                }
                        );
            }

            //================================

            if (views.powerWeightsButton != null)
            {
                // Opens the power weights dialog. Its callback rewrites the weights summary and
                // restarts the auto-close, which is cancelled while the dialog is open.
                views.powerWeightsButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        TrackingManager.registerUserActivity();

                        GpsSettingsFragment.showPowerWeightsDialog
                                (
                                        findActivity(),

                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                setPowerWeightsText(views.powerWeightsText);

                                                refresh();
                                            }

                                        }
                                );

                        cancelAutoHide();
                    }
                });

                views.powerWeightsButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.powerParamsButton != null)
            {
                // Same pattern as the weights button, for the power parameters summary.
                views.powerParamsButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        TrackingManager.registerUserActivity();

                        GpsSettingsFragment.showPowerParamsDialog
                                (
                                        findActivity(),

                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                setPowerParamsText(views.powerParamsText);

                                                refresh();
                                            }

                                        }
                                );

                        cancelAutoHide();
                    }
                });

                views.powerParamsButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.autoTerrainSwitch != null)
            {
                // The switch's new state is stored directly. updateOptionButtons repaints it from
                // the preference.
                views.autoTerrainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        Prefs.setAutoTerrainEnable(isChecked);

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.autoTerrainSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.gpsIntervalAdaptiveSwitch != null)
            {
                // Storing this flag also changes what the interval button does: while it is on,
                // that button only shows a toast.
                views.gpsIntervalAdaptiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        Prefs.setGpsIntervalAdaptive(isChecked);

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.gpsIntervalAdaptiveSwitch.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openTrackingSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================
        }
    }

    /**
     * Repaints the flashlight button when forced, or while the drawer is open. With the drawer
     * closed and bForce false the call does nothing, so frequent state updates cost nothing while
     * the drawer is hidden.
     */
    public void updateFlashlightState(boolean bForce)
    {
        // A forced call repaints even with the drawer closed, and updateFlashlightButton then
        // repaints without comparing the cached states.
        if (bForce || drawerOpen.get())
        {
            updateFlashlightButton(bForce);
        }
    }

    /**
     * The host Activity given to the constructor. Every dialog and settings launch in this class
     * uses it as its context.
     */
    private Activity findActivity()
    {
        return activity;
    }

    /**
     * Finds the display-group controls under rootView and wires them. That covers brightness, HUD,
     * automatic theme, proximity-based screen modes, steady screen, orientation, units, sensors,
     * the map toggle and the screenshot button. A null root does nothing.
     */
    public void bindDisplayViews(View rootView)
    {
        if (rootView != null)
        {
            // The proximity layout is looked up so it can be hidden below on devices without a
            // proximity sensor.
            views.proximitySwitchesLayout = rootView.findViewById(R.id.proximitySwitchesLayout);
            views.pocketModeButton = (ControlButton) rootView.findViewById(R.id.pocketMode);
            views.wavingModeButton = (ControlButton) rootView.findViewById(R.id.wavingMode);
            views.screensaverModeButton = (ControlButton) rootView.findViewById(R.id.screensaverMode);
            views.steadyScreenModeButton = (ControlButton) rootView.findViewById(R.id.steadyScreenMode);

            views.brightnessModeSwitch = (MySwitch) rootView.findViewById(R.id.brightnessMode);
            views.brightnessSeek = (Slider) rootView.findViewById(R.id.brightnessSeek);
            views.brightnessIcon = (AutoSizeImageView) rootView.findViewById(R.id.brightnessIcon);

            views.orientationButton = rootView.findViewById(R.id.orientationButton);
            views.orientationValue = (TextView) rootView.findViewById(R.id.orientationValue);
            views.hudModeSwitch = (MySwitch) rootView.findViewById(R.id.hudMode);
            views.autoThemeSwitch = (MySwitch) rootView.findViewById(R.id.autoTheme);

            views.unitsButton = rootView.findViewById(R.id.unitsButton);
            views.sensorsButton = rootView.findViewById(R.id.sensorsButton);
            views.mapButtonsLayout = rootView.findViewById(R.id.mapButtonsLayout);
            views.mapToggleButton = rootView.findViewById(R.id.mapToggleButton);
            views.mapToggleTitle = (TextView) rootView.findViewById(R.id.mapToggleTitle);
            views.mapToggleSubtitle = (TextView) rootView.findViewById(R.id.mapToggleSubtitle);
            views.screenshotButton = rootView.findViewById(R.id.screenshotButton);
            views.mapDashboard = rootView.findViewById(R.id.mapDashboard);

            //=======================================================================

            if (views.brightnessModeSwitch != null)
            {
                // Mode 1 means custom brightness and 0 means the other mode. The new mode is
                // applied to the Activity at once, and the slider and icon are enabled or dimmed
                // to match.
                views.brightnessModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            AppPrefs.setScreenBrightnessMode(1);
                        } else
                        {
                            AppPrefs.setScreenBrightnessMode(0);
                        }

                        // Brightness is applied through ActivityMain right after the mode is
                        // stored.
                        ActivityMain.applyBrightness(findActivity());

                        ViewUtils.setEnabled(views.brightnessSeek, isChecked);
                        ViewUtils.setAlpha(views.brightnessIcon, isChecked ? 1 : 0.5);

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });
            }

            // The brightness slider follows the same clear, sync, then attach sequence as the
            // volume slider, for the same reason: this code can run more than once.
            if (views.brightnessSeek != null)
            {
                views.brightnessSeek.clearOnChangeListeners();
                views.brightnessSeek.clearOnSliderTouchListeners();
                // Synced before the change listener is attached, so the initial value set here is
                // not stored back by the listener added below.
                syncBrightnessSlider();

                // Slider values 0..100 map to 0..1 brightness. For example, 45 stores 0.45.
                views.brightnessSeek.addOnChangeListener(new Slider.OnChangeListener()
                {
                    @Override
                    public void onValueChange(Slider slider, float value, boolean fromUser)
                    {
                        final double oldBrightness = value / 100.0;

                        // Only moves made by the user update the saved pre-mute level, so the
                        // programmatic move to zero done by mute does not overwrite it.
                        if (fromUser)
                        {
                            AppPrefs.setScreenBrightnessBeforeMute(oldBrightness);
                        }

                        AppPrefs.setScreenBrightness(oldBrightness);

                        ActivityMain.applyBrightness(findActivity());

                        setBrightnessIcon(Math.round(value));

                        refresh();
                    }
                });

                // Acts as a brightness mute toggle, but only in custom mode 1. In any other mode a
                // tap does nothing.
                ViewUtils.setClickListener(views.brightnessIcon, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (AppPrefs.getScreenBrightnessMode() == 1)
                        {
                            // Switch the brightness OFF and back ON

                            final double oldBrightness = AppPrefs.getScreenBrightness();
                            final double newBrightness;
                            // At zero the saved level is restored as is. At any other level it is
                            // saved and brightness drops to 0. Unlike volume, the restored value
                            // is not clamped, so a saved 0 stays at 0.
                            if (oldBrightness <= 0)
                            {
                                newBrightness = AppPrefs.getScreenBrightnessBeforeMute();
                            } else
                            {
                                AppPrefs.setScreenBrightnessBeforeMute(oldBrightness);

                                newBrightness = 0.0;
                            }

                            AppPrefs.setScreenBrightness(newBrightness);

                            ActivityMain.applyBrightness(findActivity());

                            // Moves the slider and icon to the value just set, so they match the
                            // stored brightness.
                            syncBrightnessSlider();

                            TrackingManager.registerUserActivity();

                            refresh();
                        }
                    }
                });

                // The end of a drag counts as interaction and restarts the countdown.
                views.brightnessSeek.addOnSliderTouchListener(new Slider.OnSliderTouchListener()
                {
                    @Override
                    public void onStartTrackingTouch(Slider slider)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(Slider slider)
                    {
                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                // Keep the drawer from closing while the slider is being dragged
                views.brightnessSeek.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // As with the volume slider, a press locks the drawer open during the drag
                        // and release or cancel unlocks it. The event is forwarded to the slider
                        // and then consumed.
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, scrollView);
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, scrollView);
                                break;
                        }

                        v.onTouchEvent(event);
                        return true;
                    }
                });
            }

            //================================

            if (views.hudModeSwitch != null)
            {
                // Stores HUD mode as 1 or 0 and then asks ActivityMain to apply mirroring through
                // openMainMenu.
                views.hudModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            Prefs.setScreenHudMode(1);
                        } else
                        {
                            Prefs.setScreenHudMode(0);
                        }

                        // The mirroring is applied right after the new HUD mode is stored. On a
                        // host that is not ActivityMain this call does nothing.
                        openMainMenu();

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });
            }

            //================================

            if (views.autoThemeSwitch != null)
            {
                // Stores the automatic theme flag, then applies it through onAutoThemeChanged,
                // which refreshes each MapPanel or recreates the UI.
                views.autoThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        Prefs.setVisualThemeAuto(isChecked);

                        onAutoThemeChanged();

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });
            }

            //================================

            if (TrackingManager.hasProximitySensor())
            {
                // Pocket and waving modes depend on the proximity sensor, so their whole layout is
                // hidden when the device has none.
                ViewUtils.setVisibility(views.proximitySwitchesLayout, View.VISIBLE);
            } else
            {
                ViewUtils.setVisibility(views.proximitySwitchesLayout, View.GONE);
            }

            if (views.pocketModeButton != null)
            {
                // Pocket, waving and screensaver share a pattern: flip the stored flag, collapse a
                // MapPanel host, paint the stored value and show an info toast only when the mode
                // was turned on.
                views.pocketModeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The new state comes from the stored preference, not from the button, so
                        // the button cannot drift from the setting.
                        final boolean newState = !AppPrefs.isScreenAutoPocketMode();

                        AppPrefs.setScreenAutoPocketMode(newState);

                        // The MapPanel host is collapsed right after the flag is stored.
                        updateScreenModes();

                        // Get the state
                        boolean bPocketModeEnabled = AppPrefs.isScreenAutoPocketMode();

                        // Set the new button label
                        views.pocketModeButton.setChecked(bPocketModeEnabled);

                        // Show info
                        if (bPocketModeEnabled)
                        {
                            // The toast is shown only when pocket mode ends up on. Turning it off
                            // shows nothing.
                            pocketToast.executeDelayed(0);
                        }

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.pocketModeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openDisplaySettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.wavingModeButton != null)
            {
                // Same pattern for waving on and off mode.
                views.wavingModeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final boolean newState = !Prefs.getScreenWaveOnOffMode();

                        Prefs.setScreenWaveOnOffMode(newState);

                        updateScreenModes();

                        // Get the state
                        boolean bWavingModeEnabled = Prefs.getScreenWaveOnOffMode();

                        // Set the new button label
                        views.wavingModeButton.setChecked(bWavingModeEnabled);

                        // Show info
                        if (bWavingModeEnabled)
                        {
                            wavingToast.executeDelayed(0);
                        }

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.wavingModeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openDisplaySettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.screensaverModeButton != null)
            {
                // Same pattern for the screensaver. Its long click opens the screensaver page
                // instead of the general display page.
                views.screensaverModeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final boolean newState = !Prefs.getScreenSaverEnable();

                        Prefs.setScreenSaverEnable(newState);

                        updateScreenModes();

                        // Get the state
                        boolean bScreensaverEnabled = Prefs.getScreenSaverEnable();

                        // Set the new button label
                        views.screensaverModeButton.setChecked(bScreensaverEnabled);

                        // Show info
                        if (bScreensaverEnabled)
                        {
                            screensaverToast.executeDelayed(0);
                        }

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                views.screensaverModeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openScreenSaverSettings(findActivity());

                        return true;
                    }
                });
            }

            //================================

            if (views.steadyScreenModeButton != null)
            {
                // Cycles the steady-screen mode through SteadyScreen.cycleSteadyMode and stores
                // the result. The button is checked for any mode except -1, the icon is chosen
                // from the mode, and the toast is picked from the mode value.
                views.steadyScreenModeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The next mode comes from the stored one, so the order of modes is
                        // defined by SteadyScreen, not by this handler.
                        final int newState = SteadyScreen.cycleSteadyMode(Prefs.getSteadyScreenMode());

                        // Stored before the label, icon and toast are updated, so each of them
                        // reflects the saved mode.
                        Prefs.setSteadyScreenMode(newState);

                        //================================

                        // Get state
                        final boolean isOn = (newState != -1);

                        // Set the new button label
                        views.steadyScreenModeButton.setChecked(isOn);

                        // Set the icon
                        setSteadyScreenIcon(newState);

                        // Show info
                        steadyScreenToast.executeWithValue( newState );

                        TrackingManager.registerUserActivity();

                        refresh();
                    }
                });

                // Opens the steady-screen settings page.
                views.steadyScreenModeButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        openSteadyScreenSettings( findActivity() );

                        return true;
                    }
                });
            }

            //================================

            ViewUtils.setClickListener(views.orientationButton, new View.OnClickListener()
            {
                // Opens the orientation chooser for the label under this button. refresh runs only
                // later, from the chooser's callback.
                @Override
                public void onClick(View v)
                {
                    showOrientationDialog(views.orientationValue);

                    TrackingManager.registerUserActivity();
                }
            });

            //================================

            ViewUtils.setClickListener( views.unitsButton, new View.OnClickListener()
            {
                // Opens the units settings through ActivityMain and registers the interaction. The
                // countdown is not restarted here.
                @Override
                public void onClick(View v)
                {
                    ActivityMain.openSettingsUnits( findActivity() );

                    TrackingManager.registerUserActivity();
                }
            } );

            //================================

            ViewUtils.setClickListener( views.sensorsButton, new View.OnClickListener()
            {
                // Opens the sensors screen through NavigationDrawer.
                @Override
                public void onClick(View v)
                {
                    NavigationDrawer.openSensors( findActivity() );

                    TrackingManager.registerUserActivity();
                }
            } );

            //================================

            ViewUtils.setClickListener( views.mapToggleButton, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only ActivityMain can toggle the map, so on other hosts the click does
                    // nothing.
                    if ( activity instanceof ActivityMain )
                    {
                        TrackingManager.registerUserActivity();

                        ((ActivityMain) activity).toggleNavigation();

                        refresh();

                        // The map controller is rebound to the dashboard after the switch.
                        updateMapDashboard(scrollView);

                        // Repaints the map button visibility and the hide or show labels to match
                        // the new state.
                        updateAll();
                    }
                }
            } );

            //================================

            ViewUtils.setClickListener( views.screenshotButton, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The drawer is closed without animation, so it is already gone before the
                    // screenshot flow starts.
                    closeDrawerAnimated(false);

                    // This may start a capture or show the map terms dialog, depending on the
                    // panel's rotation and offline mode.
                    handleScreenshotRequest();
                }
            } );

            //================================
        }
    }

}
