/*
 * Hosts the settings screen. onCreate initializes preferences and registers the activity with
 * TrackingManager. It then sets up the toolbar and system-bar padding, and places a
 * SettingsFragment in the preference container when the launching intent carries one of the
 * recognized settings actions. Static helpers let other screens show confirmation alerts that
 * close themselves, share the app link, read unit choices and wire up preferences without null
 * checks. Back presses go first to the registered BackPressListener objects, and the activity's
 * own back handling runs only when none of them reports the event as handled.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.map.MapController;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.DrawableProvider;
import app.util.AppUtils;
import app.util.UiUtils;

import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.PreferenceWithIcon;

import java.util.Set;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySettings
	extends BaseActivity
{
	/**
	 * Static. It is set from TrackingManager.getOrCreate in onCreate and cleared to null in
	 * onDestroy.
	 */
	private static TrackingManager appHelper = null;

	/**
	 * Holds the connection returned by ServiceMain.getNoConnection in onCreate. onDestroy passes
	 * it to ServiceMain.unbindNoop and then sets it to null.
	 */
	private volatile ServiceConnection serviceConnection7 = null;

	/**
	 * Guarded by synchronizing on the set itself in onCreate, addBackPressListener,
	 * removeBackPressListener and onBackPressed. addBackPressListener also skips a listener that
	 * is already present, so each listener is held once.
	 */
	private final Set<BackPressListener> backPressListeners = new ArraySet<BackPressListener>();

	public interface BackPressListener
	{
		/**
		 * Returns true when the listener consumed the back press; onBackPressed combines the
		 * results of all listeners.
		 */
		boolean onBackPressed2();
	}

	/**
	 * Shows a caution dialog about barometric altitude; nothing happens when activityContext is
	 * null. The positive button runs confirmation, while the negative button and any dismissal run
	 * cancel, each through ThreadUtils.runSafe. The dialog is handed to an AutoDismisser with a
	 * delay, rather than shown directly.
	 */
	public static void showBarometricAltitudeAlert(final Activity activityContext, final Runnable confirmation, final Runnable cancel)
	{
		if (activityContext != null)
		{
			// Display an alert
			ConfirmDialog confirmDialog = new ConfirmDialog(activityContext);
			confirmDialog.setTitleText(AppUtils.getCachedString(R.string.cautionTitle));
			confirmDialog.setMessageText(AppUtils.getCachedString(R.string.prefBarometricAltitudeDisableAlert));
			confirmDialog.setIcon(TrackingManager.createIconDrawable2(activityContext, R.drawable.ic_dialog_alert, null));

			confirmDialog.setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(confirmation);
				}
			});

			confirmDialog.setOnNegative(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(cancel);
				}
			});

			confirmDialog.setOnDismiss(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Dismissal also runs cancel, so closing the dialog in any way other than the
					// positive button counts as a refusal.
					ThreadUtils.runSafe(cancel);
				}
			});

			AlertDialog alert = confirmDialog.build();

			// Prepare an auto-dismisser
			AutoDismisser autoDismisser = new AutoDismisser(TrackingManager.getUiHandler());
			// The delay is in milliseconds: five seconds here, against ten for the activity
			// recognition alert.
			autoDismisser.setDelay(5000L);
			autoDismisser.setDialog(alert);

			// Show the dialog and start the auto-dismisser
			autoDismisser.start();
		}
	}

	/**
	 * Same flow as showBarometricAltitudeAlert, but with the activity recognition note as the
	 * message and a 10000 ms auto-dismiss delay.
	 */
	public static void showActivityRecognitionAlert(final Activity activityContext, final Runnable confirmation, final Runnable cancel)
	{
		if (activityContext != null)
		{
			// Display an alert
			ConfirmDialog confirmDialog = new ConfirmDialog(activityContext);
			confirmDialog.setTitleText(AppUtils.getCachedString(R.string.cautionTitle));
			confirmDialog.setMessageText(AppUtils.getCachedString(R.string.prefActivityRecognitionNoteSummary));
			confirmDialog.setIcon(TrackingManager.createIconDrawable2(activityContext, R.drawable.ic_dialog_alert, null));

			confirmDialog.setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(confirmation);
				}
			});

			confirmDialog.setOnNegative(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(cancel);
				}
			});

			confirmDialog.setOnDismiss(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					ThreadUtils.runSafe(cancel);
				}
			});

			AlertDialog alert = confirmDialog.build();

			// Prepare an auto-dismisser
			AutoDismisser autoDismisser = new AutoDismisser(TrackingManager.getUiHandler());
			autoDismisser.setDelay(10000L);
			autoDismisser.setDialog(alert);

			// Show the dialog and start the auto-dismisser
			autoDismisser.start();
		}
	}

	/**
	 * Same flow as showBarometricAltitudeAlert, but with the location-prohibit message and a 5000
	 * ms delay.
	 */
	public static void showProhibitLocationAlert(final Activity activityContext, final Runnable confirmation, final Runnable cancel)
	{
		if (activityContext != null)
		{
			// Display an alert
			ConfirmDialog confirmDialog = new ConfirmDialog(activityContext);
			confirmDialog.setTitleText(AppUtils.getCachedString(R.string.cautionTitle));
			confirmDialog.setMessageText(AppUtils.getCachedString(R.string.prefProhibitLocationAlertInfo));
			confirmDialog.setIcon(TrackingManager.createIconDrawable2(activityContext, R.drawable.ic_dialog_alert, null));

			confirmDialog.setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(confirmation);
				}
			});

			confirmDialog.setOnNegative(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(cancel);
				}
			});

			confirmDialog.setOnDismiss(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					ThreadUtils.runSafe(cancel);
				}
			});

			AlertDialog alert = confirmDialog.build();

			// Prepare an auto-dismisser
			AutoDismisser autoDismisser = new AutoDismisser(TrackingManager.getUiHandler());
			autoDismisser.setDelay(5000L);
			autoDismisser.setDialog(alert);

			// Show the dialog and start the auto-dismisser
			autoDismisser.start();
		}
	}

	/**
	 * Opens the system chooser with a plain-text ACTION_SEND carrying the share subject and the
	 * app link strings. Any exception from starting it, such as when no app can receive it, is
	 * swallowed.
	 */
	public static void shareApp(Activity activityContext)
	{
		if (activityContext != null)
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, activityContext.getText(R.string.share_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, activityContext.getText(R.string.app_link));

			try
			{
				activityContext.startActivity(Intent.createChooser(sendIntent, activityContext.getText(R.string.share_title)));
			}
			catch (Exception ex)
			{
				// Do nothing
			}
		}
	}

	/**
	 * Delegates to Prefs, unlike the isMetric helpers below, which read
	 * TrackingManager.settings.units.
	 */
	public static int getUnitSystem()
	{
		return Prefs.getUnitSystem();
	}

	/**
	 * Called from onStart, so besides setting the volume stream it reapplies the system bar
	 * configuration each time the activity becomes visible.
	 */
	private void setupVolumeControl()
	{
		ActivityMain.configureSystemBars(this);

		// Set volume control to unconditionally adjust media tone levels
		// This happens when no music is playing and also without
		// waking up the screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Each isMetric helper returns the negation of its imperial flag in
	 * TrackingManager.settings.units. Temperature uses the otherImperial flag.
	 */
	public static boolean isMetricAltitude()
	{
		return !TrackingManager.settings.units.altitudeImperial;
	}

	public static boolean isMetricSpeed()
	{
		return !TrackingManager.settings.units.speedImperial;
	}

	public static boolean isMetricDistance()
	{
		return !TrackingManager.settings.units.distanceImperial;
	}

	public static boolean isMetricTemperature()
	{
		return !TrackingManager.settings.units.otherImperial;
	}

	public static boolean isMetricWeight()
	{
		return !TrackingManager.settings.units.weightImperial;
	}

	/**
	 * Returns the stored energy unit code as it is, with no metric/imperial mapping.
	 */
	public static int getEnergyUnits()
	{
		return TrackingManager.settings.units.energyUnits;
	}

	/**
	 * Opens the sub-screen with the key resolved from resKeyId, as a click on it would; no-op when
	 * root is null or no preference has that key.
	 */
	public static void openPreference(PreferenceScreen root, int resKeyId)
	{
		if (root != null)
		{
			Preference preference = root.findPreference(Prefs.getKey(resKeyId));

			if (preference != null)
			{
				preference.performClick();
			}
		}
	}

	/**
	 * Renders the icon through PreferenceWithIcon.renderIcon using the shared bitmap cache, then
	 * wraps it in a BitmapDrawable built with the context's resources so it takes their display
	 * density. If rendering returns null, the preference keeps its current icon. A null context,
	 * cache or preference makes this a no-op.
	 */
	public static void setPreferenceIcon(final Context context, final BitmapCache bitmaps, final Preference pref, final int iconResId, final Integer tintColor)
	{
		if (context != null && bitmaps != null && pref != null)
		{
			final Bitmap bm = PreferenceWithIcon.renderIcon(context, bitmaps, iconResId, tintColor);
			if (bm != null)
			{
				BitmapDrawable abstractedBitmap = new BitmapDrawable(context.getResources(), bm);
				pref.setIcon(abstractedBitmap);
			}
		}
	}

	public static void setPreferenceChangeListener(Preference pref, Preference.OnPreferenceChangeListener listener)
	{
		if (pref != null)
		{
			pref.setOnPreferenceChangeListener(listener);
		}
	}

	public static void setPreferenceClickListener(Preference pref, Preference.OnPreferenceClickListener listener)
	{
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(listener);
		}
	}

	/**
	 * Only preferences that implement DrawableProvider accept the action. For any other type,
	 * including null, the action is dropped without running.
	 */
	public static void setPreferenceAction(Preference pref, Runnable action)
	{
		if (pref instanceof DrawableProvider)
		{
			((DrawableProvider) pref).post(action);
		}
	}

	/**
	 * Applies the stored app visual theme (0 follows the system, 1 day, 2 night) as the night mode
	 * of the activity's DayNight theme.
	 */
	public static void applyTheme(Activity activity)
	{
		MyUtils.applyVisualTheme(AppSettings.getAppVisualThemeMode(), activity, Constants.isTestMode());
	}

	public static void initAppState(Activity activityContext)
	{
		// Applies the keep-screen-on and show-above-lockscreen preferences to the activity's
		// window. Both this screen and the storage screen call it from onCreate.
		UiUtils.setWindowFlags(activityContext, Prefs.getScreenKeepOn(), Prefs.getAboveLockscreen());
	}

	private void showSettingsFragment()
	{
		// replace removes any fragment already in prefContainer, so one SettingsFragment sits
		// there after each call. Every recognized intent action opens this same fragment.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.prefContainer, new SettingsFragment())
			.commit();
	}

	public void removeBackPressListener(BackPressListener listener)
	{
		if (listener != null)
		{
			synchronized (backPressListeners)
			{
				backPressListeners.remove(listener);
			}
		}
	}

	public void addBackPressListener(BackPressListener listener)
	{
		if (listener != null)
		{
			synchronized (backPressListeners)
			{
				if (!backPressListeners.contains(listener))
				{
					backPressListeners.add(listener);
				}
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 101 is handed to MapController with a completion callback that does nothing.
		if (requestCode == 101)
		{
			MapController.handleActivityResult(this, null, requestCode, resultCode, data, new Runnable()
			{
				@Override
				public void run()
				{
					// Do nothing
				}
			});
		}
		else if (requestCode == 102)
		{
			// Request 102 is a document pick. On success, the URI gets persistent read permission
			// and is saved as a one-element JSON array, replacing the stored routes list. For
			// example, URI u is stored as [{"path":"u"}]. Exceptions are logged rather than
			// raised.
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				try
				{
					Uri uri = data.getData();

					if (uri != null)
					{
						// Make it permanent!
						AppUtils.takeReadUriPermission(uri);

						String uriString = uri.toString();

						JSONArray jsonUris = new JSONArray();
						JSONObject jsonUri = new JSONObject();
						JsonHelper.putString(jsonUri, "path", uriString);
						JsonHelper.appendObject(jsonUris, jsonUri);
						Prefs.setMapRoutesUris(jsonUris);
					}
				}
				catch (Exception ex1)
				{
					DebugLog.logThrowable(ex1);
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Every listener is called even after one returns true, because |= does not short-circuit.
		// The default back handling runs only when none of them returned true, and with no
		// listeners it always runs.
		boolean processed = false;

		synchronized (backPressListeners)
		{
			for (final BackPressListener listener : backPressListeners)
			{
				processed |= listener.onBackPressed2();
			}
		}

		if (!processed)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Prefs must be initialized before initAppState and the other steps below read
		// preferences.
		Prefs.initialize(this);

		synchronized (backPressListeners)
		{
			// Starts each creation with an empty listener set.
			backPressListeners.clear();
		}

		appHelper = TrackingManager.getOrCreate(this);

		TrackingManager.registerActivity(this);

		initAppState(this);

		// Initialize the UI
		setContentView(R.layout.activity_settings);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setTitle(R.string.settingsTitle);
		}

		// On API 30 and newer, topLayout is padded by the system bar insets so content is not
		// drawn under the status and navigation bars. The insets are returned unconsumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			final View view = findViewById(R.id.topLayout);
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets)
				{
					// Lets the view apply its default inset handling first; the padding set just
					// below then overrides it.
					view.onApplyWindowInsets(insets);

					// Segment the needed insets at will:
					final Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

					view.setPadding(bar.left, bar.top, bar.right, bar.bottom);

					return insets;
				}
			});

			// Requests an inset dispatch so the listener runs even if insets were already
			// delivered.
			view.requestApplyInsets();
		}

		// Proceed with the intent (if present)
		Intent intent = getIntent();
		if (intent != null)
		{
			String action = intent.getAction();
			// Only the settingsNew action is cleared from the intent, so a later pass over the
			// same intent will not match it again. The other actions stay on the intent. An intent
			// with no action, or with an unrecognized one, opens no fragment here.
			if (MyUtils.equal("com.dorvero.intent.action.settingsNew", action))
			{
				showSettingsFragment();

				// Remove action from the Intent
				intent.setAction("");
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsDisplayGeneral", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsDisplayScreenSaver", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsDisplaySteadyScreen", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsTracking", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsPowerParams", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsMaps", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsMapsOffline", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsMapsWeather", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsSound", action))
			{
				showSettingsFragment();
			}
			else
			if (MyUtils.equal("com.dorvero.intent.action.settingsUnits", action))
			{
				showSettingsFragment();
			}
		}

		// Get ready to bind service
		serviceConnection7 = ServiceMain.getNoConnection(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds no items; returning true still lets the menu be displayed.
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		TrackingManager.removeActivity(this);

		// Clears the static reference so it does not outlive this activity.
		appHelper = null;

		// Clean up
		ServiceMain.unbindNoop(this, serviceConnection7);
		serviceConnection7 = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The toolbar's up arrow goes through onBackPressed so the back-press listeners see it
		// too.
		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Exceptions from the superclass pause are logged instead of propagating.
		try
		{
			super.onPause();
		}
		catch (Exception ex)
		{
			DebugLog.logThrowable(ex);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Skipped when the activity is already finishing. Otherwise, pending licenses are applied
		// on every start.
		if (!isFinishing())
		{
			setupVolumeControl();

			LicenseManager.applyPendingLicenses(this);
		}
	}

	@Override
	protected void onStop()
	{
		// Any exception in these steps is logged, and the steps after the one that threw are
		// skipped.
		try
		{
			super.onStop();

			TrackingManager.runIdleTasks();

			// Registers or unregisters the Receiver to match the auto-launch-on-GPS preference, so
			// a change made on this screen takes effect when the screen stops.
			if (Prefs.getAutoLaunchOnGps())
			{
				Receiver.register(this);
			}
			else
			{
				Receiver.unregister(this);
			}

			// The interstitial ad is shown only when the activity is finishing, not on a plain
			// stop.
			if (isFinishing())
			{
				AdManager.showInterstitial(this);
			}
		}
		catch (Exception ex)
		{
			DebugLog.logThrowable(ex);
		}
	}
}
