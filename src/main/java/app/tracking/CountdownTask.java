/*
 * Runs a spoken start countdown on a background thread, then starts tracking. The constructor
 * rounds the requested seconds up to a preset threshold. doInBackground announces the start and
 * ticks once per second, publishing progress so the UI thread can animate the buttons; it speaks
 * the tenth second and the last five. When the loop ends without cancellation, onPostExecute
 * cancels the scheduled task, switches mode and starts tracking. Requests beyond the last
 * threshold run no countdown and only wait for cancellation.
 */
package app.tracking;

import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import app.collect.ThreadUtils.OneShotTask;
import app.collect.ThreadUtils.TimedWaiter;
import app.log.DebugLog;
import app.prefs.Prefs;
import app.sound.TextToSpeechManager;

public class CountdownTask extends AsyncTask<Void, Void, Void> {
	
	public static final Object LOCK = new Object();
	
	/**
	 * Countdown presets in seconds, in ascending order. The first is the default start and the
	 * last is the longest value that is counted down.
	 */
	final int[] thresholds = { 
			20, Math.round(45.0f), Math.round(90.0f),
			Math.round(180.0f), Math.round(300.0f) };
	
	private volatile int startSeconds = thresholds[0];
	private volatile int remainingSeconds = startSeconds;
	
	private volatile boolean skipCountdown = false;
	private volatile Animation countdownAnimation = null;
	
	private volatile boolean finished = false;
	
	public CountdownTask() {
		this.finished = false;
		skipCountdown = false;
	}
	
	/**
	 * Example: 42 becomes 90. 300 stays 300 and, being exact, skips the announcement. 400 is above
	 * every threshold, stays 400 and also skips it.
	 */
	public CountdownTask(int seconds) {
		startSeconds = roundToThreshold(seconds);
		
		// Exact values at or above the last threshold skip the initial announcement
		if ( (startSeconds == seconds) && (startSeconds >= thresholds[thresholds.length - 1]) ) {
			skipCountdown = true;
		}
		else {
			skipCountdown = false;
		}
	}
	
	/**
	 * Values above the last threshold are returned unchanged; for the rest, the fallback when no
	 * earlier threshold fits is the last one, 300.
	 */
	private int roundToThreshold(int seconds) {
		int result = seconds;
		
		final int lastThreshold = thresholds[thresholds.length - 1];
		
		synchronized (LOCK) {
			final int[] thresholds_ = thresholds;
			
			if (seconds <= lastThreshold) {
				result = lastThreshold;
				
				for (int next : thresholds_) {
					// Round up to the first threshold that is at least 5 above the value
					if ( seconds <= (next - 5) ) {
						result = next;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			// The start value is announced once, before the first wait. A skipped start of exactly
			// 300 still runs the counting loop below.
			if ( (false == isCancelled()) && (false == skipCountdown) ) {
				TrackingManager.setMode(5);
				TrackingManager.announce(String.valueOf(startSeconds), 3);
			}
			
			TimedWaiter timedWaiter = new TimedWaiter() {
				@Override
				protected boolean isDone() {
					return isCancelled();
				}
			};
			
			if (startSeconds <= thresholds[thresholds.length - 1]) {
				// remainingSeconds is a volatile field so that getRemaining and the animation
				// callback can read the current tick from other threads.
				for (remainingSeconds = startSeconds; (remainingSeconds > 0) && (false == isCancelled()); --remainingSeconds) {
					
					// The first tick shows the start value directly. Later ticks go through
					// publishProgress, which runs onProgressUpdate on the UI thread.
					if (remainingSeconds == startSeconds) {
						TrackingManager.setButtonBarStatus(startSeconds);
					}
					else {
						publishProgress();
						
						if ( (remainingSeconds <= 5) || (remainingSeconds == 10) ) {
							TrackingManager.setMode(5);
							TrackingManager.announce( TextToSpeechManager.withUnit(remainingSeconds, null), 3 );
						}
					}
					
					timedWaiter.waitFor(1000L);
				}
			}
			else {
				// No countdown: wait until cancelled
				remainingSeconds = startSeconds;
				while (false == isCancelled()) {
					timedWaiter.waitFor(1000L);
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
		
		return null;
	}
	
	public int getStartSeconds() {
		return startSeconds;
	}
	
	public boolean isDefaultStart() {
		return (startSeconds == thresholds[0]);
	}
	
	public boolean isSkipCountdown() {
		return skipCountdown;
	}
	
	public int getRemaining() {
		return remainingSeconds;
	}
	
	@Override
	protected void onCancelled() {
        
	}

	@Override
	protected void onPreExecute() {
		// The animation is built only once. Each time a run of it ends, oneShot updates the button
		// bar with the current remaining seconds.
		if (null == countdownAnimation) {
			try {
				final OneShotTask oneShot = new OneShotTask(30) {
					@Override
					public void run() {
						try {
							if (false == isCancelled()) {
								TrackingManager.setButtonBarStatus(getRemaining());
							}
						}
						catch (Exception e) {
							DebugLog.logThrowable(e);
						}
					}
				};
			
				countdownAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.countdown);
				countdownAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						oneShot.execute();
					}
				});
			}
			catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		try {
			if (false == isCancelled()) {
				TrackingManager.animateButtons(countdownAnimation);
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * AsyncTask calls this only when doInBackground finished without cancellation, so a cancelled
	 * countdown never announces go or starts tracking.
	 */
	@Override
	protected void onPostExecute(Void result) {
		TrackingManager.cancelScheduledTask();
		TrackingManager.setMode(6);
		if (false == Prefs.getSpeechTrackingStatus()) {
			TrackingManager.announceResource(R.string.speechCountdownGo, 3);
		}
		TrackingManager.startTracking(null);
	}

}
