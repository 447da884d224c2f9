/*
 * Answers whether the app runs as an instant app and caches the answer in static fields, keyed by
 * application context, under a class-wide lock.
 */
package app.permission;

import android.content.Context;

import com.google.android.gms.common.util.n_2;

public class InstantAppsDetector {
    private static Context appContext;
    private static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp2(Context context) {
        boolean result;
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        // The cache is rebuilt when nothing is cached or when a different application context
        // arrives, compared by identity.
        if (cachedContext == null || cachedInstantApp == null || cachedContext != applicationContext) {
            cachedInstantApp = null;
            if (n_2.c()) {
                boolean isInstantApp = applicationContext.getPackageManager().isInstantApp();
                cachedInstantApp = Boolean.valueOf(isInstantApp);
                result = isInstantApp;
            } else {
                try {
                    // When n_2.c() is false, the answer depends on whether this class name can be
                    // loaded by the context's class loader.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstantApp = Boolean.TRUE;
                } catch (ClassNotFoundException unused) {
                    cachedInstantApp = Boolean.FALSE;
                }
                result = cachedInstantApp;
            }
            appContext = applicationContext;
            return result;
        }
        return cachedInstantApp;
    }
}
