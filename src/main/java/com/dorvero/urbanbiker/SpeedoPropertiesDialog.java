/*
 * Shows a dialog for editing a speedometer's settings: which parts it draws, the bell options, the
 * speed limit and its horizontal and vertical layout weights. The caller supplies the view with
 * setSpeedoSettings before the dialog is created; onCreateDialog inflates the layout and
 * setupDialogControls binds each control to the Speedometer that view holds, and the weights to
 * the view itself. The speed limit is kept in meters per second but shown and edited in km/h or
 * mph, snapped to steps, and every change is also saved to Prefs. An AutoDismisser closes the
 * dialog five seconds after the last interaction, and pausing dismisses it.
 */
package com.dorvero.urbanbiker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.BaseOnSliderTouchListener;
import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.Speedometer;

import app.collect.UnitConverter;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import com.dorvero.urbanbiker.ui.SpeedometerView;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.utils.MyUtils;

public class SpeedoPropertiesDialog<S extends SpeedometerView> extends DialogFragment {

    /**
     * Reset on create, view destruction, dismissal and pause, and released only in onResume.
     */
    final private DisplayController lifecycleHelper = DisplayController.forFragment(this);


    /**
     * The speedometer view being edited; must be set before onCreateDialog because setup reads its
     * Speedometer and weights straight away.
     */
    private volatile S speedoSettings = null;
    /**
     * The inflated content view, kept so onCreateDialog can pass it to setupDialogControls after
     * building the dialog.
     */
    private volatile View speedoView = null;


    /**
     * Does nothing when either argument is null. The call from createContentView passes
     * getDialog(), which normally has no dialog yet during onCreateDialog, so the controls get
     * bound by the later call with the built dialog.
     */
    private void setupDialogControls(final Dialog dialog, final View speedoView) {
        if (null == dialog) {
            return;
        }

        if (null == speedoView) {
            return;
        }

        // Unlike the meter dialog, no dismiss action is set, so the timer only closes the dialog.
        final AutoDismisser autoDismisser = new AutoDismisser(new Handler())
                .setDelay(5000);

        autoDismisser.setDialog(dialog);

        // Button settings live on this Speedometer, while the layout weights are read and written
        // on speedoSettings itself.
        final Speedometer speedo = speedoSettings.getSpeedo();


        final ControlButton showScale = speedoView.findViewById(R.id.showScale);
        final ControlButton showValue = speedoView.findViewById(R.id.showValue);
        final ControlButton showNeedle = speedoView.findViewById(R.id.showNeedle);
        final ControlButton showStallIndicator = speedoView.findViewById(R.id.showStallIndicator);
        final ControlButton showPaceIndicator = speedoView.findViewById(R.id.showPaceIndicator);

        final ControlButton bellButton = speedoView.findViewById(R.id.isBellButton);
        final ControlButton automaticBellButton = speedoView.findViewById(R.id.isAutomaticBell);

        final TextView speedoMaxValueText = speedoView.findViewById(R.id.speedoMaxValueText);

        final Slider speedoMaxSlider = speedoView.findViewById(R.id.speedoMaxSeek);

        final Slider horizWeightSeek = speedoView.findViewById(R.id.horizWeightSeek);
        final Slider vertWeightSeek = speedoView.findViewById(R.id.vertWeightSeek);


        // Each toggle changes the speedometer, then sets the button's checked state from the
        // speedometer, so the button shows the stored state.
        UiUtils.bindControlButton(bellButton, speedo.isBellButtonEnabled(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedo.toggleBellButton();
                bellButton.setChecked(speedo.isBellButtonEnabled());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(automaticBellButton, speedo.isAutomaticBellEnabled(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped with toggleSound, and the button then reflects isAutomaticBellEnabled.
                speedo.toggleSound();
                automaticBellButton.setChecked(speedo.isAutomaticBellEnabled());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showScale, speedo.isScaleShown(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scale and value share one display mode: this button cycles it forward, the value
                // button cycles it back, and each then shows its own part's visibility.
                speedo.cycleDisplayMode();
                showScale.setChecked(speedo.isScaleShown());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showValue, speedo.isValueShown(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycling backward from here lets the user return to a mode without passing
                // through every other one.
                speedo.cycleDisplayModeBack();
                showValue.setChecked(speedo.isValueShown());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showNeedle, speedo.isIndicatorNeedleEnabled(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedo.toggleIndicatorNeedle();
                showNeedle.setChecked(speedo.isIndicatorNeedleEnabled());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        // Checked means the inaccuracy bar is on the right after toggling.
        UiUtils.bindControlButton(showStallIndicator, speedo.isInaccuracyBarRight(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedo.toggleInaccuracyBarMode();
                showStallIndicator.setChecked(speedo.isInaccuracyBarRight());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        // Checked means the pace indicator is in its low setting after toggling.
        UiUtils.bindControlButton(showPaceIndicator, speedo.isPaceIndicatorLow(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedo.togglePaceIndicator();
                showPaceIndicator.setChecked(speedo.isPaceIndicatorLow());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        // Shows the current limit in display units before the slider is touched.
        bindSpeedValue(speedoMaxValueText, speedo.getSpeedLimit());

        if (null != speedoMaxSlider) {
            // Listeners are cleared and the position set before new ones are added, so the initial
            // setValue doesn't rewrite the limit or save it to Prefs, and repeated setup doesn't
            // stack listeners.
            speedoMaxSlider.clearOnChangeListeners();
            speedoMaxSlider.clearOnSliderTouchListeners();

            // The stored limit is in meters per second. It is converted to display units,
            // rounded and snapped to a step before becoming the slider position.
            double speedo_max = UnitConverter.mpsToKmhOrMph(speedo.getSpeedLimit(), ActivitySettings.isMetricSpeed());
            speedo_max = MyUtils.roundDouble(speedo_max);
            speedo_max = Speedometer.getNiceStep(speedo_max);

            int speedo_max_slider_val = (int) speedo_max;
            // Snapped a second time after the cast drops any fraction, so the position is a step
            // value.
            speedo_max_slider_val = (int) Speedometer.getNiceStep(speedo_max_slider_val);

            // The upper bound is raised to 1000 before setValue so the position taken from the
            // stored limit falls inside the slider's range.
            speedoMaxSlider.setValueTo(1000f);
            speedoMaxSlider.setValue(speedo_max_slider_val);

            speedoMaxSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    // Reverses the mapping: snap to a step, then convert back to
                    // meters per second.
                    double speed = MyUtils.roundFloat(value);
                    speed = Speedometer.getNiceStep(
                            speed);
                    speed = UnitConverter.speedToMetersPerSecond(speed, ActivitySettings.isMetricSpeed());

                    // setSpeedLimit receives the view as well as the new limit in meters per
                    // second.
                    speedo.setSpeedLimit(speedoSettings, speed);
                    // The label is rebuilt from getSpeedLimit() rather than from speed, so it
                    // shows what setSpeedLimit actually stored.
                    bindSpeedValue(speedoMaxValueText, speedo.getSpeedLimit());

                    // Saved in meters per second, the unit the speedometer holds, so a later unit
                    // switch doesn't change the saved limit.
                    Prefs.setSpeedoLimit(speed);
                    autoDismisser.start();
                }
            });
            speedoMaxSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    autoDismisser.start();

                    TrackingManager.vibrateDefault();
                }
            });
        }


        // Weight sliders use positions 0 to 4 for weights 1 to 5, with listeners attached after
        // the start position is set so setup writes nothing back.
        if (null != horizWeightSeek) {
            horizWeightSeek.clearOnChangeListeners();
            horizWeightSeek.clearOnSliderTouchListeners();

            // The weight is clamped to 1..5, cut to a whole number and shifted down one: 4.2 gives
            // 4, then position 3.
            horizWeightSeek.setValue((int) MyUtils.clamp(1.0F, speedoSettings.getWeightHoriz(), 5.0F) - 1);
            horizWeightSeek.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    // Position 3 maps back to weight 4.0; the clamp keeps the weight within 1..5.
                    final float w = MyUtils.clamp(1.0F, horizWeightSeek.getValue() + 1.0F, 5.0F);
                    speedoSettings.setWeightHoriz(w);
                    autoDismisser.start();
                }
            });
            horizWeightSeek.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    autoDismisser.start();

                    TrackingManager.vibrateDefault();
                }
            });
        }

