/*
 * Gson factory that, for any type assignable to a configured base type, reads each value by
 * parsing it to a tree, asking a ClassResolver which class it describes, and deserializing with
 * that class's adapter. A shared set of type tokens marks types being resolved. create() returns
 * null for them, so Gson moves on to later factories instead of handing back this one again.
 * Writing uses the delegate adapter for the value's runtime class.
 */
package json.adapters;

import app.json2.TreeAdapters;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import subtypes.ClassResolver;
import subtypes.SubtypeConfig;

import java.util.Set;

public class SubtypeAdapterFactory<T> implements TypeAdapterFactory {


    private class ResolvingAdapter<T> extends com.google.gson.TypeAdapter<T> {

        private final Class declaredType;
        private final ClassResolver resolver;
        private final Gson gson;

        private ResolvingAdapter(Class declaredType, ClassResolver resolver, Gson gson) {
            this.declaredType = declaredType;
            this.resolver = resolver;
            this.gson = gson;
        }

        @Override
        public T read(JsonReader in) {
            JsonElement tree = (new JsonParser()).parse(in);
            // A null from the resolver falls back to the declared type.
            Class clazz = resolver.getClassForElement(tree);
            if (clazz == null) {
                clazz = declaredType;
            }
            TypeToken cachedTt = TypeToken.get(clazz);
            // Marks the type as in progress so create() skips it and the delegate is used.
            activeTypes.add(cachedTt);
            TypeAdapter adtr;
            try {
                // The declared type uses the delegate, since getAdapter would return this
                // factory's adapter again; a resolved subtype goes through getAdapter, where
                // create() skips it because of the marker.
                adtr = (clazz == declaredType)
                        ? gson.getDelegateAdapter(SubtypeAdapterFactory.this, cachedTt)
                        : gson.getAdapter(cachedTt);
            } finally {
                // Removed in finally so a failed lookup does not leave the type skipped for later
                // reads.
                activeTypes.remove(cachedTt);
            }
            // The tree parsed above is reused, so the input is not read a second time here.
            return (T) TreeAdapters.readTreeWithHook(adtr, in, tree);
        }

        @Override
        public void write(JsonWriter out, T value) throws java.io.IOException {
            // Uses the runtime class, not the declared one; value is not null here because
            // create() wraps the adapter in nullSafe.
            gson.getDelegateAdapter(SubtypeAdapterFactory.this, TypeToken.get((Class) value.getClass())).write( out, value );
        }


    }

    private final SubtypeConfig<T> subtypeConfig;
    private final Set<TypeToken> activeTypes;

    public SubtypeAdapterFactory(SubtypeConfig<T> subtypeConfig, Set<TypeToken> activeTypes) {
        this.subtypeConfig = subtypeConfig;
        // activeTypes is changed during every read, so its contents are shared by all reads
        // through this factory.
        this.activeTypes = activeTypes;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (activeTypes.contains(type)) {
            return null;
        }
        // Matches the base type and every subtype, e.g. base Shape with type Circle yields a
        // resolving adapter declared as Circle.
        if (subtypeConfig.getBaseType().isAssignableFrom(type.getRawType())) {
            return new ResolvingAdapter<T>(type.getRawType(), subtypeConfig.getClassResolver(), gson).nullSafe();
        }
        return null;
    }


}
