/*
 * Shows a dialog where the user picks a GPS update frequency from a resource array with a slider,
 * and sets a separate adaptive-interval flag with a switch. The slider works on array indices;
 * each index change writes the matching frequency to Prefs, redraws the value label and info box,
 * runs the optional callback, restarts the auto-dismiss timer and reports user activity to the
 * host activity. The less and more buttons move the slider one step, so they reach the same change
 * path. The constructor captures the activity and callback, and show() builds a new dialog from
 * them on each call.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;

import lib.sublimis.ui.MySwitch;
import lib.sublimis.utils.MyUtils;

import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class GpsIntervalDialog
{
    //================================================================================
    // Variables
    //================================================================================
    private final Activity activity;

    /**
     * Optional callback, may be null; it runs once when the dialog opens and again after every
     * slider change.
     */
    private final Runnable onChanged;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object; that thread must have one. It is shared with the auto-dismiss timer.
     */
    private final Handler handler;

    //================================================================================
    // Constructors
    //================================================================================
    //--------------------------------------------------------------------------------
    public GpsIntervalDialog(Activity i_activity, Runnable i_onChanged)
    {
        activity = i_activity;

        onChanged = i_onChanged;

        handler = new Handler();
    }

    //================================================================================
    // Methods
    //================================================================================
    //--------------------------------------------------------------------------------
    private void showDialog(Activity i_activity, Runnable i_onChanged)
    {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(i_activity);
        ActivityMain.applyDialogStyle(builder);

        LayoutInflater inflater = ViewUtils.getLayoutInflater(i_activity);
        // Inflated without a parent; if inflation yields null, no dialog is shown at all.
        View dialogView = inflater.inflate(R.layout.dialog_gps_interval, null);

        if (null != dialogView)
        {
            builder.setTitle(R.string.dialogGpsIntervalTitle);
            builder.setView(dialogView);

            // Fills the label and info-box visibility from the stored preference before any
            // listener exists.
            updateLabels(dialogView, i_activity);

            if (null != i_onChanged)
            {
                // Runs even though nothing has changed yet, so the callback also sees the state at
                // the moment the dialog opens.
                i_onChanged.run();
            }

            // One timer per dialog. It is restarted on every slider change and only gets the
            // dialog after it has been shown.
            final AutoDismisser autoDismisser = new AutoDismisser(handler);

            View infoBox = dialogView.findViewById(R.id.gpsIntervalInfoBox);
            {
                TextView infoBoxText = infoBox.findViewById(R.id.infoBoxText);
                // Only sets the note text; whether the box is visible is decided by updateLabels.
                ViewUtils.setText(infoBoxText, R.string.dialogGpsIntervalNote);
            }

            final Slider slider = dialogView.findViewById(R.id.seekBar);

            if (null != slider)
            {
                // The range and initial value are set before the change listener is attached, so
                // placing the thumb on the stored value does not write Prefs, run the callback or
                // start the timer.
                slider.clearOnChangeListeners();
                // The slider's range is array positions, not frequencies; for example, five
                // entries give a range of 0 to 4.
                slider.setValueTo(MyUtils.getArraySize(i_activity, R.array.pref_gps_update_freq_values) - 1);
                // Converts the stored frequency into its array position so the thumb starts on the
                // current setting.
                slider.setValue(MyUtils.findArrayIndex(i_activity, R.array.pref_gps_update_freq_values, Prefs.getGpsUpdateFreq()));
                slider.addOnChangeListener(new Slider.OnChangeListener() {
                    @Override
                    public void onValueChange(Slider i_slider, float i_value, boolean i_fromUser)
                    {
                        onSliderValueChange(i_slider, i_value, i_fromUser);
                    }

                    public void onSliderValueChange(Slider i_slider, float i_value, boolean i_fromUser)
                    {
                        // The context comes from the dialog view, so it stays valid even when the
                        // listener fires after show() has returned.
                        Context context = dialogView.getContext();

                        Prefs.initialize(context);
                        // The float slider value is truncated to an index and mapped back to its
                        // frequency; for example, value 2.0 stores the third array entry.
                        Prefs.setGpsUpdateFreq(MyUtils.getArrayDouble(context, R.array.pref_gps_update_freq_values, (int)i_value));

                        refreshLabels(GpsIntervalDialog.this, dialogView, context);

                        if (null != i_onChanged)
                        {
                            i_onChanged.run();
                        }

                        // Each change pushes the auto-dismiss deadline back, so the dialog stays
                        // open while the user keeps adjusting it.
                        autoDismisser.start();
                        notifyInteraction(GpsIntervalDialog.this);
                    }
                });
                // Starting a drag does nothing; releasing it vibrates once and counts as user
                // activity. Value handling stays in the change listener.
                slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener(){

                    @Override
                    public void onStartTrackingTouch(Slider i_slider) {

                        startTouch(i_slider);
                    }

                    public void startTouch(Slider i_slider) {

                    }

                    @Override
                    public void onStopTrackingTouch(Slider i_slider) {

                        stopTouch(i_slider);
                    }

                    public void stopTouch(Slider i_slider) {

                        TrackingManager.vibrateDefault();

                        notifyInteraction(GpsIntervalDialog.this);
                    }
                });

                TextView lessButton = dialogView.findViewById(R.id.slideButtonLess);
                TextView moreButton = dialogView.findViewById(R.id.slideButtonMore);

                if (null != lessButton)
                {
                    lessButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Moves one index down, clamped to the lower bound; for example, at 0
                            // it stays at 0. The setValue call triggers the change listener above,
                            // so the button also persists the new value and runs the callback.
                            slider.setValue(Math.max(slider.getValueFrom(), slider.getValue() - 1.0f));

                            TrackingManager.vibrateDefault();

                            notifyInteraction(GpsIntervalDialog.this);
                        }
                    });
                }

                if (null != moreButton)
                {
                    moreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Moves one index up, clamped to valueTo; for example, at 4 of 0..4 it
                            // stays at 4. The change listener then does the saving.
                            slider.setValue(Math.min(slider.getValueTo(), slider.getValue() + 1.0f));

                            TrackingManager.vibrateDefault();

                            notifyInteraction(GpsIntervalDialog.this);
                        }
                    });
                }
            }

            MySwitch adaptiveSwitch = dialogView.findViewById(R.id.gpsIntervalAdaptiveSwitch);

            if (null != adaptiveSwitch)
            {
                // The initial state is applied before the listener is attached, so opening the
                // dialog neither writes the preference nor vibrates.
                adaptiveSwitch.setCheckedSilent(Prefs.getGpsIntervalAdaptive());

                adaptiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton i_buttonView, boolean i_isChecked) {

                        Prefs.setGpsIntervalAdaptive(i_isChecked);

                        TrackingManager.vibrateDefault();
                    }
                });
            }

            // Builds and shows the dialog; only after this does an AlertDialog instance exist to
            // hand to the timer.
            AlertDialog dialog = builder.show();

            autoDismisser.setDialog(dialog);

            DisplayController.trackDialog(i_activity, dialog);
        }
    }

    //--------------------------------------------------------------------------------
    private void notifyActivity()
    {
        // Calls the standard Activity hook, the same one the system calls for touch and key input.
        activity.onUserInteraction();
    }

    //--------------------------------------------------------------------------------
    private void updateLabels(View i_dialogView, Context i_context)
    {
        // Does nothing when either argument is null.
        if ((null != i_dialogView) && (null != i_context))
        {
            double frequency = Prefs.getGpsUpdateFreq();

            TextView label = i_dialogView.findViewById(R.id.value);
            // Formats the display entry that belongs to the current frequency into the localized
            // value template.
            ViewUtils.setText(label, String.format(AppUtils.getCachedString(R.string.dialogGpsIntervalValue),
                    MyUtils.getArrayEntry(i_context, frequency, R.array.pref_gps_update_freq_entries, R.array.pref_gps_update_freq_values)));

            // The note box appears only for stored frequencies above 3.0; for example, 5.0 shows
            // it and 3.0 hides it.
            ViewUtils.setVisible(i_dialogView.findViewById(R.id.gpsIntervalInfoBox), frequency > 3.0);
        }
    }

    //--------------------------------------------------------------------------------
    static void refreshLabels(GpsIntervalDialog i_this, View i_dialogView, Context i_context)
    {
        // A static bridge that lets the anonymous listeners reach the private instance method
        // through the outer instance.
        i_this.updateLabels(i_dialogView, i_context);
    }

    //--------------------------------------------------------------------------------
    static void notifyInteraction(GpsIntervalDialog i_this)
    {
        // A static bridge from the listeners to the private notifyActivity.
        i_this.notifyActivity();
    }

    //--------------------------------------------------------------------------------
    public void show()
    {
        // Each call inflates and shows a fresh dialog with fresh listeners.
        showDialog(activity, onChanged);
    }
}
