/*
 * Shows a short-lived screen that closes itself as soon as it is paused, stopped or touched. It
 * registers with TrackingManager on create and removes itself on destroy. A DisplayController
 * bound to this activity is released while the screen is in front and reset when it leaves.
 */
package com.dorvero.urbanbiker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lib.sublimis.utils.MyUtils;
import app.log.DebugLog;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;

public class ActivityScreensaver extends AppCompatActivity {
    protected final DisplayController screenController;

    {
        // An instance initializer, so the controller exists before onCreate and every lifecycle
        // method can use it.
        screenController = DisplayController.forActivity(this);
    }



    //////// Activity interface

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //////// App start fine tune up

        ActivityMain.configureSystemBars(this);


        //////// App infrastructure

        TrackingManager.addActivityTracked(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TrackingManager.removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();


        //////// Backlighter
        screenController.reset();

        // The isFinishing guard avoids calling finish again when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        //////// Backlighter
        screenController.release();


        //////// Set what we must on UI thread
        TrackingManager.postToUi(new Runnable() {
            @Override
            public void run() {
                // Posted through TrackingManager so the window brightness is applied on the UI
                // thread.
                DisplayController.applyBrightness(getWindow());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Exceptions from the stop path are logged rather than thrown.
        try {
            super.onStop();

            if (!isFinishing()) {
                finish();
            }
        }
        catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }


    @Override
    public void onUserInteraction() {
        // Quit immediately. Tell tracker that user activity exists now.
        DisplayController.onUserActivity(MyUtils.now());

        // User activity is reported before finishing, so the tracker sees the touch even though
        // the screen closes.
        if (!isFinishing()) {
            finish();
        }
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