        // Same mapping and listener order as the horizontal slider, applied to the vertical
        // weight.
        if (null != vertWeightSeek) {
            vertWeightSeek.clearOnChangeListeners();
            vertWeightSeek.clearOnSliderTouchListeners();

            vertWeightSeek.setValue((int) MyUtils.clamp(1.0F, speedoSettings.getWeightVert(), 5.0F) - 1);
            vertWeightSeek.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    final float w = MyUtils.clamp(1.0F, vertWeightSeek.getValue() + 1.0F, 5.0F);
                    speedoSettings.setWeightVert(w);
                    autoDismisser.start();
                }
            });
            vertWeightSeek.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    autoDismisser.start();

                    TrackingManager.vibrateDefault();
                }
            });
        }
    }

    /**
     * Converts the limit from meters per second to km/h or mph, rounds it to a whole number, snaps
     * it to a step and appends the matching unit string; a null text view is skipped. Used both at
     * setup and after each slider change, so the label always follows the stored value.
     */
    public static void bindSpeedValue(TextView speedMaxText, double speed) {
        if (null != speedMaxText) {
            final int speedoMaxValue = (int) Speedometer.getNiceStep(Math.round(UnitConverter.mpsToKmhOrMph(speed, ActivitySettings.isMetricSpeed())));
            String units = AppUtils.getCachedString(ActivitySettings.isMetricSpeed() ? R.string.unitKmh : R.string.unitMph);

            ViewUtils.setText(speedMaxText, MyUtils.joinWithUnit(MyUtils.formatInt(speedoMaxValue), units));
        }
    }

    /**
     * Returns this for chaining.
     */
    public SpeedoPropertiesDialog<S> setSpeedoSettings(S speedoSettings) {
        this.speedoSettings = speedoSettings;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lifecycleHelper.reset();
    }

    /**
     * Inflated without attaching to a parent because AlertDialog.setView attaches it.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        speedoView = inflater.inflate(R.layout.dialog_speedo_properties, container, false);

        setupDialogControls(getDialog(), speedoView);

        return speedoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        lifecycleHelper.reset();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        lifecycleHelper.reset();
    }

    @Override
    public void onPause() {
        super.onPause();

        lifecycleHelper.reset();
        // The dialog is closed rather than kept across a pause.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        lifecycleHelper.release();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Building the content view stores it in speedoView, which the next call reads.
        final AlertDialog dialog =
                ViewUtils.createDialogBuilder(requireContext(), getTheme())
                        .setView(createContentView(getLayoutInflater(), null, savedInstanceState))
                        .create();

        // Binds the controls now that the dialog exists, so the auto-dismisser has a dialog to
        // close.
        setupDialogControls(dialog, speedoView);

        return dialog;
    }

}
