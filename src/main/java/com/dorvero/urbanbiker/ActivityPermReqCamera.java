/*
 * Asks for the camera permission using the same static-callback scheme as the other request
 * activities. Callbacks are parked in static fields, then the activity or an explanation dialog is
 * started, and the base class reads the callbacks back and clears them when handling ends.
 */
package com.dorvero.urbanbiker;

import android.Manifest;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import app.permission2.BasePermissionActivity;
import app.tracking.FlashController;

public class ActivityPermReqCamera extends BasePermissionActivity {
    protected static volatile Runnable onGranted;
    protected static volatile Runnable onDenied;

    public static void request(Context context, Runnable onGranted) {
        requestWithCallbacks(context, onGranted, null);
    }

    public static void requestWithCallbacks(Context context, Runnable onGranted, Runnable onDenied) {
        // When FlashController.isAndroid10 is set, there is no check or prompt and onGranted runs
        // at once on the main thread.
        if (!FlashController.isAndroid10) {
            final int permissionState = checkPermissionState(context, getPermissions());
            // 0: already granted, 1: request directly, otherwise show the explanation dialog
            if (permissionState == 0) {
                runOnMainThread(onGranted);
            }
            else {
                // Set before the activity or dialog starts, because startPermissionActivity reads
                // onGranted from this field.
                ActivityPermReqCamera.onGranted = onGranted;
                ActivityPermReqCamera.onDenied = onDenied;

                if (permissionState == 1) {
                    startPermissionActivity(context);
                }
                else {
                    DialogActivityAlert.startDialog(context, "com.dorvero.intent.action.dialogCameraPermission");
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
                ActivityPermReqCamera.class,

                onGranted);
    }


    protected static List<String> getPermissions() {
        // Holds a single immutable entry, so nothing may be added to it.
        return Collections.singletonList(Manifest.permission.CAMERA);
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
        // Clearing both drops the caller's runnables, so a launch with no new request finds null
        // callbacks.
        onGranted = null;
        onDenied = null;
    }
}
