/*
 * Runs a primary and a secondary action on the UI thread, but only while the runner is enabled,
 * and can keep the primary one repeating through a fixed-delay schedule from TrackingManager. The
 * enabled flag and the dispatch check share this object's monitor, while the futures are guarded
 * by the separate futureLock. restartDelayed replaces any running schedule and cancelPending stops
 * it; until enable is called, every tick is ignored.
 */
package com.dorvero.urbanbiker.ui;

import java.util.concurrent.ScheduledFuture;

import app.collect.ThreadUtils;
import app.tracking.TrackingManager;

public class DelayedTaskRunner {

    private volatile boolean enabled = false;
    private volatile ScheduledFuture<?> pendingFuture = null;
    private volatile ScheduledFuture<?> secondaryFuture = null;
    private final Object futureLock = new Object();

    private final Runnable primaryAction;
    private final Runnable secondaryAction;

    /**
     * Each tick goes through runPrimary, so the enabled check is repeated on every run rather than
     * only when the schedule starts.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            runPrimary();
        }
    };


    public DelayedTaskRunner(Runnable primaryAction, Runnable secondaryAction) {
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }


    /**
     * The enabled check shares the monitor of enable and disable, but an action already posted to
     * the UI still runs if disable is called afterwards.
     */
    private synchronized void runIfEnabled(Runnable action) {
        if (this.enabled) {
            TrackingManager.removeFromHandler(action);
            if (ThreadUtils.isMainThread()) {
                action.run();
            }
            else {
                TrackingManager.postToUi(action);
            }
        }
    }

    public synchronized void enable() {
        this.enabled = true;
    }

    public synchronized void disable() {
        this.enabled = false;
    }

    public void runPrimary() {
        runIfEnabled(this.primaryAction);
    }

    public void runSecondary() {
        runIfEnabled(this.secondaryAction);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Futures are taken and cleared under futureLock, then cancelled outside it with
     * cancel(false), which lets a run already in progress finish; nulls are skipped, so repeated
     * calls are harmless.
     */
    public void cancelPending() {
        ScheduledFuture<?> f1;
        ScheduledFuture<?> f2;
        synchronized (this.futureLock) {
            f1 = this.pendingFuture;
            f2 = this.secondaryFuture;
            this.pendingFuture = null;
            this.secondaryFuture = null;
        }

        if (f1 != null) {
            f1.cancel(false);
        }
        if (f2 != null) {
            f2.cancel(false);
        }
    }

    public void restartDelayed() {
        synchronized (this.futureLock) {
            // cancelPending takes futureLock again, which Java allows because monitors are
            // reentrant; holding the lock across both steps keeps another restart from slipping a
            // second schedule in between.
            cancelPending();
            this.pendingFuture = TrackingManager.scheduleWithFixedDelay(this.refreshTask, 200);
        }
    }
}
