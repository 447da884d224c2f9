/*
 * Funnels location fixes, NMEA sentences, sensor samples and tracking requests onto one handler
 * thread, mainThread, so the location store, RideTracker and TrackingManager see them one at a
 * time. Each public method wraps its arguments in a Command and calls submit, which runs it inline
 * on mainThread or else queues it and posts drainTask there. Callers that need a result or
 * ordering then block on the command's semaphore until dispatch releases it. Task commands forward
 * a Runnable to the pool or a looper thread. The blocked, stopping and drained flags gate queueing
 * and draining; stopCollection, resetWith, blockUntilReady and resetFlags change them.
 */
package app.tracking;

import android.location.GpsStatus;
import android.location.Location;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorvero.urbanbiker.model.LocationEx;

import app.device.SensorHub.ChannelState;
import app.tracking.RideTracker.Metric;
import app.collect.AltitudeState;
import app.collect.ThreadUtils.LooperThread;
import app.collect.ThreadUtils.ThreadPool;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.MyUtils;

import static app.log.DebugLog.logInfo;
import static app.log.DebugLog.logMessage;
import static app.log.DebugLog.logThrowable;
import static app.log.DebugLog.logToFile;
import static app.collect.ThreadUtils.lockSafe;
import static app.collect.ThreadUtils.postTo;
import static app.collect.ThreadUtils.removeSafe;
import static app.collect.ThreadUtils.runSafe;
import static app.collect.ThreadUtils.sleepSafe;
import static app.collect.ThreadUtils.stopSafe;
import static app.collect.ThreadUtils.tryLockNow;
import static app.collect.ThreadUtils.unlockIfHeld;
import static app.collect.UnitConverter.metersToKilometres;
import static app.collect.UnitConverter.millisToMicros;
import static app.collect.UnitConverter.millisecondsToNanoseconds;
import static app.collect.UnitConverter.minutesToNanos;
import static app.collect.UnitConverter.nanosToMillis;
import static app.collect.UnitConverter.secondsToNanos;

/**
 * Routes location and sensor data into the ride tracker through
 * a single data handler thread.
 */
class SensorHub {
    /**
     * Message passed from callers to the handler thread. The semaphore starts with no permits, so
     * awaitCommand blocks until releaseCommand adds one. Result fields written before that release
     * are read by the caller after acquire returns. For a given type, only the payload fields that
     * the matching dispatch case reads are set.
     */
    private static final class Command {
        public final int type;
        public volatile boolean flag;
        public final long time;
        public final LocationEx location;
        public volatile String text;
        public final Semaphore semaphore = new Semaphore(0);
        /**
         * Generic numeric payload; which letters are used depends on the type: addFix fills J to
         * M, and addSampleFull fills M to Q.
         */
        public volatile double valueJ, valueK, valueL, valueM, valueN, valueO, valueP, valueQ;
        public volatile Metric point;
        public volatile UUID sessionId;
        /**
         * result carries the answer back for query-style commands; for CMD_SHUTDOWN it carries the
         * keepPending input instead.
         */
        public volatile boolean result, secondaryFlag;
        public volatile AltitudeState.Snapshot listener;
        public volatile Runnable task = null;
        public volatile long delayMs;
        public volatile ChannelState throttle;
        // Location command

        public Command(
                final int type,
                final LocationEx location,
                final long time
        ) {
            this.type = type;
            this.location = location;
            this.time = time;
        }

        // All other commands

        public Command(final int type) {
            this.type = type;
            this.location = null;
            // Long.MIN_VALUE marks a command that carries no time.
            this.time = Long.MIN_VALUE;
        }

        public Command(
                final int type,
                final long time
        ) {
            this.type = type;
            this.location = null;
            this.time = time;
        }

        public Command(
                final int type,
                final String text
        ) {
            this.type = type;
            this.location = null;
            this.time = Long.MIN_VALUE;
            this.text = text;
        }

        public Command(
                final int type,
                final long time,
                final String text
        ) {
            this.type = type;
            this.location = null;
            this.time = time;
            this.text = text;
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }

        /**
         * These setters return this so a command can be built and submitted in one expression, as
         * post, postThrottled and postDelayed do.
         */
        public Command withTask(final Runnable task) {
            this.task = task;
            return this;
        }

