/*
 * Builds and drives the side drawer of a hosting activity. `attachDrawer` binds the `DrawerLayout`
 * and its list and must run before `initDrawer`, which needs that list. `initDrawer` then fills it
 * through `buildMenu` and installs the click listener, which maps item ids to actions and then
 * schedules a delayed close. `buildMenu` rebuilds items only when the `MenuState` snapshot has
 * changed since the last build. Drawer events and list scrolls keep reposting `closeDrawerTask`,
 * and opening cancels it. The fence-guard dialogs share the `dialog` and `selectedChoice` fields,
 * while static helpers launch screens, feedback email, rating prompts and the exit flow.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorvero.urbanbiker.ActivityAbout;
import com.dorvero.urbanbiker.ActivityCloudAccounts;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityProfiles;
import com.dorvero.urbanbiker.ActivitySensors;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.ActivityStorage;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.ActivityTracks;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.FileProvider;
import com.dorvero.urbanbiker.LayoutSelectDialog;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.GeoFenceManager.GeoFence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.collect.CollectionUtils;
import app.collect.UnitConverter;
import app.layout.GpsAwareActivity;
import app.layout.ScreenMode;
import app.log.DebugLog;
import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class NavigationDrawer {
	/**
	 * Delay that `scheduleCloseDrawer` passes to `postDelayedToUi` each time it reposts the close
	 * task. It is computed by `UnitConverter.millisToMicros` from 12 and shared by all instances,
	 * being public and static.
	 */
	public static long hideDelay = UnitConverter.millisToMicros(12L);
	
	/**
	 * Holds the live and last-built state snapshots, which `buildMenu` compares to skip rebuilding
	 * an unchanged menu.
	 */
	private final MenuState menuState = new MenuState();

	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;
	private final Activity activity;
	private NavDrawerAdapter menuAdapter = null;
	/**
	 * Static, so the last typed or default fence name survives this instance. `buildMenu` refills
	 * it with the default text when it is empty, and the add dialog pre-fills the field from it
	 * when there is no current place.
	 */
	private static String pendingFenceName = null;
	/**
	 * A value of -1 means no row is armed. `showChoicesDialog` arms row 0, a tap on another row
	 * arms that row, and a second tap on the armed row resets this to -1 and acts on it.
	 */
	private int selectedChoice = -1;
	/**
	 * Latest fence dialog shown. The name watcher toggles its OK button and the second-tap handler
	 * dismisses it.
	 */
	private AlertDialog dialog = null;
	/**
	 * Insets last applied as list padding; `applyDrawerPadding` scrolls to the top only when new
	 * insets differ from these.
	 */
	private final Rect lastPadding = new Rect();

	public NavigationDrawer(Activity activity) {
		super();
		this.activity = activity;
	}

	private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cases use the numbers passed first to `NavItem` in `buildMenu`, e.g. -10 for the
			// profile row and 666 for the license row. Ids with no case, such as the divider ids
			// -11 and -12, only lead to the delayed close below.
			switch ((int) id) {
				case -10:
					openProfileSelector(activity);
					break;

				// Start (51) and Resume (54) both resume recording.
				case 51:
				case 54:
					resumeMeter(activity);
					break;
				case 52:
					stopMeter(activity);
					break;
				case 50:
					resetMeter(activity);
					break;

				// Navigation (53) shows the upgrade dialog, which for a licensed user just enables
				// navigation on a `DrawerHost`.
				case 53:
					showRewardedUpgradeDialog(activity);
					break;

				case 1:
					openSettings();
					break;

				case 4:
					openSummary();
					break;

				case 3:
					openTracks(activity);
					break;

				case 56:
					showMainScreen();
					break;

				case 26:
					showAboutOf(activity);
					break;
				case 29:
					sendFeedbackEmail(activity);
					break;
				case 30:
					showReviewNudge(activity);
					break;

				case 27:
					openWebSupport(activity);
					break;

				case 28:
					ActivitySettings.shareApp(activity);
					break;

				case 666:
					openLicenses(activity);
					break;

				case 20:
					openProfiles(activity);
					break;

				case 21:
					openSensors(activity);
					break;

				// Control panel (9) has an effect only when the host is a `RideScreen`.
				case 9:
					notifyActivity();
					break;

				// Countdown (59) pauses if needed and opens the GPS dialog, while 58 is the Pause
				// item.
				case 59:
					startCountdown(activity);
					break;

				case 58:
					shutdownService();
					break;

				case 10:
					showFenceGuardMenu();
					break;

				case 99:
					exitApp(activity);
					break;

				default:
					break;
			}

			// Reached for every id, matched or not, so any tap closes the drawer after a delay.
			closeDrawerDelayed();
		}
	}

	/**
	 * Kept as one shared instance so `removeFromHandler` can cancel a pending post before it is
	 * reposted. When it runs, it closes only if the drawer is still open.
	 */
	protected final Runnable closeDrawerTask =
            new Runnable() {
                @Override
                public void run() {
					if (isDrawerOpen()) {
						closeDrawer();
					}
                }
            };
	
	/**
	 * Keeps the OK button of the current dialog enabled only while the typed text passes
	 * `FileUtils.isValidFileName`.
	 */
	private final android.text.TextWatcher fenceNameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			if (dialog != null) {
				String name = ((s != null) ? s.toString() : null);
				
				// Null text is treated as valid, so the button stays enabled.
				if ((name == null) || FileUtils.isValidFileName(name)) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		}
	};
	
	
	/**
	 * Needs a last known location; without one only a toast appears and no dialog opens.
	 */
	private void showFenceGuardAddChoices() {
		if (TrackingManager.hasLastLocation()) {
			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
			ActivityMain.applyDialogStyle(builder);
			showChoicesDialog(builder, R.layout.dialog_choices_list, R.array.dialog_fenceguard_add_entries);
			
			// Stored in the field so the row tap handler and the name watcher act on this dialog.
			dialog = builder.show();
			DisplayController.trackDialog(activity, dialog);
		}
		else {
			TrackingManager.showToastText(R.string.toastFenceGuardLocationUnavailable);
		}
	}
	
	
	/**
	 * With no active record there is nothing to remove, so the user gets the outside-the-fence
	 * toast instead of a dialog.
	 */
	private void confirmFenceGuardRemove() {
		if (TrackingManager.hasActiveRecord()) {
			showFenceGuardRemoveConfirm();
		}
		else {
			TrackingManager.showToastText(R.string.toastFenceGuardOutsideTheFence);
		}
	}
	
	
	/**
	 * Confirms removal, naming the current place when one exists and otherwise using a generic
	 * text. OK calls `removeFence`, and without a last location only a toast is shown.
	 */
	private void showFenceGuardRemoveConfirm() {
		if (TrackingManager.hasLastLocation()) {
			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
			ActivityMain.applyDialogStyle(builder);
			
			String infoText = null;
			GeoFence tr = TrackingManager.getCurrentPlace();
			
			if (tr != null) {
				// The place name is quoted with `MyUtils.quote` before being put into the format
				// string.
				infoText = String.format(AppUtils.getCachedString(R.string.dialog_fenceguard_remove_formatText), MyUtils.quote(tr.getName()));
			}
			else {
				infoText = AppUtils.getCachedString(R.string.dialog_fenceguard_remove_defaultText);
			}
			
			
			builder.setIcon(getFenceGuardIcon(activity))
					.setTitle(R.string.dialog_fenceguard_remove_title)
					.setMessage(infoText)
					.setPositiveButton(
							R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									removeFence();
								}
							})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			
			dialog = builder.show();
			DisplayController.trackDialog(activity, dialog);
		}
		else {
			TrackingManager.showToastText(R.string.toastFenceGuardLocationUnavailable);
		}
	}
	
	
	/**
	 * Same as the add choices but with the update entries; `showFenceGuardMenu` picks it when a
	 * record is active.
	 */
	private void showFenceGuardUpdateChoices() {
		if (TrackingManager.hasLastLocation()) {
			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
			ActivityMain.applyDialogStyle(builder);
			showChoicesDialog(builder, R.layout.dialog_choices_list, R.array.dialog_fenceguard_update_entries);
			
			dialog = builder.show();
			DisplayController.trackDialog(activity, dialog);
		}
		else {
			TrackingManager.showToastText(R.string.toastFenceGuardLocationUnavailable);
		}
	}
	
	
	public static void openLicenses(Context c) {
		ActivityLicenses.launch(c);
	}
	
	
	/**
	 * Yes leads on to the rating prompt. No opens the feedback email and also records the app as
	 * rated by the user.
	 */
	public static void showReviewNudge(final Activity activity) {
		AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
		ActivityMain.applyDialogStyle(builder);
		
		builder.setMessage(R.string.dialogReviewNudgeMessage);
		builder.setPositiveButton(
				R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showRateOnPlayStoreNudge(activity);
						
						ViewUtils.dismiss(dialog);
					}
				});
		
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						sendFeedbackEmail(activity);
						
						AppPrefs.setAppRatedByUser(true);
						
						ViewUtils.dismiss(dialog);
					}
				});
		
		
		AlertDialog dialog = ViewUtils.showDialog(builder);
		DisplayController.trackDialog(activity, dialog);
	}
	
	
	/**
	 * The positive button opens the app link and records the app as rated; there is no negative
	 * button.
	 */
	public static void showRateOnPlayStoreNudge(final Activity activity) {
		AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
		ActivityMain.applyDialogStyle(builder);
		
		builder.setMessage(R.string.dialogReviewNudgeMessage2);
		builder.setPositiveButton(
				R.string.dialogButtonRateOnPlayStore,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						openAppLink(activity);
						
						AppPrefs.setAppRatedByUser(true);
						
						ViewUtils.dismiss(dialog);
					}
				});
		
		AlertDialog dialog = builder.show();
		DisplayController.trackDialog(activity, dialog);
	}
	
	
	/**
	 * Finishes the activity after `confirmExit` proceeds, either directly or after the user
	 * confirms.
	 */
	public static void exitApp(final Activity activity) {
		confirmExit(
				activity,
				new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				});
	}
	
	/**
	 * Wraps the exit work in one `Runnable`: `AdManager.showAdOrRun` with a task that stops the
	 * main service, followed by `onExit`. When GPS is allowed the user must confirm in a dialog
	 * first; otherwise the work runs at once. Exceptions are logged, not thrown.
	 */
	public static void confirmExit(final Activity activity, final Runnable onExit) {
		try {
			Runnable confirmExit =
					new Runnable() {
						@Override
						public void run() {
							AdManager.showAdOrRun(
									App.getAppContext(),
									new Runnable() {
										@Override
										public void run() {
											TrackingManager.stopMainService(true);
										}
									}
							);
							
							// `onExit` is optional, so a null one just skips this step.
							if (onExit != null) {
								onExit.run();
							}
						}
					};
			
			if (TrackingManager.isGpsAllowed()) {
				confirmExitDialogInternal(activity, confirmExit);
			}
			else {
				confirmExit.run();
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}
	
	
	/**
	 * Builds the email body header from fixed version text, the Android release with its SDK
	 * level, and the device name. `isDebug` adds a line saying debug information is attached, and
	 * the body always ends with an Issue heading.
	 */
	public static String buildDebugInfo(boolean isDebug) {
		StringBuilder s = new StringBuilder();
		
		s
				.append("\nApp version: ")
				.append("8.70 (2025-11-03)")
				.append(" (")
				.append(MyUtils.numberToString(484L))
				.append(")")
				.append("\nAndroid: ")
				.append(Build.VERSION.RELEASE)
				.append(" (")
				.append(MyUtils.numberToString(Build.VERSION.SDK_INT))
				.append(")")
				.append("\nDevice: ")
				.append(MyUtils.getDeviceName());
		
		if (isDebug) {
			s.append("\n\nApplication debug information is attached below.");
		}
		
		s.append("\n\nIssue:\n");
		
		return s.toString();
	}
	
	
	/**
	 * Exports the log files, turns each valid one into a content URI through the file provider
	 * authority, and attaches them as `EXTRA_STREAM` only when at least one URI exists. The same
	 * `hasFiles` flag adds the attachment line to the body text.
	 */
	public static void sendFeedbackEmail(Activity activity) {
		if (activity != null) {
			boolean hasFiles = false;
			ArrayList<Uri> files = new ArrayList<Uri>();
			List<File> logFiles = DebugLog.exportLogFiles();
			
			if (CollectionUtils.isNotEmpty(logFiles)) {
				for (File f : logFiles) {
					if (FileUtils.isValidFile(f)) {
						files.add(FileProvider.getUriForFile(activity, "com.dorvero.urbanbiker.fileprovider", f));
					}
				}
			}
			
			if (CollectionUtils.isNotEmpty(files)) {
				hasFiles = true;
			}
			
			try {
				Intent sendEmailIntent = new Intent();
				sendEmailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppUtils.getCachedString(R.string.emailAddress)});
				sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Urban Biker");
				sendEmailIntent.putExtra(Intent.EXTRA_TEXT, buildDebugInfo(hasFiles));
				if (hasFiles) {
					sendEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				}
				
				// The `mailto` selector narrows the chooser to apps that handle mail, while the
				// outer `ACTION_SEND_MULTIPLE` intent carries the extras and attachments.
				final Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
				selectorIntent.setData(Uri.parse("mailto:"));
				
				sendEmailIntent.setSelector(selectorIntent);
				activity.startActivity(Intent.createChooser(sendEmailIntent, null));
			}
			catch (Exception e) {
				// Any exception from building or starting the intent ends here, so the drawer
				// action simply does nothing visible.
				DebugLog.logThrowable(e);
			}
		}
	}
	
	private Drawable getFenceGuardIcon(Context context) {
		return TrackingManager.getTintedDrawable(context, R.drawable.ic_dialog_fenceguard);
	}
	
	private String getString(int resId) {
		return AppUtils.getCachedString(resId);
	}

	/**
	 * Whether `TrackingManager.getPlace` already finds a place at `loc` decides between the
	 * updated and added wording. A null from `findPlace` is reported as an updating or adding
	 * error, and the main map refreshes only when `findPlace` returns a place.
	 */
	private void saveFence(final String fenceName, final Location loc) {
		boolean hasTrackRecord = (TrackingManager.getPlace(loc) != null);
		
		GeoFence tr = TrackingManager.findPlace(fenceName, loc);
		
		if (tr != null) {
			if (hasTrackRecord) {
				TrackingManager.showErrorText(String.format(AppUtils.getCachedString(R.string.toastFenceGuardFenceUpdated), MyUtils.quote(fenceName)));
			}
			else {
				TrackingManager.showErrorText(String.format(AppUtils.getCachedString(R.string.toastFenceGuardFenceAdded), MyUtils.quote(fenceName)));
			}
		}
		else {
			if (hasTrackRecord) {
				TrackingManager.showToastText(R.string.toastFenceGuardFenceUpdatingError);
			}
			else {
				TrackingManager.showToastText(R.string.toastFenceGuardFenceAddingError);
			}
		}
		
		if (tr != null) {
			refreshMainActivity();
		}
	}

	/**
	 * Serves both adding and updating. With a current place, the title and labels switch to the
	 * update texts and the field starts with that place's name; otherwise it starts with
	 * `pendingFenceName`, or the default name when that is empty.
	 */
	public void showFenceGuardAddDialog() {
		AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
		ActivityMain.applyDialogStyle(builder);

		builder
				.setIcon(getFenceGuardIcon(activity))
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								if (dlg != null) {
									Dialog d = (Dialog) dlg;
									EditText fenceNameInput = d.findViewById(R.id.fenceName);

									if (fenceNameInput != null) {
										Editable name = fenceNameInput.getText();

										if (name != null) {
											// Kept in the static field so the next opening of the
											// dialog can pre-fill this text.
											pendingFenceName = name.toString();
										}
									}
								}


								// If the field or its text could not be read, the previous
								// `pendingFenceName` is used; an empty name skips saving.
								if (MyUtils.isNotEmpty(pendingFenceName)) {
									LocationEx loc = TrackingManager.getCurrentLocation();
									saveFence(pendingFenceName, loc);
								}
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final View content = ViewUtils.getLayoutInflater(activity).inflate(R.layout.dialog_fenceguard_add, null);
		builder.setView(content);

		String fenceName = null;
		GeoFence trackRecord = TrackingManager.getCurrentPlace();

		if (trackRecord != null) {
			fenceName = trackRecord.getName();
			builder.setTitle(R.string.dialog_fenceguard_update_title);

			TextView labelText = content.findViewById(R.id.fenceAddText);

			if (labelText != null) {
				labelText.setText(R.string.dialog_fenceguard_update_text);
			}

			TextView labelText2 = content.findViewById(R.id.fenceAddText2);

			if (labelText2 != null) {
				labelText2.setText(R.string.dialog_fenceguard_update_text2);
			}
		}
		else {
			fenceName = pendingFenceName;
			builder.setTitle(R.string.dialog_fenceguard_add_title);

			TextView labelText = content.findViewById(R.id.fenceAddText);

			if (labelText != null) {
				labelText.setText(R.string.dialog_fenceguard_add_text);
			}

			TextView labelText2 = content.findViewById(R.id.fenceAddText2);

			if (labelText2 != null) {
				labelText2.setText(R.string.dialog_fenceguard_add_text2);
			}
		}

		EditText name = content.findViewById(R.id.fenceName);

		if (name != null) {
			if (MyUtils.isNotEmpty(fenceName)) {
				ViewUtils.setText(name, fenceName);
			}
			else {
				ViewUtils.setText(name, AppUtils.getCachedString(R.string.fence_name_default));
			}

			// Added after the text is set, so the pre-filled name is not checked by the watcher
			// and only later edits are.
			name.addTextChangedListener(fenceNameWatcher);
		}

		dialog = builder.show();
		DisplayController.trackDialog(activity, dialog);

		// Runs after `show()` so the field belongs to the shown dialog when focus and the keyboard
		// are requested.
		UiUtils.requestFocusAndShowKeyboard(name);
	}

	private void notifyActivity() {
		// Only a RideScreen toggles its control panel; other activities ignore this item.
		if (activity instanceof RideScreen) {
			((RideScreen) activity).toggleControlPanel();
		}
	}
	
	/**
	 * An active record opens the update choices and otherwise the add choices; both end in
	 * `handleFenceChoice`.
	 */
	private void showFenceGuardMenu() {
		if (TrackingManager.hasActiveRecord()) {
			showFenceGuardUpdateChoices();
		}
		else {
			showFenceGuardAddChoices();
		}
	}

	/**
	 * Fills the builder with a single-choice list from `entriesId`. A choice fires either from OK,
	 * which acts only while a row is armed, or from a second tap on the armed row.
	 * `builder.create()` is called here only to borrow a themed context for the inflater.
	 */
	private void showChoicesDialog(AlertDialog.Builder builder, int layoutId, int entriesId) {
		builder.setIcon(getFenceGuardIcon(activity))
				.setTitle(R.string.dialog_fenceguard_title)
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								if (dlg != null) {
									Dialog d = (Dialog) dlg;
									ListView list = d.findViewById(R.id.listChoices);

									if (list != null) {
										if (selectedChoice >= 0) {
											// Acts on the list's checked position;
											// `selectedChoice` only decides whether anything runs
											// at all.
											int selectedId = list.getCheckedItemPosition();

											handleFenceChoice(selectedId);
										}
									}
								}
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		LayoutInflater inflater = (LayoutInflater) builder.create().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView selectionList = (ListView) inflater.inflate(layoutId, null);

		if (selectionList != null) {
			selectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listview, final View v, final int position, long id) {
					// A second tap on the same entry confirms the choice
					if (selectedChoice == position) {
						selectedChoice = -1;

						ViewUtils.dismiss(dialog);

						handleFenceChoice(position);
					}
					else {
						selectedChoice = position;
					}
				}
			});

			String[] entries = activity.getResources().getStringArray(entriesId);
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(
							activity,
							R.layout.dialog_choices_list_row,
							entries
					);

			selectionList.setAdapter(adapter);
			// Row 0 starts checked and armed. So OK without any tap picks entry 0, and one tap on
			// row 0 (`selectedChoice` 0 equals position 0) confirms it at once.
			selectionList.setItemChecked(0, true);
			builder.setView(selectionList);
			selectedChoice = 0;
		}
	}

	/**
	 * Position 0 opens the add/update name dialog and 1 the removal flow, while other positions do
	 * nothing. The same mapping serves both entry arrays.
	 */
	private void handleFenceChoice(int selectedId) {
		switch (selectedId) {
			case 0:
				showFenceGuardAddDialog();
				break;

			case 1:
				confirmFenceGuardRemove();
				break;

			default:
				break;
		}
	}

	/**
	 * A null ride record gives the error toast and no map refresh; otherwise the removed message
	 * names that record.
	 */
	private void removeFence() {
		GeoFence trackRecord = TrackingManager.getCurrentRideRecord();

		if (trackRecord != null) {
			TrackingManager.showErrorText(String.format(AppUtils.getCachedString(R.string.toastFenceGuardFenceRemoved), MyUtils.quote(trackRecord.getName())));
		}
		else {
			TrackingManager.showToastText(R.string.toastFenceGuardFenceRemovingError);
		}

		if (trackRecord != null) {
			refreshMainActivity();
		}
	}

	/**
	 * Only an `ActivityMain` host resets its map view; other hosts are left as they are.
	 */
	public void refreshMainActivity() {
		if (activity instanceof ActivityMain) {
			((ActivityMain) activity).resetMapView();
		}
	}
	
	/**
	 * Opens the start-side drawer with animation. Before `attachDrawer` this does nothing, and
	 * exceptions are logged.
	 */
	public void openDrawer() {
		try {
			if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.START, true);
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}
	
	public void closeDrawer() {
		setDrawerClosed(true);
	}
	
	/**
	 * `withAnimation` false closes instantly; as with opening, a missing layout is ignored and
	 * exceptions are logged.
	 */
	public void setDrawerClosed(boolean withAnimation) {
		try {
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(Gravity.START, withAnimation);
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}
	
	/**
	 * Posts a fresh `Runnable` rather than `closeDrawerTask`, so `scheduleCloseDrawer`'s removal
	 * never cancels this close.
	 */
	public void closeDrawerDelayed() {
		TrackingManager.postDelayedToUi(
				new Runnable() {
					@Override
					public void run() {
						closeDrawer();
					}
				},
				700L);
	}
	
	/**
	 * Rebuilds the menu if the state changed, then toggles the drawer between open and closed.
	 */
	public void updateDrawer() {
		try {
			buildMenu();
			
			if (isDrawerOpen()) {
				closeDrawer();
			}
			else {
				openDrawer();
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}
	
	/**
	 * Returns false before `attachDrawer` or when the layout throws.
	 */
	public boolean isDrawerOpen() {
		try {
			return (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START);
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
		
		return false;
	}
	
	/**
	 * Starts the profile screen with the select-profile action, without the `canStartActivity`
	 * check that `startActivityIfAllowed` applies.
	 */
	public static void openProfileSelector(Activity activity) {
		if (activity != null) {
			Intent intent = new Intent(activity, ActivityProfiles.class);
			intent.setAction("com.dorvero.intent.action.selectProfile");
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}
	
	public static void openSensors(Activity activity) {
		if (activity != null) {
			startActivityIfAllowed(activity, ActivitySensors.class);
		}
	}
	
	public static void showAboutOf(Activity activity) {
		if (activity != null) {
			startActivityIfAllowed(activity, ActivityAbout.class);
		}
	}
	
	public static void openCloudAccounts(Activity activity) {
		if (activity != null) {
			startActivityIfAllowed(activity, ActivityCloudAccounts.class);
		}
	}
	
	public static void openStorage(Activity activity) {
		if (activity != null) {
			startActivityIfAllowed(activity, ActivityStorage.class);
		}
	}
	
	/**
	 * Launches only when `MyUtils.canStartActivity` approves. `REORDER_TO_FRONT` brings an
	 * existing instance of that activity forward instead of stacking a new one.
	 */
	public static void startActivityIfAllowed(Activity activity, Class activityClass) {
		if (MyUtils.canStartActivity(activity, activityClass)) {
			Intent intent = new Intent(activity, activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}
	
	public static void openAppLink(Activity activity) {
		if (activity != null) {
			MyUtils.openUrl(activity, AppUtils.getCachedString(R.string.app_link));
		}
	}
	
	/**
	 * Posts an `AdGateRunnable`, which stops recording and then, on the UI thread, either switches
	 * profile and calls `saveRideWithDialog` or calls `startTrackingForUser`, with `onExit` as
	 * their callback.
	 */
	public static void runAfterAd(Activity activity, Runnable onExit, boolean showAd) {
		TrackingManager.postImmediate(
				new AdGateRunnable(
						showAd,
						activity,
						onExit
				)
		);
	}
	
	/**
	 * Pauses tracking; both Pause (58) and `startCountdown` go through here.
	 */
	public static void shutdownService() {
		TrackingManager.pauseTracking();
	}
	
	public static void resumeMeter(Activity activity) {
		TrackingManager.resumeRecording(activity);
	}
	
	public static void stopMeter(Activity activity) {
		TrackingManager.stopTracking();
	}
	
	/**
	 * A null activity skips the dialog entirely, so `onExit` does not run in that case.
	 */
	private static void confirmExitDialogInternal(Activity activity, Runnable onExit) {
		if (activity != null) {
			ActivitySummary.showAlertDialog(activity, R.string.dialog_exit_title, R.string.dialog_exit_msg, R.string.menuExit, onExit);
		}
	}
	
	/**
	 * Pauses tracking when it is not already paused, then re-reads the preference. The GPS dialog
	 * opens only if the preference now reports paused.
	 */
	public static void startCountdown(Activity activity) {
		if (!AppPrefs.isTrackingPaused()) {
			shutdownService();
		}
		
		if (AppPrefs.isTrackingPaused()) {
			TrackingManager.startGpsDialog(activity);
		}
	}
	
	/**
	 * Every drawer callback and list scroll comes here. A pending task is dropped and the task is
	 * posted again after hideDelay.
	 */
	protected void scheduleCloseDrawer() {
		// Removing first leaves a single pending close, so continued sliding or scrolling keeps
		// pushing it back.
		TrackingManager.removeFromHandler(closeDrawerTask);
		TrackingManager.postDelayedToUi(closeDrawerTask, hideDelay);
	}
	
	/**
	 * Cancels the pending close so an opened drawer is not shut by a task queued during the slide.
	 */
	protected void onDrawerOpened() {
		TrackingManager.removeFromHandler(closeDrawerTask);
	}
	
	/**
	 * Every drawer event except `onDrawerOpened`, and every list scroll, restarts the close timer.
	 */
	public void attachDrawer(DrawerLayout layout) {
		drawerLayout = layout;
		
		if (layout != null) {
			drawerList = layout.findViewById(R.id.main_drawer_list);
			
			drawerLayout.addDrawerListener(
					new DrawerLayout.DrawerListener() {
						@Override
						public void onDrawerClosed(View drawerView) {
							scheduleCloseDrawer();
						}
						
						@Override
						public void onDrawerOpened(View drawerView) {
							NavigationDrawer.this.onDrawerOpened();
						}
						
						@Override
						public void onDrawerStateChanged(int newState) {
							// Rebuilds only while open, so the items shown reflect the state at
							// that moment; `buildMenu` still skips the rebuild when nothing
							// changed.
							if (isDrawerOpen()) {
								buildMenu();
							}
							
							scheduleCloseDrawer();
						}
						
						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
							scheduleCloseDrawer();
						}
					}
			);
			
			drawerList.setOnScrollListener(
					new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {}
						
						@Override
						public void onScroll(AbsListView view,
						                     int firstVisibleItem,
						                     int visibleItemCount,
						                     int totalItemCount) {
							scheduleCloseDrawer();
						}
					}
			);
		}
	}
	
	/**
	 * `buildMenu` runs first so `menuAdapter` exists before it is set on the list.
	 */
	public void initDrawer() {
		buildMenu();
		
		if (drawerList != null) {
			drawerList.setAdapter(menuAdapter);
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
		}
		
		// Requests a fresh insets pass, then applies whatever insets the host reports now.
		refreshDrawerPadding();
		applyDrawerPadding();
	}
	
	/**
	 * Opens `LayoutSelectDialog`; after a selection its callback runs `showAction` and then
	 * `autoClose`, each only when not null.
	 */
	public void showScreen(final Runnable showAction, final AutoDismisser autoClose) {
		Runnable r =
				new Runnable() {
					@Override
					public void run() {
						if (showAction != null) {
							showAction.run();
						}
						
						if (autoClose != null) {
							autoClose.run();
						}
					}
				};
		
		LayoutSelectDialog dialog = new LayoutSelectDialog();
		dialog.setOnSelectedCallback(r);
		ViewUtils.showFragment(dialog, activity);
	}
	
	/**
	 * With no action and no auto-close, only the layout picker appears.
	 */
	public void showMainScreen() { showScreen(null, null); }
	
	public void openSettings() {
		Intent intent = new Intent(activity, ActivitySettings.class);
		intent.setAction("com.dorvero.intent.action.settingsNew");
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}
	
	
	public static void openProfiles(Activity activity) {
		if (activity != null) {
			startActivityIfAllowed(activity, ActivityProfiles.class);
		}
	}
	
	public static void openWebSupport(Activity activity) {
		MyUtils.openUrl(activity, AppUtils.getCachedString(R.string.webSupport));
	}

	public static void openTracks(Activity activity) {
		startActivityIfAllowed(activity, ActivityTracks.class);
	}
	
	public void openSummary() {
		startActivityIfAllowed(activity, ActivitySummary.class);
	}
	
	/**
	 * Goes through `runAfterAd` with `showAd` false and no callback, so the `SkipAdTask` path runs
	 * after recording stops.
	 */
	public static void resetMeter(Activity activity) {
		runAfterAd(activity, null, false);
	}
	
	/**
	 * A user with `LicenseManager.hasLicense` skips the dialog and has navigation enabled at once.
	 * Otherwise a `ConfirmDialog` offers the licenses screen or the rewarded option.
	 */
	public void showRewardedUpgradeDialog(final Activity targetActivity) {
		final Runnable enableNavigation =
				new Runnable() {
					@Override
					public void run() {
						// Only a `DrawerHost` activity can have navigation enabled; other
						// activities are left alone.
						DrawerHost host = ((targetActivity instanceof DrawerHost) ? (DrawerHost) targetActivity : null);
						
						if (host != null) {
							host.setNavigationActive(true);
						}
					}
				};
		
		if (LicenseManager.hasLicense()) {
			enableNavigation.run();
			return;
		}
		
		// Shared by the listeners below: `isShowing` turns false on dismiss, `adRequested` blocks
		// repeat requests, and `dialogRef` gives the callbacks the dialog that is built
		// afterwards.
		final AtomicBoolean isShowing = new AtomicBoolean(true);
		final AtomicBoolean adRequested = new AtomicBoolean(false);
		final AtomicReference<ConfirmDialog> dialogRef = new AtomicReference<ConfirmDialog>();
		
		final DialogInterface.OnClickListener watchAdListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int id) {
						// Only the first click starts loading the rewarded ad
						if (adRequested.compareAndSet(false, true)) {
							// Swaps the button label to the loading text while the request runs.
							dialogRef.get().dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(R.string.rewardedAdLoading);
							
							TrackingManager.postToUi(
									new Runnable() {
										@Override
										public void run() {
											// The three callbacks dismiss the dialog, enable
											// navigation, or, while the dialog still shows,
											// restore the button label and show an error toast.
											LicenseManager.showPurchaseDialog(
													activity,
													new Runnable() {
														@Override
														public void run() {
															dialogRef.get().dismiss();
														}
													},
													new Runnable() {
														@Override
														public void run() {
															enableNavigation.run();
														}
													},
													new Runnable() {
														@Override
														public void run() {
															// Skips the UI update once the dialog has been
															// dismissed.
															if (isShowing.get()) {
																dialogRef.get().dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(R.string.dialogLicenseUpgradeButton2);
																TrackingManager.showToastText(R.string.generalError);
															}
														}
													});
										}
									});
						}
					}
				};
		
		final BaseDialog upgradeDialog = (BaseDialog) new ConfirmDialog(targetActivity)
				.setPositiveButton(
						R.string.dialogLicenseUpgradeButton1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								openLicenses(targetActivity);
							}
						})
				.setNegativeButton(R.string.dialogLicenseUpgradeButton2, watchAdListener)
				.setOnDismiss(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dlg) {
								isShowing.set(false);
							}
						})
				.setTitleText(AppUtils.getCachedString(R.string.licenseUpgradeTitle))
				.setMessageText(AppUtils.getCachedString(R.string.dialogLicenseUpgradeMessage))
				.setIcon(TrackingManager.getTintedDrawable(targetActivity, R.drawable.ic_settings_play_store));
		
		// Must be set before any click can reach `watchAdListener`, since that listener reads
		// `dialogRef`.
		dialogRef.set((ConfirmDialog) upgradeDialog);
		upgradeDialog.build();
		
		// Replaces the default handler so the dialog stays open while the ad loads
		((ConfirmDialog) upgradeDialog).dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes 0 as the id, which `watchAdListener` does not read.
						watchAdListener.onClick(((ConfirmDialog) upgradeDialog).dialog, 0);
					}
				});
	}
	
	
	/**
	 * Captures state on every call but rebuilds items only on the first call or when the snapshot
	 * differs from the one saved at the last build. Padding and the default fence name are
	 * refreshed on every call.
	 */
	private void buildMenu() {
		menuState.captureState();
		
		if ((menuAdapter == null) || menuState.hasStateChanged()) {
			final ArrayList<NavDrawerAdapter.NavItem> menuItems = new ArrayList<NavDrawerAdapter.NavItem>();
			
			
			// Current profile
			menuItems.add(new NavDrawerAdapter.NavItem(-10, ProfileManager.getCurrentName(), 0));
			
			
			// License upgrade
			if (!menuState.isLicensed()) {
				// The license row (666) opens the licenses screen; -12 is a divider id with no
				// click case.
				menuItems.add(new NavDrawerAdapter.NavItem(666, getString(R.string.menuLicense), R.drawable.nav_get_pro));
				menuItems.add(new NavDrawerAdapter.NavItem(-12));
			}
			
			
			// Tracking
			if (menuState.isNavigating()) {
				// With location allowed, paused shows Resume (54) and Countdown (59) and running
				// shows Pause (58), and Stop (52) follows either way. For example, location
				// allowed and not paused gives 58 then 52.
				if (menuState.isPaused()) {
					menuItems.add(new NavDrawerAdapter.NavItem(54, getString(R.string.menuMeterResume), R.drawable.nav_start));
					menuItems.add(new NavDrawerAdapter.NavItem(59, getString(R.string.menuCountdown), R.drawable.nav_countdown));
				}
				else {
					menuItems.add(new NavDrawerAdapter.NavItem(58, getString(R.string.menuPause), R.drawable.nav_pause));
				}
				
				menuItems.add(new NavDrawerAdapter.NavItem(52, getString(R.string.menuMeterStop), R.drawable.nav_stop));
			}
			else if (menuState.isTracking()) {
				// Track data without location permission gives Start (51) and Countdown.
				menuItems.add(new NavDrawerAdapter.NavItem(51, getString(R.string.menuMeterStart), R.drawable.nav_start));
				menuItems.add(new NavDrawerAdapter.NavItem(59, getString(R.string.menuCountdown), R.drawable.nav_countdown));
			}
			else {
				// Neither location nor track data gives Reset (50), Resume and Countdown.
				menuItems.add(new NavDrawerAdapter.NavItem(50, getString(R.string.menuMeterReset), R.drawable.nav_reset));
				menuItems.add(new NavDrawerAdapter.NavItem(54, getString(R.string.menuMeterResume), R.drawable.nav_start));
				menuItems.add(new NavDrawerAdapter.NavItem(59, getString(R.string.menuCountdown), R.drawable.nav_countdown));
			}
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			// Navigation
			menuItems.add(new NavDrawerAdapter.NavItem(53, getString(R.string.menuNavigation), R.drawable.nav_navigation));
			
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			
			// Control Panel
			menuItems.add(new NavDrawerAdapter.NavItem(9, getString(R.string.menuControlPanel), R.drawable.nav_control_panel));
			
			// The fence guard item (10) appears only when `hasStoredTrips` is true.
			if (menuState.isRecording()) {
				menuItems.add(new NavDrawerAdapter.NavItem(10, getString(R.string.menuFenceguard), R.drawable.ic_dialog_fenceguard));
			}
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			
			// Summary
			if (!(activity instanceof ActivitySummary)) {
				// Hidden while the host is the summary screen itself.
				menuItems.add(new NavDrawerAdapter.NavItem(4, getString(R.string.menuSummary), R.drawable.nav_summary));
			}
			
			// History
			menuItems.add(new NavDrawerAdapter.NavItem(3, getString(R.string.menuTracksHistory), R.drawable.nav_history));
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			
			// Layouts
			if ((activity instanceof GpsAwareActivity) && (((GpsAwareActivity) activity).getScreenMode() == ScreenMode.Main)) {
				// Shown only in the main screen mode of a `GpsAwareActivity`. Activity type and
				// mode are not part of `MenuState`, so a change in them alone does not rebuild the
				// menu.
				menuItems.add(new NavDrawerAdapter.NavItem(56, getString(R.string.menuLayout), R.drawable.nav_layout));
			}
			
			
			// Settings
			menuItems.add(new NavDrawerAdapter.NavItem(1, getString(R.string.menuSettings), R.drawable.nav_settings));
			
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			
			// About
			menuItems.add(new NavDrawerAdapter.NavItem(27, getString(R.string.menuHelp)));
			menuItems.add(new NavDrawerAdapter.NavItem(26, getString(R.string.menuAbout)));
			
			
			// Feedback
			menuItems.add(new NavDrawerAdapter.NavItem(30, getString(R.string.menuRateAndComment)));
			menuItems.add(new NavDrawerAdapter.NavItem(29, getString(R.string.menuSendDebugFeedback)));
			
			
			// Records this snapshot as the built one, so the next call compares against it.
			menuState.saveState();
			
			
			// Divider
			menuItems.add(new NavDrawerAdapter.NavItem(-11));
			
			
			// Exit
			menuItems.add(new NavDrawerAdapter.NavItem(99, getString(R.string.menuExit)));
			
			
			// The adapter is created once; later builds only replace its items.
			if (menuAdapter == null) {
				menuAdapter = new NavDrawerAdapter(activity, menuItems);
			}
			else {
				menuAdapter.setItems(menuItems);
			}
		}
		
		
		applyDrawerPadding();
		
		
		// Refills the static name with the default text whenever `MyUtils.isNotEmpty` reports it
		// empty, so the add dialog never starts blank.
		if (!MyUtils.isNotEmpty(pendingFenceName)) {
			pendingFenceName = AppUtils.getCachedString(R.string.fence_name_default);
		}
	}
	
	/**
	 * Applies host-supplied insets as list padding, but only when the list is ready and the host
	 * is a `DrawerHost` whose `getDrawerInsets` returns true.
	 */
	private void applyDrawerPadding() {
		if (MyUtils.isViewReady(drawerList) && (activity instanceof DrawerHost)) {
			Rect rect = new Rect();
			
			if (((DrawerHost) activity).getDrawerInsets(rect)) {
				drawerList.setPadding(rect.left, rect.top, rect.right, rect.bottom);
				
				// For example, a top inset going from 0 to 24 pads the list, scrolls once to the
				// first row and records 24; equal insets later only reapply the padding.
				if (!lastPadding.equals(rect)) {
					scrollToTop();
					lastPadding.set(rect);
				}
			}
		}
	}
	
	/**
	 * Asks the list for a new insets pass; does nothing before `attachDrawer`.
	 */
	public void refreshDrawerPadding() {
		if (drawerList != null) {
			drawerList.requestApplyInsets();
		}
	}
	
	/**
	 * The list background updates immediately; the adapter gets both colors for its rows and
	 * lines.
	 */
	public void setBackgroundColors(int bgColor, int lineColor) {
		if (drawerList != null) {
			drawerList.setBackgroundColor(bgColor);
			drawerList.invalidate();
		}
		
		if (menuAdapter != null) {
			menuAdapter.setColors(bgColor, lineColor);
		}
	}
	
	/**
	 * Posted to the list's queue rather than run at once, then scrolls to row 0 with zero offset
	 * and zero duration.
	 */
	public void scrollToTop() {
		if (drawerList != null) {
			drawerList.post(
					new Runnable() {
						@Override
						public void run() {
							drawerList.smoothScrollToPositionFromTop(0, 0, 0);
						}
					});
		}
	}

	/**
	 * Pairs the live snapshot filled by `captureState` with the one saved at the last build; the
	 * getters read the live one.
	 */
	private static class MenuState {
		private final MenuStateData currentState = new MenuStateData();
		private final MenuStateData savedState = new MenuStateData();

		private boolean isLicensed() {
			return currentState.licensed;
		}

		private boolean isRecording() {
			return currentState.recording;
		}

		private boolean isTracking() {
			return currentState.tracking;
		}

		private boolean isNavigating() {
			return currentState.navigating;
		}

		private boolean isPaused() {
			return currentState.paused;
		}
		
		public void saveState() {
			currentState.copyTo(savedState);
		}

		public boolean hasStateChanged() {
			return currentState.isDifferentFrom(savedState);
		}

		public void captureState() {
			currentState.captureFromApp();
		}

		/**
		 * Fields are volatile, so values written by `captureFromApp` are visible to whichever
		 * thread reads them.
		 */
		private static class MenuStateData {
			private volatile boolean licensed = false;
			private volatile boolean recording = false;
			private volatile String profileName = null;
			private volatile boolean navigating = false;
			private volatile boolean paused = false;
			private volatile boolean tracking = false;

			/**
			 * The non-short-circuit `|` evaluates all six comparisons, and a null other counts as
			 * unchanged. For example, only the profile name differing still returns true.
			 */
			boolean isDifferentFrom(MenuStateData otherState) {
				if (otherState != null) {
					return
							(licensed != otherState.licensed)
									| (recording != otherState.recording)
									| (!MyUtils.isEqual(profileName, otherState.profileName))
									| (navigating != otherState.navigating)
									| (paused != otherState.paused)
									| (tracking != otherState.tracking);
				}

				return false;
			}

			void copyTo(MenuStateData other) {
				if (other != null) {
					other.licensed = licensed;
					other.recording = recording;
					other.profileName = profileName;
					other.navigating = navigating;
					other.paused = paused;
					other.tracking = tracking;
				}
			}
			
			/**
			 * `recording` reflects `hasStoredTrips`, `navigating` reflects `isLocationAllowed`,
			 * and `tracking` reflects `hasTrackData`.
			 */
			void captureFromApp() {
				licensed = LicenseManager.hasAnyLicense();
				recording = TrackingManager.hasStoredTrips();
				profileName = ProfileManager.getCurrentName();
				navigating = TrackingManager.isLocationAllowed();
				paused = TrackingManager.isPaused();
				tracking = TrackingManager.hasTrackData();
			}
		}
	}

}
