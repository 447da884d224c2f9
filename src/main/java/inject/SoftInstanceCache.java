/*
 * Hands out one shared instance per class, built with its no-argument constructor and held through
 * a soft reference, so the garbage collector may reclaim it when memory runs low. A cleared entry
 * is rebuilt on the next request, and construction failures are rethrown wrapped in
 * RuntimeException.
 */
package inject;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SoftInstanceCache implements InstanceProvider {

    private final ConcurrentMap<Class, SoftReference<Object>> instances = new ConcurrentHashMap<>();

    public <T> T getInstance(Class<T> cl) {
        final SoftReference<T> sr = (SoftReference<T>) instances.get(cl);
        if (sr != null) {
            final T obj = sr.get();
            if (obj != null) {
                return obj;
            }
        }
        try {
            final T obj = cl.newInstance();
            final SoftReference<Object> ref = new SoftReference<>(obj);
            // Concurrent callers may each build an instance, but the loop returns whichever one is
            // cached and still live. It replaces a cleared entry atomically and retries if another
            // thread changed the entry first.
            while (true) {
                final SoftReference<Object> cur = instances.putIfAbsent(cl, ref);
                if (cur == null) {
                    return obj;
                }
                final Object existing = cur.get();
                if (existing != null) {
                    return (T) existing;
                }
                if (instances.replace(cl, cur, ref)) {
                    return obj;
                }
            }
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

}
