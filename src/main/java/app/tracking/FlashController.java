package app.tracking;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.prefs.Prefs;

import com.dorvero.urbanbiker.App;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that drives the torch either through the camera2 CameraManager.setTorchMode or through
 * a legacy Camera held in torch mode. The camera, its parameters, the preview texture and
 * flashState are static, so a new instance after reset() inherits them.
 */
public class FlashController
{
	/** From Android 10 the torch is switched without the camera permission. */
	public static final boolean isAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

	//
	// ================================================================================================
	// Callback handler
	// ================================================================================================
	//

	public interface FlashCallback
	{
		public void onFlashResult(int flashState);
	}

	/**
	 * When true, openCamera opens no legacy camera, the torch goes through setTorchMode only, and
	 * checkFlash probes through camera2.
	 */
	public static volatile boolean camera2Supported;

	private static volatile FlashController instance = null;
	private static final ReentrantLock instanceLock = new ReentrantLock();

	private static volatile Camera camera = null;
	private static volatile Camera.Parameters cameraParams = null;
	private static volatile SurfaceTexture previewTexture = null;
	// 0 = unknown, 1 = flash exists, -1 = no flash
	private static volatile int flashState = 0;
	/**
	 * The worker only loops while holding this lock. A second execute while a pattern loop is
	 * running fails tryLockNow and returns without starting a second loop.
	 */
	private static final ReentrantLock workerLock = new ReentrantLock();
	private static final ReentrantLock releaseLock = new ReentrantLock();

	// Camera2 API
	private volatile CameraManager cameraManager = null;
	private volatile String cameraId = null;

	private class AccelListener implements SensorEventListener
	{
		// device threshold
		private volatile float threshold = 3.0f;
		// last value
		private float lastValue = -1.0f;
		// sync lock
		private final Object valueLock = new Object();

		/**
		 * In pocket mode a reading at or above the threshold switches the flash back on through
		 * setMode(2). A lower reading releases the camera but keeps mode, so a later high reading
		 * can restore it.
		 */
		private void checkThreshold(float value)
		{
			// here we check the last activity value against the threshold and
			// trigger actions if we're in pocket mode
			if (mode == POCKET_MODE)
			{
				if (value >= threshold)
				{
					// trigger activation functions
					setMode(2);
				}
				else
				{
					// release the camera but keep the mode
					releaseCamera(true);
				}
			}
		}

