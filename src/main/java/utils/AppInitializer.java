package utils;

import android.content.Context;

import com.dorvero.urbanbiker.App;

import app.tracking.LicenseManager;

/**
 * Run once before the purchase screen is used: starts billing (LicenseManager) if the application
 * has not started it yet.
 */
public class AppInitializer
{
    public static void initialize()
    {
        final Context context = App.getAppContext();

        if (context != null)
        {
            LicenseManager.init(context, false);
        }
    }
}
