/*
 * Binds a reflected method to the types it may receive, then calls it by asking a supplied
 * provider for each argument. The constructor checks and records the parameter types once, and
 * each invoke builds a fresh argument array from them.
 */
package inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MethodInjector {

    public static interface ParameterProvider {

        public Object provide(Class cl);
    }

    private final Method method;
    private final List<Class> parameterTypes;

    public MethodInjector(Method method, Set<Class> injectableTypes) {
        this.method = method;
        this.parameterTypes = new ArrayList<>(injectableTypes.size());
        for (Class pType : method.getParameterTypes()) {
            // Any parameter type missing from the injectable set rejects the whole method with
            // IllegalArgumentException; repeated types are allowed.
            if (!injectableTypes.contains(pType)) {
                throw new IllegalArgumentException("Cannot auto inject type: " + pType);
            }
            parameterTypes.add(pType);
        }
    }

    public void invoke(Object obj, ParameterProvider provider)
            throws IllegalAccessException, InvocationTargetException {
        int argumentCount = method.getParameterTypes().length;
        final Object[] arguments = new Object[argumentCount];
        // Arguments are requested in declaration order, so a method taking (A, B) calls provide(A)
        // and then provide(B).
        for (int i = 0; i < argumentCount; i++) {
            Class parameterType = parameterTypes.get(i);
            Object argument = provider.provide(parameterType);
            arguments[i] = argument;
        }
        method.invoke(obj, arguments);
    }

}
