package com.dorvero.urbanbiker.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.ServiceMainSensorTest;
import com.dorvero.urbanbiker.ui.MeterView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The media meter from the start: a meter put into media mode from its menu asks for notification
 * access on a tap of its buttons and opens the listener settings; once the device grants it, the
 * meter shows the title that a music app's session plays, and its play/pause and next buttons reach
 * that player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaControlTest.ShadowSessionService.class, MediaControlTest.ShadowBoundController.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaControlTest {
    /**
     * The system's media session service, which Robolectric lacks (a session's state went nowhere): each session's
     * binders keep its metadata and playback state, tell the controllers registered with them of changes, and pass
     * the controllers' transport commands to the session's callback, as the service does across processes.
     */
    @Implements(MediaSessionManager.class)
    public static class ShadowSessionService extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub player, String tag, Bundle info) {
            final Object[] state = new Object[2];
            final List<ISessionControllerCallback> controllers = new ArrayList<>();
            final Binder binder = new Binder();
            final String app = RuntimeEnvironment.getApplication().getPackageName();
            final ISessionController controller = proxy(ISessionController.class, binder, (name, args) -> {
                switch (name) {
                    case "getMetadata": return state[0];
                    case "getPlaybackState": return state[1];
                    case "getPackageName": return app;
                    case "getTag": return tag;
                    case "registerCallback": controllers.add((ISessionControllerCallback) args[1]); return null;
                    case "unregisterCallback": controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) args[0]).asBinder()); return null;
                    case "play": player.onPlay(app, Process.myPid(), Process.myUid()); return null;
                    case "pause": player.onPause(app, Process.myPid(), Process.myUid()); return null;
                    case "next": player.onNext(app, Process.myPid(), Process.myUid()); return null;
                    default: return null;
                }
            });
            return proxy(ISession.class, binder, (name, args) -> {
                switch (name) {
                    case "getController": return controller;
                    case "setMetadata":
                        state[0] = args[0];
                        for (ISessionControllerCallback c : new ArrayList<>(controllers)) c.onMetadataChanged((MediaMetadata) args[0]);
                        return null;
                    case "setPlaybackState":
                        state[1] = args[0];
                        for (ISessionControllerCallback c : new ArrayList<>(controllers)) c.onPlaybackStateChanged((PlaybackState) args[0]);
                        return null;
                    default: return null;
                }
            });
        }

        interface Call {
            Object answer(String name, Object[] args) throws Exception;
        }

        /** A binder interface answering by method name; methods it does not name return their type's default. */
        private static <T> T proxy(Class<T> type, Binder binder, Call call) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == args[0];
                    case "toString": return type.getSimpleName();
                    default:
                        final Object answer = call.answer(method.getName(), args);
                        final Class<?> r = method.getReturnType();
                        if (answer != null || !r.isPrimitive() || r == void.class) return answer;
                        return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : (Object) 0;
                }
            }));
        }
    }

    /** Robolectric's controller keeps state per object; this one asks its session's binders, as Android's does. */
    @Implements(MediaController.class)
    public static class ShadowBoundController extends ShadowMediaController {
        @RealObject private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(Real.class, real).getMetadata();
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return reflector(Real.class, real).getPlaybackState();
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            reflector(Real.class, real).registerCallback(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            reflector(Real.class, real).unregisterCallback(callback);
        }

        @ForType(MediaController.class)
        interface Real {
            @Direct MediaMetadata getMetadata();
            @Direct PlaybackState getPlaybackState();
            @Direct void registerCallback(MediaController.Callback callback, Handler handler);
            @Direct void unregisterCallback(MediaController.Callback callback);
        }
    }

    private static MediaMetadata song(String title) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, "The Band").putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
    }

    private static PlaybackState state(int state) {
        return new PlaybackState.Builder().setState(state, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build();
    }

    /** Where the media meter draws its buttons, left to right: previous, play/pause, next. */
    private static List<Rect> buttons(View meter) {
        final List<Rect> drawn = new ArrayList<>();
        meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) {
                if (drawn.stream().noneMatch(d::equals)) drawn.add(new Rect(d));
            }
        });
        drawn.sort(Comparator.comparingInt(r -> r.left));
        return drawn;
    }

    /** A user's tap on the meter at the centre of one of its buttons, the meter seen first. */
    private static void tapButton(MeterView meter, int button) throws InterruptedException {
        final List<Rect> buttons = buttons(FromStart.seen(meter));
        assertEquals(buttons.toString(), 3, buttons.size());
        final float x = buttons.get(button).exactCenterX(), y = buttons.get(button).exactCenterY();
        final long t = SystemClock.uptimeMillis();
        meter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        meter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        FromStart.settle(() -> false);
    }

    @Test
    public void mediaMeterShowsThePlayingTitleAndReachesThePlayer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityMain main = FromStart.start();
        final MeterView meter = (MeterView) FromStart.find(main.getWindow().getDecorView(), MeterView.class);

        // Long-press the meter -> Meter mode -> the media entry.
        ServiceMainSensorTest.meterMode(meter, "110");

        // No notification access yet: play/pause asks for it, and Proceed opens the listener settings.
        tapButton(meter, 1);
        FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        final Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.getAction());

        // The user switches the app's listener on there.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());

        // A music app plays a song in its media session, which the system lists as active.
        final List<String> heard = new ArrayList<>();
        final MediaSession music = new MediaSession(app, "music");
        music.setCallback(new MediaSession.Callback() {
            @Override public void onPause() { heard.add("pause"); music.setPlaybackState(state(PlaybackState.STATE_PAUSED)); }
            @Override public void onSkipToNext() { heard.add("next"); music.setMetadata(song("Second Song")); }
        }, new Handler(Looper.getMainLooper()));
        music.setMetadata(song("First Song"));
        music.setPlaybackState(state(PlaybackState.STATE_PLAYING));
        music.setActive(true);
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(music.getController());

        // The meter rechecks access at most every 3 s as it updates, in app time: then it shows the song.
        assertTrue(FromStart.drawnText(meter), FromStart.settleWithin(60, () -> FromStart.drawnText(meter).contains("First Song")));
        final int dialogs = ShadowDialog.getShownDialogs().size();

        // Play/pause pauses the player; next skips to the next song, which the meter shows.
        tapButton(meter, 1);
        tapButton(meter, 2);
        assertTrue(FromStart.drawnText(meter), FromStart.settle(() -> FromStart.drawnText(meter).contains("Second Song")));
        assertEquals(Arrays.asList("pause", "next"), heard);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
