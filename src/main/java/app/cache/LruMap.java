package app.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its least recently used entry once it holds more than
 * capacity entries.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V>
{
    public static final int DEFAULT_CAPACITY = 100;

    protected final int capacity;

    public LruMap()
    {
        this(DEFAULT_CAPACITY);
    }

    public LruMap(final int capacity)
    {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest)
    {
        return size() > capacity;
    }
}
