/*
 * Tracks the system's active media sessions and exposes one of them for playback control and the
 * now-playing display. onUpdate() passes a clock value to a static throttle with a three-second
 * period; the throttle's task copies NotificationListener.isListenerEnabled() into enabled. The
 * handler then starts a session, which fetches the MediaSessionManager and registers a change
 * listener, or tears it down with reset(). Session changes, playback-state changes and session
 * destruction are handled on handlerThread, where selectBestController() binds the controllable
 * session with the highest priority and applyMetadata() copies artist and title into nowPlaying.
 * The manager, listener name and controller are shared across threads and changed under lock.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaController.TransportControls;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.media.MeterOutput;
import app.media.SessionInfo;
import app.ui.AutoDismisser;
import app.util.AppUtils;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.mediacontrol.NotificationListener;
import com.dorvero.urbanbiker.ui.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaSessionHandler
{
	/**
	 * Set by startSession() and cleared by reset(); hasSession() needs both it and listenerName to
	 * be non-null.
	 */
	private volatile MediaSessionManager sessionManager;
	private volatile ComponentName listenerName = null;

	/**
	 * The single bound controller, replaced or dropped only under lock.
	 */
	private volatile ControllerWrapper controller = null;

	private final Object lock = new Object();
	/**
	 * Fixed at 1, so the manager branches in startSession() and hasSession() always run.
	 */
	private final int mode = 1;
	/**
	 * Shared output returned by getNowPlayingState(): playing flag, artist and title.
	 */
	private final MeterOutput nowPlaying = new MeterOutput();

	private final ThreadUtils.LooperThread handlerThread =
			new ThreadUtils.LooperThread("UrbanMediaHandlerThread");

	/**
	 * Reduces the list to tokens on the callback, then defers selection to handlerThread; metadata
	 * is then re-read from whichever controller got bound.
	 */
	private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener()
	{
		@Override
		public void onActiveSessionsChanged(List<MediaController> sessionsList)
		{
			List<? extends SessionInfo> wrapped = wrapSessions(sessionsList);

			handlerThread.post(ThreadUtils.wrapSafe(new Runnable()
			{
				@Override
				public void run()
				{
					applySessions(wrapped);
					applyMetadata(null);
				}
			}));
		}
	};

	/**
	 * Static, so all instances share it; only updateThrottle's task writes it.
	 */
	private static final AtomicBoolean enabled = new AtomicBoolean(false);

	private static final ThreadUtils.ThrottledRunner updateThrottle =
			new ThreadUtils.ThrottledRunner(TimeUnit.SECONDS.toNanos(3L), new Runnable()
			{
				@Override
				public void run()
				{
					getEnabled().set(NotificationListener.isListenerEnabled());
				}
			});

	/**
	 * Needs a non-null app context and enabled. The NotificationListener component becomes
	 * listenerName, which getActiveSessions() also uses. If adding the listener fails, the error
	 * is only logged and the first refresh is still posted.
	 */
	private void registerListener()
	{
		Context appContext = App.getAppContext();

		if (appContext != null && isEnabled())
		{
			try
			{
				synchronized (lock)
				{
					listenerName = new ComponentName(appContext, NotificationListener.class);

					if (sessionManager != null)
					{
						sessionManager.addOnActiveSessionsChangedListener(sessionsListener, listenerName, handlerThread.getHandler());
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}

			// Picks a controller on handlerThread instead of waiting for the next change callback.
			handlerThread.post(ThreadUtils.wrapSafe(new Runnable()
			{
				@Override
				public void run()
				{
					refreshActiveSessions();
				}
			}));
		}
	}

	/**
	 * Exceptions are logged so that reset() still goes on to release the controller.
	 */
	private void unregisterListener()
	{
		try
		{
			if (sessionManager != null)
			{
				sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * A null context does nothing.
	 */
	public static void openNotificationSettings(Context context)
	{
		if (context != null)
		{
			context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
		}
	}

	/**
	 * Only sessions advertising play or play/pause can be selected; a null state counts as not
	 * controllable.
	 */
	private boolean isControllable(@Nullable PlaybackState state)
	{
		if (state != null)
		{
			long actions = state.getActions();
			return hasFlag(actions, PlaybackState.ACTION_PLAY) || hasFlag(actions, PlaybackState.ACTION_PLAY_PAUSE);
		}

		return false;
	}

	// Higher values make a session preferred; negative values are never selected
	private int mapStateToPriority(int state)
	{
		// For example, paused (1) loses to fast-forwarding (4), which loses to playing (11).
		// MediaCallback's playing flag needs more than 1.
		switch (state)
		{
			case PlaybackState.STATE_PLAYING:
				return 11;

			case PlaybackState.STATE_SKIPPING_TO_NEXT:
			case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
			case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
				return 3;

			case PlaybackState.STATE_FAST_FORWARDING:
			case PlaybackState.STATE_REWINDING:
				return 4;

			case PlaybackState.STATE_PAUSED:
				return 1;

			case PlaybackState.STATE_NONE:
				return -1;

			case PlaybackState.STATE_ERROR:
				return -10;

			default:
				return 0;
		}
	}

	/**
	 * Pairs a MediaController built from a session token with at most one MediaCallback, whose
	 * events arrive on handlerThread.
	 */
	private class ControllerWrapper
	{
		public final MediaController mediaController;
		public MediaCallback callback = null;

		public ControllerWrapper(Context context, MediaSession.Token token)
		{
			mediaController = new MediaController(context, token);
		}

		public @Nullable MediaMetadata getMetadata(){return mediaController.getMetadata();}
		public @Nullable PlaybackState getPlaybackState(){return mediaController.getPlaybackState();}

		public @Nullable TransportControls getControls()
		{
			return mediaController.getTransportControls();
		}

		/**
		 * Unregisters the previous callback before creating a new one, so repeated calls leave a
		 * single registration.
		 */
		public void registerCallback()
		{
			unregisterCallback();

			callback = new MediaCallback();
			mediaController.registerCallback(callback, handlerThread.getHandler());
		}

		/**
		 * Replays state and metadata so nowPlaying reflects a newly bound session at once. The
		 * replayed state also posts a reselection with pushCachedState false, which ends the
		 * chain. Does nothing before registerCallback().
		 */
		public void pushCurrentState()
		{
			if (callback != null)
			{
				callback.onPlaybackStateChanged(mediaController.getPlaybackState());
				callback.onMetadataChanged(mediaController.getMetadata());
			}
		}

		public void unregisterCallback()
		{
			if (callback != null)
			{
				mediaController.unregisterCallback(callback);
			}
		}
	}

	/**
	 * If unregistering throws, the error is logged and the reference stays set.
	 */
	private void releaseController()
	{
		synchronized (lock)
		{
			try
			{
				if (controller != null)
				{
					controller.unregisterCallback();
					controller = null;
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Rebinds even when wrapper wraps the same session; the nested releaseController() takes the
	 * same monitor again, which Java allows. A null wrapper leaves the current binding in place.
	 */
	private void bindController(ControllerWrapper wrapper, boolean pushCachedState)
	{
		synchronized (lock)
		{
			try
			{
				if (wrapper != null)
				{
					releaseController();

					controller = wrapper;

					controller.registerCallback();

					if (pushCachedState)
					{
						controller.pushCurrentState();
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	private boolean hasFlag(long bitfield, long flag)
	{
		return ((bitfield & flag) != 0);
	}

	static AtomicBoolean getEnabled()
	{
		return enabled;
	}

	public static boolean isEnabled()
	{
		return enabled.get();
	}

	public static boolean shouldUpdate(long nanoTime)
	{
		return updateThrottle.tryRun(nanoTime);
	}

	/**
	 * The proceed button opens the notification-listener settings, and the dialog is dismissed
	 * through the UI handler after 25 seconds.
	 */
	public static void showPermissionDialog(final Context context)
	{
		AlertDialog dialog = new ConfirmDialog(context).
				setPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int i)
					{
						MediaSessionHandler.openNotificationSettings(context);
					}
				}).
				show().
				setMessageText(AppUtils.getCachedString(R.string.dialogNotificationListenerMessage)).
				setTitleText(AppUtils.getCachedString(R.string.dialogNotificationListenerTitle)).
				build();

		AutoDismisser autoDismisser = new AutoDismisser(TrackingManager.getUiHandler());
		autoDismisser.setDelay(25000L);
		autoDismisser.setDialog(dialog);
		autoDismisser.start();
	}

	/**
	 * A state change sets the playing flag only for playing, skipping or seeking (priority above
	 * 1), then posts a reselection so another session can take over.
	 */
	private class MediaCallback extends MediaController.Callback
	{
		@Override
		public void onPlaybackStateChanged(PlaybackState state)
		{
			if (state != null)
			{
				int stateCode = state.getState();
				nowPlaying.setPlaying(mapStateToPriority(stateCode) > 1);
			}

			handlerThread.post(ThreadUtils.wrapSafe(new Runnable()
			{
				@Override
				public void run()
				{
					reselectController(false);
					applyMetadata(null);
				}
			}));
		}

		@Override
		public void onMetadataChanged(MediaMetadata md)
		{
			// md may be null; applyMetadata() then falls back to the bound controller's metadata.
			applyMetadata(md);
		}

		@Override
		public void onSessionDestroyed()
		{
			handlerThread.post(ThreadUtils.wrapSafe(new Runnable()
			{
				@Override
				public void run()
				{
					reselectController(false);
					applyMetadata(null);
				}
			}));
		}
	}

	/**
	 * With md null and no bound controller, artist and title are cleared; exceptions are only
	 * logged.
	 */
	private void applyMetadata(@Nullable MediaMetadata md)
	{
		try
		{
			if (md == null)
			{
				synchronized (lock)
				{
					if (controller != null)
					{
						md = controller.getMetadata();
					}
				}
			}

			if (md == null)
			{
				nowPlaying.setArtist(null);
				nowPlaying.setTitle(null);
			}
			else
			{
				String artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
				String title = md.getString(MediaMetadata.METADATA_KEY_TITLE);

				nowPlaying.setArtist(artist);
				nowPlaying.setTitle(title);
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Returns null when no session manager is set.
	 */
	private @Nullable List<? extends SessionInfo> getActiveControllers()
	{
		synchronized (lock)
		{
			if (sessionManager != null)
			{
				List<MediaController> controllers = sessionManager.getActiveSessions(listenerName);
				return wrapSessions(controllers);
			}
		}

		return null;
	}

	/**
	 * Keeps only the tokens, so the list can be handed to handlerThread; a null collection gives
	 * an empty list.
	 */
	public static @NonNull List<? extends SessionInfo> wrapSessions(Collection<MediaController> controllers)
	{
		List<SessionInfo> wrapped = new ArrayList<>();

		if (controllers != null)
		{
			for (MediaController controller : controllers)
			{
				MediaSession.Token token = controller.getSessionToken();
				wrapped.add(new SessionInfo(token));
			}
		}

		return wrapped;
	}

	private @Nullable TransportControls getTransportControls()
	{
		synchronized (lock)
		{
			try
			{
				if (controller != null)
				{
					return controller.getControls();
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}

			return null;
		}
	}

	/**
	 * Always starts from reset(), so a repeat call replaces the manager and listener instead of
	 * stacking registrations; nothing is acquired unless enabled.
	 */
	private void startSession()
	{
		synchronized (lock)
		{
			reset();

			if (isEnabled())
			{
				try
				{
					if (mode == 1)
					{
						sessionManager = (MediaSessionManager)App.getAppContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}

				registerListener();
			}
		}
	}

	private boolean hasSession()
	{
		synchronized (lock)
		{
			if (mode == 1)
			{
				return sessionManager != null && listenerName != null;
			}
		}

		return false;
	}

	private void refreshActiveSessions()
	{
		applySessions(getActiveControllers());
	}

	private void applySessions(@Nullable List<? extends SessionInfo> wrappedSessions)
	{
		selectBestController(wrappedSessions, true);
	}

	/**
	 * Builds a fresh wrapper per token and keeps the highest priority; ties go to the earlier
	 * session because the comparison is strict. Binding needs a priority of at least 0, so
	 * sessions only in STATE_NONE or STATE_ERROR, or none controllable, release the controller and
	 * clear nowPlaying. For example, paused (1) and playing (11) bind the playing one.
	 */
	private void selectBestController(@Nullable List<? extends SessionInfo> wrappedSessions, boolean pushCachedState)
	{
		boolean found = false;

		if (CollectionUtils.isNotEmpty(wrappedSessions))
		{
			ControllerWrapper bestController = null;
			int bestPriority = Integer.MIN_VALUE;

			for (SessionInfo sessionInfo : wrappedSessions)
			{
				MediaSession.Token token = sessionInfo.token;

				if (token != null)
				{
					ControllerWrapper cw = new ControllerWrapper(App.getAppContext(), token);

					PlaybackState state = cw.getPlaybackState();

					if (isControllable(state))
					{
						int stateCode = state.getState();
						int priority = mapStateToPriority(stateCode);

						if (priority > bestPriority)
						{
							bestController = cw;
							bestPriority = priority;
						}
					}
				}
			}

			if (bestPriority >= 0)
			{
				found = true;
				bindController(bestController, pushCachedState);
			}
		}

		if (!found)
		{
			releaseController();

			nowPlaying.clear();
		}
	}

	/**
	 * Posted callbacks pass false, so rebinding there does not replay state and post yet another
	 * reselection.
	 */
	private void reselectController(boolean pushCachedState)
	{
		selectBestController(getActiveControllers(), pushCachedState);
	}

	/**
	 * Leaves hasSession() false, so the next enabled onUpdate() calls startSession() again.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			try
			{
				unregisterListener();
				releaseController();

				sessionManager = null;
				listenerName = null;
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * True only when a controller was bound and the command was sent without an exception.
	 */
	public boolean skipNext()
	{
		boolean result = false;

		try
		{
			TransportControls tc = getTransportControls();

			if (tc != null)
			{
				tc.skipToNext();

				result = true;
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return result;
	}

	/**
	 * Chooses pause or play from nowPlaying's flag, so a fast-forwarding session (priority 4) gets
	 * pause.
	 */
	public boolean togglePlayPause()
	{
		boolean result = false;

		try
		{
			TransportControls tc = getTransportControls();

			if (tc != null)
			{
				if (nowPlaying.isPlaying())
				{
					tc.pause();
				}
				else
				{
					tc.play();
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return result;
	}

	public boolean skipPrevious()
	{
		boolean result = false;

		try
		{
			TransportControls tc = getTransportControls();

			if (tc != null)
			{
				tc.skipToPrevious();

				result = true;
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return result;
	}

	/**
	 * Returns the shared instance after refreshing its enabled flag.
	 */
	public MeterOutput getNowPlayingState()
	{
		nowPlaying.setEnabled(isEnabled());

		return nowPlaying;
	}

	/**
	 * The throttle is static, so all instances share its three-second slot. A session starts when
	 * enabled with none present, and is torn down when disabled.
	 */
	public void onUpdate(long nanoTime)
	{
		if (MediaSessionHandler.shouldUpdate(nanoTime))
		{
			if (isEnabled())
			{
				if (!hasSession())
				{
					startSession();
				}
			}
			else if (hasSession())
			{
				reset();
			}
		}
	}
}
