/*
 * Hosts the sensor list and, on demand, a properties view for one device, both as fragments in one
 * container. onCreate hooks the activity into TrackingManager, sets up the toolbar, insets and
 * progress spinner, shows the list, and obtains a service connection. onDestroy undoes these steps
 * and stops the sensor hub's async work. Callers drive the toolbar spinner through
 * setProgressVisible and open a device through showDeviceFragment.
 */
package com.dorvero.urbanbiker;

import android.content.ServiceConnection;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.device.Device;
import app.device.SensorHub;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class ActivitySensors extends BaseActivity {
    private volatile SensorsFragment sensorsFragment = null;
    private volatile ActionBar actionBar = null;
    private volatile ProgressBar progressBar = null;

    private volatile ServiceConnection serviceConnection6 = null;
    private volatile TrackingManager tracker = null;



    //////// Init and de-init internal stuff
    public void showSensorsFragment() {
        // Created once and reused, so returning to the list keeps the same instance. onDestroy
        // drops it.
        if (sensorsFragment == null) {
            sensorsFragment = new SensorsFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, sensorsFragment)   // AndroidX (androidx.fragment.app)
                .commit();

        setTitle(R.string.sensorsTitle);
    }

    public void showDeviceFragment(Device device) {
        // Null or unusable devices are ignored. The new fragment locates its device through the
        // hash id stored under the sensorDevice key.
        if (device != null && device.isUsable()) {
            Fragment fragment = new SensorPropertiesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("sensorDevice", device.getHashId());
            fragment.setArguments(bundle);

            // The list is hidden rather than replaced, and the transaction goes on the back stack.
            // Back then pops it, removing the properties fragment and showing the list again. This
            // relies on sensorsFragment having been set by showSensorsFragment.
            getSupportFragmentManager().beginTransaction()
                    .hide(sensorsFragment)   // AndroidX (androidx.fragment.app)

                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                    .add(R.id.container, fragment)   // AndroidX (androidx.fragment.app)

                    .addToBackStack(null)

                    .commit();
        }
    }

    public void setProgressVisible(boolean visible) {
        // progressBar is assigned in onCreate and stays null when the toolbar has no such view.
        ViewUtils.setVisible(progressBar, visible);
    }



    ////////// Activity
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skips all setup when the activity is already finishing, which leaves every field null.
        if (isFinishing()) {
            return;
        }


        //////// App infrastructure
        tracker = TrackingManager.getOrCreate(this);
        TrackingManager.registerActivity(this);


        ////// Handle initial runtime state
        ActivitySettings.initAppState(this);


        //////// Settings fine-tuning
        ActivityMain.configureSystemBars(this);


        //////// Audio control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        //////// Main layout
        setContentView(R.layout.activity_sensors);


        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);


        // On API 30 and later, every inset pass pads the top layout by the system bar insets,
        // keeping content clear of the bars. requestApplyInsets triggers the first pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final View topLayout = findViewById(R.id.topLayout);

            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    view.onApplyWindowInsets(windowInsets);
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return windowInsets;
                }
            });

            topLayout.requestApplyInsets();
        }


        progressBar = toolbar.findViewById(R.id.toolbarProgressBar);
        if (progressBar != null) {
            final Drawable drawable = progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                // SRC_IN keeps the spinner's shape and paints it in the toolbar menu text color.
                drawable.setColorFilter(
                        AppUtils.getInteger(this, R.color.toolbarMenuTextColor, 0xC0FFFFFF),
                        PorterDuff.Mode.SRC_IN);
            }
        }


        //////// Visual elements
        showSensorsFragment();


        // Held until onDestroy, which hands it back to ServiceMain.unbindNoop.
        serviceConnection6 = ServiceMain.getNoConnection(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        //////// App infrastructure
        TrackingManager.removeActivity(this);


        sensorsFragment = null;

        tracker = null;


        ServiceMain.unbindNoop(this, serviceConnection6);
        serviceConnection6 = null;


        // Stops the sensor hub's asynchronous work when this screen goes away.
        SensorHub.stopAllAsyncStatic();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back goes through the fragment back stack first, so the up arrow closes an open
                // device properties view before leaving the activity.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        TrackingManager.runIdleTasks();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
