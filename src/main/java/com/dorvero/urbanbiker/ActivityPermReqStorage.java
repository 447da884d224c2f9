/*
 * Wraps a storage permission request in the static-callback scheme shared by the request
 * activities. Callbacks are parked in static fields, then this activity or an explanation dialog
 * is started, and the fields are cleared when handling ends.
 */
package com.dorvero.urbanbiker;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import app.permission2.BasePermissionActivity;

public class ActivityPermReqStorage extends BasePermissionActivity {
    protected static volatile Runnable onGranted;
    protected static volatile Runnable onDenied;

    public static void request(Context context, Runnable onGranted) {
        requestWithCallbacks(context, onGranted, null);
    }

    public static void requestWithCallbacks(Context context, Runnable onGranted, Runnable onDenied) {
        // The list from getPermissions is empty, so which of the three paths runs depends on how
        // checkPermissionState treats an empty list.
        final int permissionState = checkPermissionState(context, getPermissions());
        // 0: already granted, 1: request directly, otherwise show the explanation dialog
        if (permissionState == 0) {
            runOnMainThread(onGranted);
        }
        else {
            // Stored before launching, since startPermissionActivity and the base-class getters
            // read these fields.
            ActivityPermReqStorage.onGranted = onGranted;
            ActivityPermReqStorage.onDenied = onDenied;

            if (permissionState == 1) {
                startPermissionActivity(context);
            }
            else {
                DialogActivityAlert.startDialog(context, "com.dorvero.intent.action.dialogStoragePermission");
            }
        }
    }


    public static void startPermissionActivity(Context context) {
        startActivityOrRun(
                context,
                ActivityPermReqStorage.class,

                onGranted);
    }


    protected static List<String> getPermissions() {
        // Empty and immutable. Both the request check and getRequiredPermissions see this same
        // list.
        return Collections.emptyList();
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
        // Reset once handling ends, dropping the caller's runnables.
        onGranted = null;
        onDenied = null;
    }
}
