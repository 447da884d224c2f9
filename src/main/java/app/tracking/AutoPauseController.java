/*
 * Decides when a ride switches between its two movement states from two streams of timestamps, and
 * tells a listener about each switch. Short samples and stops re-arm resumeTimer, whose dispatcher
 * reschedules pauseTimer when it delivers an active state; long samples feed pauseTimer directly.
 * pauseTimer's dispatcher flips movingFlag through markPaused or markResumed, and each of these
 * calls the listener only when the flag actually changes. The delays adapt to the largest of the
 * last ten accepted tracker snapshots of each stream. All shared state is guarded by lock, which
 * the timer callbacks also take.
 */
package app.tracking;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import app.collect.ChangeTracker;
import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import app.collect.UnitConverter;
import app.integral.Smoothing;

import lib.sublimis.utils.MyUtils;

class AutoPauseController {
	
	/**
	 * Passed to pauseTimer as its buffering delay: 3000 ms expressed in nanoseconds.
	 */
	protected static final long STOP_DELAY = UnitConverter.millisecondsToNanoseconds(3000);
	protected static final long PAUSE_TIMEOUT = UnitConverter.secondsToNanos(90.0);
	/**
	 * PAUSE_TIMEOUT caps shortDelay. This constant is 2.25 times it (90 s × 2.25 = 202.5 s) and
	 * caps longDelay.
	 */
	protected static final long EXTENDED_TIMEOUT = Math.round( (double) PAUSE_TIMEOUT * 2.25 );
	
	/**
	 * Both sentinels hold -1, so equals treats them as equal. The dispatchers compare by reference
	 * instead, which keeps them distinct: UNKNOWN_STATE is ignored by resumeTimer and
	 * INVALID_STATE by pauseTimer.
	 */
	protected static final PauseState UNKNOWN_STATE = new PauseState(-1);
	protected static final PauseState INVALID_STATE = new PauseState(-1);
	
	/**
	 * A value above zero means active; the boolean constructor maps true to 1 and false to 0, so
	 * the -1 sentinels are never active.
	 */
	protected static class PauseState {
		final int value;
		
		public PauseState(int value) {
			this.value = value;
		}
		
		public PauseState(boolean activeState) {
			this( activeState ? 1 : 0 );
		}
		
		public boolean isActive() {
			return (value > 0);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if ( (obj == null) || (getClass() != obj.getClass()) ) {
				return false;
			}
			
			PauseState other = (PauseState) obj;
			return ( value == other.value );
		}
		
		@Override
		public int hashCode() {
			return value;
		}
	}
	
	public interface AutoPauseListener {
		void onMoveStart(long timeNanos);
		default void onMoveStop(long timeNanos) {
			
		}
	}
	
	protected final Object lock = new Object();
	
	protected final AutoPauseListener listener;
	/**
	 * Null until the first transition and again after reset; markPaused sets it to TRUE and
	 * markResumed to FALSE.
	 */
	protected final ChangeTracker<Boolean> movingFlag = new ChangeTracker<Boolean>(null);
	
	protected final Deque<Long> shortHistory = new ArrayDeque<>();
	protected final Deque<Long> longHistory = new ArrayDeque<>();
	
	protected final NumberOps shortTracker = new NumberOps();
	protected final NumberOps longTracker = new NumberOps();
	
	/**
	 * Time of the last markPaused transition, or Long.MIN_VALUE when there is none;
	 * isRecentlyMoving measures elapsed time from it.
	 */
	protected volatile long pauseStartTime = Long.MIN_VALUE;
	/**
	 * Both delays are in milliseconds and are recomputed from the sample histories.
	 */
	protected volatile long shortDelay = 0;
	protected volatile long longDelay = 0;
	
	/**
	 * Only a real change of the flag clears pauseStartTime and calls onMoveStop, so repeated calls
	 * notify just once.
	 */
	protected void markResumed(final long timeNanos) {
		synchronized (lock) {
			final Boolean isPausedFlag = Boolean.FALSE;
			
			if ( movingFlag.differsFrom(isPausedFlag) ) {
				movingFlag.setValue(isPausedFlag);
				
				pauseStartTime = Long.MIN_VALUE;
				
				if (null != listener) {
					listener.onMoveStop(timeNanos);
				}
			}
		}
	}
	
