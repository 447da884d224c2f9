/*
 * Builds the tracking and GPS settings screen. It binds preference rows to values stored in Prefs
 * and AppPrefs, and opens modal dialogs for the altitude offset, energy parameters, power
 * coefficients and power weights. Each binding in initPreferences reads the stored value into its
 * row, then installs a change or click listener that writes the new value back and refreshes that
 * row's title or summary. The dialog methods are static: they fill their fields from stored values
 * and act only from their OK button, then run a callback that the fragment uses to refresh the
 * matching summary. Meter-mode visibility flags live in modeFlags; they are loaded from JSON in
 * onCreate, edited through a multi-select list and saved back in onPause.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.GpsIntervalDialog;
import com.dorvero.urbanbiker.ui.NavigationDrawer;

import app.chart.ChartVisibilitySettings;
import app.collect.ChangeTracker;
import app.collect.UnitConverter;
import app.meter.MeterFormatter;
import app.prefs.Prefs;
import app.ui.ViewUtils;
import app.util.AppUtils;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The static half holds the dialogs and summary builders, which work without an instance. The
 * instance half holds per-screen state: modeFlags, a Handler for a delayed intent check, and the
 * icon color used when decorating rows.
 */
public class GpsSettingsFragment extends BasePreferenceFragment
{
    /**
     * Starts from the tracking settings and is overwritten by showPowerWeightsDialog.
     * savePowerWeights reads it later to decide how to convert typed weights, so the save
     * interprets input in whatever units the last shown weights dialog chose.
     */
    private static boolean useMetric = TrackingManager.settings.units.metric;
    /**
     * Working value of the altitude offset dialog in metres, shared by its slider listener, its
     * step buttons and its OK button. Because it is static, opening the dialog again resets it to
     * the new initial value.
     */
    private static volatile double altitudeOffset = 0.0;


