/*
 * Runs the Strava OAuth flow and the Google Fit permission and sign-in helpers, and keeps at most
 * one pending upload task. launchAuthorization stores a mode-plus-nonce state and opens the
 * authorize page. The redirect then reaches handleAuthIntent, which accepts it only when its state
 * matches that stored value. That leads to exchangeCodeForToken, which saves the tokens in
 * AppPrefs and, for mode 11, continues into connectAndStart, ensureValidToken and the track
 * upload. The token calls run on background runnables serialized by syncLock, while cancelLock
 * guards the single pendingTask slot.
 */
package app.strava;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.tracking.OneShotListener;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.AsyncTasks;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.dorvero.urbanbiker.ActivityCloudAccounts;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import lib.com.strava.api.ApiClient;
import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public abstract class StravaAuth {
    /**
     * Shared monitor that the code exchange and the token refresh both take, so their network call
     * and the writes of refresh token, access token and expiry to AppPrefs never interleave.
     */
    private static final Object syncLock = new Object();

    /**
     * Gate for exchangeCodeForToken built from a half-second window in nanoseconds; a call that
     * fails tryPass returns without doing anything.
     */
    private static final ThreadUtils.TimeGate rateLimiter = new ThreadUtils.TimeGate(UnitConverter.secondsToNanos(0.5));

    /**
     * Write access for every Fit data type the app records; signOut, requestSignIn and
     * hasFitnessPermission all use this same set.
     */
    public static final FitnessOptions fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_LOCATION_TRACK, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_POWER_SAMPLE, FitnessOptions.ACCESS_WRITE)
            .build();

    // Pending upload task
    private static final Object cancelLock = new Object();
    /**
     * The one upload task that may be running; it is read and replaced only inside cancelLock and
     * is null when nothing is pending.
     */
    private static volatile UploadTaskBase pendingTask = null;

    private static final ReentrantLock stateLock = new ReentrantLock();

    // The state of this app's last authorization request; only a redirect carrying it is taken, once
    private static volatile String authState = null;

    // Strava API client credentials
    private static final int STRAVA_CLIENT_ID = 0;
    private static final String STRAVA_CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";

    /**
     * Maps the app's numeric activity codes to lowercase labels; 1111 gives "other" and any
     * unlisted code, such as 0 or 11, gives "unknown".
     */
    public static String getActivityName(final int activityType) {
        switch (activityType) {
            case 1:
                return "biking";

            case 2:
                return "running";

            case 3:
                return "walking";

            case 4:
                return "hiking";

            case 5:
                return "swimming";

            case 8:
                return "skateboarding";

            case 7:
                return "sailing";

            case 6:
                return "surfing";

            case 10:
                return "snowboarding";

            case 9:
                return "skiing";

            case 1111:
                return "other";

            default:
                break;
        }

        return "unknown";
    }

    /**
     * Maps the same codes to Strava type strings; 1111 and any unlisted code have no Strava
     * equivalent here, so callers must handle a null result.
     */
    public static String getStravaActivityType(final int activityType) {
        switch (activityType) {
            case 1:
                return lib.com.strava.api.model.ActivityType.RIDE.getValue();

            case 2:
                return lib.com.strava.api.model.ActivityType.RUN.getValue();

            case 3:
                return lib.com.strava.api.model.ActivityType.WALK.getValue();

            case 4:
                return lib.com.strava.api.model.ActivityType.HIKE.getValue();

            case 5:
                return lib.com.strava.api.model.ActivityType.SWIM.getValue();

            case 8:
                return lib.com.strava.api.model.ActivityType.SKATEBOARD.getValue();

            case 7:
                return lib.com.strava.api.model.ActivityType.SAIL.getValue();

            case 6:
                return lib.com.strava.api.model.ActivityType.SURFING.getValue();

            case 10:
                return lib.com.strava.api.model.ActivityType.SNOWBOARD.getValue();

            case 9:
                return lib.com.strava.api.model.ActivityType.ALPINESKI.getValue();

            default:
                break;
        }

        return null;
    }

    /////////////////////////////////////////////////////
    ////////// PUBLIC INTERFACE ABSTRACTION
    /////////////////////////////////////////////////////
    public static void prepare() {
    }

    /**
     * Builds sign-in options carrying the same fitnessOptions extension and signs out through the
     * client made from them; the returned Task reports completion.
     */
    public static Task<Void> signOut(final Activity activity) {
        // Actual sign out method
        final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
                .addExtension(fitnessOptions)
                .build();

        return GoogleSignIn.getClient(activity, signInOptions).signOut();
    }

    // Use this to request a sign-in
    public static void requestSignIn(final Activity activity, final int requestCode) {
        // The fitness scopes plus the "profile" scope are requested in one permission prompt, tied
        // to the last signed-in account and answered with requestCode.
        List<Scope> scopes = fitnessOptions.getImpliedScopes();
        scopes.add(new Scope("profile")); // Add Google sign-in as well

        GoogleSignIn.requestPermissions(
                activity,
                requestCode,
                GoogleSignIn.getLastSignedInAccount(activity),
                scopes.toArray(new Scope[] {})
        );
    }

    public static void resetState() {
        ThreadUtils.lockSafe(stateLock);

        ThreadUtils.unlockIfHeld(stateLock);
    }

    /**
     * Any exception from the Play services check is logged and reported as no permission, so the
     * method returns false instead of throwing.
     */
    public static boolean hasFitnessPermission() {
        boolean isAllowed = false;

        try {
            isAllowed = GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(App.getAppContext()),
                    fitnessOptions);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        return isAllowed;
    }

    /**
     * The stored refresh token, not the access token, counts as the Strava connection; an expired
     * access token can still be renewed from it.
     */
    public static boolean hasStravaToken() {
        return MyUtils.isNotEmpty(AppPrefs.getStravaRefreshToken());
    }

    /**
     * Only the URI path is compared against the paths of the two configured redirect URIs, so
     * scheme, host and query are ignored; a null URI is never a redirect.
     */
    public static boolean isRedirectUri(final Uri uri) {
        return (uri != null && (MyUtils.stringEquals(uri.getPath(), Uri.parse(AppUtils.getCachedString(R.string.stravaRedirectUri)).getPath()) ||
                MyUtils.stringEquals(uri.getPath(), Uri.parse(AppUtils.getCachedString(R.string.stravaRedirectUri2)).getPath())));
    }

    /**
     * Only a RESULT_OK result for request code 2 starts an upload; the uploader's dialog views are
     * refreshed for every result when an uploader is given.
     */
    public static void onActivityResult(final Activity activity, final TrackUploader tu, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    if (tu != null) {
                        try {
                            // Upload errors are logged rather than thrown, so the dialog refresh
                            // below still runs.
                            tu.uploadWithProgress(activity);
                        } catch (Exception e) {
                            DebugLog.logThrowable(e);
                        }
                    }
                    break;
            }
        }

        if (tu != null) {
            tu.updateDialogViews();
        }
    }

    public static void initialize(final Context context) {
        // Nothing to initialize
    }

    /**
     * Takes the redirect from the auth intent and starts the code exchange; for every input,
     * including an unmatched redirect, the method returns null.
     */
    public static String handleAuthIntent(final Activity activity, final Intent intent, final TrackUploader uploader, final ActivityCloudAccounts.RefreshRunnable refreshRunnable, final ActivityCloudAccounts.RefreshingListener refreshingListener) {
        if (intent != null) {
            // Check if it contains a redirect uri
            Uri uri = intent.getData();

            if (isRedirectUri(uri)) {
                // Clear the fields
                intent.setAction(null);
                intent.setData(null);

                // Get the code
                String code = uri.getQueryParameter("code");
                // Extract state
                String state = uri.getQueryParameter("state");

                // The state must equal the one saved by launchAuthorization; a missing code, a
                // missing state or a stale or foreign state leaves everything unchanged.
                if (code != null && state != null && state.equals(authState)) {
                    // The saved state is cleared before the exchange starts, so a repeated
                    // delivery of the same redirect fails the check above.
                    authState = null;
                    // The state was built as mode + ":" + nonce, so the text before the first
                    // colon is the mode; for example "11:…" parses to 11, and unparsable text
                    // gives -1.
                    final int mode = (int) MyUtils.parseLong(state.substring(0, state.indexOf(':')), -1L);

                    // Exchange code with token
                    exchangeCodeForToken(activity, code, new Runnable() {
                        @Override
                        public void run() {
                            ThreadUtils.runSafe(refreshRunnable);

                            // After a successful exchange, mode 11 goes straight on to the upload;
                            // any other mode stops after the refresh runnable.
                            switch (mode) {
                                case 11:
                                    // Now, sign in and upload the file
                                    StravaAuth.connectAndStart(activity, uploader, refreshRunnable, refreshingListener);
                                    break;
                            }
                        }
                    }, refreshRunnable, refreshingListener);
                }
            }
        }

        return null;
    }

    /**
     * Takes stateLock around the cancel so it does not overlap other holders of that lock;
     * exceptions from the cancel are swallowed.
     */
    public static void cancelAuth() {
        ThreadUtils.lockSafe(stateLock);

        try {
            cancelPendingTask();
        } catch (Exception e) {
            // OK
        }

        ThreadUtils.unlockIfHeld(stateLock);
    }

    /**
     * Cancels without the flag that setPendingTask passes as true, and empties the slot; calling
     * it with no pending task does nothing.
     */
    public static void cancelPendingTask() {
        try {
            synchronized (cancelLock) {
                if (pendingTask != null) {
                    pendingTask.cancel(false);
                    pendingTask = null;
                }
            }
        } catch (Exception e) {
            // OK
        }
    }

    /**
     * The session id is written into the task's params before the task is published or started, so
     * the running task sees it.
     */
    private static void setPendingTask(final int sessionId, final UploadTask task) {
        task.params.sessionId = sessionId;

        synchronized (cancelLock) {
            if (pendingTask != null) {
                // The previous task is cancelled with true before being replaced, so only one
                // upload stays registered at a time.
                pendingTask.cancel(true);
                pendingTask = null;
            }

            // Storing and starting both happen inside cancelLock, so cancelPendingTask cannot run
            // between them and miss the new task.
            pendingTask = task;

            // Start new task
            AsyncTasks.executeParallel(task);
        }
    }

    /**
     * A null task is ignored; otherwise params are attached first because setPendingTask writes
     * the session id into them.
     */
    public static void startTask(final UploadTask task, final UploadParams params, final int sessionId) {
        if (task != null) {
            task.setParams(params);

            setPendingTask(sessionId, task);
        }
    }

    /**
     * Three runnables are passed to createRunnableTask: the first raises the refreshing indicator,
     * the second does the blocking token request, and the third clears the indicator and picks a
     * callback.
     */
    public static void exchangeCodeForToken(final Activity activity, final String code, final Runnable successCallback, final Runnable failCallback, final ActivityCloudAccounts.RefreshingListener refreshingListener) {
        // If the code is empty, or the gate rejects a call within its half-second window, nothing
        // is scheduled and neither callback nor the listener is invoked.
        if (MyUtils.isNotEmpty(code) && rateLimiter.tryPass()) {
            // Exchange code with token
            AsyncTasks.createRunnableTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (refreshingListener != null) {
                                refreshingListener.onRefreshing(true);
                            }
                        }
                    },

                    new Runnable() {
                        @Override
                        public void run() {
                            // execute() blocks this background thread; holding syncLock keeps a
                            // concurrent refresh from overwriting these tokens halfway.
                            synchronized (getSyncLock()) {
                                try {
                                    AuthCodeApi api = createStravaApi().create(AuthCodeApi.class);
                                    Response<Map> response = api.requestToken(
                                            AppUtils.getCachedString(R.string.stravaTokenPath),
                                            STRAVA_CLIENT_ID,
                                            STRAVA_CLIENT_SECRET,
                                            "authorization_code",
                                            code
                                    ).execute();

                                    if (response != null && response.isSuccessful()) {
                                        JSONObject json = JsonHelper.mapToJson(response.body());

                                        if (json != null) {
                                            // Save the tokens
                                            String refreshToken = JsonHelper.getStringOr(json, "refresh_token", null);

                                            // A response without a refresh token leaves the stored
                                            // one in place, whereas the access token and expiry
                                            // below are always overwritten, with null and 0 when
                                            // absent.
                                            if (refreshToken != null) {
                                                AppPrefs.setStravaRefreshToken(refreshToken);
                                            }

                                            AppPrefs.setStravaAccessToken(JsonHelper.getStringOr(json, "access_token", null));
                                            AppPrefs.setStravaAccessTokenExpire(JsonHelper.getLongOr(json, "expires_at", 0));

                                            // Get current athlete
                                            JSONObject athlete = JsonHelper.getJsonObject(json, "athlete");

                                            // The athlete object from the token response is stored
                                            // as JSON text; when it is absent the previous summary
                                            // is kept.
                                            if (athlete != null) {
                                                AppPrefs.setStravaAthleteSummary(athlete.toString());
                                            }
                                        }
                                    } else {
                                        // Only a non-successful HTTP response shows the error
                                        // toast; exceptions, such as network failures, are only
                                        // logged.
                                        TrackingManager.showToastText(R.string.generalError);
                                    }
                                } catch (Exception ce) {
                                    DebugLog.logThrowable(ce);
                                }
                            }
                        }
                    },

                    new Runnable() {
                        @Override
                        public void run() {
                            // Stop the temporary refreshing listener
                            if (refreshingListener != null) {
                                refreshingListener.onRefreshing(false);
                            }

                            // Validate and launch the callbacks
                            if (hasStravaToken()) {
                                ThreadUtils.runSafe(successCallback);
                            } else {
                                ThreadUtils.runSafe(failCallback);
                            }
                        }
                    });
        }
    }

    /**
     * Uses the stored access token directly while it is valid; otherwise the refresh runs in the
     * background and the callback fires later.
     */
    public static void ensureValidToken(final Activity activity, final String refreshToken, final Runnable successCallback, final Runnable failCallback) {
        if (isTokenValid()) {
            ThreadUtils.runSafe(successCallback);
        } else {
            refreshAccessToken(activity, refreshToken, successCallback, failCallback);
        }
    }

    /**
     * Local credentials are cleared before the network call, so the app counts as disconnected
     * even if the POST fails or no queue is available.
     */
    public static void deauthorizeStrava() {
        // Post de-authorization
        try {
            // The access token is read before the preferences are cleared because the POST body
            // below needs it.
            final String newToken = AppPrefs.getStravaAccessToken();
            AppPrefs.setStravaRefreshToken(null);
            AppPrefs.setStravaAccessToken(null);
            AppPrefs.setStravaAthleteSummary(null);

            String url = ApiClient.getBasePath() + AppUtils.getCachedString(R.string.stravaDeauthorizeUri);
            StringRequest req = new StringRequest(
                    Request.Method.POST,
                    url,
                    new OneShotListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            super.onResponse(response);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // OK
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new LinkedHashMap<>();
                    // Volley sends this map as the form-encoded POST body, carrying the token
                    // captured before clearing.
                    params.put("access_token", newToken);

                    return params;
                }
            };

            // Submit
            RequestQueue queue = TrackingManager.getRequestQueue2();

            // With no request queue the server is never told, but the local sign-out above has
            // already happened.
            if (queue != null) {
                queue.add(req);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    /////////////////////////////////////////////////////
    ////////// INTERNAL IMPLEMENTATION
    ////////////////////////////////////////////////////

    public static void release() {
    }

    /**
     * Package-level access to the monitor shared by the token exchange and refresh runnables.
     */
    static Object getSyncLock() {
        return syncLock;
    }

    // Build the Retrofit2 instance
    public static Retrofit createStravaApi() {
        // A new Retrofit instance is built on each call, with the Strava API base path and a Gson
        // converter that decodes the token JSON into a Map.
        return new Retrofit.Builder()
                .baseUrl(ApiClient.getBasePath())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    // Ensures a valid access token, then uploads the track
    protected static void connectAndStart(final Activity activity, final TrackUploader tu, final ActivityCloudAccounts.RefreshRunnable refreshRunnable, final ActivityCloudAccounts.RefreshingListener refreshingListener) {
        // Does nothing without an uploader; otherwise it creates the task and its progress dialog
        // before the token check so both callbacks can use the same dialog.
        if (tu != null) {
            final UploadTask uploadTask = new StravaUploadTask();
            final ProgressDialogBuilder pdb = tu.createProgressDialog(activity, uploadTask);

            ensureValidToken(
                    activity,
                    AppPrefs.getStravaRefreshToken(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The access token is read from AppPrefs when this runs, which is
                            // after any refresh has stored a new one.
                            tu.uploadTrackNamed(activity, pdb, uploadTask, AppPrefs.getStravaAccessToken());
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // On token failure both the progress dialog and the uploader's own
                            // dialog are closed, because no upload will start.
                            pdb.dismiss();
                            tu.dismissDialog();
                        }
                    }
            );


        }
    }

    /**
     * The expiry is stored in seconds, so the clock is divided to seconds and a 10-second margin
     * is added; at 1,000,000,000,000 ms the expiry must exceed 1,000,000,010.
     */
    public static boolean isTokenValid() {
        // Check expiration date
        String accessToken = AppPrefs.getStravaAccessToken();
        long expire = AppPrefs.getStravaAccessTokenExpire();

        // 10 seconds margin
        return (expire > (MyUtils.currentTimeMillis() / 1000 + 10)) && MyUtils.isNotEmpty(accessToken);
    }

    /**
     * Each call replaces authState, so only the redirect from the most recent launch is accepted;
     * isForced selects approval_prompt "force" over "auto".
     */
    public static void launchAuthorization(final Activity activity, final String redirect, final int mode, final boolean isForced) {
        // Request authorization; the state is the mode and a nonce that the redirect must bring back
        authState = mode + ":" + UUID.randomUUID();
        // The state parameter sent here is the exact string that handleAuthIntent compares and
        // later splits at the colon.
        Uri uri = Uri.parse(AppUtils.getCachedString(R.string.stravaAuthorizeUri)).buildUpon()
                .appendQueryParameter("client_id", String.valueOf(STRAVA_CLIENT_ID))
                .appendQueryParameter("redirect_uri", redirect)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", isForced ? "force" : "auto")
                .appendQueryParameter("scope", "activity:write")
                .appendQueryParameter("state", authState)
                .build();

        // Launch activity
        MyUtils.openUri(activity, uri);
    }

    /**
     * Form-encoded POST for the authorization_code grant; encoded = true inserts the configured
     * token path unescaped, so slashes in it stay path separators.
     */
    public interface AuthCodeApi {
        @FormUrlEncoded
        @POST("{tokenPath}")
        Call<Map> requestToken(
                @Path(value = "tokenPath", encoded = true) String tokenPath,
                @Field("client_id") int stravaClientId,
                @Field("client_secret") String stravaClientSecret,
                @Field("grant_type") String grantType,
                @Field("code") String code
        );
    }

    /**
     * Same endpoint and fields as AuthCodeApi, except that the refresh_token field replaces code
     * for the refresh_token grant.
     */
    public interface RefreshTokenApi {
        @FormUrlEncoded
        @POST("{tokenPath}")
        Call<Map> requestToken(
                @Path(value = "tokenPath", encoded = true) String tokenPath,
                @Field("client_id") int stravaClientId,
                @Field("client_secret") String stravaClientSecret,
                @Field("grant_type") String grantType,
                @Field("refresh_token") String refreshToken
        );
    }

    /**
     * Sends the given refresh token and stores whatever tokens come back; no progress runnable is
     * passed, so no indicator is shown.
     */
    public static void refreshAccessToken(final Activity activity, final String refreshToken, final Runnable successCallback, final Runnable failCallback) {
        // An empty refresh token schedules nothing, so neither successCallback nor failCallback is
        // run.
        if (MyUtils.isNotEmpty(refreshToken)) {
            AsyncTasks.createRunnableTask(
                    null,

                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (getSyncLock()) {
                                try {
                                    RefreshTokenApi api = createStravaApi().create(RefreshTokenApi.class);
                                    Response<Map> response = api.requestToken(
                                            AppUtils.getCachedString(R.string.stravaTokenPath),
                                            STRAVA_CLIENT_ID,
                                            STRAVA_CLIENT_SECRET,
                                            "refresh_token",
                                            refreshToken
                                    ).execute();

                                    if (response != null && response.isSuccessful()) {
                                        JSONObject json = JsonHelper.mapToJson(response.body());

                                        if (json != null) {
                                            // Save the tokens
                                            String refreshToken = JsonHelper.getStringOr(json, "refresh_token", null);

                                            // Inside this block the name refers to the token from
                                            // the response, which replaces the stored one only
                                            // when present.
                                            if (refreshToken != null) {
                                                AppPrefs.setStravaRefreshToken(refreshToken);
                                            }

                                            // A response missing these fields stores a null token
                                            // and a zero expiry, which makes isTokenValid false
                                            // and selects failCallback.
                                            AppPrefs.setStravaAccessToken(JsonHelper.getStringOr(json, "access_token", null));
                                            AppPrefs.setStravaAccessTokenExpire(JsonHelper.getLongOr(json, "expires_at", 0));
                                        }
                                    }
                                } catch (Exception ce) {
                                    DebugLog.logThrowable(ce);
                                }
                            }
                        }
                    },

                    new Runnable() {
                        @Override
                        public void run() {
                            // Validate and launch the callbacks
                            if (isTokenValid()) {
                                ThreadUtils.runSafe(successCallback);
                            } else {
                                ThreadUtils.runSafe(failCallback);
                            }
                        }
                    });
        }
    }
}
