/*
 * Shows a prompt asking whether to start a new track or resume recording, with the current profile
 * name, ride totals and a far-from-track notice. Callers go through show, showWithDelay,
 * showIfResumable or showDelayed, which store their Runnable in the static resumeAction and post
 * the start of this activity to the UI thread. The selection lives in Prefs as the dialog resume
 * choice. A first tap on a button selects it, and a second tap on the selected button calls
 * applyChoice, which runs resumeAction and finishes. Leaving the prompt finishes it, and onDestroy
 * clears resumeAction.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.ui.FadeListener;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.utils.MyUtils;

public class DialogResumePrompt extends BaseActivity implements FadeListener
{
	/**
	 * Shared by every instance and by the static show methods. The last non-null action given
	 * wins, and it is cleared when an instance is destroyed.
	 */
	volatile private static Runnable resumeAction;

	/**
	 * While the keyguard is locked, picks an activity theme instead of a dialog theme. day selects
	 * the light variant. Example: day false with the keyguard locked gives ActivityThemeDark.
	 */
	public static int getDialogTheme(boolean day)
	{
			int res;

			if (TrackingManager.isKeyguardLocked())
			{
					res = day ? R.style.ActivityThemeLight : R.style.ActivityThemeDark;
			}
			else
			{
					res = day ? R.style.DialogThemeLight : R.style.DialogTheme;
			}


			return res;
	}


	//Choice 1 starts a new track, choice 2 resumes
	private void updateButtonStates(final View buttonNew, View buttonResume)
	{
			// Any stored value other than 2 marks New as selected, so exactly one of the two
			// buttons shows the selected background.
			if (buttonNew != null)
			{
					if (Prefs.getDialogResumeChoice() != 2)
					{
							ViewUtils.setBackgroundResource
								(
										buttonNew,
										R.drawable.dialog_resume_button_selected
								);
					}
					else
					{
							ViewUtils.setBackgroundResource
								(
										buttonNew,
										R.drawable.dialog_resume_button_unselected
								);
					}
			}

			if (buttonResume != null)
			{
					if (Prefs.getDialogResumeChoice() == 2)
					{
							ViewUtils.setBackgroundResource
								(
										buttonResume,
										R.drawable.dialog_resume_button_selected
								);
					}
					else
					{
							ViewUtils.setBackgroundResource
								(
										buttonResume,
										R.drawable.dialog_resume_button_unselected
								);
					}
			}
	}


	/**
	 * Acts on the stored choice. Values other than 1 and 2 do nothing and leave the prompt open.
	 * For a new track, the ride is saved through saveRideWithDialog for the current profile.
	 * Clearing the start flag, running resumeAction and closing happen in the Runnable handed to
	 * it, which posts that work to the UI thread. Resuming locks recording before running
	 * resumeAction.
	 */
	private void applyChoice()
	{
			switch (Prefs.getDialogResumeChoice())
			{
					case 1 :
					{
							//Start new track
							final Runnable runnable = new Runnable()
							{
									@Override
									public void run()
									{
											TrackingManager.postToUi
												(
														new Runnable()
														{
																@Override
																public void run()
																{
																		TrackingManager.clearStartFlag();


																		ThreadUtils.runSafe(DialogResumePrompt.resumeAction);


																		finish();
																}
														}
												);
									}
							};

							TrackingManager.saveRideWithDialog
								(
										ProfileManager.getCurrentUuid(),
										DialogResumePrompt.this,
										runnable
								);

							break;
					}
					case 2 :
					{
							TrackingManager.lockRecording();

							ThreadUtils.runSafe(resumeAction);

							finish();

							break;
					}
			}
	}


	public static void show(final Context context, Runnable action)
	{
			//No delay
			showDelayed(context, action, 0);
	}


	//Show dialog with a small delay
	public static void showWithDelay(final Context context, Runnable action)
	{
			showDelayed(context, action, 600);
	}


	//Show dialog if resume is possible
	public static void showIfResumable(final Context context, Runnable action)
	{
			// With no active recording, the action runs at once and no prompt appears.
			if (TrackingManager.isRecordingActive())
			{
					show(context, action);
			}
			else
			{
					ThreadUtils.runSafe(action);
			}
	}


	//Show dialog with some delay
	public static void showDelayed(final Context context, Runnable action, long delay)
	{
			try
			{
					if (context != null)
					{
							if (action != null)
							{
									resumeAction = action;
							}

							Runnable showDialog = ThreadUtils.wrapSafe
								(
										new Runnable()
										{
												@Override
												public void run()
												{
														UiUtils.startActivityWithAction(context, DialogResumePrompt.class, "com.dorvero.intent.action.dialogResume");
												}
										}
								);

							//Post to UI thread
							TrackingManager.postDelayedToUi(showDialog, delay);
					}
					else    //No context
					{
							ThreadUtils.runSafe(action);
					}
			}
			catch (Exception e)
			{
					DebugLog.logThrowable(e);
			}
	}


	@Override
	public void onFadeEnd(int topLayout, int mainLayout)
	{

	}


	@Override
	public void onStateChanged(int state, final boolean changed)
	{

	}


	/**
	 * Icon colours and the theme are chosen before super.onCreate so the theme applies to the
	 * window. In the state-4 branch both icon colours switch to the Light resources and the text
	 * tint to white. All setup is skipped when the activity is already finishing after
	 * super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
			final int defaultGreen  = Color.rgb(64, 255, 64);
			final int defaultYellow = Color.rgb(255, 255, 64);

			int newColor     = AppUtils.getInteger(this, R.color.resumeDialogButtonNewIconColorDark, defaultYellow);
			int newColorDay  = AppUtils.getInteger(this, R.color.resumeDialogButtonNewIconColorLight, defaultYellow);

			int resumeColor    = AppUtils.getInteger(this, R.color.resumeDialogButtonResumeIconColorDark, defaultGreen);
			int resumeColorDay = AppUtils.getInteger(this, R.color.resumeDialogButtonResumeIconColorLight, defaultGreen);

			int stateAlpha;

			//State 4 uses the dark theme
			if (TrackingManager.getStoredValue() != 4)
			{
					setTheme(getDialogTheme(true));

					stateAlpha = Color.BLACK;
			}
			else
			{
					setTheme(getDialogTheme(false));

					resumeColor = resumeColorDay;
					newColor    = newColorDay;
					stateAlpha  = Color.WHITE;
			}

			super.onCreate(savedInstanceState);


			if (!isFinishing())
			{
					ActivityMain.configureSystemBars(this);

					UiUtils.setWindowFlags(this, null, true);

					TrackingManager.addActivityTracked(this, false);


					// Being away from the saved location preselects New over any stored choice,
					// and further down it also shows farFromHereLayout.
					final boolean farFromTrack = TrackingManager.isAwayFromSavedLocation();

					if (farFromTrack)
					{
							//The default resume action
							Prefs.setDialogResumeChoice(1);
					}


					setContentView(R.layout.dialog_resume_prompt);


					//Buttons
					final View buttonNew = findViewById(R.id.buttonNew);

					final View buttonResume = findViewById(R.id.buttonResume);


					//Apply profile name
					{
							TextView titleText = findViewById(R.id.titleText);

							String name = ProfileManager.getCurrentName();

							ViewUtils.setText(titleText, name);
					}


					//Apply color theme
					{
							View globalLayout = findViewById(R.id.globalLayout);

							ActivitySummary.setTextTintTree(globalLayout, stateAlpha);


							View dataLayout = findViewById(R.id.dataLayout);

							ActivitySummary.tintViewTree(dataLayout, stateAlpha);


							float dialogAlpha = AppUtils.getFloat(this, R.dimen.resumeDialogButtonAlpha, 255f);
							// Same scaling as the alert dialog: a value of 0.5 gives round(127.5)
							// = 128.
							int   alphaInt    = Math.round(dialogAlpha * 255f);

							ActivitySummary.tintViewTree(buttonResume, MyUtils.applyAlpha(resumeColor, alphaInt));
							ActivitySummary.tintViewTree(buttonNew,    MyUtils.applyAlpha(newColor, alphaInt));
					}


					//Buttons states
					{
							updateButtonStates(buttonNew, buttonResume);


							if (buttonNew != null)
							{
									buttonNew.setOnClickListener
										(
												new View.OnClickListener()
												{
														@Override
														public void onClick(View arg0)
														{
																// A tap on New while it is not selected only selects
																// it. A tap while it is already selected confirms
																// via applyChoice. The buttons are redrawn either
																// way.
																if (Prefs.getDialogResumeChoice()
																				!=
																				1)
																{
																		Prefs.setDialogResumeChoice(1);
																}
																else
																{
																		//User has selected "New" a second time - this constitutes a valid choice
																		applyChoice();
																}


																updateButtonStates(buttonNew, buttonResume);
														}
												}
										);
							}


							if (buttonResume != null)
							{
									buttonResume.setOnClickListener
										(
												new View.OnClickListener()
												{
														@Override
														public void onClick(View arg0)
														{
																if (Prefs.getDialogResumeChoice()
																				!=
																				2)
																{
																		Prefs.setDialogResumeChoice(2);
																}
																else
																{
																		//User has selected "Resume" a second time - this constitutes a valid choice
																		applyChoice();
																}


																updateButtonStates(buttonNew, buttonResume);
														}
												}
										);
							}
					}

					//Data
					{
							final RideTotals stats = TrackingManager.getStats();


							TextView text;
							TextView units;

							ActivitySummary.FormattedText summaryValue;


							//Distance
							text  = (TextView) findViewById(R.id.dataText1);
							units = findViewById(R.id.dataUnits1);


							summaryValue = MeterFormatter.formatDistance(this, stats.getDistance(), true);

							ViewUtils.setText(text, ActivityTracks.getPlainText(summaryValue));
							ViewUtils.setText(units, ActivityTracks.getDisplayText(summaryValue));


							//Time
							text  = (TextView) findViewById(R.id.dataText2);
							units = findViewById(R.id.dataUnits2);


							summaryValue = MeterFormatter.formatTime(this, stats.getDuration(), true, false, false);

							// The unit is cleared before both labels are set from the time value.
							summaryValue.unit = null;

							ViewUtils.setText(text, ActivityTracks.getPlainText(summaryValue));
							ViewUtils.setText(units, ActivityTracks.getDisplayText(summaryValue));


							//Energy
							text  = (TextView) findViewById(R.id.dataText3);
							units = findViewById(R.id.dataUnits3);


							final int energyUnits = Prefs.getUnitsEnergy();

							summaryValue = MeterFormatter.formatEnergy(this, stats.getEnergy(), energyUnits);

							ViewUtils.setText(text, ActivityTracks.getPlainText(summaryValue));
							ViewUtils.setText(units, ActivityTracks.getDisplayText(summaryValue));


							//Last updated
							{
									text = (TextView) findViewById(R.id.lastUpdated);

									final long lastActivity = stats.lastActivityDate;

									final String lastUpdated;

									// A lastActivityDate of zero or below shows the placeholder
									// string instead of a date.
									if (lastActivity > 0)
									{
											lastUpdated = MyUtils.formatDateTime(this, lastActivity);
									}
									else
									{
											lastUpdated = AppUtils.getCachedString(R.string.value_placeholder);
									}

									ActivityTracks.setViewText(text, lastUpdated);
							}
					}


					//Far-from-track labeling
					{
							View farFromHereLayout = findViewById(R.id.farFromHereLayout);


							if (farFromTrack)
							{
									ViewUtils.setVisibility(farFromHereLayout, View.VISIBLE);
							}
							else
							{
									ViewUtils.setVisibility(farFromHereLayout, View.GONE);
							}
					}
			}
	}


	@Override
	protected void onDestroy()
	{
			super.onDestroy();

			// Cleared so a later prompt cannot run an action left from an earlier call.
			resumeAction = null;

			TrackingManager.removeActivity(this);
	}


	@Override
	protected void onPause()
	{
			super.onPause();
	}


	@Override
	protected void onStart()
	{
			// Speaks the resume prompt each time the activity starts.
			super.onStart();


			//Sound announcement
			TrackingManager.announceResource(R.string.speechPromptTrackingResume, 5);
	}


	/**
	 * Leaving the prompt closes it without applying a choice, so resumeAction does not run on this
	 * path.
	 */
	@Override
	protected void onStop()
	{
			super.onStop();

			//Close
			try
			{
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
