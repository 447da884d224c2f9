/*
 * Keeps a registry of profiles keyed by UUID, tracks which one is current, and routes preference
 * reads and writes, sensor lists and ride totals to the right profile. The map is filled lazily by
 * ensureLoaded, which merges the profile folder names found in an internal cache directory and a
 * user storage directory and opens them on two threads; every lookup through getProfile calls
 * ensureLoaded first. A read/write lock guards the map and the current-profile pointer, loadLock
 * serializes file loading, and switching or resetting also holds TrackingManager.applyLock. Live
 * totals of the current profile are kept by TrackingManager, while other profiles keep theirs in
 * stored meter data, so getSettings and updateSettings pick the source by comparing the UUID with
 * the current one.
 */
package app.tracking;

import android.graphics.Color;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;

import app.device.Device;
import java.util.function.Function;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.prefs.Prefs;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.collect.ThreadUtils;
import app.util.DocumentOps;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.ProgressCallback;

import org.json.JSONObject;

public class ProfileManager {

	/**
	 * Guards the profiles map and every assignment of currentProfile in this class. Many
	 * current-profile accessors below read the volatile field without this lock and only
	 * null-check their local copy.
	 */
	private static final ReadWriteLock profileLock = new ReentrantReadWriteLock();
	private static final Lock readLock = profileLock.readLock();
	private static final Lock writeLock = profileLock.writeLock();

	/**
	 * Held together with writeLock while profiles are scanned, created, reloaded or deleted;
	 * createProfileObject also takes it alone. As a ReentrantLock it can be re-entered by a thread
	 * that already holds it, which createNamedProfile and loadProfile rely on.
	 */
	static final ReentrantLock loadLock = new ReentrantLock();


	/**
	 * Plain HashMap, so it has no thread safety of its own; its iteration order is unspecified,
	 * which decides the profile picked by ensureCurrentProfile and the order returned by
	 * getProfileUuids.
	 */
	private static final Map<UUID, Profile> profiles = new HashMap<UUID, Profile>();

	/**
	 * Set to true at the end of the first load pass even when nothing was found; isLoaded also
	 * requires a non-empty map, so an empty result makes the next ensureLoaded scan the
	 * directories again.
	 */
	private static volatile boolean loaded = false;

	// Current profile
	private static volatile Profile currentProfile = null;

	/**
	 * All state is static; this object exists only to be returned by getInstance.
	 */
	private static final ProfileManager instance = new ProfileManager();

	private ProfileManager() {
	}

	/**
	 * Adds a profile only when it is valid, has a UUID and that UUID is not already present, so an
	 * existing entry is never replaced and a duplicate returns false. The write lock is reentrant,
	 * so callers that already hold writeLock, such as ensureLoaded and createNamedProfile, can
	 * call this.
	 */
	private static boolean registerProfile(final Profile profileObj) {
		boolean ret = false;
		ThreadUtils.lockSafe(writeLock);
		try {
			if (null != profileObj && profileObj.isValid()) {
				final UUID uuid = profileObj.getUuid();
				// The containsKey check makes registration first-wins: when two loads yield the
				// same UUID, the later object is dropped.
				if (null != uuid && !profiles.containsKey(uuid)) {
					profiles.put(uuid, profileObj);
					ret = true;
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
		return ret;
	}
	
	private static void onProfilesChanged() {
	}



	/**
	 * Creates the built-in set of profiles in a fixed order (two bike profiles, walk, run, car,
	 * plane, scooter, ski, indoor, other), writes each one's activity-specific defaults and
	 * force-saves it. The return value is the first profile that was created successfully, which
	 * ensureCurrentProfile makes current. Names come from string resources and pass through
	 * makeUniqueName, so a name that is already taken gets a numbered suffix.
	 */
	private static Profile createDefaultProfiles() {
		Profile def = null;
		Profile profileBike1 = null;
		Profile profileBike2 = null;
		Profile profileWalk = null;
		Profile profileRun = null;
		Profile profileOther = null;
		Profile profileCar = null;
		Profile profilePlane = null;
		Profile profileScooter = null;
		Profile profileSki = null;
		Profile profileIndoor = null;

		// createNamedProfile has already saved the bare profile; the second save below persists
		// the defaults written in between.
		profileBike1 = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameBike1));
		if (null != profileBike1 && profileBike1.isValid()) {
			applyRiderDefaults(profileBike1);
			profileBike1.save(true);
			def = profileBike1;
		}

		profileBike2 = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameBike2));
		if (null != profileBike2 && profileBike2.isValid()) {
			applyRiderDefaults(profileBike2);
			profileBike2.save(true);
			// Keeps the earlier choice; a later profile becomes the default only when every
			// profile before it failed to be created.
			def = (null != def ? def : profileBike2);
		}

