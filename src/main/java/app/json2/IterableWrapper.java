/*
 * Wraps a non-null Iterable in a final type that hands iteration, equality, hashing and string
 * form to the wrapped object. The static factory is the only way to build one, and it rejects null
 * before construction.
 */
package app.json2;

import java.util.Iterator;

/**
 * Wraps an iterable.
 */
public final class IterableWrapper<T> implements Iterable<T> {
    
    private final Iterable<T> iterable;

    private IterableWrapper(Iterable<T> iterable) {
        this.iterable = iterable;
    }

    public static <T> IterableWrapper<T> wrap(Iterable<T> iterable) {
        if (iterable == null) {
            throw new NullPointerException("The iterable parameter cannot be null");
        }
        return new IterableWrapper<T>(iterable);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class must match, so a wrapper is never equal to the bare iterable it holds.
        if (obj == null || IterableWrapper.class != obj.getClass()) return false;

        IterableWrapper wrapper = (IterableWrapper) obj;
        // Equality and hashCode both go through the wrapped iterable, so equal wrappers always
        // share a hash.
        return iterable != null ? iterable.equals(wrapper.iterable) : wrapper.iterable == null;
    }

    @Override
    public int hashCode() {
        return iterable != null ? iterable.hashCode() : 0;
    }

    @Override
    public Iterator<T> iterator() {
        return iterable.iterator();
    }

    @Override
    public String toString() {
        return iterable.toString();
    }

}
