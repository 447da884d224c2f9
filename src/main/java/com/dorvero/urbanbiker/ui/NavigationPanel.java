/*
 * Drives the on-map navigation panel and its dialogs. bind looks up the panel's child views,
 * installs click handlers and leaves the panel hidden; setVisible, showIfHidden and refresh later
 * show it and push state into it. State travels as NavigationInfo: the stats instance fills the
 * panel's navInfo through applyUiState, and applyState merges a NavigationInfo into navInfo and
 * posts a UI-thread redraw of only the fields it flags. Starting a route goes from the options
 * dialog to a progress dialog and then to startNavigationFromLocation. An AtomicBoolean loadDone
 * is shared by the progress dialog's dismiss listener, the accept and reject callbacks and
 * LoadPromptRunnable.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.collect.BooleanFlag;
import app.collect.LongPairState;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.map.MapController;
import app.map.NavigationHandler;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.AutoSizeTextView;
import lib.sublimis.utils.MyUtils;

public class NavigationPanel
{
	/**
	 * Written by bind and volatile, so a read on another thread sees the latest bound view; every
	 * view field stays null until bind is called with a non-null panel.
	 */
	private volatile View panelView = null;
	private volatile MotionLayout panelTransition = null;
	private volatile AutoSizeImageView maneuverIconView = null;

	private volatile AutoSizeImageView transportModeView = null;
	private volatile AutoSizeImageView settingsIconView = null;
	private volatile AutoSizeImageView speechIconView = null;

	private volatile AutoSizeImageView compassIconView = null;
	private volatile AutoSizeImageView locCenterIconView = null;
	private volatile AutoSizeImageView stopIconView = null;

	private volatile AutoSizeTextView stepTextView = null;
	private volatile AutoSizeTextView distanceTextView = null;
	private volatile AutoSizeTextView distanceLeftTextView = null;
	private volatile AutoSizeTextView destinationTextView = null;

	/**
	 * Accumulated panel state: applyUiState fills it from the stats instance and applyState merges
	 * into it, while refreshDestination and showOptionsDialog read its extraText.
	 */
	private final NavigationInfo navInfo = new NavigationInfo();
	/**
	 * Change trackers for the map-view toggle, the speech toggle and the transport mode;
	 * isNavigationActive reads compassState, so it reflects the last refreshCompass call.
	 */
	private final BooleanFlag compassState = new BooleanFlag();
	private final BooleanFlag speechState = new BooleanFlag();
	private final LongPairState directionState = new LongPairState();

	final Activity activity;

	/**
	 * Holds the options dialog while it is open: showOptionsDialog sets it, its dismiss listener
	 * clears it, and refreshDestination and promptLoadFile's accept callback read it.
	 */
	final AtomicReference<AlertDialog> optionsDialog = new AtomicReference<>(null);
	// 1 = walk, 2 = bike, 3 = car, -1 = not set
	final AtomicInteger transportModeSelection = new AtomicInteger(-1);
	// Bit flags: 1 = tolls, 2 = motorways, 4 = ferries, 8 = indoor
	final AtomicInteger avoidFlags = new AtomicInteger(0);

	/**
	 * showLoadingDialog returns at once whenever tryPass on this 1000 ms gate, converted to
	 * nanoseconds, fails.
	 */
	private final ThreadUtils.TimeGate loadingGate = new ThreadUtils.TimeGate(UnitConverter.millisecondsToNanoseconds(1000));
	/**
	 * Every panel click handler except the distance text checks this 200 ms gate; the distance
	 * text forwards to the maneuver icon, whose handler checks it.
	 */
	private final ThreadUtils.TimeGate clickGate = new ThreadUtils.TimeGate(UnitConverter.millisecondsToNanoseconds(200));

	public NavigationPanel(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * True only while TrackingManager.isRecording2() holds and the last refreshCompass saw the
	 * map-view preference on; map panels are locked according to this value.
	 */
	public boolean isNavigationActive()
	{
		return compassState.wasOn() && TrackingManager.isRecording2();
	}

	/**
	 * Returns true only when it actually shows the panel, which requires isRecording2() and a
	 * panel that is not shown; otherwise nothing changes.
	 */
	public boolean showIfHidden()
	{
		if (TrackingManager.isRecording2() && isPanelHidden())
		{
			showPanel();

			return true;
		}

		return false;
	}

	public boolean isPanelShown()
	{
		return ViewUtils.isShown(panelView);
	}

	private boolean isPanelHidden()
	{
		return !isPanelShown();
	}

	/**
	 * Makes the panel visible and fits its margins to the current insets, then pulls fresh state
	 * from the stats instance into navInfo and redraws from it.
	 */
	private void showPanel()
	{
		ViewUtils.setVisibility(panelView, View.VISIBLE);
		ViewUtils.requestLayout(panelView);

		updateLayoutBounds();

		TrackingManager.getStatsInstance().applyUiState(navInfo);
		applyState(navInfo);
	}

	private void hidePanel()
	{
		ViewUtils.setVisibility(panelView, View.GONE);
	}

	/**
	 * Stores the views, finds the children, installs the handlers, draws the initial state and
	 * ends with the panel hidden. A null panelView skips all of this and leaves the child view
	 * fields unchanged.
	 */
	public void bind(View panelView, MotionLayout panelTransition)
	{
		this.panelView = panelView;
		this.panelTransition = panelTransition;

		if (this.panelView != null)
		{
			maneuverIconView = panelView.findViewById(R.id.naviManeuverIcon);

			transportModeView = panelView.findViewById(R.id.naviTransportMode);
			settingsIconView = panelView.findViewById(R.id.naviSettings);
			compassIconView = panelView.findViewById(R.id.naviCompass);
			locCenterIconView = panelView.findViewById(R.id.naviLocCenter);
			speechIconView = panelView.findViewById(R.id.naviSpeech);
			stopIconView = panelView.findViewById(R.id.naviStop);

			stepTextView = panelView.findViewById(R.id.naviStepText);
			distanceTextView = panelView.findViewById(R.id.naviDistance);
			distanceLeftTextView = panelView.findViewById(R.id.naviDistanceLeft);
			destinationTextView = panelView.findViewById(R.id.naviDestination);

			// The panel's destination text opens the options dialog and the place search together;
			// the options dialog's own destination text, wired in showOptionsDialog, opens only
			// the search.
			ViewUtils.setClickListener(destinationTextView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						showOptionsDialog(null);
						openDestinationSearch(activity);
					}
				}
			});

			ViewUtils.setClickListener(settingsIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						showOptionsDialog(null);
					}
				}
			});

			ViewUtils.setClickListener(compassIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						// refreshCompass must run before the map panels are relocked, because
						// isNavigationActive reads compassState and refreshCompass is what updates
						// it.
						Prefs.setIsNavigationMapView(!Prefs.getIsNavigationMapView());
						refreshCompass();

						TrackingManager.forEachUiActivity(new TrackingManager.ItemAction()
						{
							@Override
							public <T extends MapPanel> void apply(T mapPanel)
							{
								if (mapPanel != null)
								{
									mapPanel.setLocked(isNavigationActive());
								}
							}
						});
					}
				}
			});

			ViewUtils.setClickListener(locCenterIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						// toggleFollow is reached only through ActivityMain; from any other
						// activity this tap does nothing.
						if (activity instanceof ActivityMain)
						{
							final ActivityMain activityMain = (ActivityMain) activity;

							activityMain.followController.toggleFollow();
						}
					}
				}
			});

			ViewUtils.setClickListener(speechIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						Prefs.setSpeechNavigation(!Prefs.getSpeechNavigation());

						refreshSpeech();

						TrackingManager.suspendService();
					}
				}
			});

			ViewUtils.setClickListener(stopIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						// Stops navigation, then on every UI activity's map panel leaves
						// fullscreen, relocks according to isNavigationActive and, when a map
						// controller exists, schedules a track start.
						final Runnable stopAction = new Runnable()
						{
							@Override
							public void run()
							{
								TrackingManager.getStatsInstance().stopNavigation();

								TrackingManager.forEachUiActivity(new TrackingManager.ItemAction()
								{
									@Override
									public <T extends MapPanel> void apply(T mapPanel)
									{
										if (mapPanel != null)
										{
											mapPanel.setFullscreen(false);
											mapPanel.setLocked(isNavigationActive());

											MapController mapController = mapPanel.getTrackState();

											if (mapController != null)
											{
												mapController.scheduleTrackStart();
											}
										}
									}
								});
							}
						};

						// Chosen from the stop dialog's hide item: navigation is not stopped and
						// only fullscreen is turned off.
						final Runnable restoreAction = new Runnable()
						{
							@Override
							public void run()
							{
								TrackingManager.forEachUiActivity(new TrackingManager.ItemAction()
								{
									@Override
									public <T extends MapPanel> void apply(T mapPanel)
									{
										if (mapPanel != null)
										{
											mapPanel.setFullscreen(false);
										}
									}
								});
							}
						};

						// Only an active navigation asks first. For example, when isNavigating()
						// returns false, a single tap runs stopAction at once with no dialog.
						if (TrackingManager.getStatsInstance().isNavigating())
						{
							showStopDialog(stopAction, restoreAction);
						}
						else
						{
							stopAction.run();
						}
					}
				}
			});

			ViewUtils.setClickListener(maneuverIconView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickGate.tryPass())
					{
						// A new route can be loaded from here only after the stats instance
						// reports the route was left; otherwise the tap is ignored.
						if (TrackingManager.getStatsInstance().isGotOffRoute())
						{
							showLoadingDialog();
						}
					}
				}
			});

			ViewUtils.setClickListener(distanceTextView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Forwarding the click reuses the maneuver icon's handler, including its click
					// gate and its off-route check.
					if (maneuverIconView != null)
					{
						maneuverIconView.callOnClick();
					}
				}
			});

			// Without an active session the stats instance is not asked, and navInfo is drawn as
			// it stands.
			if (TrackingManager.hasActiveSession())
			{
				TrackingManager.getStatsInstance().applyUiState(navInfo);
			}

			applyState(navInfo);

			// The panel starts hidden; setVisible or showIfHidden must show it later.
			hidePanel();
		}
	}

	/**
	 * navInfo keeps the merged total, but the posted update redraws only the fields flagged in
	 * info itself, then always refreshes the toggle icons and the open options dialog. For
	 * example, an info with only hasTitle set changes stepTextView and leaves the distance texts
	 * alone. A null info does nothing.
	 */
	public void applyState(final NavigationInfo info)
	{
		if (info != null)
		{
			navInfo.merge(info);

			// Show the state in the navigation panel on UI thread
			TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable()
			{
				@Override
				public void run()
				{
					if (info.hasManeuverIcon)
					{
						UiUtils.setImageResourceSafe(maneuverIconView, info.maneuverIconRes);
					}

					if (info.hasTitle)
					{
						ViewUtils.setText(stepTextView, info.title);
					}

					if (info.hasDistanceText)
					{
						ViewUtils.setText(distanceTextView, info.distanceText);
					}

					if (info.hasDistanceLeftText)
					{
						ViewUtils.setText(distanceLeftTextView, info.distanceLeftText);
					}

					if (info.hasDestinationText)
					{
						ViewUtils.setText(destinationTextView, info.destinationText);
					}

					refreshAll();
					refreshDestination();
				}
			}));
		}
	}

	/**
	 * Pulls state from the stats instance when a session is active and redraws from navInfo;
	 * unlike showPanel, it leaves visibility alone.
	 */
	public void refresh()
	{
		if (TrackingManager.hasActiveSession())
		{
			TrackingManager.getStatsInstance().applyUiState(navInfo);
		}

		applyState(navInfo);
	}

	/**
	 * Each branch is posted to the UI thread. A request to show while isRecording2() is false
	 * opens the options dialog instead of the panel.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			if (TrackingManager.isRecording2())
			{
				TrackingManager.postToUi(() -> showPanel());
			}
			else
			{

				TrackingManager.postToUi(() -> showOptions());
			}
		}
		else
		{
			TrackingManager.postToUi(() -> hidePanel());
		}
	}

	/**
	 * Acts only when the activity is a MapPanel and isInside fills insets and returns true. The
	 * same four margins go into both the start and end constraint sets, so the sheet keeps them at
	 * either end of the motion transition. For example, insets (0, 48, 0, 96) give left 0, top 48,
	 * right 0 and bottom 96 in both sets.
	 */
	public void updateLayoutBounds()
	{
		if (activity instanceof MapPanel)
		{
			final Rect insets = new Rect();

			if (((MapPanel) activity).isInside(insets, true))
			{
				if (panelTransition != null)
				{
					// Start set
					{
						ConstraintSet constraintSetStart = panelTransition.getConstraintSet(R.id.start);

						if (constraintSetStart != null)
						{
							constraintSetStart.setMargin(R.id.navigationSheet, ConstraintSet.LEFT, insets.left);
							constraintSetStart.setMargin(R.id.navigationSheet, ConstraintSet.TOP, insets.top);
							constraintSetStart.setMargin(R.id.navigationSheet, ConstraintSet.RIGHT, insets.right);
							constraintSetStart.setMargin(R.id.navigationSheet, ConstraintSet.BOTTOM, insets.bottom);
						}
					}

					// End set
					{
						ConstraintSet constraintSetEnd = panelTransition.getConstraintSet(R.id.end);

						if (constraintSetEnd != null)
						{
							constraintSetEnd.setMargin(R.id.navigationSheet, ConstraintSet.LEFT, insets.left);
							constraintSetEnd.setMargin(R.id.navigationSheet, ConstraintSet.TOP, insets.top);
							constraintSetEnd.setMargin(R.id.navigationSheet, ConstraintSet.RIGHT, insets.right);
							constraintSetEnd.setMargin(R.id.navigationSheet, ConstraintSet.BOTTOM, insets.bottom);
						}
					}

					panelTransition.requestLayout();
				}
			}
		}
	}

	/**
	 * Acts only while the options dialog is showing. The positive button is enabled only when the
	 * stats instance has a destination, and the dialog's destination text shows navInfo.extraText,
	 * or the place search prompt when that text is empty.
	 */
	private void refreshDestination()
	{
		final AlertDialog alertDialog = optionsDialog.get();

		if (alertDialog != null)
		{
			if (alertDialog.isShowing())
			{
				final View positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				if (positiveButton != null)
				{
					positiveButton.setEnabled(TrackingManager.getStatsInstance().hasDestination());
				}

				final TextView destinationTextView = alertDialog.findViewById(R.id.naviDestination);

				if (MyUtils.isNotEmpty(navInfo.extraText))
				{
					ViewUtils.setText(destinationTextView, navInfo.extraText);
				}
				else
				{
					ViewUtils.setText(destinationTextView, R.string.mapPlaceSearch);
				}
			}
		}
	}

	/**
	 * Resets all three trackers before re-reading the preferences; directionState is set to -1,
	 * the same value that transportModeSelection uses for not set.
	 */
	private void refreshAll()
	{
		compassState.reset();
		directionState.setAll(-1);
		speechState.reset();

		refreshTransportMode();
		refreshCompass();
		refreshSpeech();
	}

	/**
	 * Reads the map-view preference into compassState and swaps the compass icon only when the
	 * tracker reports a pending change, which it then consumes.
	 */
	private void refreshCompass()
	{
		compassState.setOn(Prefs.getIsNavigationMapView());

		if (compassState.isPending())
		{
			compassState.consumeChange();

			if (compassState.wasOn())
			{
				UiUtils.setImageResourceSafe(compassIconView, R.drawable.navi_compass);
			}
			else
			{
				UiUtils.setImageResourceSafe(compassIconView, R.drawable.navi_compass_off);
			}
		}
	}

	/**
	 * Follows the same pattern as refreshCompass, for the speech preference and the speech icon.
	 */
	private void refreshSpeech()
	{
		speechState.setOn(Prefs.getSpeechNavigation());

		if (speechState.isPending())
		{
			speechState.consumeChange();

			if (speechState.wasOn())
			{
				UiUtils.setImageResourceSafe(speechIconView, R.drawable.ic_settings_sound_speech);
			}
			else
			{
				UiUtils.setImageResourceSafe(speechIconView, R.drawable.ic_speech_off);
			}
		}
	}

	/**
	 * The icon is picked from getPrevious() after commitChanged(). Modes 1, 2 and 3 map to the
	 * walk, bike and car icons, and any other value, such as -1, leaves the icon as it was.
	 */
	private void refreshTransportMode()
	{
		directionState.setCurrent(Prefs.getNavigationTransportMode());

		if (directionState.hasChanged())
		{
			directionState.commitChanged();

			int directionMode = (int) directionState.getPrevious();

			switch (directionMode)
			{
				default:
					break;

				case 1:
					UiUtils.setImageResourceSafe(transportModeView, R.drawable.navi_directions_walk);
					break;

				case 2:
					UiUtils.setImageResourceSafe(transportModeView, R.drawable.navi_directions_bike);
					break;

				case 3:
					UiUtils.setImageResourceSafe(transportModeView, R.drawable.navi_directions_car);
					break;
			}
		}
	}

	/**
	 * Offers two items: hide runs restoreAction and stop runs stopAction, with the hide item
	 * pre-checked at index 0. The local name shadows the optionsDialog field, which this method
	 * leaves untouched.
	 */
	private void showStopDialog(final Runnable stopAction, final Runnable restoreAction)
	{
		final ListChoiceDialog optionsDialog = new ListChoiceDialog(activity);

		optionsDialog.setTitle(R.string.menuNavigation);
		optionsDialog.setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.navi_directions));

		optionsDialog.addIconResChoice(R.string.navigationHidePrompt, R.drawable.ic_hide, new Runnable()
		{
			@Override
			public void run()
			{
				restoreAction.run();
			}
		});

		optionsDialog.addIconResChoice(R.string.navigationStopPrompt, R.drawable.ic_cancel, new Runnable()
		{
			@Override
			public void run()
			{
				stopAction.run();
			}
		});

		optionsDialog.setCheckedItem(0);

		optionsDialog.build();
	}

	private void showOptions()
	{
		showOptionsDialog(null);
	}

	/**
	 * Does nothing for a finishing or destroyed activity. Each call reseeds transportModeSelection
	 * and avoidFlags from the preferences, so choices made in a cancelled dialog are dropped; only
	 * the positive button saves them. A null onAccept makes the positive button open the loading
	 * dialog.
	 */
	private void showOptionsDialog(final Runnable onAccept)
	{
		final Activity currentActivity = activity;

		if (currentActivity.isFinishing() || currentActivity.isDestroyed())
		{
			return;
		}

		TrackingManager.getStatsInstance().applyUiState(navInfo);

		final AlertDialog.Builder dlgBuilder = ViewUtils.createDialogBuilder(currentActivity);
		ActivityMain.applyDialogStyle(dlgBuilder);

		final LayoutInflater inflater = ViewUtils.getLayoutInflater(currentActivity);

		// Inflate the custom layout/view and load it into the dialog
		final View view = inflater.inflate(R.layout.dialog_navigation_options, null);

		if (view != null)
		{
			final View buttonWalk = view.findViewById(R.id.buttonWalk);
			final View buttonCycle = view.findViewById(R.id.buttonCycle);
			final View buttonDrive = view.findViewById(R.id.buttonDrive);

			final CompoundButton avoidTolls = view.findViewById(R.id.avoidTolls);
			final CompoundButton avoidMotorways = view.findViewById(R.id.avoidMotorways);
			final CompoundButton avoidFerries = view.findViewById(R.id.avoidFerries);
			final CompoundButton avoidIndoor = view.findViewById(R.id.avoidIndoor);
			final TextView destinationTextView = view.findViewById(R.id.naviDestination);

			transportModeSelection.set(Prefs.getNavigationTransportMode());
			avoidFlags.set(Prefs.getNavigationRouteOptions());

			updateModeSelection(buttonWalk, buttonCycle, buttonDrive);

			// The checked states are seeded before the change listeners are attached, so seeding
			// does not run them. For example, stored options 5 check tolls (5 & 1) and ferries (5
			// & 4).
			final int flags = avoidFlags.get();
			ViewUtils.setCheckedState(avoidTolls, ((flags & 1) != 0));
			ViewUtils.setCheckedState(avoidMotorways, ((flags & 2) != 0));
			ViewUtils.setCheckedState(avoidFerries, ((flags & 4) != 0));
			ViewUtils.setCheckedState(avoidIndoor, ((flags & 8) != 0));

			if (MyUtils.isNotEmpty(navInfo.extraText))
			{
				ViewUtils.setText(destinationTextView, navInfo.extraText);
			}
			else
			{
				ViewUtils.setText(destinationTextView, R.string.mapPlaceSearch);
			}

			ViewUtils.setClickListener(destinationTextView, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openDestinationSearch(currentActivity);
				}
			});

			ViewUtils.setClickListener(buttonWalk, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					transportModeSelection.set(1);
					updateModeSelection(buttonWalk, buttonCycle, buttonDrive);
				}
			});

			ViewUtils.setClickListener(buttonCycle, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					transportModeSelection.set(2);
					updateModeSelection(buttonWalk, buttonCycle, buttonDrive);
				}
			});

			ViewUtils.setClickListener(buttonDrive, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					transportModeSelection.set(3);
					updateModeSelection(buttonWalk, buttonCycle, buttonDrive);
				}
			});

			// Each listener sets or clears its own bit. For example, with flags 5, checking
			// motorways gives 5 | 2 = 7, and unchecking it again gives 7 & ~2 = 5.
			ViewUtils.setCheckedChangeListener(avoidTolls, new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						avoidFlags.set(avoidFlags.get() | 1);
					}
					else
					{
						avoidFlags.set(avoidFlags.get() & ~1);
					}
				}
			});

			ViewUtils.setCheckedChangeListener(avoidMotorways, new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						avoidFlags.set(avoidFlags.get() | 2);
					}
					else
					{
						avoidFlags.set(avoidFlags.get() & ~2);
					}
				}
			});

			ViewUtils.setCheckedChangeListener(avoidFerries, new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						avoidFlags.set(avoidFlags.get() | 4);
					}
					else
					{
						avoidFlags.set(avoidFlags.get() & ~4);
					}
				}
			});

			ViewUtils.setCheckedChangeListener(avoidIndoor, new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						avoidFlags.set(avoidFlags.get() | 8);
					}
					else
					{
						avoidFlags.set(avoidFlags.get() & ~8);
					}
				}
			});

			dlgBuilder.setPositiveButton(R.string.menuNavigation, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Saves the mode and route options to the preferences before
						// saveCurrentParams, then redraws the panel's transport icon from the new
						// preference.
						final int mode = transportModeSelection.get();
						final int options = avoidFlags.get();

						Prefs.setNavigationTransportMode(mode);
						Prefs.setNavigationRouteOptions(options);

						final NavigationHandler navigationHandler = TrackingManager.getStatsInstance();
						navigationHandler.saveCurrentParams();

						refreshTransportMode();

						if (onAccept == null)
						{
							showLoadingDialog();
						}
						else
						{
							onAccept.run();
						}
					}
				}
			);

			dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}
			);

			dlgBuilder.setView(view);

			// The dialog is stored before refreshDestination, which reads it, and the dismiss
			// listener clears the reference so later refreshes skip a closed dialog.
			final AlertDialog alertDialog = dlgBuilder.show();
			optionsDialog.set(alertDialog);

			refreshDestination();

			DisplayController.trackDialogListener(currentActivity, alertDialog, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					optionsDialog.set(null);
				}
			});
		}
	}

	/**
	 * Gives the selected mode's button the highlighted background and clears it, with resource 0,
	 * on the other two; with mode -1 none is highlighted. Null buttons are skipped.
	 */
	private void updateModeSelection(View direction1, View direction2, View direction3)
	{
		final int mode = transportModeSelection.get();

		if (direction1 != null)
		{
			if (mode == 1)
			{
				ViewUtils.setBackgroundResource(direction1, R.drawable.navi_icon_selected_bg);
			}
			else
			{
				ViewUtils.setBackgroundResource(direction1, 0);
			}
		}

		if (direction2 != null)
		{
			if (mode == 2)
			{
				ViewUtils.setBackgroundResource(direction2, R.drawable.navi_icon_selected_bg);
			}
			else
			{
				ViewUtils.setBackgroundResource(direction2, 0);
			}
		}

		if (direction3 != null)
		{
			if (mode == 3)
			{
				ViewUtils.setBackgroundResource(direction3, R.drawable.navi_icon_selected_bg);
			}
			else
			{
				ViewUtils.setBackgroundResource(direction3, 0);
			}
		}
	}

	/**
	 * Returns without a dialog when loadingGate does not pass. The dismiss listener sets loadDone
	 * and cancels the pending request, while promptLoadFile's callbacks and LoadPromptRunnable
	 * check loadDone. The load itself starts only once the dialog is shown, through the show
	 * listener.
	 */
	private void showLoadingDialog()
	{
		if (!loadingGate.tryPass())
		{
			return;
		}

		final AtomicBoolean loadDone = new AtomicBoolean(false);

		final ProgressDialogBuilder builder = UiUtils.createSettingsDialog(activity);

		builder.setTitleText(AppUtils.getCachedString(R.string.dialogWaitTitle));
		builder.setMessageText(AppUtils.getCachedString(R.string.navigationLoadingData));

		builder.setIndeterminate(true);
		builder.setCancelable(true);
		builder.setCanceledOnTouchOutside(true);

		final Runnable cancelTask = new Runnable()
		{
			@Override
			public void run()
			{
				TrackingManager.getStatsInstance().cancelRequest();
			}
		};

		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				loadDone.set(true);

				ThreadUtils.runSafe(cancelTask);
			}
		};

		final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				promptLoadFile(dialog, loadDone);
			}
		};

		builder.setOnDismiss(dismissListener);
		builder.setOnShowListener(showListener);

		builder.build();
	}

	/**
	 * onAccept closes the progress dialog while loadDone is still false and always closes the
	 * options dialog; onReject closes only the progress dialog. Both callbacks and a
	 * LoadPromptRunnable go to startNavigationFromLocation together with loadDone.
	 */
	private void promptLoadFile(final DialogInterface dialog, final AtomicBoolean loadDone)
	{
		final Runnable onAccept = new Runnable()
		{
			@Override
			public void run()
			{
				if (!loadDone.get())
				{
					// Hide dialog
					ViewUtils.dismiss(dialog);
				}

				// Hide options dialog
				ViewUtils.dismiss(optionsDialog.get());
			}
		};

		final Runnable onReject = new Runnable()
		{
			@Override
			public void run()
			{
				if (!loadDone.get())
				{
					// Hide dialog
					ViewUtils.dismiss(dialog);
				}
			}
		};

		final Runnable loadRunnable = new LoadPromptRunnable(this, loadDone, dialog, onAccept, onReject);

		final NavigationHandler navigationHandler = TrackingManager.getStatsInstance();
		navigationHandler.startNavigationFromLocation(onAccept, onReject, loadRunnable, loadDone);
	}

	/**
	 * Starts the place search on the activity's route state, but only for an activity that is a
	 * MapPanel and is neither finishing nor destroyed; any other activity is ignored.
	 */
	public void openDestinationSearch(Activity activity)
	{
		if (activity instanceof MapPanel)
		{
			if (!activity.isFinishing() && !activity.isDestroyed())
			{
				final MapPanel mapPanel = (MapPanel) activity;

				mapPanel.getRouteState().startSearch(915);
			}
		}
	}

	/**
	 * A set of optional panel fields in which each value has a has-flag that its setter raises, so
	 * a partial update states which fields it carries. The setters return this for chaining.
	 */
	public static class NavigationInfo
	{
		public volatile int maneuverIconRes = 0;
		public volatile int secondaryIconRes = 0;

		public volatile CharSequence title = null;
		public volatile CharSequence stepText = null;
		public volatile CharSequence distanceText = null;
		public volatile CharSequence distanceLeftText = null;
		public volatile CharSequence destinationText = null;
		public volatile CharSequence extraText = null;

		public volatile boolean hasManeuverIcon = false;
		public volatile boolean hasTitle = false;
		public volatile boolean hasStepText = false;
		public volatile boolean hasDistanceText = false;
		public volatile boolean hasDistanceLeftText = false;
		public volatile boolean hasSecondaryIcon = false;
		public volatile boolean hasDestinationText = false;
		public volatile boolean hasExtraText = false;

		/**
		 * Copies every value and every flag, including unset ones; a null source is ignored.
		 */
		private void copyFrom(NavigationInfo source)
		{
			if (source != null)
			{
				this.maneuverIconRes = source.maneuverIconRes;
				this.secondaryIconRes = source.secondaryIconRes;

				this.title = source.title;

				this.stepText = source.stepText;
				this.distanceText = source.distanceText;
				this.distanceLeftText = source.distanceLeftText;
				this.destinationText = source.destinationText;
				this.extraText = source.extraText;

				this.hasManeuverIcon = source.hasManeuverIcon;
				this.hasTitle = source.hasTitle;
				this.hasStepText = source.hasStepText;
				this.hasDistanceText = source.hasDistanceText;
				this.hasDistanceLeftText = source.hasDistanceLeftText;
				this.hasSecondaryIcon = source.hasSecondaryIcon;
				this.hasDestinationText = source.hasDestinationText;
				this.hasExtraText = source.hasExtraText;
			}
		}

		/**
		 * Returns every field to its declared default (0, null or false) by copying from a fresh
		 * instance.
		 */
		public void reset()
		{
			copyFrom(new NavigationInfo());
		}

		public void merge(NavigationInfo source)
		{
			mergeFrom(source, false);
		}

		/**
		 * Clears everything, then flags the directions icon, the steps title and empty distance
		 * texts. Because the empty texts are flagged, merging this instance blanks old distances
		 * rather than keeping them.
		 */
		public NavigationInfo setDirectionsDefaults()
		{
			reset();

			setManeuverIcon(R.drawable.navi_directions);
			setTitle(AppUtils.getCachedString(R.string.navigationStepsInfo));
			setDistanceText("");
			setDistanceLeftText("");

			return this;
		}

		/**
		 * With inReplace true, all fields and flags are copied, unset ones included. With false,
		 * only fields whose flag is set are copied, the rest stay as they were, and no flag is
		 * ever cleared. For example, merging a source with only hasDistanceText set changes
		 * distanceText alone.
		 */
		public void mergeFrom(NavigationInfo mine, boolean inReplace)
		{
			final NavigationInfo fields = mine;

			if (fields != null)
			{
				// Replace instead of merge?
				if (inReplace)
				{
					copyFrom(fields);
				}
				else
				{
					if (fields.hasDestinationText)
					{
						setDestinationText(fields.destinationText);
					}

					if (fields.hasExtraText)
					{
						setExtraText(fields.extraText);
					}

					if (fields.hasDistanceLeftText)
					{
						setDistanceLeftText(fields.distanceLeftText);
					}

					if (fields.hasDistanceText)
					{
						setDistanceText(fields.distanceText);
					}

					if (fields.hasManeuverIcon)
					{
						setManeuverIcon(fields.maneuverIconRes);
					}

					if (fields.hasSecondaryIcon)
					{
						setSecondaryIcon(fields.secondaryIconRes);
					}

					if (fields.hasStepText)
					{
						setStepText(fields.stepText);
					}

					if (fields.hasTitle)
					{
						setTitle(fields.title);
					}
				}
			}
		}


		public NavigationInfo setDestinationText(CharSequence destinationText)
		{
			this.destinationText = destinationText;
			this.hasDestinationText = true;

			return this;
		}

		public NavigationInfo setExtraText(CharSequence extraText)
		{
			this.extraText = extraText;
			this.hasExtraText = true;

			return this;
		}

		public NavigationInfo setDistanceLeftText(CharSequence distanceLeftText)
		{
			this.distanceLeftText = distanceLeftText;
			this.hasDistanceLeftText = true;

			return this;
		}

		public NavigationInfo setDistanceText(CharSequence distanceText)
		{
			this.distanceText = distanceText;
			this.hasDistanceText = true;

			return this;
		}

		public NavigationInfo setManeuverIcon(int maneuverIconRes)
		{
			this.maneuverIconRes = maneuverIconRes;
			this.hasManeuverIcon = true;

			return this;
		}

		public NavigationInfo setSecondaryIcon(int secondaryIconRes)
		{
			this.secondaryIconRes = secondaryIconRes;
			this.hasSecondaryIcon = true;

			return this;
		}

		public NavigationInfo setStepText(CharSequence stepText)
		{
			this.stepText = stepText;
			this.hasStepText = true;

			return this;
		}

		public NavigationInfo setTitle(CharSequence title)
		{
			this.title = title;
			this.hasTitle = true;

			return this;
		}
	}
}
