package inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches members detected by annotation. Generic over the type of the reflection
 * object (field, method) and the type of member handed to clients.
 *
 */
public abstract class AnnotatedMemberCache<T extends AccessibleObject, M> {

    /**
     * Cache to avoid the expense of repeated annotation checks.
     */
    private final ConcurrentMap<Class, ConcurrentMap<Class<? extends Annotation>, Collection<M>>> cache
            = new ConcurrentHashMap<>();

    /**
     * Returns null when either the class or the annotation has no entry yet. A class whose search
     * found nothing still has an empty set stored, so null always means "not computed yet".
     */
    private Collection<M> getCached(Class type, Class<? extends Annotation> annotation) {
        final Map<Class<? extends Annotation>, Collection<M>> map = cache.get(type);
        if (map != null) {
            Collection<M> annotated = map.get(annotation);
            if (annotated != null) {
                return annotated;
            }
        }
        return null;
    }

    /**
     * Annotated members of the given class, its superclasses and its interfaces.
     *
     * @param type the class to search
     * @param annotation the annotation by which to identify members
     * @return the collection of annotated members found
     */
    public Collection<M> getAnnotated(Class type, Class<? extends Annotation> annotation) {
        // Ends the recursion: Object, interfaces and primitives have no superclass, so
        // getSuperclass yields null.
        if (type == null) {
            return Collections.EMPTY_LIST;
        }
        Collection<M> annotated = getCached(type, annotation);
        if (annotated != null) {
            return annotated;
        }
        annotated = getCached(type, annotation);

        if (annotated == null) {
            // Insertion order puts declared members first, then superclass members, then interface
            // members. A member reached by more than one path is kept once.
            final Set<M> result = new LinkedHashSet<>();
            T[] fields = fetchMembers(type);
            for (T field : fields) {
                if (field.isAnnotationPresent(annotation)) {
                    // Lets callers read or invoke private and package members found by the search.
                    field.setAccessible(true);
                    result.add(toMember(field));
                }
            }

            result.addAll(getAnnotated(type.getSuperclass(), annotation));
            for (Class iface : type.getInterfaces()) {
                result.addAll(getAnnotated(iface, annotation));
            }
            final ConcurrentMap<Class<? extends Annotation>, Collection<M>> map = new ConcurrentHashMap<>();
            // If another thread registered a map for this class first, add to that map so its
            // other annotations are kept. Two threads may compute the same pair; the last put
            // wins.
            final Map<Class<? extends Annotation>, Collection<M>> old = cache.putIfAbsent(type, map);
            final Map<Class<? extends Annotation>, Collection<M>> tgt = old != null ? old : map;
            tgt.put(annotation, result);
            return result;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Only members declared directly by the class; inherited ones are reached through the
     * superclass and interface walk.
     */
    protected abstract T[] fetchMembers(Class type);

    /**
     * Gets the corresponding member from the reflection objects.
     *
     * @param accessor the reflection object (field or method)
     * @return the corresponding member
     */
    protected abstract M toMember(T accessor);
}
