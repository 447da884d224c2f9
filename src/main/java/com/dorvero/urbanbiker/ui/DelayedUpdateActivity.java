/*
 * Turns state changes into colour fades. onStateChanged packs a state's colours into a Snapshot
 * and offers it to a CurbedBuffer with a 2000 ms collection period, whose dispatcher calls
 * applyState. applyState runs on the UI thread under the static lock2 and fades from the colours
 * held in pending toward those of state 3 or 4. It then copies the snapshot into pending, so the
 * next change starts from it. The activity itself is the FadeListener that receives each fade. A
 * separate group of setters forwards layout values to a LayoutManager under the current
 * orientation's suffix.
 */
package com.dorvero.urbanbiker.ui;

import android.content.res.Configuration;

import java.util.concurrent.TimeUnit;

import app.collect.CurbedBuffer;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.layout.LayoutManager;
import app.layout.ScreenMode;
import app.tracking.TrackingManager;
import app.ui.ColorFader;
import app.ui.FadeListener;

import com.dorvero.urbanbiker.BaseActivity;

import lib.sublimis.utils.MyUtils;

public abstract class DelayedUpdateActivity extends BaseActivity implements FadeListener {
	
	/**
	 * Value object passed through the buffer; equals and hashCode both use all four fields, so two
	 * snapshots match only when every field does.
	 */
	public static class Snapshot {

		public volatile int orientation = 0;
		public volatile int step = 0;
		public volatile int lastOrientation = 0;
		public volatile int delay = 0;

		public Snapshot() {}

		/**
		 * lastOrientation starts equal to orientation.
		 */
		public Snapshot(int orientation, int step, int delay) {
			this.orientation = orientation;
			this.step = step;
			this.lastOrientation = orientation;
			this.delay = delay;
		}

