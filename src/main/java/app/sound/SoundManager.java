/*
 * Plays three kinds of audio, each through its own single-stream SoundPool: a looping sound whose
 * playback rate and volume follow a speed factor, a one-shot bell, and queued one-shot effects
 * plus spoken text. Each player creates its pool in its constructor and again on demand after a
 * release, loads samples on the shared static sound thread, and plays an item only after SoundPool
 * reports the load complete or a 3-second wait runs out. The singleton manager owns the
 * AudioManager, the two focus listeners, the mute flags that every player's volume rule reads, the
 * text-to-speech monitor and the optional forced loudspeaker route. reloadSettings pushes
 * preference values into the players, and release tears everything down and clears the singleton
 * so the next getInstance builds a new one.
 */
package app.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseArray;

import app.collect.ChangeTracker;
import app.collect.ThreadUtils.ExecutorTask;
import app.collect.ThreadUtils.LooperThread;
import app.collect.ThreadUtils.TimedWaiter;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.prefs.Prefs;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.MyUtils;

import static app.collect.ThreadUtils.lockSafe;
import static app.collect.ThreadUtils.sleepSafe;
import static app.collect.ThreadUtils.tryLockNow;
import static app.collect.ThreadUtils.unlockIfHeld;
import static app.collect.ThreadUtils.wrapSafe;

/**
 * Singleton: getInstance builds it under instanceLock, and release nulls it again. Public play,
 * start, stop and speed calls are forwarded to the player objects only while those are non-null.
 */
public class SoundManager
{
    /**
     * Set from App.getAppContext() in the constructor and cleared by release; while it is null
     * loadSoundPooled loads nothing and the headset receiver calls are skipped.
     */
    protected volatile Context                  context = null;
    protected volatile AudioManager      audioManager = null;
    /**
     * The three players are created in the constructor and nulled by release. Callers check for
     * null before each use, so calls made after release do nothing.
     */
    protected volatile FreehubPlayer      freehubPlayer = null;
    protected volatile BellPlayer       bellPlayer = null;
    protected volatile EffectPlayer      effectPlayer = null;

    /**
     * Read through isPlaybackEnabled and refreshed from AppPrefs in reloadSettings.
     * EffectPlayer.enqueue rejects every effect while it is false, so the force flag checked in
     * playEvent only matters when the switch goes off after an effect was queued.
     */
    protected volatile boolean soundEnabled = true;

    /**
     * When false, focusListener ignores loss events, so another app taking focus neither stops the
     * freehub nor mutes playback; focus gain still unmutes.
     */
    protected volatile boolean focusAllowed = true;

    /**
     * True while the media route is forced to the speaker and headsetReceiver is registered;
     * updateHeadsetMode and disableHeadsetMode change the two together.
     */
    protected volatile boolean forceSpeaker = false;

    private static volatile SoundManager     instance = null;
    /**
     * Guards creation in getInstance and teardown in release, so a new instance cannot be built
     * while the old one is still being released.
     */
    private static final ReentrantLock instanceLock = new ReentrantLock();
    /**
     * Static flag set through setEnabled; updateMuteState mutes sound effects while it is true.
     */
    private static volatile boolean          enabled = false;

    /**
     * Shared by every instance; postTask runs pool setup and sample loading on it, and release
     * cancels work on it through the threadHandler reference.
     */
    private static final LooperThread soundThread = new LooperThread("UrbanSoundThread");

    /**
     * Adapts SoundPool's load-complete callback. The id SoundPool passes here is the one load()
     * returned, which is the key soundsById uses, and the work is re-posted through
     * TrackingManager.postImmediate instead of being run inside the callback itself.
     */
    private static abstract class LoadListener implements SoundPool.OnLoadCompleteListener
    {
        public abstract void onSoundLoaded(SoundPool soundPool, int streamId, int status);

        /** {@inheritDoc} */
        @Override
        public final void onLoadComplete(final SoundPool soundPool, final int streamId, final int status)
        {
            TrackingManager.postImmediate(new Runnable() {
                @Override
                public void run()
                {
                    onSoundLoaded(soundPool, streamId, status);
                }
            });
        }
    }

    /**
     * Tracks one raw resource through IDLE, LOADED and PLAYED. loadInto moves IDLE to LOADED, or
     * straight to PLAYED when load() returns 0; the load-complete callback and each successful
     * play set PLAYED; reset returns to IDLE with a zero id. Only IDLE items are loaded, so an
     * item is loaded once until it is reset.
     */
    private static class SoundItem
    {
        public SoundItem(int resId)
        {
            m_resId = resId;
            reset();
        }

        public int getResId()
        {
            return m_resId;
        }

        /**
         * Holds the id returned by SoundPool.load, which playSoundPooled hands to play(); 0 means
         * no load was started.
         */
        public int getStreamId()
        {
            return m_streamId;
        }

        public void setStreamId(int streamId)
        {
            m_streamId = streamId;
        }

        /**
         * prepare polls this; PLAYED is reached as soon as the load completes, so it also serves
         * as the ready-to-play signal.
         */
        public synchronized boolean isPlayed()
        {
            return (m_state == STATE_PLAYED);
        }

        public synchronized boolean isIdle()
        {
            return (m_state == STATE_IDLE);
        }

        public synchronized boolean isLoaded()
        {
            return (m_state == STATE_LOADED);
        }

        public synchronized void markLoaded()
        {
            m_state = STATE_LOADED;
        }

        public synchronized void markPlayed()
        {
            m_state = STATE_PLAYED;
        }

        /**
         * Called by each player's release after its pool is gone, since ids issued by the old pool
         * are not valid in the new pool that the next play builds.
         */
        public final synchronized void reset()
        {
            m_streamId = 0;
            m_state = STATE_IDLE;
        }

        private static final int STATE_IDLE = 0;
        private static final int STATE_LOADED = 1;
        private static final int STATE_PLAYED = 2;

        private final int m_resId;
        /**
         * Volatile so the unsynchronized id getter and setter see the latest value across the
         * worker, sound and callback threads.
         */
        private volatile int m_streamId = 0;
        private volatile int m_state = 0;
    }

    /**
     * Base player
     */
    private abstract class BasePlayer
    {
        public BasePlayer()
        {
        }

        /**
         * Clears the field before calling release() on the old pool, so later calls find null and
         * the ensureLoaded paths build a fresh pool; the id map is emptied because those ids
         * belonged to the released pool.
         */
        public synchronized void release()
        {
            SoundPool sp = soundPool;
            soundPool = null;

            if (sp != null)
            {
                sp.release();
            }

            soundsById.clear();
        }

        /**
         * Called from the load-complete listener with the load id and marks the matching item
         * PLAYED, which ends the wait in prepare. Returns false for id 0 or for ids missing from
         * soundsById, as after release emptied the map. The load status is not looked at, so a
         * failed load ends the wait as well.
         */
        protected boolean onStreamEnded(final int streamId)
        {
            boolean answer = false;

            if (streamId != 0)
            {
                synchronized (soundsById)
                {
                    SoundItem soundItem = soundsById.get(streamId);

                    if (soundItem != null)
                    {
                        // Mark as played
                        soundItem.markPlayed();

                        answer = true;
                    }
                }
            }

            return answer;
        }

        protected abstract void onLoaded(SoundPool soundPool, SoundItem soundItem, float volume);

        /**
         * Starts a load for an IDLE item and, if that load began, blocks the calling thread until
         * the load-complete callback marks the item PLAYED or the wait times out. An item already
         * PLAYED skips both steps; one still LOADED from an earlier timed-out wait is waited on
         * again.
         */
        protected void prepare(final SoundItem soundItem)
        {
            if (soundItem != null)
            {
                loadInto(context, soundItem);

                if (soundItem.isLoaded())
                {
                    // Caps the wait at 3000 ms; when it runs out, playSound still goes on to call
                    // onLoaded.
                    final long millis = 3000;

                    TimedWaiter waiter = new TimedWaiter() {

                        @Override
                        protected boolean isDone() {
                            return soundItem.isPlayed();
                        }
                    };

                    waiter.waitFor(millis);
                }
            }
        }

