/*
 * Shows a screen for connecting and disconnecting Google Fit and Strava accounts and for choosing
 * a power-data upload mode. onStart calls refreshStatus, which redraws both account sections from
 * the last signed-in Google account and from the stored Strava athlete JSON. Swipe-to-refresh and
 * Strava auth intents (handled in onResume and onNewIntent) lead into the same refresh through
 * refreshCallback and refreshingListener. The static update and disconnect helpers take their
 * views and an optional TrackUploader as arguments rather than using this activity's fields. When
 * an uploader is given, connected-state disconnect buttons are hidden and account changes are
 * forwarded to its updateDialogViews.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.SingleChoiceDialog;

import app.collect.JsonHelper;
import app.strava.StravaAuth;
import app.strava.TrackUploader;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;

import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

public class ActivityCloudAccounts extends BaseActivity
{
    private volatile ActionBar actionBar = null;

    private TextView fitButton = null;
    private View stravaLoginButton = null;
    private View stravaDisconnectButton = null;
    private SwipeRefreshLayout swipeRefresh = null;

    private TextView fitUserName = null;
    private TextView stravaUserName = null;

    /**
     * Handed to StravaAuth.handleAuthIntent; when run, it redraws both account sections through
     * refreshStatus.
     */
    private final RefreshRunnable refreshCallback = new RefreshRunnable()
    {
        @Override
        public void run()
        {
            runRefresh();
        }
    };

    /**
     * Also handed to StravaAuth.handleAuthIntent; refreshStatus calls it with false to stop the
     * swipe spinner once the views are redrawn.
     */
    private final RefreshingListener refreshingListener = new RefreshingListener()
    {
        @Override
        public void onRefreshing(boolean isRefreshing)
        {
            onRefreshingChanged(isRefreshing);
        }
    };


    /**
     * Obtained in onCreate and released through ServiceMain.unbindNoop in onDestroy, then cleared.
     */
    private volatile ServiceConnection serviceConnection3 = null;

    /**
     * Set in onCreate before the relaunch check and cleared in onDestroy.
     */
    private volatile TrackingManager appHelper = null;


    private static final Object lock = new Object();


    public interface RefreshRunnable extends Runnable {}
    public interface RefreshingListener
    {
        void onRefreshing(boolean isRefreshing);
    }


    private Drawable loadTintedIcon(Context ctx, int resId, Integer color)
    {
        return TrackingManager.createIconDrawable2(ctx, resId, color);
    }

    /**
     * When TrackingManager.findActivityOfClass returns an activity, this one finishes and removes
     * its task, then starts the given intent (or a new one for this class) in a new task and
     * returns true so the caller can stop its setup. setFlags replaces every flag the given intent
     * already had with FLAG_ACTIVITY_NEW_TASK alone. Returns false and does nothing when no
     * activity is found.
     */
    public static boolean relaunchInNewTask(Activity activity, Intent intent, Bundle savedInstanceState)
    {
        Activity oldActivity = TrackingManager.findActivityOfClass(activity);
        if(oldActivity != null)
        {
            activity.finishAndRemoveTask();

            Intent newIntent = (intent != null ? intent : new Intent(activity.getApplicationContext(), activity.getClass()));
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(newIntent);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Each of the two items stores its mode (0 or 1) in AppPrefs and then refreshes the summary
     * text under the policy button.
     */
    private void showPowerUploadPolicyDialog()
    {
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);

        dialog.setTitle(R.string.cloudAccountsPowerUploadPolicyTitle);

        dialog.addItem(R.string.cloudAccountsPowerUploadPolicy_0, new Runnable()
        {
            @Override
            public void run()
            {
                AppPrefs.setTrackUploadPowerDataMode(0);

                onPowerPolicyChanged();
            }
        });

        dialog.addItem(R.string.cloudAccountsPowerUploadPolicy_1, new Runnable()
        {
            @Override
            public void run()
            {
                AppPrefs.setTrackUploadPowerDataMode(1);

                onPowerPolicyChanged();
            }
        });

        // Mode 1 checks the second item; any other stored mode checks the first.
        dialog.setCheckedItem(AppPrefs.getTrackUploadPowerDataMode() == 1 ? 1 : 0);

        dialog.build();
    }

    /**
     * Uses the same mapping as the dialog: a stored mode of 1 shows the policy_1 text, and any
     * other value shows policy_0.
     */
    private void updatePowerUploadPolicyText()
    {
        int powerPolicyString = (AppPrefs.getTrackUploadPowerDataMode() == 1 ? R.string.cloudAccountsPowerUploadPolicy_1 : R.string.cloudAccountsPowerUploadPolicy_0);
        TextView view = findViewById(R.id.powerUploadPolicyText);
        ViewUtils.setText(view, powerPolicyString);
    }

    private void onPowerPolicyChanged()
    {
        updatePowerUploadPolicyText();
    }


    /**
     * The account counts as connected when the last signed-in Google account holds the
     * fitnessOptions permissions. Connected: the button becomes a disconnect button with a
     * confirmation listener, the display name is shown, and the button is hidden whenever an
     * uploader is passed. Not connected: the button becomes a connect button that starts sign-in
     * with requestCode, and the name is cleared and hidden. A null button or name view is
     * tolerated through ViewUtils and the null checks.
     */
    public static void updateGoogleFitState(Activity activity, TrackUploader trackUploader, int requestCode, TextView button, TextView userNameView)
    {
        final GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(activity);
        if(GoogleSignIn.hasPermissions(gsa, StravaAuth.fitnessOptions))
        {
            ViewUtils.setText(button, R.string.accountDisconnect);

            CharSequence userName = gsa.getDisplayName();
            ViewUtils.setText(userNameView, userName);
            ViewUtils.setVisible(userNameView, true);

            if(button != null)
                button.setOnClickListener(new GoogleFitDisconnectListener(activity, trackUploader, requestCode, button, userNameView));

            if(trackUploader != null)
                ViewUtils.setVisible(button, false);
            else
                ViewUtils.setVisible(button, true);
        }
        else
        {
            ViewUtils.setVisible(button, true);

            ViewUtils.setText(button, R.string.googleFitConnectButton);

            ViewUtils.setText(userNameView, "");
            ViewUtils.setVisible(userNameView, false);

            if(button != null)
            {
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        StravaAuth.requestSignIn(activity, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Joins the two parts with a single space, so "Ana" and "Lee" give "Ana Lee", and "Ana" with
     * "" gives "Ana " with a trailing space.
     */
    public static String formatName(String fName, String lName)
    {
        return MyUtils.safeString(fName) + " " + MyUtils.safeString(lName);
    }

    /**
     * The click listeners are attached first, whatever the state. Strava counts as connected only
     * when a stored athlete summary exists and parses to a non-null JSON object.
     */
    public static void updateStravaState(Activity activity, TrackUploader trackUploader, String uri, int requestCode, View loginButton, View disconnectButton, TextView userNameView)
    {
        if(loginButton != null)
        {
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StravaAuth.launchAuthorization(activity, uri, requestCode, true);
                }
            });
        }

        if(disconnectButton != null)
            disconnectButton.setOnClickListener(new StravaDisconnectListener(activity, trackUploader, uri, loginButton, disconnectButton, userNameView));

        // Holds the parsed athlete; it stays null when no summary is stored or the parse yields
        // null.
        JSONObject[] stravaAuthAthlete = { null };
        final String athleteStr = AppPrefs.getStravaAthleteSummary();
        if(athleteStr != null)
            stravaAuthAthlete[0] = JsonHelper.parseJson(athleteStr);


        // Connected: the login button is hidden, and the disconnect button is shown only when no
        // uploader is passed.
        if(stravaAuthAthlete[0] != null)
        {
            ViewUtils.setVisible(loginButton, false);

            if(trackUploader != null)
                ViewUtils.setVisible(disconnectButton, false);
            else
                ViewUtils.setVisible(disconnectButton, true);
        }
        else
        {
            ViewUtils.setVisible(loginButton, true);
            ViewUtils.setVisible(disconnectButton, false);
        }


        // Missing "firstname" or "lastname" keys fall back to ""; any exception leaves the name
        // view as it was.
        if(stravaAuthAthlete[0] != null)
        {
            try
            {
                final String firstName = JsonHelper.getStringOr(stravaAuthAthlete[0], "firstname", "");
                final String lastName = JsonHelper.getStringOr(stravaAuthAthlete[0], "lastname", "");
                final String userName = formatName(firstName, lastName);
                ViewUtils.setText(userNameView, userName);
                ViewUtils.setVisible(userNameView, true);
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            ViewUtils.setText(userNameView, "");
            ViewUtils.setVisible(userNameView, false);
        }
    }

    /**
     * Runs StravaAuth.deauthorizeStrava as the main step of an AsyncTasks task. The after-step
     * then redraws the Strava views with request code 10 and notifies the uploader.
     */
    public static void disconnectStrava(Activity activity, TrackUploader trackUploader, String uri, View loginButton, View disconnectButton, TextView userNameView, RefreshingListener refreshingListener)
    {
        AsyncTasks.createRunnableTask(new Runnable()
        {
            @Override
            public void run()
            {
                // Before
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // Main
                StravaAuth.deauthorizeStrava();
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // After
                updateStravaState(activity, trackUploader, uri, 10, loginButton, disconnectButton, userNameView);

                notifyAccountChanged(trackUploader);
            }
        });
    }

    /**
     * Forwards to the uploader's updateDialogViews and does nothing for null, which is the case on
     * this screen.
     */
    private static void invokeAccountCallback(TrackUploader uploader)
    {
        if(uploader != null)
            uploader.updateDialogViews();
    }

    static void notifyAccountChanged(TrackUploader uploader)
    {
        invokeAccountCallback(uploader);
    }

    private void runRefresh()
    {
        refreshStatus();
    }

    /**
     * Passes a null uploader, so connected accounts keep their disconnect buttons visible. Request
     * code 1 (Google Fit) matches the check in onActivityResult, and 10 is used for Strava. The
     * refresh is synchronous, so the spinner is stopped right after it.
     */
    private void refreshStatus()
    {
        updateGoogleFitState(this, null, 1, fitButton, fitUserName);
        updateStravaState(this, null, AppUtils.getCachedString(R.string.stravaRedirectUri), 10, stravaLoginButton, stravaDisconnectButton, stravaUserName);
        refreshingListener.onRefreshing(false);
    }

    private void onRefreshingChanged(boolean isRefreshing)
    {
        setRefreshing(isRefreshing);
    }

    private void setRefreshing(boolean isRefreshing)
    {
        if(swipeRefresh != null)
            swipeRefresh.setRefreshing(isRefreshing);
    }

    /**
     * Every result is passed to StravaAuth first. The Google Fit section is redrawn only for
     * RESULT_OK with request code 1, the code the connect button uses, and any exception from that
     * redraw is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        StravaAuth.onActivityResult(this, null, requestCode, resultCode, data);

        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1))
        {
            try
            {
                updateGoogleFitState(this, null, 1, fitButton, fitUserName);
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appHelper = TrackingManager.getOrCreate(this);

        // Returns before any view is bound, so the view fields stay null for an instance that is
        // relaunched.
        if(ActivityCloudAccounts.relaunchInNewTask(this, getIntent(), savedInstanceState))
            return;

        TrackingManager.registerActivity(this);

        ActivitySettings.initAppState(this);

        ActivityMain.configureSystemBars(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_accounts);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 30 and above, the top layout is padded by the system bar insets each time insets
        // are dispatched, and requestApplyInsets triggers the first pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View topLayout = findViewById(R.id.topLayout);
            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    v.onApplyWindowInsets(insets);

                    Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars());
                    v.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);

                    return insets;
                }
            });

            topLayout.requestApplyInsets();
        }

        serviceConnection3 = ServiceMain.getNoConnection(this);

        fitButton = findViewById(R.id.fitButton);
        stravaLoginButton = findViewById(R.id.stravaLoginButton);
        stravaDisconnectButton = findViewById(R.id.stravaDisconnectButton);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        fitUserName = findViewById(R.id.fitUserName);
        stravaUserName = findViewById(R.id.stravaUserName);

        // The summary text is set before the button that opens the policy dialog is wired up.
        updatePowerUploadPolicyText();
        ViewUtils.setClickListener(findViewById(R.id.powerUploadPolicyButton), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPowerPolicyClick();
            }
        });

        // A pull runs the same refresh as onStart, and refreshStatus ends it by turning the
        // spinner off.
        if(swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    runRefresh();
                }
            });

            swipeRefresh.setColorSchemeResources(R.color.primaryColor);
        }
    }

    private void onPowerPolicyClick()
    {
        showPowerUploadPolicyDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_accounts, menu);

        setInfoMenuIcon(menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        TrackingManager.removeActivity(this);
        appHelper = null;

        ServiceMain.unbindNoop(this, serviceConnection3);
        serviceConnection3 = null;
    }

    /**
     * setIntent comes first so that handleAuthIntent, and any later onResume, read the newly
     * delivered intent rather than the old one.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        StravaAuth.handleAuthIntent(this, getIntent(), null, refreshCallback, refreshingListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.actionInfo)
        {
            showInfo();

            return true;
        }
        else if(id == android.R.id.home)
        {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        TrackingManager.runIdleTasks();
    }

    /**
     * The current intent is handed to StravaAuth on every resume, together with the refresh
     * callback and the spinner listener.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        StravaAuth.handleAuthIntent(this, getIntent(), null, refreshCallback, refreshingListener);
    }

    /**
     * Redraws both account sections each time the screen becomes visible, for example when
     * returning from a sign-in flow.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        refreshStatus();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    /**
     * Tints the info icon with a colour read from resources, falling back to white.
     */
    private void setInfoMenuIcon(Menu menu)
    {
        if(menu != null)
        {
            final int color = AppUtils.getInteger(this, R.color.profilesListMenuIconTintColor, Color.WHITE);

            MenuItem item = menu.findItem(R.id.actionInfo);
            Drawable getIt = loadTintedIcon(this, R.drawable.ic_info, color);
            item.setIcon(getIt);
        }
    }

    /**
     * Opens an icon dialog with the info title, the cloud-accounts help text and a tinted info
     * icon.
     */
    private void showInfo()
    {
        int info = R.string.cloudAccountsInfo;

        int iconId = R.drawable.ic_info;
        Drawable icon = TrackingManager.getTintedDrawable(this, iconId);

        int title = R.string.menuInfo;
        ActivitySummary.showIconDialog(this, title, info, icon);
    }
}