		/**
		 * A null argument leaves every field unchanged.
		 */
		public void copyFrom(Snapshot snapshot) {
			if (snapshot != null) {
				this.orientation = snapshot.orientation;
				this.step = snapshot.step;
				this.lastOrientation = snapshot.lastOrientation;
				this.delay = snapshot.delay;
			}
		}

		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof Snapshot)) {
				return false;
			}

			Snapshot other = (Snapshot)o;
			return (this.orientation == other.orientation)
					&& (this.step == other.step)
					&& (this.lastOrientation == other.lastOrientation)
					&& (this.delay == other.delay);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = orientation;
			result = prime * result + step;
			result = prime * result + lastOrientation;
			result = prime * result + delay;
			return result;
		}

	}


	public static boolean isNonZero(final int value) {
		return value != 0;
	}
	
	/**
	 * Static, so applyState runs of every instance of every subclass are serialized on the same
	 * lock.
	 */
	protected static final Object lock2 = new Object();
	
	protected final FadeListener callback = this;
	
	protected final LayoutManager presenter;
	
	
	public DelayedUpdateActivity(final ScreenMode device) {
		presenter = new LayoutManager(device);
	}


	/**
	 * Last applied snapshot, all zero at first. The first dispatchChange therefore sees zero start
	 * values and applies the target without animating.
	 */
	protected final Snapshot pending = new Snapshot();

	protected final CurbedBuffer<Snapshot> executor = new CurbedBuffer<Snapshot>(
		2000L, TimeUnit.MILLISECONDS,					// collectionPeriod
		new CurbedBuffer.Dispatcher<Snapshot>() {
			@Override
			public void dispatch(final Snapshot snapshot, final long repeatability) {
				applyState(snapshot);
			}

			@Override
			public void post(final Runnable runnable) {}

			@Override
			public void schedule(final Runnable runnable, final long delayNanos) {
				// A positive delay is converted from nanoseconds to milliseconds and posted to
				// the UI. A zero or negative delay runs at once on the main thread, or is posted
				// to the UI from any other thread.
				if (delayNanos > 0) {
					TrackingManager.postDelayedToUi(runnable, UnitConverter.nanosToMillisLong(delayNanos));
				}
				else {
					if (ThreadUtils.isMainThread()) {
						ThreadUtils.runSafe(runnable);
					}
					else {
						TrackingManager.postToUi(runnable);
					}
				}
			}
		}
	);

	@Override
	public void onStateChanged(final int newState, final boolean immediate) {
		final int orientation = TrackingManager.getModeColor(newState);
		final int step = TrackingManager.colorForMode(newState);
		
		// delay is MyUtils.toInt of whether newState is 3. applyState later turns a positive delay
		// into target state 3 and any other value into 4.
		final Snapshot snapshot = new Snapshot(
			orientation, 
			step, 
			MyUtils.toInt(newState == 3)
		);
		
		scheduleState(snapshot, immediate);
	}
	
	
	protected void applyState(final Snapshot snapshot) {
		if (snapshot != null) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					synchronized (lock2) {
						int state;
						// The target colours come from state 3 or 4, chosen by snapshot.delay, not
						// from the snapshot's own orientation and step fields.
						if (snapshot.delay > 0) {
							state = 3;
						}
						else {
							state = 4;
						}
						
						final int orientation1 = pending.orientation;
						final int step1 = pending.step;
						final int orientation2 = TrackingManager.getModeColor(state);
						final int step2 = TrackingManager.colorForMode(state);
						dispatchChange(callback, orientation1, orientation2, step1, step2, snapshot.delay);
						
						// Copied only after dispatchChange, so the fade starts from the previous
						// values and the next change starts from this snapshot.
						pending.copyFrom(snapshot);
					}
				}
			};
			
			// Either branch ends with the fade being started from the UI thread.
			if (ThreadUtils.isMainThread()) {
				runnable.run();
			}
			else {
				TrackingManager.postToUi(runnable);
			}
		}
	}


	protected boolean bothNonZero(final int color1, final int color2) {
		return isNonZero(color1) && isNonZero(color2);
	}


	protected int getOrientation() {
		int orientation;
		try {
			orientation = this.getResources().getConfiguration().orientation;
		} catch (Exception e) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return orientation;
	}


	/**
	 * Unlike getOrientation, which falls back to portrait, a failure here yields false.
	 */
	protected boolean isPortrait() {
		boolean isPortrait;
		try {
			isPortrait = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			isPortrait = false;
		}
		return isPortrait;
	}


	/**
	 * The five setters below take the suffix for the current orientation and pass 0 as the second
	 * argument.
	 */
	public void setSizeForOrientation(final int padding, final int colors) {
		// The suffix is read at each call, so a value reaches only the orientation that is current
		// at that moment.
		final String orientationSuffix = LayoutManager.orientationSuffix(getOrientation());
		this.presenter.setViewPadding(orientationSuffix, 0, padding, colors);
	}


	public void setScaleForOrientation(final float horizontal) {
		final String orientationSuffix = LayoutManager.orientationSuffix(getOrientation());
		this.presenter.setViewScale(orientationSuffix, 0, horizontal);
	}

	
	public void setOffsetForOrientation(final int text, final int metrics) {
		final String orientationSuffix = LayoutManager.orientationSuffix(getOrientation());
		this.presenter.setCellSize(orientationSuffix, 0, text, metrics);
	}

	
	public void setFlagForOrientation(final boolean flag2) {
		final String orientationSuffix = LayoutManager.orientationSuffix(getOrientation());
		this.presenter.setDrawOutlines2(orientationSuffix, 0, flag2);
	}


	public void setBackgroundStyle(final int style, final int color) {
		final String orientationSuffix = LayoutManager.orientationSuffix(getOrientation());
		this.presenter.setViewBackground(orientationSuffix, 0, style, color);
	}

	
	protected void dispatchChange(
		final FadeListener listener, 
		final int colorFrom, 
		final int colorTo, 
		final int alphaFrom, 
		final int alphaTo, 
		final int durationMillis
	) {
		if (listener == null) {
			return;
		}

		//Animate only when both ends are set and they differ
		if (bothNonZero(colorFrom, alphaFrom) && bothNonZero(colorTo, alphaTo) && ((colorFrom != colorTo) || (alphaFrom != alphaTo))) {			
			// Example: a change from colour 7, alpha 5 to colour 9, alpha 5 animates. A change
			// from 0, 5 to 9, 5 skips the fade and calls onFadeEnd(9, 5). A target with a zero
			// colour or alpha does nothing.
			new ColorFader(listener, colorFrom, colorTo, alphaFrom, alphaTo, durationMillis).start();
		}
		//Otherwise just apply the target values
		else if (bothNonZero(colorTo, alphaTo)) {
			listener.onFadeEnd(colorTo, alphaTo);
		}
	}


	/**
	 * Synchronized on the activity, so offers from several threads reach the buffer one at a time;
	 * breakable carries the immediate flag from onStateChanged, and the result is whatever the
	 * buffer returns.
	 */
	public synchronized boolean scheduleState(final Snapshot nextState, final boolean breakable) {
		return executor.offerInternal(nextState, breakable);
	}
}