        /**
         * Holds soundsById while starting the load and storing the id, and onStreamEnded takes the
         * same lock, so the completion callback cannot look the id up before it is stored. A zero
         * id marks the item PLAYED so prepare does not wait and playSoundPooled later skips it.
         */
        protected synchronized int loadInto(Context context, SoundItem soundItem)
        {
            if ((soundItem != null) && isReady(soundItem))
            {
                synchronized (soundsById)
                {
                    // Start loading the sound
                    int soundId = loadSoundPooled(context, soundPool, soundItem.getResId());

                    soundItem.setStreamId(soundId);

                    if (soundId == 0)
                    {
                        // We give up immediately
                        soundItem.markPlayed();
                    }
                    else
                    {
                        // Loading has started, we wait for the sound to be loaded before playing it
                        soundItem.markLoaded();

                        soundsById.put(soundId, soundItem);
                    }
                }
            }

            return 0;
        }

        /**
         * Loads if needed, waits, then hands the item to the subclass's onLoaded, which makes the
         * actual play() call with its own volume rule. It runs under the player monitor, so a
         * 3-second wait also holds up other synchronized calls on the same player.
         */
        protected synchronized void playSound(SoundItem soundItem, float volume)
        {
            if (soundItem != null)
            {
                prepare(soundItem);

                onLoaded(soundPool, soundItem, volume);
            }
        }

        /**
         * Only IDLE items may be loaded; LOADED and PLAYED items are left alone.
         */
        protected boolean isReady(SoundItem soundItem)
        {
            return ((soundItem != null) && soundItem.isIdle());
        }

        /**
         * Null before the first load and after release; the subclasses' ensureLoaded and
         * loadIfNeeded test exactly this to decide whether to rebuild the pool.
         */
        protected volatile SoundPool soundPool = null;

        /**
         * Maps load ids to items so the load-complete callback can find the item to mark; it also
         * serves as the lock around loads and lookups.
         */
        protected final SparseArray<SoundItem> soundsById = new SparseArray<SoundItem>();
    }

    /**
     * Plays queued sound effects
     */
    private class EffectPlayer extends BasePlayer
    {
        /**
         * One queued request. The timestamp is taken when the object is built, so the cooldown
         * check in canPlay measures time since enqueue rather than since the worker reached it.
         * playTextEffect fills text and extra; playEffect passes null and 0.
         */
        private static class QueuedEffect
        {
            public QueuedEffect(int type, boolean force, CharSequence text, int extra)
            {
                this.type = type;
                this.force = force;
                this.text = text;
                this.extra = extra;
            }

            long timestamp = MyUtils.nanoTime();
            int type;
            boolean force;
            CharSequence text;
            int extra;
        }

        /**
         * 15 seconds in nanoseconds; canPlay hands it to MyUtils.isRecent together with each
         * effect's enqueue time.
         */
        public final long cooldown = UnitConverter.fractionalSecondsToNanos(15.0);

        /**
         * The deque is guarded by its own monitor for each add and poll, while queueLock is held
         * by the worker for a whole drain pass.
         */
        private final ArrayDeque<QueuedEffect> queue = new ArrayDeque<QueuedEffect>();
        private final ReentrantLock queueLock = new ReentrantLock();

        // Sounds
        private final SoundItem gpsOkSound = new SoundItem(R.raw.effect_gps_ok);
        private final SoundItem gpsStandstillSound = new SoundItem(R.raw.effect_gps_standstill);
        private final SoundItem fenceEnterSound = new SoundItem(R.raw.effect_fence_enter);
        private final SoundItem fenceLeaveSound = new SoundItem(R.raw.effect_fence_leave);
        private final SoundItem countdownHoldSound = new SoundItem(R.raw.effect_countdown_hold);
        private final SoundItem countdownGoSound = new SoundItem(R.raw.effect_countdown_go);
        private final SoundItem autopauseHoldSound = new SoundItem(R.raw.effect_autopause_hold);
        private final SoundItem autopauseGoSound = new SoundItem(R.raw.effect_autopause_go);
        private final SoundItem tallyDistanceSound = new SoundItem(R.raw.effect_tally_distance);
        private final SoundItem tallyRadiusSound = new SoundItem(R.raw.effect_tally_radius);
        private final SoundItem tallyDurationSound = new SoundItem(R.raw.effect_tally_duration);
        private final SoundItem tallyAscentSound = new SoundItem(R.raw.effect_tally_ascent);
        private final SoundItem tallyDescentSound = new SoundItem(R.raw.effect_tally_descent);
        private final SoundItem tallyAltitudeSound = new SoundItem(R.raw.effect_tally_altitude);
        private final SoundItem tallyClockSound = new SoundItem(R.raw.effect_tally_clock);
        private final SoundItem tallyStepsSound = new SoundItem(R.raw.effect_tally_steps);
        private final SoundItem tallyEnergySound = new SoundItem(R.raw.effect_tally_energy);
        private final SoundItem alertPauseSound = new SoundItem(R.raw.effect_alert_pause);
        private final SoundItem proximitySound = new SoundItem(R.raw.effect_proximity_sensor);
        private final SoundItem screenOffSound = new SoundItem(R.raw.effect_screen_off);
        private final SoundItem navigationSound = new SoundItem(R.raw.effect_navigation);
        private final SoundItem navigationWrongWaySound = new SoundItem(R.raw.effect_navigation_wrong_way);

        /**
         * Squared preference levels pushed by reloadSettings: volume for general effects,
         * tallyVolume for types 10 to 18, alertVolume for type 30, and routeVolume for spoken
         * text.
         */
        private volatile float volume = 1.0f;
        private volatile float tallyVolume = 1.0f;
        private volatile float alertVolume = 1.0f;
        private volatile float routeVolume = 1.0f;

        /**
         * Nano time of the last effect play or speech start; isSoundBusy treats the following 0.25
         * s as busy and scheduleRelease keeps alert focus until 1 s has passed since it.
         */
        private volatile long lastNavTime = 0;

        /**
         * Held by the one scheduleRelease runnable that is currently waiting to give up alert
         * focus.
         */
        private final ReentrantLock navLock = new ReentrantLock();