    /**
     * Shows a slider dialog for a GNSS altitude offset between -100 and +100 m and keeps a live
     * text summary of the chosen value. The caller owns persistence: OK passes the working value
     * to onChanged, and Cancel leaves everything unchanged. Nothing is shown if inflation returns
     * null.
     */
    public static void showAltitudeOffsetDialog(
            final Activity activity,
            double initialOffset,
            final MyUtils.ResultListener<Double> onChanged)
    {
        // With 200 m spread over 40 steps, each slider step is 5 m. That matches the 5 m change of
        // the step buttons, so a button press moves the slider by exactly one step.
        final int MaxOffset = (int)Math.round(40.0);

        // Seeds the shared working value so that OK without any interaction returns the initial
        // offset unchanged.
        altitudeOffset = initialOffset;


        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(builder);


        View view = ViewUtils.getLayoutInflater(activity).inflate(R.layout.dialog_slider_setting, null);

        if(view != null)
        {
            TextView infoText = view.findViewById(R.id.message);

            TextView messageText = view.findViewById(R.id.message2);
            messageText.setText(R.string.prefGnssAltitudeOffsetInfo);

            builder
                .setTitle(R.string.prefGnssAltitudeOffsetTitle)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    // The result is the static working value at the moment of the click, which
                    // already holds the last clamped and rounded value from the slider or the
                    // buttons.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(onChanged != null)
                        {
                            // onChanged is optional; with a null listener the OK button only
                            // closes the dialog.
                            onChanged.onResult(altitudeOffset);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                })

            ;

            // Fills the dialog's own text view with the initial value. The preference argument is
            // null here because no row summary is updated from inside the dialog.
            updateAltitudeOffsetSummary(initialOffset, null, infoText);


            final Slider slider = view.findViewById(R.id.seekBar);

            if(slider != null)
            {
                // Removes any change listener left on the slider, so only the one added below
                // reacts to moves.
                slider.clearOnChangeListeners();

                // The offset range -100..100 m is mapped onto the slider range 0..MaxOffset
                int iOffset = (int)MyUtils
                                .clamp(
                                        0.0,
                                        ((initialOffset - -100.0) * MaxOffset) / 200.0,
                                        MaxOffset
                                );

                // The upper bound is set before the value so that the value lies inside the
                // slider's range. Example: an initial offset of 12 m gives 112 * 40 / 200 = 22.4,
                // which the int cast truncates to step 22.
                slider.setValueTo(MaxOffset);
                // Setting the value here does not change the working offset, because the listener
                // below is added afterwards and ignores non-user changes.
                slider.setValue(iOffset);

                slider.addOnChangeListener(
                        new Slider.OnChangeListener()
                        {
    	                    @Override
    	                    public void onValueChange(Slider slider, float value, boolean fromUser)
                            {
                                if(fromUser)
                                {
                                    updateFromSlider(slider, value, fromUser);
                                }
    	                    }


                            public void updateFromSlider(Slider slider, float value, boolean fromUser)
                            {
                                // This is the inverse of the mapping: step 0 is -100 m, step 20 is
                                // 0 m and step 40 is +100 m. Only user moves reach here, so the
                                // step buttons' programmatic slider updates keep their offset.
                                double offset = (double)value / MaxOffset * 200.0 + -100.0;

                                // Clamps to the -100..100 range, rounds to whole metres, stores
                                // the result and refreshes the dialog text. Example: step 23 gives
                                // 23 / 40 * 200 - 100 = 15 m.
                                setAltitudeOffset(infoText, offset);
                            }
                        }
                );
            }


            // The button row is optional in the layout; without it only the slider can change the
            // offset.
            View buttonsLayout = view.findViewById(R.id.slideButtonsLayout);
            if(buttonsLayout != null)
            {
                // The step buttons are shown only in this dialog.
                ViewUtils.setVisibility(buttonsLayout, View.VISIBLE);

                final View buttonLess = view.findViewById(R.id.slideButtonLess);
                final View buttonMore = view.findViewById(R.id.slideButtonMore);

                // Both buttons must exist before the shared listener is attached, so a layout with
                // only one of them gets no button handling.
                if(MyUtils.allNotNull(buttonLess, buttonMore))
                {
                    View.OnClickListener l = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Any other view leaves the change at 0, so the offset is only
                            // re-clamped and re-displayed.
                            double dOffset = 0.0;

                            if(v == buttonLess)
                            {
                                dOffset = -5.0;
                            }
                            else if(v == buttonMore)
                            {
                                dOffset = 5.0;
                            }

                            // Steps from the current working value, not from the slider position.
                            // Example: at 98 m, pressing More gives 103, which is clamped and
                            // stored as 100.
                            final double newAltitudeOffset = setAltitudeOffset(infoText, altitudeOffset + dOffset);

                            if(slider != null)
                            {
                                // Moves the slider to match the new offset. Example: 100 m maps to
                                // (100 + 100) * 40 / 200 = 40, the slider's upper end; -5 m maps
                                // to 95 * 40 / 200 = 19.
                                int iOffset = (int)MyUtils.clamp(
                                                0.0,
                                                ((newAltitudeOffset - -100.0) * MaxOffset) / 200.0,
                                                MaxOffset
                                        );

                                slider.setValue(iOffset);
                            }
                        }
                    };

                    buttonLess.setOnClickListener(l);
                    buttonMore.setOnClickListener(l);
                }
            }


            // The dialog is shown first and then handed to DisplayController, which needs the live
            // AlertDialog instance.
            final AlertDialog alertDialog = builder.show();
            DisplayController.trackDialog(activity, alertDialog);
        }
    }

    /**
     * Returns the stored offset after clamping to -100..100 and rounding to zero decimals.
     * Example: 12.6 becomes 13 and 140 becomes 100. It also updates the given text view so that
     * what is displayed matches what OK would return.
     */
    private static double setAltitudeOffset(final TextView infoView, double altitudeOffset)
    {
        double newOffset = GpsSettingsFragment.altitudeOffset = MyUtils.roundToDecimals(MyUtils.clamp(-100.0, altitudeOffset, 100.0), 0);

        double result = GpsSettingsFragment.altitudeOffset;
        updateAltitudeOffsetSummary(newOffset, null, infoView);
        return result;
    }


    /**
     * Mutable holder for one meter-mode list row. buildMeterModeLists reuses a single instance for
     * every row, and addMeterMode copies its strings into the lists.
     */
    public static class MeterModeEntry
    {
        String label;
        String value;
        boolean selected;
    }


    /**
     * Shows a dialog with two fields, efficiency shown in percent and a base metabolic rate shown
     * in kilocalories per hour. OK saves through saveEnergyParams and then runs onConfirm; Default
     * refills the fields without closing or saving.
     */
    public static void showEnergyParamsDialog(Activity activity, final Runnable onConfirm)
	{
		final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
		ActivityMain.applyDialogStyle(builder);
	    
	    
	    // layout
	    LayoutInflater inflater = activity.getLayoutInflater();
	    View view = inflater.inflate(R.layout.dialog_energy_params, null);

        
        if(view != null)
        {
	        builder
	            .setTitle(R.string.dialogEnergyParamsTitle)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    // The AlertDialog that owns the clicked button is cast to Dialog so that
	                    // saveEnergyParams can find the fields by id. The save runs before
	                    // onConfirm so the callback's summary refresh reads the new values.
	                    saveEnergyParams((Dialog) dialog);

                        if (onConfirm != null)
                        {
                            onConfirm.run();
                        }
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    dialog.cancel();
	                }
	            })

	            .setNeutralButton(R.string.actionDefault, new DialogInterface.OnClickListener()
	            {
	                // An empty listener is needed so that the builder creates a neutral button.
	                // Its click handling is replaced once the dialog is shown.
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                }
	            })
	        ;
	        
	        
	        builder.setView(view);
	        
	
	        
	        // Stored values are in internal units and are converted for display: the efficiency
	        // through toPercent and the rate through hoursToKilocalories.
	        double efficiency = Prefs.getEnergyCoefEfficiency();
	        double bmr = Prefs.getEnergyCoefBmr();
	       
	        
            String efficiency_str = MyUtils.formatNumber(UnitConverter.toPercent(efficiency));
            String bmr_str = MyUtils.formatNumber(UnitConverter.hoursToKilocalories(bmr));
            

	        final EditText field1 = view.findViewById(R.id.value1);
	        final EditText field2 = view.findViewById(R.id.value2);
	        
	            
	        // Fill in values
	        ActivityProfiles.setEditText(field1, efficiency_str);
	        // Text and hint get the same string, so the stored value stays visible as a hint after
	        // the user clears a field.
	        ActivityProfiles.setEditText(field2, bmr_str);
	            
	        // The hint shows the stored value, not the default. After Default is pressed, the hint
	        // still shows what is currently saved.
	        ActivityProfiles.setEditHint(field1, efficiency_str);
	        ActivityProfiles.setEditHint(field2, bmr_str);
	        
	        
		    // getButton is only usable after show(), because the dialog creates its buttons when
		    // it is first shown. That is why the neutral button's override comes after this call.
		    final AlertDialog alertDialog = builder.show();
		    
		    
		    
		    // Overriding onClick of Default button in order not to close the dialog 
		    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View view)
		        {
		    		// The default constants go through the same conversions as the stored values,
		    		// so the fields show defaults in the same display units.
		    		String defaultEfficiency_str = MyUtils.formatNumber(UnitConverter.toPercent(0.25));
		    		String defaultBmr_str = MyUtils.formatNumber(UnitConverter.hoursToKilocalories(92.97777777777777));
		    		        
	    			ActivityProfiles.setEditText(field1, defaultEfficiency_str);
	    			ActivityProfiles.setEditText(field2, defaultBmr_str);
		        }
		    });
		    
		    
		    DisplayController.trackDialog(activity, alertDialog);
        }
	    
	}
	
    
	/**
	 * Reads the two fields back from the dialog and stores each one independently. A field that is
	 * empty or does not parse leaves its stored value untouched, so one bad field does not block
	 * saving the other.
	 */
	private static void saveEnergyParams(Dialog dialog)
	{
		if(dialog != null)
        {
	        final EditText field1 = dialog.findViewById(R.id.value1);
	        final EditText field2 = dialog.findViewById(R.id.value2);
	        
    		String efficiency_str = ActivityProfiles.getTextValue(field1);
    		String bmr_str = ActivityProfiles.getTextValue(field2);
	        
            
            
            // An empty field is treated as "keep the current value", not as zero.
            if(MyUtils.isNotEmpty(efficiency_str))
            {
            	Double efficiency_d = MyUtils.parseDouble(efficiency_str);
            	
            	if(efficiency_d != null)
                {
            		double efficiency = UnitConverter.percentToFraction(efficiency_d);
            	
            		// The efficiency is stored as a fraction clamped to 0.001..1.0. Entering 0 is
            		// stored as 0.001, and any fraction above 1.0 is stored as 1.0.
            		Prefs.setEnergyCoefEfficiency(MyUtils.clamp(0.001, efficiency, 1.0));
                }
            }
            
            
            if(MyUtils.isNotEmpty(bmr_str))
            {
            	Double bmr_d = MyUtils.parseDouble(bmr_str);
            	
            	if(bmr_d != null)
                {
            		// Negative entries are raised to 0 before conversion. There is no upper bound
            		// on this value.
            		double bmr = UnitConverter.hourlyEnergyToJoules(Math.max(0.0, bmr_d));
            	
            		Prefs.setEnergyCoefBmr(bmr);
                }
            }
	            
        }
	}
	

    /**
     * Opens the update-interval dialog. Its callback refreshes this screen's interval title after
     * the dialog has made its changes.
     */
    private void openGpsFreqDialog()
    {
        GpsIntervalDialog dialog = new GpsIntervalDialog(activity, new Runnable()
        {
            @Override
            public void run()
            {
                // Runs after the dialog finishes, so the title is rebuilt from the stored
                // interval.
                refreshGpsFreqSummary();
            }
        });

        dialog.show();
    }

    /**
     * Shows a dialog for the drag area and the rolling coefficient, the latter shown as a
     * percentage. It follows the energy dialog's pattern: OK saves and runs onConfirm, Cancel
     * discards, and Default refills the fields without saving.
     */
    public static void showPowerParamsDialog(Activity activity, final Runnable onConfirm)
	{
		final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
		ActivityMain.applyDialogStyle(builder);
	    
	    
	    // layout
	    LayoutInflater inflater = activity.getLayoutInflater();
	    View view = inflater.inflate(R.layout.dialog_power_params, null);

        
        if(view != null)
        {
	        builder
	            .setTitle(R.string.dialogPowerParamsTitle)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    savePowerParams((Dialog) dialog);

                        if (onConfirm != null)
                        {
                            onConfirm.run();
                        }
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    dialog.cancel();
	                }
	            })

	            .setNeutralButton(R.string.actionDefault, new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                }
	            })
	        ;
	        
	        
	        builder.setView(view);
	        
	
	        
	        double dragArea = Prefs.getPowerCoefDragArea();
	        double roll = Prefs.getPowerCoefRoll();
	        
	        
            // The drag area is shown with 3 decimals and the rolling coefficient as a percentage
            // with 2 decimals. These are the same precisions used for the defaults, so both
            // sources look alike.
            String dragArea_str = MyUtils.formatDecimal(dragArea, 3);
            String roll_str = MyUtils.formatDecimal(UnitConverter.toPercent(roll), 2);
            

	        final EditText field1 = view.findViewById(R.id.value1);
	        final EditText field3 = view.findViewById(R.id.value3);
	        
	            
	        // Fill in values
	        ActivityProfiles.setEditText(field1, dragArea_str);
	        ActivityProfiles.setEditText(field3, roll_str);
	            
	        ActivityProfiles.setEditHint(field1, dragArea_str);
	        ActivityProfiles.setEditHint(field3, roll_str);
	        
	        
		    // Shown before the neutral button is overridden, for the same reason as in the energy
		    // dialog.
		    final AlertDialog alertDialog = builder.show();
		    
		    
		    
		    // Overriding onClick of Default button in order not to close the dialog 
		    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View view)
		        {
		            // The defaults are formatted exactly as the stored values above, including the
		            // percent conversion of the rolling coefficient.
		            String defaultDragArea_str = MyUtils.formatDecimal(0.5, 3);
                    String defaultRoll_str = MyUtils.formatDecimal(UnitConverter.toPercent(0.007), 2);

                    
	    			ActivityProfiles.setEditText(field1, defaultDragArea_str);
	    			ActivityProfiles.setEditText(field3, defaultRoll_str);
		        }
		    });
		    
		    
		    DisplayController.trackDialog(activity, alertDialog);
        }
	    
	}
	
    
	/**
	 * Saves the drag area as typed and the rolling coefficient converted from percent to a
	 * fraction. Each field is skipped when it is empty or does not parse.
	 */
	private static void savePowerParams(Dialog dialog)
	{
		if(dialog != null)
        {
	        final EditText field1 = dialog.findViewById(R.id.value1);
	        final EditText field3 = dialog.findViewById(R.id.value3);
	        
    		String dragArea_str = ActivityProfiles.getTextValue(field1);
    		String roll_str = ActivityProfiles.getTextValue(field3);
	        
            
            
            if(MyUtils.isNotEmpty(dragArea_str))
            {
            	Double dragArea_d = MyUtils.parseDouble(dragArea_str);
            	
            	if(dragArea_d != null)
                {
            		// No range check is applied here. A negative drag area is stored as entered,
            		// and getPowerParamsSummary then shows the placeholder for it.
            		Prefs.setPowerCoefDragArea(dragArea_d);
                }
            }
            
            
            if(MyUtils.isNotEmpty(roll_str))
            {
            	Double roll_d = MyUtils.parseDouble(roll_str);
            	
            	if(roll_d != null)
                {
            		double roll = UnitConverter.percentToFraction(roll_d);
            	
                    Prefs.setPowerCoefRoll(roll);
                }
            }
	            
        }
	}


    /**
     * Shows a dialog with five weight groups: rider, vehicle, cargo, passenger and wheel. Each
     * group has a checkbox that enables its inputs; passenger and wheel also have a count. Units
     * follow the weight-unit preference, and OK saves through savePowerWeights before running
     * onConfirm.
     */
    public static void showPowerWeightsDialog(Activity activity, final Runnable onConfirm)
    {
        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(builder);


        // layout
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_power_weights, null);


        if(view != null)
        {
            builder
                    .setTitle(R.string.dialogPowerWeightsTitle)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            savePowerWeights((Dialog) dialog);

                            if (onConfirm != null)
                            {
                                onConfirm.run();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    })

            ;


            builder.setView(view);



            // Units
            int weightUnits = AppPrefs.getWeightUnits();
            // Units value 1 means pounds; any other value is treated as kilograms.
            useMetric = weightUnits != 1;


            // All five unit labels are switched together, so every field in the dialog uses a
            // single unit.
            if(useMetric)
            {
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units1), R.string.unitKg);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units2), R.string.unitKg);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units3), R.string.unitKg);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units4), R.string.unitKg);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units5), R.string.unitKg);
            }
            else
            {
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units1), R.string.unitLb);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units2), R.string.unitLb);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units3), R.string.unitLb);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units4), R.string.unitLb);
    	        ActivityProfiles.setTextResource((TextView)view.findViewById(R.id.units5), R.string.unitLb);
            }




            // Weights are read in stored units and converted for display only when pounds are in
            // use.
            double weightRider          = Prefs.getWeightRider();
            double weightVehicle        = Prefs.getWeightVehicle();
            double weightCargo          = Prefs.getWeightCargo();
            double weightPassenger      = Prefs.getWeightPassenger();
            // Counts are truncated to whole numbers for display. Example: a stored count of 2.7 is
            // shown as "2", and pressing OK without editing it saves 2.
            long passengerNumber      = (long)Prefs.getWeightPassengerCount();
            double weightWheel          = Prefs.getWeightWheel();
            long wheelNumber          = (long)Prefs.getWeightWheelCount();


            // Weights are shown with one decimal place. In pound mode the stored value is first
            // converted with kilogramsToPounds.
            String weightRider_str          = MyUtils.formatFixed(useMetric ? weightRider : UnitConverter.kilogramsToPounds(weightRider), 1);
            String weightVehicle_str        = MyUtils.formatFixed(useMetric ? weightVehicle : UnitConverter.kilogramsToPounds(weightVehicle), 1);
            String weightCargo_str          = MyUtils.formatFixed(useMetric ? weightCargo : UnitConverter.kilogramsToPounds(weightCargo), 1);
            String weightPassenger_str      = MyUtils.formatFixed(useMetric ? weightPassenger : UnitConverter.kilogramsToPounds(weightPassenger), 1);
            String passengerNumber_str      = MyUtils.longToString(passengerNumber);
            String weightWheel_str          = MyUtils.formatFixed(useMetric ? weightWheel : UnitConverter.kilogramsToPounds(weightWheel), 1);
            String wheelNumber_str          = MyUtils.longToString(wheelNumber);


            final EditText editRider        = view.findViewById(R.id.value1);
            final EditText editVehicle      = view.findViewById(R.id.value2);
            final EditText editCargo        = view.findViewById(R.id.value3);
            final EditText editPassenger    = view.findViewById(R.id.value4);
            final EditText editPassengerNo  = view.findViewById(R.id.value4count);
            final EditText editWheel        = view.findViewById(R.id.value5);
            final EditText editWheelNo      = view.findViewById(R.id.value5count);



            // Fill in values
            ActivityProfiles.setEditText(editRider, weightRider_str);
            ActivityProfiles.setEditText(editVehicle, weightVehicle_str);
            ActivityProfiles.setEditText(editCargo, weightCargo_str);
            ActivityProfiles.setEditText(editPassenger, weightPassenger_str);
            ActivityProfiles.setEditText(editPassengerNo, passengerNumber_str);
            ActivityProfiles.setEditText(editWheel, weightWheel_str);
            ActivityProfiles.setEditText(editWheelNo, wheelNumber_str);

            ActivityProfiles.setEditHint(editRider, weightRider_str);
            ActivityProfiles.setEditHint(editVehicle, weightVehicle_str);
            ActivityProfiles.setEditHint(editCargo, weightCargo_str);
            ActivityProfiles.setEditHint(editPassenger, weightPassenger_str);
            ActivityProfiles.setEditHint(editPassengerNo, passengerNumber_str);
            ActivityProfiles.setEditHint(editWheel, weightWheel_str);
            ActivityProfiles.setEditHint(editWheelNo, wheelNumber_str);


            CheckBox enabledRider       = view.findViewById(R.id.enabled1);
            CheckBox enabledVehicle     = view.findViewById(R.id.enabled2);
            CheckBox enabledCargo       = view.findViewById(R.id.enabled3);
            CheckBox enabledPassenger   = view.findViewById(R.id.enabled4);
            CheckBox enabledWheel       = view.findViewById(R.id.enabled5);




            /** If the checkbox is checked - enable the input controls **/


            if(enabledRider != null)
            {
                // The checkbox is set from the stored flag, and the field's enabled state is then
                // set directly. setChecked runs before the listener is attached, so the listener
                // does not handle the initial state.
                boolean checked = Prefs.isWeightRiderEnabled();

                enabledRider.setChecked(checked);

                enabledRider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(editRider != null)
                        {
                            // Only enables or disables the input. The checkbox state itself is
                            // read and saved later, when OK is pressed.
                            editRider.setEnabled(isChecked);
                        }
                    }
                });


                if(editRider != null)
                {
                    editRider.setEnabled(checked);
                }
            }


            if(enabledVehicle != null)
            {
                boolean checked = Prefs.isWeightVehicleEnabled();

                enabledVehicle.setChecked(checked);

                enabledVehicle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(editVehicle != null)
                        {
                            editVehicle.setEnabled(isChecked);
                        }
                    }
                });


                if(editVehicle != null)
                {
                    editVehicle.setEnabled(checked);
                }
            }


            if(enabledCargo != null)
            {
                boolean checked = Prefs.isWeightCargoEnabled();

                enabledCargo.setChecked(checked);

                enabledCargo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(editCargo != null)
                        {
                            editCargo.setEnabled(isChecked);
                        }
                    }
                });


                if(editCargo != null)
                {
                    editCargo.setEnabled(checked);
                }
            }


            if(enabledPassenger != null)
            {
                // The passenger checkbox controls two inputs, the weight and the count, so both
                // are toggled together here and below.
                boolean checked = Prefs.isWeightPassengerEnabled();

                enabledPassenger.setChecked(checked);

                enabledPassenger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(editPassenger != null)
                        {
                            editPassenger.setEnabled(isChecked);
                        }

                        if(editPassengerNo != null)
                        {
                            editPassengerNo.setEnabled(isChecked);
                        }
                    }
                });


                if(editPassenger != null)
                {
                    editPassenger.setEnabled(checked);
                }

                if(editPassengerNo != null)
                {
                    editPassengerNo.setEnabled(checked);
                }
            }


            if(enabledWheel != null)
            {
                // As with passengers, the wheel checkbox controls both the weight and the count
                // inputs.
                boolean checked = Prefs.isWeightWheelEnabled();

                enabledWheel.setChecked(checked);

                enabledWheel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(editWheel != null)
                        {
                            editWheel.setEnabled(isChecked);
                        }

                        if(editWheelNo != null)
                        {
                            editWheelNo.setEnabled(isChecked);
                        }
                    }
                });


                if(editWheel != null)
                {
                    editWheel.setEnabled(checked);
                }

                if(editWheelNo != null)
                {
                    editWheelNo.setEnabled(checked);
                }

            }




            // Checkbox states and field contents stay in the dialog until OK. Cancel therefore
            // discards both.
            final AlertDialog alertDialog = builder.show();
            DisplayController.trackDialog(activity, alertDialog);
        }

    }


    /**
     * Reads every group back from the dialog and stores its enabled flag and values. A group whose
     * checkbox view is missing is skipped entirely. Within a group, an empty or unparsable field
     * keeps the previously stored value. Typed weights are converted with kilogramsToPoundsAlt
     * when the static useMetric is false.
     */
    private static void savePowerWeights(Dialog dialog)
    {
        if(dialog != null)
        {
            // Stored values are the fallbacks. A field that cannot be used leaves its variable at
            // the stored value, which is then written back unchanged.
            double weightRider          = Prefs.getWeightRider();
            double weightVehicle        = Prefs.getWeightVehicle();
            double weightCargo          = Prefs.getWeightCargo();

            String weightRider_str          = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value1));
            String weightVehicle_str        = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value2));
            String weightCargo_str          = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value3));
            String weightPassenger_str      = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value4));
            String passengerNumber_str      = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value4count));
            String weightWheel_str          = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value5));
            String wheelNumber_str          = ActivityProfiles.getTextValue((EditText)dialog.findViewById(R.id.value5count));


            CheckBox enabledRider         = dialog.findViewById(R.id.enabled1);
            CheckBox enabledVehicle       = dialog.findViewById(R.id.enabled2);
            CheckBox enabledCargo         = dialog.findViewById(R.id.enabled3);
            CheckBox enabledPassenger     = dialog.findViewById(R.id.enabled4);
            CheckBox enabledWheel         = dialog.findViewById(R.id.enabled5);



            // The enabled flag is stored as 1 or 0, and the weight is saved even when the group is
            // unchecked. That way a disabled weight keeps its number for when it is enabled again.
            if(enabledRider != null)
            {
                boolean checked = enabledRider.isChecked();
                Prefs.setWeightRiderEnable(checked ? 1 : 0);

                if(MyUtils.isNotEmpty(weightRider_str))
                {
                    Double weightRider_d = MyUtils.parseDouble(weightRider_str);

                    if(weightRider_d != null)
                    {
                        // useMetric comes from the last showPowerWeightsDialog call, not from the
                        // current preference.
                        weightRider = useMetric ? weightRider_d : UnitConverter.kilogramsToPoundsAlt(weightRider_d);
                    }
                }

                // Always written inside this branch, either with the parsed value or with the
                // stored fallback read above.
                Prefs.setWeightRider(weightRider);
            }


            if(enabledVehicle != null)
            {
                boolean checked = enabledVehicle.isChecked();
                Prefs.setWeightVehicleEnable(checked ? 1 : 0);

                if(MyUtils.isNotEmpty(weightVehicle_str))
                {
                    Double weightVehicle_d = MyUtils.parseDouble(weightVehicle_str);

                    if(weightVehicle_d != null)
                    {
                        weightVehicle = useMetric ? weightVehicle_d : UnitConverter.kilogramsToPoundsAlt(weightVehicle_d);
                    }
                }

                Prefs.setWeightVehicle(weightVehicle);
            }


            if(enabledCargo != null)
            {
                boolean checked = enabledCargo.isChecked();
                Prefs.setWeightCargoEnable(checked ? 1 : 0);

                if(MyUtils.isNotEmpty(weightCargo_str))
                {
                    Double weightCargo_d = MyUtils.parseDouble(weightCargo_str);

                    if(weightCargo_d != null)
                    {
                        weightCargo = useMetric ? weightCargo_d : UnitConverter.kilogramsToPoundsAlt(weightCargo_d);
                    }
                }

                Prefs.setWeightCargo(weightCargo);
            }


            // Fallbacks for the passenger group are read just before use, following the same
            // keep-on-failure rule as the other groups.
            double weightPassenger      = Prefs.getWeightPassenger();
            double passengerNumber      = Prefs.getWeightPassengerCount();

            if(enabledPassenger != null)
            {
                boolean checked = enabledPassenger.isChecked();
                Prefs.setWeightPassengerEnable(checked ? 1 : 0);

                if(MyUtils.isNotEmpty(weightPassenger_str))
                {
                    Double weightPassenger_d = MyUtils.parseDouble(weightPassenger_str);

                    if(weightPassenger_d != null)
                    {
                        weightPassenger = useMetric ? weightPassenger_d : UnitConverter.kilogramsToPoundsAlt(weightPassenger_d);
                    }
                }

                if(MyUtils.isNotEmpty(passengerNumber_str))
                {
                    Double passengerNumber_d = MyUtils.parseDouble(passengerNumber_str);

                    if(passengerNumber_d != null)
                    {
                        // Counts are parsed and stored as doubles, so a typed "1.5" is kept as 1.5
                        // and not rounded.
                        passengerNumber = passengerNumber_d;
                    }
                }

                Prefs.setWeightPassenger(weightPassenger);
                Prefs.setWeightPassengerCount(passengerNumber);
            }


            double weightWheel          = Prefs.getWeightWheel();
            double wheelNumber          = Prefs.getWeightWheelCount();

            if(enabledWheel != null)
            {
                boolean checked = enabledWheel.isChecked();
                Prefs.setWeightWheelEnable(checked ? 1 : 0);

                if(MyUtils.isNotEmpty(weightWheel_str))
                {
                    Double weightWheel_d = MyUtils.parseDouble(weightWheel_str);

                    if(weightWheel_d != null)
                    {
                        weightWheel = useMetric ? weightWheel_d : UnitConverter.kilogramsToPoundsAlt(weightWheel_d);
                    }
                }

                if(MyUtils.isNotEmpty(wheelNumber_str))
                {
                    Double wheelNumber_d = MyUtils.parseDouble(wheelNumber_str);

                    if(wheelNumber_d != null)
                    {
                        wheelNumber = wheelNumber_d;
                    }
                }


                Prefs.setWeightWheel(weightWheel);
                // The weight and the count are both written, even if only one of the two fields
                // parsed.
                Prefs.setWeightWheelCount(wheelNumber);
            }


        }
    }



    /**
     * Builds the energy summary from the stored efficiency and rate. A value of zero or below is
     * shown as the placeholder string instead of a number. The efficiency is printed through
     * formatShort with 3, and the rate in kilocalories per hour.
     */
    public static String getEnergyParamsSummary()
    {
        double efficiency = Prefs.getEnergyCoefEfficiency();
        double bmr = Prefs.getEnergyCoefBmr();

        String energyUnit = AppUtils.getCachedString(R.string.unitKcalH);

        String efficiency_str = (efficiency <= 0.0) ? AppUtils.getCachedString(R.string.value_placeholder) : MyUtils.formatShort(efficiency, 3);
        String bmr_str = (bmr <= 0.0) ? AppUtils.getCachedString(R.string.value_placeholder) : MyUtils.formatWithUnit(UnitConverter.hoursToKilocalories(bmr), 3, energyUnit);

        return String.format(
                AppUtils.getCachedString(R.string.pref_energy_params_summary),
                efficiency_str,
                bmr_str
        );
    }



    /**
     * Builds the power-coefficient summary. The drag area is replaced by the placeholder only when
     * it is negative, so 0 is printed as a number. The rolling coefficient is always formatted
     * through MeterFormatter.formatSmallRatio.
     */
    public static String getPowerParamsSummary()
    {
        double dragArea = Prefs.getPowerCoefDragArea();
        double roll = Prefs.getPowerCoefRoll();

        String unit = AppUtils.getCachedString(R.string.unitMxM);

        return String.format
        (
                AppUtils.getCachedString(R.string.pref_power_coefs_summary),
                (dragArea < 0.0) ? AppUtils.getCachedString(R.string.value_placeholder) : MyUtils.formatWithUnit(dragArea, 3, unit),
                MeterFormatter.formatSmallRatio(roll).getText()
        );
    }


    /**
     * Builds the weights summary for the given unit setting. Any group that is disabled, has a
     * weight of zero or below, or has a count of zero or below is shown as "off". Passenger and
     * wheel entries show their total weight.
     */
    public static String getPowerWeightsSummary(int weightUnits)
    {
        // A local flag that shadows the static one, so building a summary never changes the units
        // used by savePowerWeights.
        boolean useMetric = weightUnits != 1;

        double weightRider          = Prefs.getWeightRider();
        double weightVehicle        = Prefs.getWeightVehicle();
        double weightCargo          = Prefs.getWeightCargo();
        double weightPassenger      = Prefs.getWeightPassenger();
        double passengerNumber      = Prefs.getWeightPassengerCount();
        double weightWheel          = Prefs.getWeightWheel();
        double wheelNumber          = Prefs.getWeightWheelCount();


        String unit = AppUtils.getCachedString(useMetric ? R.string.unitKg : R.string.unitLb);

        String weightRider_str          = ((weightRider <= 0.0) || (!Prefs.isWeightRiderEnabled()))             ?      AppUtils.getCachedString(R.string.pref_text_off) :     MyUtils.formatWithUnitDefault(useMetric ? weightRider : UnitConverter.kilogramsToPounds(weightRider), unit);
        String weightVehicle_str        = ((weightVehicle <= 0.0) || (!Prefs.isWeightVehicleEnabled()))           ?      AppUtils.getCachedString(R.string.pref_text_off) :    MyUtils.formatWithUnitDefault(useMetric ? weightVehicle : UnitConverter.kilogramsToPounds(weightVehicle), unit);
        String weightCargo_str          = ((weightCargo <= 0.0) || (!Prefs.isWeightCargoEnabled()))             ?      AppUtils.getCachedString(R.string.pref_text_off) :     MyUtils.formatWithUnitDefault(useMetric ? weightCargo : UnitConverter.kilogramsToPounds(weightCargo), unit);
        // The total is multiplied before converting. Example: 1.5 kg per wheel with 2 wheels shows
        // 3.0 kg in metric, or the pound conversion of 3.0 otherwise.
        String weightPassenger_str      = (((weightPassenger <= 0.0) || (passengerNumber <= 0.0)) || (!Prefs.isWeightPassengerEnabled()))   ?      AppUtils.getCachedString(R.string.pref_text_off) :    MyUtils.formatWithUnitDefault(useMetric ? (weightPassenger * passengerNumber) : UnitConverter.kilogramsToPounds(weightPassenger * passengerNumber), unit);
        String weightWheel_str          = (((weightWheel <= 0.0) || (wheelNumber <= 0.0)) || (!Prefs.isWeightWheelEnabled()))          ?      AppUtils.getCachedString(R.string.pref_text_off) :    MyUtils.formatWithUnitDefault(useMetric ? (weightWheel * wheelNumber) : UnitConverter.kilogramsToPounds(weightWheel * wheelNumber), unit);


        return String.format
        (
                AppUtils.getCachedString(R.string.pref_power_weights_summary),
                weightRider_str,
                weightVehicle_str,
                weightCargo_str,
                weightPassenger_str,
                weightWheel_str
        );
    }



	/**
	 * Visibility flags for the meter modes. They are loaded from the stored JSON in onCreate,
	 * changed through setMeterModesFromSet, read by buildMeterModeLists, and written back in
	 * onPause.
	 */
	private final ChartVisibilitySettings modeFlags = new ChartVisibilitySettings();
    /**
     * Created in onCreate and used only for the one delayed check of the launching intent.
     */
    private Handler handler = null;

	/**
	 * Restores the meter flags, creates the handler and, on a fresh start, schedules a check of
	 * the launching intent that can jump straight into the power group.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restore flags
		modeFlags.loadFromJson(Prefs.getSvg());


		// The flags are loaded before the superclass call, so that any preference setup triggered
		// during creation builds the meter list from the saved flags.
		super.onCreate(savedInstanceState);

		
		// Handler
		handler = new Handler();


        // Skipped when state is being restored, so recreating the fragment, for example on
        // rotation, does not open the power group again.
        if(savedInstanceState == null)
        {
            // The 100 ms delay lets the preference screen finish building before openPreference
            // looks for the group.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The intent belongs to the host activity, so clearing its action below also
                    // affects later fragments that read the same intent.
                    Intent intent = activity.getIntent();
                    if(intent != null)
                    {
                        String action = intent.getAction();
                        PreferenceScreen scr = getPreferenceScreen();

                        // For this action the power group is opened.
                        if(MyUtils.stringsEqual("com.dorvero.intent.action.settingsPowerParams", action))
                        {
                            // Consume this action
                            intent.setAction("");
                            // The action was cleared just above so the same intent does not
                            // open it again.
                            ActivitySettings.openPreference(scr, R.string.pref_group_tracking_power_key);
                        }
                    }
                }
            }, 100);
        }
	}

	
	/**
	 * Inflates the preference hierarchy from XML and then binds every row. onStart binds them
	 * again, so the bindings must stay safe to repeat.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// Load the preferences from an XML resource
        setPreferencesFromResource(R.layout.activity_settings_fragment_gps, rootKey);


		initPreferences();
	}

	
	/**
	 * Saves the meter flags on every pause, so changes made in the multi-select list survive
	 * leaving the screen.
	 */
	@Override
	public void onPause()
    {
		super.onPause();
		
		
		Prefs.setSvg(modeFlags.toJson());
	}

	
	/**
	 * Sets the action bar title each time the screen resumes, because other settings screens in
	 * the same activity can change it. It assumes the host is an ActivitySettings.
	 */
	@Override
	public void onResume()
    {
		super.onResume();
		
		
		ActionBar actionBar = ((ActivitySettings)activity).getSupportActionBar();
		
		if(actionBar != null)
		{
			actionBar.setTitle(R.string.pref_category_tracking_gps_title);
		}
	}


	/**
	 * Re-runs every binding, so rows show values that may have changed while the fragment was
	 * stopped. It then registers for back presses.
	 */
	@Override
	public void onStart()
	{
		super.onStart();


		// Bind all settings
		initPreferences();


        ((ActivitySettings)activity).addBackPressListener(this);
	}
	
	
	/**
	 * Unregisters the back-press listener added in onStart. The two calls stay paired across each
	 * start and stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		((ActivitySettings)activity).removeBackPressListener(this);
	}

	

	
	/**
	 * Starts as fully transparent, which is also the fallback passed to getInteger if the color
	 * resource cannot be read.
	 */
	private volatile int iconColor = Color.argb(0, 0, 0, 0);
	/**
	 * Shared bitmap cache that setPreferenceIcon uses to tint and reuse row icons.
	 */
	private final BitmapCache iconProvider = BitmapCache.getInstance();
	
	
	/**
	 * Binds all rows: it tints their icons, refreshes the mode summaries, sets each switch or list
	 * to its stored value, and attaches listeners that persist changes. Rows missing from the
	 * inflated XML are skipped by the null checks.
	 */
	private void initPreferences()
	{
		// The theme color is read again on every call, so a color change takes effect on the next
		// onStart.
		iconColor = AppUtils.getInteger(getContext(), R.color.primaryColor, iconColor);


        // Each icon lookup tolerates a missing row, because setPreferenceIcon receives whatever
        // findPreference returns.
        Preference pref = findPreference(Prefs.getKey(R.string.pref_group_tracking_general_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_general, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefGroupAltitudeKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_terrain, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefOnlineElevationEnableKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_terrain, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefOfflineElevationEnableKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_terrain, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_dummy_map_offline_terrain_info_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_web, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_group_tracking_physical_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_activity_recognition, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_group_tracking_power_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_energy, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_group_tracking_advanced_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_advanced, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_fenceguard_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_fenceguard, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefAutoTerrainEnableKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_autoterrain, iconColor);






        pref = findPreference(Prefs.getKey(R.string.pref_power_weights_dummy_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_weight, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_power_params_dummy_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_factor, iconColor);

        pref = findPreference(Prefs.getKey(R.string.pref_energy_params_dummy_key));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_energy, iconColor);



        pref = findPreference(Prefs.getKey(R.string.prefBarometricAltitudeKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_baroaltitude, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefBaroAltitudeUsesTemperatureKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_baroaltitudethermo, iconColor);


        pref = findPreference(Prefs.getKey(R.string.prefGnssAutomaticSleepKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_sleep, iconColor);

        pref = findPreference(Prefs.getKey(R.string.prefGnssActivityRecognitionKey));
        ActivitySettings.setPreferenceIcon(getContext(), iconProvider, pref, R.drawable.icon_settings_anchor, iconColor);



        // Summaries are refreshed from storage before the listeners are attached, so rows are
        // correct even if nothing is ever changed.
        refreshGpsFreqSummary();
        refreshGpsBoostSummary(Prefs.getGpsBoostMode());
        refreshAutopauseSummary(Prefs.getAutopauseMode());
        refreshWakelockSummary(Prefs.getWakelockMode());

        refreshLocationProviderSummary(AppPrefs.getLocationProviderMode());
        refreshPowerWeightsSummary(AppPrefs.getWeightUnits());
        refreshPowerParamsSummary();
        refreshEnergySummary();

        // Only the preference summary is updated here; the text-view argument is used by the
        // dialog.
        updateAltitudeOffsetSummary(AppPrefs.getAltitudeOffsetGnss(), findPreference(Prefs.getKey(R.string.prefAltitudeOffsetGnssKey)), null);




        // Returning true marks the click as handled after opening the interval dialog.
        setPrefClickListener(R.string.pref_gps_update_freq_key, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                openGpsFreqDialog();

                return true;
            }
        });


        // The terrain-info row acts as a button that opens the terrain download dialog from
        // MapsSettingsFragment.
        setPrefClickListener(R.string.pref_dummy_map_offline_terrain_info_key, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                MapsSettingsFragment.showTerrainDownloadDialog(context);
                return true;
            }
        });





        // The switch is set explicitly from Prefs instead of relying on the XML default, and the
        // listener writes each change straight back.
        pref = findPreference(Prefs.getKey(R.string.prefGpsIntervalAdaptiveKey));
		
		if(pref != null)
		{
			((TwoStatePreference)pref).setChecked(Prefs.getGpsIntervalAdaptive());
			
			ActivitySettings.setPreferenceChangeListener(pref, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Prefs.setGpsIntervalAdaptive((Boolean)newValue);
					
					return true;
				}
			});
		}



        // ListPreference values are strings, so the stored int mode is converted to match an entry
        // value before being applied.
        pref = findPreference(Prefs.getKey(R.string.pref_gps_boost_mode_key));


        if(pref != null)
        {
            final int mode = Prefs.getGpsBoostMode();
            final String modeStr = String.valueOf(mode);

            ((ListPreference)pref).setValue(modeStr);
            refreshGpsBoostSummary(mode);


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // Parses the string entry value back into an int. This assumes every
                            // entry value in the list array is numeric.
                            final int newMode = Integer.parseInt((String)newValue);

                            Prefs.setGpsBoostMode(newMode);

                            refreshGpsBoostSummary(newMode);


                            return true;
                        }
                    }
            );
        }


        // The autopause mode is stored as a long; it is compared as a string here, the same way as
        // the other lists.
        pref = findPreference(Prefs.getKey(R.string.pref_autopause_mode_key));


        if(pref != null)
        {
            final long mode = Prefs.getAutopauseMode();
            final String modeStr = String.valueOf(mode);

            ((ListPreference)pref).setValue(modeStr);
            refreshAutopauseSummary(mode);
            // The interval title is refreshed together with the autopause summary, both on binding
            // and on every change.
            refreshGpsFreqSummary();


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            final int newMode = Integer.parseInt((String)newValue);

                            Prefs.setAutopauseMode(newMode);

                            refreshAutopauseSummary(newMode);
                            refreshGpsFreqSummary();


                            return true;
                        }
                    }
            );
        }


        // Same string-to-int round trip as the boost mode.
        pref = findPreference(Prefs.getKey(R.string.pref_wakelock_mode_key));


        if(pref != null)
        {
            final int mode = Prefs.getWakelockMode();
            final String modeStr = String.valueOf(mode);

            ((ListPreference)pref).setValue(modeStr);
            refreshWakelockSummary(mode);


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            final int newMode = Integer.parseInt((String)newValue);

                            Prefs.setWakelockMode(newMode);

                            refreshWakelockSummary(newMode);


                            return true;
                        }
                    }
            );
        }




        // Unlike most rows, this mode is stored through AppPrefs rather than Prefs.
        pref = findPreference(Prefs.getKey(R.string.pref_locationProviderMode_key));
		
		
		if(pref != null)
		{
            final int mode = AppPrefs.getLocationProviderMode();
            final String modeStr = String.valueOf(mode);
			
			((ListPreference)pref).setValue(modeStr);
            refreshLocationProviderSummary(mode);


			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
                        final int newMode = Integer.parseInt((String)newValue);

                        AppPrefs.setLocationProviderMode(newMode);

                        refreshLocationProviderSummary(newMode);


						return true;
					}
				}
			);
		}

		
		
		
		
        // A plain two-state binding: the stored flag goes into the switch, and each change is
        // written back.
        pref = findPreference(Prefs.getKey(R.string.prefBarometricAltitudeKey));
		
		if(pref != null)
		{
			boolean val = Prefs.getBarometricAltitude();
			
			if(val)
			{
				((TwoStatePreference)pref).setChecked(true);
			}
			else
			{
				((TwoStatePreference)pref).setChecked(false);
			}
			
			
			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						Prefs.setBarometricAltitude(val);
						
						return true;
					}
				}
			);
		}
		
		
		
		
        // Same binding as the barometric switch, for using temperature in the barometric altitude.
        pref = findPreference(Prefs.getKey(R.string.prefBaroAltitudeUsesTemperatureKey));
		
		if(pref != null)
		{
			boolean val = Prefs.getBaroAltitudeUsesTemperature();
			
			if(val)
			{
				((TwoStatePreference)pref).setChecked(true);
			}
			else
			{
				((TwoStatePreference)pref).setChecked(false);
			}
			
			
			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						Prefs.setBaroAltitudeUsesTemperature(val);
						
						return true;
					}
				}
			);
		}



        // Turning this on also checks the license level after saving.
        pref = findPreference(Prefs.getKey(R.string.prefOnlineElevationEnableKey));

        if(pref != null)
        {
            boolean val = Prefs.getOnlineElevationEnable();

            if(val)
            {
                ((TwoStatePreference)pref).setChecked(true);
            }
            else
            {
                ((TwoStatePreference)pref).setChecked(false);
            }


            ActivitySettings.setPreferenceChangeListener
                    (
                            pref,
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    Boolean newVal = (Boolean)newValue;

                                    Prefs.setOnlineElevationEnable(newVal);


                                    // The value is stored before the license check. The switch
                                    // stays on and only the licenses screen is opened when the
                                    // license is below Pro.
                                    if(newVal && (!LicenseManager.hasProOrAbove()))
                                    {
                                        NavigationDrawer.openLicenses(activity);
                                    }


                                    return true;
                                }
                            }
                    );

        }



        // A plain two-state binding for offline elevation.
        pref = findPreference(Prefs.getKey(R.string.prefOfflineElevationEnableKey));

        if(pref != null)
        {
            boolean val = Prefs.getOfflineElevationEnable();

            if(val)
            {
                ((TwoStatePreference)pref).setChecked(true);
            }
            else
            {
                ((TwoStatePreference)pref).setChecked(false);
            }


            ActivitySettings.setPreferenceChangeListener
                    (
                            pref,
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean val = (Boolean)newValue;

                                    Prefs.setOfflineElevationEnable(val);

                                    return true;
                                }
                            }
                    );
        }




        // A plain two-state binding for the GNSS-fix option of offline elevation.
        pref = findPreference(Prefs.getKey(R.string.prefOfflineElevationGnssFixKey));

        if(pref != null)
        {
            boolean val = Prefs.getOfflineElevationGnssFix();

            if(val)
            {
                ((TwoStatePreference)pref).setChecked(true);
            }
            else
            {
                ((TwoStatePreference)pref).setChecked(false);
            }


            ActivitySettings.setPreferenceChangeListener
                    (
                            pref,
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean val = (Boolean)newValue;

                                    Prefs.setOfflineElevationGnssFix(val);

                                    return true;
                                }
                            }
                    );
        }



        // Opens the altitude offset dialog seeded with the stored offset. The dialog's result is
        // persisted and shown in this row's summary.
        setPrefClickListener(R.string.prefAltitudeOffsetGnssKey, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Looked up again so the result callback has the row to update, since the dialog
                // result arrives after this click handler has returned.
                final Preference newPreference = findPreference(Prefs.getKey(R.string.prefAltitudeOffsetGnssKey));

                showAltitudeOffsetDialog(activity, AppPrefs.getAltitudeOffsetGnss(), new MyUtils.ResultListener<Double>()
                {
                    @Override
                    public void onResult(Double aDouble)
                    {
                        if(aDouble != null)
                        {
                            // A null result is not stored, but the summary below is still
                            // refreshed.
                            AppPrefs.setAltitudeOffsetGnss(aDouble);
                        }

                        // The summary is rebuilt from the stored value, so it shows exactly what
                        // was persisted.
                        updateAltitudeOffsetSummary(AppPrefs.getAltitudeOffsetGnss(), newPreference, null);
                    }
                });

                return true;
            }
        });


		
        // The auto-reset flag is stored as 1 or 0 rather than as a boolean.
        pref = findPreference(Prefs.getKey(R.string.pref_autoResetMode_key));
		
		if(pref != null)
		{
			boolean val = Prefs.isAutoResetMode();
			
			if(val)
			{
				((TwoStatePreference)pref).setChecked(true);
			}
			else
			{
				((TwoStatePreference)pref).setChecked(false);
			}
			
			
			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						if(val)
						{
							Prefs.setAutoResetMode(1);
						}
						else
						{
			            	Prefs.setAutoResetMode(0);
						}
						
						
						return true;
					}
				}
			);
		}
		
		
		
        // A plain two-state binding for the fence guard.
        pref = findPreference(Prefs.getKey(R.string.pref_fenceguard_key));
		
		if(pref != null)
		{
			boolean val = Prefs.getFenceGuard();
			
			if(val)
			{
				((TwoStatePreference)pref).setChecked(true);
			}
			else
			{
				((TwoStatePreference)pref).setChecked(false);
			}
			
			
			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						Prefs.setFenceGuard(val);
						
						return true;
					}
				}
			);
		}
		
		
		
		
        // A plain two-state binding for automatic terrain.
        pref = findPreference(Prefs.getKey(R.string.prefAutoTerrainEnableKey));
		
		if(pref != null)
		{
            ((TwoStatePreference)pref).setChecked(Prefs.getAutoTerrainEnable());

			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						Prefs.setAutoTerrainEnable(val);
						
						return true;
					}
				}
			);
		}



        // Turning this on requires the activity recognition permission. Turning it off is stored
        // at once.
        pref = findPreference(Prefs.getKey(R.string.prefGnssAutomaticSleepKey));

        if(pref != null)
        {
            ((TwoStatePreference)pref).setChecked(Prefs.getGnssAutomaticSleep());


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, Object newValue)
                        {
                            final Boolean val = (Boolean)newValue;


                            final Runnable setVal = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Prefs.setGnssAutomaticSleep(val);
                                }
                            };


                            // When enabling, the value is stored only by the grant callback. If
                            // the permission is refused, the switch is unchecked again and nothing
                            // is stored.
                            if(val)
                            {
                                ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks
                                (
                                        activity,
                                        setVal,
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(preference != null)
                                                {
                                                    ((TwoStatePreference) preference).setChecked(false);
                                                }
                                            }
                                        }
                                );
                            }
                            else
                            {
                                setVal.run();
                            }


                            // Returning true lets the switch show "on" while the permission
                            // request is pending. The refusal callback later reverts it.
                            return true;
                        }
                    }
            );
        }



        // Same permission-gated pattern as automatic sleep, for the activity recognition setting.
        pref = findPreference(Prefs.getKey(R.string.prefGnssActivityRecognitionKey));

        if(pref != null)
        {
            ((TwoStatePreference)pref).setChecked(Prefs.getGnssActivityRecognition());


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(final Preference preference, Object newValue)
                        {
                            final Boolean val = (Boolean)newValue;


                            final Runnable setVal = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Prefs.setGnssActivityRecognition(val);
                                }
                            };


                            if(val)
                            {
                                ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks
                                (
                                        activity,
                                        setVal,
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(preference != null)
                                                {
                                                    ((TwoStatePreference) preference).setChecked(false);
                                                }
                                            }
                                        }
                                );
                            }
                            else
                            {
                                setVal.run();
                            }


                            return true;
                        }
                    }
            );
        }





        // Multi-select list of meter modes. Its entries, values and selection are built at run
        // time from string arrays and modeFlags, rather than taken from the XML.
        pref = findPreference(Prefs.getKey(R.string.pref_svg_data_setup_key));

		if(pref != null)
		{
			// Translates the new selection into modeFlags. The flags are persisted later, in
			// onPause.
			final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener()
            {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Update SVG metrics
					if(newValue instanceof Set)
                    {
						// The preference passes its selection as a set of entry value strings, the
						// same strings placed in the values list.
						Set<String> enabledModes = (Set<String>)newValue;
						setMeterModesFromSet(enabledModes);
					}


					return true;
				}
			};


            // Invoked immediately on the row, so the list content is rebuilt from the current
            // flags each time the preferences are bound.
            new MyUtils.ResultListener<Preference>()
            {
                @Override
                public void onResult(Preference preference)
                {
                    List<List<String>> modes = buildMeterModeLists();

                    MultiSelectListPreference meterModes = (MultiSelectListPreference)preference;
                    meterModes.setEntries(modes.get(0).toArray(new String[0]));
                    meterModes.setEntryValues(modes.get(1).toArray(new String[0]));
                    // The selection and the default value both come from the enabled-flags list,
                    // so resetting to default restores the currently saved flags.
                    meterModes.setValues(new HashSet<String>(modes.get(2)));
                    meterModes.setDefaultValue(new HashSet<String>(modes.get(2)));

                    ActivitySettings.setPreferenceChangeListener(preference, prefChangeListener);
                }
            }.onResult(pref);


            // Dummy
            setPrefClickListener(R.string.pref_svg_data_setup_key, new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Returns true so the click counts as handled; the row's own list handling is
                    // left as it is.
                    return true;
                }
            });
		}





        // This flag is stored through AppPrefs.
        pref = findPreference(Prefs.getKey(R.string.prefSpeedRecalculateKey));

		if(pref != null)
		{
            boolean val = AppPrefs.isSpeedRecalculate();

			if(val)
			{
				((TwoStatePreference)pref).setChecked(true);
			}
			else
			{
				((TwoStatePreference)pref).setChecked(false);
			}
			
			
			
			ActivitySettings.setPreferenceChangeListener
			(
				pref,
				new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean val = (Boolean)newValue;
						
						AppPrefs.setSpeedRecalculate(val);
						
						return true;
					}
				}
			);
		}



        pref = findPreference(Prefs.getKey(R.string.pref_auto_launch_on_gps_key));

        if(pref != null)
        {
            ((TwoStatePreference)pref).setChecked(Prefs.getAutoLaunchOnGps());


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Boolean val = (Boolean)newValue;

                            Prefs.setAutoLaunchOnGps(val);


                            return true;
                        }
                    }
            );
        }



        pref = findPreference(Prefs.getKey(R.string.pref_passive_gps_button_key));

        if(pref != null)
        {
            ((TwoStatePreference)pref).setChecked(Prefs.getPassiveGpsButton());


            ActivitySettings.setPreferenceChangeListener
            (
                    pref,
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Boolean val = (Boolean)newValue;

                            Prefs.setPassiveGpsButton(val);


                            return true;
                        }
                    }
            );
        }




        // The hidden info row mirrors this switch: it is visible only while location is
        // prohibited.
        pref = findPreference(Prefs.getKey(R.string.prefProhibitLocationKey));
		
		if(pref != null)
		{
            boolean val = Prefs.getProhibitLocation();


			((TwoStatePreference)pref).setChecked(val);
		    // setPrefChecked sets visibility, not a checked state, so this shows or hides the info
		    // row.
		    setPrefChecked(R.string.prefProhibitLocationAlertInfoKey, val);


			ActivitySettings.setPreferenceChangeListener
                    (
                            pref,
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(final Preference preference, Object newValue)
                                {
                                    final boolean val = (Boolean)newValue;


                                    // Enabling waits for the alert. Confirming stores the value
                                    // and shows the info row; declining unchecks the switch and
                                    // leaves storage unchanged.
                                    if(val)
                                    {
                                        // We need an alert
                                        ActivitySettings.showProhibitLocationAlert
                                        (
                                                getActivity(),
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        Prefs.setProhibitLocation(val);

                                                        setPrefChecked(R.string.prefProhibitLocationAlertInfoKey, true);
                                                    }
                                                },
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        ((TwoStatePreference)preference).setChecked(false);
                                                        // Reverts the switch shown by the returned true,
                                                        // because the user declined the alert.
                                                        setPrefChecked(R.string.prefProhibitLocationAlertInfoKey, false);
                                                    }
                                                }
                                        );
                                    }
                                    else
                                    {
                                        // Disabling needs no confirmation; it is stored at once
                                        // and the info row is hidden.
                                        Prefs.setProhibitLocation(val);
                                        setPrefChecked(R.string.prefProhibitLocationAlertInfoKey, false);
                                    }


                                    return true;
                                }
                            }
                    );
		}






        // Power
        setPrefClickListener(R.string.pref_power_weights_dummy_key, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The callback reads the current unit setting again, so the summary matches the
                // units the dialog used.
                showPowerWeightsDialog(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshPowerWeightsSummary(AppPrefs.getWeightUnits());
                        }
                    }
                );

                return true;
            }
        });


        // The power-coefficient row opens its dialog; the callback refreshes the summary after a
        // save.
        setPrefClickListener(R.string.pref_power_params_dummy_key, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showPowerParamsDialog(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshPowerParamsSummary();
                        }
                    }
                );

                return true;
            }
        });


        // Energy
        setPrefClickListener(R.string.pref_energy_params_dummy_key, new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showEnergyParamsDialog(activity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshEnergySummary();
                        }
                    }
                );

                return true;
            }
        });
        
        
        
	}



    /**
     * Returns three parallel lists: entry labels, entry values, and the values whose flag is on.
     * Values with no case in the switch are left out of all three lists. One extra vibrations
     * entry is appended after the loop. If either string array is null, three empty lists are
     * returned.
     */
    private List<List<String>> buildMeterModeLists()
    {
        final int listNumber = 3;
        List<List<String>> modes = new ArrayList<>(listNumber);


        for(int i=0; i<listNumber; i++)
        {
            // All three lists are created up front, so callers can always index 0 to 2.
            modes.add(i, new ArrayList<String>());
        }


        // A single holder is reused for every row; addMeterMode copies its current label and value
        // into the lists.
        MeterModeEntry mode = new MeterModeEntry();


        String[] texts          = MyUtils.getStringArray(getActivity(), R.array.meterModes);
        String[] values         = MyUtils.getStringArray(getActivity(), R.array.meterModesValues);


        if(MyUtils.allNotNull(texts, values))
        {
            final int N_values = values.length;

            for(int iText=0; iText<texts.length; iText++)
            {
                // The value string is parsed to pick the flag; each value must be a decimal
                // integer.
                int Mode = Integer.parseInt(values[iText % N_values]);


                // Add translations
                mode.label = texts[iText];
                mode.value = values[iText];
                mode.selected = false;


                // Each known mode number selects one flag. Example: value "14" adds the label and
                // "14", and also adds "14" to the selected list when powerVisible is true.
                switch(Mode)
                {
                    case 2:
                    {
                        addMeterMode(mode, modes, modeFlags.speedAvgVisible);
                        break;
                    }

                    case 100:
                    {
                        addMeterMode(mode, modes, modeFlags.cadenceVisible);
                        break;
                    }

                    case 101:
                    {
                        addMeterMode(mode, modes, modeFlags.heartRateVisible);
                        break;
                    }

                    case 102:
                    {
                        addMeterMode(mode, modes, modeFlags.cadenceRatioVisible);
                        break;
                    }

                    case 14:
                    {
                        addMeterMode(mode, modes, modeFlags.powerVisible);
                        break;
                    }

                    case 15:
                    {
                        addMeterMode(mode, modes, modeFlags.climbPowerVisible);
                        break;
                    }

                    case 16:
                    {
                        addMeterMode(mode, modes, modeFlags.vertSpeedVisible);
                        break;
                    }

                    case 17:
                    {
                        addMeterMode(mode, modes, modeFlags.efficiencyVisible);
                        break;
                    }

                    case 18:
                    {
                        addMeterMode(mode, modes, modeFlags.slopeVisible);
                        break;
                    }

                    case 19:
                    {
                        addMeterMode(mode, modes, modeFlags.powerAvgVisible);
                        break;
                    }

                    case 20:
                    {
                        addMeterMode(mode, modes, modeFlags.temperatureVisible);
                        break;
                    }

                    case 21:
                    {
                        addMeterMode(mode, modes, modeFlags.pressureVisible);
                        break;
                    }

                    case 8:
                    {
                        addMeterMode(mode, modes, modeFlags.accelVisible);
                        break;
                    }

                    case 32:
                    {
                        addMeterMode(mode, modes, modeFlags.powerBalanceVisible);
                        break;
                    }

                    case 104:
                    {
                        addMeterMode(mode, modes, modeFlags.stepCadenceVisible);
                        break;
                    }

                    case 24:
                    {
                        addMeterMode(mode, modes, modeFlags.humidityVisible);
                        break;
                    }

                    case 26:
                    {
                        addMeterMode(mode, modes, modeFlags.vibrationsVisible);
                        break;
                    }


                    // An unknown mode adds nothing, so its label never appears in the list.
                    default:
                    {
                        break;
                    }
                }
            }


            // Add translations
            mode.label = AppUtils.getCachedString(R.string.summaryVibrations);
            // The vibrations entry reuses value 26 and the vibrations flag, so 26 appears twice in the
            // values list. A selected set holding 26 turns both entries on together.
            mode.value = String.valueOf(26);

            addMeterMode(mode, modes, modeFlags.vibrationsVisible);
        }
        

        return modes;
    }


    /**
     * Appends the label and value to the first two lists, and appends the value to the third only
     * when the flag is set. Because the label and value lists always grow together, their indexes
     * stay aligned.
     */
    private void addMeterMode(MeterModeEntry entry, List<List<String>> outList, ChangeTracker<Boolean> flag)
    {
        // Add translations
    	outList.get(0).add(entry.label);
        outList.get(1).add(entry.value);

        if(flag.getValue())
        {
            outList.get(2).add(entry.value);
        }
    }
	
	


    /**
     * Despite its name, this shows or hides the preference. It does nothing if the key has no row.
     */
    private void setPrefChecked(int keyResId, boolean checked)
    {
        Preference pref = findPreference(Prefs.getKey(keyResId));


        if(pref != null)
        {
            pref.setVisible(checked);
        }
    }


    /**
     * Attaches a click listener by key and silently skips rows that are not in the inflated
     * screen.
     */
    private void setPrefClickListener(int keyResId, Preference.OnPreferenceClickListener listener)
    {
        Preference pref = findPreference(Prefs.getKey(keyResId));


        if(pref != null)
        {
            pref.setOnPreferenceClickListener(listener);
        }
    }
	
	

    /**
     * Thin wrapper so each case in setMeterModesFromSet reads as a single call.
     */
    private void setMeterMode(ChangeTracker<Boolean> flag, boolean val)
    {
        flag.setValue(val);
    }


    /**
     * Formats an offset in metres with no decimals and the metre unit. The text goes to the
     * preference summary when a row is given, and to the text view.
     */
    public static void updateAltitudeOffsetSummary(double altitudeOffset, Preference pref, TextView txt)
    {
        String unit = AppUtils.getCachedString(R.string.unitM);
        // Positive values get an explicit plus sign. Example: 12 gives "+12", 0 gives "0" and -7
        // gives "-7", each then joined with the unit.
        String value = altitudeOffset <= 0 ? MyUtils.formatFixed(altitudeOffset, 0) : ("+" + MyUtils.formatFixed(altitudeOffset, 0));
        String res = MyUtils.joinValueUnit(value, unit);

        if(pref != null)
        {
            pref.setSummary(res);
        }

        ViewUtils.setText(txt, res);
    }




    /**
     * Copies the energy summary string into the energy row, if present.
     */
    private void refreshEnergySummary()
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_energy_params_dummy_key));

        if(pref != null)
        {
            pref.setSummary(GpsSettingsFragment.getEnergyParamsSummary());
        }
    }


    /**
     * Sets both the title and the summary from parallel arrays. The mode is matched against the
     * values array, and the entry at the same index is taken from the names or explanation array.
     */
    private void refreshAutopauseSummary(long mode)
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_autopause_mode_key));

        if(pref != null)
        {
            String mode_str = MyUtils.getEntryForLong(context, mode, R.array.pref_autopause_modes, R.array.pref_autopause_modes_values);
            String explanation_str = MyUtils.getEntryForLong(context, mode, R.array.pref_autopause_modes_explanation, R.array.pref_autopause_modes_values);

            pref.setTitle(mode_str);
            pref.setSummary(explanation_str);
        }
    }


    /**
     * Same title-and-explanation lookup as autopause, using the GPS boost arrays.
     */
    private void refreshGpsBoostSummary(long mode)
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_gps_boost_mode_key));

        if(pref != null)
        {
            String mode_str = MyUtils.getEntryForLong(context, mode, R.array.pref_gps_boost_modes, R.array.pref_gps_boost_modes_values);
            String explanation_str = MyUtils.getEntryForLong(context, mode, R.array.pref_gps_boost_modes_explanation, R.array.pref_gps_boost_modes_values);

            pref.setTitle(mode_str);
            pref.setSummary(explanation_str);
        }
    }


    /**
     * Looks up the display entry for the stored interval in the interval arrays, and inserts it
     * into the title format string instead of setting a summary.
     */
    private void refreshGpsFreqSummary()
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_gps_update_freq_key));

        if(pref != null)
        {
            double freq = Prefs.getGpsUpdateFreq();
            String result_str = MyUtils.getEntryForDouble(context, freq, R.array.pref_gps_update_freq_entries, R.array.pref_gps_update_freq_values);

            pref.setTitle
            (
                    String.format
                            (
                                    AppUtils.getCachedString(R.string.pref_gps_update_freq_title),
                                    result_str
                            )
            );
        }
    }


    /**
     * Same title-and-explanation lookup, using the location provider arrays.
     */
    private void refreshLocationProviderSummary(long mode)
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_locationProviderMode_key));

        if(pref != null)
        {
            String mode_str = MyUtils.getEntryForLong(context, mode, R.array.pref_locationProvider_modes, R.array.pref_locationProvider_modes_values);
            String explanation_str = MyUtils.getEntryForLong(context, mode, R.array.pref_locationProvider_modes_explanation, R.array.pref_locationProvider_modes_values);

            pref.setTitle(mode_str);
            pref.setSummary(explanation_str);
        }
    }


    /**
     * Copies the power-coefficient summary into its row, if present.
     */
    private void refreshPowerParamsSummary()
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_power_params_dummy_key));

        if(pref != null)
        {
            pref.setSummary(GpsSettingsFragment.getPowerParamsSummary());
        }
    }


    /**
     * Passes the given unit setting through to the summary builder.
     */
    private void refreshPowerWeightsSummary(int weightUnits)
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_power_weights_dummy_key));

        if(pref != null)
        {
            pref.setSummary(GpsSettingsFragment.getPowerWeightsSummary(weightUnits));
        }
    }


    /**
     * Sets each known flag from whether its value string is in the selection. Flags for unknown
     * mode numbers are not touched, and selected strings that are not in the values array are
     * ignored.
     */
    private void setMeterModesFromSet(Set<String> enabledValues)
    {
        String[] values = MyUtils.getStringArray(getActivity(), R.array.meterModesValues);


        if(MyUtils.allNotNull(enabledValues, values))
        {
            // Copied to a list because MyUtils.indexOf searches a list.
            ArrayList<String> enabledValuesArray = new ArrayList<String>(enabledValues);
            final int N_values = values.length;


            for(int i=0; i<N_values; i++)
            {
                String value = values[i];

                // Membership is an exact string match. Example: a set holding "14" and "26" turns
                // on power and vibrations and turns off every other known mode.
                boolean enabled = (MyUtils.indexOf(value, enabledValuesArray) >= 0);
                int mode_i = Integer.parseInt(value);


                switch(mode_i)
                {
                    case 2:
                    {
                        setMeterMode(modeFlags.speedAvgVisible, enabled);
                        break;
                    }

                    case 100:
                    {
                        setMeterMode(modeFlags.cadenceVisible, enabled);
                        break;
                    }

                    case 101:
                    {
                        setMeterMode(modeFlags.heartRateVisible, enabled);
                        break;
                    }

                    case 102:
                    {
                        setMeterMode(modeFlags.cadenceRatioVisible, enabled);
                        break;
                    }

                    case 14:
                    {
                        setMeterMode(modeFlags.powerVisible, enabled);
                        break;
                    }

                    case 15:
                    {
                        setMeterMode(modeFlags.climbPowerVisible, enabled);
                        break;
                    }

                    case 16:
                    {
                        setMeterMode(modeFlags.vertSpeedVisible, enabled);
                        break;
                    }

                    case 17:
                    {
                        setMeterMode(modeFlags.efficiencyVisible, enabled);
                        break;
                    }

                    case 18:
                    {
                        setMeterMode(modeFlags.slopeVisible, enabled);
                        break;
                    }

                    case 19:
                    {
                        setMeterMode(modeFlags.powerAvgVisible, enabled);
                        break;
                    }

                    case 20:
                    {
                        setMeterMode(modeFlags.temperatureVisible, enabled);
                        break;
                    }

                    case 21:
                    {
                        setMeterMode(modeFlags.pressureVisible, enabled);
                        break;
                    }

                    case 8:
                    {
                        setMeterMode(modeFlags.accelVisible, enabled);
                        break;
                    }

                    case 32:
                    {
                        setMeterMode(modeFlags.powerBalanceVisible, enabled);
                        break;
                    }

                    case 104:
                    {
                        setMeterMode(modeFlags.stepCadenceVisible, enabled);
                        break;
                    }

                    case 24:
                    {
                        setMeterMode(modeFlags.humidityVisible, enabled);
                        break;
                    }

                    case 26:
                    {
                        setMeterMode(modeFlags.vibrationsVisible, enabled);
                        break;
                    }


                    default:
                    {
                        break;
                    }
                }
            }
        
        
	        // The vibrations entry shares the value of mode 26
            String value_str = String.valueOf(26);
	        // Re-applies the vibrations flag from value 26. This matches the loop's result, since both
	        // entries share that value.
	        boolean vibrations_enabled = (MyUtils.indexOf(value_str, enabledValuesArray) >= 0);
            setMeterMode(modeFlags.vibrationsVisible, vibrations_enabled);
        }
        
	}



    /**
     * Same title-and-explanation lookup, using the wakelock arrays.
     */
    private void refreshWakelockSummary(long mode)
    {
        Preference pref;


        pref = findPreference(Prefs.getKey(R.string.pref_wakelock_mode_key));

        if(pref != null)
        {
            String mode_str = MyUtils.getEntryForLong(context, mode, R.array.pref_wakelock_modes, R.array.pref_wakelock_modes_values);
            String explanation_str = MyUtils.getEntryForLong(context, mode, R.array.pref_wakelock_modes_explanation, R.array.pref_wakelock_modes_values);

            pref.setTitle(mode_str);
            pref.setSummary(explanation_str);
        }
    }





    // BasePreferenceFragment
    @Override
    public Fragment asFragment()
    {
        // Returns this same instance, so code that only holds the BasePreferenceFragment type can
        // use it as a Fragment.
        return this;
    }


}
