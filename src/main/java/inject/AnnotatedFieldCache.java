/*
 * Plugs a class's declared fields into the annotated-member cache and hands each matching Field
 * back to clients unchanged.
 */
package inject;

import java.lang.reflect.Field;

/**
 * Caches annotated fields.
 *
 */
public class AnnotatedFieldCache extends AnnotatedMemberCache<Field, Field> {

    protected Field[] fetchMembers(Class type) {
        return type.getDeclaredFields();
    }

    protected Field toMember(Field accessor) {
        return accessor;
    }
}
