/*
 * Requests the ACTIVITY_RECOGNITION permission and runs the caller's callbacks. Below Android 10,
 * or when the permission is already granted, the granted callback runs on the main thread at once.
 * Otherwise both callbacks go into static fields. A check result of 1 starts this permission
 * activity directly, and any other result first shows an alert dialog. The base class reads the
 * callbacks through the getters and calls onPermissionsHandled, which clears them, so only the
 * most recent pending request's callbacks are kept.
 */
package com.dorvero.urbanbiker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.permission2.BasePermissionActivity;

import java.util.Collections;
import java.util.List;

public class ActivityPermReqActRcgn extends BasePermissionActivity
{
    protected static volatile Runnable grantedCallback = null;
    protected static volatile Runnable deniedCallback = null;


    public static void requestActivityRecognition(Context ctx, Runnable grantedCallback)
    {
        requestActivityRecognitionWithCallbacks(ctx, grantedCallback, null);
    }

    public static void requestActivityRecognitionWithCallbacks(Context ctx, Runnable grantedCallback, Runnable deniedCallback)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            int check = checkPermissionState(ctx, activityRecognitionPermissions());
            if(PackageManager.PERMISSION_GRANTED == check)
            {
                runOnMainThread(grantedCallback);
            }
            else
            {
                ActivityPermReqActRcgn.grantedCallback = grantedCallback;
                ActivityPermReqActRcgn.deniedCallback = deniedCallback;

                if(1 == check)
                {
                    startPermissionRequest(ctx);
                }
                else
                {
                    showActivityRecognitionPermissionDialog(ctx);
                }
            }
        }
        else
        {
            runOnMainThread(grantedCallback);
        }
    }

    /**
     * Passes the stored grantedCallback, so the static fields must be set before this is called.
     */
    public static void startPermissionRequest(Context ctx)
    {
        startActivityOrRun(ctx, ActivityPermReqActRcgn.class, grantedCallback);
    }


    protected static List<String> activityRecognitionPermissions()
    {
        List<String> permissions = Collections.singletonList(Manifest.permission.ACTIVITY_RECOGNITION);
        return permissions;
    }

    private static void showActivityRecognitionPermissionDialog(Context ctx)
    {
        String action = "com.dorvero.intent.action.dialogActivityRecognitionPermission";
        DialogActivityAlert.startDialog(ctx, action);
    }

    @Override
    protected Runnable getDeniedAction()
    {
        return deniedCallback;
    }

    @Override
    protected Runnable getGrantedAction()
    {
        return grantedCallback;
    }

    @Override
    protected List<String> getRequiredPermissions()
    {
        return activityRecognitionPermissions();
    }

    /**
     * Clearing both callbacks after handling keeps a finished request's callbacks from running for
     * a later one.
     */
    @Override
    protected void onPermissionsHandled()
    {
        grantedCallback = null;
        deniedCallback = null;
    }
}
