/*
 * Base for the app's activities that applies the locale before creation and start, binds to
 * ServiceMain for the activity's lifetime and tells a shared DisplayController when the activity
 * pauses and resumes. onCreate keeps the returned connection so onDestroy can unbind that same
 * connection.
 */
package com.dorvero.urbanbiker;

import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.tracking.DisplayController;
import app.tracking.LocaleUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected final DisplayController lifecycle = DisplayController.forActivity(this);
    /**
     * Set in onCreate and read in onDestroy; volatile makes the latest assignment visible to
     * whichever thread reads it.
     */
    private volatile ServiceConnection serviceConnection = null;

    public DisplayController getDisplayController() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge layout is turned on only for API levels 30 through 34; other versions keep
        // the window's default inset handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        // Applied before super.onCreate so resources loaded during creation already use the chosen
        // locale.
        LocaleUtils.withLocale(this);
        super.onCreate(savedInstanceState);

        ActivityLauncher.startProxyLaunch(this, getIntent());

        serviceConnection = ServiceMain.bindToService(App.getAppContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds through the application context, the same context the connection was bound with.
        ServiceMain.unbindFromService(App.getAppContext(), serviceConnection);
    }

    @Override
    protected void onPause() {
        lifecycle.reset();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycle.release();
    }

    @Override
    protected void onStart() {
        LocaleUtils.withLocale(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
