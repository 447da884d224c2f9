/*
 * Builds the settings screen for one device. onCreate reads the device id from the arguments, and
 * onActivityCreated looks the device up through ProfileManager and calls populateSettings.
 * populateSettings walks the device's services and, for each service type it recognizes, shows,
 * enables and binds the matching switches and buttons. Switch listeners write straight into the
 * Device or the sensor. Buttons open number dialogs through the companion click-listener classes,
 * whose callbacks store the value and call populateSettings again on the same view. The cached
 * activity must be set before the first populate, because it supplies the title and date
 * formatting; onStop restores the list title.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.collect.UnitConverter;
import app.device.Device;
import app.device.DistanceTracker;
import app.device.AltitudeTracker;
import app.device.SpeedCadenceSensor;
import app.device.StepCounter;
import app.device.StrideSensor;
import app.device.StrideTracker;
import app.tracking.ProfileManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.ui.MySwitch;
import lib.sublimis.utils.MyUtils;

public class SensorPropertiesFragment extends Fragment
{
	/**
	 * Cached host activity, assigned in onCreate and again in onActivityCreated. populateSettings
	 * and onStop dereference it without a null check, so they rely on one of those having run.
	 * Being volatile, a write is visible to reads on any thread.
	 */
	private volatile Activity activity = null;
	/**
	 * Id of the device whose settings are shown, read from the SENSOR_DEVICE_KEY argument; it
	 * stays null when the fragment was created without arguments.
	 */
	private volatile String sensorDeviceId = null;
	
	/**
	 * Static accessor the anonymous listeners below use to reach the cached activity; it reads the
	 * field when a listener fires, not when the listener was created.
	 */
	static Activity getHostActivity(SensorPropertiesFragment fragment) {
		return fragment.activity;
	}
	
	// A channel is available if the sensor reports distance,
	// or if its own flag differs from the inverted setting
	
	private boolean hasSpeedSensor(SpeedCadenceSensor sensor)
	{
		// Negating both sides leaves the comparison equal to isSpeedSensor() != isInverted(). A
		// speed sensor that is not inverted gives true, the same sensor inverted gives false, and
		// a non-speed sensor that is inverted gives true. A distance sensor gives true in every
		// case.
		return (sensor.isDistanceSensor() || ((!sensor.isSpeedSensor()) != (!sensor.isInverted())));
	}
	
	/**
	 * Distance availability follows the speed rule exactly, so toggling the inverted setting
	 * changes both together.
	 */
	private boolean hasDistanceSensor(SpeedCadenceSensor sensor)
	{
		return hasSpeedSensor(sensor);
	}
	
	private boolean hasCadenceSensor(SpeedCadenceSensor sensor)
	{
		// Same rule as for speed, but with the cadence flag. For example, a cadence-only sensor
		// that is inverted reports no cadence channel, while the same inversion makes its speed
		// channel (speed flag false, inverted true) available.
		return (sensor.isDistanceSensor() || ((!sensor.isCadenceSensor()) != (!sensor.isInverted())));
	}
	
	/**
	 * Fills the settings layout for one device and binds its listeners. It is called again by the
	 * dialog callbacks and by the inverted switch to refresh the same view after a change, so
	 * every call re-reads the current state and sets each listener anew rather than assuming a
	 * first run.
	 */
	public void populateSettings(final View parentView, final Device device)
	{
        // Nothing is shown or bound when either the view or the device is missing.
        if (MyUtils.allNotNull(parentView, device))
        {
        	// Needs activity to be set already; onStop later puts the list title back.
        	activity.setTitle(device.getDisplayName());
        	
        	// The cached format string receives the current profile name as its argument, and the
        	// result fills the info box.
        	String profileName = String.format(AppUtils.getCachedString(R.string.sensorProperitesProfileInfo), ProfileManager.getCurrentName());
    		ViewUtils.setText((TextView)parentView.findViewById(R.id.infoBoxText), profileName);
			
        	// The instanceof checks below are independent ifs, not else-ifs, so a service
        	// implementing several of these types fills several sections. The three blocks at the
        	// end of the loop body run once for every service and bind the same views each time.
        	for (StrideSensor service : device.getServices())
		    {
		    	if (service instanceof SpeedCadenceSensor)
		    	{
		    		final SpeedCadenceSensor sensor = (SpeedCadenceSensor) service;
		    		
		    		// Only the speed/cadence section makes this layout visible; anything not
		    		// switched on here keeps the visibility set in the layout file.
		    		ViewUtils.setVisible(parentView.findViewById(R.id.speedCadenceLayout), true);	
			    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.speedSwitch), true);
		            MySwitch speedSwitch = parentView.findViewById(R.id.useForSpeed);
		            if (speedSwitch != null)
		            {
		            	// Enabled state comes from the speed/inverted rule, while checked state
		            	// comes from the device, so a disabled switch can still appear turned on.
		            	ViewUtils.setEnabled(speedSwitch, hasSpeedSensor(sensor));

		            	UiUtils.setSwitchChecked(speedSwitch, device.isUseForSpeed());
		            	
		            	speedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	// Writes straight to the device with no refresh, because nothing
					        	// else in populateSettings derives view state from this flag.
					        	device.setUseForSpeed(isChecked);
					        }
				        });
		            }
		            
		            
			    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.cadenceSwitch), true);
		    		MySwitch cadenceSwitch = parentView.findViewById(R.id.useForCadence);
		            if (cadenceSwitch != null)
		            {		            	
		            	// The cadence switch is enabled by the cadence rule, so inverting the
		            	// sensor can enable one channel while disabling the other.
		            	ViewUtils.setEnabled(cadenceSwitch, hasCadenceSensor(sensor));

		            	UiUtils.setSwitchChecked(cadenceSwitch, device.isUseForCadence());
		            	
		            	cadenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForCadence(isChecked);
					        }
				        });
		            }
		            
		            
		    		ViewUtils.setVisible(parentView.findViewById(R.id.distDurSwitch), true);
		            MySwitch durationSwitch = parentView.findViewById(R.id.useForDistance);
		            if (durationSwitch != null)
		            {
		            	// Distance availability reuses the speed rule via hasDistanceSensor.
		            	ViewUtils.setEnabled(durationSwitch, hasDistanceSensor(sensor));
		            	
		            	UiUtils.setSwitchChecked(durationSwitch, device.isUseForDuration());
		            	
		            	durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForDuration(isChecked);
					        }
				        });
		            }
		            
		            
		            // Any of these views may be absent from the layout; the listener setup below
		            // checks for null before registering.
		            final View wheelCircButton = parentView.findViewById(R.id.wheelCircButton);
		            final TextView wheelCirc = parentView.findViewById(R.id.wheelCirc);
		            final TextView wheelCircDate = parentView.findViewById(R.id.wheelCircDate);
		            final MySwitch autoWheelCircSwitch = parentView.findViewById(R.id.autoWheelCirc);
		            
		            // Editing the wheel size, manually or automatically, is only offered while the
		            // sensor has a speed channel under the current inverted setting.
		            if (hasSpeedSensor(sensor))
		            {		            
		            	ViewUtils.setEnabled(wheelCircButton, true);
		            	ViewUtils.setEnabled(autoWheelCircSwitch, true);
		            }
		            else
		            {		            	
		            	ViewUtils.setEnabled(wheelCircButton, false);
		            	ViewUtils.setEnabled(autoWheelCircSwitch, false);
		            }
		            
		            // The circumference comes with an error term and a timestamp; a length of 0 or
		            // less shows the not-set text instead of a number.
		            final double strideLength = sensor.getStrideLength();
		            final double strideLengthError = sensor.getStrideLengthError();
		            final long strideLengthDate = sensor.getStrideLengthDate();
		            
		            if (strideLength > 0)
		            {
		            	// The value and its error both go through kilometersToMeters and are
		            	// formatted with zero decimals, and then the unitMillimeter string is
		            	// appended.
		            	String accuracy = MyUtils.formatWithError(UnitConverter.kilometersToMeters(strideLength), UnitConverter.kilometersToMeters(strideLengthError), 0); 
		            	ViewUtils.setText(wheelCirc, 
	        					MyUtils.appendUnit(accuracy, AppUtils.getCachedString(R.string.unitMillimeter)));
		            }
		            else
		            {
		            	ViewUtils.setText(wheelCirc, R.string.sensorProperitesWheelPerimeterNotSet);
		            }

		            // A timestamp of 0 or less hides the date line with GONE, so it takes no
		            // space, and clears any text left from an earlier populate. The wheel callback
		            // stamps the current time, so after a manual entry the date shows on the next
		            // populate.
		            if (strideLengthDate > 0)
		            {
		            	ViewUtils.setText(wheelCircDate, MyUtils.formatDate(activity, strideLengthDate));
		            	ViewUtils.setVisibility(wheelCircDate, View.VISIBLE);
		            }
		            else
		            {
		            	ViewUtils.setText(wheelCircDate, "");
		            	ViewUtils.setVisibility(wheelCircDate, View.GONE);
		            }
		            
		            // Show and process wheelCirc
		            if (null != wheelCircButton)
		            {
		            	// The listener carries parentView and device so that its dialog callback
		            	// can repopulate this same view.
		            	wheelCircButton.setOnClickListener(new WheelCircClickListener(SensorPropertiesFragment.this, sensor, parentView, device));
		            }
		            
		            
		            
		            // Show and process autoWheelCircSwitch
		            if (null != autoWheelCircSwitch)
		            {
		            	// The checked state is re-read from the sensor on every populate; the
		            	// listener only writes, and it never triggers a refresh.
		            	UiUtils.setSwitchChecked(autoWheelCircSwitch, sensor.isAutoStride());
			            
		            	autoWheelCircSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					        {
					        	sensor.setAutoStride(isChecked);
					        }
						});
		            }
		            
		            
		            
		            // Show and process speed and cadence triggers
		            final View speedTriggersButton = parentView.findViewById(R.id.speedTriggersButton);
		            final View cadenceTriggersButton = parentView.findViewById(R.id.cadenceTriggersButton);
		            
		            // Trigger buttons follow the same per-channel rules as the switches above: the
		            // speed button uses the speed rule and the cadence button uses the cadence
		            // rule.
		            if (hasSpeedSensor(sensor))
		            {		            	
		            	ViewUtils.setEnabled(speedTriggersButton, true);
		            }
		            else
		            {		            	
		            	ViewUtils.setEnabled(speedTriggersButton, false);
		            }
		            
		            if (hasCadenceSensor(sensor))
		            {		            	
		            	ViewUtils.setEnabled(cadenceTriggersButton, true);
		            }
		            else
		            {		            	
		            	ViewUtils.setEnabled(cadenceTriggersButton, false);
		            }
		            
		            // Both counts are shown through string concatenation whether or not their
		            // buttons are enabled, so a disabled channel still displays its stored count.
		            ViewUtils.setText((TextView)parentView.findViewById(R.id.speedTriggers), 
		            		"" + sensor.getSpeedTrigs());
	            	ViewUtils.setText((TextView)parentView.findViewById(R.id.cadenceTriggers), 
		            		"" + sensor.getCadenceTrigs());
		            
		            // Process speedTriggersButton
		            if (null != speedTriggersButton)
		            {
		            	speedTriggersButton.setOnClickListener(new SpeedTriggersClickListener(SensorPropertiesFragment.this, sensor, parentView, device));
		            }
		            
		            // Process cadenceTriggersButton
		            if (null != cadenceTriggersButton)
		            {
		            	cadenceTriggersButton.setOnClickListener(new CadenceTriggersClickListener(SensorPropertiesFragment.this, sensor, parentView, device));
		            }
	            
		    			    		
	            	
	            	
	            	
	            	// Show and process speedCadenceInverted
		            MySwitch speedCadenceInverted = parentView.findViewById(R.id.isInverted);
		            // The inverted switch is the only control in this section whose change
		            // rebuilds the screen.
		            if (speedCadenceInverted != null)
		            {
		            	UiUtils.setSwitchChecked(speedCadenceInverted, sensor.isInverted());
			            
		            	speedCadenceInverted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					        {
					        	// Inverting changes what hasSpeedSensor, hasDistanceSensor and
					        	// hasCadenceSensor return, so the screen is rebuilt to update
					        	// every enabled state that depends on them.
					        	sensor.setInverted(isChecked);

					        	// Regenerate the settings
					        	populateSettings(parentView, device);
					        }
						});
		            }
		    	}
		    	
		    	
		    	
		    	// Any DistanceTracker gets a power switch that is always enabled and bound to the
		    	// device's power flag.
		    	if (service instanceof DistanceTracker)
		    	{
		    		ViewUtils.setVisible(parentView.findViewById(R.id.powerSwitch), true);
		            MySwitch powerSwitch = parentView.findViewById(R.id.useForPower);
		            if (powerSwitch != null)
		            {
		            	ViewUtils.setEnabled(powerSwitch, true);

		            	UiUtils.setSwitchChecked(powerSwitch, device.isUseForPower());
		            	
		            	powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForPower(isChecked);
					        }
				        });
		            }
		    	}
		    	
		    	
		    	// Step counters hide the activity-recognition section and show always-enabled
		    	// heart-rate and duration switches.
		    	if (service instanceof StepCounter)
		    	{
		    		ViewUtils.setVisible(parentView.findViewById(R.id.activityRecognitionLayout), false);
		    		
		    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.heartRateSwitch), true);
		            MySwitch heartRateSwitch = parentView.findViewById(R.id.useForHeartRate);
		            if (heartRateSwitch != null)
		            {
		            	ViewUtils.setEnabled(heartRateSwitch, true);

		            	UiUtils.setSwitchChecked(heartRateSwitch, device.isUseForHeartRate());
		            	
		            	heartRateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForHeartRate(isChecked);
					        }
				        });
		            }
		            
		            
		    		ViewUtils.setVisible(parentView.findViewById(R.id.durSwitch), true);
		            MySwitch durationSwitch = parentView.findViewById(R.id.useForDuration);
		            if (durationSwitch != null)
		            {
		            	ViewUtils.setEnabled(durationSwitch, true);
		            	
		            	UiUtils.setSwitchChecked(durationSwitch, device.isUseForDuration());
		            	
		            	durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForDuration(isChecked);
					        }
				        });
		            }
		    	}
		    	
		    	
		    	
		    	// For altitude trackers, each environment switch is made visible only when its
		    	// capability query returns true; switches that are not shown keep the layout's
		    	// default visibility.
		    	if (service instanceof AltitudeTracker)
		    	{
		    		final AltitudeTracker sensor = (AltitudeTracker) service;
		    		
		    		final View pressureOffsetButton = parentView.findViewById(R.id.pressureOffsetButton);
		    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.environmentLayout), true);
		    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.activityRecognitionLayout), false);
		    		
		    		if (sensor.hasAltitudeConfig())
		    		{
		    			ViewUtils.setVisible(parentView.findViewById(R.id.temperatureSwitch), true);
		    			MySwitch temperatureSwitch = parentView.findViewById(R.id.useForTemperature);
			            if (temperatureSwitch != null)
			            {
			            	ViewUtils.setEnabled(temperatureSwitch, true);

			            	UiUtils.setSwitchChecked(temperatureSwitch, device.isUseForTemperature());
			            	
			            	temperatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					        {
						        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
						        {
						        	device.setUseForTemperature(isChecked);
						        }
					        });
			            }
		    		}
		            
		    		if (sensor.hasPressureConfig())
		    		{
		    			ViewUtils.setVisible(parentView.findViewById(R.id.pressureSwitch), true);
		    			// The offset button is enabled only with pressure support and disabled
		    			// otherwise, but its click listener below is attached in both cases.
		    			ViewUtils.setEnabled(pressureOffsetButton, true);
		    			MySwitch pressureSwitch = parentView.findViewById(R.id.useForPressure);
			            if (pressureSwitch != null)
			            {
			            	ViewUtils.setEnabled(pressureSwitch, true);

			            	UiUtils.setSwitchChecked(pressureSwitch, device.isUseForPressure());
			            	
			            	pressureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					        {
						        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
						        {
						        	device.setUseForPressure(isChecked);
						        }
					        });
			            }
		    		}
		    		else
		    		{
		    			ViewUtils.setEnabled(pressureOffsetButton, false);
		    		}
		    		
		    		
		    		final TextView pressureOffset = parentView.findViewById(R.id.pressureOffset);
		    		
		    		// The offset label is filled on every populate from the sensor's stored
		    		// offset; the second label argument is passed as null here.
		    		AdvancedSettingsFragment.updatePressureLabels(sensor.getPressureOffset(), null, pressureOffset);
		    		
		    		
		            // Show and process pressureOffsetButton
		            if (null != pressureOffsetButton)
		            {
		            	pressureOffsetButton.setOnClickListener(new View.OnClickListener()
		            	{
							@Override
							public void onClick(View v)
							{			
								// The dialog starts from the offset read at click time, not from
								// the value captured when the screen was built.
								AdvancedSettingsFragment.showPressureOffsetDialog(getHostActivity(SensorPropertiesFragment.this), sensor.getPressureOffset(), 
										new MyUtils.ResultCallback<Double>()
										{
											@Override
											public void onResult(Double param)
											{
												// A null result leaves both the stored offset and
												// the label unchanged.
												if (param != null)
												{
													sensor.setPressureOffset(param);
													
													// Only the offset label is refreshed, not the whole
													// screen, since nothing else on it is derived from
													// the offset.
													AdvancedSettingsFragment.updatePressureLabels(param, null, pressureOffset);
												}
											}
										});
							}
		            	});
		            }
		    		
		    		
		    		
		    		// The humidity switch depends on isAltitudeActive rather than on a
		    		// configuration check, unlike the temperature and pressure switches.
		    		if (sensor.isAltitudeActive())
		    		{
		    			ViewUtils.setVisible(parentView.findViewById(R.id.humiditySwitch), true);
			            MySwitch humiditySwitch = parentView.findViewById(R.id.useForHumidity);
			            if (humiditySwitch != null)
			            {
			            	ViewUtils.setEnabled(humiditySwitch, true);

			            	UiUtils.setSwitchChecked(humiditySwitch, device.isUseForHumidity());
			            	
			            	humiditySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					        {
						        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
						        {
						        	device.setUseForHumidity(isChecked);
						        }
					        });
			            }
		    		}
		    	}
		    	
		    	
		    	
		    	// This section runs after the speed/cadence one, so for a device with both it
		    	// shows speedSwitch and distDurSwitch again and enables them unconditionally. That
		    	// overrides the sensor-based enabled state set earlier in the same pass.
		    	if (service instanceof StrideTracker)
		    	{
		    		final StrideTracker sensor = (StrideTracker) service;
		    		
		    		ViewUtils.setVisible(parentView.findViewById(R.id.runCadenceLayout), true);
		            
		    		ViewUtils.setVisible(parentView.findViewById(R.id.stepsSwitch), true);
		            MySwitch stepsSwitch = parentView.findViewById(R.id.useForSteps);
		            if (stepsSwitch != null)
		            {
		            	ViewUtils.setEnabled(stepsSwitch, true);

		            	UiUtils.setSwitchChecked(stepsSwitch, device.isUseForSteps());
		            	
		            	stepsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForSteps(isChecked);
					        }
				        });
		            }
		            
		            
		    		ViewUtils.setVisible(parentView.findViewById(R.id.speedSwitch), true);
		            MySwitch speedSwitch = parentView.findViewById(R.id.useForSpeed);
		            if (speedSwitch != null)
		            {
		            	ViewUtils.setEnabled(speedSwitch, true);

		            	UiUtils.setSwitchChecked(speedSwitch, device.isUseForSpeed());
		            	
		            	speedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForSpeed(isChecked);
					        }
				        });
		            }
		            

		    		ViewUtils.setVisible(parentView.findViewById(R.id.distDurSwitch), true);
		            MySwitch durationSwitch = parentView.findViewById(R.id.useForDistance);
		            if (durationSwitch != null)
		            {
		            	ViewUtils.setEnabled(durationSwitch, true);
		            	
		            	UiUtils.setSwitchChecked(durationSwitch, device.isUseForDuration());
		            	
		            	durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				        {
					        public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					        {
					        	device.setUseForDuration(isChecked);
					        }
				        });
		            }
		            
		            
		            final View strideLenButton = parentView.findViewById(R.id.strideLenButton);
		            final TextView strideLen = parentView.findViewById(R.id.strideLen);
		            final TextView strideLenDate = parentView.findViewById(R.id.strideLenDate);
		            final MySwitch autoStrideSwitch = parentView.findViewById(R.id.autoStride);
		            
		            // Unlike the wheel controls, the stride controls are enabled regardless of any
		            // channel rule.
		            ViewUtils.setEnabled(strideLenButton, true);
	            	ViewUtils.setEnabled(autoStrideSwitch, true);
		            
		            // The shown length comes from getRate(), with getStrideLength() as the error
		            // term and getEstimateTime() as the date; a length of 0 or less shows the
		            // not-set text.
		            final double strideLength = sensor.getRate();
		            final double strideLengthError = sensor.getStrideLength();
		            final long strideLengthDate = sensor.getEstimateTime();
		            
		            if (strideLength > 0)
		            {
		            	String accuracy = MyUtils.formatWithError(UnitConverter.kilometersToMeters(strideLength), UnitConverter.kilometersToMeters(strideLengthError), 0); 
		            	ViewUtils.setText(strideLen, 
	        					MyUtils.appendUnit(accuracy,
	        							AppUtils.getCachedString(R.string.unitMillimeter)));
		            }
		            else
		            {
		            	ViewUtils.setText(strideLen, R.string.sensorProperitesStrideLenNotSet);
		            }

		            // Same date rule as for the wheel circumference: 0 or less hides the date line
		            // and clears it.
		            if (strideLengthDate > 0)
		            {
		            	ViewUtils.setText(strideLenDate, MyUtils.formatDate(activity, strideLengthDate));
		            	ViewUtils.setVisibility(strideLenDate, View.VISIBLE);
		            }
		            else
		            {
		            	ViewUtils.setText(strideLenDate, "");
		            	ViewUtils.setVisibility(strideLenDate, View.GONE);
		            }
		            
		            // Show and process strideLen
		            if (null != strideLenButton)
		            {
		            	// The listener carries parentView and device so that the stride dialog
		            	// callback can repopulate this view.
		            	strideLenButton.setOnClickListener(new StrideLengthClickListener(SensorPropertiesFragment.this, sensor, parentView, device));
		            }
		            
		            
		            
		            // Show and process autoStrideSwitch
		            if (null != autoStrideSwitch)
		            {
		            	UiUtils.setSwitchChecked(autoStrideSwitch, sensor.isAutoStride());
			            
		            	autoStrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					        {
					        	sensor.setEstimatorEnabled(isChecked);
					        }
						});
		            }
		    	}
		    	
		    	
		    	
	    		// Show and process enableActivityRecognition
		    	{
		    		// The braces only limit the scope of the local variables; the block still runs
		    		// on every pass through the service loop.
		    		final MySwitch enableActivityRecognition = parentView.findViewById(R.id.enableActivityRecognition);
		            if (enableActivityRecognition != null)
		            {
		            	UiUtils.setSwitchChecked(enableActivityRecognition, device.isActivityRecog());
		            	
		            	enableActivityRecognition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
					        {									
								Runnable callback = new Runnable()
								{
									@Override
									public void run()
									{
										// The device flag is written only from this Runnable. It
										// runs directly when the switch is turned off, and on
										// turning on it is handed to the permission request.
										device.setActivityRecog(isChecked);
									}
								};
								
								
					        	// Turning on needs the activity-recognition permission first. The
					        	// request gets this Runnable as the first callback and, as the
					        	// second, one that turns the switch back off.
					        	if (isChecked)
				            	{
				            		ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks(getActivity(), 
				            				callback, 
				            				new Runnable()
				            				{
												@Override
												public void run()
												{
													enableActivityRecognition.setChecked(false);
												}
				            				});
				            	}
				            	else
				            	{
				            		// No permission request is needed to disable
				            		callback.run();
				            	}
					        }
				        });
		            }
				}
		    	
		    	
		    	
	    		// Show and process enableDoNotAlarm
		    	{
		            final MySwitch enableDoNotAlarm = parentView.findViewById(R.id.enableDoNotAlarm);
		            if (enableDoNotAlarm != null)
		            {
		            	UiUtils.setSwitchChecked(enableDoNotAlarm, device.isNoAlarm());
			            
		            	enableDoNotAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					        {
				            	// Stored immediately, with no permission request and no refresh.
				            	device.setNoAlarm(isChecked);
					        }
						});
		            }
		    	}
		    	
		    	
		    	
	    		// Show and process filtering
		    	{
		            // Looked up before the switch so that the switch listener can enable or
		            // disable the spinner live as filtering is toggled.
		            final Spinner filterInterval = parentView.findViewById(R.id.filterInterval);
		            
		    		final MySwitch enableFiltering = parentView.findViewById(R.id.enableFiltering);
		            if (enableFiltering != null)
		            {
		            	UiUtils.setSwitchChecked(enableFiltering, device.isFiltering());
			            
		            	enableFiltering.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					        {
				            	device.setFiltering(isChecked);
				            	
				            	// Keeps the spinner's enabled state in step with the flag just
				            	// written, without a full populate.
				            	ViewUtils.setEnabled(filterInterval, isChecked);
					        }
						});
		            }
		            
		            
		    		if (filterInterval != null)
		            {		            	
		            	// The initial enabled state mirrors the stored filtering flag, matching
		            	// what the switch listener does on later toggles.
		            	ViewUtils.setEnabled(filterInterval, device.isFiltering());
		            	
		            	// The stored interval goes through nanosToMillisLong and is matched against
		            	// the values array to find the position to select.
		            	filterInterval.setSelection(
		            			MyUtils.getValueIndex(activity, R.array.sensorFilterInterval_values, UnitConverter.nanosToMillisLong(device.getFilterInterval())));
		            	
		            	filterInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            		@Override
		            		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		            			// Reverses the mapping used for setSelection: the position picks a
		            			// millisecond value from the same array, and it is converted back
		            			// to nanoseconds for storage.
		            			long value = MyUtils.getValueAt(getHostActivity(SensorPropertiesFragment.this), R.array.sensorFilterInterval_values, position);

		            	    	device.setFilterInterval(UnitConverter.millisecondsToNanoseconds(value));
		            	    }

		            	    @Override
		            	    public void onNothingSelected(AdapterView<?> arg0) {
		            	    }
		            	});
		            }
		    	}
		    }
	    }
	}
	
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Refreshes the cached activity before populateSettings uses it for the title and date
    	// formatting.
    	activity = getActivity();
    	
    	// getView() returns the layout inflated in onCreateView; if the lookup yields no device,
    	// the screen is left unpopulated.
    	Device device = ProfileManager.getTrack(sensorDeviceId);
    	populateSettings(getView(), device);
    }
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.activity_sensor_properties, container, false);
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		
		// Arguments are optional; without them sensorDeviceId stays null and the device lookup
		// gets null.
		Bundle args = getArguments();
		if (null != args)
		{
			sensorDeviceId = args.getString(SENSOR_DEVICE_KEY);
		}
	}
	
	
    @Override
    public void onStop()
    {
    	// Restores the list title that populateSettings replaced with the device name; activity
    	// must be non-null by now.
    	super.onStop();
    	
        // Set title of the action bar
        activity.setTitle(R.string.sensorsTitle);
    }
	
	

    
    /**
     * Argument key under which callers put the device id that onCreate reads.
     */
    static final String SENSOR_DEVICE_KEY = "sensorDevice";
}
