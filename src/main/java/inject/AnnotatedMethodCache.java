/*
 * Supplies a class's declared methods to the annotated-member search; subclasses choose the member
 * type.
 */
package inject;

import java.lang.reflect.Method;

public abstract class AnnotatedMethodCache<M> extends AnnotatedMemberCache<Method, M> {

    protected Method[] fetchMembers(Class type) {
        return type.getDeclaredMethods();
    }
}
