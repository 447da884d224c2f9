/*
 * Contract for a named, keyed color entry whose default color is opaque mid gray.
 */
package app.layout;

public interface NamedColorProvider {
    String getName();

    int getId();

    String getKey();

    default int getDefaultColor() { return 0xFF888888; }
}
