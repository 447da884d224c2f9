/*
 * Drives the sound settings screen. It inflates the sound preference tree, copies each stored
 * setting from Prefs or AppPrefs into its row, and writes user changes straight back. It also
 * keeps row summaries in step with the chosen distance, altitude, speed and energy units.
 * bindPreferences does the wiring and runs from both onCreatePreferences and onStart, so every
 * summary, list and listener is rebuilt whenever the screen becomes visible. Three slider dialogs
 * edit bell and roar values live and share one handler through their AutoDismissers. Preview
 * actions post sample sounds or speech through TrackingManager, and a delayed task can open one
 * sound group named by the launching intent.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.android.material.slider.Slider;

import java.util.ArrayList;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ControlPanel;
import com.dorvero.urbanbiker.ui.VolumeDialogHelper;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.prefs.Prefs;
import app.util.AppUtils;
import app.sound.TallyAnnouncer;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

public class SoundSettingsFragment extends BasePreferenceFragment
{
	/**
	 * Created in onCreate and shared by every AutoDismisser and by the delayed intent task. It
	 * stays null until onCreate has run, and the preference rows that open dialogs exist only
	 * after that point.
	 */
	private Handler handler = null;
	/**
	 * Shared BitmapCache instance, passed together with accentColor to every
	 * ActivitySettings.setPreferenceIcon call in bindPreferences.
	 */
	private final BitmapCache uiTheme = BitmapCache.getInstance();
	/**
	 * Stays transparent until bindPreferences reads primaryColor, and also serves as the fallback
	 * passed to AppUtils.getInteger.
	 */
	private volatile int accentColor = Color.argb( 0, 0, 0, 0 );


	/**
	 * Shows the stored roar threshold as the row summary. Prefs keeps it in m/s, and it is
	 * displayed in km/h or mph depending on ActivitySettings.isMetricSpeed. The formatting matches
	 * updateRoarThresholdText, so the row and an open dialog read the same. Called from
	 * bindPreferences and after every move of the threshold slider. Does nothing when the row is
	 * not in the inflated tree.
	 */
	private void updateRoarThresholdPreference()
	{
		final int keyId = R.string.pref_roar_threshold_speed_key;

		final Preference preference = findPreference( Prefs.getKey( keyId ) );

		if ( null != preference )
		{
			final boolean flagB = ActivitySettings.isMetricSpeed();

			final double speed = Prefs.getRoarThresholdSpeed();

			// The conversion is for display only; the value in Prefs stays in m/s.
			final double value = UnitConverter.mpsToKmhOrMph( speed, flagB );
			final String valueLabel = MyUtils.formatNumber( value );

			// The unit label comes from the same metric flag as the conversion, so the number and
			// its unit always agree.
			final String unitLabel = AppUtils.getCachedString( flagB ? R.string.unitKmh : R.string.unitMph );

			final String summary = MyUtils.formatValueWithUnit( valueLabel, unitLabel );

			preference.setSummary( summary );
		}
	}

	/**
	 * Finds the entry in pref_roaring_mode_entries at the position where roaringMode appears in
	 * pref_roaring_mode_values and shows it as the summary. Callers pass either the stored mode at
	 * bind time or the freshly parsed value from the list's change listener.
	 */
	private void updateRoaringModePreference( int roaringMode )
	{
		final int keyId = R.string.pref_roaring_mode_key;

		final Preference preference = findPreference( Prefs.getKey( keyId ) );

		if ( null != preference )
		{
			final String summary = MyUtils.getEntryForValue( context, roaringMode, R.array.pref_roaring_mode_entries, R.array.pref_roaring_mode_values );

			preference.setSummary( summary );
		}
	}

	/**
	 * Same lookup as for the mode, over the roaring type entry and value arrays. The type comes
	 * from Prefs at bind time or from the list listener on change.
	 */
	private void updateRoaringTypePreference( int roaringType )
	{
		final int keyId = R.string.pref_roaring_type_key;

		final Preference preference = findPreference( Prefs.getKey( keyId ) );

		if ( null != preference )
		{
			final String summary = MyUtils.getEntryForValue( context, roaringType, R.array.pref_roaring_type_entries, R.array.pref_roaring_type_values );

			preference.setSummary( summary );
		}
	}

	/**
	 * Turns a sensitivity step in -10..+10 into a label. 0 reads as medium, -10 or lower as min,
	 * and 10 or higher as max. Steps in between show as ten times the step, so -3 gives "-30" and
	 * 4 gives "+40". The label goes to the bell-shake row and, when a dialog view is passed, to
	 * that dialog's message text. bindPreferences passes null to update only the row.
	 */
	private void updateShakeSensitivityPreference( int shakeSensitivity, View view )
	{
		final String summary;

		if ( 0 == shakeSensitivity )
		{
			summary = AppUtils.getCachedString( R.string.pref_text_medium );
		}
		else if ( 0 > shakeSensitivity )
		{
			// Anything at or below -10 is clamped to the min label, so out-of-range stored values
			// still show a sensible word.
			if ( ( -10 ) >= shakeSensitivity )
			{
				summary = AppUtils.getCachedString( R.string.pref_text_min );
			}
			else
			{
				summary = MyUtils.formatInt( 10 * shakeSensitivity );
			}
		}
		else
		{
			// Mirror of the negative branch: 10 or more shows the max label instead of a number.
			if ( 10 <= shakeSensitivity )
			{
				summary = AppUtils.getCachedString( R.string.pref_text_max );
			}
			else
			{
				// Only positive steps get an explicit plus sign, so 7 shows "+70" and the label
				// reads as an offset from medium.
				summary = "+" + MyUtils.formatInt( 10 * shakeSensitivity );
			}
		}

		// The row is looked up on every call rather than cached, so the method works at bind time
		// and from a dialog listener alike.
		final Preference bellShakeSensitivityPreference = findPreference( Prefs.getKey( R.string.pref_bell_shake_sensitivity_key ) );

		if ( null != bellShakeSensitivityPreference )
		{
			bellShakeSensitivityPreference.setSummary( summary );
		}

		// The dialog view is optional; when it is present, its message view shows the same label
		// as the row.
		if ( view != null )
		{
			TextView message = view.findViewById( R.id.message );

			ViewUtils.setText( message, summary );
		}
	}

	/**
	 * Rewrites the summaries of the nine tally rows from their stored values. Each stored value
	 * follows one code: below zero means automatic, zero means off, and anything above is the
	 * number plus a unit, filled into the pref_soundeffects_tally_value_summary template. Altitude
	 * and clock have no automatic case, so any value at or below zero reads as off for them. Every
	 * tally list listener calls this after storing its choice, which refreshes all nine rows at
	 * once, not only the one that changed.
	 */
	private void updateTallyPreferences() {
		  Preference distancePref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_distance_key));
		  if (distancePref != null) {
		    double distanceValue = Prefs.getSoundEffectsTallyDistance();
		    String summary = null;
		    if (distanceValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (distanceValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(distanceValue);
		      String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricDistance() ? R.string.unitKm : R.string.unitMiles);
		      // The template receives the number label first and the unit label second. A stored 5
		      // with metric distance fills it with "5" and the km unit string.
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    distancePref.setSummary(summary);
		  }

		  // Radius uses the same km or miles unit as the distance tally, chosen by
		  // isMetricDistance.
		  Preference radiusPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_radius_key));
		  if (radiusPref != null) {
		    double radiusValue = Prefs.getSoundEffectsTallyRadius();
		    String summary = null;
		    if (radiusValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (radiusValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(radiusValue);
		      String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricDistance() ? R.string.unitKm : R.string.unitMiles);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    radiusPref.setSummary(summary);
		  }

		  // Duration is always labelled in minutes, independent of any unit setting.
		  Preference durationPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_duration_key));
		  if (durationPref != null) {
		    double durationValue = Prefs.getSoundEffectsTallyDuration();
		    String summary = null;
		    if (durationValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (durationValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(durationValue);
		      String unitLabel = AppUtils.getCachedString(R.string.unitTimeMinute);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    durationPref.setSummary(summary);
		  }

		  // Ascent and descent are labelled in metres or feet according to isMetricAltitude. The
		  // stored number is shown as is, with no conversion.
		  Preference ascentPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_ascent_key));
		  if (ascentPref != null) {
		    double ascentValue = Prefs.getSoundEffectsTallyAscent();
		    String summary = null;
		    if (ascentValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (ascentValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(ascentValue);
		      String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricAltitude() ? R.string.unitM : R.string.unitFt);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    ascentPref.setSummary(summary);
		  }

		  Preference descentPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_descent_key));
		  if (descentPref != null) {
		    double descentValue = Prefs.getSoundEffectsTallyDescent();
		    String summary = null;
		    if (descentValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (descentValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(descentValue);
		      String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricAltitude() ? R.string.unitM : R.string.unitFt);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    descentPref.setSummary(summary);
		  }

		  Preference altitudePref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_altitude_key));
		  if (altitudePref != null) {
		    double altitudeValue = Prefs.getTallyAltitude();
		    String summary = null;
		    // Altitude uses <= 0 for off, so a negative value such as the -1.0 parse fallback also
		    // reads as off rather than automatic.
		    if (altitudeValue <= 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(altitudeValue);
		      String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricAltitude() ? R.string.unitM : R.string.unitFt);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    altitudePref.setSummary(summary);
		  }

		  Preference clockPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_clock_key));
		  if (clockPref != null) {
		    double clockValue = Prefs.getSoundEffectsTallyClock();
		    String summary = null;
		    // Clock also has only two cases: zero or below is off, and anything above is a count
		    // of minutes.
		    if (clockValue <= 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(clockValue);
		      String unitLabel = AppUtils.getCachedString(R.string.unitTimeMinute);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    clockPref.setSummary(summary);
		  }

		  // Steps are labelled with the steps unit string and use the same automatic, off and
		  // value cases as distance.
		  Preference stepsPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_steps_key));
		  if (stepsPref != null) {
		    double stepsValue = Prefs.getSoundEffectsTallySteps();
		    String summary = null;
		    if (stepsValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (stepsValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      String valueLabel = MyUtils.formatNumber(stepsValue);
		      String unitLabel = AppUtils.getCachedString(R.string.unitSteps);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    stepsPref.setSummary(summary);
		  }

		  Preference energyPref = findPreference(Prefs.getKey(R.string.pref_dummy_tally_energy_key));
		  if (energyPref != null) {
		    double energyValue = Prefs.getSoundEffectsTallyEnergy();
		    String summary = null;
		    if (energyValue < 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_automatic);
		    } else if (energyValue == 0) {
		      summary = AppUtils.getCachedString(R.string.pref_text_off);
		    } else {
		      // The energy value is stored unscaled. Dividing it by TallyAnnouncer.unitScale for
		      // the selected energy units makes the summary match the list labels from
		      // getEnergyTallyValues, which divide by the same factor.
		      int unitsFlagF = ActivitySettings.getEnergyUnits();
		      energyValue /= TallyAnnouncer.unitScale(unitsFlagF);
		      String valueLabel = MyUtils.formatNumber(energyValue);
		      String unitLabel = Prefs.getUnitLabel(unitsFlagF);
		      summary = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), valueLabel, unitLabel);
		    }
		    energyPref.setSummary(summary);
		  }
	}

	/**
	 * Volume summary text comes entirely from ControlPanel.buildVolumeSummary. This runs at bind
	 * time and again through the volume dialog's callback after each change.
	 */
	private void updateVolumePreference()
	{
		final int keyId = R.string.pref_dummy_volume_key;

		final Preference preference = findPreference( Prefs.getKey( keyId ) );

		if ( null != preference )
		{
			final String summary = ControlPanel.buildVolumeSummary();

			preference.setSummary( summary );
		}
	}

	/**
	 * Opens a slider dialog for the automatic bell sensitivity. The slider runs 0..20 and maps to
	 * stored steps -10..+10 by an offset of 10, so a stored 0 puts the thumb in the middle at 10.
	 * Each move stores the new step at once, refreshes the dialog text and the row through
	 * updateAutoSensitivitySummary, and calls start on this dialog's AutoDismisser. Nothing is
	 * built if inflation returns null.
	 */
	private void showBellAutomaticSensitivityDialog()
	{
		final AlertDialog.Builder builder = ViewUtils.createDialogBuilder( context );

		ActivityMain.applyDialogStyle( builder );

		final LayoutInflater inflater = activity.getLayoutInflater();

		// The view is inflated with a null root because the dialog builder hosts it. All three
		// slider dialogs reuse this same layout.
		final View view = inflater.inflate( R.layout.dialog_slider_setting, null );

		if ( null != view )
		{
			builder.setTitle( R.string.dialog_bell_automatic_sensitivity_title );

			builder.setView( view );


			final TextView message = view.findViewById( R.id.message );

			message.setText( R.string.pref_bell_automatic_sensitivity_title );


			// This replaces the message text set just above with the current label, so the dialog
			// opens showing, for example, "+20" for a stored step of 2.
			updateAutoSensitivitySummary( Prefs.getBellAutomaticSensitivity(), view );


			// The dismisser is created before the dialog exists because the slider listener needs
			// a final reference to it. The dialog is attached only after builder.create further
			// down.
			final AutoDismisser autoDismisser = new AutoDismisser( handler );
			final AutoDismisser dismisser = autoDismisser;



			final Slider slider = view.findViewById( R.id.seekBar );
			
			if ( null != slider )
			{
				// Set range
				slider.setValueTo( 20.0F );
				
				// Stored steps -10..+10 become slider positions 0..20, so a stored -4 sets the
				// thumb to 6.
				slider.setValue( (float) (Prefs.getBellAutomaticSensitivity() + 10) );

				slider.addOnChangeListener( new Slider.OnChangeListener() {

					@Override
					public void onValueChange(Slider slider1, float value, boolean fromUser) {

						// Only forwards the change; the work happens in onSliderChanged.
						onSliderChanged( slider1, value, fromUser );
					}

					public void onSliderChanged(Slider changedSlider, float value, boolean fromUser) 
					{
						final Context appContext = view.getContext();

						// Prefs is initialized with the dialog view's context before each write.
						Prefs.initialize( appContext );

						// The position is read back from the slider and truncated to int before
						// the offset is removed. A position of 13.7 becomes 13 and stores +3.
						Prefs.setBellAutomaticSensitivity( (int) slider.getValue() - 10 );

						// The label is built from the listener's value, which for this single
						// slider is the same position just stored. The row summary and the dialog
						// text therefore change together.
						updateAutoSensitivitySummary( (int) value - 10, view );
						
						dismisser.start();
					}
				} );
			}


			// The dialog is created only after the listener is wired. It is then linked to the
			// dismisser and handed to DisplayController.trackDialog with the fragment's context.
			final AlertDialog dialog = builder.create();

			dismisser.setDialog( dialog );

			DisplayController.trackDialog( context, dialog );
		}
	}

	/**
	 * Opens a slider dialog for the roar threshold speed. Slider positions 0..1000 span the range
	 * from minSpeedMps to maxSpeedMps. Prefs stores m/s, while the text shows km/h or mph. Each
	 * move converts the position back to m/s, clamps it into range, passes it through
	 * UnitConverter.roundSpeedToUnit for the current unit system, stores it, and refreshes both
	 * the dialog text and the row.
	 */
	private void showRoarThresholdDialog()
	{
		final AlertDialog.Builder builder = ViewUtils.createDialogBuilder( context );

		ActivityMain.applyDialogStyle( builder );

		final LayoutInflater inflater = activity.getLayoutInflater();

		final View view = inflater.inflate( R.layout.dialog_slider_setting, null );

		if ( null != view )
		{
			// The secondary message view carries the fixed info text; the main message view is
			// kept for the live speed label.
			final TextView message2 = view.findViewById( R.id.message2 );
			message2.setText( R.string.pref_roar_threshold_speed_info );

			builder.setTitle( R.string.pref_roar_threshold_speed_title );

			builder.setView( view );


			// The dialog text and the row are both written before the slider is wired, so they
			// show the stored value even if the user never moves the thumb.
			updateRoarThresholdText( view );

			updateRoarThresholdPreference();


			final AutoDismisser autoDismisser = new AutoDismisser( handler );
			final AutoDismisser dismisser = autoDismisser;



			final Slider slider = view.findViewById( R.id.seekBar );
			
			if ( null != slider )
			{
				// Clears any listeners already on the slider before adding the one below, so
				// exactly one listener reacts to moves.
				slider.clearOnChangeListeners();

				// The metric flag is read once when the dialog opens and captured by the listener
				// for rounding. The speed labels themselves re-read the setting on each update.
				final boolean flagB = ActivitySettings.isMetricSpeed();

				// Slider positions 0..1000 map linearly onto the allowed speed range in m/s
				final double minSpeedMps = 2.7777777777777777;
				final double maxSpeedMps = 22.22222222222222;
				// diffSpeedMps is maxSpeedMps minus minSpeedMps, about 22.222 - 2.778 = 19.444.
				final double diffSpeedMps = 19.444444444444443;

				// Converts the stored speed to a slider position as (speed - min) * 1000 / diff,
				// clamped to 0..1000. A stored 12.5 m/s gives (12.5 - 2.778) * 1000 / 19.444 =
				// 500. A speed below the minimum lands at 0, and one above the maximum lands at
				// 1000.
				final double prefStartSpeedClipped = MyUtils.clamp( 0.0, ( Prefs.getRoarThresholdSpeed() - minSpeedMps ) * 1000.0 / diffSpeedMps, 1000.0 );

				// The position is truncated to int, so a computed 499.9 becomes 499.
				final int progress = (int) prefStartSpeedClipped;
				final int max = 1001;


				// The slider's upper bound is 1001, one above the highest position a stored value
				// can map to.
				slider.setValueTo( (float) max );

				slider.setValue( (float) progress );

				
				slider.addOnChangeListener( new Slider.OnChangeListener() {

					@Override
					public void onValueChange(Slider slider1, float value, boolean fromUser) {

						onSliderChanged( slider1, value, fromUser );
					}

					public void onSliderChanged(Slider changedSlider, float value, boolean fromUser) 
					{
						final Context appContext = view.getContext();

						// Converts the position back to speed as value / 1000 * diff + min,
						// clamped to the range. Position 500 gives 0.5 * 19.444 + 2.778 = 12.5
						// m/s. The top position 1001 gives about 22.24, which the clamp brings
						// down to 22.22.
						final double newRoarThresholdSpeed = MyUtils.clamp( minSpeedMps, value / 1000.0 * diffSpeedMps + minSpeedMps, maxSpeedMps );


						Prefs.initialize( appContext );

						// The speed is rounded for the current unit system before storing, so
						// Prefs keeps the rounded value that the labels then display.
						Prefs.setRoarThresholdSpeed( UnitConverter.roundSpeedToUnit( newRoarThresholdSpeed, flagB ) );

						// The text and row must be updated after the store, because both read the
						// speed back from Prefs rather than taking it as an argument.
						updateRoarThresholdText( view );

						updateRoarThresholdPreference();


						dismisser.start();
					}
				} );
			}


			final AlertDialog dialog = builder.create();

			dismisser.setDialog( dialog );

			DisplayController.trackDialog( context, dialog );
		}
	}

	/**
	 * Same structure as the automatic-sensitivity dialog, but for bell-shake sensitivity. The
	 * slider runs 0..20 and maps to stored steps -10..+10. Every move is written at once, and the
	 * label reaches both the dialog and the row through updateShakeSensitivityPreference.
	 */
	private void showBellShakeSensitivityDialog()
	{
		final AlertDialog.Builder builder = ViewUtils.createDialogBuilder( context );

		ActivityMain.applyDialogStyle( builder );

		final LayoutInflater inflater = activity.getLayoutInflater();

		final View view = inflater.inflate( R.layout.dialog_slider_setting, null );

		if ( null != view )
		{
			builder.setTitle( R.string.dialog_bell_shake_sensitivity_title );

			builder.setView( view );


			final TextView message = view.findViewById( R.id.message );

			message.setText( R.string.pref_bell_shake_sensitivity_title );


			// Passing the view makes the helper write the label into the dialog as well as the
			// row. It replaces the title text just placed on the message view.
			updateShakeSensitivityPreference( Prefs.getBellShakeSensitivity(), view );


			final AutoDismisser autoDismisser = new AutoDismisser( handler );
			final AutoDismisser dismisser = autoDismisser;



			final Slider slider = view.findViewById( R.id.seekBar );
			
			if ( null != slider )
			{
				// Set range
				slider.setValueTo( 20.0F );

				// A stored step of 3 puts the thumb at 13; a stored -10 puts it at 0.
				slider.setValue( (float) (Prefs.getBellShakeSensitivity() + 10) );


				slider.addOnChangeListener(new Slider.OnChangeListener() {

					@Override
					public void onValueChange(Slider slider1, float value, boolean fromUser) {

						onSliderChanged( slider1, value, fromUser );
					}

					public void onSliderChanged(Slider changedSlider, float value, boolean fromUser) 
					{
						final Context appContext = view.getContext();

						Prefs.initialize( appContext );

						// Same truncation as in the other sensitivity dialog: a position of 4.9
						// becomes 4 and stores -6.
						Prefs.setBellShakeSensitivity( (int) slider.getValue() - 10 );

						updateShakeSensitivityPreference( (int) value - 10, view );

						dismisser.start();
					}
				} );
			}


			final AlertDialog dialog = builder.create();

			dismisser.setDialog( dialog );

			DisplayController.trackDialog( context, dialog );
		}
	}

	/**
	 * Hands the whole dialog to VolumeDialogHelper. The callback refreshes the volume row, so its
	 * summary follows whatever the helper changes.
	 */
	private void showVolumeDialog()
	{
		new VolumeDialogHelper( activity, new Runnable()
		{
			@Override
			public void run()
			{
				updateVolumePreference();
			}
		} ).show();
	}

	/**
	 * Builds the labels for the altitude list in metres or feet according to the altitude unit
	 * setting. The numbers from pref_tally_altitude_values are printed unchanged beside the unit.
	 */
	private CharSequence[] getAltitudeTallyValues()
	{
		  String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricAltitude() ? R.string.unitM : R.string.unitFt);
		  return buildTallyValues(R.array.pref_tally_altitude_values, unitLabel);

	}

	/**
	 * Ascent labels. getDescentTallyPreference reuses them together with the ascent values array,
	 * so the descent list offers the same choices.
	 */
	private CharSequence[] getAscentTallyValues()
	{
		  String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricAltitude() ? R.string.unitM : R.string.unitFt);
		  return buildTallyValues(R.array.pref_tally_ascent_values, unitLabel);

	}

	/**
	 * Clock labels are always in minutes.
	 */
	private CharSequence[] getClockTallyValues()
	{
	  String unitLabel = AppUtils.getCachedString(R.string.unitTimeMinute);
	  return buildTallyValues(R.array.pref_tally_clock_values, unitLabel);
	}

	/**
	 * Distance labels in km or miles. The radius list reuses them together with the distance
	 * values array.
	 */
	private CharSequence[] getDistanceTallyValues()
	{
		  String unitLabel = AppUtils.getCachedString(ActivitySettings.isMetricDistance() ? R.string.unitKm : R.string.unitMiles);
		  return buildTallyValues(R.array.pref_tally_distance_values, unitLabel);

	}

	/**
	 * Duration labels are always in minutes, like the clock labels.
	 */
	private CharSequence[] getDurationTallyValues()
	{
	  String unitLabel = AppUtils.getCachedString(R.string.unitTimeMinute);
	  return buildTallyValues(R.array.pref_tally_duration_values, unitLabel);
	}

	/**
	 * Energy labels divide each array value by TallyAnnouncer.unitScale for the selected energy
	 * units and take the unit text from Prefs.getUnitLabel. This is the same scaling that
	 * updateTallyPreferences applies to the stored energy value.
	 */
	private CharSequence[] getEnergyTallyValues()
	{
		  int unitsFlagF = ActivitySettings.getEnergyUnits();
		  double unitScale = TallyAnnouncer.unitScale(unitsFlagF);
		  String unitLabel = Prefs.getUnitLabel(unitsFlagF);

		  return buildScaledTallyValues(R.array.pref_tally_energy_values, unitLabel, unitScale);
	}

	/**
	 * Unscaled case: dividing by 1.0 keeps the array numbers exactly as written.
	 */
	private CharSequence[] buildTallyValues(int arrayValuesId, String unitText)
	{
	  return buildScaledTallyValues(arrayValuesId, unitText, 1.0);
	}

	/**
	 * Produces one label per entry of the values array, in the same order. ListPreference needs
	 * this because it pairs entries with entry values by index. Each entry is parsed as a number,
	 * divided by unitScale and formatted by formatTallyValue, so "-1" reads as automatic and "0"
	 * as off. When the array lookup returns null, the result is an empty array rather than null.
	 */
	private CharSequence[] buildScaledTallyValues(int arrayValuesId, String unitText, double unitScale) {
		  ArrayList<CharSequence> lines = new ArrayList<>();

		  String[] valueEntries = MyUtils.getStringArray(context, arrayValuesId);
		  if (valueEntries != null) {
		    for (String entry : valueEntries)
		    {
		      // Entries are parsed with MyUtils.parseNumber, so the values arrays are expected to
		      // hold numeric strings.
		      double value = MyUtils.parseNumber(entry).doubleValue();

		      String valueLine = formatTallyValue(value / unitScale, unitText);

		      lines.add(valueLine);
		    }

		  }

		  // The list is converted to a CharSequence array because that is the type
		  // ListPreference.setEntries takes.
		  return lines.toArray(new CharSequence[0]);
	}

	/**
	 * Applies the same three cases as updateTallyPreferences: a negative value is automatic, zero
	 * is off, and a positive value is the number and unit in the summary template. For example,
	 * 2.5 with a km label fills the template with "2.5" and the km string.
	 */
	private String formatTallyValue(double value, String unitLabel)
	{
	    String label;
		  if (value < 0) {
		    label = AppUtils.getCachedString(R.string.pref_text_automatic);
		  } else if (value == 0) {
		    label = AppUtils.getCachedString(R.string.pref_text_off);
		  } else {
		    String valueLabel = MyUtils.formatNumber(value);

		    label = String.format(AppUtils.getCachedString(R.string.pref_soundeffects_tally_value_summary), new Object[] { valueLabel, unitLabel });
		  }

		  return label;
	}

	/**
	 * Step labels use the steps unit string; no unit system applies.
	 */
	private CharSequence[] getStepsTallyValues()
	{
		  String unitLabel = AppUtils.getCachedString(R.string.unitSteps);
		  return buildTallyValues(R.array.pref_tally_steps_values, unitLabel);

	}

	/**
	 * Copies every stored sound setting into the preference tree and attaches the listeners that
	 * write changes back. It runs from onCreatePreferences and again on each onStart, so values
	 * edited elsewhere are re-read and listeners are set again each time. Order matters for the
	 * roar rows: the roaring-mode block sets threshold visibility from the mode alone, and the
	 * later constant-mode block can hide both rows again. Rows guarded by a null check are skipped
	 * when the inflated resource lacks them.
	 */
	private void bindPreferences()
	{
		//Icons

        accentColor = AppUtils.getInteger( getContext(), R.color.primaryColor, accentColor );

		// Each of the six group headers gets its drawable tinted with accentColor through
		// ActivitySettings.setPreferenceIcon, using the shared uiTheme cache.
		final Preference bell = findPreference( Prefs.getKey( R.string.pref_group_sounds_bell_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, bell, R.drawable.icon_settings_sound_bell, accentColor );
		final Preference roar = findPreference( Prefs.getKey( R.string.pref_group_sounds_roar_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, roar, R.drawable.icon_settings_sound_roar, accentColor );
		final Preference effects = findPreference( Prefs.getKey( R.string.pref_group_sounds_effects_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, effects, R.drawable.icon_settings_sound_effects, accentColor );
		final Preference alarms = findPreference( Prefs.getKey( R.string.pref_group_sounds_alarms_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, alarms, R.drawable.icon_settings_sound_alarm, accentColor );
		final Preference tallies = findPreference( Prefs.getKey( R.string.pref_group_sounds_tallies_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, tallies, R.drawable.icon_settings_sound_tallies, accentColor );
		final Preference speech = findPreference( Prefs.getKey( R.string.pref_group_sounds_speech_key ) );
		ActivitySettings.setPreferenceIcon( getContext(), uiTheme, speech, R.drawable.icon_settings_sound_speech, accentColor );



		// Summaries are filled from stored values first, so the screen is correct before any
		// listener exists. Several are written again further down as each list is bound.
		updateBellTypeSummary( Prefs.getBellType() );

		updateRoaringTypePreference( Prefs.getRoaringType() );

		updateRoaringModePreference( Prefs.getRoaringMode() );

		// Shows the threshold row only when the roaring mode is 5. The constant-mode block further
		// down may hide it again.
		updateRoarThresholdEnabled( Prefs.getRoaringMode() );

		updateRoarThresholdPreference();

		updateVolumePreference();

		// Passing a null view updates only the rows, because no dialog is open at bind time.
		updateAutoSensitivitySummary( Prefs.getBellAutomaticSensitivity(), null );

		updateShakeSensitivityPreference( Prefs.getBellShakeSensitivity(), null );

		updateTallyPreferences();



		// Returning true reports the click as handled, so the row does nothing beyond opening the
		// dialog.
		bindClickListener(R.string.pref_dummy_volume_key, new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SoundSettingsFragment.this.showVolumeDialog();

						return true;
					}
				});
		// Each get*TallyPreference call sets up its list and returns the row, and the preview
		// action is then attached to that row. This preview selects a tracking mode through
		// TrackingManager.setModeIfSupported, waits 1500 ms, and then announces a sample of 1.0 in
		// the current distance units.
		bindPreviewAction(getDistanceTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(10, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceDistance(1.0D, ActivitySettings.isMetricDistance());
			      }
			    });
		// Same pattern for radius: a different mode number, then a sample radius of 1.0 in the
		// current distance units.
		bindPreviewAction(getRadiusTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(17, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceRadius(1.0D, ActivitySettings.isMetricDistance(), 1);
			      }
			    });
		// The duration preview announces a sample of 90.0 through TallyAnnouncer.announceDuration.
		bindPreviewAction(getDurationTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(11, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceDuration(90.0D);
			      }
			    });
		// The ascent and descent previews both call announceClimb with 100.0. They differ only in
		// the last flag, false here and true for descent.
		bindPreviewAction(getAscentTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(12, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceClimb(100.0D, ActivitySettings.isMetricAltitude(), false);
			      }
			    });
		bindPreviewAction(getDescentTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(13, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceClimb(100.0D, ActivitySettings.isMetricAltitude(), true);
			      }
			    });
		bindPreviewAction(getAltitudeTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(14, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceAltitude(100.0D, ActivitySettings.isMetricAltitude(), 1);
			      }
			    });
		// The clock preview announces the current wall-clock time rather than a fixed sample.
		bindPreviewAction(getClockTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(15, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceClock(System.currentTimeMillis());
			      }
			    });
		bindPreviewAction(getStepsTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(16, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceSteps(1000.0D);
			      }
			    });
		// The energy preview announces 100.0 in whichever energy units are currently selected.
		bindPreviewAction(getEnergyTallyPreference(), new Runnable()
			    {
			      @Override
			      public void run() {
			        TrackingManager.setModeIfSupported(18, true);

			        ThreadUtils.sleepMillis(1500L);
			        TallyAnnouncer.announceEnergy(100.0D, ActivitySettings.getEnergyUnits());
			      }
			    });


		// The automatic-sensitivity, shake-sensitivity and roar threshold rows open slider dialogs
		// when clicked instead of editing inline.
		bindClickListener( R.string.pref_bell_automatic_sensitivity_key, new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				SoundSettingsFragment.this.showBellAutomaticSensitivityDialog();

				return true;
			}
		} );


		bindClickListener( R.string.pref_bell_shake_sensitivity_key, new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				SoundSettingsFragment.this.showBellShakeSensitivityDialog();

				return true;
			}
		} );


		bindClickListener( R.string.pref_roar_threshold_speed_key, new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				SoundSettingsFragment.this.showRoarThresholdDialog();

				return true;
			}
		} );

		final String bellTypeKey = Prefs.getKey( R.string.pref_bell_type_key );

		Preference bellTypePreference = findPreference( bellTypeKey );

		if ( null != bellTypePreference )
		{
			// The row is cast to ListPreference, so the resource must declare it as one; any other
			// type would throw ClassCastException here.
			ListPreference bellTypeListPreference = (ListPreference) bellTypePreference;

			final int bellType = Prefs.getBellType();

			// ListPreference values are strings, so the stored int is converted. Bell type 2
			// selects the entry whose value is "2".
			bellTypeListPreference.setValue( String.valueOf( bellType ) );

			updateBellTypeSummary( bellType );

			ActivitySettings.setPreferenceChangeListener( bellTypePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					// newValue is the selected entry value string. parseInt expects the numeric
					// strings from the values array and throws NumberFormatException on anything
					// else.
					final String strValue = (String) newValue;

					final int bellType = Integer.parseInt( strValue );

					Prefs.setBellType( bellType );

					updateBellTypeSummary( bellType );


					// Returning true lets the ListPreference accept and keep the new selection.
					return true;
				}
			} );
		}


		final String roaringTypeKey = Prefs.getKey( R.string.pref_roaring_type_key );

		Preference roaringTypePreference = findPreference( roaringTypeKey );

		if ( null != roaringTypePreference )
		{
			// Same cast and string conversion as the bell type list, for the roaring type.
			ListPreference roaringTypeListPreference = (ListPreference) roaringTypePreference;

			final int roaringType = Prefs.getRoaringType();

			roaringTypeListPreference.setValue( String.valueOf( roaringType ) );

			updateRoaringTypePreference( roaringType );

			ActivitySettings.setPreferenceChangeListener( roaringTypePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final String strValue = (String) newValue;

					final int roaringType = Integer.parseInt( strValue );

					Prefs.setRoaringType( roaringType );

					updateRoaringTypePreference( roaringType );

					return true;
				}
			} );
		}


		final String roaringModeKey = Prefs.getKey( R.string.pref_roaring_mode_key );

		Preference roaringModePreference = findPreference( roaringModeKey );

		if ( null != roaringModePreference )
		{
			ListPreference roaringModeListPreference = (ListPreference) roaringModePreference;

			final int roaringMode = Prefs.getRoaringMode();

			roaringModeListPreference.setValue( String.valueOf( roaringMode ) );

			updateRoaringModePreference( roaringMode );
			// The threshold row's visibility follows the roaring mode both at bind time and on
			// every change below.
			updateRoarThresholdEnabled( roaringMode );

			ActivitySettings.setPreferenceChangeListener( roaringModePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final String strValue = (String) newValue;

					final int roaringMode = Integer.parseInt( strValue );

					Prefs.setRoaringMode( roaringMode );

					updateRoaringModePreference( roaringMode );
					// Only mode 5 shows the threshold row; switching to any other mode hides and
					// disables it.
					updateRoarThresholdEnabled( roaringMode );

					return true;
				}
			} );
		}


		final String soundsMasterSwitchKey = Prefs.getKey( R.string.pref_soundsMasterSwitch_key );

		
	    Preference soundsMasterSwitchPreference = findPreference( soundsMasterSwitchKey );

		if ( null != soundsMasterSwitchPreference )
		{
			// This switch mirrors AppPrefs rather than Prefs. The sound master switch and the
			// speech profile row use AppPrefs, and the other toggles here use Prefs.
			if ( AppPrefs.isSoundsMasterSwitch() )
			{
				((TwoStatePreference) soundsMasterSwitchPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) soundsMasterSwitchPreference).setChecked( false );
			}

			// The checked state is set before the listener is attached. In androidx preferences,
			// setChecked does not call the change listener, so only user toggles reach it.
			ActivitySettings.setPreferenceChangeListener( soundsMasterSwitchPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					AppPrefs.setSoundsMasterSwitch( boolValue );

					// Confirms the new state with one of two toast texts chosen by the boolean.
					TrackingManager.showToastText( boolValue ? R.string.toastSoundsEnabled : R.string.toastSoundsDisabled );

					return true;
				}
			} );
		}
		
		
		final String speechMasterSwitchKey = Prefs.getKey( R.string.pref_speechMasterSwitch_key );
		
	    Preference speechMasterSwitchPreference = findPreference( speechMasterSwitchKey );
	    // The speech master switch gets the speech icon, the same one as the speech group header.
	    ActivitySettings.setPreferenceIcon( getContext(), uiTheme, speechMasterSwitchPreference, R.drawable.icon_settings_sound_speech, accentColor );

		if ( null != speechMasterSwitchPreference )
		{
			if ( Prefs.getSpeechMasterSwitch() )
			{
				((TwoStatePreference) speechMasterSwitchPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechMasterSwitchPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechMasterSwitchPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechMasterSwitch( boolValue );


					return true;
				}
			} );
		}
		
		
		final String speechProfileNameKey = Prefs.getKey( R.string.pref_speechProfileName_key );
		
	    Preference speechProfileNamePreference = findPreference( speechProfileNameKey );

		if ( null != speechProfileNamePreference )
		{
			if ( AppPrefs.isSpeechProfileEnabled() )
			{
				((TwoStatePreference) speechProfileNamePreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechProfileNamePreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechProfileNamePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					AppPrefs.setSpeechProfileEnabled( boolValue );


					return true;
				}
			} );
		}

		// The profile preview asks TrackingManager to show the active profile, passing false.
		bindPreviewAction(speechProfileNamePreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showActiveProfile(false);
			      }
			    });


		final String speechGnssStatusKey = Prefs.getKey( R.string.pref_speechGnssStatus_key );
		
	    Preference speechGnssStatusPreference = findPreference( speechGnssStatusKey );

		if ( null != speechGnssStatusPreference )
		{
			if ( Prefs.getSpeechGnssStatus() )
			{
				((TwoStatePreference) speechGnssStatusPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechGnssStatusPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechGnssStatusPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechGnssStatus( boolValue );


					return true;
				}
			} );
		}

		// Plays the weak and ok GPS speech messages 700 ms apart, both with second argument 8.
		bindPreviewAction(speechGnssStatusPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showMessage(R.string.speechTrackingGpsWeak, 8);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessage(R.string.speechTrackingGpsOk, 8);
			      }
			    });


		final String speechTrackingStatusKey = Prefs.getKey( R.string.pref_speechTrackingStatus_key );
		
	    Preference speechTrackingStatusPreference = findPreference( speechTrackingStatusKey );

		if ( null != speechTrackingStatusPreference )
		{
			if ( Prefs.getSpeechTrackingStatus() )
			{
				((TwoStatePreference) speechTrackingStatusPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechTrackingStatusPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechTrackingStatusPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechTrackingStatus( boolValue );


					return true;
				}
			} );
		}

		// Plays the start, stop and pause tracking messages, each separated by 700 ms and each
		// with second argument 4.
		bindPreviewAction(speechTrackingStatusPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showMessage(R.string.speechTrackingStart, 4);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessage(R.string.speechTrackingStop, 4);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessage(R.string.speechTrackingPause, 4);
			      }
			    });


		final String speechAutoPauseKey = Prefs.getKey( R.string.pref_speechAutoPause_key );
		
	    Preference speechAutoPausePreference = findPreference( speechAutoPauseKey );

		if ( null != speechAutoPausePreference )
		{
			if ( Prefs.getSpeechAutoPause() )
			{
				((TwoStatePreference) speechAutoPausePreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechAutoPausePreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechAutoPausePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechAutoPause( boolValue );


					return true;
				}
			} );
		}

		// Plays the pause message, waits 700 ms, then plays the resume message, both with second
		// argument 7.
		bindPreviewAction(speechAutoPausePreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showMessage(R.string.speechTrackingPause, 7);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.showMessage(R.string.speechTrackingResume, 7);
			      }
			    });


		final String speechTalliesKey = Prefs.getKey( R.string.pref_speechTallies_key );
		
	    Preference speechTalliesPreference = findPreference( speechTalliesKey );

		if ( null != speechTalliesPreference )
		{
			if ( Prefs.getSpeechTallies() )
			{
				((TwoStatePreference) speechTalliesPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechTalliesPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechTalliesPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechTallies( boolValue );


					return true;
				}
			} );
		}

		// Unlike the tally list previews, this announces a 10.0 distance straight away, without
		// selecting a tracking mode or waiting first.
		bindPreviewAction(speechTalliesPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TallyAnnouncer.announceDistance(10.0D, ActivitySettings.isMetricDistance());
			      }
			    });


		final String speechToastsKey = Prefs.getKey( R.string.pref_speechToasts_key );
		
	    Preference speechToastsPreference = findPreference( speechToastsKey );

		if ( null != speechToastsPreference )
		{
			if ( Prefs.getSpeechToasts() )
			{
				((TwoStatePreference) speechToastsPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechToastsPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechToastsPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechToasts( boolValue );


					return true;
				}
			} );
		}

		// Uses the auto-theme toast text as a sample of a spoken toast.
		bindPreviewAction(speechToastsPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showMessage(R.string.toastAutoThemeActivated, 5);
			      }
			    });


		final String speechCountdownKey = Prefs.getKey( R.string.pref_speechCountdown_key );
		
	    Preference speechCountdownPreference = findPreference( speechCountdownKey );

		if ( null != speechCountdownPreference )
		{
			if ( Prefs.getSpeechCountdown() )
			{
				((TwoStatePreference) speechCountdownPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechCountdownPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechCountdownPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechCountdown( boolValue );


					return true;
				}
			} );
		}

		// Counts "3", "2", "1" with 700 ms between them and then plays the go message, so the
		// preview takes about 2.1 s of sleeping.
		bindPreviewAction(speechCountdownPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.showMessageText("3", 3);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessageText("2", 3);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessageText("1", 3);

			        ThreadUtils.sleepMillis(700L);

			        TrackingManager.showMessage(R.string.speechCountdownGo, 3);
			      }
			    });


		final String speechNavigationKey = Prefs.getKey( R.string.pref_speechNavigation_key );
		
	    Preference speechNavigationPreference = findPreference( speechNavigationKey );

		if ( null != speechNavigationPreference )
		{
			if ( Prefs.getSpeechNavigation() )
			{
				((TwoStatePreference) speechNavigationPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) speechNavigationPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( speechNavigationPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSpeechNavigation( boolValue );


					return true;
				}
			} );
		}

		bindPreviewAction(speechNavigationPreference, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        // Speaks the destination-reached message as the navigation sample, with second
			        // argument 9.
			        TrackingManager.showMessage(R.string.speechNavigationDestinationReached, 9);
			      }
			    });


		final String bellAutomaticKey = Prefs.getKey( R.string.pref_bell_automatic_key );
		
	    Preference bellAutomaticPreference = findPreference( bellAutomaticKey );

		if ( null != bellAutomaticPreference )
		{
			if ( Prefs.getBellAutomatic() )
			{
				((TwoStatePreference) bellAutomaticPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) bellAutomaticPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( bellAutomaticPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setBellAutomatic( boolValue );


					return true;
				}
			} );
		}


		// Here the checked state is set straight from the boolean instead of through an if/else;
		// the effect is the same.
		final String bellShakeKey = Prefs.getKey( R.string.pref_bell_shake_key );
		
	    Preference bellShakePreference = findPreference( bellShakeKey );

		if ( null != bellShakePreference )
		{
			((TwoStatePreference) bellShakePreference).setChecked( Prefs.getBellShake() );

			ActivitySettings.setPreferenceChangeListener( bellShakePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setBellShake( boolValue );


					return true;
				}
			} );
		}

		final String ringOnStopKey = Prefs.getKey( R.string.pref_ring_on_stop_key );
		
	    Preference ringOnStopPreference = findPreference( ringOnStopKey );

		if ( null != ringOnStopPreference )
		{
			((TwoStatePreference) ringOnStopPreference).setChecked( Prefs.getRingOnStop() );

			ActivitySettings.setPreferenceChangeListener( ringOnStopPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setRingOnStop( boolValue );


					return true;
				}
			} );
		}


		// Same toggle pattern: the stored boolean sets the switch, and each change is written back
		// with no other effect.
		final String obeyAudioFocusDisableKey = Prefs.getKey( R.string.pref_obey_audio_focus_disable_key );

		Preference obeyAudioFocusDisablePreference = findPreference( obeyAudioFocusDisableKey );

		if ( null != obeyAudioFocusDisablePreference )
		{
			((TwoStatePreference) obeyAudioFocusDisablePreference).setChecked( Prefs.getObeyAudioFocusDisable() );

			ActivitySettings.setPreferenceChangeListener( obeyAudioFocusDisablePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setObeyAudioFocusDisable( boolValue );


					return true;
				}
			} );
		}

		// Same toggle pattern for ducking the roar when the bell plays.
		final String duckRoaringOnBellKey = Prefs.getKey( R.string.pref_duck_roaring_on_bell_key );

		Preference duckRoaringOnBellPreference = findPreference( duckRoaringOnBellKey );

		if ( null != duckRoaringOnBellPreference )
		{
			((TwoStatePreference) duckRoaringOnBellPreference).setChecked( Prefs.getDuckRoaringOnBell() );

			ActivitySettings.setPreferenceChangeListener( duckRoaringOnBellPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setDuckRoaringOnBell( boolValue );


					return true;
				}
			} );
		}


		final String soundEffectsKey = Prefs.getKey( R.string.pref_soundeffects_key );
		
	    Preference soundEffectsPreference = findPreference( soundEffectsKey );
	    // The sound-effects switch gets the effects icon, the same one as its group header.
	    ActivitySettings.setPreferenceIcon( getContext(), uiTheme, soundEffectsPreference, R.drawable.icon_settings_sound_effects, accentColor );

		if ( null != soundEffectsPreference )
		{
			if ( Prefs.getSoundEffects() )
			{
				((TwoStatePreference) soundEffectsPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) soundEffectsPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( soundEffectsPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffects( boolValue );


					return true;
				}
			} );
		}



		final String soundEffectsAlarmKey = Prefs.getKey( R.string.pref_soundeffects_alarm_key );
		
	    Preference soundEffectsAlarmPreference = findPreference( soundEffectsAlarmKey );
	    // The alarm switch gets the alarm icon; the tally switch below does the same with the
	    // tallies icon.
	    ActivitySettings.setPreferenceIcon( getContext(), uiTheme, soundEffectsAlarmPreference, R.drawable.icon_settings_sound_alarm, accentColor );

		if ( null != soundEffectsAlarmPreference )
		{
			if ( Prefs.getSoundEffectsAlarm() )
			{
				((TwoStatePreference) soundEffectsAlarmPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) soundEffectsAlarmPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( soundEffectsAlarmPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsAlarm( boolValue );


					return true;
				}
			} );
		}

		
		final String soundEffectsTallyKey = Prefs.getKey( R.string.pref_soundeffects_tally_key );
		
	    Preference soundEffectsTallyPreference = findPreference( soundEffectsTallyKey );
	    ActivitySettings.setPreferenceIcon( getContext(), uiTheme, soundEffectsTallyPreference, R.drawable.icon_settings_sound_tallies, accentColor );

		if ( null != soundEffectsTallyPreference )
		{
			if ( Prefs.getSoundEffectsTally() )
			{
				((TwoStatePreference) soundEffectsTallyPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) soundEffectsTallyPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( soundEffectsTallyPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsTally( boolValue );


					return true;
				}
			} );
		}
		
		
		final String soundEffectsFenceEnterLeaveKey = Prefs.getKey( R.string.pref_soundeffects_fence_enterleave_key );
		
	    Preference soundEffectsFenceEnterLeavePreference = findPreference( soundEffectsFenceEnterLeaveKey );

		if ( null != soundEffectsFenceEnterLeavePreference )
		{
			((TwoStatePreference) soundEffectsFenceEnterLeavePreference).setChecked( Prefs.getSoundEffectsFenceEnterLeave() );

			ActivitySettings.setPreferenceChangeListener( soundEffectsFenceEnterLeavePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsFenceEnterLeave( boolValue );


					return true;
				}
			} );
		}
		
		
		final String soundEffectsGpsSignalKey = Prefs.getKey( R.string.pref_soundeffects_gps_signal_key );
		
	    Preference soundEffectsGpsSignalPreference = findPreference( soundEffectsGpsSignalKey );

		if ( null != soundEffectsGpsSignalPreference )
		{
			((TwoStatePreference) soundEffectsGpsSignalPreference).setChecked( Prefs.getSoundEffectsGpsSignal() );

			ActivitySettings.setPreferenceChangeListener( soundEffectsGpsSignalPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsGpsSignal( boolValue );


					return true;
				}
			} );
		}
		
		
		final String soundEffectsCountdownKey = Prefs.getKey( R.string.pref_soundeffects_countdown_key );
		
	    Preference soundEffectsCountdownPreference = findPreference( soundEffectsCountdownKey );

		if ( null != soundEffectsCountdownPreference )
		{
			((TwoStatePreference) soundEffectsCountdownPreference).setChecked( Prefs.getSoundEffectsCountdown() );

			ActivitySettings.setPreferenceChangeListener( soundEffectsCountdownPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsCountdown( boolValue );


					return true;
				}
			} );
		}
		
		
		final String soundEffectsNavigationKey = Prefs.getKey( R.string.pref_soundeffects_navigation_key );
		
	    Preference soundEffectsNavigationPreference = findPreference( soundEffectsNavigationKey );

		if ( null != soundEffectsNavigationPreference )
		{
			((TwoStatePreference) soundEffectsNavigationPreference).setChecked( Prefs.getSoundEffectsNavigation() );

			ActivitySettings.setPreferenceChangeListener( soundEffectsNavigationPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsNavigation( boolValue );


					return true;
				}
			} );
		}
		
		
		final String soundEffectsAutopauseKey = Prefs.getKey( R.string.pref_soundeffects_autopause_key );
		
	    Preference soundEffectsAutopausePreference = findPreference( soundEffectsAutopauseKey );

		if ( null != soundEffectsAutopausePreference )
		{
			((TwoStatePreference) soundEffectsAutopausePreference).setChecked( Prefs.getSoundEffectsAutopause() );

			ActivitySettings.setPreferenceChangeListener( soundEffectsAutopausePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsAutopause( boolValue );


					return true;
				}
			} );
		}


		final String audioForceLoudspeakerKey = Prefs.getKey( R.string.pref_audio_force_loudspeaker_key );
		
	    Preference audioForceLoudspeakerPreference = findPreference( audioForceLoudspeakerKey );

		if ( null != audioForceLoudspeakerPreference )
		{
			if ( Prefs.getAudioForceLoudspeaker() )
			{
				((TwoStatePreference) audioForceLoudspeakerPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) audioForceLoudspeakerPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( audioForceLoudspeakerPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setAudioForceLoudspeaker( boolValue );


					return true;
				}
			} );
		}

		
		// The roaring state is stored as an int. Any non-zero value shows as checked, and toggling
		// writes back exactly 1 or 0, so a stored 2 becomes 1 after being switched off and on.
		final String roaringStateKey = Prefs.getKey( R.string.pref_roaring_state_key );
		
	    Preference roaringStatePreference = findPreference( roaringStateKey );
	    ActivitySettings.setPreferenceIcon( getContext(), uiTheme, roaringStatePreference, R.drawable.icon_settings_sound_roar, accentColor );

		if ( null != roaringStatePreference )
		{
			if ( Prefs.getRoaringState() != 0 )
			{
				((TwoStatePreference) roaringStatePreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) roaringStatePreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( roaringStatePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					if ( boolValue )
					{
						Prefs.setRoaringState( 1 );
					}
					else
					{
						Prefs.setRoaringState( 0 );
					}


					return true;
				}
			} );
		}
		

		final String roaringConstantModeKey = Prefs.getKey( R.string.pref_roaring_constant_mode_key );
		
	    Preference roaringConstantModePreference = findPreference( roaringConstantModeKey );

		if ( null != roaringConstantModePreference )
		{
			// Only exactly 1 counts as constant mode, unlike the roaring state row, which treats
			// any non-zero value as on.
			final boolean boolValue = ( 1 == Prefs.getRoaringConstantMode() );

			((TwoStatePreference) roaringConstantModePreference).setChecked( boolValue );

			// Applied at bind time as well as on change, so the roaring-mode and threshold rows
			// match the stored constant mode whenever the screen opens. Because this runs after
			// the roaring-mode block, it can hide the threshold row that block just showed.
			updateRoaringModeEnabled( boolValue );

			ActivitySettings.setPreferenceChangeListener( roaringConstantModePreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					if ( boolValue )
					{
						Prefs.setRoaringConstantMode( 1 );
					}
					else
					{
						Prefs.setRoaringConstantMode( 0 );
					}

					updateRoaringModeEnabled( boolValue );


					return true;
				}
			} );
		}

		
		
		final String roaringConstantButtonKey = Prefs.getKey( R.string.pref_roaringConstantButton_key );
		
	    Preference roaringConstantButtonPreference = findPreference( roaringConstantButtonKey );

		if ( null != roaringConstantButtonPreference )
		{
			// Non-zero counts as checked, and the listener writes back only 1 or 0, as for the
			// roaring state.
			if ( Prefs.getRoaringConstantButton() != 0 )
			{
				((TwoStatePreference) roaringConstantButtonPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) roaringConstantButtonPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( roaringConstantButtonPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					if ( boolValue )
					{
						Prefs.setRoaringConstantButton( 1 );
					}
					else
					{
						Prefs.setRoaringConstantButton( 0 );
					}


					return true;
				}
			} );
		}
		
		// Reused by the four blocks below; each block reassigns both before use.
		String testSoundKey = null;
		Preference testSoundPreference = null;
		
		
		// Test sounds for the effect rows. Each preview sets one tracking mode, waits 700 ms, then
		// sets a second, so the two sounds of a pair play in order.
		bindTestSound(R.string.pref_soundeffects_gps_signal_key, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.setModeIfSupported(1, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(2, true);
			      }
			    });

		
		bindTestSound(R.string.pref_soundeffects_fence_enterleave_key, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.setModeIfSupported(3, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(4, true);
			      }
			    });
	
		// The countdown test plays its first mode twice, 700 ms apart, before the final one,
		// giving three beats in all.
		bindTestSound(R.string.pref_soundeffects_countdown_key, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.setModeIfSupported(5, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(5, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(6, true);
			      }
			    });
		
		bindTestSound(R.string.pref_soundeffects_navigation_key, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.setModeIfSupported(50, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(51, true);
			      }
			    });
		
		bindTestSound(R.string.pref_soundeffects_autopause_key, new Runnable()
			    {
			      @Override
			      public void run()
			      {
			        TrackingManager.setModeIfSupported(7, true);
			        ThreadUtils.sleepMillis(700L);
			        TrackingManager.setModeIfSupported(8, true);
			      }
			    });
		
		
		// The GPS-pause alarm row combines a stored toggle with a single-sound preview, mode 30,
		// attached only when the row exists.
		testSoundKey = Prefs.getKey( R.string.pref_soundeffects_alarm_gpsPause_key );
		testSoundPreference = findPreference( testSoundKey );
		
		if ( null != testSoundPreference )
		{
			if ( Prefs.getSoundEffectsAlarmGpsPause() )
			{
				((TwoStatePreference) testSoundPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) testSoundPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( testSoundPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsAlarmGpsPause( boolValue );


					return true;
				}
			} );
		
			bindPreviewAction(testSoundPreference, new Runnable()
					    {
					      @Override
					      public void run()
					      {
					        TrackingManager.setModeIfSupported(30, true);
					      }
					    });
		}
		
		
		// Same combination for the screen-off effect, previewed with mode 41.
		testSoundKey = Prefs.getKey( R.string.pref_soundeffects_screenOff_key );
		testSoundPreference = findPreference( testSoundKey );
		
		if ( null != testSoundPreference )
		{
			if ( Prefs.getSoundEffectsScreenOff() )
			{
				((TwoStatePreference) testSoundPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) testSoundPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( testSoundPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsScreenOff( boolValue );


					return true;
				}
			} );
		
			bindPreviewAction(testSoundPreference, new Runnable()
					    {
					      @Override
					      public void run()
					      {
					        TrackingManager.setModeIfSupported(41, true);
					      }
					    });
			
		}
		
		
		// Same combination for the proximity effect, previewed with mode 40.
		testSoundKey = Prefs.getKey( R.string.pref_soundeffects_proximity_key );
		testSoundPreference = findPreference( testSoundKey );
		
		if ( null != testSoundPreference )
		{
			if ( Prefs.getSoundEffectsProximity() )
			{
				((TwoStatePreference) testSoundPreference).setChecked( true );
			}
			else
			{
				((TwoStatePreference) testSoundPreference).setChecked( false );
			}

			ActivitySettings.setPreferenceChangeListener( testSoundPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setSoundEffectsProximity( boolValue );


					return true;
				}
			} );
		
			bindPreviewAction(testSoundPreference, new Runnable()
					    {
					      @Override
					      public void run()
					      {
					        TrackingManager.setModeIfSupported(40, true);
					      }
					    });
			
		}
		
		
		// This last toggle gets no preview action; it only mirrors and stores its boolean.
		testSoundKey = Prefs.getKey( R.string.prefNoSoundInsideFenceKey );
		testSoundPreference = findPreference( testSoundKey );
		
		if ( null != testSoundPreference )
		{
			((TwoStatePreference) testSoundPreference).setChecked( Prefs.getNoSoundInsideFence() );

			ActivitySettings.setPreferenceChangeListener( testSoundPreference, new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange( Preference preference, Object newValue )
				{
					final Boolean boolValue = (Boolean) newValue;

					Prefs.setNoSoundInsideFence( boolValue );


					return true;
				}
			} );
		}

	}

	/**
	 * Looks up the row by key and passes it with the listener to
	 * ActivitySettings.setPreferenceClickListener. The lookup result is passed on without a null
	 * check.
	 */
	private void bindClickListener(int keyId, Preference.OnPreferenceClickListener listener)
	{
	  String keyString = Prefs.getKey(keyId);
	  Preference keyPreference = findPreference(keyString);
	  ActivitySettings.setPreferenceClickListener(keyPreference, listener);
	}

	/**
	 * Looks up the effect row by key and attaches the test sequence as its preview action.
	 */
	private void bindTestSound(int keyId, Runnable onClick) {
		  String keyString = Prefs.getKey(keyId);
		  Preference keyPreference = findPreference(keyString);
		  bindPreviewAction(keyPreference, onClick);
	}

	/**
	 * Wraps a preview so that, when ActivitySettings triggers the row's action, the preview
	 * runnable is posted through TrackingManager.postDefault and run inside ThreadUtils.runSafe
	 * rather than inline in the callback. The previews sleep between sounds, so running them
	 * inline would block the calling thread for the whole sequence.
	 */
	private void bindPreviewAction(Preference keyPreference, final Runnable onClick)
	{
	  ActivitySettings.setPreferenceAction(keyPreference, new Runnable()
	  {
	    @Override
	    public void run()
	    {
	      TrackingManager.postDefault(new Runnable()
	      {
	    	@Override
	    	public void run() {
			  ThreadUtils.runSafe( onClick );
			}
	      });
	    }
	  });
	}

	/**
	 * Builds the altitude list. Labels come from getAltitudeTallyValues and values from
	 * pref_tally_altitude_values. The listener parses the chosen value, stores it and refreshes
	 * all tally summaries. The current selection is taken from Prefs.getTallyAltitude.
	 */
	private Preference getAltitudeTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      // A string that does not parse becomes -1.0. For altitude the summary shows that as off,
	      // since altitude has no automatic case.
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyAltitude(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getAltitudeTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_altitude_key, listener, R.array.pref_tally_altitude_values, entries, Prefs.getTallyAltitude());
	}

	private Preference getAscentTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      // The -1.0 fallback here shows as automatic in the ascent summary.
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyAscent(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getAscentTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_ascent_key, listener, R.array.pref_tally_ascent_values, entries, Prefs.getSoundEffectsTallyAscent());
	}

	private Preference getClockTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyClock(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getClockTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_clock_key, listener, R.array.pref_tally_clock_values, entries, Prefs.getSoundEffectsTallyClock());
	}

	private Preference getDescentTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyDescent(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  // The descent list borrows the ascent labels and the ascent values array, so the two lists
	  // offer the same choices.
	  CharSequence[] entries = getAscentTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_descent_key, listener, R.array.pref_tally_ascent_values, entries, Prefs.getSoundEffectsTallyDescent());
	}

	private Preference getDistanceTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyDistance(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getDistanceTallyValues();

	  // The distance list pairs the distance labels with pref_tally_distance_values; the radius
	  // list below uses the same pair.
	  return setupTallyListPreference(R.string.pref_dummy_tally_distance_key, listener, R.array.pref_tally_distance_values, entries, Prefs.getSoundEffectsTallyDistance());
	}

	private Preference getDurationTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyDuration(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getDurationTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_duration_key, listener, R.array.pref_tally_duration_values, entries, Prefs.getSoundEffectsTallyDuration());
	}

	private Preference getEnergyTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyEnergy(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  // The energy labels are scaled, but the entry values stay the raw array strings, so the
	  // listener stores unscaled numbers.
	  CharSequence[] entries = getEnergyTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_energy_key, listener, R.array.pref_tally_energy_values, entries, Prefs.getSoundEffectsTallyEnergy());
	}

	/**
	 * Sets up one tally ListPreference: display labels, entry values from the resource array, the
	 * change listener, and the current selection. It returns the row, or null when the key is
	 * absent, so the caller can attach a preview. Labels and values must line up index for index,
	 * which holds because every label array is built from the same values array passed here.
	 */
	private Preference setupTallyListPreference(int prefKeyId, Preference.OnPreferenceChangeListener listener, int valueEntriesId, CharSequence[] entries, double value) {
	  String prefKey = Prefs.getKey(prefKeyId);
	  Preference prefPreference = findPreference(prefKey);
	  if (prefPreference != null) {
	    ListPreference listPreference = (ListPreference)prefPreference;
	    listPreference.setEntries(entries);
	    listPreference.setEntryValues(valueEntriesId);
	    listPreference.setOnPreferenceChangeListener(listener);

	    // The stored value is matched to a position in the values array, and the string at that
	    // position becomes the selection. When getArrayValue returns null, the list keeps whatever
	    // selection it already had.
	    int index = MyUtils.findValueIndex(context, valueEntriesId, value);
	    String str = MyUtils.getArrayValue(context, valueEntriesId, index);
	    if (str != null) {
	      listPreference.setValue(str);
	    }
	  }
	  return prefPreference;
	}

	private Preference getRadiusTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallyRadius(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  // Radius reuses the distance labels and distance values array.
	  CharSequence[] entries = getDistanceTallyValues();

	  return setupTallyListPreference(R.string.pref_dummy_tally_radius_key, listener, R.array.pref_tally_distance_values, entries, Prefs.getSoundEffectsTallyRadius());
	}

	private Preference getStepsTallyPreference()
	{
	  Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
	  {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	      String strValue = (String)newValue;
	      double doubleValue = MyUtils.parseDouble(strValue, -1.0);

	      Prefs.setSoundEffectsTallySteps(doubleValue);

	      updateTallyPreferences();

	      return true;
	    }
	  };
	  CharSequence[] entries = getStepsTallyValues();

	  // The steps list pairs its labels with pref_tally_steps_values and selects the stored step
	  // count.
	  return setupTallyListPreference(R.string.pref_dummy_tally_steps_key, listener, R.array.pref_tally_steps_values, entries, Prefs.getSoundEffectsTallySteps());
	}

	/**
	 * Same label rules as updateShakeSensitivityPreference, written to the automatic-sensitivity
	 * row and, if a view is given, to the dialog message. For example, 1 shows "+10", -10 shows
	 * min and 0 shows medium.
	 */
	private void updateAutoSensitivitySummary( int value, View view )
	{
		final String summary;

		if ( 0 == value )
		{
			summary = AppUtils.getCachedString( R.string.pref_text_medium );
		}
		else if ( 0 > value )
		{
			if ( ( -10 ) >= value )
			{
				summary = AppUtils.getCachedString( R.string.pref_text_min );
			}
			else
			{
				summary = MyUtils.formatInt( 10 * value );
			}
		}
		else
		{
			if ( 10 <= value )
			{
				summary = AppUtils.getCachedString( R.string.pref_text_max );
			}
			else
			{
				summary = "+" + MyUtils.formatInt( 10 * value );
			}
		}

		final Preference bellAutomaticSensitivityPreference = findPreference( Prefs.getKey( R.string.pref_bell_automatic_sensitivity_key ) );

		if ( null != bellAutomaticSensitivityPreference )
		{
			bellAutomaticSensitivityPreference.setSummary( summary );
		}

		if ( view != null )
		{
			TextView message = view.findViewById( R.id.message );

			ViewUtils.setText( message, summary );
		}
	}

	/**
	 * Maps the bell type to its entry in pref_bell_mode_entries through the matching position in
	 * pref_bell_mode_values, then shows it as the row summary.
	 */
	private void updateBellTypeSummary( int bellType )
	{
		final int keyId = R.string.pref_bell_type_key;

		final Preference bellTypePreference = findPreference( Prefs.getKey( keyId ) );

		if ( null != bellTypePreference )
		{
			final String summary = MyUtils.getEntryForValue( context, bellType, R.array.pref_bell_mode_entries, R.array.pref_bell_mode_values );

			bellTypePreference.setSummary( summary );
		}
	}

	/**
	 * When constant mode is on, the roaring-mode row is hidden and disabled, so its listener
	 * cannot fire from the UI. The threshold row is then recomputed from both settings.
	 */
	private void updateRoaringModeEnabled( boolean isConstantModeEnabled )
	{
		boolean isEnabled = !isConstantModeEnabled;

		Preference roaringModePreference = findPreference( AppUtils.getCachedString( R.string.pref_roaring_mode_key ) );

		if ( null != roaringModePreference )
		{
			roaringModePreference.setEnabled( isEnabled );
			roaringModePreference.setVisible( isEnabled );
		}


		// The threshold row needs both conditions: constant mode off and stored roaring mode 5.
		// With constant mode on, it is hidden whatever the mode.
		isEnabled = !isConstantModeEnabled && ( 5 == Prefs.getRoaringMode() );

		Preference roarThresholdSpeedPreference = findPreference( AppUtils.getCachedString( R.string.pref_roar_threshold_speed_key ) );

		if ( null != roarThresholdSpeedPreference )
		{
			roarThresholdSpeedPreference.setEnabled( isEnabled );
			roarThresholdSpeedPreference.setVisible( isEnabled );
		}
	}

	/**
	 * Shows and enables the threshold row only for roaring mode 5, without regard to constant
	 * mode. In bindPreferences, updateRoaringModeEnabled runs after this and can hide the row
	 * again.
	 */
	private void updateRoarThresholdEnabled( int roaringMode )
	{
		boolean isEnabled = ( 5 == roaringMode );

		Preference roarThresholdSpeedPreference = findPreference( AppUtils.getCachedString( R.string.pref_roar_threshold_speed_key ) );

		if ( null != roarThresholdSpeedPreference )
		{
			roarThresholdSpeedPreference.setEnabled( isEnabled );
			roarThresholdSpeedPreference.setVisible( isEnabled );
		}
	}

	/**
	 * Writes the current threshold into the dialog's message view in km/h or mph. It reads the
	 * speed from Prefs, so it must run after a new speed is stored in order to show it.
	 */
	private void updateRoarThresholdText( View view )
	{
		if ( null != view )
		{
			final boolean flagB = ActivitySettings.isMetricSpeed();

			final double speed = Prefs.getRoarThresholdSpeed();

			final double value = UnitConverter.mpsToKmhOrMph( speed, flagB );
			final String valueLabel = MyUtils.formatNumber( value );

			final String unitLabel = AppUtils.getCachedString( flagB ? R.string.unitKmh : R.string.unitMph );

			final String summary = MyUtils.formatValueWithUnit( valueLabel, unitLabel );

			TextView text = view.findViewById( R.id.message );

			text.setText( summary );
		}
	}

	/**
	 * Returns the fragment itself, for callers that hold it through the base type.
	 */
	@Override
	public Fragment asFragment()
	{
		return this;
	}

	/**
	 * On first creation only, schedules a check 100 ms later for an intent asking to open one
	 * sound group. A recreated fragment, which has saved state, skips the check, so the group is
	 * not reopened.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		handler = new Handler(); // Use UI Thread

		if ( null == savedInstanceState )
		{
			handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					// The host activity's intent is read when the task runs, not when it was
					// posted.
					final Intent intent = activity.getIntent();

					// stringEquals compares the intent action with the expected one. An intent
					// with no action, or with an action already cleared, opens nothing.
					if ( null != intent && MyUtils.stringEquals( "com.dorvero.intent.action.settingsSound", intent.getAction() ) )
					{
						// Clearing the action means a later pass sees a different action and
						// opens nothing, so each intent is handled once.
						intent.setAction( "" );


						final PreferenceScreen root = getPreferenceScreen();

						// Extras 1..6 each open one group of the root screen. A missing extra
						// (-1) or any other value leaves the screen unchanged.
						switch ( intent.getIntExtra( "com.dorvero.intent.action.settingsSound", -1 ) )
						{
							case 1:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_bell_key );
								break;

							case 2:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_roar_key );
								break;

							case 3:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_tallies_key );
								break;

							case 4:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_effects_key );
								break;
							
							case 5:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_alarms_key );
								break;
								
							case 6:
								ActivitySettings.openPreference( root, R.string.pref_group_sounds_speech_key );
								break;

							default:
								break;
						}
					}
				}
			}, 100L );
		}
	}

	/**
	 * Sets the action bar title each time the screen resumes. The cast requires the host activity
	 * to be ActivitySettings.
	 */
	@Override
	public void onResume()
	{
		super.onResume();


		final ActivitySettings activitySettings = (ActivitySettings) activity;

		final ActionBar supportActionBar = activitySettings.getSupportActionBar();

		if ( null != supportActionBar )
		{
			supportActionBar.setTitle( R.string.pref_category1_title );
		}
	}

	/**
	 * Rebinds all preferences before registering for back presses, so returning to the screen
	 * re-reads values changed elsewhere. onStop removes the same listener, so registrations stay
	 * paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		bindPreferences();

		final ActivitySettings activitySettings = (ActivitySettings) activity;

		activitySettings.addBackPressListener( this );
	}

	/**
	 * Undoes the registration made in onStart, so back presses are not delivered while the screen
	 * is stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		final ActivitySettings activitySettings = (ActivitySettings) activity;

		activitySettings.removeBackPressListener( this );
	}

	/**
	 * Inflates the sound preference tree for rootKey, then binds it immediately so summaries and
	 * listeners exist before the first onStart.
	 */
	@Override
	public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
	{
		setPreferencesFromResource( R.layout.activity_settings_fragment_sound, rootKey );

		bindPreferences();
	}
}
