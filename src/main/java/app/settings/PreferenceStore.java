/*
 * Keeps app-wide settings in a static map guarded by one lock and mirrors them to a private
 * SharedPreferences file. Until initialize has run, puts change only the map. Each put stores the
 * value in the map and queues a one-key apply. writeAllAsync pushes the whole map in one edit and
 * can clear the file first. Reads convert by type and fall back to the caller's default.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.ChangeTrackingMap;
import app.collect.ThreadUtils;

/**
 * App-wide settings that do not belong to a profile. Values live in memory (valueMap) and are
 * written to their own SharedPreferences file with apply(), which stores asynchronously.
 */
public class PreferenceStore
{
	private static final String FILE_NAME = "app_settings";

	protected static final ReentrantLock lock = new ReentrantLock();
	protected static final AbstractMap<String, Object> valueMap = new ChangeTrackingMap<>();

	private static volatile SharedPreferences preferences = null;
	private static volatile boolean removeUnknown = false;

	public static void initialize(Context context)
	{
		ThreadUtils.lockSafe(lock);

		try
		{
			// Loads only once: a later call, or a call with a null context, leaves the map as it
			// is.
			if (preferences == null && context != null)
			{
				// Before an application exists (attachBaseContext) the base context serves.
				final Context appContext = context.getApplicationContext();
				preferences = ((appContext != null) ? appContext : context).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
				// Clearing first drops any value put before initialization, so the map then
				// matches the stored file exactly.
				valueMap.clear();
				valueMap.putAll(preferences.getAll());
			}
		}
		finally
		{
			ThreadUtils.unlockSafe(lock);
		}
	}

	public static boolean isInitialized()
	{
		return preferences != null;
	}

	/** Writes the values held in memory to the file (the periodic save beside the profile's and AppPrefs'); clears none. */
	public static void reset()
	{
		writeAllAsync();
	}

	public static boolean contains(String key)
	{
		// A key mapped to null reads the same as a missing one, so contains is false for both.
		return get(key) != null;
	}

	private static Object get(String key)
	{
		ThreadUtils.lockSafe(lock);

		try
		{
			return valueMap.get(key);
		}
		finally
		{
			ThreadUtils.unlockSafe(lock);
		}
	}

	private static void putAsync(String key, Object value)
	{
		ThreadUtils.lockSafe(lock);

		try
		{
			valueMap.put(key, value);
			final SharedPreferences p = preferences;
			// Before initialize the value lives only in memory, and initialize's clear later
			// discards it.
			if (p != null)
			{
				write(p.edit(), key, value).apply();
			}
		}
		finally
		{
			ThreadUtils.unlockSafe(lock);
		}
	}

	private static SharedPreferences.Editor write(SharedPreferences.Editor editor, String key, Object value)
	{
		// Boolean, Integer, Long and Float keep their types; any other object is stored as its
		// toString, and null removes the key. A Double 2.5 is therefore saved as "2.5", and after
		// a reload getInt gives the default, since the value is no longer a Number.
		if (value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Integer)
		{
			editor.putInt(key, (Integer) value);
		}
		else if (value instanceof Long)
		{
			editor.putLong(key, (Long) value);
		}
		else if (value instanceof Float)
		{
			editor.putFloat(key, (Float) value);
		}
		else if (value != null)
		{
			editor.putString(key, value.toString());
		}
		else
		{
			editor.remove(key);
		}

		return editor;
	}

	protected static long getLong(String key, long defaultValue)
	{
		final Object v = get(key);
		return (v instanceof Number) ? ((Number) v).longValue() : defaultValue;
	}

	public static int getInt(String key, int defaultValue)
	{
		final Object v = get(key);
		// intValue truncates, so a stored Long 4294967297 reads as 1.
		return (v instanceof Number) ? ((Number) v).intValue() : defaultValue;
	}

	protected static boolean getBoolean(String key, boolean defaultValue)
	{
		final Object v = get(key);
		// A value of any other type, such as the string "true", yields the default.
		return (v instanceof Boolean) ? (Boolean) v : defaultValue;
	}

	protected static String getString(String key, String defaultValue)
	{
		final Object v = get(key);
		// Any non-null value comes back as its toString, so a stored Integer 5 reads as "5".
		return (v != null) ? v.toString() : defaultValue;
	}

	protected static void putLongAsync(String key, long value)
	{
		putAsync(key, value);
	}

	public static void putIntAsync(String key, int value)
	{
		putAsync(key, value);
	}

	protected static void putBooleanAsync(String key, boolean value)
	{
		putAsync(key, value);
	}

	protected static void putStringAsync(String key, String value)
	{
		putAsync(key, value);
	}

	/** With this on, writeAllAsync also drops stored keys that valueMap no longer holds. */
	protected static void setRemoveUnknown(boolean remove)
	{
		removeUnknown = remove;
	}

	protected static void writeAllAsync()
	{
		ThreadUtils.lockSafe(lock);

		try
		{
			final SharedPreferences p = preferences;
			if (p != null)
			{
				final SharedPreferences.Editor editor = p.edit();
				if (removeUnknown)
				{
					// An editor applies clear before its puts, whatever the call order, so
					// afterwards the file holds only the keys in valueMap.
					editor.clear();
				}
				for (Map.Entry<String, Object> e : valueMap.entrySet())
				{
					write(editor, e.getKey(), e.getValue());
				}
				editor.apply();
			}
		}
		finally
		{
			ThreadUtils.unlockSafe(lock);
		}
	}
}
