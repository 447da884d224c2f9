/*
 * Shows a dialog with six sliders, each bound to one volume setting in Prefs, plus icons tinted by
 * whether the matching sound feature is on. Every slider move writes its value to Prefs, runs the
 * caller's change callback, starts a shared AutoDismisser and reports user interaction to the
 * owning activity. Releasing a slider vibrates the device. The dialog returned by the builder is
 * handed to both the dismisser and DisplayController.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.R;

import lib.sublimis.utils.MyUtils;

public class VolumeDialogHelper {

    private final Activity activity;
    private final Runnable changeCallback;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this helper must
     * be created on a thread that has one, normally the UI thread.
     */
    private final Handler handler;


    public VolumeDialogHelper(Activity activity, Runnable changeCallback) {
        this.activity = activity;
        this.changeCallback = changeCallback;
        this.handler = new Handler();
    }


    public void show() {
        showVolumeDialog(this.activity, this.changeCallback);
    }


    /**
     * The tint colour comes from resources, with Color.BLUE or Color.GRAY as the fallback passed
     * to AppUtils.getInteger.
     */
    private void setIconEnabled(final ImageView view, final boolean value) {
        if (value) {
            ActivitySummary.tintViewTree(view, 
                    AppUtils.getInteger(this.activity, R.color.volumeEnabledColor, Color.BLUE));
        }
        else {
            ActivitySummary.tintViewTree(view, 
                    AppUtils.getInteger(this.activity, R.color.volumeDisabledColor, Color.GRAY));
        }
    }


    /**
     * Icons pair with the sliders of the same number: bell, roaring, tally effects, effects, alarm
     * effects and speech. The roaring icon counts as on for any non-zero roaring state.
     */
    private void setIconStates(final View layout) {
        setIconEnabled((ImageView)layout.findViewById(R.id.icon1), Prefs.getBellAutomatic());
        setIconEnabled((ImageView)layout.findViewById(R.id.icon2), Prefs.getRoaringState() != 0);
        setIconEnabled((ImageView)layout.findViewById(R.id.icon3), Prefs.getSoundEffectsTally());
        setIconEnabled((ImageView)layout.findViewById(R.id.icon4), Prefs.getSoundEffects());
        setIconEnabled((ImageView)layout.findViewById(R.id.icon5), Prefs.getSoundEffectsAlarm());
        setIconEnabled((ImageView)layout.findViewById(R.id.icon6), Prefs.getSpeechMasterSwitch());
    }


    /**
     * Each call builds a fresh dialog from the passed activity, while icon colours are read
     * through the helper's own activity field.
     */
    private void showVolumeDialog(Activity activity, final Runnable callback) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(builder);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_volume, null);
        // If inflation gives no view, nothing is shown and the callback is never run.
        if (view != null) {
            setIconStates(view);

            builder.setView(view);

            // One dismisser serves all six sliders; it receives its dialog only after show.
            final AutoDismisser dismisser = new AutoDismisser(this.handler);

            SeekBar seekBar;

            seekBar = view.findViewById(R.id.seekBar1);
            if (seekBar != null) {
                // Range 0 to 10. The stored value is loaded before the listener is attached, so
                // loading it neither writes back to Prefs nor runs the callback.
                seekBar.setMax(10);
                seekBar.setProgress(Prefs.getBellVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is ignored: any progress change, including one made by code
                        // after this point, is saved and reported. seekBar.getProgress() equals
                        // progress here.
                        Prefs.initialize(view.getContext());
                        Prefs.setBellVolume(seekBar.getProgress());
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        // Touches inside the dialog's own window do not pass through the activity,
                        // so onUserInteraction is called by hand to let the activity see them.
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Vibration happens once per release, not on each step of the drag.
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }

            seekBar = view.findViewById(R.id.seekBar2);
            if (seekBar != null) {
                seekBar.setMax(10);
                // Uses the same 0 to 10 scale and the same load-before-listener order as the bell
                // slider.
                seekBar.setProgress(Prefs.getRoaringVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Prefs.initialize(view.getContext());
                        Prefs.setRoaringVolume(seekBar.getProgress());
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }

            seekBar = view.findViewById(R.id.seekBar3);
            if (seekBar != null) {
                seekBar.setMax(10);
                seekBar.setProgress(Prefs.getSoundEffectsTallyVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Prefs.initialize(view.getContext());
                        Prefs.setSoundEffectsTallyVolume(seekBar.getProgress());
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }

            seekBar = view.findViewById(R.id.seekBar4);
            if (seekBar != null) {
                seekBar.setMax(10);
                // Sound effects volume has no floor, unlike the alarm and speech sliders below, so
                // 0 is stored as 0.
                seekBar.setProgress(Prefs.getSoundEffectsVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Prefs.initialize(view.getContext());
                        Prefs.setSoundEffectsVolume(seekBar.getProgress());
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }

            seekBar = view.findViewById(R.id.seekBar5);
            if (seekBar != null) {
                seekBar.setMax(10);
                seekBar.setProgress(Prefs.getSoundEffectsAlarmVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Prefs.initialize(view.getContext());
                        // The alarm volume is stored as at least 1: dragging to 0 leaves the bar
                        // at 0 but writes 1, and the callback then sees 1 in Prefs.
                        Prefs.setSoundEffectsAlarmVolume(MyUtils.max(1, seekBar.getProgress()));
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }

            seekBar = view.findViewById(R.id.seekBar6);
            if (seekBar != null) {
                seekBar.setMax(10);
                // Loads the speech volume, while its icon reflects the speech master switch rather
                // than this volume.
                seekBar.setProgress(Prefs.getSoundEffectsSpeechVolume());

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Prefs.initialize(view.getContext());
                        // Speech volume has the same floor of 1 as the alarm slider, so it is
                        // never saved as 0.
                        Prefs.setSoundEffectsSpeechVolume(MyUtils.max(1, seekBar.getProgress()));
                        if (callback != null) {
                            callback.run();
                        }

                        dismisser.start();
                        poke(VolumeDialogHelper.this);
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TrackingManager.vibrateDefault();

                        poke(VolumeDialogHelper.this);
                    }
                });
            }


            AlertDialog dialog = builder.show();
            
            // The dismisser gets the dialog returned by builder.show().
            dismisser.setDialog(dialog);

            DisplayController.trackDialog(activity, dialog);
        }
    }


    /**
     * Static helper that the anonymous listeners use to reach this instance's activity.
     */
    static void poke(final VolumeDialogHelper dialog) {
        dialog.touchActivity();
    }


    private void touchActivity() {
        this.activity.onUserInteraction();
    }
}