		profileWalk = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameWalk));
		if (null != profileWalk && profileWalk.isValid()) {
			applyWalkDefaults(profileWalk);
			profileWalk.save(true);
			def = (null != def ? def : profileWalk);
		}

		profileRun = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameRun));
		if (null != profileRun && profileRun.isValid()) {
			applyRunDefaults(profileRun);
			profileRun.save(true);
			def = (null != def ? def : profileRun);
		}

		profileCar = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameCar));
		if (null != profileCar && profileCar.isValid()) {
			applyCarDefaults(profileCar);
			profileCar.save(true);
			def = (null != def ? def : profileCar);
		}

		profilePlane = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNamePlane));
		if (null != profilePlane && profilePlane.isValid()) {
			applyPlaneDefaults(profilePlane);
			profilePlane.save(true);
			def = (null != def ? def : profilePlane);
		}

		profileScooter = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameScooter));
		if (null != profileScooter && profileScooter.isValid()) {
			applyScooterDefaults(profileScooter);
			profileScooter.save(true);
			def = (null != def ? def : profileScooter);
		}

		profileSki = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameSki));
		if (null != profileSki && profileSki.isValid()) {
			applySkiDefaults(profileSki);
			profileSki.save(true);
			def = (null != def ? def : profileSki);
		}

		profileIndoor = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameIndoor));
		if (null != profileIndoor && profileIndoor.isValid()) {
			applyIndoorDefaults(profileIndoor);
			profileIndoor.save(true);
			def = (null != def ? def : profileIndoor);
		}

		profileOther = createNamedProfile(AppUtils.getCachedString(R.string.defaultProfileNameOther));
		if (null != profileOther && profileOther.isValid()) {
			applyOtherDefaults(profileOther);
			profileOther.save(true);
			def = (null != def ? def : profileOther);
		}

		return def;
	}
	
	///////////////////////////////////
	// Utility Methods
	///////////////////////////////////
	public static boolean hasProfile(final UUID uuid) {
		// Goes through getProfile, so the first call may trigger the full directory scan in
		// ensureLoaded.
		return null != getProfile(uuid);
	}


	/**
	 * Returns the new profile's UUID, or null when the name is empty or creation fails. The new
	 * profile starts as a copy of the current profile's settings and is then force-saved.
	 */
	public static UUID createProfile(final String name) {
		UUID uuid = null;

		if (MyUtils.isNotEmpty(name)) {
			final Profile profile = createNamedProfile(name);
			if (null != profile && profile.isValid()) {
				// The write lock keeps currentProfile from being swapped or cleared while it is
				// copied, since every assignment of that field happens under writeLock.
				ThreadUtils.lockSafe(writeLock);
				try {
					profile.copyFrom(currentProfile);
					profile.save(true);
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				} finally {
					ThreadUtils.unlockSafe(writeLock);
				}
				uuid = profile.getUuid();
			}
		}

		return uuid;
	}

	/**
	 * Creates, registers and saves a profile with a fresh random UUID under a unique variant of
	 * the name; it returns null for an empty name, a failed load or a rejected registration. The
	 * unique name is computed before the locks are taken because makeUniqueName reads the map
	 * under the read lock.
	 */
	private static Profile createNamedProfile(final String name) {
		Profile profile = null;

		if (MyUtils.isNotEmpty(name)) {
			// Example: asking for "Walk" while "Walk" exists yields "Walk (1)", provided that name
			// is free.
			final String actualName = makeUniqueName(name);

			ThreadUtils.lockBoth(writeLock, loadLock);
			try {
				ensureLoaded();
				// Passing true makes createProfileObject create the files when none exist for this
				// UUID, which is always the case for a new random UUID.
				final Profile newProfile = loadProfileFromFiles(UUID.randomUUID(), true);
				// The name, created date and saved file are set only after registration succeeds,
				// so a rejected profile leaves nothing behind in the map.
				if (registerProfile(newProfile)) {
					newProfile.setProfileName(actualName);
					newProfile.resetCreatedDate();
					newProfile.save(true);

					onProfilesChanged();
					profile = newProfile;
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			} finally {
				ThreadUtils.unlockBoth(writeLock, loadLock);
			}
		}

		return profile;
	}

	/**
	 * Renames in memory only: the name is not checked for uniqueness and is not saved here, so a
	 * caller must save afterwards, for example through saveProfile or scheduleSave.
	 */
	public static boolean setProfileName(final UUID uuid, String newName) {
		boolean set = false;
		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				profile.setProfileName(newName);

				set = true;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
		return set;
	}

	/**
	 * Returns true when the UUID is unknown or the lookup throws; otherwise it returns what the
	 * profile's isStored reports.
	 */
	public static boolean needsSetup(UUID uuid) {
		boolean ok = false;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				ok = profile.isStored();
			} else {
				ok = true;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
			ok = true;
		}

		return ok;
	}

	public static UUID getCurrentUuid() {
		UUID uuid = null;

		try {
			// The volatile field is read once into a local, so the null check and the getUuid call
			// see the same object even if another thread swaps the current profile in between.
			Profile profile = currentProfile;
			if (null != profile) {
				uuid = profile.getUuid();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return uuid;
	}

	/**
	 * False for a null UUID, and also when no profile is current, because equals(null) is false.
	 */
	public static boolean isCurrent(UUID uuid) {
		return null != uuid && uuid.equals(getCurrentUuid());
	}

	public static String getCurrentName() {
		String name = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				name = profile.getProfileName();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		// Never returns null: an empty string stands for "no current profile", unlike
		// getProfileName, which returns null for an unknown UUID.
		return MyUtils.emptyIfNull(name);
	}

	public static String getProfileName(final UUID uuid) {
		String name = null;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				name = profile.getProfileName();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return name;
	}

	/**
	 * Returns the profile's in-memory active flag, or false for an unknown UUID or on an
	 * exception.
	 */
	public static boolean isEnabledFor(final UUID uuid) {
		boolean ena = false;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				ena = profile.active;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ena;
	}

	/**
	 * Same lookup as isEnabledFor: the active flag, or false when the profile is unknown.
	 */
	public static boolean isProfileEnabled(final UUID uuid) {
		boolean ena = false;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				ena = profile.active;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ena;
	}

	/**
	 * Flips the active flag in memory without saving and without taking profileLock, and returns
	 * the new value; an unknown UUID returns false and changes nothing.
	 */
	public static boolean toggleProfileEnabled(final UUID uuid) {
		boolean ena = false;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				// XOR with true inverts the flag: true becomes false and false becomes true.
				profile.active ^= true;
				ena = profile.active;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ena;
	}


	///////////////////////////////////
	// Utility Methods, Locking and Object Manipulation
	///////////////////////////////////
	public static boolean saveProfile(final UUID uuid, final boolean force) {
		// Looks the profile up by UUID and delegates to saveProfileInternal; a null UUID or
		// unknown profile yields a null profile there, which counts as saved.
		boolean saved;
		try {
			final Profile profile = getProfile(uuid);
			saved = saveProfileInternal(profile, force);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
			saved = false;
		}
		return saved;
	}

	/**
	 * For the current profile, copies TrackingManager's live totals into the stored meter data
	 * before writing, so the file holds the latest ride numbers. A null profile writes nothing and
	 * returns true, because saved starts as true.
	 */
	private static boolean saveProfileInternal(final Profile profile, final boolean force) {
		boolean saved = true;
		ThreadUtils.lockSafe(writeLock);
		try {
			if (null != profile) {
				// Only the current profile has live totals in TrackingManager; other profiles
				// already hold their totals in meter data.
				if (profile.hasSameUuid(currentProfile)) {
					final RideTotals oldStats = getCurrentSettings();
					final RideTotals newStats = TrackingManager.getStats();

					// Stored totals are replaced only when they differ from the live ones,
					// compared with equalsTotals.
					if (!newStats.equalsTotals(oldStats)) {
						setCurrentSettings(newStats);
					}
				}

				// The assignment inside the condition keeps the result of save; the error toast
				// appears only for a forced save that failed, while an unforced save that returns
				// false is silent.
				if (!(saved = profile.save(force)) && force) {
					TrackingManager.showToastText(R.string.toastProfileSavingError);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
		return saved;
	}

	/**
	 * Defers an unforced save to TrackingManager.postImmediate; the profile is looked up again
	 * when the task runs, so a profile deleted in the meantime simply saves nothing.
	 */
	public static void scheduleSave(final UUID uuid) {
		TrackingManager.postImmediate(new Runnable() {
			@Override
			public void run() {
				saveProfile(uuid, false);
			}
		});
	}

	/**
	 * Returns the folder of the profile's backup file, or null for an unknown profile.
	 */
	public static File getProfileDir(final UUID uuid) {
		File dir = null;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				// The backup file's parent folder; compare getCurrentDataDir, which uses the
				// primary file instead.
				dir = profile.getBackupFile().getParentFile();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return dir;
	}

	/**
	 * Unforced save of the current profile, including the sync of live totals done by
	 * saveProfileInternal.
	 */
	public static boolean getBool() {
		return saveCurrentProfile(false);
	}

	public static boolean saveCurrentProfile(final boolean force) {
		try {
			return saveProfileInternal(currentProfile, force);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
			return false;
		}
	}

	/**
	 * Checks the current profile's sensor list for the key; false when no profile is current.
	 */
	public static boolean hasKey(final String key) {
		boolean has = false;

		try {
			final Profile profile = currentProfile;
			if (null != profile) {
				has = profile.hasSensor(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return has;
	}

	/**
	 * Switches to the profile; true when it is now the current one (switched or already current).
	 */
	public static boolean activateProfile(final UUID uuid) {
		// selectProfile returns 1 or 0 for success, -1 for a null, unknown or invalid UUID or an
		// exception, and -2 when tracking could not be stopped.
		return selectProfile(uuid) >= 0;
	}

	/**
	 * A profile is ready to be deleted only when it holds no saved tracks or profile files.
	 */
	public static boolean isReady(final UUID uuid) {
		// An unknown UUID or a failing lookup also gives false.
		boolean ready = false;

		try {
			final Profile profile = getProfile(uuid);
			ready = null != profile && profile.isUnused();
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ready;
	}

	/**
	 * Non-forced switch: a UUID that is already current returns 0 without stopping tracking or
	 * reapplying prefs.
	 */
	public static int selectProfile(final UUID uuid) {
		return selectProfileForced(uuid, false);
	}

	/**
	 * Return codes: -1 for a null UUID, an unknown or invalid profile, or an exception; 0 when the
	 * UUID is already current and forced is false; 1 after a switch; -2 when prepareSwitch fails,
	 * which leaves the current profile unchanged. With forced true the whole switch sequence runs
	 * again even for the current profile, which importTrack uses to reapply an imported state.
	 */
	public static int selectProfileForced(final UUID uuid, final boolean forced) {
		int retVal = -1;

		if (null != uuid) {
			// selectProfileForced, resetStats and ensureCurrentProfile all pass writeLock and
			// TrackingManager.applyLock to lockBoth in this order.
			ThreadUtils.lockBoth(writeLock, TrackingManager.applyLock);
			try {
				if (forced || null == currentProfile || !uuid.equals(currentProfile.getUuid())) {
					// Not currently active profile -> switch
					Profile profile = getProfile(uuid);
					// The UUID is checked again on the loaded object, because loadProfile can
					// return a registered entry without reloading it.
					if (null != profile && profile.isValid() && uuid.equals(profile.getUuid())) {
						// prepareSwitch applies the prefs of the outgoing profile, because
						// currentProfile has not been replaced yet, and then stops tracking. The
						// swap happens only if that stop succeeded; saveCurrentLocked then applies
						// the prefs of the new one.
						if (prepareSwitch()) {
							currentProfile = profile;
							// The stored active id is what TrackingManager.applyProfile selects again.
							AppPrefs.setActiveProfileId(uuid);
							saveCurrentLocked();
							retVal = 1;
						} else {
							retVal = -2;
						}
					}
				} else {
					retVal = 0;
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
				retVal = -1;
			} finally {
				ThreadUtils.unlockBoth(writeLock, TrackingManager.applyLock);
			}
		}

		return retVal;
	}

	/**
	 * Afterwards every current-profile accessor returns its default or null, and selectProfile
	 * will switch for any known UUID because the current reference is null.
	 */
	public static void clearCurrent() {
		ThreadUtils.lockSafe(writeLock);
		try {
			currentProfile = null;
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	/**
	 * Applies the new profile's prefs and runs TrackingManager.resetAll after currentProfile has
	 * been replaced.
	 */
	private static void saveCurrentLocked() {
		// Called only from selectProfileForced, while writeLock and TrackingManager.applyLock are
		// held.
		applyCurrentPrefs();
		TrackingManager.resetAll();
	}

	/**
	 * Its boolean result decides whether selectProfileForced swaps the profile; false gives -2 and
	 * the old profile stays current.
	 */
	private static boolean prepareSwitch() {
		applyCurrentPrefs();
		return TrackingManager.stopTracking2();
	}

	/**
	 * The profile is not passed to TrackingManager.applySettings; the call is skipped only when no
	 * profile is current.
	 */
	public static void applyCurrentPrefs() {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				TrackingManager.applySettings();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Unforced save of the current profile as it is, without copying live totals first, unlike
	 * saveCurrentProfile.
	 */
	public static void commitCurrent() {
		ThreadUtils.lockSafe(writeLock);
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.save(false);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	/**
	 * Does not change which profile is current: for the current UUID it clears the live ride
	 * totals, and for any other UUID it asks TrackingManager to reset the state it keeps for that
	 * UUID.
	 */
	public static void switchTo(UUID newProfileUuid) {
		if (isCurrent(newProfileUuid)) {
			TrackingManager.clearRideTotals();
		} else {
			TrackingManager.resetUuidState(newProfileUuid);
		}
	}

	/**
	 * Sets the in-memory active flag of every valid loaded profile; nothing is saved. It runs
	 * under the read lock held by forEachProfile, which guards the map but not the profile fields.
	 */
	public static void setAllEnabled(final boolean enabled) {
		forEachProfile(new ProfileVisitor() {
			@Override
			public void visit(Profile profile) {
				profile.active = enabled;
			}
		});
	}

	/**
	 * Returns true only for the current profile (null uuid) when its stats had data.
	 */
	static boolean resetStats(final UUID uuid) {
		// For a given UUID: takes a snapshot of that profile's totals (live ones when it is
		// current), finishes its trip, and if that succeeds passes the snapshot to mergeSettings;
		// ret stays false on this path. For null: snapshots the live totals, stops recording,
		// merges the snapshot on success, then resets RideTracker.
		boolean ret = false;

		ThreadUtils.lockBoth(writeLock, TrackingManager.applyLock);
		try {
			if (null != uuid) {
				final RideTotals stats = getSettings(uuid);
				if (stats.hasData() && TrackingManager.finishTrip(uuid, true, true)) {
					mergeSettings(uuid, stats);
				}
			} else {
				// Only the null-UUID path can return true, and only when the live totals had data
				// before the stop.
				final RideTotals stats = TrackingManager.getStats();
				ret = stats.hasData();
				if (ret) {
					if (TrackingManager.stopRecording(true, true)) {
						mergeSettings(null, stats);
					}
				}

				// Runs even when there was no data or stopping the recording failed.
				RideTracker.resetAll();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockBoth(writeLock, TrackingManager.applyLock);
		}

		return ret;
	}


	///////////////////////////////////
	// Settings for current profile
	///////////////////////////////////

	public static List<Device> getTracks() {
		// Sensor list of the current profile, or null when none is current; whether it is a copy
		// depends on Profile.getSensors.
		List<Device> sensors = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				sensors = profile.getSensors();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return sensors;
	}

	public static Device processTrack(final Device s) {
		// Returns whatever the current profile's addSensor returns, or null when no profile is
		// current or on an exception.
		Device ret = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				ret = profile.addSensor(s);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static Device getTrack(final String key) {
		// Looks up a sensor of the current profile by key; null when none is current or nothing
		// matches.
		Device ret = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				ret = profile.findSensor(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static void removeTrack(final String key) {
		// Removes the sensor with this key from the current profile only; other profiles keep
		// theirs.
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.removeSensor(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void updateTrack(final Device s) {
		// Calls detachSensor on the current profile with the given device.
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.detachSensor(s);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}


	public static long getTimestamp(final UUID uuid) {
		// Created date of the profile, or -1 as a marker for an unknown UUID or a failed lookup.
		long timestamp = -1;

		try {
			Profile profile = getProfile(uuid);
			if (null != profile) {
				timestamp = profile.getCreatedDate();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return timestamp;
	}

	public static File getDirectionsFile() {
		// "directions.json" in the current profile's data folder; null when no profile is current.
		File ret = null;

		final File dir = getCurrentDataDir();
		if (null != dir) {
			ret = new File(dir, "directions.json");
		}

		return ret;
	}

	public static File getCurrentDataDir() {
		// Parent of the primary file; getCurrentProfileDir uses the backup file, and deleteProfile
		// removes both folders.
		File dir = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				dir = profile.getPrimaryFile().getParentFile();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return dir;
	}

	public static File getCurrentProfileDir() {
		// Same lookup as getProfileDir, but for the current profile and without a UUID.
		File dir = null;

		try {
			Profile profile = currentProfile;
			if (null != profile) {
				dir = profile.getBackupFile().getParentFile();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return dir;
	}

	///////////////////////////////////
	// Settings for current profile
	///////////////////////////////////
	public static void setCurrentSettings(RideTotals stats) {
		// Replaces the current profile's stored meter data and leaves TrackingManager's live
		// totals untouched; null stats or no current profile change nothing. saveProfileInternal
		// calls this to sync live totals before a save.
		ThreadUtils.lockSafe(writeLock);
		try {
			writeSettingsToProfile(currentProfile, stats);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	/**
	 * Reads the stored meter data of the current profile, not TrackingManager's live totals;
	 * getSettings with the current UUID returns the live ones instead. Null when no profile is
	 * current.
	 */
	public static RideTotals getCurrentSettings() {
		RideTotals stats = null;

		ThreadUtils.lockSafe(readLock);
		try {
			Profile profile = currentProfile;
			stats = readSettings(profile);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}

		return stats;
	}

	public static String getString(final String key,/* nullable */final String def) {
		// These getters read the current profile once and return def when none is current or the
		// read throws.
		return readString(currentProfile, key, def);
	}

	public static Boolean getBoolean(final String key,/* nullable */final Boolean def) {
		return readBoolean(currentProfile, key, def);
	}

	public static Integer getInteger(final String key,/* nullable */final Integer def) {
		return readInteger(currentProfile, key, def);
	}

	public static Long getLong(final String key,/* nullable */final Long def) {
		// Same pattern as the other getters, written out inline instead of through a read helper.
		Long ret = def;

		try {
			final Profile profile = currentProfile;
			if (null != profile) {
				ret = profile.getLong(key, def);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static Double getDouble(final String key,/* nullable */final Double def) {
		return readDouble(currentProfile, key, def);
	}

	public static JSONObject getJson(final String key) {
		JSONObject obj = null;

		try {
			final Profile profile = currentProfile;
			if (null != profile) {
				obj = profile.getJson(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return obj;
	}


	public static void putBoolean(final String key, final boolean val) {
		// Writes go to the in-memory profile; they reach storage with the next save of that
		// profile.
		putBoolean(currentProfile, key, val);
	}

	/**
	 * Does nothing when no profile is current; nothing is saved here.
	 */
	public static void putString(final String key, final String val) {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.putString(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putInt(final String key, final int val) {
		writeInt(currentProfile, key, val);
	}

	public static void putLong(final String key, final long val) {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.putLong(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putDouble(final String key, final double val) {
		writeDouble(currentProfile, key, val);
	}

	/**
	 * Changes the active state of the sensor with this key, not a preference value.
	 */
	public static void putFlag(final String key, final boolean val) {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.setSensorActive(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putJson(final String key, final JSONObject val) {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.putJson(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Deactivates every sensor of the current profile without removing them.
	 */
	public static void flushCurrent() {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.deactivateAllSensors();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Skips an empty or null key, whereas clearSetting passes any key to removePref.
	 */
	public static void removeSetting(final String key) {
		try {
			Profile profile = currentProfile;
			if (null != profile && MyUtils.isNotEmpty(key)) {
				profile.removePref(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Unlike removeSetting, the key is not checked before removePref is called.
	 */
	public static void clearSetting(final String key) {
		try {
			Profile profile = currentProfile;
			if (null != profile) {
				profile.removePref(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}


	///////////////////////////////////
	// Settings for specific profile
	///////////////////////////////////
	public static void updateSettings(final UUID uuid, final RideTotals stats) {
		// Routes totals by ownership: for the current profile they replace TrackingManager's live
		// totals through setTrack, and for any other profile they replace the stored meter data.
		// Null arguments are ignored and nothing is saved here.
		ThreadUtils.lockSafe(writeLock);
		try {
			if (null != uuid && null != stats) {
				if (null != currentProfile && uuid.equals(currentProfile.getUuid())) {
					// Update the current TrackingManager for this profile
					TrackingManager.setTrack(stats);
				} else {
					// Update non-current Profiles which are loaded
					writeSettings(uuid, stats);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	/**
	 * Adds stats to a profile's totals; a null UUID means the current profile. Null stats return
	 * before any lock is taken.
	 */
	public static void mergeSettings(final UUID uuid, final RideTotals stats) {
		if (null == stats) {
			return;
		}

		ThreadUtils.lockSafe(writeLock);
		try {
			// Resolved under the write lock, so the current profile cannot change between this
			// lookup and the update below.
			UUID tempUuid = uuid;
			if (null == uuid) {
				tempUuid = getCurrentUuid();
			}
			RideTotals original = getSettings(tempUuid);

			if (null != original) {
				// The merge works on a copy, so the object returned by getSettings is left as it
				// was; for the current profile that object comes from TrackingManager.getStats.
				RideTotals replacement = new RideTotals(original);

				// updateSettings runs only when mergeTotals reports a change, so a merge that
				// changes nothing writes nothing.
				if (replacement.mergeTotals(stats)) {
					updateSettings(tempUuid, replacement);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	/**
	 * The per-UUID getters return def for an unknown profile, because the read helpers treat a
	 * null profile that way.
	 */
	public static Boolean getBooleanFor(final UUID uuid, final String key,/* nullable */final Boolean def) {
		Boolean ret = def;

		try {
			ret = readBoolean(getProfile(uuid), key, def);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static JSONObject getJsonFor(final UUID uuid, final String key) {
		JSONObject obj = null;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				obj = profile.getJson(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return obj;
	}

	/**
	 * An unknown UUID gives a null profile, which putBoolean ignores.
	 */
	public static void putBooleanFor(final UUID uuid, final String key, final boolean val) {
		try {
			Profile profile = getProfile(uuid);
			putBoolean(profile, key, val);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static Integer getIntegerFor(final UUID uuid, final String key,/* nullable */final Integer def) {
		Integer ret = def;

		try {
			ret = readInteger(getProfile(uuid), key, def);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static Double getDoubleFor(final UUID uuid, final String key,/* nullable */final Double def) {
		Double ret = def;

		try {
			ret = readDouble(getProfile(uuid), key, def);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	public static void putIntFor(final UUID uuid, final String key, final int val) {
		try {
			Profile profile = getProfile(uuid);
			writeInt(profile, key, val);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putDoubleFor(final UUID uuid, final String key, final double val) {
		try {
			Profile profile = getProfile(uuid);
			writeDouble(profile, key, val);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putStringFor(final UUID uuid, final String key, final String val) {
		try {
			Profile profile = getProfile(uuid);
			if (null != profile) {
				profile.putString(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void putJsonFor(final UUID uuid, final String key, final JSONObject val) {
		try {
			Profile profile = getProfile(uuid);
			if (null != profile) {
				profile.putJson(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void clearSettingFor(final UUID uuid, final String key) {
		try {
			Profile profile = getProfile(uuid);
			if (null != profile) {
				profile.removePref(key);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	///////////////////////////////////
	// Getters and Setters
	///////////////////////////////////
	public static RideTotals getSettings(final UUID uuid) {
		// Returns the live TrackingManager totals for the current profile and the stored ones
		// otherwise; null for a null UUID. The write lock keeps the current profile fixed during
		// the comparison.
		RideTotals stats = null;

		ThreadUtils.lockSafe(writeLock);
		try {
			if (null != uuid) {
				if (null != currentProfile && uuid.equals(currentProfile.getUuid())) {
					stats = TrackingManager.getStats();
				} else {
					stats = getSettingsFor(uuid);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}

		return stats;
	}

	/**
	 * Returns an empty RideTotals when the profile is unknown or has no meter data, so callers
	 * such as mergeSettings get a non-null value unless an exception occurs.
	 */
	public static RideTotals getSettingsFor(final UUID uuid) {
		RideTotals stats = null;

		try {
			stats = readSettings(getProfile(uuid));
			// Example: an unregistered UUID gives a null profile, readSettings returns null, and a
			// fresh RideTotals is returned.
			if (null == stats) {
				stats = new RideTotals();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return stats;
	}

	/**
	 * Replaces the stored totals through setMeterData; mergeAndSave merges them through
	 * mergeMeterData instead.
	 */
	public static void writeSettings(final UUID uuid, RideTotals stats) {
		try {
			Profile profile = getProfile(uuid);
			writeSettingsTo(profile, stats);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Merges into the stored meter data and force-saves; an unknown profile returns false, and the
	 * result is otherwise what save reports.
	 */
	public static boolean mergeAndSave(final UUID uuid, final RideTotals stats) {
		boolean saved = false;

		try {
			final Profile profile = getProfile(uuid);
			if (null != profile) {
				writeSettingsIfChanged(profile, stats);
				saved = profile.save(true);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return saved;
	}

	/**
	 * Invalidates AppPrefs' entry for this UUID, then schedules a state update only when a
	 * TrackingManager instance exists; the return value says whether that happened.
	 */
	public static boolean refreshProfile(final UUID uuid) {
		AppPrefs.invalidateProfile(uuid);
		final TrackingManager manager = TrackingManager.peekInstance();
		if (null != manager) {
			TrackingManager.scheduleStateUpdate(true);
			return true;
		}
		return false;
	}

	/**
	 * Copies track files into the profile directory and applies the stats from their summary.
	 */
	public static boolean importTrack(final File srcDir, final UUID uuid, final ProgressCallback callback) {
		// Copies track files from srcDir into the profile folder, reads "track.gpx.summary.xml"
		// there and applies its totals. Only when the copy and the summary both succeed is srcDir
		// deleted and the last altitude restored; otherwise srcDir is kept and false is returned.
		boolean imported = false;

		ThreadUtils.lockBoth(writeLock, ChartStorage.storageLock);
		try {
			if (null != uuid) {
				final File profileDir = getProfileDir(uuid);
				// A count of 0 means nothing was copied, so the import stops before any totals
				// change.
				if (ChartStorage.copyTrackFiles(srcDir, profileDir, callback) > 0) {
					final TrackInfo info = ChartStorage.readSummary(new File(profileDir, "track.gpx.summary.xml"));
					if (null != info) {
						// For the current profile the totals go to TrackingManager, and the forced
						// reselect reruns the switch sequence; for any other profile they are
						// merged into its file and its AppPrefs entry is invalidated.
						if (uuid.equals(getCurrentUuid())) {
							TrackingManager.setTrack(info.bounds);
							selectProfileForced(uuid, true);
							// setTrack runs both before and after the forced reselect, and that
							// reselect calls TrackingManager.resetAll in between, so the imported
							// totals are set again after it.
							TrackingManager.setTrack(info.bounds);
							TrackingManager.notifyDataChanged();
						} else {
							mergeAndSave(uuid, info.bounds);
							refreshProfile(uuid);
						}
						// The source is deleted only after its summary was applied.
						FileUtils.deleteFile(srcDir);
						TrackingManager.scheduleStateUpdate(true);
						restoreDistance(uuid, profileDir);
						imported = true;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockBoth(writeLock, ChartStorage.storageLock);
		}

		return imported;
	}

	/**
	 * Removes the profile from the map and deletes both its backup folder and its data folder
	 * recursively; false for a null UUID or an unregistered one. currentProfile is not changed
	 * here.
	 */
	public static boolean deleteProfile(final UUID uuid) {
		boolean deleted = false;

		if (null != uuid) {
			ThreadUtils.lockBoth(writeLock, loadLock);
			try {
				ensureLoaded();
				// ensureLoaded runs first, so a profile that is stored but not yet loaded is still
				// found and deleted.
				final Profile profile = profiles.remove(uuid);
				if (null != profile) {
					final File profileDir = profile.getBackupFile().getParentFile();
					final File dataDir = profile.getPrimaryFile().getParentFile();
					FileUtils.deleteRecursively(profileDir);
					FileUtils.deleteRecursively(dataDir);
					deleted = true;
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			} finally {
				ThreadUtils.unlockBoth(writeLock, loadLock);
			}
		}

		return deleted;
	}


	/**
	 * Sorted names of all valid loaded profiles; the same name can appear more than once because
	 * setProfileName does not enforce uniqueness.
	 */
	public static ArrayList<String> getProfileNames_() {
		ArrayList<String> ret = new ArrayList<String>();

		// Called before the read lock is taken because it may need writeLock, and a
		// ReentrantReadWriteLock never grants the write lock to a thread that holds its read lock.
		ensureLoaded();
		ThreadUtils.lockSafe(readLock);
		try {
			for (Profile profile : profiles.values()) {
				if (null != profile && profile.isValid()) {
					ret.add(profile.getProfileName());
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}

		Collections.sort(ret);

		return ret;
	}

	/**
	 * Makes unique profile name for given name if the given name is not unique.
	 */
	public static String makeUniqueName(final String inName) {
		// Returns the name unchanged when it is empty or unused. Otherwise it strips a trailing "
		// (d)" suffix and appends " (i)" with the smallest i from 1 up whose result is free.
		// Example: with "Bike" and "Bike (1)" taken, "Bike (1)" strips to "Bike", i=1 is taken,
		// and i=2 gives "Bike (2)".
		String ret = inName;

		if (MyUtils.isNotEmpty(ret)) {
			final ArrayList<String> names = getProfileNames_();
			// The list is a snapshot taken before this method returns, so two threads naming
			// profiles at once can compute the same name.
			if (MyUtils.indexOf(ret, names) >= 0) {
				// \d matches a single digit only, so "Bike (12)" is not stripped and becomes "Bike
				// (12) (1)"; find() also matches such a suffix in the middle of the name and drops
				// what follows it.
				Pattern pattern = Pattern.compile("(.+)\\s\\(\\d\\)", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(ret);
				if (matcher.find()) {
					ret = matcher.group(1);
				}

				// The loop ends because the list is finite and each i gives a different candidate.
				for (int i = 1;; i++) {
					final String newName = ret + " (" + MyUtils.formatInteger(i) + ")";
					if (MyUtils.indexOf(newName, names) < 0) {
						ret = newName;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Callback for forEachProfile. It runs while the read lock is held, so a visitor must not call
	 * methods here that take writeLock, because that acquire would block forever on the same
	 * thread.
	 */
	public interface ProfileVisitor {
		void visit(final Profile profile);
	}

	/**
	 * Iterate over all profiles and perform the action defined by the visitor
	 */
	public static void forEachProfile(final ProfileVisitor visitor) {
		// Visits valid profiles only, in the map's unspecified order; an exception thrown by the
		// visitor is logged and ends the iteration.
		ensureLoaded();
		ThreadUtils.lockSafe(readLock);
		try {
			for (Profile profile : profiles.values()) {
				if (null != profile && profile.isValid()) {
					visitor.visit(profile);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}
	}

	/**
	 * Force-saves only the profiles whose cleanupPrefs returns true.
	 */
	public static void saveAll() {
		forEachProfile(new ProfileVisitor() {
			@Override
			public void visit(final Profile profile) {
				if (profile.cleanupPrefs()) {
					profile.save(true);
				}
			}
		});
	}


	private static void restoreDistance(final UUID uuid, final File profileDir) {
		// Acts only when no valid last altitude is stored for the UUID: it tries the altitude from
		// the imported "distance-altitude.svg", falls back to "track.gpx", and stores the value
		// only if it passes Smoothing.isValid.
		if (!Smoothing.isValid(Prefs.getAltitudeLast(uuid))) {
			Double altitude = ChartStorage.readAltitudeFromSvg(new File(profileDir, "distance-altitude.svg"));
			if (null == altitude || !Smoothing.isValid(altitude)) {
				altitude = ChartStorage.readAltitudeFromGpx(new File(profileDir, "track.gpx"));
			}
			if (null != altitude && Smoothing.isValid(altitude)) {
				Prefs.setAltitudeLast(uuid, altitude);
			}
		}
	}


	/**
	 * Lazy-loads profiles on first access.
	 */
	public static void ensureLoaded() {
		// Checks under the read lock, then rechecks under writeLock and loadLock, so only one
		// thread scans while the others wait and then find the work done.
		boolean locked;

		ThreadUtils.lockSafe(readLock);
		try {
			// If the check itself throws, a load is attempted anyway.
			locked = !isLoaded();
		} catch (Exception e) {
			DebugLog.logThrowable(e);
			locked = true;
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}

		// The read lock is released before this point, since the write lock cannot be taken while
		// it is held.
		if (locked) {
			ThreadUtils.lockBoth(writeLock, loadLock);
			try {
				// Second check: another thread may have finished the load while this one waited
				// for the locks.
				if (!isLoaded()) {
					final File intDir = getInternalProfilesDir();
					final String[] internalProfileFiles = FileUtils.listFileNames(intDir, null);

					final File extDir = getUserProfilesDir();
					final String[] externalProfileFiles = FileUtils.listFileNames(extDir, null);

					// Build set of names (union of internal and external)
					ArrayList<String> namesSet = new ArrayList<String>();
					// Internal names come first; the loop below adds each external name only when
					// it is not already present, so a profile stored in both places is opened
					// once, with both files.
					if (null != internalProfileFiles) {
						namesSet.addAll(Arrays.asList(internalProfileFiles));
					}
					if (null != externalProfileFiles) {
						for (String s : externalProfileFiles) {
							boolean found = false;
							for (String name : namesSet) {
								if (MyUtils.stringsEqual(s, name)) {
									found = true;
									break;
								}
							}
							if (!found) {
								namesSet.add(s);
							}
						}
					}

					// Opens the stored profile for a profile file name
					final Function<String, Profile> profileCreator = (final String profileName) -> {
						// Folder names are taken as the UUID strings, just as createProfileObject
						// names folders with uuid.toString(); either file is null when its
						// directory is unavailable.
						File intFile = null;
						if (null != intDir) {
							intFile = new File(intDir, FileUtils.joinName(profileName, "config.json"));
						}
						File extFile = null;
						if (null != extDir) {
							extFile = new File(extDir, FileUtils.joinName(profileName, "config.json"));
						}
						return Profile.openProfile(null, extFile, intFile, false, true, MyUtils.parseUuid(profileName));
					};

					// Task shared by the loader threads
					final AtomicReferenceArray<Profile> loadedProfiles = new AtomicReferenceArray<Profile>(namesSet.size());
					// Shared cursor: each getAndIncrement hands out a distinct index, so each name
					// is opened by exactly one thread and each slot is written once.
					final AtomicInteger index = new AtomicInteger(0);
					final Runnable task = () -> {
						while (true) {
							// Example with 3 names: the threads draw 0, 1 and 2 between them, and
							// the next draw of 3 ends both loops.
							final int i = index.getAndIncrement();
							if (i >= namesSet.size())
								break;

							// A failed open stores null here; registerProfile rejects it later.
							loadedProfiles.set(i, profileCreator.apply(namesSet.get(i)));
						}
					};

					// Start background loader
					ThreadUtils.SafeFuture<Void> bgLoad1 = new ThreadUtils.SafeFuture<Void>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								task.run();
							} catch (Exception e) {
								DebugLog.logThrowable(e);
							}
							return null;
						}
					});

					// Both futures run the same task; the second one runs on the calling thread,
					// so if the posted one starts late the calling thread may already have opened
					// every profile.
					ThreadUtils.SafeFuture<Void> bgLoad2 = new ThreadUtils.SafeFuture<Void>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								task.run();
							} catch (Exception e) {
								DebugLog.logThrowable(e);
							}
							return null;
						}
					});
					
					// Runs the first loader through TrackingManager's posting mechanism while this
					// thread runs the other.
					TrackingManager.postImmediate(bgLoad1);

					// Do the background loader task in this thread as well
					bgLoad2.run();

					// Wait for all background loader tasks to finish
					try {
						// Both results are awaited before registration, so every slot is final
						// when it is read.
						bgLoad1.get();
						bgLoad2.get();
					} catch (Exception e) {
						DebugLog.logThrowable(e);
					}

					// Register all loaded profiles
					for (int i = 0, size = loadedProfiles.length(); i < size; i++) {
						// Registration follows the order of names, so for a duplicate UUID the
						// internal-first order decides which object is kept.
						registerProfile(loadedProfiles.get(i));
					}
				}
				// Set even when every open failed; isLoaded still reports false for an empty map.
				loaded = true;

				onProfilesChanged();
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			} finally {
				ThreadUtils.unlockBoth(writeLock, loadLock);
			}
		}
	}

	/**
	 * UUIDs of valid profiles in the map's unspecified order, not sorted like getProfileNames_.
	 */
	public static ArrayList<UUID> getProfileUuids() {
		ArrayList<UUID> ret = new ArrayList<UUID>();

		ensureLoaded();
		ThreadUtils.lockSafe(readLock);
		try {
			for (Profile profile : profiles.values()) {
				if (null != profile && profile.isValid()) {
					ret.add(profile.getUuid());
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}

		return ret;
	}

	public static boolean isLoaded() {
		// Example: after a scan that found no profiles, loaded is true but the map is empty, so
		// this returns false and the next ensureLoaded scans again.
		return loaded && !profiles.isEmpty();
	}

	/**
	 * Defaults for both bike profiles: the enable flags are written as int 1, the weights, the
	 * drag-area coefficient and the upload action type as plain values.
	 */
	private static void applyRiderDefaults(Profile profileObj) {
		if (null != profileObj) {
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_vehicle_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_vehicle_key), 15.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.5);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 1);
		}
	}

	/**
	 * Differs from the bike defaults in disabling the bell button, using a lighter vehicle weight
	 * and also setting a rolling coefficient.
	 */
	private static void applyScooterDefaults(Profile profileObj) {
		if (null != profileObj) {
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_disable_bell_button_key), true);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_vehicle_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_vehicle_key), 5.0);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.5);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.010);
		}
	}

	/**
	 * Like the scooter defaults, but with a different vehicle weight, rolling coefficient and
	 * upload action type.
	 */
	private static void applySkiDefaults(Profile profileObj) {
		if (null != profileObj) {
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_disable_bell_button_key), true);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_vehicle_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_vehicle_key), 8.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.5);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.050);

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 9);
		}
	}

	/**
	 * Forbids location use, enables only the rider weight and writes no vehicle weight or drag
	 * area.
	 */
	private static void applyIndoorDefaults(Profile profileObj) {
		if (null != profileObj) {
			profileObj.putBoolean(AppUtils.getCachedString(R.string.prefProhibitLocationKey), true);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.050);

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 1);
		}
	}

	/**
	 * Writes only a speed limit, turns off the automatic bell, sets the background pattern as a
	 * string and sets an upload action type.
	 */
	private static void applyOtherDefaults(Profile profileObj) {
		if (null != profileObj) {
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_speedo_limit_key), 47.22);
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_bell_automatic_key), false);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_background_pattern_key), String.valueOf(0));

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 1111);
		}
	}

	/**
	 * Pattern, bell type and autopause values are written as strings, and the adaptive GPS
	 * interval as a long from booleanToLong.
	 */
	private static void applyWalkDefaults(Profile profileObj) {
		if (null != profileObj) {
			// Location
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_gps_update_freq_key), 2);
			profileObj.putLong(AppUtils.getCachedString(R.string.prefGpsIntervalAdaptiveKey), MyUtils.booleanToLong(true));
			// Speedo
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_speedo_limit_key), 4.17);
			// Bell
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_bell_automatic_key), false);
			// Dashboard
			profileObj.putString(AppUtils.getCachedString(R.string.pref_background_pattern_key), String.valueOf(301));
			// Sound effects
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_distance_key), 0.5);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_duration_key), 15.0);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_bell_type_key), String.valueOf(6));
			// Energy
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.5);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.040);
			// Advanced
			profileObj.putString(AppUtils.getCachedString(R.string.pref_autopause_mode_key), String.valueOf(300L));

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 3);
		}
	}

	/**
	 * Same structure as the walk defaults, with no GPS update frequency and no bell setting.
	 */
	private static void applyRunDefaults(Profile profileObj) {
		if (null != profileObj) {
			// Location
			profileObj.putLong(AppUtils.getCachedString(R.string.prefGpsIntervalAdaptiveKey), MyUtils.booleanToLong(true));
			// Speedo
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_speedo_limit_key), 5.56);
			// Dashboard
			profileObj.putString(AppUtils.getCachedString(R.string.pref_background_pattern_key), String.valueOf(202));
			// Sound effects
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_distance_key), 1.0);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_duration_key), 30.0);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_bell_type_key), String.valueOf(6));
			// Energy
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.5);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.040);

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 2);
		}
	}

	/**
	 * Also sets the background theme and both background colours, zeroes the BMR energy
	 * coefficient and writes the energy unit as a string.
	 */
	private static void applyCarDefaults(Profile profileObj) {
		if (null != profileObj) {
			// Interface
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_speedo_limit_key), 47.22);
			// Bell
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_bell_automatic_key), false);
			// Dashboard
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_background_theme_key), 4);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_bg_color_2_key), Color.BLACK);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_bg_color_1_key), Color.WHITE);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_background_pattern_key), String.valueOf(302));
			// Sound effects
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_distance_key), 10.0);
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_disable_bell_button_key), true);
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_button_roar_show_key), false);
			// Energy
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_vehicle_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_vehicle_key), 1500.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.600);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.015);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_energy_coef_bmr_key), 0.);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_units_energy_key), String.valueOf(4));
			// Advanced
			profileObj.putString(AppUtils.getCachedString(R.string.pref_autopause_mode_key), String.valueOf(300L));

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 1111);
		}
	}

	/**
	 * Sets the GPS update frequency to 0.0 and the rolling coefficient to 0, plus heavier weight
	 * and drag values than the other profiles.
	 */
	private static void applyPlaneDefaults(Profile profileObj) {
		if (null != profileObj) {
			// Location
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_gps_update_freq_key), 0.0);
			// Speedo
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_speedo_limit_key), 150.0);
			// Bell
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_bell_automatic_key), false);
			// Dashboard
			profileObj.putString(AppUtils.getCachedString(R.string.pref_background_pattern_key), String.valueOf(401));
			// Sound effects
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_soundeffects_tally_distance_key), 100.0);
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_disable_bell_button_key), true);
			profileObj.putBoolean(AppUtils.getCachedString(R.string.pref_button_roar_show_key), false);
			// Energy
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_rider_enable_key), 1/* true */);
			profileObj.putInt(AppUtils.getCachedString(R.string.pref_weight_vehicle_enable_key), 1/* true */);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_rider_key), 75.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_weight_vehicle_key), 1000.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_drag_area_key), 0.750);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_power_coef_roll_key), 0.);
			profileObj.putDouble(AppUtils.getCachedString(R.string.pref_energy_coef_bmr_key), 0.);
			profileObj.putString(AppUtils.getCachedString(R.string.pref_units_energy_key), String.valueOf(4));
			// Advanced
			profileObj.putString(AppUtils.getCachedString(R.string.pref_autopause_mode_key), String.valueOf(300L));

			profileObj.putInt(AppUtils.getCachedString(R.string.pref_trackUploadActionType_key), 1111);
		}
	}

	/**
	 * Builds a summary of the current profile: its name, its UUID string as author, the live
	 * totals and TrackingManager's latest sample; null when no profile is current. The write lock
	 * keeps the current profile fixed across these calls.
	 */
	public static TrackInfo getCurrentStats() {
		ThreadUtils.lockSafe(writeLock);

		TrackInfo info = null;
		try {
			final UUID uuid = getCurrentUuid();
			if (null != uuid) {
				info = new TrackInfo();
				info.name = getProfileName(uuid);
				info.author = uuid.toString();
				info.bounds.copyFrom(getSettings(uuid));
				info.latestSample.copyFrom(TrackingManager.getLatestSample());
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}

		return info;
	}

	/**
	 * The flag is passed to createProfileObject as createIfMissing; a profile that loads but is
	 * not valid is returned as null.
	 */
	private static Profile loadProfileFromFiles(final UUID uuid, final boolean logErrors) {
		Profile ret = null;

		if (null != uuid) {
			try {
				ret = createProfileObject(uuid, logErrors);
				if (null != ret && !ret.isValid()) {
					ret = null;
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		return ret;
	}


	/**
	 * With false, a UUID that is not registered returns null without reading any files.
	 */
	private static Profile getProfile(UUID uuid) {
		return loadProfile(uuid, false);
	}

	/**
	 * Returns the registered profile, loading it from its files when it is missing or invalid.
	 *
	 * @param uuid UUID of the profile to load.
	 */
	private static Profile loadProfile(UUID uuid, final boolean logErrors) {
		// Runs ensureLoaded first and then reads the map under the read lock.
		Profile profileObj = null;

		if (null != uuid) {
			ensureLoaded();
			ThreadUtils.lockSafe(readLock);
			try {
				profileObj = profiles.get(uuid);

				// An entry counts as usable only if it exists, is valid and carries the requested
				// UUID.
				if (!(null != profileObj && profileObj.isValid() && uuid.equals(profileObj.getUuid()))) {
					// A reload is attempted only when an entry exists but fails those checks, or
					// when logErrors is true.
					if (null != profileObj || logErrors) {
						ThreadUtils.lockBoth(writeLock, loadLock);
						try {
							final Profile newProfileObj = loadProfileFromFiles(uuid, logErrors);
							if (registerProfile(newProfileObj)) {
								profileObj = newProfileObj;
								onProfilesChanged();
							}
						} catch (Exception e) {
							DebugLog.logThrowable(e);
						} finally {
							ThreadUtils.unlockBoth(writeLock, loadLock);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		}

		return profileObj;
	}

	/**
	 * Builds the internal and external config.json paths for the folder named after the UUID and
	 * opens them together through Profile.open; each path is null when its base directory is
	 * unavailable.
	 */
	private static Profile createProfileObject(final UUID uuid, final boolean createIfMissing) {
		Profile profileObj;

		ThreadUtils.lockSafe(loadLock);
		try {
			// The UUID string is the folder name on disk, the same form ensureLoaded parses back
			// with parseUuid.
			String profileUuidStrOrName = uuid.toString();

			// -- Internal
			File intFile = null;
			{
				File intDir = getInternalProfilesDir();
				if (null != intDir) {
					intFile = new File(intDir, FileUtils.joinName(profileUuidStrOrName, "config.json"));
				}
			}

			// -- External
			File extFile = null;
			{
				File extDir = getUserProfilesDir();
				if (null != extDir) {
					extFile = new File(extDir, FileUtils.joinName(profileUuidStrOrName, "config.json"));
				}
			}

			profileObj = Profile.open(null, extFile, intFile, createIfMissing, uuid);
		} finally {
			// unlockIfHeld is used in finally, so the release runs whether or not open threw.
			ThreadUtils.unlockIfHeld(loadLock);
		}

		return profileObj;
	}

	/**
	 * @return perhaps null
	 */
	public static File getUserProfilesDir() {
		// The "profiles" folder under the storage location named by the app name; null when that
		// location is unavailable.
		File ret = null;

		final File mainDir = DocumentOps.getStorageFile(TrackingManager.getAppName());
		if (null != mainDir) {
			ret = new File(mainDir, "profiles");
		}

		return ret;
	}

	/**
	 * @return perhaps null
	 */
	public static File getInternalProfilesDir() {
		// The "profiles" folder under TrackingManager's cache location; null when that is
		// unavailable.
		File ret = null;

		final File mainDir = TrackingManager.getCacheFile();
		if (null != mainDir) {
			ret = new File(mainDir, "profiles");
		}

		return ret;
	}

	/**
	 * Makes some profile current: the first valid one in the map's unspecified order, or, when the
	 * map is empty, the one returned by createDefaultProfiles. Tracking is stopped before the swap
	 * and reset after it. Unlike selectProfileForced, it does not store the active id in AppPrefs
	 * and replaces an existing current profile. Returns true only when a profile was made current.
	 */
	public static boolean ensureCurrentProfile() {
		boolean aquired = false;
		ensureLoaded();
		ThreadUtils.lockBoth(writeLock, TrackingManager.applyLock);
		try {
			Profile profileObj = null;
			// An empty map here means ensureLoaded found no stored profiles, so this is the only
			// path that creates the defaults.
			if (!profiles.isEmpty()) {
				for (Profile p : profiles.values()) {
					if (null != p && p.isValid()) {
						profileObj = p;
						break;
					}
				}
			} else {
				//don't have a profile yet so create default ones
				profileObj = createDefaultProfiles();
			}

			if (null != profileObj && profileObj.isValid()) {
				// Unlike prepareSwitch, the result of stopTracking is not checked, so the swap
				// always proceeds.
				TrackingManager.stopTracking();
				currentProfile = profileObj;
				TrackingManager.resetAll();
				aquired = true;
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockBoth(writeLock, TrackingManager.applyLock);
		}

		return aquired;
	}

	public static ProfileManager getInstance() {
		return instance;
	}

	/**
	 * The Profile-based helpers below ignore a null profile and log exceptions, so both the
	 * current-profile and the per-UUID methods can pass a lookup result straight in.
	 */
	public static void putBoolean(Profile profile, final String key, final boolean val) {
		try {
			if (null != profile) {
				profile.putBoolean(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Preferences: Reading and Writing">
	public static void writeInt(Profile profile, final String key, final int val) {
		// Null profile: no write.
		try {
			if (null != profile) {
				profile.putInt(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static void writeDouble(Profile profile, final String key, final double val) {
		try {
			if (null != profile) {
				profile.putDouble(key, val);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Merges into the stored totals with mergeMeterData rather than replacing them.
	 */
	private static void writeSettingsIfChanged(Profile profile, RideTotals stats) {
		try {
			if (null != profile && null != stats) {
				profile.mergeMeterData(stats);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Replaces the stored totals; null stats leave them as they are.
	 */
	private static void writeSettingsTo(Profile profile, RideTotals stats) {
		try {
			if (null != profile && null != stats) {
				profile.setMeterData(stats);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Replaces the stored totals with setMeterData, like writeSettingsTo; setCurrentSettings uses
	 * this one.
	 */
	private static void writeSettingsToProfile(Profile profile, RideTotals stats) {
		try {
			if (null != profile && null != stats) {
				profile.setMeterData(stats);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Returns def for a null profile or an exception, otherwise the profile's own lookup with def.
	 */
	public static Boolean readBoolean(Profile profile, final String key,/* nullable */final Boolean def) {
		Boolean ret = def;

		try {
			if (null != profile) {
				ret = profile.getBoolean(key, def);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	/**
	 * Only getString uses this helper; the per-UUID string write exists, but there is no per-UUID
	 * string read.
	 */
	private static String readString(Profile profile, final String key,/* nullable */final String def) {
		String ret = def;

		try {
			if (null != profile) {
				ret = profile.getString(key, def);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	/**
	 * The Integer default is passed to the profile's getInt as it is, so def can be null.
	 */
	public static Integer readInteger(Profile profile, final String key,/* nullable */final Integer def) {
		Integer ret = def;

		try {
			if (null != profile) {
				ret = profile.getInt(key, def);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	/**
	 * Same pattern as readInteger for doubles.
	 */
	public static Double readDouble(Profile profile, final String key,/* nullable */final Double def) {
		Double ret = def;

		try {
			if (null != profile) {
				ret = profile.getDouble(key, def);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	/**
	 * Returns null for a null profile; getSettingsFor turns that into an empty RideTotals.
	 */
	private static RideTotals readSettings(Profile profile) {
		RideTotals stats = null;

		try {
			if (null != profile) {
				stats = profile.getMeterData();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return stats;
	}
	// </editor-fold>
}
