/*
 * Holds entries in a copy-on-write list, which copies its backing array on every write.
 */
package util.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<Object> entries = new CopyOnWriteArrayList<>();


}