        /**
         * Builds the worker task only once and stores it in the outer effectThread field, then
         * calls execute() on every enqueue; the 30 and the thread name are passed to ExecutorTask
         * as they are.
         */
        private void ensureQueueWorker()
        {
            if (effectThread == null)
            {
                effectThread =
                    new ExecutorTask(
                        30,
                        "UrbanSoundEffectsThread")
                {
                    @Override
                    public void run()
                    {
                        lockSafe(queueLock);
                        try
                        {
                            // Each pass polls one effect and records whether the queue was empty
                            // right after the poll. With two queued effects the first pass plays
                            // one and sees one left, the second plays the other, sees an empty
                            // queue and stops; with none queued the first pass exits at once.
                            // Effects added after the exit are picked up through the execute()
                            // call that their enqueue makes.
                            for (;;)
                            {
                                QueuedEffect queued = null;
                                boolean isEmpty = false;

                                synchronized (queue)
                                {
                                    queued = queue.pollFirst();
                                    isEmpty = queue.isEmpty();
                                }

                                if (queued != null)
                                {
                                    // canPlay drops effects that waited too long; the busy wait
                                    // then keeps a new effect from starting while a recent one or
                                    // speech is still going.
                                    if (canPlay(queued))
                                    {
                                        // Wait while another sound or speech is ongoing
                                        while (isSoundBusy())
                                        {
                                            sleepSafe(50);
                                        }

                                        playEvent(queued);
                                    }
                                }

                                // Did we notice an empty queue?
                                if (isEmpty)
                                {
                                    // Exit loop
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // Reached after a normal exit from the loop or after a caught exception,
                        // so queueLock is released either way.
                        unlockIfHeld(queueLock);
                    }
                };
            }

            effectThread.execute();
        }

        /**
         * Starts loading all effect samples at construction, so the first effect usually finds its
         * sample ready.
         */
        private EffectPlayer(Context context)
        {
            loadSounds(context);
        }

        /**
         * Rejects every effect while playback is disabled, forced or not; otherwise it appends
         * under the deque monitor and then starts the worker.
         */
        public synchronized void enqueue(int type, boolean force, CharSequence text, int extra)
        {
            if (isPlaybackEnabled())
            {
                synchronized (queue)
                {
                    queue.add(new QueuedEffect(type, force, text, extra));
                }

                ensureQueueWorker();
            }
        }

        /**
         * A null entry passes. Otherwise the result is MyUtils.isRecent for the enqueue timestamp
         * and the 15-second cooldown, and the worker drops the effect when that is false.
         */
        private boolean canPlay(QueuedEffect queued)
        {
            boolean answer = true;

            if (queued != null)
            {
                answer = MyUtils.isRecent(queued.timestamp, cooldown);
            }

            return answer;
        }

        /**
         * 250000000 ns is 0.25 s after the last effect or speech start. While that holds, or while
         * the text-to-speech monitor reports speaking, the worker sleeps in 50 ms steps before
         * playing the next effect.
         */
        private boolean isSoundBusy()
        {
            boolean answer = false;

            // Was a sound or speech started very recently?
            if (MyUtils.isRecent(lastNavTime, 250000000L))
            {
                answer = true;
            }
            else if (volumeMonitor.isSpeaking())
            {
                answer = true;
            }

            return answer;
        }

        /**
         * 1000000000 ns is 1 s; scheduleRelease keeps polling every 100 ms until this turns false.
         */
        private boolean isNavRecent()
        {
            return MyUtils.isRecent(lastNavTime, 1000000000L);
        }

        /**
         * Creates the pool at once but moves listener registration and the loading of all 22
         * samples onto the sound thread. The listener is set before any load starts there, so
         * every completion reaches onStreamEnded.
         */
        private synchronized void loadSounds(final Context context)
        {
            try
            {
                if (soundPool == null)
                {
                    // Single-stream pool on the music stream
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

                    postTask(
                        wrapSafe(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    soundPool.setOnLoadCompleteListener(new LoadListener()
                                    {
                                        @Override
                                        public void onSoundLoaded(SoundPool soundPool, int streamId, int status)
                                        {
                                            // If the sound fails to be loaded we mark it played (we give up trying)
                                            onStreamEnded(streamId);
                                        }
                                    });

                                    loadAllSounds(context);
                                }
                            }));
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * loadSounds itself returns early while a pool exists, so this only rebuilds after a
         * release.
         */
        private synchronized void loadIfNeeded()
        {
            loadSounds(context);
        }

        /**
         * Runs on the sound thread under the player monitor. loadInto skips items that are not
         * IDLE, so whichever of this method and prepare reaches an item first loads it and the
         * other leaves it alone.
         */
        private synchronized void loadAllSounds(final Context context)
        {
            loadInto(context, gpsOkSound);
            loadInto(context, gpsStandstillSound);
            loadInto(context, fenceEnterSound);
            loadInto(context, fenceLeaveSound);
            loadInto(context, countdownHoldSound);
            loadInto(context, countdownGoSound);
            loadInto(context, autopauseHoldSound);
            loadInto(context, autopauseGoSound);
            loadInto(context, tallyDistanceSound);
            loadInto(context, tallyRadiusSound);
            loadInto(context, tallyDurationSound);
            loadInto(context, tallyAscentSound);
            loadInto(context, tallyDescentSound);
            loadInto(context, tallyAltitudeSound);
            loadInto(context, tallyClockSound);
            loadInto(context, tallyStepsSound);
            loadInto(context, tallyEnergySound);
            loadInto(context, alertPauseSound);
            loadInto(context, proximitySound);
            loadInto(context, screenOffSound);
            loadInto(context, navigationSound);
            loadInto(context, navigationWrongWaySound);
        }

        /**
         * Plain volatile writes with no lock; playEvent reads whichever values are current when
         * the effect is played.
         */
        private void setVolume(float volume, float tallyVolume, float alertVolume)
        {
            this.volume = volume;
            this.tallyVolume = tallyVolume;
            this.alertVolume = alertVolume;
        }

        private void setRouteVolume(float volume)
        {
            routeVolume = volume;
        }

        /**
         * Speaks the queued text through the text-to-speech monitor at routeVolume, forced to 0 by
         * either mute flag. The speech listener's onStart and onFinished then drive markNavTime
         * and the focus release.
         */
        private void playRouteAnnouncement(QueuedEffect queued)
        {
            if (queued != null)
            {
                float volume = routeVolume;
                volumeMonitor.speak(queued.text, adjustVolume(volume));
            }
        }

        private synchronized void playQueued(SoundItem soundItem, float volume)
        {
            playSound(soundItem, volume);
        }

        /**
         * Rebuilds the pool after a release. Loading then runs on the sound thread, so the first
         * play after a rebuild relies on the wait in prepare.
         */
        private synchronized void ensureLoaded()
        {
            if (soundPool == null)
            {
                loadIfNeeded();
            }
        }

        /**
         * Also called from the speech listener's onStart, so speech and sample effects share the
         * busy and release timers.
         */
        public void markNavTime()
        {
            lastNavTime = MyUtils.nanoTime();
        }

        /**
         * Called after each sample play and when speech finishes; each call schedules one
         * focus-release attempt.
         */
        public void onQueueDrained()
        {
            scheduleRelease();
        }

        /**
         * Plays once at priority 1 and normal rate with the mute-adjusted volume; a zero volume
         * makes playSoundPooled skip play(). The nav time and the release scheduling happen
         * whether or not play() succeeded.
         */
        @Override
        protected synchronized void onLoaded(SoundPool soundPool, SoundItem soundItem, float volume)
        {
            if (MyUtils.allNotNull(soundPool, soundItem))
            {
                float adaptedVolume = adjustVolume(volume);

                if (playSoundPooled(soundPool, soundItem.getStreamId(), adaptedVolume, 1, 1, false) != 0)
                {
                    // Mark as played
                    soundItem.markPlayed();
                }

                markNavTime();

                onQueueDrained();
            }
        }

        /**
         * Runs on the worker thread. An effect needs either main focus that is already held or a
         * granted transient alert focus, and is dropped without both. Type codes not listed fall
         * to default and play nothing, after alert focus may already have been requested.
         */
        public synchronized void playEvent(QueuedEffect queued)
        {
            if (queued == null)
            {
                return;
            }

            int effect = queued.type;
            boolean force = queued.force;

            if (!isPlaybackEnabled() && !force)
            {
                return;
            }

            if (!isFocusGranted() && !requestAlertFocus())
            {
                return;
            }

            ensureLoaded();

            // Codes 1 to 8, 40, 41, 50 and 51 use the general volume, 10 to 18 the tally volume,
            // 30 the alert volume, and 100 is spoken text.
            switch (effect)
            {
                case 1:
                    playQueued(gpsOkSound, volume);
                    break;

                case 2:
                    playQueued(gpsStandstillSound, volume);
                    break;

                case 3:
                    playQueued(fenceEnterSound, volume);
                    break;

                case 4:
                    playQueued(fenceLeaveSound, volume);
                    break;

                case 5:
                    playQueued(countdownHoldSound, volume);
                    break;

                case 6:
                    playQueued(countdownGoSound, volume);
                    break;

                case 7:
                    playQueued(autopauseHoldSound, volume);
                    break;

                case 8:
                    playQueued(autopauseGoSound, volume);
                    break;

                case 10:
                    playQueued(tallyDistanceSound, tallyVolume);
                    break;

                case 17:
                    playQueued(tallyRadiusSound, tallyVolume);
                    break;

                case 11:
                    playQueued(tallyDurationSound, tallyVolume);
                    break;

                case 12:
                    playQueued(tallyAscentSound, tallyVolume);
                    break;

                case 13:
                    playQueued(tallyDescentSound, tallyVolume);
                    break;

                case 14:
                    playQueued(tallyAltitudeSound, tallyVolume);
                    break;

                case 15:
                    playQueued(tallyClockSound, tallyVolume);
                    break;

                case 16:
                    playQueued(tallyStepsSound, tallyVolume);
                    break;

                case 18:
                    playQueued(tallyEnergySound, tallyVolume);
                    break;

                case 30:
                    playQueued(alertPauseSound, alertVolume);
                    break;

                case 40:
                    playQueued(proximitySound, volume);
                    break;

                case 41:
                    playQueued(screenOffSound, volume);
                    break;

                case 50:
                    playQueued(navigationSound, volume);
                    break;

                case 51:
                    playQueued(navigationWrongWaySound, volume);
                    break;

                case 100:
                    playRouteAnnouncement(queued);
                    break;

                default:
                    break;
            }
        }

        /**
         * Resets every item after the pool is gone so each one is loaded again into the next pool;
         * any exception is swallowed.
         */
        @Override
        public synchronized void release()
        {
            try
            {
                super.release();

                gpsOkSound.reset();
                gpsStandstillSound.reset();
                fenceEnterSound.reset();
                fenceLeaveSound.reset();
                countdownHoldSound.reset();
                countdownGoSound.reset();
                autopauseHoldSound.reset();
                autopauseGoSound.reset();
                tallyDistanceSound.reset();
                tallyRadiusSound.reset();
                tallyDurationSound.reset();
                tallyAscentSound.reset();
                tallyDescentSound.reset();
                tallyAltitudeSound.reset();
                tallyClockSound.reset();
                tallyStepsSound.reset();
                tallyEnergySound.reset();
                alertPauseSound.reset();
                proximitySound.reset();
                screenOffSound.reset();
                navigationSound.reset();
                navigationWrongWaySound.reset();
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Either mute flag forces 0, which playSoundPooled treats as do-not-play; a volume of 0.49
         * plays at 0.49 only when both flags are clear.
         */
        private float adjustVolume(float volume)
        {
            float answer = volume;

            if (m_MuteState)
            {
                answer = 0;
            }

            if (m_EffectsMuteState)
            {
                answer = 0;
            }

            return answer;
        }

        /**
         * Only the runnable that gets navLock waits, polling until 1 s passes with no new effect
         * or speech start, then gives up alert focus. A runnable that finds navLock taken does
         * nothing, because the holder rechecks lastNavTime and so also covers the newer play.
         */
        private void scheduleRelease()
        {
            // Keeps the CPU awake while waiting, as the screen can turn off in the meantime
            TrackingManager.postWithWakeLock(new Runnable() {
                @Override
                public void run() {

                    if (tryLockNow(navLock))
                    {
                        try
                        {
                            // Wait while a sound was started recently
                            while (isNavRecent())
                            {
                                sleepSafe(100);
                            }

                            abandonAlertFocus();
                        }
                        catch (Exception e)
                        {
                        }

                        unlockIfHeld(navLock);
                    }
                }
            });
        }
    }

    /**
     * Plays the bell alert
     */
    private class BellPlayer extends BasePlayer
    {
        // Sounds
        private final SoundItem bellSound = new SoundItem(R.raw.bell);
        private final SoundItem spurSound = new SoundItem(R.raw.spurcycle);
        private final SoundItem hornSound = new SoundItem(R.raw.horn);
        private final SoundItem yooSound = new SoundItem(R.raw.yoohoo);

        /**
         * Squared bell preference pushed by reloadSettings, before the mute flags are applied.
         */
        private volatile float volume = 1f;

        /**
         * Nano time of the last bell play; isCooldownActive measures 1.5 s from it.
         */
        private volatile long lastPlayTime = 0;

        /**
         * Held by the one scheduleRelease runnable that is waiting to end the duck and give up
         * alert focus.
         */
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * Loads only the sample for the saved bell type; other types are loaded on first use
         * through prepare.
         */
        private BellPlayer(Context context)
        {
            loadSounds(context, Prefs.getBellType());
        }

        /**
         * 1500000000 ns is 1.5 s after the last bell play.
         */
        private boolean isCooldownActive()
        {
            return MyUtils.isRecent(lastPlayTime, 1500000000L);
        }

        /**
         * Keeps the freehub ducked and the alert focus held until 1.5 s after the last bell play.
         * endDuck runs only when voiceAllowed, the same flag duck() requires. A runnable that
         * cannot get the lock does nothing, since the holder rechecks lastPlayTime.
         */
        private void scheduleRelease()
        {
            // Keeps the CPU awake while waiting, as the screen can turn off in the meantime
            TrackingManager.postWithWakeLock(new Runnable() {
                @Override
                public void run() {

                    if (tryLockNow(lock))
                    {
                        try
                        {
                            // Wait while the bell was played recently
                            while (isCooldownActive())
                            {
                                sleepSafe(100);
                            }

                            if (voiceAllowed && (freehubPlayer != null))
                            {
                                // We end the freehub ducking
                                freehubPlayer.endDuck();
                            }

                            abandonAlertFocus();
                        }
                        catch (Exception e)
                        {
                        }

                        unlockIfHeld(lock);
                    }
                }
            });
        }

        /**
         * Same pattern as the effect player: the pool is created here, while the listener and the
         * single selected load run on the sound thread, listener first.
         */
        private synchronized void loadSounds(final Context context, final int type)
        {
            try
            {
                if (soundPool == null)
                {
                    // Single-stream pool on the music stream
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

                    postTask(
                        wrapSafe(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    soundPool.setOnLoadCompleteListener(
                                            new LoadListener()
                                            {
                                                @Override
                                                public void onSoundLoaded(SoundPool soundPool, int streamId, int status) {
                                                    // If the sound fails to be loaded we mark it played (we give up trying)
                                                    onStreamEnded(streamId);
                                                }
                                            });

                                    selectSound(context, type);
                                }
                            }));
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Uses the stored bell volume rather than the value handed to onLoaded; either mute flag
         * gives 0, which means no play.
         */
        private float effectiveVolume()
        {
            float answer = volume;

            if (m_MuteState)
            {
                answer = 0;
            }

            if (m_EffectsMuteState)
            {
                answer = 0;
            }

            return answer;
        }

        private synchronized void loadIfNeeded(Context context, int type)
        {
            if (soundPool == null)
            {
                loadSounds(context, type);
            }
        }

        /**
         * Types 2, 3 and 6 pick their own sample; every other value, unknown ones included, uses
         * the plain bell. loadInto skips the item if it is not IDLE.
         */
        private synchronized void selectSound(final Context context, int type)
        {
            switch (type)
            {
                case 2:
                    loadInto(context, spurSound);
                    break;

                case 3:
                    loadInto(context, hornSound);
                    break;

                case 6:
                    loadInto(context, yooSound);
                    break;

                default:
                    loadInto(context, bellSound);
                    break;
            }
        }

        private void setVolume(float volume)
        {
            this.volume = volume;
        }

        /**
         * Goes through playSound, so a type whose sample was not loaded yet is loaded here and
         * waited on for up to 3 s before it plays.
         */
        private synchronized void playWithCooldown(SoundItem soundItem)
        {
            playSound(soundItem, -1);
        }

        /**
         * Ducks the freehub before calling play(), records the play time even when play() failed,
         * and then schedules the release that ends the duck and gives up focus.
         */
        @Override
        protected synchronized void onLoaded(SoundPool soundPool, SoundItem soundItem, float volume)
        {
            if (MyUtils.allNotNull(soundPool, soundItem))
            {
                float adaptedVolume = effectiveVolume();

                if (freehubPlayer != null)
                {
                    // The bell is starting to play: we duck the roaring
                    freehubPlayer.duck();
                }

                if (playSoundPooled(this.soundPool, soundItem.getStreamId(), adaptedVolume, 1, 1, false) != 0)
                {
                    // Mark as played
                    soundItem.markPlayed();
                }

                lastPlayTime = MyUtils.nanoTime();

                scheduleRelease();
            }
        }

        /**
         * Also gated by TrackingManager.needsRestart(); alert focus is requested only when main
         * focus is not already held. The type mapping matches selectSound.
         */
        public synchronized void playForType(int type)
        {
            // Is bell playing disabled?
            if (!isPlaybackEnabled())
            {
                return;
            }

            if (!TrackingManager.needsRestart())
            {
                return;
            }

            // Make sure that we have focus
            if (!isFocusGranted())
            {
                if (!requestAlertFocus())
                {
                    return;
                }
            }

            loadIfNeeded(context, type);

            switch (type)
            {
                case 2:
                    playWithCooldown(spurSound);
                    break;

                case 3:
                    playWithCooldown(hornSound);
                    break;

                case 6:
                    playWithCooldown(yooSound);
                    break;

                default:
                    playWithCooldown(bellSound);
                    break;
            }
        }

        /**
         * Loads the sample for the given type at once, so a later ring of that type does not wait
         * for it.
         */
        public synchronized void setType(int type)
        {
            selectSound(context, type);
        }

        public void reloadSettings()
        {
            setType(Prefs.getBellType());
        }

        @Override
        public synchronized void release()
        {
            try
            {
                super.release();

                // Release each sound
                bellSound.reset();
                spurSound.reset();
                hornSound.reset();
                yooSound.reset();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Plays the roaring freehub sound
     */
    private class FreehubPlayer extends BasePlayer
    {
        // How long the sound keeps going after the speed drops below the threshold
        private final long m_DurationTrigger_ns = UnitConverter.secondsToNanos(5L);

        // Sounds
        private final SoundItem freehubSound = new SoundItem(R.raw.freehub);
        private final SoundItem peepSound = new SoundItem(R.raw.peep);
        private final SoundItem fartSound = new SoundItem(R.raw.fart);
        private final SoundItem electricSound = new SoundItem(R.raw.electric_vehicle);

        /**
         * streamId is the playing stream returned by play(), not a load id, and 0 means nothing is
         * playing; streamLock serialises starting, stopping and reading it.
         */
        private final Object streamLock = new Object();
        private volatile int streamId = 0;
        /**
         * Set by startFreehub and cleared by stopFreehub; updateCurve starts or stops the stream
         * only while it is true.
         */
        private volatile boolean active = false;

        /**
         * Loaded sound type
         */
        private volatile int type = 2;

        /**
         * Roaring mode
         */
        private volatile int mode = 2;

        /**
         * Roar formula type
         */
        private volatile int ruleMode = 0;

        /**
         * maxVolume is the level last passed to setVolume and the base that effectiveVolume
         * scales; volume holds the squared preference; rate is the current playback rate and 0
         * while the curve calls for silence.
         */
        private volatile float maxVolume = 1.0f;
        private volatile float volume = 1.0f;
        private volatile float rate = 0.0f;

        /**
         * Speed that mode 5 compares against, read from preferences in reloadSettings.
         */
        private volatile double threshold = 0;

        /**
         * Last mapped speed that updateCurve produced; release resets it to 0.
         */
        private volatile double prevSpeedFactor = 0;

        /**
         * Guards the duck flag, so duck and endDuck from different threads never both apply the
         * same change.
         */
        private final Object durationLock = new Object();
        private volatile boolean m_DuckState = false;
        /**
         * Last MyUtils.elapsedNanos time at which mode 5 saw the speed at or above the threshold.
         */
        private final ChangeTracker<Long> timestamp = new ChangeTracker<>(0L);

        /**
         * Starts loading the sample for the saved roaring type at construction.
         */
        private FreehubPlayer(Context context)
        {
            init(context, Prefs.getRoaringType());
        }

        /**
         * Besides marking the item, the load listener calls setActive when the player is active,
         * so a start request made before the sample finished loading still gets its stream once
         * the load completes.
         */
        private synchronized void init(final Context context, final int type)
        {
            try
            {
                if (soundPool == null)
                {
                    // Single-stream pool on the music stream
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

                    postTask(
                            wrapSafe(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            soundPool.setOnLoadCompleteListener(
                                                    new LoadListener()
                                                    {
                                                        @Override
                                                        public void onSoundLoaded(SoundPool soundPool, int streamId, int status)
                                                        {
                                                            // If the sound fails to be loaded we mark it played (we give up trying)
                                                            onStreamEnded(streamId);

                                                            // At this point we activate the instance
                                                            if (active)
                                                            {
                                                                // Create the stream
                                                                setActive();
                                                            }
                                                        }
                                                    });

                                            selectSound(context, type);
                                        }
                                    }));
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Loads the new sample first. Only when the type really changed does it stop the current
         * stream, which also gives up main focus, switch types and restart if a stream had been
         * running; a call with the same type just makes sure the sample is loaded.
         */
        private synchronized void changeMode(final int type)
        {
            selectSound(context, type);

            // Did the type change?
            if (type != this.type)
            {
                boolean wasPlaying = isPlaying();

                stopStream();

                this.type = type;

                if (wasPlaying)
                {
                    // At this point we activate the instance
                    playModeSound();
                }
            }
        }

        /**
         * Mute gives 0, ducking halves the result, and the effects mute returns 0 outright. For
         * example maxVolume 0.49, ducked and unmuted, gives 0.245.
         */
        private float effectiveVolume()
        {
            float answer = maxVolume;

            if (m_MuteState)
            {
                answer = 0;
            }

            if (m_DuckState)
            {
                answer *= 0.5f;
            }

            if (m_EffectsMuteState)
            {
                return 0;
            }

            return answer;
        }

        /**
         * Read under streamLock so it agrees with onLoaded and stopStream, which change streamId
         * under the same lock.
         */
        private boolean isPlaying()
        {
            synchronized (streamLock)
            {
                return (streamId != 0);
            }
        }

        /**
         * No stream starts while rate is 0; updateCurve starts one later, when the rate first
         * turns positive.
         */
        public synchronized void setActive()
        {
            // Activate the instance
            active = true;

            // We start playing only if the rate is positive
            if (rate > 0)
            {
                // Check if we're playing
                if (!isPlaying())
                {
                    playModeSound();
                }
            }
        }

        /**
         * Requests main focus on every call, dropping any earlier request first. Types 1, 10 and
         * 11 pick their own sample and every other value uses the electric one, matching
         * selectSound.
         */
        private void playModeSound()
        {
            // Is roaring playing disabled?
            if (!isPlaybackEnabled())
            {
                return;
            }

            if (!TrackingManager.needsRestart())
            {
                return;
            }

            // Make sure that we have focus
            if (!requestMainFocus())
            {
                return;
            }

            ensureLoaded(type);

            switch (type)
            {
                case 1:
                    playItem(peepSound);
                    break;

                case 10:
                    playItem(freehubSound);
                    break;

                case 11:
                    playItem(fartSound);
                    break;

                default:
                    playItem(electricSound);
                    break;
            }
        }

        /**
         * Starts the looping stream through playSound; onLoaded stores the new stream id.
         */
        private boolean playItem(SoundItem soundItem)
        {
            super.playSound(soundItem, -1);

            return false;
        }

        /**
         * Clears active before stopping, so a load completion racing with this call does not
         * restart the stream.
         */
        public synchronized void setInactive()
        {
            // Deactivate the instance
            active = false;

            stopStream();
        }

        /**
         * streamId is zeroed only when a stop was issued; main focus is given up on every call,
         * even when no stream was playing.
         */
        private void stopStream()
        {
            synchronized (streamLock)
            {
                if (stopSoundPooled(soundPool, streamId))
                {
                    streamId = 0;
                }
            }

            abandonMainFocus();
        }

        /**
         * Applies the current rate to the running stream; nothing happens while streamId is 0.
         */
        private boolean playLoaded()
        {
            return setRate(soundPool, streamId, rate);
        }

        /**
         * Ducks only when voiceAllowed is set; the reapplied volume halves a running stream at
         * once.
         */
        private void duck()
        {
            if (voiceAllowed)
            {
                synchronized (durationLock)
                {
                    // Duck the roaring sound only if not already ducked
                    if (!m_DuckState)
                    {
                        m_DuckState = true;

                        restoreVolume();
                    }
                }
            }
        }

        /**
         * Has no voiceAllowed check, so a duck that was set is always cleared.
         */
        private void endDuck()
        {
            synchronized (durationLock)
            {
                if (m_DuckState)
                {
                    m_DuckState = false;

                    restoreVolume();
                }
            }
        }

        /**
         * Reapplies the current base level, which picks up any change to the mute, duck or
         * effects-mute flags.
         */
        private void restoreVolume()
        {
            setVolume(maxVolume);
        }

        /**
         * Stores the new base level and, when a stream is running, pushes effectiveVolume() to
         * both channels; with no stream running the level is used by the next onLoaded.
         */
        private void setVolume(float newVolume)
        {
            maxVolume = newVolume;

            if (isPlaying())
            {
                float adaptedVolume = effectiveVolume();

                if (soundPool != null)
                {
                    soundPool.setVolume(streamId, adaptedVolume, adaptedVolume);
                }
            }
        }

        /**
         * Turns a speed factor into a playback rate and volume; NaN becomes 0. With ruleMode 1 the
         * speed is always set to 5.555..., so the sound never stops. Otherwise modes 2, 4 and 5
         * map the speed to either 0 or 5.555..., and any other mode keeps the raw speed.
         */
        public synchronized void updateCurve(double speedFactor)
        {
            double speed = Smoothing.nanToZero(speedFactor);

            ruleCheck:
            {
                if (ruleMode != 1)
                {
                    int currentMode = mode;
                    double limit;

                    // Modes other than 2, 4 and 5 leave the block here with the raw speed
                    // untouched.
                    if ((currentMode != 2) && (currentMode != 4))
                    {
                        if (currentMode != 5)
                        {
                            break ruleCheck;
                        }

                        // With threshold 3: speed 4 resets the timer and maps to 5.555...; speed 2
                        // within 5 s of that also maps to 5.555..., because limit becomes the
                        // speed itself; speed 2 after 5 s, or any speed under 0.5555..., maps to
                        // 0.
                        limit = threshold;

                        synchronized (timestamp)
                        {
                            if (speed >= limit)
                            {
                                // Restart the trigger timer
                                timestamp.setValue(MyUtils.elapsedNanos());
                            }
                            else if ((speed >= 0.5555555555555556)
                                    && (MyUtils.elapsedNanos() < timestamp.getValue().longValue() + m_DurationTrigger_ns))
                            {
                                // Keep sounding for a while after dropping below the threshold
                                limit = speed;
                            }
                        }
                    }
                    else
                    {
                        // Modes 2 and 4 compare against the fixed 0.5555... limit instead of the
                        // preference threshold.
                        limit = 0.5555555555555556;
                    }

                    if (!(speed >= limit))
                    {
                        speed = 0.0;
                    }
                    else
                    {
                        speed = 5.555555555555555;
                    }
                }
                else
                {
                    speed = 5.555555555555555;
                }
            }

            double newRate;

            // Linear from 0.7 with a slope of 0.9 per 11.11, bounded to 0.7 to 1.6. Speed 5.555...
            // gives about 0.7 + 0.45 = 1.15, speed 1 gives about 0.78 and 11.11 or more gives 1.6;
            // anything under 0.5555... gives 0, meaning silence.
            if (speed >= 0.5555555555555556)
            {
                newRate = Math.min(Math.max((speed - 0.0) * 0.9000000357627869 / 11.111111640930176 + 0.699999988079071,
                        0.699999988079071), 1.600000023841858);
            }
            else
            {
                newRate = 0.0;
            }

            // Acts only on a change: a fall to 0 stops an active stream that was playing, a rise
            // from 0 starts one, and any positive change updates the rate.
            if (newRate != rate)
            {
                if (newRate <= 0.0)
                {
                    if (active && (rate > 0.0f))
                    {
                        stopStream();
                    }

                    rate = 0.0f;
                }
                else
                {
                    float prevRate = rate;

                    // A second bound of 0.5 to 2.0; the formula above already stays within 0.7 to
                    // 1.6.
                    rate = (float) Math.min(Math.max(newRate, 0.5), 2.0);

                    if (active)
                    {
                        // Did we move from zero to something positive?
                        if (prevRate <= 0.0f)
                        {
                            // Starting from silence begins a new looping stream at the new rate;
                            // playLoaded then sets the rate on whatever stream is current.
                            playModeSound();
                        }

                        playLoaded();
                    }
                }
            }

            // Outside ruleMode 1, modes 2, 3 and 5 use the fixed preference volume. Other modes
            // scale with speed: f = (speed - 1.5) / 4.5 with MyUtils.clamp bounds 0 and 1,
            // squared, passed through MyUtils.applyCurve, then bounded by 0.01 and 1. In mode 4
            // the speed is 0 or 5.555..., so f is 0 or about 0.901 and f squared about 0.81.
            if (ruleMode != 1)
            {
                int currentMode = mode;

                if ((currentMode != 2) && (currentMode != 3) && (currentMode != 5))
                {
                    double f = MyUtils.clamp(0.0, (speed - 1.5) / 4.5, 1.0);

                    setVolume((float) MyUtils.clamp(0.009999999776482582, MyUtils.applyCurve(f * f), 1.0));
                }
                else
                {
                    setVolume(volume);
                }
            }
            else
            {
                setVolume(volume);
            }

            // Cache speed factor
            prevSpeedFactor = speed;
        }

        public synchronized void setType(int type)
        {
            changeMode(type);
        }

        /**
         * Stops the stream before the pool is released, while the stream id still belongs to the
         * live pool.
         */
        @Override
        public synchronized void release()
        {
            try
            {
                stopStream();

                super.release();

                // Release each sound
                electricSound.reset();
                freehubSound.reset();
                peepSound.reset();
                fartSound.reset();

                prevSpeedFactor = 0;
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Rebuilds the pool with the given type's sample after a release.
         */
        private synchronized void ensureLoaded(int type)
        {
            if (soundPool == null)
            {
                init(context, type);
            }
        }

        private synchronized void selectSound(final Context context, int type)
        {
            switch (type)
            {
                case 1:
                    loadInto(context, peepSound);
                    break;

                case 10:
                    loadInto(context, freehubSound);
                    break;

                case 11:
                    loadInto(context, fartSound);
                    break;

                default:
                    loadInto(context, electricSound);
                    break;
            }
        }

        /**
         * Starts a looping stream at priority 2 with the current rate and the effective volume,
         * storing the new id only when play() succeeded. A zero volume starts nothing, so streamId
         * stays 0 and isPlaying stays false.
         */
        @Override
        protected synchronized void onLoaded(SoundPool soundPool, SoundItem soundItem, float volume)
        {
            if (MyUtils.allNotNull(soundPool, soundItem))
            {
                float adaptedVolume = effectiveVolume();

                synchronized (streamLock)
                {
                    int newStreamId = playSoundPooled(this.soundPool, soundItem.getStreamId(), adaptedVolume, 2, rate, true);

                    if (newStreamId != 0)
                    {
                        // Update the stream id
                        streamId = newStreamId;

                        // Mark as played
                        soundItem.markPlayed();
                    }
                }
            }
        }

        /**
         * Applies the type first, which may restart the stream, then stores mode, rule mode and
         * threshold for the next updateCurve call. The 0 to 10 volume preference is scaled to 0..1
         * and squared: 7 gives 0.49.
         */
        public void reloadSettings()
        {
            setType(Prefs.getRoaringType());

            mode = Prefs.getRoaringMode();

            ruleMode = Prefs.getRoaringConstantMode();

            threshold = Prefs.getRoarThresholdSpeed();

            float newVolume = Math.min(Math.max(Prefs.getRoaringVolume() / 10.0f, 0), 1);
            newVolume = newVolume * newVolume;

            volume = newVolume;

            setVolume(volume);

            // Matches the needsRestart gate in playModeSound: when it is false a running stream is
            // stopped here too.
            if (!TrackingManager.needsRestart())
            {
                stopStream();
            }
        }
    }

    /**
     * Acts only while the route is forced, so the receiver is never unregistered twice.
     */
    private void disableHeadsetMode()
    {
        if (forceSpeaker)
        {
            unregisterHeadsetReceiver();

            forceAudioRoute(false);
            forceSpeaker = false;
        }
    }

    /**
     * Forces the speaker route on every call and takes the result as the new state. On a change to
     * true the receiver is registered; on a change to false disableHeadsetMode unregisters it and
     * resets the route, since forceSpeaker is still true when it runs.
     */
    private void updateHeadsetMode()
    {
        boolean hasExternal = forceAudioRoute(true);
        boolean hasExternalPrev = forceSpeaker;
        if(hasExternalPrev != hasExternal){
            if (hasExternal)
            {
                registerHeadsetReceiver();
            }
            else
            {
                disableHeadsetMode();
            }
            forceSpeaker = hasExternal;
        }
    }

    /**
     * Listener for main focus, the one requested for the freehub stream.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
        new AudioManager.OnAudioFocusChangeListener()
        {
            public void onAudioFocusChange(int focusChange)
            {
                try
                {
                    switch (focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // resume playback
                            unmute();
                            break;

                        // Permanent loss clears the focused flag, stores roaring state 0 and
                        // deactivates the freehub.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (focusAllowed)
                            {
                                setFocusGranted(false);

                                // Reset the roaring state and stop the freehub
                                resetSpeed();
                            }
                            break;

                        // A transient loss, with or without ducking allowed, sets the mute flag;
                        // the freehub volume drops at once, while bell and effects pick the flag
                        // up at their next play.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (focusAllowed)
                            {
                                // Lost focus for a short time. Mute
                                mute();
                            }
                            break;
                    }
                }
                catch (Exception e)
                {
                }
            }
        };

    /**
     * Separate listener for the transient alert focus, because AudioManager tracks requests per
     * listener: alert requests and abandons then leave the main request made through focusListener
     * untouched. It ignores every change.
     */
    private final AudioManager.OnAudioFocusChangeListener NO_OP_FOCUS = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    /**
     * Shared with soundThread through postOn and cancelOn for posting to and stopping the sound
     * thread.
     */
    private final AtomicReference<Handler> threadHandler = new AtomicReference<>(null);

    /**
     * Created once by EffectPlayer.ensureQueueWorker and reused for every later enqueue.
     */
    private volatile ExecutorTask effectThread = null;
    /**
     * Loaded from Prefs.getDuckRoaringOnBell; gates both duck() and the endDuck in the bell
     * player's release task.
     */
    private volatile boolean voiceAllowed = true;

    /**
     * focused is true only while main focus from requestMainFocus is held; alert focus never sets
     * it.
     */
    private final Object focusLock = new Object();
    private volatile boolean focused = false;

    /**
     * Set on a transient focus loss and cleared on gain; every player's volume rule gives 0 while
     * it is set.
     */
    private final Object muteLock = new Object();
    private volatile boolean m_MuteState = false;

    /**
     * Driven by updateMuteState; like the other mute flag it zeroes all three players' volume.
     */
    private final Object effectsMuteLock = new Object();
    private volatile boolean m_EffectsMuteState = false;

    /**
     * A headset plug event with state 1 reapplies the forced speaker route when the preference
     * asks for it; unplug events are ignored.
     */
    private final BroadcastReceiver headsetReceiver =
        new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null)
                {
                    // Disconnected or connected?
                    if (intent.getIntExtra("state", 0) == 1)
                    {
                        if (Prefs.getAudioForceLoudspeaker())
                        {
                            // We just connected an headset, let's force the speakers
                            forceAudioRoute(true);
                        }
                    }
                }
            }
        };

    /**
     * The text-to-speech monitor also feeds the effect player's timers: speech start counts as an
     * effect play for the busy and release checks, and speech end schedules the focus release.
     */
    private final TextToSpeechManager volumeMonitor = new TextToSpeechManager(new TextToSpeechManager.SpeechListener() {
        @Override
        public void onFinished() {
            try
            {
                if (effectPlayer != null)
                {
                    effectPlayer.onQueueDrained();
                }
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onStart() {
            try
            {
                if (effectPlayer != null)
                {
                    effectPlayer.markNavTime();
                }
            }
            catch (Exception e)
            {
            }
        }
    });

    /**
     * Only the freehub needs its volume reapplied here, since it is the one with a stream that
     * keeps running.
     */
    private void muteEffects()
    {
        try
        {
            synchronized(effectsMuteLock)
            {
                if (!m_EffectsMuteState)
                {
                    m_EffectsMuteState = true;

                    if (freehubPlayer != null)
                    {
                        freehubPlayer.restoreVolume();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private void unmuteEffects()
    {
        try
        {
            synchronized(effectsMuteLock)
            {
                if (m_EffectsMuteState)
                {
                    m_EffectsMuteState = false;

                    if (freehubPlayer != null)
                    {
                        freehubPlayer.restoreVolume();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Uses the application context from App instead of the passed one. The inner try lets the
     * players be built even when the audio service lookup fails; audioManager then stays null,
     * every focus request returns false and nothing plays.
     */
    private SoundManager(final Context context)
    {
        try
        {
            this.context = App.getAppContext();
            Prefs.initialize(this.context);

            // Get audio manager
            try
            {
                audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            }
            catch (Exception e)
            {
            }

            // Initialize common variables
            freehubPlayer = new FreehubPlayer(this.context);
            bellPlayer = new BellPlayer(this.context);
            effectPlayer = new EffectPlayer(this.context);

            reloadSettings();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The constructor catches its own exceptions, so an instance is stored even when setup stopped
     * partway.
     */
    public static SoundManager getInstance(Context context)
    {
        lockSafe(instanceLock);

        try
        {
            if (instance == null)
            {
                instance = new SoundManager(context);
            }
        }
        catch (Exception e)
        {
        }

        unlockIfHeld(instanceLock);

        return instance;
    }

    /**
     * True for both an ordinary call and communication mode; false when there is no audio manager
     * or it throws.
     */
    private boolean isInCallMode()
    {
        boolean answer = false;

        try
        {
            if (audioManager != null)
            {
                // In call
                int mode = audioManager.getMode();
                answer = (mode == AudioManager.MODE_IN_CALL);

                // In communication
                answer |= (mode == AudioManager.MODE_IN_COMMUNICATION);
            }
        }
        catch (Exception e)
        {
        }

        return answer;
    }

    /**
     * Registration can fail, for example with a null-context race, so errors are logged rather
     * than raised.
     */
    private void registerHeadsetReceiver()
    {
        try
        {
            if (context != null)
            {
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

                // Yay we have headphones plugged, or have unplugged them
                context.registerReceiver(headsetReceiver, filter);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Called only while forceSpeaker is true, which is when the receiver was registered; errors
     * are logged.
     */
    private void unregisterHeadsetReceiver()
    {
        try
        {
            if (context != null)
            {
                // Stop listening for headphone plug changes
                context.unregisterReceiver(headsetReceiver);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Only stores the flag; updateMuteState must run for it to take effect.
     */
    public static void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public boolean isSpeaking() {
        return volumeMonitor.isSpeaking();
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * focusLock makes reads and writes of the flag follow one another even though the field is
     * also volatile.
     */
    private boolean isFocusGranted()
    {
        synchronized (focusLock)
        {
            return focused;
        }
    }

    private void setFocusGranted(boolean granted)
    {
        synchronized (focusLock)
        {
            focused = granted;
        }
    }

    public boolean isPlaybackEnabled()
    {
        return (isSoundEnabled());
    }

    /**
     * Each 0 to 10 preference is scaled to 0..1 and then squared, so level 5 gives 0.25 and level
     * 10 gives 1. The bell and freehub reload their own settings first, then the volumes are
     * pushed, the speech engine is updated and the speaker route is synced.
     */
    public final void reloadSettings()
    {
        try
        {
            soundEnabled = AppPrefs.isSoundsMasterSwitch();

            focusAllowed = !Prefs.getObeyAudioFocusDisable();

            // Voice allowed or not
            voiceAllowed = Prefs.getDuckRoaringOnBell();

            if (bellPlayer != null)
            {
                bellPlayer.reloadSettings();
            }

            if (freehubPlayer != null)
            {
                freehubPlayer.reloadSettings();
            }

            // Bell volume
            float newVolume = Math.min(Math.max(Prefs.getBellVolume() / 10.0f, 0), 1);
            newVolume = newVolume * newVolume;

            // We update the volume
            if (bellPlayer != null)
            {
                bellPlayer.setVolume(newVolume);
            }

            // Sound effects volume
            newVolume = Math.min(Math.max(Prefs.getSoundEffectsVolume() / 10.0f, 0), 1);
            newVolume = newVolume * newVolume;

            float tallyVolume = Math.min(Math.max(Prefs.getSoundEffectsTallyVolume() / 10.0f, 0), 1);
            tallyVolume = tallyVolume * tallyVolume;

            float alertVolume = Math.min(Math.max(Prefs.getSoundEffectsAlarmVolume() / 10.0f, 0), 1);
            alertVolume = alertVolume * alertVolume;

            if (effectPlayer != null)
            {
                effectPlayer.setVolume(newVolume, tallyVolume, alertVolume);
            }

            newVolume = Math.min(Math.max(Prefs.getSoundEffectsSpeechVolume() / 10.0f, 0), 1);
            newVolume = newVolume * newVolume;

            if (effectPlayer != null)
            {
                effectPlayer.setRouteVolume(newVolume);
            }

            volumeMonitor.updateEngine();

            syncHeadsetMode();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Effects are unmuted only when the static flag is clear and no call or communication mode is
     * active; otherwise the effects mute is set. Both branches re-enter effectsMuteLock, which
     * Java monitors allow.
     */
    public void updateMuteState()
    {
        try
        {
            synchronized (effectsMuteLock)
            {
                if (!isEnabled() && !isInCallMode())
                {
                    unmuteEffects();
                }
                else
                {
                    // We hide the effects
                    muteEffects();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only the first call changes state; repeated calls while muted do nothing.
     */
    public void mute()
    {
        try
        {
            synchronized(muteLock)
            {
                if (!m_MuteState)
                {
                    m_MuteState = true;

                    if (freehubPlayer != null)
                    {
                        freehubPlayer.restoreVolume();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public void unmute()
    {
        try
        {
            synchronized(muteLock)
            {
                if (m_MuteState)
                {
                    m_MuteState = false;

                    if (freehubPlayer != null)
                    {
                        freehubPlayer.restoreVolume();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Holds both this monitor and instanceLock. Players go first, then the speaker route, speech
     * engine, alert focus and sound thread, and last the singleton and context, so a later
     * getInstance builds a fresh manager. Main focus is given up inside the freehub's stopStream.
     */
    public synchronized void release()
    {
        lockSafe(instanceLock);

        try
        {
            // Release freehub
            if (freehubPlayer != null)
            {
                freehubPlayer.release();
                freehubPlayer = null;
            }

            // Bell player
            if (bellPlayer != null)
            {
                bellPlayer.release();
                bellPlayer = null;
            }

            // Effect player
            if (effectPlayer != null)
            {
                effectPlayer.release();
                effectPlayer = null;
            }

            if (forceSpeaker) {
                unregisterHeadsetReceiver();

                forceAudioRoute(false);
                forceSpeaker = false;
            }

            volumeMonitor.releaseEngine();

            abandonAlertFocus();

            stopSoundThread();

            instance = null;
            context = null;
        }
        catch (Exception e)
        {
        }

        unlockIfHeld(instanceLock);
    }

    /**
     * Fraction of the music stream's maximum, so 9 of 15 gives 0.6; it stays 0.5 when the audio
     * manager is missing or reports a maximum of 0.
     */
    public double getVolumeLevel()
    {
        double level = 0.5;
        int currentVolume;

        if (audioManager != null)
        {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC );
            int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

            if (maxVolume > 0)
            {
                level = currentVolume / (double)maxVolume;
            }
        }

        return level;
    }

    /**
     * Rounds to the nearest step, so 0.6 with a maximum of 15 sets 9; the 0 flags mean no volume
     * UI and no sound.
     */
    public void setVolumeLevel(double newLevel)
    {
        if (audioManager != null)
        {
            int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
            int currentVolume = (int) Math.round(newLevel * maxVolume);
            audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume, 0 );
        }
    }

    /**
     * The shared handler reference is passed along so postOn and cancelOn work on the same
     * handler.
     */
    private boolean postTask(Runnable task)
    {
        return soundThread.postOn(task, threadHandler);
    }

    private void stopSoundThread()
    {
        soundThread.cancelOn(threadHandler);
    }

    /**
     * Stores roaring state 0 in preferences before deactivating the freehub.
     */
    private void resetSpeed()
    {
        Prefs.setRoaringState(0);

        stopFreehub();
    }

    /**
     * Drops any earlier main request before asking for permanent GAIN on the music stream; focused
     * changes only on a granted result.
     */
    private boolean requestMainFocus()
    {
        boolean answer = false;

        try
        {
            abandonMainFocus();

            if (audioManager != null)
            {
                int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                answer = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

                if (answer)
                {
                    setFocusGranted(true);
                }
            }
        }
        catch (Exception e)
        {
        }

        return answer;
    }

    /**
     * Clears focused only when the abandon is granted; a null audio manager returns false.
     */
    private boolean abandonMainFocus()
    {
        boolean answer = false;

        try
        {
            if (audioManager != null)
            {
                int focus = audioManager.abandonAudioFocus(focusListener);

                answer = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

                if (answer)
                {
                    setFocusGranted(false);
                }
            }
        }
        catch (Exception e)
        {
        }

        return answer;
    }

    /**
     * Asks for transient focus that lets others duck, through NO_OP_FOCUS; the result is not
     * recorded in focused.
     */
    private boolean requestAlertFocus()
    {
        boolean answer = false;

        try
        {
            abandonAlertFocus();

            if (audioManager != null)
            {
                int focus = audioManager.requestAudioFocus(NO_OP_FOCUS, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                answer = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
        }
        catch (Exception e)
        {
        }

        return answer;
    }

    /**
     * Removes only the request made through NO_OP_FOCUS; main focus is left as it is.
     */
    private boolean abandonAlertFocus()
    {
        boolean answer = false;

        try
        {
            if (audioManager != null)
            {
                int focus = audioManager.abandonAudioFocus(NO_OP_FOCUS);

                answer = (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
        }
        catch (Exception e)
        {
        }

        return answer;
    }

    public synchronized void playBell(int type)
    {
        if (bellPlayer != null)
        {
            bellPlayer.playForType(type);
        }
    }

    public synchronized void playEffect(int effect, boolean force)
    {
        enqueueEffect(effect, force, null, 0);
    }

    /**
     * Empty or null text is not queued and returns false; otherwise the language travels in the
     * effect's extra field.
     */
    public boolean playTextEffect(CharSequence text, int language)
    {
        boolean answer = false;

        if (MyUtils.isNotEmpty(text))
        {
            enqueueEffect(100, false, text, language);
            answer = true;
        }

        return answer;
    }

    public synchronized void stopFreehub()
    {
        if (freehubPlayer != null)
        {
            freehubPlayer.setInactive();
        }
    }

    public synchronized void startFreehub()
    {
        if (freehubPlayer != null)
        {
            freehubPlayer.setActive();
        }
    }

    /**
     * Dropped when the effect player was released; enqueue adds further checks of its own.
     */
    public synchronized void enqueueEffect(int effect, boolean force, CharSequence text, int language)
    {
        if (effectPlayer != null)
        {
            effectPlayer.enqueue(effect, force, text, language);
        }
    }

    /**
     * Dropped after release; otherwise updateCurve maps the factor to rate and volume.
     */
    public synchronized void setSpeedFactor(double speedFactor)
    {
        if (freehubPlayer != null)
        {
            freehubPlayer.updateCurve(speedFactor);
        }
    }

    /**
     * Returns the SoundPool load id, or 0 when the context or pool is missing or load() throws;
     * the sample is loaded with priority 1.
     */
    private int loadSoundPooled(final Context context, SoundPool player, final int resId)
    {
        int answer = 0;

        if ((context != null) && (player != null))
        {
            try
            {
                // Load the sound with priority 1
                int soundId = player.load(context, resId, 1);
                answer = soundId;

                if (soundId != 0)
                {
                    // No looping
                    player.setLoop(soundId, 0);

                    // Set the volume
                    player.setVolume(soundId, 1, 1);
                }
            }
            catch (Exception e)
            {
            }
        }

        return answer;
    }

    private boolean setRate(SoundPool sp, int streamId, float currentRate)
    {
        boolean answer = false;

        if ((sp != null) && (streamId != 0))
        {
            try
            {
                sp.setRate(streamId, currentRate);

                answer = true;
            }
            catch (Exception e)
            {
            }
        }

        return answer;
    }

    /**
     * Volume is limited to 0..1, and 0, a missing pool or a zero id return 0 without playing. loop
     * true becomes -1, repeat until stopped, and false becomes 0, play once. Returns the stream id
     * from play(), 0 on failure.
     */
    private int playSoundPooled(SoundPool player, int soundId, float volume, int priority, float rate, boolean loop)
    {
        int streamId = 0;

        if ((player != null) && (soundId != 0))
        {
            if (volume < 0)
                volume = 0;

            if (volume > 1)
                volume = 1;

            if (volume > 0)
            {
                int shouldLoop = (loop ? -1 : 0);

                try
                {
                    // Play the sound with the selected volume and rate, left and right audio
                    streamId = player.play(soundId, volume, volume, priority, shouldLoop, rate);
                }
                catch (Exception e)
                {
                    streamId = 0;
                }
            }
        }

        return streamId;
    }

    /**
     * Returns true once stop() was called without an exception; a zero id or missing pool returns
     * false without a call.
     */
    private boolean stopSoundPooled(SoundPool player, int streamId)
    {
        boolean answer = false;

        if ((player != null) && (streamId != 0))
        {
            try
            {
                // We just stop the sound
                player.stop(streamId);

                answer = true;
            }
            catch (Exception e)
            {
            }
        }

        return answer;
    }

    /**
     * Calls AudioSystem.setForceUse by reflection with the media usage and either the speaker or
     * the none setting. Returns true only when the call did not throw; any Exception or Error is
     * logged and gives false.
     */
    private boolean forceAudioRoute(boolean on)
    {
        boolean answer = false;

        Integer FORCE_SPEAKER = 1;
        Integer FORCE_NONE = 0;
        Integer FOR_MEDIA = 1;

        try {
            if (on)
            {
                Class.forName("android.media.AudioSystem")
                        .getMethod("setForceUse", int.class, int.class)
                        .invoke(null, FOR_MEDIA, FORCE_SPEAKER);

                answer = true;
            } else {
                Class.forName("android.media.AudioSystem")
                        .getMethod("setForceUse", int.class, int.class)
                        .invoke(null, FOR_MEDIA, FORCE_NONE);

                answer = true;
            }
        } catch (Exception | Error e) {
            DebugLog.logThrowable(e);
        }

        return answer;
    }

    /**
     * With the preference on, the route is forced and the receiver registered; with it off, any
     * earlier forcing is undone.
     */
    private void syncHeadsetMode()
    {
        if (Prefs.getAudioForceLoudspeaker())
        {
            // We force the loudspeaker
            updateHeadsetMode();
        }
        else
        {
            // Let's leave the loudspeaker as it was
            disableHeadsetMode();
        }
    }
}
