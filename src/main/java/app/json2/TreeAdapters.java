/*
 * Converts between objects and Gson JsonElement trees through a delegate TypeAdapter. The internal
 * tree reader or writer is given settings copied from an outer stream. HookedTypeAdapter runs an
 * optional hook on the stream just before delegating. The two static helpers supply hooks that
 * copy leniency, and for writing also HTML-safety and null serialization, so tree conversion
 * behaves like the surrounding stream.
 */
package app.json2;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class TreeAdapters
{

    /**
     * Single-method callback handed the stream a hooked adapter is about to use.
     */
    private interface Action<T>
    {
        void accept(T type);
    }

    private static class HookedTypeAdapter<T> extends TypeAdapter<T>
    {
        private final TypeAdapter<T> delegate;
        private final Action<JsonReader> readHook;
        private final Action<JsonWriter> writeHook;

        public HookedTypeAdapter(TypeAdapter<T> delegate, Action<JsonReader> readHook, Action<JsonWriter> writeHook)
        {
            this.delegate = delegate;
            this.readHook = readHook;
            this.writeHook = writeHook;
        }

        @Override
        public T read(final JsonReader in) throws IOException
        {
            // A null hook is simply skipped, which is how each helper disables the direction it
            // does not use.
            if (readHook != null)
            {
                readHook.accept(in);
            }

            return delegate.read(in);
        }

        @Override
        public void write(final JsonWriter out, final T value) throws IOException
        {
            if (writeHook != null)
            {
                writeHook.accept(out);
            }

            delegate.write(out, value);
        }
    }


    /**
     * fromJsonTree creates a reader over the tree and calls read. The hook therefore sets leniency
     * on that tree reader before the delegate parses anything.
     */
    public static <T> T readTreeWithHook(final TypeAdapter<T> delegateAdapter, final JsonReader reader, final JsonElement tree)
    {
        final HookedTypeAdapter<T> adapter = new HookedTypeAdapter<>(delegateAdapter, new Action<JsonReader>()
        {
            @Override
            public void accept(final JsonReader in)
            {
                in.setLenient(reader.isLenient());
            }
        }, null);

        return adapter.fromJsonTree(tree);
    }

    /**
     * Takes a raw TypeAdapter so a value of any type can be passed without a matching generic
     * parameter.
     */
    public static JsonElement toTreeWithHook(final TypeAdapter delegateAdapter, final JsonWriter writer, final Object value)
    {
        final HookedTypeAdapter<Object> adapter = new HookedTypeAdapter<>(delegateAdapter, null, new Action<JsonWriter>()
        {
            @Override
            public void accept(final JsonWriter out)
            {
                out.setLenient(writer.isLenient());
                out.setHtmlSafe(writer.isHtmlSafe());
                // Copying serializeNulls decides whether null fields appear in the produced tree,
                // matching what the outer writer would emit.
                out.setSerializeNulls(writer.getSerializeNulls());
            }
        });

        return adapter.toJsonTree(value);
    }

}