        public Command withDelay(long delayMs) {
            this.delayMs = delayMs;
            return this;
        }

        public Command withThrottle(ChannelState throttle) {
            this.throttle = throttle;
            return this;
        }
    }

    /**
     * Command types switched on by dispatch and cancelPending; the values only need to be
     * distinct.
     */
    private static final int CMD_LOCATION_UPDATE = 1;
    private static final int CMD_ADD_RECORD = 2;
    private static final int CMD_REMOVE_RECORD = 3;
    private static final int CMD_NMEA = 5;
    private static final int CMD_POST_LOCKED = 6;
    private static final int CMD_POST_DELAYED_LOCKED = 7;
    private static final int CMD_POST_URGENT_LOCKED = 8;
    private static final int CMD_POST_RAW = 9;
    private static final int CMD_CLEAR_LISTENER = 11;
    private static final int CMD_CLEAR_STORE = 12;
    private static final int CMD_CLEAR_LAST = 13;
    private static final int CMD_REINIT = 14;
    private static final int CMD_SHUTDOWN = 15;
    private static final int CMD_START_ALL = 16;
    private static final int CMD_PAUSE = 17;
    private static final int CMD_NO_PAUSE = 18;
    private static final int CMD_RECORD_STATUS = 19;
    private static final int CMD_ADD_SAMPLE = 20;
    private static final int CMD_ADD_SAMPLE_SIMPLE = 21;
    private static final int CMD_STOP_RECORDING_FORCE = 22;
    private static final int CMD_QUERY_RECORD_FLAG = 23;
    private static final int CMD_CLEAR_SENSOR_DATA = 24;
    private static final int CMD_ADD_FIX = 30;
    private static final int CMD_ENSURE_DATA = 99;

    // Timing

    private volatile long timeFixCount = 0;
    /**
     * Together with timeFixCount, counts fixes whose time was corrected; the counts only throttle
     * logging to one message per 25 corrections.
     */
    private volatile long timestampFixCount = 0;

    // Listeners

