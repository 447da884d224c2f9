package app.json2;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;

import i8.a_2;
import i8.c_2;

import java.io.IOException;

/**
 * Converts between JSON trees and objects, applying a hook to the stream Gson creates internally
 * for the tree.
 */
public class TreeAdapters
{

    private interface Action<T>
    {
        void accept(T type);
    }

    /**
     * A hook runs once, before the delegate touches the stream, so its effect precedes everything
     * read or written. A null hook is skipped.
     */
    private static class HookedTypeAdapter<T> extends TypeAdapter<T>
    {
        private final TypeAdapter<T> delegate;
        private final Action<a_2> readHook;
        private final Action<c_2> writeHook;

        public HookedTypeAdapter(TypeAdapter<T> delegate, Action<a_2> readHook, Action<c_2> writeHook)
        {
            this.delegate = delegate;
            this.readHook = readHook;
            this.writeHook = writeHook;
        }

        @Override
        public T read(final a_2 in) throws IOException
        {
            if (readHook != null)
            {
                readHook.accept(in);
            }

            return delegate.read(in);
        }

        @Override
        public void write(final c_2 out, final T value) throws IOException
        {
            if (writeHook != null)
            {
                writeHook.accept(out);
            }

            delegate.write(out, value);
        }
    }


    /**
     * fromJsonTree builds its own stream, so the hook is the only way to bring a value from reader
     * onto it.
     */
    public static <T> T readTreeWithHook(final TypeAdapter<T> delegateAdapter, final a_2 reader, final JsonElement tree)
    {
        final HookedTypeAdapter<T> adapter = new HookedTypeAdapter<>(delegateAdapter, new Action<a_2>()
        {
            @Override
            public void accept(final a_2 in)
            {
                in.T0(reader.V());
            }
        }, null);

        return adapter.fromJsonTree(tree);
    }

    /**
     * Raw TypeAdapter accepts any delegate; a value of the wrong type fails only when written.
     */
    public static JsonElement toTreeWithHook(final TypeAdapter delegateAdapter, final c_2 writer, final Object value)
    {
        final HookedTypeAdapter<Object> adapter = new HookedTypeAdapter<>(delegateAdapter, null, new Action<c_2>()
        {
            @Override
            public void accept(final c_2 out)
            {
                out.q0(writer.L());
                out.o0(writer.E());
                out.r0(writer.x());
            }
        });

        return adapter.toJsonTree(value);
    }

}
