/*
 * Asks for the notification-posting permission with the static-callback scheme shared by the
 * request activities. The check and prompt happen only on API 33 and later. On older versions the
 * granted callback simply runs on the main thread.
 */
package com.dorvero.urbanbiker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import app.permission2.BasePermissionActivity;

public class ActivityPermReqNotification extends BasePermissionActivity {
    protected static volatile Runnable onGranted;
    protected static volatile Runnable onDenied;

    public static void request(Context context, Runnable onGranted) {
        requestWithCallbacks(context, onGranted, null);
    }

    public static void requestWithCallbacks(Context context, Runnable onGranted, Runnable onDenied) {
        // Below API 33 there is no check or prompt, and onGranted runs at once on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int permissionState = checkPermissionState(context, getPermissions());
            // 0: already granted, 1: request directly, otherwise show the explanation dialog
            if (permissionState == 0) {
                runOnMainThread(onGranted);
            }
            else {
                // Stored before launching, because startPermissionActivity and the base-class
                // getters read these fields rather than parameters.
                ActivityPermReqNotification.onGranted = onGranted;
                ActivityPermReqNotification.onDenied = onDenied;

                if (permissionState == 1) {
                    // Reads the stored onGranted just set above.
                    startPermissionActivity(context);
                }
                else {
                    DialogActivityAlert.startDialog(context, "com.dorvero.intent.action.dialogNotificationPermission");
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
                ActivityPermReqNotification.class,

                onGranted);
    }


    /**
     * The lint suppression covers the API 33 constant. requestWithCallbacks calls this only on its
     * API 33 branch.
     */
    @SuppressLint({"NewApi"})
    protected static List<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS);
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
        // Reset once handling ends, so a later launch without a new request sees null callbacks.
        onGranted = null;
        onDenied = null;
    }
}