	/**
	 * Dispatch of an active state triggers onIdleTimeout; inactive states, null and UNKNOWN_STATE
	 * are ignored.
	 */
	protected final CurbedBuffer<PauseState> resumeTimer = new CurbedBuffer<>(1000, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<PauseState>() {
		@Override
		public void runPooled(Runnable r, long delayMs) {
			TrackingManager.postDefault(r);
		}
		
		@Override
		public void dispatch(PauseState data, long delayMs) {
			if ( (null != data) && (UNKNOWN_STATE != data) && data.isActive() ) {
				onIdleTimeout();
			}
		}
	});
	
	protected void markPaused(final long timeNanos) {
		synchronized (lock) {
			final Boolean isPausedFlag = Boolean.TRUE;
			
			if ( movingFlag.differsFrom(isPausedFlag) ) {
				movingFlag.setValue(isPausedFlag);
				
				pauseStartTime = timeNanos;
				
				if (null != listener) {
					listener.onMoveStart(timeNanos);
				}
			}
		}
	}
	
	/**
	 * An active state calls markResumed. An inactive state calls markPaused only while
	 * resumeTimer's head is active; otherwise INVALID_STATE is offered instead and the flag stays
	 * as it is.
	 */
	protected final CurbedBuffer<PauseState> pauseTimer = new CurbedBuffer<>(STOP_DELAY, TimeUnit.NANOSECONDS, new CurbedBuffer.Dispatcher<PauseState>() {
		@Override
		public void runPooled(Runnable r, long delayNanos) {
			TrackingManager.postDefault(r);
		}
		
		@Override
		public void dispatch(PauseState data, long delayNanos) {
			if (null != data) {
				if (INVALID_STATE != data) {
					if (false == data.isActive()) {
						synchronized (lock) {
							// The peek is done under lock, so the check and the resulting offer or
							// transition see one consistent resumeTimer state.
							final PauseState stateToCheck = resumeTimer.peek();
							if ( (null == stateToCheck) || (UNKNOWN_STATE == stateToCheck) || (false == stateToCheck.isActive()) ) {
								pauseTimer.offer(INVALID_STATE);
							}
							else {
								markPaused(delayNanos);
							}
						}
					}
					else {
						markResumed(delayNanos);
					}
				}
			}
		}
	});
	
