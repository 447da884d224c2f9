package app.json2;

/**
 * Maps one value to another.
 */
public interface ValueMapper<F, T> {
    /**
     * Converts given object to another one.
     * @param from source object
     * @return another object
     */
    T convert(F from);
}