		public void updateThreshold(float thresh)
		{
			// The threshold can only go down. For example, starting at 3.0, updateThreshold(5.0)
			// keeps 3.0 and updateThreshold(1.5) sets 1.5.
			if (thresh < threshold)
			{
				// new device threshold is lower
				threshold = thresh;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event != null)
			{
				try
				{
					// Storing and acting on a reading happen as one step, so two events cannot
					// interleave their mode changes.
					synchronized (valueLock)
					{
						lastValue = event.values[0];
						checkThreshold(lastValue);
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i)
		{
			// nothing
		}
	}

	/*********** modes ************/
	private static final int CONST_MODE = 1;
	private static final int POCKET_MODE = 2;
	private static final int WARNING_MODE = 3;

	/**
	 * CONST_MODE - 1 is 0, the off state that isActive() tests for.
	 */
	private volatile int mode = CONST_MODE - 1;
	/**
	 * This is the blink mode last passed to postMode. The worker loop and each pattern step stop
	 * as soon as it equals CONST_MODE.
	 */
	private volatile int pendingMode = CONST_MODE;
	private volatile boolean ready = false;

	/*********** patterns ************/
	private final int[] pulsePattern = new int[]{ 35, 20, 35, 20, 35, 20, 35, 20, 35, 20, 35, 350 };
	/**
	 * Even indices are milliseconds on and odd indices are milliseconds off. pulsePattern gives
	 * six 35 ms flashes with 20 ms gaps and a 350 ms pause, a 660 ms cycle (210 + 100 + 350).
	 * shortPattern is a 1 s cycle.
	 */
	private final int[] shortPattern = new int[]{ 750, 250 };

	// these patterns are encoded with["on", "off", "on", "off".....]
	private volatile int[] currentPattern = pulsePattern;
	private volatile ThreadUtils.ExecutorTask worker = null;
	private final AccelListener sensorListener = new AccelListener();

	private FlashController()
	{
	}

	private void startWorker()
	{
		if (worker == null)
		{
			// create the worker
			worker = new ThreadUtils.ExecutorTask(5)
			{
				@Override
				public void run()
				{
					try
					{
						if (ThreadUtils.tryLockNow(workerLock))
						{
							try
							{
								// The current pattern repeats until the flash is turned off or the
								// blink mode returns to constant.
								while ((isActive()) && (pendingMode != CONST_MODE) && (pulseRunnable != null))
								{
									pulseRunnable.run();
								}
							}
							catch (Exception e)
							{
							}

							ThreadUtils.unlockIfHeld(workerLock);
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			};
		}

		// run the worker which is basically responsible for the patterns
		worker.execute();
	}

	/** toggles the torch OFF */
	private void turnOffTorch()
	{
		// The camera2 torch is switched off first, so it goes dark even when no legacy camera is
		// held.
		setTorchMode(false);

		synchronized (this)
		{
			if (camera != null)
			{
				try
				{
					// Parameters are fetched once and cached. Every path that releases the camera
					// also clears this cache.
					if (cameraParams == null)
					{
						cameraParams = camera.getParameters();
					}

					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

					try
					{
						camera.setParameters(cameraParams);
					}
					catch (RuntimeException e)
					{
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}
	}

	/** toggles the torch ON */
	private boolean turnOnTorch()
	{
		boolean res = false;

		synchronized (this)
		{
			res = setTorchMode(true);

			if (camera != null)
			{
				try
				{
					if (cameraParams == null)
					{
						cameraParams = camera.getParameters();
					}

					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

					try
					{
						camera.setParameters(cameraParams);
					}
					catch (RuntimeException e)
					{
					}

					// This counts as on even when setParameters threw, because that exception is
					// swallowed above.
					res = true;
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		return res;
	}

	/**
	 * Opens the camera if needed, then switches the torch on. Only when that succeeds does it set
	 * ready, resolve the mode and start the worker. Pocket mode falls back to constant when the
	 * proximity listener cannot be registered and pocket mode is not already active.
	 */
	private void enableFlash(final int requestedMode)
	{
		// get the camera instance and then set to torch
		final Runnable onFlash = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					synchronized (FlashController.this)
					{
						if (camera == null)
						{
							try
							{
								// Any failure here clears camera, parameters and texture, so the
								// next attempt starts from nothing. turnOnTorch below still runs
								// either way.
								camera = openCamera();
								cameraParams = camera.getParameters();
								cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

								try
								{
									camera.setParameters(cameraParams);
								}
								catch (RuntimeException e)
								{
								}
							}
							catch (Exception e)
							{
								// something happened
								try
								{
									camera.release();
								}
								catch (Exception f)
								{
								}
								camera = null;
								cameraParams = null;

								// release potential surface
								try
								{
									previewTexture.release();
								}
								catch (Exception h)
								{
								}
								previewTexture = null;
							}
						}

						// turn the torch on and pick the mode
						if (turnOnTorch())
						{
							// we should be good to go
							ready = true;

							switch (requestedMode)
							{
								case CONST_MODE:
								{
									// request const
									mode = FlashController.CONST_MODE;
									break;
								}

								case POCKET_MODE:
								{
									// isSensorActive() registers the proximity listener as a side
									// effect.
									if ((isSensorActive()) || (isModeTwo()))
									{
										// request pocket mode
										mode = FlashController.POCKET_MODE;
									}
									else
									{
										// abort pocket mode
										mode = FlashController.CONST_MODE;
									}
									break;
								}

								default:
								{
									mode = CONST_MODE;
								}
							}

							// The worker exits at once unless pendingMode is a blinking mode.
							startWorker();
						}
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		};

		// post the processing to a special thread
		TrackingManager.postImmediate(onFlash);
	}

	/**
	 * Returns true only when the camera2 call switched the torch on. Turning it off, having no
	 * camera2 support or any failure all return false.
	 */
	private boolean setTorchMode(boolean on)
	{
		boolean camera2Flash = false;

		if (camera2Supported)
		{
			try
			{
				initCameraManager();

				// The flash camera id is looked up once and cached for this instance.
				if (cameraId == null)
				{
					cameraId = findFlashCameraId(cameraManager);
				}

				if (cameraId != null)
				{
					cameraManager.setTorchMode(cameraId, on);
					camera2Flash = on;
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return camera2Flash;
	}

	private static void notifyResult(FlashCallback callback)
	{
		if (callback != null)
		{
			callback.onFlashResult(flashState);
		}
	}

	/**
	 * Sets flashState to 1 (flash) or -1 (none). If the probe throws, the value is left unchanged.
	 */
	private static void checkFlash()
	{
		if (camera2Supported)
		{
			checkFlashCamera2();
		}
		else
		{
			checkFlashLegacy();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void checkFlashCamera2()
	{
		try
		{
			final CameraManager cameraManager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);

			String cameraId = findFlashCameraId(cameraManager);

			if (cameraId != null)
			{
				flashState = 1;
			}
			else
			{
				flashState = -1;
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Returns the first camera reporting FLASH_INFO_AVAILABLE, or null. A null characteristic
	 * fails unboxing and is caught, so that camera is skipped and the search goes on.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String findFlashCameraId(final CameraManager cameraManager)
	{
		String cameraId = null;

		if (cameraManager != null)
		{
			// get the camera ID list
			try
			{
				final String[] ids = cameraManager.getCameraIdList();

				for (String id : ids)
				{
					try
					{
						final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

						// check if flash function is available
						boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

						if (flashAvailable)
						{
							// found a camera with the flash
							cameraId = id;
							break;
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return cameraId;
	}

	private static void checkFlashLegacy()
	{
		Camera camera = null;

		try
		{
			camera = Camera.open();

			if (camera == null)
			{
				flashState = -1;
			}
		}
		catch (Exception e)
		{
		}

		if (camera != null)
		{
			try
			{
				// try to get the flash mode
				final Camera.Parameters params = camera.getParameters();

				if (params.getFlashMode() == null)
				{
					// no patterns support flash mode
					flashState = -1;
				}
				else
				{
					// check flash patterns
					final List<String> supportedPatterns = params.getSupportedFlashModes();

					// A flash counts as absent when no modes are listed or the only mode is "off".
					if ((supportedPatterns == null)
					|| (supportedPatterns.isEmpty())
					|| ((supportedPatterns.size() == 1) && (supportedPatterns.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))))
					{
						flashState = -1;
					}
					else
					{
						flashState = 1;
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		// This camera was opened only for the probe, so it is always released here.
		if (camera != null)
		{
			try
			{
				camera.release();
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	public static void queryFlash(final FlashCallback callback)
	{
		if (flashState != 0)
		{
			// we know that it exists
			notifyResult(callback);
		}
		else
		{
			// we need to check
			try
			{
				Runnable queryRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						ThreadUtils.lockSafe(releaseLock);

						try
						{
							// Rechecked under releaseLock so that queued queries probe the
							// hardware at most once.
							if (flashState == 0)
							{
								checkFlash();
							}
						}
						catch (Exception e)
						{
							DebugLog.logThrowable(e);
						}

						ThreadUtils.unlockIfHeld(releaseLock);

						// The callback runs on the pool thread after the lock is released.
						notifyResult(callback);
					}
				};

				// post the runnable to some default thread pool
				TrackingManager.postDefault(queryRunnable);
			}
			catch (Throwable t)
			{
				DebugLog.logThrowable(t);
			}
		}
	}

	private static Camera openCamera()
	{
		// get the root camera
		Camera result = null;

		if (camera2Supported)
		{
			// dont use the legacy camera api
		}
		else
		{
			try
			{
				result = Camera.open();

				if (result == null)
				{
					flashState = -1;
				}
				else
				{
					result.startPreview();

					try
					{
						// try to set the preview texture
						if (previewTexture == null)
						{
							// The texture is static and reused across opens. releaseCamera
							// releases it and clears the field.
							previewTexture = new SurfaceTexture(0);
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}

					try
					{
						if (previewTexture != null)
						{
							result.setPreviewTexture(previewTexture);
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			}
			catch (Exception e)
			{
				try
				{
					result.release();
				}
				catch (Exception f)
				{
					DebugLog.logThrowable(e);
				}
				result = null;
			}
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initCameraManager()
	{
		if (cameraManager == null)
		{
			try
			{
				cameraManager = (CameraManager) App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Lazily created under instanceLock. reset() clears it, so the next call builds a fresh
	 * controller.
	 */
	public static FlashController getInstance()
	{
		ThreadUtils.lockSafe(instanceLock);
		FlashController result = null;

		try
		{
			if (instance == null)
			{
				instance = new FlashController();
			}
			result = instance;
		}
		catch (Exception e)
		{
		}

		ThreadUtils.unlockIfHeld(instanceLock);
		return result;
	}

	/** registers the sensor listener, true on success */
	private boolean isSensorActive()
	{
		return TrackingManager.registerProximityListener(sensorListener);
	}

	/** enters into const mode */
	private void waitingReset()
	{
		if (isActive())
		{
			applyMode(CONST_MODE);
		}
	}

	/** sets to POCKET MODE ONLY! */
	private void enterModeTwo()
	{
		if (isActive())
		{
			applyMode(POCKET_MODE);
		}
	}

	/** releases the flash sensor */
	private void releaseSensor()
	{
		TrackingManager.unregisterWithListener(sensorListener);
	}

	private void postMode(final int requestedMode)
	{
		// Set before posting so the running pattern loop sees the change right away. The torch
		// switch itself happens only if the flash is ready when the runnable runs.
		pendingMode = requestedMode;

		Runnable modeSetter = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (FlashController.this)
				{
					if (isReady())
					{
						switch (requestedMode)
						{
							case FlashController.CONST_MODE:
							// Unknown blink modes behave as constant.
							default:
							{
								turnOnTorch();
								break;
							}

							case FlashController.POCKET_MODE:
							{
								currentPattern = pulsePattern;
								startWorker();
								break;
							}

							case FlashController.WARNING_MODE:
							{
								currentPattern = shortPattern;
								startWorker();
								break;
							}
						}
					}
				}
			}
		};

		TrackingManager.postDefault(modeSetter);
	}

	private final Runnable pulseRunnable = new Runnable()
	{
		private void runPattern(int[] pattern)
		{
			boolean onOffInverter = true;

			for (int i : pattern)
			{
				// Checked before every step, so a stop request takes effect within one step: at
				// most 350 ms for pulsePattern and 750 ms for shortPattern.
				if ((!isActive()) || (pendingMode == CONST_MODE))
				{
					// dont turn on anything anymore here
					break;
				}

				if (onOffInverter)
				{
					turnOnTorch();
				}
				else
				{
					turnOffTorch();
				}

				onOffInverter = !onOffInverter;
				ThreadUtils.sleepMillis(i);
			}
		}

		@Override
		public synchronized void run()
		{
			if ((!isActive()) || (pendingMode == CONST_MODE))
			{
				// no more pattern!
				return;
			}

			// run the pattern loop
			runPattern(currentPattern);
		}
	};

	/** applies the flashlight preferences to the active mode */
	public void applyPreferences()
	{
		try
		{
			if (Prefs.getFlashlightAutoPocketMode())
			{
				enterModeTwo();
			}
			else
			{
				waitingReset();
			}

			postMode(Prefs.getFlashlightBlinkMode());
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/** releases anything enabled */
	public void releaseCamera(final boolean modePreservation)
	{
		// basically turns off the camera
		Runnable cameraReleaser = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					synchronized (FlashController.this)
					{
						// A pocket-mode release keeps the mode so the proximity sensor can switch
						// the flash back on.
						if (!modePreservation)
						{
							// if we do not want to preserve the mode, then we switch it off
							mode = 0;
						}

						// first, turn off the torch in the camera
						turnOffTorch();

						// no longer ready - since either no camera or torch is off
						ready = false;

						if (camera != null)
						{
							// will clear no matter what
							try
							{
								camera.stopPreview();
							}
							catch (Exception f)
							{
							}

							try
							{
								camera.setPreviewCallback(null);
							}
							catch (Exception f)
							{
							}

							try
							{
								camera.release();
							}
							catch (Exception f)
							{
							}

							camera = null;
							cameraParams = null;

							// release potential surface
							try
							{
								previewTexture.release();
							}
							catch (Exception h)
							{
							}
							previewTexture = null;
						}
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		};

		// release the camera that we may have
		TrackingManager.postImmediate(cameraReleaser);
	}

	/**
	 * sets the flash mode to either 0 (OFF) 1 (CONST) 2 (POCKET)
	 */
	public void setMode(final int requestedMode)
	{
		applyMode(requestedMode);
	}

	/**
	 * Constant mode drops the proximity listener. Constant and pocket both post the stored blink
	 * mode and then enable the flash. Any other value turns everything off.
	 */
	private void applyMode(final int requestedMode)
	{
		switch (requestedMode)
		{
			case CONST_MODE:
			{
				// request const
				releaseSensor();
				break;
			}

			case POCKET_MODE:
			{
				// request pocket mode
				break;
			}
		}

		switch (requestedMode)
		{
			case CONST_MODE:
			case POCKET_MODE:
			{
				// pendingMode is set here, before enableFlash, so the worker it starts plays the
				// stored blink mode.
				postMode(Prefs.getFlashlightBlinkMode());
				enableFlash(requestedMode);
				break;
			}

			case 0:
			default:
			{
				// disable all flash features
				synchronized (FlashController.this)
				{
					mode = 0;
					releaseSensor();
					releaseCamera(false);
				}
			}
		}
	}

	/**
	 * @return mode: 0 -> disabled 1 -> const mode ON 2 -> pocket mode set to auto scan on activate
	 */
	public int getState()
	{
		return mode;
	}

	/**
	 * @return true if either pocket or const mode is active. false otherwise
	 */
	public boolean isActive()
	{
		return mode != 0;
	}

	/** @return true if POCKET MODE is utilized */
	public boolean isModeTwo()
	{
		return mode == POCKET_MODE;
	}

	/** @return true if the torch is ready */
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * The camera release is posted asynchronously, so it may finish after the singleton has been
	 * dropped.
	 */
	public void reset()
	{
		releaseSensor();
		releaseCamera(false);

		ThreadUtils.lockSafe(instanceLock);

		try
		{
			instance = null;
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		ThreadUtils.unlockIfHeld(instanceLock);
	}

	public void setSensitivity(float sensitivity)
	{
		sensorListener.updateThreshold(sensitivity);
	}

	/**
	 * toggles flash modes (OFF -> ON, ON -> OFF, POCKET -> CONST)
	 * @return true if the flash was off before. false otherwise
	 */
	public boolean toggle()
	{
		boolean isConst = false;
		int newMode = 0;

		// Constant goes to off, pocket goes to constant, and off or an unknown value goes to
		// pocket or constant according to preferences.
		switch (mode)
		{
			case CONST_MODE:
			{
				isConst = false;
				newMode = 0;
				break;
			}

			case POCKET_MODE:
			{
				isConst = false;
				newMode = CONST_MODE;
				break;
			}

			case 0:
			default:
			{
				isConst = true;
				newMode = Prefs.getFlashlightAutoPocketMode() ? POCKET_MODE : CONST_MODE;
			}
		}

		applyMode(newMode);

		return isConst;
	}

	/**
	 * cycles the blink mode (1 -> 2 -> 3 -> 1) and stores it in the preferences
	 * @return the new blink mode
	 */
	public int cycleMode()
	{
		int newMode;

		// The cycle is based on pendingMode, not mode. Unknown values continue with pocket.
		switch (pendingMode)
		{
			case CONST_MODE:
			default:
			{
				newMode = POCKET_MODE;
				break;
			}

			case POCKET_MODE:
			{
				newMode = WARNING_MODE;
				break;
			}

			case WARNING_MODE:
			{
				newMode = CONST_MODE;
				break;
			}
		}

		Prefs.setFlashlightBlinkMode(newMode);
		postMode(newMode);
		return newMode;
	}
}
