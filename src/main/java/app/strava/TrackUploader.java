/*
 * Shows a dialog where the user picks where a track goes (Google Fit or Strava), an activity type
 * and a commute flag, then starts the upload. showDialog inflates the layout. bindViews restores
 * the saved choices for the track's author and wires the listeners. updateDialogViews refreshes
 * the sign-in controls and the share button for the chosen service. The choices live in the
 * volatile fields service, activityType and commute, which uploadTrack later copies into
 * UploadParams before handing off to StravaAuth.startTask. The dialog and its view are guarded by
 * lock and are cleared when the dialog is dismissed or cancelled.
 */
package app.strava;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.dorvero.urbanbiker.ActivityCloudAccounts;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class TrackUploader
{
	/**
	 * Used for inflating layouts, building dialogs and launching sign-in or authorization flows;
	 * it is fixed for the uploader's lifetime.
	 */
	private final Activity activity;
	/**
	 * Guards dialog and dialogView. showDialog calls bindViews and updateDialogViews while already
	 * holding it, which works because Java monitors are reentrant.
	 */
	private final Object lock = new Object();
	
	/**
	 * Non-null only from showDialog until the dismiss or cancel listener runs clearDialog;
	 * isDialogShowing reports on this field.
	 */
	private volatile AlertDialog dialog = null;
	private volatile View dialogView = null;
	
	/**
	 * Set to true by the progress dialog's show listener and back to false by its cancel and
	 * dismiss listeners.
	 */
	private volatile boolean progressShowing = false;
	
	/**
	 * The file set handed to the upload as upParams.files; set through setCallback.
	 */
	private volatile FileUtils.FileSet callback = null;
	/**
	 * The author of this track, parsed as a UUID, keys the saved upload preferences; the track
	 * also goes to the upload as upParams.storage.
	 */
	private volatile TrackInfo track = null;
	private volatile String description = null;
	
	// Service: 1 = Google Fit, 2 = Strava
	private volatile int service = 1;
	/**
	 * Holds a value from ActivityTypeAdapter's mapping rather than a spinner position; for
	 * example, position 10 is stored as 1111.
	 */
	private volatile int activityType = 0;
	/**
	 * Restored from preferences only when a UUID could be derived from the track; otherwise it
	 * keeps its current value.
	 */
	private volatile boolean commute = false;
	
	public TrackUploader(Activity activity)
	{
		super();
		this.activity = activity;
	}
	
	/**
	 * Cached in the row's tag so a recycled row can be rebound without repeating findViewById.
	 */
	private static class ServiceRowHolder
	{
		ImageView icon;
		TextView text;
	}
	
	private static class ActivityRowHolder
	{
		ImageView icon;
		TextView text;
	}
	
	/**
	 * The id is null when no track is set, and it is captured by every listener below, so all
	 * later preference writes from this dialog use the id read here.
	 */
	private void bindViews()
	{
		final UUID id = (null != track) ? MyUtils.parseUuid(track.author) : null;
		
		// The current field values act as defaults, so on a first open service is 1 and
		// activityType is 0; type 0 selects position 0, which maps back to type 1 when chosen.
		service = Prefs.getTrackUploadService(id, service);
		activityType = Prefs.getTrackUploadActionType(id, activityType);
		
		synchronized (lock)
		{
			final View v = dialogView;
			
			if (null != v)
			{
				final Button btnShare = v.findViewById(R.id.shareButton);
				final Spinner spService = v.findViewById(R.id.service);
				final Spinner spActionType = v.findViewById(R.id.actionType);
				final SwitchCompat sStravaCommute = v.findViewById(R.id.stravaCommuteSwitch);
				
				if (null != btnShare)
				{
					btnShare.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								startUpload(activity);
							}
						}
					);
				}
				
				if (null != spService)
				{
					final List<String> services = new ArrayList<>();
					
					services.add(AppUtils.getCachedString(R.string.cloudAccountGoogleFit));
					services.add(AppUtils.getCachedString(R.string.cloudAccountStrava));
					
					final ServiceAdapter serviceAdapter = new ServiceAdapter(activity, R.layout.upload_services_row, services);
					// positionFromService already returns only 0 or 1; the clamp also keeps it
					// inside the two-entry list, so service 2 selects position 1.
					final int position = MyUtils.clamp(0, ServiceAdapter.positionFromService(service), services.size() - 1);
					
					spService.setAdapter(serviceAdapter);
					// The initial selection is applied before the listener is attached.
					spService.setSelection(position, false);
					
					spService.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View v, int position, long rowId)
							{
								// Persist the choice first, then refresh the views so the share
								// button style, the Strava extras and the sign-in controls match
								// the new service; the profile is saved in the background.
								service = ServiceAdapter.serviceFromPosition(position);
								
								Prefs.setTrackUploadService(id, service);
								
								updateDialogViews();
								syncTrack(id);
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						}
					);
				}
				
				if (null != spActionType)
				{
					// The string array's order must match ActivityTypeAdapter's position mapping,
					// and it needs at least 11 entries because positionFromActivityType can return
					// up to 10.
					final List<String> actionTypes = Arrays.asList(MyUtils.getStringArray(activity, R.array.trackUploadActivityTypes));
					
					final ActivityTypeAdapter activityTypeAdapter = new ActivityTypeAdapter(activity, R.layout.fitness_activity_type_row, actionTypes);
					final int position = ActivityTypeAdapter.positionFromActivityType(activityType);
					
					spActionType.setAdapter(activityTypeAdapter);
					spActionType.setSelection(position, false);
					
					spActionType.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View v, int position, long rowId)
							{
								// The position is converted to an activity type before it is
								// stored, so preferences hold type values, not spinner indexes.
								activityType = ActivityTypeAdapter.activityTypeFromPosition(position);
								Prefs.setTrackUploadActionType(id, activityType);
								
								updateDialogViews();
								syncTrack(id);
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						}
					);
				}
				
				if (null != sStravaCommute)
				{
					if (null != id)
					{
						commute = Prefs.getTrackUploadCommute(id, commute);
					}
					
					// The switch is set before its listener is attached, so restoring the saved
					// value does not write it back or trigger a profile save.
					if (commute)
					{
						sStravaCommute.setChecked(true);
					}
					else
					{
						sStravaCommute.setChecked(false);
					}
					
					sStravaCommute.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								commute = isChecked;
								Prefs.setTrackUploadCommute(id, commute);

								syncTrack(id);
							}
						}
					);
				}
			}
		}
	}
	
	/**
	 * Tints the drawable with the given accent colour through TrackingManager.getBitmap.
	 */
	private static Bitmap loadBitmap(Context context, int resId, int accentColor)
	{
		return TrackingManager.getBitmap(context, resId, accentColor);
	}
	
	/**
	 * Called from both the dismiss and the cancel listener. Running it twice is harmless, and
	 * resetting dialog lets the next showDialog build a fresh dialog.
	 */
	private void clearDialog()
	{
		synchronized (lock)
		{
			dialog = null;
			dialogView = null;
		}
	}
	
	/**
	 * Uploads right away only if the last signed-in Google account already has the fitness
	 * permissions. Otherwise it requests sign-in with request code 2 and does not upload here. Any
	 * exception is only logged.
	 */
	private void ensureGoogleFitAccount(Activity activity)
	{
		try
		{
			final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
			
			if (GoogleSignIn.hasPermissions(account, StravaAuth.fitnessOptions))
			{
				uploadWithProgress(activity);
			}
			else
			{
				StravaAuth.requestSignIn(activity, 2);
			}
		}
		catch (Exception ex)
		{
			DebugLog.logThrowable(ex);
		}
	}
	
	/**
	 * Every service value other than 2 takes the Google Fit path.
	 */
	private void startUpload(Activity activity)
	{
		if (2 == service)
		{
			startStravaUpload(activity);
		}
		else
		{
			ensureGoogleFitAccount(activity);
		}
	}
	
	/**
	 * If a Strava token is stored, this uploader is passed to StravaAuth.connectAndStart.
	 * Otherwise authorization is launched with the second redirect URI and request code 11, and no
	 * upload starts in that branch.
	 */
	private void startStravaUpload(Activity activity)
	{
		if (StravaAuth.hasStravaToken())
		{
			StravaAuth.connectAndStart(activity, this, null, null);
		}
		else
		{
			final String redirectUrl = AppUtils.getCachedString(R.string.stravaRedirectUri2);
			
			StravaAuth.launchAuthorization(activity, redirectUrl, 11, false);
		}
	}
	
	/**
	 * Posts the profile save to TrackingManager's default queue instead of saving inside the UI
	 * listener that changed the preference.
	 */
	private void syncTrack(final UUID id)
	{
		TrackingManager.postDefault(
			new Runnable()
			{
				@Override
				public void run()
				{
					ProfileManager.saveProfile(id, false);
				}
			}
		);
	}
	
	/**
	 * Set this before showDialog; bindViews reads the author only once, so changing the track
	 * afterwards does not change the key used by an open dialog's listeners.
	 */
	public void setTrack(TrackInfo track)
	{
		this.track = track;
	}
	
	/**
	 * Does nothing when a dialog already exists or no builder could be created.
	 */
	public void showDialog()
	{
		synchronized (lock)
		{
			if (null == dialog)
			{
				final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
				
				if (null != builder)
				{
					ActivityMain.applyDialogStyle(builder);
					
					// Kept in a variable because the same listener is also registered with
					// DisplayController.trackDialogListener after the dialog is shown.
					final DialogInterface.OnDismissListener dismissListener =
						new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								onDialogClosed();
								clearDialog();
							}
						};
					
					builder.setOnDismissListener(dismissListener);
					
					builder.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								onDialogClosed();
								clearDialog();
							}
						}
					);
					
					final View v = activity.getLayoutInflater().inflate(R.layout.dialog_track_upload, null);
					builder.setView(v);
					
					// Must be assigned before bindViews and updateDialogViews, because both do
					// nothing while dialogView is null.
					this.dialogView = v;
					
					bindViews();
					updateDialogViews();
					
					dialog = builder.show();
					
					DisplayController.trackDialogListener(activity, dialog, dismissListener);
				}
			}
		}
	}
	
	public void onDialogClosed()
	{
		
	}
	
	/**
	 * Hides all three sign-in controls, then shows only the ones that belong to the selected
	 * service. hasToken decides whether the share button is enabled and whether the user name
	 * stays visible.
	 */
	public void updateDialogViews()
	{
		synchronized (lock)
		{
			try
			{
				final View v = dialogView;
				
				if (null != v)
				{
					final TextView userNameView = v.findViewById(R.id.userName);
					final TextView authButton = v.findViewById(R.id.fitButton);
					final View cancelAuthButton = v.findViewById(R.id.stravaLoginButton);
					final View disconnectAuthButton = v.findViewById(R.id.stravaDisconnectButton);
					
					ViewUtils.setVisible(authButton, false);
					ViewUtils.setVisible(cancelAuthButton, false);
					ViewUtils.setVisible(disconnectAuthButton, false);
					
					boolean hasToken = false;
					
					if (2 == service)
					{
						hasToken = StravaAuth.hasStravaToken();
					}
					else
					{
						hasToken = StravaAuth.hasFitnessPermission();
						
						ViewUtils.setVisible(authButton, true);
					}
					
					if (2 != service)
					{
						ActivityCloudAccounts.updateGoogleFitState(
							activity,
							this,
							1,
							authButton,
							userNameView
						);
					}
					else
					{
						ActivityCloudAccounts.updateStravaState(
							activity,
							this,
							AppUtils.getCachedString(R.string.stravaRedirectUri2),
							10,
							cancelAuthButton,
							disconnectAuthButton,
							userNameView
						);
					}
					
					// A non-null tag switches the button label to the share-again text.
					final String shareTag = TrackInfo.getTag(track, service);
					
					final Button btnShare = v.findViewById(R.id.shareButton);
					final View tvStravaExtra = v.findViewById(R.id.stravaExtraLayout);
					
					if (2 == service)
					{
						ViewUtils.setVisible(tvStravaExtra, true);
					}
					else
					{
						ViewUtils.setVisible(tvStravaExtra, false);
					}
					
					if (null != btnShare)
					{
						if (2 != service)
						{
							ViewUtils.setBackgroundResource(btnShare, R.drawable.google_fit_button_bg);
						}
						else
						{
							ViewUtils.setBackgroundResource(btnShare, R.drawable.strava_button_bg);
						}
						
						if (null != shareTag)
						{
							btnShare.setText(R.string.dialogTrackUploadShareAgainButton);
						}
						else
						{
							btnShare.setText(R.string.dialogTrackUploadShareButton);
						}
						
						// The share button can be pressed only once the chosen service has a token
						// or fitness permission.
						ViewUtils.setEnabled(btnShare, hasToken);
					}
					
					if (! hasToken)
					{
						ViewUtils.setVisible(userNameView, false);
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Field state is reset by the listeners attached in showDialog once the dialog closes, not
	 * here.
	 */
	public void dismissDialog()
	{
		synchronized (lock)
		{
			ViewUtils.cancel(dialog);
		}
	}
	
	/**
	 * Builds a horizontal, determinate progress dialog that the back key can cancel but a touch
	 * outside cannot. Closing it in either way cancels the task with cancel(false) if the task has
	 * not already been cancelled; only the cancel path shows the cancelled toast.
	 */
	ProgressDialogBuilder createProgressDialog(Activity activity, final UploadTask task)
	{
		final ProgressDialogBuilder progressDialogBuilder = UiUtils.createSettingsDialog(activity);
		
		progressDialogBuilder.setTitleText(AppUtils.getCachedString(R.string.dialogTrackUploadWaitTitle));
		progressDialogBuilder.setMessageText(AppUtils.getCachedString(R.string.dialogTrackUploadPreparing));
		progressDialogBuilder.setIndeterminate(false);
		progressDialogBuilder.setHorizontal(true);
		progressDialogBuilder.setCancelable(true);
		progressDialogBuilder.setCanceledOnTouchOutside(false);
		
		final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface di)
			{
				progressShowing = false;
				
				if (!task.isCancelled())
				{
					task.cancel(false);
					
					TrackingManager.showToastText(R.string.toastCancelled);
				}
			}
		};
		
		final DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface di)
			{
				progressShowing = false;
				
				if (!task.isCancelled())
				{
					task.cancel(false);
				}
			}
		};
		
		final DialogInterface.OnShowListener onShow = new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface di)
			{
				progressShowing = true;
			}
		};
		
		progressDialogBuilder.setOnCancelListener(onCancel);
		progressDialogBuilder.setOnDismiss(onDismiss);
		progressDialogBuilder.setOnShowListener(onShow);
		
		progressDialogBuilder.build();
		
		return progressDialogBuilder;
	}
	
	/**
	 * Copies the current selections into upParams. storageId takes the service value, sessionId
	 * takes the activity type, and the title is always the default description string.
	 */
	public void uploadTrack(final Activity activity, final ProgressDialogBuilder ui, final UploadTask task, final UploadParams upParams)
	{
		if (canUpload())
		{
			upParams.activity = null;
			upParams.storageId = service;
			upParams.sessionId = activityType;
			upParams.title = AppUtils.getCachedString(R.string.trackUploadDescriptionDefault);
			upParams.description = description;
			upParams.listener = new StorageUploadListener(this);
			upParams.commute = commute;
			upParams.ui = ui;
			upParams.files = callback;
			upParams.storage = track;
			upParams.context = activity;
			
			StravaAuth.startTask(task, upParams, activityType);
		}
	}
	
	/**
	 * Does nothing when the token is null; otherwise it builds fresh params carrying only the
	 * token and lets uploadTrack fill in the rest.
	 */
	public void uploadTrackNamed(final Activity activity, final ProgressDialogBuilder ui, final UploadTask task, String accessToken)
	{
		if (null != accessToken)
		{
			final UploadParams upParams = new UploadParams(null);
			
			upParams.accessToken = accessToken;
			
			uploadTrack(activity, ui, task, upParams);
		}
	}
	
	/**
	 * The same task instance goes to the progress dialog and to the upload, so closing that dialog
	 * cancels this upload.
	 */
	public void uploadWithProgress(Activity activity)
	{
		final FitUploadTask task = new FitUploadTask();
		final UploadParams upParams = new UploadParams(null);
		
		uploadTrack(activity, createProgressDialog(activity, task), task, upParams);
	}
	
	/**
	 * Reflects the dialog field under the lock, not the window's own state.
	 */
	public boolean isDialogShowing()
	{
		synchronized (lock)
		{
			return null != dialog;
		}
	}
	
	public boolean canUpload()
	{
		return true;
	}
	
	public void setCallback(FileUtils.FileSet callback)
	{
		this.callback = callback;
	}
	
	private static class ServiceAdapter extends ArrayAdapter<String> implements SpinnerAdapter
	{
		public ServiceAdapter(Context context, int resource, List<String> objects)
		{
			super(context, resource, objects);
		}
		
		/**
		 * Position 1 maps to service 2 and every other position maps to 1, so an unexpected
		 * position falls back to Google Fit.
		 */
		public static int serviceFromPosition(int position)
		{
			switch (position)
			{
				case 1:
					return 2;
				
				default:
					return 1;
			}
		}
		
		/**
		 * The inverse of serviceFromPosition; any service other than 2 maps to position 0.
		 */
		public static int positionFromService(int service)
		{
			switch (service)
			{
				case 2:
					return 1;
				
				default:
					return 0;
			}
		}
		
		/**
		 * Drop-down rows reuse the same row layout and binding as the closed spinner.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View spinnerRow = convertView;
			
			if (null == spinnerRow)
			{
				// The cast requires an Activity context, which bindViews supplies.
				final Activity activity = (Activity) getContext();
				
				final LayoutInflater inflater = activity.getLayoutInflater();
				
				if (null != inflater)
				{
					spinnerRow = inflater.inflate(R.layout.upload_services_row, parent, false);
					
					if (null != spinnerRow)
					{
						final ServiceRowHolder holder = new ServiceRowHolder();
						
						holder.icon = spinnerRow.findViewById(R.id.icon);
						holder.text = spinnerRow.findViewById(R.id.text);
						
						spinnerRow.setTag(holder);
					}
				}
			}
			
			if (null != spinnerRow)
			{
				final ServiceRowHolder holder = (ServiceRowHolder) spinnerRow.getTag();

				if (null != holder)
				{
					if (null != holder.icon)
					{
						// Icons follow the order in which bindViews adds the services: Google Fit
						// at 0 and Strava at 1.
						switch (position)
						{
							case 1:
							{
								ViewUtils.setImageBitmap(holder.icon, TrackingManager.getBitmap(getContext(), R.drawable.strava_symbol, null));
								break;
							}
							
							default:
							case 0:
							{
								ViewUtils.setImageBitmap(holder.icon, TrackingManager.getBitmap(getContext(), R.drawable.google_fit_symbol, null));
								break;
							}
						}
					}

					if (null != holder.text)
					{
						final String s = getItem(position);
						
						ViewUtils.setText(holder.text, MyUtils.toDisplayText(s));
					}
				}
			}
			
			return spinnerRow;
		}
	}
	
	private static class ActivityTypeAdapter extends ArrayAdapter<String> implements SpinnerAdapter
	{
		public ActivityTypeAdapter(Context context, int resource, List<String> objects)
		{
			super(context, resource, objects);
		}
		
		/**
		 * Positions 1 to 9 map to position plus one, position 10 maps to 1111, and anything else,
		 * including 0, maps to 1.
		 */
		public static int activityTypeFromPosition(int position)
		{
			switch (position)
			{
				case 1:
					return 2;
				
				case 2:
					return 3;
				
				case 3:
					return 4;
				
				case 4:
					return 5;
				
				case 5:
					return 6;
				
				case 6:
					return 7;
				
				case 7:
					return 8;
				
				case 8:
					return 9;
				
				case 9:
					return 10;
				
				case 10:
					return 1111;
				
				default:
					return 1;
			}
		}
		
		/**
		 * The inverse of activityTypeFromPosition; for example, 1111 maps to 10 and back to 1111,
		 * and any unlisted type such as 0 maps to position 0 and then to type 1.
		 */
		public static int positionFromActivityType(int activityType)
		{
			switch (activityType)
			{
				case 2:
					return 1;
				
				case 3:
					return 2;
				
				case 4:
					return 3;
				
				case 5:
					return 4;
				
				case 6:
					return 5;
				
				case 7:
					return 6;
				
				case 8:
					return 7;
				
				case 9:
					return 8;
				
				case 10:
					return 9;
				
				case 1111:
					return 10;
				
				default:
					return 0;
			}
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View spinnerRow = convertView;
			
			if (null == spinnerRow)
			{
				final Activity activity = (Activity) getContext();
				
				final LayoutInflater inflater = activity.getLayoutInflater();
				
				if (null != inflater)
				{
					spinnerRow = inflater.inflate(R.layout.fitness_activity_type_row, parent, false);
					
					if (null != spinnerRow)
					{
						final ActivityRowHolder holder = new ActivityRowHolder();
						
						holder.icon = spinnerRow.findViewById(R.id.icon);
						holder.text = spinnerRow.findViewById(R.id.text);
						
						spinnerRow.setTag(holder);
					}
				}
			}
			
			if (null != spinnerRow)
			{
				final ActivityRowHolder holder = (ActivityRowHolder) spinnerRow.getTag();

				if (null != holder)
				{
					if (null != holder.icon)
					{
						// The accent colour is read once per row and used to tint whichever icon
						// is chosen.
						final int c = TrackingManager.getAccentColor();
						
						switch (position)
						{
							case 1:
							{
								ViewUtils.setVisibility(holder.icon, View.VISIBLE);
								ViewUtils.setImageBitmap(holder.icon, loadBitmap(getContext(), R.drawable.activity_run, c));
								break;
							}
							
							case 2:
							{
								ViewUtils.setVisibility(holder.icon, View.VISIBLE);
								ViewUtils.setImageBitmap(holder.icon, loadBitmap(getContext(), R.drawable.activity_walk, c));
								break;
							}
							
							case 0:
							{
								ViewUtils.setVisibility(holder.icon, View.VISIBLE);
								ViewUtils.setImageBitmap(holder.icon, loadBitmap(getContext(), R.drawable.activity_bike, c));
								break;
							}
							
							// Rows past position 2 get no icon; setting GONE matters because a
							// recycled row may still show the icon from an earlier position.
							default:
							{
								ViewUtils.setVisibility(holder.icon, View.GONE);
								break;
							}
						}
					}

					if (null != holder.text)
					{
						final String s = getItem(position);
						
						ViewUtils.setText(holder.text, MyUtils.toDisplayText(s));
					}
				}
			}
			
			return spinnerRow;
		}
	}
}
