/*
 * Keeps StrideSensor entries in a map keyed by their hash id, merging a repeated key into the
 * stored entry instead of replacing it. Every access locks on the map. The dirty flag marks
 * changes not yet written by toJson, and listStale forces getItems to rebuild its cached read-only
 * snapshot. loadFrom replaces the contents from a JSON array.
 */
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
 * A keyed collection of StrideSensor entries.
 * 	- adds / removes
 * 	- merges an added entry into an existing one with the same key
 * 	- no filter gate check
 */
public class PointCache
{
	private final Map<String, StrideSensor>		itemsByKey		= new HashMap<>();
	
	/**
	 * Read-only snapshot returned by getItems; reused until an insert, removal or clear sets
	 * listStale.
	 */
	private volatile List<StrideSensor>			cachedList		= null;
	/**
	 * True after any change to the map or a merge, until toJson runs; entries' own change flags
	 * are checked separately in hasPendingItem.
	 */
	private volatile boolean					dirty			= false;
	private volatile boolean					listStale		= false;
	
	
	//region - Main Methods - Modification
	//==========================================================================
	
	public PointCache()	{	}
	
	/**
	 * Entries without a valid id are returned unchanged and never stored. On a key match only the
	 * purpose is copied and the stored instance is returned, so callers should keep the result
	 * rather than their argument; listStale stays untouched because the map still holds the same
	 * object. With insertOnly false, as addOrUpdate passes, an unknown key is inserted.
	 */
	private StrideSensor putOrMerge(StrideSensor d, boolean insertOnly)
	{
		synchronized (itemsByKey)
		{
			if (d != null && d.hasValidId())
			{
				final StrideSensor existing = findByKey(d.getHashId());
				
				if (existing != null)
				{
					mergeInto(existing, d);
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
	
	private void mergeInto(final StrideSensor existing, final StrideSensor update)
	{
		synchronized (itemsByKey)
		{
			if (existing != null && existing.hasValidId()
					&& update != null && update.hasValidId())
			{
				existing.setPurpose( update.getPurpose() );
			}
		}
	}
	
	public StrideSensor addOrUpdate(final StrideSensor d)
	{
		return putOrMerge(d, false);
	}
	
	public void clear()
	{
		synchronized (itemsByKey)
		{
			if (!itemsByKey.isEmpty())
			{
				itemsByKey.clear();
				
				setDirty(true);
				setListStale(true);
			}
		}
	}
	
	public StrideSensor findByKey(final String key)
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
	
	public void loadFrom(int dataType, final JSONArray arr, final Device dev)
	{
		synchronized (itemsByKey)
		{
			if (arr != null)
			{
				// Clearing first makes the array replace the contents rather than merge with them;
				// a null array leaves the cache untouched, and duplicate keys within the array
				// merge into the first one.
				clear();
				
				final int size = arr.length();
				
				for (int i = 0; i < size; ++i)
				{
					final JSONObject jo = JsonHelper.getJsonObjectAt(arr, i);
					if (jo != null)	addOrUpdate(StrideSensor.load(dataType, jo, dev));
				}
			}
		}
	}
	
	// The item list is only regenerated when it has not been built yet or isListStale() is true.
	public List<StrideSensor> getItems()
	{
		synchronized (itemsByKey)
		{
			if (cachedList == null || isListStale())
			{
				cachedList = Collections.unmodifiableList( new ArrayList<>(itemsByKey.values()));
				setListStale(false);
			}
			
			return cachedList;
		}
	}
	
	public int size()
	{
		synchronized (itemsByKey)
		{
			return itemsByKey.size();
		}
	}
	
	public boolean hasPendingItem()
	{
		if (dirty)	// reflects only changes in the cache
			return true;
		
		// now check individual entries
		synchronized (itemsByKey)
		{
			// Any entry reporting a change of its own also counts, even after toJson has reset
			// dirty.
			for (final StrideSensor ss : getItems())
			{
				if (ss.isChanged())	return true;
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
			final StrideSensor x = itemsByKey.remove(key);
			
			if (x != null)
			{
				setDirty(true);
				setListStale(true);
			}
		}
	}
	
	protected void setDirty(boolean pending)
	{
		synchronized (itemsByKey)
		{
			dirty = pending;
		}
	}
	
	protected void setListStale(boolean stale)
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
			final List<StrideSensor> items = getItems();
			final JSONArray arr = new JSONArray();
			
			if (items != null)
			{
				for (final StrideSensor s : items)
				{
					if (s.isValid())
						JsonHelper.appendObject(arr, s.toJson());
				}
				
			}
			
			// Only the cache-level flag is reset; entries whose isChanged is true still make
			// hasPendingItem return true.
			setDirty(false);
			
			return arr;
		}
	}
	
	//endregion

}
