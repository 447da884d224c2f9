/*
 * Resolves the JSON name Gson uses for a reflected field and caches it per Field in a concurrent
 * map. A SerializedName annotation supplies the name when present. Otherwise the naming strategy
 * taken from the Gson instance at construction supplies it.
 */
package app.json2;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SerializedNameResolver
{
    private final FieldNamingStrategy namingStrategy;
    private final ConcurrentMap<Field, String> nameCache = new ConcurrentHashMap<>();

    public SerializedNameResolver(final Gson gson)
    {
        namingStrategy = createNamingStrategy(gson);
    }

    private FieldNamingStrategy createNamingStrategy(final Gson gson)
    {
        return  gson.fieldNamingStrategy();
    }

    public String getSerializedName(final Field field)
    {
        // A cache miss, or a cached name, decides whether the annotation and strategy lookup below
        // runs at all.
        String name = nameCache.get(field);
        if (name == null)
        {
            // A SerializedName annotation's value takes precedence over the Gson naming strategy.
            final SerializedName serializedName = field.getAnnotation(SerializedName.class);
            if (serializedName == null)
            {
                name = namingStrategy.translateName(field);
            }
            else
            {
                name = serializedName.value();
            }

            // Concurrent misses may each compute a name, but only the first one stored is kept.
            // Each caller still returns the value it computed itself.
            if (!nameCache.containsKey(field))
            {
                nameCache.put(field, name);
            }
        }
        return name;
    }
}
