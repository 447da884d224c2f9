/*
 * Shows a progress screen while app state loads, then forwards to the activity that redirected
 * here or to the main activity. Other activities call startProxyLaunch; when TrackingManager or
 * ProfileManager is not ready, it finishes them and starts this launcher with their class name in
 * an extra. onCreate posts a prefs reload and typeface warm-up, then after 10 ms proceedToLoading
 * and startLoading post runInitialization. That step initializes AppSettings and TrackingManager
 * and, after another 10 ms, calls continueLaunch to pick the target. The static launching flag
 * keeps overlapping proxy launches from starting.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.collect.FormatCache;
import app.log.DebugLog;
import app.prefs.AppSettings;

import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.storage.AppPrefs;



import java.util.concurrent.atomic.AtomicBoolean;

import lib.sublimis.utils.MyUtils;

public class ActivityLauncher extends AppCompatActivity
{
    private volatile ProgressBar progressBar = null;


    // Set while a proxy launch or the initialization is in progress
    private static final AtomicBoolean launching = new AtomicBoolean(false);


    /**
     * Returns true only when it redirected to the launcher. compareAndSet makes a second caller
     * fail while a launch is in progress. When state is already loaded, the flag is reset and
     * false is returned. After a redirect, the flag stays set until the launcher's posted tasks
     * clear it. Only the proxied intent's action is copied, not its extras.
     */
    public static boolean startProxyLaunch(Activity activity, Intent proxiedIntent)
    {
        try
        {
            if (activity != null)
            {
                if(launching.compareAndSet(false, true))
                {
                    boolean loaded = true;

                    if(!TrackingManager.isInitialized() || !ProfileManager.isLoaded())
                        loaded = false;

                    if(!loaded)
                    {
                        Intent intent = new Intent(activity, ActivityLauncher.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        intent.putExtra("com.dorvero.urbanbiker.ProxyLaunch", activity.getClass().getName());
                        if(proxiedIntent != null)
                        {
                            intent.setAction(proxiedIntent.getAction());
                        }

                        activity.startActivity(intent);
                        activity.finish();
                        return true;
                    }
                    else
                    {
                        launching.set(false);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            DebugLog.logThrowable(ex);
        }

        return false;
    }


    /**
     * Progress step 1 marks that loading has begun. The initialization is posted rather than run
     * inline, and is skipped once the activity is finishing.
     */
    private void startLoading()
    {
        if(progressBar != null)
            progressBar.setProgress(1);

        if(!isFinishing())
        {
            TrackingManager.postImmediate(()
                    -> runInitialization());
        }
    }

    /**
     * Posted to the UI thread from runInitialization. Skipped when finishing or when there is no
     * app context, and any exception is only logged.
     */
    private void initServices()
    {
        if(!isFinishing())
        {
            try
            {
                final Context ctx = App.getAppContext();
                if(ctx != null)
                {
                    AppSettings.initialize(ctx);
                }
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
    }

    /**
     * Progress step 2 marks initialization as done. The proxied class is tried first, with the
     * main activity as the fallback.
     */
    private void continueLaunch()
    {
        if(!isFinishing())
        {
            if (progressBar != null)
                progressBar.setProgress(2);

            if (!launchProxiedActivity(getIntent()))
            {
                launchMainActivity();
            }
        }
    }

    /**
     * launching stays set while initialization runs and is cleared in finally. continueLaunch is
     * posted even when initialization threw.
     */
    private void runInitialization()
    {
        launching.set(true);

        try
        {
            try
            {
                if(!AppSettings.isInitialized())
                {
                    //Init the module
                    TrackingManager.postToUi(()
                            -> initServices());
                }

                TrackingManager.getOrCreate(this);
            }
            catch (Exception ex)
            {
                DebugLog.logThrowable(ex);
            }
        }
        finally
        {
            launching.set(false);
        }

        TrackingManager.postDelayedToUi(()
                -> continueLaunch(), 10);
    }

    private void proceedToLoading()
    {
        if(!isFinishing())
        {
            startLoading();
        }
    }

    /**
     * Shows the loading layout and, on API 30 and above, pads it by the system bar insets as in
     * the accounts screen.
     */
    private void setupLoadingView()
    {
        setContentView(R.layout.activity_main_loading);

        progressBar = findViewById(R.id.loadProgress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View topLayout = findViewById(R.id.topLayout);

            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    v.onApplyWindowInsets(insets);

                    Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars());
                    v.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);

                    return insets;
                }
            });

            topLayout.requestApplyInsets();
        }
    }

    /**
     * Only a class name that starts with this package name is launched. The extra is removed so
     * the same intent cannot redirect again. A class that fails to load returns false, which sends
     * the launch to the main activity.
     */
    private boolean launchProxiedActivity(Intent startIntent)
    {
        if (startIntent != null)
        {
            String className = startIntent.getStringExtra("com.dorvero.urbanbiker.ProxyLaunch");
            if (MyUtils.startsWith(className, getPackageName()))
            {
                try
                {
                    startIntent.removeExtra("com.dorvero.urbanbiker.ProxyLaunch");

                    final Intent intent = new Intent(this, Class.forName(className));
                    intent.setAction(startIntent.getAction());
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(intent);
                    finish();
                    return true;
                }
                catch (Throwable ex)
                {
                }
            }
        }

        return false;
    }

    /**
     * An action starting with "com.dorvero.intent.AppAction" is forwarded as the ProxyAction
     * extra. Any other action must name a loadable class and is forwarded as ProxyLaunch; if
     * Class.forName throws, no extra is added. The main activity starts in every case, and the
     * return value is true only when an extra was added.
     */
    public boolean launchMainActivity()
    {
        boolean launchedApp = false;

        final Intent intent = new Intent(this, ActivityMain.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        try
        {
            final Intent startIntent = getIntent();
            if (startIntent != null)
            {
                final String intentAction = startIntent.getAction();
                if (intentAction != null)
                {
                    if (MyUtils.startsWith(intentAction, "com.dorvero.intent.AppAction"))
                    {
                        intent.putExtra("com.dorvero.urbanbiker.ProxyAction", intentAction);
                    }
                    else
                    {
                        Class.forName(intentAction);
                        intent.putExtra("com.dorvero.urbanbiker.ProxyLaunch", intentAction);
                    }

                    launchedApp = true;
                }
            }
        }
        catch (Throwable ex)
        {
        }


        startActivity(intent);
        finish();

        return launchedApp;
    }


    /**
     * Order: register with TrackingManager, queue a prefs reload, show the loading view, queue a
     * cache clear and typeface warm-up under the launching flag, then start loading after 10 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TrackingManager.addActivityTracked(this, false);

        TrackingManager.postImmediate(()
                -> AppPrefs.reloadPrefs());

        setupLoadingView();

        TrackingManager.postImmediate(()
                -> {
                        launching.set(true);
                        try
                        {
                            TrackingManager.clearCache();
                            AppPrefs.reloadPrefs();

                            FormatCache.getBoldTypeface();
                            FormatCache.getCondensedTypeface();
                        }
                        finally
                        {
                            launching.set(false);
                        }
                    });

        TrackingManager.postDelayedToUi(()
                -> proceedToLoading(), 10);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        TrackingManager.removeActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Makes sure the bar shows at least step 1 when the activity becomes visible again.
        if(progressBar != null)
        {
            if(progressBar.getProgress() < 1)
                progressBar.setProgress(1);
        }
    }

    /**
     * The launcher finishes itself whenever it is stopped without already finishing, so it does
     * not stay in the back stack.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(!isFinishing())
            finish();
    }
}
