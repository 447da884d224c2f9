/*
 * Represents one sensor device: its identity, names, enabled and use-for flags, a cache of
 * StrideSensor services, and a type-specific SensorControl chosen in the constructor. Devices
 * round-trip through JSON via parseDevice and toJson, and most setters raise a dirty flag that
 * toJson clears. Connection work is posted to SensorHub on the device's own ChannelState executor,
 * where doConnect moves the connecting, busy and paused flags under lock and then arms the inner
 * Reconnector. The Reconnector reposts its task on a looper thread shared by every device, backing
 * off from 2.5 s to 15 s to 60 s as time since its last attempt grows. It stops reposting once it
 * is no longer active, connecting and enabled.
 */
package app.device;

import android.os.Handler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import app.zalreto.ZalreToSensorBase;
import app.ble.BleSensor;
import app.ble.gatt.GattManager;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.ThreadUtils.LooperThread;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.steps.StepSensor;
import app.tracking.TrackingManager;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Device {
	/**
	 * One looper thread shared by every Device instance; each device posts its reconnect task
	 * there through its own handler reference.
	 */
	private final static LooperThread reconnectorThread = new LooperThread("UrbanSensorReconnectorThread");
	
	private volatile boolean enabled = true;
	private volatile UUID uuid = null;
	private volatile String hashId = null;
	private volatile String nameDef = null;
	private volatile String nameUser = null;
	private volatile int index = 0;
	/**
	 * -1 means no battery reading; parseDevice uses the same default when the key is absent.
	 */
	private volatile int battery = -1;
	
	private volatile String btAddress = null;
	
	/**
	 * -1 means unset; applyDefaultName only builds the type 2 hash id when this differs from -1.
	 */
	private volatile int antNumber = -1;

	/**
	 * Wall-clock milliseconds from updateLastUsed, or -1 when never used; compareTimes sorts
	 * larger values first.
	 */
	private volatile long lastUsed = -1;
	
	/**
	 * nanoTime stamp set by resetState; computeReconnectDelay measures the time since it.
	 */
	private volatile long lastRefresh = -1;
	
	/**
	 * Starts true and is raised by most setters; toJson clears it, and isDirty also reports
	 * pending items in the service cache.
	 */
	private volatile boolean dirty = true;
	
	protected final PointCache services = new PointCache();
	
	protected final UseFlags useFlags = new UseFlags();
	
	private volatile boolean filtering = false;
	/**
	 * Held in nanoseconds but persisted in milliseconds; setFilterInterval and getFilterInterval
	 * keep it within 0 to 10000 ms.
	 */
	private volatile long filterInterval = UnitConverter.millisecondsToNanoseconds(3000);
	
	private volatile boolean activityRecog = false;
	
	private volatile boolean noAlarm = false;
	
	/**
	 * Connection state, written under lock: connecting marks that a connection is wanted and gates
	 * the Reconnector, busy blocks new connect attempts, paused defers them.
	 */
	protected volatile boolean connecting = false;
	protected volatile boolean busy = false;
	protected volatile boolean paused = false;
	
	/**
	 * Monitor for the connection-state methods; nested synchronized calls on it from the same
	 * thread work because Java monitors are reentrant.
	 */
	public final Object lock = new Object();
	
	/**
	 * Passed by reference to the shared looper thread's post and remove calls.
	 */
	private final AtomicReference<Handler> handler = new AtomicReference<>(null);

	/*
	 * Auto-reconnector for sensors
	 */
	protected class Reconnector {
		public final long minDelay = 1000;
		public final long shortDelay = 2500;
		public final long mediumDelay = 15000;
		public final long longDelay = 60000;
		
		/**
		 * Backoff thresholds measured against lastAttempt: under 5 minutes uses shortDelay, under
		 * 25 minutes mediumDelay, otherwise longDelay.
		 */
		public final long lowThreshold =  UnitConverter.minutesToNanos(5.0);
		public final long highThreshold = UnitConverter.minutesToNanos(25.0);

		
		/**
		 * nanoTime of the last restart or of a tick that found the device paused.
		 */
		private volatile long lastAttempt = 0;
		
		/**
		 * Set by restart and cleared by start; while false canReconnect fails and the task stops
		 * reposting itself.
		 */
		private volatile boolean active = false;
		
		/**
		 * Guards the task body against start and restart; separate from Device.lock.
		 */
		private final ReentrantLock lock = new ReentrantLock();
		
		
		/**
		 * Not forced and with shouldRetry true, so doConnect leaves the Reconnector running rather
		 * than restarting it.
		 */
		protected void reconnectNow() {
			connect(false, true);
		}
		
		private final Runnable reconnectTask = new Runnable() {
			@Override
			public void run() {
			    // A tick that cannot take the lock at once returns without reposting.
			    if (ThreadUtils.tryLockNow(lock)) {
					try {
						if (canReconnect()) {
							// A paused device keeps refreshing lastAttempt, so it stays on the 2.5
							// s shortDelay until unpaused.
							if (isPaused()) {
								recordAttempt();
							}
							else if (!isBusy()) {
								// Rechecked because the volatile flags may change between the two
								// reads.
								if (canReconnect()) {
									if (TrackingManager.isLocationAllowed()) {
										reconnectBypass();
									}
								}
			        		}
			        		
			        		// Example: with the last attempt 10 minutes back, 5 minutes have
			        		// elapsed but 25 have not, so the next tick is posted after
			        		// mediumDelay, 15000 ms.
			        		if (!MyUtils.hasElapsed(lastAttempt, lowThreshold)) {
			        			retryConnect(shortDelay);
			        		}
			        		else {
								if (!MyUtils.hasElapsed(lastAttempt, highThreshold)) {
									retryConnect(mediumDelay);
								}
								else {
									retryConnect(longDelay);
								}
			        		}
			        	}
					}
					catch (Exception e) {
						// An exception is logged and the lock still released, but if it happens
						// before retryConnect this tick does not repost.
						DebugLog.logThrowable(e);
					}
					finally {
						ThreadUtils.unlockIfHeld(lock);
					}
				}
			}
		};
		
		/**
		 * Spins in 500 ms lock attempts, clearing active on each pass so an in-flight tick stops
		 * reposting, then calls scheduleTask while holding the lock with active still false.
		 */
		public synchronized void start() {
			// Keep trying until the lock is acquired
			do {
				active = false;
			}
			while (!ThreadUtils.tryLockFor(lock, 500, TimeUnit.MILLISECONDS));
			
			try {
				active = false;
				
				scheduleTask();
			}
			finally {
				ThreadUtils.unlockIfHeld(lock);
			}
		}
		
		/**
		 * Holds the lock across start so no tick runs between deactivation and reactivation;
		 * ReentrantLock lets start acquire it again on the same thread. Afterward the loop is
		 * active, lastAttempt is now, and the task is posted via retryConnect after minDelay, 1000
		 * ms.
		 */
		public synchronized void restart() {
			ThreadUtils.lockSafe(lock);
			
			try {
				start();

				active = true;
				recordAttempt();

				retryConnect(minDelay);
			}
			finally {
				ThreadUtils.unlockIfHeld(lock);
			}
		}

		/**
		 * All three must hold; reconnectTask checks this first to decide whether to keep looping.
		 */
		public boolean canReconnect() {
			return (active && isConnecting() && isEnabled());
		}

		public boolean isReadyToReconnect() {
			return (isEnabled() && !isPaused() && !isBusy());
		}

		/**
		 * Posts onto the device executor and rechecks readiness there, since pause or busy may
		 * have changed after the tick; otherwise it only logs.
		 */
		private void reconnectBypass() {
			SensorHub.postWithState(new Runnable() {
				@Override
				public void run() {
					if (isReadyToReconnect()) {
						reconnectNow();
					}
					else {
						DebugLog.logToFileIfDebug("|| RECONNECT BYPASS: " + getDisplayName());
					}
				}
			}, getExecutor());
		}
		
		/**
		 * Tries up to 8 posts with a 200 ms sleep after each failure, so the calling thread can
		 * block about 1.6 s before returning false.
		 */
		private boolean retryConnect(long delay) {
			boolean isPosted = false;
			
			final int MAX_RETRIES = 8;
			
			for (int iRetry = 0; iRetry < MAX_RETRIES; ++iRetry) {
				isPosted = postDelayedOnHandler(reconnectTask, delay);
				
				if (isPosted) {
					break;
				}
				else {
					ThreadUtils.sleepMillis(200);
				}
			}
			
			return isPosted;
		}
		
		private void scheduleTask() {
			runOnHandler(reconnectTask);
		}
		
		private void recordAttempt() {
			lastAttempt = MyUtils.nanoTime();
		}
		
	}; // class Reconnector
	
	protected final Reconnector reconnector = new Reconnector();
	
	private final int type;
	/**
	 * Per-device executor built from the type; connect, resetAsync and reconnectAsync post work
	 * through it.
	 */
	protected final SensorHub.ChannelState executor;
	
	/**
	 * Type-specific control chosen in the constructor and never reassigned.
	 */
	protected final SensorControl connection;


	// -----------------------------------------------------------------------------------------------------------------------
	protected final static Comparator<Device> sortByName = new Comparator<Device>() {
		@Override
		public int compare(Device lhs, Device rhs) {
			return compareNames(lhs.getDisplayName(), rhs.getDisplayName());
		}
	};
	
	protected final static Comparator<Device> sortByEnabled = new Comparator<Device>() {
		@Override
		public int compare(Device lhs, Device rhs) {
			return compareEnabled(lhs, rhs);
		}
	};

	// Enabled devices come first; two disabled devices are ordered by last use, two enabled ones by name
	protected final static Comparator<Device> sortByEnabledAndName = new Comparator<Device>() {
		@Override
		public int compare(Device lhs, Device rhs) {
			int result = compareEnabled(lhs, rhs);
			
			if (result == 0 && !lhs.isEnabled()) {
				result = compareLastUsed(lhs.getLastUsed(), rhs.getLastUsed());
			}
			else if (result == 0) {
				result = compareNames(lhs.getDisplayName(), rhs.getDisplayName());
			}
			
			return result;
		}
	};
	
	protected final static Comparator<Device> sortByLastUsed = new Comparator<Device>() {
		@Override
		public int compare(Device lhs, Device rhs) {
			return compareLastUsed(lhs.getLastUsed(), rhs.getLastUsed());
		}
	};
	
	protected final static Comparator<Device> sortByIndex = new Comparator<Device>() {
		@Override
		public int compare(Device lhs, Device rhs) {
			return compareIndex(lhs.getIndex(), rhs.getIndex());
		}
	};
	// -----------------------------------------------------------------------------------------------------------------------
	

	protected Device() {
		this(0);
	}
	
	/**
	 * Each new device gets a random UUID, which parseDevice and the copy constructor overwrite.
	 * Types 1, 2, 3 and 11 map to their SensorControl classes; any other value, such as the
	 * default constructor's 0, gets NoOpSensor.
	 */
	public Device(int type) {
		setUuid(UUID.randomUUID());
		
		this.type = type;
		this.executor = new SensorHub.ChannelState(type);
		
		switch (type) {
		case 2:
			connection = new ZalreToSensorBase(this);
			break;
			
		case 1:
			connection = new GattManager(this);
			break;
			
		case 3:
			connection = new StepSensor(this);
			break;
			
		case 11:
			connection = new BleSensor(this);
			break;
			
		default:
			connection = new NoOpSensor(this);
			break;
		}
	}
	
	/**
	 * Copies state into a fresh device of the same type, so the copy gets its own executor and
	 * connection instead of sharing them. Services are added through copyWith(this), which is
	 * handed the new device.
	 */
	public Device(Device other) {
		this(other.type);
		
		enabled = other.enabled;
		
		uuid = other.uuid;
		
		hashId = other.hashId;
		nameDef = other.nameDef;
		nameUser = other.nameUser;
		
		index = other.index;

		battery = other.battery;
		btAddress = other.btAddress;
		antNumber = other.antNumber;
		lastUsed = other.lastUsed;
		
		dirty = other.dirty;
		connecting = other.connecting;
		busy = other.busy;
		paused = other.paused;
		
		lastRefresh = other.lastRefresh;

		filtering = other.filtering;
		filterInterval = other.filterInterval;
		activityRecog = other.activityRecog;
		
		noAlarm = other.noAlarm;
		
		useFlags.copyFlags(other.useFlags);
		
		List<StrideSensor> services = other.getServices();
		
		for (StrideSensor item : services) {
			addService(item.copyWith(this));
		}
	}
	
	/**
	 * Hashes a non-empty name into a hash id; null or empty input gives null.
	 */
	public static String formatName(String name) {
		return (MyUtils.isNotEmpty(name) ? MyUtils.hash(name) : null);
	}

	/**
	 * Concatenates number and name before hashing, e.g. 12 and "Pod" hash "12Pod"; a negative
	 * number or empty name gives null.
	 */
	public static String formatAntName(int number, String name) {
		return (number >= 0 && MyUtils.isNotEmpty(name) ? MyUtils.hash(number + name) : null);
	}

	public static String formatAddress(String address) {
		return (MyUtils.isNotEmpty(address) ? MyUtils.hash(address) : null);
	}
	
	public static Comparator<Device> getNameComparator() {
		return sortByName;
	}
	
	static int compareEnabled(Device equipLeft, Device equipRight) {
		int result = compareEnabledFlags(equipLeft, equipRight);
		
		return result;
	}
	
	static int compareNames(String nameLeft, String nameRight) {
		return compareStrings(nameLeft, nameRight);
	}
	
	public static Comparator<Device> getIndexComparator() {
		return sortByIndex;
	}
	
	static int compareIndex(int indexLeft, int indexRight) {
		return compareIntValues(indexLeft, indexRight);
	}
	
	public static Comparator<Device> getEnabledAndNameComparator() {
		return sortByEnabledAndName;
	}
	
	public static Comparator<Device> getEnabledComparator() {
		return sortByEnabled;
	}
	
	public static Comparator<Device> getLastUsedComparator() {
		return sortByLastUsed;
	}
	
	static int compareLastUsed(long lastUsedLeft, long lastUsedRight) {
		return compareTimes(lastUsedLeft, lastUsedRight);
	}
	
	/**
	 * Enabled sorts before disabled: enabled left against disabled right returns -1.
	 */
	private static int compareEnabledFlags(Device equipLeft, Device equipRight) {
		if (MyUtils.toInt(equipLeft.isEnabled()) > MyUtils.toInt(equipRight.isEnabled()))
		{
			return -1;
		}

		if (MyUtils.toInt(equipLeft.isEnabled()) < MyUtils.toInt(equipRight.isEnabled()))
		{
			return 1;
		}

		return 0;
	}
	
	private boolean hasServices() {
		List<StrideSensor> services = getServices();
		
		return(services != null && services.size() > 0);
	}
	
	private static int compareStrings(String left, String right) {
		return MyUtils.compareStrings(left, right);
	}
	
	/**
	 * Type 3 is not counted here, though it has its own connection class.
	 */
	public static boolean isSensorType(int type) {
		return(type == 1
				|| type == 2
				|| type == 11);
	}
	
	/**
	 * Non-negative values sort after negative ones, e.g. (2, -1) returns 1 and (-1, 2) returns -1.
	 * Two non-negative values compare equal; two negative values put the larger first only when
	 * MyUtils.differsBy reports a gap against the margin 3, e.g. -1 before -9.
	 */
	private static int compareIntValues(int left, int right) {
		if (left >= 0) {
			if (right < 0) {
				return 1; // Left device is Below
			}
		}
		else if (right >= 0) {
			return -1;  // Left device is Above
		}
		else if (MyUtils.differsBy(left, right, 3)) {
			if (left > right) {
				return -1;  // Left device is Above
			}
			else if (left < right) {
				return 1; // Left device is Below
			}
		}
		
		return 0;
	}


	private void markLastRefresh() {
		lastRefresh = MyUtils.nanoTime();
	}

	
	/**
	 * Larger, more recent times sort first, but values that MyUtils.differsBy does not separate by
	 * the 500 margin compare equal.
	 */
	private static int compareTimes(long left, long right) {
		if (MyUtils.differsBy(left, right, 500)) {
			if (left > right) {
				return -1;  // Left device is Above
			}
			else if (left < right) {
				return 1; // Left device is Below
			}
		}
		
		return 0;
	}

	/**
	 * Calls acquire(false) on every non-null service and then hands shouldReconnectNow to the
	 * connection; with no services the connection is left alone.
	 */
	private void deactivateServices(boolean shouldReconnectNow) {
		synchronized (lock) {
			List<StrideSensor> services = getServices();
			
			if (services != null && !services.isEmpty()) {
				for (StrideSensor iSensor : services) {
					if (iSensor != null) {
						iSensor.acquire(false);
					}
				}
				
				getConnection().setEnabled(shouldReconnectNow);
			}
		}
	}

	
	/**
	 * Connects only a non-null device that is enabled, not paused and not busy; shouldRetry false
	 * means doConnect restarts the Reconnector.
	 */
	public static void connectIfReady(Device handle, boolean shouldReconnectNow) {
		if (handle != null && handle.isEnabled() && !handle.isPaused() && !handle.isBusy()) {
			handle.connect(shouldReconnectNow, false);
		}
	}

	/**
	 * Every type yields a DefaultSensor; the type then drives its executor and connection.
	 */
	public static Device createDevice(int type) {
		Device result = null;
		
		result = new DefaultSensor(type);
		
		return result;
	}
	
	/**
	 * Spaces connects after a reset: the cap minus milliseconds since lastRefresh, clamped between
	 * 0 and the cap. If the cap works out to 2000 and the last refresh was 500 ms ago, the result
	 * is 1500; 1950 ms ago gives 50, which is at most 100 and becomes 0.
	 */
	private long computeReconnectDelay() {
		long result = 0;
		
		final long delay = UnitConverter.millisToMicros(2);
		
        final long lastRefresh = getLastRefresh();
        
        result = MyUtils.clamp(0, delay - UnitConverter.nanosToMillisLong(MyUtils.nanoTime() - lastRefresh), delay);
        
        if (result > 100) {
        	// OK
        }
        else {
        	result = 0;
        }
        
        return result;
	}

	/**
	 * Calls release on every service under lock; a null list is tolerated.
	 */
	private void resetServices() {
		synchronized (lock) {
			List<StrideSensor> services = getServices();
			
			if (services != null) {
				for (StrideSensor service : services) {
					service.release();
				}
			}
		}
	}

	/**
	 * Missing keys fall back to defaults, and only the fields of the stored type are read:
	 * btAddress for 1 and 11, antNumber for 2. Returns null for null input or when no hash id can
	 * be derived.
	 */
	private static Device parseDevice(JSONObject jsonObject) {
		Device result = null;

		if (jsonObject != null) {
			final String uuidStr = JsonHelper.getStringOr(jsonObject, "uuid", null);
			final String hashId = JsonHelper.getStringOr(jsonObject, "hashId", null);
			final int type = (int) JsonHelper.getLongOr(jsonObject, "type", 0);
			
			final boolean enabled = JsonHelper.getBooleanOr(jsonObject, "enabled", true);
			final String nameDef = JsonHelper.getStringOr(jsonObject, "nameDef", null);
			final String nameUser = JsonHelper.getStringOr(jsonObject, "nameUser", null);
			final boolean filtering = JsonHelper.getBooleanOr(jsonObject, "filtering", false);
			// Stored in milliseconds and converted to nanoseconds when passed to setFilterInterval
			// below.
			final long filterInterval = JsonHelper.getLongOr(jsonObject, "filterInterval", 3000);
			final boolean activityRecog = JsonHelper.getBooleanOr(jsonObject, "activityRecog", false);
			
			final boolean noAlarm = JsonHelper.getBooleanOr(jsonObject, "noAlarm", false);
			
			// Integer.MIN_VALUE marks absence; the purpose is used only when there is no services
			// array.
			final int purpose = (int) JsonHelper.getLongOr(jsonObject, "purpose", Integer.MIN_VALUE);
			final JSONArray jsonServices = JsonHelper.getJsonArray(jsonObject, "services");
			
			final long lastUsed = JsonHelper.getLongOr(jsonObject, "lastUsed", -1);

			final int battery = (int) JsonHelper.getLongOr(jsonObject, "battery", -1);

			String btAddress = null;
			
			int antNumber = -1;
			
			final UUID uuid = (uuidStr != null ? MyUtils.parseUuid(uuidStr) : null);

			switch (type) {
			case 1:
				btAddress = JsonHelper.getStringOr(jsonObject, "btAddress", null);
				break;
				
			case 2:
				antNumber = (int) JsonHelper.getLongOr(jsonObject, "antNumber", -1);
				break;

			case 11:
				btAddress = JsonHelper.getStringOr(jsonObject, "btAddress", null);
				break;
				
			default:
				break;
			}

			result = Device.createDevice(type);
			
			if (result != null) {
				// A services array takes priority; otherwise a single purpose builds one
				// StrideSensor, and a SpeedCadenceSensor also reads its settings from this same
				// object.
				if (jsonServices != null) {
					PointCache services = new PointCache();
					services.loadFrom(type, jsonServices, result);
					
					result.addServices(services.getItems());
				}
				else if (purpose != Integer.MIN_VALUE) {
					StrideSensor loadedSensor = StrideSensor.create(type, purpose, result);
					
					if (loadedSensor instanceof SpeedCadenceSensor) {
						loadedSensor.loadFromJson(jsonObject);
					}
					
					result.addService(loadedSensor);
				}
				
				// A missing uuid key gets a fresh random id.
				if (uuid != null) {
					result.setUuid(uuid);
				}
				else {
					result.setUuid(UUID.randomUUID());
				}
				
				if (antNumber != -1) {
					result.setAntNumber(antNumber);
				}
				
				if (btAddress != null) {
					result.setBtAddress(btAddress);
				}

				result.setEnabled(enabled);
				result.setNameDef(nameDef);
				result.setNameUser(nameUser);
				
				result.setFiltering(filtering);
				result.setFilterInterval(UnitConverter.millisecondsToNanoseconds(filterInterval));
				result.setActivityRecog(activityRecog);
				
				result.setNoAlarm(noAlarm);
				result.setLastUsed(lastUsed);
				result.setBattery(battery);
				
				// Absent keys keep the current flag, which is true for a new device because
				// UseFlags starts all true.
				result.setUseForPower(JsonHelper.getBooleanOr(jsonObject, "useForPower", result.isUseForPower()));
				result.setUseForSpeed(JsonHelper.getBooleanOr(jsonObject, "useForSpeed", result.isUseForSpeed()));
				result.setUseForCadence(JsonHelper.getBooleanOr(jsonObject, "useForCadence", result.isUseForCadence()));
				result.setUseForDuration(JsonHelper.getBooleanOr(jsonObject, "useForDuration", result.isUseForDuration()));
				// useForDistance feeds the duration flag too; being read after useForDuration, its
				// value wins when both keys exist.
				result.setUseForDuration(JsonHelper.getBooleanOr(jsonObject, "useForDistance", result.isUseForDuration()));
				result.setUseForHeartRate(JsonHelper.getBooleanOr(jsonObject, "useForHeartRate", result.isUseForHeartRate()));
				result.setUseForSteps(JsonHelper.getBooleanOr(jsonObject, "useForSteps", result.isUseForSteps()));
				result.setUseForTemperature(JsonHelper.getBooleanOr(jsonObject, "useForTemperature", result.isUseForTemperature()));
				result.setUseForPressure(JsonHelper.getBooleanOr(jsonObject, "useForPressure", result.isUseForPressure()));
				result.setUseForHumidity(JsonHelper.getBooleanOr(jsonObject, "useForHumidity", result.isUseForHumidity()));

				// The hash id derives from the restored address, number or name; isValid then
				// rejects devices without one, e.g. type 3 with no nameDef or an unlisted type.
				result.applyDefaultName();
				// Subclass hook, called after all common fields are restored and before validity
				// is checked.
				result.onParsed(jsonObject);
				
				if (!result.isValid()) {
					result = null;
				}
			}
		}

		return result;
	}
	
	protected void onParsed(JSONObject jsonObject) {
	}

	public static Device fromJson(JSONObject json) {
		return parseDevice(json);
	}
	
	public int getAntNumber() {
		return antNumber;
	}
	
	public void runOnHandler(Runnable action) {
		reconnectorThread.removeCallbacksOn(action, this.handler);
	}
	
	public int getBattery() {
		return battery;
	}
	
	/**
	 * Removes the cache entry keyed by the service's hash id and returns how many remain; null
	 * input returns 0 without touching the cache.
	 */
	public int registerServiceKey(StrideSensor service) {
		int result = 0;
		
		if (service != null) {
			synchronized (services) {
				services.remove(service.getHashId());
				
				result = services.size();
			}
		}
		
		return result;
	}
	
	public String getBtAddress() {
		return btAddress;
	}
	
	/**
	 * Calls stop on each service under lock; resetConnection runs it as its last step.
	 */
	public void refreshServices() {
		synchronized (lock) {
			List<StrideSensor> services = getServices();
			
			if (services != null) {
				for (StrideSensor iSensor : services) {
					iSensor.stop();
				}
			}
		}
	}

	public String getNameDef() {
		return nameDef;
	}

	public void resetIndex() {
		this.index = 0;
	}
	
	/**
	 * Clamped to 0..10000 ms in nanoseconds on read as well as on write.
	 */
	public long getFilterInterval() {
		return MyUtils.clamp(0L, filterInterval, UnitConverter.millisecondsToNanoseconds(10000));
	}
	
	/**
	 * Marks the device enabled before enabling each cached service under the cache monitor.
	 */
	public void enableAndStartServices() {
		setEnabled(true);
		
		synchronized (services) {
			List<StrideSensor> servicesEnabled = services.getItems();
			
			if (servicesEnabled != null) {
				for (StrideSensor service : servicesEnabled) {
					service.enable();
				}
			}
		}
	}
	
	public String getHashId() {
		String result = hashId;
		
		return result;
	}
	
	protected void setConnecting(boolean connecting) {
		synchronized (lock) {
			this.connecting = connecting;
		}
	}
	
	public void setActivityRecog(boolean activityRecog) {
		this.activityRecog = activityRecog;
		
		markDirty();
	}
	
	public long getLastRefresh() {
		return lastRefresh;
	}
	
	public void setAntNumber(int antNumber) {
		this.antNumber = antNumber;
	}
	
	public long getLastUsed() {
		return lastUsed;
	}
	
	public void setBattery(int battery) {
		this.battery = battery;
	}

	/**
	 * Falls back from user name to default name, then to a type-specific identifier. Type 2 always
	 * yields a string, e.g. "-1" when no number is set; type 3 rechecks nameDef, so an empty
	 * default name stays as it is.
	 */
	public String getDisplayName() {
		String result = getNameUser();
		
		if (!MyUtils.isNotEmpty(result)) {
			result = getNameDef();
		}
		
		if (!MyUtils.isNotEmpty(result)) {
			final int type = getType();
			
			switch (type) {
			case 1:
			case 11:
				result = getBtAddress();
				break;
				
			case 2:
				result = "" + getAntNumber();
				break;
				
			case 3:
				result = getNameDef();
				break;
				
			default:
				break;
			}
		}
		
		return result;
	}
	
	public void setBtAddress(String btAddress) {
		this.btAddress = btAddress;
	}
	
	public void setPaused(boolean paused) {
		applyPausedState(paused);
	}
	
	public int getIndex() {
		return index;
	}
	
	public SensorControl getConnection() {
		return connection;
	}
	
	public void setBusyState(boolean busy) {
		setBusy(busy);
	}

	public SensorHub.ChannelState getExecutor() {
		return executor;
	}
	
	/**
	 * Read under the services monitor, the same one addService and registerServiceKey use.
	 */
	public List<StrideSensor> getServices() {
		synchronized (services) {
			return services.getItems();
		}
	}
	
	public void setNameDef(String nameDef) {
		this.nameDef = nameDef;
		
		markDirty();
	}
	
	protected void markDirty() {
		dirty = true;
	}
	
	public void setNoAlarm(boolean noAlarm) {
		this.noAlarm = noAlarm;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		markDirty();
	}
	
	/**
	 * Values outside 0..10000 ms in nanoseconds are clamped, e.g. 20000 ms stores 10000 ms.
	 */
	public void setFilterInterval(long filterInterval) {
		this.filterInterval = MyUtils.clamp(0L, filterInterval, UnitConverter.millisecondsToNanoseconds(10000));
		
		markDirty();
	}
	
	public int getType() {
		return type;
	}

	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
		
		markDirty();
	}

	public UUID getUuid() {
		return this.uuid;
	}
	
	protected void setHashId(String hashId) {
		this.hashId = hashId;
		
		markDirty();
	}
	
	public String getNameUser() {
		return nameUser;
	}
	
	/**
	 * This setter, like setIndex, setBattery, setAntNumber, setBtAddress and setNoAlarm, does not
	 * mark the device dirty.
	 */
	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}
	
	public boolean isConnecting() {
		return connecting;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public boolean isActivityRecog() {
		return activityRecog;
	}
	
	protected final void setUuid(UUID id) {
		this.uuid = id;
		
		markDirty();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setUseForCadence(boolean isUsed) {
		useFlags.setCadence(isUsed);
		
		markDirty();
	}
	
	public boolean isBusy() {
		return busy;
	}
	
	public void setUseForDuration(boolean isUsed) {
		useFlags.setDuration(isUsed);
		
		markDirty();
	}
	
	/**
	 * True after any marking setter until toJson runs, or while the service cache has a pending
	 * item.
	 */
	public boolean isDirty() {
		return dirty || services.hasPendingItem();
	}
	
	public void setUseForHeartRate(boolean isUsed) {
		useFlags.setHeartRate(isUsed);
		
		markDirty();
	}
	
	public boolean isNoAlarm() {
		return noAlarm;
	}
	
	public void setUseForHumidity(boolean isUsed) {
		useFlags.setHumidity(isUsed);
		
		markDirty();
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setUseForPower(boolean isUsed) {
		useFlags.setPower(isUsed);
		
		markDirty();
	}
	
	/**
	 * Ignores null and returns null; otherwise returns whatever addOrUpdate returns.
	 */
	public final StrideSensor addService(StrideSensor service) {
		StrideSensor result = null;
		
		if (service != null) {
			synchronized (services) {
				result = services.addOrUpdate(service);
			}
		}
		
		return result;
	}
	
	public boolean isFiltering() {
		return filtering;
	}
	
	public void setUseForPressure(boolean isUsed) {
		useFlags.setPressure(isUsed);
		
		markDirty();
	}
	
	/**
	 * Holds the cache monitor for the whole batch so other synchronized(services) callers see it
	 * at once; addService reenters the same monitor.
	 */
	public void addServices(List<StrideSensor> servicesNew) {
		if (servicesNew != null) {
			synchronized (services) {
				for (StrideSensor iSensor : servicesNew) {
					addService(iSensor);
				}
			}
		}
	}
	
	/**
	 * True as soon as one service reports the purpose; an empty list gives false.
	 */
	public boolean hasServiceType(int purpose) {
		final List<StrideSensor> services = getServices();
		
		if (services != null) {
			for (StrideSensor iSensor : services) {
				if (iSensor.hasPurpose(purpose)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setUseForSpeed(boolean isUsed) {
		useFlags.setSpeed(isUsed);
		
		markDirty();
	}
	
	/**
	 * Each service is added through copyWith(this), handed this device, rather than as the given
	 * instance.
	 */
	public void addClonedServices(List<StrideSensor> servicesNew) {
		if (servicesNew != null) {
			synchronized (services) {
				for (StrideSensor iSensor : servicesNew) {
					addService(iSensor.copyWith(this));
				}
			}
		}
	}
	
	public boolean hasHashId() {
		final String hashId = getHashId();
		
		return MyUtils.isNotEmpty(hashId);
	}
	
	public void setUseForSteps(boolean isUsed) {
		useFlags.setSteps(isUsed);
		
		markDirty();
	}
	
	protected void clearDirty() {
		dirty = false;
	}

	/**
	 * True if any service reports isActive; no services means false.
	 */
	public boolean hasConnectedService() {
		List<StrideSensor> services = getServices();
		
		if (services != null) {
			for (StrideSensor iSensor : services) {
				if (iSensor.isActive()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setUseForTemperature(boolean isUsed) {
		useFlags.setTemperature(isUsed);
		
		markDirty();
	}
	
	public void setNameUser(String nameUser) {
		this.nameUser = nameUser;
		
		markDirty();
	}
	
	/**
	 * Writes the same keys parseDevice reads, with filterInterval back in milliseconds, then
	 * clears dirty. Use flags are written only for purposes the services have, e.g. a device whose
	 * only service has purpose 6 writes useForHeartRate and useForDuration and no other use flag.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		
		JsonHelper.putString(result, "uuid", (getUuid() != null) ? getUuid().toString() : null);
		JsonHelper.putString(result, "hashId", getHashId());
		
		JsonHelper.putLong(result, "type", type);
		
		JsonHelper.putBoolean(result, "enabled", isEnabled());
		JsonHelper.putString(result, "nameDef", getNameDef());
		JsonHelper.putString(result, "nameUser", getNameUser());
		
		JsonHelper.putBoolean(result, "filtering", isFiltering());
		JsonHelper.putLong(result, "filterInterval", UnitConverter.nanosToMillisLong(getFilterInterval()));
		JsonHelper.putBoolean(result, "activityRecog", isActivityRecog());
		
		JsonHelper.putBoolean(result, "noAlarm", isNoAlarm());
		
		switch (type) {
		case 1:
			JsonHelper.putString(result, "btAddress", btAddress);
			break;
			
		case 2:
			JsonHelper.putLong(result, "antNumber", antNumber);
			break;
			
		case 11:
			JsonHelper.putString(result, "btAddress", btAddress);
			break;
			
		default:
			break;
		}
		
		JsonHelper.putLong(result, "lastUsed", lastUsed);

		JsonHelper.putLong(result, "battery", battery);
		
		// Flags shared by several purposes, such as useForSpeed under 1, 2 and 5, are written
		// again with the same value.
		if (hasServiceType(1) || hasServiceType(2)) {
			JsonHelper.putBoolean(result, "useForSpeed", isUseForSpeed());
			JsonHelper.putBoolean(result, "useForCadence", isUseForCadence());
			JsonHelper.putBoolean(result, "useForDistance", isUseForDuration());
		}
		
		if (hasServiceType(4)) {
			JsonHelper.putBoolean(result, "useForPower", isUseForPower());
		}
		
		if (hasServiceType(6)) {
			JsonHelper.putBoolean(result, "useForHeartRate", isUseForHeartRate());
			JsonHelper.putBoolean(result, "useForDuration", isUseForDuration());
		}
		
		if (hasServiceType(5)) {
			JsonHelper.putBoolean(result, "useForSteps", isUseForSteps());
			JsonHelper.putBoolean(result, "useForSpeed", isUseForSpeed());
			JsonHelper.putBoolean(result, "useForDistance", isUseForDuration());
		}
		
		if (hasServiceType(7)) {
			JsonHelper.putBoolean(result, "useForTemperature", isUseForTemperature());
			JsonHelper.putBoolean(result, "useForPressure", isUseForPressure());
			JsonHelper.putBoolean(result, "useForHumidity", isUseForHumidity());
		}
		
		JsonHelper.putJsonArray(result, "services", services.toJson());
		
		clearDirty();
		
		return result;
	}

	public boolean isUseForCadence() {
		return useFlags.isCadenceUsed();
	}

	public boolean isUseForDuration() {
		return useFlags.isDurationUsed();
	}

	/**
	 * Wall-clock millis, unlike the nanoTime stamps used for refresh and reconnect timing.
	 */
	public void updateLastUsed() {
		lastUsed = MyUtils.currentTimeMillis();
	}
	
	/**
	 * Forced connects post at once on the device executor. Otherwise computeReconnectDelay
	 * decides: 0 posts on the executor, a positive delay goes through SensorHub.postDelayed
	 * without it. Returns whether the post succeeded, not whether a connection was made.
	 */
	public boolean connect(boolean forced, boolean shouldRetry) {
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				doConnect(forced, shouldRetry);
			}
		};

		boolean result = false;
		
		long delay = (forced ? 0 : computeReconnectDelay());
		
		if (forced || (delay <= 0)) {
			result = SensorHub.postWithState(action, getExecutor());
		}
		else {
			result = SensorHub.postDelayed(action, delay);
		}

		return result;
	}
	
	public boolean isUseForHeartRate() {
		return useFlags.isHeartRateUsed();
	}

	/**
	 * Adds clones of every incoming service, then removes any current service whose hash id
	 * matches none of the incoming ones, with equalsSafe handling null ids. The whole sync runs
	 * under the cache monitor.
	 */
	public void syncServices(List<StrideSensor> servicesNew) {
		if (servicesNew != null) {
			synchronized (services) {
				// First add everything new
				addClonedServices(servicesNew);
				
				// Next -> remove what not used anymore
				final List<StrideSensor> currentServices = getServices();
				
				for (StrideSensor iCurrent : currentServices) {
					boolean isRegistered = false;
					
					for (StrideSensor iNew : servicesNew) {
						if (MyUtils.equalsSafe(iCurrent.getHashId(), iNew.getHashId())) {
							isRegistered = true;
							break;
						}
					}
					
					if (!isRegistered) {
						registerServiceKey(iCurrent);
					}
				}
			}
		}
	}

	public boolean isUseForHumidity() {
		return useFlags.isHumidityUsed();
	}

	/**
	 * Paused or busy: records that a connection is wanted and returns false, clearing busy only
	 * when paused. Otherwise an already-connecting device is reset and an idle one torn down
	 * through disconnect; both end busy and connecting. Calls not from the Reconnector restart it,
	 * and a successful pass calls acquire(false) on the services and passes forced to the
	 * connection's setEnabled when there are services.
	 */
	protected boolean doConnect(boolean forced, boolean shouldRetry) {
		boolean result = true;
		
		synchronized (lock) {
			if (isPaused() || isBusy()) {
				result = false;
				
				setConnecting(true);
				
				if (isPaused()) {
					setBusy(false);
				}
			}
			else {
				if (isConnecting()) {
    				resetState();
    				
    				setBusy(true);
				}
				else {
					// disconnect runs resetConnection(false), which clears connecting and stops
					// the Reconnector, so connecting is set again right after.
					disconnect();
		
					setConnecting(true);
					
					setBusy(true);
				}
			}
			
			if (!shouldRetry) {
				reconnector.restart();
			}
			
			if (result) {
				deactivateServices(forced);
			}
		}
		
		return result;
	}

	public boolean isUseForPower() {
		return useFlags.isPowerUsed();
	}
	
	public boolean isUseForPressure() {
		return useFlags.isPressureUsed();
	}
	
	public boolean isUseForSpeed() {
		return useFlags.isSpeedUsed();
	}
	
	public boolean isUseForSteps() {
		return useFlags.isStepsUsed();
	}
	
	/**
	 * Runs resetState on the device executor instead of the caller's thread.
	 */
	public void resetAsync() {
		SensorHub.postWithState(new Runnable() {
			@Override
			public void run() {
				resetState();
			}
		}, getExecutor());
	}
	
	public boolean isUseForTemperature() {
		return useFlags.isTemperatureUsed();
	}

	/**
	 * Valid means a non-empty hash id; isUsable also needs at least one service.
	 */
	public boolean isValid() {
		return hasHashId();
	}

	/**
	 * Resets state, then, unless shouldReconnectNow, clears connecting and stops the Reconnector
	 * loop via start. The connection is started afterward, then each service gets shutdown and
	 * then stop.
	 */
	protected void resetConnection(boolean shouldReconnectNow) {
		synchronized (lock) {
			resetState();

			if (!shouldReconnectNow) {
				setConnecting(false);
				
				reconnector.start();
			}
			
			final SensorControl connection = this.connection;
			
			if (connection != null) {
				connection.start();
			}
			
			startServices();
			refreshServices();
		}
	}

	/**
	 * Clears pause and busy, zeroes the index and releases services; the refresh stamp it sets
	 * makes the next unforced connect wait through computeReconnectDelay.
	 */
	protected void resetState() {
		synchronized (lock) {
			final SensorControl connection = this.connection;
			
			if (connection != null) {
				connection.resume();
			}
			
			// With false, applyPausedState never reaches reconnectAsync; it only stamps lastUsed
			// if the device was paused.
			applyPausedState(false);
			
			setBusy(false);
			
			resetIndex();
			
			resetServices();
			
			markLastRefresh();
		}
	}
	
	public boolean isUsable() {
		return isValid() && hasServices();
	}

	public boolean postDelayedOnHandler(Runnable action, long delay) {
		return reconnectorThread.postDelayedOn(action, delay, handler);
	}
	
	/*
	 * Restart all pertinent states of the sensor
	 */
	public void reconnect() {
		// Runs resetConnection(false) on the executor, which also stops the Reconnector loop.
		reconnectAsync(false);
	}

	/**
	 * Derives the hash id from the type: hashed address for 1 and 11, number plus default name for
	 * 2, default name for 3. Missing inputs leave the current hash id, and other types never get
	 * one here.
	 */
	public void applyDefaultName() {
		switch (type) {
		case 1:
		case 11:
			if (MyUtils.isNotEmpty(btAddress)) {
				setHashId(formatAddress(btAddress));
			}
			
			break;
			
		case 2:
			if (antNumber != -1 && MyUtils.isNotEmpty(nameDef)) {
				setHashId(formatAntName(antNumber, nameDef));
			}
			
			break;
			
		case 3:
			if (MyUtils.isNotEmpty(nameDef)) {
				setHashId(formatName(nameDef));
			}
			
			break;

		default:
			break;
		}
	}

	public void reconnectAsync(final boolean shouldReconnectNow) {
		SensorHub.postWithState(new Runnable() {
			@Override
			public void run() {
				resetConnection(shouldReconnectNow);
			}
		}, getExecutor());
	}
	
	protected void disconnect() {
		resetConnection(false);
	}
	
	private void startServices() {
		synchronized (lock) {
			List<StrideSensor> services = getServices();
			
			if (services != null) {
				for (StrideSensor iSensor : services) {
					iSensor.shutdown();
				}
			}
		}
	}

	/**
	 * Pausing a device that is not connecting does not set paused; it posts reconnectAsync(true),
	 * which resets state without stopping the Reconnector. Otherwise entering or leaving pause
	 * stamps lastUsed, and pausing clears busy.
	 */
	private void applyPausedState(boolean isPausedNew) {
		synchronized (lock) {
			if (!isConnecting() && isPausedNew) {
				reconnectAsync(true);
			}
			else {
				if (isPausedNew || this.paused) {
					updateLastUsed();
				}
				
				this.paused = isPausedNew;
				
				if (isPausedNew) {
					setBusy(false);
				}
			}
		}
	}
	
	private void setBusy(boolean busy) {
		synchronized (lock) {
			this.busy = busy;
		}
	}
	
	/**
	 * Which measurements a device feeds; every flag starts true, and the chainable setters here do
	 * not mark anything dirty, which the Device setters do.
	 */
	protected static class UseFlags {
		protected volatile boolean speed;
		protected volatile boolean cadence;
		protected volatile boolean duration;
		
		protected volatile boolean power;
		
		protected volatile boolean heartRate;
		
		protected volatile boolean steps;
		
		protected volatile boolean temperature;
		protected volatile boolean pressure;
		protected volatile boolean humidity;
		
		
		public UseFlags() {
			resetFlags();
		}
		
		/**
		 * A null source leaves the flags unchanged.
		 */
		public void copyFlags(UseFlags other) {
			if (other != null) {
				speed = other.speed;
				cadence = other.cadence;
				duration = other.duration;
				
				power = other.power;
				
				heartRate = other.heartRate;
				
				steps = other.steps;
				
				temperature = other.temperature;
				pressure = other.pressure;
				humidity = other.humidity;
			}
		}
		
		public boolean isCadenceUsed() {
			return cadence;
		}
		
		public boolean isDurationUsed() {
			return duration;
		}
		
		public boolean isHeartRateUsed() {
			return heartRate;
		}
		
		public boolean isHumidityUsed() {
			return humidity;
		}
		
		public boolean isPowerUsed() {
			return power;
		}
		
		public boolean isPressureUsed() {
			return pressure;
		}
		
		public boolean isSpeedUsed() {
			return speed;
		}
		
		public boolean isStepsUsed() {
			return steps;
		}
		
		public boolean isTemperatureUsed() {
			return temperature;
		}
		
		public final void resetFlags() {
			speed = true;
			cadence = true;
			duration = true;
			
			power = true;
			
			heartRate = true;
			
			steps = true;
			
			temperature = true;
			pressure = true;
			humidity = true;

		}
		
		public UseFlags setCadence(boolean isUsed) {
			cadence = isUsed;
			
			return this;
		}
		
		public UseFlags setDuration(boolean isUsed) {
			duration = isUsed;
			
			return this;
		}
		
		public UseFlags setHeartRate(boolean isUsed) {
			heartRate = isUsed;
			
			return this;
		}
		
		public UseFlags setHumidity(boolean isUsed) {
			humidity = isUsed;
			
			return this;
		}
		
		public UseFlags setPower(boolean isUsed) {
			power = isUsed;
			
			return this;
		}
		
		public UseFlags setPressure(boolean isUsed) {
			pressure = isUsed;
			
			return this;
		}
		
		public UseFlags setSpeed(boolean isUsed) {
			speed = isUsed;
			
			return this;
		}
		
		public UseFlags setSteps(boolean isUsed) {
			steps = isUsed;
			
			return this;
		}
		
		public UseFlags setTemperature(boolean isUsed) {
			temperature = isUsed;
			
			return this;
		}
	}; // class UseFlags

}; // class Device