    private final OnNmeaMessageListener nmeaListener =
            new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onNmeaSentence(timestamp, message);
                }
            };

    /**
     * Legacy form of the same listener, with the arguments in the other order; both end in
     * onNmeaSentence, which queues a CMD_NMEA command.
     */
    private final GpsStatus.NmeaListener legacyNmeaListener =
            new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String message) {
                    onNmeaSentence(timestamp, message);
                }
            };

    /**
     * Location Store
     */
    private final LocationTracker locationStore = new LocationTracker();

    /**
     * While true, onLocation drops fixes older than 7.5 s; the first fresh fix clears it, and
     * enableLocations sets it again.
     */
    private volatile boolean accepting = true;

    // Workers

    private final ThreadPool executor =
            new ThreadPool(
                    5, 4, 4,
                    10000, "UrbanSensorsPool");

    /**
     * Serializes producers in submit against resetWith, so a reset does not interleave with a
     * command being queued.
     */
    private final ReentrantLock sendLock = new ReentrantLock();


    /**
     * Commands waiting for drainTask; every access synchronizes on this deque.
     */
    private final ArrayDeque<Command> pendingCommands = new ArrayDeque<>();
    /**
     * The single thread on which drainTask runs dispatch, so queued commands execute in the order
     * they were queued; delayed and urgent tasks are also posted here.
     */
    private final LooperThread mainThread = new LooperThread("UrbanDataHandlerThread", false);
    private final LooperThread sensorThread = new LooperThread("UrbanDataSensorsHandlerThread");
    private final LooperThread antThread = new LooperThread("UrbanDataAntHandlerThread");
    /**
     * Held by drainTask for the whole drain loop; blockUntilReady tests it to learn whether a
     * drain is in progress.
     */
    private final ReentrantLock workerLock = new ReentrantLock();
    /**
     * Makes assigning a sequence number and submitting the command in postThrottled one step, so
     * commands reach the queue in sequence order.
     */
    private final ReentrantLock wrapLock = new ReentrantLock();
    /**
     * blocked rejects new commands and halts draining; stopping does the same after a non-keeping
     * shutdown; drained only halts draining until resetWith.
     */
    private volatile boolean blocked = false;
    private volatile boolean stopping = false;
    private volatile boolean drained = false;
    private final Runnable drainTask = new Runnable() {
        // Checked before every command rather than once, so a shutdown or blockUntilReady takes
        // effect between two commands.
        private boolean shouldContinue() {
            boolean result;
            synchronized (pendingCommands) {
                result = !pendingCommands.isEmpty() && !stopping && !drained && !blocked;
            }
            return result;
        }

        @Override
        public void run() {
            // workerLock is held across the loop so blockUntilReady can wait for the current drain
            // to finish.
            lockSafe(workerLock);
            try {
                try {
                    if (shouldContinue()) {
                        do {
                            final Command incoming;

                            synchronized (pendingCommands) {
                                // Polled under the deque lock but executed outside it, so
                                // producers can keep queueing while a command runs.
                                incoming = pendingCommands.pollFirst();
                            }

                            executeCommand(incoming);
                        } while (shouldContinue());
                    }
                } catch (Exception t) {
                    logThrowable(t);
                }
            } finally {
                unlockIfHeld(workerLock);
            }
        }
    };

    public SensorHub() {
    }

    /**
     * Replaces the fix's wall-clock time with the current time when the two differ by more than
     * the threshold. The log check runs before the counter increments, so messages appear on the
     * 1st, 26th, 51st correction and so on.
     */
    private void fixLocationTime(final Location location) {
        final long timeThresholdUs = millisToMicros(864000L);

        if (null != location) {
            final long nowUs = MyUtils.nowMillis();
            final long locationUs = location.getTime();

            if (MyUtils.differsBy(nowUs, locationUs, timeThresholdUs)) {
                location.setTime(nowUs);

                if (0 == timeFixCount % 25) {
                    logInfo("LOCATION TIME required fixing!");
                }

                ++timeFixCount;
            }
        }
    }

    /**
     * When the fix's elapsed-realtime timestamp is older than the threshold relative to now,
     * shifts it forward by the fixed delta rather than replacing it; logging is throttled as in
     * fixLocationTime.
     */
    private void fixLocationElapsedTime(final Location location) {
        final long timestampThresholdNs = secondsToNanos(4.29496E06);

        final long deltaNs = millisecondsToNanoseconds(4294967296L);

        if (null != location) {
            final long nowNs = MyUtils.nowNanos();
            final long timestampNs = location.getElapsedRealtimeNanos();

            if (MyUtils.isOlderThan(nowNs, timestampNs, timestampThresholdNs)) {
                location.setElapsedRealtimeNanos(timestampNs + deltaNs);

                if (0 == timestampFixCount % 25) {
                    logInfo("LOCATION TIMESTAMP required fixing!");
                }

                ++timestampFixCount;
            }
        }
    }

    /**
     * Used by a non-keeping shutdown: stops mainThread and releases every waiting caller so none
     * stays blocked in awaitCommand. The commands remain in the deque, and CMD_SHUTDOWN entries
     * are skipped.
     */
    private void processPending() {
        synchronized (pendingCommands) {
            clearMainQueue();

            try {
                for (final Iterator<Command> iter = pendingCommands.iterator();
                     iter.hasNext(); ) {
                    final Command cmd = iter.next();

                    if (CMD_SHUTDOWN != cmd.type) {
                        releaseCommand(cmd);
                    }
                }
            } catch (Exception t) {
                logThrowable(t);
            }
        }
    }

    /**
     * Exceptions from a command are logged here, so one failing command does not end the drain
     * loop.
     */
    private void executeCommand(final Command command) {
        try {
            dispatch(command);
        } catch (Exception t) {
            logThrowable(t);
        }
    }

    private void setAccepting(final boolean value) {
        accepting = value;
    }

    private void clearMainQueue() {
        synchronized (pendingCommands) {
            try {
                stopSafe(mainThread);
            } catch (Exception t) {
                logThrowable(t);
            }
        }
    }

    /**
     * Drops queued commands of the listed types before a reset. Each removed command is released
     * so an awaiting caller returns, and a task that is a Future is cancelled.
     */
    private void cancelPending() {
        synchronized (pendingCommands) {
            try {
                for (final Iterator<Command> iter = pendingCommands.iterator();
                     iter.hasNext(); ) {
                    final Command cmd = iter.next();

                    switch (cmd.type) {
                        case CMD_POST_LOCKED:
                        case CMD_ADD_SAMPLE:
                        case CMD_ADD_FIX:
                        case CMD_START_ALL:
                        case CMD_PAUSE:
                        case CMD_NO_PAUSE:
                            // Only postThrottled sets a throttle, so in practice this bump applies
                            // to CMD_POST_LOCKED; it lets later tasks of the same channel stop
                            // waiting for the dropped one.
                            if (cmd.throttle != null) {
                                cmd.throttle.completed.getAndIncrement();
                            }
                            // fall through
                        case CMD_POST_DELAYED_LOCKED:
                            releaseCommand(cmd);

                            if (cmd.task instanceof Future) {
                                ((Future) cmd.task).cancel(true);
                            }

                            iter.remove();
                            break;
                    }
                }
            } catch (Exception t) {
                logThrowable(t);
            }
        }
    }

    /**
     * Handles CMD_SHUTDOWN on mainThread. drained is set in both modes, so the current drain loop
     * exits after this command. keepQueue leaves the remaining commands queued and their callers
     * waiting until resetWith posts a new drain. The other mode also sets stopping, which rejects
     * new commands, and releases all waiters.
     */
    private void shutdownSensors(final boolean keepQueue) {
        locationStore.reset();

        if (!keepQueue) {
            stopping = true;
        }

        drained = true;

        executor.shutdown();
        sensorThread.shutdown();
        antThread.shutdown();

        if (!keepQueue) {
            processPending();
        }
    }

    /**
     * Runs one command on mainThread. State-changing and query cases release the semaphore after
     * the work, so an awaiting caller sees its effect or result. The task-posting cases never
     * release, as their callers do not await.
     */
    private void dispatch(final Command command) {
        if (null != command) {
            switch (command.type) {
                case CMD_ADD_RECORD:
                    locationStore.enableProvider(command.text);
                    releaseCommand(command);
                    break;

                case CMD_REMOVE_RECORD:
                    locationStore.disableProvider(command.text);
                    releaseCommand(command);
                    break;

                case CMD_ENSURE_DATA:
                    // Nothing to do but release the caller
                    releaseCommand(command);
                    break;

                case CMD_NMEA:
                    RideTracker.recordTrackPoint(command.time, command.text);
                    releaseCommand(command);
                    break;

                case CMD_LOCATION_UPDATE:
                    locationStore.addLocation(command.location, command.time);
                    releaseCommand(command);
                    break;

                case CMD_POST_LOCKED:
                    // Tasks for a paired channel go to antThread, others to the pool. If a task
                    // cannot be handed off it will never run, so completed is bumped to let the
                    // channel's later tasks proceed.
                    if (command.throttle != null &&
                            command.throttle.isPairedChannel()) {
                        if (!antThread.post(command.task)) {
                            command.throttle.completed.getAndIncrement();
                        }
                    } else if (!executor.submitOrRun(command.task)) {
                        if (command.throttle != null) {
                            command.throttle.completed.getAndIncrement();
                        }
                    }
                    break;

                case CMD_POST_DELAYED_LOCKED:
                    // delayMs is the delay on mainThread itself; removeDelayed can drop the task
                    // before it runs.
                    mainThread.postDelayed(command.task, command.delayMs);
                    break;

                case CMD_POST_URGENT_LOCKED:
                    // Runs the task on mainThread and removes any pending post of the same
                    // Runnable on antThread.
                    postTo(mainThread, command.task);
                    antThread.removeCallbacks(command.task);
                    break;

                case CMD_POST_RAW:
                    sensorThread.post(command.task);
                    break;

                case CMD_CLEAR_LISTENER:
                    locationStore.restoreState(command.listener);
                    releaseCommand(command);
                    break;

                case CMD_CLEAR_STORE:
                    locationStore.resetSegment();
                    releaseCommand(command);
                    break;

                case CMD_CLEAR_LAST:
                    locationStore.clearLastLocation();
                    releaseCommand(command);
                    break;

                case CMD_REINIT:
                    locationStore.reset();
                    releaseCommand(command);
                    break;

                case CMD_SHUTDOWN:
                    // For shutdown, the result field carries the keepPending flag from
                    // stopCollection.
                    shutdownSensors(command.result);
                    releaseCommand(command);
                    break;

                case CMD_START_ALL:
                    RideTracker.publishAll();
                    releaseCommand(command);
                    break;

                case CMD_PAUSE:
                    RideTracker.feedPauseTime(command.time);
                    releaseCommand(command);
                    break;

                case CMD_NO_PAUSE:
                    RideTracker.feedTimeOnly(command.time);
                    releaseCommand(command);
                    break;

                case CMD_RECORD_STATUS:
                    // The answer is written into result before release, so getRecordStatus can
                    // read it after awaiting.
                    command.result = ProfileManager.refreshProfile(command.sessionId);
                    releaseCommand(command);
                    break;

                case CMD_ADD_SAMPLE:
                    RideTracker.publishMetrics(
                            command.point,
                            command.valueO, command.valueN, command.valueM,
                            command.valueP, command.valueQ);
                    releaseCommand(command);
                    break;

                case CMD_ADD_SAMPLE_SIMPLE:
                    RideTracker.publishMetric(command.point);
                    releaseCommand(command);
                    break;

                case CMD_STOP_RECORDING_FORCE:
                    command.result = TrackingManager.stopRecording(command.flag, false);
                    releaseCommand(command);
                    break;

                case CMD_QUERY_RECORD_FLAG:
                    command.result = TrackingManager.finishTrip(command.sessionId, command.flag, command.secondaryFlag);
                    releaseCommand(command);
                    break;

                case CMD_CLEAR_SENSOR_DATA:
                    TrackingManager.finishTracking();
                    releaseCommand(command);
                    break;

                case CMD_ADD_FIX:
                    RideTracker.feedSeriesAll(command.time, command.valueJ, command.valueK, command.valueL, command.valueM);
                    releaseCommand(command);
                    break;
            }
        }
    }

    /**
     * Blocks until the command is released. An interrupt while waiting is swallowed, so the caller
     * returns and reads whatever the result field holds, false by default.
     */
    private void awaitCommand(final Command command) {
        try {
            final Semaphore semaphore = command.getSemaphore();

            if (null != semaphore) {
                try {
                    semaphore.acquire();
                } catch (Exception t) {
                    // Do nothing
                }
            }
        } catch (Exception t) {
            logThrowable(t);
        }
    }

    /**
     * Adds the command and posts drainTask unless blocked or stopping; a false return tells submit
     * to release the command itself. Each accepted command posts its own drainTask, and the extra
     * runs find the deque empty and return.
     */
    private boolean enqueue(final Command command) {
        boolean result;

        synchronized (pendingCommands) {
            final boolean hasStopped = stopping;

            result = !blocked && !hasStopped;

            if (result) {
                pendingCommands.add(command);

                // Schedule draining
                scheduleDrain();
            }
        }

        return result;
    }

    private boolean isAccepting() {
        return accepting;
    }

    /**
     * True when the calling thread is the thread of mainThread's looper.
     */
    private boolean isMainThread() {
        final Looper mainLooper = mainThread.getLooper();
        final Thread mainLooperThread = mainLooper.getThread();
        final Thread currentThread = Thread.currentThread();

        return mainLooperThread == currentThread;
    }

    /**
     * On mainThread the command runs inline, because queueing it there and then awaiting would
     * block the thread that drains the queue. Elsewhere it is queued under sendLock. A rejected
     * command is released at once so awaitCommand returns, and false is returned. Inline execution
     * always reports true.
     */
    private boolean submit(final Command command) {
        boolean result = true;

        if (isMainThread()) {
            executeCommand(command);
        } else {
            lockSafe(sendLock);

            try {
                result = enqueue(command);

                if (!result) {
                    releaseCommand(command);
                }
            } catch (Exception t) {
                logThrowable(t);
            } finally {
                unlockIfHeld(sendLock);
            }
        }

        return result;
    }

    /**
     * Adds one permit, waking the caller blocked in awaitCommand, if any.
     */
    private void releaseCommand(Command command) {
        final Semaphore semaphore = command.getSemaphore();

        if (null != semaphore) {
            try {
                semaphore.release();
            } catch (Exception t) {
                // Do nothing
            }
        }
    }

    /**
     * drainTask is a single Runnable, so several posts of it queue several runs; each run drains
     * until the deque is empty or a flag stops it.
     */
    private void scheduleDrain() {
        mainThread.post(drainTask);
    }

    /**
     * Unsupported providers are ignored. Otherwise the change is applied on mainThread while the
     * caller waits, so later location commands see the provider enabled.
     */
    public void addSensorRecord(final String providerName) {
        if (TrackingManager.isProviderSupported(providerName)) {
            final Command command = new Command(CMD_ADD_RECORD, providerName);

            submit(command);
            awaitCommand(command);
        }
    }

    public void removeSensorRecord(final String providerName) {
        if (TrackingManager.isProviderSupported(providerName)) {
            final Command command = new Command(CMD_REMOVE_RECORD, providerName);

            submit(command);
            awaitCommand(command);
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Does not wait: delayMs is passed as the command time to RideTracker.feedTimeOnly.
     */
    public void stopAfter(long delayMs) {
        submit(new Command(CMD_NO_PAUSE, delayMs));
    }

    /**
     * Does not wait: delayMs is passed as the command time to RideTracker.feedPauseTime.
     */
    public void startAfter(long delayMs) {
        submit(new Command(CMD_PAUSE, delayMs));
    }

    public void resetStore() {
        final Command command = new Command(CMD_REINIT);

        submit(command);
        awaitCommand(command);
    }

    /**
     * Blocks until ProfileManager.refreshProfile has run on mainThread, then returns its answer.
     */
    public boolean getRecordStatus(UUID trip) {
        final Command command = new Command(CMD_RECORD_STATUS);

        command.sessionId = trip;

        submit(command);
        awaitCommand(command);

        return command.result;
    }

    public void stopCollectionDefault() {
        this.stopCollection(false);
    }

    /**
     * Blocks until the shutdown has run. keepPending true keeps queued commands for a later
     * resetWith; false rejects new commands and releases every waiter.
     */
    public void stopCollection(boolean keepPending) {
        final Command command = new Command(CMD_SHUTDOWN);

        command.result = keepPending;

        submit(command);
        awaitCommand(command);
    }

    public void enableLocations() {
        setAccepting(true);
    }

    /**
     * Returns TrackingManager.stopRecording(lastRecording, false) as run on mainThread.
     */
    public boolean stopRecording(boolean lastRecording) {
        final Command command = new Command(CMD_STOP_RECORDING_FORCE);

        command.flag = lastRecording;

        submit(command);
        awaitCommand(command);

        return command.result;
    }

    public boolean queryRecordFlag(UUID trip, boolean clearFlags, boolean virtualOffset) {
        final Command command = new Command(CMD_QUERY_RECORD_FLAG);

        command.sessionId = trip;
        command.flag = clearFlags;
        command.secondaryFlag = virtualOffset;

        submit(command);
        awaitCommand(command);

        return command.result;
    }

    public void reset() {
        this.resetWith(false);
    }

    /**
     * Holds sendLock so no command is queued midway. isPaused true keeps queued commands;
     * otherwise cancelPending first drops the listed types. It then reopens the pool, resumes the
     * helper threads, clears stopping and drained, and posts drainTask so commands left in the
     * queue start running. blocked is not cleared here; resetFlags does that.
     */
    public void resetWith(boolean isPaused) {
        lockSafe(sendLock);

        try {
            if (!isPaused) {
                cancelPending();
            }

            executor.reopen();

            sensorThread.resume();
            antThread.resume();

            stopping = false;
            drained = false;

            scheduleDrain();
        } catch (Exception t) {
            logThrowable(t);
        } finally {
            unlockIfHeld(sendLock);
        }
    }

    public boolean post(final Runnable task) {
        return submit(new Command(CMD_POST_RAW).withTask(task));
    }

    /**
     * Wraps the task so tasks of one channel run in the order postThrottled was called, even when
     * the pool runs them on different threads. Each wrapper takes the next sequence number and
     * sleeps in 50 ms steps until completed + 1 reaches it. Example: with completed at 2, the
     * wrapper with seq 3 runs at once, while seq 4 waits until seq 3 raises completed to 3. Every
     * path that drops a task also increments completed, so later tasks do not wait forever.
     */
    public boolean postThrottled(final Runnable task, final ChannelState throttle) {
        // Keep the tasks of one channel in order
        Runnable taskFinal = task;
        final long seq;
        lockSafe(wrapLock);

        try {
            if (throttle != null) {
                seq = throttle.sequence.incrementAndGet();
                taskFinal = new Runnable() {
                    @Override
                    public void run() {
                        // Wait if previous tasks did not finish
                        while (seq > throttle.completed.get() + 1) {
                            sleepSafe(50L);
                        }

                        runSafe(task);

                        // Increment successfully processed
                        throttle.completed.getAndIncrement();
                    }
                };
            }

            final boolean accepted = submit(new Command(CMD_POST_LOCKED).withTask(taskFinal).withThrottle(throttle));

            if (!accepted && throttle != null) {
                // Increment skipped to preserve order
                throttle.completed.getAndIncrement();
            }

            return accepted;
        } finally {
            unlockIfHeld(wrapLock);
        }
    }

    /**
     * Queues a command that, once drained, posts the task to mainThread after delayMs; the delay
     * counts from dispatch, not from this call.
     */
    public boolean postDelayed(final Runnable task, final long delayMs) {
        return submit(new Command(CMD_POST_DELAYED_LOCKED).withTask(task).withDelay(delayMs));
    }

    /** Drops a task that postDelayed handed to mainThread and that has not run yet. */
    public boolean removeDelayed(final Runnable task) {
        // Always reports true, whether or not the task was still pending.
        removeSafe(mainThread.getHandler(), task);
        return true;
    }

    /**
     * Does not wait: the task runs on mainThread once dispatched, and any pending post of it on
     * antThread is removed.
     */
    public void postUrgent(final Runnable task) {
        final Command command = new Command(CMD_POST_URGENT_LOCKED).withTask(task);

        submit(command);
    }

    /**
     * Clears all three gating flags, including blocked, which only blockUntilReady sets. It does
     * not post a drain, so queued commands wait for the next enqueue or resetWith.
     */
    public synchronized void resetFlags() {
        blocked = false;
        stopping = false;
        drained = false;
    }

    /**
     * Sets blocked, which rejects new commands and stops the drain loop before its next command.
     * It then polls workerLock every 10 ms until no drain is running. On return no queued command
     * runs until blocked is cleared and a drain is posted.
     */
    public synchronized void blockUntilReady() {
        for (; ; ) {
            blocked = true;

            if (!tryLockNow(workerLock)) {
                sleepSafe(10L);
            } else {
                // The drain task is not running now
                unlockIfHeld(workerLock);

                break;
            }
        }
    }

    /**
     * Fills compensation and rpm with 0.
     */
    public boolean addSample(Metric sample, double calibrated, double avg3, double base) {
        return this.addSampleFull(sample, calibrated, avg3, base, 0, 0);
    }

    /**
     * Does not wait; returns false when the command was rejected, and true once it was queued or
     * run inline.
     */
    public boolean addSampleFull(Metric sample, double calibrated, double avg3, double base, double compensation, double rpm) {
        final Command command = new Command(CMD_ADD_SAMPLE);

        command.point = sample;
        command.valueO = calibrated;
        command.valueN = avg3;
        command.valueM = base;
        command.valueP = compensation;
        command.valueQ = rpm;

        return submit(command);
    }

    public void addSampleAsync(Metric sample) {
        final Command command = new Command(CMD_ADD_SAMPLE_SIMPLE);

        command.point = sample;

        submit(command);
    }

    public void clearSensorData() {
        final Command command = new Command(CMD_CLEAR_SENSOR_DATA);

        submit(command);
        awaitCommand(command);
    }

    /**
     * Runs on the caller's thread, not through the command queue.
     */
    public void setLocation(final double latitude, final double longitude) {
        locationStore.accumulateOffset(latitude, longitude);
    }

    public void clearStore() {
        final Command command = new Command(CMD_CLEAR_STORE);

        submit(command);
        awaitCommand(command);
    }

    /**
     * Hands the snapshot to locationStore.restoreState on mainThread; with clearStoreInstantly
     * true the method returns without waiting.
     */
    public void addListener(final AltitudeState.Snapshot listener, final boolean clearStoreInstantly) {
        final Command command = new Command(CMD_CLEAR_LISTENER);

        command.listener = listener;

        submit(command);

        if (!clearStoreInstantly) {
            awaitCommand(command);
        }
    }

    public void startAll() {
        submit(new Command(CMD_START_ALL));
    }

    /**
     * Passes a null snapshot and does not wait.
     */
    public void clearListener() {
        addListener(null, true);
    }

    /**
     * Reads the store's fix quality on the caller's thread, without going through the queue.
     */
    public int getCount() {
        return locationStore.getFixQuality();
    }

    public LocationEx getLastLocation() {
        return locationStore.getLastLocation();
    }

    public OnNmeaMessageListener getNmeaListener() {
        return nmeaListener;
    }

    /**
     * Blocks until RideTracker.feedSeriesAll has received the values on mainThread.
     */
    public void addFix(final long time, double altitudeM, double bearingRad, double speedMs, double fixQuality) {
        final Command command = new Command(CMD_ADD_FIX, time);

        command.valueJ = altitudeM;
        command.valueK = bearingRad;
        command.valueL = speedMs;
        command.valueM = fixQuality;

        submit(command);
        awaitCommand(command);
    }

    public void onLocationAvailability(final LocationAvailability locationAvailability) {
    }

    /**
     * Location Updates
     */
    public void onLocation(final Location location) {
        // While accepting is set, fixes older than 7.5 s after time correction are dropped. The
        // first fresh fix clears the flag, so later fixes pass without the age check until
        // enableLocations. Accepted fixes are converted and queued without waiting.
        final long TIME_UNKNOWN_NS = secondsToNanos(7.5);

        // Fix Location Time
        fixLocationTime(location);
        fixLocationElapsedTime(location);

        if (location != null) {
            if (isAccepting()) {
                final long nowNs = MyUtils.nowNanos();
                final long locationNs = location.getElapsedRealtimeNanos();

                // Skip stale locations until a fresh one arrives
                if (MyUtils.isOlderThan(nowNs, locationNs, TIME_UNKNOWN_NS)) {
                    // Every branch returns, so any stale fix is dropped; deltaS, the result of
                    // metersToKilometres applied to the millisecond delta, only picks the log
                    // text.
                    final long deltaNs = nowNs - locationNs;
                    final double deltaMs = nanosToMillis(deltaNs);
                    final double deltaS = metersToKilometres(deltaMs);

                    if (deltaS < 100.0) {
                        logToFile("##### Location SKIPPED by less than 100 s");
                        return;
                    } else if (deltaS < 1000.0) {
                        logToFile("##### Location SKIPPED by less than 1000 s");
                        return;
                    } else if (deltaS < 10000.0) {
                        logToFile("##### Location SKIPPED by less than 10000 s");
                        return;
                    } else {
                        logToFile("##### Location SKIPPED by: " + MyUtils.round(deltaMs, 1) + " ms");
                        return;
                    }
                } else {
                    // A fresh location arrived, stop checking
                    setAccepting(false);
                }
            }

            final LocationEx locationEx = LocationEx.fromLocation(location);

            // Long.MIN_VALUE marks that no explicit time is given to the store.
            postLocation(locationEx, Long.MIN_VALUE);
        }
    }

    /**
     * Only fixes from supported providers are queued; the caller does not wait.
     */
    public void postLocation(final LocationEx locationEx, final long time) {
        if (locationEx != null) {
            if (TrackingManager.isProviderSupported(locationEx.getProvider())) {
                submit(new Command(CMD_LOCATION_UPDATE, locationEx, time));
            }
        }
    }

    /**
     * Every fix goes through onLocation. The 10-minute age check only decides whether to log a
     * single warning per result; it never drops a fix itself.
     */
    public void onLocationResult(final LocationResult locationResult) {
        if (null != locationResult) {
            boolean found = false;
            final long nowNs = MyUtils.nowNanos();
            final long editionNs = minutesToNanos(10.0);

            for (Location l : locationResult.getLocations()) {
                onLocation(l);

                if (MyUtils.isOlderThan(nowNs, l.getElapsedRealtimeNanos(), editionNs)) {
                    found = true;
                }
            }

            if (found) {
                logMessage("WARNING: Location was older than 10 minutes!");
            }
        }
    }

    /**
     * Queued without waiting; the timestamp becomes the command time passed to
     * RideTracker.recordTrackPoint.
     */
    public void onNmeaSentence(final long timestamp, final String sentence) {
        submit(new Command(CMD_NMEA, timestamp, sentence));
    }
}
