/*
 * Wraps a Context's PackageManager, AppOpsManager and Binder caller identity for permission
 * checks, package lookups and instant-app detection. Every method reads from the context given at
 * construction. Lookups of an unknown package pass PackageManager.NameNotFoundException on to the
 * caller. isCallerInstantApp hands off to the cached InstantAppsDetector when the caller is this
 * process's own uid.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.n_2;

import util.Pair;

public class ContextPackageHelper {
    protected final Context context;

    public ContextPackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Grants when either the IPC caller or this app holds the permission, so it is not limited to
     * other processes.
     */
    public int checkCallingPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        Context context = this.context;
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    /**
     * One ApplicationInfo lookup serves both the label and the icon.
     */
    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
        Context context = this.context;
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.of(context.getPackageManager().getApplicationLabel(applicationInfo), context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Another process's uid is resolved to a package name only when n_2.c() returns true. A uid
     * without a name, or a false n_2.c(), yields false.
     */
    public boolean isCallerInstantApp() {
        String nameForUid;
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppsDetector.isInstantApp2(this.context);
        }
        if (n_2.c() && (nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid())) != null) {
            return this.context.getPackageManager().isInstantApp(nameForUid);
        }
        return false;
    }

    /**
     * AppOpsManager.checkPackage throws SecurityException when the package does not belong to the
     * uid, which turns into false here. A missing service raises NullPointerException, which this
     * catch does not handle, so it reaches the caller.
     */
    public final boolean checkPackageOps(int uid, String packageName) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException unused) {
            return false;
        }
    }
}
