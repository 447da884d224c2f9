/*
 * Counts consecutive location fixes whose speed reaches a threshold and drives a repeating wake
 * task from that count. onLocationUpdate takes or derives a speed, checkSpeedThreshold increments
 * or zeroes sampleCount, and each count goes to the scheduler buffer, whose dispatcher restarts
 * the wake task on a nonzero count and disables it on zero. The wake task, while allowed, sets
 * TrackingManager mode 30 and reposts itself after minIntervalMs. The active flag comes from two
 * sound-effect preferences, re-read through the throttled timeout task.
 */
package app.tracking;

import android.location.Location;

import java.util.concurrent.TimeUnit;

import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import lib.sublimis.utils.MyUtils;
import app.prefs.Prefs;

public class GpsSpeedTracker implements Refreshable {
    private final long minIntervalMs = 2000L;
    /**
     * tryAcquireRetry lets counts 0 through 3 pass, so the wake task acts at most four times
     * between calls to restartWakeTask, the only place the counter is cleared.
     */
    private final int retryLimit = 3;

    private volatile boolean active = true;
    private volatile Location lastLocation = null;
    private final NumberOps distanceFilter = new NumberOps();

    private final MyUtils.MutableLong sampleCount = new MyUtils.MutableLong(0L);
    private final MyUtils.MutableLong retryCount  = new MyUtils.MutableLong(0L);

    private final ThreadUtils.DelayedTask wakeTask = new ThreadUtils.DelayedTask(0L) {
        @Override
        protected void onRun() {
            TrackingManager.postToUrbanHandler(this);
        }

        @Override
        protected void onStop() {
            TrackingManager.postToHandlerThread(this);
        }

        @Override
        public synchronized void run() {
            try {
                if (isReady()
                    && tryAcquireRetry()
                    && canTrack()){
                    TrackingManager.setMode(30);
                    onStop();
                    TrackingManager.postDelayedUrban(this, minIntervalMs);
                }
            } catch (Exception e) {
            }
        }
    };

    protected final CurbedBuffer<Long> scheduler = new CurbedBuffer<Long>(6000L, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Long>() {
        @Override
        protected void runPooled(Runnable r, long delay) {
            TrackingManager.postImmediate(r);
        }

        @Override
        public void dispatch(Long data, long delay) {
            // The Long is unboxed for the comparison with 0, and a null or zero count stops the
            // wake task.
            if(data != null && data != 0){
                restartWakeTask();
            } else {
                stopWakeTask();
            }
        }
    });

    private final ThreadUtils.ThrottledRunner timeoutTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(5.0), new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    });

    private void recordSample() {
        synchronized (sampleCount) {
            sampleCount.set(sampleCount.get() + 1);

            scheduler.offer(sampleCount.get());
        }
    }

    private void stopIfInactive(){
        if(!active){
            reset();
        }
    }

    private boolean tryAcquireRetry(){
        synchronized (retryCount) {
            final long retries = retryCount.get();

            if(retries > retryLimit){
                return false;
            } else {
                retryCount.set(retries + 1);

                return true;
            }
        }
    }

    private void resetSamplesSilently() {
        resetSamples(false);
    }

    private void resetSamples(boolean publish) {
        synchronized (sampleCount) {
            sampleCount.set(0);

            scheduler.offerInternal(sampleCount.get(), publish);
        }
    }

    private void checkSpeedThreshold(double speed) {
        double hr = TrackingManager.currentTrack.getAverageSpeed();
        double minSpeedMs = 2.0833333333333335;

        // The default threshold is about 2.08 m/s; with a valid positive average speed the
        // candidate is 75 percent of it, e.g. 4 m/s gives 3.0, passed through MyUtils.limit with
        // the default.
        if (SensorHub.isValidHeartRateValue(hr) && hr > 0) {
            minSpeedMs = MyUtils.limit(hr * 0.75, 2.0833333333333335);
        }

        if (speed >= minSpeedMs) {
            recordSample();
        } else {
            resetSamplesSilently();
        }
    }

    private void resetRetryCount(){
        synchronized (retryCount) {
            retryCount.set(0);
        }
    }

    private void restartWakeTask(){
        resetRetryCount();

        if(!wakeTask.isReady()){
            wakeTask.trigger();
        }
    }

    private void stopWakeTask(){
        if(wakeTask.isReady()){
            wakeTask.disable();
        }
    }

    @Override
    public synchronized void refresh() {
        active = Prefs.getSoundEffectsAlarm() && Prefs.getSoundEffectsAlarmGpsPause();

        stopIfInactive();
    }

    public boolean canTrack() {
        final boolean settingsEnabled = TrackingManager.settings.enabled;

        return isEnabled() && settingsEnabled && !TrackingManager.isTaskRunning();
    }

    public boolean isEnabled(){
        return active;
    }

    public synchronized void onLocationUpdate(Location location, long timeNanos, double speedMs) {
        // Ticked before the canTrack check so preferences are re-read even while tracking is off;
        // otherwise active could never turn back on.
        timeoutTask.tryRun(MyUtils.nanoTime());

        if(canTrack()) {
            // Without a reported speed, derive it from the distance to the previous fix
            if(speedMs < 0 && location != null) {
                // A timestamp of Long.MIN_VALUE restarts the interval filter instead of measuring
                // from it.
                if(timeNanos <= Long.MIN_VALUE) {
                    distanceFilter.reset();
                } else if(lastLocation != null && distanceFilter.accept(timeNanos)) {
                    // The interval is the filter's snapshot converted from nanoseconds; e.g. a 2.0
                    // s snapshot and 10 m moved give 5 m/s.
                    final double interval = UnitConverter.nanosToSeconds(distanceFilter.getSnapshot());

                    if(interval > 0) {
                        final double distM = location.distanceTo(lastLocation);

                        if(distM >= 0) {
                            speedMs = distM / interval;
                        }
                    }
                }

                // Updated even when no speed came out, so the next fix measures from this one.
                lastLocation = location;
            }

            // speedMs stays negative when no speed was reported and none could be derived, e.g. on
            // the first fix while lastLocation is null.
            checkSpeedThreshold(speedMs);
        } else {
            // Zeroes the count with publish true, unlike the silent reset used below the
            // threshold.
            resetSamples(true);
        }
    }

    public synchronized void reset() {
        resetSamples(true);

        lastLocation = null;

        distanceFilter.reset();

        // NOTE: Do not reset retryCount!
    }
}
