/*
 * Shows a dialog for editing one meter's display settings: its mode, which parts it draws, its
 * mode lock and its horizontal and vertical layout weights. The caller supplies the meter through
 * setMeterSettings before the dialog is created; onCreateDialog inflates the layout and
 * setupDialogControls binds every control to that meter, writing each change straight back to it.
 * An AutoDismisser closes the dialog five seconds after the last interaction and then asks a
 * GpsAwareActivity host to save its layout. Pausing dismisses the dialog.
 */
package com.dorvero.urbanbiker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.BaseOnSliderTouchListener;
import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.MeterView;

import app.layout.GpsAwareActivity;
import app.meter.MeterHelper;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.UiUtils;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.MySwitch;
import lib.sublimis.utils.MyUtils;

public class MeterPropertiesDialog<M extends MeterView> extends DialogFragment {

    /**
     * Reset on create, view destruction, dismissal and pause, and released only in onResume.
     */
    final private DisplayController lifecycleHelper = DisplayController.forFragment(this);

    /**
     * The inflated content view, kept so onCreateDialog can pass it to setupDialogControls once
     * the dialog is built.
     */
    private volatile View meterView = null;
    /**
     * The meter being edited; must be set before onCreateDialog, since every control reads and
     * writes it.
     */
    private volatile M meterSettings = null;


    /**
     * Lets MeterMenuItemListener redraw the mode name and icon without reaching the private
     * binder.
     */
    static void refreshMeterViews(MeterView meter, TextView meterModeName, AutoSizeImageView meterModeIcon) {
        bindMeterViews(meter, meterModeName, meterModeIcon);
    }

