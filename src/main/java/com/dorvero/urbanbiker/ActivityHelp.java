/*
 * Shows help pages in a WebView, opening the support page or, on first creation when launched with
 * the changelog action, the changelog page. The WebViewClient loads every clicked link in the same
 * view and reports it as handled, so navigation never leaves the activity. Back presses walk the
 * WebView history while the view has focus and has a page to return to, and otherwise close the
 * activity. The activity registers with TrackingManager in onCreate and removes itself in
 * onDestroy, and it applies pending licenses on each onStart.
 */
package com.dorvero.urbanbiker;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import lib.sublimis.utils.MyUtils;

public class ActivityHelp extends BaseActivity
{
	/**
	 * Assigned in onCreate. onBackPressed dereferences it without a null check, so it relies on
	 * onCreate having run.
	 */
	private volatile WebView webView = null;

	private WebViewClient createWebViewClient()
	{
		// Platforms from N onward use the request-based callback; older ones use the deprecated
		// String overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return new WebViewClient()
			{
				@TargetApi(21)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					try
					{
						view.loadUrl(request.getUrl().toString());
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}

					// Returning true tells the WebView the host handled the URL. Because loadUrl
					// was already called, the link opens in this view. If loading throws, the link
					// is dropped and the error is logged.
					return true;
				}
			};
		}
		else
		{
			return new WebViewClient()
			{
				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					try
					{
						view.loadUrl(url);
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}

					return true;
				}
			};
		}
	}

	@Override
	public void onBackPressed()
	{
		if (webView.isFocused() && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		Prefs.initialize(this);
		TrackingManager.registerActivity(this);
		ActivitySettings.initAppState(this);
		ActivityMain.configureSystemBars(this);

		setContentView(R.layout.activity_help);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		String startUrl = AppUtils.getCachedString(R.string.webSupport);

		// A null bundle means first creation. After the activity is recreated, the support page is
		// loaded even if the activity was started for the changelog.
		if (savedInstanceState == null)
		{
			//First run only!

			//Open changelog?
			Intent intent = getIntent();

			if (intent != null && MyUtils.stringEquals("com.dorvero.intent.action.helpChangelog", intent.getAction()))
			{
				startUrl = AppUtils.getCachedString(R.string.webHelpChangelog);
			}
		}

		webView = findViewById(R.id.webView);
		webView.setWebViewClient(createWebViewClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Runs on every creation, so a recreated activity reloads the start page instead of
		// restoring the WebView history.
		webView.loadUrl(startUrl);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		TrackingManager.removeActivity(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		LicenseManager.applyPendingLicenses(this);
	}

	@Override
	protected void onStop()
	{
		// Any exception from the platform onStop is logged and swallowed so that stopping never
		// crashes the activity.
		try
		{
			super.onStop();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}
}
