/*
 * Shows a small themed alert activity whose title, message and buttons are chosen from the intent
 * action, for the fixed set of actions that isDialogAction accepts. startDialog is the entry
 * point: it checks the action and launches this activity, or, for a ServiceMain context, starts
 * ActivityMain with the action instead. onCreate sets the theme, builds the dialog through
 * setupDialog and tints it, and setupDialog wires each button through configureButton or
 * setCancelButton. Permission-request dialogs also store their OK action in stopAction, which
 * onStop runs if the dialog is left without a button press, so the request still starts. Any
 * button press clears stopAction before finishing.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.ui.FadeListener;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.utils.MyUtils;

public class DialogActivityAlert extends BaseActivity implements FadeListener
{
	volatile private Runnable       okAction = null;
	/**
	 * Action that onStop runs when the activity stops, or nothing when null. Only configureButton
	 * sets it, with usePressToStop. Any button press clears it, and so does a fresh onCreate.
	 */
	volatile private Runnable     stopAction = null;


	/**
	 * Swallows any exception from the action so that onStop still reaches its finish call, which
	 * would be skipped if the exception reached onStop's own catch.
	 */
	private void runStopAction()
	{
			try
			{
				if (stopAction != null)
				{
						stopAction.run();
				}
			}
			catch (Exception e)
			{

			}
	}


	/**
	 * Makes the button run action, which may be null, and then close the dialog. An exception from
	 * the action is swallowed so the dialog still closes. A null button is left alone.
	 */
	private void setCancelButton(AppCompatButton button, final Runnable action)
	{
			if (button != null)
			{
					button.setOnClickListener
						(
								new View.OnClickListener()
								{
										@Override
										public void onClick(View v)
										{
												try
												{
														if (action != null)
														{
																action.run();
														}
												}
												catch (Exception e)
												{

												}


												// Cleared before finish, because onStop follows the
												// close and would otherwise run a pending permission
												// request after the user cancelled.
												stopAction = null;

												finish();
										}
								}
						);
			}
	}


	private void setOkButton(AppCompatButton button, boolean useYes, final Runnable action)
	{
			configureButton(button, useYes, false, action);
	}


	/**
	 * Installs the shared click handler (run action, clear stopAction, finish), labels the button
	 * Yes or OK, and with usePressToStop also registers action as stopAction. A null button gets
	 * no listener, but the label and stop-action steps still run. Example:
	 * setButtonWithStopAction(button, false, r) labels it OK and makes r run either on a tap or
	 * when the activity stops.
	 */
	private void configureButton(AppCompatButton button, boolean useYes, boolean usePressToStop, final Runnable action)
	{
			//Set click action
			if (button != null)
			{
					button.setOnClickListener
						(
								new View.OnClickListener()
								{
										@Override
										public void onClick(View v)
										{
												try
												{
														if (action != null)
														{
																action.run();
														}
												}
												catch (Exception e)
												{

												}


												// Cleared first so the onStop that follows finish
												// does not run the same action a second time.
												stopAction = null;

												finish();
										}
								}
						);
			}

			//Set text
			if (useYes)
			{
					ViewUtils.setText(button, R.string.yes);
			}
			else
			{
					okAction = action;

					ViewUtils.setText(button, R.string.ok);
			}

			//Set stop action
			if (usePressToStop)
			{
					// The same Runnable serves as click action and stop action, so leaving the
					// dialog has the same effect as tapping OK.
					stopAction = action;
			}
	}


	private void setButtonWithStopAction(AppCompatButton button, boolean useYes, final Runnable action)
	{
			configureButton(button, useYes, true, action);
	}


	/**
	 * Returns true only for a non-null action equal to one of the listed strings. startDialog
	 * launches nothing for any other value, including null.
	 */
	public static boolean isDialogAction(String action)
	{
			boolean res = false;

			if (action != null)
			{
					if (            MyUtils.isEqual("com.dorvero.intent.action.dialogGpsSettings", action)
						||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogBaroAltitudeHot", action)
						||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogAppOptimized", action)
						||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogBatteryTemperatureFreezing", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermissionForBt", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogStoragePermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogCameraPermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermissionDenied", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogStoragePermissionDenied", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogCameraPermissionDenied", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogActivityRecognitionPermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogActivityRecognitionPermissionDenied", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogBluetoothPermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogBluetoothPermissionDenied", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogNotificationPermission", action)
							||
							            MyUtils.isEqual("com.dorvero.intent.action.dialogNotificationPermissionDenied", action)
						)
					{
							res = true;
					}
			}


			return res;
	}


	/**
	 * Starts from a cancel button that only closes the dialog, then sets texts and buttons for the
	 * action. Two patterns repeat. Request dialogs hide cancel and use a stop-action OK button
	 * that starts the matching permission flow. "Denied" dialogs show cancel and a Yes button that
	 * opens the app settings. With a null intent, or an action that has no branch here, the
	 * layout's own texts stay and only the cancel listener is set.
	 */
	private void setupDialog(Intent intent)
	{
			TextView titleText   = findViewById(R.id.titleText);
			TextView messageText = findViewById(R.id.messageText);

			AppCompatButton buttonOk     = findViewById(R.id.buttonOk);
			AppCompatButton buttonCancel = findViewById(R.id.buttonCancel);


			//Default setup
			setCancelButton(buttonCancel, null);

			//Custom setup
			if (intent != null)
			{
					//Dialog parameters
					String action = intent.getAction();

					if (isDialogAction(action))
					{
							//Dialogs
							if (MyUtils.isEqual("com.dorvero.intent.action.dialogGpsSettings", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogGpsSettingsPromptTitle);
									ViewUtils.setText(messageText, R.string.dialogGpsSettingsPromptMessage);

									// Cancel stays usable here, and Yes opens the system location
									// source settings before the dialog closes.
									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogBaroAltitudeHot", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogBaroAltitudePromptTitle);
									ViewUtils.setText(messageText, R.string.dialogBaroAltitudePromptMessage);

									// INVISIBLE keeps the cancel button's space in the layout,
									// unlike GONE. The OK button has a null action, so it only
									// closes the dialog, and setOkButton registers no stop action.
									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setOkButton
										(
												buttonOk, false, null
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermission", action)
								||
										 MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermissionForBt", action)
							)
							{
									ViewUtils.setText(titleText, R.string.dialogLocationPermissionRequestTitle);

									// Both location actions share this title and flow. Only the
									// message differs for the Bluetooth variant.
									final boolean isBT = MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermissionForBt", action);

									ViewUtils.setText(
											messageText,
											isBT ? R.string.dialogLocationPermissionRequestForBt : R.string.dialogLocationPermissionRequest);

									// With cancel hidden, the dialog ends either through OK or by
									// being stopped, and both paths start the location permission
									// activity.
									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqLocation.startPermissionActivity(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogLocationPermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogLocationPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									// Denied dialogs use setOkButton, so leaving without a tap
									// runs nothing. Only Yes opens the app settings.
									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogStoragePermission", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogStoragePermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogStoragePermissionRequest);

									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqStorage.startPermissionActivity(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogStoragePermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogStoragePermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogCameraPermission", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogCameraPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogCameraPermissionRequest);

									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqCamera.startPermissionActivity(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogCameraPermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogCameraPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogActivityRecognitionPermission", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogActivityRecognitionPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogActivityRecognitionPermissionRequest);

									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqActRcgn.startPermissionRequest(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogActivityRecognitionPermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogActivityRecognitionPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogBluetoothPermission", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogBluetoothPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogBluetoothPermissionRequest);

									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqBluetooth.startPermissionActivity(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogBluetoothPermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogBluetoothPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogNotificationPermission", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogNotificationPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogNotificationPermissionRequest);

									ViewUtils.setVisibility(buttonCancel, View.INVISIBLE);

									setButtonWithStopAction
										(
												buttonOk, false, new Runnable()
												{
														@Override
														public void run()
														{
																ActivityPermReqNotification.startPermissionActivity(DialogActivityAlert.this);
														}
												}
										);
							}
							else if (MyUtils.isEqual("com.dorvero.intent.action.dialogNotificationPermissionDenied", action))
							{
									ViewUtils.setText(titleText,   R.string.dialogNotificationPermissionRequestTitle);
									ViewUtils.setText(messageText, R.string.dialogPermissionProblemMessage);

									ViewUtils.setVisibility(buttonCancel, View.VISIBLE);

									setOkButton
										(
												buttonOk, true, new Runnable()
												{
														@Override
														public void run()
														{
																TrackingManager.openAppSettings(DialogActivityAlert.this);
														}
												}
										);
							}
					}
			}
	}


	/**
	 * Launches only for a non-null context and an accepted action. Exceptions are logged, not
	 * thrown. From an Activity, the dialog starts in that activity's task with
	 * makeCustomAnimation(context, 0, 0), meaning no enter or exit animation resource.
	 */
	public static void startDialog(Context context, String action)
	{
			try
			{
					if (context != null && isDialogAction(action))
					{
							if (context instanceof Activity)
							{
									Intent i = new Intent(context, DialogActivityAlert.class);

									if (action != null)
									{
											i.setAction(action);
									}

									context.startActivity(
											i,
											ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
									);
							}
							else
							{
									// ServiceMain callers do not open this dialog directly.
									// ActivityMain is started in a new task with the same action.
									if (context instanceof ServiceMain)
									{
											Intent i = new Intent(context, ActivityMain.class);
											{
													i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

													if (action != null)
													{
															i.setAction(action);
													}

													context.startActivity(i);
											}
									}
									else
									{
											Intent i = new Intent(context, DialogActivityAlert.class);
											{
													// FLAG_ACTIVITY_NEW_TASK is needed because a
													// non-Activity context has no task to start the
													// activity in.
													i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

													if (action != null)
													{
															i.setAction(action);
													}

													context.startActivity(
															i,
															ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
													);
											}
									}
							}
					}
			}
			catch (Exception e)
			{
					DebugLog.logThrowable(e);
			}
	}


	/**
	 * Required by FadeListener. This dialog reacts to neither callback.
	 */
	@Override
	public void onFadeEnd(int topLayout, int mainLayout)
	{

	}


	@Override
	public void onStateChanged(int state, boolean changed)
	{

	}


	/**
	 * setTheme comes before super.onCreate and setContentView so the window and layout are created
	 * with it. The text tint chosen alongside it, black or white, is applied in the colour step
	 * below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
			int stateAlpha;

			//State 4 uses the dark theme
			if (TrackingManager.getStoredValue() != 4)
			{
					setTheme(DialogResumePrompt.getDialogTheme(true));

					stateAlpha = Color.BLACK;
			}
			else
			{
					setTheme(DialogResumePrompt.getDialogTheme(false));

					stateAlpha = Color.WHITE;
			}

			super.onCreate(savedInstanceState);

			ActivityMain.configureSystemBars(this);
			UiUtils.setWindowFlags(this, null, true);
			TrackingManager.registerActivity(this);


			//Check if we were created just now
			if (savedInstanceState == null)
			{
					setContentView(R.layout.dialog_activity_alert);


					//Setup
					okAction = null;

					// Both fields are reset before setupDialog, so only the actions of the current
					// intent can run.
					stopAction = null;

					//Build the dialog
					Intent intent = getIntent();

					setupDialog(intent);

					//Apply color theme
					{
							View topLayout = findViewById(R.id.topLayout);


							float dialogAlpha = AppUtils.getFloat(this, R.dimen.resumeDialogAlpha, 255f);
							// Example: a dimension value of 0.8 gives round(0.8 × 255) = 204 as
							// the alpha of the tint colour.
							int   alphaInt    = Math.round(dialogAlpha * 255f);

							int color = MyUtils.applyAlpha(stateAlpha, alphaInt);


							// The black or white colour, with that alpha, tints every view under
							// topLayout.
							ActivitySummary.tintViewTree(topLayout, color);
					}
			}
			else
			{
					// A recreated instance has no content view and no button actions, so it closes
					// instead of showing an empty dialog.
					finish();
			}
	}


	@Override
	protected void onDestroy()
	{
			super.onDestroy();

			// Pairs with registerActivity in onCreate.
			TrackingManager.removeActivity(this);
	}


	@Override
	protected void onPause()
	{
			super.onPause();
	}


	@Override
	public void onStart()
	{
			super.onStart();
	}


	/**
	 * Runs any pending stop action and then closes the dialog, so it never stays behind another
	 * screen. For a permission request the user left without tapping OK, this still starts the
	 * request. Exceptions are logged.
	 */
	@Override
	protected void onStop()
	{
			try
			{
					super.onStop();


					//Run the stop action
					runStopAction();


					//Close
					if (!isFinishing())
					{
							finish();
					}
			}
			catch (Exception e)
			{
					DebugLog.logThrowable(e);
			}
	}
}