    /**
     * Does nothing when either argument is null. createContentView calls it with getDialog(),
     * which normally has no dialog yet while onCreateDialog is running, so the call that binds the
     * controls is the one onCreateDialog makes with the built dialog.
     */
    private void setupDialogControls(final Dialog dialog, final View meterView) {
        if (null == dialog) {
            return;
        }

        if (null == meterView) {
            return;
        }

        // Every control calls start() after user input, restarting the five second countdown.
        final AutoDismisser autoDismisser = new AutoDismisser(new Handler())
                .setDelay(5000);

        autoDismisser.setDialog(dialog);
        // Runs when the timer dismisses the dialog; the layout is saved only when the host
        // activity is a GpsAwareActivity.
        autoDismisser.setDismissAction(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof GpsAwareActivity) {
                    ((GpsAwareActivity)getActivity()).saveLayout();
                }
            }
        });

        final M meter = meterSettings;

        final View meterModeButton = meterView.findViewById(R.id.meterModeButton);
        final TextView meterModeName = meterView.findViewById(R.id.meterModeName);
        final AutoSizeImageView meterModeIcon = meterView.findViewById(R.id.meterModeIcon);

        final ControlButton showValue = meterView.findViewById(R.id.showValue);
        final ControlButton showChart = meterView.findViewById(R.id.showChart);
        final ControlButton showSubs = meterView.findViewById(R.id.showSubs);
        final ControlButton showIcon = meterView.findViewById(R.id.showIcon);
        final MySwitch isLocked = meterView.findViewById(R.id.isLocked);

        final Slider horizWeightSeek = meterView.findViewById(R.id.horizWeightSeek);
        final Slider vertWeightSeek = meterView.findViewById(R.id.vertWeightSeek);


        // Recomputes which toggles can be used: showIcon whenever the mode isn't -1, showValue and
        // showChart only when the meter has a chart, showSubs only when the value isn't hidden.
        // Run after changes that can affect these and once at the end of setup.
        final Runnable refreshButtons = new Runnable() {
            @Override
            public void run() {
                // Mode -1 disables all display toggles
                if (-1 == meter.getMeterMode()) {
                    ViewUtils.setEnabled(showValue, false);
                    ViewUtils.setEnabled(showChart, false);
                    ViewUtils.setEnabled(showSubs, false);
                    ViewUtils.setEnabled(showIcon, false);
                }
                else {
                    ViewUtils.setEnabled(showIcon, true);

                    if (meter.hasChart()) {
                        ViewUtils.setEnabled(showValue, true);
                        ViewUtils.setEnabled(showChart, true);
                    }
                    else {
                        ViewUtils.setEnabled(showValue, false);
                        ViewUtils.setEnabled(showChart, false);
                    }

                    if (meter.isValueHidden()) {
                        ViewUtils.setEnabled(showSubs, false);
                    }
                    else {
                        ViewUtils.setEnabled(showSubs, true);
                    }
                }
            }
        };


        // The listener gets refreshButtons so a newly chosen mode also updates the toggles.
        ViewUtils.setClickListener(
                meterModeButton,
                new MeterButtonClickListener(this, meter, meterModeName, meterModeIcon, refreshButtons, autoDismisser));


        // Shows the current mode's name and icon before any interaction.
        bindMeterViews(meter, meterModeName, meterModeIcon);


        // Each toggle flips the meter setting, then sets the button's checked state from the
        // meter, so the button shows what the meter actually holds.
        UiUtils.bindControlButton(showValue, meter.isDrawValue(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                meter.toggleValue();
                showValue.setChecked(meter.isDrawValue());
                // Value and chart visibility change which toggles are enabled, so the buttons are
                // refreshed; the subs and icon toggles below skip this.
                refreshButtons.run();
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showChart, meter.isDrawChart(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                meter.toggleChart();
                showChart.setChecked(meter.isDrawChart());
                refreshButtons.run();
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showSubs, meter.isDrawSubValues(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                meter.toggleSubValues();
                showSubs.setChecked(meter.isDrawSubValues());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        UiUtils.bindControlButton(showIcon, meter.isDrawIcon(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                meter.toggleIcon();
                showIcon.setChecked(meter.isDrawIcon());
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        // The switch starts at meter.isModeLocked() and each change flips the lock once, so switch
        // and meter stay matched without reading isChecked.
        ViewUtils.setCompoundChecked(isLocked, meter.isModeLocked(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                meter.toggleModeLock();
                autoDismisser.start();

                TrackingManager.vibrateDefault();
            }
        });


        // Listeners are cleared and the start position set before new ones are added, so the
        // initial setValue writes nothing back, doesn't start the timer, and repeated setup
        // doesn't stack listeners.
        if (null != horizWeightSeek) {
            horizWeightSeek.clearOnChangeListeners();
            horizWeightSeek.clearOnSliderTouchListeners();

            // The weight is clamped to 1..5, cut to a whole number and shifted down one: 3.7 gives
            // 3, then position 2; 0.5 clamps to 1, then position 0.
            horizWeightSeek.setValue((int) MyUtils.clamp(1.0F, meter.getWeightHoriz(), 5.0F) - 1);
            horizWeightSeek.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    // Reverses the mapping, so position 2 gives weight 3.0; the clamp keeps the
                    // weight within 1..5.
                    final float w = MyUtils.clamp(1.0F, horizWeightSeek.getValue() + 1.0F, 5.0F);
                    meter.setWeightHoriz(w);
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

            vertWeightSeek.setValue((int) MyUtils.clamp(1.0F, meter.getWeightVert(), 5.0F) - 1);
            vertWeightSeek.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    final float w = MyUtils.clamp(1.0F, vertWeightSeek.getValue() + 1.0F, 5.0F);
                    meter.setWeightVert(w);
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

        // Sets the initial enabled state once all controls are bound.
        refreshButtons.run();
    }

    /**
     * The mode name and icon share the theme color resolved for the current mode, so they always
     * match.
     */
    private static void bindMeterViews(MeterView meter, TextView meterModeName, AutoSizeImageView meterModeIcon) {
        final int color = TrackingManager.resolveThemeColor(meter.getMeterMode());
        ViewUtils.setText(meterModeName, MeterHelper.getModeName(meter.getContext(), meter.getMeterMode()));
        ViewUtils.setTextColor(meterModeName, color);
        final Drawable drawable = TrackingManager.createIconDrawable(meter.getContext(), MeterHelper.getMeterIcon(meter.getMeterMode()), color);
        ViewUtils.setImageDrawable(meterModeIcon, drawable);
    }

    public MeterPropertiesDialog<M> setMeterSettings(M meterSettings) {
        this.meterSettings = meterSettings;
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
        meterView = inflater.inflate(R.layout.dialog_meter_properties, container, false);

        setupDialogControls(getDialog(), meterView);

        return meterView;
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
        // Building the content view stores it in meterView, which the next call reads.
        final AlertDialog dialog =
                ViewUtils.createDialogBuilder(requireContext(), getTheme())
                        .setView(createContentView(getLayoutInflater(), null, savedInstanceState))
                        .create();

        // Binds the controls now that the dialog exists, so the auto-dismisser has a dialog to
        // close.
        setupDialogControls(dialog, meterView);

        return dialog;
    }

}
