package app.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collect.JsonHelper;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A keyed collection of Device instances.
 * Adding an item will check if one already exists and update it. Adding null or invalid items does nothing.
 */
public class TrackCache
{
	/**
	 * Applied only in toJson(); items that fail it stay stored and are still returned by
	 * getItems(), but are not written.
	 */
	protected final Filter						policy;
	
	/**
	 * Also serves as the monitor for every method here, so the flags and the cached list change
	 * only while it is held.
	 */
	private final Map<String, Device>			itemsByKey		= new HashMap<>();
	
	private volatile List<Device>				cachedList		= null;
	private volatile boolean					dirty			= false;
	private volatile boolean					listStale		= false;
	
	
	public interface Filter
	{
		default boolean accepts(Device s)	{	return (s != null && s.isUsable());	}
	}
	
	
	//region - Main Methods - Modification
	//==========================================================================
	
	public TrackCache()
	{
		// The default filter accepts only non-null items whose isUsable() is true.
		this(new Filter(){});
	}
	
	public TrackCache(final Filter policy)
	{
		this.policy = policy;
	}
	
	/**
	 * Null or invalid input is returned unchanged and nothing is stored. If the hash id is already
	 * present, the update is merged into the stored instance and that instance is returned, so
	 * callers should keep the return value. insertOnly never adds a new key.
	 */
	private Device putOrMerge(Device d, boolean insertOnly)
	{
		synchronized (itemsByKey)
		{
			if (d != null && d.isValid())
			{
				final Device existing = findByKey(d.getHashId());
				
				if (existing != null)
				{
					mergeInto(existing, d);
					// A merge keeps the key set and the stored instance, so the cached list stays
					// current and only dirty is set.
					setDirty(true);
					d = existing;
				}
				else if (!insertOnly)
				{
					itemsByKey.put(d.getHashId(), d);
					
					setDirty(true);
					setListStale(true);
				}
			}
			
			return d;
		}
	}
	
	private void mergeInto(final Device existing, final Device update)
	{
		synchronized (itemsByKey)
		{
			if (existing != null && existing.isValid()
					&& update != null && update.isValid())
			{
				existing.setNameDef(update.getNameDef());
				existing.syncServices(update.getServices());
				
				existing.setIndex(update.getIndex());
				existing.setLastUsed(update.getLastUsed());
			}
		}
	}
	
	public Device addOrUpdate(final Device d)
	{
		return putOrMerge(d, false);
	}
	
	public Device findByKey(final String key)
	{
		if (MyUtils.isNotEmpty(key))
		{
			synchronized (itemsByKey)
			{
				return itemsByKey.get(key);
			}
		}
		
		return null;
	}
	
	public void loadFrom(final JSONArray arr)
	{
		synchronized (itemsByKey)
		{
			if (arr != null)
			{
				final int size = arr.length();
				
				for (int i = 0; i < size; ++i)
				{
					final JSONObject jo = JsonHelper.getJsonObjectAt(arr, i);
					// Entries merge by hash id, so duplicate ids in the array end up as one entry.
					// Nothing is cleared first, so entries absent from the array remain.
					if (jo != null)	addOrUpdate(Device.fromJson(jo));
				}
			}
		}
	}
	
	// The item list is only regenerated when it has not been built yet or isListStale() is true.
	public List<Device> getItems()
	{
		synchronized (itemsByKey)
		{
			if (cachedList == null || isListStale())
			{
				// A snapshot: later inserts or removals show up only after listStale marks it for
				// rebuild.
				cachedList = Collections.unmodifiableList( new ArrayList<>(itemsByKey.values()) );
				setListStale(false);
			}
			
			return cachedList;
		}
	}
	
	public boolean hasPendingItem()
	{
		if (dirty)	// reflects only changes in the cache
			return true;
		
		// now check individual entries.  note - this does not take filtering into account
		synchronized (itemsByKey)
		{
			for (final Device d : getItems())
			{
				if (d.isDirty())	return true;
			}
		
			return false;
		}
	}
	
	public boolean isListStale()
	{
		return listStale;
	}
	
	public void remove(final String key)
	{
		synchronized (itemsByKey)
		{
			final Device x = itemsByKey.remove(key);
			
			if (x != null)
			{
				setDirty(true);
				setListStale(true);
				
				x.reconnect();
			}
		}
	}
	
	public void setDirty(boolean pending)
	{
		synchronized (itemsByKey)
		{
			dirty = pending;
		}
	}
	
	public void setListStale(boolean stale)
	{
		synchronized (itemsByKey)
		{
			listStale = stale;
		}
	}
	
	//endregion
	
	//region - Json
	//==========================================================================
	
	public JSONArray toJson()
	{
		synchronized (itemsByKey)
		{
			final List<Device> items = getItems();
			final JSONArray arr = new JSONArray();
			
			for (final Device d : items)
			{
				if (policy.accepts(d))
					JsonHelper.appendObject(arr, d.toJson());
			}
			
			return arr;
		}
	}
	
	//endregion
	
	//region - Main Methods
	//==========================================================================
	
	/** Merges the given item into an existing entry with the same key; never inserts a new entry. */
	public Device addIfAbsent(final Device d)
	{
		return putOrMerge(d, true);
	}
	
	//endregion
}