	public AutoPauseController(AutoPauseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Takes the largest entry in the history; an empty history leaves the previous shortDelay in
	 * place. Example: a maximum of 120 s is clamped to 90 s and stored as 90000 ms.
	 */
	protected void updateShortDelay() {
		long maxDelay = 0;
		
		for (long next : shortHistory) {
			if (next > maxDelay) {
				maxDelay = next;
			}
		}
		
		if (maxDelay > 0) {
			shortDelay = UnitConverter.nanosToMillisLong( MyUtils.clampLong(0, maxDelay, PAUSE_TIMEOUT) );
		}
	}
	
	/**
	 * Works like updateShortDelay but caps at EXTENDED_TIMEOUT, so the stored value is at most
	 * 202500 ms.
	 */
	protected void updateLongDelay() {
		long maxDelay = 0;
		
		for (long next : longHistory) {
			if (next > maxDelay) {
				maxDelay = next;
			}
		}
		
		if (maxDelay > 0) {
			longDelay = UnitConverter.nanosToMillisLong( MyUtils.clampLong(0, maxDelay, EXTENDED_TIMEOUT) );
		}
	}
	
	/**
	 * A stop counts as a short sample. Then pauseTimer is emptied and an inactive state is
	 * inserted through offerInternal, replacing whatever was pending.
	 */
	public void onStopped(long timeNanos) {
		synchronized (lock) {
			recordShortSample(timeNanos);
			pauseTimer.clear();
			pauseTimer.offerInternal( new PauseState(false), true);
		}
	}
	
	/**
	 * With no history shortDelay is 0 and is raised to 1000; values above 90000 are lowered to
	 * 90000. The small fixed offset is then added.
	 */
	protected long computeResumeDelay() {
		return UnitConverter.millisToMicros(5) + MyUtils.clampLong(1000, shortDelay, UnitConverter.nanosToMillisLong(PAUSE_TIMEOUT));
	}
	
	/**
	 * Returns -1 when location is inactive, and scheduleResume then clears pauseTimer. Otherwise
	 * the long delay plus 1500 plus the clamped speech delay is bounded using the resume delay
	 * scaled by 2.25 and the resume delay plus 3000, then offset by getBaseDelay.
	 */
	protected long computeAutoResumeTime() {
		if ( TrackingManager.isLocationActive() ) {
			final long speechDelay = TrackingManager.settings.speechDelay;
			
			long resumeDelay = longDelay + 1500 + UnitConverter.millisToMicros( MyUtils.clampLong(0, speechDelay, 300) );
			
			final long minResumeDelay = computeResumeDelay();
			
			final long maxDelay = getBaseDelay() + MyUtils.clampBetween( Math.round(minResumeDelay * 2.25), minResumeDelay + 3000, resumeDelay );
			
			return maxDelay;
		}
		
		return -1;
	}
	
	/**
	 * Hook for subclasses to offset the auto-resume time; it adds nothing here.
	 */
	protected long getBaseDelay() {
		return 0;
	}
	
	/**
	 * Sets an inactive fallback on pauseTimer at the computed time in milliseconds; a non-positive
	 * time clears the timer instead.
	 */
	protected void scheduleResume() {
		synchronized (lock) {
			final long resumeTime = computeAutoResumeTime();
			
			if (resumeTime > 0) {
				pauseTimer.setFallback( new PauseState(false), resumeTime, TimeUnit.MILLISECONDS );
			}
			else {
				pauseTimer.clear();
			}
		}
	}
	
	/**
	 * True only when the flag is TRUE and pauseTimer's head is not an active state. A queued
	 * active state, which would call markResumed, therefore already counts as not moving.
	 */
	public boolean isMoving() {
		synchronized (lock) {
			final Boolean isPausedFlag = movingFlag.getValue();
			final PauseState pauseState = pauseTimer.peek();
			
			return ( (null != isPausedFlag) && isPausedFlag.booleanValue() && ( (null == pauseState) || (INVALID_STATE == pauseState) || (false == pauseState.isActive()) ) );
		}
	}
	
	public boolean isRecentlyMoving(long timenow, long timeout) {
		synchronized (lock) {
			// Parsed as (isMoving() && times valid) ? withinTimeout : false, because && binds
			// tighter than the conditional operator.
			return isMoving() && Smoothing.areTimesValid(timenow, pauseStartTime) ? MyUtils.isWithinTimeout(timenow, pauseStartTime, timeout) : false;
		}
	}
	
	/**
	 * Every call, accepted or not, re-arms resumeTimer. Only snapshots that the tracker accepts
	 * and that are positive enter the history, which keeps ten entries and drops the oldest first.
	 */
	public void recordShortSample(long timeNanos) {
		synchronized (lock) {
			if ( shortTracker.accept(timeNanos) ) {
				final Long sample = shortTracker.getSnapshot();
				if ( (null != sample) && (sample > 0) ) {
					shortHistory.add(sample);
					while (shortHistory.size() > 10) {
						shortHistory.pollFirst();
					}
					
					updateShortDelay();
				}
			}
			
			final long resumeTimeMs = computeResumeDelay();
			resumeTimer.setFallback( new PauseState(false), resumeTimeMs, TimeUnit.MILLISECONDS );
			resumeTimer.offer( new PauseState(true) );
		}
	}
	
	/**
	 * Mirrors recordShortSample for the long stream, but reschedules pauseTimer's fallback and
	 * offers an active state to pauseTimer instead.
	 */
	protected void recordLongSample(long timeNanos) {
		synchronized (lock) {
			if ( longTracker.accept(timeNanos) ) {
				final Long sample = longTracker.getSnapshot();
				if ( (null != sample) && (sample > 0) ) {
					longHistory.add(sample);
					while (longHistory.size() > 10) {
						longHistory.pollFirst();
					}
					
					updateLongDelay();
				}
			}
			
			scheduleResume();
			pauseTimer.offer( new PauseState(true) );
		}
	}
	
	/**
	 * Each timer is seeded with the sentinel its own dispatcher and peek checks treat as no state.
	 */
	public void reset() {
		synchronized (lock) {
			resumeTimer.clear();
			resumeTimer.offer(UNKNOWN_STATE);
			
			pauseTimer.clear();
			pauseTimer.offer(INVALID_STATE);
			movingFlag.setValue(null);
	
			shortTracker.reset();
			shortHistory.clear();
			
			longTracker.reset();
			longHistory.clear();
			
			pauseStartTime = Long.MIN_VALUE;
			shortDelay = 0;
			longDelay = 0;
		}
	}

	/**
	 * Runs from resumeTimer's dispatcher; it recomputes the fallback first, then refreshes
	 * pauseTimer's schedule.
	 */
	protected void onIdleTimeout() {
		synchronized (lock) {
			scheduleResume();
			pauseTimer.refreshSchedule(true);
		}
	}
}
