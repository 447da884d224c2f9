/*
 * Wraps an Android TextToSpeech engine whose lifetime follows app preferences: updateEngine
 * creates the engine when speech is allowed and shuts it down otherwise. A read-write lock guards
 * the engine reference. initEngine and releaseEngine take the write lock, while the query and
 * speak paths take the read lock. The ready flag becomes true only in the engine's init callback.
 * pendingCount counts utterances accepted by speak that have not yet reported done or error, and
 * it drives isSpeaking and the optional listener. Static helpers format a number together with a
 * word form chosen by its value.
 */
package app.sound;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.sublimis.utils.MyUtils;

import app.integral.Smoothing;
import app.prefs.Prefs;
import app.tracking.LocaleUtils;
import app.tracking.TrackingManager;
import app.util.AppUtils;

public class TextToSpeechManager {
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = this.rwLock.readLock();
    private final Lock writeLock = this.rwLock.writeLock();
    private volatile TextToSpeech tts = null;
    private volatile boolean ready = false;
    /**
     * Reset to 0 when the engine finishes initializing and when it is released.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final SpeechListener listener;

    public interface SpeechListener {
        default void onStart() {}
        default void onFinished() {}
    }

    public TextToSpeechManager(SpeechListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the utterance listener's onDone and onError. The count is atomic because speak
     * changes it from other threads.
     */
    private void onSpeechFinished() {
        this.pendingCount.decrementAndGet();
        if (this.listener != null) {
            this.listener.onFinished();
        }
    }

    /**
     * Called only after tts.speak reports success, so a rejected request leaves the count and the
     * listener untouched.
     */
    private void onSpeechStarted() {
        this.pendingCount.incrementAndGet();
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    /**
     * Speech is allowed by the master switch, by navigation speech during an active tracking
     * session, or by the speech profile preference.
     */
    private boolean canUseTts() {
        return Prefs.getSpeechMasterSwitch() || (TrackingManager.isSessionActive() && Prefs.getSpeechNavigation()) || AppPrefs.isSpeechProfileEnabled();
    }

    /**
     * Example: 3 seconds picks the triad word and yields the number as formatted by
     * MyUtils.formatNumber, a space, then that word. An invalid value gives null.
     */
    public static CharSequence formatCountdown(double seconds, int singularRes, int pairRes, int triadRes, int quadRes, int pluralRes) {
        CharSequence suffix = pickPluralWord(seconds, singularRes, pairRes, triadRes, quadRes, pluralRes);
        return withUnit(seconds, suffix);
    }

    public static CharSequence withUnit(double value, CharSequence unit) {
        // A value rejected by Smoothing.isValid gives null, so callers must handle a null result.
        // An empty unit yields just the number.
        if (Smoothing.isValid(value)) {
            String numberStr = MyUtils.formatNumber(value);
            if (!MyUtils.isNotEmpty(unit)) {
                return numberStr;
            }
            return numberStr + " " + unit;
        }
        return null;
    }

    // Picks the word form for 1, 2, 3 or 4; any other value falls back to the plural form.
    public static CharSequence pickPluralWord(double value, int singularRes, int pairRes, int triadRes, int quadRes, int pluralRes) {
        String word = "";
        // Only whole values get the specific forms. 2.5 fails the rint check and gets the plural
        // form, while -2.0 matches the pair form through Math.abs. A cached string without text
        // for the chosen form also falls back to the plural.
        if (Double.compare(Math.rint(value), value) == 0) {
            if (Math.abs(value) == 1.0d) {
                word = AppUtils.getCachedString(singularRes);
            } else if (Math.abs(value) == 2.0d) {
                word = AppUtils.getCachedString(pairRes);
            } else if (Math.abs(value) == 3.0d) {
                word = AppUtils.getCachedString(triadRes);
            } else if (Math.abs(value) == 4.0d) {
                word = AppUtils.getCachedString(quadRes);
            }
        }
        if (!MyUtils.hasText(word)) {
            return AppUtils.getCachedString(pluralRes);
        }
        return word;
    }

    public void updateEngine() {
        if (canUseTts()) {
            initEngine();
        } else {
            releaseEngine();
        }
    }

    /**
     * Does nothing when an engine already exists or no app context is available. Any exception
     * during setup is swallowed.
     */
    public void initEngine() {
        this.writeLock.lock();
        try {
            try {
                if (this.tts == null) {
                    final Context context = App.getAppContext();
                    if (context != null) {
                        // ready stays false until onInit succeeds, so isReady, setLanguage and
                        // speak refuse work while the engine is still starting.
                        this.ready = false;
                        this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int i) {
                                // Any status other than 0 (TextToSpeech.SUCCESS) leaves the engine
                                // not ready, and no retry happens here.
                                if (i != 0) {
                                    return;
                                }
                                TextToSpeechManager.this.pendingCount.set(0);
                                TextToSpeechManager.this.ready = true;
                                // Called after ready is set, because setLanguage checks isReady
                                // before it touches the engine.
                                setLanguage(LocaleUtils.getContextLocale(context));
                            }
                        });
                        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            // The start callback is ignored, since the count was already raised
                            // when speak succeeded.
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                TextToSpeechManager.this.onSpeechFinished();
                            }

                            @Override
                            public void onError(String utteranceId) {
                                TextToSpeechManager.this.onSpeechFinished();
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * True while any accepted utterance has not yet reported done or error.
     */
    public boolean isSpeaking() {
        return this.pendingCount.get() > 0;
    }

    public boolean isReady() {
        boolean z = true;
        this.readLock.lock();
        try {
            if (this.tts == null || !this.ready) {
                z = false;
            }
            return z;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * The reference is cleared before shutdown. Holding the write lock keeps speak and setLanguage
     * from using the engine while it is being shut down.
     */
    public void releaseEngine() {
        this.writeLock.lock();
        try {
            try {
                this.ready = false;
                this.pendingCount.set(0);
                TextToSpeech oldTts = this.tts;
                this.tts = null;
                if (oldTts != null) {
                    oldTts.shutdown();
                }
            } catch (Exception e) {
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Returns the engine's result code, or -1 when the locale is null, the engine is not ready, or
     * the call throws.
     */
    public int setLanguage(Locale locale) {
        if (locale != null) {
            this.readLock.lock();
            try {
                // isReady takes the read lock again. The lock is reentrant, so this nested acquire
                // does not block.
                if (isReady()) {
                    return this.tts.setLanguage(locale);
                }
                return -1;
            } catch (Exception e) {
                return -1;
            } finally {
                this.readLock.unlock();
            }
        }
        return -1;
    }

    /**
     * Returns true only when the engine accepted the text. Empty text, an engine that is not
     * ready, a non-zero result or an exception all give false.
     */
    public boolean speak(CharSequence text, float volume) {
        this.readLock.lock();
        try {
            if (isReady() && MyUtils.isNotEmpty(text)) {
                Bundle params = new Bundle();
                // The stream type and volume go in as Bundle parameters. Queue mode 1 adds the
                // text after anything already queued, and the text itself serves as the utterance
                // id, so identical texts share an id.
                params.putInt("streamType", 3);
                params.putFloat("volume", volume);
                if (this.tts.speak(text, 1, params, text.toString()) == 0) {
                    onSpeechStarted();
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            this.readLock.unlock();
        }
        return false;
    }
}
