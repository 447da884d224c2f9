/*
 * Asks for location access with the static-callback scheme shared by the request activities.
 * Requests can skip the check entirely through a preference. A flag picks between two explanation
 * dialogs. The permission list built here is reused by the Bluetooth request, which appends it to
 * its own list.
 */
package com.dorvero.urbanbiker;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.permission2.BasePermissionActivity;
import app.prefs.Prefs;

public class ActivityPermReqLocation extends BasePermissionActivity {
    protected static volatile Runnable onGranted;
    protected static volatile Runnable onDenied;

    public static void request(Context context, Runnable onGranted) {
        requestWithCallbacks(context, onGranted, null);
    }

    public static void requestWithCallbacks(Context context, Runnable onGranted, Runnable onDenied) {
        // Defaults to the generic explanation dialog rather than the Bluetooth one.
        requestWithOptions(context, onGranted, onDenied, false);
    }

    public static void requestWithOptions(Context context,
                                          Runnable onGranted,
                                          Runnable onDenied,
                                          boolean bluetooth) {
        // When location is prohibited in preferences, the permission state is never checked and
        // onGranted runs directly on the main thread.
        if (!Prefs.getProhibitLocation()) {
            final int permissionState = checkPermissionState(context, getPermissions());
            // 0: already granted, 1: request directly, otherwise show the explanation dialog
            if (permissionState == 0) {
                runOnMainThread(onGranted);
            }
            else {
                // Stored before the activity or dialog starts, so the base class and
                // startPermissionActivity can read them later. A newer request overwrites them.
                ActivityPermReqLocation.onGranted = onGranted;
                ActivityPermReqLocation.onDenied = onDenied;

                if (permissionState == 1) {
                    startPermissionActivity(context);
                }
                else {
                    // The bluetooth flag only picks which dialog action starts. The permissions
                    // checked are the same either way.
                    DialogActivityAlert.startDialog(context,
                            bluetooth ? "com.dorvero.intent.action.dialogLocationPermissionForBt" : "com.dorvero.intent.action.dialogLocationPermission");
                }
            }
        }
        else {
            runOnMainThread(onGranted);
        }
    }


    public static void startPermissionActivity(Context context) {
        startActivityOrRun(
                context,
                ActivityPermReqLocation.class,

                onGranted);
    }


    protected static List<String> getPermissions() {
        // API 31 and later list fine and coarse together, while earlier versions list fine only.
        // ActivityPermReqBluetooth appends this list to its own, so any change here also changes
        // the Bluetooth request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Arrays.asList(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        else {
            return Collections.singletonList(
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }



    //////// BasePermissionActivity interface

    @Override
    protected Runnable getDeniedAction() {
        return onDenied;
    }

    @Override
    protected Runnable getGrantedAction() {
        return onGranted;
    }

    @Override
    protected List<String> getRequiredPermissions() {
        return getPermissions();
    }

    @Override
    protected void onPermissionsHandled() {
        // Reset once handling ends, so the stored runnables are not reused by a later launch.
        onGranted = null;
        onDenied = null;
    }
}
