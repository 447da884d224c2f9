/*
 * Gates, loads and shows full-screen ads through the Google Mobile Ads SDK, with all state held in
 * static volatile fields shared by every caller. loadInterstitial fetches an interstitial and
 * stores it through setInterstitial. showInterstitialIfReady later shows that stored ad once
 * isPremium and canShowInterstitial allow it, or else may call showFallbackAd. setAdShown records
 * each show or failure, and canShowInterstitial and canRequestAd read those timestamps to space
 * ads apart and to back off after failures. showRewardedAd loads and shows a rewarded ad in one
 * call.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.util.concurrent.atomic.AtomicBoolean;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.sound.SoundManager;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import lib.sublimis.utils.MyUtils;

public class AdManager
{
	/**
	 * All three spacing values come from UnitConverter.minutesToNanos and are compared with
	 * MyUtils.now() timestamps; this 60 is the gap canShowInterstitial keeps after a shown ad.
	 */
	private static final long INTERVAL_MS = UnitConverter.minutesToNanos( 60 );
	/**
	 * Back-off after a failure recorded by setAdShown(false), checked only when
	 * canShowInterstitial gets checkFailures true.
	 */
	private static final long RETRY_MS = UnitConverter.minutesToNanos( 5 );
	private static final long LOAD_MS = UnitConverter.minutesToNanos( 10 );

	/**
	 * Written together with lastShownTime by setAdShown; a lastShownTime of 0 disables both
	 * spacing checks.
	 */
	private static volatile boolean adActive = false;
	private static volatile long lastShownTime = 0;
	private static volatile long lastFailedTime = 0;

	private static volatile InterstitialAd interstitialAd = null;
	private static volatile long lastLoadTime = 0;

    /**
     * compareAndSet lets only one caller flip this from false to true, so MobileAds.initialize
     * runs at most once; if it throws, the flag stays set and no later call retries.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean( false );

    private static final AdManager INSTANCE = new AdManager();
	
	private AdManager()
    {
    }

    static void setInterstitial(InterstitialAd interstitialAd)
	{
		AdManager.interstitialAd = interstitialAd;
	}

	static void setLastLoadTime(long ms)
	{
		AdManager.lastLoadTime = ms;
	}

	private static void showAd( Context context )
	{
	}

	public static void initAds(Context context) {
		if (initialized.compareAndSet(false, true) ) {
			try {
				MobileAds.initialize( context, status -> {} );
			} catch ( Exception e ) {
				DebugLog.logThrowable( e );
			}
		}
	}
	
	/**
	 * run is called here only when tryShowAd returns false; a null run is skipped.
	 */
	public static void showAdOrRun( Context context, Runnable run )
	{
		if ( tryShowAd( context, run ) || run == null )
		{
		}
		else
		{
			run.run();
		}
	}
	
	/**
	 * Only when canRequestAd and isAdsDisabled both hold does it choose, with even odds from
	 * MyUtils.randomDouble, between showFallbackAd and the licenses screen, which counts as shown.
	 * Any exception leaves result false.
	 */
	private static boolean tryShowAd( Context context, Runnable run )
	{
		boolean result = false;
		
		try
		{
			if ( canRequestAd() && isAdsDisabled() )
			{
				if ( MyUtils.randomDouble() < 0.5 )
				{
					result = showFallbackAd( context, run );
				}
				else
				{
					NavigationDrawer.openLicenses( context );
					result = true;
				}
			}
		}
		catch ( Exception e )
		{
		}
		
		if ( result )
		{
			setAdShown( true );
		}
		
		return result;
	}

	/**
	 * Requires isPremium and canShowInterstitial(true). With a stored ad it turns sound on and
	 * shows it; with none it calls showFallbackAd only when MyUtils.isPastInterval reports the two
	 * minutes since lastLoadTime have passed.
	 */
	private static boolean showInterstitialIfReady( Activity activity )
	{
		boolean result = false;

		try
		{
			if ( isPremium() && canShowInterstitial( true ) )
			{
				boolean tryFallback = false;

				if ( isAdsAllowed() )
				{
					// Local copy, so a callback clearing the field after the null check cannot
					// leave show() with null.
					final InterstitialAd ad = interstitialAd;

					if ( ad != null )
					{
						SoundManager.setEnabled( true );
						ad.show( activity );
						result = true;
					}
					else
					{
						final long ts = MyUtils.now();
						final long attemptInterval = UnitConverter.minutesToNanos( 2 );

						final boolean attemptLoad = MyUtils.isPastInterval( ts, lastLoadTime, attemptInterval );

						if ( attemptLoad )
						{
							tryFallback = true;
						}
					}
				}
				else
				{
					tryFallback = true;
				}

				if ( tryFallback )
				{
					try
					{
						interstitialAd = null;
						result = showFallbackAd( App.getAppContext(), null );
					}
					catch ( Exception e )
					{
					}
				}
			}
		}
		catch ( Exception e )
		{
		}

		if ( result )
		{
			setAdShown( true );
		}

		return result;
	}

	public static void showInterstitial(Activity activity)
	{
		showInterstitialIfReady( activity );
	}

	/**
	 * Blocks while an ad shown within INTERVAL_MS is still active, within RETRY_MS of a recorded
	 * failure when checkFailures is set, when TrackingManager.canUseLocation() is true, or on a
	 * Firebase Test Lab device.
	 */
	public static boolean canShowInterstitial( boolean checkFailures )
	{
		boolean result = true;
		
		if ( adActive && lastShownTime != 0 && MyUtils.isWithinInterval( MyUtils.now(), lastShownTime, INTERVAL_MS ) )
		{
			result = false;
		}
		
		if ( result && checkFailures  && MyUtils.isWithinInterval( MyUtils.now(), lastFailedTime, RETRY_MS ) )
		{
			result = false;
		}

		if ( result && TrackingManager.canUseLocation() )
		{
			result = false;
		}

		if ( result && isFirebaseTestLab() )
		{
			return false;
		}

		return result;
	}

	public static boolean canRequestAd()
	{
		boolean result = true;
		
		if ( adActive && lastShownTime != 0 && MyUtils.isWithinInterval( MyUtils.now(), lastShownTime, LOAD_MS ) )
		{
			result = false;
		}
		
		if ( result && isFirebaseTestLab() )
		{
			return false;
		}
		
		return result;
	}

	/**
	 * Does nothing unless isAdsAllowed. The full-screen callbacks are attached before the ad is
	 * stored, so they are in place for any show. A failed load clears the stored ad without
	 * calling setAdShown, so it starts no back-off.
	 */
	public static void loadInterstitial( Context context )
	{
		try {
			if (isAdsAllowed() )
			{
				initAds( context );

				final String adUnitId = AppUtils.getCachedString(R.string.interstitialAdUnitId );
				InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback()
						{
							@Override
							public void onAdFailedToLoad( LoadAdError loadAdError)
							{
								super.onAdFailedToLoad(loadAdError );

								setInterstitial( null );
							}

							@Override
							public void onAdLoaded( InterstitialAd interstitialAd)
							{
								super.onAdLoaded(interstitialAd );

								interstitialAd.setFullScreenContentCallback( new FullScreenContentCallback()
								{
									@Override
									public void onAdDismissedFullScreenContent()
									{
										super.onAdDismissedFullScreenContent();

										try
										{
											SoundManager.setEnabled( false );

											// Starting the next load here chains loads for as long
											// as ads keep being dismissed.
											loadInterstitial( context );
										}
										catch ( Exception e )
										{
											DebugLog.logThrowable( e );
										}
									}

									@Override
									public void onAdFailedToShowFullScreenContent( AdError adError)
									{
										super.onAdFailedToShowFullScreenContent(adError );

										// Records a failure, which resets lastShownTime and starts
										// the RETRY_MS back-off.
										setInterstitial( null );
										SoundManager.setEnabled( false );
										setAdShown( false );
									}

									@Override
									public void onAdImpression()
									{
										super.onAdImpression();
									}

									@Override
									public void onAdShowedFullScreenContent()
									{
										super.onAdShowedFullScreenContent();

										setInterstitial( null );
									}
								} );

								setInterstitial( interstitialAd);
							}
						} );
			}
		} catch (Exception e) {
			DebugLog.logThrowable( e );
		}
	}
	
	public static AdManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * lastLoadTime is stamped when the delayed task runs after 5000 ms, not when it is posted.
	 */
	public static void scheduleInterstitialLoad( final Context context )
	{
		TrackingManager.postDelayedToUi( ThreadUtils.wrapSafe( new Runnable()
		{
			@Override
			public void run()
			{
				loadInterstitial( context );

				setLastLoadTime( MyUtils.now() );
			}
		} ), 5000 );
	}

	public static boolean isPremium()
	{
		return (AppPrefs.getAdsMode() != 0);
	}
	
	public static boolean isAdsDisabled()
	{
		return false;
	}
	
	public static boolean isAdsAllowed()
	{
		boolean result = isPremium();
		
		return result;
	}

	private static boolean isFirebaseTestLab() {
		try {
			final Context appContext = App.getAppContext();
			if ( appContext != null ) {
				final String value = Settings.System.getString( appContext.getContentResolver(), "firebase.test.lab" );
				return MyUtils.stringEquals( "true", value );
			} else {
				return false;
			}
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Unlike interstitials, this skips the pacing checks and setAdShown. onFailure runs on load
	 * failure, onLoad before showing, onReward after LicenseManager.onRewardedAd; an exception
	 * while starting the load is only logged.
	 */
	public static void showRewardedAd( final Activity activity, final Runnable onLoad, final Runnable onReward, final Runnable onFailure )
	{
		try {
			initAds( activity );

			final String adUnitId = AppUtils.getCachedString(R.string.rewardedAdUnitId );
			RewardedAd.load( activity, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback()
			{
				@Override
				public void onAdFailedToLoad( LoadAdError loadAdError)
				{
					super.onAdFailedToLoad(loadAdError );

					ThreadUtils.runSafe( onFailure );
				}

				@Override
				public void onAdLoaded( final RewardedAd rewardedAd)
				{
					super.onAdLoaded(rewardedAd );

					ThreadUtils.runSafe( onLoad );

					if ( rewardedAd != null ) {
						rewardedAd.show( activity, new OnUserEarnedRewardListener()
						{
							@Override
							public void onUserEarnedReward( RewardItem rewardItem)
							{
								LicenseManager.onRewardedAd( rewardItem );

								ThreadUtils.runSafe( onReward );
							}
						} );
					}
				}
			} );
		} catch (Exception e) {
			DebugLog.logThrowable( e );
		}
	}
	
	/**
	 * true stamps lastShownTime; false clears it and stamps lastFailedTime, ending the shown
	 * window and starting the retry window at once.
	 */
	public static void setAdShown( boolean adActive )
	{
		AdManager.adActive = adActive;

		if ( adActive )
		{
			lastShownTime = MyUtils.now();
		}
		else
		{
			lastShownTime = 0;
			lastFailedTime = MyUtils.now();
		}
	}

	public static boolean showFallbackAd(Context context, Runnable run )
	{
		boolean result = false;

		try
		{
			showAd( context );
		}
		catch ( Exception e )
		{
			DebugLog.logThrowable( e );
		}

		return result;
	}
}
