/*
 * Gson factory that wraps each value of a class with a registered ValueMapper in a single-key
 * object, {name: value}, where the name is computed from the value. create() finds the mapper for
 * the type or its nearest superclass; other types get the plain delegate adapter. Reading ignores
 * the key and reads the inner value with the delegate, so the key does not choose the type.
 */
package json.adapters;

import app.json2.TreeAdapters;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import app.json2.ValueMapper;

import java.io.IOException;
import java.util.Map;

public class TypeNamedAdapterFactory<T> implements TypeAdapterFactory {


    private class NamedValueAdapter<T> extends TypeAdapter<T> {

        private final ValueMapper<T, String> converter;
        private final Gson gson;
        private final TypeAdapter<T> delegate;

        public NamedValueAdapter(ValueMapper<T, String> converter, Gson gson, TypeAdapter<T> delegate) {
            this.converter = converter;
            this.gson = gson;
            this.delegate = delegate;
        }


        @Override
        public T read(JsonReader in) throws IOException {
            in.beginObject();
            in.nextName(); // name in object, skipped
            T t = delegate.read(in);
            // An object with more than one member makes endObject throw.
            in.endObject();
            return t;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                // Null is written by the delegate with no name wrapper.
                delegate.write(out, value);
                return;
            }
            String name = converter.convert(value);
            // Serializes the value to a tree with the delegate so it can be nested under the name.
            JsonElement tree = TreeAdapters.toTreeWithHook(delegate, out, value);

            JsonObject result = new JsonObject();
            result.add(name, tree);
            gson.toJson(result, out);
        }
    }

    private final Map<Class<T>, ValueMapper<T, String>> converters;

    public TypeNamedAdapterFactory(Map<Class<T>, ValueMapper<T, String>> converters) {
        this.converters = converters;
    }

    /**
     * Walks the superclass chain, so an entry for the exact class wins over one for an ancestor.
     * Interfaces are not searched, and null means no match. Example: with a mapper only for
     * Animal, Dog extends Animal misses Dog and hits Animal.
     */
    private ValueMapper<T, String> findConverter(Class cls) {
        while (cls != null) {
            ValueMapper<T, String> val = converters.get(cls);
            if (val != null) {
                return val;
            }
            cls = cls.getSuperclass();
        }
        return null;
    }


    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Fetched first so unmatched types get the adapter Gson would have used without this
        // factory.
        TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        ValueMapper converter = findConverter(type.getRawType());
        if (converter == null) {
            return delegate;
        }
        return new NamedValueAdapter<T>(converter, gson, delegate).nullSafe();
    }

}
