/*
 * Immutable pairing of a field name with annotations keyed by their annotation type. A Builder
 * collects annotations, where a later one of the same type replaces the earlier, and build freezes
 * a copy; of gives a descriptor with none. Equality and hashing cover both the name and the
 * annotation map.
 */
package app.descriptors;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map<Class<?>, Object> properties;

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up by exact annotation type and casts unchecked; returns null when no annotation of
     * that type was added.
     */
    public <T extends Annotation> T getProperty(Class<T> annotationClass) {
        return (T) properties.get(annotationClass);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldDescriptor)) {
            return false;
        }

        FieldDescriptor that = (FieldDescriptor) o;
        return name.equals(that.name) && properties.equals(that.properties);

    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal descriptors hash alike.
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the annotation values, not their type keys.
        return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + "}";
    }

    public static final class Builder {
        private final String name;
        private Map<Class<?>, Object> properties = null;

        Builder(String name) {
            this.name = name;
        }

        /**
         * Copies the map, so properties added after build leave earlier descriptors unchanged and
         * the builder can be reused.
         */
        public FieldDescriptor build() {
            return new FieldDescriptor(name,
                    (properties == null)
                            ? Collections.<Class<?>, Object>emptyMap()
                            : Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        public <T extends Annotation> Builder addProperty(T annotation) {
            // The map is created lazily; a builder with no properties builds with the shared empty
            // map.
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
